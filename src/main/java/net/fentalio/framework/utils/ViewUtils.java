/*
 * Finds a view's neighbour by its position within the parent.
 */
package net.fentalio.framework.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils
{
    /**
     * The view offset places away from this one in its parent (-1 the one before it).
     */
    public static View getSiblingView(View view, int offset)
    {
        ViewGroup lParent = (ViewGroup) view.getParent();
        // The parent is cast, so the view must sit directly in a ViewGroup; an index outside the
        // children makes getChildAt return null.
        return lParent.getChildAt(lParent.indexOfChild(view) + offset);
    }
}
