/*
 * Derives every name a storage provider needs from its code name, so a subclass supplies only
 * getCodeName and an endpoint format. For example, code "cos" gives the setting keys COSBucketName
 * and COSRegion. The two URL methods share one test for a private endpoint: whether the region
 * holds "://".
 */
package com.sylatia.datasync2.network;

import android.content.Context;

import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskException;

import java.util.Locale;

import net.fentalio.framework.utils.TextUtils;

/**
 * Object storage named by its code name: the lessee's settings <CODE>BucketName and <CODE>Region,
 * the token action DataSync.ObjectStorage.Get<CODE>Token. A region given as a URL is a private
 * endpoint, reached path-style (endpoint/bucket/path); any other is reached on the bucket's host.
 */
public abstract class RegionOSSFileTransferor extends BaseOSSFileTransferor {
    public RegionOSSFileTransferor(Context context, SyncState syncState) throws SyncTaskException {
        super(context, syncState);
    }

    /**
     * The public endpoint of a region, a format taking the region.
     */
    protected abstract String getRegionEndpointFormat();

    private String getUpperCodeName() {
        // Locale.ROOT makes the upper-casing the same whatever the device locale is.
        return getCodeName().toUpperCase(Locale.ROOT);
    }

    @Override
    protected String getTokenApiActionName() {
        return "DataSync.ObjectStorage.Get" + getUpperCodeName() + "Token";
    }

    @Override
    protected String getCm01KeyOfBucketName() {
        return getUpperCodeName() + "BucketName";
    }

    @Override
    protected String getCm01KeyOfRegion() {
        return getUpperCodeName() + "Region";
    }

    @Override
    protected String getUploadImageEndpoint(String region) {
        String lRegion = TextUtils.valueOfNoNull(region);
        return lRegion.contains("://") ? lRegion : String.format(getRegionEndpointFormat(), lRegion);
    }

    @Override
    protected String getUploadImageUrlPrefix(String bucketName, String region) {
        String lEndpoint = getUploadImageEndpoint(region);
        return TextUtils.valueOfNoNull(region).contains("://")
                ? lEndpoint + "/" + bucketName + "/"
                : lEndpoint.replace("://", "://" + bucketName + ".") + "/";
    }
}
