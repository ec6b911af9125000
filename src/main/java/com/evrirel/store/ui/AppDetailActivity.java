/*
 * Shows one store app's details and drives its download, install, launch and uninstall from a
 * single action button. The button's label doubles as its state: Install, Download, Redownload,
 * Update or Cancel each pick a different branch on click. onCreate shows a loading dialog, finds
 * the views, and then initData reads the AppInfo from the intent. refreshState sets the buttons
 * from whether the APK is on disk, whether a download is recorded and whether the package is
 * installed. Later, EventBus events for download progress and install status, plus ProgressHandler
 * messages built from DownloadStatusQuery, update the progress bar and labels on the main thread.
 */
package com.evrirel.store.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evrirel.store.MyApplication;
import com.evrirel.store.util.ActivityLauncher;
import com.evrirel.store.util.AppConstants;
import com.evrirel.store.util.AppDownloader;
import com.evrirel.store.util.AppInstaller;
import com.evrirel.store.util.DownloadInfoStore;
import com.evrirel.store.util.DownloadStatusQuery;
import com.evrirel.store.util.ImageLoader;
import com.evrirel.store.util.InstalledAppLoader;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.AppStatus;
import com.evrirel.store.model.DownloadInfo;
import com.google.gson.Gson;
import com.evrirel.store.R;

import java.io.File;
import java.text.DecimalFormat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NewApi")
public class AppDetailActivity extends BaseActivity {
    /**
     * Prints at most two decimal places and drops trailing zeros, so 1.50 shows as 1.5 and 2.00 as
     * 2.
     */
    public static final DecimalFormat sizeFormat = new DecimalFormat("0.##");
    private AppInfo appInfo;
    private ImageView iconView;
    private TextView nameView, timeView, versionView, downloadCountView,
            sizeView, extraView, descriptionView;
    private Button actionButton, launchButton, uninstallButton;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView hintView;
    private ProgressDialog progressDialog;
    private ProgressHandler handler;

    /**
     * -1 means no recorded download for this app's URL; findDownloadId sets it, and
     * isProgressState treats any larger value as an active download.
     */
    private long downloadId = -1L;

    private DownloadStatusQuery downloadStatusQuery;

