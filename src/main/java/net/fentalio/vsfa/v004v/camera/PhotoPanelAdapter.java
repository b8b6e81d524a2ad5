/*
 * Feeds a grid of square photo cells from a list of PhotoPanelEntity. getCount adds one slot when
 * the add cell is on, and getItem maps that extra slot to the shared ADD_ITEM. getView tells the
 * two apart by identity, drawing the add icon or the photo's file. The cell size is set in dp and
 * turned into pixels on every bind, so a size change shows at the next refresh.
 */
package net.fentalio.vsfa.v004v.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.util.List;

import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.vsfa.R;

/**
 * The cells of a photo grid: one a photo, then, while shown, the add cell (an item with a blank
 * path). A photo not yet on the device shows an empty cell until a refresh finds it.
 */
public class PhotoPanelAdapter extends BaseAdapterEx<PhotoPanelEntity>
{
    /**
     * One shared instance, compared by identity in getView, so an entity with a blank path taken
     * from the list is still drawn as a photo.
     */
    private static final PhotoPanelEntity ADD_ITEM = new PhotoPanelEntity("");
    private boolean mIsNeedShowAddButton;
    private float mImageSizeOfDp = 80;

    public PhotoPanelAdapter(Context context, List<PhotoPanelEntity> items, boolean isNeedShowAddButton)
    {
        super(context, items);
        mIsNeedShowAddButton = isNeedShowAddButton;
    }

    public void setImageSizeOfDp(float imageSizeOfDp)
    {
        mImageSizeOfDp = imageSizeOfDp;
    }

    /**
     * Takes effect at the next refresh; it notifies nobody itself.
     */
    public void setIsNeedShowAddButton(boolean isNeedShowAddButton)
    {
        mIsNeedShowAddButton = isNeedShowAddButton;
    }

    @Override
    public int getCount()
    {
        return super.getCount() + (mIsNeedShowAddButton ? 1 : 0);
    }

    @Override
    public PhotoPanelEntity getItem(int position)
    {
        return position < super.getCount() ? super.getItem(position) : ADD_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.photo_panel_item, parent, false);
        }
        // Example: 80 dp at density 2.0 gives a cell of 160 by 160 pixels.
        int lSize = Math.round(mImageSizeOfDp * mContext.getResources().getDisplayMetrics().density);
        convertView.setLayoutParams(new AbsListView.LayoutParams(lSize, lSize));
        ImageView lImage = convertView.findViewById(R.id.imageView);
        PhotoPanelEntity lItem = getItem(position);
        if (lItem == ADD_ITEM) {
            lImage.setImageResource(R.drawable.ic_add_image);
        } else {
            ImageUtils.setImageViewBitmap(lImage, lItem.getOriginalPath());
        }
        return convertView;
    }
}
