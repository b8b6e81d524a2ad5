/*
 * A plain Dialog subclass whose one constructor only passes the context on.
 */
package net.fentalio.framework;

import android.app.Dialog;
import android.content.Context;

/**
 * The base of the app's dialogs.
 */
public class BaseDialog extends Dialog
{
    public BaseDialog(Context context)
    {
        super(context);
    }
}
