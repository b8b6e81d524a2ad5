/*
 * Exercises three server-backed features against a local server that each test starts and signs in
 * to, then stops. Behaviour is switched on through lessee settings written with
 * StandIn.setLesseeCM. Background results are awaited with StandIn.waitUntil, or by sleeping and
 * then idling the main looper. Assertions read results from the feature classes, from
 * Robolectric's shadows of toasts, dialogs and started activities, and from the JSON data the
 * server records.
 */
package net.fentalio.vsfa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.fentalio.framework.BaseActivity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;
import net.fentalio.vsfa.v104v.work.sell.WebApi4GetDealerStock;
import net.fentalio.vsfa.v129v.jmlmp.JinDuiHeXiaoDialog;
import net.fentalio.vsfa.v129v.jmlmp.JinDuiManager;
import net.fentalio.vsfa.v135v.yun_xue_tang.YunXueTangManager;
import server.StandInServer;

/**
 * The web API jobs (dealer stock, JinDui, YunXueTang) against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class WebApiJobsTest
{
    /**
     * Started fresh for each test; some tests also stop it midway to reach the offline and failure
     * paths.
     */
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception
    {
        mServer = StandIn.startAndSignIn();
    }

    @After
    public void tearDown()
    {
        // Runs after every test, including those that already stopped the server themselves.
        mServer.stop();
    }

    @Test
    public void dealerStockOnlineThenFromTheCustomersCache() throws Exception
    {
        // With none of the lessee settings set, the dealer stock lookup is off. It turns on only
        // when both warehouse settings are "1" and the dealer ID is not blank, and turning on the
        // count-first setting switches it off again.
        assertFalse(WebApi4GetDealerStock.isEnable("DLR-001"));
        StandIn.setLesseeCM("OrderEnableMainWarehouseInfo", "1");
        StandIn.setLesseeCM("OrderEnableGetDealerMainWarehouseStock", "1");
        assertTrue(WebApi4GetDealerStock.isEnable("DLR-001"));
        assertFalse(WebApi4GetDealerStock.isEnable(" "));
        StandIn.setLesseeCM("OrderEnableSelectMainWarehouseStockCountFirstThenAll", "1");
        assertFalse(WebApi4GetDealerStock.isEnable("DLR-001"));

        // Counts completion callbacks; on error the callback never fires, as the next test checks.
        AtomicInteger lDone = new AtomicInteger();
        WebApi4GetDealerStock.requestOnline("CUS-0001", "DLR-001", lDone::incrementAndGet);
        // The online request finishes on another thread, so the test polls until the first
        // callback.
        StandIn.waitUntil(() -> lDone.get() == 1);
        // Stock comes back keyed by product ID with the count as a string, looked up by customer
        // and dealer.
        Map<String, String> lStock = WebApi4GetDealerStock.getPidStatusAndCountMap("CUS-0001", "DLR-001");
        assertEquals(Map.of("PRD-000101", "120", "PRD-000102", "8", "PRD-000201", "45"), lStock);
        // With the server down, the count is checked right after the call with no wait, so the
        // cache-first request answered synchronously from what the online request stored.
        mServer.stop();
        WebApi4GetDealerStock.requestCacheFirstThenOnline("CUS-0001", "DLR-001", lDone::incrementAndGet);
        assertEquals(2, lDone.get());
    }

    @Test
    public void dealerStockErrorShowsTheServerMessage() throws Exception
    {
        AtomicInteger lDone = new AtomicInteger();
        // The server rejects DLR-404, and the error text it returns is shown unchanged in a toast.
        WebApi4GetDealerStock.requestCacheFirstThenOnline("CUS-0002", "DLR-404", lDone::incrementAndGet);
        StandIn.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("经销商不存在:DLR-404", ShadowToast.getTextOfLatestToast());
        // On failure the callback is not called and nothing is stored for that customer and
        // dealer.
        assertEquals(0, lDone.get());
        assertNull(WebApi4GetDealerStock.getPidStatusAndCountMap("CUS-0002", "DLR-404"));
    }

    @Test
    public void jinDuiQrCodeAtFeeListAndPushAtStartVisit() throws Exception
    {
        // A real activity is needed because the fee-list step shows its dialog on it.
        BaseActivity lActivity = Robolectric.buildActivity(WebActivity.class).setup().get();
        MS137_WorkTemplateEntity lTemplate = new MS137_WorkTemplateEntity();
        JinDuiManager.whenAtFeeList(lActivity, lTemplate, "CUS-0001", "C00001");
        // Both calls run with the two lessee settings unset, so neither may do anything.
        JinDuiManager.whenStartVisit(lTemplate, "CUS-0001", "C00001");
        // The sleep gives any background request time to end, and the idle runs whatever it
        // posted, so the absence checks below do not pass merely by checking too early.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        // The server records pushed messages under JinDui/SentMessages; the array does not exist
        // until the first push.
        assertFalse(mServer.data.getAsJsonObject("JinDui").has("SentMessages"));

        StandIn.setLesseeCM("EnableShowJinDuiInfoWhenAtFeeList", "1");
        StandIn.setLesseeCM("EnablePush2JinDuiWhenStartVisit", "1");
        JinDuiManager.whenAtFeeList(lActivity, lTemplate, "CUS-0001", "C00001");
        StandIn.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog lDialog = ShadowDialog.getLatestDialog();
        assertTrue(lDialog instanceof JinDuiHeXiaoDialog && lDialog.isShowing());
        // The dialog's texts in view order, one per line: a title, the QR image address and the
        // page path, each built from customer number C00001.
        assertEquals("费用核销\nhttps://jd.example/qr/C00001.png\npages/hexiao/index?cust=C00001\n", texts(lDialog.getWindow().getDecorView()));

        JinDuiManager.whenStartVisit(lTemplate, "CUS-0001", "C00001");
        StandIn.waitUntil(() -> mServer.data.getAsJsonObject("JinDui").has("SentMessages"));
        // The push body carries both the customer ID and the customer number.
        assertEquals("{\"CustomerID\":\"CUS-0001\",\"CustomerNumber\":\"C00001\"}", mServer.data.getAsJsonObject("JinDui").getAsJsonArray("SentMessages").get(0).toString());

        // an unknown customer gets no dialog
        lDialog.dismiss();
        // The dismissed dialog remains the latest one, so assertSame proves that no new dialog
        // appeared for CUS-0404.
        JinDuiManager.whenAtFeeList(lActivity, lTemplate, "CUS-0404", "C00404");
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertSame(lDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void yunXueTangCountsUnfinishedTasksAndOpensTheH5Page() throws Exception
    {
        Activity lActivity = Robolectric.buildActivity(WebActivity.class).setup().get();
        // A menu row for role R1 pointing at MENU_URL makes the feature available to that role;
        // the role is then made current.
        DBHelper.execSQLByArgs("INSERT INTO RS05_Role_Menu (TID, RoleID, MenuUrl, MenuName) VALUES ('M1', 'R1', ?1, '云学堂')", YunXueTangManager.MENU_URL);
        MS04_RoleEntity lRole = new MS04_RoleEntity();
        lRole.setValue("TID", "R1");
        VSfaConfig.setCurrentRole(lRole);

        // The main looper clock is moved on six seconds before each refresh or show call in this
        // test.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        YunXueTangManager.refreshOnline();
        // The server reports two unfinished tasks for the signed-in user.
        StandIn.waitUntil(() -> YunXueTangManager.getUnFinishedTotalCount() == 2);

        // not wanted today: no dialog; wanted: the tip, whose button opens the H5 page
        YunXueTangManager.showUnFinishedTaskInfo();
        ShadowLooper.idleMainLooper();
        // NeedShowToday starts false, so the first show call raises nothing.
        assertNull(ShadowDialog.getLatestDialog());
        YunXueTangManager.NeedShowToday = true;
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        YunXueTangManager.showUnFinishedTaskInfo();
        StandIn.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog lDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您有2个学习任务未完成", shadowOf(lDialog).getMessage().toString());
        lDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button starts WebActivity from lActivity with the page address in the url
        // extra: the server's base URL, the H5 path, and the DomainID and PersonID of the
        // signed-in user.
        Intent lIntent = shadowOf(lActivity).getNextStartedActivity();
        String lUrl = mServer.getBaseUrl() + "/H5/Module/YunXueTang/YunXueTang.dist/#/?DomainID=D-LH&PersonID=P0001";
        assertEquals(lUrl, lIntent.getStringExtra("url"));
        WebActivity lWeb = Robolectric.buildActivity(WebActivity.class, lIntent).setup().get();
        // Depends on WebActivity's layout, where the WebView is the second child of the content
        // view's first child; a change to that layout breaks this lookup.
        WebView lWebView = (WebView) ((ViewGroup) ((ViewGroup) lWeb.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(lUrl, shadowOf(lWebView).getLastLoadedUrl());

        // a failed refresh gives -1; without the role's menu nothing is asked
        mServer.stop();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        YunXueTangManager.refreshOnline();
        // A refresh that cannot reach the server sets the count to -1 instead of keeping the old
        // 2.
        StandIn.waitUntil(() -> YunXueTangManager.getUnFinishedTotalCount() == -1);
        // With no current role the role check fails, while isEnabled still answers true here.
        VSfaConfig.setCurrentRole(null);
        assertFalse(YunXueTangManager.isEnabledOfCurrentRole());
        assertTrue(YunXueTangManager.isEnabled());
    }

    /**
     * Collects text depth-first. A TextView, including subclasses such as Button and EditText,
     * adds its text and a newline and ends the walk there. A ViewGroup adds its children's text in
     * child order, and any other view adds nothing.
     */
    private static String texts(View view)
    {
        StringBuilder lTexts = new StringBuilder();
        if (view instanceof TextView) {
            lTexts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lTexts.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return lTexts.toString();
    }
}
