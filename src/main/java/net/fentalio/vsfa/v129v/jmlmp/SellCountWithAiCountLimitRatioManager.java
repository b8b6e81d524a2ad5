/*
 * Compares the number of cases entered in a sell order with an AI-counted total held by
 * SellManager_MPU and reports an error when their ratio exceeds a configured limit. A static
 * running total grows through totalBigCountOfSell_add, is cleared by reset and is copied into
 * SellManager_MPU by save. The check reads the total back from SellManager_MPU, so additions
 * affect it only after save.
 */
package net.fentalio.vsfa.v129v.jmlmp;

import android.content.Context;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.Utils;
import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnit;
import net.fentalio.vsfa.v002v.entity.ProductUnitEntity;
import net.fentalio.vsfa.v104v.work.sell.SellManager_MPU;

public class SellCountWithAiCountLimitRatioManager {
    /**
     * Process-wide, shared by every caller until reset.
     */
    private static int mTotalBigCountOfSell = 0;

    public static void checkAndShowTip(Context context, SellManager_MPU sellManagerMPU){
        if(checkIsHadError(sellManagerMPU, "ShowTip")){
            MessageUtils.showOkMessageBox(context,"",getErrorTip());
        }
    }

    /**
     * Returns true on error: with AI count 10, limit 2.0 and entered total 25, the ratio 2.5
     * exceeds 2.0, giving true, while 20 gives exactly 2.0 and passes. An AI count of zero or less
     * always returns true and logs a ratio of 0.
     */
    public static boolean checkIsHadError(SellManager_MPU sellManagerMPU,String errorTag) {
        //Ai计数数量【AiOcrTotalCount】
        int AiOcrTotalCount = sellManagerMPU.getAiOcrTotalCount();
        //统计扫描本次【添加】到订单列表的【销售箱数】量【NewTotalBigCountOfSell】
        int TotalBigCountOfSell = totalBigCountOfSell_get(sellManagerMPU);

        double SellCountWithAiCountLimitRatio = CM01_LesseeCM.getSellCountWithAiCountLimitRatio();
        double LimitRatio;
        if (AiOcrTotalCount > 0) {
            LimitRatio = Utils.obj2double(TotalBigCountOfSell) / Utils.obj2double(AiOcrTotalCount);
            if(!(LimitRatio > SellCountWithAiCountLimitRatio)){
                LogEx.i("Sell",errorTag,"AI数量和实际录入数量符合要求的限制",
                        "限制倍数=",SellCountWithAiCountLimitRatio,"当前倍数=",LimitRatio,
                        "Ai数=",AiOcrTotalCount,"新数=",TotalBigCountOfSell);
                return false;
            }
        }else{
            LimitRatio = 0;
        }
        LogEx.w("Sell",errorTag, "AI数量和实际录入数量超出的限制的倍数 ",
                "限制倍数=",SellCountWithAiCountLimitRatio,"当前倍数=",LimitRatio,
                "Ai数=",AiOcrTotalCount,"新数=",TotalBigCountOfSell);
        return true;
    }

    //region 统计销售箱数
    public static void totalBigCountOfSell_add(ProductUnit selectedUnit, int Count) {
        // SKU units and units whose SKU is in the new-product list are skipped; Count is not
        // checked, so a negative value lowers the total.
        if(selectedUnit.isSku() || ProductUnitEntity.Dao.getNewProductSkuListOfJMLMP().contains(selectedUnit.getSKU())){
            return;
        }
        mTotalBigCountOfSell += Count;
    }
    public static int totalBigCountOfSell_get(SellManager_MPU sellManagerMPU) {
        // Reads the saved total from SellManager_MPU, not the static field.
        return sellManagerMPU.getTotalBigCountOfSell();
    }
    public static void totalBigCountOfSell_reset() {
        mTotalBigCountOfSell = 0;
    }
    public static void totalBigCountOfSell_save(SellManager_MPU sellManagerMPU) {
        sellManagerMPU.setTotalBigCountOfSell(mTotalBigCountOfSell);
    }
    //endregion

    //region 过程校验
    public static String getErrorTip(){
        return "订单箱数在【销售箱数举证】体现不足\n"
                + "1.可删除销售箱数举证照片，重新拍摄\n"
                + "2.或修改订单箱数";
    }
    //endregion
}
