/*
 * Signs in by asking the server at DebugInfo.DEBUG_API_SERVER_URL for its account through the
 * "StandIn.SignIn" action, turning the reply into the saved LoginEntity and then setting up the
 * data sync. It blocks on the network and throws whatever the request throws.
 */
package net.fentalio.vsfa.v001v.common;

import androidx.annotation.WorkerThread;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fentalio.vsfa.DebugInfo;
import net.fentalio.vsfa.VSfaApplication;
import net.fentalio.vsfa.v020v.sync.SyncService;

/**
 * Sign-in stand-in: no password check. Asks the server at DebugInfo.DEBUG_API_SERVER_URL for its
 * account and keeps it as the signed-in account, with ApiUrl pointing at that server, then
 * configures the data sync for it.
 */
public class StandInSignIn
{
    public static final String API_ACTION_NAME = "StandIn.SignIn";

    /**
     * Must run off the main thread, because request waits for the server's reply.
     */
    @WorkerThread
    public static LoginEntity signIn() throws Exception
    {
        String lApiUrl = DebugInfo.DEBUG_API_SERVER_URL + "/api";
        ApiResponse lResponse = new AsyncGetInterface4.AsyncGetInterface4Api.Builder<ApiResponse>()
                .setApiUrl(lApiUrl)
                .setActionName(API_ACTION_NAME)
                .request(ApiResponse.class);
        LoginEntity lEntity = new LoginEntity();
        // Every field of the reply's Data map becomes a value of the account under the same name.
        for (Map.Entry<String, String> lEntry : lResponse.Data.entrySet()) {
            lEntity.setValue(lEntry.getKey(), lEntry.getValue());
        }
        // Set after the copy, so it replaces any ApiUrl the reply held; ServerConfig later takes
        // the web page host from it.
        lEntity.setValue("ApiUrl", lApiUrl);
        VSfaConfig.setLastLoginEntity(lEntity);
        SyncService.initSyncTaskManager(VSfaApplication.getInstance());
        return lEntity;
    }

    public static class ApiResponse extends AsyncBaseEntity<LinkedHashMap<String, String>>
    {
    }
}
