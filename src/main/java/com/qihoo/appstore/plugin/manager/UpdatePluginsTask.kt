/*
 * Runs an update check on one background thread. It fetches a list of package names and then, for
 * each name, fetches the offered info and compares versions. It downloads the APK while hashing
 * it, checks the MD5, hands the file to the host to install, and reports each outcome through
 * StatHelper. Whether or not the list could be fetched, it then refreshes the cloud start config
 * and logs a final "done" line, which the tests and the example wait for.
 */
package com.qihoo.appstore.plugin.manager

import android.util.Log
import com.qihoo.appstore.plugin.manager.model.PluginDownloadInfo
import com.qihoo.appstore.plugin.manager.repo.AppStoreRepo
import com.qihoo.appstore.plugin.manager.utils.StatHelper
import com.qihoo360.replugin.RePlugin
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * 检查插件更新：下载比已安装版本新的插件，校验MD5后交给宿主安装，然后刷新云启动配置
 */
object UpdatePluginsTask {
    private const val TAG = "PluginManagerTAG"

    // One check at a time, off the main thread; a failure with one plug-in does not stop the others.
    private val executor = Executors.newSingleThreadExecutor()

    fun start() {
        executor.execute {
            try {
                // If the status fetch fails or its answer is not a JSON array, every plug-in is
                // skipped, but the cloud config step below still runs.
                val plugins = JSONArray(AppStoreRepo.getPluginsStatusUrl().readText())
                for (i in 0 until plugins.length()) {
                    val pkgName = plugins.getString(i)
                    try {
                        updatePlugin(pkgName)
                    } catch (e: Exception) {
                        // Any exception from one plug-in is logged here and the loop goes on to
                        // the next name, including a non-numeric version_code failing at toInt.
                        log("[UpdatePluginsTask|start]$pkgName failed: $e")
                    }
                }
            } catch (e: Exception) {
                log("[UpdatePluginsTask|start]status failed: $e")
            }
            // This sits outside both try blocks, so it runs after every check, whatever failed.
            CloudStartManager.updateCloudConfig()
            log("[UpdatePluginsTask|start]done")
        }
    }

    private fun updatePlugin(pkgName: String) {
        val info = try {
            // A fetch failure, bad JSON or a missing pname, version_code, down_url or md5 all
            // count as no info.
            val json = JSONObject(AppStoreRepo.getPluginInfoUrl(pkgName, false).readText())
            PluginDownloadInfo(
                json.getString("pname"), json.getString("version_code"),
                json.getString("down_url"), json.getString("md5")
            )
        } catch (e: Exception) {
            log("[UpdatePluginsTask|updatePlugin]no info for $pkgName: $e")
            // No info was read, so the stat is given null in its place.
            StatHelper.onDownloadFailed(pkgName, null, StatHelper.ERROR_DOWNLOAD_FAILED_INFO)
            return
        }

        val oldInfo = RePlugin.getPluginInfo(pkgName)
        // A plug-in that is not installed counts as version 0, and an equal version is skipped.
        // For example, installed 4 and offered 4 is up to date, while installed 1 and offered 3
        // goes on to download.
        if (info.verCode.toInt() <= (oldInfo?.version ?: 0)) {
            log("[UpdatePluginsTask|updatePlugin]$pkgName is up to date")
            return
        }

        val dir = File(RePlugin.getPluginContext().filesDir, "plugin_download")
        dir.mkdirs()
        // Naming the file <package>-<verCode>.apk keeps versions apart; a repeated download of the
        // same version overwrites its file.
        val apk = File(dir, "$pkgName-${info.verCode}.apk")
        val md5 = try {
            download(info.downUrl, apk)
        } catch (e: Exception) {
            log("[UpdatePluginsTask|updatePlugin]download of $pkgName failed: $e")
            StatHelper.onDownloadFailed(pkgName, info, StatHelper.ERROR_DOWNLOAD_FAILED_INFO)
            return
        }
        // Case is ignored because download yields lower-case hex. On a mismatch the file is
        // deleted, so it can never be installed.
        if (!md5.equals(info.md5, ignoreCase = true)) {
            apk.delete()
            StatHelper.onDownloadFailed(pkgName, info, StatHelper.ERROR_DOWNLOAD_FAILED_MD5)
            return
        }
        StatHelper.onDownloadSuccess(pkgName, info)

        // install returns null when the host refuses the file. A file whose MD5 matches but is no
        // APK ends here as install_failed.
        val newInfo = RePlugin.install(apk.absolutePath)
        if (newInfo != null) {
            // oldInfo is null on a first install.
            StatHelper.onInstallSuccess(pkgName, oldInfo, newInfo)
        } else {
            StatHelper.onInstallFailed(pkgName, apk)
        }
    }

    /**
     * Saves the bytes to [file] and returns their MD5 in hex.
     */
    private fun download(url: String, file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        // DigestInputStream feeds each byte that copyTo reads into the digest, so the hash covers
        // exactly what was written, with no second pass over the file.
        DigestInputStream(URL(url).openStream(), digest).use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        // Java's formatter turns a negative byte unsigned, so -1 becomes ff and 10 becomes 0a,
        // giving 32 lower-case hex characters in all.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun log(msg: String) {
        if (PluginManager.canLog()) {
            // Tests match these messages verbatim, so changing one, such as
            // "[UpdatePluginsTask|start]done", breaks their waits.
            Log.d(TAG, msg)
        }
    }
}
