/*
 * Adds nothing to RecyclerView. The three constructors pass straight to the superclass, so the
 * view can be built from code, from XML, or with a style.
 */
package com.evrirel.store.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The launcher's grid of installed apps.
 */
public class FocusRecyclerView extends RecyclerView {

    public FocusRecyclerView(Context context) {
        super(context);
    }

    public FocusRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FocusRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
