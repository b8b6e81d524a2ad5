package net.fentalio.vsfa.v102v.customer;

import com.google.gson.JsonObject;

import net.fentalio.framework.BaseState;
import net.fentalio.framework.exception.LogEx;
import net.fentalio.framework.utils.JsonUtils;
import net.fentalio.framework.utils.NetUtils;
import net.fentalio.vsfa.v001v.common.LoginEntity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;

/**
 * Fetches the dealers of the user's organisation (web API Customer.Dealer.GetDealersOfOrg) and keeps
 * the reply's Data (a list of {DealerID, DealerName}) in the state "DealersOfOrg".
 */
public class WebApi4GetDealersOfOrg {
    public static final String ACTION_NAME = "Customer.Dealer.GetDealersOfOrg";

    public static void startAsync() {
        new Thread(() -> {
            try {
                LoginEntity lLogin = VSfaConfig.getLastLoginEntity();
                JsonObject lParameters = new JsonObject();
                lParameters.addProperty("OrgID", lLogin.getOrgID());
                JsonObject lBody = new JsonObject();
                lBody.addProperty("DomainID", lLogin.getDomainID());
                lBody.add("Parameters", lParameters);
                String lReply = NetUtils.postWithString(lLogin.getApiUrl() + "?type=Product&action=" + ACTION_NAME, JsonUtils.toJson(lBody), false);
                JsonObject lRoot = JsonUtils.fromJson(lReply, JsonObject.class);
                if (lRoot != null && lRoot.get("ResultCode").getAsInt() == 0) {
                    new BaseState("DealersOfOrg").putString("Data", JsonUtils.toJson(lRoot.get("Data"))).commit();
                }
            } catch (Exception e) {
                LogEx.w("WebApi4GetDealersOfOrg", e);
            }
        }).start();
    }
}
