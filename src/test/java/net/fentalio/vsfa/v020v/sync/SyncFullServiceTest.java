/*
 * Drives SyncFullService end to end against a StandInServer that setUp starts and signs in to and
 * tearDown stops. runFullSyncWithDialog opens the progress dialog from a bare activity and pulls
 * the service intent Robolectric recorded. It then creates and starts that service by hand,
 * because Robolectric only records started services, and waits for the result callback. The
 * success test first builds pending work with no network, so the full sync finds tasks left over,
 * then checks uploads, downloaded tables, saved settings and the uploads that follow the download.
 * The failure test stops the server first and checks the dialog, the task record and the empty
 * plan table.
 */
package net.fentalio.vsfa.v020v.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sylatia.datasync2.SyncServer;
import com.sylatia.datasync2.SyncTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.InnerClock;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;
import net.fentalio.vsfa.v002v.entity.MS260_OptLogEntity;
import server.StandInServer;

/**
 * The full sync as the app starts it: SyncFullService under its progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncFullServiceTest
{
    /**
     * Robolectric's application, used both as the context for starting services and for the shadow
     * that records them.
     */
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception
    {
        // Each test gets a freshly started, signed-in server, so data uploaded in one test never
        // shows in the next.
        mServer = SyncServer.startAndSignIn(mApplication);
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    /**
     * Starts the full sync with its dialog from an activity, runs the service the way the system
     * would, and gives the dialog and the reported result.
     */
    private Boolean runFullSyncWithDialog(AtomicReference<Dialog> dialog) throws Exception
    {
        // The dialog needs an activity window, so a plain activity is built and taken through
        // setup first.
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Stays null until the service reports through the callback; SyncServer.await is handed
        // its getter to wait on.
        AtomicReference<Boolean> lResult = new AtomicReference<>();
        SyncFullService.startFullSyncWithDialog(lActivity, lResult::set);
        // The dialog is captured right after the request and before the service runs, so the test
        // can assert it was shown and, later, hidden.
        dialog.set(ShadowDialog.getLatestDialog());
        assertTrue(dialog.get().isShowing());
        // getNextStartedService removes the recorded intent from the queue; the class check guards
        // against some other service having been started first.
        Intent lIntent = shadowOf(mApplication).getNextStartedService();
        assertEquals(SyncFullService.class.getName(), lIntent.getComponent().getClassName());
        // Flags 0 and start id 1 mirror the first start the system would deliver.
        Robolectric.buildService(SyncFullService.class, lIntent).create().startCommand(0, 1);
        return SyncServer.await(lResult::get);
    }

    @Test
    public void fullSyncUploadsWhatWasPendingAndFillsTheDatabase() throws Exception
    {
        // Pending work: an upload task and an image task that met no network, GPS points and a
        // read message.
        ConnectivityManager lManager = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is kept so it can be restored once the pending tasks have failed.
        NetworkInfo lNetwork = lManager.getActiveNetworkInfo();
        // With no active network, both uploads end at once with status "3", as the awaits below
        // require, and stay pending for the full sync.
        shadowOf(lManager).setActiveNetworkInfo(null);
        MS260_OptLogEntity.saveOptLogAndUpload("LOG-P", 4, null, "C1", "城隍庙店", "开始拜访");
        SyncService.startUploadDataService(mApplication, "OptLog", "LOG-P");
        // The image must exist on disk with content for the later upload; the server stores it
        // under images/visit/f1.jpg, which is checked at the end.
        File lImage = VSfaConfig.getImageSDFile("visit/f1.jpg");
        lImage.getParentFile().mkdirs();
        Files.write(lImage.toPath(), "jpeg-f1".getBytes(StandardCharsets.UTF_8));
        SyncTaskManager.createUploadImage("VISIT-F", "visit/f1.jpg");
        SyncService.startUploadImageService(mApplication, "VisitPhoto", "VISIT-F");
        // The image task is awaited under "VISIT-F_IMAGE", the upload id with "_IMAGE" appended,
        // while the log task keeps its plain id.
        assertEquals("3", SyncServer.awaitEnd("LOG-P"));
        assertEquals("3", SyncServer.awaitEnd("VISIT-F_IMAGE"));
        // The network is restored before the full sync so that its requests can reach the server.
        shadowOf(lManager).setActiveNetworkInfo(lNetwork);
        // Two GPS rows, G1 and G2, that the full sync must upload and then stop counting as
        // undeleted.
        for (String lTid : new String[]{"G1", "G2"}) {
            ContentValues lGps = new ContentValues();
            lGps.put("TID", lTid);
            lGps.put("PersonID", "P1");
            lGps.put("Longitude", "121.49");
            lGps.put("Latitude", "31.23");
            lGps.put("CollectTime", "2026-12-15 09:00:00");
            DBHelper.insertOrReplace("MS41_GPSAutoCollect", lGps);
        }
        // A message already read but never uploaded; its IsUpload only turns "1" after the full
        // sync has succeeded.
        DBHelper.execSQL("INSERT INTO RS22_Message_Recipient (TID, MessageID, PersonID, IsRead, ReadTime) VALUES ('MR9', 'M9', 'P1', '1', '2020-01-01 10:00:00')");
        // Role R2 is chosen before the sync, and after the download the saved role is still R2
        // even though the downloaded table holds R1.
        MS04_RoleEntity lRole = new MS04_RoleEntity();
        lRole.setValue("TID", "R2");
        VSfaConfig.setCurrentRole(lRole);
        // A cache entry that a full sync is expected to clear.
        WhenFullInitSyncThenAutoClearCache.put("Cached", 1);

        AtomicReference<Dialog> lDialog = new AtomicReference<>();
        assertEquals(Boolean.TRUE, runFullSyncWithDialog(lDialog));

        assertFalse(lDialog.get().isShowing());
        // The log task that ended at "3" offline now reads "2", so the full sync ran it again.
        assertEquals("2", SyncTaskManager.getTaskStatus("LOG-P"));
        // The row's TID is looked up from the table, since the test never set one itself.
        assertNotNull(SyncServer.uploadedRow(mServer, "MS260_OptLog", "TID", DBHelper.getStringByArgs("SELECT TID FROM MS260_OptLog")));
        assertNotNull(SyncServer.uploadedRow(mServer, "MS41_GPSAutoCollect", "TID", "G1"));
        assertNotNull(SyncServer.uploadedRow(mServer, "MS41_GPSAutoCollect", "TID", "G2"));
        // After upload, no GPS row is left with IsDelete '0'.
        assertEquals("0", DBHelper.getStringByArgs("SELECT COUNT(*) FROM MS41_GPSAutoCollect WHERE IsDelete = '0'"));
        // The server's response message is the assertion text, so a failure prints what the server
        // replied.
        assertEquals(DBHelper.getStringByArgs("SELECT f_response_message FROM t_sync_task_record WHERE f_sync_type = '4'"), "2", DBHelper.getStringByArgs("SELECT f_status FROM t_sync_task_record WHERE f_sync_type = '4'"));
        assertEquals("2", DBHelper.getStringByArgs("SELECT COUNT(*) FROM MS19_VisitPlan"));
        assertEquals("业务代表", DBHelper.getStringByArgs("SELECT RoleName FROM MS04_Role WHERE TID = 'R1'"));
        assertEquals(mServer.getBaseUrl() + "/oss", DBHelper.getStringByArgs("SELECT Value FROM CM01_LesseeCM WHERE Key = 'OSSRegion'"));
        assertEquals("R2", VSfaConfig.getCurrentRoleIDFromSP());
        BaseState lConfig = new BaseState("VSfaConfig");
        // The date of the last full sync is saved as today in yyyyMMdd form.
        assertEquals(InnerClock.getCurrentDateTime("yyyyMMdd"), lConfig.getString("LastFullInitSyncDate", null));
        assertEquals(VSfaConfig.getImageSDFile("logo/domain_logo.png").getAbsolutePath(), lConfig.getString("CompanyLogoPath", null));
        assertFalse(WhenFullInitSyncThenAutoClearCache.containsKey("Cached"));
        // DealersOfOrg is filled after the sync reports, hence the wait; DL3 must be left out
        // while DL1 and DL2 are kept.
        String lDealers = SyncServer.await(() -> new BaseState("DealersOfOrg").getString("Data", null));
        assertTrue(lDealers, lDealers.contains("DL1") && lDealers.contains("DL2") && !lDealers.contains("DL3"));
        // Images go up after the download, and the read messages once it has succeeded.
        assertEquals("2", SyncServer.awaitEnd("VISIT-F_IMAGE"));
        assertTrue(new File(mServer.storeDir, "images/visit/f1.jpg").isFile());
        // Awaited because marking messages uploaded only starts once the download has succeeded.
        assertEquals("1", SyncServer.await(() -> DBHelper.getStringByArgs("SELECT IsUpload FROM RS22_Message_Recipient WHERE TID = 'MR9'")));
        assertNotNull(SyncServer.uploadedRow(mServer, "RS22_Message_Recipient", "TID", "MR9"));
    }

    @Test
    public void fullSyncWithTheServerDownEndsTheDialogWithFailure() throws Exception
    {
        // With the server stopped before the sync, every request fails; tearDown calls stop again
        // afterwards.
        mServer.stop();

        AtomicReference<Dialog> lDialog = new AtomicReference<>();
        assertEquals(Boolean.FALSE, runFullSyncWithDialog(lDialog));

        assertFalse(lDialog.get().isShowing());
        // The full-sync task record (sync type '4') ends with status "3".
        assertEquals("3", DBHelper.getStringByArgs("SELECT f_status FROM t_sync_task_record WHERE f_sync_type = '4'"));
        // Null means not a single visit plan row was downloaded.
        assertNull(DBHelper.getStringByArgs("SELECT TID FROM MS19_VisitPlan"));
    }
}
