/*
 * Packs the work type key and the agreement TID into the intent as string extras under the two
 * public keys, which any reader of the extras must use.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.content.Context;
import android.content.Intent;

import net.fentalio.vsfa.v001v.common.PlainScreenActivity;

/**
 * The view of a saved agreement: a plain screen showing its title and what it is handed.
 */
public class FeeViewActivity extends PlainScreenActivity
{
    public static final String EXTRA_KEY_STR_WORK_TYPE_KEY = "WorkTypeKey";
    public static final String EXTRA_KEY_STR_FEE_TID = "FeeTid";

    /**
     * Also from a context that is no activity (a new task then).
     */
    public static void startActivity(Context context, String workTypeKey, String feeTid)
    {
        Intent lIntent = new Intent(context, FeeViewActivity.class);
        lIntent.putExtra(EXTRA_KEY_STR_WORK_TYPE_KEY, workTypeKey);
        lIntent.putExtra(EXTRA_KEY_STR_FEE_TID, feeTid);
        // The flag is added for every caller, activities included, which is what lets a context
        // that is not an activity start the screen.
        lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(lIntent);
    }
}
