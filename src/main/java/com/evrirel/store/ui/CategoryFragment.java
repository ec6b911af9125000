/*
 * Shows the apps stored by DatabaseManager grouped into five categories, one button per category.
 * onCreateView binds the views and fills appsByCat, keyed 1 to 5, before any button can be
 * clicked. A button click looks up its list by the button's tag, hides the header and fills a
 * five-column grid. A grid item click opens AppDetailActivity for that app, and a back key press
 * on the grid restores the header. currentApps and lastFocusedView carry state from the button
 * click to the grid's item and key listeners.
 */
package com.evrirel.store.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrirel.store.R;
import com.evrirel.store.util.ActivityLauncher;
import com.evrirel.store.util.DatabaseManager;
import com.evrirel.store.util.ImageLoader;
import com.evrirel.store.util.Logger;
import com.evrirel.store.model.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryFragment extends BaseFragment implements View.OnKeyListener {
	private Logger logger = Logger.getInstance();
	private LinearLayout audioVideoButton;
	private LinearLayout chatButton;
	private LinearLayout toolsButton;
	private LinearLayout gameButton;
	private LinearLayout otherButton;
	private LinearLayout categoryLayout;
	private LinearLayout headerLayout;
	private LinearLayout contentLayout;
	private TextView titleText;
	private LinearLayout emptyLayout;
	private View lastFocusedView;
	private GridView appGrid;

	/**
	 * Filled once in onCreateView; keys are the category numbers 1 to 5 chosen in
	 * groupAppsByCategory, which match the tags set on the buttons in bindViews.
	 */
	private Map<Integer, List<AppInfo>> appsByCat = null;
	/**
	 * The list for the category last opened; showApps passes this same list object to the adapter,
	 * so a grid position indexes it directly.
	 */
	private List<AppInfo> currentApps = null;

	/**
	 * Position is valid for currentApps because the adapter wraps that same list; any exception is
	 * printed and the click ignored.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			try {

				if (currentApps != null) {
					AppInfo appInfo = currentApps.get(position);
					openAppDetail(appInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Adapter over a fixed list; each row reuses an inflated view and keeps its child views in a
	 * holder stored as the view's tag.
	 */
	class CategoryAppAdapter extends BaseAdapter {

		class CategoryAppViewHolder {
			ImageView iconView;
			TextView nameView;
		}

		private Context context;
		private LayoutInflater inflater;
		private List<AppInfo> apps;

		public CategoryAppAdapter(Context ctx, List<AppInfo> list) {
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

			CategoryAppViewHolder holder = null;
			View view = null;
			// A fresh view is inflated and tagged with its holder; a recycled view gets its holder
			// back from the tag, so findViewById runs once per view.
			if (contentView == null) {
				holder = new CategoryAppViewHolder();
				view = inflater.inflate(R.layout.list_item_app, null);
				holder.iconView = view.findViewById(R.id.list_app_icon);
				holder.nameView = view.findViewById(R.id.app_name);
				view.setTag(holder);
			} else {
				holder = (CategoryAppViewHolder) contentView.getTag();
				view = contentView;
			}

			AppInfo appInfo = apps.get(position);
			holder.nameView.setText(appInfo.getName());
			// Icon load errors are printed and swallowed so the row still shows its name.
			try {
				final String iconUrl = appInfo.getIconurl();
				ImageView imgView = holder.iconView;
				if (imgView != null) {
					ImageLoader.loadUrl(context, imgView, iconUrl);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}

	}

	/**
	 * The button tags are the category keys: the game button's tag 2 matches type 2 in
	 * groupAppsByCategory and selects titleResIds[2].
	 */
	private void bindViews(View v) {
		categoryLayout = v.findViewById(R.id.category_layout);
		headerLayout = v.findViewById(R.id.home_header_layout);
		contentLayout = v.findViewById(R.id.content_layout);
		emptyLayout = v.findViewById(R.id.empty_layout);
		titleText = v.findViewById(R.id.title_text);
		audioVideoButton = v.findViewById(R.id.audio_video_button);
		audioVideoButton.setTag(1);
		chatButton = v.findViewById(R.id.chat_button);
		chatButton.setTag(3);
		toolsButton = v.findViewById(R.id.tools_button);
		toolsButton.setTag(4);
		gameButton = v.findViewById(R.id.game_button);
		gameButton.setTag(2);
		otherButton = v.findViewById(R.id.other_button);
		otherButton.setTag(5);
		appGrid = v.findViewById(R.id.app_grid);
		appGrid.setNumColumns(5);
		// categoryClickListener is a field set at construction, so it is already non-null when
		// onCreateView calls this.
		audioVideoButton.setOnClickListener(categoryClickListener);
		chatButton.setOnClickListener(categoryClickListener);
		toolsButton.setOnClickListener(categoryClickListener);
		gameButton.setOnClickListener(categoryClickListener);
		otherButton.setOnClickListener(categoryClickListener);
		appGrid.setOnItemClickListener(itemClickListener);
		// The fragment listens for keys on the grid so back returns to the header instead of
		// leaving.
		appGrid.setOnKeyListener(this);
	}

	/**
	 * The app travels as a Parcelable extra under the fixed key string; a null app opens nothing.
	 */
	private void openAppDetail(AppInfo appInfo) {
		if (appInfo != null) {
			ActivityLauncher.startActivityWithParcelable(getActivity(), AppDetailActivity.class,
					"com.moon.appstore.intent.param01", appInfo);
		}

	}

	/**
	 * A new adapter is made for each category shown; focus moves to the grid so key navigation
	 * starts there, and requestFocusFromTouch also takes focus in touch mode.
	 */
	private void showApps(List<AppInfo> appInfos) {
		CategoryAppAdapter adapter = new CategoryAppAdapter(getActivity(), appInfos);
		appGrid.setAdapter(adapter);
		appGrid.requestFocus();
		appGrid.requestFocusFromTouch();
	}

	private View.OnClickListener categoryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the Integer boxed by setTag in bindViews; a category with no apps leaves
			// the screen unchanged.
			currentApps = appsByCat.get((Integer) v.getTag());
			if (currentApps == null || currentApps.size() == 0)
				return;
			// Remembered so onKey can give focus back to this button.
			lastFocusedView = v;
			showOnly(categoryLayout);
			contentLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			// The tag also indexes titleResIds; the chat button's tag 3 selects category_chat_txt.
			titleText.setText(titleResIds[(Integer) v.getTag()]);
			if (currentApps != null) {
				contentLayout.setVisibility(View.VISIBLE);
				emptyLayout.setVisibility(View.GONE);
				showApps(currentApps);
			}
		}
	};
	// indexed by the category tag set on the buttons
	private int[] titleResIds = new int[]{
			R.string.category_audio_video_txt,
			R.string.category_audio_video_txt,
			R.string.category_game_txt,
			R.string.category_chat_txt,
			R.string.category_tool_txt,
			R.string.category_other_txt
	};
	
	/**
	 * Category names are matched by case-sensitive substring in this order, first match wins:
	 * "Video Games" contains "Video" and lands in 1, not 2, and any name matching nothing lands in
	 * 5.
	 */
	private void groupAppsByCategory() {
		appsByCat = new HashMap<>();
		List<AppInfo> apps = DatabaseManager.getInstance().getAllApps();
		for(AppInfo appInfo: apps) {
			int type = 5;
			String category = appInfo.getCategory();
			logger.info("cateName =" + category);
			if(category.contains("Audio") || category.contains("Video")) {
				type = 1;
			} else if(category.contains("Game")) {
				type = 2;
			} else if(category.contains("Chat")) {
				type = 3;
			} else if(category.contains("Tools") || category.contains("System")) {
				type = 4;
			}
			
			// A list is created the first time a key is seen; putting it back each time just
			// stores the same list again.
			List<AppInfo> typeApps = appsByCat.get(type);
			if(typeApps == null) {
				typeApps = new ArrayList<>();
			}
			
			typeApps.add(appInfo);
			
			appsByCat.put(type, typeApps);
		}
		
	}
	
	/**
	 * Hides both top-level layouts and then shows the given one, so exactly one of them is visible
	 * afterwards.
	 */
	private void showOnly(View view) {
		categoryLayout.setVisibility(View.GONE);
		headerLayout.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_category, null);
		bindViews(view);
		groupAppsByCategory();
		
		return view;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key-down of back is consumed; returning true keeps that press from reaching the
		// activity, so back on the grid switches views instead of leaving.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			showOnly(headerLayout);
			lastFocusedView.requestFocus();
			lastFocusedView.requestFocusFromTouch();
			return true;
		}
		return false;
	}
}
