/*
 * Runs a photo panel: a grid of taken photos with an add cell, fed by the system camera. The
 * caller passes PhotoPanelArgs in the intent. Each camera result is decoded at the args' size,
 * optionally watermarked, written back over the same file and added to the list. The confirm
 * button sends the same args back with PhotoList filled. The pending camera file and the list
 * survive recreation through saved state. In StartMode 1 the camera opens at once, and a cancel
 * with nothing taken closes the panel.
 */
package net.fentalio.vsfa.v004v.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.framework.BaseApplication;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.utils.CameraUtils;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.framework.utils.ToastEx;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;

/**
 * Takes up to MaxPhotoTakeCount photos with the system camera, each resized, watermarked and
 * saved in PhotoSdCardDir; the confirm button returns them in the args' PhotoList.
 */
public class PhotoPanelActivity extends VSfaBaseActivity
{
    private static final String EXTRA_KEY_ARGS = "PhotoPanelArgs";
    private static final String STATE_KEY_CAMERA_FILE = "CameraFile";
    private static final String STATE_KEY_PHOTOS = "Photos";
    private static final int REQUEST_CODE_CAMERA = 1;
    private PhotoPanelArgs mArgs;
    private final List<PhotoPanelEntity> mPhotoList = new ArrayList<>();
    private PhotoPanelAdapter mAdapter;
    private File mCameraFile;

    public static void openPhotoPanel(Activity activity, int requestCode, PhotoPanelArgs args)
    {
        // This variant delivers the result to the calling activity's onActivityResult; the other
        // overload hands it to the listener through the starter.
        activity.startActivityForResult(newIntent(args), requestCode);
    }

    public static void openPhotoPanel(AvoidOnActivityResultStarter starter, PhotoPanelArgs args, AvoidOnActivityResultListener listener)
    {
        starter.startActivityForResult(newIntent(args), listener);
    }

    private static Intent newIntent(PhotoPanelArgs args)
    {
        // The intent is built on the application context, which is enough for an explicit
        // component; the args travel as a Serializable extra.
        return new Intent(BaseApplication.getInstance(), PhotoPanelActivity.class).putExtra(EXTRA_KEY_ARGS, args);
    }

