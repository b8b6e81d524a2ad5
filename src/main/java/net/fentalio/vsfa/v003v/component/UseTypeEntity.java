/*
 * Holds one use type's label, key and checked flag. VehicleOrderUseTypePopupWindow shows the label
 * as a check box's text, stores the key as its tag and uses the flag as the box's starting state.
 */
package net.fentalio.vsfa.v003v.component;

/**
 * One use type offered in VehicleOrderUseTypePopupWindow.
 */
public class UseTypeEntity
{
    private boolean mChecked;
    private String mUseType;
    private String mUseTypeKey;

    public boolean isChecked()
    {
        return mChecked;
    }

    public void setChecked(boolean checked)
    {
        mChecked = checked;
    }

    public String getUseType()
    {
        return mUseType;
    }

    public void setUseType(String useType)
    {
        mUseType = useType;
    }

    public String getUseTypeKey()
    {
        return mUseTypeKey;
    }

    public void setUseTypeKey(String useTypeKey)
    {
        mUseTypeKey = useTypeKey;
    }
}
