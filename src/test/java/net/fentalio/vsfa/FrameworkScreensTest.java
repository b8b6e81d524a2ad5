/*
 * Drives the core's dialog screen, its bug report screen and its debug menu the way Android would
 * start them. A caller activity asks for a screen, the test takes the Intent that was started and
 * builds the target activity from it. Dialogs, toasts, logs and the clipboard are then read back
 * through Robolectric shadows. The debug menu is reached by broadcasting
 * DebugHelper.ACTION_DEBUG_MENU while a BugReportActivity is running, then idling the main looper
 * so the receiver acts before anything is checked.
 */
package net.fentalio.vsfa;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.AlertDialogActivity;
import net.fentalio.framework.utils.DebugHelper;
import net.fentalio.framework.utils.NetUtils;

/**
 * The screens and the debug menu of the core, started as Android starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkScreensTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * showOkMessageBox only starts AlertDialogActivity, so the started Intent is replayed into a
     * built activity and the dialog that activity shows is returned.
     */
    private AlertDialog startAlert(Object title, Object message)
    {
        android.app.Activity lCaller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AlertDialogActivity.showOkMessageBox(lCaller, title, message);
        Intent lIntent = Shadows.shadowOf(lCaller).getNextStartedActivity();
        Robolectric.buildActivity(AlertDialogActivity.class, lIntent).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void okMessageBoxShowsTitleAndMessageAndOkClosesTheScreen()
    {
        android.app.Activity lCaller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The title is given as a string resource ID and the message as text, since both
        // parameters accept any Object.
        AlertDialogActivity.showOkMessageBox(lCaller, R.string.title_BugReport, "正文");
        Intent lIntent = Shadows.shadowOf(lCaller).getNextStartedActivity();
        ActivityController<AlertDialogActivity> lController = Robolectric.buildActivity(AlertDialogActivity.class, lIntent).setup();
        AlertDialog lDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("错误报告", Shadows.shadowOf(lDialog).getTitle().toString());
        assertEquals("正文", Shadows.shadowOf(lDialog).getMessage().toString());
        // OK dismisses the dialog, and once the looper runs, the hosting activity finishes too.
        lDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(lDialog.isShowing());
        assertTrue(lController.get().isFinishing());
    }

    @Test
    public void blankMessageShowsTheTitleAsTheBody()
    {
        // A message of only spaces counts as blank: the title text becomes the body and the title
        // is left null or empty.
        AlertDialog lDialog = startAlert("只有标题", "  ");
        assertEquals("只有标题", Shadows.shadowOf(lDialog).getMessage().toString());
        assertTrue(Shadows.shadowOf(lDialog).getTitle() == null || Shadows.shadowOf(lDialog).getTitle().length() == 0);
    }

    @Test
    public void bugReportShowsTheDetailTogglesWrapAndLogsWhatTheUserTyped()
    {
        // The BUG_DETAIL extra is what fills editText1.
        Intent lIntent = new Intent(mContext, BugReportActivity.class).putExtra(BugReportActivity.BUG_DETAIL, "堆栈信息");
        BugReportActivity lActivity = Robolectric.buildActivity(BugReportActivity.class, lIntent).setup().get();
        EditText lEdit = lActivity.findViewById(R.id.editText1);
        assertEquals("堆栈信息", lEdit.getText().toString());
        assertEquals("反馈", ((TextView) lActivity.findViewById(R.id.btnRight)).getText().toString());

        // Each click on the title flips editText1's tag between TRUE and null.
        lActivity.findViewById(R.id.txvTitle).performClick();
        assertEquals(Boolean.TRUE, lEdit.getTag());
        lActivity.findViewById(R.id.txvTitle).performClick();
        assertNull(lEdit.getTag());

        // After the user replaces the text, btnRight finishes the screen and logs at ERROR level
        // only what was typed, without the original detail.
        lEdit.setText("用户补充的说明");
        lActivity.findViewById(R.id.btnRight).performClick();
        assertTrue(lActivity.isFinishing());
        boolean lLogged = false;
        for (ShadowLog.LogItem lItem : ShadowLog.getLogs()) {
            lLogged |= lItem.type == Log.ERROR && lItem.msg.contains("用户补充的说明") && !lItem.msg.contains("堆栈信息");
        }
        assertTrue(lLogged);
    }

    @Test
    public void bugReportBackButtonCloses()
    {
        BugReportActivity lActivity = Robolectric.buildActivity(BugReportActivity.class,
                new Intent(mContext, BugReportActivity.class)).setup().get();
        lActivity.findViewById(R.id.btnLeft).performClick();
        assertTrue(lActivity.isFinishing());
    }

    private void sendDebugBroadcast(Intent intent)
    {
        // Idling after sending makes the receiver run before the caller checks any result.
        mContext.sendBroadcast(intent.setAction(DebugHelper.ACTION_DEBUG_MENU));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void debugMenuBroadcastRunsTheItemByNameOrIndex()
    {
        // A running BugReportActivity is set up first because these tests need one for the
        // broadcast to take effect.
        Robolectric.buildActivity(BugReportActivity.class, new Intent(mContext, BugReportActivity.class)).setup();
        assertEquals(3, DebugHelper.getMenuList().size());
        boolean lDbDebug = DBHelper.getDebugMode();
        // Item 0 is found by its display name and flips DBHelper's debug mode; item 1 is found by
        // index and flips NetUtils's.
        sendDebugBroadcast(new Intent().putExtra("name", DebugHelper.getMenuList().get(0).toString()));
        assertEquals(!lDbDebug, DBHelper.getDebugMode());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("数据库调试:"));

        boolean lNetDebug = NetUtils.getDebugMode();
        sendDebugBroadcast(new Intent().putExtra("index", 1));
        assertEquals(!lNetDebug, NetUtils.getDebugMode());
    }

    @Test
    public void debugMenuBroadcastWithBadOrNoExtrasShowsTheErrorAndTheList()
    {
        Robolectric.buildActivity(BugReportActivity.class, new Intent(mContext, BugReportActivity.class)).setup();
        // An unknown name or an out-of-range index toasts the bad value and shows a list of all
        // three items; with no extras, a usage toast is shown instead.
        sendDebugBroadcast(new Intent().putExtra("name", "没有这一项"));
        assertEquals("无效的调试菜单name=没有这一项", ShadowToast.getTextOfLatestToast());
        AlertDialog lList = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, lList.getListView().getAdapter().getCount());

        sendDebugBroadcast(new Intent().putExtra("index", 9));
        assertEquals("无效的调试菜单index=9", ShadowToast.getTextOfLatestToast());

        sendDebugBroadcast(new Intent());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("可触发参数"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void executeSqlRunsEachStatementAndCopiesTheResults()
    {
        Robolectric.buildActivity(BugReportActivity.class, new Intent(mContext, BugReportActivity.class)).setup();
        // The "执行SQL" item asks for statements in an EditText dialog, runs each part split on ';',
        // and puts the numbered results on the clipboard.
        sendDebugBroadcast(new Intent().putExtra("name", "执行SQL"));
        AlertDialog lAsk = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText lInput = (EditText) Shadows.shadowOf(lAsk).getView();
        lInput.setText("INSERT INTO MS20_Route (TID, RouteName) VALUES ('R1', '一号线');SELECT RouteName FROM MS20_Route");
        lAsk.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String lClip = ((ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The INSERT's line starts "1:1\t[]", and the SELECT's line carries its rows as JSON.
        assertTrue(lClip, lClip.startsWith("1:1\t[]"));
        assertTrue(lClip, lClip.contains("2:") && lClip.contains("[{\"RouteName\":\"一号线\"}]"));
        assertEquals("一号线", DBHelper.getStringByArgs("SELECT RouteName FROM MS20_Route WHERE TID = ?1", "R1"));
    }

    @Test
    public void setSelectedDebugInfoMakesTheProfileTheSelectedOne()
    {
        // The current profile is kept and restored at the end so later tests see it unchanged.
        DebugInfo lOld = DebugInfo.getSelectedDebugInfo();
        assertEquals("Luhua", DebugInfo.getCompanyCode());
        DebugInfo lInfo = new DebugInfo();
        lInfo.ServerIp = "127.0.0.1";
        lInfo.ServerPort = 8080;
        lInfo.UserName = "tester";
        DebugInfo.setSelectedDebugInfo(lInfo);
        assertEquals("127.0.0.1", DebugInfo.getServerIp());
        assertEquals(8080, DebugInfo.getServerPort());
        assertEquals("tester", DebugInfo.getUserName());
        // The new profile sets no company code, so the getter reads it as an empty string.
        assertEquals("", DebugInfo.getCompanyCode());
        DebugInfo.setSelectedDebugInfo(lOld);
    }
}
