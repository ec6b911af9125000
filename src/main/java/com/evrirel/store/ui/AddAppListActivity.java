/*
 * Shows the shared list of system apps from AppInstaller.sysApps in a grid, where tapping an item
 * toggles its selection in the adapter. onCreate sets the layout first. initGridView then binds
 * the grid and its listener, and loadApps builds the adapter that the listener relies on.
 */
package com.evrirel.store.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evrirel.store.adapter.DesktopAppSelectAdapter;
import com.evrirel.store.model.SysApp;
import com.evrirel.store.util.AppInstaller;
import com.evrirel.store.R;

import java.util.List;

public class AddAppListActivity extends BaseActivity {
    private GridView gridView;

    private List<SysApp> appList;
    private DesktopAppSelectAdapter adapter;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            adapter.toggleSelection(position);
        }
    };

    private void loadApps() {
        // The list is assigned by reference, so the adapter shows the shared static list itself.
        appList = AppInstaller.sysApps;
        adapter = new DesktopAppSelectAdapter(this, appList);

        gridView.setAdapter(adapter);
    }

    /**
     * 初始化网格视图
     */
    private void initGridView() {
        gridView = findViewById(R.id.grid_view);
        gridView.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_app_list);

        initGridView();

        loadApps();
    }
}
