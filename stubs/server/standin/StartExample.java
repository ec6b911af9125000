package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evrirel.store.R;
import com.evrirel.store.service.BackRunningService;
import com.evrirel.store.service.BootBroadcastReceiver;
import com.evrirel.store.ui.LauncherHomeActivity;
import com.evrirel.store.ui.MainActivity;
import com.evrirel.store.ui.WelcomeActivity;
import com.evrirel.store.util.DatabaseManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -B test -Pstart): the host's part of a device run, no more. It starts the stand-in
 * servers, installs three apps, boots, opens the launcher as HOME and the store from its entry,
 * and writes a screenshot of each screen to target/screens/ with a line each in screens.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        StoreServer server = StoreServer.startDefault();
        File dir = new File("target/screens");
        dir.mkdirs();
        try (PrintWriter lines = new PrintWriter(new FileWriter(new File(dir, "screens.txt")))) {
            Application app = RuntimeEnvironment.getApplication();
            Host.installLauncherApp(app, "com.example.player", "Movie Player", 10);
            Host.installLauncherApp(app, "com.example.files", "File Manager", 4);
            Host.installLauncherApp(app, "com.example.notes", "Notes", 1);

            Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
            // On a device the system delivers BOOT_COMPLETED and runs the started service; under
            // Robolectric the receiver is called directly and startService only records the
            // intent, so the service is built and started by hand.
            new BootBroadcastReceiver().onReceive(app, boot);
            Intent service = shadowOf(app).getNextStartedService();
            Robolectric.buildService(BackRunningService.class, service).create().startCommand(0, 1);
            Host.waitFor("the ads", 30, () -> !DatabaseManager.getInstance().getAllAds().isEmpty());
            lines.println("boot: BackRunningService started; ads stored: " + DatabaseManager.getInstance().getAllAds().size());

            // a TV has a D-pad, not a touch screen
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            Activity launcher = Robolectric.buildActivity(LauncherHomeActivity.class, home).setup().get();
            View ad = launcher.findViewById(R.id.ad_container);
            Host.waitFor("the VOD images", 30, () -> ad.getVisibility() == View.VISIBLE);
            shot(launcher, "launcher.png", "launcher: tabs, the installed apps grid with its page info, the quick bar", lines);
            launcher.findViewById(R.id.tab1).requestFocus();
            ImageView vod = launcher.findViewById(R.id.ad_image3);
            Host.waitFor("the third VOD image", 30, () -> vod.getDrawable() instanceof BitmapDrawable);
            shot(launcher, "launcher-vod.png", "launcher, first tab: the three VOD images from the video CMS", lines);

            Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent()).setup().get();
            shot(welcome, "welcome.png", "welcome: loading animation and version", lines);
            // started activities are recorded for the whole application: skip the launcher's own
            ComponentName store = new ComponentName(app, MainActivity.class);
            Intent[] next = new Intent[1];
            Host.waitFor("MainActivity", 60, () -> {
                Intent started = shadowOf(welcome).getNextStartedActivity();
                if (started != null && store.equals(started.getComponent())) {
                    next[0] = started;
                }
                return next[0] != null;
            });
            // Robolectric only records startActivity, so MainActivity is built here from the
            // intent the welcome screen recorded, where a device would start it itself.
            Activity main = Robolectric.buildActivity(MainActivity.class,
                    next[0]).setup().get();
            Host.waitFor("the store's icons", 30, () -> Host.imagesLoaded(main.findViewById(R.id.featured_app_grid),
                    R.id.list_app_icon) && Host.imagesLoaded(main.findViewById(R.id.others_app_grid), R.id.list_app_icon));
            shot(main, "store-home.png", "store: home tab with the catalogue's apps ("
                    + DatabaseManager.getInstance().getAllApps().size() + " apps)", lines);
        } finally {
            server.stop();
        }
    }

    private static void shot(Activity activity, String file, String line, PrintWriter lines) throws IOException {
        Host.screenshot(activity, new File("target/screens", file));
        lines.println(file + ": " + line);
    }
}
