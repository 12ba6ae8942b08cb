/*
 * Drives UpdateService the way the host would, against an AppStoreServer that serves a temp
 * folder. The folder holds cloudstart.json plus any plug-in APKs a test puts there. The tests
 * cover the init stat and receivers after create, and a first check that upgrades a plug-in and
 * then starts the listed service. They also cover a repeat start soon after a check, which starts
 * the kept list without checking again until two hours have passed.
 */
package com.qihoo.appstore.plugin.manager;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.qihoo.appstore.plugin.manager.repo.AppStoreRepo;
import com.qihoo.appstore.plugin.manager.service.UpdateService;
import com.qihoo360.replugin.RePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import standin.AppStoreServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The service's start, the update check and the cloud start, over the app store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private static final ComponentName ALPHA_SERVICE = new ComponentName("com.example.alpha", "com.example.alpha.AlphaService");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File folder;
    private AppStoreServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RePlugin.attach(app);
        folder = tmp.newFolder();
        // The cloud start list names one service, the one ALPHA_SERVICE must equal when it is
        // started.
        Files.writeString(new File(folder, "cloudstart.json").toPath(),
                "[{\"pname\":\"com.example.alpha\",\"service\":\"com.example.alpha.AlphaService\"}]");
        serve();
    }

    private void serve() throws Exception {
        // Each call starts a new server and points both release hosts at it, so a test can stop
        // the server and call serve() again.
        server = AppStoreServer.start(folder);
        AppStoreRepo.INSTANCE.setHOST_REL(server.url());
        AppStoreRepo.INSTANCE.setHOST_REL_CONFIG(server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** As the host starts it: UpdateService.start's intent, resolved through the manifest. */
    private ServiceController<UpdateService> startService() {
        UpdateService.Companion.start(app);
        Intent intent = shadowOf(app).getNextStartedService();
        // Resolving through the manifest fails the test when the service is not declared there.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        return Robolectric.buildService(UpdateService.class, intent).create();
    }

    @Test
    public void startReportsInitAndRegistersThreeReceivers() {
        startService();
        assertTrue(Host.stats().contains("plugin_mgr_update_srv_init vc=10008 count=1"));
        // Three receivers are registered after create alone.
        assertEquals(3, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void firstStartInstallsNewerPluginAndStartsCloudService() throws Exception {
        // Version 1 is installed from a separate folder, so the server offers only the version 3
        // built next.
        RePlugin.install(Host.apk(tmp.newFolder(), "com.example.alpha", 1).getPath());
        // Only this APK sits in the served folder, so the check sees version 3 against the
        // installed 1, which the stat records as cur_pvc=1.
        Host.apk(folder, "com.example.alpha", 3);

        startService().startCommand(0, 1);
        Host.awaitChecks(1);

        assertEquals(3, RePlugin.getPluginInfo("com.example.alpha").getVersion());
        assertTrue(Host.stats().contains(
                "plugin_install action=download_success cur_pvc=1 packagename=com.example.alpha pvc=3 count=1"));
        assertTrue(Host.stats().contains(
                "plugin_install action=install_success current_pvc=1 packagename=com.example.alpha pvc=3 restart=1 count=1"));
        // The cloud start runs after the plug-in loop, so AlphaService is started only once
        // version 3 is in place.
        assertEquals(ALPHA_SERVICE, shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void withinTwoHoursStartsKeptConfigThenChecksAgain() throws Exception {
        ServiceController<UpdateService> service = startService();
        service.startCommand(0, 1);
        Host.awaitChecks(1);
        // Clearing the record means the next assertion sees only what the second start causes.
        shadowOf(app).clearStartedServices();
        SharedPreferences sf = app.getSharedPreferences("plugin_update", Context.MODE_PRIVATE);
        // The first check wrote last_update_time, and keeping its value shows later whether
        // another check ran.
        long checked = sf.getLong("last_update_time", 0);

        // With the server stopped, the second start can only use the kept config.
        server.stop();
        service.startCommand(0, 2);
        assertEquals(ALPHA_SERVICE, shadowOf(app).getNextStartedService().getComponent());
        // An unchanged time shows that the second start recorded no check.
        assertEquals(checked, sf.getLong("last_update_time", 0));

        serve();
        Host.apk(folder, "com.example.alpha", 2);
        // Moving the stored time two hours and 1 ms before the first check makes a check due; if
        // the first check was at T, the stored value becomes T - 7200001.
        sf.edit().putLong("last_update_time", checked - 2 * 60 * 60 * 1000L - 1).apply();
        // Advancing the main looper's clock by two hours runs whatever the service posted for
        // later.
        shadowOf(getMainLooper()).idleFor(Duration.ofHours(2));
        // Checks are counted over the whole test, so the second check brings the count to 2.
        Host.awaitChecks(2);
        // alpha was not installed in this test before, so the served version 2 is new and gets
        // installed.
        assertEquals(2, RePlugin.getPluginInfo("com.example.alpha").getVersion());
    }
}
