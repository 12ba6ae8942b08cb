/*
 * Reports whether the test hosts should be used, taken from the use_test_host flag and false when
 * it is unset. AppStoreRepoTest flips the flag between calls and sees the port change.
 */
package com.qihoo.appstore.plugin.manager.utils

import android.content.Context
import com.qihoo360.replugin.RePlugin

object ConfigUtils {
    /**
     * Read from the plug-in's "plugin_config" preferences on every call.
     */
    fun isUseTestHost(): Boolean {
        return RePlugin.getPluginContext().getSharedPreferences("plugin_config", Context.MODE_PRIVATE)
            .getBoolean("use_test_host", false)
    }
}
