/*
 * Static helper whose m method prints the stack trace of the CameraAccessException it is given.
 */
package net.sourceforge.ralsario.cameracontroller;

import android.hardware.camera2.CameraAccessException;

public final /* synthetic */ class CameraController2$$ExternalSyntheticApiModelOutline2 {
    public static /* synthetic */ void m(CameraAccessException cameraAccessException) {
        cameraAccessException.printStackTrace();
    }
}
