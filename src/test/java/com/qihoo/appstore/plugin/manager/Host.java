/*
 * Test helpers. One reads the stat events that StatAgent writes to the log, one builds minimal
 * plug-in APKs with aapt, and one waits for update checks by counting their final log line. Two
 * binder stubs record the actions forwarded to them. Robolectric clears ShadowLog between tests,
 * so the stat list and the check count start from zero in each test and grow throughout it.
 */
package com.qihoo.appstore.plugin.manager;

import android.content.Intent;

import com.belrinex.cleanmaster.plugin.clean.export.IPluginCleanDefault;
import com.dplatform.qlockscreen.IQLockScreen;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import standin.StatAgent;

import static org.junit.Assert.assertEquals;

/** What the tests need of the host: its stat log, plug-in APKs, and the two other plug-ins. */
final class Host {
    static List<String> stats() {
        // Stats are the messages logged under StatAgent.TAG, in the order they were written.
        return ShadowLog.getLogsForTag(StatAgent.TAG).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** The receivers' stats alone. */
    static List<String> receiveStats() {
        return stats().stream().filter(s -> s.startsWith("receive_action ")).collect(Collectors.toList());
    }

    /** A plug-in APK named as the app store stand-in wants it, made by Debian's aapt. */
    static File apk(File dir, String pkg, int version) throws Exception {
        // The APK holds only a manifest carrying package and versionCode, which is all the host
        // needs to read the package's name and version.
        File manifest = new File(Files.createTempDirectory("plugin").toFile(), "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + version + "\"/>");
        // The <pkg>-<version>.apk pattern is what Start.java splits at the last '-'.
        File apk = new File(dir, pkg + "-" + version + ".apk");
        // -I gives aapt the framework resources so the android: attributes resolve, and -f
        // replaces an existing APK of the same name.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A non-zero exit from aapt fails the test at once instead of leaving a broken file
        // behind.
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    /** Waits until n update checks have ended. */
    static void awaitChecks(int n) throws InterruptedException {
        // 300 sleeps of 100 ms allow about 30 seconds. The assertion after the loop also fails
        // when more than n checks have ended.
        for (int i = 0; i < 300 && checks() < n; i++) {
            Thread.sleep(100);
        }
        assertEquals(n, checks());
    }

    private static long checks() {
        // The whole message must match, so only the update task's final line counts, and that line
        // is logged only while canLog is true.
        return ShadowLog.getLogs().stream().filter(l -> l.msg.equals("[UpdatePluginsTask|start]done")).count();
    }

    static class CleanPlugin extends IPluginCleanDefault.Stub {
        /**
         * A thread-safe list, so a write from another thread cannot clash with the test reading
         * the list.
         */
        final List<String> actions = new CopyOnWriteArrayList<>();

        @Override
        public void forwardBroadcastToCleanPlugin(Intent intent) {
            actions.add(intent.getAction());
        }
    }

    static class LockScreenPlugin extends IQLockScreen.Stub {
        final List<String> actions = new CopyOnWriteArrayList<>();

        @Override
        public void forwardBroadcast(Intent intent) {
            actions.add(intent.getAction());
        }
    }
}
