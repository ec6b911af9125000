/*
 * Wraps PackageManager for the launcher and the store. loadLauncherApps lists every activity in
 * the launcher category with its version, launchSysApp starts one by explicit component, and
 * install and uninstall hand the work to the system PackageInstaller. Both install paths record
 * what they wait for in the static sets before calling the system, and the results arrive later at
 * InstallResultReceiver and UnInstallResultReceiver with the extras set here. The static lists and
 * sets are process-wide state shared with other classes, which TestSupport clears between tests.
 */
package com.evrirel.store.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.AppStatus;
import com.evrirel.store.model.SysApp;
import com.evrirel.store.service.InstallResultReceiver;
import com.evrirel.store.service.UnInstallResultReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Installs and uninstalls apps through PackageInstaller, and keeps the launcher's app lists.
 */
public class AppInstaller {
    private static Logger logger = Logger.getInstance();

    // The installed launcher apps but com.iplay.iptv, and those of them saved for the quick bar
    public static List<SysApp> sysApps = new ArrayList<SysApp>();
    public static List<SysApp> launchableApps = new ArrayList<SysApp>();
    // APK paths and packages whose result InstallResultReceiver / UnInstallResultReceiver awaits
    public static Set<String> installingFiles = new HashSet<String>();
    public static Set<String> uninstallingPackages = new HashSet<String>();

    /**
     * Builds a fresh list on each call and leaves the static fields untouched. A package with two
     * launcher activities yields two entries. A package whose lookup fails between the query and
     * getPackageInfo is skipped after its stack trace is printed.
     */
    public static List<SysApp> loadLauncherApps(Context context) {
        List<SysApp> apps = new ArrayList<SysApp>();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
            try {
                PackageInfo packageInfo = pm.getPackageInfo(ri.activityInfo.packageName, 0);
                SysApp sysApp = new SysApp();
                sysApp.setPkgName(ri.activityInfo.packageName);
                sysApp.setAppName(ri.loadLabel(pm).toString());
                sysApp.setVersionCode(packageInfo.versionCode);
                sysApp.setVersionName(packageInfo.versionName);
                sysApp.setActivityInfoName(ri.activityInfo.name);
                apps.add(sysApp);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return apps;
    }

    public static void launchSysApp(Context context, SysApp sysApp) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Starts the app by explicit component, using the package plus the launch activity class
        // name taken from loadLauncherApps or InstalledAppLoader. startActivity throws
        // ActivityNotFoundException if that activity no longer exists.
        intent.setComponent(new ComponentName(sysApp.getPkgName(), sysApp.getActivityInfoName()));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Where AppDownloader stores the download of that url: its app's folder plus the url's file
     * name. The app is the stored one with that url; "" when there is none.
     */
    public static String getDownloadPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // A linear scan over every stored app, in which the first row whose downurl matches wins.
        for (AppInfo appInfo : DatabaseManager.getInstance().getAllApps()) {
            if (url.equals(appInfo.getDownurl())) {
                return AppDownloader.getInstance().getDownloadDir(appInfo.getPkgname())
                        + url.substring(url.lastIndexOf("/") + 1);
            }
        }
        return "";
    }

    /**
     * Installs the APK at appStatus's file path through a PackageInstaller session. The result
     * reaches InstallResultReceiver with the package and the path.
     */
    public static void install(Context context, AppStatus appStatus) {
        // A missing file makes FileInputStream throw FileNotFoundException, which the IOException
        // catch turns into a status 0 event.
        String path = appStatus.getFilePath();
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        try {
            // The session id also serves as the PendingIntent request code, so concurrent installs
            // get distinct PendingIntents whose extras do not overwrite each other.
            int sessionId = packageInstaller.createSession(params);
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            File file = new File(path);
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = session.openWrite(file.getName(), 0, file.length())) {
                byte[] buffer = new byte[65536];
                int len;
                // Copies in 64 KiB chunks until read returns -1 at end of file.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                // Flushes the written bytes to disk before commit. It runs inside the try so the
                // stream is still open.
                session.fsync(out);
            }
            Intent intent = new Intent(context, InstallResultReceiver.class);
            intent.putExtra("installPkgName", appStatus.getPkgName());
            intent.putExtra("installPath", path);
            // Mutable, since the installer adds its status to the intent
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent,
                    PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Added before commit, so the path is already in the set when the result broadcast can
            // arrive.
            installingFiles.add(path);
            session.commit(pendingIntent.getIntentSender());
            // Closing the local handle after commit does not cancel the committed install.
            session.close();
        } catch (IOException e) {
            logger.error("install " + path + " failed: " + e);
            EventBus.getDefault().post(new AppStatus(appStatus.getPkgName(), 0));
        }
    }

    // The result reaches UnInstallResultReceiver with the package
    public static void uninstall(Context context, AppStatus appStatus) {
        String pkgName = appStatus.getPkgName();
        Intent intent = new Intent(context, UnInstallResultReceiver.class);
        intent.putExtra("unInstallPkgName", pkgName);
        // The package name's hash is the request code, so repeated uninstalls of one package reuse
        // one PendingIntent and FLAG_UPDATE_CURRENT refreshes its extra.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pkgName.hashCode(), intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Recorded before the system call, so the package is already in the set when the result
        // comes back.
        uninstallingPackages.add(pkgName);
        context.getPackageManager().getPackageInstaller().uninstall(pkgName, pendingIntent.getIntentSender());
    }
}
