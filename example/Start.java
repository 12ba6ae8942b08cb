/*
 * The README's start: runs the plug-in with Robolectric as its Android host. It does the host's part and no
 * more: starts the app store server's stand-in over the folder -Dplugins names, points the plug-in at it,
 * installs the APKs of <folder>/installed as the host's plug-ins, hands the host framework its context,
 * calls UpdateService.start(context) and has Android create and start the service that the intent names.
 */
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.util.Log;

import com.qihoo.appstore.plugin.manager.repo.AppStoreRepo;
import com.qihoo.appstore.plugin.manager.service.UpdateService;
import com.qihoo360.replugin.RePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import standin.AppStoreServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        File folder = new File(System.getProperty("plugins", "plugins"));
        AppStoreServer server = AppStoreServer.start(folder);
        AppStoreRepo.INSTANCE.setHOST_REL(server.url());
        AppStoreRepo.INSTANCE.setHOST_REL_CONFIG(server.url());

        Application app = RuntimeEnvironment.getApplication();
        RePlugin.attach(app);
        File[] installed = new File(folder, "installed").listFiles();
        for (File apk : installed == null ? new File[0] : installed) {
            Log.i("Start", "host has " + RePlugin.install(apk.getPath()));
        }

        UpdateService.Companion.start(app);
        Intent intent = shadowOf(app).getNextStartedService();
        Log.i("Start", "service resolves to " + app.getPackageManager().resolveService(intent, 0));
        Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                .create().startCommand(0, 1);

        // The update check runs on its own thread and logs "done" at its end.
        for (int i = 0; i < 600 && ShadowLog.getLogs().stream().noneMatch(l -> l.msg.endsWith("]done")); i++) {
            Thread.sleep(100);
        }
        for (File apk : folder.listFiles()) {
            String name = apk.getName();
            if (name.endsWith(".apk")) {
                Log.i("Start", "installed now: " + RePlugin.getPluginInfo(name.substring(0, name.lastIndexOf('-'))));
            }
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Log.i("Start", "cloud start: " + started.getComponent());
        }
        server.stop();
    }
}
