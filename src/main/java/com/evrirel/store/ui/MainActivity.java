/*
 * Hosts the app store's main screen: a grid of categories whose clicks swap the matching fragment
 * into the content area. readIntent runs first because it loads the category list that initViews
 * binds, and it may also open a detail page for a package handed over by the launcher screen.
 * Download events from the event bus start installs of finished files or show a failure toast. The
 * back key opens an exit dialog that either finishes the activity or cancels all tracked downloads
 * and ends the process.
 */
package com.evrirel.store.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.evrirel.store.MyApplication;
import com.evrirel.store.R;
import com.evrirel.store.util.DatabaseManager;
import com.evrirel.store.util.DownloadInfoStore;
import com.evrirel.store.util.DownloadStatusQuery;
import com.evrirel.store.util.FragmentTabs;
import com.evrirel.store.util.Logger;
import com.evrirel.store.adapter.BannerAdapter;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.AppStatus;
import com.evrirel.store.model.DownloadInfo;
import com.evrirel.store.service.HomeWatcherReceiver;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity {
	/**
	 * Loaded in readIntent from FragmentTabs.getTabs; grid positions index into this list.
	 */
	private List<FragmentTabs.TabItem> categories;
	private GridView gridView;
	private BannerAdapter gridAdapter;
	private HomeWatcherReceiver homeWatcher = null;
	private DownloadManager downloadManager;
	private DownloadStatusQuery downloadHelper;
	/**
	 * A click first redraws the grid with the clicked item selected, then shows that category's
	 * fragment.
	 */
	private AdapterView.OnItemClickListener itemClickListener = (AdapterView<?> parent, //
			View view, int position, long id) -> {

		selectCategory(position);
		showCategory(position);

	};

	// Cancels all running downloads and exits the process
	private DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			List<DownloadInfo> downloadInfos = DownloadInfoStore.getInstance().getDownloadInfos();

			// Each tracked download is removed by its DownloadManager id before exiting, so the
			// system service does not finish it after the process is gone.
			for (DownloadInfo downloadInfo : downloadInfos) {
				downloadManager.remove(downloadInfo.getDownloadid());
			}
			MyApplication.getInstance().setDebugEnabled(false);
			System.exit(0);
		}
	};
	/**
	 * Only finishes this activity, so downloads held by DownloadManager keep going.
	 */
	private DialogInterface.OnClickListener closeListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			MyApplication.getInstance().setDebugEnabled(true);
			MainActivity.this.finish();
		}
	};

	/**
	 * Listens for ACTION_CLOSE_SYSTEM_DIALOGS, which the system sends when the home key is
	 * pressed, among other cases; onDestroy unregisters it.
	 */
	private void registerHomeWatcher(Context context) {
		homeWatcher = new HomeWatcherReceiver();
		IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		context.registerReceiver(homeWatcher, filter);
	}

	/**
	 * Replaces the content area and adds the change to the back stack; because onBackPressed is
	 * overridden, the back key shows the exit dialog instead of popping these entries.
	 */
	private void showCategory(int position) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.content, categories.get(position).getFragment());
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Looks up the package under "app_store_pkg_name", the key LauncherHomeActivity.launchApp
	 * sets, and opens AppDetailActivity only when the database has that app. It then loads the
	 * categories and download helpers that initViews and the download handler need, whatever the
	 * extras held.
	 */
	private void readIntent() {
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("app_store_pkg_name")) {
				String pkgName = getIntent().getExtras().getString("app_store_pkg_name", "");
				Logger.getInstance().info("app pkgName=" + pkgName);
				AppInfo appinfo = DatabaseManager.getInstance().findAppByPkg(pkgName);
				if (appinfo != null) {
					Intent intent = new Intent(MainActivity.this, AppDetailActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("com.moon.appstore.intent.param01",
							appinfo);

					startActivity(intent);
				}
			}
		}

		categories = FragmentTabs.getTabs();
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		downloadHelper = new DownloadStatusQuery(downloadManager);
	}

	@SuppressLint("NewApi")
	private void initViews() {
		setContentView(R.layout.main_view);

		gridView = findViewById(R.id.categories);

		gridAdapter = new BannerAdapter(MainActivity.this, categories, 0);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(itemClickListener);
		gridView.requestFocus();
		// Category 0 is shown on start, matching the 0 passed to the adapter above.
		showCategory(0);
	}

	/**
	 * With tracked downloads, the dialog offers close (downloads continue), exit (downloads
	 * cancelled) and cancel; with none, confirm just finishes the activity.
	 */
	private void showExitDialog() {
		final AlertDialog dialog;
		List<DownloadInfo> downloadInfos = DownloadInfoStore.getInstance().getDownloadInfos();

		if (downloadInfos.size() > 0) {

			dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_exit) //
					.setMessage(R.string.dialog_message_exit2) //
					.setPositiveButton(R.string.dialog_button_close, closeListener) //
					.setNeutralButton(R.string.dialog_button_exit, exitListener).setNegativeButton(R.string.dialog_button_cancel, null) //
					.create();
		} else {
			dialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_exit) //
					.setMessage(R.string.dialog_message_exit1) //
					.setPositiveButton(R.string.dialog_button_confirm, closeListener) //
					.setNegativeButton(R.string.dialog_button_cancel, null) //
					.create();

		}
		dialog.show();
	}

	/**
	 * Builds a new adapter with the chosen position instead of updating the old one, then moves
	 * the grid to that item.
	 */
	protected void selectCategory(int position) {
		gridAdapter = new BannerAdapter(MainActivity.this, categories, position);
		gridView.setAdapter(gridAdapter);
		gridView.setSelection(position);
	}

	@Override
	public void onBackPressed() {

		showExitDialog();

	}

	/**
	 * The receiver and EventBus registrations are undone in onDestroy; readIntent must precede
	 * initViews because initViews binds the category list that readIntent loads.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerHomeWatcher(MainActivity.this);

		EventBus.getDefault().register(this);
		readIntent();

		initViews();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(homeWatcher);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * Only two end states act: a successful download goes to installApp as an AppStatus with
	 * install status 2 and its file path, and a failed one shows a toast with the app name.
	 * Pending, running or paused downloads are ignored until a later event.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN) public void onEventMainThread(DownloadInfo downloadInfo) {
		if (downloadHelper.queryStatus(downloadInfo.getDownloadid()) == DownloadManager.STATUS_SUCCESSFUL) {
			AppStatus appStatus = new AppStatus();
			appStatus.setName(downloadInfo.getName());
			appStatus.setPkgName(downloadInfo.getPkgName());
			appStatus.setInstallStatus(2);
			appStatus.setFilePath(downloadInfo.getFilePath());
			MyApplication.getInstance().installApp(appStatus);
		} else {

			if (downloadHelper.queryStatus(downloadInfo.getDownloadid()) == DownloadManager.STATUS_FAILED) {
				MyApplication.getInstance()
						.showToast(downloadInfo.getName() + " " + getResources().getString(R.string.toast_download_fail));

			}
		}
	}

	/**
	 * The analytics agent's pause and resume calls are paired across onPause and onResume to track
	 * sessions.
	 */
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

}
