/*
 * Launches a camera app to capture an image into a given file, with the result returning to the
 * caller's onActivityResult under the given request code. Without a saved choice, it lists the
 * activities answering ACTION_IMAGE_CAPTURE and keeps only system apps. It then toasts when none
 * remain, launches a single match directly, or lets the user pick from a dialog. The dialog's
 * "always" button (总是) stores the pick in CameraState so later calls go straight to that
 * component, while "just once" (仅此一次) launches without saving. Errors during discovery are
 * reported as toasts.
 */
package net.fentalio.framework.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.BaseAdapterEx3;
import net.fentalio.framework.BaseState;
import net.fentalio.framework.R;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.listener.OnNoRepeatDialogClickListener;

public class CameraUtils
{
    public static boolean DEBUG = false;
    /**
     * Holds one launchable capture activity, with its label and icon as shown in the chooser list.
     */
    private static class CameraEntity
    {
        public Drawable appIcon;

        public String appName;

        public String packageName;

        public String activityName;
    }

    private static class MyCamerAdapter extends BaseAdapterEx3<CameraEntity>
    {

        public MyCamerAdapter(Context context, List<CameraEntity> data)
        {
            super(context, R.layout.camera_listview_item, data);
        }

        @Override
        public void convertView(ViewHolder holder, CameraEntity item)
        {
            holder.getCheckedTextView(R.id.ctv_camera).setText(item.appName);
            Drawable icon = item.appIcon;
            // setCompoundDrawables draws with the drawable's own bounds, so they must be set first
            // or the icon draws at zero size.
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            holder.getCheckedTextView(R.id.ctv_camera).setCompoundDrawables(icon, null, null, null);
        }
    }

    private static void showSelectCameraDialog(final Activity ctx, final List<CameraEntity> list, final File picFile, final int requestCode)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("请选择系统相机");
        // Nothing is checked at first (-1). Picking a row enables both buttons, which are disabled
        // after show() below, so the button handlers always read a valid checked position.
        builder.setSingleChoiceItems(new MyCamerAdapter(ctx, list), -1, new OnNoRepeatDialogClickListener()
        {
            @Override
            protected void onClickEx(DialogInterface dialog, int which)
            {
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(true);
            }
        });
        builder.setPositiveButton("总是", new OnNoRepeatDialogClickListener()
        {
            @Override
            protected void onClickEx(DialogInterface dialog, int which)
            {
                AlertDialog alertDialog = (AlertDialog) dialog;
                int checkedItemPosition = alertDialog.getListView().getCheckedItemPosition();
                CameraEntity camera = list.get(checkedItemPosition);
                //保存
                CameraState cs = new CameraState();
                cs.setSelectedPackageName(camera.packageName);
                cs.setSelectedActivityName(camera.activityName);

                start(ctx, picFile, requestCode, camera.packageName, camera.activityName);
            }
        });
        builder.setNegativeButton("仅此一次", new OnNoRepeatDialogClickListener()
        {
            @Override
            protected void onClickEx(DialogInterface dialog, int which)
            {
                AlertDialog alertDialog = (AlertDialog) dialog;
                int checkedItemPosition = alertDialog.getListView().getCheckedItemPosition();
                CameraEntity camera = list.get(checkedItemPosition);
                start(ctx, picFile, requestCode, camera.packageName, camera.activityName);
            }
        });
        AlertDialog dialog = builder.create();

        dialog.show();

