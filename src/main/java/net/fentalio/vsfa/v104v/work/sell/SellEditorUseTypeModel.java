/*
 * Keeps one use type's entry as plain strings: the three identifying keys are set through
 * chainable setters, and the per-unit values sit in maps keyed by ProductID. Because it is
 * Serializable it can travel inside SellEditorDialog's intent map, and clone gives a copy whose
 * maps can be edited on their own.
 */
package net.fentalio.vsfa.v104v.work.sell;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What was entered for one use type of a SKU in one stock status: count, price and suggested
 * price per unit (by ProductID), and a remark.
 */
public class SellEditorUseTypeModel implements Serializable, Cloneable
{
    private String mSku;
    private String mStockStatusKey;
    private String mUseTypeKey;
    private String mRemark;
    /**
     * Values are kept as the entered text; getCount and getPrice give null for a unit that was
     * never set.
     */
    private HashMap<String, String> mCounts = new HashMap<>();
    private HashMap<String, String> mPrices = new HashMap<>();
    private HashMap<String, String> mSuggestionPrices = new HashMap<>();

    public String getSku()
    {
        return mSku;
    }

    /**
     * Returns this so the keys can be set in one chain, such as setSku, then setStockStatusKey,
     * then setUseTypeKey.
     */
    public SellEditorUseTypeModel setSku(String sku)
    {
        mSku = sku;
        return this;
    }

    public String getStockStatusKey()
    {
        return mStockStatusKey;
    }

    public SellEditorUseTypeModel setStockStatusKey(String stockStatusKey)
    {
        mStockStatusKey = stockStatusKey;
        return this;
    }

    public String getUseTypeKey()
    {
        return mUseTypeKey;
    }

    public SellEditorUseTypeModel setUseTypeKey(String useTypeKey)
    {
        mUseTypeKey = useTypeKey;
        return this;
    }

    public String getRemark()
    {
        return mRemark;
    }

    public void setRemark(String remark)
    {
        mRemark = remark;
    }

    public String getCount(String productId)
    {
        return mCounts.get(productId);
    }

    public void setCount(String productId, String count)
    {
        mCounts.put(productId, count);
    }

    public String getPrice(String productId)
    {
        return mPrices.get(productId);
    }

    public void setPrice(String productId, String price)
    {
        mPrices.put(productId, price);
    }

    public void setSuggestionPrice(String productId, String price)
    {
        mSuggestionPrices.put(productId, price);
    }

    @Override
    @SuppressWarnings("unchecked")
    public SellEditorUseTypeModel clone()
    {
        try {
            // super.clone shares the maps, so each map is cloned again; the String keys and values
            // can stay shared because they cannot change. Cloneable is implemented, so the catch
            // is not reached.
            SellEditorUseTypeModel lClone = (SellEditorUseTypeModel) super.clone();
            lClone.mCounts = (HashMap<String, String>) mCounts.clone();
            lClone.mPrices = (HashMap<String, String>) mPrices.clone();
            lClone.mSuggestionPrices = (HashMap<String, String>) mSuggestionPrices.clone();
            return lClone;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
