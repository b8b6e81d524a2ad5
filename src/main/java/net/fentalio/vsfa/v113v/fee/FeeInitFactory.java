/*
 * Thin static entry points into the fee screens. startAddActivity passes the fragment itself, so
 * the form's result comes back to that fragment.
 */
package net.fentalio.vsfa.v113v.fee;

import net.fentalio.framework.BaseFragment;
import net.fentalio.vsfa.v113v.fee.jmlyp.FeeAddActivity;
import net.fentalio.vsfa.v113v.fee.jmlyp.FeeViewActivity;

/**
 * Opens the fee screens from a work step: the view of an agreement and the new agreement form,
 * whose RESULT_OK comes back to the fragment.
 */
public class FeeInitFactory {
    public static void startViewActivity(BaseFragment fragment, String workTypeKey, String feeTid) {
        // Only the fragment's context is used here, so the view screen sends no result back to the
        // fragment.
        FeeViewActivity.startActivity(fragment.getContext(), workTypeKey, feeTid);
    }

    /** The phone is left to the form, which takes the customer's. */
    public static void startAddActivity(BaseFragment fragment, String workTypeKey, String customerID, String customerName) {
        FeeAddActivity.startActivityForResult(fragment, workTypeKey, customerID, customerName, null);
    }
}
