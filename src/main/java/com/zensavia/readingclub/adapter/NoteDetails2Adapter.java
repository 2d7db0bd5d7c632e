/*
 * Binds rows of note maps into a list whose look and click behaviour depend on the tagId fixed at
 * construction. The ViewHolder fills text, counters and images in setValue and keeps the bound map
 * in item, which the click handlers read later. A row click opens the note reader. When tagId is
 * 4, it instead fetches the full article through getSingleArticle and hands it to the article
 * editor. With tagId 4 a delete icon is also shown: confirming its dialog clears the image cache
 * on a worker thread, then deleteArticleAction removes the row and refreshes the counters on
 * MyNoteActivity.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.activity.note.WebWriteArticleActivity;
import com.zensavia.readingclub.activity.tabmy.MyNoteActivity;
import com.zensavia.readingclub.model.ExperienceSaveObject;
import com.zensavia.readingclub.model.ModelExperience;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class NoteDetails2Adapter extends BaseListAdapter<Map<String, Object>> {
    /**
     * Selects the row variant: 2 and 4 hide the user header, 4 alone shows the delete icon and
     * routes row clicks to the editor, and 3 alone can show the counter strip. It is public and
     * non-final, so a change after rows are bound only takes effect on the next setValue or click.
     */
    public int tagId = 0;
    /**
     * The confirm-delete dialog currently on screen, held so dismisDialog can close it from inside
     * its own button listener and then reset it to null. One field is shared by all holders, so
     * opening a second dialog replaces the reference.
     */
    private Dialog dialog;

    public NoteDetails2Adapter(int tagId) {
        this.tagId = tagId;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_note_detail_item2;
    }

    @Override
    protected AbsViewHolder setViewHolder(View root) {
        return new ViewHolder(root);
    }

    /**
     * Holder created once per inflated view by setViewHolder and reused across positions, so every
     * click handler reads the item field rather than a map captured at construction time.
     */
    protected class ViewHolder extends AbsViewHolder implements OnClickListener {
        LinearLayout llUserHead;
        ImageView imageIV;
        ImageView headIV;
        ImageView ivDel;
        TextView goodTV;
        TextView commentTV;
        TextView tvView;

        TextView nameTV;
        TextView contentTV;
        public TextView titleTV;
        View typeTalks;
        /**
         * Map last passed to setValue; click handlers read it at click time, so a recycled row
         * acts on the data it currently shows.
         */
        Map<String, Object> item;

        public ViewHolder(View view) {
            super();
            this.llUserHead = (LinearLayout) view.findViewById(R.id.llUserHead);
            this.imageIV = (ImageView) view.findViewById(R.id.image);
            this.headIV = (ImageView) view.findViewById(R.id.head);
            this.ivDel = (ImageView) view.findViewById(R.id.ivDel);
            this.goodTV = (TextView) view.findViewById(R.id.good);
            this.commentTV = (TextView) view.findViewById(R.id.comment);
            this.tvView = (TextView) view.findViewById(R.id.tvView);

            this.nameTV = (TextView) view.findViewById(R.id.name);
            this.contentTV = (TextView) view.findViewById(R.id.content);
            this.titleTV = (TextView) view.findViewById(R.id.title);
            this.typeTalks = view.findViewById(R.id.type_talks);

            // The context is cast to BaseActivity, so the adapter must live inside a BaseActivity
            // or this cast throws; nothing happens unless ExitUtil reports that activity as the
            // current page.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
                        if (tagId == 4) {
                            ExperienceSaveObject vExperienceSaveObject = ModelExperience.getSaveFailedExperienceObject();
                            // Drafts are editable only when ModelExperience holds no failed-save
                            // object and no save is running; either condition shows a warning
                            // toast instead of sending a request.
                            if (vExperienceSaveObject == null && !ModelExperience.isSavingExperience()) {
                                //调用接口查询到文章数据并传递到写文章界面
                                getSingleArticle(v, JsonUtil.getItemInt(item, "pk"));
                            } else {    //还有文章未上传成功时暂不能编辑草稿
                                CustomToast.showWorningToast(v.getContext(), "还有文章没有上传成功，暂不能编辑草稿");
                            }
                        } else {
                            // Every tagId other than 4 opens the reader for the row's pk.
                            WebNoteActivity.launch(view.getContext(), JsonUtil.getItemInt(item, "pk"));
                        }
                    }
                }
            });
            // Name, avatar and delete icon share the holder's own onClick, which dispatches on
            // view id.
            this.nameTV.setOnClickListener(this);
            this.headIV.setOnClickListener(this);
            this.ivDel.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
                switch (v.getId()) {
                    case R.id.head:
                    case R.id.name:
                        // item stays null until setValue has run, so avatar or name clicks before
                        // binding are ignored.
                        if (item != null) {
                            onIconClick(v.getContext(), JsonUtil.getItemInt(item, "userId"));
                        }
                        break;

                    //删除文章
                    case R.id.ivDel:
                        // The yes/no dialog is built by the hosting BaseActivity and stored in the
                        // adapter's dialog field; the listener parameter also named dialog shadows
                        // that field, which is why dismissal goes through dismisDialog.
                        dialog = ((BaseActivity) v.getContext()).createYesNoDialog((BaseActivity) v.getContext(), "", "删除", "取消", "你确定要删除这篇日志么？", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    // Only the positive button proceeds; any other button does
                                    // nothing here.
                                    dismisDialog();
                                    // Clears the HImageLoader cache on a new background thread,
                                    // then posts the delete back to the main looper after 300 ms,
                                    // because deleteArticleAction shows a dialog and mutates the
                                    // adapter, which must happen on the UI thread.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            HImageLoader.init().clearCache();

                                            // 清除缓存后回到主线程延迟执行删除
                                            MyApplication.getMainHandler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // v here is the delete icon, and item is read when
                                                    // the delayed task runs, so it is whatever map the
                                                    // holder is bound to at that moment.
                                                    deleteArticleAction(v, item);
                                                }
                                            }, 300);
                                        }
                                    }).start();
                                }
                            }
                        });
                        dialog.show();
                        break;
                }
            }
        }

        @Override
        public void setValue(Map<String, Object> item) {
            this.item = item;
            // A null map leaves every view with its previous contents, which may come from another
            // row since holders are recycled.
            if (item != null) {
                llUserHead.setVisibility(tagId == 2 || tagId == 4 ? View.GONE : View.VISIBLE);
                ivDel.setVisibility(tagId == 4 ? View.VISIBLE : View.GONE);
                titleTV.setText(JsonUtil.getItemString(item, "title"));
                contentTV.setText(JsonUtil.getItemString(item, "summary"));
                nameTV.setText(JsonUtil.getItemString(item, "userName"));

                int viewCount = JsonUtil.getItemInt(item, "viewCount");
                int voteCount = JsonUtil.getItemInt(item, "voteCount");
                int commentCount = JsonUtil.getItemInt(item, "replyCount");
                bindIcon(viewCount, tvView);
                bindIcon(voteCount, goodTV);
                bindIcon(commentCount, commentTV);
                // The counter strip is visible only for tagId 3 and only when at least one count
                // is positive; for example views 0, votes 2, replies 0 shows it with just the vote
                // counter.
                typeTalks.setVisibility(tagId == 3 && (viewCount > 0 || voteCount > 0 || commentCount > 0) ? View.VISIBLE : View.GONE);
                setIcon(JsonUtil.getItemInt(item, "userId"), JsonUtil.getItemString(item, "userPicture"), headIV, 0, 0);
                String strPicture = JsonUtil.getItemString(item, "firstSquarePictureUrl");
                // The cover image shows only for a non-null, non-empty firstSquarePictureUrl;
                // otherwise the view is collapsed so no image from a recycled row remains.
                if (strPicture != null && strPicture.length() > 0) {
                    imageIV.setVisibility(View.VISIBLE);
                    HImageLoader.displayImage(strPicture, imageIV, HImageLoader.createOptions(0, 0));
                } else {
                    imageIV.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Shows a positive count as its decimal text and hides the view for zero or negative
         * values, clearing the text too; e.g. 5 gives a visible "5", 0 gives empty text and GONE.
         */
        private void bindIcon(int count, TextView tv) {
            tv.setText(count > 0 ? count + "" : "");
            tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 调用接口查询到文章数据并传递到写文章界面
     */
    private void getSingleArticle(final View v, int pk) {
        // The request URL combines the static MainActivity.userId with the article pk, and the GET
        // carries an empty JSON object as body.
        String url = "http://api.readingclub.example:83/Reading.svc/getExperience2/" + MainActivity.userId + "/" + pk;
        XutilsHttpClient.sendHttpJson(v.getContext(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                if (v.getContext() == null) {

                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (v.getContext() != null) {
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    // If the body does not parse to a map, no toast is shown at all.
                    if (resultMap != null) {
                        // Success requires the response field M to read 1001 as a string;
                        // concatenating with "" turns a missing M into "null", which fails the
                        // check and shows the failure toast.
                        if (("" + resultMap.get("M")).equals("1001")) {
                            // Field J holds a Base64 string that is decoded, gunzipped as UTF-8
                            // and parsed as a JSON list; a null or empty list does nothing, and
                            // only the first element is used.
                            String data = ("" + resultMap.get("J"));
                            List<Map<String, Object>> datas = JsonUtil.
                                    jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                            if (datas != null && datas.size() > 0) {
                                Map<String, Object> map = datas.get(0);
                                // The first article map is serialized back to JSON and passed to
                                // the editor with mode 2.
                                WebWriteArticleActivity.launch(v.getContext(), 2, JsonUtil.objectToJson(map));
                            }
                        } else {
                            CustomToast.showWorningToast(v.getContext(), "请求失败！");
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (v.getContext() != null) {
                    CustomToast.showWorningToast(v.getContext(), "请求失败！");
                }
            }
        });
    }

    /**
     * 删除写的文章
     */
    private void deleteArticleAction(final View v, final Map<String, Object> item) {
        // Deletes by the row's pk for the current MainActivity.userId; the loading dialog is
        // created now but shown only once the request starts.
        String url = "http://api.readingclub.example:83/Reading.svc/deleteExperience/" + MainActivity.userId + "/" + JsonUtil.getItemInt(item, "pk");
        final Dialog loading = Const.createAnimationDailog(v.getContext());
        XutilsHttpClient.sendHttpJson(v.getContext(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                if (v.getContext() != null) {
                    loading.show();
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (v.getContext() != null) {
                    // The loading dialog is dismissed on both success and failure, but only while
                    // the view still has a context.
                    loading.dismiss();
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        // A delete counts as done only when M is 1001 and J is the string 1; M
                        // 1001 with any other J shows the operation-failed toast.
                        if (("" + resultMap.get("M")).equals("1001")) {
                            if (("" + resultMap.get("J")).equals("1")) {
                                CustomToast.showWorningToast(v.getContext(), "删除成功");
                                // Removes the bound map from the backing list (List.remove matches
                                // by equals) and redraws.
                                NoteDetails2Adapter.this.mDataList.remove(item);
                                NoteDetails2Adapter.this.notifyDataSetChanged();

                                //当全局变量存在时，更新我的日志页面
                                if (MyNoteActivity.myNoteActivity != null) {
                                    // getCount is read after the removal: if it returns 1,
                                    // initTabBar(1) is called; otherwise setDreffNum receives that
                                    // count, e.g. getCount 4 gives setDreffNum(4).
                                    if (NoteDetails2Adapter.this.getCount() == 1) {
                                        MyNoteActivity.myNoteActivity.initTabBar(1);
                                    } else {
                                        MyNoteActivity.myNoteActivity.setDreffNum(NoteDetails2Adapter.this.getCount());
                                    }
                                }
                            } else {
                                CustomToast.showWorningToast(v.getContext(), "操作失败！");
                            }
                        } else {
                            CustomToast.showWorningToast(v.getContext(), "请求失败！");
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // A network failure only closes the loading dialog; unlike the success path, no
                // toast is shown.
                if (v.getContext() != null) {
                    loading.dismiss();
                }
            }
        });
    }

    /**
     * 隐藏dialog
     */
    private void dismisDialog() {
        // Closes the dialog only if it is still showing, and drops the reference so the next
        // delete builds a new one.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
