/*
 * Tests DownDeliveryDialog against the test server. The download helper shows the dialog with a
 * listener that appends "success" or "fail" to mResults. downloadAndWait waits for a new result or
 * an alert, and answers an alert with its positive button before reading the last result. Between
 * downloads the server's JSON under "Delivery" is edited to force failures, and results are read
 * back from the local database through scalar queries and from VSfaConfig. The last test drives
 * the static stock-change check and counts how often its continuation runs.
 */
package net.fentalio.vsfa.v110v.vehicle.delivery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.StandIn;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v031v.worktemplate.entity.MS137_WorkTemplateEntity;

import server.StandInServer;

/**
 * Downloading the vehicle's delivery data from the stand-in server, and the vehicle stock change
 * check before a vehicle-sale visit.
 */
@RunWith(RobolectricTestRunner.class)
public class DownDeliveryDialogTest
{
    private StandInServer mServer;
    private Activity mActivity;
    /**
     * Results are appended in the order they arrive, so the last entry is the newest;
     * downloadAndWait compares its size before and after.
     */
    private final List<String> mResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Signs in before each test; the three keys that follow turn on the new delivery download
        // and the change-time check.
        mServer = StandIn.startAndSignIn();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        StandIn.setLesseeCM("IsEnableV5", "1");
        StandIn.setLesseeCM("IsEnableV5_NewDelivery", "1");
        StandIn.setLesseeCM("EnableCheckVehicleWarehouseChangeTime", "1");
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    private void download()
    {
        new DownDeliveryDialog(mActivity, new DownDeliveryDialog.OnDownloadListener()
        {
            @Override
            public void onDownloadSuccess()
            {
                mResults.add("success");
            }

            @Override
            public void onDownloadFaild()
            {
                mResults.add("fail");
            }
        }).show();
    }

    private void downloadAndWait(String expected) throws Exception
    {
        // Only results added after this point belong to this download.
        int lCount = mResults.size();
        download();
        // A failure can stop at an alert waiting for the user instead of reporting at once, so
        // either condition ends the wait.
        StandIn.waitUntil(() -> mResults.size() > lCount || questionShowing(null));
        if (mResults.size() == lCount) {
            // No result yet means an alert is waiting; its positive button lets the download
            // report.
            click(AlertDialog.BUTTON_POSITIVE);
        }
        // Throws IndexOutOfBoundsException if no result was ever recorded.
        assertEquals(expected, mResults.get(mResults.size() - 1));
    }

