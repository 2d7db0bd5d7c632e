/*
 * Shows columns found by a search as list rows and lets the user submit to a column, or add and
 * remove an article, through a GET request. The mode chosen at construction drives both binding
 * and clicks: mode 1 shows a submission status label and hides the button, and any other mode
 * shows an add/remove button with its state. Each row's item map is stored as a view tag, so
 * onClick reads the same map that setValue bound. The request callbacks write the new state back
 * into that map and call notifyDataSetChanged to redraw.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.specialtopics.SubmissionToColumnActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

/**
 * 搜索出的专题日志
 *
 */
public class SearchColumnAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    /**
     * 搜索出的专栏from 1：投稿到专栏里过来 2：添加学历养成投稿到专栏过来
     */
    private int mComeFrom = 1;

    /**
     * Sent as the third path segment of both request URLs; it is stored as given and never changed
     * here.
     */
    private int mExperienceId = 0;

    /**
     * comeFrom selects the mode: 1 for the submission list, any other value for the add/remove
     * list; experienceId is only passed on in request URLs.
     */
    public SearchColumnAdapter(int comeFrom, int experienceId) {
        super();
        mComeFrom = comeFrom;
        mExperienceId = experienceId;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_column_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Holds one row's views; the adapter itself is the click listener for the button and the whole
     * row, and the tags set in setValue carry the item map to onClick.
     */
    private class ViewHolder extends AbsViewHolder {

        ImageView ivHead;
        TextView tvFollow, tvName, tvNoteCount, tvStatus;
        LinearLayout llColumn;

        public ViewHolder(View view) {
            ivHead = (ImageView) view.findViewById(R.id.ivHead);
            tvFollow = (TextView) view.findViewById(R.id.tvFollow);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvNoteCount = (TextView) view.findViewById(R.id.tvNoteCount);
            tvStatus = (TextView) view.findViewById(R.id.tvStatus);
            llColumn = (LinearLayout) view.findViewById(R.id.llColumn);
            tvFollow.setOnClickListener(SearchColumnAdapter.this);
            llColumn.setOnClickListener(SearchColumnAdapter.this);
        }

        @Override
        public void setValue(final Map<String, Object> map) {
            if (null != map) {
                // The button gets the map as its tag in both modes, so a click can find its item.
                tvFollow.setTag(map);

                /**
                 * 头像
                 */
                HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "picture"), 84,
                        84), ivHead, HImageLoader.createOptions(0, 0));

                /**
                 * 名称
                 */
                tvName.setText(JsonUtil.getItemString(map, "name"));

                /**
                 * 日志数
                 */
                int articleCount = JsonUtil.getItemInt(map, "articleCount");

                // In mode 1 the row carries the map tag so a row click can submit; in the other
                // mode llColumn gets no tag here, and onClick's null check decides whether a row
                // click does anything.
                if (mComeFrom == 1) {
                    llColumn.setTag(map);
                    /**
                     * 搜索专栏没有添加按钮
                     */
                    tvNoteCount.setText(String.format("%d篇日志", articleCount));
                    int submissionStatus = JsonUtil.getItemInt(map, "submissionStatus");
                    String strStatus = "";
                    // Maps submissionStatus to a label: 1, 2 and 3 have text, while any other
                    // value, such as 4, leaves the label empty, and the next lines then hide the
                    // view.
                    switch (submissionStatus) {
                        case 1: {
                            strStatus = "管理员收录";
                        }
                            break;
                        case 2: {
                            strStatus = "审核已通过";
                        }
                            break;
                        case 3: {
                            strStatus = "已投稿，待审核";
                        }
                            break;
                        default: {

                        }
                            break;
                    }

                    tvStatus.setText(strStatus);
                    tvStatus.setVisibility(TextUtils.isEmpty(strStatus) ? View.GONE : View.VISIBLE);
                    tvFollow.setVisibility(View.GONE);

                } else {
                    // The other mode shows the count as 日志N, for example articleCount 5 gives 日志5,
                    // and uses the button to add or remove.
                    tvNoteCount.setText(Html.fromHtml(String.format("日志%d", articleCount)));
                    /**
                     * 是否已经添加
                     */
                    int isArticleInThisColumn = JsonUtil.getItemInt(map, "isArticleInThisColumn");
                    // isArticleInThisColumn 0 means not yet added, so the label is hidden and the
                    // button reads 添加 in green; any other value shows 已添加 and a red 移除 button.
                    tvStatus.setText("已添加");
                    tvStatus.setVisibility(isArticleInThisColumn == 0 ? View.GONE : View.VISIBLE);
                    tvFollow.setText(isArticleInThisColumn == 0 ? "添加" : "移除");
                    setFollowStyle(isArticleInThisColumn == 0 ? true : false);
                }
            }
        }

        /**
         * 设置关注和取消关注的样式
         *
         * @param isFollow 是否关注
         */
        private void setFollowStyle(boolean isFollow) {
            // isFollow true gives green text and a green stroke background, false gives the red
            // pair; colour and background follow the same flag.
            tvFollow.setTextColor(tvFollow.getResources().getColor(isFollow ? R.color.green : R.color.red));
            tvFollow.setBackgroundResource(isFollow ? R.drawable.xml_green_stroke : R.drawable.xml_red_stroke);
        }
    }

    /**
     * Row clicks and button clicks both read the item map from the tag; a view with no tag does
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llColumn: {
                if (v.getTag() != null) {
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> itemMap = (Map<String, Object>) v.getTag();
                    int submissionStatus = JsonUtil.getItemInt(itemMap, "submissionStatus");
                    // A row click only submits when submissionStatus is 4; every other status,
                    // including 1 to 3, shows the already-submitted warning instead.
                    if (submissionStatus == 4) {
                        submissionAction(v, itemMap);
                    } else {
                        CustomToast.showWorningToast(v.getContext(), "已投稿过该专题了");
                    }

                }
                break;
            }
            case R.id.tvFollow: {
                if (v.getTag() != null) {
                    @SuppressWarnings("unchecked")
                    final Map<String, Object> itemMap = (Map<String, Object>) v.getTag();
                    // The button submits in mode 1 and adds or removes in the other mode.
                    if (mComeFrom == 1) {
                        submissionAction(v, itemMap);
                    } else {
                        addAction(v, itemMap);
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds a GET URL from the user id, the item pk, mExperienceId and an action code, shows a
     * wait dialog while the request runs, and handles the reply.
     */
    private void submissionAction(final View v, final Map<String, Object> itemMap) {
        int submissionStatus = JsonUtil.getItemInt(itemMap, "submissionStatus");
        // Status 3 gives action 2 and any other status gives action 1; for example, status 4 sends
        // action 1.
        final int action = submissionStatus == 3 ? 2 : 1;
        String url = "http://www.readingclub.example:83/Reading.svc/publicColumnSubmission/" + MainActivity.userId + "/"
                + JsonUtil.getItemInt(itemMap, "pk") + "/" + mExperienceId + "/" + action;

        // 弹出等待窗口
        final Dialog dialog = Const.createAnimationDailog(v.getContext());
        // The dialog is shown in onStart and closed in onSuccess or onFailure, so it stays up for
        // the length of the request; the body sent is an empty JSON object.
        XutilsHttpClient.sendHttpJson(v.getContext(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (null != v.getContext()) {
                            dialog.dismiss();
                            @SuppressWarnings("unchecked")
                            Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                            if (map != null) {
                                // Success needs two checks in order: M must read as the string
                                // 1001, then J as 1. Each value is joined to an empty string, so a
                                // missing key becomes "null" and fails its check.
                                if (!("" + map.get("M")).equals("1001")) {
                                    CustomToast.showWorningToast(v.getContext(), "请求失败！");
                                } else {
                                    if (!("" + map.get("J")).equals("1")) {
                                        CustomToast.showWorningToast(v.getContext(), "操作失败！");
                                    } else {
                                        // 关闭所有相关界面
                                        if (mComeFrom == 1) {
                                            // In mode 1 a successful submission shows a thank-you
                                            // toast and closes the submission screen through its
                                            // static instance, if one exists, then returns without
                                            // touching the item map.
                                            if (null != SubmissionToColumnActivity.submissionToColumnActivity) {
                                                CustomToast.showRightToast(v.getContext(), "感谢投稿，会尽快审核！");
                                                SubmissionToColumnActivity.submissionToColumnActivity.finish();
                                            }
                                            return;

                                        }
                                        // Otherwise the status is rolled forward locally: action 2
                                        // sets it to 4 and action 1 sets it to 3, and the redraw
                                        // shows the new label.
                                        itemMap.put("submissionStatus", action == 2 ? 4 : 3);
                                        notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (null != v.getContext()) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On failure only the dialog closes; the map is left unchanged and no
                        // message is shown.
                        if (null != v.getContext()) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Toggles the article's membership in a column: isArticleInThisColumn 0 sends action 1 to add,
     * and any other value sends action 2 to remove. The dialog and reply checks follow
     * submissionAction but use a different endpoint.
     */
    private void addAction(final View v, final Map<String, Object> itemMap) {
        final int action = JsonUtil.getItemInt(itemMap, "isArticleInThisColumn") == 0 ? 1 : 2;

        /**
         * 添加到专栏
         */
        String url = "http://www.readingclub.example:83/Reading.svc/personalColumnSubmission/" + MainActivity.userId + "/"
                + JsonUtil.getItemInt(itemMap, "pk") + "/" + mExperienceId + "/" + action;
        final Dialog dialog = Const.createAnimationDailog(v.getContext());

        XutilsHttpClient.sendHttpJson(v.getContext(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (null != v.getContext()) {
                            dialog.dismiss();
                            @SuppressWarnings("unchecked")
                            Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                            if (map != null) {
                                if (!("" + map.get("M")).equals("1001")) {
                                    CustomToast.showWorningToast(v.getContext(), "请求失败！");
                                } else {
                                    if (!("" + map.get("J")).equals("1")) {
                                        CustomToast.showWorningToast(v.getContext(), "操作失败！");
                                    } else {
                                        // Mirrors the server change locally: after adding (action
                                        // 1) the flag becomes 1, and after removing it becomes 0,
                                        // so the button flips between 添加 and 移除 on redraw.
                                        itemMap.put("isArticleInThisColumn", action == 1 ? 1 : 0);
                                        notifyDataSetChanged();
                                    }
                                }
                            }
                        }

                    }

                    @Override
                    public void onStart() {
                        if (null != v.getContext()) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (null != v.getContext()) {
                            dialog.dismiss();
                        }
                    }
                });

    }
}
