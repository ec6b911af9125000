/*
 * Lists installed apps from PackageManager and merges in what the store database knows of each
 * one. It also answers whether a given package is installed.
 */
package com.evrirel.store.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.SysApp;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppLoader {

    /**
     * The installed apps that have a launch activity, this app left out. Loading the icons takes a
     * while, so the manage tab calls this off the main thread.
     */
    public static List<SysApp> getInstalledApps(Context context) {
        List<SysApp> apps = new ArrayList<SysApp>();
        PackageManager pm = context.getPackageManager();
        // Flags 0 returns every installed package, system ones included. Only packages with a
        // launch intent are kept.
        for (PackageInfo packageInfo : pm.getInstalledPackages(0)) {
            Intent launchIntent = pm.getLaunchIntentForPackage(packageInfo.packageName);
            // Skips packages without a launch intent, and skips this app's own package.
            if (launchIntent == null || packageInfo.packageName.equals(context.getPackageName())) {
                continue;
            }
            SysApp sysApp = new SysApp();
            sysApp.setPkgName(packageInfo.packageName);
            sysApp.setAppName(packageInfo.applicationInfo.loadLabel(pm).toString());
            sysApp.setIcon(packageInfo.applicationInfo.loadIcon(pm));
            sysApp.setVersionName(packageInfo.versionName);
            sysApp.setVersionCode(packageInfo.versionCode);
            // The launch intent names an explicit component, so its class name is the activity
            // that launchSysApp will start.
            sysApp.setActivityInfoName(launchIntent.getComponent().getClassName());
            // Makes one database lookup per package. A package the store never listed gets no
            // store fields and keeps the empty description.
            AppInfo appInfo = DatabaseManager.getInstance().findAppByPkg(packageInfo.packageName);
            if (appInfo != null) {
                sysApp.setLastTime(appInfo.getLastTime());
                sysApp.setDowntime(appInfo.getDowntime());
                sysApp.setDescription(appInfo.getDescription());
                sysApp.setDownurl(appInfo.getDownurl());
            }
            apps.add(sysApp);
        }
        return apps;
    }

    public static boolean isPackageInstalled(Context context, String pkgName) {
        try {
            // A package that is not installed, or not visible to this app, throws
            // NameNotFoundException, and the method returns false.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
