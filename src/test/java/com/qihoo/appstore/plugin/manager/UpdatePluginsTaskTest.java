/*
 * Runs one update check against an in-process HttpServer that answers from the routes map, with
 * four packages that each meet a different outcome. It then compares the full list of stats and
 * the installed versions. setUp points both release hosts at this server, so status, info and
 * config requests all reach it.
 */
package com.qihoo.appstore.plugin.manager;

import com.qihoo.appstore.plugin.manager.repo.AppStoreRepo;
import com.qihoo360.replugin.RePlugin;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The update check's failures, against a server that answers what each case needs. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePluginsTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Map<String, String> routes = new HashMap<>();
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        RePlugin.attach(RuntimeEnvironment.getApplication());
        // Port 0 lets the system choose a free port, which is read back below to build the URLs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Info requests are keyed by path plus their first parameter, for example
            // /channel/getPlugInfoByPnames?pnames=com.example.current. Every other request is
            // keyed by path alone, so the appended common parameters do not matter.
            String key = exchange.getRequestURI().getPath() + (query != null && query.startsWith("pnames=") ? "?" + query.split("&")[0] : "");
            byte[] body = routes.getOrDefault(key, "").getBytes(StandardCharsets.UTF_8);
            // An unrouted key gets a 404, and a length of -1 tells HttpServer to send no body.
            // noinfo's info request and the unrouted cloud config request both land here.
            exchange.sendResponseHeaders(routes.containsKey(key) ? 200 : 404, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AppStoreRepo.INSTANCE.setHOST_REL(url);
        AppStoreRepo.INSTANCE.setHOST_REL_CONFIG(url);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Every offered APK body is the same text, so only the checksum decides whether a package gets
     * as far as install.
     */
    private void offer(String pkg, int version, String md5) {
        routes.put("/channel/getPlugInfoByPnames?pnames=" + pkg, String.format(
                "{\"pname\":\"%s\",\"version_code\":\"%d\",\"down_url\":\"%sapk/%s\",\"md5\":\"%s\"}", pkg, version, url, pkg, md5));
        routes.put("/apk/" + pkg, "not an apk");
    }

    @Test
    public void eachFailureIsReportedAndTheOthersGoOn() throws Exception {
        // current is installed at version 4 and offered 4, so it is skipped with no stat, and its
        // empty md5 is never compared.
        RePlugin.install(Host.apk(tmp.getRoot(), "com.example.current", 4).getPath());
        // noinfo is listed but never offered, so its info request gets a 404.
        routes.put("/iservice/pluginStatus", "[\"com.example.badmd5\",\"com.example.noinfo\",\"com.example.current\",\"com.example.notapk\"]");
        offer("com.example.badmd5", 2, "00000000000000000000000000000000");
        offer("com.example.current", 4, "");
        // notapk's checksum is accepted, as its download_success stat shows, and the host then
        // refuses the file as an APK.
        offer("com.example.notapk", 2, "7182e5e34fc7dab71e9e2e51ecc496be");

        // start returns at once; awaitChecks waits for the background thread's final line.
        UpdatePluginsTask.INSTANCE.start();
        Host.awaitChecks(1);

        // One thread walks the list in order, so the stats arrive in list order. The cloud config
        // fetch fails on its 404, which is only logged, and nothing was kept earlier, so it adds
        // neither a stat nor a start.
        assertEquals(List.of(
                "plugin_install action=download_failed errorCode=2 packagename=com.example.badmd5 pvc=2 count=1",
                "plugin_install action=download_failed errorCode=1 packagename=com.example.noinfo pvc=-1 count=1",
                "plugin_install action=download_success packagename=com.example.notapk pvc=2 count=1",
                "plugin_install action=install_failed packagename=com.example.notapk pvc=0 count=1"), Host.stats());
        // badmd5's file was deleted after the mismatch, so it was never installed.
        assertNull(RePlugin.getPluginInfo("com.example.badmd5"));
        assertEquals(4, RePlugin.getPluginInfo("com.example.current").getVersion());
    }
}
