/*
 * Declares an activity that adds nothing to BaseActivity's own setup.
 */
package com.evrirel.store.ui;

import android.os.Bundle;

public class SubjectDetailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
