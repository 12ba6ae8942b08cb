package com.qihoo.appstore.plugin.manager.model

/**
 * 服务器返回的插件下载信息
 */
data class PluginDownloadInfo(
    val pkgName: String,
    val verCode: String,
    val downUrl: String,
    val md5: String
)
