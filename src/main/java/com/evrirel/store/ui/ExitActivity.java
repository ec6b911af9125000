/*
 * A bare screen that adds nothing to BaseActivity's shared setup.
 */
package com.evrirel.store.ui;

import android.os.Bundle;

public class ExitActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
