/*
 * Registers two recording binders under the names the receivers look up, then creates
 * UpdateService so that its receivers get registered. Each test sends broadcasts and checks which
 * plug-in received each action and which stats were written. send() idles the main looper after
 * posting, because Robolectric delivers broadcasts only when that looper runs.
 */
package com.qihoo.appstore.plugin.manager;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.dplatform.qlockscreen.IQLockScreen;
import com.qihoo.appstore.plugin.manager.receiver.LockScreeReceiver;
import com.qihoo.appstore.plugin.manager.receiver.NotificationStartReceiver;
import com.qihoo.appstore.plugin.manager.service.UpdateService;
import com.qihoo360.replugin.RePlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Broadcasts that the service's receivers get, forwarded to the two plug-ins' binders. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private Application app;
    private final Host.CleanPlugin clean = new Host.CleanPlugin();
    private final Host.LockScreenPlugin lockScreen = new Host.LockScreenPlugin();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RePlugin.attach(app);
        // The receivers look plug-ins up by this plug-in name and binder name, so registering
        // under any other name leaves the plug-in unfound.
        RePlugin.registerBinder("com.belrinex.cleanmaster.plugin.clean", "clean_default", clean);
        RePlugin.registerBinder("com.qihoo.appstore.qlockscreen", "qlockscreen_default", lockScreen);
        // create() alone registers the receivers; no start command runs, so no update check
        // starts.
        Robolectric.buildService(UpdateService.class).create();
    }

    private void send(Intent... intents) {
        for (Intent intent : intents) {
            app.sendBroadcast(intent);
        }
        // All intents are queued before one idle, so the recorded order is the order in which the
        // receivers handled them.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void screenOnReachesBothScreenOffOnlyCleanAndRepeatsAreDropped() {
        // The second SCREEN_ON is dropped, so each plug-in gets it once and its stat count stays
        // at 1, while SCREEN_OFF reaches clean only.
        send(new Intent(Intent.ACTION_SCREEN_ON), new Intent(Intent.ACTION_SCREEN_ON), new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(List.of(Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF), clean.actions);
        assertEquals(List.of(Intent.ACTION_SCREEN_ON), lockScreen.actions);
        assertEquals(List.of("receive_action action=pm_screen_on count=1", "receive_action action=pm_screen_off count=1"),
                Host.receiveStats());
    }

    @Test
    public void oppoPollSendsScreenOffOnce() throws Exception {
        // sIsOPPO is true only while this receiver is constructed, so the polling is chosen in the
        // constructor, and receivers the service built earlier are not affected.
        ReflectionHelpers.setStaticField(LockScreeReceiver.class, "sIsOPPO", true);
        LockScreeReceiver receiver = new LockScreeReceiver();
        ReflectionHelpers.setStaticField(LockScreeReceiver.class, "sIsOPPO", false);
        // A non-interactive PowerManager is what the poll reads as the screen being off.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Waits up to about 5 seconds for the first forward, idling each time so that posted
        // deliveries run.
        for (int i = 0; i < 50 && clean.actions.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        // A further 1.5 seconds with the screen still off must bring no second SCREEN_OFF.
        Thread.sleep(1500);
        shadowOf(getMainLooper()).idle();
        assertEquals(List.of(Intent.ACTION_SCREEN_OFF), clean.actions);
        assertTrue(lockScreen.actions.isEmpty());
        // A discarded receiver is collected, so its finalizer stops the poll.
        WeakReference<LockScreeReceiver> discarded = new WeakReference<>(receiver);
        // Nulling the local drops the test's last strong reference to the receiver.
        receiver = null;
        // System.gc is only a request, so it is repeated up to 50 times before the assertion.
        for (int i = 0; i < 50 && discarded.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(discarded.get());
    }

    @Test
    public void systemBroadcastsGoToCleanAndPhoneStateToLockScreen() {
        // Each action is sent and handled on its own. All six must reach clean in this order, and
        // none may reach the lock screen.
        List<String> toClean = List.of(Intent.ACTION_USER_PRESENT, WifiManager.WIFI_STATE_CHANGED_ACTION,
                WifiManager.NETWORK_STATE_CHANGED_ACTION, Intent.ACTION_POWER_CONNECTED,
                Intent.ACTION_POWER_DISCONNECTED, ConnectivityManager.CONNECTIVITY_ACTION);
        for (String action : toClean) {
            send(new Intent(action));
        }
        // Phone state reaches the lock screen only and writes its own stat.
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        assertEquals(toClean, clean.actions);
        assertEquals(List.of(TelephonyManager.ACTION_PHONE_STATE_CHANGED), lockScreen.actions);
        assertTrue(Host.receiveStats().contains("receive_action action=pm_phone_state_changed count=1"));
    }

    @Test
    public void pushClickAndPackageAddedReachClean() {
        // The package: URI gives the package broadcast its data part, while the push-click intent
        // uses the receiver's own action constant.
        send(new Intent(NotificationStartReceiver.ACTION_WX_PUSH_CLICK),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")));
        assertEquals(List.of(NotificationStartReceiver.ACTION_WX_PUSH_CLICK, Intent.ACTION_PACKAGE_ADDED), clean.actions);
        assertEquals(List.of("receive_action action=pm_action_wx_push_click count=1",
                "receive_action action=pm_package_added count=1"), Host.receiveStats());
    }

    @Test
    public void missingOrFailingPluginGivesStatAndBroadcastsGoOn() {
        // Attaching again leaves only the throwing lock screen binder registered, which the
        // clean_default_not_found stats below confirm.
        RePlugin.attach(app);
        RePlugin.registerBinder("com.qihoo.appstore.qlockscreen", "qlockscreen_default", new IQLockScreen.Stub() {
            @Override
            public void forwardBroadcast(Intent intent) {
                throw new IllegalStateException("lock screen plug-in failed");
            }
        });
        // Each broadcast yields its own stat and then a not-found stat for clean. The lock
        // screen's exception adds no stat and does not stop the next broadcast.
        send(new Intent(Intent.ACTION_SCREEN_ON), new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(List.of("receive_action action=pm_screen_on count=1",
                "receive_action action=pm_clean_default_not_found count=1",
                "receive_action action=pm_screen_off count=1",
                "receive_action action=pm_clean_default_not_found count=1"), Host.receiveStats());
    }
}
