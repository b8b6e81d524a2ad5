/*
 * Receives the started activity's resultCode and result Intent, with no request code to tell
 * starts apart.
 */
package net.fentalio.framework;

import android.content.Intent;

/**
 * Receives the result of one activity started through an AvoidOnActivityResultStarter.
 */
public interface AvoidOnActivityResultListener
{
    void onActivityResult(int resultCode, Intent data);
}
