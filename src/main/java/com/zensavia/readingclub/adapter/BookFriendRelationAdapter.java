/*
 * Lists users with a follow button and opens a user's profile when the row is tapped. Both the row
 * and the button route to the adapter's onClick, which finds the item map through view tags set in
 * setValue. Tapping the button on a followed user asks for confirmation first. addFollow then
 * sends a GET request. On success it writes the returned relation into the same map and redraws,
 * so the button label updates without reloading the list. It also broadcasts the change to
 * MyFragment and OtherPersonActivity.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.fragment.MyFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SpaceUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class BookFriendRelationAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    /**
     * Holds the most recently created confirmation dialog.
     */
    private Dialog dialog;

    /**
     * mComeFrom and mUserId are read only in setValue, to decide when relation 1 is labelled as
     * mutual following.
     */
    private int mComeFrom = 0;
    private int mUserId = 0;

    public BookFriendRelationAdapter(int comeFrom, int userId) {
        super();
        mComeFrom = comeFrom;
        mUserId = userId;
    }

    public void setData(List<Map<String, Object>> resultList, int unreaderNum) {
        super.setData(resultList);
    }

    @Override
    public void onClick(View v) {
        // Assumes the view's context is a BaseActivity; taps are acted on only while ExitUtil
        // reports it as the current page.
        BaseActivity baseActivity = (BaseActivity) v.getContext();
        if (ExitUtil.getInstance().isCurrentPage(baseActivity)) {
            switch (v.getId()) {
                case R.id.tvAction:
                    if (v.getTag() != null) {
                        final Map<String, Object> map = (Map<String, Object>) v.getTag();
                        // Relations 1 and 2 are the states shown as followed, so they need
                        // confirmation before the request; any other value follows immediately.
                        int relation = JsonUtil.getItemInt(map, "relation");
                        if (relation == 1 || relation == 2) {
                            dialog = baseActivity.createYesNoDialog(baseActivity, "确认", "取消", "是否取消关注？", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the positive button sends the request; cancelling
                                    // leaves the relation unchanged.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        addFollow(v.getContext(), map);
                                    }
                                }
                            });
                            dialog.show();
                        } else {
                            addFollow(v.getContext(), map);
                        }
                    }
                    break;

                default:
                    // The row view itself lands here; its item map is stored under
                    // R.id.adapter_item.
                    if (v.getTag(R.id.adapter_item) != null) {
                        Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.adapter_item);
                        OtherPersonActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "userId")); //跳转到他人资料页
                    }
                    break;
            }
        }
    }

    //关注
    private void addFollow(final Context cxt, final Map<String, Object> map) {

        // The relation is read again when the request is built, so the last segment is 0
        // (unfollow) for relation 1 or 2, and 1 (follow) otherwise, after the current user id and
        // the target user id.
        int relation = JsonUtil.getItemInt(map, "relation");
        // An empty JSON object is passed as the body of the GET request.
        final JsonObject json = new JsonObject();
        StringBuilder builder = new StringBuilder();
        builder.append("http://server.example:83/Reading.svc/");
        builder.append("followV2/");
        builder.append(MainActivity.userId);
        builder.append("/");
        builder.append(JsonUtil.getItemInt(map, "userId"));
        builder.append("/");
        builder.append(relation == 1 || relation == 2 ? "0" : "1");
        String url = builder.toString();
        // The loading dialog is shown in onStart and dismissed in onSuccess or onFailure.
        final Dialog dialog = Const.createAnimationDailog(cxt);
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, json.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (cxt != null) {
                            dialog.dismiss();
                            Map<String, Object> xMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (xMap != null) {
                                String M = "" + xMap.get("M");
                                String J = "" + xMap.get("J");
                                // Only M equal to "1001" together with J not equal to "-1" counts
                                // as success; J is the new relation value.
                                if (M.equals("1001") && !J.equals("-1")) {
                                    // Writing into the shared item map changes the row's next
                                    // bind, so notifyDataSetChanged redraws the button from the
                                    // updated relation.
                                    map.put("relation", J);
                                    notifyDataSetChanged();
                                    MyFragment.sendUserinfoChang(cxt, false);
                                    OtherPersonActivity.sendOtherPersonChange(cxt);
                                } else {
                                    // A parsed response that is not a success shows a warning
                                    // toast; an unparsable response (xMap null) only dismisses the
                                    // loading dialog.
                                    CustomToast.showWorningToast(cxt, "请求失败");
                                }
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
                        // Failure just closes the loading dialog; the relation and the row stay as
                        // they were.
                        if (cxt != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_book_friend_relation_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    private class ViewHolder extends AbsViewHolder {
        View view;
        ImageView ivHead;
        TextView tvName;
        TextView tvBookCount;
        TextView tvAction;
        LinearLayout llchild;

        public ViewHolder(View view) {
            super();
            this.view = view;
            ivHead = (ImageView) view.findViewById(R.id.ivHead);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvBookCount = (TextView) view.findViewById(R.id.tvBookCount);
            tvAction = (TextView) view.findViewById(R.id.tvAction);
            llchild = (LinearLayout) view.findViewById(R.id.llchild);
            this.view.setOnClickListener(BookFriendRelationAdapter.this);
            tvAction.setOnClickListener(BookFriendRelationAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            // Compared as a string with MainActivity.userId below, so the follow button is hidden
            // on the current user's own row.
            int userId = JsonUtil.getItemInt(item, "userId");
            setIcon(userId, JsonUtil.getItemString(item, "picture"), ivHead, 0, 0);
            tvName.setText(JsonUtil.getItemString(item, "userName"));
            int bookCount = JsonUtil.getItemInt(item, "bookCount");
            // A count of 0 hides the label; 12 shows "藏书12".
            tvBookCount.setText(bookCount == 0 ? "" : "藏书" + bookCount);
            tvBookCount.setVisibility(bookCount == 0 ? View.GONE : View.VISIBLE);
            // Both tags let the shared onClick find this item; the button uses the plain tag and
            // the row uses R.id.adapter_item.
            tvAction.setTag(item);
            view.setTag(R.id.adapter_item, item);
            tvAction.setVisibility(MainActivity.userId.equals(userId + "") ? View.GONE : View.VISIBLE);
            String str = "+ 关注";
            boolean isAttion = false;
            // Relation 2 shows "已关注". Relation 1 shows "互相关注" only when mComeFrom is 1 and mUserId
            // is the current user, otherwise "已关注". Any other value keeps the red "+ 关注" style.
            int relation = JsonUtil.getItemInt(item, "relation");
            if (relation == 2) {
                str = "已关注";
                isAttion = true;
            }
            if (relation == 1) {
                if (mComeFrom == 1 && MainActivity.userId.equals(mUserId + "")) {
                    str = "互相关注";
                } else {
                    str = "已关注";
                }
                isAttion = true;
            }
            tvAction.setText(str);
            tvAction.setTextColor(tvAction.getResources().getColor(isAttion ? R.color.text_light_gray : R.color.red));
            tvAction.setBackgroundResource(isAttion ? R.drawable.xml_cbxtext_bg : R.drawable.xml_red_stroke);
            // Hands the item's childDataArrayJson string and the value 3 to SpaceUtils to fill
            // llchild.
            SpaceUtils.createChildData(llchild, JsonUtil.getItemString(item, "childDataArrayJson"), 3);
        }
    }
}
