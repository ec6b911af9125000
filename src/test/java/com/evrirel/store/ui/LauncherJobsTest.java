/*
 * Drives LauncherHomeActivity and the screens it opens under Robolectric. The areas covered are
 * the app grid and its page counter, the quick bar and the AddAppListActivity picker, the tabs,
 * the IPTV and store entries, the VOD ad images, the stored ads regrouped on sticky EventBus
 * events, package and network broadcasts, the storage and unknown-sources prompts, the clock and
 * the picker limit. One StoreServer serves the whole class; vodImagesFillAdImages stops it and
 * starts it again. Each test resets static state and installs three launcher apps. It then builds
 * the home screen through homeController(), which drains the main looper and takes the permission
 * request off the started-activity queue. Later getNextStartedActivity calls therefore see only
 * what the test itself triggers.
 */
package com.evrirel.store.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrirel.store.R;
import com.evrirel.store.TestSupport;
import com.evrirel.store.model.AdInfo;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.SysApp;
import com.evrirel.store.service.BackRunningService;
import com.evrirel.store.util.AppInstaller;
import com.evrirel.store.util.DatabaseManager;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StoreServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class LauncherJobsTest {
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
        TestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // These three apps appear in the grid sorted by title: File Manager, Movie Player, Notes.
        Host.installLauncherApp(app, "com.example.player", "Movie Player", 10);
        Host.installLauncherApp(app, "com.example.files", "File Manager", 4);
        Host.installLauncherApp(app, "com.example.notes", "Notes", 1);
    }

    private ActivityController<LauncherHomeActivity> homeController() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityController<LauncherHomeActivity> c = Robolectric.buildActivity(LauncherHomeActivity.class, home).setup();
        idle();
        // The first activity the home screen starts is the permissions request. Taking it off the
        // queue here keeps it out of each test's own launch checks.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(c.get()).getNextStartedActivity().getAction());
        return c;
    }

    private LauncherHomeActivity home() {
        return homeController().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View item(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for positions that are not bound yet, so
        // the looper is idled first to let layout bind them.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        // This reads every adapter position, so it relies on all items being laid out on screen at
        // once.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            names.add(((TextView) item(grid, i).findViewById(R.id.item_title)).getText().toString());
        }
        return names;
    }

    private static ComponentName launched(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent();
    }

    private static ComponentName main(String pkg) {
        return new ComponentName(pkg, pkg + ".MainActivity");
    }

    private static void pick(GridView grid, int position) {
        idle();
        // The GridView child index is used as the position, which holds only while every item is
        // visible without scrolling.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
    }

    private static int checkShown(GridView grid, int position) {
        // The check mark is GONE when an app is not selected and VISIBLE when it is, as the picker
        // tests assert.
        return grid.getChildAt(position).findViewById(R.id.desktop_app_check).getVisibility();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    @Test
    public void gridShowsInstalledAppsPageInfoAndLaunches() {
        LauncherHomeActivity home = home();
        RecyclerView grid = home.findViewById(R.id.app_grid);
        TextView page = home.findViewById(R.id.page_info);
        assertEquals(List.of("File Manager", "Movie Player", "Notes"), titles(grid));
        // Before any item has focus, the counter shows 0 over the total.
        assertEquals("0/3", page.getText().toString());
        View second = item(grid, 1);
        // Items fill a column first: the second sits below the first, and the third starts the
        // next column to the right.
        assertEquals(item(grid, 0).getLeft(), second.getLeft());
        assertTrue(second.getTop() > item(grid, 0).getTop() && item(grid, 2).getLeft() > second.getLeft());
        assertTrue(second.requestFocus());
        // The counter is one-based, so focusing position 1 shows "2/3".
        assertEquals("2/3", page.getText().toString());
        second.performClick();
        // A click starts the package's MainActivity component.
        assertEquals(main("com.example.player"), launched(home));
    }

    @Test
    public void pickerFillsQuickBarBeforeAddTile() {
        LauncherHomeActivity home = home();
        RecyclerView quick = home.findViewById(R.id.quick_list);
        // With no saved quick-bar apps, the bar holds only the add tile.
        assertEquals(1, quick.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, item(quick, 0).findViewById(R.id.item_add).getVisibility());
        item(quick, 0).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(AddAppListActivity.class.getName(), open.getComponent().getClassName());

        AddAppListActivity picker = Robolectric.buildActivity(AddAppListActivity.class, open).setup().get();
        GridView grid = picker.findViewById(R.id.grid_view);
        idle();
        assertEquals(3, grid.getChildCount());
        // The picker lists apps in the same title order as the grid, so positions 1 and 2 are
        // Movie Player and Notes.
        pick(grid, 1);
        pick(grid, 2);
        assertEquals(View.GONE, checkShown(grid, 0));
        assertEquals(View.VISIBLE, checkShown(grid, 1));
        assertEquals(View.VISIBLE, checkShown(grid, 2));
        // Two chosen apps plus the add tile, which always stays last.
        assertEquals(3, quick.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, item(quick, 0).findViewById(R.id.item_icon).getVisibility());
        // App tiles hide the add view with INVISIBLE, not GONE, so it still takes up its space.
        assertEquals(View.INVISIBLE, item(quick, 0).findViewById(R.id.item_add).getVisibility());
        assertEquals(View.VISIBLE, item(quick, 2).findViewById(R.id.item_add).getVisibility());
        item(quick, 0).performClick();
        assertEquals(main("com.example.player"), launched(home));
        item(quick, 1).performClick();
        assertEquals(main("com.example.notes"), launched(home));

        // Picking a selected app again deselects it. This removes it from the quick bar and
        // deletes its saved entry, leaving one in the database.
        pick(grid, 1);
        assertEquals(View.GONE, checkShown(grid, 1));
        assertEquals(2, quick.getAdapter().getItemCount());
        item(quick, 0).performClick();
        assertEquals(main("com.example.notes"), launched(home));
        assertEquals(1, DatabaseManager.getInstance().getAllSysApps().size());
    }

    @Test
    public void tabsSwitchPanelsAndOpenSettings() {
        LauncherHomeActivity home = home();
        View panelOne = home.findViewById(R.id.panel_one);
        View panelTwo = home.findViewById(R.id.panel_two);
        TextView page = home.findViewById(R.id.page_info);
        RecyclerView grid = home.findViewById(R.id.app_grid);
        item(grid, 0).requestFocus();
        // Focusing the first grid item shows "1/3".
        assertEquals("1/3", page.getText().toString());

        // Focusing tab1 resets the counter and shows panel one without starting any activity.
        assertTrue(home.findViewById(R.id.tab1).requestFocus());
        assertEquals("0/3", page.getText().toString());
        assertEquals(View.VISIBLE, panelOne.getVisibility());
        assertEquals(View.INVISIBLE, panelTwo.getVisibility());
        assertNull(shadowOf(home).getNextStartedActivity());

        View tab2 = home.findViewById(R.id.tab2);
        assertTrue(tab2.requestFocus());
        assertEquals(View.INVISIBLE, panelOne.getVisibility());
        assertEquals(View.VISIBLE, panelTwo.getVisibility());

        // Focusing tab3 opens the system settings instead of switching panels.
        assertTrue(home.findViewById(R.id.tab3).requestFocus());
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
        // When settings return, focus goes back to tab2 and panel two stays visible.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(tab2.isFocused());
        assertEquals(View.VISIBLE, panelTwo.getVisibility());
    }

    @Test
    public void iptvEntriesAndStoreEntry() {
        LauncherHomeActivity home = home();
        // While the IPTV app is not installed, this entry opens WelcomeActivity with the package
        // name as an extra.
        home.findViewById(R.id.iptv_entry).performClick();
        Intent welcomeIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());
        assertEquals("com.iplay.iptv", welcomeIntent.getStringExtra("app_store_pkg_name"));

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        // WelcomeActivity starts MainActivity asynchronously, so the test polls until the start
        // appears.
        Host.waitFor("MainActivity", 30, () -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent mainIntent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());
        MainActivity store = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // Given that package extra, MainActivity goes straight to the detail screen for that app.
        Intent detail = shadowOf(store).getNextStartedActivity();
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        AppInfo shown = detail.getParcelableExtra("com.moon.appstore.intent.param01");
        assertEquals("com.iplay.iptv", shown.getPkgname());

        home.findViewById(R.id.language_setting).performClick();
        Intent storeIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), storeIntent.getComponent().getClassName());
        // The store entry passes an empty package name, so the store opens without a target app.
        assertEquals("", storeIntent.getStringExtra("app_store_pkg_name"));

        Host.installLauncherApp(app, "com.iplay.iptv", "IPlay IPTV", 31);
        // Once the package is installed, the second entry launches the app's own activity
        // directly.
        home.findViewById(R.id.iptv_entry2).performClick();
        assertEquals(new ComponentName("com.iplay.iptv", "com.auditv.ai.iplay.activity.MainActivity"), launched(home));
    }

    @Test
    public void vodImagesFillAdImages() throws Exception {
        // The default catalogue lists three VOD images.
        assertEquals(3, vodImagesLoaded());
        Path dir = Files.createTempDirectory("vod");
        Files.copy(StoreServer.defaultCatalogue().resolveSibling("icon.png"), dir.resolve("icon.png"));
        // A copy of the catalogue that lists one VOD image is written to a temporary folder with
        // the icon it refers to.
        String one = Files.readString(StoreServer.defaultCatalogue())
                .replace("\"vod\": [\"vod1.png\", \"vod2.png\", \"vod3.png\"]", "\"vod\": [\"vod1.png\"]");
        Files.writeString(dir.resolve("catalogue.json"), one);
        server.stop();
        StoreServer variant = new StoreServer(dir.resolve("catalogue.json")).start(8989);
        try {
            // Static state is reset so the new home screen fetches the VOD list again instead of
            // reusing the earlier result.
            TestSupport.resetStatics();
            assertEquals(1, vodImagesLoaded());
        } finally {
            variant.stop();
        }
        // a CMS that answers with something other than a list of URLs
        HttpServer cms = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8989), 0);
        AtomicBoolean answered = new AtomicBoolean();
        cms.createContext("/", ex -> {
            byte[] body = "{\"error\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            answered.set(true);
        });
        cms.start();
        try {
            TestSupport.resetStatics();
            LauncherHomeActivity home = home();
            Host.waitFor("the CMS reply", 20, answered::get);
            // The short sleep gives the request's thread time to post its callback before the
            // looper is drained.
            Thread.sleep(200);
            idle();
            // The ad area stays hidden and the activity keeps running when the reply has the wrong
            // shape.
            assertEquals(View.GONE, home.findViewById(R.id.ad_container).getVisibility());
            assertFalse(home.isFinishing());
        } finally {
            cms.stop(0);
            // The default server is restarted because the remaining tests and @AfterClass use it.
            server = StoreServer.startDefault();
        }
    }

    /**
     * Counts the ad image views that got a drawable. It waits until the ad area is visible and the
     * first image is a bitmap. Every other slot that has any drawable is also waited on until it
     * becomes a bitmap.
     */
    private int vodImagesLoaded() {
        LauncherHomeActivity home = home();
        View ads = home.findViewById(R.id.ad_container);
        Host.waitFor("the VOD reply", 20, () -> ads.getVisibility() == View.VISIBLE);
        ImageView first = home.findViewById(R.id.ad_image1);
        Host.waitFor("the first image", 20, () -> first.getDrawable() instanceof BitmapDrawable);
        int loaded = 0;
        for (int id : new int[] {R.id.ad_image1, R.id.ad_image2, R.id.ad_image3}) {
            ImageView image = home.findViewById(id);
            if (image.getDrawable() != null) {
                Host.waitFor("image " + id, 20, () -> image.getDrawable() instanceof BitmapDrawable);
                loaded++;
            }
        }
        return loaded;
    }

    @Test
    public void storedAdsGroupedOnStickyEventAndCleared() throws Exception {
        // Starting the service fetches the ads into the database before the home screen reads
        // them.
        Robolectric.buildService(BackRunningService.class).create().startCommand(0, 1);
        Host.waitFor("the ads", 20, () -> !DatabaseManager.getInstance().getAllAds().isEmpty());
        LauncherHomeActivity home = home();
        List<AdInfo> homeAds = field(home, "homeAds");
        Map<Integer, List<AdInfo>> byPosition = field(home, "adsByPosition");
        // Ads with position 2 go to homeAds; the others are grouped by position into two keys, and
        // key 1 holds one ad.
        assertEquals(2, homeAds.size());
        for (AdInfo ad : homeAds) {
            assertEquals(2, ad.getPosition());
        }
        assertEquals(1, byPosition.get(1).size());
        assertEquals(2, byPosition.size());
        // A sticky AdInfo makes the activity read the ads from the database again. Unchanged sizes
        // show that the lists are replaced, not appended to.
        EventBus.getDefault().postSticky(new AdInfo());
        idle();
        assertEquals(2, homeAds.size());
        assertEquals(2, byPosition.size());

        DatabaseManager.getInstance().deleteAllAds();
        EventBus.getDefault().postSticky(new AdInfo());
        idle();
        // Once the table is empty, the next event empties both collections.
        assertTrue(homeAds.isEmpty());
        assertTrue(byPosition.isEmpty());
    }

    @Test
    public void packageBroadcastsReloadGridAndQuickBar() {
        // The middle package is saved for the quick bar but never installed.
        for (String pkg : new String[] {"com.example.player", "com.example.gone", "com.example.notes"}) {
            SysApp saved = new SysApp();
            saved.setPkgName(pkg);
            saved.setActivityInfoName(pkg + ".MainActivity");
            DatabaseManager.getInstance().saveOrUpdateSysApp(saved);
        }
        LauncherHomeActivity home = home();
        RecyclerView grid = home.findViewById(R.id.app_grid);
        RecyclerView quick = home.findViewById(R.id.quick_list);
        // The two installed apps plus the add tile. The uninstalled entry is deleted from the
        // database when the bar loads.
        assertEquals(3, quick.getAdapter().getItemCount());
        assertNull(DatabaseManager.getInstance().findSysAppByPkg("com.example.gone"));

        // The package manager drops the package before the broadcast, so the reload that the
        // broadcast triggers no longer finds it.
        shadowOf(app.getPackageManager()).removeActivity(main("com.example.player"));
        shadowOf(app.getPackageManager()).removePackage("com.example.player");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.player")));
        idle();
        assertEquals(List.of("File Manager", "Notes"), titles(grid));
        // The counter resets to 0 over the new total.
        assertEquals("0/2", ((TextView) home.findViewById(R.id.page_info)).getText().toString());
        assertEquals(2, quick.getAdapter().getItemCount());
        item(quick, 0).performClick();
        assertEquals(main("com.example.notes"), launched(home));
        // Removing a package also deletes its saved quick-bar entry.
        assertNull(DatabaseManager.getInstance().findSysAppByPkg("com.example.player"));

        Host.installLauncherApp(app, "com.example.chess", "Chess Master", 3);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chess")));
        idle();
        // An added package appears in its sorted place.
        assertEquals(List.of("Chess Master", "File Manager", "Notes"), titles(grid));

        // a network change reaches the launcher's own receiver as well as the manifest's
        while (shadowOf(app).getNextStartedService() != null) {
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        int starts = 0;
        while (shadowOf(app).getNextStartedService() != null) {
            starts++;
        }
        assertEquals(2, starts);
    }

    @Test
    public void storageRequestThenUnknownSourcesDialog() {
        // Installs from unknown sources are refused, so that prompt is needed later.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        LauncherHomeActivity home = home();
        // No dialog appears before storage access is granted; storage is requested first, with
        // request code 1.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);
        assertTrue(List.of(shadowOf(home).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result of 0, PERMISSION_GRANTED, moves the flow on to the unknown-sources dialog.
        home.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.dialog_message_allow_install), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen opens for the launcher's own package.
        assertEquals("package:com.iplay.launcher", settings.getDataString());

        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Returning without the permission shows a new dialog.
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
        // Once installs are allowed, returning does not show another dialog.
        assertEquals(again, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void statusBarShowsTimeAndBackStays() {
        ActivityController<LauncherHomeActivity> controller = homeController();
        LauncherHomeActivity home = controller.get();
        TextView status = home.findViewById(R.id.status_bar);
        // The status bar shows HH:mm in the default locale as soon as the screen is set up.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()), status.getText().toString());
        status.setText("");
        // Advancing the clock one minute must write the time again after it was cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(status.getText().toString().matches("\\d\\d:\\d\\d"));

        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        // Back is consumed, so the launcher never finishes.
        assertFalse(home.isFinishing());

        // After destroy the periodic update stops, so the cleared text stays empty.
        controller.pause().stop().destroy();
        status.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("", status.getText().toString());
    }

    @Test
    public void moreArrowHidesAtQuickBarEnd() {
        // Twelve saved and installed apps, with the add tile, make the bar longer than the screen.
        for (int i = 0; i < 12; i++) {
            SysApp saved = new SysApp();
            saved.setPkgName("com.example.app" + i);
            saved.setActivityInfoName(main(saved.getPkgName()).getClassName());
            DatabaseManager.getInstance().saveOrUpdateSysApp(saved);
            Host.installLauncherApp(app, saved.getPkgName(), "App " + i, 1);
        }
        LauncherHomeActivity home = home();
        RecyclerView quick = home.findViewById(R.id.quick_list);
        View arrow = home.findViewById(R.id.more_arrow);
        assertEquals(13, quick.getAdapter().getItemCount());
        quick.smoothScrollToPosition(12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The arrow hides when the bar is scrolled to its end and shows again at the start.
        assertEquals(View.INVISIBLE, arrow.getVisibility());
        quick.smoothScrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, arrow.getVisibility());
    }

    @Test
    public void pickerLimitRefusesTheThirteenthButAlwaysDeselects() {
        // Eleven saved apps that are not installed bring the count near the limit.
        for (int i = 0; i < 11; i++) {
            SysApp saved = new SysApp();
            saved.setPkgName("com.example.saved" + i);
            DatabaseManager.getInstance().saveOrUpdateSysApp(saved);
        }
        for (String pkg : new String[] {"com.example.player", "com.example.files"}) {
            SysApp installed = new SysApp();
            installed.setPkgName(pkg);
            installed.setAppName(pkg);
            installed.setActivityInfoName(pkg + ".MainActivity");
            // The picker lists AppInstaller.sysApps, so these two entries are its only items.
            AppInstaller.sysApps.add(installed);
        }
        AddAppListActivity picker = Robolectric.buildActivity(AddAppListActivity.class).setup().get();
        GridView grid = picker.findViewById(R.id.grid_view);
        pick(grid, 0);
        assertNull(ShadowToast.getLatestToast());
        // The first pick brings the total to 12, which is allowed without a toast.
        assertEquals(12, DatabaseManager.getInstance().getAllSysApps().size());
        assertEquals(View.VISIBLE, checkShown(grid, 0));

        pick(grid, 1);
        // A thirteenth pick is refused with a toast, and nothing is saved or checked.
        assertEquals(app.getString(R.string.desktop_app_limit), ShadowToast.getTextOfLatestToast());
        assertNull(DatabaseManager.getInstance().findSysAppByPkg("com.example.files"));
        assertEquals(View.GONE, checkShown(grid, 1));

        // Deselecting still works at the limit and brings the total back to 11.
        pick(grid, 0);
        assertEquals(11, DatabaseManager.getInstance().getAllSysApps().size());
        assertEquals(View.GONE, checkShown(grid, 0));
    }
}