    private static void click(int button)
    {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String scalar(String sql)
    {
        // Yields the first column of the first row, or null when the query finds no row, as the
        // no-vehicle and emptied-stock asserts rely on.
        return DBHelper.getStringByArgs(sql);
    }

    private JsonObject delivery()
    {
        return mServer.data.getAsJsonObject("Delivery");
    }

    /** True when an alert (not the waiting dialog) is showing, with this message unless null. */
    private static boolean questionShowing(String message)
    {
        AlertDialog lDialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is an AlertDialog, so the waiting dialog is excluded explicitly.
        return lDialog != null && lDialog.isShowing() && !(lDialog instanceof ProgressDialog)
                && (message == null || message.equals(latestMessage()));
    }

    private static String latestMessage()
    {
        // A null message becomes the text "null" instead of throwing.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void downloadsEveryTableOfTheVehiclesDeliveryTask() throws Exception
    {
        downloadAndWait("success");
        assertEquals("下载配送数据成功", ShadowToast.getTextOfLatestToast());
        assertEquals("沪A12345", scalar("SELECT VehicleNumber FROM MS09_Vehicle WHERE WarehouseID = 'V1'"));
        // The vehicle warehouse V1's stock rows add up to 34.
        assertEquals("34", scalar("SELECT SUM(Count) FROM MS33_Stock WHERE WarehouseID = 'V1'"));
        assertEquals("城东超市", scalar("SELECT CustomerName FROM MS07_Customer WHERE TID = 'C1'"));
        assertEquals("上海市浦东新区东方路100号", scalar("SELECT CustomerAddress FROM MS07_Customer WHERE TID = 'C1'"));
        assertEquals("PG1", scalar("SELECT CustomerGroupID FROM RS09_Customer_CustomerGroup WHERE CustomerID = 'C1'"));
        assertEquals("李四", scalar("SELECT PersonName FROM TS106_VehicleOutPartnerDetail"));
        assertEquals("2", scalar("SELECT COUNT(*) FROM MS166_DeliveryNote WHERE DeliveryTaskID = 'DT1'"));
        assertEquals("PH0001", scalar("SELECT N.NoteNumber FROM MS166_DeliveryNote N JOIN TS64_DeliveryNoteDetail D ON D.DeliveryNoteID = N.TID WHERE D.ProductID = 'P1001A'"));
        // With the new delivery on, delivery notes are written and no delivery orders; switching
        // it off writes two orders instead.
        assertEquals("0", scalar("SELECT COUNT(*) FROM MS92_DeliveryOrder"));
        // The download records the warehouse change time that the stock-change check compares
        // later.
        assertNotNull(VSfaConfig.getVehicleWarehouseLastChangeTime());

        StandIn.setLesseeCM("IsEnableV5_NewDelivery", "0");
        downloadAndWait("success");
        assertEquals("2", scalar("SELECT COUNT(*) FROM MS92_DeliveryOrder"));
        assertEquals("45", scalar("SELECT Price FROM TS34_DeliveryOrderDetail WHERE DeliveryOrderID = 'DO2'"));
        assertEquals("01", scalar("SELECT StatusKey FROM MS93_DeliveryOrderStatus WHERE DeliveryOrderID = 'DO1'"));
        assertEquals("2", scalar("SELECT COUNT(*) FROM RS49_DeliveryTask_DeliveryOrder WHERE DeliveryTaskID = 'DT1'"));
    }

    @Test
    public void refusesWithoutNetworkDuringAVisitOrWithDataNotUploaded()
    {
        ConnectivityManager lManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo lNetwork = lManager.getActiveNetworkInfo();
        // Removes the network, then restores the saved NetworkInfo so the later refusals are not
        // due to it.
        shadowOf(lManager).setActiveNetworkInfo(null);
        download();
        assertEquals("网络不可用,无法下载配送数据", ShadowToast.getTextOfLatestToast());
        shadowOf(lManager).setActiveNetworkInfo(lNetwork);

        // A visiting customer saved in the VSfaConfig state blocks the download.
        new BaseState("VSfaConfig").putString("VisitingCustomerID", "C1").commit();
        download();
        assertEquals("存在配送中的门店,无法下载配送数据", ShadowToast.getTextOfLatestToast());
        new BaseState("VSfaConfig").remove("VisitingCustomerID").commit();

        // A sync task record with these values counts as data not yet uploaded and blocks the
        // download.
        DBHelper.execSQLByArgs("INSERT INTO t_sync_task_record (f_id, f_sync_type, f_status, f_is_delete) VALUES ('T1', '1', '3', '0')");
        download();
        assertEquals("存在未成功上传的数据,无法下载配送数据", ShadowToast.getTextOfLatestToast());
        // Each refusal reports a failure to the listener, and nothing is written, so no vehicle
        // row exists.
        assertEquals("[fail, fail, fail]", mResults.toString());
        assertNull(scalar("SELECT TID FROM MS09_Vehicle"));
    }

    @Test
    public void aServerErrorOrBadDataReportsFailureAndKeepsTheDataAndTimeOfTheLastDownload() throws Exception
    {
        downloadAndWait("success");
        String lTime = VSfaConfig.getVehicleWarehouseLastChangeTime();
        // Without Vehicle the server reply raises the no-vehicle alert, which downloadAndWait
        // dismisses before the failure arrives.
        JsonObject lVehicle = delivery().remove("Vehicle").getAsJsonObject();
        downloadAndWait("fail");
        assertEquals("当前账号没有配送车辆", latestMessage());

        delivery().add("Vehicle", lVehicle);
        // A truncated JSON string in place of the stock array gives the parse-error toast.
        delivery().addProperty("VehicleStocks", "[{\"TID\":");
        downloadAndWait("fail");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("数据解析错误:"));

        // The second stock object has no WarehouseID or Count and an unknown field, which ends in
        // the unknown-error toast.
        JsonArray lStocks = JsonParser.parseString("[{\"TID\":\"S1\",\"WarehouseID\":\"V1\",\"Count\":\"1\"},{\"TID\":\"S9\",\"Bogus\":\"1\"}]").getAsJsonArray();
        delivery().add("VehicleStocks", lStocks);
        downloadAndWait("fail");
        assertEquals("下载配送数据出现未知异常", ShadowToast.getTextOfLatestToast());
        // The failed download left the first download's stock, vehicle and change time as they
        // were.
        assertEquals("34", scalar("SELECT SUM(Count) FROM MS33_Stock"));
        assertEquals("沪A12345", scalar("SELECT VehicleNumber FROM MS09_Vehicle"));
        assertEquals(lTime, VSfaConfig.getVehicleWarehouseLastChangeTime());
    }

    @Test
    public void theStockChangeCheckDownloadsOnlyWhenTheVehicleWarehouseChanged() throws Exception
    {
        MS137_WorkTemplateEntity lTemplate = new MS137_WorkTemplateEntity();
        lTemplate.setValue("ConfigObject", "{\"IsCheXiao\":true}");
        int[] lNext = {0};
        // The template's config marks a vehicle sale; lNext counts calls of the continuation.
        Runnable lCheck = () -> DownDeliveryDialog.checkIs车存变更(mActivity, lTemplate, () -> lNext[0]++);

        lCheck.run();
        StandIn.waitUntil(() -> lNext[0] == 1);
        assertEquals("34", scalar("SELECT SUM(Count) FROM MS33_Stock"));
        // With the warehouse unchanged, the next check calls the continuation without downloading,
        // so the emptied stock stays empty.
        DBHelper.execSQL("DELETE FROM MS33_Stock");
        lCheck.run();
        StandIn.waitUntil(() -> lNext[0] == 2);
        assertNull(scalar("SELECT SUM(Count) FROM MS33_Stock"));

        // The server's first stock row goes from 20 to 15, the check downloads again, and the sum
        // is 34 − 20 + 15 = 29.
        delivery().getAsJsonArray("VehicleStocks").get(0).getAsJsonObject().addProperty("Count", "15");
        lCheck.run();
        StandIn.waitUntil(() -> lNext[0] == 3);
        assertEquals("29", scalar("SELECT SUM(Count) FROM MS33_Stock"));

        // A template without IsCheXiao calls the continuation at once, with no wait.
        DownDeliveryDialog.checkIs车存变更(mActivity, new MS137_WorkTemplateEntity(), () -> lNext[0]++);
        assertEquals(4, lNext[0]);

        JsonArray lStocks = delivery().remove("VehicleStocks").getAsJsonArray();
        // Bad data fails the download and shows a question whose negative button retries; the data
        // is restored before retrying, so the retry succeeds and continues.
        delivery().addProperty("VehicleStocks", "[{\"TID\":");
        lCheck.run();
        StandIn.waitUntil(() -> questionShowing("下载最新配送数据失败!"));
        AlertDialog lQuestion = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("再试试", lQuestion.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        delivery().add("VehicleStocks", lStocks);
        lQuestion.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StandIn.waitUntil(() -> lNext[0] == 5);
        assertEquals("29", scalar("SELECT SUM(Count) FROM MS33_Stock"));

        // Without Vehicle the change time cannot be read: the neutral button stops without
        // continuing, the positive one continues.
        delivery().remove("Vehicle");
        lCheck.run();
        StandIn.waitUntil(() -> questionShowing("无法正常获取车存最后修改时间"));
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(5, lNext[0]);
        lCheck.run();
        StandIn.waitUntil(() -> questionShowing("无法正常获取车存最后修改时间"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(6, lNext[0]);

        // With the server down, the check shows a connection question and does not continue.
        mServer.stop();
        lCheck.run();
        StandIn.waitUntil(() -> questionShowing("无法连接服务器,请检查网络"));
        assertEquals(6, lNext[0]);
    }
}
