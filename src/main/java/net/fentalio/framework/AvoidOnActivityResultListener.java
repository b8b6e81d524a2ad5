package net.fentalio.framework;

import android.content.Intent;

/**
 * Receives the result of one screen started through BaseActivity.startActivityForResult(Intent,
 * AvoidOnActivityResultListener), so the caller needs no request code of its own.
 */
public interface AvoidOnActivityResultListener
{
    void onActivityResult(int resultCode, Intent data);
}
