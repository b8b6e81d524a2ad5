/*
 * Tests FeeEditActivity on agreement FAG1, after setUp has loaded the visit data and CF1's online
 * agreements. The first test checks that every form field is filled from the stored agreement and
 * that SyncServiceDwonCustomerImage fetches a photo missing from the device. It then checks that
 * saving soft-deletes FAG1, writes a new agreement with its detail, exchange, payment and block
 * rows, and uploads those rows and photos to the server. The second test checks the overlap rule:
 * a save is refused while another agreement with the same flag and item is in force.
 */
package net.fentalio.vsfa.v113v.fee.jmlmp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sylatia.datasync2.SyncServer;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.StandIn;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;
import net.fentalio.vsfa.v113v.fee.FeeManager;
import net.fentalio.vsfa.v113v.fee.FeeTests;
import net.fentalio.vsfa.v113v.fee.jmlyp.FeeViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Editing a stored agreement against the stand-in server: the form filled from the database, its
 * missing photos downloaded, and the save that replaces the agreement and uploads the new rows.
 */
@RunWith(RobolectricTestRunner.class)
public class FeeEditActivityTest
{
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception
    {
        mServer = FeeTests.startWithVisitData(mApplication);
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean lDone = new AtomicBoolean();
        // Fetches CF1's agreements, which puts FAG1 and its detail rows into the database for the
        // editor to open.
        FeeManager.refreshFeeAgreementInfoOnline(lActivity, new SwipeRefreshLayout(lActivity), "CF1", () -> lDone.set(true));
        StandIn.waitUntil(lDone::get);
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    /**
     * Writes a small but real 8x8 JPEG and creates the folders as needed, so code that decodes or
     * uploads the file finds valid image data.
     */
    private static void writeImage(File file) throws Exception
    {
        file.getParentFile().mkdirs();
        try (java.io.FileOutputStream lOut = new java.io.FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, lOut);
        }
    }