        // getButton returns buttons only after show() has built the dialog, so the disabling has
        // to come after it.
        if (dialog.getListView().getCheckedItemPosition() == ListView.INVALID_POSITION)
        {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
        }
    }

    private static void start(Activity ctx, File picFile, int requestCode, String packageName, String activityName)
    {
        Uri uri = UriUtils.fromFile(ctx, picFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Targeting the component sends the Intent to exactly the chosen activity. If that
        // activity is gone, startActivityForResult throws ActivityNotFoundException, which the
        // saved-choice path relies on.
        intent.setComponent(new ComponentName(packageName, activityName));
        // EXTRA_OUTPUT tells the capture app to write the full image to this Uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        UriUtils.grantPermission(ctx, intent, uri);
        ctx.startActivityForResult(intent, requestCode);
    }

    private static void startSystemDefaultImageCaptureApp(final Activity activity, final File picFile, final int requestCode)
    {
        try {
            final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            List<CameraEntity> cameras = new ArrayList<>();
            PackageManager packageManager = activity.getPackageManager();

            // MATCH_DEFAULT_ONLY limits results to activities that accept an implicit Intent.
            List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (infos == null || infos.isEmpty()) {
                ToastEx.showLong(R.string.info_CanNotFoundCamera);
                return;
            }

            for (ResolveInfo info : infos) {
                //保证是系统软件
                if ((info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                {
                    // Non-system apps are dropped, so a device whose only camera is user-installed
                    // gets the not-found toast in case 0.
                    continue;
                }
                CameraEntity item = new CameraEntity();
                item.appName = info.activityInfo.loadLabel(packageManager).toString();
                item.packageName = info.activityInfo.packageName;
                item.activityName = info.activityInfo.name;
                item.appIcon = info.loadIcon(packageManager);
                cameras.add(item);
            }
            int size = cameras.size();
            // For example, two system camera activities give size 2 and open the chooser, while
            // exactly one is launched without asking.
            switch (size) {
                case 0:
                    ToastEx.showLong(R.string.info_CanNotFoundCamera);
                    break;
                case 1:
                    start(activity, picFile, requestCode, cameras.get(0).packageName, cameras.get(0).activityName);
                    break;
                default:
                    showSelectCameraDialog(activity, cameras, picFile, requestCode);
                    break;
            }
        } catch (SecurityException e) {
            // Exceptions from the single-app launch land in these handlers. Launches from the
            // chooser buttons run later, outside this try block.
            ToastEx.showLong(R.string.info_NoCameraPermission);
        } catch (ActivityNotFoundException e) {
            ToastEx.showLong(R.string.info_CanNotFoundCamera);
        } catch (Exception e) {
            // The exception message is appended directly to the resource text, so a null message
            // shows as the text "null".
            ToastEx.showLong(TextUtils.getString(R.string.info_UnknownCameraError) + e.getMessage());
        }
    }

    /**
     * Needs external storage. A saved activity name bypasses discovery and the chooser while it
     * still resolves; else the choice is cleared and the cameras are looked up again.
     */
    public static void startSystemDefaultImageCaptureAppForResult(Activity activity, File picturePath, int requestCode) {
        // Without storage, the method only toasts and logs the storage state, and the saved choice
        // is never read.
        if (!Utils.checkIsHasSdcard()) {
            ToastEx.makeTextAndShowLong(R.string.info_sdcard_unmouonted);
            LogEx.w("CameraUtils", "startSystemDefaultImageCaptureAppForResult", "No SDcard", "Environment.getExternalStorageState()=", Environment.getExternalStorageState());
            return;
        }
        CameraState cs = new CameraState();
        // Only the activity name decides the path. The package name is read alongside it, and the
        // "always" button writes both.
        if (cs.getSelectedActivityName() == null) {
            startSystemDefaultImageCaptureApp(activity, picturePath, requestCode);
        } else {
            try {
                // Only ActivityNotFoundException leads to a fresh choice. Other exceptions from
                // start, such as SecurityException, reach the caller.
                start(activity, picturePath, requestCode, cs.getSelectedPackageName(), cs.getSelectedActivityName()); //取出保存
            } catch (ActivityNotFoundException e) {//保存的相机已卸载或停用,重新选择
                CameraState.clearAll(activity);
                startSystemDefaultImageCaptureApp(activity, picturePath, requestCode);
            }
        }
    }

    /**
     * Stores the chosen camera through BaseState, which is given dirName and "CameraConfig" and
     * supplies mPreferences and mEditor. The getters return null until a value has been saved.
     */
    public static class CameraState extends BaseState
    {
        private static String dirName = "CameraState";

        public CameraState()
        {
            super(dirName, "CameraConfig");
        }

        public static void clearAll(Context context)
        {
            // Used by the saved-choice path when the stored component cannot be started.
            clearStateDir(context, dirName);
        }

        public String getSelectedActivityName()
        {
            return mPreferences.getString("activityName", null);
        }

        public void setSelectedActivityName(String value)
        {
            mEditor.putString("activityName", value).commit();
        }

        public String getSelectedPackageName()
        {
            return mPreferences.getString("packageName", null);
        }

        public void setSelectedPackageName(String value)
        {
            mEditor.putString("packageName", value).commit();
        }
    }
}
