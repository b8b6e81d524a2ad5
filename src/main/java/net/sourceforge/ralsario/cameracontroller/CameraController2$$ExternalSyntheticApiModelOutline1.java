/*
 * Static helper whose m method returns the message of the CameraAccessException it is given.
 */
package net.sourceforge.ralsario.cameracontroller;

import android.hardware.camera2.CameraAccessException;

public final /* synthetic */ class CameraController2$$ExternalSyntheticApiModelOutline1 {
    public static /* synthetic */ String m(CameraAccessException cameraAccessException) {
        return cameraAccessException.getMessage();
    }
}
