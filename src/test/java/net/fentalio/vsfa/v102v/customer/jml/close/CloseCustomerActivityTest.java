/*
 * Runs CloseCustomerActivity, the screen that files an application to close a customer, over data
 * that StandIn.startAndSync downloads from a StandInServer, with the camera that takePhotos relies
 * on installed. Helpers open the screen for a customer, press save and return the toast, drive the
 * customer chooser round trip through receiveResult, take photos through the panel that the grid's
 * last cell opens, answer the latest alert and pick a photo's menu item. The tests follow one
 * application from an empty form to uploaded rows and images, then the rules that refuse a
 * customer or a form, and finally the photo menu, the photo limit and the leave confirmation.
 */
package net.fentalio.vsfa.v102v.customer.jml.close;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylatia.datasync2.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.StandIn;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v002v.entity.MS04_RoleEntity;
import net.fentalio.vsfa.v004v.camera.CameraPlayer;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v031v.worktemplate.type03.WorkBySelectCustomerActivity;
import server.StandInServer;

/**
 * The close-store application against the stand-in server, whose data the full download brings
 * onto the device: customers C1-C6, reasons C250, fee agreements, applications and BaiXiang
 * closings.
 */
@RunWith(RobolectricTestRunner.class)
public class CloseCustomerActivityTest
{
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception
    {
        // Every test gets freshly synced data, so an application saved in one test never blocks
        // another.
        mServer = StandIn.startAndSync();
        CameraPlayer.installCamera("com.android.camera", true);
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    private static CloseCustomerActivity start(String customerId, String name)
    {
        // The customer code is "KH-" followed by the id.
        Intent lIntent = new Intent(RuntimeEnvironment.getApplication(), CloseCustomerActivity.class)
                .putExtra(CloseCustomerActivity.CUSTOMER_ID, customerId)
                .putExtra(CloseCustomerActivity.CUSTOMER_NAME, name)
                .putExtra(CloseCustomerActivity.CUSTOMER_CODE, "KH-" + customerId);
        CloseCustomerActivity lActivity = Robolectric.buildActivity(CloseCustomerActivity.class, lIntent).setup().get();
        // Idling lets the loading work the screen posted finish before any assertion.
        ShadowLooper.idleMainLooper();
        return lActivity;
    }

    private static String toastAfter(Runnable action)
    {
        // The reset makes a null result mean the action showed no toast at all.
        ShadowToast.reset();
        action.run();
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String save(CloseCustomerActivity activity)
    {
        // btnRight is the save button.
        return toastAfter(() -> activity.findViewById(R.id.btnRight).performClick());
    }

    private static String text(int resId)
    {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /** Picks a customer in the chooser the screen opens from its customer row. */
    private static void pickCustomer(CloseCustomerActivity activity, String name)
    {
        // The customer row opens the chooser for a result, tagged with this screen's name.
        activity.findViewById(R.id.lv_choseCustomer).performClick();
        Intent lStarted = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WorkBySelectCustomerActivity.class.getName(), lStarted.getComponent().getClassName());
        assertEquals("CloseCustomerActivity", lStarted.getStringExtra("TAG"));
        WorkBySelectCustomerActivity lChooser = Robolectric.buildActivity(WorkBySelectCustomerActivity.class, lStarted).setup().get();
        ListView lList = lChooser.findViewById(android.R.id.list);
        // The chooser lists all six downloaded customers, C1 to C6.
        assertEquals(6, lList.getCount());
        for (int i = 0; i < lList.getCount(); i++) {
            if (name.equals(lList.getItemAtPosition(i))) {
                // Items are compared to the name as strings; every match is clicked.
                lList.performItemClick(null, i, i);
            }
        }
        assertTrue(lChooser.isFinishing());
        // The chooser's result is handed back by hand, because Robolectric does not pass results
        // between separately built activities.
        shadowOf(activity).receiveResult(lStarted, shadowOf(lChooser).getResultCode(), shadowOf(lChooser).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Takes photos through the photo panel that the grid's add cell opens. */
    private static PhotoPanelArgs takePhotos(CloseCustomerActivity activity, int... colors) throws Exception
    {
        GridView lGrid = activity.findViewById(R.id.gridView1);
        // The last cell is the add cell; peek leaves the panel intent in place for the photo
        // taking that follows.
        lGrid.performItemClick(null, lGrid.getCount() - 1, 0);
        PhotoPanelArgs lArgs = PhotoPanelActivity.getPhotoPanelArgs(shadowOf(activity).peekNextStartedActivityForResult().intent);
        CameraPlayer.takePhotosInPanel(activity, colors);
        return lArgs;
    }

    private static void answer(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets the button's handler and anything it posted run.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aFilledApplicationReachesTheServerWithItsPhotos() throws Exception
    {
        CloseCustomerActivity lActivity = start("C1", "城东超市");
        assertEquals("城东超市 申请闭店", ((TextView) lActivity.findViewById(R.id.txvTitle)).getText().toString());
        Spinner lReasons = lActivity.findViewById(R.id.spiReason);
        // Three reasons come from category C250; the first one, at index 0, shows the
        // repeat-customer row.
        assertEquals(3, lReasons.getCount());
        assertEquals("重复客户", lReasons.getItemAtPosition(0).toString());
        assertEquals(android.view.View.VISIBLE, lActivity.findViewById(R.id.lv_choseCustomer_group).getVisibility());
        // An empty form is refused with p1256.
        assertEquals(text(R.string.p1256), save(lActivity));

        // The customer being closed is refused as its own repeat customer; another one is shown.
        assertEquals(text(R.string.p1072), toastAfter(() -> pickCustomer(lActivity, "城东超市")));
        TextView lChosen = lActivity.findViewById(R.id.tv_chooseCustomerId);
        assertEquals("", lChosen.getText().toString());
        assertEquals(text(R.string.p1256), save(lActivity));
        pickCustomer(lActivity, "城西便利店");
        assertEquals("城西便利店", lChosen.getText().toString());

        // With a repeat customer chosen, the refusal moves on to p1255.
        assertEquals(text(R.string.p1255), save(lActivity));
        PhotoPanelArgs lArgs = takePhotos(lActivity, Color.RED, Color.GREEN);
        // By default the panel allows 9 photos, and watermark key "05" holds the customer's
        // address from the downloaded data.
        assertEquals(9, lArgs.MaxPhotoTakeCount);
        assertEquals("上海市浦东新区东方路100号", lArgs.getWaterMarkInfo().get("05"));
        // Two photos plus the add cell make three cells.
        assertEquals(3, ((GridView) lActivity.findViewById(R.id.gridView1)).getCount());
        // With photos taken, the form is still refused with p1254 until the remark is filled.
        assertEquals(text(R.string.p1254), save(lActivity));
        ((TextView) lActivity.findViewById(R.id.tv_remark)).setText("与城西便利店重复");

        // With every field filled, save asks for confirmation, and the positive answer submits.
        save(lActivity);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(R.string.p1432), ShadowToast.getTextOfLatestToast());
        assertTrue(lActivity.isFinishing());
        Map<String, String> lApply = DBHelper.getRowListByArgs(DBHelper.getCursorByArgs(
                "SELECT * FROM MS206_DisableCustomerApply WHERE ApplyCustomerID = 'C1'")).get(0);
        // Reason key "01" is the first reason, the repeat customer is C2, and a new application
        // has status "01".
        assertEquals("01", lApply.get("ApplyReasonKey"));
        assertEquals("C2", lApply.get("RepeatCustomerID"));
        assertEquals("01", lApply.get("StatusKey"));
        assertEquals("01", MS206_DisableCustomerApplyEntity.DAO.getCloseStatu("C1"));
        // Photo rows are ordered by Sequence so that their order matches the order in which the
        // photos were taken.
        List<String> lPhotos = DBHelper.getStringList(DBHelper.getCursorByArgs(
                "SELECT PhotoUrl FROM TS84_DisableCustomerDetail WHERE ApplyID = ?1 ORDER BY Sequence", lApply.get("TID")));
        assertEquals(2, lPhotos.size());

        // Waits until the application row, the second photo's row and its image file have all
        // reached the server.
        StandIn.waitUntil(() -> SyncServer.uploadedRow(mServer, "MS206_DisableCustomerApply", "TID", lApply.get("TID")) != null
                && SyncServer.uploadedRow(mServer, "TS84_DisableCustomerDetail", "PhotoUrl", lPhotos.get(1)) != null
                && new File(mServer.storeDir, "images/" + lPhotos.get(1)).isFile());
        assertEquals("与城西便利店重复", SyncServer.uploadedRow(mServer, "MS206_DisableCustomerApply", "TID", lApply.get("TID")).get("ApplyRemark").getAsString());
        // Sequences start at 0 with the first photo.
        assertEquals("0", SyncServer.uploadedRow(mServer, "TS84_DisableCustomerDetail", "PhotoUrl", lPhotos.get(0)).get("Sequence").getAsString());
        assertTrue(new File(mServer.storeDir, "images/" + lPhotos.get(0)).isFile());
    }

    @Test
    public void refusesWhatMayNotBeClosedAndAFormWithoutReason()
    {
        // Not on the device (not the user's), a valid fee agreement, pending, closed, applied at BaiXiang.
        String[] lCustomers = {"C9", "C5", "C3", "C4", "C6"};
        int[] lMessages = {R.string.p1041, R.string.p1172, R.string.p1211, R.string.p1490, R.string.info_RepeatApplication};
        for (int i = 0; i < lCustomers.length; i++) {
            String lCustomer = lCustomers[i];
            assertEquals(lCustomer, text(lMessages[i]), toastAfter(() -> assertTrue(CloseCustomerActivity.isCanNotDoItAndShowErrorInfo(lCustomer))));
        }
        // C1's only fee agreement has ended.
        assertNull(toastAfter(() -> assertFalse(CloseCustomerActivity.isCanNotDoItAndShowErrorInfo("C1"))));
        // Opening the screen for C3 is refused, so the screen finishes.
        assertTrue(start("C3", "南京路食品店").isFinishing());
        // With every C250 reason marked deleted, no reason can be chosen and save says so.
        DBHelper.execSQL("UPDATE SCM04_LesseeKey SET IsDelete = 1 WHERE CodeCategory = 'C250'");
        assertEquals(text(R.string.info_NotChooseReason), save(start("C1", "城东超市")));

        // Under role R2 even C1 is refused, with p1416.
        MS04_RoleEntity lManager = new MS04_RoleEntity();
        lManager.setValue("TID", "R2");
        VSfaConfig.setCurrentRole(lManager);
        assertEquals(text(R.string.p1416), toastAfter(() -> assertTrue(CloseCustomerActivity.isCanNotDoItAndShowErrorInfo("C1"))));
    }

    @Test
    public void photoMenuAndAFullGridThenLeaving() throws Exception
    {
        // The lessee setting caps the photos at 3 before the screen opens.
        StandIn.setLesseeCM("ImageMaxTakeCount", "3");
        CloseCustomerActivity lActivity = start("C1", "城东超市");
        ((Spinner) lActivity.findViewById(R.id.spiReason)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(android.view.View.GONE, lActivity.findViewById(R.id.lv_choseCustomer_group).getVisibility());
        takePhotos(lActivity, Color.RED, Color.GREEN);
        GridView lGrid = lActivity.findViewById(R.id.gridView1);
        // Red and green plus the add cell make three cells.
        assertEquals(3, lGrid.getCount());
        TS84_DisableCustomerDetailEntity lRed = (TS84_DisableCustomerDetailEntity) lGrid.getItemAtPosition(0);
        TS84_DisableCustomerDetailEntity lGreen = (TS84_DisableCustomerDetailEntity) lGrid.getItemAtPosition(1);

        // A photo's menu: make the second the default, view it large, delete the first.
        menu(lActivity, 1, R.string.label_ViewDefaul);
        assertSame(lGreen, lGrid.getItemAtPosition(0));
        menu(lActivity, 0, R.string.label_ViewBigPic);
        assertEquals(ShowBigPicActivity.class.getName(), shadowOf(lActivity).getNextStartedActivity().getComponent().getClassName());
        menu(lActivity, 1, R.string.label_delete);
        assertEquals(2, lGrid.getCount());

        // One photo short of the maximum: the add cell is not saved as a photo.
        takePhotos(lActivity, Color.BLUE);
        assertEquals(3, lGrid.getCount());
        ((TextView) lActivity.findViewById(R.id.tv_remark)).setText("停业");
        save(lActivity);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2", DBHelper.getStringByArgs("SELECT COUNT(*) FROM TS84_DisableCustomerDetail WHERE IFNULL(PhotoUrl, '') <> ''"));
        assertEquals("2", DBHelper.getStringByArgs("SELECT COUNT(*) FROM TS84_DisableCustomerDetail"));
        // Green is saved at Sequence 0, and Sequence 1 holds a photo other than red.
        assertEquals(lGreen.getPhotoUrl(), DBHelper.getStringByArgs("SELECT PhotoUrl FROM TS84_DisableCustomerDetail WHERE Sequence = '0'"));
        assertNotEquals(lRed.getPhotoUrl(), DBHelper.getStringByArgs("SELECT PhotoUrl FROM TS84_DisableCustomerDetail WHERE Sequence = '1'"));

        // Back asks first.
        CloseCustomerActivity lOther = start("C2", "城西便利店");
        // btnLeft asks before leaving: the negative answer keeps the screen open and the positive
        // one finishes it.
        lOther.findViewById(R.id.btnLeft).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(lOther.isFinishing());
        lOther.findViewById(R.id.btnLeft).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(lOther.isFinishing());
    }

    /** Opens the context menu of the grid's cell, as a tap on a photo does, and picks the item. */
    private static void menu(CloseCustomerActivity activity, int position, int itemId)
    {
        GridView lGrid = activity.findViewById(R.id.gridView1);
        ShadowLooper.idleMainLooper();
        // The click passes the cell's view; the photo's menu opens as an alert with a list.
        lGrid.performItemClick(lGrid.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
        ListView lItems = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < lItems.getCount(); i++) {
            // The list's items are MenuItems, matched by item id.
            if (((android.view.MenuItem) lItems.getItemAtPosition(i)).getItemId() == itemId) {
                lItems.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
