/*
 * Reads one value from this app's manifest meta-data and returns it as a string.
 */
package com.evrirel.store.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ChannelUtils {

    /**
     * Returns the application meta-data of that key as text, "" when there is none. A number such
     * as "9" is stored by aapt as an int, so the value is not read with getString.
     */
    public static String readChannel(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Bundle.get returns the stored object whatever its type, and String.valueOf turns it
            // into text: an int 9 becomes "9" and a boolean true becomes "true".
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the stack trace is printed and the method falls through to return "".
            e.printStackTrace();
        }
        return "";
    }
}
