/*
 * Pairs a Context with a start method that takes a listener instead of a request code, so results
 * don't pass through the screen's own onActivityResult.
 */
package net.fentalio.framework;

import android.content.Context;
import android.content.Intent;

/**
 * A screen (activity or fragment) that code outside it can start things from; a started
 * activity's result goes to the listener instead of to onActivityResult.
 */
public interface AvoidOnActivityResultStarter
{
    Context getContext();

    void startActivityForResult(Intent intent, AvoidOnActivityResultListener listener);
}
