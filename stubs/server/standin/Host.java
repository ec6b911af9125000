package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the device that hosts the app, on Robolectric: the apps installed beside it, the
 * main looper run until something shows, and screenshots of what shows.
 */
public final class Host {
    private Host() {
    }

    /** Installs a package with one MAIN/LAUNCHER activity, <pkg>.MainActivity. */
    public static ComponentName installLauncherApp(Context context, String pkg, String label, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = "1." + versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Only a PackageInfo record and a launcher activity are registered, with no APK or code
        // behind them, so starting one runs nothing, unlike an install on a device.
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
        return component;
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Robolectric's main looper runs queued tasks only when idle() is called, unlike a
            // device's, which runs them by itself; the sleep leaves time for background threads.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the grid shows items and each item's ImageView imageId holds a loaded bitmap. */
    public static boolean imagesLoaded(ViewGroup grid, int imageId) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (!(((ImageView) grid.getChildAt(i).findViewById(imageId)).getDrawable() instanceof BitmapDrawable)) {
                return false;
            }
        }
        return grid.getChildCount() > 0;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
