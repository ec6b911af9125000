/*
 * Shows the details of an installed app chosen elsewhere and read from the static
 * AppListFragment.selectedSysApp, with buttons to open or uninstall it. onCreate loads that app,
 * then initViews binds the views, listeners and data. Uninstall hands an AppStatus request to
 * MyApplication and closes the screen at once. An AppStatus event with status 4 for the same
 * package also closes it.
 */
package com.evrirel.store.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrirel.store.MyApplication;
import com.evrirel.store.util.ActivityLauncher;
import com.evrirel.store.util.AppInstaller;
import com.evrirel.store.model.AppStatus;
import com.evrirel.store.model.SysApp;
import com.evrirel.store.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NewApi")
public class AppInfoDetailActivity extends BaseActivity {
    private ImageView iconView;
    private TextView nameView, lastTimeView, versionView, downloadCountView, descriptionView;
    private Button openButton, uninstallButton;

    private SysApp sysApp;

    private View.OnClickListener openClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ActivityLauncher.launchApp(AppInfoDetailActivity.this, sysApp.getPkgName());
        }
    };

    private View.OnClickListener uninstallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a package name nothing is sent and the screen stays open; otherwise the
            // request carries status 2 and the path derived from the app's download URL.
            if (sysApp != null && sysApp.getPkgName() != null) {
                AppStatus installInfo = new AppStatus();
                installInfo.setName(sysApp.getAppName());
                installInfo.setPkgName(sysApp.getPkgName());
                installInfo.setInstallStatus(2);
                installInfo.setFilePath(AppInstaller.getDownloadPath(sysApp.getDownurl()));
                MyApplication.getInstance().uninstallApp(installInfo);
                finish();
            }
        }
    };

    private void bindAppInfo() {
        if (sysApp != null) {
            nameView.setText(sysApp.getAppName());
            lastTimeView.setText(sysApp.getLastTime());
            versionView.setText(sysApp.getVersionName());
            downloadCountView.setText(String.valueOf(sysApp.getDowntime()));
            descriptionView.setText("　　" + sysApp.getDescription());

            // The icon is a drawable already held by SysApp, so nothing is loaded from the network
            // here.
            iconView.setImageDrawable(sysApp.getIcon());
        }
    }

    private void loadSysApp() {
        sysApp = AppListFragment.selectedSysApp;
        // finish only schedules the close, so initViews still runs afterwards; for that reason
        // bindAppInfo checks for null.
        if (sysApp == null) {
            finish();
        }
    }

    private void initViews() {
        iconView = findViewById(R.id.icon);
        nameView = findViewById(R.id.name);
        lastTimeView = findViewById(R.id.time);
        versionView = findViewById(R.id.version);
        downloadCountView = findViewById(R.id.download_count);
        descriptionView = findViewById(R.id.description);
        // The open and uninstall buttons reuse the layout ids action and download.
        openButton = findViewById(R.id.action);
        uninstallButton = findViewById(R.id.download);

        openButton.setOnClickListener(openClickListener);
        uninstallButton.setOnClickListener(uninstallClickListener);

        bindAppInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_info_detail);

        loadSysApp();
        initViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppStatus installInfo) {
        logger.info("onEvent...installInfo installInfo=" + installInfo.getInstallStatus());
        if (installInfo.getInstallStatus() == 4
                && sysApp.getPkgName().equals(installInfo.getPkgName())) {
            finish();
        }
    }

}
