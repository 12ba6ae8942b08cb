/*
 * Passes a broadcast intent to the lock-screen plugin, following the same pattern as CleanProxy.
 * It fetches the "qlockscreen_default" binder through RePlugin on each call and invokes
 * forwardBroadcast on the resulting interface, recording a stat event when none is available.
 * Unlike CleanProxy, it also logs the resolved interface, and it prints caught throwables only
 * when PluginManager allows logging. When logging is off, failures here leave no trace beyond the
 * missing-interface stat.
 */
package com.qihoo.appstore.plugin.manager.receiver.pluginproxy;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dplatform.qlockscreen.IQLockScreen;
import com.qihoo.appstore.plugin.manager.PluginManager;
import com.qihoo.appstore.plugin.manager.utils.StatHelper;
import com.qihoo360.replugin.RePlugin;

public class QLockScreenProxy {


    private static final String QLOCKSCREEN_PLUGIN_NAME = "com.qihoo.appstore.qlockscreen";

    public static void forwardReceiver(Intent intent) {

        if(PluginManager.INSTANCE.canLog()){
            Log.d("tesg","[QLockScreenProxy|forwardReceiver]action:"+intent.getAction());
        }

        try {
            IQLockScreen qLockScreen = getInterface();
            if(PluginManager.INSTANCE.canLog()){
                Log.d("tesg","[QLockScreenProxy|forwardReceiver]IQLockScreen:"+qLockScreen);
            }
            // Null means the lock-screen plugin's binder could not be obtained.
            if (qLockScreen != null) {
                 qLockScreen.forwardBroadcast(intent);
            }else{
                StatHelper.INSTANCE.onReceiver("pm_qlockscreen_default_not_found");
            }
        } catch (Throwable e) {
            // Exceptions are swallowed silently unless logging is enabled.
            if(PluginManager.INSTANCE.canLog()){
                e.printStackTrace();
            }
        }
    }

    private static IQLockScreen getInterface() {
        // Looked up fresh on every call with no caching, as in CleanProxy.
        IBinder qlockscreenDefaultIBinder = RePlugin.fetchBinder(QLOCKSCREEN_PLUGIN_NAME, "qlockscreen_default", "-1");
        return IQLockScreen.Stub.asInterface(qlockscreenDefaultIBinder);
    }
}
