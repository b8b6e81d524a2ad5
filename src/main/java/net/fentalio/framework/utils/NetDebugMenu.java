/*
 * Debug menu item that flips network debug mode when run; its label and the toast each read the
 * state at the moment they are built.
 */
package net.fentalio.framework.utils;

import androidx.annotation.NonNull;

class NetDebugMenu implements Runnable
{

    @Override
    @NonNull
    public String toString()
    {
        return "网络调试:" + (NetUtils.getDebugMode() ? "开":"关");
    }

    public void run()
    {
        NetUtils.setDebugMode(!NetUtils.getDebugMode());
        ToastEx.makeTextAndShowShort("网络调试:" + (NetUtils.getDebugMode() ? "开":"关"));
    }
}
