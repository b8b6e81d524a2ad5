/*
 * Checks the vehicle order rules without the order screen: how stock counts are taken and given
 * back, where a suggested price comes from, and how selected entries travel through an Intent. The
 * first test uses the single StockOperationPresentation_MPU instance set up by initSingleInstance.
 * The second writes product, customer and price-group rows with DBHelper, then reads prices
 * through PriceManager. It ends with a round trip of SellEditorSkuStatusModel maps through
 * SellEditorDialog's static Intent helpers.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v002v.entity.PriceManager;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v002v.entity.RS10_ProductPrice_CustomerGroupEntity;
import net.fentalio.vsfa.v104v.work.sell.SellEditorDialog;
import net.fentalio.vsfa.v104v.work.sell.SellEditorSkuStatusModel;
import net.fentalio.vsfa.v104v.work.sell.SellEditorUseTypeModel;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;

/**
 * The rules under the vehicle order screen: stock taking, prices and carried entries.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleOrderRulesTest
{
    /**
     * changeUseCount takes the old and new use counts and moves only the difference in or out of
     * the remaining count, refusing a rise the stock can't cover.
     */
    @Test
    public void stockIsTakenOnlyWhileItLastsAndATemporaryCopyLeavesItAlone()
    {
        // initSingleInstance must run before getInstance so the test works on a fresh instance.
        StockOperationPresentation_MPU.initSingleInstance("test");
        StockOperationPresentation_MPU lStock = StockOperationPresentation_MPU.getInstance();
        // The key is the SKU, stock status and product ID joined ("1001" + "01" + "P1001B"), which
        // is why getCount with those three parts reads 5.
        lStock.getSKUStatusUPidAndCountMap().put("100101P1001B", 5);
        // The copy gets its own counts: taking all 5 from it leaves the original at 5.
        StockOperationPresentation_MPU lCopy = lStock.cloneForTemporaryUse();
        assertTrue(lCopy.changeUseCount("1001", "01", "P1001B", 0, 5));
        assertEquals(5, lStock.getCount("1001", "01", "P1001B"));
        // Going from 0 to 3 takes 3, so 2 remain.
        assertTrue(lStock.changeUseCount("1001", "01", "P1001B", 0, 3));
        // Going from 3 to 6 needs 3 more, but only 2 remain, so the change is refused and the
        // count stays at 2.
        assertFalse(lStock.changeUseCount("1001", "01", "P1001B", 3, 6));
        assertEquals(2, lStock.getCount("1001", "01", "P1001B"));
        // Going back from 3 to 0 returns all 3, giving 2 + 3 = 5.
        assertTrue(lStock.changeUseCount("1001", "01", "P1001B", 3, 0));
        assertEquals(5, lStock.getCount("1001", "01", "P1001B"));
    }

    /**
     * The customer's price group decides the price only once a group row exists; without one, the
     * product's own price is used.
     */
    @Test
    public void priceComesFromThePriceGroupElseTheProductAndEntriesTravelByStockStatus()
    {
        ContentValues lUnit = new ContentValues();
        lUnit.put("TID", "P1");
        lUnit.put("SKU", "1001");
        lUnit.put("Unit", "箱");
        lUnit.put("Price", "48");
        // The product row carries the fallback price 48.
        DBHelper.insertOrReplace("MS06_Product", lUnit);
        ContentValues lCustomer = new ContentValues();
        lCustomer.put("TID", "C1");
        lCustomer.put("PriceCustomerGroupID", "PG1");
        DBHelper.insertOrReplace("MS07_Customer", lCustomer);
        ProductUnitEntity lEntity = new ProductUnitEntity.Dao().getProductEntityByProductId("P1");
        RS10_ProductPrice_CustomerGroupEntity.Dao lPriceDao = new RS10_ProductPrice_CustomerGroupEntity.Dao(null);
        // No RS10 row exists yet for PG1, so the suggestion falls back to the product's 48.
        assertEquals("48", PriceManager.getSuggestionPrice("C1", lPriceDao.getPricingByGropId("C1", null), lEntity, "01"));
        // With a null pricing list there is no upper bound from a group, and the result is
        // 1000000.
        assertEquals(1000000d, PriceManager.getSuggestionMaxPriceAsD("C1", null, lEntity, "01"), 0);
        ContentValues lPrice = new ContentValues();
        lPrice.put("TID", "R1");
        lPrice.put("CustomerGroupID", "PG1");
        lPrice.put("ProductID", "P1");
        lPrice.put("Price", "46");
        lPrice.put("MaxPrice", "50");
        DBHelper.insertOrReplace("RS10_ProductPrice_CustomerGroup", lPrice);
        assertEquals("46", PriceManager.getSuggestionPrice("C1", lPriceDao.getPricingByGropId("C1", null), lEntity, "01"));
        // A null or empty second argument both find the PG1 row of customer C1, giving 46 and a
        // maximum of 50.
        assertEquals(50d, PriceManager.getSuggestionMaxPriceAsD("C1", lPriceDao.getPricingByGropId("C1", ""), lEntity, "01"), 0);
        // Naming a group other than the customer's own gives no rows.
        assertTrue(lPriceDao.getPricingByGropId("C1", "PG2").isEmpty());

        SellEditorSkuStatusModel lNormal = new SellEditorSkuStatusModel();
        lNormal.getUseTypeList().add(new SellEditorUseTypeModel().setSku("1001").setStockStatusKey("01").setUseTypeKey("01"));
        SellEditorSkuStatusModel lNearExpiry = new SellEditorSkuStatusModel();
        SellEditorUseTypeModel lModel = new SellEditorUseTypeModel().setSku("1001").setStockStatusKey("02").setUseTypeKey("01");
        lModel.setCount("P1", "2");
        lNearExpiry.getUseTypeList().add(lModel);
        HashMap<String, ArrayList<SellEditorSkuStatusModel>> lMap = new HashMap<>();
        lMap.put("1001", new ArrayList<>(java.util.Arrays.asList(lNormal, lNearExpiry)));
        Intent lIntent = new Intent();
        // The map is written into the Intent and read back, so the counts must survive that round
        // trip.
        SellEditorDialog.SelectedSkuAndStockStatusModelListMap_put2Intent(lIntent, lMap);
        HashMap<String, ArrayList<SellEditorSkuStatusModel>> lRead = SellEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(lIntent);
        assertEquals("2", SellEditorDialog.getModel(lRead, "1001", "02").getUseTypeList().get(0).getCount("P1"));
        // getModel looks up the SKU's list by stock status and returns null when no model has that
        // status.
        assertNull(SellEditorDialog.getModel(lRead, "1001", "03"));
        // The clone keeps its own counts: setting 9 on it leaves the source at 2.
        SellEditorUseTypeModel lClone = lModel.clone();
        lClone.setCount("P1", "9");
        assertEquals("2", lModel.getCount("P1"));
        // Reading from an Intent that carries no map gives an empty map, not null.
        assertTrue(SellEditorDialog.SelectedSkuAndStockStatusModelListMap_readFromIntent(new Intent()).isEmpty());
    }
}
