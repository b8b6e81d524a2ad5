/*
 * Tests PhotoPanelActivity on its own. A blank caller opens it through openPhotoPanel, the test
 * builds the panel from the intent the caller started, and CameraPlayer answers each camera it
 * starts. With StartMode 1 the panel starts a camera as soon as it is set up, so every test deals
 * with that camera start first. Cases cover resized and watermarked results, cancelled and empty
 * camera results, a missing card or camera, choosing among cameras, a remembered camera that is
 * gone, and recreation while the camera runs.
 */
package net.fentalio.vsfa.v004v.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import net.fentalio.framework.utils.CameraUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * The photo panel on its own, opened as CloseCustomerActivity opens it, with the tests playing the
 * system camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPanelActivityTest {
    /**
     * JUnit makes a new instance for each test, so each test has a fresh caller and its own queue
     * of started activities.
     */
    private final Activity mCaller = Robolectric.buildActivity(Activity.class).setup().get();

    private PhotoPanelArgs newArgs(int maxTakeCount) {
        PhotoPanelArgs lArgs = new PhotoPanelArgs();
        // 320 caps the picture's longer side, so a 640x480 camera picture comes back as 320x240.
        lArgs.MaxPhotoSize = 320;
        lArgs.PhotoQuantity = 90;
        lArgs.MaxPhotoTakeCount = maxTakeCount;
        // Starts the camera as soon as the panel opens, before any tap.
        lArgs.StartMode = 1;
        // Photos are written to the folder that holds the user's photo save path.
        lArgs.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        return lArgs;
    }

    @Test
    public void twoPhotosComeBackResizedWithTheWatermarkLines() throws Exception {
        CameraPlayer.installCamera("com.android.camera", true);
        PhotoPanelArgs lArgs = newArgs(2);
        lArgs.addWaterMark("03", "客户甲");
        lArgs.addWaterMark("04", "C001");
        // The panel answers through its own result, which the test reads from the panel's shadow.
        PhotoPanelActivity.openPhotoPanel(mCaller, 101, lArgs);
        // Two white photos; the second is taken from the panel's add cell.
        PhotoPanelActivity lPanel = CameraPlayer.takePhotosInPanel(mCaller, Color.WHITE, Color.WHITE);

        assertEquals(Activity.RESULT_OK, shadowOf(lPanel).getResultCode());
        List<PhotoPanelEntity> lPhotos = PhotoPanelActivity.getPhotoPanelArgs(shadowOf(lPanel).getResultIntent()).PhotoList;
        assertEquals(2, lPhotos.size());
        for (PhotoPanelEntity lPhoto : lPhotos) {
            assertTrue(lPhoto.getOriginalPath().startsWith(lArgs.PhotoSdCardDir));
            // Save paths are relative and start with Photo/, unlike the absolute original paths.
            assertTrue(lPhoto.getOriginalPath4save().startsWith("Photo/"));
            Bitmap lSaved = ImageUtils.getBitmap(lPhoto.getOriginalPath());
            assertEquals(320, lSaved.getWidth());
            // 640x480 halved to fit the 320 maximum gives 320x240, with the aspect kept.
            assertEquals(240, lSaved.getHeight());
            // white picture, dark band with the lines at the bottom
            assertTrue(Color.red(lSaved.getPixel(300, 10)) > 240);
            // The watermark band is drawn along the bottom, so a pixel five rows from the bottom
            // is darker while the top stays white.
            assertTrue(Color.red(lSaved.getPixel(300, 235)) < 160);
        }
        // Each photo is a separate entity, not the same one returned twice.
        assertNotEquals(lPhotos.get(0), lPhotos.get(1));
    }

    @Test
    public void cancellingTheCameraReturnsNoPhotos() throws Exception {
        CameraPlayer.installCamera("com.android.camera", true);
        PhotoPanelActivity.openPhotoPanel(mCaller, 101, newArgs(3));
        PhotoPanelActivity lPanel = Robolectric.buildActivity(PhotoPanelActivity.class, shadowOf(mCaller).getNextStartedActivity()).setup().get();
        // Cancelling the first camera, before any photo exists, closes the panel.
        CameraPlayer.play(lPanel, null);
        assertTrue(lPanel.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lPanel).getResultCode());
        // The cancelled result still carries args, but their PhotoList is null rather than empty.
        assertTrue(PhotoPanelActivity.getPhotoPanelArgs(shadowOf(lPanel).getResultIntent()).PhotoList == null);
    }

    @Test
    public void aCameraThatBringsNoPictureAddsNoPhoto() throws Exception {
        CameraPlayer.installCamera("com.android.camera", true);
        PhotoPanelActivity.openPhotoPanel(mCaller, 101, newArgs(3));
        PhotoPanelActivity lPanel = Robolectric.buildActivity(PhotoPanelActivity.class, shadowOf(mCaller).getNextStartedActivity()).setup().get();
        // RESULT_OK without the camera writing the output file counts as no picture.
        shadowOf(lPanel).receiveResult(shadowOf(lPanel).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals("相机没有返回照片", ShadowToast.getTextOfLatestToast());
        assertFalse(lPanel.isFinishing());
        // The grid keeps only its add cell, and the panel stays open so the user can try again.
        assertEquals(1, ((GridView) lPanel.findViewById(R.id.gridView1)).getCount());
    }

    @Test
    public void withoutACardOrASystemCameraNoCameraStarts() {
        // With the card removed, the panel toasts and starts no camera.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        PhotoPanelActivity.openPhotoPanel(mCaller, 101, newArgs(1));
        PhotoPanelActivity lPanel = Robolectric.buildActivity(PhotoPanelActivity.class, shadowOf(mCaller).getNextStartedActivity()).setup().get();
        assertEquals("存储卡不可用,无法拍照", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lPanel).getNextStartedActivity());

        // installCamera mounts the card again, so this half fails only for lack of a system
        // camera.
        CameraPlayer.installCamera("com.example.camera", false);
        PhotoPanelActivity.openPhotoPanel(mCaller, 101, newArgs(1));
        lPanel = Robolectric.buildActivity(PhotoPanelActivity.class, shadowOf(mCaller).getNextStartedActivity()).setup().get();
        assertEquals("找不到相机应用", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(lPanel).getNextStartedActivity());
    }

    @Test
    public void twoSystemCamerasAreOfferedAndOneChosenAlwaysStartsDirectlyNextTime() throws Exception {
        CameraPlayer.installCamera("com.android.camera", true);
        CameraPlayer.installCamera("com.example.camera", true);
        PhotoPanelActivity.openPhotoPanel(mCaller, 101, newArgs(2));
        PhotoPanelActivity lPanel = Robolectric.buildActivity(PhotoPanelActivity.class, shadowOf(mCaller).getNextStartedActivity()).setup().get();
        // Two system cameras raise a chooser before any camera starts; its OK button stays
        // disabled until an item is picked.
        AlertDialog lChooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("请选择系统相机", shadowOf(lChooser).getTitle().toString());
        assertFalse(lChooser.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Item 1 is the second camera registered, com.example.camera.
        lChooser.getListView().performItemClick(null, 1, 1);
        lChooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("com.example.camera", CameraPlayer.play(lPanel, Color.WHITE).getComponent().getPackageName());

        GridView lGrid = lPanel.findViewById(R.id.gridView1);
        // After one photo, position 1 is the add cell. The chosen camera starts with no chooser,
        // as the latest dialog is still the first one.
        lGrid.performItemClick(null, 1, 1);
        assertEquals("com.example.camera", CameraPlayer.play(lPanel, Color.WHITE).getComponent().getPackageName());
        assertSame(lChooser, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aSavedCameraThatIsGoneIsForgottenAndTheSystemCameraStarts() throws Exception {
        CameraPlayer.installCamera("com.android.camera", true);
        ActivityInfo lCamera = new ActivityInfo();
        lCamera.packageName = "com.android.camera";
        lCamera.name = "com.android.camera.Camera";
        lCamera.applicationInfo = new ApplicationInfo();
        lCamera.applicationInfo.packageName = lCamera.packageName;
        lCamera.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // The system camera is also registered as an activity with a capture filter, so it can
        // still be started once activity checking is on below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(lCamera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(new ComponentName(lCamera.packageName, lCamera.name), new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        // With checking on, starting an activity that does not resolve fails, so the saved camera
        // cannot start.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        CameraUtils.CameraState lSaved = new CameraUtils.CameraState();
        // The selection is read back below through a new CameraState, so it is kept outside any
        // one instance.
        lSaved.setSelectedPackageName("com.removed.camera");
        lSaved.setSelectedActivityName("com.removed.camera.Camera");
        PhotoPanelActivity.openPhotoPanel(mCaller, 101, newArgs(1));
        PhotoPanelActivity lPanel = Robolectric.buildActivity(PhotoPanelActivity.class, shadowOf(mCaller).getNextStartedActivity()).setup().get();
        assertEquals("com.android.camera", CameraPlayer.play(lPanel, Color.WHITE).getComponent().getPackageName());
        // The panel cleared the saved selection that could not start.
        assertNull(new CameraUtils.CameraState().getSelectedActivityName());
    }

    @Test
    public void aPanelRecreatedWhileTheCameraRunsKeepsItsPhotos() throws Exception {
        CameraPlayer.installCamera("com.android.camera", true);
        PhotoPanelActivity.openPhotoPanel(mCaller, 101, newArgs(2));
        ActivityController<PhotoPanelActivity> lController = Robolectric.buildActivity(PhotoPanelActivity.class, shadowOf(mCaller).getNextStartedActivity()).setup();
        // One photo is taken, then the add cell starts the second camera before recreate.
        CameraPlayer.play(lController.get(), Color.WHITE);
        ((GridView) lController.get().findViewById(R.id.gridView1)).performItemClick(null, 1, 1);
        // Destroys and rebuilds the panel while the second camera is pending; the camera's result
        // goes to the new instance.
        lController.recreate();
        CameraPlayer.play(lController.get(), Color.WHITE);
        // With the maximum of 2 reached, the panel starts no further camera.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(lController.get()).peekNextStartedActivityForResult().intent.getAction());
        lController.get().findViewById(R.id.btnRight).performClick();
        // Both photos come back, so the one taken before recreation was kept.
        assertEquals(2, PhotoPanelActivity.getPhotoPanelArgs(shadowOf(lController.get()).getResultIntent()).PhotoList.size());
    }
}
