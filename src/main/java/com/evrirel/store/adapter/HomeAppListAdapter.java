/*
 * Binds installed apps to home-screen items through BaseQuickAdapter and loads each icon drawable
 * through ImageLoader. When a row gains focus, the registered OnItemFocusListener receives the
 * view and its layout position. On every focus change, the title's selected state follows the
 * focus.
 */
package com.evrirel.store.adapter;

import android.view.View;
import android.widget.ImageView;

import com.evrirel.store.R;
import com.evrirel.store.model.SysApp;
import com.evrirel.store.util.ImageLoader;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class HomeAppListAdapter extends BaseQuickAdapter<SysApp, BaseViewHolder> {

    public HomeAppListAdapter() {
        super(R.layout.item_home_app);
    }

    private OnItemFocusListener listener;

    public void setOnItemFocusListener(OnItemFocusListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder helper, SysApp item) {
        ImageView img = helper.getView(R.id.item_icon);
        ImageLoader.loadDrawable(helper.itemView.getContext(), img, item.getIcon());
        helper.setText(R.id.item_title, item.getAppName());
        // The listener is installed again on each bind and replaces the one left from the item the
        // holder showed before.
        helper.itemView.setOnFocusChangeListener((v, hasFocus) -> {
            // The field is read when the event fires, so a listener set after binding still
            // receives callbacks; null means no callback.
            OnItemFocusListener current = listener;
            if (current != null && hasFocus) {
                // getLayoutPosition is read when focus changes, so it gives the current position,
                // not the one at bind time.
                current.onItemFocus(v, helper.getLayoutPosition());
            }
            helper.getView(R.id.item_title).setSelected(hasFocus);
        });
    }

    public interface OnItemFocusListener {
        void onItemFocus(View v, int position);
    }
}
