// Stand-in for Umeng analytics (com.umeng.analytics): written from this app's calls; not the library's code.
// The remote analytics service is not rebuilt, so these calls do nothing; they only let the screens run.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    private MobclickAgent() {
    }

    /** Would report that the screen came to the front; does nothing here. */
    public static void onResume(Context context) {
    }

    /** Would report that the screen left the front; does nothing here. */
    public static void onPause(Context context) {
    }
}
