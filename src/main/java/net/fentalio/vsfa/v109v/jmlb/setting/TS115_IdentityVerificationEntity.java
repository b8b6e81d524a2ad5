/*
 * Reads the signed-in person's ID-card verification rows that are neither deleted nor invalid. The
 * entity adds nothing to BaseEntity. The DAO is a static helper that takes the person id on the
 * caller's thread, queries on a new thread and posts the list back through a main-looper Handler.
 */
package net.fentalio.vsfa.v109v.jmlb.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.db.BaseEntity;
import net.fentalio.framework.db.DBHelper;
import net.fentalio.framework.db.KeyValueEntity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * The signed-in person's ID-card verifications.
 */
public class TS115_IdentityVerificationEntity extends BaseEntity
{
    public static class DAO
    {
        /**
         * Reads the valid ID cards (TID, card holder) off the UI thread and hands them to the
         * callback on the UI thread.
         */
        public static void getValidIdCardListAsync(Context context, Runnable1<List<KeyValueEntity>> callback)
        {
            // The person id is read before the thread starts, so the query uses whoever was signed
            // in at call time.
            final String lPersonId = VSfaConfig.getLastLoginEntity().getPersonID();
            // Built on the main looper so the post below runs on the UI thread whatever thread
            // called this method.
            final Handler lHandler = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                // ?1 binds lPersonId; each row becomes a KeyValueEntity of TID and IdCardName.
                List<KeyValueEntity> lList = DBHelper.getKeyValueEntityList(DBHelper.getCursorByArgs(
                        "SELECT TID, IdCardName FROM TS115_IdentityVerification WHERE IsDelete = 0 AND IsValid = 1 AND PersonID = ?1", lPersonId));
                lHandler.post(() -> callback.run(lList));
            }).start();
        }
    }
}
