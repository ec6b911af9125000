/*
 * Drives the store's background parts under Robolectric against a StoreServer started once for the
 * whole class. The tests cover boot, connectivity and package broadcasts, the service's wait for a
 * network, the ad fetch and self-update, failing downloads, and the install and uninstall result
 * receivers. Each test resets shared statics and registers itself on EventBus, so onStatus and
 * onDownload record every event as a "package:code" string that the asserts compare in order. The
 * helpers build AppInfo rows from JSON, write served APKs into download folders, and find the last
 * broadcast sent to InstallResultReceiver.
 */
package com.evrirel.store.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.evrirel.store.MyApplication;
import com.evrirel.store.TestSupport;
import com.evrirel.store.model.AdInfo;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.AppStatus;
import com.evrirel.store.model.DownloadInfo;
import com.evrirel.store.ui.MainActivity;
import com.evrirel.store.util.AppDownloadManager;
import com.evrirel.store.util.DatabaseManager;
import com.evrirel.store.util.DeviceInfo;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Static and shared by all tests: startServer starts it once and stopServer stops it.
     */
    private static StoreServer server;
    private Application app;
    /**
     * Fresh for each test, since JUnit creates a new instance for every test method.
     */
    private final List<String> statuses = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StoreServer.startDefault();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Resets first, so the register call below goes to a new bus and no earlier test's
        // subscriber sees these events.
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onStatus(AppStatus status) {
        // Records each event as package:status, for example com.example.chess:1 for an install.
        statuses.add(status.getPkgName() + ":" + status.getInstallStatus());
    }

    @Subscribe
    public void onDownload(DownloadInfo info) {
        downloads.add(info.getPkgName() + ":" + info.getDownloadStatus());
    }

    @Test
    public void bootAndPackageBroadcasts() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Robolectric registers manifest filters by action only, so a package: intent names its receiver
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chess"))
                .setClass(app, BootBroadcastReceiver.class));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.kart"))
                .setClass(app, BootBroadcastReceiver.class));
        // Runs the main looper so the receivers finish before the asserts.
        idle();
        // The first two services started must both be BackRunningService; a missing start fails
        // with a null component.
        for (int i = 0; i < 2; i++) {
            assertEquals(BackRunningService.class.getName(),
                    shadowOf(app).getNextStartedService().getComponent().getClassName());
        }
        // Package added maps to status 1 and package removed to status 4, in the order the
        // broadcasts were sent.
        assertEquals(Arrays.asList("com.example.chess:1", "com.example.kart:4"), statuses);
    }

    @Test
    public void serviceWaitsForNetworkThenFetchesAdsAndUpdatesItself() throws Exception {
        // Installed at version 10. After the sync its row must show both installed and a newer
        // version available (1/1).
        Host.installLauncherApp(app, "com.example.player", "Movie Player", 10);
        // A stored row that the server's list lacks, so the sync must delete it, as asserted
        // below.
        DatabaseManager.getInstance().saveOrUpdateApp(app("Gone", "com.example.gone", 1, 0));
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Saves the real network, then reports none so the service starts offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Set to 9 before the start. It must still be 9 while offline and change to 12 only after
        // the ad reply has been read.
        DeviceInfo.setChannel("9");
        Robolectric.buildService(BackRunningService.class).create().startCommand(0, 1);
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Lets any worker thread run before the looper is drained.
        Thread.sleep(300);
        main.idle();
        assertTrue(DatabaseManager.getInstance().getAllAds().isEmpty());
        // While offline, the service schedules its next check exactly 10 s ahead on the main
        // looper.
        assertEquals(SystemClock.uptimeMillis() + 10000, main.getNextScheduledTaskTime().toMillis());
        assertEquals("9", DeviceInfo.getChannel());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Advances the paused clock by those 10 s, so the retry runs with the network restored.
        main.idleFor(Duration.ofSeconds(10));
        Host.waitFor("the ads", 30, () -> !DatabaseManager.getInstance().getAllAds().isEmpty());
        List<Integer> positions = new ArrayList<>();
        for (AdInfo ad : DatabaseManager.getInstance().getAllAds()) {
            positions.add(ad.getPosition());
        }
        // Ads are stored in the reply's order: two at position 2, then one at position 1.
        assertEquals(Arrays.asList(2, 2, 1), positions);
        assertEquals("12", DeviceInfo.getChannel());
        // The ad is also posted as a sticky event, for screens that register later.
        assertNotNull(EventBus.getDefault().getStickyEvent(AdInfo.class));

        // A second 10 s advance lets the app-list sync and self-update step run.
        main.idleFor(Duration.ofSeconds(10));
        Host.waitFor("the update's install", 30, () -> installResult() != null);
        DatabaseManager db = DatabaseManager.getInstance();
        // After the sync there are nine apps and seven categories, as served, and the stale row is
        // gone.
        assertEquals(9, db.getAllApps().size());
        assertEquals(7, db.getAllCategories().size());
        assertNull(db.findAppByPkg("com.example.gone"));
        // The self-update package and the player are marked installed with a newer version; chess
        // is marked neither.
        assertFlags(db.findAppByPkg("com.iplay.launcher"), 1, 1);
        assertFlags(db.findAppByPkg("com.example.player"), 1, 1);
        assertFlags(db.findAppByPkg("com.example.chess"), 0, 0);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // Exactly one install session exists, because only the self-update was installed.
        assertEquals(1, installer.getAllSessions().size());
        Intent result = installResult();
        assertEquals("com.iplay.launcher", result.getStringExtra("installPkgName"));
        // The install path is download/app/<package>/<package>_<md5>.apk under external storage,
        // where the md5 is computed over the served APK bytes.
        String md5 = StoreServer.md5(server.apk("com.iplay.launcher"));
        assertEquals(new File(Environment.getExternalStorageDirectory(),
                        "download/app/com.iplay.launcher/com.iplay.launcher_" + md5 + ".apk").getAbsoluteFile(),
                new File(result.getStringExtra("installPath")));
    }

    @Test
    public void failedSelfUpdateDownloadsAreReported() throws Exception {
        // The real update URL, whose file name carries the APK's MD5.
        String url = "http://market1.example:8981/apk/com.iplay.launcher_" + StoreServer.md5(server.apk("com.iplay.launcher")) + ".apk";
        // Inserting 0 before .apk names a file the server does not have, so the first download
        // must end with status 0.
        AppDownloadManager.getInstance().startDownload(update(url.replace(".apk", "0.apk"))); // the host has no such file
        Host.waitFor("the refused download", 30, () -> downloads.size() == 1);
        // Uses the same file name and folder that the real download will use.
        File corrupt = new File(AppDownloadManager.getInstance().getDownloadDir("com.iplay.launcher"), url.substring(url.lastIndexOf('/') + 1));
        // Zero bytes of the right length, so only a content check can reject the file.
        Files.write(corrupt.toPath(), new byte[server.apk("com.iplay.launcher").length]); // a complete file, wrong bytes
        AppDownloadManager.getInstance().startDownload(update(url));
        Host.waitFor("the failed check", 30, () -> downloads.size() == 2);
        // Both attempts report failure 0, the bad file is deleted, and no install session is
        // opened.
        assertEquals(Arrays.asList("com.iplay.launcher:0", "com.iplay.launcher:0"), downloads);
        assertFalse(corrupt.exists());
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void installResults() throws Exception {
        // A row with installed 0 and new version 1, which a successful install must flip to 1/0.
        DatabaseManager.getInstance().saveOrUpdateApp(app("Chess Master", "com.example.chess", 0, 1));
        File apk = apk("com.example.chess");
        AppStatus install = new AppStatus("com.example.chess", 2);
        install.setFilePath(apk.getPath());
        MyApplication.getInstance().installApp(install);
        // Robolectric answers the commit at once, without EXTRA_STATUS: the receiver reads a failure
        idle();
        // The toast uses the stored app name, and the APK is deleted even though the install
        // failed.
        assertEquals("Chess Master install failed", ShadowToast.getTextOfLatestToast());
        assertFalse(apk.exists());

        // Rewrites the APK, because the failed install deleted it.
        apk("com.example.chess");
        // Replays the recorded receiver intent, so installPkgName and installPath match, this time
        // with STATUS_SUCCESS.
        app.sendBroadcast(new Intent(installResult())
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        idle();
        assertFlags(DatabaseManager.getInstance().findAppByPkg("com.example.chess"), 1, 0);
        assertFalse(apk.exists());
        // One event per result: failure 0, then success 1.
        assertEquals(Arrays.asList("com.example.chess:0", "com.example.chess:1"), statuses);
    }

    @Test
    public void uninstallResults() throws Exception {
        DatabaseManager.getInstance().saveOrUpdateApp(app("Talk Box", "com.example.talk", 1, 1));
        MyApplication.getInstance().uninstallApp(new AppStatus("com.example.talk", 3));
        // The shadow keeps the IntentSender passed to uninstall, so the test can answer as the
        // system would.
        IntentSender sender = shadowOf(app.getPackageManager().getPackageInstaller())
                .getLastUninstalledStatusReceiver("com.example.talk");
        // Answers with a failure first, which must show a toast and leave the flags at 1/1.
        sender.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE), null, null);
        idle();
        assertEquals("Talk Box uninstall failed", ShadowToast.getTextOfLatestToast());
        assertFlags(DatabaseManager.getInstance().findAppByPkg("com.example.talk"), 1, 1);
        // Then answers with success, which clears both flags to 0/0.
        sender.sendIntent(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_SUCCESS), null, null);
        idle();
        assertFlags(DatabaseManager.getInstance().findAppByPkg("com.example.talk"), 0, 0);
        // Events arrive as 3 then 4: uninstall failed, then uninstalled.
        assertEquals(Arrays.asList("com.example.talk:3", "com.example.talk:4"), statuses);
    }

    @Test
    public void homeAndLockEndTheStore() {
        // Sets up MainActivity through its resumed state before any broadcast is sent.
        Robolectric.buildActivity(MainActivity.class).setup();
        for (String reason : new String[] {"recentapps", "assist", "homekey", "lock"}) {
            // Clears the kill record each round, so one reason's kill does not carry over to the
            // next.
            ShadowProcess.clearKilledProcesses();
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            idle();
            // Only homekey and lock must kill the process; recentapps and assist must not. The
            // reason itself serves as the assert message.
            assertEquals(reason, reason.equals("homekey") || reason.equals("lock"),
                    ShadowProcess.wasKilled(Process.myPid()));
        }
    }

    /**
     * Scans every sent broadcast and keeps the last one addressed to InstallResultReceiver, or
     * returns null when there is none.
     */
    private Intent installResult() {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(InstallResultReceiver.class.getName())) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Builds the row through Gson because AppInfo has no setters for these fields; all other
     * fields stay at their defaults.
     */
    private static AppInfo app(String name, String pkg, int installed, int newVersion) {
        return new Gson().fromJson("{\"name\":\"" + name + "\",\"pkgname\":\"" + pkg + "\",\"isInstall\":"
                + installed + ",\"isNewVersion\":" + newVersion + "}", AppInfo.class);
    }

    private static AppInfo update(String url) {
        // Sets only name, package, version code and URL; everything else stays at its default.
        return new Gson().fromJson("{\"name\":\"IPlay Launcher\",\"pkgname\":\"com.iplay.launcher\",\"versioncode\":20260401,"
                + "\"downurl\":\"" + url + "\"}", AppInfo.class);
    }

    private static File apk(String pkg) throws Exception {
        // Named <package>.apk in the package's download folder and filled with the served bytes.
        File apk = new File(AppDownloadManager.getInstance().getDownloadDir(pkg), pkg + ".apk");
        Files.write(apk.toPath(), server.apk(pkg));
        return apk;
    }

    private static void assertFlags(AppInfo row, int installed, int newVersion) {
        // Compares the flags as one "installed/newVersion" string, such as "1/0", with the package
        // name as the assert message.
        assertEquals(row.getPkgname(), installed + "/" + newVersion, row.getIsInstall() + "/" + row.getIsNewVersion());
    }

    private static void idle() {
        // Runs every task already due on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
