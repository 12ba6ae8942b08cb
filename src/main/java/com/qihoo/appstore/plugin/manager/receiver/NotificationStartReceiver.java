/*
 * Handles three custom push-click broadcasts: it records "pm_" plus the action as a stat key and
 * passes the intent to the clean plugin through CleanProxy. getIntentFilter builds the filter
 * naming exactly those three actions, for use when registering this receiver.
 */
package com.qihoo.appstore.plugin.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.qihoo.appstore.plugin.manager.receiver.pluginproxy.CleanProxy;
import com.qihoo.appstore.plugin.manager.utils.StatHelper;

//推送自定义广播交给清理插件处理
public class NotificationStartReceiver extends BroadcastReceiver {

    public static final String ACTION_WIFI_PUSH_CLICK = "action_wifi_push_click";
    public static final String ACTION_WX_PUSH_CLICK = "action_wx_push_click";
    public static final String ACTION_SD_CLICK = "action_shengdian_push_click";

    public static IntentFilter getIntentFilter(){
        IntentFilter intf = new IntentFilter();
        intf.addAction(ACTION_WIFI_PUSH_CLICK);
        intf.addAction(ACTION_WX_PUSH_CLICK);
        intf.addAction(ACTION_SD_CLICK);
        return intf;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null && intent.getAction()!=null){
            // For example, "action_wx_push_click" is recorded as "pm_action_wx_push_click".
            StatHelper.INSTANCE.onReceiver("pm_" + intent.getAction());
        }
        // Forwarding does not depend on the stat step above having run.
        CleanProxy.forwardReceiver(intent);
    }
}