    private View.OnClickListener actionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Install only appears after bindAppInfo finds the APK on disk; status 2 marks the
            // request as under way before MyApplication installs the file at the path derived from
            // the download URL.
            if (isButtonTextEqual(R.string.install)) {
                actionButton.setText(R.string.installing);
                AppStatus installInfo = new AppStatus();
                installInfo.setName(appInfo.getName());
                installInfo.setPkgName(appInfo.getPkgname());
                installInfo.setInstallStatus(2);
                installInfo.setFilePath(AppInstaller.getDownloadPath(appInfo.getDownurl()));
                MyApplication.getInstance().installApp(installInfo);
            } else if (isButtonTextEqual(R.string.download)
                    || isButtonTextEqual(R.string.redownload)
                    || isButtonTextEqual(R.string.update)) {
                // At or below this level the download starts without a permission check; above it,
                // a missing storage permission is requested with code 1, and
                // onRequestPermissionsResult starts the download once it is granted.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    // 先检查Android权限设置
                    if (ContextCompat.checkSelfPermission(context,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        ActivityCompat.requestPermissions(AppDetailActivity.this, AppConstants.storagePermissions, 1);
                    } else {
                        if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            Toast.makeText(context, getResources().getString(R.string.storage_permission_not_granted),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            logger.info("Permission granted");
                            startAppDownload();
                        }
                    }
                } else {
                    startAppDownload();
                }
            } else if (isButtonTextEqual(R.string.cancel)) {
                // Cancel clears downloadId before updateProgress, so isProgressState no longer
                // counts the download as active from the id alone.
                AppDownloader.getInstance().cancelDownload(appInfo.getPkgname());
                downloadId = -1L;
                updateProgress();
                // The label falls back to Update when a newer version is flagged, otherwise to
                // Download.
                if (appInfo.getIsNewVersion() == 1) {// 有新版本
                    actionButton.setText(R.string.update);
                } else {
                    actionButton.setText(R.string.download);
                }
            }
        }
    };

    /**
     * Picks the largest unit the size reaches, with 1048576 bytes per M and 1024 per K: 1572864
     * gives 1.5M, 1536 gives 1.5K, 500 gives 500B, and zero or a negative size gives 0M.
     */
    public static CharSequence formatSize(long size) {
        if (size <= 0L) {
            return "0M";
        } else if (size >= 1048576L) {
            return sizeFormat.format(size / 1048576.0D) + "M";
        } else {
            return size >= 1024L ? sizeFormat.format(size / 1024.0D) + "K" : size + "B";
        }
    }

    /**
     * Compares against the localized string, so the checks follow the current language; any
     * exception, including a null button or text, yields false instead of reaching the click
     * handler.
     */
    private boolean isButtonTextEqual(int resId) {
        try {
            if (getString(resId).equals(actionButton.getText().toString())) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Starts the download and shows Cancel in place of the tip
    private void startAppDownload() {
        // The downloader is given the whole AppInfo here, while cancelling refers to the download
        // by package name.
        AppDownloader.getInstance().startDownload(appInfo);
        hintView.setVisibility(View.GONE);
        actionButton.setText(R.string.cancel);
    }

    /**
     * Only existence is tested, not the size or contents of the file.
     */
    private boolean isFileDownloaded() {
        String filePath = AppInstaller.getDownloadPath(appInfo.getDownurl());
        if (new File(filePath).exists()) {
            return true;
        }
        return false;
    }

    /**
     * Fills the text views from appInfo; size and extra are cleared, and the description gets two
     * full-width spaces as a first-line indent.
     */
    private void bindAppInfo() {
        nameView.setText(appInfo.getName());
        timeView.setText(String.valueOf(appInfo.getLastTime()));
        versionView.setText(String.valueOf(appInfo.getVersionname()));
        downloadCountView.setText(String.valueOf(appInfo.getDowntime()));
        sizeView.setText("");
        extraView.setText("");
        descriptionView.setText("　　" + appInfo.getDescription());

        // Install replaces the label only when the APK is already on disk; otherwise the label is
        // left as it is.
        if (isFileDownloaded()) {
            actionButton.setText(R.string.install);
        }

        ImageLoader.loadUrl(context, iconView, appInfo.getIconurl());
    }

    private void initData() {
        // Created here on the main thread, so its messages are handled there; it must exist before
        // DownloadObserver, whose constructor passes it to ContentObserver.
        handler = new ProgressHandler();

        downloadStatusQuery = MyApplication.getInstance().getDownloadStatusQuery();

        Intent intent = getIntent();
        // If the extra is missing, appInfo stays null and refreshState closes the activity.
        appInfo = intent.getParcelableExtra("com.moon.appstore.intent.param01");

        DownloadObserver downloadObserver = new DownloadObserver();

        refreshState();
    }

    /**
     * Handles what-0 messages from updateProgress, where obj is the DownloadManager status, arg1
     * the bytes so far and arg2 the total. While isProgressState holds, a negative total makes the
     * bar indeterminate with the text 0M/0M. Otherwise the bar uses the byte counts directly:
     * 524288 of 1048576 shows half full with 512K/1M. Any other state resets and hides both the
     * bar and the text.
     */
    private class ProgressHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {// 刷新真实的下载进度
                int state = (int) msg.obj;
                if (isProgressState(state)) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax(0);
                    progressBar.setProgress(0);
                    progressText.setVisibility(View.VISIBLE);
                    if (msg.arg2 < 0) {
                        progressBar.setIndeterminate(true);
                        progressText.setText("0M/0M");
                    } else {
                        progressBar.setIndeterminate(false);
                        progressBar.setMax(msg.arg2);
                        progressBar.setProgress(msg.arg1);

                        progressText.setText(formatSize(msg.arg1) + "/"
                                + formatSize(msg.arg2));
                    }
                } else {
                    progressBar.setMax(0);
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.GONE);
                    progressText.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Takes the id of the first stored DownloadInfo whose URL equals this app's download URL; with
     * no match downloadId stays -1.
     */
    private void findDownloadId() {
        downloadId = -1L;
        for (DownloadInfo downloadInfo : DownloadInfoStore.getInstance().getDownloadInfos()) {
            logger.info("getFilename() = " + downloadInfo.getUrl());
            logger.info("mAppDetailInfo.getName(() = " + appInfo.getDownurl());
            if (downloadInfo.getUrl().equals(appInfo.getDownurl())) {
                downloadId = downloadInfo.getDownloadid();
                break;
            }
        }
    }

    /**
     * The spinner stays up until refreshState dismisses it.
     */
    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.data_loading));
        progressDialog.show();
    }

    private void initViews() {
        iconView = findViewById(R.id.icon);
        nameView = findViewById(R.id.name);
        timeView = findViewById(R.id.time);
        versionView = findViewById(R.id.version);
        downloadCountView = findViewById(R.id.download_count);
        sizeView = findViewById(R.id.size);
        extraView = findViewById(R.id.extra);
        descriptionView = findViewById(R.id.description);
        actionButton = findViewById(R.id.action);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        hintView = findViewById(R.id.tips);

        // Launch and uninstall receive their listeners only in showInstalledButtons.
        launchButton = findViewById(R.id.launch);
        uninstallButton = findViewById(R.id.uninstall);
        uninstallButton.setText(R.string.uninstall);

        actionButton.setOnClickListener(actionClickListener);
    }

    /**
     * Switches to the installed layout: progress and the action button are hidden, and launch and
     * uninstall are shown and wired.
     */
    private void showInstalledButtons() {
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        launchButton.setVisibility(View.VISIBLE);
        uninstallButton.setVisibility(View.VISIBLE);
        actionButton.setVisibility(View.GONE);

        launchButton.setOnClickListener(v -> ActivityLauncher.launchApp(AppDetailActivity.this, appInfo.getPkgname()));
        // Uninstall sends the system ACTION_DELETE intent with a package: URI, so the removal runs
        // through the platform's uninstall screen.
        uninstallButton.setOnClickListener(v -> {
            Uri packageUri = Uri.fromParts("package", appInfo.getPkgname(), null);
            Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        });
    }

    /**
     * Order matters: the dialog is dismissed, then the views are bound (which may set Install),
     * then a recorded download overrides everything with Cancel and returns early. The installed
     * check runs only when there is no download: a flagged new version shows Update, otherwise
     * launch and uninstall replace the action button. An app that is not installed keeps the label
     * that bindAppInfo left.
     */
    private void refreshState() {
        if (appInfo == null) {
            // The dialog from onCreate is dismissed before finishing so it is not left showing.
            progressDialog.dismiss();
            finish();
            return;
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        bindAppInfo();
        findDownloadId();
        if (downloadId > -1) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(R.string.cancel);
            hintView.setText(R.string.downloading_tip);
            hintView.setVisibility(View.GONE);
            return;
        }
        if (InstalledAppLoader.isPackageInstalled(this, appInfo.getPkgname())) {
            if (appInfo.getIsNewVersion() == 1) {// 有新版本
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.update);
            } else {
                showInstalledButtons();
            }
        }
    }

    /**
     * Any recorded download id counts as in progress on its own; otherwise only the running,
     * paused or pending DownloadManager statuses count.
     */
    public boolean isProgressState(int state) {
        return downloadId > -1 || state == DownloadManager.STATUS_RUNNING
                || state == DownloadManager.STATUS_PAUSED
                || state == DownloadManager.STATUS_PENDING;
    }

    /**
     * Runs the query on the calling thread and posts the result as a what-0 message, so the view
     * changes happen in ProgressHandler on the main thread. The array's first two entries become
     * arg1 and arg2, and the third becomes the message object.
     */
    public void updateProgress() {
        int[] bytesAndStatus = downloadStatusQuery
                .queryProgress(downloadId);
        // 通过Handler把进度发送到主线程
        handler.sendMessage(handler.obtainMessage(0,
                bytesAndStatus[0], bytesAndStatus[1], bytesAndStatus[2]));
    }


    //=====================Override Methods=============================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.info("requestCode=" + requestCode + ",resultCode=" + resultCode);
        // Code 2 is the request BaseActivity uses when it sends the user to the unknown-sources
        // setting; on return, the install is tried again with the same apkPath.
        if (requestCode == 2) {
            installPendingApk();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);

        showProgressDialog();
        initViews();
        initData();
    }

    // 接收软件状态改变的事件（安装、卸载）
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppStatus installInfo) {
        logger.info("onEvent...installInfo installInfo=" + installInfo.getInstallStatus());
        // Events for other packages are ignored. For this package the progress views are hidden
        // first, then the status picks the buttons: 1 shows launch and uninstall, 0 or 3 offer
        // Redownload with the hint, and 4 restores Download.
        if (appInfo.getPkgname().equals(installInfo.getPkgName())) {
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            //==安装操作
            if (installInfo.getInstallStatus() == 1) {//已安装
                showInstalledButtons();
            } else if (installInfo.getInstallStatus() == 0 //安装失败
                    || installInfo.getInstallStatus() == 3) {
                actionButton.setText(R.string.redownload);
                hintView.setVisibility(View.VISIBLE);
            } else if (installInfo.getInstallStatus() == 4) {//卸载成功
                launchButton.setVisibility(View.GONE);
                uninstallButton.setVisibility(View.GONE);
                uninstallButton.setText(R.string.uninstall);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(R.string.download);
            }
        }
    }

    // 接收下载进度更新事件
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadInfo downloadInfo) {
        // Overrides the base handler without calling it, so here a finished download goes straight
        // to installPendingApk. Statuses 2, 1 and 0 mean in progress, complete and failed, and
        // events are matched by package name.
        logger.info("downloadInfo =" + new Gson().toJson(downloadInfo));
        if (appInfo.getPkgname().equals(downloadInfo.getPkgName())) {
            if (downloadInfo.getDownloadStatus() == 2) {
                //更新进度条等下载信息
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setMax(100);
                // The fraction is scaled by 100 and truncated, so 0.437 becomes 43 on the bar,
                // whose range runs 0 to 100.
                progressBar.setProgress((int) (downloadInfo.getProgress() * 100));
                progressText.setVisibility(View.VISIBLE);
                progressText.setText(formatSize(downloadInfo.getCurrentFileSize()) + "/"
                        + formatSize(downloadInfo.getFileSize()));
                actionButton.setText(R.string.cancel);
            } else if (downloadInfo.getDownloadStatus() == 1) {
                //下载完成后开始安装
                actionButton.setText(R.string.installing);
                progressBar.setMax(100);
                progressBar.setProgress(100);
                progressText.setText(formatSize(downloadInfo.getFileSize()) + "/"
                        + formatSize(downloadInfo.getFileSize()));
                // apkPath is the base-class field that installPendingApk reads.
                apkPath = downloadInfo.getFilePath();
                installPendingApk();
            } else if (downloadInfo.getDownloadStatus() == 0) {
                //"下载出错"
                actionButton.setText(R.string.redownload);
                progressBar.setVisibility(View.GONE);
                progressText.setVisibility(View.GONE);
            }
        }
    }

    // you can check all needed permissions granted or not here
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the storage request made in the click handler; the download starts once
        // that permission is reported as granted.
        if (requestCode == 1) {
            for (int i = 0; i < permissions.length; i++) {
                String perm = permissions[i];
                if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    startAppDownload();
                }
            }
        }
    }

    // 观察者要通知它观察的数据有变化的
    class DownloadObserver extends ContentObserver {

        public DownloadObserver() {
            /**
             * handler用于运行ContentObserver的回调方法，如果这个线程是主线程则设置成主线程。
             */
            super(handler);
        }

        /**
         * Every content change re-queries the progress for the current downloadId; the callback
         * does not check which row changed.
         */
        @Override
        public void onChange(boolean selfChange) {
            /**
             * 查询数据库获得下载进度，更新视图。
             */
            updateProgress();
        }
    }
}
