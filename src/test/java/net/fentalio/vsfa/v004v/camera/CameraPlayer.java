/*
 * Makes the Robolectric device look like one with a mounted card and camera apps, and answers the
 * camera and photo panel activities that the code under test starts. Robolectric neither runs
 * started activities nor delivers their results. Each helper therefore takes the next started
 * intent from the activity's shadow, does the camera's or panel's work by hand, and returns the
 * result with receiveResult. installCamera must come before a panel opens; takePhotosInPanel or
 * play then answers each camera the panel starts.
 */
package net.fentalio.vsfa.v004v.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.Map;

import net.fentalio.vsfa.R;

/**
 * The tests' camera: a device with a mounted card and camera apps, which the tests play.
 */
public class CameraPlayer {
    public static void installCamera(String packageName, boolean system) {
        // FileProvider keeps each authority's folders for the process; every test has new ones.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The panel will not start a camera without a mounted card; tests that want another card
        // state set it themselves.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ResolveInfo lInfo = new ResolveInfo();
        lInfo.activityInfo = new ActivityInfo();
        lInfo.activityInfo.packageName = packageName;
        lInfo.activityInfo.name = packageName + ".Camera";
        lInfo.activityInfo.nonLocalizedLabel = packageName;
        lInfo.activityInfo.applicationInfo = new ApplicationInfo();
        lInfo.activityInfo.applicationInfo.packageName = packageName;
        // The system flag decides whether the panel will use this camera at all.
        lInfo.activityInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        lInfo.isDefault = true;
        // Each call adds one more resolve entry for the capture action, so two calls give two
        // cameras to choose from.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), lInfo);
    }

    /**
     * Answers the camera the activity started last: a 640x480 picture of one colour written to
     * EXTRA_OUTPUT, then RESULT_OK; or RESULT_CANCELED when color is null.
     */
    public static Intent play(Activity activity, Integer color) throws Exception {
        // Taking the intent removes it from the queue, so each call answers the next camera
        // started.
        ShadowActivity.IntentForResult lStarted = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, lStarted.intent.getAction());
        if (color != null) {
            Uri lOutput = lStarted.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera writes to the URI the panel supplied, which needs the write grant flag.
            assertTrue((lStarted.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
            writeJpeg(activity.getContentResolver().openOutputStream(lOutput), color);
        }
        // The result carries no data intent, so the panel must read the picture from the
        // EXTRA_OUTPUT it supplied.
        shadowOf(activity).receiveResult(lStarted.intent, color != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // Lets the panel's result handling, and anything it posts, run before the caller
        // continues.
        ShadowLooper.idleMainLooper();
        return lStarted.intent;
    }

    /**
     * Writes a 640x480 JPEG of one colour and closes the stream.
     */
    public static void writeJpeg(OutputStream out, int color) throws Exception {
        Bitmap lPicture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        lPicture.eraseColor(color);
        // The stream is closed even if compress throws.
        try (OutputStream lOut = out) {
            lPicture.compress(Bitmap.CompressFormat.JPEG, 95, lOut);
        }
    }

    /**
     * Runs the photo panel that the caller started: takes one photo a colour (the first camera
     * starts with the panel, the others from its add cell), confirms, and hands the result back.
     */
    public static PhotoPanelActivity takePhotosInPanel(Activity caller, int... colors) throws Exception {
        ShadowActivity.IntentForResult lOpened = shadowOf(caller).getNextStartedActivityForResult();
        PhotoPanelActivity lPanel = Robolectric.buildActivity(PhotoPanelActivity.class, lOpened.intent).setup().get();
        for (int i = 0; i < colors.length; i++) {
            if (i > 0) {
                GridView lGrid = lPanel.findViewById(R.id.gridView1);
                        // Every photo after the first is started from the add cell, which is the
                        // last cell of the panel's grid.
                        lGrid.performItemClick(null, lGrid.getCount() - 1, 0);
                    }
            play(lPanel, colors[i]);
        }
        // btnRight confirms and sets the panel's result, which is then passed to the caller by
        // hand.
        lPanel.findViewById(R.id.btnRight).performClick();
        shadowOf(caller).receiveResult(lOpened.intent, shadowOf(lPanel).getResultCode(), shadowOf(lPanel).getResultIntent());
        ShadowLooper.idleMainLooper();
        return lPanel;
    }
}
