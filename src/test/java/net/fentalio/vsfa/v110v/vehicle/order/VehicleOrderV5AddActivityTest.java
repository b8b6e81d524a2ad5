/*
 * Drives the vehicle order add and edit screen under Robolectric against the server started in
 * setUp, which keeps saved orders under "VehicleOrders" in its data. Helpers pick items in the
 * latest AlertDialog and bind list rows on demand. They also read the one stored order and add up
 * its detail counts. startAddAndPickCustomer runs the customer picker in the same way as a real
 * return from it, and startEdit opens a stored order by TID. The tests cover adding products by
 * search, by picker and by scan, and the checks on stock and price. They also cover sorting and
 * totals, surviving a recreate, saving, auditing, voiding, and the error dialogs and toasts.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v006v.scan.ScanHelper;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;
import net.fentalio.vsfa.v110v.vehicle.add.SelectProductActivity;
import net.fentalio.vsfa.StandIn;

import server.StandInServer;

/**
 * The vehicle order screen against the stand-in server: add, edit, audit, void, recreate.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleOrderV5AddActivityTest
{
    /**
     * Started fresh before each test and stopped after it, so no orders carry over between tests.
     */
    private StandInServer mServer;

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

    /**
     * Clicks the item at index in the latest dialog's list, then runs the main looper so the work
     * posted by the click is done before the caller asserts.
     */
    private static AlertDialog pickInLatestDialog(int index)
    {
        AlertDialog lDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        lDialog.getListView().performItemClick(null, index, index);
        ShadowLooper.idleMainLooper();
        return lDialog;
    }

    /**
     * Also runs the main looper after the click so the positive action has taken effect when this
     * returns.
     */
    private static void clickPositive()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the view a dialog was given as its custom content, the first child of
     * android.R.id.custom.
     */
    private static View customView(Dialog dialog)
    {
        return ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The row views of the order list, bound as the list binds them. */
    private static View row(Activity activity, int position)
    {
        ListView lList = activity.findViewById(android.R.id.list);
        // A null convertView makes the adapter bind a fresh view on each call, so clicks on a
        // returned view act on that view, and the next call shows the result.
        return lList.getAdapter().getView(position, null, lList);
    }

    /**
     * Joins the product name with the stock status text, giving names such as "可乐临期".
     */
    private static String rowName(Activity activity, int position)
    {
        return ((TextView) row(activity, position).findViewById(R.id.txvProductName)).getText().toString()
                + ((TextView) row(activity, position).findViewById(R.id.tvStockStatus)).getText();
    }

    /**
     * Fails unless the server holds exactly one order, so edits that save under the same TID keep
     * it at one.
     */
    private JsonObject onlyOrder()
    {
        JsonObject lOrders = mServer.data.getAsJsonObject("VehicleOrders");
        assertEquals(1, lOrders.size());
        return lOrders.entrySet().iterator().next().getValue().getAsJsonObject();
    }

    /**
     * Adds up InSum over every detail line of the product in that stock status, so split lines of
     * one entry count together.
     */
    private static int inSum(JsonObject order, String productId, String stockStatus)
    {
        int lSum = 0;
        for (JsonElement lDetail : order.getAsJsonArray("OrderDetail")) {
            JsonObject lObject = lDetail.getAsJsonObject();
            if (productId.equals(lObject.get("ProductID").getAsString()) && stockStatus.equals(lObject.get("StockStatus").getAsString())) {
                lSum += lObject.get("InSum").getAsInt();
            }
        }
        return lSum;
    }

    private ActivityController<VehicleOrderV5AddActivity> startAddAndPickCustomer()
    {
        return startAddAndPickCustomer("城东超市");
    }

    /**
     * Builds and sets up the screen, whose first dialog offers the customer choice at item 0,
     * which starts the customer picker.
     */
    private ActivityController<VehicleOrderV5AddActivity> startAddAndPickCustomer(String customerName)
    {
        ActivityController<VehicleOrderV5AddActivity> lController = Robolectric.buildActivity(VehicleOrderV5AddActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        VehicleOrderV5AddActivity lActivity = lController.get();
        pickInLatestDialog(0);
        // The picker is built from the Intent the screen started, so it receives what the screen
        // sent.
        Intent lPickerIntent = Shadows.shadowOf(lActivity).getNextStartedActivity();
        CustomerListSelectModeActivity lPicker = Robolectric.buildActivity(CustomerListSelectModeActivity.class, lPickerIntent).setup().get();
        ListView lCustomers = lPicker.findViewById(android.R.id.list);
        // Finds the customer's row in the picker by name, so the test doesn't depend on list
        // order.
        @SuppressWarnings("unchecked") int lC1 = ((android.widget.ArrayAdapter<String>) lCustomers.getAdapter()).getPosition(customerName);
        lCustomers.performItemClick(null, lC1, lC1);
        // Hands the picker's result code and Intent to the screen, as the system would when the
        // picker finishes.
        Shadows.shadowOf(lActivity).receiveResult(lPickerIntent, Shadows.shadowOf(lPicker).getResultCode(), Shadows.shadowOf(lPicker).getResultIntent());
        // Pauses and resumes after the result, as a real return from another activity would,
        // before the customer name is checked.
        lController.pause().resume();
        assertEquals(customerName, text(lActivity, R.id.txvCustomerName));
        return lController;
    }

    /**
     * The order list gives each added entry two positions, so its count rises by two per entry: 2
     * after the search pick, 4 after the picker, 6 after the scan.
     */
    @Test
    public void addOrderWithWarehouseDatePersonSearchPickerAndScanThenSaveStoresItOnTheServer() throws Exception
    {
        ActivityController<VehicleOrderV5AddActivity> lController = startAddAndPickCustomer();
        VehicleOrderV5AddActivity lActivity = lController.get();
        assertEquals("王建国", text(lActivity, R.id.txvBelongPerson));
        assertEquals(View.VISIBLE, lActivity.findViewById(R.id.btnConfirm).getVisibility());

        // Choosing a warehouse loads its stock behind a progress dialog, so the wait covers both
        // the new name and that dialog being gone.
        lActivity.findViewById(R.id.txvWarehouseName).performClick();
        pickInLatestDialog(0);
        StandIn.waitUntil(() -> "中心仓".equals(text(lActivity, R.id.txvWarehouseName)) && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));

        lActivity.findViewById(R.id.txvDate).performClick();
        DatePickerDialog lDate = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so 0 is January.
        lDate.updateDate(2030, 0, 15);
        lDate.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2030-01-15", text(lActivity, R.id.txvDate));
        ((EditText) lActivity.findViewById(R.id.edtRemark)).setText("上午送");

        lActivity.findViewById(R.id.txvBelongPerson).performClick();
        // The person list is loaded before its dialog has a list view to click.
        StandIn.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        pickInLatestDialog(1);
        assertEquals("李四", text(lActivity, R.id.txvBelongPerson));

        // by search: the warehouse offers what it has in stock
        ((EditText) lActivity.findViewById(R.id.edSearch)).setText("雪");
        // Advances the main looper by two seconds so delayed work queued by the text change runs
        // before the results are read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ListView lResults = lActivity.findViewById(R.id.lvSearchResult);
        assertEquals(1, lResults.getAdapter().getCount());
        lResults.performItemClick(null, 0, 0);
        ListView lRows = lActivity.findViewById(android.R.id.list);
        StandIn.waitUntil(() -> lRows.getAdapter().getCount() == 2);

        // by the picker: what is picked comes back
        lActivity.findViewById(R.id.btnAddProduct).performClick();
        // The picker is started for a result, so its Intent is taken from the started-for-result
        // record.
        Intent lPickIntent = Shadows.shadowOf(lActivity).getNextStartedActivityForResult().intent;
        SelectProductActivity lPicker = Robolectric.buildActivity(SelectProductActivity.class, lPickIntent).setup().get();
        ListView lOffer = lPicker.findViewById(android.R.id.list);
        assertEquals(2, lOffer.getAdapter().getCount());
        assertEquals("可乐 (正常)", lOffer.getAdapter().getItem(0));
        lOffer.setItemChecked(0, true);
        lPicker.findViewById(R.id.btnRight).performClick();
        // The picker offered two entries for the warehouse, the first being cola in normal status,
        // and only that one was checked.
        Shadows.shadowOf(lActivity).receiveResult(lPickIntent, Activity.RESULT_OK, Shadows.shadowOf(lPicker).getResultIntent());
        lController.pause().resume();
        StandIn.waitUntil(() -> lRows.getAdapter().getCount() == 4);

        // by scan: two statuses have stock, the chosen one is kept for the next scan of the SKU
        ScanHelper.onScanned("6901001000001");
        // Stock exists in two statuses, so the scan asks which one to use, and index 1 picks the
        // near-expiry status.
        pickInLatestDialog(1);
        assertEquals("可乐 已扫 1瓶", ShadowToast.getTextOfLatestToast());
        // The second scan reuses the status chosen before without asking, and adds to the same
        // entry, so the list stays at 6.
        ScanHelper.onScanned("6901001000001");
        assertEquals("可乐 已扫 2瓶", ShadowToast.getTextOfLatestToast());
        assertEquals(6, lRows.getAdapter().getCount());
        assertEquals("可乐临期", rowName(lActivity, 4));
        // This barcode's product has no stock left to take, so nothing is added.
        ScanHelper.onScanned("6901002000001");
        assertEquals("库存不足!", ShadowToast.getTextOfLatestToast());

        // rows (by name: 可乐 正常, 雪碧 正常, then the scanned 可乐 临期): counts stop at the stock, prices stay in range
        assertEquals("可乐正常", rowName(lActivity, 0));
        row(lActivity, 5);
        // Row 3 holds the units of the Sprite entry, and the case unit is in layoutProductUnit0.
        View lSpriteBox = row(lActivity, 3).findViewById(R.id.layoutProductUnit0);
        assertEquals("箱", ((TextView) lSpriteBox.findViewById(R.id.tvUnit)).getText().toString());
        // Four taps ask for 4 cases, but the stock allows 3, so the fourth tap is refused with a
        // toast.
        for (int i = 0; i < 4; i++) {
            lSpriteBox.findViewById(R.id.ivCounterPlus).performClick();
        }
        assertEquals("3", ((TextView) lSpriteBox.findViewById(R.id.txvCount)).getText().toString());
        assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
        View lColaBox = row(lActivity, 1).findViewById(R.id.layoutProductUnit0);
        // The cola case starts at the customer group price.
        assertEquals("46.00", ((TextView) lColaBox.findViewById(R.id.txvPrice)).getText().toString());
        lColaBox.findViewById(R.id.txvPrice).performClick();
        ((EditText) customView(ShadowDialog.getLatestDialog())).setText("55");
        clickPositive();
        // 55 is refused and the price stays 46.00, while 45 below is accepted.
        assertEquals("46.00", ((TextView) lColaBox.findViewById(R.id.txvPrice)).getText().toString());
        lColaBox.findViewById(R.id.txvPrice).performClick();
        ((EditText) customView(ShadowDialog.getLatestDialog())).setText("45");
        clickPositive();
        assertEquals("45.00", ((TextView) lColaBox.findViewById(R.id.txvPrice)).getText().toString());

        // use types: a gift use type comes without price and goes on a tap of its tag; a row is deleted
        row(lActivity, 2).findViewById(R.id.tvUseType).performClick();
        // The use type dialog marks each use type by its key as a view tag, and tapping "02" adds
        // a gift entry for that product.
        customView(ShadowDialog.getLatestDialog()).findViewWithTag("02").performClick();
        // The gift entry takes one position, so the list goes from 6 to 7.
        assertEquals(7, lRows.getAdapter().getCount());
        View lGift = row(lActivity, 4);
        // A gift entry has no price, so the price view is hidden but keeps its space.
        assertEquals(View.INVISIBLE, lGift.findViewById(R.id.layoutProductUnit0).findViewById(R.id.txvPrice).getVisibility());
        lGift.findViewById(R.id.tvUseType).performClick();
        // Tapping the gift's use type tag removes that entry again.
        assertEquals(6, lRows.getAdapter().getCount());
        // Deleting asks for confirmation, and the whole entry (two positions) goes, leaving 4.
        row(lActivity, 0).findViewById(R.id.ivDelete).performClick();
        clickPositive();
        assertEquals(4, lRows.getAdapter().getCount());

        // sort by product group (kept), by stock status, then the totals bar and its popup
        lActivity.findViewById(R.id.btnSort).performClick();
        // Item 1 is the product group sort, whose key is stored in VSfaConfig so the choice is
        // kept.
        pickInLatestDialog(1);
        StandIn.waitUntil(() -> "按产品组".equals(text(lActivity, R.id.btnSort)) && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("ProductBelongKey", VSfaConfig.getSortTypeKey4VehicleOrderV5());
        assertEquals("可乐临期", rowName(lActivity, 0));
        lActivity.findViewById(R.id.btnSort).performClick();
        // Item 2 sorts by stock status, which puts Sprite in normal status first.
        pickInLatestDialog(2);
        StandIn.waitUntil(() -> "按库存状态".equals(text(lActivity, R.id.btnSort)) && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("雪碧正常", rowName(lActivity, 0));
        // The totals cover the 3 Sprite cases and the 2 scanned near-expiry cola bottles left
        // after the deletions.
        assertEquals("140.00", text(lActivity, R.id.txvTotalAmount));
        assertEquals("3箱 2瓶", text(lActivity, R.id.txvTotalCount));
        // The tap shows the per-group popup and marks the count view with a tag, and the second
        // tap hides it and clears the tag.
        lActivity.findViewById(R.id.linearLayoutTongJi).performClick();
        assertEquals("显示中", lActivity.findViewById(R.id.txvTotalCount).getTag());
        assertEquals("饮料: 3箱 2瓶", ((TextView) Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getText().toString());
        lActivity.findViewById(R.id.linearLayoutTongJi).performClick();
        assertNull(lActivity.findViewById(R.id.txvTotalCount).getTag());

        // the state survives a recreate, then the order is saved
        lController.recreate();
        VehicleOrderV5AddActivity lRecreated = lController.get();
        StandIn.waitUntil(() -> ((ListView) lRecreated.findViewById(android.R.id.list)).getAdapter().getCount() == 4);
        assertEquals("城东超市", text(lRecreated, R.id.txvCustomerName));
        assertEquals("2030-01-15", text(lRecreated, R.id.txvDate));
        lRecreated.findViewById(R.id.btnSave).performClick();
        clickPositive();
        // The save finishes the screen only once the server has accepted the order.
        StandIn.waitUntil(lRecreated::isFinishing);
        JsonObject lOrder = onlyOrder();
        JsonObject lNote = lOrder.getAsJsonObject("OrderNote");
        assertEquals("2030-01-15", lNote.get("REQDeliverDate").getAsString());
        assertEquals("李四", lNote.get("PersonName").getAsString());
        assertEquals("W1", lNote.get("WarehouseID").getAsString());
        assertEquals("上午送", lNote.get("Remark").getAsString());
        // A plain save stores status "01", while the confirm button in the edit test stores "02".
        assertEquals("01", lNote.get("OrderStatusKey").getAsString());
        assertEquals("140.00", lNote.get("TotalSum").getAsString());
        // The two scanned bottles are stored under the near-expiry status "02", apart from any
        // normal-status lines.
        assertEquals(2, inSum(lOrder, "P1001B", "02"));
        assertEquals(3, inSum(lOrder, "P1002A", "01"));
    }

    /**
     * Posts a one-line order to the server's save action directly, with no screen, and returns the
     * TID from the reply's Data.
     */
    private String saveOnServer(String customerId, String customerName) throws Exception
    {
        JsonObject lProduct = new JsonObject();
        // One product line: 3 bottles of SKU 1001 at 2.5, remark "冰的".
        for (String[] lPair : new String[][]{{"SKU", "1001"}, {"ProductID", "P1001B"}, {"ProductUnit", "瓶"}, {"InSum", "3"}, {"InPrice", "2.5"},
                {"TotalSum", "7.50"}, {"UseTypeKey", "01"}, {"StockSatus", "01"}, {"Remark", "冰的"}}) {
            lProduct.addProperty(lPair[0], lPair[1]);
        }
        JsonObject lParameters = new JsonObject();
        for (String[] lPair : new String[][]{{"OrderNumber", "NO1"}, {"CustomerID", customerId}, {"CustomerName", customerName}, {"WarehouseID", "W1"},
                {"WarehouseName", "中心仓"}, {"AccountID", "A2"}, {"PersonID", "P2"}, {"PersonName", "李四"}, {"REQDeliverDate", "2030-02-01 00:00:00"},
                {"Remark", "下午送"}, {"TotalSum", "7.50"}}) {
            lParameters.addProperty(lPair[0], lPair[1]);
        }
        lParameters.add("ProductList", new JsonArray());
        lParameters.getAsJsonArray("ProductList").add(lProduct);
        JsonObject lBody = new JsonObject();
        lBody.add("Parameters", lParameters);
        String lReply = NetUtils.postWithString(mServer.getBaseUrl() + "/api?type=Product&action=DMS.api.OrderNote.Save", lBody.toString(), false);
        // The edit tests open the order by this TID.
        return JsonParser.parseString(lReply).getAsJsonObject().getAsJsonObject("Data").get("TID").getAsString();
    }

    /**
     * Opens the edit screen by TID, with ItemJson carrying the header fields the list passes.
     */
    private VehicleOrderV5AddActivity startEdit(String tid) throws Exception
    {
        Intent lIntent = new Intent().putExtra("TID", tid)
                .putExtra("ItemJson", "{\"CustomerID\":\"C1\",\"CustomerName\":\"城东超市\",\"OrderNumber\":\"NO1\",\"REQDeliverDate\":\"2030-02-01 00:00:00\"}");
        VehicleOrderV5AddActivity lActivity = Robolectric.buildActivity(VehicleOrderV5AddActivity.class, lIntent).setup().get();
        // The order is loaded from the server: the wait ends when its one entry (two positions) is
        // shown and the loading dialog has closed.
        StandIn.waitUntil(() -> ((ListView) lActivity.findViewById(android.R.id.list)).getAdapter().getCount() == 2 && !ShadowDialog.getLatestDialog().isShowing());
        return lActivity;
    }

    /**
     * Editing saves back under the same TID, so the server still holds one order, now with the new
     * count and status.
     */
    @Test
    public void editLoadsTheOrderLocksItsHeaderSavesItBackAuditedAndVoidMarksIt06() throws Exception
    {
        String lTid = saveOnServer("C1", "城东超市");
        VehicleOrderV5AddActivity lActivity = startEdit(lTid);
        assertEquals("编辑订单 NO1", text(lActivity, R.id.txvTitle));
        assertEquals("李四", text(lActivity, R.id.txvBelongPerson));
        assertEquals("中心仓", text(lActivity, R.id.txvWarehouseName));
        // The saved time part is dropped on display.
        assertEquals("2030-02-01", text(lActivity, R.id.txvDate));
        assertEquals("下午送", text(lActivity, R.id.edtRemark));
        // In edit mode the customer, person and warehouse can't be changed.
        for (int lId : new int[]{R.id.txvCustomerName, R.id.txvBelongPerson, R.id.txvWarehouseName}) {
            assertFalse(lActivity.findViewById(lId).isEnabled());
        }
        assertEquals(View.VISIBLE, lActivity.findViewById(R.id.btnCancel).getVisibility());
        // The saved bottles are on the second unit row, layoutProductUnit1.
        View lBottle = row(lActivity, 1).findViewById(R.id.layoutProductUnit1);
        assertEquals("3", ((TextView) lBottle.findViewById(R.id.txvCount)).getText().toString());
        assertEquals("冰的", ((TextView) row(lActivity, 1).findViewById(R.id.edtRemark)).getText().toString());
        // the case is priced by the customer's price group
        assertEquals("46.00", ((TextView) row(lActivity, 1).findViewById(R.id.layoutProductUnit0).findViewById(R.id.txvPrice)).getText().toString());
        // One tap raises the bottles from 3 to 4, which the saved detail must show.
        lBottle.findViewById(R.id.ivCounterPlus).performClick();

        // The confirm button saves and audits in one step, giving status "02".
        lActivity.findViewById(R.id.btnConfirm).performClick();
        clickPositive();
        StandIn.waitUntil(lActivity::isFinishing);
        JsonObject lOrder = onlyOrder();
        assertEquals("02", lOrder.getAsJsonObject("OrderNote").get("OrderStatusKey").getAsString());
        assertEquals(lTid, lOrder.getAsJsonObject("OrderNote").get("TID").getAsString());
        assertEquals(4, inSum(lOrder, "P1001B", "01"));

        VehicleOrderV5AddActivity lAgain = startEdit(lTid);
        // Voiding asks for confirmation, then sets the stored status to "06" and finishes with a
        // toast.
        lAgain.findViewById(R.id.btnCancel).performClick();
        clickPositive();
        StandIn.waitUntil(lAgain::isFinishing);
        assertEquals("订单已作废", ShadowToast.getTextOfLatestToast());
        assertEquals("06", onlyOrder().getAsJsonObject("OrderNote").get("OrderStatusKey").getAsString());
    }

    /**
     * Covers the refusals: no customer, no products, no counts, an unknown barcode, a customer
     * change after adding, and an unknown TID.
     */
    @Test
    public void savingNeedsProductsAndCountsBackAsksAndErrorsAreShown() throws Exception
    {
        // Emptying every role permission hides the confirm button, which the first test sees as
        // visible.
        DBHelper.execSQL("UPDATE RS05_Role_Menu SET Permissions = ''");
        ActivityController<VehicleOrderV5AddActivity> lController = Robolectric.buildActivity(VehicleOrderV5AddActivity.class, new Intent()).setup();
        VehicleOrderV5AddActivity lActivity = lController.get();
        // Dismisses the opening customer dialog so the screen is left without a customer.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        ((EditText) lActivity.findViewById(R.id.edSearch)).setText("可");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A search needs a chosen customer first.
        assertEquals("请先选择客户", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The first back press only clears the search text, and the second asks before leaving.
        lActivity.onBackPressed();
        assertEquals("", text(lActivity, R.id.edSearch));
        lActivity.onBackPressed();
        clickPositive();
        assertTrue(lActivity.isFinishing());

        lActivity = startAddAndPickCustomer().get();
        // With no permissions only the save action in btnRight is offered.
        assertEquals(View.GONE, lActivity.findViewById(R.id.btnConfirm).getVisibility());
        assertEquals("保存", text(lActivity, R.id.btnRight));
        lActivity.findViewById(R.id.btnRight).performClick();
        assertEquals("请添加产品", ShadowToast.getTextOfLatestToast());
        ScanHelper.onScanned("123");
        assertEquals("没有找到该条码的产品:123", ShadowToast.getTextOfLatestToast());
        ((EditText) lActivity.findViewById(R.id.edSearch)).setText("矿泉");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((ListView) lActivity.findViewById(R.id.lvSearchResult)).performItemClick(null, 0, 0);
        // The lambda below needs an effectively final reference, and lActivity is reassigned in
        // this test.
        VehicleOrderV5AddActivity lFinal = lActivity;
        StandIn.waitUntil(() -> ((ListView) lFinal.findViewById(android.R.id.list)).getAdapter().getCount() == 2);
        // The customer can't be changed while products are on the order.
        lActivity.findViewById(R.id.txvCustomerName).performClick();
        assertEquals("已添加产品，请先删除全部产品", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        lActivity.findViewById(R.id.btnRight).performClick();
        // The product added by search has no count yet, so saving lists it with the reason, and
        // nothing reaches the server.
        assertEquals("矿泉水\n　　数量不能为空\n", Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(mServer.data.get("VehicleOrders"));

        // A TID the server doesn't know shows an error dialog, and the screen stays open.
        VehicleOrderV5AddActivity lUnknown = Robolectric.buildActivity(VehicleOrderV5AddActivity.class, new Intent().putExtra("TID", "NONE")).setup().get();
        StandIn.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() != null
                && Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().contains("订单不存在"));
        assertFalse(lUnknown.isFinishing());
    }

    /**
     * Customer C9 isn't in the local data, so opening its order must fetch the customer from the
     * server first.
     */
    @Test
    public void editOfACustomerNotOnTheDeviceFetchesTheCustomerFirst() throws Exception
    {
        VehicleOrderV5AddActivity lActivity = startEdit(saveOnServer("C9", "外区客户"));
        assertEquals("外区客户", text(lActivity, R.id.txvCustomerName));
        assertEquals("可乐正常", rowName(lActivity, 0));
        assertEquals("46.00", ((TextView) row(lActivity, 1).findViewById(R.id.layoutProductUnit0).findViewById(R.id.txvPrice)).getText().toString());

        // the customer can't be fetched: the user is told
        mServer.register("BaseData.Customer.DownloadByID", (parameters, server) -> {
            // From here on the customer download fails, so the next edit of a C9 order can't load
            // its customer.
            throw new StandInServer.ApiException(1, "服务暂不可用");
        });
        Robolectric.buildActivity(VehicleOrderV5AddActivity.class, new Intent().putExtra("TID", saveOnServer("C9", "外区客户"))
                .putExtra("ItemJson", "{\"CustomerID\":\"C9\",\"CustomerName\":\"外区客户\",\"OrderNumber\":\"NO1\"}")).setup();
        // The failed fetch is reported in a dialog.
        StandIn.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage() != null
                && "在线没有取到客户信息".equals(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()));
    }

    /**
     * With no warehouse chosen the search offers the customer's own products, not warehouse stock.
     */
    @Test
    public void searchWithoutWarehouseOffersTheChosenCustomersProducts() throws Exception
    {
        VehicleOrderV5AddActivity lActivity = startAddAndPickCustomer("城西便利店").get();
        ((EditText) lActivity.findViewById(R.id.edSearch)).setText("可");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Cola isn't among this customer's products, so "可" finds nothing, while "雪" finds Sprite.
        assertEquals(0, ((ListView) lActivity.findViewById(R.id.lvSearchResult)).getAdapter().getCount());
        ((EditText) lActivity.findViewById(R.id.edSearch)).setText("雪");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, ((ListView) lActivity.findViewById(R.id.lvSearchResult)).getAdapter().getCount());
    }

    /**
     * Checks that two entries of one SKU, in normal and near-expiry status, stay apart and keep
     * their own counts after recreate.
     */
    @Test
    public void oneSkuInTwoStockStatusesKeepsBothRowsThroughARecreate() throws Exception
    {
        ActivityController<VehicleOrderV5AddActivity> lController = startAddAndPickCustomer();
        VehicleOrderV5AddActivity lActivity = lController.get();
        lActivity.findViewById(R.id.txvWarehouseName).performClick();
        pickInLatestDialog(0);
        StandIn.waitUntil(() -> "中心仓".equals(text(lActivity, R.id.txvWarehouseName)) && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        ScanHelper.onScanned("6901001000001");
        // Index 0 picks the normal status for the scanned cola, giving it one bottle.
        pickInLatestDialog(0);
        lActivity.findViewById(R.id.btnAddProduct).performClick();
        Intent lPickIntent = Shadows.shadowOf(lActivity).getNextStartedActivityForResult().intent;
        SelectProductActivity lPicker = Robolectric.buildActivity(SelectProductActivity.class, lPickIntent).setup().get();
        ListView lOffer = lPicker.findViewById(android.R.id.list);
        // Checks only the near-expiry cola and unchecks every other offer.
        for (int i = 0; i < lOffer.getAdapter().getCount(); i++) {
            lOffer.setItemChecked(i, "可乐 (临期)".equals(lOffer.getAdapter().getItem(i)));
        }
        lPicker.findViewById(R.id.btnRight).performClick();
        Shadows.shadowOf(lActivity).receiveResult(lPickIntent, Activity.RESULT_OK, Shadows.shadowOf(lPicker).getResultIntent());
        lController.pause().resume();
        StandIn.waitUntil(() -> ((ListView) lActivity.findViewById(android.R.id.list)).getAdapter().getCount() == 4);
        // Two taps set the near-expiry bottles to 2, apart from the normal entry's 1.
        row(lActivity, 3).findViewById(R.id.layoutProductUnit1).findViewById(R.id.ivCounterPlus).performClick();
        row(lActivity, 3).findViewById(R.id.layoutProductUnit1).findViewById(R.id.ivCounterPlus).performClick();

        lController.recreate();
        VehicleOrderV5AddActivity lRecreated = lController.get();
        StandIn.waitUntil(() -> ((ListView) lRecreated.findViewById(android.R.id.list)).getAdapter().getCount() == 4);
        assertEquals("可乐正常", rowName(lRecreated, 0));
        // The normal entry keeps its one scanned bottle.
        assertEquals("1", ((TextView) row(lRecreated, 1).findViewById(R.id.layoutProductUnit1).findViewById(R.id.txvCount)).getText().toString());
        assertEquals("可乐临期", rowName(lRecreated, 2));
        // The near-expiry entry keeps its own 2, so the counts were not merged by SKU.
        assertEquals("2", ((TextView) row(lRecreated, 3).findViewById(R.id.layoutProductUnit1).findViewById(R.id.txvCount)).getText().toString());
    }
}
