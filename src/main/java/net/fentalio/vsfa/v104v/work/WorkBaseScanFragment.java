/*
 * Adds one hook to the work step base: each scanned code reaches the subclass as a non-null
 * string, and the subclass decides what it means.
 */
package net.fentalio.vsfa.v104v.work;

import androidx.annotation.NonNull;

/**
 * A work step that takes scanned codes: the host hands each code of the scanner to the selected
 * step.
 */
public abstract class WorkBaseScanFragment<M> extends WorkBaseFragment<M>
{
    public abstract void onBarCodeScanned(@NonNull String barCode);
}
