/*
 * Shows users found by search in the feed item layout, hiding that layout's time, day and count
 * fields. Each row shows the avatar, name, book count and child entries built from
 * "childArrayJson". Tapping a row opens OtherPersonActivity for the item's "userId", unless
 * ExitUtil reports the hosting page is not current.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SpaceUtils;

import java.util.List;
import java.util.Map;

/**
 * 搜索页面的用户适配器
 */
public class HomeSearchUserAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    public void setData(List<Map<String, Object>> data, int searchState) {
        super.setData(data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_read_togetherfeed_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View v) {
        return new ViewHolder(v);
    }

    private class ViewHolder extends AbsViewHolder {
        View view;
        ImageView ivHead;
        TextView tvName;
        TextView tvBookCount;
        TextView tvTime;
        TextView tvDay;
        TextView tvnum;
        /**
         * 子节点区域
         */
        LinearLayout llchild;

        public ViewHolder(View v) {
            this.view = v;
            ivHead = (ImageView) v.findViewById(R.id.ivHead);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvBookCount = (TextView) v.findViewById(R.id.tvBookCount);
            tvTime = (TextView) v.findViewById(R.id.tvTime);

            tvDay = (TextView) v.findViewById(R.id.tvDay);
            tvnum = (TextView) v.findViewById(R.id.tvnum);
            llchild = (LinearLayout) v.findViewById(R.id.llchild);

            this.view.setOnClickListener(HomeSearchUserAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            // The item is tagged on the row so onClick can read the user id after the view is
            // recycled.
            view.setTag(R.id.adapter_item, item);

            int userId = JsonUtil.getItemInt(item, "userId");
            // setIcon is inherited from BaseListAdapter and gets the user id, picture string and
            // target view.
            setIcon(userId, JsonUtil.getItemString(item, "userPicture"), ivHead, 0, 0);
            tvName.setText(JsonUtil.getItemString(item, "userName"));

            int bookCount = JsonUtil.getItemInt(item, "bookCount");
            // A zero book count clears the text and hides the view. Otherwise the text reads "藏书"
            // followed by the count, for example "藏书15".
            tvBookCount.setText(bookCount == 0 ? "" : "藏书" + bookCount);
            tvBookCount.setVisibility(bookCount == 0 ? View.GONE : View.VISIBLE);
            // These three fields belong to the shared layout and are always hidden for search
            // results.
            tvTime.setVisibility(View.GONE);
            tvnum.setVisibility(View.GONE);
            tvDay.setVisibility(View.GONE);

            // The raw "childArrayJson" string and the value 2 are passed to
            // SpaceUtils.createChildData to fill llchild.
            SpaceUtils.createChildData(llchild, JsonUtil.getItemString(item, "childArrayJson"), 2);

        }
    }

    @Override
    public void onClick(View v) {
        BaseActivity currentPage = (BaseActivity) v.getContext();
        if (!ExitUtil.getInstance()
                .isCurrentPage(currentPage)) {
            return;
        }

        switch (v.getId()) {
            // Only the row view has this listener, so every click lands in the default branch.
            default: {
                if (v.getTag(R.id.adapter_item) != null) {
                    Map<String, Object> tempMap = (Map<String, Object>) v.getTag(R.id.adapter_item);
                    int userId = JsonUtil.getItemInt(tempMap, "userId");
                    // A missing "userId" still launches, with whatever value getItemInt returns
                    // for it.
                    OtherPersonActivity.launch(v.getContext(), userId);
                }
            }
            break;
        }
    }
}
