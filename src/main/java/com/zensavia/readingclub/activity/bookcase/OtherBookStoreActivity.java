/*
 * Shows another user's bookcase on the inherited bookcase screen, adding a title-bar button and a
 * like toggle for that user. launch packs the viewed user's id, name and book count into the
 * Intent, and onCreate reads them back to build the title, wire the button and like panel, and
 * fetch the current like state. Tapping the like panel flips hasVote locally first, updates icons
 * and animation, then reports the new state, and a failed report flips it back. A scroll listener
 * hides the like panel while the list moves further down and shows it again when it moves back up.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * 他的书房
 *
 */
public class OtherBookStoreActivity extends BookStoreActivity {
    /**
     * Whether the signed-in user has liked this bookcase: set from getVote's reply, flipped on
     * each tap, and reverted by addVote's failure callback.
     */
    private boolean hasVote = false;

    private RelativeLayout rlVote;
    private ImageView ivVoteBack;
    private ImageView ivVotePre;

    /**
     * @param userId      被查看书房所属用户Id
     * @param name:       被查看书房所属用户名称
     * @param booksNumber 被查看书房所属用户藏书数
     */
    public static void launch(Context cxt, int userId, String name, int booksNumber) {
        // A zero id falls back to the signed-in user's id; if that string does not parse, the
        // error is printed and zero is passed on.
        if (userId == 0)
            try {
                userId = Integer.parseInt(MainActivity.userId);
            } catch (Exception e) {
                e.printStackTrace();
            }

        Intent intent = new Intent(cxt, OtherBookStoreActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("name", name);
        intent.putExtra("bookCount", booksNumber);
        cxt.startActivity(intent);

    }

    @Override
    protected void initTitle() {
        initTitle(R.drawable.icon_back, 0, "", null, null);
    }

    private String name;

    @Override
    public void setContentView(int layoutResID) {
        // Whatever layout id the base class passes in, this screen always inflates its own layout.
        super.setContentView(R.layout.activity_otherbookstore);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This local shadows the field, which is assigned only when the extra is non-empty and
        // otherwise stays null for the wish-list launch in onClick. For a name N and 12 books the
        // title becomes N plus the bookcase suffix, followed by (12).
        String name = getIntent().getStringExtra("name");
        int booksNumber = getIntent().getIntExtra("bookCount", 0);
        if (TextUtils.isEmpty(name))
            name = "TA的书房";
        else
            name = (this.name = name) + "的书房";
        setTitle(String.format("%s(%d)", name, booksNumber));
        TextView tvRight = (TextView) findViewById(R.id.title_right_tv3);
        // The cast requires the title view to sit inside a RelativeLayout; the margin values are
        // in pixels.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tvRight.getLayoutParams();
        layoutParams.setMargins(0, 0, 15, 0);
        tvRight.setLayoutParams(layoutParams);
        tvRight.setText("加心愿单");
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setOnClickListener(this);

        rlVote = (RelativeLayout) findViewById(R.id.rlVote);
        ivVoteBack = (ImageView) findViewById(R.id.ivVoteBack);
        ivVotePre = (ImageView) findViewById(R.id.ivVotePre);
        // The like panel may be absent from the layout, so both its click handler and the scroll
        // listener depend on it being found.
        if (rlVote != null) {
            rlVote.setOnClickListener(OtherBookStoreActivity.this);
            mLoadListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    /**
                     * 滑动停止时触发
                     */
                    try {
                        // Compares the first visible row and its top offset with those saved at
                        // the previous idle. With 5 saved, stopping at 3 shows the panel and
                        // stopping at 7 hides it. On the same row, a top at or above the saved top
                        // means the content moved up, so the panel hides.
                        if (scrollState == SCROLL_STATE_IDLE) {
                            if (mLastIndex > mLoadListView.getFirstVisiblePosition())
                                rlVote.setVisibility(View.VISIBLE);
                            else if (mLastIndex == mLoadListView.getFirstVisiblePosition()) {
                                if (view.getChildAt(0).getTop() <= mLastPosition) {
                                    rlVote.setVisibility(View.GONE);
                                } else
                                    rlVote.setVisibility(View.VISIBLE);
                            } else
                                rlVote.setVisibility(View.GONE);
                            // Saved for the next idle comparison. With no visible children
                            // getChildAt(0) returns null, and the resulting exception is caught
                            // and printed, leaving the saved values unchanged.
                            mLastIndex = mLoadListView.getFirstVisiblePosition();
                            mLastPosition = view.getChildAt(0).getTop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }

            });
        }

        // Runs after the like icons are found, because its callback calls changeSelectStatus on
        // them.
        getVote();
    }

