/*
 * Drives the store's screens end to end under Robolectric against a local catalogue server. A
 * launch intent goes to WelcomeActivity, which syncs the catalogue into the database and starts
 * MainActivity; the tests then click through its tabs, grids and detail screens. The static
 * helpers follow one pattern: they drain the main looper with idle() before reading or clicking
 * adapter children, because grid rows exist as children only after the looper runs. The server is
 * started once for the whole class and every test needs it running. The sync test stops it and
 * restarts it in a finally block. setUp resets statics and installs two launcher apps, so each
 * test starts from the same installed set.
 */
package com.evrirel.store.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evrirel.store.R;
import com.evrirel.store.TestSupport;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.AppStatus;
import com.evrirel.store.model.Category;
import com.evrirel.store.service.InstallResultReceiver;
import com.evrirel.store.service.UnInstallResultReceiver;
import com.evrirel.store.util.AppInstaller;
import com.evrirel.store.util.DatabaseManager;
import com.evrirel.store.util.FileUtils;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StoreServer;

/**
 * The fixed screen size and orientation set the layout the grids render into, and names() reads
 * only the children laid out in that space.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class StoreJobsTest {
    private static StoreServer server;
    private Application app;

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
        // Runs first so that static state left by an earlier test cannot leak into this test's
        // activities or database.
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // as on a device: the public Download folder lies in external storage (FileProvider's external-path)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // These two installs drive the install flags later tests expect: player=11 (installed,
        // newer version in the catalogue) and files=10 (installed and current).
        Host.installLauncherApp(app, "com.example.player", "Movie Player", 10);
        Host.installLauncherApp(app, "com.example.files", "File Manager", 4);
    }

    static DatabaseManager db() {
        return DatabaseManager.getInstance();
    }

    static void idle() {
        // Runs every pending main-looper task, so posted UI work such as adapter layout and dialog
        // button handling is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // A view that doesn't exist counts as not shown, so callers can probe ids that only some
        // tabs or states inflate.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /**
     * Reads only laid-out children, so an adapter holding more items than fit on screen yields a
     * list shorter than its count.
     */
    static List<String> names(AdapterView<?> grid, int textId) {
        idle();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return names;
    }

    /**
     * Passes the position as both position and id. The second idle lets work posted by the
     * listener run. The returned intent is taken off the activity's started queue, so a later call
     * sees only newer starts; it is null when nothing was started.
     */
    static Intent click(Activity from, AdapterView<?> grid, int position) {
        idle();
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Asserts that the click opened AppDetailActivity and returns the package of the AppInfo
     * carried in its parcelable extra.
     */
    static String opens(Activity from, AdapterView<?> grid, int position) {
        Intent intent = click(from, grid, position);
        assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
        return ((AppInfo) intent.getParcelableExtra("com.moon.appstore.intent.param01")).getPkgname();
    }

    /**
     * Builds the detail screen from the exact intent the click produced and takes it through
     * create, start and resume with setup().
     */
    static AppDetailActivity detail(Activity from, AdapterView<?> grid, int position) {
        return Robolectric.buildActivity(AppDetailActivity.class, click(from, grid, position)).setup().get();
    }

    static void press(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static void key(Activity a, int code) {
        // Dispatches the down and up halves as a real key press does, then drains the looper so
        // any dialog or fragment change is in place before the caller looks.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /**
     * Tab positions follow the order the tabs test asserts: 0 Home, 1 Category, 2 Manage, 3
     * Search.
     */
    static void tab(MainActivity main, int position) {
        click(main, main.findViewById(R.id.categories), position);
    }

    /** WelcomeActivity as the launcher starts it, until it shows an error or starts the next screen. */
    static ActivityController<WelcomeActivity> welcome(Intent launch) {
        // The sync result arrives asynchronously. The activity is polled for up to 30 seconds
        // until it either queues the next screen or shows its error view, whichever comes first.
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        Host.waitFor("the welcome result", 30, () -> shadowOf(c.get()).peekNextStartedActivity() != null
                || shown(c.get(), R.id.text_error));
        return c;
    }

    /**
     * Expects the failure path: nothing was started and the loading image is hidden. It returns
     * the error text so the caller can compare exact messages.
     */
    static String welcomeError() {
        WelcomeActivity w = welcome(new Intent()).get();
        assertNull(shadowOf(w).peekNextStartedActivity());
        assertFalse(shown(w, R.id.image_loading));
        return text(w, R.id.text_error);
    }

    static MainActivity openStore(Intent launch) {
        ActivityController<WelcomeActivity> c = welcome(launch);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        // Puts the welcome error text in the failure message, so a failed sync shows why in the
        // report.
        assertNotNull("no MainActivity; error: " + text(c.get(), R.id.text_error), next);
        assertTrue(c.get().isFinishing());
        // The finished welcome activity is torn down before MainActivity is built from its intent,
        // as would happen on a device.
        c.pause().stop().destroy();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    static String flags() {
        Map<String, String> flags = new TreeMap<>();
        for (AppInfo a : db().getAllApps()) {
            // Keys each row by the text after the last dot of its package (greedy .*\. turns
            // com.example.player into player). The value joins isInstall and isNewVersion, so "11"
            // means installed with a newer catalogue version and "10" means installed and current.
            // The TreeMap sorts the keys into a stable string.
            flags.put(a.getPkgname().replaceAll(".*\\.", ""), a.getIsInstall() + "" + a.getIsNewVersion());
        }
        return flags.toString();
    }

    private String tips(int code, int res) {
        // Builds the error text the welcome screen shows: the code in brackets, two spaces, then
        // the message. For example, 601 with status_a_tips gives "[code:601]  " followed by that
        // string.
        return "[code:" + code + "]  " + app.getString(res);
    }

    @Test
    public void welcomeSyncsTheCatalogueFromTheFirstHostThatAnswersOrShowsItsError() throws Exception {
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With the active network disconnected, welcome reports code 601 without needing any
        // server.
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertEquals(tips(601, R.string.status_a_tips), welcomeError());
        shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        // With the network back but no server answering, the error carries code 0.
        server.stop();
        try {
            assertEquals(tips(0, R.string.status_def_tips), welcomeError());
            // Each variant rewrites one piece of the default catalogue and gives its expected
            // error. Replacing the launcher package name yields code 701. Emptying the apps array,
            // with the real entries moved under another key, yields status_c_tips with no code
            // prefix.
            String[][] variants = {{"\"com.iplay.launcher\"", "\"com.other.launcher\"", tips(701, R.string.status_b_tips)},
                    {"\"apps\": [", "\"apps\": [], \"was\": [", app.getString(R.string.status_c_tips)}};
            for (String[] v : variants) {
                // Each variant catalogue sits in a temp directory beside a copy of the icon and is
                // served on the default ports.
                Path dir = Files.createTempDirectory("catalogue");
                Files.copy(Paths.get("stubs/icon.png"), dir.resolve("icon.png"));
                Files.writeString(dir.resolve("c.json"), Files.readString(StoreServer.defaultCatalogue()).replace(v[0], v[1]));
                StoreServer variant = new StoreServer(dir.resolve("c.json")).start(StoreServer.PORTS);
                try {
                    assertEquals(v[2], welcomeError());
                } finally {
                    variant.stop();
                }
            }
            // Stores an app and a category that the catalogue doesn't contain. The flags and
            // category map checked at the end show that the successful sync dropped both.
            save("{pkgname:'com.example.gone'}");
            Category old = new Category();
            old.setId(99);
            old.setName("Old");
            db().getDb().save(old);
            // The catalogue is served only on these other ports, so reaching MainActivity shows
            // that welcome moves past hosts that don't answer.
            StoreServer market2 = new StoreServer(StoreServer.defaultCatalogue()).start(8982, 8983, 8989);
            try {
                // The package extra must reach MainActivity unchanged, and the version line must
                // come from the synced data.
                WelcomeActivity w = welcome(new Intent().putExtra("app_store_pkg_name", "com.example.kart")).get();
                assertEquals("Version: 2.6.3", text(w, R.id.text_version));
                Intent next = shadowOf(w).getNextStartedActivity();
                assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
                assertEquals("com.example.kart", next.getStringExtra("app_store_pkg_name"));
            } finally {
                market2.stop();
            }
        } finally {
            // Restarted even when an assertion above fails, because the later tests and stopServer
            // rely on the static server.
            server = StoreServer.startDefault();
        }
        // The stale app is absent, files and player keep the flags that follow from setUp, and
        // every other catalogue app is not installed.
        assertEquals("{chess=00, files=10, hot=00, iptv=00, kart=00, launcher=11, player=11, talk=00, weather=00}", flags());
        Map<Integer, String> categories = new TreeMap<>();
        for (Category c : db().getAllCategories()) {
            categories.put(c.getId(), c.getName());
        }
        assertEquals("{1=Video, 2=Game, 3=Chat, 4=System Tools, 5=Tools, 6=Audio & Video, 7=News}", categories.toString());
    }

    @Test
    public void tabsSwapTheContentBackAsksToExitAndThePackageExtraOpensItsDetail() {
        MainActivity main = openStore(new Intent().putExtra("app_store_pkg_name", "com.example.kart"));
        // The package extra makes MainActivity open that app's detail immediately, before any tab
        // is touched.
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals("Kart Racer", ((AppInfo) detail.getParcelableExtra("com.moon.appstore.intent.param01")).getName());
        AdapterView<?> tabs = main.findViewById(R.id.categories);
        assertEquals(List.of("Home", "Category", "Manage", "Search"), names(tabs, R.id.tab_title));
        // screens[i] is a view that exists only while tab i is showing. The order visits every tab
        // and returns to Home, checking at each step that only the current tab's content and check
        // mark are present.
        int[] screens = {R.id.featured_app_grid, R.id.home_header_layout, R.id.sys_app_tab, R.id.letter_grid};
        int[] order = {0, 2, 1, 3, 0};
        for (int n = 0; n < order.length; n++) {
            if (n > 0) {
                tab(main, order[n]);
            }
            for (int i = 0; i < 4; i++) {
                assertEquals(i == order[n], main.findViewById(screens[i]) != null);
                // Looked up again on each pass, so the check mark is read from the grid as it is
                // after the last switch.
                tabs = main.findViewById(R.id.categories);
                assertEquals(i == order[n], tabs.getChildAt(i).findViewById(R.id.tab_check).getVisibility() == View.VISIBLE);
            }
        }
        // the grid hands the checked row's view back for another row
        View reused = ((Adapter) tabs.getAdapter()).getView(1, tabs.getChildAt(0), tabs);
        assertEquals(View.GONE, reused.findViewById(R.id.tab_check).getVisibility());
        // BACK with no download running asks with exit1, and the negative button only dismisses
        // the dialog, leaving the activity open.
        key(main, KeyEvent.KEYCODE_BACK);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_message_exit1), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(main.isFinishing());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AdapterView<?> featured = main.findViewById(R.id.featured_app_grid);
        AppDetailActivity hot = detail(main, featured, 0); // a large APK: still downloading at BACK
        // Starts the download. Reopening the same detail then shows Cancel, so the running job is
        // tracked beyond the screen that started it.
        press(hot, R.id.action);
        idle();
        assertEquals("Cancel", text(detail(main, featured, 0), R.id.action));
        // With a download running, BACK asks with exit2, which adds a neutral Exit button. The
        // positive button finishes the activity.
        key(main, KeyEvent.KEYCODE_BACK);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_message_exit2), shadowOf(dialog).getMessage().toString());
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        // Pressing the action again cancels the download, so the next BACK falls back to the exit1
        // message.
        press(hot, R.id.action);
        key(main, KeyEvent.KEYCODE_BACK);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_message_exit1), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void homeShowsFeaturedAndOtherAppsWithIconsAndOpensTheirDetail() {
        MainActivity main = openStore(new Intent());
        AdapterView<?> featured = main.findViewById(R.id.featured_app_grid);
        AdapterView<?> others = main.findViewById(R.id.others_app_grid);
        assertEquals(List.of("IPlay Hot", "IPlay IPTV", "IPlay Launcher"), names(featured, R.id.app_name));
        assertEquals(List.of("Movie Player", "Chess Master", "Kart Racer", "Talk Box", "File Manager", "Weather Now"),
                names(others, R.id.app_name));
        // Icons load asynchronously. This waits up to 30 seconds until every visible row in both
        // grids has its image.
        Host.waitFor("the icons", 30, () -> Host.imagesLoaded(featured, R.id.list_app_icon)
                && Host.imagesLoaded(others, R.id.list_app_icon));
        // Positions index the name lists above: 1 is the second featured app and 4 is File Manager
        // among the others.
        assertEquals("com.iplay.iptv", opens(main, featured, 1));
        assertEquals("com.example.files", opens(main, others, 4));
    }

    @Test
    public void categoryButtonsShowTheirAppsUnderTheTitleAndBackReturns() {
        MainActivity main = openStore(new Intent());
        db().deleteAppByPkg("com.example.talk"); // the only chat app left the catalogue
        tab(main, 1);
        // Pressing a category with no apps leaves the home header shown and the category layout
        // hidden, rather than opening an empty grid.
        press(main, R.id.chat_button);
        assertTrue(shown(main, R.id.home_header_layout));
        assertFalse(shown(main, R.id.category_layout));
        // Pressing a non-empty category swaps the button header for a titled grid of that
        // category's apps.
        press(main, R.id.audio_video_button);
        assertFalse(shown(main, R.id.home_header_layout));
        assertEquals("Audio & Video", text(main, R.id.title_text));
        AdapterView<?> grid = main.findViewById(R.id.app_grid);
        assertEquals(List.of("IPlay Hot", "IPlay IPTV", "Movie Player"), names(grid, R.id.app_name));
        assertEquals("com.example.player", opens(main, grid, 2));
        // BACK from a category grid returns to the buttons without an exit dialog and puts focus
        // back on the button that was pressed.
        key(main, KeyEvent.KEYCODE_BACK);
        assertTrue(shown(main, R.id.home_header_layout));
        assertFalse(shown(main, R.id.category_layout));
        assertTrue(main.findViewById(R.id.audio_video_button).isFocused());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        press(main, R.id.tools_button);
        assertEquals("Tools", text(main, R.id.title_text));
        assertEquals(List.of("IPlay Launcher", "File Manager"), names(grid, R.id.app_name));
        // The other button lists apps whose category matched none of the named buttons.
        press(main, R.id.other_button);
        assertEquals(List.of("Weather Now"), names(grid, R.id.app_name));
    }

    @Test
    public void manageShowsInstalledAppsAndUpdatesAndRefreshesOnAppStatus() {
        MainActivity main = openStore(new Intent());
        tab(main, 2);
        AdapterView<?> installed = main.findViewById(R.id.sys_app_grid);
        AdapterView<?> updates = main.findViewById(R.id.update_app_grid);
        // The installed list loads asynchronously. When it is done, the grid appears and the
        // progress bar is hidden.
        Host.waitFor("the installed apps", 10, () -> shown(main, R.id.sys_app_grid));
        assertFalse(shown(main, R.id.pb));
        List<String> names = names(installed, R.id.grid_app_name);
        // Only the two apps installed in setUp are listed. Their order isn't fixed, so only
        // membership is checked.
        assertEquals(2, names.size());
        assertTrue(names.contains("Movie Player") && names.contains("File Manager"));
        // The badge counts installed apps that have a newer catalogue version, the same rows
        // flags() reports as 11.
        assertEquals("2", text(main, R.id.update_app_count));
        press(main, R.id.update_tab);
        assertTrue(shown(main, R.id.update_app_grid) && !shown(main, R.id.sys_app_grid));
        assertEquals(app.getColor(R.color.light_green), ((TextView) main.findViewById(R.id.update_tab)).getCurrentTextColor());
        assertEquals(List.of("IPlay Launcher", "Movie Player"), names(updates, R.id.grid_app_name));
        assertEquals("com.example.player", opens(main, updates, 1));
        press(main, R.id.sys_app_tab);
        // Clicking an installed app opens AppInfoDetailActivity and records the app in the
        // fragment's static selectedSysApp.
        Intent info = click(main, installed, names.indexOf("File Manager"));
        assertEquals(AppInfoDetailActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("com.example.files", AppListFragment.selectedSysApp.getPkgName());
        // A fresh install plus an install-success broadcast for the player updates the manage tab:
        // the update badge drops to 1, and the installed grid now includes Chess Master.
        Host.installLauncherApp(app, "com.example.chess", "Chess Master", 3);
        new InstallResultReceiver().onReceive(app, new Intent().putExtra("installPkgName", "com.example.player")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        idle();
        assertEquals("1", text(main, R.id.update_app_count));
        assertTrue(names(installed, R.id.grid_app_name).contains("Chess Master"));
        press(main, R.id.update_tab);
        assertEquals(List.of("IPlay Launcher"), names(updates, R.id.grid_app_name));
    }

    @Test
    public void searchKeysBuildTheQueryAndListNumberedPrefixMatches() {
        MainActivity main = openStore(new Intent());
        tab(main, 3);
        AdapterView<?> letters = main.findViewById(R.id.letter_grid);
        // The key grid holds one child per SearchFragment.LETTERS entry. type() finds keys by
        // their index in that array.
        assertEquals(36, letters.getCount());
        type(letters, "KA");
        assertEquals("KA", text(main, R.id.search_query_field));
        press(main, R.id.search_btn_backspace);
        assertEquals("K", text(main, R.id.search_query_field));
        press(main, R.id.search_btn_clear);
        press(main, R.id.search_btn_search);
        assertEquals(app.getString(R.string.search_query_null), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(main, R.id.hint_layout));
        // The query stops at 15 characters, so the sixteenth letter and the digit are ignored.
        type(letters, "ABCDEFGHIJKLMNOP1");
        assertEquals("ABCDEFGHIJKLMNO", text(main, R.id.search_query_field));
        press(main, R.id.search_btn_clear);
        type(letters, "I");
        // A search for "I" lists the matching apps in order, numbered from 1 in their own view.
        press(main, R.id.search_btn_search);
        AdapterView<?> results = main.findViewById(R.id.search_result);
        assertTrue(shown(main, R.id.search_result));
        assertEquals(List.of("1", "2", "3"), names(results, R.id.result_index));
        assertEquals(List.of("IPlay Hot", "IPlay IPTV", "IPlay Launcher"), names(results, R.id.result_name));
        // Typing continues from the current query. This search finds nothing, and the result list
        // is replaced by the no-result layout.
        type(letters, "PL");
        press(main, R.id.search_btn_search);
        assertTrue(shown(main, R.id.no_result_layout) && !shown(main, R.id.search_result));
        press(main, R.id.search_btn_clear);
        type(letters, "C");
        press(main, R.id.search_btn_search);
        assertEquals(List.of("1"), names(results, R.id.result_index));
        assertEquals(List.of("Chess Master"), names(results, R.id.result_name));
        assertEquals("com.example.chess", opens(main, results, 0));
    }

    static void type(AdapterView<?> letters, String keys) {
        idle();
        // Each character is mapped to its key through SearchFragment.LETTERS. A character missing
        // from the array gives index -1, getChildAt returns null, and the test fails there.
        for (char c : keys.toCharArray()) {
            int i = Arrays.asList(SearchFragment.LETTERS).indexOf(String.valueOf(c));
            letters.getChildAt(i).findViewById(R.id.letter_btn).performClick();
        }
    }

    static File download(String pkg) {
        // The path the store downloads a package's APK to, derived from the download URL stored in
        // its catalogue row.
        return new File(AppInstaller.getDownloadPath(db().findAppByPkg(pkg).getDownurl()));
    }

    @Test
    public void detailDownloadsChecksAndInstallsCancelsAndSwitchesButtons() throws Exception {
        MainActivity main = openStore(new Intent());
        AdapterView<?> others = main.findViewById(R.id.others_app_grid);
        // Both storage grants and the install-request permission are set up front, so the download
        // and install steps can run without prompts.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        // File Manager is installed and current, so its detail offers launch and uninstall instead
        // of the action button.
        AppDetailActivity files = detail(main, others, 4);
        assertTrue(shown(files, R.id.launch) && shown(files, R.id.uninstall) && !shown(files, R.id.action));
        press(files, R.id.launch);
        assertEquals("com.example.files", shadowOf(files).getNextStartedActivity().getComponent().getPackageName());
        press(files, R.id.uninstall);
        Intent delete = shadowOf(files).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.files", delete.getDataString());

        AppDetailActivity chess = detail(main, others, 1);
        assertEquals("Chess Master", text(chess, R.id.name));
        assertEquals("0.3", text(chess, R.id.version));
        assertEquals("Download", text(chess, R.id.action));
        press(chess, R.id.action);
        assertEquals("Cancel", text(chess, R.id.action));
        // The download and its check run in the background. The queued installer intent is the
        // sign that both have finished.
        Host.waitFor("the installer", 30, () -> shadowOf(chess).peekNextStartedActivity() != null);
        Intent install = shadowOf(chess).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is exposed through the FileProvider's external path. Its name carries the MD5
        // of the served APK after the last underscore, the part getMd5FromFileName reads back.
        assertEquals("content://com.iplay.launcher.fileProvider/external/Download/app/com.example.chess/"
                + "com.example.chess_" + StoreServer.md5(server.apk("com.example.chess")) + ".apk", install.getDataString());
        // Progress text shows the downloaded size over the total once the whole file has arrived.
        assertEquals("4K/4K", text(chess, R.id.progress_text));
        assertTrue(shown(chess, R.id.progress_bar));
        assertEquals("Installing…", text(chess, R.id.action));
        // AppStatus codes as observed here: 0 shows "Download again" with tips, 1 shows launch and
        // uninstall, and 4 returns the detail to Download.
        EventBus.getDefault().post(new AppStatus("com.example.chess", 0));
        assertEquals("Download again", text(chess, R.id.action));
        assertTrue(shown(chess, R.id.tips));
        EventBus.getDefault().post(new AppStatus("com.example.chess", 1));
        assertTrue(shown(chess, R.id.launch) && shown(chess, R.id.uninstall) && !shown(chess, R.id.action));
        EventBus.getDefault().post(new AppStatus("com.example.chess", 4));
        assertTrue(!shown(chess, R.id.launch) && !shown(chess, R.id.uninstall) && shown(chess, R.id.action));
        assertEquals("Download", text(chess, R.id.action));

        AppDetailActivity kart = detail(main, others, 2);
        // Zero bytes of the right length at the expected path fail the MD5 check. The store
        // deletes the file and starts no installer.
        File wrong = download("com.example.kart");
        Files.write(wrong.toPath(), new byte[server.apk("com.example.kart").length]);
        press(kart, R.id.action);
        Host.waitFor("the failed check", 30, () -> text(kart, R.id.action).equals("Download again"));
        assertFalse(wrong.exists());
        assertNull(shadowOf(kart).peekNextStartedActivity());

        AppDetailActivity talk = detail(main, others, 3);
        // The second press cancels at once. After half a second and a looper drain, nothing from
        // the cancelled job has changed the button or the progress, or started an activity.
        press(talk, R.id.action);
        press(talk, R.id.action);
        assertEquals("Download", text(talk, R.id.action));
        Thread.sleep(500);
        idle();
        assertEquals("Download", text(talk, R.id.action));
        assertFalse(shown(talk, R.id.progress_text));
        assertNull(shadowOf(talk).peekNextStartedActivity());

        // A correct file already at the download path makes the detail offer Install instead of
        // Download.
        Files.write(download("com.example.weather").toPath(), server.apk("com.example.weather"));
        assertEquals("Install", text(detail(main, others, 5), R.id.action));
    }

    @Test
    public void installedAppDetailOpensUninstallsAndClosesOnItsUninstallEvent() {
        Host.installLauncherApp(app, "com.example.notes", "Notes", 1); // not in the catalogue
        MainActivity main = openStore(new Intent());
        tab(main, 2);
        AdapterView<?> installed = main.findViewById(R.id.sys_app_grid);
        Host.waitFor("the installed apps", 10, () -> shown(main, R.id.sys_app_grid));
        List<String> names = names(installed, R.id.grid_app_name);
        Intent open = click(main, installed, names.indexOf("Movie Player"));
        AppInfoDetailActivity player = Robolectric.buildActivity(AppInfoDetailActivity.class, open).setup().get();
        assertEquals("Movie Player", text(player, R.id.name));
        // Version, time, download count and description come from the installed package and its
        // catalogue row. The description is prefixed with two full-width spaces.
        assertEquals("1.10", text(player, R.id.version));
        assertEquals("2026-01-12", text(player, R.id.time));
        assertEquals("3300", text(player, R.id.download_count));
        assertEquals("　　Plays local and network video.", text(player, R.id.description));
        press(player, R.id.action);
        assertEquals("com.example.player.MainActivity", shadowOf(player).getNextStartedActivity().getComponent().getClassName());
        // On this screen the download button uninstalls: it hands the package to PackageInstaller
        // and finishes the screen.
        press(player, R.id.download);
        assertNotNull(shadowOf(app.getPackageManager().getPackageInstaller()).getLastUninstalledStatusReceiver("com.example.player"));
        assertTrue(player.isFinishing());
        // An app missing from the catalogue still opens, with an empty time and only the indent as
        // its description.
        open = click(main, installed, names.indexOf("Notes"));
        AppInfoDetailActivity notes = Robolectric.buildActivity(AppInfoDetailActivity.class, open).setup().get();
        assertEquals("Notes", text(notes, R.id.name));
        assertEquals("", text(notes, R.id.time));
        assertEquals("　　", text(notes, R.id.description));
        // An uninstall-success broadcast naming the shown package closes its detail screen.
        new UnInstallResultReceiver().onReceive(app, new Intent().putExtra("unInstallPkgName", "com.example.notes")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        idle();
        assertTrue(notes.isFinishing());
    }

    static void save(String json) {
        // Gson parses the lenient JSON used here (single quotes, unquoted keys) into an AppInfo,
        // which saveOrUpdateApp stores by package.
        db().saveOrUpdateApp(new Gson().fromJson(json, AppInfo.class));
    }

    @Test
    public void theNextSyncUpdatesStoredRowsInPlaceAndFollowsInstallsAndRemovals() {
        // First sync. The queued MainActivity intent is taken off the queue and not used.
        shadowOf(welcome(new Intent()).get()).getNextStartedActivity();
        List<Integer> ids = new ArrayList<>();
        db().getAllApps().forEach(a -> ids.add(a.getAppid()));
        // Between the two syncs File Manager is removed and Chess and Kart are installed. The
        // second sync must pick up all three changes in the flags.
        shadowOf(app.getPackageManager()).deletePackage("com.example.files");
        Host.installLauncherApp(app, "com.example.chess", "Chess Master", 3);
        Host.installLauncherApp(app, "com.example.kart", "Kart Racer", 5);
        welcome(new Intent());
        List<Integer> again = new ArrayList<>();
        db().getAllApps().forEach(a -> again.add(a.getAppid()));
        // The appids match row for row, so the second sync updated the stored rows in place rather
        // than deleting and reinserting them.
        assertEquals(ids, again);
        assertEquals("{chess=10, files=00, hot=00, iptv=00, kart=11, launcher=11, player=11, talk=00, weather=00}", flags());
    }

    @Test
    public void categoriesGroupByCaseSensitiveNamePartsInOrder() {
        // Each pair is a package suffix and a category string. Per the expected groups, "Video
        // Games" appears only under Audio & Video and "Games" under Game. Lowercase "game" lands
        // under the other button, so the matching is case sensitive.
        String[][] apps = {{"a", "Video Games"}, {"b", "Audio"}, {"c", "Games"}, {"d", "Group Chat"}, {"e", "System"},
                {"f", "game"}, {"g", "Tools"}};
        for (String[] a : apps) {
            save("{pkgname:'p." + a[0] + "',name:'" + a[0] + "',category:'" + a[1] + "'}");
        }
        // Built directly from the database with no welcome sync, so only these seven rows are
        // shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        tab(main, 1);
        List<List<String>> shown = new ArrayList<>();
        for (int button : new int[]{R.id.audio_video_button, R.id.game_button, R.id.chat_button, R.id.tools_button, R.id.other_button}) {
            press(main, button);
            shown.add(names(main.findViewById(R.id.app_grid), R.id.app_name));
            // BACK after each button returns to the buttons, so the next press is on a visible
            // button.
            key(main, KeyEvent.KEYCODE_BACK);
        }
        assertEquals("[[a, b], [c], [d], [e, g], [f]]", shown.toString());
    }

    @Test
    public void formatSizeShowsBytesKilobytesAndMegabytes() {
        List<String> shown = new ArrayList<>();
        // Negative and zero sizes print 0M, sizes below 1024 print bytes, and sizes below 1048576
        // print K. Trailing zero decimals are dropped, so 1536 / 1024 gives 1.5K and 2359296 /
        // 1048576 gives 2.25M. 1048575 / 1024 is about 1023.999, which rounds to 1024K.
        for (long size : new long[]{-1, 0, 1, 1023, 1024, 1536, 1048575, 1048576, 2359296, 1073741824}) {
            shown.add(AppDetailActivity.formatSize(size).toString());
        }
        assertEquals("[0M, 0M, 1B, 1023B, 1K, 1.5K, 1024K, 1M, 2.25M, 1024M]", shown.toString());
    }

    @Test
    public void md5ComesFromTheLastUnderscoredNameAndFromTheFileBytes() throws Exception {
        String md5 = "0123456789abcdef0123456789ABCDEF";
        // The 32 hex characters between the last underscore and .apk are returned lowercased. An
        // underscore inside a directory name doesn't count.
        assertEquals(md5.toLowerCase(), FileUtils.getMd5FromFileName("/a_b/com.x_" + md5 + ".apk"));
        // Each of these gives an empty string: no underscore, no .apk suffix, 33 characters, or
        // the underscore only in a directory name. The name is the assertion message, so a failure
        // shows which case broke.
        for (String name : new String[]{"/a/com.x.apk", "/a/com.x_" + md5, "/a/com.x_" + md5 + "0.apk", "/a_" + md5 + "/x.apk"}) {
            assertEquals(name, "", FileUtils.getMd5FromFileName(name));
        }
        File dir = Files.createTempDirectory("md5").toFile();
        File file = new File(dir, "f");
        file.createNewFile();
        // The digest is read from the file's bytes as lowercase hex, checked for an empty file and
        // then for 3000 zero bytes.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", FileUtils.getFileMd5(file));
        Files.write(file.toPath(), new byte[3000]);
        assertEquals("0efa007088f326bbc072c34315f3edb8", FileUtils.getFileMd5(file));
        // A directory or a missing file gives null rather than a digest.
        assertNull(FileUtils.getFileMd5(dir));
        assertNull(FileUtils.getFileMd5(new File(dir, "none")));
    }

    @Test
    public void saveOrUpdateKeepsOneRowAPackage() {
        save("{pkgname:'com.a',name:'A'}");
        // A package containing a quote checks that lookups by package still find the right row.
        save("{pkgname:\"it's\",name:'Q'}");
        // Later saves of a package replace the whole row: isInstall 1 from this save is back to 0
        // after the next save of com.a, which omits it.
        save("{pkgname:'com.a',name:'A2',isInstall:1}");
        save("{pkgname:\"it's\",name:'Q2'}");
        // An explicit appid adds no row; the package decides which row is updated.
        save("{appid:1,pkgname:'com.a',name:'A3'}");
        // Goes straight to the database, around saveOrUpdateApp. The row list below still holds
        // one row per package.
        db().getDb().save(new Gson().fromJson("{pkgname:'com.a',name:'dup'}", AppInfo.class));
        assertEquals("A3", db().findAppByPkg("com.a").getName());
        List<String> rows = new ArrayList<>();
        for (AppInfo a : db().getAllApps()) {
            rows.add(a.getAppid() + ":" + a.getPkgname() + ":" + a.getName() + ":" + a.getIsInstall());
        }
        assertEquals("[1:com.a:A3:0, 2:it's:Q2:0]", rows.toString());
    }
}
