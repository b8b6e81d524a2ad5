/*
 * Helpers for sync tests. One starts a StandInServer with a temporary store and signs in a fixed
 * account against it. Another polls the main looper until a condition holds. Others read the rows
 * the server kept from data uploads.
 */
package com.sylatia.datasync2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.function.Supplier;

import net.fentalio.vsfa.v001v.common.LoginEntity;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import net.fentalio.vsfa.v020v.sync.SyncService;
import server.StandInServer;

/**
 * The stand-in server of a sync test, and the account signed in against it with the sync
 * configured as at sign-in.
 */
public class SyncServer
{
    public static StandInServer startAndSignIn(Context context) throws Exception
    {
        // The server's data starts from stubs/server/data.json. Uploaded files go to a new
        // temporary directory on each call.
        StandInServer lServer = StandInServer.start(0, new File("stubs/server/data.json"), Files.createTempDirectory("store").toFile());
        LoginEntity lLogin = new LoginEntity();
        lLogin.setValue("AccountID", "A1");
        lLogin.setValue("PersonID", "P1");
        lLogin.setValue("PersonName", "张伟");
        lLogin.setValue("OrgID", "O2");
        lLogin.setValue("DomainID", "DM1");
        lLogin.setValue("Token", "TK1");
        // Points the app's API at the server just started, so every later request reaches it.
        lLogin.setValue("ApiUrl", lServer.getBaseUrl() + "/api");
        VSfaConfig.setLastLoginEntity(lLogin);
        SyncService.initSyncTaskManager(context);
        return lServer;
    }

    /**
     * Runs the main looper until the value is there (20 s at most) and gives it.
     */
    public static <T> T await(Supplier<T> value) throws InterruptedException
    {
        long lEnd = System.currentTimeMillis() + 20000;
        T lValue = value.get();
        while (lValue == null && System.currentTimeMillis() < lEnd) {
            // Idling the main looper runs the callbacks that background work posted to it. The 20
            // ms sleep gives those threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            lValue = value.get();
        }
        // One last idle makes sure main-thread work queued with the final value, such as toasts,
        // has run before the caller asserts. On timeout the value is null.
        shadowOf(Looper.getMainLooper()).idle();
        return lValue;
    }

    /**
     * The task's status once it has ended (2 or 3).
     */
    public static String awaitEnd(String taskId) throws InterruptedException
    {
        return await(() -> {
            String lStatus = SyncTaskManager.getTaskStatus(taskId);
            // Any other status keeps the wait going, including null before the task row exists.
            return "2".equals(lStatus) || "3".equals(lStatus) ? lStatus : null;
        });
    }

    /**
     * The rows of the table that the server took from the app's data uploads (none: empty).
     */
    public static JsonArray uploaded(StandInServer server, String table)
    {
        JsonObject lUploads = server.data.getAsJsonObject("SyncUploads");
        return lUploads == null || !lUploads.has(table) ? new JsonArray() : lUploads.getAsJsonArray(table);
    }

    /**
     * The first uploaded row of the table whose column holds the value, or null.
     */
    public static JsonObject uploadedRow(StandInServer server, String table, String column, String value)
    {
        for (JsonElement lRow : uploaded(server, table)) {
            // Assumes every row has the column. A row without it throws.
            if (value.equals(lRow.getAsJsonObject().get(column).getAsString())) {
                return lRow.getAsJsonObject();
            }
        }
        return null;
    }
}
