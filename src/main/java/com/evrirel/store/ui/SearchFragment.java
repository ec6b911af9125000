/*
 * Lets the user build a search query from an on-screen grid of letters and digits, then lists
 * database apps whose names start with that query. onCreate loads every app from DatabaseManager
 * once and creates the empty result list; onCreateView binds the key grid, the backspace, clear
 * and search buttons, and the result list. Each key press appends to the query field up to a
 * length limit. The search button copies the field into query and runs searchApps, which refills
 * matchedApps and shows either the result list or the no-result layout. Tapping a result opens its
 * detail screen with that AppInfo.
 */
package com.evrirel.store.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrirel.store.R;
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.util.ActivityLauncher;
import com.evrirel.store.util.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 搜索模块
 *
 */
public class SearchFragment extends BaseFragment {

	/**
	 * Holds the text captured at the last search click; searchApps reads this rather than the live
	 * field.
	 */
	private String query;
	private GridView letterGrid;
	private Button clearButton;
	private TextView queryText;
	private Button backspaceButton;
	private Button searchButton;
	private LinearLayout noResultLayout;
	private LinearLayout hintLayout;
	private ListView resultList;
	/**
	 * Created in onCreate and refilled in place by each search; the result click listener and
	 * SearchResultAdapter both index into this list.
	 */
	private List<AppInfo> matchedApps = null;
	/**
	 * Loaded once in onCreate, so apps added to the database later appear only after the fragment
	 * is created again.
	 */
	private List<AppInfo> allApps = null;

