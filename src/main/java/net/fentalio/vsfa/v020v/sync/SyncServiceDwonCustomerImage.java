/*
 * Fetches server images into the image folder from a started Service and announces each arrival by
 * local broadcast. setImage and startDownloadImage start the service once per url. onStartCommand
 * drops urls already in flight, runs download on a two-thread pool and stops the service by start
 * ID. getRelativePath ties a url to its local file, so a full URL and its bare relative path map
 * to the same file. Screens subscribe through registerReceiver, one receiver per owner, and must
 * unregister when done.
 */
package net.fentalio.vsfa.v020v.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.ImageUtils;
import net.fentalio.framework.utils.LocalBroadcastUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * Downloads images of the server (a path relative to the image folder, or a full URL) into the
 * image folder, and tells the screens that registered for it when one arrives.
 * The server serves a relative path at /images/PATH of its own address.
 */
public class SyncServiceDwonCustomerImage extends Service {
    private static final String ACTION_IMAGE_DOWNLOADED = "net.fentalio.vsfa.ACTION_IMAGE_DOWNLOADED";
    private static final String EXTRA_KEY_URL = "url";
    private static final String URL_SCHEME_AND_HOST = "^[a-zA-Z][a-zA-Z0-9+.-]*://[^/]*";
    /**
     * Static, so receivers outlive the service; an owner that never unregisters stays in the map.
     */
    private static final Map<Object, BroadcastReceiver> sReceivers = new HashMap<>();
    /**
     * Shared by the download threads, hence the synchronized set; add returning false marks a
     * duplicate start.
     */
    private static final Set<String> sDownloading = Collections.synchronizedSet(new HashSet<>());
    private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

    /**
     * Shows the image when it is on the device, else starts its download.
     */
    public static void setImage(Context context, ImageView imageView, String url) {
        String lPath = getImageDownloadedLocalAbsolutePathFromUrl(url);
        ImageUtils.setImageViewBitmap(imageView, lPath);
        // The view is set from the local path before this check, and a download starts only when
        // no file is there yet. A finished download is announced by broadcast and is not applied
        // to this view.
        if (lPath != null && !new File(lPath).isFile()) {
            startDownloadImage(context, url);
        }
    }

    public static void startDownloadImage(Context context, String url) {
        if (TextUtils.isNotEmptyAndNotOnlyWhiteSpace(url)) {
            context.startService(new Intent(context, SyncServiceDwonCustomerImage.class).putExtra(EXTRA_KEY_URL, url));
        }
    }

    /**
     * Where the image of the url is kept on the device; null for a blank url.
     */
    @Nullable
    public static String getImageDownloadedLocalAbsolutePathFromUrl(String url) {
        return TextUtils.isEmptyOrOnlyWhiteSpace(url) ? null : VSfaConfig.getImageSDFile(getRelativePath(url)).getAbsolutePath();
    }

    /**
     * The url less its scheme and host, or a local path less the image folder.
     */
    private static String getRelativePath(String url) {
        String lPath = url.trim().replaceFirst(URL_SCHEME_AND_HOST, "");
        String lFolder = VSfaConfig.getImageSDFolderPath();
        if (lPath.startsWith(lFolder)) {
            lPath = lPath.substring(lFolder.length());
        }
        return lPath.replaceFirst("^/+", "");
    }

    /**
     * One receiver an owner (an Activity or Fragment); registering again replaces it.
     */
    public static void registerReceiver(Object owner, BroadcastReceiver receiver) {
        // Unregistering first keeps one live receiver per owner.
        unregisterReceiver(owner);
        sReceivers.put(owner, receiver);
        LocalBroadcastUtils.registerReceiver(receiver, new IntentFilter(ACTION_IMAGE_DOWNLOADED));
    }

    public static void unregisterReceiver(Object owner) {
        BroadcastReceiver lReceiver = sReceivers.remove(owner);
        if (lReceiver != null) {
            LocalBroadcastUtils.unregisterReceiver(lReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String lUrl = intent == null ? null : intent.getStringExtra(EXTRA_KEY_URL);
        // If the set already holds the url, another start is fetching it, so this start just ends.
        if (lUrl == null || !sDownloading.add(lUrl)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        mExecutor.execute(() -> {
            try {
                download(lUrl);
            } finally {
                // Removed before the stop is posted, even after a failure, so a later start can
                // try again.
                sDownloading.remove(lUrl);
                // stopSelf(startId) ends the service only when startId is its latest start, so a
                // newer download keeps the service alive.
                new Handler(Looper.getMainLooper()).post(() -> stopSelf(startId));
            }
        });
        return START_NOT_STICKY;
    }

    private static void download(String url) {
        File lFile = new File(getImageDownloadedLocalAbsolutePathFromUrl(url));
        // The image is written to a side file and renamed at the end, so a half-loaded image never
        // sits at the path that setImage checks.
        File lTemp = new File(lFile.getPath() + ".tmp");
        try {
            HttpURLConnection lConnection = (HttpURLConnection) new URL(getDownloadUrl(url)).openConnection();
            lConnection.setConnectTimeout(30000);
            lConnection.setReadTimeout(30000);
            try {
                if (lConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    LogEx.w("SyncServiceDwonCustomerImage", url, "HTTP", lConnection.getResponseCode());
                    return;
                }
                // The parent folder is made before the temp file is written, since the temp file
                // sits beside the final one.
                lFile.getParentFile().mkdirs();
                try (InputStream lIn = lConnection.getInputStream(); OutputStream lOut = new FileOutputStream(lTemp)) {
                    byte[] lBuffer = new byte[8192];
                    for (int n; (n = lIn.read(lBuffer)) > 0; ) {
                        lOut.write(lBuffer, 0, n);
                    }
                }
            } finally {
                lConnection.disconnect();
            }
            // A failed rename leaves no image and sends no broadcast.
            if (!lTemp.renameTo(lFile)) {
                LogEx.w("SyncServiceDwonCustomerImage", url, "cannot be saved as", lFile);
                return;
            }
            // The broadcast carries the url as it was passed in, not the download URL.
            LocalBroadcastUtils.sendBroadcast(new Intent(ACTION_IMAGE_DOWNLOADED).putExtra(EXTRA_KEY_URL, url));
        } catch (Exception e) {
            LogEx.w("SyncServiceDwonCustomerImage", url, e);
        } finally {
            // Always removes the temp file; after a good rename it no longer exists, so this does
            // nothing then.
            lTemp.delete();
        }
    }

    /**
     * A full URL as it is; a relative path at /images/ of the signed-in account's server.
     */
    private static String getDownloadUrl(String url) {
        if (url.trim().matches(URL_SCHEME_AND_HOST + ".*")) {
            return url.trim();
        }
        // Example: the relative path "cust/a b.jpg" gives host + "/images/cust/a%20b.jpg"; each
        // segment is encoded on its own so the slashes stay separators.
        StringBuilder lBuilder = new StringBuilder(SyncService.getHostUrl(VSfaConfig.getLastLoginEntity().getApiUrl()) + "/images");
        for (String lSegment : getRelativePath(url).split("/")) {
            lBuilder.append('/').append(Uri.encode(lSegment));
        }
        return lBuilder.toString();
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
