/*
 * Declares only the model interface: a remark for the return, plus a count and a price looked up
 * per product id.
 */
package net.fentalio.vsfa.v104v.work.return_sales;

/**
 * The return step's count and price editor; only its model is used by the sales code.
 */
public class ReturnSalesPriceCountEditorDialog
{
    public interface UseTypeModel
    {
        String getRemark();

        String getCount(String productId);

        String getPrice(String productId);
    }
}
