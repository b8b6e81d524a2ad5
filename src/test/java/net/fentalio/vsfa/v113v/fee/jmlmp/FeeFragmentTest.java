/*
 * Drives FeeFragment as the first step of WorkStepManagerActivity, for a visit whose template has
 * a single Fee step. Each test opens the activity for a customer, waits for the step fragment
 * tagged WorkStep0 and for the loading dialogs, then reads list rows as the adapter binds them.
 * The tests cover the agreements listed ahead of the assets, and which refresh path a customer
 * takes depending on whether it is the user's own. They also cover how a pull ends without network
 * and the online status lookup that a lessee setting turns on.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.StandIn;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v113v.fee.FeeTests;
import net.fentalio.vsfa.v113v.fee.jmlyp.FeeAddActivity;
import net.fentalio.vsfa.v113v.fee.jmlyp.FeeViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.UUID;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fee step of a visit in WorkStepManagerActivity against the stand-in server: the customer's
 * agreements then assets, refreshed online or by the module download, opened and added.
 */
@RunWith(RobolectricTestRunner.class)
public class FeeFragmentTest
{
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private StandInServer mServer;
    /**
     * Kept so tests can pause and resume the activity and reach its views.
     */
    private ActivityController<WorkStepManagerActivity> mController;

    @Before
    public void setUp() throws Exception
    {
        mServer = FeeTests.startWithVisitData(mApplication);
        // Template WT1 of work type 01, whose only step is the Fee step, so the fee fragment
        // becomes step 0.
        DBHelper.execSQLByArgs("INSERT INTO MS137_WorkTemplate (TID, TemplateName, WorkTypeKey) VALUES ('WT1', '客户拜访', '01')");
        DBHelper.execSQLByArgs("INSERT INTO MS138_WorkStep (TID, WorkTemplateID, StepKey, StepTitle, StepGroupID, Sequence) VALUES ('WS2', 'WT1', 'Fee', '费用', 'G1', '2')");
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    private FeeFragment open(String customerId, String customerName) throws Exception
    {
        // A random visit id makes every open a new visit.
        mController = Robolectric.buildActivity(WorkStepManagerActivity.class,
                WorkStepManagerActivity.getStartIntent(mApplication, customerId, customerName, "VR1-" + UUID.randomUUID(), "WT1")).setup();
        // The fragment is added after setup returns, so the test waits for it by tag.
        StandIn.waitUntil(() -> mController.get().getSupportFragmentManager().findFragmentByTag("WorkStep0") != null);
        FeeTests.idle();
        return (FeeFragment) mController.get().getSupportFragmentManager().findFragmentByTag("WorkStep0");
    }

    private ListView list()
    {
        return mController.get().findViewById(android.R.id.list);
    }

    private String rowText(int position, int id)
    {
        // Binds a fresh row at the position and reads one TextView from it.
        return ((TextView) FeeTests.row(list(), position).findViewById(id)).getText().toString();
    }

    private void pull() throws Exception
    {
        SwipeRefreshLayout lLayout = mController.get().findViewById(R.id.swipeRefreshLayout);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called the way a pull would call it.
        Field lListener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        lListener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) lListener.get(lLayout)).onRefresh();
    }

    @Test
    public void theFeeStepListsTheAgreementsFetchedOnlineOpensThemAndRefreshesAfterAnAdd() throws Exception
    {
        FeeFragment lFragment = open("CF1", "城东便利店");
        // The step tab shows the StepTitle of WS2.
        assertEquals("费用", ((TextView) ((android.view.ViewGroup) mController.get().findViewById(R.id.layoutSteps)).getChildAt(0)).getText().toString());
        // CF1 is not the user's customer: the first selection fetches its agreements online
        StandIn.waitUntil(() -> list().getAdapter().getCount() == 1);
        // A row's name is the fee number and the status name, separated by two spaces.
        assertEquals("FA202601001  已生效", rowText(0, R.id.txvName));
        assertEquals("2026-01-01 ~ 2030-12-31", rowText(0, R.id.txvInfo));

        // assets follow the agreements
        DBHelper.execSQLByArgs("INSERT INTO MS184_Asset (TID, AssetNumber, AssetName, CustomerID, IsEnabled) VALUES ('AS1', 'BG202601', '冰柜(单门)', 'CF1', '1')");
        // Pausing and resuming reloads the list, which now shows the asset after the agreement.
        mController.pause().resume();
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("资产  冰柜(单门)", rowText(1, R.id.txvName));

        list().performItemClick(FeeTests.row(list(), 0), 0, 0);
        Intent lView = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(FeeViewActivity.class.getName(), lView.getComponent().getClassName());
        // Tapping an agreement opens FeeViewActivity with that agreement's TID.
        assertEquals("FAG1", lView.getStringExtra("FeeTid"));
        list().performItemClick(FeeTests.row(list(), 1), 1, 1);
        // Tapping an asset row opens nothing.
        assertEquals(null, shadowOf(mApplication).getNextStartedActivity());

        // an agreement saved by the add screen comes with the refresh that its RESULT_OK starts
        mController.get().findViewById(R.id.btnAdd).performClick();
        // The add screen is started for a result, and the customer is passed on to it.
        Intent lAdd = shadowOf(mController.get()).getNextStartedActivityForResult().intent;
        assertEquals(FeeAddActivity.class.getName(), lAdd.getComponent().getClassName());
        assertEquals("CF1", lAdd.getStringExtra("CustomerId"));
        assertEquals("城东便利店", lAdd.getStringExtra("CustomerName"));
        JsonObject lNew = new JsonObject();
        lNew.addProperty("TID", "FAG2");
        lNew.addProperty("CustomerID", "CF1");
        lNew.addProperty("FeeNumber", "FA202701001");
        lNew.addProperty("FeeStatus", "02");
        lNew.addProperty("StartDate", "2027-01-01 00:00:00");
        lNew.addProperty("EndDate", "2027-12-31 00:00:00");
        // The new agreement exists only in the server's data, so only an online refresh can bring
        // it in.
        mServer.data.getAsJsonObject("FeeAgreementTables").getAsJsonArray("MS174_FeeAgreement").add(lNew);
        // RESULT_OK with no data is enough to start the refresh.
        shadowOf(mController.get()).receiveResult(lAdd, Activity.RESULT_OK, null);
        StandIn.waitUntil(() -> list().getAdapter().getCount() == 3);
        // The new agreement is listed first, named with its status 02.
        assertEquals("FA202701001  待主管审核", rowText(0, R.id.txvName));
        // The fragment stays attached through the result and the refresh.
        assertTrue(lFragment.isAdded());
    }

    @Test
    public void theUsersCustomerRefreshesByTheModuleDownloadAndNoNetworkStopsThePullAtOnce() throws Exception
    {
        // C1 is stored in MS07_Customer as one of the user's customers, so opening it takes the
        // module download path instead of the online fetch.
        DBHelper.execSQLByArgs("INSERT INTO MS07_Customer (TID, CustomerName, StatusKey, IsDelete) VALUES ('C1', '城东超市', '02', '0')");
        // Its only agreement is local, with status 01.
        DBHelper.execSQLByArgs("INSERT INTO MS174_FeeAgreement (TID, CustomerID, FeeNumber, FeeStatus, StartDate, EndDate) VALUES ('FL1', 'C1', 'FA-L1', '01', '2026-03-01 00:00:00', '2026-08-31 00:00:00')");
        open("C1", "城东超市");
        // The module download's completion toast shows once the step opens.
        assertEquals("更新完毕", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("FA-L1  已提报待审核", rowText(0, R.id.txvName));

        ShadowToast.reset();
        // With no active network, the pull is expected to end straight away.
        shadowOf((ConnectivityManager) mApplication.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SwipeRefreshLayout lLayout = mController.get().findViewById(R.id.swipeRefreshLayout);
        // The spinner is switched on by hand, as a user's pull would do, so the test can see the
        // refresh turn it off.
        lLayout.setRefreshing(true);
        pull();
        assertFalse(lLayout.isRefreshing());
        // Stopping for lack of network shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void theOnlineStatusOfTheListedAgreementsWhenTheLesseeEnablesIt() throws Exception
    {
        // The lessee setting turns on the online status lookup for listed agreements.
        StandIn.setLesseeCM("IsEnableOneKeyNewFee", "1");
        // Stored locally with status 02, while the server lists FAG1 as in force.
        DBHelper.execSQLByArgs("INSERT INTO MS174_FeeAgreement (TID, CustomerID, FeeNumber, FeeStatus, StartDate, EndDate) VALUES ('FAG1', 'CF1', 'FA202601001', '02', '2026-01-01 00:00:00', '2030-12-31 00:00:00')");
        // The lookup still reaches the server even while no active network is reported.
        shadowOf((ConnectivityManager) mApplication.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        open("CF1", "城东便利店");
        // The row shows the status fetched from the server.
        StandIn.waitUntil(() -> rowText(0, R.id.txvName).endsWith("已生效"));
        // The lookup changes only what is shown; the stored status stays 02.
        assertEquals("02", DBHelper.getStringByArgs("SELECT FeeStatus FROM MS174_FeeAgreement WHERE TID = 'FAG1'"));
    }
}
