/*
 * Reads an APK file's package info through the host's package manager with no flags. A null answer
 * is replaced by a fresh PackageInfo, so callers never receive null.
 */
package com.qihoo.appstore.plugin.manager.utils

import android.content.pm.PackageInfo
import com.qihoo360.replugin.RePlugin
import java.io.File

object ApkUtls {
    /**
     * An empty PackageInfo (versionCode 0) when the file is no readable APK.
     */
    fun getApkInfo(apk: File): PackageInfo {
        return RePlugin.getHostContext().packageManager.getPackageArchiveInfo(apk.absolutePath, 0) ?: PackageInfo()
    }
}
