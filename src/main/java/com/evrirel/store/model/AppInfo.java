/*
 * Carries one store app between the server reply, the appinfo table and the screens. Gson fills
 * the fields by name, the database keys rows on appid, and Parcelable lets an AppInfo travel as an
 * Intent extra, as ActivityLauncher.startActivityWithParcelable sends it. Apart from appid, only
 * the install and version flags, downloadStatus and installStatus have setters, so they are the
 * only fields local code changes after the reply is read.
 */
package com.evrirel.store.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.tsz.afinal.annotation.sqlite.Id;

/**
 * An app of the store. The field names are the keys of the server's JSON and the columns of the
 * appinfo table; appid is the local key.
 */
public class AppInfo implements Parcelable {
    @Id
    private int appid;
    private String name;
    private String pkgname;
    private String category;
    private int categoryid;
    private int versioncode;
    private String versionname;
    private String description;
    private int downtime;
    private String lastTime;
    private String iconurl;
    private String downurl;
    private int essential;
    /**
     * These are int flags, which the tests set to 0 or 1. assertFlags in BackgroundJobsTest reads
     * isInstall and isNewVersion as the installed/newer-version pair.
     */
    private int isInstall;
    private int isNewVersion;
    private int downloadStatus;
    private int installStatus;

    /**
     * An empty constructor for code that fills the fields afterwards, as Gson does with the tests'
     * JSON.
     */
    public AppInfo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field in one method but not the other moves every later read onto the wrong
     * value.
     */
    protected AppInfo(Parcel in) {
        appid = in.readInt();
        name = in.readString();
        pkgname = in.readString();
        category = in.readString();
        categoryid = in.readInt();
        versioncode = in.readInt();
        versionname = in.readString();
        description = in.readString();
        downtime = in.readInt();
        lastTime = in.readString();
        iconurl = in.readString();
        downurl = in.readString();
        essential = in.readInt();
        isInstall = in.readInt();
        isNewVersion = in.readInt();
        downloadStatus = in.readInt();
        installStatus = in.readInt();
    }

    /**
     * The factory Android calls to rebuild AppInfo objects and arrays from a Parcel.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields is a file descriptor.
        return 0;
    }

    /**
     * Writes all seventeen fields, and this order is the contract with the Parcel constructor
     * above.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(appid);
        dest.writeString(name);
        dest.writeString(pkgname);
        dest.writeString(category);
        dest.writeInt(categoryid);
        dest.writeInt(versioncode);
        dest.writeString(versionname);
        dest.writeString(description);
        dest.writeInt(downtime);
        dest.writeString(lastTime);
        dest.writeString(iconurl);
        dest.writeString(downurl);
        dest.writeInt(essential);
        dest.writeInt(isInstall);
        dest.writeInt(isNewVersion);
        dest.writeInt(downloadStatus);
        dest.writeInt(installStatus);
    }

    public int getAppid() {
        return appid;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public String getName() {
        return name;
    }

    public String getPkgname() {
        return pkgname;
    }

    public String getCategory() {
        return category;
    }

    public int getCategoryid() {
        return categoryid;
    }

    public int getVersioncode() {
        return versioncode;
    }

    public String getVersionname() {
        return versionname;
    }

    public String getDescription() {
        return description;
    }

    public int getDowntime() {
        return downtime;
    }

    public String getLastTime() {
        return lastTime;
    }

    public String getIconurl() {
        return iconurl;
    }

    public String getDownurl() {
        return downurl;
    }

    public int getEssential() {
        return essential;
    }

    public int getIsInstall() {
        return isInstall;
    }

    public void setIsInstall(int isInstall) {
        this.isInstall = isInstall;
    }

    public int getIsNewVersion() {
        return isNewVersion;
    }

    public void setIsNewVersion(int isNewVersion) {
        this.isNewVersion = isNewVersion;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setInstallStatus(int installStatus) {
        this.installStatus = installStatus;
    }
}
