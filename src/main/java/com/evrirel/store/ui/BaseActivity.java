/*
 * Base for the store's screens. On create it stores the context, registers a receiver for
 * ACTION_CLOSE_SYSTEM_DIALOGS and subscribes to EventBus, and on destroy it undoes both. When a
 * DownloadInfo event reports a finished download, it checks the file and its MD5, then opens the
 * system installer. On Android O and later it first sends the user to the unknown-sources setting
 * if installs are not allowed. It also reports resume and pause to MobclickAgent and sets fade
 * animations on stop.
 */
package com.evrirel.store.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.evrirel.store.MyApplication;
import com.evrirel.store.util.AppDownloadManager;
import com.evrirel.store.util.FileUtils;
import com.evrirel.store.util.Logger;
import com.evrirel.store.model.DownloadInfo;
import com.evrirel.store.service.HomeWatcherReceiver;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import net.tsz.afinal.FinalActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends FinalActivity {
    protected Context context;
    protected Logger logger = Logger.getInstance();
    /**
     * Path of the APK waiting to be installed; it is set before installPendingApk runs and kept so
     * a subclass can retry after the settings screen returns.
     */
    protected String apkPath;
    private HomeWatcherReceiver mHomeKeyReceiver = null;

    private void registerHomeReceiver(Context context) {
        mHomeKeyReceiver = new HomeWatcherReceiver();
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(mHomeKeyReceiver, homeFilter);
    }

    /**
     * Empty names do nothing. From N on, a FileProvider content URI with read permission granted
     * is used, because a file URI cannot be handed to another app there; earlier versions pass the
     * file URI directly.
     */
    private void installApk(String filename) {

        if (TextUtils.isEmpty(filename)) {
            return;
        }
        Uri uriPath = null;

        File apkFile = new File(filename);
        Intent intentInstall = new Intent(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentInstall.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            uriPath = FileProvider.getUriForFile(
                    MyApplication.getInstance().getContext(), "com.iplay.launcher.fileProvider", apkFile);
            logger.info("uriPath =" + uriPath.getPath());
        } else {
            uriPath = Uri.fromFile(apkFile);
            intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intentInstall.setDataAndType(uriPath, "application/vnd.android.package-archive");
        startActivity(intentInstall);
    }

    protected void installPendingApk() {
        logger.info("checkVersionO path=" + apkPath);
        if (!TextUtils.isEmpty(apkPath)) {
            // When permission is missing, the settings screen opens with request code 2, and the
            // install waits for a subclass's onActivityResult to retry it, as the detail screen
            // does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean isCanInstall = getPackageManager().canRequestPackageInstalls();
                logger.info("isCanInstall=" + isCanInstall);
                if (!isCanInstall) {//未允许安装权限时，去申请安装权限
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.putExtra("install_apk_path", apkPath);//将下载安装包路径传入Intent
                    startActivityForResult(intent, 2);//安装成功回调自动安装
                } else {
                    installApk(apkPath);
                }
            } else {
                installApk(apkPath);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // 注册监听Home键的广播
        registerHomeReceiver(this);
        // Both registrations here are matched in onDestroy, which unregisters the receiver and
        // EventBus.
        EventBus.getDefault().register(this);// 注册EventBus，接收下载进度更新事件
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mHomeKeyReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DownloadInfo downloadInfo) {
        logger.info("base...downloadInfo=" + new Gson().toJson(downloadInfo));
        // Only status 1 (complete) is acted on, and a missing path or an empty file stops
        // silently.
        if (downloadInfo.getDownloadStatus() == 1) {
            logger.info("base...DOWNLOAD_SUCCESS");
            if (TextUtils.isEmpty(downloadInfo.getFilePath())) {
                logger.info("onEvent...downloadInfo downloadInfo.getFilePath() isEmpty!");
                return;
            }
            File file = new File(downloadInfo.getFilePath());
            if (!file.exists() || file.length() == 0) {
                logger.info("onEvent...downloadInfo file.length() == 0!");
                return;
            }
            //校验应用安装包MD5值
            String md5 = FileUtils.getMd5FromFileName(downloadInfo.getFilePath());
            // When the file name carries an MD5, it must equal the file's computed MD5. Otherwise
            // the app's whole download directory is deleted and nothing is installed. With no MD5
            // in the name, the check is skipped.
            if (!TextUtils.isEmpty(md5)) {
                String newMd5 = FileUtils.getFileMd5(file);
                logger.info("md5=" + md5 + ", newMd5=" + newMd5);
                if (!newMd5.equals(md5)) {
                    //删除不完整的apk
                    FileUtils.deleteRecursivelyByPath(AppDownloadManager.getInstance().getDownloadDir(downloadInfo.getPkgName()));
                    return;
                }
            }
            apkPath = downloadInfo.getFilePath();
            installPendingApk();
        }
    }

    @Override
    protected void onPause() {
        // Analytics pause and resume are paired with the activity lifecycle calls.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Sets fade animations for the transition as the screen stops.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.onStop();
    }
}
