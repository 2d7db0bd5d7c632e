/*
 * Shows one topic, chosen by the "pk" extra, as a header followed by a paged list of its entries,
 * which a type tab filters. The header holds the picture, name, entry count, description and
 * follow button. onCreate wires two list headers and a pinned copy of the tab row, then starts
 * getPublicColumnInfo for the header and onRefresh for the first page. Each request is a GET whose
 * reply is used only when field M is 1001; the J field is Base64-decoded and decompressed into a
 * list of maps. columnMap, filled by the header request, is read and updated by followAction.
 * mType and the adapter's item count decide which page the next list request fetches.
 */
package com.zensavia.readingclub.activity.specialtopics;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.note.WebWriteArticleActivity;
import com.zensavia.readingclub.adapter.NoteDetails4Adapter;
import com.zensavia.readingclub.model.ExperienceSaveObject;
import com.zensavia.readingclub.model.ModelExperience;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class SingleSpecialTopicActivity extends BottomLoadActivity {

    /**
     * Topic id from the launching intent. It is -1 when the extra is absent, and it goes into
     * every request URL.
     */
    private int pk;

    /**
     * Set in onCreate and cleared in onDestroy, so it refers to a live instance only while this
     * screen exists.
     */
    public static SingleSpecialTopicActivity singleSpecialTopicActivity;

    /**
     * The class is a parameter, so callers choose which activity receives the "pk" extra.
     */
    public static void launch(Context cxt, Class<?> cls, int pk) {
        Intent intent = new Intent(cxt, cls);
        intent.putExtra("pk", pk);
        cxt.startActivity(intent);
    }

    private NoteDetails4Adapter noteDetails4Adapter;
    private TextView tvNoteCount, tvFollow, tvPostNote, tvSpetialTopicContent, tvLine1, tvLine2,
            tvLine3, tvLine11, tvLine12, tvLine13, tv1, tv2, tv3, tv11, tv12, tv13, tvName;
    private ImageView ivHead;
    /**
     * Type number sent in the list URL and used to pick the highlighted tab. Its default of 2
     * highlights tv1/tv11 on first display.
     */
    private int mType = 2;
    /**
     * header holds the topic info. header1 holds the in-list tab row (tv1–tv3).
     */
    private View header, header1;
    /**
     * Pinned tab row (tv11–tv13) in the activity layout, shown only once the list has scrolled
     * past the first header.
     */
    private LinearLayout invisLayout;

    @Override
    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spetialtopic_details);
        setTitle("专题");
        singleSpecialTopicActivity = this;
        invisLayout = findViewById(R.id.invis_layout);
        Intent intent = getIntent();
        // Without an intent there is no topic id, so the screen closes and none of the setup below
        // runs.
        if (intent == null) {
            finish();
        } else {
            pk = intent.getIntExtra("pk", -1);
            // Inflated with a null parent because ListView header views get their layout params
            // from the list; the InflateParams lint warning is suppressed for this reason.
            header = LayoutInflater.from(this).inflate(R.layout.header_spetialtopic_detail, null);
            mLoadListView.addHeaderView(header);
            header1 = View.inflate(this, R.layout.header_spetialtopic_invis_layout, null);
            mLoadListView.addHeaderView(header1);
            ivHead = header.findViewById(R.id.ivHead);
            tvName = header.findViewById(R.id.tvName);
            tvNoteCount = header.findViewById(R.id.tvNoteCount);
            tvFollow = header.findViewById(R.id.tvFollow);
            tvPostNote = header.findViewById(R.id.tvPostNote);
            tvSpetialTopicContent = header.findViewById(R.id.tvSpetialTopicContent);
            tvFollow.setOnClickListener(this);
            tvPostNote.setOnClickListener(this);
            tvNoteCount.setOnClickListener(this);
            tv11 = findViewById(R.id.tv11);
            tv12 = findViewById(R.id.tv12);
            tv13 = findViewById(R.id.tv13);
            tvLine11 = findViewById(R.id.tvLine11);
            tvLine12 = findViewById(R.id.tvLine12);
            tvLine13 = findViewById(R.id.tvLine13);
            tv11.setOnClickListener(this);
            tv12.setOnClickListener(this);
            tv13.setOnClickListener(this);
            tv1 = header1.findViewById(R.id.tv1);
            tv2 = header1.findViewById(R.id.tv2);
            tv3 = header1.findViewById(R.id.tv3);
            tvLine1 = header1.findViewById(R.id.tvLine1);
            tvLine2 = header1.findViewById(R.id.tvLine2);
            tvLine3 = header1.findViewById(R.id.tvLine3);
            tv1.setOnClickListener(this);
            tv2.setOnClickListener(this);
            tv3.setOnClickListener(this);
            noteDetails4Adapter = new NoteDetails4Adapter();
            mLoadListView.setAdapter(noteDetails4Adapter);
            mLoadListView.setDividerHeight(0);
            findViewById(R.id.title_left).setOnClickListener(this);
            findViewById(R.id.title_right_tv).setVisibility(View.GONE);

            // Keeps the pinned tab row in step with scrolling so a tab row is always reachable.
            mLoadListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // Position 0 is the info header. Once the first visible position is 1 or more,
                    // that header has scrolled off and the pinned copy appears. At position 0 it
                    // hides again, which avoids showing two tab rows.
                    invisLayout.setVisibility(firstVisibleItem >= 1 ? View.VISIBLE : View.GONE);
                }
            });

            // Must run after all six tab views and their lines are looked up, because it paints
            // both rows.
            setSelectedStyle();


            // Runs in parallel with the first list page; the header fills in whenever this reply
            // arrives.
            getPublicColumnInfo();

            onRefresh();
        }
    }


    @Override
    protected void onDestroy() {
        // Cleared before super so the static never points at a destroyed instance.
        singleSpecialTopicActivity = null;
        super.onDestroy();
    }

    /**
     * Clearing first makes the adapter count 0, so queryExperienceInPublicColumn requests offset 0
     * instead of continuing from the old list.
     */
    public void onRefresh() {
        noteDetails4Adapter.clear();
        queryExperienceInPublicColumn(false);
    }


    @Override
    public void onBottomLoad(ListView listView) {
        queryExperienceInPublicColumn(true);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.tv1:
            case R.id.tv2:
            case R.id.tv3:
            case R.id.tv11:
            case R.id.tv12:
            case R.id.tv13:
                // Both tab rows share this path. Each tab view's tag holds its type number, which
                // replaces mType before restyling and reloading from offset 0.
                mType = Integer.parseInt(v.getTag().toString());
                setSelectedStyle();
                onRefresh();
                break;
            case R.id.tvFollow:
                followAction();
                break;
            case R.id.tvPostNote:
                hasMyExperienceForSubmission(v);
                break;
            case R.id.tvNoteCount:
                // Tapping the entry count opens the full entry list for this topic.
                ArticlesWithSpecialTopicActivity.launch(this, ArticlesWithSpecialTopicActivity.class, pk);
                break;
            default:
                break;
        }
    }


    /**
     * Both the in-list row and the pinned row are reset to gray with no underline, then the pair
     * matching mType is set to red. That keeps the two rows showing the same choice.
     */
    private void setSelectedStyle() {
        int intLightGray = getResources().getColor(R.color.text_light_gray);
        int intRed = getResources().getColor(R.color.red);
        tv1.setTextColor(intLightGray);
        tv2.setTextColor(intLightGray);
        tv3.setTextColor(intLightGray);
        tvLine1.setBackgroundResource(0);
        tvLine2.setBackgroundResource(0);
        tvLine3.setBackgroundResource(0);

        tv11.setTextColor(intLightGray);
        tv12.setTextColor(intLightGray);
        tv13.setTextColor(intLightGray);
        tvLine11.setBackgroundResource(0);
        tvLine12.setBackgroundResource(0);
        tvLine13.setBackgroundResource(0);

        // Mapping of type to tab: 2 goes to the first tab, 3 to the second and 1 to the third. Any
        // other value leaves all tabs gray.
        switch (mType) {
            case 1:
                tv3.setTextColor(intRed);
                tvLine3.setBackgroundResource(R.color.red);
                tv13.setTextColor(intRed);
                tvLine13.setBackgroundResource(R.color.red);
                break;
            case 2:
                tv1.setTextColor(intRed);
                tvLine1.setBackgroundResource(R.color.red);
                tv11.setTextColor(intRed);
                tvLine11.setBackgroundResource(R.color.red);
                break;
            case 3:
                tv2.setTextColor(intRed);
                tvLine2.setBackgroundResource(R.color.red);
                tv12.setTextColor(intRed);
                tvLine12.setBackgroundResource(R.color.red);
                break;
            default:

                break;
        }
    }


    /**
     * Header data for the topic, set only by a successful getPublicColumnInfo. It stays null until
     * then, and followAction changes its "follow" entry in place.
     */
    Map<String, Object> columnMap;
    private String mDes;

    /**
     * Needs columnMap to be set. The picture URL is built for an 84×84 size.
     */
    private void bindHead() {
        HImageLoader.displayImage(
                HImageLoader.getBookImgUrl2(JsonUtil.getItemString(columnMap, "picture"), 84, 84),
                ivHead, HImageLoader.createOptions(0, 0));
        tvName.setText(JsonUtil.getItemString(columnMap, "name"));
        tvNoteCount
                .setText(String.format("%d篇日志", JsonUtil.getItemInt(columnMap, "articleCount")));
        mDes = JsonUtil.getItemString(columnMap, "description");
        tvSpetialTopicContent.setText(mDes);
        // Only a "follow" value of exactly 1 is shown as followed.
        setFollowStyle(JsonUtil.getItemInt(columnMap, "follow") == 1);
    }


    /**
     * Followed shows gray text with the checkbox-style background. Not followed shows red text
     * with a red outline.
     */
    private void setFollowStyle(boolean isFollow) {
        tvFollow.setText(isFollow ? "已关注" : "+ 关注");
        tvFollow.setTextColor(tvFollow.getResources()
                .getColor(isFollow ? R.color.text_light_gray : R.color.red));
        tvFollow.setBackgroundResource(isFollow ? R.drawable.xml_cbxtext_bg
                : R.drawable.xml_red_stroke);
    }


    // 获取公共专栏相关
    public void getPublicColumnInfo() {
        // The user id and topic id are path segments. The JSON body is empty, since all parameters
        // travel in the URL.
        String url = "http://www.readingclub.example:83/Reading.svc/getPublicColumnInfo/" + MainActivity.userId + "/" + pk;
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Replies can arrive after the screen is gone; the early return avoids
                        // touching views in that case.
                        if (activity == null) {
                            return;
                        }
                        Map<String, Object> data =
                                JsonUtil.jsonToMap(responseInfo.result);
                        if (data != null) {
                            // A non-null reply whose M is not 1001 shows a toast. A null parse
                            // result is ignored silently.
                            if ((data.get("M") + "").equals("1001")) {
                                String j = data.get("J") + "";

                                // J is Base64-decoded, passed through
                                // MessageGZIP.uncompressToString as UTF-8, then parsed as a JSON
                                // list of maps.
                                List<Map<String, Object>> datas = JsonUtil
                                        .jsonToList(MessageGZIP.uncompressToString(Base64.decode(j), "UTF-8"));
                                // Only the first element describes the topic. An empty list leaves
                                // columnMap null and the header unbound.
                                if (datas != null && datas.size() > 0) {
                                    columnMap = datas.get(0);
                                    bindHead();
                                }
                            } else {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity == null) {
                            return;
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null) {
                            return;
                        }

                    }
                });
    }


    // 获取公共专栏下的经验
    private void queryExperienceInPublicColumn(final boolean isMore) {

        // Paging uses offset and size: the offset is the adapter's current count and the size is
        // 10. For example, with 20 items loaded, a bottom load asks for offset 20 and size 10 in
        // type mType.
        String url = "http://www.readingclub.example:83/Reading.svc/queryExperienceInPublicColumn/" + MainActivity.userId + "/"
                + pk + "/" + mType + "/" + noteDetails4Adapter.getCount() + "/" + 10;
        JsonObject jsonObject = new JsonObject();
        // A loading dialog is created for every request, but onStart shows it only for first-page
        // loads.
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity == null) {
                            return;
                        }
                        // The dialog is dismissed here and in onFailure, so it closes whatever the
                        // outcome, except when the activity reference is already null.
                        dialog.dismiss();
                        // Tells the base class the load finished successfully. This happens before
                        // parsing, so a malformed payload still ends the loading state.
                        endLoad(true);
                        Map<String, Object> data =
                                JsonUtil.jsonToMap(responseInfo.result);
                        if (data != null) {
                            if ((data.get("M") + "").equals("1001")) {
                                String j = data.get("J") + "";

                                List<Map<String, Object>> datas = JsonUtil
                                        .jsonToList(MessageGZIP.uncompressToString(Base64.decode(j), "UTF-8"));
                                if (datas != null) {
                                    noteDetails4Adapter.setData(datas);
                                    // Fewer than 10 items means the last page was reached. For
                                    // example, a reply of 7 turns bottom loading off, while a
                                    // reply of exactly 10 keeps it on.
                                    mLoadListView.hasMoreLoad(
                                            datas != null && datas.size() >= 10);
                                }
                            } else {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity == null) {
                            return;
                        }
                        // Bottom loads skip the blocking dialog so scrolling continues while the
                        // next page loads.
                        if (!isMore) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null) {
                            return;
                        }
                        dialog.dismiss();
                        endLoad(false);
                    }
                });
    }


    // 关注或取消关注公共专栏
    private void followAction() {

        // Before the header request succeeds, nothing says whether the user follows, so the tap is
        // ignored.
        if (columnMap == null) {
            return;
        }
        // Captured as final so the callback compares against the state at the moment of the tap.
        final int followed = JsonUtil.getItemInt(columnMap, "follow");

        // The last segment is the requested new state. For example, follow 0 sends 1 to follow,
        // and any other value sends 0 to unfollow.
        String url = "http://www.readingclub.example:83/Reading.svc/followPublicColumn/" + MainActivity.userId + "/" + pk + "/"
                + (followed == 0 ? 1 : 0);
        JsonObject jsonObject = new JsonObject();
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity == null) {
                            return;
                        }
                        dialog.dismiss();
                        Map<String, Object> data =
                                JsonUtil.jsonToMap(responseInfo.result);
                        if (data != null) {
                            if ((data.get("M") + "").equals("1001")) {
                                String j = data.get("J") + "";

                                // The call reports success in M but marks a failed operation with
                                // J equal to "-1". In that case nothing local changes.
                                if (j.equals("-1")) {
                                    CustomToast.showWorningToast(activity, "操作失败！");
                                } else {
                                    // The stored state is flipped so the next tap sends the
                                    // opposite request without reloading the header.
                                    columnMap.put("follow", followed == 0 ? 1 : 0);
                                    setFollowStyle(followed == 0);

                                    if (followed == 0) {
                                        CustomToast.showRightToast(activity,
                                                "关注成功，进入发现查看动态");
                                    }

                                    // If the topic list screen is alive, its row for this pk is
                                    // updated to the new follow state.
                                    if (AllSpecialTopicsActivity.allSpecialTopicsActivity != null) {
                                        AllSpecialTopicsActivity.allSpecialTopicsActivity
                                                .refreshOneData(1, pk, (followed == 0 ? 1 : 0));
                                    }

                                }
                            } else {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity == null) {
                            return;
                        }
                        dialog.show();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null) {
                            return;
                        }
                        dialog.dismiss();

                    }
                });
    }


    /**
     * At most one choice popup is kept; dismissPopup drops the old one before a new one is made.
     */
    private SingleChoosePopup mSingleChoosePopup;

    /**
     * The field is cleared only when the popup was showing, so a popup that was already dismissed
     * stays referenced until the next one replaces it.
     */
    private void dismissPopup() {
        if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
            mSingleChoosePopup.dismiss();
            mSingleChoosePopup = null;
        }
    }


    /**
     * Writing is refused while an entry is still saving or a failed save exists.
     */
    private void writeArticle(View v) {
        ExperienceSaveObject vExperienceSaveObject =
                ModelExperience.getSaveFailedExperienceObject();        // 存在保存失败或正在上传的日志时，不允许当前操作
        // Either condition blocks the launch and shows a toast.
        if (vExperienceSaveObject != null || ModelExperience.isSavingExperience()) {
            CustomToast.showWorningToast(activity, "还有日志在上传中，请处理后再操作");
        } else {
            WebWriteArticleActivity.launch(v.getContext(), pk, 1, "");
        }
    }


    // 查询是否有可投稿到专栏的日志
    public void hasMyExperienceForSubmission(final View v) {
        // Only the user id is sent. The answer says whether any existing entries of this user
        // could be submitted.
        String url = "http://www.readingclub.example:83/Reading.svc/existsExperienceForPublicColumnSubmission/" + MainActivity.userId;
        JsonObject jsonObject = new JsonObject();

        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity == null) {
                            return;
                        }
                        Map<String, Object> data =
                                JsonUtil.jsonToMap(responseInfo.result);
                        if (data != null) {
                            if ((data.get("M") + "").equals("1001")) {
                                String j = data.get("J") + "";

                                // J is read as a number: -1 means the check failed, 0 means there
                                // are no entries to submit, and any other value offers a choice.
                                int result = Integer.parseInt(j);
                                if (result == -1) {
                                    CustomToast.showWorningToast(activity, "操作失败！");
                                } else if (result == 0) {
                                    // With nothing to submit, the user goes straight to writing a
                                    // new entry for this topic.
                                    writeArticle(v);
                                } else {
                                    // Removes an earlier popup so repeated taps do not stack
                                    // popups.
                                    dismissPopup();
                                    mSingleChoosePopup = new SingleChoosePopup(SingleSpecialTopicActivity.this);
                                    final String[] datas = new String[]{"写日志", "从我的日志中选择"};
                                    // Index 0 writes a new entry and index 1 picks one of the
                                    // user's entries to submit to this topic.
                                    mSingleChoosePopup.setData(null, datas, true, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The clicked item carries its index under tag_id; a
                                            // click on a view without that tag does nothing. The v
                                            // here is the popup item, not the post button.
                                            if (v.getTag(R.id.tag_id) != null) {
                                                int idx = Integer.parseInt(v.getTag(R.id.tag_id).toString());
                                                if (idx == 0) {
                                                    writeArticle(v);
                                                } else if (idx == 1) {
                                                    ArticlesWithSubmissionActivity.launch(v.getContext(), pk, 1);
                                                }
                                            }
                                        }
                                    });
                                    // Anchored to the post button view passed into this method.
                                    mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
                                }
                            } else {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity == null) {
                            return;
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null) {
                            return;
                        }
                        // Unlike the header request, a network failure here is reported to the
                        // user.
                        CustomToast.showWorningToast(activity, "请求失败！");
                    }
                });
    }

}
