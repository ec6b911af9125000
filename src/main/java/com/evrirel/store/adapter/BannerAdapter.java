/*
 * Lists tab entries, each with an icon and a title, and shows a check image on the entry at the
 * index given at construction. Rows are recycled through a view holder kept in the view's tag. The
 * selected index is private and has no setter, so a different selection needs a new adapter.
 */
package com.evrirel.store.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrirel.store.R;
import com.evrirel.store.util.FragmentTabs.TabItem;

import java.util.List;

public class BannerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<TabItem> items;
    /**
     * Position of the tab that shows the check; a value outside 0..count-1 hides every check.
     */
    private int selectedIndex;

    public BannerAdapter(Context context, List<TabItem> items, int selectedIndex) {
        super();
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class BannerViewHolder {
        ImageView icon;
        TextView title;
        ImageView check;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        BannerViewHolder holder;

        if (convertView == null) {
            holder = new BannerViewHolder();
            view = this.inflater.inflate(R.layout.item_tab, null);
            holder.icon = view.findViewById(R.id.icon);
            holder.title = view.findViewById(R.id.tab_title);
            holder.check = view.findViewById(R.id.tab_check);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (BannerViewHolder) convertView.getTag();
        }

        TabItem item = items.get(position);
        // The icon is set as a background resource rather than an image source, so it fills the
        // view's bounds.
        holder.icon.setBackgroundResource(item.getIconRes());
        holder.title.setText(item.getTitleRes());
        // Set on every bind, for new and recycled rows alike.
        view.setBackgroundResource(R.drawable.tab_item_bg);

        // Both branches are needed because a recycled row may still carry the check from the
        // position it showed before. For example, with selectedIndex 2, a view reused from
        // position 2 for position 5 must have its check set to GONE.
        if (position == this.selectedIndex) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.check.setVisibility(View.GONE);
        }
        return view;
    }

}
