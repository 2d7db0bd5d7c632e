/*
 * Shows the signed-in user's children as a list of up to four entries, followed by an add entry
 * while there is room. Tapping an entry opens the add/edit child screen. onCreate sets up the
 * title bar from the "comeFrom" extra, attaches MyChildAdapter and calls onRefresh, which empties
 * the adapter and runs queryAllChild. That GET request uses the "userId" from the application's
 * shared preferences. On result code "1001" the "J" field is Base64-decoded, gunzipped as UTF-8,
 * parsed into a list of maps and handed to the adapter.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * 我的孩子
 */
public class MyChildListActivity extends BaseBackActivity {

    /**
     * Points at the running instance from onCreate until onDestroy, so other code can reach it,
     * for example to call the public onRefresh; it is null at all other times.
     */
    public static MyChildListActivity childListActivity;
    private TextView tvRight;
    /** 列表控件 */
    private ListView mLoadListView;
    /** 适配器 */
    private MyChildAdapter mAdapter;
    /**
     * 0 shows the back button and hides the confirm button, and 1 does the reverse; any other
     * value hides both.
     */
    private int comeFrom = 0;

    /**
     * Starts the screen for a result with MyConfig.REQUESTCODE. comeFrom travels as the "comeFrom"
     * extra and is read back in onCreate, where a missing extra counts as 0.
     */
    public static void launch(Activity cxt, int comeFrom) {
        Intent intent = new Intent(cxt, MyChildListActivity.class);
        intent.putExtra("comeFrom", comeFrom);
        cxt.startActivityForResult(intent, MyConfig.REQUESTCODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mychildlist);
        setTitle("我的孩子");
        childListActivity = this;

        comeFrom = getIntent().getIntExtra("comeFrom", 0);
        findViewById(R.id.title_left).setVisibility(comeFrom == 0 ? View.VISIBLE : View.GONE);
        tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setVisibility(comeFrom == 1 ? View.VISIBLE : View.GONE);
        tvRight.setText("确认");
        tvRight.setOnClickListener(this);

        mLoadListView = (ListView) findViewById(R.id.lv_listview);

        mLoadListView.setDividerHeight(0);
        mLoadListView.setSelector(R.color.transparent);
        mAdapter = new MyChildAdapter();
        mLoadListView.setAdapter(mAdapter);

        onRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_right_tv:
            toMain();
            break;

        }
    }

    /**
     * Closes every activity tracked by ExitUtil, then opens MainActivity and finishes this screen,
     * so the main screen is reached with the tracked screens already closed.
     */
    private void toMain() {
        ExitUtil.getInstance().finishAll();
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Clearing first makes the old rows disappear while the request runs. If the request fails or
     * is rejected, the adapter keeps no children and only the extra row counted by getCount
     * remains.
     */
    public void onRefresh() {
        mAdapter.clear();
        queryAllChild();
    }

    /**
     * 获取用户下的所有孩子信息
     */
    private void queryAllChild() {
        final String url = "http://www.readingclub.example:83/ChildInfo.svc/getAllChild/"
                + MyApplication.getApplication().sp.getString("userId", "");
        // The dialog is shown in onStart and dismissed in both onSuccess and onFailure. Each
        // callback checks activity first, so nothing touches the UI once that field is null.
        final Dialog dialog = Const.createAnimationDailog(MyChildListActivity.this);
        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        if (activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                // "1001" is the success code. M is concatenated with "", so a
                                // missing key becomes the text "null" and falls through to the
                                // failure toast instead of throwing.
                                if (("" + resultMap.get("M")).equals("1001")) {
                                    // J holds a Base64 string of gzip-compressed UTF-8 JSON, which
                                    // is decoded into the list of children.
                                    String data = "" + resultMap.get("J");
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
                                            Base64.decode(data), "UTF-8"));
                                    mAdapter.setData(datas);
                                } else {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    private class MyChildAdapter extends BaseListAdapter<Map<String, Object>> {
        @Override
        protected int getLayoutId() {
            return R.layout.adapter_mychild;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view) {
            return new ViewHolder(view);
        }

        /**
         * Reports one row more than the data while there are fewer than four children; setValue's
         * null branch draws that slot as the add entry. With four children no extra row is
         * counted, which matches the "at most 4" hint. Example: 2 children give 3 rows, and 4
         * children give 4 rows.
         */
        @Override
        public int getCount() {
            int count = super.getCount();
            // 未满4位时多出一项作为添加按钮
            if (count<4) {
                count = count + 1;
            }
            return count;
        }

        /**
         * Keeps the map it last displayed, so a tap opens the editor for that child, or the add
         * flow when the map is null.
         */
        private class ViewHolder extends AbsViewHolder implements View.OnClickListener {

            View view;
            ImageView iv;
            TextView tvName, tvBirthday, tvAgeInfo;
            Map<String, Object> map;

            public ViewHolder(View view) {
                this.view = view.findViewById(R.id.view_item);
                this.iv = (ImageView) view.findViewById(R.id.iv);
                this.tvName = (TextView) view.findViewById(R.id.tvName);
                this.tvBirthday = (TextView) view.findViewById(R.id.tvBirthday);
                this.tvAgeInfo = (TextView) view.findViewById(R.id.tvAgeInfo);
                this.view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The second argument is true when a child map is present, meaning edit rather
                // than add. The last argument is true when the adapter's getCount, which includes
                // any add row, exceeds 2.
                AddEditChildActivity
                        .launch(MyChildListActivity.this, map != null, map, getCount() > 2);
            }

            @Override
            public void setValue(Map<String, Object> map) {
                this.map = map;
                if (map != null) {
                    iv.setVisibility(View.GONE);
                    tvName.setText(JsonUtil.getItemString(map, "nickname")); // 昵称
                    tvName.setTextColor(getResources().getColor(R.color.black));
                    tvAgeInfo.setVisibility(View.VISIBLE);

                    // The birthday is expected as year-month-day joined by hyphens. bis[0], bis[1]
                    // and bis[2] are the year, month and day; the month and day also feed the
                    // constellation lookup.
                    String[] bis = JsonUtil.getItemString(map, "birthday").split("-"); // 生日
                    tvBirthday.setText(String.format("%1$s年%2$s月%3$s日出生", bis[0], bis[1], bis[2]));
                    Calendar cal = Calendar.getInstance();
                    // 如果生日 小于系统日期
                    int year = cal.get(Calendar.YEAR) - Integer.parseInt(bis[0]);
                    int month = cal.get(Calendar.MONTH) + 1 - Integer.parseInt(bis[1]);
                    if (month < 0 && year > 0) {
                        month = month + 12;
                        year = year - 1;
                    }

                    String age = "";

                    // month stays negative only when no year could be borrowed, i.e. the birth
                    // month lies later in the current year or in a future year; that case shows
                    // "还未出生".
                    if (month < 0) {
                        age = "还未出生";
                    } else {
                        // A year count with month 0 shows only "N岁". Year 0 with month 0 means the
                        // child was born this month and shows "未满月".
                        if (year > 0) {
                            age = year + "岁";
                        }
                        if (month > 0) {
                            age += month + "个月";
                        } else if ((month == 0) && (year == 0)) {
                            age = "未满月";
                        }
                    }

                    // Only the age text sits inside the color tag, so it alone takes that color
                    // while the constellation name after it keeps the view's own text color.
                    tvAgeInfo.setText(Html.fromHtml("<font color=\"#FF5A60\">" + age + "</font> "
                            + DateUtils.getConstellation(Integer.parseInt(bis[1]), Integer.parseInt(bis[2]))));

                    // 生肖
                    Drawable right = getResources().getDrawable(
                            JsonUtil.getZodiac(JsonUtil.getItemInt(map, "daughterOrSon"),
                                    JsonUtil.getItemInt(map, "zodiac")));
                    // The zodiac icon is chosen from the child's "daughterOrSon" and "zodiac"
                    // integers and placed to the right of the age text.
                    tvAgeInfo.setCompoundDrawablesWithIntrinsicBounds(null, null, right, null);
                } else { // add btn
                    iv.setVisibility(View.VISIBLE);
                    // Sets the add icon to 36dp square in code, which overrides the layout's size
                    // for this row.
                    iv.getLayoutParams().width = iv.getLayoutParams().height = SystemUtils.dipToPixel(
                            iv.getContext(), 36);
                    setIcon(0, "", iv, R.drawable.lsl_add, 0);
                    tvName.setTextColor(getResources().getColor(R.color.blue));
                    tvName.setText("添加");
                    tvBirthday.setText("最多能添加4位");
                    tvAgeInfo.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Clearing the static reference on destroy stops it from keeping the finished activity
        // reachable.
        childListActivity = null;
        super.onDestroy();
    }
}
