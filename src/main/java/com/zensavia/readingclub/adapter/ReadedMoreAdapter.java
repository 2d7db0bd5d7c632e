/*
 * Lists books with cover, title, repeat-read count, a summary built from four counters, author and
 * press. The position-based setValue hook is overridden to call the holder's two-argument
 * setValue, so the one-argument version stays empty. Five views per row share the adapter as click
 * listener and carry the row's map as their tag. A tap on any of them opens the book's detail
 * screen once the hosting activity is confirmed as the current page.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class ReadedMoreAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_readed_more_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View convertView) {
        return new ViewHolder(convertView);
    }

    @Override
    protected void setValue(AbsViewHolder holder, int position) {
        // Sends both the item and its position to the holder through the two-argument overload.
        ViewHolder v = (ViewHolder) holder;
        v.setValue(getItem(position), position);
    }

    @Override
    public void onClick(View view) {
        // The context is cast to BaseActivity, so this adapter must live inside one. Taps are
        // ignored unless ExitUtil reports that activity as the current page.
        if (ExitUtil.getInstance().isCurrentPage((BaseActivity) view.getContext())) {
            switch (view.getId()) {
                case R.id.tvName:
                case R.id.ivCover:
                case R.id.tvAuthor:
                case R.id.tvSummary:
                case R.id.tvPress:
                    // The tag is set on every bind; BookUtils.getBookId takes the book id from the
                    // map for the detail screen.
                    if (view.getTag() != null) {
                        Map<String, Object> map = (Map<String, Object>) view.getTag();
                        BookInfoActivity.launch(view.getContext(), BookUtils.getBookId(map));
                    }
                    break;
            }
        }
    }

    private class ViewHolder extends AbsViewHolder {
        ImageView ivCover;
        TextView tvName;
        TextView tvAuthor;
        TextView tvPress;
        TextView tvRepeatRead;
        TextView tvSummary;

        public ViewHolder(View convertView) {
            ivCover = (ImageView) convertView.findViewById(R.id.ivCover);
            tvName = (TextView) convertView.findViewById(R.id.tvName);
            tvAuthor = (TextView) convertView.findViewById(R.id.tvAuthor);
            tvPress = (TextView) convertView.findViewById(R.id.tvPress);
            tvRepeatRead = (TextView) convertView.findViewById(R.id.tvRepeatRead);
            tvSummary = (TextView) convertView.findViewById(R.id.tvSummary);

            ivCover.setOnClickListener(ReadedMoreAdapter.this);
            tvName.setOnClickListener(ReadedMoreAdapter.this);
            tvSummary.setOnClickListener(ReadedMoreAdapter.this);
            tvAuthor.setOnClickListener(ReadedMoreAdapter.this);
            tvPress.setOnClickListener(ReadedMoreAdapter.this);
        }

        /**
         * Left empty because binding goes through the two-argument overload called from
         * setValue(AbsViewHolder, int).
         */
        @Override
        public void setValue(Map<String, Object> map) {
        }

        public void setValue(Map<String, Object> map, int position) {
            // Every clickable view gets the same map, so a tap on any of them resolves the same
            // book.
            ivCover.setTag(map);
            tvName.setTag(map);
            tvSummary.setTag(map);
            tvAuthor.setTag(map);
            tvPress.setTag(map);
            //封面
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"),160,240), ivCover, HImageLoader.createOptions(0, 0));
            //书名
            tvName.setText(JsonUtil.getItemString(map, "name"));
            //次数
            tvRepeatRead.setText(JsonUtil.getItemInt(map, "repeatCount") + "次");
            //介绍
            String bookSummary = BookUtils.getBookSummary(JsonUtil.getItemInt(map, "hasThisBookUserCount"), JsonUtil.getItemInt(map, "scoreCount"), JsonUtil.getItemInt(map, "commentCount"), JsonUtil.getItemInt(map, "favoriteCount"));
            // BookUtils.getBookSummary builds this text from the hasThisBookUserCount, scoreCount,
            // commentCount and favoriteCount fields; an empty result hides the view.
            tvSummary.setText(bookSummary);
            tvSummary.setVisibility(TextUtils.isEmpty(bookSummary) ? View.GONE : View.VISIBLE);

            //作者
            String author = JsonUtil.getItemString(map, "author");
            tvAuthor.setText(author);
            // Author and press are hidden when empty, so missing fields leave no blank line. The
            // repeat count above is always shown, with 0 reading "0次".
            tvAuthor.setVisibility(TextUtils.isEmpty(author) ? View.GONE : View.VISIBLE);
            //出版社
            String press = JsonUtil.getItemString(map, "press");
            tvPress.setText(press);
            tvPress.setVisibility(TextUtils.isEmpty(press) ? View.GONE : View.VISIBLE);
        }
    }
}
