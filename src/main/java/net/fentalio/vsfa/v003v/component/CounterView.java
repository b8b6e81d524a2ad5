/*
 * A horizontal count control: a minus button, a number and a plus button. Both buttons go through
 * setCount, which clamps the count to at least 0 and calls the listener only when the count really
 * changes. setCountNoNotify lets code set the value without triggering the listener.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A count with a minus and a plus button; it does not go below 0.
 */
public class CounterView extends LinearLayout
{
    public interface OnCountChangeListener
    {
        void onCountChange(int oldCount, int newCount);
    }

    private final TextView mTxvCount;
    private int mCount;
    private OnCountChangeListener mListener;

    public CounterView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        Button lMinus = new Button(context);
        lMinus.setText("-");
        // At 0, minus asks for -1, which is clamped back to 0, so nothing changes and the listener
        // is not called.
        lMinus.setOnClickListener(v -> setCount(mCount - 1));
        mTxvCount = new TextView(context);
        mTxvCount.setGravity(Gravity.CENTER);
        mTxvCount.setInputType(InputType.TYPE_CLASS_NUMBER);
        mTxvCount.setMinEms(2);
        Button lPlus = new Button(context);
        lPlus.setText("+");
        lPlus.setOnClickListener(v -> setCount(mCount + 1));
        addView(lMinus);
        addView(mTxvCount);
        addView(lPlus);
        // Starts at 0 without a listener call; no listener is set yet anyway.
        setCountNoNotify(0);
    }

    public void setOnCountChangeListener(OnCountChangeListener listener)
    {
        mListener = listener;
    }

    /**
     * Shows the count without telling the listener.
     */
    public void setCountNoNotify(int count)
    {
        // Clamping happens here, so a negative count set from code also shows as 0.
        mCount = Math.max(0, count);
        mTxvCount.setText(String.valueOf(mCount));
    }

    private void setCount(int count)
    {
        int lOld = mCount;
        setCountNoNotify(count);
        // Compared after clamping, so a click that leaves the count unchanged sends nothing.
        if (lOld != mCount && mListener != null) {
            mListener.onCountChange(lOld, mCount);
        }
    }
}
