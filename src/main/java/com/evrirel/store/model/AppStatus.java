/*
 * A plain event object. AppInstaller posts one with code 0 when writing the APK fails,
 * MyApplication hands one to AppInstaller to install or uninstall, and EventBus subscribers read
 * the package and code from it.
 */
package com.evrirel.store.model;

/**
 * Install state of a package, posted on EventBus. installStatus: 0 install failed, 1 installed,
 * 2 to install (filePath is the APK), 3 uninstall failed, 4 uninstalled.
 */
public class AppStatus {
    private String name;
    private String pkgName;
    private int installStatus;
    private String filePath;

    public AppStatus() {
    }

    /**
     * A shortcut for events that need no name or file path, such as AppInstaller's failure event.
     */
    public AppStatus(String pkgName, int installStatus) {
        this.pkgName = pkgName;
        this.installStatus = installStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public int getInstallStatus() {
        return installStatus;
    }

    public void setInstallStatus(int installStatus) {
        this.installStatus = installStatus;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
