/*
 * Debug menu item that toggles database debug mode; its label shows the current state, and running
 * it flips that state and toasts the new one.
 */
package net.fentalio.framework.utils;

import androidx.annotation.NonNull;

import net.fentalio.framework.db.DBHelper;

class DbDebugMenu implements Runnable
{

    @Override
    @NonNull
    public String toString()
    {
        return "DB调试:" + (DBHelper.getDebugMode() ? "开":"关");
    }

    public void run()
    {
        DBHelper.setDebugMode(!DBHelper.getDebugMode());
        ToastEx.makeTextAndShowShort("数据库调试:" + (DBHelper.getDebugMode() ? "开":"关"));
    }
}
