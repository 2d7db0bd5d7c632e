/*
 * Binds each book-list record, a map of string keys to values, into a row showing up to four cover
 * images, a title, a count summary, an age line and either tags or a creator name. The base
 * adapter takes its layout from getLayoutId and its holder from setViewHolder. setValue then fills
 * the row and stores the map as a tag on the clickable views. onClick later reads that tag back to
 * open the list's detail page with its pk and type.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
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

public class BookListAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    /**
     * Width is 30 dp converted to pixels with the application context, and height is set equal to
     * it, giving a square size kept in base-class fields.
     */
    public BookListAdapter() {
        width = SystemUtils.dipToPixel(MyApplication.getApplication(), 30);
        height = width;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_booklist_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View convertView) {
        return new ViewHolder(convertView);
    }

    /**
     * The holder is public and its delete icon is package-visible, so a subclass such as
     * BookListFavoriteAdapter can cast the holder it gets back and change that icon.
     */
    public class ViewHolder extends AbsViewHolder {

        View view;

        ImageView iv1, iv2, iv3, iv4;
        TextView tvTitle;
        TextView tv1, tv2;
        public TextView tv3;
        ImageView ivDel;
        public TextView tvState;

        public ViewHolder(View view) {
            this.view = view.findViewById(R.id.view_item);

            iv1 = (ImageView) view.findViewById(R.id.iv1);
            iv2 = (ImageView) view.findViewById(R.id.iv2);
            iv3 = (ImageView) view.findViewById(R.id.iv3);
            iv4 = (ImageView) view.findViewById(R.id.iv4);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tv1 = (TextView) view.findViewById(R.id.tv1);
            tv2 = (TextView) view.findViewById(R.id.tv2);
            tv3 = (TextView) view.findViewById(R.id.tv3);
            ivDel = view.findViewById(R.id.ivDel);
            // The delete icon starts hidden here; a subclass that wants it, such as the favorites
            // adapter, makes it visible again after this constructor runs.
            ivDel.setVisibility(View.GONE);
            tvState = view.findViewById(R.id.tvState);

            // The adapter itself is the click handler, so one listener serves every row and finds
            // the item through the tag set in setValue.
            this.view.setOnClickListener(BookListAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> map) {
            // Tags are set before the null check so that a recycled row bound to a null map drops
            // the previous item's map. The delete icon gets a plain tag, while the row uses the
            // tag_id key.
            ivDel.setTag(map);
            view.setTag(R.id.tag_id, map);
            if (map!=null){
                String picstr = JsonUtil.getItemString(map, "frontCover");
                BookUtils.bindBooklistImage(picstr, iv1, iv2, iv3, iv4, 51);

                tvTitle.setText(JsonUtil.getItemString(map, "name"));

                int type = JsonUtil.getItemInt(map, "type");
                int userCount = JsonUtil.getItemInt(map, "recommendUserCount");
                int bookCount = JsonUtil.getItemInt(map, "bookCount");
                int favoriteCount = JsonUtil.getItemInt(map, "favoriteCount");
                int bookCommentCount = JsonUtil.getItemInt(map, "bookCommentCount");
                // The summary text is built by BookUtils from the list type and four counts.
                String summary = BookUtils.getBooklistSummary(type, userCount, bookCount, favoriteCount, bookCommentCount);
                BookUtils.setTextView(tv1, summary);
                String ownedAges = JsonUtil.getItemString(map, "ownedAges");
                // An empty age string is passed on unchanged, so only a non-empty value gets the
                // fixed prefix.
                if (!TextUtils.isEmpty(ownedAges)) {
                    ownedAges = "适合 " + ownedAges;
                }
                BookUtils.setTextView(tv2, ownedAges);// 适合年龄
                // Type 1 shows the list's tags in tv3. Any other type shows the creator's name
                // with a fixed suffix, or an empty string when no name is present.
                if(type == 1){
                    String ownedTags = JsonUtil.getItemString(map, "ownedTags");
                    if (TextUtils.isEmpty(ownedTags)) {
                        ownedTags = "";
                    } else {
                        // Comma-separated tags become dot-separated, e.g. "a,b" becomes "a · b".
                        ownedTags = ownedTags.replace(",", " · ");
                    }
                    BookUtils.setTextView(tv3, ownedTags);// 标签
                }else{
                    String creatorName = JsonUtil.getItemString(map, "creatorName");
                    if (TextUtils.isEmpty(creatorName)) {
                        creatorName = "";
                    } else {
                       creatorName = creatorName+"制作";
                    }
                    BookUtils.setTextView(tv3, creatorName);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The cast requires the row's context to be a BaseActivity, and the click is acted on only
        // when ExitUtil reports that activity as the current page.
        if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
            switch (v.getId()) {
                case R.id.view_item:// 列表
                    // A null tag, left by a row bound to a null map, makes the click do nothing.
                    if (v.getTag(R.id.tag_id) != null) {
                        Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
                        BookListInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), JsonUtil.getItemInt(map, "type"));
                    }
                    break;
            }
        }
    }
}
