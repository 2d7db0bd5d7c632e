/*
 * Lists topic and column search results, each an item map with "type", "pk", "follow" and display
 * fields. A row tap opens the special-topic page for type 1 and the personal-column page for any
 * other type. A tap on tvFollow sends a GET request to a type-specific endpoint. On a successful
 * reply it flips the map's "follow" value and refreshes the list. Both paths read the item map
 * from view tags set in setValue and go through onClick, which drops clicks when ExitUtil says the
 * hosting page is not current.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.specialtopics.SinglePersonalColumnActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

/**
 * 专题
 */
public class HomeSearchSubjectItemAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    public void setData(List<Map<String, Object>> data, int searchState) {
        super.setData(data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_home_search_subject_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View v) {
        return new HomeSearchSubjectItemAdapter.ViewHolder(v);
    }

    @Override
    public void onClick(View v) {
        BaseActivity currentPage = (BaseActivity) v.getContext();
        if (!ExitUtil.getInstance().isCurrentPage(currentPage)) {
            return;
        }
        switch (v.getId()) {
            // tvFollow carries the item map as its plain tag; the row view uses the keyed tag read
            // in the default branch.
            case R.id.tvFollow:
                if (v.getTag() != null) {
                    Map<String, Object> columnMap = (Map<String, Object>) v.getTag();
                    followAction(columnMap, v);
                }
                break;
            default:
                if (v.getTag(R.id.adapter_item) != null) {
                    Map<String, Object> columnMap = (Map<String, Object>) v.getTag(R.id.adapter_item);
                    int columnType = JsonUtil.getItemInt(columnMap, "type");
                    // Only type 1 records a TCAgent event before opening; both branches pass the
                    // item's "pk" as the id.
                    if (columnType == 1) {
                        TCAgent.onEvent(v.getContext(), "搜索进入专题");
                        SingleSpecialTopicActivity.launch((BaseActivity) v.getContext(), SingleSpecialTopicActivity.class, JsonUtil.getItemInt(columnMap, "pk"));
                    } else {
                        SinglePersonalColumnActivity.launch((BaseActivity) v.getContext(), JsonUtil.getItemInt(columnMap, "pk"));
                    }
                }
                break;
        }
    }

    /**
     * 关注
     */
    private void followAction(Map<String, Object> columnMap, View v) {
        // The requested state is the opposite of the current one. A "follow" of 0 sends 1, and any
        // other value sends 0.
        final int followed = JsonUtil.getItemInt(columnMap, "follow");
        int columnId = JsonUtil.getItemInt(columnMap, "pk");

        int columnType = JsonUtil.getItemInt(columnMap, "type");
        // Type 1 uses the public-column endpoint, and every other type uses the personal-column
        // endpoint.
        String str = columnType == 1 ? "http://reading.example:83/Reading.svc/followPublicColumn" : "http://reading.example:83/Reading.svc/followPersonalColumn";
        // The path is endpoint/userId/columnId/targetState. For example, user 7, column 42 and
        // follow 0 give ".../7/42/1".
        String reqUrl = str + "/" + MainActivity.userId + "/" + columnId + "/" + (followed == 0 ? 1 : 0);
        // An empty JSON object is passed as the body, and the inputs are carried in the URL.
        XutilsHttpClient.sendHttpJson(v.getContext(), HttpRequest.HttpMethod.GET, reqUrl, new JsonObject().toString(), new RequestCallBack<String>() {

            @Override
            public void onStart() {
                if (v.getContext() == null) {
                    return;
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (v.getContext() == null) {
                    return;
                }

                // If the result does not parse to a map, nothing is shown and the item is left
                // unchanged.
                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                if (resultMap != null) {
                    // Concatenating with "" turns a missing "M" into "null", which fails the
                    // comparison and shows the failure toast.
                    if (!(resultMap.get("M") + "").equals("1001")) {
                        CustomToast.showWorningToast(v.getContext(), "请求失败！");
                        return;
                    }

                    // A "J" of "-1" is reported as a failed operation and leaves the follow state
                    // unchanged.
                    if ((resultMap.get("J") + "").equals("-1")) {
                        CustomToast.showWorningToast(v.getContext(), "操作失败！");
                        return;
                    }

                    // The item map is changed in place, so the adapter's data sees the new state,
                    // and notifyDataSetChanged rebinds the visible rows.
                    columnMap.put("follow", followed == 0 ? 1 : 0);
                    notifyDataSetChanged();

                }

            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (v.getContext() == null) {
                    return;
                }
            }
        });
    }

    private class ViewHolder extends AbsViewHolder {

        View view;
        ImageView headIV;
        TextView tvName, tvNoteCount, tvFollow;

        public ViewHolder(View v) {
            this.view = v;
            headIV = (ImageView) v.findViewById(R.id.ivHead);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvNoteCount = (TextView) v.findViewById(R.id.tvNoteCount);
            tvFollow = (TextView) v.findViewById(R.id.tvFollow);
            this.view.setOnClickListener(HomeSearchSubjectItemAdapter.this);
            tvFollow.setOnClickListener(HomeSearchSubjectItemAdapter.this);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void setValue(Map<String, Object> item) {
            String strPicture = JsonUtil.getItemString(item, "picture");
            // An empty picture uses the built-in drawable. Otherwise an 84 by 84 image URL is
            // built from the picture value and loaded asynchronously.
            if (TextUtils.isEmpty(strPicture)) {
                headIV.setImageDrawable(headIV.getResources().getDrawable(R.drawable.attention_personal_column));
            } else {
                HImageLoader.displayImage(HImageLoader.getBookImgUrl2(strPicture, 84, 84), headIV, HImageLoader.createOptions(0, 0));
            }

            tvName.setText(JsonUtil.getItemString(item, "name"));

            int type = JsonUtil.getItemInt(item, "type");
            int articleCount = JsonUtil.getItemInt(item, "articleCount");
            // Type 1 shows the article title. Other types show the user name cut to 8 by
            // getLimitSubString plus the article count, for example "name · 日志12".
            if (type == 1) {
                tvNoteCount.setText(JsonUtil.getItemString(item, "articleTitle"));
            } else {
                String strUserName = StringUtil.getLimitSubString(JsonUtil.getItemString(item, "userName"), 8);
                tvNoteCount.setText(String.format("%s · 日志%d", strUserName, articleCount));
            }

            // setValue hides the follow button on every bind, while its tag is still refreshed.
            tvFollow.setVisibility(View.GONE);
            tvFollow.setTag(item);
            view.setTag(R.id.adapter_item, item);
        }
    }

}
