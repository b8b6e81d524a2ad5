/*
 * Opens the customer picker and passes the chosen customer to a listener instead of
 * onActivityResult.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import net.fentalio.framework.BaseActivity;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;
import net.fentalio.vsfa.v102v.customer.list.CustomerListSelectModeActivity;

/**
 * Picks a customer of the user's organisation for a vehicle order.
 */
public class VehicleOrderV5CustomerListActivity extends CustomerListSelectModeActivity
{
    public interface OnActivityResultListener
    {
        void onCustomerSelected(@NonNull CustomerEntity entity);
    }

    /**
     * The activity must be a BaseActivity or the cast throws; its result callback is what forwards
     * the customer.
     */
    public static void startActivityForResult(Activity activity, OnActivityResultListener listener)
    {
        ((BaseActivity) activity).startActivityForResult(new Intent(activity, VehicleOrderV5CustomerListActivity.class), (resultCode, data) -> {
            // The listener runs only when a customer came back; a cancel or an empty result leads
            // to no call.
            CustomerEntity lEntity = resultCode == RESULT_OK ? getCustomerEntityFromIntentData(data) : null;
            if (lEntity != null) {
                listener.onCustomerSelected(lEntity);
            }
        });
    }
}
