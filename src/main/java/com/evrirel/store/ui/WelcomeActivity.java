/*
 * Startup screen that fetches the app catalog from a server, stores it locally and then opens
 * MainActivity. onCreate checks connectivity and posts a message; the Handler turns each message
 * code into an error display, a catalog request or the switch to MainActivity. requestAppList
 * posts JSON to the host chosen by the size of failedUrls and moves to the next host on failure. A
 * good response is decrypted and parsed into appList, then syncApps reconciles it with the
 * launcher apps and the stored rows before the open message is sent.
 */
package com.evrirel.store.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrirel.store.R;
import com.evrirel.store.util.AppConstants;
import com.evrirel.store.util.AppInstaller;
import com.evrirel.store.util.DatabaseManager;
import com.evrirel.store.util.DeviceInfo;
import com.evrirel.store.util.NetworkUtil;
import com.evrirel.store.util.StatusCodes;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.Category;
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
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {

	private TextView errorText;
	private TextView versionText;
	private ImageView loadingIcon;

	// hosts that already failed; its size selects the next host to try
	private Set<String> failedUrls = new HashSet<String>();
	/**
	 * Bound to the main looper, so every branch runs on the UI thread whether posted from onCreate
	 * or from the HTTP callbacks.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100010:
				openMainActivity();
				break;
			case 100011:
				showError(StatusCodes.formatStatus(StatusCodes.code701, getString(R.string.status_b_tips)));
				break;
			case 100012:
				showError(StatusCodes.formatStatus(StatusCodes.code601, getString(R.string.status_a_tips)));
				break;
			case 100013:
				requestAppList();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Needs the views found in onCreate; every caller runs after onCreate has returned.
	 */
	private void showError(String error) {
		loadingIcon.setVisibility(View.GONE);
		errorText.setVisibility(View.VISIBLE);
		errorText.setText(error);
	}

	/**
	 * Set only by a successful, non-empty response, right before syncApps reads it.
	 */
	private List<AppInfo> appList;

	/**
	 * Two passes: stored categories whose id is missing from the map are deleted, then map ids not
	 * already stored are saved. With stored {1,2} and map {2,3}, 1 is deleted, 3 is saved and 2
	 * keeps its stored name.
	 */
	private void saveCategories(Map<Integer, String> categoryMap) {
		List<Category> categoriesList = DatabaseManager.getInstance().getAllCategories();
		int categoryCount = categoriesList.size();
		for (int i = 0; i < categoryCount; i++) {
			Category category = categoriesList.get(i);
			if (categoryMap.get(category.getId()) == null) {
				DatabaseManager.getInstance().deleteCategoryByName(category.getName());
			}
		}
		for (Integer cateId : categoryMap.keySet()) {
			boolean exist = false;
			for (Category category : categoriesList) {
				if (cateId.intValue() == category.getId()) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				Category category = new Category();
				category.setId(cateId);
				category.setName(categoryMap.get(cateId));
				DatabaseManager.getInstance().getDb().save(category);
			}
		}
	}

	/**
	 * For each server app, this records category id to name (a later app with the same id
	 * overwrites), copies the stored id and install flag from a row with the same package, then
	 * sets install state from the launcher apps. Stored rows whose package the server no longer
	 * lists are deleted last.
	 */
	private void syncApps() {
		Map<Integer, String> categoryMap = new HashMap<Integer, String>();
		List<SysApp> sysApps = AppInstaller.loadLauncherApps(context);
		List<AppInfo> dbApps = DatabaseManager.getInstance().getAllApps();
		for (AppInfo appInfo : appList) {
			categoryMap.put(appInfo.getCategoryid(), appInfo.getCategory());
			int appSize = dbApps.size();
			for (int i = 0; i < appSize; i++) {
				AppInfo dbApp = dbApps.get(i);
				if (appInfo.getPkgname().equals(dbApp.getPkgname())) {
					appInfo.setAppid(dbApp.getAppid());
					appInfo.setIsInstall(dbApp.getIsInstall());
					DatabaseManager.getInstance().getDb().update(appInfo);
					break;
				}

			}

			// inDb is set when the package is found among the launcher apps from AppInstaller.
			boolean inDb = false;
			for (SysApp sysApp : sysApps) {
				if (appInfo.getPkgname().equals(sysApp.getPkgName())) {
					inDb = true;
					// Server versioncode 12 against installed 10 marks a new version; with equal
					// or lower codes isNewVersion keeps whatever value was parsed.
					if (appInfo.getVersioncode() > sysApp.getVersionCode()) {
						appInfo.setIsNewVersion(1);
					}
					appInfo.setIsInstall(1);
					DatabaseManager.getInstance().saveOrUpdateApp(appInfo);
					break;
				}
			}
			if (!inDb) {
				appInfo.setIsNewVersion(0);
				appInfo.setIsInstall(0);
				DatabaseManager.getInstance().saveOrUpdateApp(appInfo);
			}
		}

		saveCategories(categoryMap);

		// dbApps was read before the loop above, so the rows compared here are the ones from
		// before this sync.
		for (AppInfo dbApp : dbApps) {
			boolean exist = false;
			for (AppInfo appInfo : appList) {
				if (dbApp.getPkgname().equals(appInfo.getPkgname())) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				DatabaseManager.getInstance().deleteAppByPkg(dbApp.getPkgname());
			}
		}
	}

	/**
	 * Posts rather than calls directly, so the request starts only after onCreate has finished.
	 */
	private void checkNetwork() {
		if (!NetworkUtil.isNetworkAvailable(WelcomeActivity.this)) {
			handler.sendEmptyMessage(100012); // no network
		} else {
			handler.sendEmptyMessage(100013); // has network
		}
	}

	/**
	 * The host index equals the number of failed hosts: the first call uses serverHosts[0], after
	 * one failure serverHosts[1]. The body carries a fixed launcher package, the app's version
	 * code, the Ethernet MAC without colons and the device id.
	 */
	private void requestAppList() {
		String url = String.format(Locale.US, AppConstants.ApiConfig.marketUrl,
				AppConstants.serverHosts[failedUrls.size()]);
		try {
			JSONObject json = new JSONObject();
			json.put("launcher", "com.iplay.launcher");
			json.put("versioncode", DeviceInfo.getVersionCode());
			json.put("mac", DeviceInfo.getEthernetMac().replaceAll(":", ""));
			json.put("sign", DeviceInfo.getDeviceId());

			logger.info("WelcomeActivity getAppVersion json =" + json.toString());
			logger.info("WelcomeActivity getAppVersion--->url=" + url);

			FinalHttp finalHttp = new FinalHttp();
			finalHttp.configTimeout(30000);
			finalHttp.configRequestExecutionRetryCount(1);
			finalHttp.post(url, new StringEntity(json.toString(), "UTF-8"), "application/json",
					new AjaxCallBack<String>() {

						@Override
						public void onSuccess(String t) {
							super.onSuccess(t);

							logger.info("response:" + t);
							// Clearing the set means a later request starts again at the first
							// host.
							failedUrls.clear();
							try {
								JSONObject responseJson = new JSONObject(t);
								int errorCode = responseJson.getInt("code");
								logger.info("response errorCode=" + errorCode);
								// Only code 0 reads content: an empty decrypted string and an
								// empty parsed list each show their own error, and any other code
								// posts the status error message.
								if (errorCode == 0) {
									String content = responseJson.getString("content");
									CryptUtil cryptUtil = new CryptUtil();
									String contentStr = cryptUtil.ifc_decrypt(content);
									if (TextUtils.isEmpty(contentStr)) {
										showError(context.getResources().getString(R.string.status_content_empty_tips));
										return;
									}
									logger.info("response content=" + contentStr);
									Gson gson = new Gson();
									List<AppInfo> apps = gson.fromJson(contentStr, new TypeToken<List<AppInfo>>() {
									}.getType());
									if (apps != null && apps.size() > 0) {
										appList = apps;
										syncApps();
										handler.sendEmptyMessage(100010);
									} else {
										showError(context.getResources().getString(R.string.status_c_tips));
									}
								} else {
									handler.sendEmptyMessage(100011);
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
								showError(context.getResources().getString(R.string.status_b_tips));
							}

						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							logger.info("strMsg=" + strMsg);
							// Records the host that just failed, using the same index the request
							// used. With three hosts, failures at 0 and 1 leave size 2 and retry
							// serverHosts[2]; a third failure reaches size 3, clears the set and
							// shows the error with that errorNo.
							failedUrls.add(AppConstants.serverHosts[failedUrls.size()]);
							// try the next host until all of them have failed
							if (failedUrls.size() < AppConstants.serverHosts.length) {
								requestAppList();
							} else {
								failedUrls.clear();
								showError(StatusCodes.formatStatus(errorNo, getString(R.string.status_def_tips)));
							}

						}

						@Override
						public void onStart() {
							super.onStart();
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes on any extras this activity was started with; finish removes the welcome screen so
	 * back does not return to it.
	 */
	private void openMainActivity() {
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		startActivity(intent);
		finish();
	}

	@SuppressLint("ResourceType")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		// The posted message is handled only after onCreate returns, so the views found below are
		// set before showError or requestAppList use them.
		checkNetwork();

		loadingIcon = findViewById(R.id.image_loading);
		loadingIcon.setImageResource(R.anim.progerss);
		versionText = findViewById(R.id.text_version);
		errorText = findViewById(R.id.text_error);

		// The cast assumes the drawable set from R.anim.progerss is an AnimationDrawable.
		AnimationDrawable dr = (AnimationDrawable) loadingIcon.getDrawable();
		versionText.setText(getResources().getString(R.string.version_text) + DeviceInfo.getVersionName());
		dr.start();

	}

	@Override
	protected void onDestroy() {
		// Drops queued messages so a pending open or request does not run after the activity is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
