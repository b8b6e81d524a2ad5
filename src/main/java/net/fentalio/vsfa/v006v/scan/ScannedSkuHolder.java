/*
 * Keeps each scanned SKU once, in first-scan order, and can take over another holder's list
 * wholesale.
 */
package net.fentalio.vsfa.v006v.scan;

import java.util.ArrayList;
import java.util.List;

/**
 * The SKUs a bill took by scanning, in the order scanned.
 */
public class ScannedSkuHolder
{
    private final List<String> mSkuList = new ArrayList<>();

    public void restoreAllFromOther(ScannedSkuHolder other)
    {
        // The list is cleared first, so a null other leaves this holder empty.
        mSkuList.clear();
        if (other != null) {
            mSkuList.addAll(other.mSkuList);
        }
    }

    public void add(String sku)
    {
        if (!mSkuList.contains(sku)) {
            mSkuList.add(sku);
        }
    }

    public void clear()
    {
        mSkuList.clear();
    }
}
