/*
 * Declares the three hooks a screen model implements around a Bundle: save, initial load and
 * restore.
 */
package net.fentalio.vsfa;

import android.os.Bundle;

/**
 * A screen's data, loaded off the main thread and kept across a recreate.
 */
public interface IBaseModel
{
    void onSaveInstanceState(Bundle outState);

    void initModelAsync(Bundle state) throws Exception;

    void onRestoreInstanceStateAsync(Bundle savedInstanceState);
}
