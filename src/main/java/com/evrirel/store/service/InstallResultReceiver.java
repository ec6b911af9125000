/*
 * Handles the result broadcast of a PackageInstaller session. It frees the APK path in
 * AppInstaller.installingFiles, updates the app's stored flags, posts an AppStatus on EventBus (1
 * for success, 0 for failure) and deletes the APK file. The package name and path come from the
 * installPkgName and installPath extras, and each is an empty string when absent.
 */
package com.evrirel.store.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.text.TextUtils;

import com.evrirel.store.MyApplication;
import com.evrirel.store.R;
import com.evrirel.store.util.AppInstaller;
import com.evrirel.store.util.DatabaseManager;
import com.evrirel.store.util.Logger;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.AppStatus;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class InstallResultReceiver extends BroadcastReceiver {


    private Logger logger = Logger.getInstance();
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null) {
            // A missing status extra counts as failure; only an explicit STATUS_SUCCESS takes the
            // success branch, and every other value takes the failure branch.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            logger.debug("Install status=" + status);
            String packageName = "";
            String path = "";
            if (intent.hasExtra("installPkgName")) {
                packageName = intent.getStringExtra("installPkgName");
                logger.debug("Install packageName=" + packageName);
            }
            if (intent.hasExtra("installPath")) {
                path = intent.getStringExtra("installPath");
                logger.debug("Install path=" + path);
            }

            // Removed before the status is checked, so the path leaves the in-progress set on
            // success and failure alike.
            AppInstaller.installingFiles.remove(path);
            AppInfo appInfo = DatabaseManager.getInstance().findAppByPkg(packageName);
            if (status == PackageInstaller.STATUS_SUCCESS) {
                if (appInfo != null) {
                    // Clearing isNewVersion marks an updated app as current.
                    appInfo.setIsNewVersion(0);
                    appInfo.setIsInstall(1);

                    DatabaseManager.getInstance().getDb().update(appInfo);
                }
                EventBus.getDefault().post(new AppStatus(packageName, 1));
                logger.debug(packageName + " install success, msg: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            } else {
                if (appInfo != null) {
                    // The toast needs the stored name, so a failure for a package without a stored
                    // row only posts the event.
                    MyApplication.getInstance().showToast(appInfo.getName() + " " + context.getResources().getString(R.string.install_failed));
                }
                EventBus.getDefault().post(new AppStatus(packageName, 0));
                logger.debug(packageName + " install failed, msg: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            }


            // The downloaded file is removed whatever the outcome, so a failed install needs a
            // fresh download.
            if (!TextUtils.isEmpty(path)) {
                logger.debug(path + " delete....");
                File file = new File(path);
                if (file.exists())
                    file.delete();
            }
        }
    }

}
