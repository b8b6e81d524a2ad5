/*
 * Fetches the customers for one customer ID and org ID through an AsyncGetInterface4 builder with
 * a dialog. Each returned row becomes a CustomerEntity, and the list is handed to onOk. A failure
 * is logged and only onError runs.
 */
package net.fentalio.vsfa.v001v.common;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fentalio.framework.Runnable1;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.vsfa.v102v.customer.CustomerEntity;

/**
 * Downloads customers by ID (BaseData.Customer.DownloadByID) and keeps them on the device.
 */
public class InterfaceDownCustomer
{
    private static final String ACTION_NAME = "BaseData.Customer.DownloadByID";

    public static class ApiResponse extends AsyncBaseEntity<List<Map<String, String>>>
    {
    }

    /**
     * onError runs when the download fails; onOk gets the customers (maybe none).
     */
    public static void startDownloadByCustomerIdAsync(Context context, String orgId, String customerId, Runnable onError, Runnable1<List<CustomerEntity>> onOk)
    {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(ACTION_NAME)
                .addRequestParams("CustomerID", customerId)
                .addRequestParams("OrgID", orgId)
                .setOnError(e -> {
                    LogEx.w(ACTION_NAME, e);
                    onError.run();
                })
                .setOnSuccess(response -> {
                    List<CustomerEntity> lList = new ArrayList<>();
                    // Each row is a column-to-value map, and every pair is copied into the entity
                    // with setValue, so the entity gets exactly the columns the reply sent.
                    for (Map<String, String> lRow : response.Data) {
                        CustomerEntity lEntity = new CustomerEntity();
                        for (Map.Entry<String, String> lEntry : lRow.entrySet()) {
                            lEntity.setValue(lEntry.getKey(), lEntry.getValue());
                        }
                        lList.add(lEntity);
                    }
                    // The list keeps the reply's row order; an empty Data gives onOk an empty
                    // list.
                    onOk.run(lList);
                })
                .requestAsyncWithDialog(context, ApiResponse.class);
    }
}
