/*
 * Shows a pull-to-refresh, bottom-loading list of book comments, fetched from the
 * recommended-comment endpoint when tagId is 0 and from the by-tag endpoint otherwise. onRefresh
 * and onBottomLoad both go through bindData, which picks the endpoint. Each request pages by the
 * adapter's current row count in steps of 10, and the response's J field is Base64-decoded,
 * gunzipped and parsed into row maps for the adapter. A drop-down popup sets ageId, which is part
 * of both request URLs, and reloads only when the choice changes. A static reference to the live
 * instance, with refreshVoteNum and refreshReplyNum, lets counts in loaded rows be patched in
 * place without a reload.
 */
package com.zensavia.readingclub.activity.bookcomment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.RecommentBookAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class RecommendBookCommentActivity extends PullToRefreshBottomLoadActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance is alive;
     * callers must check for null before using refreshVoteNum or refreshReplyNum.
     */
    public static RecommendBookCommentActivity mRecommendBookCommentActivity;
    /**
     * Filter sent as a path segment in both URLs: 0 for the default option, 1 to 4 from the
     * popup's radio buttons.
     */
    private int ageId = 0;
    private RecommentBookAdapter2 mAdapter;
    /**
     * 0 selects the recommended-comment endpoint; any other value is sent as the tag segment of
     * queryBookCommentByTag, and values of -2 or below also hide the filter button.
     */
    private int tagId = 0;
    private String tagName;
    private TextView tvRight;
    private ImageView ivArrow;
    private PopupWindow mPopupWindow;

    /**
     * The extras are read back in onCreate; with a tagId of 0 the fixed default title is used and
     * tagName is ignored.
     */
    public static void launch(Context cxt, int tagId, String tagName) {
        Intent intent = new Intent(cxt, RecommendBookCommentActivity.class);
        intent.putExtra("tagId", tagId);
        intent.putExtra("tagName", tagName);

        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_books);
        // Reuses the hot-books layout and hides its type bar, which this screen does not use.
        findViewById(R.id.llHotBookType).setVisibility(View.GONE);

        mRecommendBookCommentActivity = this;
        tagId = getIntent().getIntExtra("tagId", 0);
        tagName = getIntent().getStringExtra("tagName");
        setTitle(tagId == 0 ? "推荐书评" : tagName);

        mAdapter = new RecommentBookAdapter2(-1, this);
        mLoadListView.setDividerHeight(0);
        mLoadListView.setSelector(R.color.transparent);
        mLoadListView.setAdapter(mAdapter);

        // The filter button, tvRight, ivArrow and the click listener are set up only when tagId is
        // greater than -2, so showIndexPopup is reachable only in that case.
        findViewById(R.id.vRight).setVisibility(tagId > -2 ? View.VISIBLE : View.GONE);
        if (tagId > -2) {
            tvRight = (TextView) findViewById(R.id.title_right_tv);
            tvRight.setText("全部");
            ivArrow = (ImageView) findViewById(R.id.ivArrow);
            findViewById(R.id.vRight).setOnClickListener(this);
        }
        // Initial load: turns on the swipe spinner and fetches the first page without the loading
        // dialog.
        onRefresh();
    }

    @Override
    protected void onDestroy() {
        mRecommendBookCommentActivity = null;
        super.onDestroy();

    }


    /**
     * Finds the first row whose pk equals the comment id, overwrites its vote and voteCount and
     * stops searching. The list is redrawn even when no row matches. The maps edited here are the
     * adapter's own rows, so the change shows up without a request.
     */
    public void refreshVoteNum(int singleBookCommentId, int vote, int voteNum) {
        if (mAdapter != null) {
            for (Map<String, Object> item : mAdapter.getData()) {
                int pk = JsonUtil.getItemInt(item, "pk");
                if (singleBookCommentId == pk) {
                    item.put("vote", vote);
                    item.put("voteCount", voteNum);
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same lookup as refreshVoteNum, but only commentCount is replaced.
     */
    public void refreshReplyNum(int singleBookCommentId, int replyNum) {
        if (mAdapter != null) {
            for (Map<String, Object> item : mAdapter.getData()) {
                int pk = JsonUtil.getItemInt(item, "pk");
                if (singleBookCommentId == pk) {
                    item.put("commentCount", replyNum);

                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vRight:
                showIndexPopup(v);
                break;
        }
    }
    /**
     * Reloads from the first page, so the list is fetched again with the current
     * MainActivity.userId in the URL.
     */
    public void successLoginRefresh() {
        onRefresh();
    }
    @Override
    public void onRefresh() {
        // Skips the spinner when no swipe layout is present.
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
        bindData(false, false);
    }

    @Override
    public void onBottomLoad(ListView listView) {
        bindData(false, true);
    }

    /**
     * Chooses the endpoint from tagId. Both callers pass showDialog as false, so refreshes and
     * bottom loads never show the loading dialog.
     */
    private void bindData(boolean showDialog, boolean isLoadMore) {
        if (tagId == 0) {
            getBookComment(showDialog, isLoadMore);
        } else {
            queryBookCommentByTag(showDialog, isLoadMore);
        }
    }

    private void dismissWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private void showIndexPopup(View v) {
        // Closes an open popup before showing it again, so two copies are never shown at once.
        dismissWindow();

        // The popup and its listeners are built once and reused on later taps, so the checked
        // radio button stays selected between openings.
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow();
            View view = LayoutInflater.from(this).inflate(R.layout.popup_right_menu_appbar, null);

            ((RadioGroup) view.findViewById(R.id.rg)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup rg, int arg1) {
                    // Copies the checked button's label onto the title button.
                    tvRight.setText(((RadioButton) rg.findViewById(rg.getCheckedRadioButtonId())).getText().toString());
                    int cid;
                    // Maps the checked button to a filter value: rb2 to rb5 give 1 to 4, and any
                    // other id gives 0; for example, checking rb3 gives cid 2.
                    switch (rg.getCheckedRadioButtonId()) {
                        case R.id.rb2:
                            cid = 1;
                            break;
                        case R.id.rb3:
                            cid = 2;
                            break;
                        case R.id.rb4:
                            cid = 3;
                            break;
                        case R.id.rb5:
                            cid = 4;
                            break;
                        default:
                            cid = 0;
                            break;
                    }
                    dismissWindow();
                    // Only a changed filter reloads from the first page; choosing the current
                    // option again just closes the popup.
                    if (ageId != cid) {
                        ageId = cid;
                        onRefresh();
                    }
                }

            });
            mPopupWindow.setAnimationStyle(R.style.tabdown_anim_style);
            mPopupWindow.setFocusable(true);
            mPopupWindow.update();
            mPopupWindow.setOutsideTouchable(true); // 设置外部可点击
            // A background drawable is set together with outside-touchable so that taps outside
            // the popup can close it.
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setContentView(view);
            // Fixed size of 102 by 213 dp, converted to pixels for the screen density.
            mPopupWindow.setWidth(SystemUtils.dipToPixel(this, 102));
            mPopupWindow.setHeight(SystemUtils.dipToPixel(this, 213));

            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Turns the arrow from 180 to 360 degrees around its centre, undoing the turn
                    // made when the popup opened; fillAfter keeps the final angle.
                    RotateAnimation anim = new RotateAnimation(180f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(500);
                    anim.setFillAfter(true);
                    ivArrow.startAnimation(anim);
                }

            });
        }
        // Shown below the tapped button, shifted 50 dp to the left.
        mPopupWindow.showAsDropDown(v, -SystemUtils.dipToPixel(this, 50), 0);


        // Turns the arrow from 0 to 180 degrees around its centre over 500 ms and holds that angle
        // until the dismiss animation runs.
        RotateAnimation anim = new RotateAnimation(0f, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        ivArrow.startAnimation(anim);
    }

    /**
     * 说明   推荐书评
     */
    private void getBookComment(boolean showDialog, boolean isLoadMore) {
        // When paging, the offset is the number of rows already loaded, so after two full pages of
        // 10 the next request starts at offset 20; a refresh starts at 0. The path carries userId,
        // ageId, offset and page size, in that order.
        int offset = isLoadMore ? mAdapter.getCount() : 0;
        String url = "http://www.bookclub.example:83/Reading.svc/queryRecommendedBookComment2/" + MainActivity.userId + "/"
                + ageId + "/" + offset + "/" + 10;
        // A dialog is created for every request but is shown in onStart only when showDialog is
        // true.
        final Dialog dialog = Const.createAnimationDailog(this);

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
                new JsonObject().toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Results that arrive while activity is null are ignored.
                        if (activity != null) {
                            // The loading state ends before the body is parsed, so it ends even
                            // when the response is not a success.
                            endLoad(true);
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);

                            if (resultMap != null) {
                                // Only an M value of "1001" is handled as success. Other values
                                // show a failure toast, and a body that parses to a null map is
                                // dropped without any message.
                                if (("" + resultMap.get("M")).equals("1001")) {
                                    String data = "" + resultMap.get("J");
                                    // J holds the rows Base64-encoded and gzip-compressed;
                                    // decoding, decompressing as UTF-8 and parsing yields one map
                                    // per row.
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                    if (datas != null) {
                                        // A refresh clears the existing rows before setData; a
                                        // bottom load leaves them in place.
                                        if (!isLoadMore) {
                                            mAdapter.clear(mLoadListView);
                                        }
                                        mAdapter.setData(datas);
                                        // A page with fewer than 10 rows turns bottom loading off;
                                        // a page of exactly 10 leaves it on, even if the next page
                                        // turns out to be empty.
                                        mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                                    }

                                } else {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                            }
                        }

                    }

                    @Override
                    public void onStart() {
                        if (activity != null) {
                            if (showDialog) {
                                dialog.show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            // On failure only the loading state and the dialog are ended; no toast
                            // is shown and the current rows are kept.
                            endLoad(false);
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * 说明   根据标签获取对应的好书评论
     */
    private void queryBookCommentByTag(boolean showDialog, boolean isLoadMore) {
        // Same paging as getBookComment, with tagId placed before ageId in the path.
        int offset = isLoadMore ? mAdapter.getCount() : 0;
        String url = "http://www.bookclub.example:83/Reading.svc/queryBookCommentByTag/" + MainActivity.userId + "/"
                + tagId + "/" + ageId + "/" + offset + "/" + 10;
        final Dialog dialog = Const.createAnimationDailog(this);

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
                new JsonObject().toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            endLoad(true);
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);

                            if (resultMap != null) {
                                // Same status check, decoding, clearing and end-of-list rules as
                                // in getBookComment.
                                if (("" + resultMap.get("M")).equals("1001")) {
                                    String data = "" + resultMap.get("J");
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                    if (datas != null) {
                                        if (!isLoadMore) {
                                            mAdapter.clear(mLoadListView);
                                        }
                                        mAdapter.setData(datas);
                                        mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                                    }

                                } else {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                            }
                        }

                    }

                    @Override
                    public void onStart() {
                        if (activity != null) {
                            if (showDialog) {
                                dialog.show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            endLoad(false);
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * setValue only calls the parent, so rows render exactly as they do in RecommentBookAdapter.
     */
    private class RecommentBookAdapter2 extends RecommentBookAdapter {

        public RecommentBookAdapter2(int id, RecommendBookCommentActivity context) {
            super(id, context);
        }

        @Override
        protected void setValue(BaseListAdapter<Map<String, Object>>.AbsViewHolder holder, int position) {
            super.setValue(holder, position);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A refresh happens only when the login request returns RESULT_OK and its successLogin
        // extra is true.
        if(resultCode==RESULT_OK) {
            if (requestCode == MyConfig.REQUEST_LOGIN) {
                boolean hadLogin = data.getBooleanExtra("successLogin", false);

                if (hadLogin) {
                    successLoginRefresh();
                }
            }
        }
    }
}
