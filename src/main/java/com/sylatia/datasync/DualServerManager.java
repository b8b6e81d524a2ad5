/*
 * Reads a server type's schema version with one query. CAST makes text versions compare as
 * numbers, so "10" outranks "9", and IFNULL turns a server with no metadata rows into 0.
 */
package com.sylatia.datasync;

import android.content.Context;

import net.fentalio.framework.db.DBHelper;

/**
 * The data schema version the app holds from each server ("MAIN" or "SECOND"): the highest one
 * its downloaded tables came with (t_table_metadata), 0 before any download.
 */
public class DualServerManager {
    public static int getCurrentSyncSchemaVersion(Context context, String serverType) {
        return DBHelper.getIntByArgs("SELECT IFNULL(MAX(CAST(f_schema_version AS INTEGER)), 0) FROM t_table_metadata WHERE f_server_type = ?1", new String[]{serverType});
    }
}
