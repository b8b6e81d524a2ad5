/*
 * Extends EditText with two input limits and a record of added watchers. addTextChangedListener
 * records each watcher before passing it on, and clearAllTextChangedListener walks that record to
 * remove them all. Both limits are InputFilters: setMaxLength replaces the whole filter array,
 * while setDecimalPlaces keeps the other filters, so call setMaxLength first when using both.
 */
package net.fentalio.framework.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * An EditText that remembers its text watchers so they can all be removed at once.
 */
public class EditTextEx extends EditText
{
    /**
     * Created on the first add rather than in a field initializer, which would run after the super
     * constructor and replace any list filled during it.
     */
    private List<TextWatcher> mWatchers;

    public EditTextEx(Context context)
    {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public EditTextEx(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher)
    {
        if (mWatchers == null) {
            mWatchers = new ArrayList<>();
        }
        mWatchers.add(watcher);
        super.addTextChangedListener(watcher);
    }

    public void setMaxLength(int maxLength)
    {
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Refuses input with more decimal places than given (0: none). Kept with the other filters.
     */
    public void setDecimalPlaces(int decimalPlaces)
    {
        // Any earlier DecimalPlacesFilter is dropped, so calling this twice leaves one limit: the
        // newest.
        List<InputFilter> lFilters = new ArrayList<>();
        for (InputFilter lFilter : getFilters()) {
            if (!(lFilter instanceof DecimalPlacesFilter)) {
                lFilters.add(lFilter);
            }
        }
        lFilters.add(new DecimalPlacesFilter(decimalPlaces));
        setFilters(lFilters.toArray(new InputFilter[0]));
    }

    private static class DecimalPlacesFilter implements InputFilter
    {
        private final int mDecimalPlaces;

        DecimalPlacesFilter(int decimalPlaces)
        {
            mDecimalPlaces = decimalPlaces;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Builds the text as it would read after the edit by putting the new chars in place of
            // the replaced range.
            String lNew = new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()).toString();
            int lDot = lNew.indexOf('.');
            // null accepts the edit and "" rejects it. With 2 places, "1.2" plus "3" gives "1.23",
            // with 2 digits after the dot, and is kept, while "1.234" is refused. With 0 places
            // any dot is refused.
            return lDot < 0 || mDecimalPlaces > 0 && lNew.length() - lDot - 1 <= mDecimalPlaces ? null : "";
        }
    }

    public void clearAllTextChangedListener()
    {
        if (mWatchers != null) {
            for (TextWatcher lWatcher : mWatchers) {
                // removeTextChangedListener is not overridden, so the loop leaves mWatchers
                // unchanged while iterating over it; the record is cleared afterwards.
                removeTextChangedListener(lWatcher);
            }
            mWatchers.clear();
        }
    }
}
