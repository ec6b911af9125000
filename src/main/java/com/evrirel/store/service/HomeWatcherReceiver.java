/*
 * Ends the whole app process when a system dialog close broadcast gives the home key or screen
 * lock as its reason; recent-apps and assist reasons are only logged.
 */
package com.evrirel.store.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrirel.store.util.Logger;

public class HomeWatcherReceiver extends BroadcastReceiver {
	Logger logger = Logger.getInstance();
	/**
	 * Kills the current process at once, so no further lifecycle callbacks of its components run.
	 */
	private void killSelf() { android.os.Process.killProcess(android.os.Process.myPid()); }
	/**
	 * Key of the string extra that carries the reason values below.
	 */
	private final String SYSTEM_DIALOG_REASON_KEY = "reason";
	private final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
	private final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
	private final String SYSTEM_DIALOG_REASON_LOCK = "lock";
	private final String SYSTEM_DIALOG_REASON_ASSIST = "assist";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		logger.info("HomeWatcherReceiver-----------------   onReceive: action: "	+ action);
		if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
		String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
			logger.info("HomeWatcherReceiver-----------------   reason: "	+ reason);
			// The constants are compared first, so a missing reason extra matches nothing and
			// throws nothing.
			if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
				logger.info("HomeWatcherReceiver-----------------   homekey");
				killSelf();
			} else if (SYSTEM_DIALOG_REASON_RECENT_APPS.equals(reason)) {
				logger.info("HomeWatcherReceiver-----------------   long press home key or activity switch");
			} else if (SYSTEM_DIALOG_REASON_LOCK.equals(reason)) {
				logger.info("HomeWatcherReceiver-----------------   lock");
				killSelf();
			} else if (SYSTEM_DIALOG_REASON_ASSIST.equals(reason)) {
				logger.info("HomeWatcherReceiver-----------------   assist");
			}
		}
	}	
}
