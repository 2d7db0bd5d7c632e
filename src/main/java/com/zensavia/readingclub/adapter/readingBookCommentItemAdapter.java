/*
 * A list adapter that renders one book per row, showing its cover, name, a repeat-read badge, a
 * summary line built from four counts, and its author and press. Tapping the book info area opens
 * the book's detail page. That works because setValue stores the row map as the area's tag, and
 * onClick turns it into a book id through BookUtils.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class readingBookCommentItemAdapter extends BaseListAdapter<Map<String, Object>> implements
                                                                                        View.OnClickListener {
    public readingBookCommentItemAdapter(int userId, Map<String, Object> aReadRecordMap) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_reading_bookcomment_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llBookInfo: {
                // The tag is the row map written in setValue, and BookUtils derives the book id
                // from it.
                Map<String, Object> bookMap = (Map<String, Object>) v.getTag();
                BookInfoActivity.launch(v.getContext(), BookUtils.getBookId(bookMap));
            }
            break;
            default:
                break;

        }
    }


    private class ViewHolder extends AbsViewHolder {
        ImageView ivCover;
        TextView tvName;
        TextView tvSummary;
        TextView tvAuthor;
        TextView tvPress;
        LinearLayout llBookInfo;
        TextView tvRepeatRead;

        public ViewHolder(View v) {
            ivCover = (ImageView) v.findViewById(R.id.ivCover);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvSummary = (TextView) v.findViewById(R.id.tvSummary);
            tvAuthor = (TextView) v.findViewById(R.id.tvAuthor);
            tvPress = (TextView) v.findViewById(R.id.tvPress);
            llBookInfo = (LinearLayout) v.findViewById(R.id.llBookInfo);
            tvRepeatRead = (TextView) v.findViewById(R.id.tvRepeatRead);

            // Only the book info area is clickable, and it shares the adapter's onClick.
            llBookInfo.setOnClickListener(readingBookCommentItemAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            llBookInfo.setTag(item);
            // The cover URL is requested at 100 by 150.
            HImageLoader.displayImage(
                    HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"), 100, 150),
                    ivCover, HImageLoader.createOptions(0, 0));
            tvName.setText(JsonUtil.getItemString(item, "name"));
            int repeatCount = JsonUtil.getItemInt(item, "repeatCount");
            // The badge shows only when the book was read more than once. For example, repeatCount
            // 3 shows "3次", while 0 or 1 hides it.
            tvRepeatRead.setText(String.format("%d次", repeatCount));
            tvRepeatRead.setVisibility(repeatCount > 1 ? View.VISIBLE: View.GONE);
            int hasThisBookUserCount = JsonUtil.getItemInt(item, "hasThisBookUserCount");
            int scoreCount = JsonUtil.getItemInt(item, "scoreCount");
            int favoriteCount = JsonUtil.getItemInt(item, "favoriteCount");
            int commentCount = JsonUtil.getItemInt(item, "commentCount");
            // The argument order is owners, scores, comments, then favorites. Note that comments
            // come before favorites, unlike the order in which they are read above.
            String Summary = BookUtils.getBookSummary(hasThisBookUserCount, scoreCount, commentCount,
                    favoriteCount);
            // The summary, author and press all go through the same BookUtils helper rather than a
            // plain setText.
            BookUtils.setTextView(tvSummary, Summary);
            BookUtils.setTextView(tvAuthor, JsonUtil.getItemString(item, "author"));
            BookUtils.setTextView(tvPress, JsonUtil.getItemString(item, "press"));
        }
    }
}
