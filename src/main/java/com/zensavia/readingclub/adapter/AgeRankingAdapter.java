/*
 * Shows a ranked list of books, each with a cover, name, count, author, press and summary line,
 * and opens the book's detail screen when the cover or row is tapped. The adapter's setValue
 * passes each item to the holder. The holder stores the book pk as a tag on both clickable views,
 * and the click handler reads it back.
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

/**
 * 年龄 排行榜
 */

public class AgeRankingAdapter extends BaseListAdapter<Map<String, Object>> {

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_age_ranking_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new HViewHolde(view);
    }

    /**
     * Forwards the item and its position; the holder does not use the position.
     */
    @Override
    protected void setValue(AbsViewHolder viewHolder, int i) {
        Map<String,Object> map=getItem(i);
        ((HViewHolde)viewHolder).setValue(map,i);

    }


    protected class HViewHolde extends AbsViewHolder implements View.OnClickListener {

        LinearLayout llBook;
        ImageView ivCover;
        TextView tvBookName, tvCount, tvAuthor, tvPress, tvSummary;

        Map<String,Object> item;

        public HViewHolde(View view) {
            llBook = (LinearLayout) view.findViewById(R.id.llBook);
            ivCover = (ImageView) view.findViewById(R.id.ivCover);
            tvBookName = (TextView) view.findViewById(R.id.tvBookName);
            tvCount = (TextView) view.findViewById(R.id.tvCount);
            tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
            tvPress = (TextView) view.findViewById(R.id.tvPress);
            tvSummary = (TextView) view.findViewById(R.id.tvSummary);

            ivCover.setOnClickListener(this);
            llBook.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ivCover:
                case R.id.llBook:
                    // Both targets read the pk from llBook's tag, which setValue sets together
                    // with the cover's. A row never bound with data has no tag and ignores the
                    // tap.
                    if(llBook.getTag()!=null){
                        // The tag holds an Integer, so it is turned into text and parsed back into
                        // an int for the launch.
                        BookInfoActivity.launch(view.getContext(), Integer.parseInt(llBook.getTag().toString()));
                    }

                    break;
            }
        }

        public void setValue(Map<String,Object> map, int position) {
            // A null item leaves the row's views and tags as they were from earlier binding.
            if(map!=null){
                int count=JsonUtil.getItemInt(map,"count");
                int bookId=JsonUtil.getItemInt(map,"pk");
                llBook.setTag(bookId);
                ivCover.setTag(bookId);
                HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 160, 240), ivCover, HImageLoader.createOptions(0, 0));
                tvBookName.setText(JsonUtil.getItemString(map,"name"));
                // Counts above 9999 show the capped label: 10000 shows it, while 9999 shows
                // "9999".
                tvCount.setText(count>9999?"1万+":count+"");

                BookUtils.setTextView(tvAuthor,JsonUtil.getItemString(map,"author"));
                BookUtils.setTextView(tvPress,JsonUtil.getItemString(map,"press"));

                // Summary built from the owner, score and comment counts, with 0 passed as the
                // fourth argument.
                String summary = BookUtils.getBookSummary(JsonUtil.getItemInt(map, "hasThisBookUserCount"),
                        JsonUtil.getItemInt(map,"scoreCount"), JsonUtil.getItemInt(map,"commentCount"), 0);
                BookUtils.setTextView(tvSummary, summary);
            }

        }
    }

}
