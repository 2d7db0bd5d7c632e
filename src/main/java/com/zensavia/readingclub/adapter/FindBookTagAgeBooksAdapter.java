/*
 * Binds books under a tag or age range, one map per row, and opens a book's details when its block
 * is tapped. setValue puts the item in the block's tag, and onClick reads the book id back from
 * it. The adapter is therefore the only listener. Author, press and a summary of counts all go
 * through BookUtils.setTextView.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

/**
 * 标签、年龄段下的图书：每行一本书，点击打开图书详情
 */
public class FindBookTagAgeBooksAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_find_book_tag_age_books_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onClick(View v) {
        // A block never bound to a non-null item has no tag and ignores taps.
        if (v.getTag() != null) {
            BookInfoActivity.launch(v.getContext(), BookUtils.getBookId((Map<String, Object>) v.getTag()));
        }
    }

    private class ViewHolder extends AbsViewHolder {
        View llBook;
        ImageView ivCover;
        TextView tvName, tvAuthor, tvPress, tvSummary;

        public ViewHolder(View view) {
            llBook = view.findViewById(R.id.llBook);
            ivCover = (ImageView) view.findViewById(R.id.ivCover);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
            tvPress = (TextView) view.findViewById(R.id.tvPress);
            tvSummary = (TextView) view.findViewById(R.id.tvSummary);
            llBook.setOnClickListener(FindBookTagAgeBooksAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            // A null item leaves the row's views as they were.
            if (item == null) {
                return;
            }
            llBook.setTag(item);
            // The cover is requested at 160 by 240 through getBookImgUrl2.
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"), 160, 240),
                    ivCover, HImageLoader.createOptions(0, 0));
            tvName.setText(JsonUtil.getItemString(item, "name"));
            BookUtils.setTextView(tvAuthor, JsonUtil.getItemString(item, "author"));
            BookUtils.setTextView(tvPress, JsonUtil.getItemString(item, "press"));
            // The summary is built from the owner, score and comment counts, with 0 as the last
            // argument.
            BookUtils.setTextView(tvSummary, BookUtils.getBookSummary(JsonUtil.getItemInt(item, "hasThisBookUserCount"),
                    JsonUtil.getItemInt(item, "scoreCount"), JsonUtil.getItemInt(item, "commentCount"), 0));
        }
    }
}
