/*
 * Fills a grid with installed apps, each cell showing the app's icon drawable and name from a
 * SysApp. Views are reused through a holder kept in the tag, so lookups happen only on inflation.
 * It shares the item_app_grid cell layout with AppInfoAdapter but sets the drawable directly
 * instead of loading a URL.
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
import com.evrirel.store.model.SysApp;

import java.util.List;

public class SysAppAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<SysApp> apps;

    public SysAppAdapter(Context context, List<SysApp> apps) {
        super();
        this.apps = apps;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.apps.size();
    }

    @Override
    public Object getItem(int position) {
        return this.apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id.
        return position;
    }

    class SysAppViewHolder {
        ImageView icon;
        TextView title;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        SysAppViewHolder holder;

        // A null convertView means no recycled row is available, so a new cell is inflated and its
        // holder attached.
        if (convertView == null) {
            holder = new SysAppViewHolder();

            view = this.inflater.inflate(R.layout.item_app_grid, null);
            holder.icon = view.findViewById(R.id.grid_app_icon);
            holder.title = view.findViewById(R.id.grid_app_name);


            view.setTag(holder);

        } else {
            view = convertView;
            holder = (SysAppViewHolder) convertView.getTag();
        }

        SysApp info = apps.get(position);
        // Set on every bind, so a recycled cell never keeps the previous app's icon or name.
        holder.icon.setImageDrawable(info.getIcon());
        holder.title.setText(info.getAppName());

        return view;
    }

}
