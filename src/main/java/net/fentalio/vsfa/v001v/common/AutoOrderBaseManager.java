/*
 * Holds the two maps of an order suggestion. Both are LinkedHashMaps, so iteration follows
 * insertion order. Fields are public and start empty.
 */
package net.fentalio.vsfa.v001v.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an order suggestion holds.
 */
public class AutoOrderBaseManager
{
    public static class SuggestedInfo
    {
        /** SKU + 2-character stock status to the product TIDs (units) suggested. */
        public Map<String, List<String>> mSkuStatusAndPidListMap = new LinkedHashMap<>();
        /** Product TID + stock status to the count suggested. */
        public Map<String, String> mPidStatusAndCountMap = new LinkedHashMap<>();
    }
}
