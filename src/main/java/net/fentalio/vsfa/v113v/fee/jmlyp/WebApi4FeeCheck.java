/*
 * Sends one request through the AsyncGetInterface4 builder with CustomerID and FeeItemID, shows a
 * dialog while it runs, and maps the outcome to one of two callbacks. The body of a successful
 * reply is never examined.
 */
package net.fentalio.vsfa.v113v.fee.jmlyp;

import android.content.Context;

import androidx.annotation.Nullable;

import com.google.gson.JsonElement;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;

/**
 * Asks the server (action JML.FeeAgreement.Check) whether the customer may sign an agreement, or,
 * given a fee item, that item. A refusal or a failed call goes to onError; a pass runs onPassed.
 */
public class WebApi4FeeCheck
{
    /**
     * Also the action label written to the warning log.
     */
    public static final String ACTION_NAME = "JML.FeeAgreement.Check";

    /**
     * JsonElement as the data type accepts any JSON shape, since nothing is read from it.
     */
    public static class ApiResponse extends AsyncBaseEntity<JsonElement>
    {
    }

    /**
     * A null feeItemId is still added as a parameter as it is; reaching onSuccess alone counts as
     * a pass, and the response is ignored.
     */
    public static void execute(Context context, String customerId, @Nullable String feeItemId, String tag, Runnable1<Exception> onError, Runnable onPassed)
    {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(ACTION_NAME)
                .addRequestParams("CustomerID", customerId)
                .addRequestParams("FeeItemID", feeItemId)
                .setOnError(e -> {
                    // Logged with the caller's tag and both IDs before the exception is handed on,
                    // so each caller's failures can be traced.
                    LogEx.w(tag, ACTION_NAME, customerId, feeItemId, e);
                    onError.run(e);
                })
                .setOnSuccess(response -> onPassed.run())
                .requestAsyncWithDialog(context, ApiResponse.class);
    }
}
