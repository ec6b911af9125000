/*
 * Keeps the single Application object in a static field set in onCreate, so code without a Context
 * can reach it through getInstance. It forwards install, uninstall and download-status requests to
 * AppInstaller and DownloadStatusQuery. onCreate runs DeviceInfo.init before DatabaseManager's
 * init, and getInstance returns null until onCreate has run.
 */
package com.evrirel.store;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.widget.Toast;

import com.evrirel.store.model.AppStatus;
import com.evrirel.store.util.AppInstaller;
import com.evrirel.store.util.DatabaseManager;
import com.evrirel.store.util.DeviceInfo;
import com.evrirel.store.util.DownloadStatusQuery;

/**
 * The application. It sets up the device info and the database before any screen opens, and
 * gives the code a context, toasts and the install and uninstall of apps.
 */
public class MyApplication extends Application {
    /**
     * Only onCreate sets this field, so it is null in any code that runs before the Application is
     * created.
     */
    private static MyApplication instance;
    private boolean debugEnabled;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DeviceInfo.init(this);
        DatabaseManager.getInstance().init(this);
    }

    public Context getContext() {
        return getApplicationContext();
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    // appStatus carries the package and the downloaded APK's path
    public void installApp(AppStatus appStatus) {
        AppInstaller.install(this, appStatus);
    }

    public void uninstallApp(AppStatus appStatus) {
        AppInstaller.uninstall(this, appStatus);
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public DownloadStatusQuery getDownloadStatusQuery() {
        // Builds a new query object on every call, wrapping the system DownloadManager.
        return new DownloadStatusQuery((DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE));
    }
}
