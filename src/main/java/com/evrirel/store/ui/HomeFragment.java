/*
 * Builds the home screen's two five-column grids from the apps in DatabaseManager, all once in
 * onCreateView. bindViews puts three fixed package names into featuredApps and everything else
 * into otherApps, then gives each list its own AppGridAdapter. Each grid's click listener indexes
 * its own list by position and opens AppDetailActivity with the chosen AppInfo.
 */
package com.evrirel.store.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrirel.store.R;
import com.evrirel.store.util.ActivityLauncher;
import com.evrirel.store.util.DatabaseManager;
import com.evrirel.store.util.ImageLoader;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.view.MyGridView;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {

	/**
	 * Shared by both grids.
	 */
	private int columnCount = 5;
	private MyGridView featuredGrid;
	private MyGridView otherGrid;

	/**
	 * Created with the fragment and cleared before refilling, so the listeners and adapters always
	 * refer to the same two list objects.
	 */
	private List<AppInfo> featuredApps = new ArrayList<>();
	private List<AppInfo> otherApps = new ArrayList<>();
	
	/**
	 * Position is valid for featuredApps because that list backs featuredGrid's adapter; any
	 * exception is printed and the click ignored.
	 */
	private final AdapterView.OnItemClickListener featuredClickListener = (AdapterView<?> parent, View view, int position,
			long id) -> {
		try {

			if (featuredApps != null) {
				AppInfo appInfo = featuredApps.get(position);
				openAppDetail(appInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	private final AdapterView.OnItemClickListener otherClickListener = (AdapterView<?> parent, View view, int position,
			long id) -> {
		try {
			if (otherApps != null) {
				AppInfo appInfo = otherApps.get(position);
				openAppDetail(appInfo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	};
	
	/**
	 * A static nested class, usable without a HomeFragment; rows reuse views through a holder kept
	 * in the view's tag.
	 */
	public static class AppGridAdapter extends BaseAdapter {

		class AppGridViewHolder {
			ImageView iconView;
			TextView nameView;
		}

		private Context context;
		private LayoutInflater inflater;
		private List<AppInfo> apps;

		public AppGridAdapter(Context ctx, List<AppInfo> list) {
			this.apps = list;
			this.inflater = LayoutInflater.from(ctx);
			this.context = ctx;
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {

			AppGridViewHolder holder = null;
			View view = null;
			if (contentView == null) {
				holder = new AppGridViewHolder();
				view = inflater.inflate(R.layout.list_item_app, null);
				holder.iconView = view.findViewById(R.id.list_app_icon);
				holder.nameView = view.findViewById(R.id.app_name);
				view.setTag(holder);
			} else {
				holder = (AppGridViewHolder) contentView.getTag();
				view = contentView;
			}

			AppInfo appInfo = apps.get(position);
			holder.nameView.setText(appInfo.getName());
			// An entry whose name equals the page_apps_txt string gets a bundled drawable and
			// returns early, skipping the network icon load.
			if(context.getString(R.string.page_apps_txt).equals(appInfo.getName())) {
				holder.iconView.setImageResource(R.drawable.ic_apps_sample);
				return view;
			}
				
			final String iconUrl = appInfo.getIconurl();
			ImageView imgView = holder.iconView;
			if (imgView != null) {
				ImageLoader.loadUrl(context, imgView, iconUrl);
			}
			
			return view;
		}

	}

	private void bindViews(View view) {
		featuredGrid = view.findViewById(R.id.featured_app_grid);
		otherGrid = view.findViewById(R.id.others_app_grid);
		featuredGrid.setNumColumns(columnCount);
		otherGrid.setNumColumns(columnCount);
		featuredGrid.setOnItemClickListener(featuredClickListener);
		otherGrid.setOnItemClickListener(otherClickListener);
		
		// If getAllApps returns null, neither grid gets an adapter.
		List<AppInfo> apps = DatabaseManager.getInstance().getAllApps();
		if(apps != null) {
			featuredApps.clear();
			otherApps.clear();
			for(AppInfo app: apps) {
				List<AppInfo> appInfos = null;
				// Packages are compared exactly; each list keeps the database order.
				if(app.getPkgname().equals("com.iplay.hot")
						|| app.getPkgname().equals("com.iplay.iptv")
						|| app.getPkgname().equals("com.iplay.launcher")) {
					appInfos = featuredApps;
				} else {
					appInfos = otherApps;
				}
				appInfos.add(app);
			}
			
			AppGridAdapter adapter = new AppGridAdapter(getActivity(), featuredApps);
			featuredGrid.setAdapter(adapter);
			
			adapter = new AppGridAdapter(getActivity(), otherApps);
			otherGrid.setAdapter(adapter);
		}
	}

	/**
	 * Uses the same extra key as CategoryFragment, so AppDetailActivity receives the app the same
	 * way from either screen.
	 */
	private void openAppDetail(AppInfo appInfo) {
		if (appInfo != null) {
			ActivityLauncher.startActivityWithParcelable(getActivity(), AppDetailActivity.class,
					"com.moon.appstore.intent.param01", appInfo);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, null);
		bindViews(view);
		return view;
	}
}
