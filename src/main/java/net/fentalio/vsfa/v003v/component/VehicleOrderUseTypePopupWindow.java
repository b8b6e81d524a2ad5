/*
 * Builds and shows a dialog with one check box per use type directly from the constructor. It then
 * forwards each check change to a listener that is set afterwards.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.List;

import net.fentalio.framework.utils.MessageUtils;

/**
 * Shows the use types as check boxes (each box's tag is its key) as soon as it is made; checking
 * or unchecking one tells the listener.
 */
public class VehicleOrderUseTypePopupWindow
{
    private CompoundButton.OnCheckedChangeListener mListener;

    public VehicleOrderUseTypePopupWindow(View anchor, Activity activity, List<UseTypeEntity> useTypeList)
    {
        LinearLayout lLayout = new LinearLayout(activity);
        lLayout.setOrientation(LinearLayout.VERTICAL);
        for (UseTypeEntity lUseType : useTypeList) {
            CheckBox lBox = new CheckBox(activity);
            lBox.setText(lUseType.getUseType());
            lBox.setTag(lUseType.getUseTypeKey());
            // The starting state is set before the change listener is attached, so the initial
            // values don't fire it.
            lBox.setChecked(lUseType.isChecked());
            lBox.setOnCheckedChangeListener((button, isChecked) -> {
                // mListener is read at click time, so a listener set through
                // setUseTypeChangeListener after construction still gets every change. The
                // UseTypeEntity flags are not updated here.
                if (mListener != null) {
                    mListener.onCheckedChanged(button, isChecked);
                }
            });
            lLayout.addView(lBox);
        }
        MessageUtils.showDialogSafely(new AlertDialog.Builder(activity).setView(lLayout));
    }

    /**
     * Returns this so the call can be chained right onto the constructor.
     */
    public VehicleOrderUseTypePopupWindow setUseTypeChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        mListener = listener;
        return this;
    }
}
