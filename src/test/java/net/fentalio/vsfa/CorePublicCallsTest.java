/*
 * Exercises core helpers and DAOs under Robolectric by writing rows with DBHelper.execSQLByArgs
 * and then checking what each public call returns. Tests that read the current user call signIn
 * first; it stores a LoginEntity through VSfaConfig.setLastLoginEntity, and the organization and
 * route rows are built around the account, person and org IDs it sets. Debounced and delayed
 * helpers are advanced by idling the Robolectric main looper for a set number of milliseconds
 * rather than by sleeping. The photo checker is fed PNG files that writeImage draws into the app
 * cache directory.
 */
package net.fentalio.vsfa;

import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.fentalio.ai.TakePhotoCheckerUtils;
import net.fentalio.ai.baidu.BaiduCameraStartHelper;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.AlarmManagerUtils;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.DateTimeUtils;
import net.fentalio.framework.utils.DebounceHelper;
import net.fentalio.framework.utils.DynamicHTMLUtils;
import net.fentalio.framework.utils.GZIP;
import net.fentalio.vsfa.v001v.common.LoginEntity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v001v.common.VSfaInnerClock;
import net.fentalio.vsfa.v002v.entity.CostTypeEntity;
import net.fentalio.vsfa.v002v.entity.MS03_OrganizationEntity;
import net.fentalio.vsfa.v002v.entity.MS20_Route_Entity;
import net.fentalio.vsfa.v020v.sync.WhenFullInitSyncThenAutoClearCache;
import net.fentalio.vsfa.v121v.ai.baidu.BaiduOcrApiConfig;
import net.fentalio.vsfa.v133v.report_sku.TS339_ProductFreshnessRecordDetailEntity;
import net.fentalio.vsfa.v133v.report_sku.TS340_ProductFreshnessRecordPicEntity;

/**
 * The public calls that need only the core, on data the test puts in the database.
 */
@RunWith(RobolectricTestRunner.class)
public class CorePublicCallsTest
{
    /**
     * Application context from Robolectric, used to build views and DAOs and to reach system
     * services.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Has no binding and exists only as the service class that AlarmManagerUtils.set and cancel
     * are given, so onBind just returns null.
     */
    public static class TickService extends Service
    {
        @Override
        public IBinder onBind(Intent intent)
        {
            return null;
        }
    }

    /**
     * Account A1, person P1 and org O3 must match the rows the organization and route tests
     * insert, or their lookups find nothing.
     */
    private static void signIn()
    {
        LoginEntity lLogin = new LoginEntity();
        lLogin.setValue("AccountID", "A1");
        lLogin.setValue("PersonID", "P1");
        lLogin.setValue("OrgID", "O3");
        VSfaConfig.setLastLoginEntity(lLogin);
    }

    @Test
    public void dateTimeUtilsFormatsParsesAndConverts() throws Exception
    {
        // The time fields are dropped because the target pattern has none.
        assertEquals("2026/12/15", DateTimeUtils.convertOldPattern2NewPattern("yyyy-MM-dd HH:mm:ss", "2026-12-15 08:30:00", "yyyy/MM/dd"));
        Calendar lCalendar = DateTimeUtils.parseAsCalendar("yyyy-MM-dd", "2026-02-01");
        // Calendar.MONTH is zero-based, so comparing with the FEBRUARY constant avoids an
        // off-by-one from a literal month number.
        assertEquals(Calendar.FEBRUARY, lCalendar.get(Calendar.MONTH));
        // Unparseable text must surface as a checked ParseException rather than a null or default
        // date.
        try {
            DateTimeUtils.parse("yyyy-MM-dd", "not a date");
            fail();
        } catch (java.text.ParseException expected) {
        }
    }

    @Test
    public void bundleHelperGivesTheSameNonNullArgs()
    {
        android.app.Activity lActivity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The test only passes if a value put through one getArgs call is read back by a later
        // call on the same activity.
        assertNotNull(BundleHelper.getArgs(lActivity));
        BundleHelper.getArgs(lActivity).putString("k", "v");
        assertEquals("v", BundleHelper.getArgs(lActivity).getString("k"));
    }

