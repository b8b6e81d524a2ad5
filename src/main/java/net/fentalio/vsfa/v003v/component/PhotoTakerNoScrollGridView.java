/*
 * Shows a list of photo entities in a grid through PhotoPanelAdapter and turns item clicks into
 * two callbacks. A click at a position at or past the photo count asks for a new photo, and any
 * other position reports that photo. The grid keeps its own copy of the list. Every setter that
 * changes the list or the image size builds a fresh adapter, so the change shows at once.
 */
package net.fentalio.vsfa.v003v.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultStarter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;

/**
 * A grid of photos with an add cell; the add cell and the photos report their clicks to the
 * listeners, which take the photos.
 */
public class PhotoTakerNoScrollGridView extends GridView
{
    public interface OnNeedTakePhotoListener
    {
        boolean onNeedTakePhoto();
    }

    public interface OnPhotoItemClickListener
    {
        boolean onPhotoItemClick(PhotoTakerNoScrollGridView helper, PhotoPanelEntity item, int clickType);
    }

    /**
     * This is the grid's own copy. getTakedPhotoList hands out this same list, so changes made
     * through it show only after refreshPhotoList.
     */
    private List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    private int mImageSizeOfDp = 60;
    private OnNeedTakePhotoListener mOnNeedTakePhotoListener;
    private OnPhotoItemClickListener mOnPhotoItemClickListener;

    public PhotoTakerNoScrollGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOnItemClickListener((parent, view, position, id) -> {
            // Positions below the list size map one-to-one to photos. Any position at or beyond
            // it, e.g. position 3 with three photos, is taken as the add cell. A photo click
            // always passes clickType 0.
            if (position >= mTakedPhotoList.size()) {
                if (mOnNeedTakePhotoListener != null) mOnNeedTakePhotoListener.onNeedTakePhoto();
            } else if (mOnPhotoItemClickListener != null) {
                mOnPhotoItemClickListener.onPhotoItemClick(this, mTakedPhotoList.get(position), 0);
            }
        });
    }

    /**
     * The listeners take the photos here, so the grid starts no screen of its own.
     */
    public void setAvoidOnActivityResultStarter(AvoidOnActivityResultStarter starter)
    {
    }

    public void setOnNeedTakePhotoListener(OnNeedTakePhotoListener listener)
    {
        mOnNeedTakePhotoListener = listener;
    }

    public void setOnPhotoItemClick(OnPhotoItemClickListener listener)
    {
        mOnPhotoItemClickListener = listener;
    }

    public List<PhotoPanelEntity> getTakedPhotoList()
    {
        return mTakedPhotoList;
    }

    public void setTakedPhotoList(List<PhotoPanelEntity> photoList)
    {
        // Copies the given list so later changes by the caller don't reach the grid; null gives an
        // empty grid.
        mTakedPhotoList = photoList == null ? new ArrayList<>() : new ArrayList<>(photoList);
        refreshPhotoList();
    }

    public int getImageSizeOfDp()
    {
        return mImageSizeOfDp;
    }

    public void setImageSizeOfDp(int imageSizeOfDp)
    {
        mImageSizeOfDp = imageSizeOfDp;
        refreshPhotoList();
    }

    public void refreshPhotoList()
    {
        // Each call builds a new adapter over the current list and size instead of notifying the
        // old one, so a swapped list or a new size is picked up.
        PhotoPanelAdapter lAdapter = new PhotoPanelAdapter(getContext(), mTakedPhotoList, true);
        lAdapter.setImageSizeOfDp(mImageSizeOfDp);
        setAdapter(lAdapter);
    }
}
