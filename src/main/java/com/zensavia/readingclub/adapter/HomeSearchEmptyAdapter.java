/*
 * Shows one prompt row per item whose title is "搜索" followed by the title for the item's "type".
 * Tapping the row opens SearchBookFriendsActivity for that type with the search text read from the
 * static HomeSearchActivity.homeSearchActivity. setValue stores the item on the row under
 * R.id.adapter_item, and onClick reads it back from there.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabhome.HomeSearchActivity;
import com.zensavia.readingclub.activity.tabhome.SearchBookFriendsActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.List;
import java.util.Map;

public class HomeSearchEmptyAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    public void setData(List<Map<String, Object>> data, int searchState) {
        super.setData(data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_home_search_empty_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public void onClick(View v) {
        BaseActivity currentPage = (BaseActivity) v.getContext();
        // The click is ignored unless ExitUtil reports the hosting BaseActivity as the current
        // page.
        if (!ExitUtil.getInstance().isCurrentPage(currentPage)) {
            return;
        }
        switch (v.getId()) {
            // Only the row view has this listener, so the default branch handles every click.
            default: {
                if (v.getTag(R.id.adapter_item) != null) {
                    Map<String, Object> tempMap = (Map<String, Object>) v.getTag(R.id.adapter_item);
                    int type = JsonUtil.getItemInt(tempMap, "type");
                    // When the search activity reference is null, nothing is launched.
                    if (HomeSearchActivity.homeSearchActivity != null) {
                        SearchBookFriendsActivity.launch(v.getContext(), type, HomeSearchActivity.homeSearchActivity.getSearchText());
                    }
                }
            }
            break;
        }
    }

    private class ViewHolder extends AbsViewHolder {

        View view;
        TextView tvTitle;

        public ViewHolder(View v) {
            this.view = v;
            tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            this.view.setOnClickListener(HomeSearchEmptyAdapter.this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setValue(Map<String, Object> item) {
            // The item is tagged under a keyed tag so onClick can find it; a recycled row gets the
            // new item on each bind.
            view.setTag(R.id.adapter_item, item);

            int type = JsonUtil.getItemInt(item, "type");
            tvTitle.setText("搜索" + SystemUtils.getTypeTitle(type));
        }
    }

}