    @Test
    public void debounceRunsOnlyTheLastCallAfterTheDelay()
    {
        AtomicInteger lCount = new AtomicInteger();
        // Two invokes fall inside one 300 ms window; idling 301 ms runs what is pending, and a
        // count of 1 shows the earlier call was dropped.
        DebounceHelper lHelper = new DebounceHelper(300, lCount::incrementAndGet);
        lHelper.invoke();
        lHelper.invoke();
        ShadowLooper.idleMainLooper(301, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, lCount.get());

        final StringBuilder lSeen = new StringBuilder();
        EditText lEdit = new EditText(mContext);
        // Two setText calls within the 100 ms delay should reach afterTextChangedEx once, with the
        // final text, so the log reads "12;".
        lEdit.addTextChangedListener(new DebounceHelper.TextWatcherEx(100)
        {
            @Override
            public void afterTextChangedEx(android.text.Editable s)
            {
                lSeen.append(s).append(';');
            }
        });
        lEdit.setText("1");
        lEdit.setText("12");
        ShadowLooper.idleMainLooper(101, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("12;", lSeen.toString());
    }

    @Test
    public void gzipRoundTrips() throws Exception
    {
        // Mixed multibyte and ASCII text, so the charset passed to decompress decides whether the
        // text comes back intact.
        byte[] lData = "营销中台 sales".getBytes(StandardCharsets.UTF_8);
        byte[] lPacked = GZIP.compress(lData);
        assertTrue(GZIP.isGZIP(lPacked));
        assertFalse(GZIP.isGZIP(lData));
        assertEquals("营销中台 sales", GZIP.decompress(lPacked, "UTF-8"));
        // Empty input gives an empty array rather than a gzip stream with a header.
        assertEquals(0, GZIP.compress(new byte[0]).length);
    }

    @Test
    public void dynamicHtmlIsSavedAndGivenAsAFileUrl() throws Exception
    {
        android.app.Activity lActivity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The returned file: URL is read back as a file so the test can confirm the saved bytes
        // are the HTML in UTF-8.
        String lUrl = DynamicHTMLUtils.saveRuntimeHTML("<p>单据</p>", lActivity, "print");
        assertTrue(lUrl.startsWith("file:") && lUrl.endsWith("print.html"));
        assertEquals("<p>单据</p>", new String(Files.readAllBytes(new File(new java.net.URI(lUrl)).toPath()), StandardCharsets.UTF_8));
        // Template names are resolved against the app's asset folder URL.
        assertEquals("file:///android_asset/a.html", DynamicHTMLUtils.getTemplateFilePath("a.html"));
        // a file that can't be written gives no URL
        assertTrue(new File(new File(new java.net.URI(lUrl)).getParentFile(), "folder.html").mkdirs());
        assertNull(DynamicHTMLUtils.saveRuntimeHTML("<p>单据</p>", lActivity, "folder"));
    }

    @Test
    public void alarmsAreSetAndCancelled()
    {
        AlarmManager lManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Calendar lTime = Calendar.getInstance();
        // One hour ahead so the alarm lies in the future.
        lTime.add(Calendar.HOUR, 1);
        AlarmManagerUtils.set(mContext, lTime.getTime(), TickService.class);
        // The shadow AlarmManager keeps what was scheduled; cancelling with the same service class
        // must leave no next alarm.
        assertNotNull(Shadows.shadowOf(lManager).getNextScheduledAlarm());
        AlarmManagerUtils.cancel(mContext, TickService.class);
        assertNull(Shadows.shadowOf(lManager).getNextScheduledAlarm());
    }

    /**
     * Draws a 40x40 PNG. With sharp set, it is a checkerboard of 4-pixel squares: pixel (4,4)
     * gives 1+1=2, which is even, so it is black, and pixel (5,2) gives 1+0=1, which is odd, so it
     * is white. Without sharp, every pixel is white. Returns the file's absolute path.
     */
    private static String writeImage(File dir, String name, boolean sharp) throws Exception
    {
        Bitmap lBitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                lBitmap.setPixel(x, y, sharp && ((x / 4 + y / 4) % 2 == 0) ? Color.BLACK : Color.WHITE);
            }
        }
        File lFile = new File(dir, name);
        try (FileOutputStream lOut = new FileOutputStream(lFile)) {
            lBitmap.compress(Bitmap.CompressFormat.PNG, 100, lOut);
        }
        return lFile.getAbsolutePath();
    }

    @Test
    public void photoCheckerMeasuresSharpnessAndSimilarity() throws Exception
    {
        File lDir = mContext.getCacheDir();
        double lSharp = TakePhotoCheckerUtils.getSharpness(writeImage(lDir, "sharp.png", true));
        double lFlat = TakePhotoCheckerUtils.getSharpness(writeImage(lDir, "flat.png", false));
        // The checkerboard's edges must score above the plain white image, which scores 0; a file
        // that does not exist gives -1.
        assertTrue(lSharp > lFlat);
        assertEquals(0, lFlat, 0.0001);
        assertEquals(-1, TakePhotoCheckerUtils.getSharpness(new File(lDir, "none.png").getPath()), 0);
        // 0xFF and 0 differ in 8 bits, and 87.5 equals (64 - 8) / 64 × 100.
        assertEquals(87.5, TakePhotoCheckerUtils.getSimilarityPercentage(BigInteger.valueOf(0xFF), BigInteger.ZERO), 0.0001);
    }

    @Test
    public void noAiBuildHasNoBaiduCameraAndOcrConfigComesFromTheLesseeSettings()
    {
        // With isCanUse false, the photo list read from any intent is null.
        assertFalse(BaiduCameraStartHelper.isCanUse());
        assertNull(BaiduCameraStartHelper.getTakedPhotoFilePathList(new Intent()));
        // The URL for scene 17 is read from the CM01_LesseeCM row whose key ends in _17.
        DBHelper.execSQLByArgs("INSERT INTO CM01_LesseeCM (TID, Key, Value) VALUES ('1', 'BaiduOcrApiUrl4_17', 'http://ocr.local/17')");
        assertEquals("http://ocr.local/17", BaiduOcrApiConfig.getApiUrl(17));
        try {
            // An unknown scene number throws a RuntimeException whose message ends with that
            // number.
            BaiduOcrApiConfig.getApiKey(3);
            fail();
        } catch (RuntimeException expected) {
            assertEquals("未知的识别场景3", expected.getMessage());
        }
    }

    @Test
    public void costTypesComeFromTheFlatOrTheTreeKeys()
    {
        // The rows are inserted out of order; getCostTypes returns them by Order, so K1 (Order 9)
        // comes before K2 (Order 10), and flat rows are shown.
        DBHelper.execSQLByArgs("INSERT INTO SCM04_LesseeKey (TID, CodeCategory, Key, Value, LanguageKey, \"Order\") VALUES ('a', 'C411', 'K2', '运费', 'zh-CN', '10'), ('b', 'C411', 'K1', '陈列费', 'zh-CN', '9')");
        List<CostTypeEntity> lFlat = new CostTypeEntity.Dao(mContext).getCostTypes();
        assertEquals(Arrays.asList("陈列费", "运费"), Arrays.asList(lFlat.get(0).getValue(), lFlat.get(1).getValue()));
        assertTrue(lFlat.get(0).isShow());

        // Once IsEnableV5 is 1, the types come from the tree table: of parent P and child C only
        // the child is returned, and its ShowType 0 reads as not shown.
        DBHelper.execSQLByArgs("INSERT INTO CM01_LesseeCM (TID, Key, Value) VALUES ('v5', 'IsEnableV5', '1')");
        DBHelper.execSQLByArgs("INSERT INTO SCM05_LesseeTreeKey (TID, CodeCategory, Key, Value, ParentID, ShowType, LanguageKey, \"Order\") VALUES "
                + "('p', 'C411', 'P', '费用', NULL, '1', 'zh-CN', '1'), ('c', 'C411', 'C', '进场费', 'P', '0', 'zh-CN', '2')");
        List<CostTypeEntity> lTree = new CostTypeEntity.Dao(mContext).getCostTypes();
        assertEquals(1, lTree.size());
        assertEquals("C", lTree.get(0).getKey());
        assertFalse(lTree.get(0).isShow());
    }

    @Test
    public void organizationsAreWalkedUpTheirParents()
    {
        signIn();
        WhenFullInitSyncThenAutoClearCache.clear();
        // The parent chain is O3 → O2 → O1, with customer C1 linked to O3 and person P1 linked to
        // O3.
        DBHelper.execSQLByArgs("INSERT INTO MS03_Organization (TID, OrgName, ParentID) VALUES ('O1', '总部', NULL), ('O2', '华东', 'O1'), ('O3', '上海', 'O2')");
        DBHelper.execSQLByArgs("INSERT INTO RS08_Org_Customer (TID, OrgID, CustomerID) VALUES ('x', 'O3', 'C1')");
        DBHelper.execSQLByArgs("INSERT INTO RS01_Person_Org (TID, PersonID, OrgID, PersonTypeKey) VALUES ('y', 'P1', 'O3', '1')");
        // C1 resolves to O3 and the walk follows ParentID up to the root; for the unknown customer
        // C9, the given O2 is used as the start.
        assertEquals(Arrays.asList("O3", "O2", "O1"), MS03_OrganizationEntity.DAO.getCustomerOrgIdList("C1", null, "1"));
        assertEquals(Arrays.asList("O2", "O1"), MS03_OrganizationEntity.DAO.getCustomerOrgIdList("C9", "O2", "1"));
        // Names are joined from the root down to the node, separated by '/'.
        assertEquals("总部/华东/上海", MS03_OrganizationEntity.DAO.getFullTreeNodePathDisplayString("O3"));
        assertEquals("上海", MS03_OrganizationEntity.DAO.getOrgIdAndNameByMs07Id("C1").getValue());
        // A blank customer ID gives null rather than a lookup.
        assertNull(MS03_OrganizationEntity.DAO.getOrgIdAndNameByMs07Id(" "));
        assertTrue(MS03_OrganizationEntity.isOrgManager());
    }

    @Test
    public void routesOfTheCurrentCycleAndTheNextVisit()
    {
        signIn();
        // Today as yyyy-MM-dd, taken from the first ten characters of the inner clock's database
        // date-time string.
        String lToday = VSfaInnerClock.getCurrentDateTime4DB().substring(0, 10);
        Calendar lNext = Calendar.getInstance();
        lNext.add(Calendar.DAY_OF_MONTH, 2);
        String lIn2Days = DateTimeUtils.getFormatedDateTime("yyyy-MM-dd", lNext);
        // The cycle's range covers today, so getCycleID picks it for account A1.
        DBHelper.execSQLByArgs("INSERT INTO MS18_VisitCycle (TID, AccountID, StartDate, EndDate) VALUES ('CY', 'A1', '2000-01-01', '2099-12-31')");
        // R2 belongs to a cycle that does not exist, so getRouteList returns only R1.
        DBHelper.execSQLByArgs("INSERT INTO MS20_Route (TID, CycleID, RouteName) VALUES ('R1', 'CY', '周一线'), ('R2', 'OLD', '旧线')");
        DBHelper.execSQLByArgs("INSERT INTO MS19_VisitPlan (TID, AccountID, RouteID, CustomerID, VisitDate) VALUES ('v1', 'A1', 'R1', 'C1', ?1), ('v2', 'A1', 'R1', 'C2', ?2)", lIn2Days, lToday);
        MS20_Route_Entity.Dao lDao = new MS20_Route_Entity.Dao(mContext);
        assertEquals("CY", lDao.getCycleID());
        List<MS20_Route_Entity> lRoutes = lDao.getRouteList();
        assertEquals(1, lRoutes.size());
        // Both visit plans are on R1, so the count is "2".
        assertEquals("2", lRoutes.get(0).getCustomerCount());
        // C1's visit is planned two days from today, hence a day difference of "2".
        assertEquals("2", lDao.getRouteVisitDateList("C1", "R1").getDayDiff());
        // The unknown route R9 yields R1's name, while R2 is still found by its own ID although
        // its cycle is not current.
        assertEquals("周一线", MS20_Route_Entity.Dao.getCurrentVisitRouteName("R9").toString());
        assertEquals("旧线", MS20_Route_Entity.Dao.getCurrentVisitRouteName("R2").toString());
    }

    @Test
    public void freshnessRecordsAreSaved() throws Exception
    {
        // The picture row points at the detail by TID through ProductFreshnessRecordDetaiID.
        // Reading both tables back checks that the DAOs map these fields to their columns.
        TS339_ProductFreshnessRecordDetailEntity lDetail = new TS339_ProductFreshnessRecordDetailEntity();
        lDetail.setTID("D1");
        lDetail.setProductFreshnessRecordID("F1");
        lDetail.setManufactureDate("2026-12-01");
        lDetail.setCount("3");
        new TS339_ProductFreshnessRecordDetailEntity.DAO(mContext).save(Arrays.asList(lDetail));
        TS340_ProductFreshnessRecordPicEntity lPic = new TS340_ProductFreshnessRecordPicEntity();
        lPic.setTID("P1");
        lPic.setProductFreshnessRecordDetaiID("D1");
        lPic.setPhotoURL("a.jpg");
        new TS340_ProductFreshnessRecordPicEntity.DAO(mContext).save(Arrays.asList(lPic));
        assertEquals("3", DBHelper.getStringByArgs("SELECT Count FROM TS339_ProductFreshnessRecordDetail WHERE TID = ?1", "D1"));
        assertEquals("a.jpg", DBHelper.getStringByArgs("SELECT PhotoURL FROM TS340_ProductFreshnessRecordPic WHERE ProductFreshnessRecordDetaiID = ?1", "D1"));
    }
}
