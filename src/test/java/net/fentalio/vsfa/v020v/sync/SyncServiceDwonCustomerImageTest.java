/*
 * Checks that SyncServiceDwonCustomerImage fetches an image path from a StandInServer into the
 * folder that VSfaConfig.getImageSDFile resolves and broadcasts the path when the image arrives.
 * It also checks that the photo grid and the big-picture screen redraw when that broadcast comes.
 * Each test starts a server over a temporary store, points the last login's ApiUrl at it and
 * registers a receiver that records every arrived url; teardown undoes both. putOnServer writes a
 * one-colour JPEG into the store, and runStartedService plays the system's start of the service
 * and idles the main looper until the service stops itself. The last tests cover a missing file, a
 * blank url and how urls and local paths map to local files.
 */
package net.fentalio.vsfa.v020v.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.LoginEntity;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewFragment;
import net.fentalio.vsfa.v003v.component.PhotoTakerGridViewHostActivity;
import net.fentalio.vsfa.v004v.camera.CameraPlayer;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import server.StandInServer;

/**
 * Images downloaded from the stand-in server into the image folder, and the screens that show
 * them when they arrive.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncServiceDwonCustomerImageTest {
    /**
     * The server's file store, a temporary folder that JUnit removes after each test.
     */
    @Rule
    public TemporaryFolder mStore = new TemporaryFolder();
    private StandInServer mServer;
    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * Urls in arrival order; the grid test compares the whole list, so one download must produce
     * exactly one broadcast.
     */
    private final List<String> mArrived = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Data comes from the stubs/server/data.json fixture; the temporary folder is the store
        // that putOnServer writes into.
        mServer = StandInServer.start(0, new File("stubs/server/data.json"), mStore.getRoot());
        LoginEntity lLogin = new LoginEntity();
        // The last login's ApiUrl is set to this run's server base plus "/api".
        lLogin.setValue("ApiUrl", mServer.getBaseUrl() + "/api");
        VSfaConfig.setLastLoginEntity(lLogin);
        // The test instance is the key, so unregisterReceiver(this) in stopServer removes the same
        // receiver.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mArrived.add(intent.getStringExtra("url"));
            }
        });
    }

    @After
    public void stopServer() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        mServer.stop();
    }

    private void putOnServer(String path, int color) throws Exception {
        // Files under the store's "images/" folder are what the server serves for that path, the
        // same layout the full-sync test finds uploads in.
        File lFile = new File(mStore.getRoot(), "images/" + path);
        lFile.getParentFile().mkdirs();
        CameraPlayer.writeJpeg(new FileOutputStream(lFile), color);
    }

    /**
     * Runs the download service as Android would for the last start, until it stops itself.
     */
    private void runStartedService() throws Exception {
        // Takes the recorded start; in the big-picture test that start comes from
        // ShowBigPicActivity, not from the test.
        Intent lStart = shadowOf(mContext).getNextStartedService();
        ServiceController<SyncServiceDwonCustomerImage> lService = Robolectric.buildService(SyncServiceDwonCustomerImage.class, lStart).create().startCommand(0, 1);
        // Up to 100 rounds of 50 ms, about five seconds, giving the download time while letting
        // work posted to the main looper run.
        for (int i = 0; i < 100 && !shadowOf(lService.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Fails when the service did not stop itself within those rounds.
        assertTrue(shadowOf(lService.get()).isStoppedBySelf());
        // One more idle delivers whatever was posted as the service stopped, such as the arrival
        // broadcast.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theGridShowsAPhotoWhenItsDownloadArrives() throws Exception {
        // The path holds a space and non-ASCII characters, which must survive the trip to the
        // server and back into a local path.
        putOnServer("Photo/20260101/客户 1.jpg", Color.GREEN);
        PhotoTakerGridViewHostActivity lHost = Robolectric.buildActivity(PhotoTakerGridViewHostActivity.class).setup().get();
        PhotoTakerGridViewFragment lFragment = lHost.getFragment();
        String lLocal = VSfaConfig.getImageSDFile("Photo/20260101/客户 1.jpg").getAbsolutePath();
        lFragment.setTakedPhotoList(Arrays.asList(new PhotoPanelEntity(lLocal)));
        ShadowLooper.idleMainLooper();
        GridView lGrid = lHost.findViewById(R.id.gridView1);
        // The cell has no drawable yet, because the file is not on the device.
        assertNull(((ImageView) lGrid.getChildAt(0).findViewById(R.id.imageView)).getDrawable());

        SyncServiceDwonCustomerImage.startDownloadImage(lHost, "Photo/20260101/客户 1.jpg");
        runStartedService();
        // The broadcast carries the server-relative path exactly as it was requested, and that
        // path maps to the very file the grid was given.
        assertEquals(Arrays.asList("Photo/20260101/客户 1.jpg"), mArrived);
        assertEquals(lLocal, SyncServiceDwonCustomerImage.getImageDownloadedLocalAbsolutePathFromUrl("Photo/20260101/客户 1.jpg"));
        ShadowLooper.idleMainLooper();
        // After the broadcast is handled, the same cell shows a drawable, so the fragment reloaded
        // it.
        assertNotNull(((ImageView) lGrid.getChildAt(0).findViewById(R.id.imageView)).getDrawable());
    }

    @Test
    public void theBigPictureOfAServerPathIsDownloadedAndShown() throws Exception {
        putOnServer("Head/h1.jpg", Color.BLUE);
        android.app.Activity lCaller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // showImage gets only the server path; the big-picture screen starts the download itself,
        // which is why runStartedService follows with no startDownloadImage call.
        ShowBigPicActivity.showImage(lCaller, "Head/h1.jpg");
        Intent lShow = shadowOf(lCaller).getNextStartedActivity();
        ShowBigPicActivity lBigPic = Robolectric.buildActivity(ShowBigPicActivity.class, lShow).setup().get();
        // The page's image view is tagged with its path.
        ImageView lImage = ((ViewPager) lBigPic.findViewById(R.id.viewPager)).findViewWithTag("Head/h1.jpg");
        assertNull(lImage.getDrawable());

        runStartedService();
        // Pixel (5,5) is checked as mostly blue, with loose thresholds to allow for JPEG loss.
        int lPixel = ((BitmapDrawable) lImage.getDrawable()).getBitmap().getPixel(5, 5);
        assertTrue(Color.blue(lPixel) > 200 && Color.green(lPixel) < 60);
    }

    @Test
    public void aMissingImageOrBlankUrlBringsNothing() throws Exception {
        // A path the server lacks still runs the service until it stops, but produces no broadcast
        // and no local file.
        SyncServiceDwonCustomerImage.startDownloadImage(mContext, "Photo/none.jpg");
        runStartedService();
        assertTrue(mArrived.isEmpty());
        assertFalse(new File(SyncServiceDwonCustomerImage.getImageDownloadedLocalAbsolutePathFromUrl("Photo/none.jpg")).exists());

        // A blank url starts no service at all, and an empty url maps to null.
        SyncServiceDwonCustomerImage.startDownloadImage(mContext, " ");
        assertNull(shadowOf(mContext).getNextStartedService());
        assertNull(SyncServiceDwonCustomerImage.getImageDownloadedLocalAbsolutePathFromUrl(""));
    }

    @Test
    public void aFullUrlOrALocalPathMapsIntoTheImageFolder() {
        // Three forms reach one local file: a full url with any host and port, a path already
        // inside the image folder (returned as is), and a server path with a leading slash.
        String lLocal = VSfaConfig.getImageSDFile("Photo/x.jpg").getAbsolutePath();
        assertEquals(lLocal, SyncServiceDwonCustomerImage.getImageDownloadedLocalAbsolutePathFromUrl("http://127.0.0.1:9/Photo/x.jpg"));
        assertEquals(lLocal, SyncServiceDwonCustomerImage.getImageDownloadedLocalAbsolutePathFromUrl(lLocal));
        assertEquals(lLocal, SyncServiceDwonCustomerImage.getImageDownloadedLocalAbsolutePathFromUrl("/Photo/x.jpg"));
    }
}
