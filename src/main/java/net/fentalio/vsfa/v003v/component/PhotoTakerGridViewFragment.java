/*
 * Shows photo entries from one shared list in a grid, lets the user add photos through
 * PhotoPanelActivity, and offers view and delete actions on existing photos. mTakedPhotoList is
 * passed to the adapter when the grid is built, and every change to it is followed by
 * refreshPhotoList. A data-set observer on the adapter shows the add cell until the configured
 * maximum count is reached. Read-only mode is read from the fragment arguments on first use unless
 * it is set directly. Size and column settings only take effect if they are set before the view is
 * created. While the fragment lives, broadcasts from the customer image sync service also refresh
 * the grid.
 */
package net.fentalio.vsfa.v003v.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.BaseAdapterEx;
import net.fentalio.framework.OnItemClickListenerEx;
import net.fentalio.framework.Runnable1;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;
import net.fentalio.framework.utils.BundleHelper;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.R;
import net.fentalio.vsfa.VSfaBaseFragment;
import net.fentalio.vsfa.v001v.common.ShowBigPicActivity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v004v.camera.PhotoPanelActivity;
import net.fentalio.vsfa.v004v.camera.PhotoPanelAdapter;
import net.fentalio.vsfa.v004v.camera.PhotoPanelArgs;
import net.fentalio.vsfa.v004v.camera.PhotoPanelEntity;
import net.fentalio.vsfa.v020v.sync.SyncServiceDwonCustomerImage;

public class PhotoTakerGridViewFragment extends VSfaBaseFragment {
    private static final String TAG = PhotoTakerGridViewFragment.class.getSimpleName();
    @SuppressWarnings("SpellCheckingInspection")
    public final static String EXTRA_KEY_BOL_READ_ONLY_MODE = "ReadOnlyMode";
    public final static String EXTRA_KEY_BOL_IS_ADD_WATER_MARK = "IsNeedAddWaterMark";
    protected PhotoPanelAdapter mAdapterPicList;
    @NonNull
    protected final List<PhotoPanelEntity> mTakedPhotoList = new ArrayList<>();
    /**
     * When set, a tap on an existing photo runs this handler instead of the built-in viewer or
     * menu, in both modes; the add cell still starts capture.
     */
    protected Runnable1<PhotoPanelEntity> mOnPhotoItemClick;
    protected onPhotoChangedListener mOnPhotoTakedListener;
    /**
     * -1 means not set, and initView_PicList then leaves the adapter's own image size in place;
     * mNumColumns uses -1 the same way.
     */
    private float mImageSizeOfDp = -1;
    private int mNumColumns = -1;
    /**
     * Boxed so that null can mean not yet resolved; isReadOnlyMode fills it from the arguments on
     * its first call.
     */
    protected Boolean mReadOnlyMode;
    /**
     * Extra tap-menu entries keyed by label. Insertion order fixes their order, and they are
     * listed before the built-in view and delete entries.
     */
    protected LinkedHashMap<String,Runnable1<PhotoPanelEntity>> mOnClickNewMenuList;
    protected PhotoPanelArgs mWaterMarkArgs;
    public interface onPhotoChangedListener {
        void onPhotoTaked(@NonNull List<PhotoPanelEntity> takedPhotoList);
        void onPhotoDeleted(@NonNull List<PhotoPanelEntity> takedPhotoList);
    }

    /**
     * A label that is already present keeps its first handler, and the new handler is silently
     * dropped.
     */
    public void addNewOnClickMenu(String menuName, Runnable1<PhotoPanelEntity> onClickListener){
        if(mOnClickNewMenuList ==null){
            mOnClickNewMenuList = new LinkedHashMap<>();
        }
        if(!mOnClickNewMenuList.containsKey(menuName)){
            mOnClickNewMenuList.put(menuName,onClickListener);
        }
    }

    @NonNull
    public List<PhotoPanelEntity> getTakedPhotoList() {
        return mTakedPhotoList;
    }

    /**
     * Refills the list in place instead of replacing it, and null leaves it empty;
     * mOnPhotoTakedListener is not notified here.
     */
    public void setTakedPhotoList(@Nullable List<PhotoPanelEntity> takedPhotoList) {
        this.mTakedPhotoList.clear();
        if (takedPhotoList != null) {
            this.mTakedPhotoList.addAll(takedPhotoList);
        }
        refreshPhotoList();
    }

    @Nullable
    public PhotoPanelArgs getWaterMarkArgs() {
        return mWaterMarkArgs;
    }

