/*
 * Tests FeeManager's two refresh paths and FeeStatusJML's status names under Robolectric. In
 * setUp, every test starts from a server that is signed in and whose visit data the module
 * download has already loaded. tearDown stops that server, so the next test gets a new one. The
 * online refresh is driven with a SwipeRefreshLayout and a completion callback. Its effects are
 * then read back from the database through DBHelper and through new CustomerBlockInfoTempState
 * instances.
 */
package net.fentalio.vsfa.v113v.fee;

import android.app.Activity;
import android.app.Application;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.sylatia.datasync2.SyncTaskManager;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicBoolean;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Refreshing a store's agreements online and by the visit module download, its block cache, and
 * the agreement status names.
 */
@RunWith(RobolectricTestRunner.class)
public class FeeManagerTest
{
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private StandInServer mServer;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception
    {
        // Loads the blocks, fee items and products that the block assertions further down read.
        mServer = FeeTests.startWithVisitData(mApplication);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    /**
     * Returns the IsDelete column as text, so assertions compare it with "0" or "1".
     */
    private static String isDelete(String table, String tid)
    {
        return DBHelper.getStringByArgs("SELECT IsDelete FROM " + table + " WHERE TID = ?1", tid);
    }

    @Test
    public void onlineRefreshReplacesTheStoresAgreementsAndCachesItsBlocks() throws Exception
    {
        // A stale CF1 agreement with status 05 whose period ended in 2020, so isHadValidFee still
        // reports false before the refresh.
        DBHelper.execSQLByArgs("INSERT INTO MS174_FeeAgreement (TID, CustomerID, FeeStatus, StartDate, EndDate, IsDelete) VALUES ('OLD1', 'CF1', '05', '2020-01-01', '2020-12-31', '0')");
        DBHelper.execSQLByArgs("INSERT INTO TS68_FeeAgreementDtl (TID, FeeAgreementID, FeeItemID, IsDelete) VALUES ('OLDD1', 'OLD1', 'FI1', '0')");
        assertFalse(MS174_FeeAgreementEntity.DAO.isHadValidFee("CF1"));
        SwipeRefreshLayout lRefresh = new SwipeRefreshLayout(mActivity);
        AtomicBoolean lDone = new AtomicBoolean();
        FeeManager.refreshFeeAgreementInfoOnline(mActivity, lRefresh, "CF1", () -> lDone.set(true));
        // The spinner is switched on as soon as the refresh starts, before any network work
        // finishes.
        assertTrue(lRefresh.isRefreshing());
        StandIn.waitUntil(lDone::get);
        assertFalse(lRefresh.isRefreshing());

        // The online refresh soft-deletes the store's existing agreement and its detail rows by
        // setting IsDelete to 1, rather than removing them. It inserts the server's FAG1 with
        // IsDelete 0.
        assertEquals("1", isDelete("MS174_FeeAgreement", "OLD1"));
        assertEquals("1", isDelete("TS68_FeeAgreementDtl", "OLDD1"));
        assertEquals("0", isDelete("MS174_FeeAgreement", "FAG1"));
        assertEquals("FI2", DBHelper.getStringByArgs("SELECT FeeItemID FROM TS68_FeeAgreementDtl WHERE FeeAgreementID = 'FAG1' AND IsDelete = 0"));
        assertTrue(MS174_FeeAgreementEntity.DAO.isHadValidFee("CF1"));
        // Only CF1 was refreshed, so CF2 still has no agreement in force.
        assertFalse(MS174_FeeAgreementEntity.DAO.isHadValidFee("CF2"));

        // A freshly created CustomerBlockInfoTempState finds BK1, so the refresh leaves the block
        // data where any new instance reads it.
        FeeManager.CustomerBlockInfo lBlock = new FeeManager.CustomerBlockInfoTempState().getCustomerBlockInfoByBlockId("BK1");
        assertEquals("上海百联商贸有限公司", lBlock.getDealerName());
        assertEquals("[FI1, FI2]", lBlock.getFeeItemIdList().toString());
        assertEquals(2, lBlock.getFeeItemList().size());
        // BK3 is not among the cached blocks, so the lookup gives null.
        assertNull(new FeeManager.CustomerBlockInfoTempState().getCustomerBlockInfoByBlockId("BK3"));

        // a block without its pin xiang takes the one of MS320_Block
        FeeManager.CustomerBlockInfo lBare = new FeeManager.CustomerBlockInfo(new net.fentalio.framework.db.KeyValueEntity("BK3", "浦东三片"), null);
        assertEquals("PX1", lBare.getPinXiangID());
        // With no second argument the dealer name falls back to the default "其它".
        assertEquals("其它", lBare.getDealerName());
    }

    @Test
    public void failedRefreshesStopTheSpinnerAndKeepTheDataAsItIs() throws Exception
    {
        SwipeRefreshLayout lRefresh = new SwipeRefreshLayout(mActivity);
        AtomicBoolean lDone = new AtomicBoolean();
        // A null customer id ends the refresh without calling back: the spinner stops and the
        // completion toast still shows.
        FeeManager.refreshFeeAgreementInfoOnline(mActivity, lRefresh, null, () -> lDone.set(true));
        // Waits on the spinner rather than on lDone, because lDone never becomes true here.
        StandIn.waitUntil(() -> !lRefresh.isRefreshing());
        assertFalse(lDone.get());
        assertEquals("更新完毕", ShadowToast.getTextOfLatestToast());

        // without a sync configuration the module download cannot start
        SyncTaskManager.init(mApplication, null, null);
        FeeManager.refreshFeeAgreementInfoLocal(mActivity, lRefresh, () -> lDone.set(true));
        // The failure is posted to the main looper, so the looper is idled before the spinner and
        // the toast are checked.
        ShadowLooper.idleMainLooper();
        assertFalse(lRefresh.isRefreshing());
        assertFalse(lDone.get());
        assertEquals("更新失败!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusNamesComeFromTheSystemKeysThenTheBuiltInNames()
    {
        assertEquals("待主管审核", FeeStatusJML.getFeeStatusDisplayName(FeeStatusJML.FeeStatus_02_未审核));
        // Key 06 is not in getMap, so its name comes from the built-in names. The unknown key 99
        // gets "未知" put in front of the key itself.
        assertEquals("已取消", FeeStatusJML.getFeeStatusDisplayName("06"));
        assertEquals("未知99", FeeStatusJML.getFeeStatusDisplayName("99"));
        // The system keys supply only 01, 02 and 05, so only those appear in the map.
        assertEquals("{01=已提报待审核, 02=待主管审核, 05=已生效}", FeeStatusJML.getMap().toString());
    }
}
