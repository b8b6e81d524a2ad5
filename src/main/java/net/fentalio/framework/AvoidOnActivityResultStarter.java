package net.fentalio.framework;

import android.content.Context;

/**
 * A screen (activity or fragment) that code outside it can start things from.
 */
public interface AvoidOnActivityResultStarter
{
    Context getContext();
}
