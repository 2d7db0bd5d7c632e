/*
 * Binds reading-record rows, each a Map parsed from server JSON, into a list item and handles the
 * taps inside that row. ViewHolder.setValue fills the views and stores the row Map as the tag of
 * its clickable views; onClick reads that tag back to choose a screen to open or a request to
 * send. Nested lists show the record's books horizontally through HItemAdapter, plus its book
 * comments and its replies. Deleting and voting go through delReadBook and voteReadBook, which
 * send a GET request and, on a success code, change the adapter data and call notifyDataSetChanged
 * so rows are rebound.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.BaseShareActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.activity.tabreading.NewReadBooksActivity;
import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;
import com.zensavia.readingclub.activity.tabreading.SingleReadBookActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewReadBooksAdapter extends BaseListAdapter<Map<String, Object>> implements
        View.OnClickListener {
    /**
     * Shared by the delete confirmation dialog and the loading dialog that replaces it;
     * dismisDialog closes whichever is held and sets it back to null.
     */
    private Dialog dialog;

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_newread_books_item;
    }

    /**
     * One listener serves every clickable view of every row; the row's Map arrives through the
     * view tag set in ViewHolder.setValue, so a view whose tag was never set falls through the
     * null checks and does nothing.
     */
    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.ivHead:
            case R.id.tvname:
                if (v.getTag() != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    // Opens the profile of the record's author, identified by the userId field of
                    // the row.
                    onIconClick(v.getContext(), JsonUtil.getItemInt(map, "userId"));
                }
                break;
            case R.id.tvDelete:
                if (v.getTag() != null) {
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> item = (Map<String, Object>) v.getTag();

                    // The context is cast to BaseActivity to build the yes/no dialog, so this
                    // adapter must be used inside a BaseActivity or the cast throws.
                    dialog = ((BaseActivity) v.getContext()).createYesNoDialog(v.getContext(), "",
                            "确定", "取消", "确定要删除这条记录吗？", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Only the positive button starts a delete; any other button
                                    // simply lets the dialog close.
                                    if (arg1 == DialogInterface.BUTTON_POSITIVE) {
                                        // The confirmation is closed first so the field can be
                                        // reused for the loading animation dialog.
                                        dismisDialog();
                                        dialog = Const.createAnimationDailog(v.getContext());
                                        dialog.show();
                                        // The new thread does no work itself: it only posts back
                                        // to the main handler, so delReadBook and the dismissal
                                        // run on the main thread 300 ms later, while the animation
                                        // dialog is showing.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                MyApplication.getMainHandler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // delReadBook shows and hides its own loading dialog
                                                        // through the request callbacks, so the one held in
                                                        // the field is dismissed right after the request is
                                                        // dispatched.
                                                        delReadBook(v.getContext(), item);
                                                        dismisDialog();
                                                    }
                                                }, 300);
                                            }
                                        }).start();
                                    }
                                }
                            });
                    dialog.show();
                }
                break;
            case R.id.tvPraiseNum:
                if (v.getTag() != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> item = (Map<String, Object>) v.getTag();
                    // Toggles the current user's vote for this record; the button text and
                    // selection change only after the server answers.
                    voteReadBook(v.getContext(), item);
                }
                break;
            case R.id.tvTotal:
            case R.id.tvAddReply:
            case R.id.tvcontent:
                if (v.getTag() != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> item = (Map<String, Object>) v.getTag();
                    // Opens the single-record screen for this record's pk, with no reply target
                    // (user id 0, empty name).
                    SingleReadBookActivity.launch((BaseActivity) v.getContext(),
                            JsonUtil.getItemInt(item, "pk"), 0, "", 0);
                }
                break;

            case R.id.tvModify:
                if (v.getTag() != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> item = (Map<String, Object>) v.getTag();
                    // The whole row Map is serialized to JSON and handed to the publish screen for
                    // editing, launched from the static NewReadBooksActivity instance rather than
                    // from the view's context.
                    PublishReadBookActivity.launch(NewReadBooksActivity.newReadBooksActivity,
                            JsonUtil.objectToJson(item));
                }
                break;
            case R.id.imgDiscussShare:
                if (v.getTag() != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> item = (Map<String, Object>) v.getTag();
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> books = JsonUtil.jsonToList(JsonUtil
                            .getItemString(item, "bookArrayJson"));
                    // Sharing needs a cover image, so nothing happens when the record lists no
                    // books; the image is the cover of the first book only.
                    if (books != null && books.size() > 0) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("title", "读书会阅读记录");
                        map.put("share_content", JsonUtil.getItemString(item, "content"));
                        // The shared link ends with the record's pk, so each record gets its own
                        // page.
                        map.put("url", "http://www.readingclub.example:83/mreadbook_"
                                + JsonUtil.getItemInt(item, "pk"));
                        map.put("imagePath",
                                HImageLoader.getBookImgUrl(JsonUtil.getItemString(books.get(0),
                                        "frontCover")));
                        BaseShareActivity.launch(NewReadBooksActivity.newReadBooksActivity, map);
                    }
                }
                break;

            default:
                break;
        }
    }

    private class ViewHolder extends AbsViewHolder {
        /**
         * The row currently bound to this holder; the reply list click handler reads it to learn
         * which record a tapped reply belongs to.
         */
        Map<String, Object> thisMap;
        ImageView headIV, showMyIV, discussShareIV;
        TextView praiseNumTV, nameTV, timeTV, attributeTV, contentTV, TotalCommentTV,
                addReplyTV, deleteTV, modifyTV;
        private ListView vlist, vlist2;
        private View vlistLine;

        /**
         * Horizontal strip of the record's books; final because its click listener, created in the
         * constructor, refers back to it.
         */
        private final HorizontialListView hlist;
        HItemAdapter adapter;
        DiscussTypeAdapter.VItemAdapter mItemAdapter;

        public ViewHolder(View view) {
            headIV = (ImageView) view.findViewById(R.id.ivHead);
            nameTV = (TextView) view.findViewById(R.id.tvname);
            timeTV = (TextView) view.findViewById(R.id.tvtime);
            attributeTV = (TextView) view.findViewById(R.id.tvattribute);
            contentTV = (TextView) view.findViewById(R.id.tvcontent);
            addReplyTV = (TextView) view.findViewById(R.id.tvAddReply);
            deleteTV = (TextView) view.findViewById(R.id.tvDelete);
            modifyTV = (TextView) view.findViewById(R.id.tvModify);
            showMyIV = (ImageView) view.findViewById(R.id.imgShowMy);
            praiseNumTV = (TextView) view.findViewById(R.id.tvPraiseNum);
            discussShareIV = (ImageView) view.findViewById(R.id.imgDiscussShare);
            TotalCommentTV = (TextView) view.findViewById(R.id.tvTotal);

            vlistLine = view.findViewById(R.id.vlistLine);
            // book comments of this record
            vlist = (ListView) view.findViewById(R.id.vlist);

            hlist = (HorizontialListView) view.findViewById(R.id.hlist);
            adapter = new HItemAdapter();
            hlist.setAdapter(adapter);
            // The tapped item is the book Map from HItemAdapter; its pk opens the book detail
            // screen, and any failure while reading it is ignored.
            hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) parent
                                .getAdapter().getItem(position);
                        if (map != null) {
                            BookInfoActivity.launch(hlist.getContext(),
                                    JsonUtil.getItemInt(map, "pk"));
                        }
                    } catch (Exception e) {
                    }

                }

            });

            // replies to this record
            vlist2 = (ListView) view.findViewById(R.id.vlist2);
            mItemAdapter = new DiscussTypeAdapter.VItemAdapter();
            vlist2.setAdapter(mItemAdapter);
            // A tapped reply opens the record screen aimed at that reply's author, passing the
            // record pk from thisMap with the reply's userId and userName.
            vlist2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    List<Map<String, Object>> datas = mItemAdapter.getData();
                    // Guards against an empty reply list; position is taken as an index into the
                    // same list the adapter shows.
                    if (datas != null && datas.size() > 0) {
                        SingleReadBookActivity.launch((BaseActivity) vlist2.getContext(),
                                JsonUtil.getItemInt(thisMap, "pk"),
                                JsonUtil.getItemInt(datas.get(position), "userId"),
                                JsonUtil.getItemString(datas.get(position), "userName"), 0);

                    }
                }
            });

            // These views all route to the adapter's onClick, which tells them apart by view id.
            headIV.setOnClickListener(NewReadBooksAdapter.this);
            nameTV.setOnClickListener(NewReadBooksAdapter.this);
            contentTV.setOnClickListener(NewReadBooksAdapter.this);
            discussShareIV.setOnClickListener(NewReadBooksAdapter.this);
            addReplyTV.setOnClickListener(NewReadBooksAdapter.this);
            deleteTV.setOnClickListener(NewReadBooksAdapter.this);
            modifyTV.setOnClickListener(NewReadBooksAdapter.this);
            praiseNumTV.setOnClickListener(NewReadBooksAdapter.this);
            TotalCommentTV.setOnClickListener(NewReadBooksAdapter.this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setValue(Map<String, Object> map) {
            // Each clickable view carries the row Map so onClick can act on the right record
            // without knowing the position.
            headIV.setTag(map);
            nameTV.setTag(map);
            discussShareIV.setTag(map);
            contentTV.setTag(map);
            addReplyTV.setTag(map);
            deleteTV.setTag(map);
            modifyTV.setTag(map);
            praiseNumTV.setTag(map);
            thisMap = map;
            // Marks the record as the current user's own; MainActivity.userId must be a decimal
            // integer string, otherwise Integer.parseInt throws here and the row cannot bind.
            boolean bmy = (Integer.parseInt(MainActivity.userId) == JsonUtil.getItemInt(map,
                    "userId"));
            nameTV.setText(JsonUtil.getItemString(map, "userName"));
            setIcon(JsonUtil.getItemInt(map, "userId"),
                    JsonUtil.getItemString(map, "userPicture"), headIV, 0, 0);
            timeTV.setText(JsonUtil.getItemString(map, "timeDisplayString"));
            
            // The attribute line lists at most the first two child names. With children A, B and C
            // and a bookCount of 4, the loop builds "A,B,", that text goes through
            // StringUtil.trimEnd, "..." is appended because there are more than two children, and
            // " 4本" closes the line.
            List<Map<String, Object>> childs = JsonUtil.jsonToList(JsonUtil.getItemString(map, "childArrayJson"));
            String strAttribute = "";
            if (childs != null && childs.size() > 0) {

                for (int i = 0; i < childs.size(); i++) {
                    String strChildName = JsonUtil.getItemString(childs.get(i), "name");
                    // Stops once two names have been added, at index 2 before the third name is
                    // written.
                    if (i > 1) {
                        break;
                    }
                    strAttribute = String.format("%s%s,", strAttribute, strChildName);
                }
            }

            // With no children at all, the line is just the book count, since the name part stays
            // empty and no "..." is added.
            strAttribute = String.format("%s%s %d本", StringUtil.trimEnd(strAttribute),
                    childs != null && childs.size() > 2 ? "..." : "", JsonUtil.getItemInt(map, "bookCount"));
            attributeTV.setText(strAttribute);

            String strContent = JsonUtil.getItemString(map, "content");
            // An empty or missing content hides the text view so the row doesn't keep an empty
            // gap.
            contentTV.setVisibility(TextUtils.isEmpty(strContent) ? View.GONE : View.VISIBLE);
            contentTV.setText(JsonUtil.getItemString(map, "content"));

            List<Map<String, Object>> pictures = JsonUtil.jsonToList(JsonUtil.getItemString(map,
                    "bookArrayJson"));
            if (pictures == null || pictures.size() == 0) {
                hlist.setVisibility(View.GONE);
            } else {
                hlist.setVisibility(View.VISIBLE);
                adapter.setData(pictures);
                // Holders are recycled across rows, so the strip is scrolled back to its start
                // instead of keeping the scroll offset of the previous record.
                hlist.scrollTo(0);
            }

            boolean bBookComment = false;
            List<Map<String, Object>> commentArray = JsonUtil.jsonToList(JsonUtil.getItemString(map, "bookCommentArrayJson"));
            if (commentArray != null && commentArray.size() > 0) {
                bBookComment = true;
            }

            vlist.setVisibility(bBookComment ? View.VISIBLE : View.GONE);
            vlistLine.setVisibility(bBookComment ? View.VISIBLE : View.GONE);
            if (bBookComment) {
                // A fresh comment adapter is created on each bind, so no comments from a recycled
                // row are carried over.
                DiscussTypeAdapter.VBookCommentAdapter adapter2 = new DiscussTypeAdapter.VBookCommentAdapter();
                vlist.setAdapter(adapter2);
                adapter2.setData(commentArray);
            }

            int commentCount = JsonUtil.getItemInt(map, "commentCount");

            // The total-replies label is hidden on every bind; its text is still filled in when
            // there are replies.
            TotalCommentTV.setVisibility(View.GONE);
            if (commentCount > 0) {
                TotalCommentTV.setText(String.format("共%d条回复 >", commentCount));

            }

            // Unlike the book comments, the reply adapter is reused per holder and simply gets the
            // new list.
            mItemAdapter.setData(JsonUtil.jsonToList(JsonUtil.getItemString(map, "commentArrayJson")));
            // Delete and edit are offered only on the user's own records, and the private marker
            // only when such a record has privateFlag 1.
            deleteTV.setVisibility(bmy ? View.VISIBLE : View.GONE);
            modifyTV.setVisibility(bmy ? View.VISIBLE : View.GONE);
            boolean isPrivate = JsonUtil.getItemInt(map, "privateFlag") == 1;
            showMyIV.setVisibility(bmy && isPrivate ? View.VISIBLE : View.GONE);
            // Selected state shows that the current user has voted (vote == 1); a zero vote count
            // shows no number at all.
            praiseNumTV.setSelected(JsonUtil.getItemInt(map, "vote") == 1);
            int num = JsonUtil.getItemInt(map, "voteCount");
            praiseNumTV.setText(num == 0 ? "" : num + "");
        }
    }

    private class HItemAdapter extends BaseListAdapter<Map<String, Object>> {

        @Override
        protected int getLayoutId() {
            return R.layout.book_item;
        }

        /**
         * Clears the old items before delegating, so each bind replaces the book list rather than
         * adding to it.
         */
        @Override
        public void setData(List<Map<String, Object>> data) {
            clear();
            super.setData(data);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view) {
            return new HViewHolde(view);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void setValue(AbsViewHolder holder, int position) {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder {
            View view;
            TextView tvName;
            ImageView iv;

            public HViewHolde(View view) {
                this.view = view;
                iv = (ImageView) view.findViewById(R.id.image);
                tvName = (TextView) view.findViewById(R.id.name);
            }

            /**
             * Padding is 10 dp at the outer ends of the strip and 3 dp between items. For three
             * books, item 0 gets 10 left and 3 right, item 2 gets 3 left and 10 right, and a
             * single book gets 10 on both sides.
             */
            public void setValue(Map<String, Object> book, int position) {
                // wider padding at both ends of the horizontal list
                int left = position == 0 ? 10 : 3;
                int right = position == HItemAdapter.this.getCount() - 1 ? 10 : 3;
                view.setPadding(SystemUtils.dipToPixel(view.getContext(), left), 0,
                        SystemUtils.dipToPixel(view.getContext(), right), 0);
                // A null book keeps its padding but leaves the name and cover untouched.
                if (book != null) {
                    tvName.setText(JsonUtil.getItemString(book, "name"));
                    HImageLoader.displayImage(
                            HImageLoader.getBookImgUrl(JsonUtil.getItemString(book, "frontCover")),
                            iv, HImageLoader.createOptions(0, 0));
                }
            }
        }
    }

    /**
     * Safe to call when nothing is showing; the field is cleared only after a visible dialog is
     * dismissed.
     */
    private void dismisDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Delete Read Books
     */
    @SuppressWarnings("deprecation")
    private void delReadBook(final Context cxt, final Map<String, Object> map) {
        // The record is identified only by its pk at the end of the path; the JSON body sent is an
        // empty object.
        String url = "http://www.readingclub.example:83/Reading.svc/deleteReadingRecordV2/"
                + JsonUtil.getItemInt(map, "pk");

        final Dialog dialog = Const.createAnimationDailog(cxt);
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The row is removed only when the reply has M equal to "1001" and J equal
                        // to "1". Any other parsed reply shows a delete-failed toast, and an
                        // unparseable reply closes the loading dialog silently.
                        if (cxt != null) {
                            dialog.dismiss();

                            String result = responseInfo.result;
                            @SuppressWarnings("unchecked")
                            Map<String, Object> myResult = JsonUtil
                                    .jsonToMap(result);
                            if (myResult != null) {
                                if (("" + myResult.get("M")).equals("1001")) {
                                    String myResult_J = ("" + myResult.get("J"));
                                    if ("1".equals(myResult_J)) {
                                        // The removed Map is the same instance that was bound as
                                        // the view tag, and notifyDataSetChanged redraws the list
                                        // without it.
                                        removeItem(map);
                                        notifyDataSetChanged();
                                        return;
                                    }
                                }
                                CustomToast.showWorningToast(cxt, "删除失败！");
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (cxt != null) {
                            dialog.show();
                        }
                    }

                    // On a network failure only the loading dialog is closed; the row stays and no
                    // message is shown.
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (cxt != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Vote for Read Books
     */
    @SuppressWarnings("deprecation")
    private void voteReadBook(final Context cxt, Map<String, Object> map) {
        // The new vote is the inverse of the current one: 1 becomes 0, and 0 becomes -1, which is
        // raised to 1. It is sent as the last path segment after the user id, the fixed value 10
        // and the record pk.
        int vote = JsonUtil.getItemInt(map, "vote") - 1;
        if (vote < 0) {
            vote = 1;
        }
        String url = "http://www.readingclub.example:83/Reading.svc/vote/" + MainActivity.userId + "/10/"
                + JsonUtil.getItemInt(map, "pk") + "/" + vote;

        final Dialog dialog = Const.createAnimationDailog(cxt);
        // The callback updates the same Map that is bound to the row, so the change is visible
        // after notifyDataSetChanged without reloading data.
        final Map<String, Object> myMap = map;
        JsonObject jsonObject = new JsonObject();

        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (cxt != null) {
                            dialog.dismiss();

                            String result = responseInfo.result;
                            @SuppressWarnings("unchecked")
                            Map<String, Object> myResult = JsonUtil
                                    .jsonToMap(result);
                            if (myResult != null) {
                                // On success the same toggle is applied again to the Map's current
                                // vote. For example, vote 0 with voteCount 5 becomes vote 1 with
                                // voteCount 6, and vote 1 with voteCount 6 goes back to 0 and 5.
                                if (("" + myResult.get("M")).equals("1001")) {
                                    int vote = JsonUtil.getItemInt(myMap, "vote") - 1;
                                    if (vote < 0) {
                                        vote = 1;
                                    }
                                    myMap.put("vote", vote);

                                    int count = JsonUtil.getItemInt(myMap, "voteCount");
                                    if (vote == 1) {
                                        count += 1;
                                    } else {
                                        count -= 1;
                                    }
                                    myMap.put("voteCount", count);

                                    notifyDataSetChanged();
                                    return;
                                }

                                // Any other parsed reply shows a request-failed toast, and the
                                // stored vote is left as it was.
                                CustomToast.showWorningToast(cxt, "请求失败！");
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (cxt != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (cxt != null) {
                            dialog.dismiss();
                        }
                    }
                });

    }

    /**
     * Each recycled row view gets one ViewHolder, which builds its nested adapters and listeners
     * once.
     */
    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Binds the Map at this position; the cast relies on setViewHolder above always creating a
     * ViewHolder.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void setValue(AbsViewHolder holder, int position) {
        ((ViewHolder) holder).setValue(getItem(position));
    }
}
