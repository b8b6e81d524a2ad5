/*
 * tryAutoFill writes a debug log with the customer id and returns. It leaves the fragment and the
 * callback untouched, so the sale stays as the user entered it.
 */
package net.fentalio.vsfa.v104v.work.sell;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v001v.common.AutoOrderBaseManager;

/**
 * Fills a visit's sale from an automatic order suggestion. This flavour has no suggestion
 * service, so nothing is suggested and the callback is not run.
 */
public class AutoOrderManager4Sell
{
    public static void tryAutoFill(SellFragment_MPU fragment, String customerId, Runnable1<AutoOrderBaseManager.SuggestedInfo> onSuggested)
    {
        LogEx.d("AutoOrderManager4Sell", "tryAutoFill", "no suggestion service", customerId);
    }
}
