/*
 * Supplies grid cells for a list of AppInfo entries. Each cell shows the entry's name and loads
 * its icon from a URL through ImageLoader. getView reuses recycled rows through a view holder kept
 * as the view's tag, so findViewById runs only when a new row is inflated. The list is kept by
 * reference, so later changes to it appear after notifyDataSetChanged.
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
import com.evrirel.store.model.AppInfo;
import com.evrirel.store.util.ImageLoader;

import java.util.List;

public class AppInfoAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<AppInfo> infos;
    private Context context;

    public AppInfoAdapter(Context context, List<AppInfo> infos) {
        super();
        this.infos = infos;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return this.infos.size();
    }

    @Override
    public Object getItem(int position) {
        return this.infos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is also the id, so ids do not stay stable when the list changes.
        return position;
    }

    class AppInfoViewHolder {
        ImageView icon;
        TextView title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        AppInfoViewHolder holder;

        if (convertView == null) {
            holder = new AppInfoViewHolder();

            view = this.inflater.inflate(R.layout.item_app_grid, null);
            holder.icon = view.findViewById(R.id.grid_app_icon);
            holder.title = view.findViewById(R.id.grid_app_name);
            // The holder travels with the view, so a recycled convertView can skip the lookups in
            // the else branch.
            view.setTag(holder);

        } else {
            view = convertView;
            holder = (AppInfoViewHolder) convertView.getTag();
        }

        AppInfo info = infos.get(position);

        holder.title.setText(info.getName());
        // Any exception from the icon load is printed and swallowed, so a bad URL still leaves the
        // title shown and the row returned.
        try {
            String iconUrl = info.getIconurl();
            // Skips the load when the inflated layout has no view with the icon id.
            if (holder.icon != null) {
                ImageLoader.loadUrl(context, holder.icon, iconUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }
}
