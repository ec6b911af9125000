/*
 * Shows two five-column grids behind two tab buttons: one grid of installed apps, and one of
 * database apps flagged as having a newer version, with a count label for the second. onCreateView
 * creates the update list before initViews, which fills that list, binds its adapter and starts a
 * background thread to load installed apps. That thread posts a message, and the handler then
 * binds the installed-app grid on the thread that created it. Tab clicks recolor the buttons and
 * swap the visible grid, and item clicks open detail screens. An AppStatus event delivered on the
 * main thread reloads both lists.
 */
package com.evrirel.store.ui;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrirel.store.R;
import com.evrirel.store.adapter.AppInfoAdapter;
import com.evrirel.store.adapter.SysAppAdapter;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.model.AppStatus;
import com.evrirel.store.model.SysApp;
import com.evrirel.store.util.ActivityLauncher;
import com.evrirel.store.util.DatabaseManager;
import com.evrirel.store.util.InstalledAppLoader;
import com.evrirel.store.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppListFragment extends BaseFragment {

	private final Logger logger = Logger.getInstance();
	/**
	 * Written by the loader thread and by refreshSysApps, and read by the handler and the item
	 * click listener; it stays null until the first load finishes.
	 */
	private List<SysApp> sysApps;
    /**
     * Null until onCreateView assigns an empty list; loadUpdateApps clears and refills that same
     * list, so it must not run before onCreateView.
     */
    private List<AppInfo> updateApps = null;
    private SysAppAdapter sysAppAdapter;
	private GridView sysAppGrid;
	private GridView updateGrid;
	private Button sysAppTab;
	private Button updateTab;
	private TextView countText;
	private ProgressBar progressBar;
	/**
	 * Public and static, so the installed app picked in the grid can be read from other classes
	 * after the detail screen is started.
	 */
	public static SysApp selectedSysApp;
	/**
	 * Runs off the main thread so the installed-app query does not block the UI; it only stores
	 * the list and posts 1048849, leaving all view work to the handler.
	 */
	private Runnable loadSysAppsTask = new Runnable() {
    	public void run() {
    		sysApps = InstalledAppLoader.getInstalledApps(getActivity());
            handler.sendEmptyMessage(1048849);
    	}
    };
	
    private void initViews(View view) {
        sysAppTab = view.findViewById(R.id.sys_app_tab);
        sysAppTab.setTextColor(getResources().getColor(R.color.light_green));
        updateTab = view.findViewById(R.id.update_tab);
        sysAppGrid = view.findViewById(R.id.sys_app_grid);
        updateGrid = view.findViewById(R.id.update_app_grid);
        countText = view.findViewById(R.id.update_app_count);
        progressBar = view.findViewById(R.id.pb);

        sysAppGrid.setNumColumns(5);
        updateGrid.setNumColumns(5);

        sysAppTab.setOnClickListener(sysAppTabClickListener);
        updateTab.setOnClickListener(updateTabClickListener);
        sysAppGrid.setOnItemClickListener(sysAppItemClickListener);
        updateGrid.setOnItemClickListener(updateItemClickListener);

        // Order matters: updateApps must be filled before refreshUpdateGrid builds its adapter and
        // count, and both need the views found above.
        loadUpdateApps();
        refreshUpdateGrid();
        // The installed-app grid has no adapter until the thread's message is handled.
        new Thread(loadSysAppsTask).start();
    }

    /**
     *更新tab高亮
     */
    private void highlightTab(Button tabBtn) {
        // Both tabs are reset to gray first, so only the passed tab ends up green, whichever one
        // was highlighted before.
        sysAppTab.setTextColor(getResources().getColor(R.color.dark_gray));
        updateTab.setTextColor(getResources().getColor(R.color.dark_gray));
        tabBtn.setTextColor(getResources().getColor(R.color.light_green));
    }

    /**
     * 加载更新应用
     */
    private void loadUpdateApps() {
        // Reuses the same list object; only rows whose isNewVersion is 1 are kept, e.g. database
        // rows flagged 1, 0, 1 give a two-item list.
        updateApps.clear();
        List<AppInfo> apps = DatabaseManager.getInstance().getAllApps();
        for (AppInfo app : apps) {
            if (app.getIsNewVersion() == 1) {
                updateApps.add(app);
            }
        }
    }

    /**
     * 显示Grid
     */
    private void showGrid(View gridView) {
        sysAppGrid.setVisibility(View.GONE);
        updateGrid.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
    }

    /**
     * 刷新更新项grid
     */
    private void refreshUpdateGrid() {
        String count;

        // When updateApps is null the grid keeps its previous adapter and the count shows 0;
        // otherwise a fresh adapter is bound on each call and the count is the list size, e.g. "3"
        // for three apps.
        if (updateApps != null) {
            AppInfoAdapter appListAdapter = new AppInfoAdapter(getActivity(),
                    updateApps);
            updateGrid.setAdapter(appListAdapter);
            count = "" + updateApps.size();
        } else {
            count = "0";
        }

        countText.setText(count);
    }

    /**
     * 刷新系统自带App
     */
    private void refreshSysApps() {
        // Reloads installed apps synchronously on the calling thread, unlike the startup path,
        // which uses loadSysAppsTask.
        sysApps = InstalledAppLoader.getInstalledApps(getActivity());
        sysAppAdapter = new SysAppAdapter(getActivity(), sysApps);
        sysAppGrid.setAdapter(sysAppAdapter);
        sysAppAdapter.notifyDataSetChanged();
    }

    /**
     * 系统自带App tab点击事件
     */
    private View.OnClickListener sysAppTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            highlightTab((Button)v);
            showGrid(sysAppGrid);
        }
    };

    /**
     * 更新 tab点击事件
     */
    private View.OnClickListener updateTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            highlightTab((Button)v);
            showGrid(updateGrid);
            // showGrid has just made updateGrid visible, so this check passes on each click and
            // the grid and count are rebuilt from the current list.
            if (updateGrid.getVisibility() == View.VISIBLE) {
                refreshUpdateGrid();
            }
        }
    };

    /**
     * 系统自带App Itm点击事件
     */
    private AdapterView.OnItemClickListener sysAppItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            if (sysApps != null) {
                // position indexes sysApps directly, which lines up because the grid's adapter was
                // built from this same list.
                selectedSysApp = sysApps.get(position);
                ActivityLauncher.startActivity(getActivity() ,AppInfoDetailActivity.class);
            }
        }
    };

    /**
     * 更新项Item点击事件
     */
    private AdapterView.OnItemClickListener updateItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            if (updateApps != null) {
                AppInfo app = updateApps.get(position);
                // The chosen AppInfo is passed as a Parcelable extra under the key string given
                // here.
                ActivityLauncher.startActivityWithParcelable(getActivity(), AppDetailActivity.class, "com.moon.appstore.intent.param01", app);
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the fragment, and handleMessage runs there, where view updates are allowed.
     */
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 4097 rebuilds the update grid; 4098 is accepted and ignored.
                case 4097:
                    refreshUpdateGrid();
                    break;
                case 4098:
                    break;
                case 1048849:
                    // Binds the list the loader thread stored just before posting; the progress
                    // bar is hidden and the grid shown only when the bar view was found.
                    sysAppAdapter = new SysAppAdapter(getActivity(), sysApps);
                    sysAppGrid.setAdapter(sysAppAdapter);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                        sysAppGrid.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //监听对象
        EventBus.getDefault().register(this);
    }

    /**
     *在此处进行view的初始化
     *
     */
	@SuppressWarnings("unused")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.app_list_view, null);
        //更新项
        updateApps = new ArrayList<AppInfo>();
        // updateApps is created just above because initViews calls loadUpdateApps, which clears
        // it.
        initViews(view);

        //Download manger
        DownloadManager download = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

		return view;
	}

    @Override
    public void onDestroy() {
        // Mirrors the register call in onCreate, so the bus stops calling onEventMainThread once
        // the fragment is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //接收对应类型的事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AppStatus installInfo) {
        // Runs on the main thread because of ThreadMode.MAIN, so both grids can be rebuilt
        // directly; the installed list is reloaded synchronously here rather than through the
        // background task.
        logger.info("onEvent...installInfo installInfo=" + installInfo.getInstallStatus());
        refreshSysApps();
        loadUpdateApps();
        refreshUpdateGrid();
    }
}
