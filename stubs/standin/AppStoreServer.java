/*
 * Stand-in for the app store server: a small HTTP server on 127.0.0.1 that serves a folder of plug-in
 * APKs named <package>-<versionCode>.apk, and the folder's cloudstart.json
 * ([{"pname": ..., "service": ...}], "[]" when there is none). The folder is read on each request.
 *   iservice/pluginStatus                  ["pkg", ...]
 *   channel/getPlugInfoByPnames?pnames=P   {"pname":P,"version_code":..,"down_url":..,"md5":..} of P's newest
 *   data?key=cloudStart                    cloudstart.json
 *   apk/<file>                             the APK's bytes
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

public class AppStoreServer {
    private final File mFolder;
    private final HttpServer mServer;

    private AppStoreServer(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static AppStoreServer start(File folder) throws IOException {
        return new AppStoreServer(folder);
    }

    /** The base address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Each package's newest version in the folder. */
    private Map<String, Integer> newest() {
        Map<String, Integer> versions = new TreeMap<>();
        File[] files = mFolder.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName();
            int dash = name.lastIndexOf('-');
            if (dash <= 0 || !name.endsWith(".apk")) continue;
            try {
                int version = Integer.parseInt(name.substring(dash + 1, name.length() - 4));
                String pkg = name.substring(0, dash);
                versions.merge(pkg, version, Math::max);
            } catch (NumberFormatException e) {
                // not a plug-in APK name
            }
        }
        return versions;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = null;
        Map<String, Integer> versions = newest();
        String pkg = query.get("pnames");
        if (path.equals("/iservice/pluginStatus")) {
            StringBuilder json = new StringBuilder("[");
            for (String name : versions.keySet()) {
                json.append(json.length() > 1 ? "," : "").append('"').append(name).append('"');
            }
            body = json.append(']').toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/channel/getPlugInfoByPnames") && versions.containsKey(pkg)) {
            File apk = new File(mFolder, pkg + "-" + versions.get(pkg) + ".apk");
            body = String.format("{\"pname\":\"%s\",\"version_code\":\"%d\",\"down_url\":\"%sapk/%s\",\"md5\":\"%s\"}",
                    pkg, versions.get(pkg), url(), apk.getName(), md5(apk)).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/data") && "cloudStart".equals(query.get("key"))) {
            File config = new File(mFolder, "cloudstart.json");
            body = config.isFile() ? Files.readAllBytes(config.toPath()) : "[]".getBytes(StandardCharsets.UTF_8);
        } else if (path.startsWith("/apk/")) {
            File apk = new File(mFolder, path.substring(5));
            if (apk.isFile()) body = Files.readAllBytes(apk.toPath());
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
