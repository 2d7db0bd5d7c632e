/*
 * A list adapter whose rows each show one user who wants to read the current user's books. A row
 * shows the user's name and avatar, a relation label, a count of books, and a horizontal strip of
 * book covers parsed from the row's "booksJson" string. setValue stores the whole row map as the
 * tag of the clickable views. The shared onClick reads that tag back and opens book details, the
 * inherited onIconClick, or a private RongIM chat. A nested adapter feeds the strip, and tapping a
 * strip item opens that book's details.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.HorizontialListView;

import io.rong.imkit.RongIM;

import java.util.List;
import java.util.Map;

/**
 * 谁想读我的书适配器
 */
public class WhoWantReadMyBooksAdapter extends BaseListAdapter<Map<String, Object>>
        implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        // Each row inflates this layout, so every id looked up in ViewHolder must exist in it.
        return R.layout.adapter_who_has_want_books_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View v) {
        // Each new row view gets its own holder, which wires its click listeners once at creation.
        return new ViewHolder(v);
    }

    @Override
    protected void setValue(AbsViewHolder holder, int position) {
        ((ViewHolder) holder).setValue(getItem(position));
    }

    @Override
    public void onClick(View v) {
        // Every click source is dispatched by view id, and the row data arrives only through the
        // view tag written in setValue. The null-tag checks skip a view that has not been bound
        // yet.
        switch (v.getId()) {
            case R.id.book_cover:
            case R.id.book_name:
                if (v.getTag() != null) {
                    // The book id comes from the row map's "pk" entry.
                    int bookId = JsonUtil.getItemInt((Map<String, Object>) v.getTag(), "pk");
                    BookInfoActivity.launch(v.getContext(), bookId);
                }
                break;
            case R.id.ivHead:
            case R.id.name:
                if (v.getTag() != null) {
                    onIconClick(v.getContext(), JsonUtil.getItemInt((Map<String, Object>) v.getTag(), "userId"));
                }
                break;
            case R.id.exchange_books:
                if (v.getTag() != null) {
                    Map<String, Object> userMap = (Map<String, Object>) v.getTag();
                    int userId = JsonUtil.getItemInt(userMap, "userId");
                    String userName = JsonUtil.getItemString(userMap, "userName");
                    // The chat target is the user id as a string, and the title is the name with a
                    // fixed prefix. For example, userId 42 and userName "Li" give target "42" and
                    // title "对话-Li".
                    RongIM.getInstance().startPrivateChat(v.getContext(), String.valueOf(userId), "对话-" + userName);
                }
                break;
        }
    }

    private class ViewHolder extends AbsViewHolder {
        ImageView headIV;
        TextView nameTV;
        TextView actionTV;
        TextView distanceTV;
        TextView exchangeTV;
        private final HorizontialListView hlist;
        /**
         * Each holder owns a separate strip adapter, so rows never share a book list.
         */
        HItemAdapter adapter;

        public ViewHolder(View view) {
            headIV = (ImageView) view.findViewById(R.id.ivHead);
            nameTV = (TextView) view.findViewById(R.id.name);
            actionTV = (TextView) view.findViewById(R.id.action);
            distanceTV = (TextView) view.findViewById(R.id.distance);
            exchangeTV = (TextView) view.findViewById(R.id.exchange_books);
            hlist = (HorizontialListView) view.findViewById(R.id.hlist);
            adapter = new HItemAdapter();
            hlist.setAdapter(adapter);
            // The clicked map is read from the strip's own adapter at the tapped position. Any
            // exception from the cast or the lookup is swallowed, so a bad item just does nothing.
            hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View arg1, int arg2, long arg3) {
                    try {
                        Map<String, Object> map = (Map<String, Object>) parent.getAdapter().getItem(arg2);

                        if (map != null) {
                            int bookId = JsonUtil
                                    .getItemInt(map, "pk");
                            BookInfoActivity.launch(hlist.getContext(), bookId);
                        }

                    } catch (Exception e) {

                    }

                }
            });
            // These three views share the outer adapter's onClick, which tells them apart by id.
            headIV.setOnClickListener(WhoWantReadMyBooksAdapter.this);
            nameTV.setOnClickListener(WhoWantReadMyBooksAdapter.this);
            exchangeTV.setOnClickListener(WhoWantReadMyBooksAdapter.this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setValue(Map<String, Object> item) {
            // The tags must be set on every bind so that a reused view carries the current user's
            // map and not the previous one's.
            headIV.setTag(item);
            nameTV.setTag(item);
            exchangeTV.setTag(item);
            exchangeTV.setText("问问TA是否要借");
            nameTV.setText(JsonUtil.getItemString(item, "userName"));
            setIcon(JsonUtil.getItemInt(item, "userId"),
                    JsonUtil.getItemString(item, "userPicture"), headIV, 0, 0);
            // For example, bookCount 3 renders as "想读的3本书，我有".
            actionTV.setText(String.format("想读的%d本书，我有", JsonUtil.getItemInt(item, "bookCount")));
            // Relation 1 gives the friend label and 2 the club-member label. Any other value keeps
            // this default.
            String dis = "5公里内邻居";
            switch (JsonUtil.getItemInt(item, "relation")) {
                case 1:
                    dis = "好友";
                    break;
                case 2:
                    dis = "书友会成员";
                    break;
            }
            distanceTV.setText(dis);
            // "booksJson" holds a JSON string rather than a nested list, so it is parsed here. A
            // null or empty result hides the strip entirely.
            List<Map<String, Object>> data = JsonUtil.jsonToList(JsonUtil.getItemString(item, "booksJson"));
            if (data == null || data.size() == 0) {
                hlist.setVisibility(View.GONE);
            } else {
                hlist.setVisibility(View.VISIBLE);
                adapter.setData(data);
                // This resets the strip to its start so a reused row does not keep the scroll
                // offset of the user it showed before.
                hlist.scrollTo(0);
            }
        }
    }

    private class HItemAdapter extends BaseListAdapter<Map<String, Object>> {

        @Override
        public void setData(List<Map<String, Object>> data) {
            // The current items are cleared before the new list goes to the base adapter, so each
            // binding starts from an empty list.
            clear();
            super.setData(data);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.book_item;
        }

        @Override
        protected AbsViewHolder setViewHolder(View v) {
            return new HViewHolde(v);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position) {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder {
            View view;
            ImageView iv;
            TextView tvName;

            public HViewHolde(View view) {
                this.view = view;
                iv = (ImageView) view.findViewById(R.id.image);
                tvName = (TextView) view.findViewById(R.id.name);
            }

            public void setValue(Map<String, Object> map, int position) {
                // Outer edges get 10dp and gaps between items get 3dp. For three books, positions
                // 0, 1 and 2 get left/right padding of 10/3, 3/3 and 3/10. With a single book, the
                // position-0 branch wins, giving 10/3.
                if (position == 0) {
                    view.setPadding(SystemUtils.dipToPixel(view.getContext(), 10), 0,
                            SystemUtils.dipToPixel(view.getContext(), 3), 0);
                } else if (position == HItemAdapter.this.getCount() - 1) {
                    view.setPadding(SystemUtils.dipToPixel(view.getContext(), 3), 0,
                            SystemUtils.dipToPixel(view.getContext(), 10), 0);
                } else {
                    view.setPadding(SystemUtils.dipToPixel(view.getContext(), 3), 0,
                            SystemUtils.dipToPixel(view.getContext(), 3), 0);
                }

                if (map != null) {
                    // The name comes from "name". The cover URL is built from the "frontCover"
                    // path, and zeros are passed to createOptions.
                    tvName.setText(JsonUtil.getItemString(map, "name"));
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil
                                    .getItemString(map, "frontCover")),
                            iv, HImageLoader.createOptions(0, 0));

                }
            }
        }
    }

}