    private int mLastIndex;
    private int mLastPosition;

    /**
     * Swaps both the panel background and the thumb icon together, so they always show the same
     * state.
     */
    private void changeSelectStatus(boolean hasVote) {
        ivVoteBack.setImageResource(hasVote ?
                R.drawable.book_case_vote_selected : R.drawable.book_case_vote);
        ivVotePre.setImageResource(hasVote ?
                R.drawable.bc_thumbs_up_selected : R.drawable.bc_thumbs_up_normal);
    }

    /**
     * 缩放动画，创建缩放动画对象
     */
    private void changeAnimation() {
        // Grows the thumb from half to full size around its centre over 300 ms; fillAfter keeps it
        // at full size afterwards.
        ScaleAnimation scaleAnim = new ScaleAnimation(.5f, 1f, .5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, .5f);
        scaleAnim.setDuration(300);
        scaleAnim.setFillAfter(true);
        ivVotePre.startAnimation(scaleAnim);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_tv3:
                // An empty or zero signed-in id means nobody is logged in, so the login flow opens
                // instead.
                if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
                    MainActivity.mainActivity.toLogin(this);
                } else {
                    MarkAsWantReadActivity.launch(this, userId, name);
                }
                break;

            case R.id.rlVote:
                if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
                    MainActivity.mainActivity.toLogin(this);
                    break;
                }
                // The flip happens before the request so addVote sends the new state. The icons
                // change without waiting for the server.
                hasVote = !hasVote;
                changeSelectStatus(hasVote);
                changeAnimation();
                addVote();
                break;
            case R.id.rlSelectedTag:
                ChooseClassifyActivity.launch(v.getContext(), 2, userId, 1, 0);
                break;
            case R.id.tvAllTag:// 已选中全部时再点击无反应
                // Tapping the all-tags filter while it is already selected does nothing, which
                // avoids a needless reload.
                if (tagId != TYPE_ALL) {
                    clickAll();
                    onRefresh();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 请求点赞状态
     */
    private void getVote() {
        String url = "http://www.bookclub.example:83/Reading.svc/getVote/";
        // The path carries the viewer's id, a fixed segment and the viewed user's id.
        url += MainActivity.userId + "/16/" + userId;
        JSONObject jsonObject = new JSONObject();
        XutilsHttpClient.sendHttpJson(OtherBookStoreActivity.this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> userInfo) {
                // Nothing is done when the inherited activity reference is null.
                if (activity != null) {
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(userInfo.result);
                    if (resultMap != null) {
                        // Concatenating with an empty string turns a missing M into the text null,
                        // so only a code of exactly 1001 counts as success.
                        if (!(resultMap.get("M") + "").equals("1001")) {
                            CustomToast.showWorningToast(activity, "请求失败！");
                            return;
                        }
                        String data = resultMap.get("J") + "";

                        // J must parse as an integer. Exactly 1 means liked, and any other number
                        // means not liked.
                        hasVote = Integer.parseInt(data) == 1;
                        changeSelectStatus(hasVote);
                    }
                }
            }

            @Override
            public void onStart() {
                if (activity == null) {

                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (activity == null) {

                }
            }
        });
    }

    /**
     * 点赞/取消点赞
     */
    private void addVote() {
        // Captured by the callbacks, so the toast and any revert use the value that was sent, even
        // if the user taps again before the reply arrives.
        int vote = hasVote ? 1 : 0;
        String url = "http://www.bookclub.example:83/Reading.svc/vote/";
        url += MainActivity.userId + "/16/" + userId + "/" + vote;
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> userInfo) {
                if (activity != null) {
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(userInfo.result);
                    if (resultMap != null) {
                        // A reply that arrives but carries a failure code only shows a toast. The
                        // local state and icons keep the tapped value.
                        if (!(resultMap.get("M") + "").equals("1001")) {
                            CustomToast.showWorningToast(activity, "请求失败！");
                        } else
                            CustomToast.showWorningToast(activity, vote == 1 ? "点赞成功" : "取消成功");
                    }
                }
            }

            @Override
            public void onStart() {
                if (activity == null) {

                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (activity == null) {

                }
                if (activity != null) {
                    // Sets the opposite of what was sent, undoing the tap. For example, a failed
                    // send of 1 leaves hasVote false and restores the unliked icons.
                    hasVote = vote != 1;
                    changeSelectStatus(hasVote);
                    CustomToast.showWorningToast(activity, "请求失败！");
                }
            }
        });
    }


}
