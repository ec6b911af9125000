/*
 * Gives each subclass screen a context field and the shared Logger, and ties EventBus registration
 * to the activity's lifetime.
 */
package com.evrirel.store.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.evrirel.store.util.Logger;

import org.greenrobot.eventbus.EventBus;

/**
 * AppCompat base of the launcher screen. Like BaseActivity it registers the screen on EventBus
 * while it lives.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
    protected Context context;
    protected Logger logger = Logger.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // EventBus throws when a registered class has no @Subscribe method, so every subclass
        // needs at least one.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy, so no event reaches a screen that is being torn down
        // and the bus drops its reference to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
