/*
 * Runs a TV-style home screen. A focusable tab row switches between two panels: one holds a
 * two-row grid of every launchable app, the other a horizontal quick list of chosen apps ending in
 * an add tile, while the third tab opens system settings. loadInstalledApps is the central refresh
 * path: it fills the grid and the shared AppInstaller.sysApps list, then refreshQuickApps prunes
 * stored quick apps against that list and rebuilds the quick list, so both adapters must exist
 * before it runs. Network and event-bus results reach the views through handler messages or
 * main-thread subscribers. At start the activity asks for storage access, then for permission to
 * install packages.
 */
package com.evrirel.store.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.evrirel.store.R;
import com.evrirel.store.util.InstalledAppLoader;
import com.evrirel.store.util.AppConstants;
import com.evrirel.store.util.AppInstaller;
import com.evrirel.store.util.DatabaseManager;
import com.evrirel.store.util.ImageLoader;
import com.evrirel.store.adapter.HomeAppListAdapter;
import com.evrirel.store.adapter.QuickAppAdapter;
import com.evrirel.store.model.AdInfo;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.AppStatus;
import com.evrirel.store.model.DownloadInfo;
import com.evrirel.store.model.SysApp;
import com.evrirel.store.service.BootBroadcastReceiver;
import com.evrirel.store.view.FocusRecyclerView;
import com.evrirel.store.view.LauncherStatusBar;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lib.divider.decoration.horizontal.HorizontalDividerBuilder;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NewApi")
public class LauncherHomeActivity extends BaseAppCompatActivity
		implements View.OnClickListener, View.OnFocusChangeListener {

	private ImageView adImage1;
	private ImageView adImage2;
	private ImageView adImage3;
	private ImageView  tabOne, tabTwo, tabThree,statusIcon;
	private ImageView moreArrow;
	private RecyclerView quickList;
	private TextView pageIndicator;
	private RelativeLayout  panelOne,panelTwo;
	private LauncherStatusBar statusBar;
	/**
	 * Which tab was last focused: 1 shows panel one, 2 panel two, 3 means settings were opened. It
	 * starts at 2 in initViews to match tabTwo being drawn enlarged, and lets onFocusChange skip
	 * work when the same tab regains focus.
	 */
	private int focusState;
	private FocusRecyclerView appGrid;
	/**
	 * Every launcher activity found by loadInstalledApps, in label order; grid adapter positions
	 * index straight into this list because the adapter is always given this same list.
	 */
	private List<SysApp> launcherApps;
	private HomeAppListAdapter appAdapter;
	private LinearLayout adContainer;
	private RelativeLayout iptvEntry;
	private QuickAppAdapter quickAdapter;
	/**
	 * The quick list's backing data: installed quick apps plus one empty SysApp appended last as
	 * the add tile, so after refreshQuickApps its size is always at least 1.
	 */
	private List<SysApp> quickApps;
	private BootBroadcastReceiver bootReceiver;
	/**
	 * One-based index of the focused grid item, shown as "selectedIndex/total"; it stays 0 until a
	 * grid item first gains focus.
	 */
	private int selectedIndex;

	/**
	 * Filled only by refreshAds, keyed by each AdInfo's position value.
	 */
	private Map<Integer, List<AdInfo>> adsByPosition = new HashMap<Integer, List<AdInfo>>();
	private List<AdInfo> homeAds = new ArrayList<>();

	// 1001: focus the IPTV entry, 1002: rebuild ads, 1003: show ad images from JSON
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1002:
				refreshAds();
				break;
			case 1001:
				iptvEntry.requestFocus();
				// requestFocusFromTouch makes the focus land even when the screen is in touch
				// mode.
				iptvEntry.requestFocusFromTouch();

				break;
			case 1003:
				showAdImages((String) msg.obj);

				break;
			default:
				break;
			}
		}

	};

	/**
	 * Scales a view on both axes over 200 ms at a constant rate; ViewPropertyAnimator starts by
	 * itself on the next frame, so no start call is needed.
	 */
	private void animateScale(View view, float scale) {
		view.animate() //
				.scaleX(scale) //
				.scaleY(scale) //
				.setInterpolator(new LinearInterpolator()) //
				.setDuration(200);
	}

	/**
	 * Launches an installed app; otherwise opens WelcomeActivity in a new task with the package
	 * name under "app_store_pkg_name", the same key MainActivity.readIntent looks up to open that
	 * app's detail page.
	 */
	private void launchApp(SysApp app) {

		if (InstalledAppLoader.isPackageInstalled(context, app.getPkgName())) {
			AppInstaller.launchSysApp(context, app);
		}else {
			Intent intent = new Intent(context, WelcomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle bundle = new Bundle();
			bundle.putString("app_store_pkg_name", app.getPkgName());
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * Expects a JSON array of image URL strings and fills up to three ad slots in order; for
	 * example ["a","b"] loads a into adImage1 and b into adImage2, leaves adImage3 as it was, and
	 * any URLs past the third are ignored.
	 */
	private void showAdImages(String jsonStr) {
		if (TextUtils.isEmpty(jsonStr)) {
			return;
		}
		Type listType = new TypeToken<List<String>>() {
		}.getType();
		List<String> urlList;
		try {
			// A body that is not a string array throws JsonParseException and is dropped, leaving
			// the ad views unchanged.
			urlList = new Gson().fromJson(jsonStr, listType);
		} catch (JsonParseException e) {
			e.printStackTrace();
			return;
		}
		// An empty array or a JSON null body gives nothing to show, so the container's visibility
		// is not touched.
		if (urlList != null && !urlList.isEmpty()) {
			adContainer.setVisibility(View.VISIBLE);
			int pos = 0;
			ImageLoader.loadUrlWithCorners(context, adImage1, urlList.get(pos), 6);
			pos ++;
			if (urlList.size() > pos) {
				ImageLoader.loadUrlWithCorners(context, adImage2, urlList.get(pos), 6);
			}
			pos ++;
			if (urlList.size() > pos) {
				ImageLoader.loadUrlWithCorners(context, adImage3, urlList.get(pos), 6);
			}
		}

	}

	/**
	 * Starts the permission chain: storage first, then the install permission, either directly or
	 * after the storage request's result arrives in onRequestPermissionsResult.
	 */
	private void initPermissions() {
		checkStoragePermission();

	}

	// Removes stored quick apps that are no longer installed
	private void syncInstalledApps() {

		// Rebuilds AppInstaller.launchableApps from the current AppInstaller.sysApps, so
		// loadInstalledApps must have filled that list first; if it is empty, every stored row
		// counts as uninstalled and is deleted.
		collectLaunchableApps();

		List<SysApp> appList = AppInstaller.launchableApps;

		List<SysApp> sysApps = DatabaseManager.getInstance().getAllSysApps();

		if (sysApps != null && sysApps.size() > 0) {
			for (SysApp sysApp : sysApps) {
				boolean exist = false;
				// Matching is by package name only; stored entries for A and B with only A
				// installed keep A and delete B's row.
				for (SysApp installApp : appList) {
					if (sysApp.getPkgName().equals(installApp.getPkgName())) {
						exist = true;
						break;
					}
				}
				if (!exist) {
					DatabaseManager.getInstance().deleteSysAppByPkg(sysApp.getPkgName());
				}
			}
		}
	}

	/**
	 * Fetches ad image URLs asynchronously and passes the response body to the handler as message
	 * 1003, which calls showAdImages. Failures only reach the base callback, so the ad area then
	 * stays as the layout left it.
	 */
	private void loadVodAds() {
		FinalHttp http = new FinalHttp();
		String url = "http://videocms.example:8989/VodManageCms/spider/info.action";
		AjaxCallBack<String> callBack = new AjaxCallBack<String>() {

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				logger.info("VodAdImg=" + t);
				Message msg = handler.obtainMessage();
				msg.what = 1003;
				msg.obj = t;
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}

		};
		http.get(url, callBack);
	}

	/**
	 * Rebuilds the grid and the shared installed-app list from scratch on every call, then
	 * refreshes the quick list; it runs at start and after each AppStatus or SysApp event.
	 */
	private void loadInstalledApps() {
		// AppInstaller.sysApps is static and shared, and collectLaunchableApps reads it later in
		// this same call, so it is cleared and refilled rather than appended to.
		AppInstaller.sysApps.clear();

		if (launcherApps == null) {
			launcherApps = new ArrayList<>();
		}
		launcherApps.clear();
		PackageManager pm = context.getPackageManager();
		Intent packageIntent = new Intent(Intent.ACTION_MAIN, null);
		packageIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> allActivities = pm.queryIntentActivities(packageIntent, 0);
		// DisplayNameComparator orders by visible label, so grid order and launcherApps indices
		// follow labels, not install order.
		Collections.sort(allActivities, new ResolveInfo.DisplayNameComparator(pm));
		if (allActivities != null) {
			for (ResolveInfo ri : allActivities) {
				PackageInfo packageInfo;
				try {
					String pkgname = ri.activityInfo.packageName;
					// A package removed between the query and this lookup throws
					// NameNotFoundException and is skipped, so the list can be shorter than the
					// query result.
					packageInfo = pm.getPackageInfo(ri.activityInfo.packageName, 0);
					// This package is left out of both lists entirely.
					if (pkgname.equals("com.iplay.launcher")) {
						continue;
					}
					SysApp sysApp = new SysApp();

					String activityInfoName = ri.activityInfo.name;
					sysApp.setFirstInstallTime(packageInfo.firstInstallTime);
					sysApp.setLastUpdateTime(packageInfo.lastUpdateTime);
					sysApp.setVersionName(packageInfo.versionName);
					sysApp.setVersionCode(packageInfo.versionCode);
					sysApp.setIcon(packageInfo.applicationInfo.loadIcon(pm));
					sysApp.setAppName(packageInfo.applicationInfo.loadLabel(pm).toString());
					sysApp.setPkgName(pkgname);
					sysApp.setActivityInfoName(activityInfoName);

					launcherApps.add(sysApp);
					// The package the IPTV entries launch stays in the grid but never enters
					// AppInstaller.sysApps, so it cannot become a quick app, and any stored quick
					// entry for it is deleted by syncInstalledApps.
					if (!pkgname.equals("com.iplay.iptv")) {

						AppInstaller.sysApps.add(sysApp);
					}

				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			appAdapter.setNewData(launcherApps);
			pageIndicator.setVisibility(View.VISIBLE);
			// Shows the current selection against the new total, for example "0/25" before any
			// grid item has had focus.
			pageIndicator.setText(selectedIndex + "/" + launcherApps.size());
		}
		refreshQuickApps();
	}

	/**
	 * Keeps stored quick apps that match an installed entry, in database order. It adds the
	 * installed SysApp objects, which carry icons and activity names. A package with two launcher
	 * activities adds both.
	 */
	private void collectLaunchableApps() {
		AppInstaller.launchableApps.clear();
		List<SysApp> sysApps = DatabaseManager.getInstance().getAllSysApps();
		for (SysApp sysApp : sysApps) {
			for (SysApp installApp : AppInstaller.sysApps) {
				if (TextUtils.equals(sysApp.getPkgName(), installApp.getPkgName())) {
					AppInstaller.launchableApps.add(installApp);
				}
			}
		}
	}

	private void setupAppGrid() {
		// Two rows laid out left to right, so the grid scrolls horizontally and D-pad left and
		// right move along the columns.
		StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
		appGrid.setLayoutManager(layoutManager);
		appAdapter = new HomeAppListAdapter();
		appAdapter.setOnItemClickListener((adapter, view, position) -> {
			logger.info("open app pkg =" + launcherApps.get(position).getPkgName() + ",code ="
					+ launcherApps.get(position).getVersionCode() + ",name =" + launcherApps.get(position).getVersionName());
			if (launcherApps != null && !launcherApps.isEmpty()) {

				AppInstaller.launchSysApp(context, launcherApps.get(position));
			}
		});

		appAdapter.setOnItemFocusListener((view, position) -> {
			if (launcherApps != null && !launcherApps.isEmpty()) {

				pageIndicator.setVisibility(View.VISIBLE);
				// Adapter positions start at 0, so focusing the fifth of 20 apps shows "5/20".
				selectedIndex = 1 + position;
				pageIndicator.setText(selectedIndex + "/" + launcherApps.size());

			}

		});

		appGrid.setAdapter(appAdapter);

	}

	/**
	 * Must run after loadInstalledApps has filled AppInstaller.sysApps, since syncInstalledApps
	 * derives launchableApps from it.
	 */
	private void refreshQuickApps() {
		syncInstalledApps();
		if (quickApps == null) {
			quickApps = new ArrayList<>();
		}
		quickApps.clear();

		List<SysApp> launchApps = AppInstaller.launchableApps;
		if (launchApps != null) {
			quickApps.addAll(launchApps);
		}
		// Trailing empty entry acts as the "add app" tile
		SysApp addApp = new SysApp();
		// The placeholder has no activity name, which is how the click listener in setupQuickList
		// tells it apart from a real app.
		quickApps.add(addApp);

		quickAdapter.setNewData(quickApps);

	}

	private void setupQuickList() {
		quickList = findViewById(R.id.quick_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
		quickList.setLayoutManager(layoutManager);
		quickList.addItemDecoration(new HorizontalDividerBuilder(context).color(ContextCompat.getColor(context, R.color.green_ultra_light)).sizeResId(R.dimen.normal_margin).build());
		quickList.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// The arrow is updated only when scrolling stops: it hides once the last item, the
				// add tile, is visible, and shows otherwise.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
					logger.info("lastVisibleItemPosition =" + lastVisibleItemPosition);
					if (lastVisibleItemPosition == quickApps.size() - 1) {
						moreArrow.setVisibility(View.INVISIBLE);
					} else {
						moreArrow.setVisibility(View.VISIBLE);
					}

				}

			}
		});

		quickAdapter = new QuickAppAdapter();
		quickAdapter.setOnItemClickListener((adapter, view, position) -> {
			if (quickApps != null && !quickApps.isEmpty()) {

				// An empty activity name marks the trailing add tile, which opens
				// AddAppListActivity to pick more apps instead of launching one.
				if (TextUtils.isEmpty(quickApps.get(position).getActivityInfoName())) {

					Intent intent = new Intent(context, AddAppListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					AppInstaller.launchSysApp(context, quickApps.get(position));

				}
			}
		});

		quickList.setAdapter(quickAdapter);
	}

	/**
	 * Order matters: setupQuickList and setupAppGrid create both adapters before loadInstalledApps
	 * hands them data.
	 */
	private void initViews() {
		statusIcon = findViewById(R.id.status_icon);
		statusIcon.setFocusable(false);
		statusBar = findViewById(R.id.status_bar);
		statusBar.setFocusable(false);
		iptvEntry = findViewById(R.id.iptv_entry);
		tabOne = findViewById(R.id.tab1);
		tabTwo = findViewById(R.id.tab2);
		tabThree = findViewById(R.id.tab3);
		moreArrow = findViewById(R.id.more_arrow);
		panelTwo = findViewById(R.id.panel_two);
		panelOne = findViewById(R.id.panel_one);
		appGrid = findViewById(R.id.app_grid);
		pageIndicator = findViewById(R.id.page_info);
		adContainer = findViewById(R.id.ad_container);
		adImage1 = findViewById(R.id.ad_image1);
		adImage2 = findViewById(R.id.ad_image2);
		adImage3 = findViewById(R.id.ad_image3);
		iptvEntry.setOnClickListener(this);
		findViewById(R.id.iptv_entry2).setOnClickListener(this);
		findViewById(R.id.language_setting).setOnClickListener(this);

		tabOne.setOnFocusChangeListener(this);
		tabTwo.setOnFocusChangeListener(this);
		tabThree.setOnFocusChangeListener(this);

		setupQuickList();
		setupAppGrid();
		focusState = 2;
		animateScale(tabTwo, 1.4f);

		// Posted with a 500 ms delay, so the focus request runs on the main thread after onCreate
		// has returned rather than during setup.
		handler.sendEmptyMessageDelayed(1001, 500);

		loadInstalledApps();

	}

	// Groups stored ads by position and keeps the home page ones (position 2)
	private void refreshAds() {
		// Ads at positions 1, 2, 2 give {1: [a], 2: [b, c]} and homeAds [b, c]; both collections
		// are rebuilt on each call, so deleted ads drop out.
		List<AdInfo> adList = DatabaseManager.getInstance().getAllAds();
		logger.info("adList size =" + adList.size());
		adsByPosition.clear();
		homeAds.clear();
		if (adList.size() > 0) {
			for (AdInfo ad : adList) {
				int position = ad.getPosition();
				if (adsByPosition.get(position) == null) {
					List<AdInfo> ads = new ArrayList<>();
					ads.add(ad);
					adsByPosition.put(position, ads);
				} else {
					adsByPosition.get(position).add(ad);
				}

			}
			if (adsByPosition.get(2) != null) {
				homeAds.addAll(adsByPosition.get(2));
			}
		}
	}

	/**
	 * One receiver instance is registered under two filters; this first one covers boot and
	 * network changes.
	 */
	private void registerBootReceiver() {

		bootReceiver = new BootBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BOOT_COMPLETED);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(bootReceiver, filter);
		// The package broadcasts carry a package: URI, which only a filter with that scheme matches
		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addDataScheme("package");
		registerReceiver(bootReceiver, filter);
	}

	/**
	 * A per-app install permission exists only from API 26; below that nothing is asked. When it
	 * is missing, the dialog sends the user to settings, and onActivityResult with request code 2
	 * checks again, so the prompt repeats until it is granted.
	 */
	private void checkInstallPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			boolean hasInstallPermission = getPackageManager().canRequestPackageInstalls();
			logger.info("hasInstallPermission=" + hasInstallPermission);
			if (!hasInstallPermission) {
				showUnknownSourcesDialog();
			}
		}

	}

	private void checkStoragePermission() {

		// On API 21 and below nothing is checked, and the install-permission step is never
		// reached.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

				// Request code 1 routes the result to onRequestPermissionsResult, which moves on
				// to the install check whether or not storage was granted.
				ActivityCompat.requestPermissions(this, AppConstants.storagePermissions,
						1);

			} else {

				checkInstallPermission();

			}
		}

	}

	/**
	 * Not cancelable, so the only way out is the settings screen, opened for a fixed package URI
	 * with request code 2.
	 */
	private void showUnknownSourcesDialog() {
		new AlertDialog.Builder(this) //

				.setTitle(R.string.dialog_title_prompt) //
				.setMessage(R.string.dialog_message_allow_install) //
				.setCancelable(false) //
				.setPositiveButton(R.string.dialog_button_ok,
						(DialogInterface dialog, int which) -> {
							Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
									Uri.parse("package:com.iplay.launcher"));

							startActivityForResult(intent, 2);

						}) //
				.show();
	}

	/**
	 * A single unregisterReceiver call removes the receiver from both filters it was registered
	 * with.
	 */
	private void unregisterBootReceiver() {
		if (bootReceiver != null) {
			unregisterReceiver(bootReceiver);
		}

	}

	/**
	 * Code 2 returns from the unknown-sources screen and rechecks. Code 34 returns from the system
	 * settings opened by tab three and moves focus to tabTwo, which through onFocusChange shows
	 * panel two again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		logger.info("requestCode=" + requestCode + ",resultCode=" + resultCode);
		if (requestCode == 2) {
			checkInstallPermission();
		} else if (requestCode == 34) {
			tabTwo.requestFocus();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		SysApp sysApp;
		switch (id) {
		case R.id.iptv_entry:
		case R.id.iptv_entry2:
			sysApp = new SysApp();
			sysApp.setPkgName("com.iplay.iptv");
			sysApp.setActivityInfoName("com.auditv.ai.iplay.activity.MainActivity");
			launchApp(sysApp);
			break;
		case R.id.language_setting:
			sysApp = new SysApp();
			sysApp.setPkgName("");
			launchApp(sysApp);
			break;
		default:
			break;
		}

	}

	/**
	 * initViews comes first because the views and adapters it creates are used by the later steps
	 * and by the ad response.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launcher_home);
		initViews();
		registerBootReceiver();
		initPermissions();
		loadVodAds();
	}

	/**
	 * Undoes what onCreate set up: the status bar's own resources and the receiver registrations.
	 */
	@Override
	protected void onDestroy() {
		if (statusBar != null) {
			statusBar.release();
		}
		unregisterBootReceiver();
		super.onDestroy();
	}

	/**
	 * Sticky, so an AdInfo posted before this subscriber registered is still delivered once on
	 * registration, rebuilding the ad map.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN) public void onEventMainThread(AdInfo adInfo) {
		refreshAds();
	}

	@Subscribe(threadMode = ThreadMode.MAIN) public void onEventMainThread(AppInfo appInfo) {

	}

	/**
	 * An install-state change rebuilds both the grid and the quick list from the package manager.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AppStatus appStatus) {
		logger.info("appStatus=" + appStatus.getInstallStatus());
		loadInstalledApps();
	}

	@Subscribe(threadMode = ThreadMode.MAIN) public void onEventMainThread(DownloadInfo downloadInfo) {

	}

	/**
	 * Any SysApp event, for example after quick apps are added, reloads both lists the same way.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN) public void onEventMainThread(SysApp sysApp) {

		loadInstalledApps();

	}

	/**
	 * Only gaining focus matters. Tabs one and two swap which panel is visible, enlarge the
	 * focused tab to 1.4 and scale the others back to 1.0; tab three opens system settings with
	 * request code 34.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			int id = v.getId();

			switch (id) {
			case R.id.tab1:
				// This runs before the early return, so the indicator resets to "0/total" even
				// when tab one regains focus.
				pageIndicator.setText("0/" + launcherApps.size());
				if (focusState == 1) {
					return;
				}
				focusState = 1;
				panelOne.setVisibility(View.VISIBLE);
				panelTwo.setVisibility(View.INVISIBLE);
				moreArrow.setVisibility(View.INVISIBLE);
				animateScale(tabOne, 1.4f);
				animateScale(tabThree, 1.0f);
				animateScale(tabTwo, 1.0f);
				break;
			case R.id.tab2:
				if (focusState == 2) {
					return;
				}
				focusState = 2;
				panelOne.setVisibility(View.INVISIBLE);
				panelTwo.setVisibility(View.VISIBLE);
				moreArrow.setVisibility(View.VISIBLE);
				animateScale(tabTwo, 1.4f);
				animateScale(tabOne, 1.0f);
				animateScale(tabThree, 1.0f);
				break;

			case R.id.tab3:
				if (focusState == 3) {
					return;
				}
				focusState = 3;
				// focusState becomes 3 here, so on return from settings, focusing tabTwo no longer
				// matches state 2 and panel two is restored.
				Intent systemSettingIntent = new Intent(Settings.ACTION_SETTINGS);
				startActivityForResult(systemSettingIntent, 34);
				animateScale(tabThree, 1.4f);
				animateScale(tabOne, 1.0f);
				animateScale(tabTwo, 1.0f);
				break;

			default:
				break;
			}

		}

	}

	// The back key is swallowed so the launcher stays on screen
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		View focusView = getCurrentFocus();
		logger.info("CurrentFocus =" +focusView);
		// Every other key falls through to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Request code 1 is the storage request from checkStoragePermission; the grant results are not
	 * inspected.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {
			checkInstallPermission();
		}

	}

}
