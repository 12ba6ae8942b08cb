/*
 * Starts the plug-in services that a server-supplied JSON array lists, keeping the last array that
 * parsed in the plug-in's preferences. A failed or malformed fetch therefore leaves the previous
 * list in place, and that list is still started. The update task calls updateCloudConfig after it
 * has walked its plug-in list.
 */
package com.qihoo.appstore.plugin.manager

import android.content.Context
import android.content.Intent
import android.util.Log
import com.qihoo.appstore.plugin.manager.repo.AppStoreRepo
import com.qihoo360.replugin.RePlugin
import org.json.JSONArray

/**
 * 云启动：按服务器配置启动服务，配置保存在插件的SharedPreferences中
 */
object CloudStartManager {
    private const val PREF_NAME = "cloud_start"
    private const val KEY_CONFIG = "config"

    /**
     * Fetches the configuration after an update check and keeps it; a failed fetch keeps the old
     * copy. Then starts what the kept copy lists.
     */
    fun updateCloudConfig() {
        try {
            val config = AppStoreRepo.getCloudConfigConfigUrl().readText()
            // The parsed result is thrown away: parsing only rejects text that is not a JSON
            // array, so such text never overwrites the kept copy.
            JSONArray(config)
            prefs().edit().putString(KEY_CONFIG, config).apply()
        } catch (e: Exception) {
            if (PluginManager.canLog()) {
                Log.d("PluginManagerTAG", "[CloudStartManager|updateCloudConfig]failed: $e")
            }
        }
        startCloudServiceByCache()
    }

    fun startCloudServiceByCache() {
        // Nothing has been kept yet, so there is nothing to start.
        val config = prefs().getString(KEY_CONFIG, null) ?: return
        val services = JSONArray(config)
        for (i in 0 until services.length()) {
            val item = services.getJSONObject(i)
            val intent = Intent()
            // getString throws when an item lacks pname or service, and that call sits outside the
            // per-item try, so the exception leaves this method.
            intent.setClassName(item.getString("pname"), item.getString("service"))
            try {
                // A start that throws is logged and skipped, so the items after it are still
                // started.
                RePlugin.getPluginContext().startService(intent)
            } catch (e: Exception) {
                if (PluginManager.canLog()) {
                    Log.d("PluginManagerTAG", "[CloudStartManager|startCloudServiceByCache]$intent: $e")
                }
            }
        }
    }

    private fun prefs() = RePlugin.getPluginContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
}
