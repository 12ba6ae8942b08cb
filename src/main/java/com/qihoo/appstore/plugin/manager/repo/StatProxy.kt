/*
 * Passes stat calls on to StatAgent with the host's context rather than the plug-in's, so stats
 * are recorded by the host.
 */
package com.qihoo.appstore.plugin.manager.repo

import android.os.Bundle
import com.qihoo360.replugin.RePlugin
import standin.StatAgent

/**
 * 统计转交给宿主的统计SDK
 */
object StatProxy {
    fun getM2(): String {
        return StatAgent.getM2(RePlugin.getHostContext())
    }

    fun onEvent(id: String, bundle: Bundle, count: Int) {
        StatAgent.onEvent(RePlugin.getHostContext(), id, bundle, count)
    }
}
