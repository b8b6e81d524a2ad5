/*
 * Supplies only the code name and the public endpoint format, and the base class builds all else
 * from them. The region setting fills the whole first host label, and the bucket is put before it.
 */
package com.sylatia.datasync2.network.oss;

import android.content.Context;

import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.RegionOSSFileTransferor;

/**
 * Uploads images to OSS object storage; bucket and region are the lessee's settings OSSBucketName and OSSRegion.
 */
public class OSSHttpFileTransferor extends RegionOSSFileTransferor {
    public OSSHttpFileTransferor(Context context, SyncState syncState) throws SyncTaskException {
        super(context, syncState);
    }

    @Override
    protected String getRegionEndpointFormat() {
        // %s takes the region setting unchanged, so it must already be the full first label.
        return "https://%s.aliyuncs.com";
    }

    @Override
    public String getCodeName() {
        return "oss";
    }
}
