/*
 * Hosts PhotoTakerGridViewFragment in PhotoTakerGridViewHostActivity and drives it through grid
 * taps, the tap menu and the photo panel, with CameraPlayer answering the camera. start builds the
 * host, hands the fragment its initial photos and a listener that records each change into
 * mEvents, then lets the main looper settle. The grid shows the photos followed by an add cell,
 * unless it is read-only or has reached the ImageMaxTakeCount lessee setting.
 */
package net.fentalio.vsfa.v003v.component;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.CameraPlayer;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

/**
 * PhotoTakerGridViewFragment in a plain FragmentActivity, taking photos through the photo panel
 * with the tests playing the system camera.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTakerGridViewFragmentTest {
    private PhotoTakerGridViewHostActivity mHost;
    /**
     * Each entry is "taked" or "deleted" followed by the size of the list the listener received,
     * so a test compares the whole sequence at once.
     */
    private final List<String> mEvents = new ArrayList<>();

    private PhotoTakerGridViewFragment start(boolean readOnly, PhotoPanelEntity... photos) {
        Intent lIntent = new Intent(RuntimeEnvironment.getApplication(), PhotoTakerGridViewHostActivity.class)
                .putExtra(PhotoTakerGridViewFragment.EXTRA_KEY_BOL_READ_ONLY_MODE, readOnly);
        // The read-only flag travels as an intent extra and becomes the fragment's arguments in
        // the host.
        mHost = Robolectric.buildActivity(PhotoTakerGridViewHostActivity.class, lIntent).setup().get();
        PhotoTakerGridViewFragment lFragment = mHost.getFragment();
        // The photos are set after the host is built, so settle lets the grid redraw with them.
        lFragment.setTakedPhotoList(Arrays.asList(photos));
        lFragment.setOnPhotoTakedListener(new PhotoTakerGridViewFragment.onPhotoChangedListener() {
            @Override
            public void onPhotoTaked(@NonNull List<PhotoPanelEntity> takedPhotoList) {
                mEvents.add("taked " + takedPhotoList.size());
            }

            @Override
            public void onPhotoDeleted(@NonNull List<PhotoPanelEntity> takedPhotoList) {
                mEvents.add("deleted " + takedPhotoList.size());
            }
        });
        settle();
        return lFragment;
    }

    static void settle() {
        // Moves the looper clock on by 100 ms and runs whatever became due, which covers work
        // posted with a short delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private GridView grid() {
        return mHost.findViewById(R.id.gridView1);
    }

    private void tap(int position) {
        // Passes no view and uses the position as the item id; positions count the add cell too.
        grid().performItemClick(null, position, position);
        settle();
    }

    static ImageView cellImage(GridView grid, int position) {
        // getChildAt counts visible children, which match adapter positions only while the grid is
        // not scrolled, as in these small grids.
        return grid.getChildAt(position).findViewById(R.id.imageView);
    }

    private static void setMaxTakeCount(int count) {
        // The same key is written as both TID and Key; the fragment reads the maximum when it
        // opens the panel.
        DBHelper.execSQLByArgs("INSERT INTO CM01_LesseeCM (TID, Key, Value) VALUES (?1, ?1, ?2)", "ImageMaxTakeCount", String.valueOf(count));
    }

    private static PhotoPanelEntity photo(String name, int color) throws Exception {
        // Files go under the Photo directory of the image folder; parent folders are created first
        // because the folder may not exist yet.
        File lFile = VSfaConfig.getImageSDFile("Photo/" + name);
        lFile.getParentFile().mkdirs();
        CameraPlayer.writeJpeg(new FileOutputStream(lFile), color);
        return new PhotoPanelEntity(lFile.getAbsolutePath());
    }

    /**
     * The menu a tap on a photo opened: its item texts, and a click on one of them.
     */
    private static List<String> menuItems() {
        // Works only right after a tap that raised the list dialog, since it reads the latest
        // dialog.
        ListAdapter lItems = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> lTexts = new ArrayList<>();
        for (int i = 0; i < lItems.getCount(); i++) {
            lTexts.add(String.valueOf(lItems.getItem(i)));
        }
        return lTexts;
    }

    /**
     * Clicks an item in the latest dialog's list, then settles so that the item's action runs.
     */
    private static void clickMenuItem(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        settle();
    }

    @Test
    public void aPhotoTakenThroughTheAddCellShowsInTheGridAndInTheBigPicture() throws Exception {
        CameraPlayer.installCamera("com.android.camera", true);
        setMaxTakeCount(3);
        // One existing photo, so with a maximum of 3 the add cell sits at position 1.
        PhotoTakerGridViewFragment lFragment = start(false, photo("a.jpg", Color.RED));
        PhotoPanelArgs lWaterMark = new PhotoPanelArgs();
        lWaterMark.addWaterMark("03", "客户甲");
        lFragment.setWaterMarkArgs(lWaterMark);

        tap(1);
        PhotoPanelArgs lAsked = PhotoPanelActivity.getPhotoPanelArgs(shadowOf(mHost).peekNextStartedActivityForResult().intent);
        // The panel is asked for 3 - 1 = 2 more photos: the maximum less what the grid already
        // holds.
        assertEquals(2, lAsked.MaxPhotoTakeCount);
        assertEquals("客户甲", lAsked.getWaterMarkInfo().get("03"));
        CameraPlayer.takePhotosInPanel(mHost, Color.BLUE);
        settle();
        // One event of size 2, holding the old red photo and the new blue one. The grid count of 3
        // is both photos plus the add cell, since 2 is still below 3.
        assertEquals(Arrays.asList("taked 2"), mEvents);
        assertEquals(3, grid().getCount());
        assertNotNull(cellImage(grid(), 1).getDrawable());

        // Position 1 now holds the new photo, so the tap opens the photo menu instead of the
        // panel.
        tap(1);
        assertEquals(Arrays.asList("查看大图", "删除"), menuItems());
        clickMenuItem(0);
        ShowBigPicActivity lBigPic = Robolectric.buildActivity(ShowBigPicActivity.class, shadowOf(mHost).getNextStartedActivity()).setup().get();
        settle();
        // The big-picture screen opens at the tapped photo, the second of two.
        assertEquals("2/2", ((TextView) lBigPic.findViewById(R.id.txvIndex)).getText().toString());
        ViewPager lPager = lBigPic.findViewById(R.id.viewPager);
        // Pages are tagged with their original path, so the new photo's page is found by it.
        ImageView lShown = lPager.findViewWithTag(lFragment.getTakedPhotoList().get(1).getOriginalPath());
        int lPixel = ((BitmapDrawable) lShown.getDrawable()).getBitmap().getPixel(10, 10);
        // Loose bounds, because JPEG compression shifts the colour; the check only separates the
        // blue picture from the red one.
        assertTrue(Color.blue(lPixel) > 200 && Color.red(lPixel) < 60);
    }

    @Test
    public void theAddCellHidesAtTheMaximum() throws Exception {
        CameraPlayer.installCamera("com.android.camera", true);
        setMaxTakeCount(2);
        PhotoTakerGridViewFragment lFragment = start(false);
        // No photos yet, so the only cell is the add cell.
        assertEquals(1, grid().getCount());
        tap(0);
        CameraPlayer.takePhotosInPanel(mHost, Color.RED, Color.GREEN);
        settle();
        assertEquals(2, lFragment.getTakedPhotoList().size());
        // Two photos reach the maximum of 2, so the add cell is gone and both cells are photos.
        assertEquals(2, grid().getCount());
        assertFalse(((PhotoPanelEntity) grid().getItemAtPosition(1)).getOriginalPath().isEmpty());
    }

    @Test
    public void aTappedPhotoOffersTheCustomItemsThenBigPictureAndDelete() throws Exception {
        PhotoPanelEntity lFirst = photo("a.jpg", Color.RED);
        PhotoPanelEntity lSecond = photo("b.jpg", Color.GREEN);
        PhotoTakerGridViewFragment lFragment = start(false, lFirst, lSecond);
        // Custom items are listed before the built-in big-picture and delete items, and the
        // handler gets the tapped photo.
        lFragment.addNewOnClickMenu("设为默认", item -> mEvents.add("default " + item.equals(lFirst)));

        tap(0);
        assertEquals(Arrays.asList("设为默认", "查看大图", "删除"), menuItems());
        clickMenuItem(0);
        tap(0);
        // Index 2 is delete, after the custom item and big picture.
        clickMenuItem(2);
        assertEquals(Arrays.asList("default true", "deleted 1"), mEvents);
        assertEquals(Arrays.asList(lSecond), lFragment.getTakedPhotoList());
        // One photo is left plus the add cell, which returns once the count is below the maximum.
        assertEquals(2, grid().getCount());
    }

    @Test
    public void readOnlyModeShowsNoAddCellAndATapRunsTheHandlerOrShowsThePicture() throws Exception {
        PhotoPanelEntity lPhoto = photo("a.jpg", Color.RED);
        PhotoTakerGridViewFragment lFragment = start(true, lPhoto);
        // Read-only: only the photo, with no add cell.
        assertEquals(1, grid().getCount());

        tap(0);
        // Without a click handler, a tap opens the big picture directly with the photo's path
        // list, and no menu appears.
        Intent lStarted = shadowOf(mHost).getNextStartedActivity();
        assertEquals(ShowBigPicActivity.class.getName(), lStarted.getComponent().getClassName());
        assertEquals(Arrays.asList(lPhoto.getOriginalPath()), lStarted.getStringArrayListExtra("ImagePaths"));

        lFragment.setOnPhotoItemClick(item -> mEvents.add("clicked " + item.equals(lPhoto)));
        tap(0);
        assertEquals(Arrays.asList("clicked true"), mEvents);
        // Once a handler is set, the tap runs it instead: no activity starts and no menu opens.
        assertNull(shadowOf(mHost).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
