/*
 * Binds book-list maps into a simpler row: four cover images, a title, a line with the book count
 * and, when positive, the favorite count, plus an optional divider. setValue stores the map under
 * the tag_id key on the row, and onClick reads it back to open the detail page by pk and type.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.Map;

public class BookListAdapter1 extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    public BookListAdapter1() {
        // Same square size as BookListAdapter: 30 dp converted to pixels, with height equal to
        // width.
        width = SystemUtils.dipToPixel(MyApplication.getApplication(), 30);
        height = width;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_booklist_item1;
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
        View tvLine;

        public ViewHolder(View view) {
            this.view = view.findViewById(R.id.view_item);

            iv1 = (ImageView) view.findViewById(R.id.iv1);
            iv2 = (ImageView) view.findViewById(R.id.iv2);
            iv3 = (ImageView) view.findViewById(R.id.iv3);
            iv4 = (ImageView) view.findViewById(R.id.iv4);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvAttention = (TextView) view.findViewById(R.id.tvAttention);
            tvLine = view.findViewById(R.id.tvLine);

            this.view.setOnClickListener(BookListAdapter1.this);
        }

        @Override
        public void setValue(Map<String, Object> map) {
            // The tag is set before the null check, so a row rebound with null loses its old map
            // and its click does nothing.
            view.setTag(R.id.tag_id, map);
            if (map!=null){
                String picstr = JsonUtil.getItemString(map, "frontCover");
                BookUtils.bindBooklistImage(picstr, iv1, iv2, iv3, iv4, 51);

                tvTitle.setText(JsonUtil.getItemString(map, "name"));

                // The count line is the book count plus a unit suffix, with the favorite count
                // appended only when it is above zero. For example, bookCount 12 and favoriteCount
                // 3 give "12本 · 3人收藏", while favoriteCount 0 gives "12本".
                String intr1 = JsonUtil.getItemInt(map, "bookCount")+"本";
                int favoriteCount = JsonUtil.getItemInt(map, "favoriteCount");
                if (favoriteCount > 0) {
                    intr1 += " · " + favoriteCount + "人收藏";
                }
                tvAttention.setText(intr1);

                // The divider follows a showLine flag carried in the item map: 1 shows it, and any
                // other value, including a missing one read as something other than 1, hides it.
                tvLine.setVisibility(JsonUtil.getItemInt(map, "showLine") == 1 ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The row's context must be a BaseActivity, and the click is handled only when ExitUtil
        // reports that activity as the current page.
        if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
            switch (v.getId()) {
                case R.id.view_item:// 列表
                    if (v.getTag(R.id.tag_id) != null) {
                        Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
                        BookListInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), JsonUtil.getItemInt(map, "type"));
                    }
                    break;
            }
        }
    }
}
