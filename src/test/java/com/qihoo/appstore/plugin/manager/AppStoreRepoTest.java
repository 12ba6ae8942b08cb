/*
 * Checks how AppStoreRepo builds its three request URLs. Each URL must start with the host set for
 * it, keep its own path and leading parameters, and have the common parameters appended. The
 * release or test host must also be chosen anew on every call. setUp gives the four hosts distinct
 * ports, so the port alone shows which host was picked.
 */
package com.qihoo.appstore.plugin.manager;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.qihoo.appstore.plugin.manager.repo.AppStoreRepo;
import com.qihoo360.replugin.RePlugin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The server addresses. */
@RunWith(RobolectricTestRunner.class)
public class AppStoreRepoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private final AppStoreRepo repo = AppStoreRepo.INSTANCE;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        RePlugin.attach(app);
        // These overwrite the repository's hosts for every test, so no request leaves the machine.
        repo.setHOST_REL("http://127.0.0.1:8001/");
        repo.setHOST_REL_CONFIG("http://127.0.0.1:8002/");
        repo.setHOST_TEST("http://127.0.0.1:8003/");
        repo.setHOST_TEST_CONFIG("http://127.0.0.1:8004/");
    }

    @Test
    public void urlsKeepTheirParametersAndGetTheCommonOnes() throws Exception {
        String status = repo.getPluginsStatusUrl().toString();
        // The expected prefix fixes the path and the order of the leading parameters; the common
        // parameters that follow are only checked one by one.
        assertTrue(status, status.startsWith("http://127.0.0.1:8001/iservice/pluginStatus?os=35&vc=10008&v=1.0.8&"));
        Uri uri = Uri.parse(status);
        // prod must equal the app's package name, and qdasm2 only has to be present and non-empty.
        assertEquals(app.getPackageName(), uri.getQueryParameter("prod"));
        assertEquals("10008", uri.getQueryParameter("pvc"));
        assertFalse(uri.getQueryParameter("qdasm2").isEmpty());

        assertTrue(repo.getPluginInfoUrl("com.example.alpha", true).toString().startsWith(
                "http://127.0.0.1:8001/channel/getPlugInfoByPnames?pnames=com.example.alpha&plugver=0&new=1&manual=1&os=35&"));
        // Before this install plugver is 0; after installing version 7 it reads 7, so the info URL
        // carries the installed version.
        RePlugin.install(Host.apk(tmp.getRoot(), "com.example.alpha", 7).getPath());
        assertEquals("7", Uri.parse(repo.getPluginInfoUrl("com.example.alpha", false).toString()).getQueryParameter("plugver"));

        assertTrue(repo.getCloudConfigConfigUrl().toString().startsWith("http://127.0.0.1:8002/data?key=cloudStart&os=35&"));
    }

    @Test
    public void testHostSettingIsReadOnEachCall() throws Exception {
        // apply() before the next call is enough, because the flag is read again on each call.
        app.getSharedPreferences("plugin_config", Context.MODE_PRIVATE).edit().putBoolean("use_test_host", true).apply();
        assertEquals(8003, repo.getPluginsStatusUrl().getPort());
        assertEquals(8004, repo.getCloudConfigConfigUrl().getPort());
        // Turning the flag off again checks that the choice is not cached in either direction.
        app.getSharedPreferences("plugin_config", Context.MODE_PRIVATE).edit().putBoolean("use_test_host", false).apply();
        assertEquals(8001, repo.getPluginInfoUrl("com.example.alpha", false).getPort());
    }
}
