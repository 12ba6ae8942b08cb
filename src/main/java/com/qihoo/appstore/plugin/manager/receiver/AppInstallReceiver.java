/*
 * Handles broadcasts for packages being added, replaced and removed. Each one records a stat
 * naming the action, then passes the intent unchanged to CleanProxy. A null intent, a null action
 * or any other action does nothing.
 */
package com.qihoo.appstore.plugin.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo.appstore.plugin.manager.receiver.pluginproxy.CleanProxy;
import com.qihoo.appstore.plugin.manager.utils.StatHelper;

//应用安装、替换、卸载广播交给清理插件处理
public class AppInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Switching on a null String would throw a NullPointerException, so the action is checked
        // before the switch.
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_PACKAGE_ADDED: {
                    // The stat is recorded before forwarding, so it is logged even when the clean
                    // plug-in cannot be reached.
                    StatHelper.INSTANCE.onReceiver("pm_package_added");
                    CleanProxy.forwardReceiver(intent);
                } break;
                case Intent.ACTION_PACKAGE_REPLACED: {
                    StatHelper.INSTANCE.onReceiver("pm_package_replaced");
                    CleanProxy.forwardReceiver(intent);
                } break;
                case Intent.ACTION_PACKAGE_REMOVED: {
                    StatHelper.INSTANCE.onReceiver("pm_package_removed");
                    CleanProxy.forwardReceiver(intent);
                } break;
            }
        }
    }
}
