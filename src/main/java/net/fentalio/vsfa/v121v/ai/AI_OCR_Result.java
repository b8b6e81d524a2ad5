/*
 * Holds recognised counts as strings, keyed by product number, in the order the service's map gave
 * them.
 */
package net.fentalio.vsfa.v121v.ai;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What AI recognition counted: product number to count.
 */
public class AI_OCR_Result
{
    private final Map<String, String> mProductNumberAndCountMap = new LinkedHashMap<>();

    public AI_OCR_Result(Map<String, String> productNumberAndCountMap)
    {
        if (productNumberAndCountMap != null) {
            // The entries are copied, so later changes to the given map do not reach this result.
            // A null map gives an empty result.
            mProductNumberAndCountMap.putAll(productNumberAndCountMap);
        }
    }

    public int size()
    {
        return mProductNumberAndCountMap.size();
    }

    public Set<String> keySet()
    {
        return mProductNumberAndCountMap.keySet();
    }

    public String getString(String productNumber)
    {
        // Returns null when the product number was not recognised.
        return mProductNumberAndCountMap.get(productNumber);
    }
}