    /**
     * Scans every row the server received for the table and matches one column's value together
     * with its IsDelete flag, both compared as strings.
     */
    private boolean uploaded(String table, String column, String value, String isDelete)
    {
        for (JsonElement lRow : SyncServer.uploaded(mServer, table)) {
            if (value.equals(lRow.getAsJsonObject().get(column).getAsString()) && isDelete.equals(lRow.getAsJsonObject().get("IsDelete").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aStoredAgreementIsShownEditedAndSavedAnewUpToTheServer() throws Exception
    {
        // one photo is on the device, the other only on the server
        writeImage(VSfaConfig.getImageSDFile("fee/FAG1_1.jpg"));
        // MS_FEE_ID selects the agreement to edit; the customer name feeds the title.
        Intent lIntent = new Intent(mApplication, FeeEditActivity.class).putExtra("MS_FEE_ID", "FAG1")
                .putExtra("WorkTypeKey", "01").putExtra("CustomerId", "CF1").putExtra("CustomerName", "城东便利店");
        FeeEditActivity lActivity = Robolectric.buildActivity(FeeEditActivity.class, lIntent).setup().get();
        // Waits out the loading dialog so the fields are filled before they are read.
        FeeTests.idle();

        assertEquals("修改陈列协议-城东便利店", FeeTests.text(lActivity, R.id.txvTitle));
        assertEquals("FA202601001", FeeTests.text(lActivity, R.id.edtFeeNumber));
        assertEquals("13800138000", FeeTests.text(lActivity, R.id.edtPhone));
        assertEquals("年度端架协议", FeeTests.text(lActivity, R.id.edtRemark));
        assertEquals("2026-01-01", FeeTests.text(lActivity, R.id.txvFeeSignDate));
        assertEquals("2026-01-01", FeeTests.text(lActivity, R.id.txvFeeStartDate));
        assertEquals("2030-12-31", FeeTests.text(lActivity, R.id.txvFeeEndDate));
        assertEquals("浦东一片", FeeTests.text(lActivity, R.id.txvBlock));
        assertEquals("常规陈列", FeeTests.text(lActivity, R.id.txvFeeFlag));
        assertEquals("80.00", FeeTests.text(lActivity, R.id.edtSmallCount));
        assertEquals("端架需常年保持满陈列", FeeTests.text(lActivity, R.id.tv_remark));
        ListView lItems = lActivity.findViewById(android.R.id.list);
        // One detail row, for item FI2, as the online refresh stored it.
        assertEquals(1, lItems.getAdapter().getCount());
        assertEquals("2", ((TextView) FeeTests.row(lItems, 0).findViewById(R.id.edtCount)).getText().toString());
        // lsvDuiXian is read as a plain ViewGroup of inflated rows, not through an adapter.
        assertEquals("天然矿泉水550ml*24", ((TextView) ((android.view.ViewGroup) lActivity.findViewById(R.id.lsvDuiXian)).getChildAt(0).findViewById(R.id.txvName)).getText().toString());
        // the plan of the agreement's 60 months, each with the stored count
        assertEquals("90.00", FeeTests.text(lActivity, R.id.txvProductCount));
        GridView lPhotos = lActivity.findViewById(R.id.gridView1);
        assertEquals(View.VISIBLE, lPhotos.getVisibility());
        // Two photos: FAG1_1, written to the device above, and FAG1_2, known only from the stored
        // rows.
        assertEquals(2, lPhotos.getAdapter().getCount());
        // the missing photo is downloaded by the image service, as Android would run it
        Intent lService;
        // Skips other services started so far until it finds the intent aimed at the image
        // service.
        do {
            lService = shadowOf(mApplication).getNextStartedService();
        } while (!SyncServiceDwonCustomerImage.class.getName().equals(lService.getComponent().getClassName()));
        // Robolectric does not run started services on its own, so the captured intent is run by
        // hand with start id 1.
        Robolectric.buildService(SyncServiceDwonCustomerImage.class, lService).create().startCommand(0, 1);
        StandIn.waitUntil(() -> VSfaConfig.getImageSDFile("fee/FAG1_2.jpg").exists());
        // No further service is left queued after the image service.
        assertEquals(null, shadowOf(mApplication).getNextStartedService());

        // the edit: remark, phone and name, a new photo as the photo panel hands it back, a new signature, saved
        ((TextView) lActivity.findViewById(R.id.edtRemark)).setText("年度端架协议(续)");
        ((TextView) lActivity.findViewById(R.id.edtPhone)).setText("13900139000");
        ((TextView) lActivity.findViewById(R.id.edtFeeName)).setText("端架年度陈列");
        writeImage(VSfaConfig.getImageSDFile("fee/new.jpg"));
        // Added straight to the activity's photo list, which the save reads when it writes and
        // uploads pictures.
        lActivity.mTakedPhotoList.add(new PhotoPanelEntity(VSfaConfig.getImageSDFile("fee/new.jpg").getAbsolutePath()));
        // The first save is refused until a signature exists, as the toast shows.
        lActivity.findViewById(R.id.BtnRRight1).performClick();
        assertEquals("请客户签名", ShadowToast.getTextOfLatestToast());
        FeeTests.sign(lActivity);
        lActivity.findViewById(R.id.BtnRRight1).performClick();
        // Confirming the dialog saves, finishes the editor and opens FeeViewActivity on the new
        // agreement.
        FeeTests.clickPositive();
        assertTrue(lActivity.isFinishing());
        Intent lView = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(FeeViewActivity.class.getName(), lView.getComponent().getClassName());
        // The saved agreement gets a fresh TID, which is passed to the view screen as FeeTid.
        String lFeeTid = lView.getStringExtra("FeeTid");

        // The edit does not update FAG1 in place: FAG1 is marked deleted and a copy with a new TID
        // replaces it.
        assertEquals("1", DBHelper.getStringByArgs("SELECT IsDelete FROM MS174_FeeAgreement WHERE TID = 'FAG1'"));
        Map<String, String> lMs174 = DBHelper.getRowListByArgs(DBHelper.getCursorByArgs("SELECT * FROM MS174_FeeAgreement WHERE TID = ?1", lFeeTid)).get(0);
        // Unchanged values such as FeeNumber and CustomerID carry over, edited ones are taken from
        // the form, and EndDate is stored with a time and milliseconds part.
        assertEquals("FA202601001|CF1|年度端架协议(续)|13900139000|2030-12-31 00:00:00 000", lMs174.get("FeeNumber") + "|" + lMs174.get("CustomerID") + "|" + lMs174.get("Remark") + "|" + lMs174.get("CusBossPhone") + "|" + lMs174.get("EndDate"));
        assertEquals("FI2|2", DBHelper.getStringByArgs("SELECT FeeItemID || '|' || Count FROM TS68_FeeAgreementDtl WHERE FeeAgreementID = ?1", lFeeTid));
        // One exchange row per month of the period, giving 60 rows whose counts sum to 90.0 for
        // FP1.
        assertEquals("60|90.0", DBHelper.getStringByArgs("SELECT count(*) || '|' || sum(Count) FROM TS70_FeeExChangeDtl WHERE FeeAgreementID = ?1 AND FeeProductID = 'FP1'", lFeeTid));
        assertEquals("DL1", DBHelper.getStringByArgs("SELECT DealerID FROM TS69_FeePaymentDtl WHERE FeeAgreementID = ?1", lFeeTid));
        // The block row stores the block together with its pin xiang.
        assertEquals("BK1|PX1", DBHelper.getStringByArgs("SELECT BlockID || '|' || PinXiangID FROM RS140_FeeBlock WHERE FeeAgreementID = ?1", lFeeTid));

        // the server gets the new rows and the old agreement deleted
        StandIn.waitUntil(() -> uploaded("MS174_FeeAgreement", "TID", lFeeTid, "0") && uploaded("MS174_FeeAgreement", "TID", "FAG1", "1")
                && uploaded("TS68_FeeAgreementDtl", "FeeAgreementID", lFeeTid, "0") && uploaded("TS70_FeeExChangeDtl", "FeeAgreementID", lFeeTid, "0")
                && new File(mServer.storeDir, "images/fee/FAG1_1.jpg").length() > 0 && new File(mServer.storeDir, "images/fee/new.jpg").length() > 0);
        // The uploaded row carries form values the local assertions did not read: flag key,
        // minimum score, fee remark and activity name.
        JsonObject lStored = SyncServer.uploadedRow(mServer, "MS174_FeeAgreement", "TID", lFeeTid);
        assertEquals("01|80.00|端架需常年保持满陈列|年度端架协议(续)|端架年度陈列", lStored.get("FeeFlagKey").getAsString() + "|" + lStored.get("FeeMinScore").getAsString()
                + "|" + lStored.get("FeeRemark").getAsString() + "|" + lStored.get("Remark").getAsString() + "|" + lStored.get("ActivityName").getAsString());
        // A sorted set, so the three URLs compare in a fixed order whatever the upload order was.
        Set<String> lPhotoUrls = new TreeSet<>();
        for (JsonElement lRow : SyncServer.uploaded(mServer, "TS71_FeeAgreementPic")) {
            if (lFeeTid.equals(lRow.getAsJsonObject().get("FeeAgreementID").getAsString())) {
                String lUrl = lRow.getAsJsonObject().get("PhotoURL").getAsString();
                // Every picture row must point at a file the server actually stored.
                assertTrue(lUrl, new File(mServer.storeDir, "images/" + lUrl).length() > 0);
                lPhotoUrls.add(lUrl);
            }
        }
        // The new agreement keeps both old photos, including the one downloaded during the edit,
        // and adds the new one.
        assertEquals("[fee/FAG1_1.jpg, fee/FAG1_2.jpg, fee/new.jpg]", lPhotoUrls.toString());
    }

    @Test
    public void anotherAgreementOfTheFlagInForceWithTheItemRefusesTheSaveButTheEditedOneAndOtherFlagsDoNot() throws Exception
    {
        // Another CF1 agreement with status 05 and flag 01, in force during 2027, which lies
        // inside FAG1's 2026–2030 period.
        DBHelper.execSQLByArgs("INSERT INTO MS174_FeeAgreement (TID, CustomerID, FeeNumber, FeeStatus, FeeFlagKey, StartDate, EndDate) VALUES ('FAG3', 'CF1', 'FA-3', '05', '01', '2027-01-01 00:00:00', '2027-06-30 00:00:00')");
        // Uses the same item FI2 as FAG1, which brings it under the overlap rule.
        DBHelper.execSQLByArgs("INSERT INTO TS68_FeeAgreementDtl (TID, FeeAgreementID, FeeItemID, Count) VALUES ('FAGD3', 'FAG3', 'FI2', '2')");
        Intent lIntent = new Intent(mApplication, FeeEditActivity.class).putExtra("MS_FEE_ID", "FAG1");
        FeeEditActivity lActivity = Robolectric.buildActivity(FeeEditActivity.class, lIntent).setup().get();
        FeeTests.idle();
        // The overlap check runs before the signature check, so the refusal toast comes first.
        // FAG1 itself is not counted against its own edit.
        lActivity.findViewById(R.id.BtnRRight1).performClick();
        assertEquals("端架陈列在该时间段内已有协议，不能重复签约", ShadowToast.getTextOfLatestToast());
        // Moving FAG3 to flag 02 clears the clash without reopening the form, so the check reads
        // the database on every save.
        DBHelper.execSQLByArgs("UPDATE MS174_FeeAgreement SET FeeFlagKey = '02' WHERE TID = 'FAG3'");
        lActivity.findViewById(R.id.BtnRRight1).performClick();
        // The save now gets as far as asking for a signature.
        assertEquals("请客户签名", ShadowToast.getTextOfLatestToast());
        lActivity.finish();
    }
}
