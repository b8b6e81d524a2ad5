package net.fentalio.framework.widget;

import android.content.Context;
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
    private List<TextWatcher> mWatchers;

    public EditTextEx(Context context, AttributeSet attrs)
    {
        super(context, attrs);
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
