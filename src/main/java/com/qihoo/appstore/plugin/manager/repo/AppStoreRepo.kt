/*
 * Builds the request URLs for the app-store server. Each public method picks the release or test
 * host from ConfigUtils.isUseTestHost(), adds a path and any query of its own, and hands the
 * string to fixUrl. fixUrl parses the string, keeps its existing query pairs, adds device and
 * host-app parameters, and rebuilds a java.net.URL. The host fields are mutable vars, so each call
 * uses whatever values they hold at that moment.
 */
package com.qihoo.appstore.plugin.manager.repo

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import com.qihoo.appstore.plugin.manager.BuildConfig
import com.qihoo.appstore.plugin.manager.utils.ConfigUtils
import com.qihoo.appstore.plugin.manager.utils.HostInfoHelper
import com.qihoo360.replugin.RePlugin
import java.net.MalformedURLException
import java.net.URL

/**
 * 应用市场服务器的接口
 */
object AppStoreRepo {
    /**
     * Host values end with a slash because each caller appends its path directly, with no
     * separator.
     */
    var HOST_REL = "https://recommend.api.appstore.example/"
    var HOST_TEST = "http://test1.api.appstore.example/"

    /**
     * The config hosts are read only by getCloudConfigConfigUrl; the plugin URLs use the hosts
     * above.
     */
    var HOST_REL_CONFIG = "https://data.api.appstore.example/"
    var HOST_TEST_CONFIG = "http://test.data.api.appstore.example/"

    /**
     * 获取插件状态
     */
    @Throws(MalformedURLException::class)
    fun getPluginsStatusUrl(): URL {
        val host = if (ConfigUtils.isUseTestHost()) HOST_TEST else HOST_REL

        return fixUrl(host + "iservice/pluginStatus?")
    }

    /**
     * 获取指定插件的信息
     *
     * @param manual 是否手动触发
     */
    @Throws(MalformedURLException::class)
    fun getPluginInfoUrl(pkgName: String, manual: Boolean): URL {
        val info = RePlugin.getPluginInfo(pkgName)

        // When RePlugin has no info for the package, the version is sent as 0, giving for example
        // pnames=com.x&plugver=0&new=1.
        val ver = info?.version?.toString() ?: "0"
        var param = "pnames=$pkgName&plugver=$ver&new=1"

        if (manual) {
            param += "&manual=1"
        }

        val host = if (ConfigUtils.isUseTestHost()) HOST_TEST else HOST_REL

        return fixUrl(host + "channel/getPlugInfoByPnames?" + param)
    }

    /**
     * 获取云启动配置信息
     */
    @Throws(MalformedURLException::class)
    fun getCloudConfigConfigUrl(): URL {
        val host = if (ConfigUtils.isUseTestHost()) HOST_TEST_CONFIG else HOST_REL_CONFIG

        return fixUrl(host + "data?key=cloudStart")
    }

    /**
     * 保留原有的查询参数，并追加设备与应用的公共参数
     */
    @SuppressLint("HardwareIds")
    @Throws(MalformedURLException::class)
    private fun fixUrl(url: String): URL {
        val queryPairs = mutableMapOf<String, String>()

        val uri = Uri.parse(url)
        // uri.query returns the decoded query, and appendQueryParameter encodes it again below.
        // Each piece is split at its first =, so a value that contains = keeps its tail. Pieces
        // with no = or an empty key (idx -1 or 0) are dropped, and a repeated key keeps its last
        // value.
        uri.query?.split("&")?.forEach { q ->
            val idx = q.indexOf("=")
            if (idx > 0) {
                queryPairs[q.substring(0, idx)] = q.substring(idx + 1)
            }
        }

        // The common parameters are written after the parsed ones, so a caller key with the same
        // name, such as v, is overwritten.
        queryPairs["os"] = Build.VERSION.SDK_INT.toString() //"23" 系统版本号
        queryPairs["vc"] = HostInfoHelper.getVersionCode() //应用版本号
        queryPairs["v"] = HostInfoHelper.getVersionName() //应用版本名字
        queryPairs["os_version"] = Build.VERSION.RELEASE //"6.0.1" 系统版本名字

        val context = RePlugin.getHostContext()
        queryPairs["prod"] = context.packageName
        queryPairs["md"] = Build.DEVICE
        queryPairs["sn"] = "" // 序列号，固定为空
        queryPairs["br"] = Build.BRAND //"HUAWEI" 手机品牌
        queryPairs["ca1"] = HostInfoHelper.getABI() //"armeabi-v7" 二级制
        queryPairs["ca2"] = HostInfoHelper.getABI2()
        queryPairs["m"] = HostInfoHelper.getIMEI()
        queryPairs["m2"] = HostInfoHelper.getIMEI2()
        queryPairs["qdasm2"] = StatProxy.getM2()
        queryPairs["androidid"] = HostInfoHelper.getAndroidId()
        queryPairs["pvc"] = BuildConfig.VERSION_CODE.toString() //版本号
        queryPairs["pvn"] = BuildConfig.VERSION_NAME //版本名字
        queryPairs["ch"] = HostInfoHelper.getApkChannel()

        val builder = uri.buildUpon()
        // The query is cleared before appending because the original pairs are already in
        // queryPairs and would otherwise appear twice.
        builder.query("")

        // mutableMapOf keeps insertion order, so the caller's parameters come first and the common
        // ones follow in the order they were set above.
        queryPairs.forEach {
            builder.appendQueryParameter(it.key, it.value)
        }

        return URL(builder.build().toString())
    }
}
