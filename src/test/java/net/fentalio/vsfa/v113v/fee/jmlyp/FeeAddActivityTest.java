/*
 * Robolectric tests drive FeeAddActivity from its intent extras to the saved rows, against a
 * server that setUp starts with visit data and tearDown stops, so each test begins fresh. The
 * private helpers click a field, then choose in whatever dialog opened last, then let the main
 * looper run, so each assertion sees the screen after the pick. The first test fills the whole
 * form and checks every local table and upload. The others cover the validation toasts in the
 * order the screen checks them, the checks made on opening, and where the dealer list comes from,
 * including state kept across recreate.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sylatia.datasync2.SyncServer;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.StandIn;
import net.fentalio.vsfa.v003v.component.TreeDialog;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.FeeTests;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import server.StandInServer;

import static net.fentalio.vsfa.v113v.fee.FeeTests.clickPositive;
import static net.fentalio.vsfa.v113v.fee.FeeTests.idle;
import static net.fentalio.vsfa.v113v.fee.FeeTests.pick;
import static net.fentalio.vsfa.v113v.fee.FeeTests.row;
import static net.fentalio.vsfa.v113v.fee.FeeTests.sign;
import static net.fentalio.vsfa.v113v.fee.FeeTests.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The new display agreement screen against the stand-in server: the whole form saved and
 * uploaded, then the checks and error paths it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class FeeAddActivityTest
{
    /**
     * The intents are built on this application, and shadowOf(mApplication) later reads the
     * activity the screen starts after saving.
     */
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception
    {
        // Each test gets its own server seeded with visit data; the tests that save also read its
        // uploads and store directory.
        mServer = FeeTests.startWithVisitData(mApplication);
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    /** The customer's agreements and blocks fetched as the fee step does before adding. */
    private void downloadAgreementsOf(String customerId) throws Exception
    {
        // A plain activity is built only to give the refresh a context and a SwipeRefreshLayout.
        // The callback sets lDone, and waitUntil blocks until it has run, so the agreements are
        // local before the screen opens.
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean lDone = new AtomicBoolean();
        FeeManager.refreshFeeAgreementInfoOnline(lActivity, new SwipeRefreshLayout(lActivity), customerId, () -> lDone.set(true));
        StandIn.waitUntil(lDone::get);
    }

    private ActivityController<FeeAddActivity> start(String workTypeKey, String customerId) throws Exception
    {
        // The phone given here is what the save writes to CusBossPhone, and the name makes up the
        // title checked in the first test.
        Intent lIntent = new Intent(mApplication, FeeAddActivity.class)
                .putExtra("WorkTypeKey", workTypeKey).putExtra("CustomerId", customerId)
                .putExtra("CustomerName", "城东便利店").putExtra("CustomerPhone", "13912345678");
        // setup() runs the activity through create, start and resume; idle() follows so the work
        // the screen starts on opening (toasts, alerts) has happened before the caller asserts.
        ActivityController<FeeAddActivity> lController = Robolectric.buildActivity(FeeAddActivity.class, lIntent).setup();
        idle();
        return lController;
    }

    private static void pickDealer(Activity activity, String name) throws Exception
    {
        // Clicking the block text opens the dealer list; pick chooses the entry by name in the
        // latest dialog.
        activity.findViewById(R.id.txvBlock).performClick();
        idle();
        pick(ShadowDialog.getLatestDialog(), name);
        idle();
    }

    private static void pickFeeItem(Activity activity, String group, String item) throws Exception
    {
        // The tree needs the group picked before the item, since the item is only shown under its
        // group.
        activity.findViewById(R.id.txvFeeSelectItem).performClick();
        TreeDialog lTree = (TreeDialog) ShadowDialog.getLatestDialog();
        pick(lTree, group);
        pick(lTree, item);
        idle();
    }

    private static void pickDate(Activity activity, int id, int year, int month, int day)
    {
        // month is zero-based as in DatePicker.updateDate, so (2027, 0, 10) is saved as StartDate
        // 2027-01-10 00:00:00 000.
        activity.findViewById(id).performClick();
        DatePickerDialog lDate = (DatePickerDialog) ShadowDialog.getLatestDialog();
        lDate.updateDate(year, month, day);
        lDate.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs the date listener's posted work, such as the rebuilt plan rows or a refusal toast,
        // before the caller reads them.
        ShadowLooper.idleMainLooper();
    }

    private String uploadedValue(String table, String feeTid, String column)
    {
        // Agreement rows are matched on their own TID, the detail tables on FeeAgreementID. Gives
        // null while nothing matching has arrived, so it can be polled in waitUntil.
        for (JsonElement lRow : SyncServer.uploaded(mServer, table)) {
            JsonObject lObject = lRow.getAsJsonObject();
            if (feeTid.equals(lObject.get(table.startsWith("MS174") ? "TID" : "FeeAgreementID").getAsString())) {
                return lObject.get(column).getAsString();
            }
        }
        return null;
    }

    @Test
    public void anAgreementEnteredOnTheScreenReachesTheServerWithItsSignature() throws Exception
    {
        downloadAgreementsOf("CF1");
        FeeAddActivity lActivity = start("01", "CF1").get();
        assertEquals("新增陈列协议-城东便利店", text(lActivity, R.id.txvTitle));
        // The count covers the dealers from the downloaded blocks, one for CF1.
        assertEquals("共1个经销商可选择", ShadowToast.getTextOfLatestToast());

        pickDealer(lActivity, "上海百联");
        // A block picked from the customer's own blocks reads "[所属]" plus the group in brackets
        // plus the dealer's full name.
        assertEquals("[所属](饮料) 上海百联商贸有限公司", text(lActivity, R.id.txvBlock));
        pickFeeItem(lActivity, "冰柜陈列", "冰柜陈列(单门)");
        ListView lItems = lActivity.findViewById(android.R.id.list);
        assertEquals(1, lItems.getAdapter().getCount());
        // the product bound to the item is chosen with it
        assertEquals("天然矿泉水550ml*24", ((TextView) ((ViewGroup) lActivity.findViewById(R.id.lsvDuiXian)).getChildAt(0).findViewById(R.id.txvName)).getText().toString());

        // pin xiang counts make the item's count
        ListView lPinXiang = lActivity.findViewById(R.id.lsvPinXiang);
        ((View) lPinXiang.getParent()).findViewById(R.id.btnAdd).performClick();
        // Two pin xiang are ticked in the same dialog and confirmed together by clickPositive.
        pick(ShadowDialog.getLatestDialog(), "瓶装水");
        pick(ShadowDialog.getLatestDialog(), "茶饮料");
        clickPositive();
        // Each click on child 2 of a counter adds one. Two on the first row and one on the second
        // give the item count 3 checked below, and the TS266 rows 0101:2 and 0102:1.
        ViewGroup lCounter = (ViewGroup) row(lPinXiang, 0).findViewById(R.id.cvCount);
        lCounter.getChildAt(2).performClick();
        lCounter.getChildAt(2).performClick();
        ((ViewGroup) row(lPinXiang, 1).findViewById(R.id.cvCount)).getChildAt(2).performClick();
        View lItem = row(lItems, 0);
        assertEquals("3", ((TextView) lItem.findViewById(R.id.edtCount)).getText().toString());

        ((EditText) lItem.findViewById(R.id.edtFeeItemRemark)).setText("靠近收银台");
        // The location chosen here is saved as PlaceInfo "01".
        lItem.findViewById(R.id.layout_fee_item_location_desc).performClick();
        pick(ShadowDialog.getLatestDialog(), "收银台旁");
        ((EditText) lItem.findViewById(R.id.layout_PaiMian).findViewById(R.id.edtCount)).setText("4");
        ((EditText) lItem.findViewById(R.id.layout_Ceng).findViewById(R.id.edtCount)).setText("3");
        // btnYes confirms the row; the PaiMian 4 and Ceng 3 entered above are saved as JMLBX_PM 4
        // and JMLBX_Total 3.
        lItem.findViewById(R.id.btnYes).performClick();

        View lInput = lActivity.findViewById(R.id.layoutInput);
        ((View) lInput.getParent()).findViewById(R.id.btnAdd).performClick();
        ((EditText) lActivity.findViewById(R.id.edtCode)).setText("bg202601");
        // The asset code is typed in lower case and comes back as BG202601 in MS184_Asset, so it
        // is saved upper-cased.
        lActivity.findViewById(R.id.btnSure).performClick();

        // three months, each 3 x 2 capped at 5, one of them lowered to 4
        pickDate(lActivity, R.id.txvFeeStartDate, 2027, 0, 10);
        // 2027-01-10 to 2027-03-09 gives the months 202701 to 202703. At 5 each that is 15.00;
        // setting the second row to 4 gives 5 + 4 + 5 = 14.00, which TS70 keeps as 202702:4.00.
        pickDate(lActivity, R.id.txvFeeEndDate, 2027, 2, 9);
        ListView lPlan = lActivity.findViewById(R.id.lsvDuiXianPlanList);
        assertEquals(3, lPlan.getAdapter().getCount());
        assertEquals("15.00", text(lActivity, R.id.txvProductCount));
        ((EditText) row(lPlan, 1).findViewById(R.id.edtCount)).setText("4");
        assertEquals("14.00", text(lActivity, R.id.txvProductCount));

        // Without a signature the save stops at "请客户签名", as the second test shows.
        sign(lActivity);
        ((EditText) lActivity.findViewById(R.id.edtRemark)).setText("春节前投放");
        lActivity.findViewById(R.id.BtnRRight1).performClick();
        // The save asks for confirmation first; only the positive button writes the agreement.
        clickPositive();
        assertTrue(lActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lActivity).getResultCode());
        // The screen finishes with RESULT_OK and opens FeeViewActivity. Its FeeTid extra is the
        // key for all the database checks below.
        Intent lView = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(FeeViewActivity.class.getName(), lView.getComponent().getClassName());
        String lFeeTid = lView.getStringExtra("FeeTid");

        Map<String, String> lMs174 = DBHelper.getRowListByArgs(DBHelper.getCursorByArgs("SELECT * FROM MS174_FeeAgreement WHERE TID = ?1", lFeeTid)).get(0);
        assertEquals("CF1", lMs174.get("CustomerID"));
        assertEquals("2027-01-10 00:00:00 000", lMs174.get("StartDate"));
        assertEquals("01", lMs174.get("VerificationType"));
        assertEquals("13912345678", lMs174.get("CusBossPhone"));
        assertEquals("春节前投放", lMs174.get("Remark"));
        // The columns are joined with '|' so one string compares them all.
        assertEquals("3|01|靠近收银台", DBHelper.getStringByArgs("SELECT Count || '|' || PlaceInfo || '|' || Remark FROM TS68_FeeAgreementDtl WHERE FeeAgreementID = ?1", lFeeTid));
        assertEquals("4|3", DBHelper.getStringByArgs("SELECT JMLBX_PM || '|' || JMLBX_Total FROM JML164_FeeAgreementDtlExt WHERE FeeAgreementID = ?1", lFeeTid));
        // The subquery orders by MonthID so group_concat lists the months in order.
        assertEquals("202701:5.00,202702:4.00,202703:5.00", DBHelper.getStringByArgs("SELECT group_concat(MonthID || ':' || Count) FROM (SELECT * FROM TS70_FeeExChangeDtl WHERE FeeAgreementID = ?1 AND FeeProductID = 'FP1' ORDER BY MonthID)", lFeeTid));
        assertEquals("0101:2,0102:1", DBHelper.getStringByArgs("SELECT group_concat(ProductBelongKey || ':' || Count) FROM (SELECT * FROM TS266_FeeAgreementDtl WHERE FeeAgreementID = ?1 ORDER BY ProductBelongKey)", lFeeTid));
        assertEquals("BG202601", DBHelper.getStringByArgs("SELECT AssetNumber FROM MS184_Asset WHERE FeeAgreementID = ?1", lFeeTid));
        assertEquals("DL1", DBHelper.getStringByArgs("SELECT DealerID FROM TS69_FeePaymentDtl WHERE FeeAgreementID = ?1", lFeeTid));
        assertEquals("BK1|PX1", DBHelper.getStringByArgs("SELECT BlockID || '|' || PinXiangID FROM RS140_FeeBlock WHERE FeeAgreementID = ?1", lFeeTid));

        // the uploads reach the stand-in server, the signature picture too
        File lSignature = new File(mServer.storeDir, "images/" + lMs174.get("CusBossSignature"));
        // Uploads run in the background, so the test waits for both the agreement row and a
        // non-empty signature file under the store's images folder.
        StandIn.waitUntil(() -> uploadedValue("MS174_FeeAgreement", lFeeTid, "FeeNumber") != null && lSignature.length() > 0);
        // Every detail table must also have uploaded a row for this agreement.
        for (String lTable : new String[]{"TS68_FeeAgreementDtl", "JML164_FeeAgreementDtlExt", "TS70_FeeExChangeDtl", "TS266_FeeAgreementDtl", "MS184_Asset", "TS69_FeePaymentDtl", "RS140_FeeBlock"}) {
            assertNotNull(lTable, uploadedValue(lTable, lFeeTid, "TID"));
        }
    }

    private static void save(Activity activity, String expectedToast)
    {
        // The helper clicks save, runs the main looper and compares the latest toast. Each call
        // therefore shows the first check that still fails, which fixes the order of the checks
        // tested below.
        activity.findViewById(R.id.BtnRRight1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveRefusesMissingOrBadFieldsWithTheCodesMessagesAndBackAsksFirst() throws Exception
    {
        downloadAgreementsOf("CF1");
        FeeAddActivity lActivity = start("01", "CF1").get();
        // The dealer is checked before the agreement number.
        save(lActivity, "请选择经销商");
        String lNumber = text(lActivity, R.id.edtFeeNumber);
        ((EditText) lActivity.findViewById(R.id.edtFeeNumber)).setText(" ");
        // A number of one space counts as empty; the generated number is put back before going on.
        save(lActivity, "请输入协议编号");
        ((EditText) lActivity.findViewById(R.id.edtFeeNumber)).setText(lNumber);
        pickDealer(lActivity, "上海百联");
        save(lActivity, "请选择陈列项目");

        // the server refuses an item the customer already has in force; the pick is kept out
        pickFeeItem(lActivity, "货架陈列", "端架陈列");
        // The server refuses this item, which the customer already has in force. After OK the
        // screen stays open and the item list is still empty.
        assertEquals("不能选择:端架陈列", shadowOf(FeeTests.latestAlert()).getTitle().toString());
        assertEquals("该网点已有该项目的有效协议", shadowOf(FeeTests.latestAlert()).getMessage().toString());
        clickPositive();
        assertFalse(lActivity.isFinishing());
        ListView lItems = lActivity.findViewById(android.R.id.list);
        assertEquals(0, lItems.getAdapter().getCount());

        pickFeeItem(lActivity, "货架陈列", "堆头陈列");
        assertEquals(1, lItems.getAdapter().getCount());
        EditText lCount = row(lItems, 0).findViewById(R.id.edtCount);
        // 0.5 is under the minimum 1.0, and 1.3 is not a multiple of 0.5; 1.5 passes both checks.
        lCount.setText("0.5");
        save(lActivity, "堆头陈列的数量不能少于1.0");
        lCount.setText("1.3");
        save(lActivity, "堆头陈列的数量必须是0.5的倍数");
        lCount.setText("1.5");
        ((EditText) lActivity.findViewById(R.id.edtCustomerTel)).setText("12345");
        // "12345" is refused, while "021-58881234" is accepted, since the next save stops at the
        // signature.
        save(lActivity, "请输入正确的电话号码");
        ((EditText) lActivity.findViewById(R.id.edtCustomerTel)).setText("021-58881234");
        save(lActivity, "请客户签名");
        // The earlier save got past the end date check. A refused end date before the start clears
        // it, so this save stops at the end date, ahead of the signature.
        pickDate(lActivity, R.id.txvFeeEndDate, 2020, 0, 1);
        assertEquals("结束日期不能早于开始日期", ShadowToast.getTextOfLatestToast());
        save(lActivity, "请选择结束日期");

        // Back first shows a question instead of closing; only its positive button finishes the
        // screen. No agreement is saved for CF1 besides FAG1.
        lActivity.onBackPressed();
        assertFalse(lActivity.isFinishing());
        clickPositive();
        assertTrue(lActivity.isFinishing());
        assertEquals(0, (int) Integer.valueOf(DBHelper.getStringByArgs("SELECT count(*) FROM MS174_FeeAgreement WHERE CustomerID = ?1 AND TID <> 'FAG1'", "CF1")));
    }

    @Test
    public void openingChecksTheCustomerOnlineOrBindsTheAccountsBlockForANewLocalCustomer() throws Exception
    {
        // Opening for CF9 shows the alert that the outlet has applied to close; OK closes the
        // screen.
        FeeAddActivity lRefused = start("01", "CF9").get();
        assertTrue(shadowOf(FeeTests.latestAlert()).getMessage().toString().contains("该网点已申请闭店"));
        clickPositive();
        assertTrue(lRefused.isFinishing());

        // A customer written straight into MS07_Customer is treated as the user's new local
        // customer.
        DBHelper.execSQLByArgs("INSERT INTO MS07_Customer (TID, CustomerName, StatusKey, IsDelete) VALUES ('CN1', '新开便利店', '01', '0')");
        FeeAddActivity lLocal = start("02", "CN1").get();
        // For such a customer the block of the user's own area is bound on opening, shown without
        // a group, and the dealer cannot be changed.
        assertEquals("[所属] 上海百联商贸有限公司", text(lLocal, R.id.txvBlock));
        lLocal.findViewById(R.id.txvBlock).performClick();
        assertEquals("本人的新增网点只能使用所属片区的经销商", ShadowToast.getTextOfLatestToast());
        pickFeeItem(lLocal, "冰柜陈列", "冰柜陈列(单门)");
        assertEquals(1, ((ListView) lLocal.findViewById(android.R.id.list)).getAdapter().getCount());

        // Work type 03 is refused for the same customer, and the screen closes after OK.
        FeeAddActivity lOtherType = start("03", "CN1").get();
        assertTrue(shadowOf(FeeTests.latestAlert()).getMessage().toString().contains("该拜访类型不允许"));
        clickPositive();
        assertTrue(lOtherType.isFinishing());
    }

    @Test
    public void dealersComeFromTheCachedBlocksThenAllDealersWithTheirBlocksFromTheServer() throws Exception
    {
        // Both caches are written before the screen opens: one cached block whose dealer has no
        // ID, and one dealer of the organisation. Together they make the two dealers counted in
        // the toast.
        new FeeManager.CustomerBlockInfoTempState().save("[{\"BlockID\":\"BKX\",\"BlockName\":\"待分配片区\",\"DealerID\":\"\",\"DealerName\":\"其它\"}]");
        new net.fentalio.framework.BaseState("DealersOfOrg").putString("Data", "[{\"DealerID\":\"DL2\",\"DealerName\":\"浦东鑫达食品经销部\"}]").commit();
        ActivityController<FeeAddActivity> lController = start("01", "CF2");
        FeeAddActivity lActivity = lController.get();
        assertEquals("共2个经销商可选择", ShadowToast.getTextOfLatestToast());

        // a dealer without ID is refused for this pick only
        pickDealer(lActivity, "其它");
        assertTrue(shadowOf(FeeTests.latestAlert()).getMessage().toString().contains("该经销商没有编号"));
        clickPositive();
        assertFalse(lActivity.isFinishing());
        // After the refusal the block text stays empty.
        assertEquals("", text(lActivity, R.id.txvBlock));

        // a dealer of several blocks: the user picks one of those the server gives
        pickDealer(lActivity, "浦东鑫达");
        // A dealer from the organisation list gets its blocks from the server, and the user picks
        // one. That block is labelled "[架构]", not "[所属]".
        pick(ShadowDialog.getLatestDialog(), "浦东三片");
        idle();
        assertEquals("[架构](饮料) 浦东鑫达食品经销部", text(lActivity, R.id.txvBlock));

        ((EditText) lActivity.findViewById(R.id.edtRemark)).setText("门头已更新");
        String lNumber = text(lActivity, R.id.edtFeeNumber);
        // recreate() rebuilds the activity; the generated number and the typed remark must survive
        // it.
        lController.recreate();
        idle();
        assertEquals(lNumber, text(lController.get(), R.id.edtFeeNumber));
        assertEquals("门头已更新", text(lController.get(), R.id.edtRemark));
    }
}
