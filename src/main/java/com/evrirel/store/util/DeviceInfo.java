/*
 * Static holder for device and app identity values: channel, package name, version, Ethernet and
 * WiFi MAC, CPU serial. Each value is cached in a public static field and filled on first access.
 * An empty cache means "not yet known", so a failed lookup is retried on the next call. init must
 * run first to set the Context used for the channel fallback, package and version lookups, and the
 * WifiManager fallback. getDeviceId combines both MACs into one string.
 */
package com.evrirel.store.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DeviceInfo {
	public static Context context;

	/**
	 * Starts non-empty, so getChannel reads from ChannelUtils only after setChannel has cleared
	 * it.
	 */
	public static String channel = "9";

	public static String getChannel() {
		 if(TextUtils.isEmpty(channel)){
		 	channel = ChannelUtils.readChannel(context, "channel");
		 }
		return channel;
	}

	public static void setChannel(String channel) {
		DeviceInfo.channel = channel;
	}

	// 包名

	public static String packageName = "";
	
	public static String defaultPackageName = "com.iplay.launcher";

	public static String getEthernetMac() {
		if (!TextUtils.isEmpty(ethernetMac)) {
			return ethernetMac;
		}
		// Only the first line of the sysfs file is used; if the file is missing, unreadable or
		// empty, the cache stays empty or becomes null, and the next call tries again.
		File f = new File("/sys/class/net/eth0/address");
		if (f.exists()) {
			try {
				FileReader fRead = new FileReader(f);
				BufferedReader buf_reader = new BufferedReader(fRead);
				ethernetMac = buf_reader.readLine();
				buf_reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ethernetMac;
	}

	public static String versionCode = "";
	public static String versionName = "";
	public static String ethernetMac = "";
	public static String wifiMac = "";
	public static String cpuSerial = "";

	public static String getPackageName() {
		if (!TextUtils.isEmpty(packageName)) {
			return packageName;
		} else {
			packageName = context.getApplicationContext().getPackageName();
			return packageName;
		}

	}

	public static String getCpuSerial() {
		if (!TextUtils.isEmpty(cpuSerial)) {
			return cpuSerial;
		}
		File f = new File("/proc/cpuinfo");
		if (f.exists()) {
			try {
				FileReader fRead = new FileReader(f);
				BufferedReader buf_reader = new BufferedReader(fRead);
				String line = "";
				// Reads until a line containing "Serial" or end of file; the value is the text
				// after its first colon, trimmed, e.g. "Serial : 0000abcd" gives "0000abcd".
				while (line != null) {
					line = buf_reader.readLine();
					if (line != null && line.contains("Serial")) {
						break;
					}
				}
				cpuSerial = TextUtils.isEmpty(line) ? ""
						: line.contains("Serial") ? line.substring(line
								.indexOf(":") + 1).trim() : "";
				buf_reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Lower-cased on return only; the cached field keeps the original case.
		return cpuSerial.toLowerCase();
	}

	/**
	 * 获取设备ID,wifiMac+ethernetMac
	 */
	public static String getDeviceId() {
		// Colons are stripped after joining, e.g. WiFi "aa:bb:cc:dd:ee:ff" and Ethernet
		// "11:22:33:44:55:66" give "aabbccddeeffII112233445566"; an unavailable MAC simply drops
		// out of the result.
		String deviceId = getWifiMac() + "II" + getEthernetMac();
		return deviceId.replaceAll(":", "");
	}

	public static String getVersionCode() {
		// A stored "0" counts as not cached, because it is the value left after a failed package
		// lookup, so the lookup is repeated.
		if (!TextUtils.isEmpty(versionCode) && !versionCode.equals("0")) {
			return versionCode;
		} else {
			PackageManager manager = context.getPackageManager();
			versionCode = "0";
			try {
				versionCode = "" + manager.getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return versionCode;
		}

	}

	public static String getVersionName() {
		if (!TextUtils.isEmpty(versionName)) {
			return versionName;
		} else {
			PackageManager manager = context.getPackageManager();
			versionName = "";
			try {
				versionName = manager.getPackageInfo(context.getPackageName(),
						0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return versionName;
		}

	}

	public static String getWifiMac() {
		if (!TextUtils.isEmpty(wifiMac)) {
			return wifiMac;
		} else {
			// The sysfs wlan0 file is tried first, and WifiManager only when that yields nothing.
			if (TextUtils.isEmpty(DeviceInfo.wifiMac)) {
				// /sys/class/net/wlan0 根据硬件信息
				DeviceInfo.wifiMac = getWlanMac();
			}
			if (TextUtils.isEmpty(DeviceInfo.wifiMac)) {
				// 根据接口信息
				WifiManager wifiManager = (WifiManager) DeviceInfo.context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				DeviceInfo.wifiMac = wifiInfo.getMacAddress();
			}
			return DeviceInfo.wifiMac;
		}
	}

	public static String getWlanMac() {

		File f = new File("/sys/class/net/wlan0/address");
		if (f.exists()) {
			try {
				FileReader fRead = new FileReader(f);
				BufferedReader buf_reader = new BufferedReader(fRead);
				String line = "";
				line = buf_reader.readLine();
				// Writes the raw line into the shared wifiMac field as a side effect; getWifiMac
				// then overwrites it with the lower-cased value returned below.
				wifiMac = line;
				buf_reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return wifiMac == null ? "" : wifiMac.toLowerCase();
	}

	/**
	 * 重置包名
	 */
	public static void resetPackageName() {
		// Replaces whatever was cached with the fixed name literal, so getPackageName returns this
		// value rather than the Context's own package.
		packageName = "com.iplay.launcher";

	}
	
	
	/**
	 * Context is set before getChannel, which may need it; resetPackageName then fixes the package
	 * name.
	 */
	public static void init(Context context) {
		DeviceInfo.context = context;
		getChannel();
		resetPackageName();
	}
}
