/*
 * Runs a background Service that repeats plugin update checks and keeps several broadcast
 * receivers registered while it is alive. Each start command and each delayed handler message
 * calls updatePlugin. updatePlugin compares the current time with a timestamp stored in the
 * plugin_update preferences. Once more than two hours have passed, it saves the new time and
 * starts UpdatePluginsTask; otherwise it starts cloud services from the cache. It then queues
 * message 1 on a main-looper handler, which calls it again after the interval, forming a loop that
 * runs until onDestroy removes the message and unregisters the receivers.
 */
package com.qihoo.appstore.plugin.manager.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.telephony.TelephonyManager
import android.util.Log
import com.qihoo.appstore.plugin.manager.BuildConfig
import com.qihoo.appstore.plugin.manager.CloudStartManager
import com.qihoo.appstore.plugin.manager.PluginManager
import com.qihoo.appstore.plugin.manager.UpdatePluginsTask
import com.qihoo.appstore.plugin.manager.receiver.AppInstallReceiver
import com.qihoo.appstore.plugin.manager.receiver.LockScreeReceiver
import com.qihoo.appstore.plugin.manager.receiver.NotificationStartReceiver
import com.qihoo.appstore.plugin.manager.utils.StatHelper
import com.qihoo360.replugin.RePlugin
import kotlin.math.abs

/**
 * onBind returns null, so the service cannot be bound and is driven only through startService.
 */
class UpdateService : Service() {
    companion object {
        /**
         * The intent names its target by explicit package and class strings rather than by a class
         * reference.
         */
        fun start(context: Context) {
            val intent = Intent()
            intent.setClassName(
                "com.qihoo.appstore.plugin.manager",
                "com.qihoo.appstore.plugin.manager.service.UpdateService"
            )
            context.startService(intent)
        }
    }

    private var mAppInstallReceiver: AppInstallReceiver? = null
    private var mLockScreeReceiver: LockScreeReceiver? = null
    private var mNotificationStartReceiver: NotificationStartReceiver? = null

    /**
     * This is 7,200,000 ms. It serves both as the minimum gap between update checks and as the
     * handler delay before the next check.
     */
    val UPDATE_INTERVAL = 60 * 60 * 2 * 1000L          // 检查更新的间隔：2小时

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        if (PluginManager.canLog()) {
            Log.d("PluginManagerTAG", "[UpdateService|onCreate]")
        }
        StatHelper.onUpdateServiceInit()
        // Receivers are registered in onCreate, once per service instance, while onStartCommand
        // may run many times.
        registerReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the pending message stops the main-looper handler from calling updatePlugin
        // after the service has been destroyed.
        handler.removeMessages(1)
        unregisterBroadcastReceiver()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        updatePlugin()
        return super.onStartCommand(intent, flags, startId)
    }

    fun updatePlugin() {
        val sf = RePlugin.getPluginContext().getSharedPreferences("plugin_update", Context.MODE_PRIVATE)

        // A missing key reads as 0, so the first run passes the interval check.
        val lastTime = sf.getLong("last_update_time", 0)
        val curTime = System.currentTimeMillis()

        if (PluginManager.canLog()) {
            Log.d("PluginManagerTAG", "[UpdateService|updatePlugin]start, current time:${curTime}, last time:$lastTime")
        }

        // abs counts the gap in either direction, so a stored time in the future also triggers a
        // check. For example, with lastTime at 10:00 and the clock moved back to 7:00, the gap is
        // 3 h, which exceeds 2 h, so the check runs.
        if (abs(curTime - lastTime) > UPDATE_INTERVAL) {
            if (PluginManager.canLog()) {
                Log.d("PluginManagerTAG", "[UpdateService|updatePlugin]start check update, ver:${BuildConfig.VERSION_NAME}")
            }
            // The timestamp is saved before the task starts, whatever the task's outcome, so
            // another check cannot begin within two hours.
            sf.edit().putLong("last_update_time", System.currentTimeMillis()).apply()
            UpdatePluginsTask.start()
        } else {
            if (PluginManager.canLog()) {
                Log.d("PluginManagerTAG", "[UpdateService|updatePlugin]already checked! ver:${BuildConfig.VERSION_NAME}")
            }
            // Within the interval, UpdatePluginsTask is skipped and
            // CloudStartManager.startCloudServiceByCache runs instead.
            CloudStartManager.startCloudServiceByCache()
        }

        // 开启定时检查更新
        if (!handler.hasMessages(1)) {
            // The hasMessages guard keeps at most one pending message, so repeated start commands
            // do not stack timers. When the message fires it has already left the queue, so this
            // call schedules the next one.
            handler.sendEmptyMessageDelayed(1, UPDATE_INTERVAL)
        }
    }

    /**
     * This must run only once per instance, because the fields hold only the latest receivers, and
     * those are the ones unregisterBroadcastReceiver removes.
     */
    fun registerReceiver() {
        mAppInstallReceiver = AppInstallReceiver()
        var filter = IntentFilter()
        // Package broadcasts carry a package: URI, and a filter without this data scheme would not
        // match them.
        filter.addDataScheme("package")
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED)
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        registerReceiver(mAppInstallReceiver, filter)

        mLockScreeReceiver = LockScreeReceiver()
        filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF) // 灭屏广播
        filter.addAction(Intent.ACTION_SCREEN_ON) // 亮屏广播
        filter.addAction(Intent.ACTION_USER_PRESENT) // 解锁广播
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION) // 网络变化广播
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION) // Wifi状态广播
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION) // Wifi状态广播
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED) // 通话状态广播
        filter.addAction(Intent.ACTION_POWER_CONNECTED) // 开始充电广播
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED) // 结束充电广播
        registerReceiver(mLockScreeReceiver, filter)

        // 通知栏打开的广播
        mNotificationStartReceiver = NotificationStartReceiver()
        registerReceiver(mNotificationStartReceiver, NotificationStartReceiver.getIntentFilter())
    }

    fun unregisterBroadcastReceiver() {
        // This must follow registerReceiver, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mAppInstallReceiver)
        unregisterReceiver(mLockScreeReceiver)
        unregisterReceiver(mNotificationStartReceiver)
    }

    /**
     * The handler is bound to the main looper, so scheduled calls to updatePlugin run on the main
     * thread. Message 1 is the only message it handles.
     */
    val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    updatePlugin()
                }
            }
        }
    }
}
