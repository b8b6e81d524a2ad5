package com.sylatia.datasync2.network.bos;

import android.content.Context;

import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.BaseOSSFileTransferor;

import net.fentalio.framework.utils.TextUtils;

/**
 * Uploads images to BOS object storage; bucket and region are the lessee's settings BOSBucketName and BOSRegion.
 * A region given as a URL is a private endpoint, reached path-style (endpoint/bucket/path).
 */
public class BOSHttpFileTransferor extends BaseOSSFileTransferor {
    public BOSHttpFileTransferor(Context context, SyncState syncState) throws SyncTaskException {
        super(context, syncState);
    }

    @Override
    protected String getTokenApiActionName() {
        return "DataSync.ObjectStorage.GetBOSToken";
    }

    @Override
    protected String getCm01KeyOfBucketName() {
        return "BOSBucketName";
    }

    @Override
    protected String getCm01KeyOfRegion() {
        return "BOSRegion";
    }

    @Override
    protected String getUploadImageEndpoint(String region) {
        String lRegion = TextUtils.valueOfNoNull(region);
        return lRegion.contains("://") ? lRegion : String.format("https://%s.bcebos.com", lRegion);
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
        return "bos";
    }
}
