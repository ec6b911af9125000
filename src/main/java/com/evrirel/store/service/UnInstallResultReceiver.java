/*
 * Handles the uninstall result broadcast. It drops the package from
 * AppInstaller.uninstallingPackages, resets the stored app on success, and posts an AppStatus
 * event: 4 for success, 3 for failure. The package name comes from the unInstallPkgName extra and
 * is empty when that extra is absent.
 */
package com.evrirel.store.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.evrirel.store.MyApplication;
import com.evrirel.store.R;
import com.evrirel.store.util.AppInstaller;
import com.evrirel.store.util.DatabaseManager;
import com.evrirel.store.util.Logger;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.AppStatus;

import org.greenrobot.eventbus.EventBus;

public class UnInstallResultReceiver extends BroadcastReceiver {
    private Logger logger = Logger.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("收到卸载反馈广播了");
        // A missing status extra is treated as failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        logger.info("UnInstall code ="+status);
        String packageName = "";
        if (intent.hasExtra("unInstallPkgName")) {
            packageName = intent.getStringExtra("unInstallPkgName");
            logger.debug("UnInstall packageName="+packageName);
        }
        // Removed before the status is checked, so the package can be uninstalled again after
        // either outcome.
        AppInstaller.uninstallingPackages.remove(packageName);
        AppInfo appInfo = DatabaseManager.getInstance().findAppByPkg(packageName);

        if (status == PackageInstaller.STATUS_SUCCESS) {
            logger.info("APP UnInstall Success!");
            if (appInfo != null) {
                appInfo.setIsNewVersion(0);
                appInfo.setIsInstall(0);
                // Download and install status are reset to -1 along with the flags, so the stored
                // row no longer reflects the removed APK.
                appInfo.setDownloadStatus(-1);
                appInfo.setInstallStatus(-1);
                DatabaseManager.getInstance().getDb().update(appInfo);
            }
            EventBus.getDefault().post(new AppStatus(packageName, 4));
        } else {
            // Without a stored row there is no name to show, so a failure for an unknown package
            // only posts the event.
            if (appInfo != null)
                MyApplication.getInstance().showToast(appInfo.getName() + " " + context.getResources().getString(R.string.uninstall_failed));
            EventBus.getDefault().post(new AppStatus(packageName, 3));
            String status_message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            logger.info("UnInstall FAILURE" + " status_massage" + status_message);
        }
    }

}