	//key buttons
	public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I",
            	"J", "K", "L" , "M", "N", "O", "P", "Q", "R", "S",
            	"T", "U", "V", "W", "X", "Y", "Z", "1", "2",
            	"3", "4", "5", "6", "7", "8", "9", "0"};

	@SuppressWarnings("unused")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.search_app_view, null);
		letterGrid = view.findViewById(R.id.letter_grid);
		searchButton = view.findViewById(R.id.search_btn_search);
		clearButton = view.findViewById(R.id.search_btn_clear);
		backspaceButton = view.findViewById(R.id.search_btn_backspace);
		queryText = view.findViewById(R.id.search_query_field);
		noResultLayout = view.findViewById(R.id.no_result_layout);
		hintLayout = view.findViewById(R.id.hint_layout);
		resultList = view.findViewById(R.id.search_result);

		clearButton.setOnClickListener(clearClickListener);

		backspaceButton.setOnClickListener(backspaceClickListener);

		searchButton.setOnClickListener(searchClickListener);

		//初始化Letter Grid
		LetterAdapter adapter = new LetterAdapter(getActivity().getApplicationContext(), LETTERS);
		// The adapter gets the application context, not the activity, for inflating its key views.
		letterGrid.setAdapter(adapter);
		// Item clicks index LETTERS by position, which lines up because the adapter shows LETTERS
		// in the same order.
		letterGrid.setOnItemClickListener(letterClickListener);

		//结果列表事件
		resultList.setOnItemClickListener(resultItemClickListener);
		return view;
	}

	/**
	 * All three result areas are hidden first, so only the passed view is visible afterwards.
	 */
	private void showView(View v) {
		noResultLayout.setVisibility(View.GONE);
		hintLayout.setVisibility(View.GONE);
		resultList.setVisibility(View.GONE);
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * 结果列表点击事件
	 */
	private OnItemClickListener resultItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// position maps straight into matchedApps because the list's adapter draws that same
			// list.
			openAppDetail(matchedApps.get(position));
		}
	};

	/**
	 * Search按钮点击事件
	 */
	private OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			query = queryText.getText().toString();
			// An empty field is not searched; a toast is shown instead and the previous results
			// stay on screen.
			if (!TextUtils.isEmpty(query)) {
				searchApps();
			} else {
				Toast.makeText(getActivity(), R.string.search_query_null,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Backspace按钮点击事件
	 */
	private OnClickListener backspaceClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
            String text = (String) queryText.getText();
            // Drops one character from the end, e.g. "CAM" becomes "CA"; an empty field is left
            // unchanged.
            if (text.length() >= 1) {
            	text = text.substring(0, text.length() - 1);
                queryText.setText(text);
            }
		}
	};
	
	/**
	 * Clear按钮点击事件
	 */
	private OnClickListener clearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//清空queryText
			queryText.setText("");
		}
	};

	/**
	 * 字母按钮点击事件
	 */
	private OnItemClickListener letterClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Appends the key at that position, e.g. position 26 gives "1", because the 26 letters
			// come first in LETTERS.
			appendQuery(LETTERS[position]);
		}
	};

	/**
	 * 打开应用详情
	 */
	private void openAppDetail(AppInfo app) {
		// A null app launches nothing; otherwise the AppInfo goes to the detail screen as a
		// Parcelable extra.
		if (app != null) {
			ActivityLauncher.startActivityWithParcelable(getActivity(), AppDetailActivity.class, "com.moon.appstore.intent.param01", app);
		}
	}

	/**
	 * 添加查询关键字
	 */
	private void appendQuery(String key) {
		String text = (String) queryText.getText();
		// Caps the field at 15 characters: a 14-character text grows to 15, and any further key is
		// ignored.
		if (text.length() < 15) {
			text += key;
			queryText.setText(text);
		}
	}
	
	/**
	 * 搜索APP
	 */
	private void searchApps() {
		// Cleared first so no app from the previous search stays in the results.
		matchedApps.clear();
		for (AppInfo app : allApps) {
            // The match is a case-sensitive prefix test on the name, e.g. query "CA" matches
            // "CAMERA" but not "Camera" or "MY CAM".
            if (app.getName().startsWith(query)) {
	            matchedApps.add(app);
            }
		}
		
		// With zero matches the no-result layout is shown; otherwise the list is shown and a new
		// adapter is bound on each search.
		if (matchedApps.size() == 0) {
			showView(noResultLayout);
		} else {
			showView(resultList);
			SearchResultAdapter searchResultAdapter = new SearchResultAdapter(getActivity(), matchedApps);
			resultList.setAdapter(searchResultAdapter);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Done before onCreateView, so the full app list is ready before any search can run.
		allApps = DatabaseManager.getInstance().getAllApps();
		matchedApps = new ArrayList<AppInfo>();
	}

	/**
	 * 字母Grid Adapter
	 */
	class LetterAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private String[] letters;
		private Context context;
		
		public LetterAdapter(Context context, String[] letters) {
			// Keeps the passed array reference, which drives getCount, getItem and the labels.
			this.context = context;
			this.letters = letters;
			this.inflater = LayoutInflater.from(this.context);
		}
		
		@Override
		public int getCount() {
			return letters.length;
		}

		@Override
		public Object getItem(int position) {
			return letters[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LetterViewHolder holder;
			// Inflates a key view only when no recycled view is offered; a recycled view already
			// carries its holder in its tag.
			if(convertView==null){
				holder = new LetterViewHolder();
				convertView = inflater.inflate(R.layout.search_letter_btn_view, null);
				holder.letterButton = convertView.findViewById(R.id.letter_btn);
				convertView.setTag(holder);
			}else{
				holder=(LetterViewHolder)convertView.getTag();
			}

			holder.letterButton.setText(letters[position]);
			// The tag holds the label, so tagClickListener can append it without knowing the
			// position.
			holder.letterButton.setTag(letters[position]);
			
			// Set on every bind, so a recycled view always has the listener; the button's own
			// click appends the key through the fragment.
			holder.letterButton.setOnClickListener(tagClickListener);

			convertView.setBackgroundResource(R.drawable.letter_button_high_light);
			
			return convertView;
		}

		class LetterViewHolder{
			Button letterButton;
		}
		
		private OnClickListener tagClickListener = new OnClickListener() {

			@Override
			public void onClick(View view) {
				// Calls the outer fragment's appendQuery with the label stored in the button's tag
				// by getView.
				SearchFragment.this.appendQuery((String) view.getTag());
			}
		};
	}
	
	/**
	 * 查询结果Adapter
	 */
	private class SearchResultAdapter extends BaseAdapter {
		 
	    private LayoutInflater inflater;
	 
	    private List<AppInfo> results;
	 
	    public SearchResultAdapter(Context context, List<AppInfo> results) {
	        // results drives getCount and getItem for the list.
	        this.results = results;
	        inflater = LayoutInflater.from(context);
	    }
	 
	    @Override
	    public int getCount() {
	        return results.size();
	    }
	 
	    @Override
	    public Object getItem(int position) {
	        return results.get(position);
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ResultViewHolder holder;
	         
	        if(convertView==null){
	            holder = new ResultViewHolder();
	            convertView = inflater.inflate(R.layout.search_result_listitem_view, null);
	            holder.indexText = convertView.findViewById(R.id.result_index);
	            holder.nameText = convertView.findViewById(R.id.result_name);
	            convertView.setTag(holder);
	        }else{
	            holder=(ResultViewHolder)convertView.getTag();
	        }
	 
	        // Reads the fragment's matchedApps rather than results; searchApps passes matchedApps
	        // in as results, so both are the same list.
	        AppInfo app = matchedApps.get(position);
	        
	        // The shown index is one-based: position 0 displays "1".
	        holder.indexText.setText(String.valueOf(position + 1));
	        
	        if (app != null) {

	            // The name is set only when present; otherwise the name view keeps whatever text
	            // it already had.
	            if (app.getName() != null) {
	            	holder.nameText.setText(app.getName());
	            }
	        }
	        return convertView;
	    }
	 
	    class ResultViewHolder{
	        TextView indexText;
	        TextView nameText;
	    }
	}
}