    public void setWaterMarkArgs(PhotoPanelArgs args) {
        mWaterMarkArgs = args;
    }

    /**
     * Builds the adapter with editing enabled only outside read-only mode, applies any size and
     * column settings, then wires tap handling and the add-cell observer. onCreateViewEx calls
     * this once per view creation.
     */
    protected void initView_PicList() {
        mAdapterPicList = new PhotoPanelAdapter(getContext(), mTakedPhotoList, !isReadOnlyMode());
        if(mImageSizeOfDp!=-1){
            mAdapterPicList.setImageSizeOfDp(mImageSizeOfDp);
        }
        if(mNumColumns!=-1){
            ((GridView)getView(R.id.gridView1)).setNumColumns(mNumColumns);
        }
        ((GridView)getView(R.id.gridView1)).setAdapter(mAdapterPicList);
        ((GridView)getView(R.id.gridView1)).setOnItemClickListener(new OnItemClickListenerEx<PhotoPanelEntity>() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id, final PhotoPanelEntity item) {
                // Taps are ignored once the fragment has no context, because every branch below
                // needs one.
                if(getContext() == null)return;
                // In read-only mode, the custom handler runs if one is set; otherwise the
                // full-screen viewer opens over the whole list at the tapped position.
                if(isReadOnlyMode()){
                    if(mOnPhotoItemClick!=null){
                        mOnPhotoItemClick.run(item);
                        return;
                    }
                    ShowBigPicActivity.showImage(getContext(), mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                        @Override
                        public String getImagePath(PhotoPanelEntity model) {
                            return model.getOriginalPath();
                        }
                    });
                }else {
                    // An entry with a blank original path counts as the add cell, so tapping it
                    // starts a capture.
                    if(TextUtils.isEmptyOrOnlyWhiteSpace(item.getOriginalPath())) {
                        initView_PicList_onTakePhotoClick();
                    }else {
                        if(mOnPhotoItemClick != null){
                            mOnPhotoItemClick.run(item);
                            return;
                        }

                        // A new map is built on each tap, so the built-in entries are never added
                        // to mOnClickNewMenuList itself.
                        final LinkedHashMap<String,Runnable1<PhotoPanelEntity>> finalMenuList = new LinkedHashMap<>();
                        if(mOnClickNewMenuList !=null){
                            //自定义的菜单项排在“查看大图”“删除”之前
                            finalMenuList.putAll(mOnClickNewMenuList);
                        }

                        //按LinkedHashMap中设置的顺序来显示菜单
                        finalMenuList.put("查看大图", new Runnable1<PhotoPanelEntity>() {
                            @Override
                            public void run(PhotoPanelEntity photoPanelEntity) {
                                ShowBigPicActivity.showImage(getContext(), mTakedPhotoList, position, new ShowBigPicActivity.OnImagePathGetListener<PhotoPanelEntity>() {
                                    @Override
                                    public String getImagePath(PhotoPanelEntity model) {
                                        return model.getOriginalPath();
                                    }
                                });
                            }
                        });
                        // Removes the tapped item by equality, redraws the grid, then passes the
                        // list as it is after the delete to the listener.
                        finalMenuList.put("删除", new Runnable1<PhotoPanelEntity>() {
                            @Override
                            public void run(PhotoPanelEntity photoPanelEntity) {
                                mTakedPhotoList.remove(item);
                                refreshPhotoList();
                                if(mOnPhotoTakedListener != null){
                                    mOnPhotoTakedListener.onPhotoDeleted(mTakedPhotoList);
                                }
                            }
                        });
                        // Dialog rows are the map keys in insertion order, and which is mapped
                        // back to a handler by indexing into the key set as an array, so row order
                        // and key order must match.
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                                .setAdapter(new ArrayAdapter(getContext(), android.R.layout.simple_list_item_1,new ArrayList( finalMenuList.keySet())),
                                    new OnNoRepeatDialogClickListener() {
                                    @Override
                                    public void onClickEx(DialogInterface dialog, int which) {
                                        finalMenuList.get(finalMenuList.keySet().toArray()[which]).run(item);
                                    }
                                });
                        builder.show();
                    }
                }
            }
        });
        // On each change, the add cell is shown only below VSfaConfig.getImageMaxTakeCount(). For
        // example, with a maximum of 9 it shows at 8 photos and hides at 9. In read-only mode the
        // cell state is not touched.
        mAdapterPicList.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if(!isReadOnlyMode()) {
                    mAdapterPicList.setIsNeedShowAddButton(mTakedPhotoList.size() < VSfaConfig.getImageMaxTakeCount());
                }
            }

            @Override
            public void onInvalidated() {
                // Invalidation is handled the same way as a change, so the add cell is updated
                // either way.
                onChanged();
            }
        });
    }

    /**
     * Asks the panel for only the remaining quota: a maximum of 9 with 4 photos already taken
     * allows 5 more. Watermark info is copied only when mWaterMarkArgs exists and requests a
     * watermark.
     */
    protected void initView_PicList_onTakePhotoClick() {
        PhotoPanelArgs args = new PhotoPanelArgs();
        args.MaxPhotoSize = VSfaConfig.getImageMaxSize();
        args.PhotoQuantity = VSfaConfig.getImageQuantity();
        args.MaxPhotoTakeCount = VSfaConfig.getImageMaxTakeCount() - mTakedPhotoList.size();
        args.StartMode = 1;
        args.PhotoList = null;
        // Photos are saved in the parent directory of the file path built for the user's save
        // location.
        args.PhotoSdCardDir = VSfaConfig.getImageSDFile(VSfaConfig.getUserSavePhotoPath()).getParentFile().getAbsolutePath();
        args.mIsNeedAddWaterMark = getWaterMarkArgs()!=null && getWaterMarkArgs().mIsNeedAddWaterMark;
        if(args.mIsNeedAddWaterMark) {
            args.getWaterMarkInfo().putAll(getWaterMarkArgs().getWaterMarkInfo());
        }

        PhotoPanelActivity.openPhotoPanel(mFragment, args, new AvoidOnActivityResultListener() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                // Only an OK result that carries data is used; cancelled or empty results leave
                // the list unchanged.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Drops the result if the grid was never built.
                    if (mAdapterPicList == null) return;
                    PhotoPanelArgs args = PhotoPanelActivity.getPhotoPanelArgs(data);
                    if (args.PhotoList == null || args.PhotoList.isEmpty()) {
                    } else {
                        // New photos are appended after the existing ones, and the listener then
                        // gets the whole list, not only the new photos.
                        mTakedPhotoList.addAll(args.PhotoList);
                        refreshPhotoList();
                        if(mOnPhotoTakedListener != null){
                            mOnPhotoTakedListener.onPhotoTaked(mTakedPhotoList);
                        }
                    }
                }
            }
        });
    }

    /**
     * Resolved once from the arguments and cached; after that, only setReadOnlyMode changes the
     * value.
     */
    public boolean isReadOnlyMode() {
        if (mReadOnlyMode == null) {
            mReadOnlyMode = BundleHelper.getArgs(this).getBoolean(EXTRA_KEY_BOL_READ_ONLY_MODE, false);
        }
        return mReadOnlyMode;
    }

    /**
     * Updates the flag, and if the grid already exists, shows or hides its add cell right away.
     */
    public void setReadOnlyMode(Boolean readOnlyMode) {
        mReadOnlyMode = readOnlyMode;
        if (mAdapterPicList != null) {
            mAdapterPicList.setIsNeedShowAddButton(!readOnlyMode);
        }
    }

    @Override
    public View onCreateViewEx(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_taker_gridview, container, false);
        initView_PicList();
        // Image-sync broadcasts redraw the grid so that downloaded images appear. onDestroy
        // unregisters this receiver.
        SyncServiceDwonCustomerImage.registerReceiver(this, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshPhotoList();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        SyncServiceDwonCustomerImage.unregisterReceiver(this);
        super.onDestroy();
    }

    /**
     * Starts a capture without a tap on the add cell, using the current list size to work out the
     * quota.
     */
    public void performTakePhoto() {
        initView_PicList_onTakePhotoClick();
    }

    public void refreshPhotoList() {
        if (mAdapterPicList != null) {
            mAdapterPicList.refresh();
        }
    }

    /**
     * initView_PicList reads this value only when the view is created, so a later call leaves the
     * existing adapter unchanged; setNumColumns works the same way.
     */
    public void setImageSizeOfDp(float imageSizeOfDp) {
        this.mImageSizeOfDp = imageSizeOfDp;
    }

    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
    }

    public void setOnPhotoItemClick(Runnable1<PhotoPanelEntity> onPhotoItemClick) {
        this.mOnPhotoItemClick = onPhotoItemClick;
    }

    /**
     * The listener receives the fragment's own list after each add or delete, not a copy.
     */
    public void setOnPhotoTakedListener(onPhotoChangedListener onPhotoTakedListener) {
        this.mOnPhotoTakedListener = onPhotoTakedListener;
    }
}
