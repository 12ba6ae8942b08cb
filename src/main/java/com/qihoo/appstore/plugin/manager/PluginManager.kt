/*
 * One switch that the update task and the cloud start consult before each Log.d call.
 */
package com.qihoo.appstore.plugin.manager

object PluginManager {
    /**
     * Logging is on in debug builds only.
     */
    fun canLog(): Boolean {
        return BuildConfig.DEBUG
    }
}
