package net.fentalio.vsfa.v004v.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * The photo panel on its own, opened as CloseCustomerActivity opens it, with the tests playing the
 * system camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPanelActivityTest {
    private final Activity mCaller = Robolectric.buildActivity(Activity.class).setup().get();

    private PhotoPanelArgs newArgs(int maxTakeCount) {
        PhotoPanelArgs lArgs = new PhotoPanelArgs();
        lArgs.MaxPhotoSize = 320;
        lArgs.PhotoQuantity = 90;
        lArgs.MaxPhotoTakeCount = maxTakeCount;
        lArgs.StartMode = 1;
        lArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        return lArgs;
    }

    @Test
    public void twoPhotosComeBackResizedWithTheWatermarkLines() throws Exception {
        CameraPlayer.installSystemCamera("com.android.camera");
        PhotoPanelArgs lArgs = newArgs(2);
        lArgs.addWaterMark("03", "客户甲");
        lArgs.addWaterMark("04", "C001");
        PhotoPanelActivity.openPhotoPanel(mCaller, 101, lArgs);
        PhotoPanelActivity lPanel = CameraPlayer.takePhotosInPanel(mCaller, Color.WHITE, Color.WHITE);

        assertEquals(Activity.RESULT_OK, shadowOf(lPanel).getResultCode());
        List<PhotoPanelEntity> lPhotos = PhotoPanelActivity.getPhotoPanelArgs(shadowOf(lPanel).getResultIntent()).PhotoList;
        assertEquals(2, lPhotos.size());
        for (PhotoPanelEntity lPhoto : lPhotos) {
            assertTrue(lPhoto.getOriginalPath().startsWith(lArgs.PhotoSdCardDir));
            assertTrue(lPhoto.getOriginalPath4save().startsWith("Photo/"));
            Bitmap lSaved = ImageUtils.getBitmap(lPhoto.getOriginalPath());
            assertEquals(320, lSaved.getWidth());
            assertEquals(240, lSaved.getHeight());
            // white picture, dark band with the lines at the bottom
            assertTrue(Color.red(lSaved.getPixel(300, 10)) > 240);
            assertTrue(Color.red(lSaved.getPixel(300, 235)) < 160);
        }
        assertNotEquals(lPhotos.get(0), lPhotos.get(1));
    }

    @Test
    public void cancellingTheCameraReturnsNoPhotos() throws Exception {
        CameraPlayer.installSystemCamera("com.android.camera");
        PhotoPanelActivity.openPhotoPanel(mCaller, 101, newArgs(3));
        PhotoPanelActivity lPanel = Robolectric.buildActivity(PhotoPanelActivity.class, shadowOf(mCaller).getNextStartedActivity()).setup().get();
        CameraPlayer.play(lPanel, null);
        assertTrue(lPanel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lPanel).getResultCode());
        assertTrue(PhotoPanelActivity.getPhotoPanelArgs(shadowOf(lPanel).getResultIntent()).PhotoList == null);
    }
}
