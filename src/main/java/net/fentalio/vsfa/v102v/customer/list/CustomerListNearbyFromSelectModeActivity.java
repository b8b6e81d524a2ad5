/*
 * Inherits the customer list and its result from CustomerListSelectModeActivity and adds a
 * launcher that hands back the picked customer.
 */
package net.fentalio.vsfa.v102v.customer.list;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * Picks a customer near the user. Without a location here it offers the user's customers.
 */
public class CustomerListNearbyFromSelectModeActivity extends CustomerListSelectModeActivity
{
    public interface OnActivityResultListener
    {
        void onCustomerSelected(@NonNull CustomerEntity entity);
    }

    public static void startActivityForResult(Activity activity, String customerStatusKey, boolean isSelectMode, OnActivityResultListener listener)
    {
        ((BaseActivity) activity).startActivityForResult(new Intent(activity, CustomerListNearbyFromSelectModeActivity.class), (resultCode, data) -> {
            // The listener is called only for RESULT_OK with a TID in the data; cancelled or empty
            // results are dropped without a call.
            CustomerEntity lEntity = resultCode == RESULT_OK ? getCustomerEntityFromIntentData(data) : null;
            if (lEntity != null) {
                listener.onCustomerSelected(lEntity);
            }
        });
    }
}
