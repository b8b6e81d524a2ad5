/*
 * Shows a list of image paths full screen in a ViewPager, one page per path, with a
 * "current/total" label. Callers go through showImage, which packs the paths and start index into
 * the intent; onCreate reads them back, and each page's ImageView carries its path as its tag.
 * setImage loads a local file directly or hands the view to SyncServiceDwonCustomerImage, whose
 * broadcast makes every live page reload, and onDestroy unregisters that receiver.
 */
package net.fentalio.vsfa.v001v.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseActivity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

/**
 * Shows pictures full screen, one a page, starting at the given one. A picture that is not on the
 * device (a server path) is downloaded and shown when it arrives.
 */
public class ShowBigPicActivity extends VSfaBaseActivity
{
    private static final String EXTRA_KEY_PATHS = "ImagePaths";
    private static final String EXTRA_KEY_INDEX = "Index";
    /**
     * The paths from the intent, never null after onCreate; the adapter and the page label both
     * read it.
     */
    private ArrayList<String> mPaths;

    public interface OnImagePathGetListener<T>
    {
        String getImagePath(T model);
    }

    public static void showImage(Context context, String imagePath)
    {
        ArrayList<String> lPaths = new ArrayList<>();
        lPaths.add(imagePath);
        start(context, lPaths, 0);
    }

    /**
     * Builds the path list with the listener, one entry per item in the order of items, so index
     * points into items and paths alike.
     */
    public static <T> void showImage(Context context, List<T> items, int index, OnImagePathGetListener<T> listener)
    {
        ArrayList<String> lPaths = new ArrayList<>();
        for (T lItem : items) {
            lPaths.add(listener.getImagePath(lItem));
        }
        start(context, lPaths, index);
    }

    private static void start(Context context, ArrayList<String> paths, int index)
    {
        context.startActivity(new Intent(context, ShowBigPicActivity.class)
                .putStringArrayListExtra(EXTRA_KEY_PATHS, paths).putExtra(EXTRA_KEY_INDEX, index));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_big_pic);
        mPaths = getIntent().getStringArrayListExtra(EXTRA_KEY_PATHS);
        // A missing extra becomes an empty list, so the adapter reports zero pages instead of
        // failing.
        if (mPaths == null) {
            mPaths = new ArrayList<>();
        }
        final ViewPager lPager = (ViewPager) getView(R.id.viewPager);
        lPager.setAdapter(new PagerAdapter()
        {
            @Override
            public int getCount()
            {
                return mPaths.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
            {
                // instantiateItem returns the ImageView itself as the page key, so identity is the
                // match.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position)
            {
                ImageView lImage = new ImageView(mContext);
                // The tag is how setImage and the download receiver learn which path a page shows.
                lImage.setTag(mPaths.get(position));
                setImage(lImage);
                container.addView(lImage);
                return lImage;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
            {
                // The pager calls this for pages that leave its off-screen range, so only a few
                // ImageViews exist at a time.
                container.removeView((View) object);
            }
        });
        lPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                getTextView(R.id.txvIndex).setText((position + 1) + "/" + mPaths.size());
            }
        });
        // Clamps the index into the list: 5 with three paths gives min(5, 2) = 2, the third page;
        // with no paths min(0, -1) = -1 and max then gives 0.
        int lIndex = Math.max(0, Math.min(getIntent().getIntExtra(EXTRA_KEY_INDEX, 0), mPaths.size() - 1));
        lPager.setCurrentItem(lIndex, false);
        // The label is set here by hand because onPageSelected fires only on a page change, and
        // starting on page 0 is no change; an empty list shows no label.
        getTextView(R.id.txvIndex).setText(mPaths.isEmpty() ? "" : (lIndex + 1) + "/" + mPaths.size());
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Reloads only the pager's current child views, the only pages alive; pages
                // created later load themselves in instantiateItem.
                for (int i = 0; i < lPager.getChildCount(); i++) {
                    setImage((ImageView) lPager.getChildAt(i));
                }
            }
        });
    }

    private void setImage(ImageView imageView)
    {
        String lPath = (String) imageView.getTag();
        // A path naming an existing local file is shown at once; anything else, null included,
        // goes to the download service.
        if (lPath != null && new File(lPath).isFile()) {
            ImageUtils.setImageViewBitmap(imageView, lPath);
        } else {
            SyncServiceDwonCustomerImage.setImage(mContext, imageView, lPath);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unregistered as the activity goes, so later broadcasts no longer reach this pager.
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }
}
