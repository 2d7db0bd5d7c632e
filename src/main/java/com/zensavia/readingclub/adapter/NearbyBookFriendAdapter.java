/*
 * Shows nearby readers as list rows built from maps, and lets the user follow or unfollow each
 * one. getLayoutId and setViewHolder give the base adapter its row layout and a ViewHolder whose
 * setValue fills a row from its map. The adapter is the click listener for every row and follow
 * button. A follow-button click goes through addFollow; any other click opens that person's
 * profile. The row map is shared state: it is stored as a view tag, and a successful request flips
 * its followFlag and re-binds the list.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows are maps keyed by the server's field names (userId, picture, followFlag and so on), and the
 * adapter keeps no fields of its own.
 */
public class NearbyBookFriendAdapter extends BaseListAdapter<Map<String, Object>> implements
        View.OnClickListener {

    @Override
    public void onClick(View v) {
        // Only the follow button has its own case, so a click on the row root, or on any other
        // view wired to this listener, falls to default.
        switch (v.getId()) {
            case R.id.tvStatus:
                // The map tag is set in setValue, so a button that has not been bound yet has no
                // tag and the click does nothing.
                if (v.getTag() != null) {
                    // With no usable current user id, the click goes to the login flow instead of
                    // following; the cast requires the button's context to be a BaseActivity.
                    if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
                        MainActivity.mainActivity.toLogin((BaseActivity) v.getContext());
                        return;
                    }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    addFollow(v.getContext(), map);
                }
                break;
            default:
                // Row clicks read the map stored under the adapter_item key by setValue and open
                // the profile for that row's userId.
                if (v.getTag(R.id.adapter_item) != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.adapter_item);
                    OtherPersonActivity
                            .launch(v.getContext(), JsonUtil.getItemInt(map, "userId"));
                }
                break;
        }
    }

    /**
     * The request path carries the current user id, the target user id and the new flag. The new
     * flag is the inverse of the row's followFlag: 0 gives 1, and any other value gives 0.
     */
    private void addFollow(final Context cxt, final Map<String, Object> map) {
        // follow/userId(当前用户id)/followId(关注的id)/flag(1为关注，0为取消关注)
        final int userId = JsonUtil.getItemInt(map, "userId");
        // The target id is turned into a string to compare with MainActivity.userId. Following
        // oneself is refused with a warning toast, and no request is sent.
        if (MainActivity.userId.equals(userId + "")) {
            CustomToast.showWorningToast(cxt, "不能关注自己");
            return;
        }
        // The flag is read once and captured by the callback, so the value written on success
        // comes from click time, not from the map when the response arrives.
        final int followFlag = JsonUtil.getItemInt(map, "followFlag");
        JsonObject json = new JsonObject();
        String url = "http://reading-club.example:83/Reading.svc/follow/"
                + MainActivity.userId + "/" + userId + "/" + (followFlag == 0 ? 1 : 0);
        // Each request gets its own loading dialog, shown in onStart and dismissed on either
        // failure or success.
        final Dialog dialog = Const.createAnimationDailog(cxt);
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, json.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        if (cxt != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On failure only the dialog closes; the row keeps its old followFlag and
                        // no message is shown.
                        if (cxt != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (cxt != null) {
                            dialog.dismiss();
                            @SuppressWarnings("unchecked")
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            // A response that does not parse into a map leaves the row unchanged
                            // and shows no toast.
                            if (resultMap != null) {
                                String result = resultMap.get("M") + "";
                                String state = resultMap.get("J") + "";
                                // Success needs M to be "1001" and J to be "1" at the same time;
                                // any other pair shows the failure toast.
                                if ("1001".equals(result) && "1".equals(state)) {
                                    // The toggled flag, for example 0 becoming 1, is written into
                                    // the same map the row is bound to. notifyDataSetChanged then
                                    // lets setValue swap the button between the n and s drawables.
                                    map.put("followFlag", (followFlag == 0 ? 1 : 0));
                                    notifyDataSetChanged();
                                } else {
                                    CustomToast.showWorningToast(cxt, "失败");
                                }
                            }
                        }
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_recbkfriend_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Holds one row's views, built by setViewHolder, and re-binds them from a map in setValue.
     */
    protected class ViewHolder extends AbsViewHolder {
        View view;
        ImageView headIV;
        TextView nameTV;
        public TextView tvStatus;
        TextView tvDistance;
        public TextView tvBookComment;
        public TextView tvBookNum;
        GridView hgrid;
        /**
         * Each row owns its own book grid adapter, which is cleared and refilled on every bind.
         */
        BookItemAdapter2 adapter;
        LinearLayout llYears;

        public ViewHolder(View view) {
            this.view = view;
            headIV = (ImageView) view.findViewById(R.id.ivHead);
            tvStatus = (TextView) view.findViewById(R.id.tvStatus);
            // The button stays hidden until setValue has given it a map tag and a background.
            tvStatus.setVisibility(View.GONE);
            nameTV = (TextView) view.findViewById(R.id.tvName);
            tvDistance = (TextView) view.findViewById(R.id.tvDistance);
            tvBookNum = (TextView) view.findViewById(R.id.tvBookNum);
            llYears = (LinearLayout) view.findViewById(R.id.llYears);
            tvBookComment = (TextView) view.findViewById(R.id.tvBookComment);
            hgrid = (GridView) view.findViewById(R.id.hgrid);
            adapter = new BookItemAdapter2();
            hgrid.setAdapter(adapter);
            // Both listeners are the outer adapter, whose onClick tells them apart by view id.
            tvStatus.setOnClickListener(NearbyBookFriendAdapter.this);
            this.view.setOnClickListener(NearbyBookFriendAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> map) {
            // This tag is read back by the default branch of onClick.
            view.setTag(R.id.adapter_item, map);
            setIcon(JsonUtil.getItemInt(map, "userId"),
                    JsonUtil.getItemString(map, "picture"), headIV, 0, 0);
            nameTV.setText(JsonUtil.getItemString(map, "userName"));
            int num = JsonUtil.getItemInt(map, "distance");
            // A distance of zero or less hides the label but keeps its space (INVISIBLE). It also
            // clears any text left from an earlier bind.
            if (num > 0) {
                tvDistance.setVisibility(View.VISIBLE);
                tvDistance.setText(BookUtils.getDistance(num));
            } else {
                tvDistance.setVisibility(View.INVISIBLE);
                tvDistance.setText("");
            }
            
            // The stats line is built from up to four counts, each added only when positive and
            // separated by two spaces. For example, bookCount 3, bookCommentCount 0, fansCount 5
            // and followCount 0 give "藏书3  粉丝5".
            String strDes = "";
            num = JsonUtil.getItemInt(map, "bookCount");
            if (num > 0) {
                strDes = ("藏书" + num);
            }
            num = JsonUtil.getItemInt(map, "bookCommentCount");
            if (num > 0) {
                if (TextUtils.isEmpty(strDes)) {
                    strDes = ("书评" + num);
                } else {
                    strDes += ("  书评" + num);
                }
            }
            num = JsonUtil.getItemInt(map, "fansCount");
            if (num > 0) {
                if (TextUtils.isEmpty(strDes)) {
                    strDes = ("粉丝" + num);
                } else {
                    strDes += ("  粉丝" + num);
                }
            }
            num = JsonUtil.getItemInt(map, "followCount");
            if (num > 0) {
                if (TextUtils.isEmpty(strDes)) {
                    strDes = ("关注" + num);
                } else {
                    strDes += ("  关注" + num);
                }
            }
            // When all four counts are zero or less, the line is removed entirely (GONE).
            if (TextUtils.isEmpty(strDes)) {
                tvBookNum.setVisibility(View.GONE);
            } else {
                tvBookNum.setText(strDes);
                tvBookNum.setVisibility(View.VISIBLE);
            }            
            
            int resId;
            // 0: not followed yet
            int status = JsonUtil.getItemInt(map, "followFlag");
            // Any non-zero flag counts as followed and shows the s drawable.
            if (status == 0) {
                resId = R.drawable.lsl_addfriend_n;
            } else {
                resId = R.drawable.lsl_addfriend_s;
            }
            tvStatus.setBackgroundResource(resId);
            // The map tag lets onClick and addFollow reach this row's data.
            tvStatus.setTag(map);
            tvStatus.setVisibility(View.VISIBLE);
            adapter.clear();
            adapter.setData(JsonUtil.jsonToList(JsonUtil.getItemString(map, "bookArrayJson")));
            
            try {
                // Children from the previous bind are removed before anything can return or throw,
                // so an empty or bad array leaves none shown.
                llYears.removeAllViews();
                String caj = JsonUtil.getItemString(map, "childDataArrayJson");
                // A missing or malformed JSON string throws here and is caught below, which leaves
                // llYears empty.
                JSONArray array = new JSONArray(caj);
                if (array == null || array.length() <= 0) {
                    return;
                }
                int len = array.length();
                // show at most three children
                for (int i = 0; i < len; i++) {
                    // Caps the row at three children: i runs through 0, 1 and 2, and the loop
                    // breaks at 3.
                    if (i > 2) {
                        break;
                    }
                    TextView tv = new TextView(llYears.getContext());
                    tv.setSingleLine(true);
                    JSONObject jo = array.getJSONObject(i);
                    tv.setPadding(SystemUtils.dipToPixel(llYears.getContext(), 5), 0, 0, 0);
                    tv.setTextColor(llYears.getResources().getColor(R.color.gray));
                    llYears.addView(tv);
                    // The label is the part of birthday before the first '-'; an empty birthday
                    // gives an empty label.
                    tv.setText(jo.optString("birthday").split("-")[0]);
                    // The left icon is the resource that JsonUtil.getZodiac picks from the child's
                    // daughterOrSon and zodiac values, sized to its intrinsic bounds.
                    Drawable left = llYears.getResources().getDrawable(
                            JsonUtil.getZodiac(jo.optInt("daughterOrSon"), jo.optInt("zodiac")));
                    left.setBounds(0, 0, left.getIntrinsicWidth(), left.getIntrinsicHeight());
                    tv.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
                }
            } catch (Exception e) {
                // An error on any child stops the loop. Children already added stay, the rest are
                // skipped, and the stack trace is printed.
                e.printStackTrace();
            }
        }
    }

}
