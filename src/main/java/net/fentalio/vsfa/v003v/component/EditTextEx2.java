/*
 * A subclass of EditTextEx that only provides the four usual view constructors, each passing its
 * arguments on to the superclass. It adds no fields or methods of its own.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.util.AttributeSet;

import net.fentalio.framework.widget.EditTextEx;

/**
 * An EditText that remembers its text watchers so they can all be removed at once.
 */
public class EditTextEx2 extends EditTextEx
{
    /**
     * Each constructor hands its arguments to the matching EditTextEx constructor unchanged.
     */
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
}
