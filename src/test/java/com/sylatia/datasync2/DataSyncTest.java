/*
 * Robolectric tests that run the sync engine end to end against a StandInServer, which is started
 * and signed in before each test and stopped after it. Each test creates local rows, images or
 * tasks and starts the upload or download through SyncService or SyncTaskManager. It then waits
 * with SyncServer.awaitEnd until the task's status is 2 or 3. Finally it checks the server's
 * store, the task table t_sync_task_record and the toasts shown.
 */
package com.sylatia.datasync2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonPrimitive;
import com.sylatia.datasync2.dbaccess.SyncTaskInfoDAO;
import com.sylatia.datasync2.entity.SyncTaskInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS260_OptLogEntity;
import net.fentalio.vsfa.v020v.sync.SyncService;
import server.StandInServer;

/**
 * The sync engine's jobs against the stand-in server: uploads of rows and images, a module
 * download, and the operation log's queued upload.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest
{
    /**
     * The Robolectric application context, used both by the SyncService calls and by the
     * connectivity shadow.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception
    {
        // Each test gets a fresh server whose store is a new temporary directory, so uploads never
        // carry over between tests.
        mServer = SyncServer.startAndSignIn(mContext);
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    private static String taskValue(String taskId, String column)
    {
        // Reads one column of a task record by task ID. The column name is concatenated into the
        // SQL, so only fixed column names are passed here.
        return DBHelper.getStringByArgs("SELECT " + column + " FROM t_sync_task_record WHERE f_id = ?1", taskId);
    }

    private File newImage(String relativePath, String content) throws Exception
    {
        // Writes the image where the app looks for it, under the same relative path the task will
        // upload. mkdirs creates the visit folder, which may not exist yet.
        File lFile = VSfaConfig.getImageSDFile(relativePath);
        lFile.getParentFile().mkdirs();
        Files.write(lFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return lFile;
    }

    private File storedImage(String relativePath)
    {
        // Where the server keeps an uploaded image: the images folder of its store plus the same
        // relative path. Local and stored files can therefore be matched by path.
        return new File(new File(mServer.storeDir, "images"), relativePath);
    }

    @Test
    public void optLogIsSavedQueuedAndUploadedWithTaskStatus2() throws Exception
    {
        // Saving the log also adds a task detail row that links LOG-TASK-1 to the new row's TID,
        // which the next assertion checks.
        MS260_OptLogEntity.saveOptLogAndUpload("LOG-TASK-1", 4, null, "C1", "城隍庙店", "开始拜访");
        String lTid = DBHelper.getStringByArgs("SELECT TID FROM MS260_OptLog WHERE OptObject = 'C1'");
        // The person name comes from the login entity set in SyncServer.startAndSignIn.
        assertEquals("张伟", DBHelper.getStringByArgs("SELECT PersonName FROM MS260_OptLog WHERE TID = ?1", lTid));
        assertEquals(lTid, DBHelper.getStringByArgs("SELECT f_table_id FROM t_sync_task_record_detail WHERE f_task_id = 'LOG-TASK-1' AND f_table_name = 'MS260_OptLog'"));

        SyncService.startUploadDataService(mContext, "OptLog", "LOG-TASK-1");

        assertEquals("2", SyncServer.awaitEnd("LOG-TASK-1"));
        assertEquals("开始拜访", SyncServer.uploadedRow(mServer, "MS260_OptLog", "TID", lTid).get("OptRemark").getAsString());
        // The task keeps its request as JSON in f_sync_request_content. Parsing it back shows
        // which module code was sent.
        assertEquals("OptLog", SyncRequest.getRequestByGson(taskValue("LOG-TASK-1", "f_sync_request_content")).getModuleCode());
    }

    @Test
    public void uploadRefusedByTheServerEndsWithStatus3AndItsMessage() throws Exception
    {
        // Removing the table from the server's accepted upload list makes the server refuse this
        // upload with code 1002.
        mServer.data.getAsJsonArray("SyncUploadTables").remove(new JsonPrimitive("MS260_OptLog"));
        MS260_OptLogEntity.saveOptLogAndUpload("LOG-TASK-2", 4, null, "C2", "南京路店", "结束拜访");

        SyncService.startUploadDataService(mContext, "OptLog", "LOG-TASK-2");

        assertEquals("3", SyncServer.awaitEnd("LOG-TASK-2"));
        assertEquals("服务器不接收表MS260_OptLog的数据", taskValue("LOG-TASK-2", "f_response_message"));
        assertEquals("1002", taskValue("LOG-TASK-2", "f_response_code"));
    }

    @Test
    public void noNetworkEndsTheTaskWithStatus3() throws Exception
    {
        // A null active network makes both tasks end with status 3. SyncUploads staying absent
        // shows that no rows reached the server.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MS260_OptLogEntity.saveOptLogAndUpload("LOG-TASK-3", 4, null, "C1", "城隍庙店", "开始拜访");
        newImage("visit/n1.jpg", "jpeg-n1");
        SyncTaskManager.createUploadImage("VISIT-N", "visit/n1.jpg");

        SyncService.startUploadDataService(mContext, "OptLog", "LOG-TASK-3");
        SyncService.startUploadImageService(mContext, "VisitPhoto", "VISIT-N");

        assertEquals("3", SyncServer.awaitEnd("LOG-TASK-3"));
        assertEquals("没有可用的网络", taskValue("LOG-TASK-3", "f_response_message"));
        // An image task's ID is the business ID plus _IMAGE. For example, VISIT-N becomes
        // VISIT-N_IMAGE.
        assertEquals("3", SyncServer.awaitEnd("VISIT-N_IMAGE"));
        assertNull(mServer.data.get("SyncUploads"));
    }

    @Test
    public void imagesReachTheServerOverHttp() throws Exception
    {
        newImage("visit/p1.jpg", "jpeg-p1");
        newImage("visit/p2.jpg", "jpeg-p2");
        SyncTaskManager.createUploadImage("VISIT-1", java.util.Arrays.asList("visit/p1.jpg", "visit/p2.jpg"));

        SyncService.startUploadImageService(mContext, "VisitPhoto", "VISIT-1");

        assertEquals("2", SyncServer.awaitEnd("VISIT-1_IMAGE"));
        assertEquals("jpeg-p1", new String(Files.readAllBytes(storedImage("visit/p1.jpg").toPath()), StandardCharsets.UTF_8));
        assertEquals("jpeg-p2", new String(Files.readAllBytes(storedImage("visit/p2.jpg").toPath()), StandardCharsets.UTF_8));
        // A count of zero rows whose IsDelete is not 1 means every queued image row of the task
        // was marked deleted once it was uploaded.
        assertEquals("0", DBHelper.getStringByArgs("SELECT COUNT(*) FROM t_sync_image_upload WHERE TaskID = 'VISIT-1_IMAGE' AND IsDelete <> '1'"));
    }

    @Test
    public void imagesReachTheObjectStorageWhenTheTaskCarriesItsChannel() throws Exception
    {
        // Adds lessee settings for the bucket and the region. The region points at the server's
        // /oss path, so the object-storage upload lands in the same store.
        DBHelper.execSQL("INSERT INTO CM01_LesseeCM (TID, Key, Value) VALUES ('CM-4', 'OSSBucketName', 'vsfa-photos'), ('CM-5', 'OSSRegion', ?1)", mServer.getBaseUrl() + "/oss");
        newImage("visit/o1.jpg", "jpeg-o1");
        SyncTaskManager.createUploadImage("VISIT-2", "visit/o1.jpg");
        // The task is built by hand so it can carry upload channel 1, the object-storage route
        // this test exercises.
        SyncTaskInfo lTask = SyncTaskManager.createNewTaskEntityInfo("VISIT-2_IMAGE", "VisitPhoto", "3", null);
        lTask.setUploadImageChannel("1");
        new SyncTaskInfoDAO().saveOrUpdate(lTask);

        // Processes the saved task directly instead of going through SyncService.
        SyncTaskManager.processTask(mContext, lTask, SyncTaskProcessModes.ASync, null);

        assertEquals("2", SyncServer.awaitEnd("VISIT-2_IMAGE"));
        assertEquals("jpeg-o1", new String(Files.readAllBytes(storedImage("visit/o1.jpg").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aMissingImageFileEndsTheTaskWithStatus3() throws Exception
    {
        newImage("visit/m1.jpg", "jpeg-m1");
        SyncTaskManager.createUploadImage("VISIT-3", "visit/m1.jpg");
        // Deleting the file after queueing leaves a queued image with nothing on disk.
        VSfaConfig.getImageSDFile("visit/m1.jpg").delete();

        SyncService.startUploadImageService(mContext, "VisitPhoto", "VISIT-3");

        assertEquals("3", SyncServer.awaitEnd("VISIT-3_IMAGE"));
        assertEquals("未全部上传成功", taskValue("VISIT-3_IMAGE", "f_response_message"));
        // If the expected summary toast is missing, the assertion message shows the latest toast
        // instead.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast("应上传1张,失败的有1张"));
        assertTrue(ShadowToast.showedToast("手机里的图片不存在,无法上传"));
        assertFalse(storedImage("visit/m1.jpg").exists());
    }

    @Test
    public void moduleDownloadFillsTheModuleTables() throws Exception
    {
        // startDownloadModuleData takes an activity, and one built and set up by Robolectric
        // supplies it.
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean lSucceeded = new AtomicBoolean();

        SyncTaskManager.startDownloadModuleData(lActivity, "CustomerVisit", () -> lSucceeded.set(true), null);

        // Waits on the success callback, because the test does not know the download task's ID.
        assertNotNull(SyncServer.await(() -> lSucceeded.get() ? true : null));
        assertEquals("2", DBHelper.getStringByArgs("SELECT COUNT(*) FROM MS19_VisitPlan WHERE RouteID = 'RT1'"));
        assertEquals("浦东线", DBHelper.getStringByArgs("SELECT RouteName FROM MS20_Route WHERE TID = 'RT1'"));
        assertEquals("2", DBHelper.getStringByArgs("SELECT COUNT(*) FROM RS08_Org_Customer"));
        // This module download brings no CM01_LesseeCM rows.
        assertNull(DBHelper.getStringByArgs("SELECT TID FROM CM01_LesseeCM"));
        assertEquals("数据同步完毕", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownModuleDownloadRunsTheFailureCallback() throws Exception
    {
        Activity lActivity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicBoolean lFailed = new AtomicBoolean();

        SyncTaskManager.startDownloadModuleData(lActivity, "NoSuchModule", null, () -> lFailed.set(true));

        assertNotNull(SyncServer.await(() -> lFailed.get() ? true : null));
        // The failed task is found by its module code, and it keeps the failure message.
        assertEquals("未知的模块:NoSuchModule", DBHelper.getStringByArgs("SELECT f_response_message FROM t_sync_task_record WHERE f_module_code = 'NoSuchModule'"));
    }
}
