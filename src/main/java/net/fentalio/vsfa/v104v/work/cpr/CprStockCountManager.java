/*
 * Adds the counts of a visit's non-SKU units into a running total and copies that total aside when
 * saved. A lessee setting read from the main server, off by default, says whether the check
 * applies.
 */
package net.fentalio.vsfa.v104v.work.cpr;

import java.math.BigDecimal;
import java.util.List;

import net.fentalio.vsfa.v002v.entity.CM01_LesseeCM;
import net.fentalio.vsfa.v002v.entity.ProductUnit;

/**
 * The case count of a visit's sale, for the CPR stock check when the lessee turns it on.
 */
public class CprStockCountManager
{
    private int mCounting;
    private int mSellBigCount;

    public static boolean isEnable()
    {
        return CM01_LesseeCM.getBoolOnlyFromMainServer("IsEnableCprStockCount", false);
    }

    public void resetSellBigCount()
    {
        mCounting = 0;
    }

    /** Counts the unit's count in cases; SKU units add none. */
    public void addSellBigCount(List<ProductUnit> units, ProductUnit unit, BigDecimal count)
    {
        if (!unit.isSku()) {
            // intValue drops any fraction, so a count of 2.7 adds 2.
            mCounting += count.intValue();
        }
    }

    public void saveSellBigCount()
    {
        mSellBigCount = mCounting;
    }
}
