/*
 * Upload resolves the source against the configured local storage path and checks that the file
 * exists. It then sends the file's bytes in one PUT, with the current request's DomainID and Token
 * as name-value pairs. A missing file fails with code 59 before any network use, and a reply with
 * Success false fails with the server's message and code 0.
 */
package com.sylatia.datasync2.network;

import android.content.Context;
import android.net.Uri;

import com.sylatia.datasync2.SyncRequest;
import com.sylatia.datasync2.SyncResponse;
import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskException;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import net.fentalio.framework.utils.NetUtils;
import net.fentalio.framework.utils.StreamUtils;
import net.fentalio.framework.utils.TextUtils;

/**
 * Uploads images to the app's own server: PUT uploadImageUrl?FileName=target with the file's
 * bytes; the reply is a data-sync reply.
 */
public class HttpFileTransferor implements IFileTransferor {
    private final SyncState mSyncState;

    public HttpFileTransferor(Context context, SyncState syncState) {
        mSyncState = syncState;
    }

    @Override
    public void Upload(String target, String source) throws Exception {
        // source is appended to the path as it is, with no separator added between them.
        File lFile = new File(mSyncState.getDataSyncConfigInfo().getLocaStorageEnvironmentPath() + source);
        if (!lFile.exists()) {
            throw new SyncTaskException(SyncTaskException.CODE_IMAGE_NOT_FOUND, "手机里的图片不存在" + lFile.getName());
        }
        SyncRequest lRequest = mSyncState.getSyncRequest();
        // appendQueryParameter encodes the target, so a name with spaces or slashes stays one
        // parameter.
        String lUrl = Uri.parse(mSyncState.getDataSyncConfigInfo().getUploadImageUrl()).buildUpon()
                .appendQueryParameter("FileName", target).build().toString();
        // With no current request, both values still go out, taken from valueOfNoNull(null).
        byte[] lReply = NetUtils.put(lUrl, StreamUtils.readAllBytes(new FileInputStream(lFile), true), false, new String[][]{
                {"DomainID", TextUtils.valueOfNoNull(lRequest == null ? null : lRequest.getDomainID())},
                {"Token", TextUtils.valueOfNoNull(lRequest == null ? null : lRequest.getToken())}});
        SyncResponse lResponse = new SyncResponse(new String(lReply, StandardCharsets.UTF_8));
        if (!lResponse.isSuccess()) {
            throw new SyncTaskException(lResponse.getMessage());
        }
    }
}
