/*
 * Sends a local in-app broadcast that carries the work step ID. Receivers registered for
 * ACTION_REFRESH_TOTAL_INFO can then recompute that step's totals.
 */
package net.fentalio.vsfa.v132v.promotion;

import android.content.Intent;

import net.fentalio.framework.utils.LocalBroadcastUtils;

/**
 * Tells the promotion views of a visit that a step's totals changed.
 */
public class PromotionManager
{
    public static final String ACTION_REFRESH_TOTAL_INFO = "net.fentalio.vsfa.RefreshTotalInfo";

    public static void RefreshTotalInfoLocalBroadcast_sendBroadcast(String workStepId)
    {
        LocalBroadcastUtils.sendBroadcast(new Intent(ACTION_REFRESH_TOTAL_INFO).putExtra("WorkStepId", workStepId));
    }
}
