/*
 * Wraps one private SharedPreferences file with a single editor made at construction. Put and
 * remove calls pile up in that editor and reach the file only on commit, while getString reads
 * what is already stored. Objects go in and out as JSON text through JsonUtils. The constructors
 * without a Context use BaseApplication.getInstance, so the application's onCreate must have run.
 */
package net.fentalio.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import net.fentalio.framework.utils.JsonUtils;

/**
 * One named SharedPreferences file. With a dir the file is named dir/name, so all states of a dir
 * can be cleared together.
 */
public class BaseState
{
    protected SharedPreferences mPreferences;
    /**
     * One editor for the object's whole life; each put returns it so calls can chain, and nothing
     * is written until commit.
     */
    protected SharedPreferences.Editor mEditor;

    public BaseState(String name)
    {
        this(BaseApplication.getInstance(), name);
    }

    public BaseState(String dir, String name)
    {
        // The name is dir, a dot, then name: dir "user" and name "login" give "user.login", stored
        // as user.login.xml, which clearStateDir(context, "user") matches.
        this(BaseApplication.getInstance(), dir + "." + name);
    }

    public BaseState(Context context, String name)
    {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    public String getString(String key, String defValue)
    {
        return mPreferences.getString(key, defValue);
    }

    public SharedPreferences.Editor putString(String key, String value)
    {
        return mEditor.putString(key, value);
    }

    public SharedPreferences.Editor putBoolean(String key, boolean value)
    {
        return mEditor.putBoolean(key, value);
    }

    public SharedPreferences.Editor remove(String key)
    {
        return mEditor.remove(key);
    }

    public boolean commit()
    {
        return mEditor.commit();
    }

    public <T> T getObjectFromJson(String key, Class<T> clazz)
    {
        return JsonUtils.fromJson(getString(key, null), clazz);
    }

    public SharedPreferences.Editor putObjectAsJson(String key, Object value)
    {
        return putString(key, JsonUtils.toJson(value));
    }

    /**
     * Deletes every state file made with the given dir.
     */
    public static void clearStateDir(Context context, String dir)
    {
        // SharedPreferences files live as XML in the shared_prefs folder of the app's data dir;
        // listFiles gives null when that folder does not exist yet.
        File[] lFiles = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        if (lFiles == null) {
            return;
        }
        for (File lFile : lFiles) {
            // The dot in the prefix keeps dir "user" from matching files of dir "users".
            if (lFile.getName().startsWith(dir + ".")) {
                // Strips the .xml suffix to get back the name getSharedPreferences expects.
                String lName = lFile.getName().replaceAll("\\.xml$", "");
                // Each file is emptied and committed through the preferences API, so instances
                // already open in the process see the change; the file itself stays.
                context.getSharedPreferences(lName, Context.MODE_PRIVATE).edit().clear().commit();
            }
        }
    }
}
