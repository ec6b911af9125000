/*
 * Static helpers that start other apps, or this app's own screens, from any Context.
 */
package com.evrirel.store.util;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

public class ActivityLauncher {

    // Starts the launch activity of an installed package; nothing happens when it has none
    public static void launchApp(Context context, String pkgName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
        if (intent != null) {
            // NEW_TASK lets a context that is not an activity, such as the Application, start the
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void startActivity(Context context, Class<?> cls) {
        // No NEW_TASK flag is added here, so the context passed in should be an Activity.
        context.startActivity(new Intent(context, cls));
    }

    public static void startActivityWithParcelable(Context context, Class<?> cls, String key, Parcelable value) {
        Intent intent = new Intent(context, cls);
        // The value reaches the new screen through a Parcel, so the screen gets a copy rebuilt by
        // the value's CREATOR, as with AppInfo.
        intent.putExtra(key, value);
        context.startActivity(intent);
    }
}
