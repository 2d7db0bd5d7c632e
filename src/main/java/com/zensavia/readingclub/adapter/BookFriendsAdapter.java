/*
 * Lists groups by name with up to four member avatars parsed from each item's iconMembersJson.
 * Tapping a view whose id is view_item opens the group's info screen. The item map for that screen
 * is stored under R.id.tag_id on the view_item child during setValue.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.bookfriend.BookFriendsInfoActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

public class BookFriendsAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_item:
                // The map is stored by setValue on the view_item child; without it no screen
                // opens.
                if (v.getTag(R.id.tag_id) != null) {
                    Map<String, Object> xmap = (Map<String, Object>) v.getTag(R.id.tag_id);
                    BookFriendsInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(xmap, "pk"));
                }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_book_friend_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    private class ViewHolder extends AbsViewHolder {
        View view;
        ImageView iv1, iv2, iv3, iv4;
        TextView nameTV;

        public ViewHolder(View view) {
            super();
            // The view_item child is kept so setValue can attach the item map to it on every bind.
            this.view = view.findViewById(R.id.view_item);
            iv1 = (ImageView) view.findViewById(R.id.iv1);
            iv2 = (ImageView) view.findViewById(R.id.iv2);
            iv3 = (ImageView) view.findViewById(R.id.iv3);
            iv4 = (ImageView) view.findViewById(R.id.iv4);
            nameTV = (TextView) view.findViewById(R.id.name);
            view.setOnClickListener(BookFriendsAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            view.setTag(R.id.tag_id, item);
            nameTV.setText(JsonUtil.getItemString(item, "name"));
            String listString = JsonUtil.getItemString(item, "iconMembersJson");
            // A null parse result is treated as zero members, which hides all four avatars.
            List<Map<String, Object>> picList = JsonUtil.jsonToList(listString);
            int size = 0;
            if (picList == null) {
                size = 0;
            } else {
                size = picList.size();
            }
            // Visibility follows the member count: 2 members show iv1 and iv2 and hide iv3 and
            // iv4; members past the fourth are never shown.
            iv1.setVisibility((size > 0 ? View.VISIBLE : View.GONE));
            iv2.setVisibility((size > 1 ? View.VISIBLE : View.GONE));
            iv3.setVisibility((size > 2 ? View.VISIBLE : View.GONE));
            iv4.setVisibility((size > 3 ? View.VISIBLE : View.GONE));
            if (size > 3) {
                bindData(picList.get(3), iv4);
            }
            if (size > 2) {
                bindData(picList.get(2), iv3);
            }
            if (size > 1) {
                bindData(picList.get(1), iv2);
            }
            if (size > 0) {
                bindData(picList.get(0), iv1);
            }
        }

        private void bindData(Map<String, Object> xmap, ImageView iv) {
            // Each avatar is drawn by the inherited setIcon with the member's userId and picture,
            // passing R.color.light_gray as its fourth argument.
            setIcon(JsonUtil.getItemInt(xmap, "userId"), JsonUtil.getItemString(xmap, "picture"), iv, R.color.light_gray, 0);
        }
    }
}
