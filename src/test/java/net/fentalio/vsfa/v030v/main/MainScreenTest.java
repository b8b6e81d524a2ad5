/*
 * Exercises MainManagerActivity's menu grid and MyDetailInfoActivity's profile screen against data
 * that either a StandInServer sync or direct inserts put into the database. The launcher test lets
 * the activity start the full sync itself, runs that service by hand and waits for the role's
 * eight tiles. It then checks unread counts, corner marks and what tapping a tile starts. The
 * red-dot test inserts a single menu row for role R1 so the grid has exactly one tile. The profile
 * tests sign in through signInAs, whose ApiUrl is never served, then read the shown fields and the
 * intents each row or button starts, or check that a missing account closes the screen with a
 * toast.
 */
package net.fentalio.vsfa.v030v.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.StandIn;
import net.fentalio.vsfa.v001v.common.LoginEntity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.WebActivity;
import net.fentalio.vsfa.v100v.message.MessageTypeListActivity;
import net.fentalio.vsfa.v109v.jmlb.setting.IdentityVerificationListActivity;
import server.StandInServer;

/**
 * The app's start, the "My review" tab and the profile screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    /**
     * Robolectric's application, whose shadow records the services the launcher starts.
     */
    private final Application mApplication = RuntimeEnvironment.getApplication();
    private StandInServer mServer;

    /**
     * Only the first two tests start a server; the profile tests leave mServer null, hence the
     * check.
     */
    @After
    public void tearDown()
    {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /** The grid tile whose name is the text, or null. */
    private static View tile(GridView grid, String name)
    {
        // A forced measure and layout at 1080x1920 makes the grid create its tile views before
        // they are searched.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // Only tiles created as children are searched, so a tile outside the laid-out area would
        // not be found.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.txvName)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        // No tile's txvName matched the text.
        return null;
    }

    private static int menuCount(MainManagerActivity activity)
    {
        GridView lGrid = activity.findViewById(R.id.gridView1);
        // -1 while the grid is not in the layout yet, so waitUntil keeps polling; the count comes
        // from the adapter, not from the views created.
        return lGrid == null ? -1 : lGrid.getAdapter().getCount();
    }

    @Test
    public void launcherSignsInSyncsAndShowsTheRolesMenus() throws Exception
    {
        // The server is started without signing in; the launcher signs in itself, and afterwards
        // the saved login has account A1.
        mServer = StandIn.start();
        MainManagerActivity lActivity = Robolectric.buildActivity(MainManagerActivity.class).setup().get();
        // Android starts the full sync service that the launcher asks for.
        StandIn.waitUntil(() -> shadowOf(mApplication).peekNextStartedService() != null);
        Intent lService = shadowOf(mApplication).getNextStartedService();
        Robolectric.buildService(net.fentalio.vsfa.v020v.sync.SyncFullService.class, lService).create().startCommand(0, 1);
        // The full sync has to finish before the role's eight menus are in the grid.
        StandIn.waitUntil(() -> menuCount(lActivity) == 8);
        assertEquals("A1", VSfaConfig.getLastLoginEntity().getAccountID());

        GridView lGrid = lActivity.findViewById(R.id.gridView1);
        View lMessages = tile(lGrid, "消息");
        // The info text carries the unread count of 2 from the server's data, and the corner mark
        // is shown.
        assertEquals("未读2条", ((TextView) lMessages.findViewById(R.id.txvInfo)).getText().toString());
        assertEquals(View.VISIBLE, lMessages.findViewById(R.id.imgCornerMark).getVisibility());
        // A tile with nothing unread keeps its corner mark GONE.
        assertEquals(View.GONE, tile(lGrid, "产品列表").findViewById(R.id.imgCornerMark).getVisibility());

        // The click passes the tile view and its child index, as a real tap would.
        lGrid.performItemClick(lMessages, lGrid.indexOfChild(lMessages), 0);
        assertEquals(MessageTypeListActivity.class.getName(), shadowOf(lActivity).getNextStartedActivity().getComponent().getClassName());
        View lH5 = tile(lGrid, "销售报表");
        lGrid.performItemClick(lH5, lGrid.indexOfChild(lH5), 0);
        Intent lPage = shadowOf(lActivity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), lPage.getComponent().getClassName());
        // A web tile opens WebActivity at the server base plus the module's page; startsWith
        // leaves room for anything appended after it.
        assertTrue(lPage.getStringExtra("url").startsWith(mServer.getBaseUrl() + "/H5/Module/SalesReport/index.html"));
    }

    @Test
    public void theMessagesTileHasNoRedDotWhenAllAreRead() throws Exception
    {
        // Signed in, but with no full sync: one menu row and its role are inserted directly.
        mServer = StandIn.startAndSignIn();
        DBHelper.execSQLByArgs("INSERT INTO RS05_Role_Menu (TID, RoleID, MenuUrl, MenuName, Sequence) VALUES ('m', 'R1', 'MS01', '消息', '1')");
        DBHelper.execSQLByArgs("INSERT INTO MS04_Role (TID, RoleName) VALUES ('R1', '业务代表')");
        MainManagerActivity lActivity = Robolectric.buildActivity(MainManagerActivity.class).setup().get();
        // Exactly the one inserted menu makes a tile.
        StandIn.waitUntil(() -> menuCount(lActivity) == 1);
        View lMessages = tile(lActivity.findViewById(R.id.gridView1), "消息");
        // With nothing unread, the text shows a count of 0 and the corner mark is GONE.
        assertEquals("未读0条", ((TextView) lMessages.findViewById(R.id.txvInfo)).getText().toString());
        assertEquals(View.GONE, lMessages.findViewById(R.id.imgCornerMark).getVisibility());
    }

    /**
     * A login with fixed person P1 and an ApiUrl at port 9 of localhost, where nothing is served.
     */
    private static void signInAs(String accountId)
    {
        LoginEntity lLogin = new LoginEntity();
        lLogin.setValue("AccountID", accountId);
        lLogin.setValue("PersonID", "P1");
        lLogin.setValue("UserName", "wangjg");
        lLogin.setValue("OrgName", "上海办事处");
        lLogin.setValue("ApiUrl", "http://127.0.0.1:9/api");
        VSfaConfig.setLastLoginEntity(lLogin);
    }

    @Test
    public void profileShowsTheUserAndOpensItsScreens() throws Exception
    {
        signInAs("A1");
        // The screen reads the account, the person and the identity verification, linked by
        // AccountID A1 and PersonID P1.
        DBHelper.execSQLByArgs("INSERT INTO MS01_Account (TID, AccountName, PersonID) VALUES ('A1', 'wangjg', 'P1')");
        DBHelper.execSQLByArgs("INSERT INTO MS02_Person (TID, PersonName, NiceName, Phone, Email) VALUES ('P1', '王建国', '建国', '13800138000', 'w@example.com')");
        DBHelper.execSQLByArgs("INSERT INTO TS115_IdentityVerification (TID, PersonID, IdCardName, IsValid) VALUES ('I1', 'P1', '身份证已认证', '1')");
        MyDetailInfoActivity lActivity = Robolectric.buildActivity(MyDetailInfoActivity.class).setup().get();
        assertEquals("wangjg", lActivity.getTextView(R.id.tv_accountName).getText().toString());
        assertEquals("13800138000", lActivity.getTextView(R.id.tv_detail_phone).getText().toString());
        assertEquals("上海办事处", lActivity.getTextView(R.id.txvOrgName).getText().toString());
        assertEquals("王建国", lActivity.getTextView(R.id.tv_personName).getText().toString());
        // The verification name shows up later than the other fields, so the test waits for it.
        StandIn.waitUntil(() -> lActivity.getTextView(R.id.txvApprovalPersonName).getText().length() > 0);
        assertEquals("身份证已认证", lActivity.getTextView(R.id.txvApprovalPersonName).getText().toString());

        ((View) lActivity.getTextView(R.id.txvApprovalPersonName).getParent()).performClick();
        assertEquals(IdentityVerificationListActivity.class.getName(), shadowOf(lActivity).getNextStartedActivity().getComponent().getClassName());
        lActivity.findViewById(R.id.layoutQr).performClick();
        assertTrue(shadowOf(lActivity).getNextStartedActivity().getStringExtra("url").startsWith("http://127.0.0.1:9/H5/Module/QRCode/v9024/my_info.html"));
        lActivity.findViewById(R.id.btnUpdatePassword).performClick();
        Intent lPassword = shadowOf(lActivity).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), lPassword.getComponent().getClassName());
        // The password screen gets the account name as its UserName extra.
        assertEquals("wangjg", lPassword.getStringExtra("UserName"));
        lActivity.findViewById(R.id.btnRight).performClick();
        assertEquals(UpdateMyDetailInfoActivity.class.getName(), shadowOf(lActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileWithoutAnAccountRecordSaysSoAndCloses()
    {
        signInAs("A9");
        // Only create is run; with no MS01_Account row for A9, the screen finishes during create
        // and shows a toast.
        MyDetailInfoActivity lActivity = Robolectric.buildActivity(MyDetailInfoActivity.class).create().get();
        assertTrue(lActivity.isFinishing());
        assertEquals("账户数据不存在", ShadowToast.getTextOfLatestToast());
    }
}
