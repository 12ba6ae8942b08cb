/*
 * Builds analytics events for plugin download, install, update-service start and received
 * broadcasts. Each method fills a fresh Bundle with string values and passes it to
 * StatProxy.onEvent with a count of 1. Download and install outcomes share one event id and are
 * told apart by their "action" value. Most of these outcomes also go through appendCurrentVerCode,
 * which adds the version RePlugin currently holds for the package. No state is kept between calls.
 */
package com.qihoo.appstore.plugin.manager.utils

import android.os.Bundle

import com.qihoo.appstore.plugin.manager.BuildConfig
import com.qihoo.appstore.plugin.manager.model.PluginDownloadInfo
import com.qihoo.appstore.plugin.manager.repo.StatProxy
import com.qihoo360.replugin.RePlugin
import com.qihoo360.replugin.model.PluginInfo

import java.io.File

object StatHelper {
    /**
     * Event id shared by the download and install success and failure reports.
     */
    private const val PLUGIN_INSTALL_ID = "plugin_install"

    fun onDownloadSuccess(pkgName: String, downloadInfo: PluginDownloadInfo) {
        val bundle = Bundle()
        bundle.putString("action", "download_success")
        bundle.putString("packagename", downloadInfo.pkgName)
        bundle.putString("pvc", downloadInfo.verCode)
        appendCurrentVerCode(pkgName, bundle)
        StatProxy.onEvent(PLUGIN_INSTALL_ID, bundle, 1)
    }

    /**
     * Codes passed by callers to onDownloadFailed and sent as decimal strings under "errorCode",
     * so 2 is reported as "2".
     */
    const val ERROR_DOWNLOAD_FAILED_INFO = 1
    const val ERROR_DOWNLOAD_FAILED_MD5 = 2
    const val ERROR_DOWNLOAD_FAILED_SIGNATURE = 3
    fun onDownloadFailed(pkgName: String, downloadInfo: PluginDownloadInfo?, errorCode: Int) {
        val bundle = Bundle()
        bundle.putString("action", "download_failed")
        bundle.putString("packagename", pkgName)
        if (downloadInfo != null) {
            bundle.putString("pvc", downloadInfo.verCode)
        } else {
            //这种统计为上报下载错误
            bundle.putString("pvc", "-1")
        }
        bundle.putString("errorCode", errorCode.toString())
        appendCurrentVerCode(pkgName, bundle)
        StatProxy.onEvent(PLUGIN_INSTALL_ID, bundle, 1)
    }

    fun onInstallSuccess(pkgName: String, oldInfo: PluginInfo?, newInfo: PluginInfo) {
        val bundle = Bundle()
        bundle.putString("action", "install_success")
        bundle.putString("packagename", pkgName)
        bundle.putString("pvc", newInfo.version.toString())
        // "restart" is "1" when the new PluginInfo reports isNeedUpdate, otherwise "0".
        bundle.putString("restart", if (newInfo.isNeedUpdate) "1" else "0")
        // The previous version goes under "current_pvc" here, not the "cur_pvc" key that
        // appendCurrentVerCode writes in the other events.
        if (oldInfo != null) {
            bundle.putString("current_pvc", oldInfo.version.toString())
        }
        StatProxy.onEvent(PLUGIN_INSTALL_ID, bundle, 1)
    }

    const val ERROR_INSTALL_FAILED_SIGNATURE = 11
    fun onInstallFailed(pkgName: String, apk: File?) {
        val bundle = Bundle()
        bundle.putString("action", "install_failed")
        bundle.putString("packagename", pkgName)
        // When an apk is given, its versionCode is read from the file; a null file is reported as
        // "-1".
        bundle.putString("pvc", if (apk != null) ApkUtls.getApkInfo(apk).versionCode.toString() else "-1")
        appendCurrentVerCode(pkgName, bundle)
        StatProxy.onEvent(PLUGIN_INSTALL_ID, bundle, 1)
    }

    //统计升级服务的初始化事件
    fun onUpdateServiceInit() {
        val bundle = Bundle()
        bundle.putString("vc", BuildConfig.VERSION_CODE.toString())
        StatProxy.onEvent("plugin_mgr_update_srv_init", bundle, 1)
    }

    fun onReceiver(action: String) {
        val bundle = Bundle()
        bundle.putString("action", action)
        StatProxy.onEvent("receive_action", bundle, 1)
    }

    private fun appendCurrentVerCode(pkgName: String, bundle: Bundle) {
        val pi = RePlugin.getPluginInfo(pkgName)
        // "cur_pvc" is left out when RePlugin has no info for the package, for example before a
        // first install.
        if (pi != null) {
            bundle.putString("cur_pvc",pi.version.toString())
        }
    }
}
