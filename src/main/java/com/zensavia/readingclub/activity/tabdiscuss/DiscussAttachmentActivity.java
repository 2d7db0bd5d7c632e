/*
 * Shows the attachments of one discussion as a list the user can prune, then hands the edited set
 * back to the caller. launch passes an OptAdapter serialized as JSON. onCreate parses it, and its
 * type picks one of five inner adapters: 0 pictures, 1 books, 2 book lists, 3 posts, 4 notes.
 * Every delete click sets the shared hasRemove flag and removes a row. The title-left button, or
 * removing the last row, calls dealDataBack. It refills the same OptAdapter from the remaining
 * rows and returns it as JSON under "attachment_result", or just finishes when nothing was
 * removed.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscussAttachmentActivity extends BottomLoadActivity {
    private String mAttachment;

    /**
     * Starts the screen with REQUEST_REMOVE_ATTACHMENT so the caller's onActivityResult can match
     * the reply. The attachment argument must be the JSON form of a
     * DiscussDetailsActivity.OptAdapter, because onCreate parses it as one.
     */
    public static void launch(Activity act, String attachment) {
        Intent intent = new Intent(act, DiscussAttachmentActivity.class);
        intent.putExtra("attachment", attachment);
        act.startActivityForResult(intent, MyConfig.REQUEST_REMOVE_ATTACHMENT);
    }

    /**
     * Holds -1 until onCreate copies the parsed type. dealDataBack switches on it again, so only
     * the adapter created for this value is ever touched.
     */
    private int intType = -1;
    private BookAttachmentAdapter mBookAdapter;
    private PictureAttachmentAdapter mPictureAdapter;
    private NotesAttachmentAdapter mNoteAdapter;
    private BookListAttachmentAdapter mBooklistAdapter;
    private PostsAttachmentAdapter mPostAdapter;
    /**
     * Parsed from the intent extra and reused as the result container: dealReturnData clears it
     * and refills it from the adapter's remaining rows.
     */
    private DiscussDetailsActivity.OptAdapter mOptAdapter;
    /**
     * Shared by all five inner adapters and set by any delete click. When it stays false,
     * dealDataBack finishes without calling setResult, so the caller gets Android's default
     * canceled result.
     */
    private boolean hasRemove = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent there is no attachment JSON to parse, so the screen closes before any
        // view is set up.
        if (intent == null) {
            finish();
            return;
        }
        mAttachment = intent.getStringExtra("attachment");
        setContentView(R.layout.activity_more_discuss);
        // mOptAdapter is used right after this call without a null check, so the extra must hold
        // valid OptAdapter JSON.
        mOptAdapter = (DiscussDetailsActivity.OptAdapter) JsonUtil.jsonToBean(mAttachment,
                DiscussDetailsActivity.OptAdapter.class);
        intType = mOptAdapter.type;
        // For pictures the elements are plain values and get wrapped into maps. For every other
        // type they must already be maps, because changeData casts each one.
        List<Object> list = mOptAdapter.getData();
        // No case assigns strTitle, so the title view is given this empty string for every type.
        String strTitle = "";
        switch (intType) {
            case 0:
                mPictureAdapter = new PictureAttachmentAdapter();
                mPictureAdapter.setData(this.transferPictureData(list));
                mLoadListView.setAdapter(mPictureAdapter);
                break;
            case 1:
                mBookAdapter = new BookAttachmentAdapter();
                mBookAdapter.setData(this.changeData(list));
                mLoadListView.setAdapter(mBookAdapter);
                break;
            case 2:
                mBooklistAdapter = new BookListAttachmentAdapter();
                mBooklistAdapter.setData(this.changeData(list));
                mLoadListView.setAdapter(mBooklistAdapter);
                break;
            case 3:
                mPostAdapter = new PostsAttachmentAdapter();
                mPostAdapter.setData(this.changeData(list));
                mLoadListView.setAdapter(mPostAdapter);
                break;
            case 4:
                mNoteAdapter = new NotesAttachmentAdapter();
                mNoteAdapter.setData(this.changeData(list));
                mLoadListView.setAdapter(mNoteAdapter);
                break;
            // An unknown type creates no adapter, so the list stays empty, and dealDataBack's own
            // switch also skips every case.
            default:
                break;
        }
        findViewById(R.id.title_left).setOnClickListener(this);
        ((TextView) findViewById(R.id.title_txt)).setText(strTitle);
        findViewById(R.id.title_txt).setVisibility(View.VISIBLE);
        // All rows come from the intent extra and onBottomLoad does nothing, so the loading footer
        // is hidden and dividers are removed.
        mLoadListView.setDividerHeight(0);
        mLoadListView.hideBottomView();
    }

    /**
     * Casts each element to a map in order and copies the references into a new list. An empty
     * input gives an empty list, and a non-map element throws ClassCastException.
     */
    private List<Map<String, Object>> changeData(List<Object> list) {
        ArrayList<Map<String, Object>> vList = new ArrayList<Map<String, Object>>();
        for (Object obj : list) {
            vList.add((Map<String, Object>) obj);
        }
        return vList;
    }

    /**
     * Wraps each element's toString under the key "picture" so the picture adapter can read it
     * like other map rows. For example, ["a.jpg", "b.jpg"] becomes [{picture=a.jpg},
     * {picture=b.jpg}]. A null element would throw NullPointerException.
     */
    private List<Map<String, Object>> transferPictureData(List<Object> list) {
        ArrayList<Map<String, Object>> vList = new ArrayList<Map<String, Object>>();
        for (Object obj : list) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("picture", obj.toString());
            vList.add(map);
        }
        return vList;
    }

    /**
     * Paging is never used here, since the full list arrives in the intent.
     */
    @Override
    public void onBottomLoad(ListView listView) {

    }

    /**
     * The back button in the title bar goes through dealDataBack rather than finish, so that
     * removals are reported to the caller.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                this.dealDataBack();
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the OptAdapter's data in the adapter's current order. For pictures it unwraps the
     * "picture" string added by transferPictureData, so the returned list has the same shape as
     * the list that came in. Other types add their maps unchanged.
     */
    private void dealReturnData(List<Map<String, Object>> list) {
        mOptAdapter.clear();
        for (Map<String, Object> map : list) {
            if (intType == 0) {
                mOptAdapter.addItem(JsonUtil.getItemString(map, "picture"));
            } else {
                mOptAdapter.addItem(map);
            }
        }
    }

    /**
     * 将Attachment类型操作数据，转换为可返回的数据类型，设置给result
     */
    private void dealDataBack() {
        if (!hasRemove) {
            finish();
        } else {
            // This branch is reached only after at least one delete.
            boolean noData = false;
            switch (intType) {
                case 0:
                    // getCount reflects the rows left after deletions. It is read before
                    // dealReturnData rebuilds mOptAdapter from the same adapter.
                    noData = (mPictureAdapter.getCount() == 0);
                    this.dealReturnData(mPictureAdapter.getData());
                    break;
                case 1:
                    noData = (mBookAdapter.getCount() == 0);
                    this.dealReturnData(mBookAdapter.getData());
                    break;
                case 2:
                    noData = (mBooklistAdapter.getCount() == 0);
                    this.dealReturnData(mBooklistAdapter.getData());
                    break;
                case 3:
                    noData = (mPostAdapter.getCount() == 0);
                    this.dealReturnData(mPostAdapter.getData());
                    break;
                case 4:
                    noData = (mNoteAdapter.getCount() == 0);
                    this.dealReturnData(mNoteAdapter.getData());
                    break;
                default:
                    break;
            }
            // When every row was removed, the type is reset to -1 alongside the now empty data.
            // For example, two books with both deleted give a count of 0, so the result carries
            // type -1 and an empty list.
            if (noData) {
                mOptAdapter.type = -1;
            }
            Intent data = new Intent();
            // The whole OptAdapter, type included, is serialized, so the caller receives the same
            // structure it passed to launch.
            data.putExtra("attachment_result", JsonUtil.objectToJson(mOptAdapter));
            this.setResult(Activity.RESULT_OK, data);
            this.finish();
        }
    }

    /**
     * class PictureAttachmentAdapter. 附件-图片
     */
    public class PictureAttachmentAdapter extends BaseListAdapter<Map<String, Object>>
            implements View.OnClickListener {
        /**
         * One row per picture, built from the picture layout.
         */
        @Override
        protected int getLayoutId() {
            return R.layout.adapter_pictures_item;
        }

        @Override
        protected AbsViewHolder setViewHolder(View convertView) {
            return new ViewHolder(convertView);
        }

        /**
         * ivPicture is also given this listener in setValue, but only ivDel is handled, so taps on
         * the picture do nothing.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ivDel:
                    // The tag is the row map set in setValue, and removeItem uses it to find the
                    // row to drop.
                    if (v.getTag() != null) {
                        hasRemove = true;
                        mPictureAdapter.removeItem((Map<String, Object>) v
                                .getTag());
                        // Removing the last row closes the screen at once through dealDataBack.
                        // notifyDataSetChanged still runs after that call.
                        if (mPictureAdapter.getData().size() == 0)
                            dealDataBack();
                        mPictureAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }

        private class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder {
            ImageView ivPicture;
            ImageView ivDel;

            public ViewHolder(View view) {
                ivPicture = (ImageView) view.findViewById(R.id.ivPicture);
                ivDel = (ImageView) view.findViewById(R.id.ivDel);
            }

            @Override
            public void setValue(Map<String, Object> item) {
                // The row's picture string comes from transferPictureData and is passed to
                // HImageLoader.setBitmapFile.
                HImageLoader.setBitmapFile(JsonUtil.getItemString(item, "picture"), ivPicture, HImageLoader.createOptions(0, 0));
                // The tag is set again on every bind, so a reused row view always deletes the item
                // it currently shows.
                ivDel.setTag(item);
                ivPicture.setOnClickListener(PictureAttachmentAdapter.this);
                ivDel.setOnClickListener(PictureAttachmentAdapter.this);
            }
        }
    }

    /**
     * class BookAttachmentAdapter. 附件 - 书籍
     */
    public class BookAttachmentAdapter extends BaseListAdapter<Map<String, Object>>
            implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Taps on the name, the image or the tags view all open the book's detail page
                // with the map's "bookId".
                case R.id.name:
                case R.id.image:
                case R.id.tags:
                    if (v.getTag() != null) {
                        Map<String, Object> map = (Map<String, Object>) v
                                .getTag();
                        int bookId = JsonUtil.getItemInt(map, "bookId");
                        BookInfoActivity.launch(v.getContext(), bookId);
                    }
                    break;
                // tag_classify acts as the delete control here: the ViewHolder makes it visible
                // and gives its ivTag child a trash background.
                case R.id.tag_classify:
                    if (v.getTag() != null) {
                        hasRemove = true;
                        mBookAdapter.removeItem((Map<String, Object>) v.getTag());
                        // When the last book is removed, dealDataBack returns the result and
                        // finishes immediately.
                        if (mBookAdapter.getData().size() == 0)
                            dealDataBack();
                        mBookAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected int getLayoutId() {
            return R.layout.adapter_tagbooks_item;
        }

        @Override
        protected AbsViewHolder setViewHolder(View convertView) {
            return new ViewHolder(convertView);
        }

        private class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder {
            ImageView imgIV;
            TextView nameTV;
            View tagDeleteBookTV;
            ImageView ivDel;

            public ViewHolder(View view) {
                imgIV = (ImageView) view.findViewById(R.id.image);
                nameTV = (TextView) view.findViewById(R.id.name);
                // The tag_classify view is normally hidden in this shared layout. It is shown here
                // so each book row has a delete control.
                tagDeleteBookTV = view.findViewById(R.id.tag_classify);
                ivDel = (ImageView) view.findViewById(R.id.ivTag);
                ivDel.setBackgroundResource(R.drawable.set_trash);
                tagDeleteBookTV.setVisibility(View.VISIBLE);
            }

            @Override
            public void setValue(Map<String, Object> item) {
                // 设置书籍图片
                HImageLoader.displayImage(
                        HImageLoader.getBookImgUrl2(
                                JsonUtil.getItemString(item, "frontCover"),
                                160, 240),
                        imgIV, HImageLoader.createOptions(0, 0));
                // 设置书名
                String key = "bookNameFromServer";
                // Rows that carry a "name" key use it. Otherwise the title is read from
                // "bookNameFromServer". For example, {name=A} shows "A", and
                // {bookNameFromServer=B} shows "B".
                if (item.containsKey("name")) {
                    key = "name";
                }
                nameTV.setText(JsonUtil.getItemString(item, key));

                // The tags carry the row map to onClick, which reads the plain tag to open or
                // remove the book.
                imgIV.setTag(item);
                tagDeleteBookTV.setTag(item);
                tagDeleteBookTV.setTag(R.id.tag_id, item);
                nameTV.setTag(item);
                nameTV.setOnClickListener(BookAttachmentAdapter.this);
                imgIV.setOnClickListener(BookAttachmentAdapter.this);
                tagDeleteBookTV.setOnClickListener(BookAttachmentAdapter.this);
            }
        }
    }

    /**
     * class BookListAttachmentAdapter. 附件-书单
     */
    public class BookListAttachmentAdapter extends BaseListAdapter<Map<String, Object>>
            implements View.OnClickListener {

        /**
         * Sets the inherited width and height to 30 dp converted to pixels, so the two are equal.
         */
        public BookListAttachmentAdapter() {
            this.width = SystemUtils.dipToPixel(MyApplication.getApplication(), 30);
            this.height = this.width;
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored unless ExitUtil reports this activity as the current page. The
            // cast requires the view's context to be a BaseActivity.
            if (!ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
                return;
            }
            switch (v.getId()) {
                case R.id.view_item:
                    // The row view keeps its map under the tag_id key, while ivDel uses the plain
                    // tag. Each branch reads the matching slot.
                    if (v.getTag(R.id.tag_id) != null) {
                        Map<String, Object> map = (Map<String, Object>) v
                                .getTag(R.id.tag_id);
                        // Opens the book list detail page with the map's "pk" and "type" values.
                        BookListInfoActivity.launch(v.getContext(),
                                JsonUtil.getItemInt(map, "pk"),
                                JsonUtil.getItemInt(map, "type"));
                    }
                    break;
                case R.id.ivDel:
                    if (v.getTag() != null) {
                        hasRemove = true;
                        Map<String, Object> map = (Map<String, Object>) v
                                .getTag();
                        mBooklistAdapter.removeItem(map);
                        if (mBooklistAdapter.getData().size() == 0)
                            dealDataBack();
                        mBooklistAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        protected int getLayoutId() {
            return R.layout.adapter_booklist_item;
        }

        @Override
        protected AbsViewHolder setViewHolder(View convertView) {
            return new ViewHolder(convertView);
        }

        protected class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder {

            View view;
            ImageView iv1, iv2, iv3, iv4;
            TextView tvTitle, tv1, tv2;
            public TextView tv3;
            ImageView ivDel;

            /**
             * Listeners are attached once per view because the adapter itself handles clicks.
             * Per-row data reaches onClick only through the tags set in setValue.
             */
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
                ivDel = (ImageView) view.findViewById(R.id.ivDel);
                ivDel.setVisibility(View.VISIBLE);
                // The state label of the shared book list layout is not used in this screen, so it
                // is hidden.
                view.findViewById(R.id.tvState).setVisibility(View.GONE);

                ivDel.setOnClickListener(BookListAttachmentAdapter.this);
                this.view.setOnClickListener(BookListAttachmentAdapter.this);
            }

            @Override
            public void setValue(Map<String, Object> map) {
                // Both tags are set before the null check, so a null row clears them and its
                // clicks are skipped by onClick's tag checks.
                ivDel.setTag(map);
                this.view.setTag(R.id.tag_id, map);
                if (map != null) {
                    // 显示图片
                    String picstr = JsonUtil.getItemString(map, "frontCover");
                    BookUtils.bindBooklistImage(picstr, iv1, iv2, iv3, iv4, 51);
                    // 显示title
                    tvTitle.setText(JsonUtil.getItemString(map, "name"));
                    // 显示详细信息
                    int type = JsonUtil.getItemInt(map, "type");
                    int userCount = JsonUtil.getItemInt(map, "recommendUserCount");
                    int bookCount = JsonUtil.getItemInt(map, "bookCount");
                    int favoriteCount = JsonUtil.getItemInt(map, "favoriteCount");
                    int bookCommentCount = JsonUtil.getItemInt(map, "bookCommentCount");
                    // getBooklistSummary builds the first detail line from the type and the four
                    // counts read above.
                    BookUtils.setTextView(tv1, BookUtils.getBooklistSummary(type,
                            userCount, bookCount, favoriteCount, bookCommentCount));
                    String ownedAges = JsonUtil.getItemString(map, "ownedAges");
                    // The prefix is added only to a non-empty value, so "3-6" becomes "适合 3-6"
                    // while an empty value stays empty.
                    if (!TextUtils.isEmpty(ownedAges)) {
                        ownedAges = "适合 " + ownedAges;
                    }
                    BookUtils.setTextView(tv2, ownedAges);
                    // 显示标签或制作方
                    if (type == 1) {
                        // Type 1 lists show their tags, with commas turned into " · ". For
                        // example, "a,b" shows as "a · b". An empty value shows "".
                        String ownedTags = JsonUtil.getItemString(map, "ownedTags");
                        if (TextUtils.isEmpty(ownedTags))
                            ownedTags = "";
                        else
                            ownedTags = ownedTags.replace(",", " · ");
                        BookUtils.setTextView(tv3, ownedTags);
                    } else {
                        // Any other type shows the creator name followed by "制作", or an empty
                        // string when there is no name.
                        String creatorName = JsonUtil.getItemString(map, "creatorName");
                        if (TextUtils.isEmpty(creatorName))
                            creatorName = "";
                        else
                            creatorName += "制作";
                        BookUtils.setTextView(tv3, creatorName);
                    }
                }
            }
        }
    }

    /**
     * class PostsAttachmentAdapter. 附件帖子
     */
    public class PostsAttachmentAdapter extends BaseListAdapter<Map<String, Object>> {

        @Override
        protected int getLayoutId() {
            return R.layout.adapter_discuss_note_attachment;
        }

        @Override
        protected AbsViewHolder setViewHolder(View convertView) {
            return new ViewHolder(convertView);
        }

        /**
         * The holder itself listens to clicks and keeps the bound row map, so no view tags are
         * needed.
         */
        private class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder
                implements View.OnClickListener {

            /**
             * Replaced on each bind, so clicks act on the row the view currently shows. It stays
             * null until setValue runs.
             */
            Map<String, Object> map;
            TextView tvTitle;
            ImageView icon1;

            public ViewHolder(View view) {
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                icon1 = (ImageView) view.findViewById(R.id.icon1);

                view.findViewById(R.id.view_item).setOnClickListener(this);
                view.findViewById(R.id.ivDel).setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                switch ((v.getId())) {
                    case R.id.view_item:
                        if (map != null) {
                            // Opens the post's discussion page by its "pk", passing -1 and an
                            // empty string as the remaining arguments.
                            DiscussDetailsActivity
                                    .launch(v.getContext(),
                                            DiscussDetailsActivity.class,
                                            JsonUtil.getItemInt(map, "pk"), -1,
                                            "");
                        }
                        break;
                    case R.id.ivDel:
                        if (map != null) {
                            hasRemove = true;
                            mPostAdapter.removeItem(map);
                            // Removing the last post sends the result back and finishes the
                            // screen.
                            if (mPostAdapter.getData().size() == 0) {
                                dealDataBack();
                            }
                            mPostAdapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void setValue(Map<String, Object> map) {
                this.map = map;
                if (map != null) {
                    // Posts and notes share one layout. Only this icon and the click target differ
                    // between them.
                    icon1.setBackgroundResource(R.drawable.read_topic_in_topic);
                    tvTitle.setText(JsonUtil.getItemString(map, "title"));
                }
            }
        }
    }

    /**
     * class NotesAttachmentAdapter.附件 - 笔记
     */
    public class NotesAttachmentAdapter extends BaseListAdapter<Map<String, Object>> {

        @Override
        protected int getLayoutId() {
            return R.layout.adapter_discuss_note_attachment;
        }

        @Override
        protected AbsViewHolder setViewHolder(View convertView) {
            return new ViewHolder(convertView);
        }

        /**
         * Works like the posts holder, but opens the note page and uses the article icon.
         */
        private class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder
                implements View.OnClickListener {

            Map<String, Object> map;
            TextView tvTitle;
            ImageView icon1;

            public ViewHolder(View view) {
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                icon1 = (ImageView) view.findViewById(R.id.icon1);
                view.findViewById(R.id.view_item).setOnClickListener(this);
                view.findViewById(R.id.ivDel).setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_item:
                        if (map != null) {
                            // The note is opened in WebNoteActivity by its "pk".
                            WebNoteActivity.launch(v.getContext(),JsonUtil.getItemInt(map,"pk"));
                        }
                        break;
                    case R.id.ivDel:
                        if (map != null) {
                            hasRemove = true;
                            mNoteAdapter.removeItem(map);
                            // As with the other adapters, an emptied list returns the result at
                            // once.
                            if (mNoteAdapter.getData().size() == 0) {
                                dealDataBack();
                            }
                            mNoteAdapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void setValue(Map<String, Object> map) {
                this.map = map;
                if (map != null) {
                    icon1.setBackgroundResource(R.drawable.read_topic_in_article);
                    tvTitle.setText(JsonUtil.getItemString(map, "title"));
                }
            }
        }
    }
}
