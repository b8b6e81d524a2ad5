/*
 * Lets the user type a count or a price in a dialog and checks it against a range. The setters
 * chain, and showAsDropDown builds the dialog from whatever has been set. On OK the text is parsed
 * as a BigDecimal; an out-of-range value gives a toast with the range, otherwise the listener gets
 * the value as text. Count mode hands on a whole number, while price mode keeps the decimal text.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import java.math.BigDecimal;

import net.fentalio.framework.utils.MessageUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.framework.utils.Utils;

/**
 * A keypad for a count (input type 0, whole numbers) or a price (1, decimals) within a range; an
 * accepted number goes to the listener.
 */
public class CountPriceKeyboard
{
    public interface OnInputCompletedListener
    {
        void onInputCompleted(String inputNumber);
    }

    private final Context mContext;
    /**
     * 1 means price (decimals allowed); any other value means count.
     */
    private int mInputType;
    private String mInputNumber;
    /**
     * Starts at 0, so negative values are rejected unless a lower minimum is set.
     */
    private double mMinNumber;
    private double mMaxNumber = Double.MAX_VALUE;
    private OnInputCompletedListener mListener;

    public CountPriceKeyboard(Context context)
    {
        mContext = context;
    }

    public CountPriceKeyboard setInputType(int inputType)
    {
        mInputType = inputType;
        return this;
    }

    public CountPriceKeyboard setInputNumber(String inputNumber)
    {
        mInputNumber = inputNumber;
        return this;
    }

    public CountPriceKeyboard setMinNumber(double minNumber)
    {
        mMinNumber = minNumber;
        return this;
    }

    public CountPriceKeyboard setMaxNumber(double maxNumber)
    {
        mMaxNumber = maxNumber;
        return this;
    }

    /**
     * Must be set before OK is pressed, since the OK handler calls the listener without a null
     * check.
     */
    public CountPriceKeyboard setInputCompletedListener(OnInputCompletedListener listener)
    {
        mListener = listener;
        return this;
    }

    public void showAsDropDown(View anchor)
    {
        EditText lEdit = new EditText(mContext);
        // Only price mode adds the decimal flag, so the count keypad allows no decimal point.
        lEdit.setInputType(InputType.TYPE_CLASS_NUMBER | (mInputType == 1 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        lEdit.setText(mInputNumber);
        // The old value is selected so typing replaces it.
        lEdit.selectAll();
        MessageUtils.showDialogSafely(new AlertDialog.Builder(mContext).setView(lEdit)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    BigDecimal lNumber = Utils.obj2BigDecimal(lEdit.getText());
                    // An AlertDialog button closes the dialog after its handler, so an
                    // out-of-range value closes the dialog, shows the toast and never reaches the
                    // listener. Example: range 0 ~ 100 and input 120 shows "0.0 ~ 100.0".
                    if (lNumber.doubleValue() < mMinNumber || lNumber.doubleValue() > mMaxNumber) {
                        ToastEx.makeTextAndShowShort(mMinNumber + " ~ " + mMaxNumber);
                        return;
                    }
                    // Price keeps the typed digits, so "12.50" stays "12.50"; count mode truncates
                    // with intValue, so 7 becomes "7".
                    mListener.onInputCompleted(mInputType == 1 ? lNumber.toPlainString() : String.valueOf(lNumber.intValue()));
                }));
    }
}
