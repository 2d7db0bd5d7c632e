/*
 * Binds book-list maps into rows like BookListAdapter1, with the addition of a user name that can
 * be clicked on its own. Both the row and the name view carry the item map under tag_id. onClick
 * tells them apart by view id: the row opens the list detail page by pk and type, and the name
 * opens a profile page by userId. The divider is hidden on the last item by looking the map up in
 * the adapter's data list.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.Map;

public class BookListAdapter2 extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    public BookListAdapter2() {
        width = SystemUtils.dipToPixel(MyApplication.getApplication(), 30);
        height = width;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_booklist_item2;
    }

    @Override
    protected AbsViewHolder setViewHolder(View convertView) {
        return new ViewHolder(convertView);
    }

    protected class ViewHolder extends AbsViewHolder {
        View view;

        ImageView iv1, iv2, iv3, iv4;
        TextView tvTitle;
        TextView tvAttention;
        TextView tvUserName;
        View tvLine;

        public ViewHolder(View view) {
            this.view = view.findViewById(R.id.view_item);

            iv1 = (ImageView) view.findViewById(R.id.iv1);
            iv2 = (ImageView) view.findViewById(R.id.iv2);
            iv3 = (ImageView) view.findViewById(R.id.iv3);
            iv4 = (ImageView) view.findViewById(R.id.iv4);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvAttention = (TextView) view.findViewById(R.id.tvAttention);
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            tvLine = view.findViewById(R.id.tvLine);

            this.view.setOnClickListener(BookListAdapter2.this);
            // The same adapter listener handles both views. The name view has its own id, so its
            // clicks reach the tvUserName case instead of opening the list.
            tvUserName.setOnClickListener(BookListAdapter2.this);
        }

        @Override
        public void setValue(Map<String, Object> map) {
            view.setTag(R.id.tag_id, map);
            // Both views get the map before the null check, so a null rebind clears both tags.
            tvUserName.setTag(R.id.tag_id, map);

            if (map != null){
                String picstr = JsonUtil.getItemString(map, "frontCover");
                BookUtils.bindBooklistImage(picstr, iv1, iv2, iv3, iv4, 51);

                tvUserName.setText(JsonUtil.getItemString(map, "userName"));
                tvTitle.setText(JsonUtil.getItemString(map, "name"));

                String intr1 = JsonUtil.getItemInt(map, "bookCount")+"本";
                int favoriteCount = JsonUtil.getItemInt(map, "favoriteCount");
                if (favoriteCount > 0) {
                    intr1 += " · " + favoriteCount + "人收藏";
                }
                tvAttention.setText(intr1);

                // The position comes from indexOf, which matches by equals and returns the first
                // equal map. The divider shows unless that index is the last one: with 5 items,
                // index 4 gives 5 < 5, so the divider is hidden, while index 3 shows it.
                tvLine.setVisibility(mDataList.indexOf(map) + 1 < mDataList.size() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
            switch (v.getId()) {
                case R.id.view_item:// 列表
                    if (v.getTag(R.id.tag_id) != null) {
                        Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
                        BookListInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), JsonUtil.getItemInt(map, "type"));
                    }
                    break;
                // The user id is read from the same item map the row holds, so the profile opened
                // is the one whose id that item carries.
                case R.id.tvUserName:// 用户
                    Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
                    OtherPersonActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "userId"));
                    break;
            }
        }
    }
}
