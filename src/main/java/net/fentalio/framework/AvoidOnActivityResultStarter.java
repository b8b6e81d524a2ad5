package net.fentalio.framework;

import android.content.Intent;

/**
 * Starts an activity and hands its result to the listener instead of to onActivityResult.
 */
public interface AvoidOnActivityResultStarter
{
    void startActivityForResult(Intent intent, AvoidOnActivityResultListener listener);
}
