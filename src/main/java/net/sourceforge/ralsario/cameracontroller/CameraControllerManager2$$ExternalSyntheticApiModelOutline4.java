/*
 * Declares an empty final class with no fields or methods.
 */
package net.sourceforge.ralsario.cameracontroller;

public final /* synthetic */ class CameraControllerManager2$$ExternalSyntheticApiModelOutline4 {
}
