/*
 * Brings the app up against a StandInServer in three stacked steps: start points the app's API
 * address at the server, startAndSignIn adds a sign-in, and startAndSync adds the full download.
 * sync and waitUntil run the download to completion on the main looper before making the first
 * system role current, and setLesseeCM overwrites one lessee setting row.
 */
package net.fentalio.vsfa;

import static org.junit.Assert.assertTrue;

import com.sylatia.datasync2.SyncServer;
import com.sylatia.datasync2.SyncTaskManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v001v.common.StandInSignIn;
import net.fentalio.vsfa.v001v.common.VSfaConfig;
import server.StandInServer;

/**
 * For tests and the start command: the stand-in server on a free port, signed in.
 */
public class StandIn
{
    /** The stand-in server on a free port, the app's server address pointing at it. */
    public static StandInServer start() throws Exception
    {
        // Port 0 lets the server take any free port; it is seeded from the data file and keeps its
        // store under target.
        StandInServer lServer = StandInServer.start(0, new File("stubs/server/data.json"), new File("target/standin-store"));
        // The address must be set before signing in, or the sign-in would not reach this server.
        DebugInfo.DEBUG_API_SERVER_URL = lServer.getBaseUrl();
        return lServer;
    }

    public static StandInServer startAndSignIn() throws Exception
    {
        StandInServer lServer = start();
        StandInSignIn.signIn();
        return lServer;
    }

    /**
     * As the start command starts a component: signed in, the account's data brought by the app's
     * full download, its first role current.
     */
    public static StandInServer startAndSync() throws Exception
    {
        StandInServer lServer = startAndSignIn();
        sync();
        return lServer;
    }

    /** The app's full download of the signed-in account's data; then its first role is current. */
    public static void sync() throws InterruptedException
    {
        AtomicBoolean lSynced = new AtomicBoolean();
        // Success and failure both set the flag, so the wait ends either way; the role is only
        // chosen once the download has finished.
        SyncTaskManager.startDownloadModuleData(RuntimeEnvironment.getApplication(), null, false, () -> lSynced.set(true), () -> lSynced.set(true));
        waitUntil(lSynced::get);
        VSfaConfig.setCurrentRole(VSfaConfig.getSystemRole().get(0));
    }

    /** Runs the main looper until the condition holds (as SyncServer.await). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        // The supplier returns null until the condition holds; a null from await fails the test
        // with "timed out".
        assertTrue("timed out", SyncServer.await(() -> condition.getAsBoolean() ? Boolean.TRUE : null) != null);
    }

    public static void setLesseeCM(String key, String value)
    {
        // Deleting first leaves exactly one row per key, with the key itself used as the TID.
        DBHelper.execSQLByArgs("DELETE FROM CM01_LesseeCM WHERE Key = ?1", key);
        DBHelper.execSQLByArgs("INSERT INTO CM01_LesseeCM (TID, Key, Value) VALUES (?1, ?1, ?2)", key, value);
    }
}
