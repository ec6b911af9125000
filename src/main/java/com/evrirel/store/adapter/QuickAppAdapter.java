/*
 * Shows quick-launch slots. An item with a non-empty activity name displays its icon; an item
 * without one displays the add image instead, so empty SysApp entries act as placeholders.
 */
package com.evrirel.store.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.evrirel.store.R;
import com.evrirel.store.model.SysApp;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

public class QuickAppAdapter extends BaseQuickAdapter<SysApp, BaseViewHolder> {

    public QuickAppAdapter() {
        super(R.layout.item_quick_app);
    }

    @Override
    protected void convert(BaseViewHolder helper, SysApp item) {
        ImageView imgIcon = helper.getView(R.id.item_icon);
        ImageView imgAdd = helper.getView(R.id.item_add);
        // INVISIBLE, unlike GONE, keeps both images taking space, so a slot keeps its size when it
        // switches between the icon and the add image.
        if (!TextUtils.isEmpty(item.getActivityInfoName())) {
            imgIcon.setImageDrawable(item.getIcon());
            imgIcon.setVisibility(View.VISIBLE);
            imgAdd.setVisibility(View.INVISIBLE);
        } else {
            imgIcon.setVisibility(View.INVISIBLE);
            imgAdd.setVisibility(View.VISIBLE);
        }
    }
}
