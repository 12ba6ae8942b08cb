/*
 * Takes system broadcasts for screen, unlock, Wi-Fi, power, connectivity and phone state, records
 * a stat key for most of them, and hands each intent on to the clean plugin and/or the lock-screen
 * plugin through the two proxies. Screen on/off does not go straight to the proxies: it passes
 * through a main-looper handler that remembers the last state and drops repeats. On devices whose
 * brand contains "oppo" and API 20 or later, the constructor also starts a one-thread scheduler
 * that polls PowerManager.isInteractive every second. It posts synthetic screen messages into the
 * same handler, so broadcast and poll reports are deduplicated against one state. The finalizer
 * shuts that scheduler down.
 */
package com.qihoo.appstore.plugin.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.qihoo.appstore.plugin.manager.receiver.pluginproxy.CleanProxy;
import com.qihoo.appstore.plugin.manager.receiver.pluginproxy.QLockScreenProxy;
import com.qihoo.appstore.plugin.manager.utils.StatHelper;
import com.qihoo360.replugin.RePlugin;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 使用内部类处理屏幕亮暗事件
 */
public class LockScreeReceiver extends BroadcastReceiver {
    /**
     * Bound to the main looper, so screen messages from both the broadcast thread and the poll
     * thread are handled one at a time, in order, on one thread. Each receiver instance has its
     * own handler and therefore its own remembered screen state.
     */
    private Handler mMainHandler = new LockScreenHandler(Looper.getMainLooper());
    @Nullable
    private ScheduledExecutorService mScheduledExecutorService = null;

    /**
     * Set once in the static block below; the constructor reads it to decide whether to start
     * polling.
     */
    private static boolean sIsOPPO;
    
    private static class LockScreenHandler extends Handler {
        static final int MSG_SCREEN_ON = 1;
        static final int MSG_SCREEN_OFF = 2;
        /**
         * Stays null until the first screen message, so the first ON or OFF always passes. After
         * that only a change passes: ON, ON, OFF forwards ON and then OFF.
         */
        private Boolean mIsScreenOn = null;
        
        LockScreenHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCREEN_ON:
                    if (mIsScreenOn == null || (!mIsScreenOn)) {
                        mIsScreenOn = true;
                        StatHelper.INSTANCE.onReceiver("pm_screen_on");
                        // Broadcast messages carry the received intent in obj; poll messages carry
                        // none, so an intent with the matching action is built instead.
                        Intent data = (Intent)msg.obj;
                        if (data == null) data = new Intent(Intent.ACTION_SCREEN_ON);
                        // arg1 is 1 only for messages posted by PollWorker.
                        LockScreeReceiver.handleScreenOn(data, (msg.arg1 != 0));
                    }
                    break;
                case MSG_SCREEN_OFF:
                    if (mIsScreenOn == null || mIsScreenOn) {
                        mIsScreenOn = false;
                        StatHelper.INSTANCE.onReceiver("pm_screen_off");
                        Intent data = (Intent)msg.obj;
                        if (data == null) data = new Intent(Intent.ACTION_SCREEN_OFF);
                        LockScreeReceiver.handleScreenOff(data, (msg.arg1 != 0));
                    }
                    break;
            }
        }
    }

    /**
     * PowerManager.isInteractive needs API 20 (KITKAT_WATCH). Static, so the poll thread does not
     * hold the receiver and keep its finalizer from running.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    private static class PollWorker implements Runnable {
        private PowerManager mPowerManager;
        private Handler mMainHandler;
        /**
         * Starts true, so a first poll that sees the screen on posts nothing, while one that sees
         * it off posts OFF.
         */
        private boolean mLastInteractiveState = true;

        public PollWorker(PowerManager powerManager, Handler mainHandler) {
            mPowerManager = powerManager;
            mMainHandler = mainHandler;
        }

        @Override
        public void run() {
            if (mPowerManager == null || mMainHandler == null) {
                return;
            }
            boolean isScreenOn = mPowerManager.isInteractive();
            if (mLastInteractiveState != isScreenOn) {
                mLastInteractiveState = isScreenOn;
                // A message is posted only when the polled state changes, and arg1 = 1 marks it as
                // coming from polling.
                Message msg = Message.obtain(mMainHandler, isScreenOn ? LockScreenHandler.MSG_SCREEN_ON : LockScreenHandler.MSG_SCREEN_OFF);
                msg.arg1 = 1;
                mMainHandler.sendMessage(msg);
            }
        }
    }

    public LockScreeReceiver() {
        // The first poll runs after 1 s, then 1 s after each run ends. Without the brand match or
        // on an older API, no thread is created and mScheduledExecutorService stays null.
        if (sIsOPPO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            mScheduledExecutorService = Executors.newScheduledThreadPool(1);
            mScheduledExecutorService.scheduleWithFixedDelay(new PollWorker(
                    (PowerManager)RePlugin.getPluginContext().getSystemService(Context.POWER_SERVICE), mMainHandler
                    ), 1, 1, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_ON: {
                    // Screen events go through the handler so the repeat filter applies. All other
                    // actions are forwarded at once on the calling thread, with no deduplication.
                    Message msg = Message.obtain(mMainHandler, LockScreenHandler.MSG_SCREEN_ON);
                    msg.obj = intent;
                    mMainHandler.sendMessage(msg);
                } break;
                case Intent.ACTION_SCREEN_OFF: {
                    Message msg = Message.obtain(mMainHandler, LockScreenHandler.MSG_SCREEN_OFF);
                    msg.obj = intent;
                    mMainHandler.sendMessage(msg);
                } break;
                case Intent.ACTION_USER_PRESENT: {
                    StatHelper.INSTANCE.onReceiver("pm_user_present");
                    handleUserPresent(intent);
                } break;
                case WifiManager.WIFI_STATE_CHANGED_ACTION: {
                    StatHelper.INSTANCE.onReceiver("pm_wifi_state_changed");
                    handleWifiStateChangeAction(intent);
                } break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                    StatHelper.INSTANCE.onReceiver("pm_network_state_changed");
                    handleWifiNetworkStateChangeAction(intent);
                } break;
                case Intent.ACTION_POWER_CONNECTED: {
                    StatHelper.INSTANCE.onReceiver("pm_power_connected");
                    handleActionPowerConnected(intent);
                } break;
                case Intent.ACTION_POWER_DISCONNECTED: {
                    StatHelper.INSTANCE.onReceiver("pm_power_disconnected");
                    handleActionPowerDisconnected(intent);
                } break;
                case ConnectivityManager.CONNECTIVITY_ACTION: {
                    StatHelper.INSTANCE.onReceiver("pm_connectivity_change");
                    handleConnectivityChange(intent);
                } break;
                case TelephonyManager.ACTION_PHONE_STATE_CHANGED: {
                    StatHelper.INSTANCE.onReceiver("pm_phone_state_changed");
                    handlePhoneStateChanged(intent);
                } break;
            }
        }
    }

    /**
     * Screen-off goes only to the clean plugin, while screen-on below also reaches the lock-screen
     * plugin.
     */
    public static void handleScreenOff(Intent intent, boolean isFromPollWork) {
        //分发锁屏事件
        CleanProxy.forwardReceiver(intent);
    }

    public static void handleScreenOn(Intent intent, boolean isFromPollWork) {
        //分发亮屏事件
        CleanProxy.forwardReceiver(intent);
        QLockScreenProxy.forwardReceiver(intent);
    }

    private void handleUserPresent(Intent intent){
        CleanProxy.forwardReceiver(intent);
    }

    private void handleWifiStateChangeAction(Intent intent){
        CleanProxy.forwardReceiver(intent);
    }

    private void handleWifiNetworkStateChangeAction(Intent intent){
        CleanProxy.forwardReceiver(intent);
    }

    private void handleActionPowerConnected(Intent intent){
        CleanProxy.forwardReceiver(intent);
    }

    private void handleActionPowerDisconnected(Intent intent){
        CleanProxy.forwardReceiver(intent);
    }

    private void handleConnectivityChange(Intent intent){
        CleanProxy.forwardReceiver(intent);

    }
    /**
     * Phone-state changes reach only the lock-screen plugin, not the clean plugin.
     */
    private void handlePhoneStateChanged(Intent intent){
        QLockScreenProxy.forwardReceiver(intent);
    }

    static {
        // Lower-casing makes the match case-insensitive, and any brand containing "oppo" counts. A
        // null brand is treated as not matching.
        if (Build.BRAND != null) {
            sIsOPPO = Build.BRAND.toLowerCase().contains("oppo");
        } else {
            sIsOPPO = false;
        }
    }

    /**
     * shutdown stops new polls without interrupting a running one. Clearing the field makes
     * repeated calls do nothing.
     */
    private void destroyPollWork() {
        if (mScheduledExecutorService != null) {
            mScheduledExecutorService.shutdown();
            mScheduledExecutorService = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // The poll thread is stopped only here, so it keeps running until this receiver is
        // garbage-collected and finalized.
        destroyPollWork();
        super.finalize();
    }
}
