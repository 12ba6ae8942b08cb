/*
 * Stand-in for the plug-in host framework that loads this plug-in: only the members the plug-in calls,
 * plus the host's part (attach, registerBinder) that the start example and the tests call. It installs
 * a plug-in by reading the APK's package and version through the package manager and recording them.
 */
package com.qihoo360.replugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import com.qihoo360.replugin.model.PluginInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RePlugin {
    private static Context sContext;
    private static final Map<String, PluginInfo> sInstalled = new ConcurrentHashMap<>();
    private static final Map<String, IBinder> sBinders = new ConcurrentHashMap<>();

    /** The host hands in its context; the plug-in runs in the same one here. */
    public static void attach(Context context) {
        sContext = context;
        sInstalled.clear();
        sBinders.clear();
    }

    /** Another plug-in makes its binder known under its plug-in name and a binder name. */
    public static void registerBinder(String pluginName, String binderName, IBinder binder) {
        sBinders.put(pluginName + "/" + binderName, binder);
    }

    public static Context getHostContext() {
        return sContext;
    }

    /**
     * This stub returns the same context as getHostContext, whereas RePlugin gives a plug-in its
     * own context, separate from the host's.
     */
    public static Context getPluginContext() {
        return sContext;
    }

    /** The binder another plug-in registered, or null; the process is not looked at here. */
    public static IBinder fetchBinder(String pluginName, String binderName, String process) {
        return sBinders.get(pluginName + "/" + binderName);
    }

    public static PluginInfo getPluginInfo(String pluginName) {
        return sInstalled.get(pluginName);
    }

    /** Null when the file is no APK the package manager can read. */
    public static PluginInfo install(String path) {
        PackageInfo pi = sContext.getPackageManager().getPackageArchiveInfo(path, 0);
        if (pi == null) {
            return null;
        }
        // Replacing an installed version takes effect at the plug-in's next start.
        PluginInfo info = new PluginInfo(pi.packageName, pi.versionCode, path, sInstalled.containsKey(pi.packageName));
        sInstalled.put(pi.packageName, info);
        return info;
    }
}
