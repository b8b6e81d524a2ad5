package net.fentalio.vsfa.v020v.sync;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.StreamUtils;
import net.fentalio.framework.utils.TextUtils;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * Downloads images the synced data names (paths under the server's /images/, or full URLs) into
 * the app's image folder.
 */
public class SyncServiceDwonCustomerImage {
    private static final String TAG = "SyncServiceDwonCustomerImage";

    /**
     * Where the image of url is kept: its path under the image folder.
     */
    public static String getImageDownloadedLocalAbsolutePathFromUrl(String url) {
        return VSfaConfig.getImageSDFile(getRelativePath(url)).getAbsolutePath();
    }

    private static String getRelativePath(String url) {
        String lPath = url.contains("://") ? Uri.parse(url).getPath() : url;
        lPath = TextUtils.valueOfNoNull(lPath).replace("\\", "/");
        if (lPath.startsWith("/images/")) {
            lPath = lPath.substring("/images/".length());
        }
        while (lPath.startsWith("/")) {
            lPath = lPath.substring(1);
        }
        return lPath;
    }

    public static void startDownloadImage(Context context, final String url) {
        new Thread(() -> {
            try {
                download(url);
            } catch (Exception e) {
                LogEx.w(TAG, "图片下载失败", url, e);
            }
        }).start();
    }

    private static void download(String url) throws Exception {
        String lUrl = url;
        if (!url.contains("://")) {
            Uri lApiUrl = Uri.parse(VSfaConfig.getLastLoginEntity().getApiUrl());
            lUrl = lApiUrl.getScheme() + "://" + lApiUrl.getEncodedAuthority() + "/images/" + Uri.encode(getRelativePath(url), "/");
        }
        File lFile = new File(getImageDownloadedLocalAbsolutePathFromUrl(url));
        lFile.getParentFile().mkdirs();
        HttpURLConnection lConnection = (HttpURLConnection) new URL(lUrl).openConnection();
        try (InputStream lIn = lConnection.getInputStream(); OutputStream lOut = new FileOutputStream(lFile)) {
            lOut.write(StreamUtils.readAllBytes(lIn, false));
        } finally {
            lConnection.disconnect();
        }
    }
}
