/*
 * Renders one suggestion row per user: the user's avatar, a headline with the book count filled in
 * and highlighted, and either a grid of that user's books or a notice when there are none. Each
 * outer ViewHolder owns its own HItemAdapter, and setValue hands it the book list parsed from the
 * row's "bookArrayJson" field. The row map is stored as the tag on the avatar and name views, so
 * the shared onClick can read the user id back without keeping a position. Tapping a book in the
 * grid opens its detail screen by its "pk" value.
 */
package com.zensavia.readingclub.adapter;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.List;
import java.util.Map;

public class SuggestExchangeBooksAdapter extends BaseListAdapter<Map<String, Object>> implements
        View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_suggest_exchange_books_item;
    }

    @Override
    public void onClick(View v) {
        // Avatar and name clicks both come here; their tag is the row map set in
        // ViewHolder.setValue, and stays null until the row has been bound once.
        switch (v.getId()) {
            case R.id.ivHead:
            case R.id.name:
                if (v.getTag() != null) {
                    onIconClick(v.getContext(), JsonUtil.getItemInt((Map<String, Object>) v.getTag(),
                            "userId"));
                }
                break;
        }
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }


    /**
     * Feeds the grid inside one suggestion row, with one book_item cell per entry of that row's
     * book list.
     */
    private class HItemAdapter extends BaseListAdapter<Map<String, Object>> {

        @Override
        protected int getLayoutId() {
            return R.layout.book_item;
        }

        @Override
        public void setData(List<Map<String, Object>> listData) {
            // The list is emptied before the base class receives the new one, so the grid shows
            // only the books of the row now being bound.
            clear();
            super.setData(listData);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view) {
            return new HViewHolde(view);
        }

        @Override
        protected void setValue(AbsViewHolder v, int position) {
            ((HViewHolde) v).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder implements View.OnClickListener {
            private View view;
            ImageView iv;
            TextView tvName;
            Map<String, Object> map;

            public HViewHolde(View view) {
                super();
                this.view = view;
                iv = (ImageView) view.findViewById(R.id.image);
                tvName = (TextView) view.findViewById(R.id.name);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (map != null) {
                    BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
                }
            }

            public void setValue(Map<String, Object> map, int position) {
                this.map = map;
                // The outer edges get 10dp and the inner sides 3dp, so neighbouring cells sit 6dp
                // apart. With five books, position 0 gets 10/3, positions 1 to 3 get 3/3 and
                // position 4 gets 3/10. A single book matches the first branch and gets 10/3.
                if (position == 0) {
                    view.setPadding(SystemUtils.dipToPixel(view.getContext(), 10), 0,
                            SystemUtils.dipToPixel(view.getContext(), 3), 0);
                } else if (position == getCount() - 1) {
                    view.setPadding(SystemUtils.dipToPixel(view.getContext(), 3), 0,
                            SystemUtils.dipToPixel(view.getContext(), 10), 0);
                } else {
                    view.setPadding(SystemUtils.dipToPixel(view.getContext(), 3), 0,
                            SystemUtils.dipToPixel(view.getContext(), 3), 0);
                }
                if (map != null) {

                    tvName.setText(JsonUtil.getItemString(map, "name"));
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(map, "frontCover")), iv,
                            HImageLoader.createOptions(0, 0));
                }
            }
        }
    }

    private class ViewHolder extends AbsViewHolder {
        ImageView headIV;
        TextView nameTV, noticeTV;
        HItemAdapter adapter;
        private final GridView hlist;

        public ViewHolder(View view) {
            super();
            headIV = (ImageView) view.findViewById(R.id.ivHead);
            nameTV = (TextView) view.findViewById(R.id.name);
            noticeTV = (TextView) view.findViewById(R.id.notice);
            hlist = (GridView) view.findViewById(R.id.hlist);
            // Each row holder creates its own grid adapter once, and later binds of that row only
            // swap its data.
            adapter = new HItemAdapter();
            hlist.setAdapter(adapter);
            headIV.setOnClickListener(SuggestExchangeBooksAdapter.this);
            nameTV.setOnClickListener(SuggestExchangeBooksAdapter.this);
        }

        /**
         * Enlarges and tints the characters from start up to but not including end.
         * EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge unstyled.
         */
        public SpannableStringBuilder getRelativeSizeSpan(String str, int start, int end, float size) {
            SpannableStringBuilder builder = new SpannableStringBuilder(str);

            // 设置字体大小
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(size);
            builder.setSpan(sizeSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 设置字体颜色
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.argb(255, 255, 90, 96));
            builder.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return builder;
        }


        @Override
        public void setValue(Map<String, Object> item) {
            headIV.setTag(item);
            nameTV.setTag(item);

            setIcon(JsonUtil.getItemInt(item, "userId"),
                    JsonUtil.getItemString(item, "userPicture"), headIV, 0, 0);

            // The books arrive as a JSON string inside the row map and are parsed here. A null or
            // empty result leaves num empty.
            List<Map<String, Object>> picList = JsonUtil.jsonToList(JsonUtil.getItemString(
                    item, "bookArrayJson"));
            String name = JsonUtil.getItemString(item, "name");
            String num = "";
            if (picList != null && picList.size() > 0) {
                num = picList.size() + "";
            }

            if (name != null) {
                // The placeholder's index is taken before the replace, because after it the count
                // begins at that index. For "X %1$s books" with 3 books, start is 2, the text
                // becomes "X 3 books" and the span covers index 2 to 3. With no books the
                // placeholder is removed and the text is set without styling.
                int start = name.indexOf("%1$s");
                name = name.replace("%1$s", num);
                if (num.length() > 0 && start >= 0)
                    nameTV.setText(getRelativeSizeSpan(name, start, start + num.length(), 1.45f));
                else
                    nameTV.setText(name);
            }
            // With no books, the grid is hidden and a notice is shown in its place. The row's user
            // id is compared as a string with MainActivity.userId to choose one of the two
            // messages.
            if (picList == null || picList.size() == 0) {
                hlist.setVisibility(View.GONE);
                noticeTV.setVisibility(View.VISIBLE);
                String userId = String.valueOf(JsonUtil.getItemInt(item, "userId"));

                if (!userId.equals(MainActivity.userId)) {
                    noticeTV.setText("去对方书架看看，也许能找到想读的书");
                } else {
                    noticeTV.setText("对方也许没有浏览过你的书，借书的时候提醒TA去看看，找到可以互换的书");
                }

            } else {
                hlist.setVisibility(View.VISIBLE);
                noticeTV.setVisibility(View.GONE);
                adapter.setData(picList);
            }
        }

    }
}
