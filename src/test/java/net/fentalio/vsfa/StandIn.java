package net.fentalio.vsfa;

import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sylatia.datasync2.SyncServer;


import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.fentalio.framework.db.DBHelper;
import net.fentalio.vsfa.v001v.common.StandInSignIn;
import server.StandInServer;

/**
 * For tests and the start command: the stand-in server on a free port, signed in.
 */
public class StandIn
{
    /** The stand-in server on a free port, the app's server address pointing at it. */
    public static StandInServer start() throws Exception
    {
        StandInServer lServer = StandInServer.start(0, new File("stubs/server/data.json"), new File("target/standin-store"));
        DebugInfo.DEBUG_API_SERVER_URL = lServer.getBaseUrl();
        return lServer;
    }

    public static StandInServer startAndSignIn() throws Exception
    {
        StandInServer lServer = start();
        StandInSignIn.signIn();
        return lServer;
    }

    /** Runs the main looper until the condition holds (as SyncServer.await). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException
    {
        assertTrue("timed out", SyncServer.await(() -> condition.getAsBoolean() ? Boolean.TRUE : null) != null);
    }

    public static void setLesseeCM(String key, String value)
    {
        DBHelper.execSQLByArgs("INSERT OR REPLACE INTO CM01_LesseeCM (TID, Key, Value) VALUES (?1, ?1, ?2)", key, value);
    }

    /** Writes the tables under each key of the server's data.json (table name to rows) into the app's database. */
    public static void loadTables(String... keys) throws Exception
    {
        JsonElement lData = JsonParser.parseReader(new FileReader("stubs/server/data.json"));
        for (String lKey : keys) {
            for (Map.Entry<String, JsonElement> lTable : lData.getAsJsonObject().getAsJsonObject(lKey).entrySet()) {
                for (JsonElement lRow : lTable.getValue().getAsJsonArray()) {
                    ContentValues lValues = new ContentValues();
                    for (Map.Entry<String, JsonElement> lColumn : lRow.getAsJsonObject().entrySet()) {
                        lValues.put("\"" + lColumn.getKey() + "\"", lColumn.getValue().getAsString());
                    }
                    DBHelper.insertOrReplace(lTable.getKey(), lValues);
                }
            }
        }
    }
}