    /**
     * The args of a panel's intent or result; empty args when it carries none.
     */
    @NonNull
    public static PhotoPanelArgs getPhotoPanelArgs(Intent data)
    {
        Object lArgs = data == null ? null : data.getSerializableExtra(EXTRA_KEY_ARGS);
        // Missing data, a missing extra or an object of another type all give fresh default args,
        // so callers never get null.
        return lArgs instanceof PhotoPanelArgs ? (PhotoPanelArgs) lArgs : new PhotoPanelArgs();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_panel);
        mArgs = getPhotoPanelArgs(getIntent());
        if (savedInstanceState != null) {
            mCameraFile = (File) savedInstanceState.getSerializable(STATE_KEY_CAMERA_FILE);
            // Both values were written by onSaveInstanceState, so the photo list is present
            // whenever a saved state is.
            mPhotoList.addAll((List<PhotoPanelEntity>) savedInstanceState.getSerializable(STATE_KEY_PHOTOS));
        }
        getTextView(R.id.txvTitle).setText(R.string.photo_panel_title);
        // Leaving this way sets no result, so the caller sees a cancel.
        getView(R.id.btnLeft).setOnClickListener(v -> finish());
        getView(R.id.btnRight).setOnClickListener(v -> {
            // Copies the list into the args the panel was opened with, so every other arg goes
            // back to the caller unchanged.
            mArgs.PhotoList = new ArrayList<>(mPhotoList);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_KEY_ARGS, mArgs));
            finish();
        });
        mAdapter = new PhotoPanelAdapter(this, mPhotoList, true);
        GridView lGrid = (GridView) getView(R.id.gridView1);
        lGrid.setAdapter(mAdapter);
        lGrid.setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, PhotoPanelEntity item)
            {
                // An entity with a blank original path is taken as the add cell and opens the
                // camera. A real photo opens the full-size viewer at its position.
                if (TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                    takePhoto();
                } else {
                    ShowBigPicActivity.showImage(mContext, mPhotoList, position, PhotoPanelEntity::getOriginalPath);
                }
            }
        });
        refresh();
        // Runs only on first creation, so recreation after rotation or process loss does not open
        // the camera again. A maximum of 0 never opens it.
        if (savedInstanceState == null && mArgs.StartMode == 1 && mArgs.MaxPhotoTakeCount > 0) {
            takePhoto();
        }
    }

    /**
     * The camera app may outlive this screen; the photo it is taking and those taken come back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_KEY_CAMERA_FILE, mCameraFile);
        outState.putSerializable(STATE_KEY_PHOTOS, new ArrayList<>(mPhotoList));
    }

    private void refresh()
    {
        // The add cell shows while the count is below the limit: with MaxPhotoTakeCount 3, two
        // photos keep it and the third removes it.
        mAdapter.setIsNeedShowAddButton(mPhotoList.size() < mArgs.MaxPhotoTakeCount);
        mAdapter.refresh();
    }

    private void takePhoto()
    {
        File lDir = new File(mArgs.PhotoSdCardDir);
        lDir.mkdirs();
        // Each shot gets a random name, so a new photo never overwrites an earlier one. The field
        // is kept so the result can find the file.
        mCameraFile = new File(lDir, UUID.randomUUID() + ".jpg");
        CameraUtils.startSystemDefaultImageCaptureAppForResult(this, mCameraFile, REQUEST_CODE_CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CODE_CAMERA) {
            return;
        }
        // There are three cases. Success adds the file. OK with no usable image shows a message. A
        // cancel with no photos in StartMode 1 closes the panel, since nothing was taken.
        if (resultCode == RESULT_OK && mCameraFile != null && savePhoto(mCameraFile)) {
            mPhotoList.add(new PhotoPanelEntity(mCameraFile.getAbsolutePath()));
            refresh();
        } else if (resultCode == RESULT_OK) {
            ToastEx.makeTextAndShowLong(R.string.photo_panel_no_photo);
        } else if (mPhotoList.isEmpty() && mArgs.StartMode == 1) {
            finish();
        }
    }

    /**
     * Rewrites the camera's picture at the args' size and quality, with the watermark.
     */
    private boolean savePhoto(File file)
    {
        Bitmap lBitmap = ImageUtils.getBitmap(file.getAbsolutePath(), mArgs.MaxPhotoSize);
        if (lBitmap == null) {
            // An image that can't be decoded is deleted, so no broken file stays in the folder.
            file.delete();
            return false;
        }
        if (mArgs.mIsNeedAddWaterMark) {
            lBitmap = addWaterMark(lBitmap);
        }
        // Writes over the camera's own file, so the path added to the list points at the processed
        // image. The bitmap is recycled whether or not the write worked.
        boolean lSaved = ImageUtils.saveBitmapToSd(lBitmap, mArgs.PhotoQuantity, file.getAbsolutePath()) != null;
        ImageUtils.recycleQuietly(lBitmap);
        return lSaved;
    }

    /**
     * Draws the watermark lines in white on a dark band along the bottom.
     */
    private Bitmap addWaterMark(Bitmap bitmap)
    {
        List<String> lLines = new ArrayList<>();
        for (String lValue : mArgs.getWaterMarkInfo().values()) {
            if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lValue)) {
                lLines.add(lValue);
            }
        }
        // With no non-blank watermark values, the bitmap is returned untouched and is not copied.
        if (lLines.isEmpty()) {
            return bitmap;
        }
        // Copying gives a mutable bitmap a Canvas can draw on. The decoded original is recycled,
        // since only the copy is used from here.
        Bitmap lMutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        ImageUtils.recycleQuietly(bitmap);
        Canvas lCanvas = new Canvas(lMutable);
        Paint lPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text size is a 24th of the width, but at least 12: a width of 1200 gives 50, and a width
        // of 240 gives 12.
        lPaint.setTextSize(Math.max(12, lMutable.getWidth() / 24f));
        float lLineHeight = lPaint.getFontSpacing();
        // The band holds all lines plus half a line of margin. E.g. height 1600, line height 60
        // and two lines give a top at 1450, baselines at 1510 and 1570, and a left inset of 30.
        float lTop = lMutable.getHeight() - lLineHeight * (lLines.size() + 0.5f);
        // Semi-transparent black lets the photo show faintly through the band behind the text.
        lPaint.setColor(0x99000000);
        lCanvas.drawRect(0, lTop, lMutable.getWidth(), lMutable.getHeight(), lPaint);
        lPaint.setColor(Color.WHITE);
        for (int i = 0; i < lLines.size(); i++) {
            lCanvas.drawText(lLines.get(i), lLineHeight / 2, lTop + lLineHeight * (i + 1), lPaint);
        }
        return lMutable;
    }
}
