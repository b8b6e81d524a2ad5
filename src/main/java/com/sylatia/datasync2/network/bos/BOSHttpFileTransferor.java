/*
 * Supplies only the code name and the public endpoint format, and the base class builds all else
 * from them. The region fills the first host label of the endpoint, and the bucket is then put in
 * front of it.
 */
package com.sylatia.datasync2.network.bos;

import android.content.Context;

import com.sylatia.datasync2.SyncState;
import com.sylatia.datasync2.SyncTaskException;
import com.sylatia.datasync2.network.RegionOSSFileTransferor;

/**
 * Uploads images to BOS object storage; bucket and region are the lessee's settings BOSBucketName and BOSRegion.
 */
public class BOSHttpFileTransferor extends RegionOSSFileTransferor {
    public BOSHttpFileTransferor(Context context, SyncState syncState) throws SyncTaskException {
        super(context, syncState);
    }

    @Override
    protected String getRegionEndpointFormat() {
        // %s takes the region setting unchanged, so it must already be a valid host label.
        return "https://%s.bcebos.com";
    }

    @Override
    public String getCodeName() {
        return "bos";
    }
}
