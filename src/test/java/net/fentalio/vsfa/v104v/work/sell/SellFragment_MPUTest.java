/*
 * Drives the sales work step of a customer visit through Robolectric. Each test starts the test
 * server with StandIn.startAndSync, sets lessee config keys, then opens WorkStepManagerActivity
 * for customer C1 and takes the SellFragment_MPU it hosts under tag WorkStep0. The helpers bind
 * list rows straight from the RecyclerView adapter, find a product's line by name and type into
 * the use-type row beneath it. After each action they idle the main looper so posted work settles
 * before the asserts. Saved results are checked by building SellManager_MPU for the same visit ID
 * after the activity is destroyed, and stock is checked through StockOperationPresentation_MPU.
 */
package net.fentalio.vsfa.v104v.work.sell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.StandIn;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.CameraPlayer;
import net.fentalio.vsfa.v031v.worktemplate.WorkStepManagerActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.v110v.vehicle.order.VehicleOrderSuggestWebActivity;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.v129v.jmlmp.SellCountWithAiCountLimitRatioManager;

import server.StandInServer;

/**
 * The sales step of a visit, hosted by WorkStepManagerActivity, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SellFragment_MPUTest
{
    /**
     * Started in setUp and stopped in tearDown for every test; the AI test reads the requests it
     * recorded from its data.
     */
    private StandInServer mServer;
    /**
     * Holds only the most recently opened host, because open replaces it; tests that open two
     * visits destroy the first host before reopening.
     */
    private ActivityController<WorkStepManagerActivity> mController;
    /** Makes this test's visit IDs new to the JVM: the host keeps a visit's state managers for the process. */
    private final String mVisitSuffix = "-" + UUID.randomUUID();

    @Before
    public void setUp() throws Exception
    {
        mServer = StandIn.startAndSync();
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    /** Opens the visit's work steps for customer C1; the sales step is the first. */
    private SellFragment_MPU open(String visitId) throws Exception
    {
        // Builds, creates, starts and resumes the host with customer C1, its name, the suffixed
        // visit ID and template WT1, so callers pass the bare visit ID.
        mController = Robolectric.buildActivity(WorkStepManagerActivity.class,
                WorkStepManagerActivity.getStartIntent(org.robolectric.RuntimeEnvironment.getApplication(), "C1", "城东超市", visitId + mVisitSuffix, "WT1")).setup();
        // The step fragment exists only after the host has loaded the template's steps, so the
        // test polls for tag WorkStep0 instead of reading it at once.
        StandIn.waitUntil(() -> mController.get().getSupportFragmentManager().findFragmentByTag("WorkStep0") != null);
        // Runs the work the fragment posted while starting, so the list and totals are bound
        // before the caller reads them.
        ShadowLooper.idleMainLooper();
        return (SellFragment_MPU) mController.get().getSupportFragmentManager().findFragmentByTag("WorkStep0");
    }

    private Activity activity()
    {
        return mController.get();
    }

    private String text(int id)
    {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity().findViewById(id)).getText().toString();
    }

    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter()
    {
        return ((RecyclerView) activity().findViewById(R.id.rv_work_list)).getAdapter();
    }

    /** The list row at position, bound as the list binds it. */
    private View row(int position)
    {
        // Binding a newly created holder gives the row's views for any position, whether or not
        // the RecyclerView has laid that row out; each call makes new views.
        RecyclerView lList = activity().findViewById(R.id.rv_work_list);
        RecyclerView.ViewHolder lHolder = adapter().createViewHolder(lList, adapter().getItemViewType(position));
        adapter().bindViewHolder(lHolder, position);
        return lHolder.itemView;
    }

    private String rowName(int position)
    {
        return ((TextView) row(position).findViewById(R.id.tvProductName)).getText().toString();
    }

    /** The position of the product's line; its use-type row follows it. */
    private int positionOf(String productName)
    {
        // Binds every row on each pass, and rows with no tvProductName view are skipped.
        for (int i = 0; i < adapter().getItemCount(); i++) {
            TextView lName = row(i).findViewById(R.id.tvProductName);
            if (lName != null && productName.contentEquals(lName.getText())) {
                return i;
            }
        }
        // A missing product fails the test here rather than yielding a position the caller would
        // misuse.
        throw new AssertionError("no line " + productName);
    }

    /** Types a count into a unit of the product's use-type row. */
    private void typeCount(String productName, int unitIndex, String count)
    {
        // unitIndex 0 picks layoutProductUnit0 and 1 picks layoutProductUnit1, and any other index
        // throws ArrayIndexOutOfBoundsException. Example: with 可乐 at position 3, typeCount("可乐",
        // 1, "3") edits the second unit of row 4.
        View lUnit = row(positionOf(productName) + 1).findViewById(new int[]{R.id.layoutProductUnit0, R.id.layoutProductUnit1}[unitIndex]);
        ((EditText) lUnit.findViewById(R.id.edtCount)).setText(count);
        // Lets the work queued by the count edit finish before the next step reads totals or
        // toasts.
        ShadowLooper.idleMainLooper();
    }

    private void search(String text)
    {
        ((EditText) activity().findViewById(R.id.edtSearch)).setText(text);
        // Typing alone does not search; the click on btnSearch runs it.
        activity().findViewById(R.id.btnSearch).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void clickPositive()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void saleEnteredIsSavedAndShownAgain() throws Exception
    {
        StandIn.setLesseeCM("IsNeedShowShiFen", "1");
        StandIn.setLesseeCM("IsNeedShowRemark4SellTotal", "1");
        open("VR1");
        // The template's steps in sequence: sales, then fee.
        android.widget.LinearLayout lTabs = activity().findViewById(R.id.layoutSteps);
        assertEquals(2, lTabs.getChildCount());
        assertEquals("销售", ((TextView) lTabs.getChildAt(0)).getText().toString());
        assertEquals("费用", ((TextView) lTabs.getChildAt(1)).getText().toString());
        // Before any product is added, the empty-list view is shown.
        assertEquals(View.VISIBLE, activity().findViewById(R.id.ll_vehicle_empty).getVisibility());
        // Searching adds 可乐 to the list; it ends up below the scanned product.
        search("可乐");
        // The scan comes at a later moment than the search, as a user's would.
        Thread.sleep(2);
        ((WorkStepManagerActivity) activity()).onBarCodeScanned("6901002000001");
        ((WorkStepManagerActivity) activity()).onBarCodeScanned("6901002000001");
        assertEquals("雪碧 已在销售清单中", ShadowToast.getTextOfLatestToast());
        // Newest first: 雪碧 (1002) then 可乐 (1001), each with its use-type row; then the remark.
        assertEquals(6, adapter().getItemCount());
        assertEquals("雪碧", rowName(1));
        assertEquals("可乐", rowName(3));
        typeCount("可乐", 0, "2");
        typeCount("可乐", 1, "3");
        typeCount("雪碧", 0, "1");
        // Nine cases exceed 雪碧's stock, so this count is refused with the toast below and 雪碧 keeps
        // its 1 case.
        typeCount("雪碧", 0, "9");
        assertEquals("雪碧 库存不足,可用库存: 4箱 12瓶", ShadowToast.getTextOfLatestToast());
        // 可乐 at the group price 46 a case, 2.5 a bottle; 雪碧 45 a case.
        assertEquals("144.50", text(R.id.txvTotalAmount));
        EditText lPrice = row(positionOf("可乐") + 1).findViewById(R.id.layoutProductUnit0).findViewById(R.id.edtPrice);
        lPrice.setText("48");
        // Advances the looper clock by 300 ms, so work that the price edit schedules after a delay
        // runs before the total is read.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        // With the new case price: 2 × 48 + 7.5 + 45 = 148.50. The count is 2 + 1 cases and 3
        // bottles.
        assertEquals("148.50", text(R.id.txvTotalAmount));
        assertEquals("3箱 3瓶", text(R.id.txvTotalCount));
        ((CheckBox) activity().findViewById(R.id.ckbShiFen)).setChecked(true);
        ((EditText) row(5).findViewById(R.id.etOrderMark)).setText("周五送货");
        // The state checked next is read from storage under the suffixed visit ID once the host is
        // destroyed.
        mController.pause().stop().destroy();

        // A new SellManager_MPU reads the saved sale: two details, the total, order type 02 with
        // ckbShiFen checked, the remark and a sale number.
        SellManager_MPU lState = new SellManager_MPU("VR1" + mVisitSuffix);
        assertEquals(2, lState.getSaleDataAndDetail().size());
        assertEquals("148.50", lState.getString("TotalAmount", null));
        assertEquals("02", lState.getOrderType());
        assertEquals("周五送货", lState.getRemark());
        assertNotNull(lState.getSaleNumber());

        // Reopening the same visit ID restores the line order, total, checkbox and remark from
        // that saved state.
        open("VR1");
        assertEquals("148.50", text(R.id.txvTotalAmount));
        assertEquals("雪碧", rowName(1));
        assertTrue(((CheckBox) activity().findViewById(R.id.ckbShiFen)).isChecked());
        assertEquals("周五送货", ((EditText) row(5).findViewById(R.id.etOrderMark)).getText().toString());
        // The vehicle's 10 cases of 可乐 less the 2 sold.
        assertEquals(8, StockOperationPresentation_MPU.getInstance().getCount("1001", "01", "P1001A"));
    }

    private static void pickInLatestDialog(int index)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void historyFillsTheListAutomaticallyOrByTheButton() throws Exception
    {
        // Fill mode 1 fills the list from the customer's sales history when the step opens, and
        // the Name sort puts 可乐 before 雪碧.
        StandIn.setLesseeCM("DefaultFillConfig4Sell", "1");
        StandIn.setLesseeCM("IsEnableShowTotalPXCount", "1");
        VSfaConfig.setSortTypeKey4Sell("Name");
        open("VR2");
        assertEquals(5, adapter().getItemCount());
        assertEquals("可乐", rowName(1));
        assertEquals("雪碧", rowName(3));
        // Filled lines carry no counts, so the total stays zero.
        assertEquals("0.00", text(R.id.txvTotalAmount));
        mController.pause().stop().destroy();

        // Mode 2 leaves the list empty until btnLast is pressed and its confirmation accepted.
        StandIn.setLesseeCM("DefaultFillConfig4Sell", "2");
        open("VR3");
        // An empty list holds one row, the one at position 0, which is not a product line; product
        // lines start at position 1.
        assertEquals(1, adapter().getItemCount());
        activity().findViewById(R.id.btnLast).performClick();
        clickPositive();
        assertEquals("已填充2个历史销售产品", ShadowToast.getTextOfLatestToast());
        assertEquals(5, adapter().getItemCount());
        // The filled lines are known to the duplicate check and the variety count.
        search("雪碧");
        assertEquals("雪碧 已在销售清单中", ShadowToast.getTextOfLatestToast());
        assertEquals("2", text(R.id.txvPXCount));
        // Advances the looper clock by a second before pressing btnLast again; this time the
        // confirmation leads to a dialog titled 提示 rather than another fill.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        activity().findViewById(R.id.btnLast).performClick();
        clickPositive();
        assertEquals("提示", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void theReOrderPageFillsTheCustomersLastSale() throws Exception
    {
        // The re-order button stands where manual filling (the synced setting) has its own.
        StandIn.setLesseeCM("DefaultFillConfig4Sell", "0");
        StandIn.setLesseeCM("DefaultFillConfig4Sell2", "02");
        open("VR9");
        assertEquals(1, adapter().getItemCount());
        activity().findViewById(R.id.btnMore).performClick();
        // btnMore starts the page for a result; the test takes its intent from the shadow and
        // builds the page itself.
        Intent lPageIntent = shadowOf(activity()).getNextStartedActivityForResult().intent;
        Activity lPage = Robolectric.buildActivity(VehicleOrderSuggestWebActivity.class, lPageIntent).setup().get();
        // Robolectric runs no page script: the test reads the page's sales and taps its button for
        // the customer of the page's address.
        String lHtml = net.fentalio.framework.utils.NetUtils.postWithString(lPageIntent.getStringExtra("url"), null, false);
        java.util.regex.Matcher lSales = java.util.regex.Pattern.compile("var SALES=(.*);\n").matcher(lHtml);
        // The url must carry the index route and ext=C1, so that the page addresses the visit's
        // customer.
        assertTrue(lHtml, lSales.find() && lPageIntent.getStringExtra("url").contains("#/pages/index/index?") && lPageIntent.getStringExtra("url").contains("ext=C1"));
        String lSuggestion = com.google.gson.JsonParser.parseString(lSales.group(1)).getAsJsonObject().getAsJsonObject("C1").get("Suggestion").toString();
        // The WebView is the first child of the page's content view; VSfaApp is the JavaScript
        // interface its script would call.
        Object lBridge = shadowOf((android.webkit.WebView) ((android.view.ViewGroup) lPage.findViewById(android.R.id.content)).getChildAt(0)).getJavascriptInterface("VSfaApp");
        java.lang.reflect.Method lTap = lBridge.getClass().getMethod("setSuggestedInfo", String.class);
        // Lets the reflective call reach the method even if the bridge class is not public.
        lTap.setAccessible(true);
        lTap.invoke(lBridge, lSuggestion);
        ShadowLooper.idleMainLooper();
        assertTrue(lPage.isFinishing());
        // Hands the page's result code and intent back to the host, as Android would after the
        // page finishes; the list then holds the customer's two products.
        shadowOf(activity()).receiveResult(lPageIntent, shadowOf(lPage).getResultCode(), shadowOf(lPage).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals(5, adapter().getItemCount());
    }

    @Test
    public void pickerSortTotalsPopupAndDeleteAll() throws Exception
    {
        StandIn.setLesseeCM("IsNeedShowRemark4SellTotal", "1");
        StandIn.setLesseeCM("EnableDeleteAllButtonOfSell", "1");
        open("VR4");
        activity().findViewById(R.id.btnAdd).performClick();
        Intent lPicker = shadowOf(activity()).getNextStartedActivityForResult().intent;
        assertEquals(SelectProductActivity.class.getName(), lPicker.getComponent().getClassName());
        // Returns the two product codes as the picker would after a selection with RESULT_OK.
        shadowOf(activity()).receiveResult(lPicker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(SelectProductActivity.INTENT_KEY_SELCTED_PRODUCTS, new ArrayList<>(Arrays.asList("100102", "200101"))));
        ShadowLooper.idleMainLooper();
        activity().findViewById(R.id.btnSort).performClick();
        // Sort option 1 puts 可乐 first; option 2 sorts by stock status, puts 矿泉水 first and is saved
        // as the sort key.
        pickInLatestDialog(1);
        assertEquals("可乐", rowName(1));
        activity().findViewById(R.id.btnSort).performClick();
        pickInLatestDialog(2);
        assertEquals("矿泉水", rowName(1));
        assertEquals("StockStatus", VSfaConfig.getSortTypeKey4Sell());
        typeCount("可乐", 0, "1");
        typeCount("矿泉水", 0, "1");
        // 矿泉水 has no stock, so its count is refused and the total stays at 可乐's one case.
        assertEquals("矿泉水 库存不足,可用库存: 0箱 0瓶", ShadowToast.getTextOfLatestToast());
        assertEquals("1箱 0瓶", text(R.id.txvTotalCount));
        // Clicking the total count opens a popup with the count per category.
        activity().findViewById(R.id.txvTotalCount).performClick();
        TextView lPopup = (TextView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("水: 0箱 0瓶\n饮料: 1箱 0瓶", lPopup.getText().toString());

        // With the remark row shown, position 5 is the last row and carries btnDeleteAll; after
        // confirming, only position 0 remains and the empty view returns.
        row(5).findViewById(R.id.btnDeleteAll).performClick();
        clickPositive();
        assertEquals(1, adapter().getItemCount());
        assertEquals(View.VISIBLE, activity().findViewById(R.id.ll_vehicle_empty).getVisibility());
        assertEquals(3, StockOperationPresentation_MPU.getInstance().getCount("1001", "02", "P1001A"));
    }

    @Test
    public void aiRecognitionFillsTheSaleAndTheRatioIsChecked() throws Exception
    {
        // Registers a camera app for CameraPlayer to drive, so the capture panel can take photos.
        CameraPlayer.installCamera("com.android.camera", true);
        StandIn.setLesseeCM("EnableShowSellPhotoList", "1");
        open("VR5");
        activity().findViewById(R.id.btnAiBig).performClick();
        CameraPlayer.takePhotosInPanel(activity(), Color.BLUE);
        // Recognition runs in the background, so the test polls until the dialog titled 识别结果
        // appears.
        StandIn.waitUntil(() -> ShadowDialog.getLatestDialog() != null && "识别结果".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString()));
        // X999 is no product: it is listed in the error box, the others are offered by group.
        assertEquals("以下1个产品无法正常销售", shadowOf(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2)).getTitle().toString());
        // Accepting the offered products fills the sale, giving the total checked next.
        clickPositive();
        assertEquals("105.20", text(R.id.txvTotalAmount));
        // The photo strip shows the photo just recognised.
        assertEquals(1, ((net.fentalio.vsfa.v003v.component.PhotoTakerNoScrollGridView) activity().findViewById(R.id.photo_taker)).getTakedPhotoList().size());
        // The server logged the recognition request under the suffixed visit ID.
        assertEquals("VR5" + mVisitSuffix, mServer.data.getAsJsonArray("SellAiRequests").get(0).getAsJsonObject().get("VisitID").getAsString());

        SellManager_MPU lState = new SellManager_MPU("VR5" + mVisitSuffix);
        // The saved state holds an AI count of 8 and 2 cases sold; typing 5 cases for 雪碧 raises
        // the cases sold to 7.
        assertEquals(8, lState.getAiOcrTotalCount());
        assertEquals(2, lState.getTotalBigCountOfSell());
        assertFalse(SellCountWithAiCountLimitRatioManager.checkIsHadError(lState, "test"));
        typeCount("雪碧", 0, "5");
        assertEquals(7, lState.getTotalBigCountOfSell());
        // With ratio 0.5 set, the same counts now fail the check, and checkAndShowTip shows
        // getErrorTip's text in an alert.
        StandIn.setLesseeCM("SellCountWithAiCountLimitRatio", "0.5");
        assertTrue(SellCountWithAiCountLimitRatioManager.checkIsHadError(lState, "test"));
        SellCountWithAiCountLimitRatioManager.checkAndShowTip(activity(), lState);
        assertEquals(SellCountWithAiCountLimitRatioManager.getErrorTip(), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void payingLocksTheStepAndTheWhitelistOffersItsProducts() throws Exception
    {
        // Whitelist BL1 changes btnOpen's label to the allowed categories, and clicking it opens
        // the product picker.
        StandIn.setLesseeCM("ProductCategoryKeyWhiteList", "BL1");
        open("VR6");
        assertEquals("添加挂面、面粉、高汤", text(R.id.btnOpen));
        activity().findViewById(R.id.btnOpen).performClick();
        assertEquals(SelectProductActivity.class.getName(), shadowOf(activity()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        mController.pause().stop().destroy();

        // A paying sale number saved for VR7 before the step opens makes it read-only: the mask
        // and tip show, and a scan adds nothing.
        new net.fentalio.vsfa.v104v.work.make_collections.MakeCollectionsManager("VR7" + mVisitSuffix).putString("LastPayingSaleNumber", "XS1").commit();
        open("VR7");
        assertEquals(View.VISIBLE, activity().findViewById(R.id.layoutMask).getVisibility());
        assertEquals("正在付款,请先取消付款后才能再次修改", text(R.id.txvReadOnlyTips));
        ((WorkStepManagerActivity) activity()).onBarCodeScanned("6901002000001");
        assertEquals(1, adapter().getItemCount());
    }

    @Test
    public void aTemplateWithoutStepsSaysSoAndTheVisitIsOpenUntilClosed()
    {
        // Template WT9 has no steps, so the host shows txvEmpty, with the customer name as its
        // title.
        org.robolectric.android.controller.ActivityController<WorkStepManagerActivity> lController = Robolectric.buildActivity(WorkStepManagerActivity.class,
                WorkStepManagerActivity.getStartIntent(org.robolectric.RuntimeEnvironment.getApplication(), "C1", "城东超市", "VR8" + mVisitSuffix, "WT9")).setup();
        Activity lActivity = lController.get();
        assertEquals(View.VISIBLE, lActivity.findViewById(R.id.txvEmpty).getVisibility());
        assertEquals("城东超市", ((TextView) lActivity.findViewById(R.id.txvTitle)).getText().toString());
        // The visiting-customer flag is set while the host is open and cleared only once it has
        // finished and been destroyed.
        assertTrue(net.fentalio.vsfa.v001v.common.VSfaConfig.isHadVisitingCustomer());
        lActivity.finish();
        lController.pause().stop().destroy();
        assertFalse(net.fentalio.vsfa.v001v.common.VSfaConfig.isHadVisitingCustomer());
    }
}
