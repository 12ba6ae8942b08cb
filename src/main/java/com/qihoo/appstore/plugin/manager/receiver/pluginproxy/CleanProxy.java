/*
 * Passes a broadcast intent to the clean plugin. On every call it fetches the plugin's
 * "clean_default" binder through RePlugin and converts it to the plugin interface. If no interface
 * comes back, a stat event is recorded instead. Throwables raised while fetching or calling are
 * caught and printed rather than passed to the caller.
 */
package com.qihoo.appstore.plugin.manager.receiver.pluginproxy;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.belrinex.cleanmaster.plugin.clean.export.IPluginCleanDefault;
import com.qihoo.appstore.plugin.manager.PluginManager;
import com.qihoo.appstore.plugin.manager.utils.StatHelper;
import com.qihoo360.replugin.RePlugin;

/**
 * 转发到清理插件
 */
public class CleanProxy {

    public static final String CLEAN_PLUGIN_NAME = "com.belrinex.cleanmaster.plugin.clean";

    public static void forwardReceiver(Intent intent) {

        if(PluginManager.INSTANCE.canLog()){
            Log.d("tesg","[CleanProxy|forwardReceiver]action:"+intent.getAction());
        }

        try {
            IPluginCleanDefault pluginCleanDefault = getInterface();
            // Null here means RePlugin supplied no usable binder for the clean plugin.
            if (pluginCleanDefault != null) {
                pluginCleanDefault.forwardBroadcastToCleanPlugin(intent);
            }else{
                StatHelper.INSTANCE.onReceiver("pm_clean_default_not_found");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static IPluginCleanDefault getInterface() {
        // Nothing is cached, so each forwarded broadcast costs a fresh binder lookup. A plugin
        // that becomes available later is picked up on the next call.
        IBinder pluginCleanDefaultIBinder = RePlugin.fetchBinder(CLEAN_PLUGIN_NAME, "clean_default", "-1");
        return IPluginCleanDefault.Stub.asInterface(pluginCleanDefaultIBinder);
    }
}
