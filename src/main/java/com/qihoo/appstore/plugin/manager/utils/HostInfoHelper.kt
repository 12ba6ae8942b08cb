/*
 * Gathers details of the host package and identifiers of the device, each looked up through the
 * host's context rather than the plug-in's. Every failing lookup, null or missing entry is turned
 * into a string, so callers never need a null check or a try.
 */
package com.qihoo.appstore.plugin.manager.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.qihoo360.replugin.RePlugin

/**
 * 宿主与设备信息，取不到时为""
 */
object HostInfoHelper {
    fun getVersionCode(): String {
        // The int versionCode is given as decimal text, for example 10008 becomes "10008".
        return hostPackageInfo()?.versionCode?.toString() ?: ""
    }

    fun getVersionName(): String {
        return hostPackageInfo()?.versionName ?: ""
    }

    fun getABI(): String {
        // SUPPORTED_ABIS is in order of preference, so index 0 is the primary ABI; getOrNull gives
        // "" when the device lists fewer entries.
        return Build.SUPPORTED_ABIS.getOrNull(0) ?: ""
    }

    fun getABI2(): String {
        return Build.SUPPORTED_ABIS.getOrNull(1) ?: ""
    }

    fun getIMEI(): String {
        return getImei(0)
    }

    fun getIMEI2(): String {
        return getImei(1)
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(): String {
        return Settings.Secure.getString(RePlugin.getHostContext().contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * The "channel" meta-data of the host's application.
     */
    fun getApkChannel(): String {
        val context = RePlugin.getHostContext()
        return try {
            // getApplicationInfo throws for an unknown package and metaData is null when the
            // manifest declares none; both yield "". A numeric channel value is returned through
            // toString.
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.get("channel")?.toString() ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Only NameNotFoundException is caught here; the callers turn the null into "".
     */
    private fun hostPackageInfo() = try {
        val context = RePlugin.getHostContext()
        context.packageManager.getPackageInfo(context.packageName, 0)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    // Reading the IMEI needs a privilege that most apps lack: then it is "".
    @SuppressLint("MissingPermission", "HardwareIds")
    private fun getImei(slot: Int): String {
        return try {
            val tm = RePlugin.getHostContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            tm.getImei(slot) ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
