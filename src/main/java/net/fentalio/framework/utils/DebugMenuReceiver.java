/*
 * Handles the debug menu broadcast by choosing an item from DebugHelper's list. A non-empty "name"
 * extra is matched against item labels first, then a non-negative "index" extra is tried; an
 * unmatched value, or neither extra, shows a toast and falls back to the dialog list.
 */
package net.fentalio.framework.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

class DebugMenuReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent == null){
            DebugHelper.showDebugMenuList();
            return;
        }

        List<Runnable> lMenuArr = DebugHelper.getMenuList();

        final String lName = TextUtils.valueOfNoNull(intent.getStringExtra("name"));
        if(TextUtils.isNotEmptyAndNotOnlyWhiteSpace(lName)){
            for (Runnable lValue : lMenuArr)
            {
                // Labels can carry the current state, so for example "DB调试:开" matches the database
                // toggle only while its debug mode is on.
                if (lName.equals(lValue.toString()))
                {
                    // Toasted before running, so a toggle shows its old state here.
                    ToastEx.makeTextAndShowShort(lValue.toString());
                    lValue.run();
                    return;
                }
            }
            ToastEx.makeTextAndShowShort("无效的调试菜单name="+lName);
            DebugHelper.showDebugMenuList();
            return;
        }
        int lIndex = intent.getIntExtra("index",-1);
        if(lIndex > -1) {
            if (lIndex < lMenuArr.size()) {
                final Runnable lValue = lMenuArr.get(lIndex);
                ToastEx.makeTextAndShowShort(lValue.toString());
                lValue.run();
            }else {
                ToastEx.makeTextAndShowShort("无效的调试菜单index="+lIndex);
                DebugHelper.showDebugMenuList();
            }
            return;
        }

        ToastEx.makeTextAndShowShort("可触发参数:\n--es name 名称\n--ei index 索引");
        DebugHelper.showDebugMenuList();
    }
}
