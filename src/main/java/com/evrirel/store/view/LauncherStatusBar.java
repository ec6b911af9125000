/*
 * Shows the clock by posting one Runnable on the main looper, which sets the text and schedules
 * itself again. Each constructor runs it once immediately. release removes the pending run;
 * nothing else stops the loop, and the handler keeps the view referenced while the loop runs.
 */
package com.evrirel.store.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The launcher's status line: the current time as HH:mm, updated at each new minute until
 * release() is called.
 */
public class LauncherStatusBar extends TextView {
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            setText(timeFormat.format(new Date(now)));
            // Waits until the next whole minute. At 12:00:45.300, now % 60000 is 45300, so the
            // delay is 14700 ms. Exactly on a minute boundary it waits a full 60000 ms.
            handler.postDelayed(this, 60000 - now % 60000);
        }
    };

    public LauncherStatusBar(Context context) {
        super(context);
        // Running the tick in the constructor sets the text before the first layout.
        tick.run();
    }

    public LauncherStatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        tick.run();
    }

    public LauncherStatusBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tick.run();
    }

    public void release() {
        // Removes only the pending post. Calling tick.run() again afterwards would restart the
        // loop.
        handler.removeCallbacks(tick);
    }
}
