/*
 * Binds each map-backed reading entry to a list row showing its text, vote and comment counts, an
 * optional date header and a horizontal strip of book covers. ViewHolder writes the row's map into
 * the tag of four text views, and the adapter's shared onClick reads that tag back to know which
 * entry was tapped. Tapping the text, comment or details opens the entry's screen by its "pk", and
 * tapping a book cover opens that book. Tapping the vote count sends a GET request and, only when
 * the server answers code 1001, flips "vote", adjusts "voteCount" in the same map and redraws the
 * list. HItemAdapter is a nested adapter that each row reloads with the books parsed from
 * "bookArrayJson".
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabreading.SingleReadBookActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 发现（我读的书）item
 *
 */
public class NewMyReadBooksAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_newmyread_books_item;
    }


    @Override
    public void onClick(View v) {
        // Every case reads the item from the view's tag, which ViewHolder.setValue sets on bind,
        // so a view that has never been bound has a null tag and the click is ignored.
        switch (v.getId()) {
            case R.id.tvcontent:
            case R.id.tvComment:
            case R.id.tvDetails:
                if (v.getTag() != null) {
                    @SuppressWarnings("unchecked")
					Map<String, Object> item = (Map<String, Object>) v.getTag();

                    // The remaining arguments are fixed values; only the entry's "pk" varies with
                    // the tapped row.
                    SingleReadBookActivity.launch((BaseActivity) v.getContext(), JsonUtil.getItemInt(item, "pk"), 0, "", 0);
                }
                break;
            case R.id.tvPraiseNum:
                if (v.getTag() != null) {
					Map<String, Object> item = (Map<String, Object>) v.getTag();
                    voteReadBook(v.getContext(), item);
                }
                break;

            default:
                break;
        }
    }


    private Dialog dialog;

    /**
     * Dismisses only a dialog that is still showing, then drops the reference so a later call does
     * nothing.
     */
    private void dismisDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Sends the new vote state to the server and changes the local map only after a success code
     * comes back, so a failed request leaves the row as it was.
     */
    private void voteReadBook(final Context cxt, final Map<String, Object> map) {
        // toggle: 0 -> 1, 1 -> 0
        int vote = JsonUtil.getItemInt(map, "vote") - 1;
        if (vote < 0) {
            vote = 1;
        }
        // Path segments in order: the user id, the constant 10, the entry pk, then the new vote
        // value; for example, a user id of 7, a pk of 42 and a current vote of 1 give
        // "vote/7/10/42/0".
        String url = new StringBuilder("http://www.readingclub.example:83/Reading.svc/")
                .append("vote").append("/")
                .append(MainActivity.userId).append("/")
                .append("10").append("/")
                .append(JsonUtil.getItemInt(map, "pk")).append("/")
                .append(vote).toString();
        // This local dialog shadows the field, so dismisDialog never touches the spinner shown
        // here.
        final Dialog dialog = Const.createAnimationDailog(cxt);
        JsonObject jsonObject = new JsonObject();
        // The body is the empty JSON object "{}"; all parameters travel in the URL.
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        if (cxt != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (cxt != null) {
                            dialog.dismiss();
                            @SuppressWarnings("unchecked")
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                // Prefixing "" turns a missing "M" into the string "null" instead
                                // of throwing, and it also lets a numeric 1001 match.
                                if (("" + resultMap.get("M")).equals("1001")) {
                                    // The toggle is recomputed from the map when the response
                                    // arrives rather than reused from the request, so it reflects
                                    // whatever "vote" holds at that moment.
                                    int vote = JsonUtil.getItemInt(map, "vote") - 1;
                                    if (vote < 0) {
                                        vote = 1;
                                    }
                                    map.put("vote", vote);
                                    // A vote that becomes 1 adds one to the count, and one that
                                    // becomes 0 removes one; for example, "vote" 0 with
                                    // "voteCount" 5 becomes 1 and 6.
                                    if (vote == 1) {
                                        map.put("voteCount", JsonUtil.getItemInt(map, "voteCount") + 1);
                                    } else {
                                        map.put("voteCount", JsonUtil.getItemInt(map, "voteCount") - 1);
                                    }
                                    // Rebinding the rows redraws the count text and the selected
                                    // state from the updated map.
                                    notifyDataSetChanged();

                                    String data = "" + resultMap.get("J");
                                    MyLog.v(TAG, "data = " + data);
                                } else {
                                    // A parsed response with any other code shows a warning; a
                                    // response that fails to parse dismisses the dialog and shows
                                    // nothing.
                                    CustomToast.showWorningToast(cxt, "请求失败！");
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        MyLog.v(TAG, "onFailure() : msg = " + msg);
                        if (cxt != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void setValue(AbsViewHolder holder, int position) {
        ((ViewHolder) holder).setValue(getItem(position));
    }

    /**
     * Holds one row's views plus its own nested cover adapter, which is created once per holder
     * and reloaded on each bind.
     */
    private class ViewHolder extends AbsViewHolder {
        TextView contentTV;//内容
        ImageView showMyIV;//小纸条查看自己
        TextView praiseNumTV;//点赞量
        TextView commentTV;//评论量
        TextView detailsTV;//查看详情
        LinearLayout LLDate;
        TextView dateTV;//发表日期
        private final HorizontialListView hlist;
        HItemAdapter adapter;

        public ViewHolder(View view) {
            contentTV = (TextView) view.findViewById(R.id.tvcontent);
            showMyIV = (ImageView) view.findViewById(R.id.imgShowMy);
            praiseNumTV = (TextView) view.findViewById(R.id.tvPraiseNum);
            commentTV = (TextView) view.findViewById(R.id.tvComment);
            detailsTV = (TextView) view.findViewById(R.id.tvDetails);
            LLDate = (LinearLayout) view.findViewById(R.id.llDate);
            dateTV = (TextView) view.findViewById(R.id.tvDate);
            hlist = (HorizontialListView) view.findViewById(R.id.hlist);
            adapter = new HItemAdapter();
            hlist.setAdapter(adapter);

            // Items come from HItemAdapter's maps, and any exception while reading them or
            // launching is swallowed, so a bad cover item does nothing.
            hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) parent.getAdapter().getItem(position);
                        if (map != null) {
                            BookInfoActivity.launch(hlist.getContext(), JsonUtil.getItemInt(map, "pk"));
                        }
                    } catch (Exception e) {

                    }

                }
            });
            // All four text views share the outer adapter as their listener; onClick tells them
            // apart by view id.
            contentTV.setOnClickListener(NewMyReadBooksAdapter.this);
            praiseNumTV.setOnClickListener(NewMyReadBooksAdapter.this);
            commentTV.setOnClickListener(NewMyReadBooksAdapter.this);
            detailsTV.setOnClickListener(NewMyReadBooksAdapter.this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setValue(Map<String, Object> item) {
            // The same map object goes into each tag, so a vote update made through one tag is
            // seen by the whole row on the next bind.
            contentTV.setTag(item);
            praiseNumTV.setTag(item);
            commentTV.setTag(item);
            detailsTV.setTag(item);

            String strContent = JsonUtil.getItemString(item, "content");
            contentTV.setVisibility(TextUtils.isEmpty(strContent) ? View.GONE : View.VISIBLE);
            contentTV.setText(JsonUtil.getItemString(item, "content"));
            boolean vPrivate = JsonUtil.getItemInt(item, "privateFlag") == 1;
            // Integer.parseInt throws if MainActivity.userId is null or not a decimal integer, so
            // a user id must be set before rows are bound.
            boolean isMy = Integer.parseInt(MainActivity.userId) == JsonUtil.getItemInt(item, "userId");
            // The icon shows only for the viewer's own entry when it is also marked private
            // ("privateFlag" 1).
            showMyIV.setVisibility((isMy && vPrivate) ? View.VISIBLE : View.GONE);
            praiseNumTV.setSelected(JsonUtil.getItemInt(item, "vote") == 1);//点赞
            int voteCount = JsonUtil.getItemInt(item, "voteCount");
            // A zero count shows empty text instead of "0"; comments likewise show only when above
            // zero.
            praiseNumTV.setText(voteCount == 0 ? "" : voteCount + "");
            int commentCount = JsonUtil.getItemInt(item, "commentCount");
            commentTV.setText(commentCount > 0 ? commentCount + "" : "");
            //边看边说
            List<Map<String, Object>> pictures = JsonUtil.jsonToList(JsonUtil.getItemString(item, "bookArrayJson"));
            // A missing, unparsable or empty "bookArrayJson" hides the strip and leaves the nested
            // adapter's old data untouched.
            if (pictures == null || pictures.size() == 0) {
                hlist.setVisibility(View.GONE);
            } else {
                hlist.setVisibility(View.VISIBLE);
                adapter.setData(pictures);
                // A recycled row may have been scrolled, so the strip is reset to its first cover.
                hlist.scrollTo(0);
            }
            //分割
            dateTV.setText(JsonUtil.getItemString(item, "time"));
            // Only entries with "showDate" 1 show the date header; the text is still set when it
            // is hidden.
            LLDate.setVisibility(JsonUtil.getItemInt(item, "showDate") == 1 ? View.VISIBLE : View.GONE);
        }
    }

    private class HItemAdapter extends BaseListAdapter<Map<String, Object>> {

        @Override
        protected int getLayoutId() {
            return R.layout.book_item;
        }

        @Override
        public void setData(List<Map<String, Object>> data) {
            // Calls clear() before the base setData, so each bind starts from an emptied adapter
            // rather than one still holding the previous row's books.
            clear();
            super.setData(data);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view) {
            return new HViewHolde(view);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position) {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder {
            ImageView iv;
            TextView tvName;
            View view;

            public HViewHolde(View view) {
                this.view = view;
                iv = (ImageView) view.findViewById(R.id.image);
                tvName = (TextView) view.findViewById(R.id.name);
            }

            public void setValue(Map<String, Object> map, int position) {
                // The outer edges get 10dp and the inner gaps 3dp; with a single book, position 0
                // is also the last item, but the first branch wins, giving 10dp left and 3dp
                // right.
                if (position == 0) {
                    view.setPadding(SystemUtils.dipToPixel(view.getContext(), 10), 0, SystemUtils.dipToPixel(view.getContext(), 3), 0);
                } else if (position == getCount() - 1) {
                    view.setPadding(SystemUtils.dipToPixel(view.getContext(), 3), 0, SystemUtils.dipToPixel(view.getContext(), 10), 0);
                } else {
                    view.setPadding(SystemUtils.dipToPixel(view.getContext(), 3), 0, SystemUtils.dipToPixel(view.getContext(), 3), 0);
                }
                // Padding is applied even for a null map, so spacing stays the same when an item
                // has no data.
                if (map != null) {
                    tvName.setText(JsonUtil.getItemString(map, "name"));
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(map, "frontCover")), iv, HImageLoader.createOptions(0, 0));
                }
            }
        }

    }

}
