/*
 * Binds each book map to a list row that shows its cover, name, a summary line built from four
 * counts, its author and its press.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class BookSummaryItemAdapter extends BaseListAdapter<Map<String, Object>> {


    @Override
    protected int getLayoutId() {
        return R.layout.adapter_book_summary_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHoler(view);
    }

    /**
     * Looks up the row's five views once when the holder is created; setValue then fills them for
     * each map.
     */
    private class ViewHoler extends AbsViewHolder {
        ImageView iv;
        TextView tvName, tvSummary, tvAuthor, tvPress;
        public ViewHoler(View view) {
            super();
            iv = (ImageView) view.findViewById(R.id.iv);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvSummary = (TextView) view.findViewById(R.id.tvSummary);
            tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
            tvPress = (TextView) view.findViewById(R.id.tvPress);
        }
        @Override
        public void setValue(final Map<String, Object> map) {
            // A null map leaves all five views untouched.
            if (map != null) {
                // The cover is requested at a fixed size of 160 by 224, unlike the bookshelf grid,
                // which derives the height.
                HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"),160,224), iv, HImageLoader.createOptions(0, 0));
                tvName.setText(JsonUtil.getItemString(map, "name"));

                int hasThisBookUserCount = JsonUtil.getItemInt(map, "hasThisBookUserCount");
                int scoreCount = JsonUtil.getItemInt(map, "scoreCount");
                int favoriteCount = JsonUtil.getItemInt(map, "favoriteCount");
                int commentCount = JsonUtil.getItemInt(map, "commentCount");
                // The arguments go in the order owners, scores, comments, then favorites, which
                // differs from the order the counts are read above.
                String strSummary = BookUtils.getBookSummary(
                        hasThisBookUserCount, scoreCount, commentCount,
                        favoriteCount);
                // Summary, author and press go through BookUtils.setTextView, while the name uses
                // setText directly.
                BookUtils.setTextView(tvSummary, strSummary);
                BookUtils.setTextView(tvAuthor, JsonUtil.getItemString(map, "author"));
                BookUtils.setTextView(tvPress, JsonUtil.getItemString(map, "press"));
            }
        }
    }

}
