/*
 * Holds a mutable list of use type entries that is created once; the getter returns the list
 * itself, so changes made through it change the model, and SellEditorDialog reads the stock status
 * from its first entry.
 */
package net.fentalio.vsfa.v104v.work.sell;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one SKU in one stock status, one a use type.
 */
public class SellEditorSkuStatusModel implements Serializable
{
    private final ArrayList<SellEditorUseTypeModel> mUseTypeList = new ArrayList<>();

    public List<SellEditorUseTypeModel> getUseTypeList()
    {
        return mUseTypeList;
    }
}
