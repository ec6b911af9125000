/*
 * Lets the user choose which installed apps appear on the desktop and shows a check on each chosen
 * row. A Boolean array mirrors the list by position and is seeded from the SysApp records in
 * DatabaseManager. Toggling a row flips its flag, writes or deletes the record, redraws the list
 * and posts an empty SysApp on EventBus so subscribers can react. The array is sized once at
 * construction, so the list must keep its length afterwards.
 */
package com.evrirel.store.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrirel.store.R;
import com.evrirel.store.model.SysApp;
import com.evrirel.store.util.DatabaseManager;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class DesktopAppSelectAdapter extends BaseListAdapter<SysApp> {

    public DesktopAppSelectAdapter(Context context, List<SysApp> items) {
        super(context, items);
        // One flag per position. The array is created before loadSelection runs, because
        // loadSelection fills it.
        selected = new Boolean[items.size()];
        loadSelection();
    }

    private Boolean[] selected;

    private void loadSelection() {
        // Matching uses the package name only: an item counts as chosen if any stored record has
        // the same package.
        List<SysApp> apps = DatabaseManager.getInstance().getAllSysApps();
        for (int i = 0; i < selected.length; i++) {
            selected[i] = false;
        }

        for (int i = 0; i < this.items.size(); i++) {
            String pkg = this.items.get(i).getPkgName();
            selected[i] = false;
            for (SysApp app : apps) {
                // equals is called on the item's package name, so an item with a null package name
                // throws here.
                if (pkg.equals(app.getPkgName())) {
                    selected[i] = true;
                    break;
                }
            }
        }
    }

    /**
     * Selecting marks the app with desktop value 1 and saves or updates it. Deselecting deletes
     * the stored record by package name.
     */
    private void applySelection(int position, boolean select) {
        SysApp app = this.items.get(position);
        if (select) {
            app.setDesktop(1);
            DatabaseManager.getInstance().saveOrUpdateSysApp(app);
        } else {
            DatabaseManager.getInstance().deleteSysAppByPkg(app.getPkgName());
        }
    }

    public void toggleSelection(int position) {
        // The limit is checked only when adding. The stored count plus 4 must stay below 16: with
        // 11 stored, 11+4=15 passes and a twelfth app is saved; with 12 stored, 16 is refused with
        // a toast. If getAllSysApps returns null, no limit applies.
        if (!selected[position]) {
            List<SysApp> allSysApps = DatabaseManager.getInstance().getAllSysApps();
            if (allSysApps != null) {
                int countDown = allSysApps.size() + 4;
                if (countDown >= 16) {
                    Toast.makeText(context, R.string.desktop_app_limit, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }

        if (selected[position]) {
            selected[position] = false;
        } else {
            selected[position] = true;
        }

        // Persists the new state before redrawing and posting, so listeners reacting to the event
        // see the stored data.
        applySelection(position, selected[position]);
        this.notifyDataSetChanged();
        // A fresh, empty SysApp is posted only as a change signal; its fields carry no data.
        EventBus.getDefault().post(new SysApp());
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public SysApp getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    class DesktopAppViewHolder {
        ImageView icon;
        TextView title;
        ImageView check;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        DesktopAppViewHolder holder;

        if (convertView == null) {
            holder = new DesktopAppViewHolder();

            view = this.inflater.inflate(R.layout.item_desktop_app, null);
            holder.icon = view.findViewById(R.id.desktop_app_icon);
            holder.check = view.findViewById(R.id.desktop_app_check);
            holder.title = view.findViewById(R.id.desktop_app_name);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (DesktopAppViewHolder) convertView.getTag();
        }

        SysApp info = this.items.get(position);
        holder.title.setText(info.getAppName());
        // View.setBackground is an API 16 method, which the NewApi suppression above covers.
        holder.icon.setBackground(info.getIcon());
        holder.check.setVisibility(this.selected[position] ? View.VISIBLE : View.GONE);
        return view;
    }

}
