package com.sylatia.datasync2.network.oss;

import android.content.Context;

import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.BaseOSSFileTransferor;

import net.fentalio.framework.utils.TextUtils;

/**
 * Uploads images to OSS object storage; bucket and region are the lessee's settings OSSBucketName and OSSRegion.
 * A region given as a URL is a private endpoint, reached path-style (endpoint/bucket/path).
 */
public class OSSHttpFileTransferor extends BaseOSSFileTransferor {
    public OSSHttpFileTransferor(Context context, SyncState syncState) throws SyncTaskException {
        super(context, syncState);
    }

    @Override
    protected String getTokenApiActionName() {
        return "DataSync.ObjectStorage.GetOSSToken";
    }

    @Override
    protected String getCm01KeyOfBucketName() {
        return "OSSBucketName";
    }

    @Override
    protected String getCm01KeyOfRegion() {
        return "OSSRegion";
    }

    @Override
    protected String getUploadImageEndpoint(String region) {
        String lRegion = TextUtils.valueOfNoNull(region);
        return lRegion.contains("://") ? lRegion : String.format("https://%s.aliyuncs.com", lRegion);
    }

    @Override
    protected String getUploadImageUrlPrefix(String bucketName, String region) {
        String lEndpoint = getUploadImageEndpoint(region);
        return TextUtils.valueOfNoNull(region).contains("://")
                ? lEndpoint + "/" + bucketName + "/"
                : lEndpoint.replace("://", "://" + bucketName + ".") + "/";
    }

    @Override
    public String getCodeName() {
        return "oss";
    }
}
