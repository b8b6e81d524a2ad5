/*
 * Supplies only the code name and the public endpoint format, and the base class builds all else
 * from them. The region fills the host label right after "cos.", and the bucket is put before
 * "cos".
 */
package com.sylatia.datasync2.network.cos;

import android.content.Context;

import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.RegionOSSFileTransferor;

/**
 * Uploads images to COS object storage; bucket and region are the lessee's settings COSBucketName and COSRegion.
 */
public class COSHttpFileTransferor extends RegionOSSFileTransferor {
    public COSHttpFileTransferor(Context context, SyncState syncState) throws SyncTaskException {
        super(context, syncState);
    }

    @Override
    protected String getRegionEndpointFormat() {
        // %s takes the region setting unchanged, so it must already be a valid host label.
        return "https://cos.%s.myqcloud.com";
    }

    @Override
    public String getCodeName() {
        return "cos";
    }
}
