package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * An EditText that remembers its text watchers so they can all be removed at once.
 */
public class EditTextEx2 extends EditText
{
    private List<TextWatcher> mWatchers;

    public EditTextEx2(Context context)
    {
        super(context);
    }

    public EditTextEx2(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EditTextEx2(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public EditTextEx2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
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

    public void clearAllTextChangedListener()
    {
        if (mWatchers != null) {
            for (TextWatcher lWatcher : mWatchers) {
                removeTextChangedListener(lWatcher);
            }
            mWatchers.clear();
        }
    }
}
