/*
 * An empty holder whose nested interface lets a use-type row report its remark and, per unit
 * ProductID, its count and price as strings.
 */
package net.fentalio.vsfa.v110v.vehicle.add;

/**
 * The picker's count and price editor; only its model is used by the sales code.
 */
public class SelectProductAdapter_MPU_PriceCountEditorDialog
{
    public interface UserSelectedUseTypeModel
    {
        String getRemark();

        String getCount(String productId);

        String getPrice(String productId);
    }
}
