/*
 * Checks the factories of OrderUseTypeDetailProduct_MPU, which turn one sales line into a row for
 * a use type, together with the shared vehicle stock held by StockOperationPresentation_MPU. setUp
 * seeds 10 cases of product 1001 in status 01 and an AI-recognised count of 3 cases. Each test
 * then reads how rows take from that stock and give back to it. The stock singleton is shared by
 * every row built, so one row's count changes what the next row can take.
 */
package net.fentalio.vsfa.v002v.entity;

import static org.junit.Assert.*;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v104v.work.sell.SellEditorUseTypeModel;
import net.fentalio.vsfa.v110v.vehicle.stock.StockOperationPresentation_MPU;
import net.fentalio.vsfa.StandIn;
import server.StandInServer;

/**
 * The use-type rows of a sales line: units, prices by factory, stock taken for AI counts and given
 * back.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderUseTypeDetailProduct_MPUTest
{
    private StandInServer mServer;
    /**
     * A sales line for product 1001, status 01, customer C1 and product group PG1, built from the
     * recognised stock entity; the use-type rows are made from it.
     */
    private OrderDetailProductEntity_MPU mDetail;

    @Before
    public void setUp() throws Exception
    {
        mServer = StandIn.startAndSync();
        // The stock singleton is set up anew for every test before the count is put into its map.
        StockOperationPresentation_MPU.initSingleInstance("test");
        // The map key is product ID, status and unit ID run together, as the getCount calls below
        // read it back.
        StockOperationPresentation_MPU.getInstance().getSKUStatusUPidAndCountMap().put("100101P1001A", 10);
        ProductSKUEntity lProduct = new ProductSKUEntity.Dao(VSfaApplication.getInstance()).getAllSkuAndEntityMap("C1", null).get("1001");
        ProductSKUStockEntity lRecognized = new ProductSKUStockEntity(lProduct, "01");
        // The AI count is stored on the stock entity under a column name that ends in the unit ID.
        lRecognized.setValue("AI_OCR_RESULT_COUNT" + "P1001A", "3");
        mDetail = OrderDetailProductEntity_MPU.newInstance(lRecognized, "01", "C1", "PG1");
    }

    @After
    public void tearDown()
    {
        mServer.stop();
    }

    @Test
    public void factoriesPriceTheUnitsAndTakeStock()
    {
        OrderUseTypeDetailProduct_MPU lSale = OrderUseTypeDetailProduct_MPU.newInstance("01", mDetail, "PG1");
        // The plain factory gives item type 2; the product-group factory below gives 4.
        assertEquals(2, lSale.getItemType());
        assertEquals("销售", lSale.getUseTypeName());
        // Key for use type 01: product ID 1001, status 01 and use type 01 joined.
        assertEquals("10010101", OrderUseTypeDetailProduct_MPU.getPidStatusUseTypeAsKey(lSale));
        ProductUnit lCase = lSale.getUnit("P1001A");
        assertEquals("46", lCase.getProductPrice());
        assertEquals("40", lCase.getMinPrice());
        assertTrue(lCase.isEnablePriceLimits());
        assertEquals("2.5", lSale.getUnit("P1001B").getProductPrice());
        // The AI count of 3 cases is taken from the 10 in stock, on a clone: the line's own units keep none.
        assertEquals(3, lCase.getProductCountAsInt());
        assertNull(mDetail.getUnits().get(0).getProductCount());
        assertEquals(7, StockOperationPresentation_MPU.getInstance().getCount("1001", "01", "P1001A"));
        assertFalse(lSale.isHadNoCount());
        assertTrue(lSale.isHadValidPriceAndNotGiftType());
        // restoreStockCount returns what the row took to the stock and clears the row's count: 7 +
        // 3 = 10.
        assertTrue(lSale.restoreStockCount());
        assertTrue(lSale.isHadNoCount());
        assertEquals(10, StockOperationPresentation_MPU.getInstance().getCount("1001", "01", "P1001A"));

        // A gift use type has no price; the VOL factory prices by the customer's own group.
        OrderUseTypeDetailProduct_MPU lGift = OrderUseTypeDetailProduct_MPU.newInstance("02", mDetail, "PG1");
        assertFalse(lGift.isHadValidPriceAndNotGiftType());
        assertEquals("0", lGift.getUnit("P1001A").getProductPrice());
        // Gives back whatever the gift row took, so the later rows start from the full stock
        // again.
        lGift.restoreStockCount();
        // The VOL factory is given customer C1 in place of the product group and prices the case
        // at the same 46.
        assertEquals("46", OrderUseTypeDetailProduct_MPU.newInstance4VOL("01", mDetail, "C1").getUnit("P1001A").getProductPrice());
        assertEquals(4, OrderUseTypeDetailProduct_MPU.newInstance4ProductGroup("01", mDetail, "PG1").getItemType());
    }

    @Test
    public void anAiCountAboveTheStockTakesWhatIsLeft()
    {
        StockOperationPresentation_MPU.getInstance().getSKUStatusUPidAndCountMap().put("100101P1001A", 2);
        // The AI count of 3 is cut to the 2 in stock, leaving 0; a second row then takes min(3, 0)
        // = 0.
        assertEquals(2, OrderUseTypeDetailProduct_MPU.newInstance("01", mDetail, "PG1").getUnit("P1001A").getProductCountAsInt());
        assertEquals(0, StockOperationPresentation_MPU.getInstance().getCount("1001", "01", "P1001A"));
        assertEquals(0, OrderUseTypeDetailProduct_MPU.newInstance("01", mDetail, "PG1").getUnit("P1001A").getProductCountAsInt());
    }

    @Test
    public void aCountEnteredWithTheProductReplacesTheAiCountInTheStock()
    {
        // With this lessee setting, the count typed when choosing the product is used in place of
        // the AI count.
        StandIn.setLesseeCM("IsEnableSelectProductAndEditNow", "1");
        SellEditorUseTypeModel lModel = new SellEditorUseTypeModel().setUseTypeKey("01");
        lModel.setCount("P1001A", "5");
        OrderUseTypeDetailProduct_MPU lSale = OrderUseTypeDetailProduct_MPU.newInstance4SellInputDataUseTypeModel(lModel, mDetail, "PG1");
        assertEquals(5, lSale.getUnit("P1001A").getProductCountAsInt());
        // 10 in stock minus the typed 5 leaves 5; the AI count of 3 is not taken as well.
        assertEquals(5, StockOperationPresentation_MPU.getInstance().getCount("1001", "01", "P1001A"));
    }
}
