/*
 * Turns package added and removed broadcasts into AppStatus events on EventBus, status 1 for added
 * and 4 for removed. After boot or any connectivity or Wi-Fi change, it starts BackRunningService
 * when that service is not already running.
 */
package com.evrirel.store.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.evrirel.store.util.Logger;
import com.evrirel.store.model.AppStatus;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BootBroadcastReceiver extends BroadcastReceiver {
	private Logger logger = Logger.getInstance();
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		logger.info("BootBroadcastReceiver--onReceive action=" + action);
		if (TextUtils.equals(Intent.ACTION_PACKAGE_REMOVED, action)) {
			if (intent.getData() == null) {
				return;
			}
			// For a package: data URI the scheme-specific part is the package name.
			String packageName = intent.getData().getSchemeSpecificPart();
			logger.info("BootBroadcastReceiver--onReceive" +" uninstall="+ packageName);
			EventBus.getDefault().post(
					new AppStatus(packageName, 4));
		} else if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action)) {
			if (intent.getData() == null) {
				return;
			}
			String packageName = intent.getData().getSchemeSpecificPart();

			logger.info("BootBroadcastReceiver--onReceive" +" install="+ packageName);
			EventBus.getDefault().post(
					new AppStatus(packageName, 1));
		}
		else if(action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
				|| action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
			// getRunningServices is deprecated, hence the suppression. The service is matched by
			// class name among all running services, so it is only started when absent.
			ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
			boolean isServiceRunning = false;
			for(ActivityManager.RunningServiceInfo serviceInfo : services){
				ComponentName componentName = serviceInfo.service;
				if(componentName.getClassName().equals(BackRunningService.class.getName())){
					isServiceRunning = true;
					break;
				}
			}
			if(!isServiceRunning) {
				Intent i = new Intent(context, BackRunningService.class);
				context.startService(i);
			}
		}
	}
}
