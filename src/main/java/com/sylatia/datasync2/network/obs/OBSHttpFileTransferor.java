/*
 * Supplies only the code name and the public endpoint format, and the base class builds all else
 * from them. The region fills the host label right after "obs.", and the bucket is put before
 * "obs".
 */
package com.sylatia.datasync2.network.obs;

import android.content.Context;

import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.RegionOSSFileTransferor;

/**
 * Uploads images to OBS object storage; bucket and region are the lessee's settings OBSBucketName and OBSRegion.
 */
public class OBSHttpFileTransferor extends RegionOSSFileTransferor {
    public OBSHttpFileTransferor(Context context, SyncState syncState) throws SyncTaskException {
        super(context, syncState);
    }

    @Override
    protected String getRegionEndpointFormat() {
        // %s takes the region setting unchanged, so it must already be a valid host label.
        return "https://obs.%s.myhuaweicloud.com";
    }

    @Override
    public String getCodeName() {
        return "obs";
    }
}
