/*
 * Gathers text in one StringBuilder: append adds each part's string form with no separator and
 * returns the builder so calls chain, and toString gives everything so far.
 */
package net.fentalio.framework.exception;

import androidx.annotation.NonNull;

public class DebugInfoBuilder
{
    private final StringBuilder mSB = new StringBuilder();

    public DebugInfoBuilder append(Object... parts)
    {
        for (Object lPart : parts) {
            mSB.append(lPart);
        }
        return this;
    }

    @NonNull
    @Override
    public String toString()
    {
        return mSB.toString();
    }
}
