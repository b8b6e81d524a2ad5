/*
 * Builds content Uris for the app's files and grants Uri access to the apps that would handle an
 * intent.
 */
package net.fentalio.framework.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands the app's files to other apps as content Uris of the app's FileProvider.
 */
public class UriUtils
{
    public static Uri fromFile(Context context, File file)
    {
        // The authority is the package name plus ".fileprovider" and must match the provider's
        // declared authority; FileProvider throws IllegalArgumentException for a file outside its
        // configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Lets every app that can answer the intent read and write the Uri.
     */
    public static void grantPermission(Context context, Intent intent, Uri uri)
    {
        int lFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        // The flags on the intent reach the activity it starts; the loop below also grants each
        // matching package directly.
        intent.addFlags(lFlags);
        // MATCH_DEFAULT_ONLY lists only activities that accept the default category, which are the
        // ones an implicit start can reach.
        for (ResolveInfo lInfo : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            context.grantUriPermission(lInfo.activityInfo.packageName, uri, lFlags);
        }
    }
}
