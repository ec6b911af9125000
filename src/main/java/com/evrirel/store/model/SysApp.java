/*
 * Describes one installed app for the launcher and manage screens. AppInstaller and
 * InstalledAppLoader fill the package, label, version and launch activity from PackageManager.
 * InstalledAppLoader also copies lastTime, downtime, description and downurl from the database
 * when the package has a stored row. The package together with the launch activity name lets
 * AppInstaller.launchSysApp start the app by explicit component.
 */
package com.evrirel.store.model;

import android.graphics.drawable.Drawable;

/**
 * An app installed on the device. Saved rows (table sysapp, key id) are the apps picked for the
 * launcher's quick bar; the icon is not stored.
 */
public class SysApp {
    /**
     * The local row key. Neither loader shown sets it, so the objects they build keep 0.
     */
    private int id;
    private String pkgName;
    private String appName;
    /**
     * The class name of the launch activity. launchSysApp needs it together with pkgName to build
     * the ComponentName.
     */
    private String activityInfoName;
    private String versionName;
    private int versionCode;
    private long firstInstallTime;
    private long lastUpdateTime;
    private int desktop;
    private String downurl;
    private String lastTime;
    private int downtime;
    /**
     * Starts as empty text, so an app the store does not know gets "" rather than null.
     * InstalledAppLoader overwrites it only when a stored row exists.
     */
    private String description = "";
    /**
     * Only InstalledAppLoader sets it, so apps from AppInstaller.loadLauncherApps have a null
     * icon.
     */
    private Drawable icon;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getActivityInfoName() {
        return activityInfoName;
    }

    public void setActivityInfoName(String activityInfoName) {
        this.activityInfoName = activityInfoName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setFirstInstallTime(long firstInstallTime) {
        this.firstInstallTime = firstInstallTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public int getDesktop() {
        return desktop;
    }

    public void setDesktop(int desktop) {
        this.desktop = desktop;
    }

    public String getDownurl() {
        return downurl;
    }

    public void setDownurl(String downurl) {
        this.downurl = downurl;
    }

    public String getLastTime() {
        return lastTime;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    public int getDowntime() {
        return downtime;
    }

    public void setDowntime(int downtime) {
        this.downtime = downtime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
