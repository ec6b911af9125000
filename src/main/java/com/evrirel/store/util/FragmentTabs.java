/*
 * Builds the store's tab list, where each entry pairs an icon and a title resource with the
 * fragment shown under that tab.
 */
package com.evrirel.store.util;

import androidx.fragment.app.Fragment;

import com.evrirel.store.R;
import com.evrirel.store.ui.AppListFragment;
import com.evrirel.store.ui.CategoryFragment;
import com.evrirel.store.ui.HomeFragment;
import com.evrirel.store.ui.SearchFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The store's tabs, in the order MainActivity shows them.
 */
public class FragmentTabs {

    /**
     * Every call builds new fragment instances. The caller should keep one list and reuse its
     * fragments, because calling again yields a second, separate set.
     */
    public static List<TabItem> getTabs() {
        List<TabItem> tabs = new ArrayList<TabItem>();
        // List position is tab order, by the resources passed: 0 home, 1 category, 2 manage, 3
        // search.
        tabs.add(new TabItem(R.drawable.ic_tab_home, R.string.tab_home, new HomeFragment()));
        tabs.add(new TabItem(R.drawable.ic_tab_category, R.string.tab_category, new CategoryFragment()));
        tabs.add(new TabItem(R.drawable.ic_tab_manage, R.string.tab_manage, new AppListFragment()));
        tabs.add(new TabItem(R.drawable.ic_tab_search, R.string.tab_search, new SearchFragment()));
        return tabs;
    }

    /**
     * Its fields are set once in the constructor and only read afterwards, since there are no
     * setters.
     */
    public static class TabItem {
        private int iconRes;
        private int titleRes;
        private Fragment fragment;

        public TabItem(int iconRes, int titleRes, Fragment fragment) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.fragment = fragment;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        public Fragment getFragment() {
            return fragment;
        }
    }
}
