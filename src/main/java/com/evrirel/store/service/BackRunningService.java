/*
 * Keeps the store's local app, category and ad tables in step with the server from a long-lived
 * service. Every lifecycle entry point runs initService, which calls checkNetwork. checkNetwork
 * polls every ten seconds until a network is up, then queues message 1001 (version check, re-armed
 * hourly) and 1002 (ad fetch) on the shared handler. The version response is decrypted into
 * appInfos and merged by syncInstalledApps against the database and the launcher's app list, which
 * also rebuilds categories and can start a store self-update. Both requests walk
 * AppConstants.serverHosts on failure, each using the size of its own failed-host set as the
 * index.
 */
package com.evrirel.store.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.evrirel.store.util.AppConstants;
import com.evrirel.store.util.AppDownloadManager;
import com.evrirel.store.util.AppInstaller;
import com.evrirel.store.util.DatabaseManager;
import com.evrirel.store.util.DeviceInfo;
import com.evrirel.store.util.Logger;
import com.evrirel.store.util.NetworkUtil;
import com.evrirel.store.util.RequestSigner;
import com.evrirel.store.model.AdInfo;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.Category;
import com.evrirel.store.model.FirstPageAdInfo;
import com.evrirel.store.model.SysApp;
import com.common.util.CryptUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.apache.http.entity.StringEntity;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class BackRunningService extends Service {
    private Logger logger = Logger.getInstance();

    private Context appContext;
    /**
     * Latest server app list, read by syncInstalledApps; replaced only when a version response
     * decodes to a non-empty list.
     */
    private List<AppInfo> appInfos;

    private String tag = "Store.BackService";
    /**
     * Set by onDestroy and cleared by initService; while true, handleMessage drops every message
     * without re-posting, which ends the hourly and network-wait cycles.
     */
    private boolean stopped = false;
    // Hosts that already failed; their count selects the next host to try
    private Set<String> versionFailedHosts = new HashSet<>();
    /**
     * Kept apart from versionFailedHosts so ad and version requests fall back across hosts
     * independently of each other.
     */
    private Set<String> adFailedHosts = new HashSet<>();

    // 1001: hourly app version check, 1002: ad request, 1003: wait for network
    private Handler handler = new Handler() {
        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);
            logger.info(tag + " handler msg.what=" + msg.what);
            // A message that arrives after destruction is consumed here, so delayed messages still
            // pending cannot restart requests.
            if (stopped) return;
            switch (msg.what) {
                case 1001: {
                    // Removing any queued 1001 before posting the next keeps a single hourly
                    // timer, even when checkNetwork has also queued one.
                    handler.removeMessages(1001);
                    handler.sendEmptyMessageDelayed(1001, 3600000);
                    requestAppVersion();
                    break;
                }
                case 1002: {
                    requestAds();
                    break;
                }
                // Only posted by checkNetwork while offline, so this re-checks the network every
                // ten seconds.
                case 1003: {
                    checkNetwork();
                }
            }
            logger.info(tag + " handler end....");
        }
    };

    /**
     * Merges appInfos into the database. Each server entry takes the appid and install flag of a
     * stored row with the same package, then the launcher app list sets the flags: server
     * versioncode 12 against installed 10 gives isNewVersion 1 and isInstall 1, and a package
     * missing from the launcher list gets 0 and 0. Stored rows whose package is not in the server
     * list are deleted afterwards. appInfos must be non-null.
     */
    private void syncInstalledApps() {
        // Category id to name, collected from the server apps; a later app with the same id
        // overwrites the name.
        Map<Integer, String> map = new HashMap<>();
        List<SysApp> sysApps = AppInstaller.loadLauncherApps(appContext);
        List<AppInfo> localApps = DatabaseManager.getInstance().getAllApps();
        AppInfo newStoreInfo = null;
        for (AppInfo serverInfo : appInfos) {
            boolean updateNewApk = true;
            if (DeviceInfo.getPackageName().equals(serverInfo.getPkgname())) {
                logger.info("get store info.....");
                newStoreInfo = serverInfo;
            }
            map.put(serverInfo.getCategoryid(), serverInfo.getCategory());
            for (AppInfo localInfo : localApps) {
                if (serverInfo.getPkgname().equals(localInfo.getPkgname())) {
                    serverInfo.setAppid(localInfo.getAppid());
                    serverInfo.setIsInstall(localInfo.getIsInstall());
                    DatabaseManager.getInstance().getDb().update(serverInfo);
                    // Removing the matched row leaves localApps holding only packages absent from
                    // the server list, which are deleted below; the break right after stops the
                    // loop from going on over the changed list.
                    localApps.remove(localInfo);
                    break;
                }
            }
            for (SysApp sysApp : sysApps) {
                if (serverInfo.getPkgname().equals(sysApp.getPkgName())) {
                    if (serverInfo.getVersioncode() > sysApp.getVersionCode())
                        serverInfo.setIsNewVersion(1);
                    serverInfo.setIsInstall(1);
                    DatabaseManager.getInstance().saveOrUpdateApp(serverInfo);
                    updateNewApk = false;
                    break;
                }
            }
            if (updateNewApk) {
                serverInfo.setIsNewVersion(0);
                serverInfo.setIsInstall(0);
                DatabaseManager.getInstance().saveOrUpdateApp(serverInfo);
            }
        }
        // Categories are synced before the stale apps are deleted, using only the ids seen in this
        // server list.
        syncCategories(map);
        if (localApps.size() > 0) {
            for (AppInfo app : localApps)
                DatabaseManager.getInstance().deleteAppByPkg(app.getPkgname());
        }


        // The store's own package comes in the server list like any other app; a higher
        // versioncode there than the running build starts a download of the store itself.
        // DeviceInfo.getVersionCode must return a decimal string, or parseInt throws.
        if (newStoreInfo != null) {
            String oldStoreVersion = DeviceInfo.getVersionCode();
            int oldVersion = Integer.parseInt(oldStoreVersion);
            int newVersion = newStoreInfo.getVersioncode();
            if (oldVersion < newVersion) {
                logger.info("store update ...oldVersion=" + oldStoreVersion + ", newVersion=" + newVersion);
                AppDownloadManager.getInstance().startDownload(newStoreInfo);
            }
        }
    }

    /**
     * Makes the category table match appCategories. For example, stored ids {1,2} and map ids
     * {2,3}: category 1 is deleted by name, 3 is saved as a new row, and 2 is left as stored even
     * if its name differs.
     */
    private void syncCategories(Map<Integer, String> appCategories) {
        List<Category> localCategories = DatabaseManager.getInstance().getAllCategories();
        for (int i = 0, size = localCategories.size(); i < size; ++i) {
            Category category = localCategories.get(i);
            if (appCategories.get(category.getId()) != null) continue;
            DatabaseManager.getInstance().deleteCategoryByName(category.getName());
        }

        for (Integer id : appCategories.keySet()) {
            boolean exist = false;
            for (Category c : localCategories) {
                if (id.intValue() != c.getId()) continue;
                exist = true;
                break;
            }
            if (!exist) {
                Category newCategory = new Category();
                newCategory.setId(id);
                newCategory.setName(appCategories.get(id));
                DatabaseManager.getInstance().getDb().save(newCategory);
            }
        }
    }

    /**
     * Online: schedules the version check ten seconds out and the ad request at once. Offline:
     * retries itself in ten seconds. Removing a pending 1003 first means repeated calls from
     * several lifecycle callbacks leave at most one wait timer.
     */
    private void checkNetwork() {
        handler.removeMessages(1003);
        if (NetworkUtil.isNetworkAvailable(appContext)) {
            handler.removeMessages(1001);
            handler.sendEmptyMessageDelayed(1001, 10000);
            handler.sendEmptyMessage(1002);
        } else {
            handler.sendEmptyMessageDelayed(1003, 10000);
        }
    }

    /**
     * Posts to the host at index adFailedHosts.size(). The query is built from RequestSigner's
     * signed params, the device id, a fixed package name and number, and the channel. On failure
     * the current host is recorded and the next one tried: with three hosts, failures go 0, 1, 2,
     * then the set is cleared without scheduling another try.
     */
    private void requestAds() {
        final CryptUtil cryptUtil = new CryptUtil();
        String adUrl = String.format(Locale.US, "http://%s/bosscms/ad/info?content=%s&sign=%s&pkg=%s&vcode=%s&gid=%s"
                , AppConstants.serverHosts[adFailedHosts.size()]
                , RequestSigner.getInstance().getSignedParams()
                , DeviceInfo.getDeviceId()
                , "com.iplay.launcher"
                , 20260316
                , DeviceInfo.getChannel());
        logger.info("adUrl =" + adUrl);
        FinalHttp finalHttp = new FinalHttp();
        finalHttp.configTimeout(30000);
        // With no library retries, host fallback in onFailure is the only retry path.
        finalHttp.configRequestExecutionRetryCount(0);
        finalHttp.post(adUrl, new AjaxCallBack<String>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                logger.info("get ad onSuccess =" + json);
                // Any answer from a host resets the fallback, so the next request starts again at
                // index 0.
                adFailedHosts.clear();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    int errorCode = jsonObject.getInt("code");
                    if (errorCode == 0) {
                        String content = jsonObject.getString("content");
                        String adContent = cryptUtil.ifc_decrypt(content);
                        logger.info("ad content =" + adContent);
                        FirstPageAdInfo firstPageAdInfo = new Gson().fromJson(adContent, FirstPageAdInfo.class);
                        if (firstPageAdInfo != null) {
                            // The channel is updated before the ads are stored, so later ad
                            // requests send the new value as gid.
                            DeviceInfo.setChannel(firstPageAdInfo.getAccountId());
                            logger.info("adList size 1=" + DatabaseManager.getInstance().getAllAds().size());
                            List<AdInfo> adList = firstPageAdInfo.getList();
                            // All stored ads are deleted even when the list is null, so a response
                            // without a list empties the table.
                            DatabaseManager.getInstance().deleteAllAds();
                            logger.info("adList size 2=" + DatabaseManager.getInstance().getAllAds().size());

                            if (adList != null) {
                                for (AdInfo adInfo : adList)
                                    DatabaseManager.getInstance().saveOrUpdateAd(adInfo);

                                // A sticky empty AdInfo serves as a change signal that subscribers
                                // registering later still receive.
                                EventBus.getDefault().postSticky(new AdInfo());
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                logger.info("get ad errorNo =" + errorNo + ",strMsg =" + strMsg);
                // Indexing by size before adding records exactly the host this request used.
                adFailedHosts.add(AppConstants.serverHosts[adFailedHosts.size()]);
                if (adFailedHosts.size() < AppConstants.serverHosts.length)
                    requestAds();
                else adFailedHosts.clear();
            }
        });
    }

    /**
     * Posts a JSON body to the marketUrl template filled with the current host. The body holds a
     * fixed package name, the current version code, the MAC without colons and the device id. On
     * code 0 the decrypted content is parsed as a list of AppInfo and, if non-empty, stored in
     * appInfos and merged by syncInstalledApps. A failure moves to the next host the same way
     * requestAds does.
     */
    private void requestAppVersion() {
        // onFailure clears the set once every host has failed, so the next hourly message starts
        // again at index 0.
        if (versionFailedHosts.size() >= AppConstants.serverHosts.length) return;
        String marketUrlTemplate = AppConstants.ApiConfig.marketUrl;
        String marketUrl = String.format(Locale.US, marketUrlTemplate, AppConstants.serverHosts[versionFailedHosts.size()]);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("launcher", "com.iplay.launcher");
            jsonObject.put("versioncode", DeviceInfo.getVersionCode());
            jsonObject.put("mac", DeviceInfo.getEthernetMac().replaceAll(":", ""));
            jsonObject.put("sign", DeviceInfo.getDeviceId());
            logger.info(tag + " getAppVersion json =" + jsonObject.toString());
            logger.info(tag + " getAppVersion--->url=" + marketUrl);

            FinalHttp finalHttp = new FinalHttp();
            finalHttp.configTimeout(30000);
            // One library retry per host before onFailure moves on to the next host.
            finalHttp.configRequestExecutionRetryCount(1);
            finalHttp.post(marketUrl, new StringEntity(jsonObject.toString(), "UTF-8"), "application/json", new AjaxCallBack<String>() {
                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onSuccess(String response) {
                    super.onSuccess(response);
                    logger.info("response:" + response);
                    versionFailedHosts.clear();
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int errorCode = jsonObject.getInt("code");
                        logger.info("response errorCode=" + errorCode);
                        switch (errorCode) {
                            case 0: {
                                String content = jsonObject.getString("content");
                                String realContent = new CryptUtil().ifc_decrypt(content);
                                // Empty decrypted content leaves appInfos and the database
                                // untouched.
                                if (TextUtils.isEmpty(realContent)) break;
                                logger.info("response content=" + realContent);
                                List<AppInfo> apps = new Gson().fromJson(realContent, new TypeToken<List<AppInfo>>() {
                                }.getType());
                                if (apps != null && apps.size() > 0) {
                                    appInfos = apps;
                                    syncInstalledApps();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    super.onFailure(t, errorNo, strMsg);
                    logger.info("strMsg=" + strMsg);
                    versionFailedHosts.add(AppConstants.serverHosts[versionFailedHosts.size()]);
                    if (versionFailedHosts.size() < AppConstants.serverHosts.length)
                        requestAppVersion();
                    else versionFailedHosts.clear();
                }
            });
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on every create, bind, rebind and start, so the network check can begin several times;
     * checkNetwork removing pending messages keeps the timers single. The database is only
     * initialised while it has no context.
     */
    private void initService() {
        stopped = false;
        appContext = getApplicationContext();
        if (DatabaseManager.getInstance().getContext() == null)
            DatabaseManager.getInstance().init(appContext);
        checkNetwork();
    }

    @Override
    public IBinder onBind(Intent intent) {
        logger.verbose(tag + " onBind");
        initService();
        // No binder is returned; binding only serves to start the polling.
        return null;
    }

    @Override
    public void onCreate() {
        logger.verbose(tag + " onCreate");
        initService();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        logger.verbose(tag + " onDestroy");
        stopped = true;
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        logger.verbose(tag + " onRebind");
        initService();
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logger.verbose(tag + " startCommand");
        initService();
        // START_STICKY asks the system to recreate the service after it is killed, which restarts
        // the polling through initService.
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.verbose(tag + " onUnbind");
        return super.onUnbind(intent);
    }
}
