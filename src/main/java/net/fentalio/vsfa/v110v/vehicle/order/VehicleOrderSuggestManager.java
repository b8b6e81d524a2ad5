/*
 * Unpacks the result of the suggestion web screen: the listener turns the returned JSON into a
 * SuggestedInfo and hands it to the subclass.
 */
package net.fentalio.vsfa.v110v.vehicle.order;

import android.app.Activity;
import android.content.Intent;

import net.fentalio.framework.AvoidOnActivityResultListener;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.v001v.common.AutoOrderBaseManager;

public class VehicleOrderSuggestManager
{
    /**
     * Receives the suggestion that VehicleOrderSuggestWebActivity returns as JSON in the extra
     * "SuggestedInfo".
     */
    public static abstract class OnVehicleOrderSuggestListener implements AvoidOnActivityResultListener
    {
        @Override
        public void onActivityResult(int resultCode, Intent data)
        {
            // A cancelled result or a missing intent is ignored, and the subclass is not called.
            if (resultCode == Activity.RESULT_OK && data != null) {
                onVehicleOrderSuggest(JsonUtils.fromJson(data.getStringExtra("SuggestedInfo"), AutoOrderBaseManager.SuggestedInfo.class));
            }
        }

        protected abstract void onVehicleOrderSuggest(AutoOrderBaseManager.SuggestedInfo suggestedInfo);
    }
}
