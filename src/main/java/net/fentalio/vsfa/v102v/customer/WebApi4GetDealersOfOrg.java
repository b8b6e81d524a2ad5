/*
 * Requests the organisation's dealers once, asynchronously, and stores the raw reply where
 * CustomerEntity.CustomerDao.getAllDealerAsMap reads it.
 */
package net.fentalio.vsfa.v102v.customer;

import com.google.gson.JsonElement;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.vsfa.v001v.common.AsyncBaseEntity;
import net.fentalio.vsfa.v001v.common.AsyncGetInterface4;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * Fetches the dealers of the user's organisation (web API Customer.Dealer.GetDealersOfOrg) and keeps
 * the reply's Data (a list of {DealerID, DealerName}) in the state "DealersOfOrg".
 */
public class WebApi4GetDealersOfOrg
{
    public static final String ACTION_NAME = "Customer.Dealer.GetDealersOfOrg";

    public static void startAsync()
    {
        new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setActionName(ACTION_NAME)
                .addRequestParams("OrgID", VSfaConfig.getLastLoginEntity().getOrgID())
                .setOnError(response -> LogEx.w(ACTION_NAME, response))
                .setOnSuccessBeforePostExecute(response -> new BaseState("DealersOfOrg").putString("Data", JsonUtils.toJson(response.Data)).commit())
                .requestAsync(ApiResponse.class);
    }

    /**
     * Data is kept as a raw JsonElement and written back unchanged as JSON.
     */
    public static class ApiResponse extends AsyncBaseEntity<JsonElement>
    {
    }
}
