/*
 * Shows a ranked list of recent popular books, ten per page, for one of three counting modes
 * chosen by three tabs. Each tab sets the type field and calls changeType, which marks the tab and
 * reloads the list from the first page; bottom loading requests further pages. Every request puts
 * the user id, type, offset and page size into the URL path. A static reference to the live
 * instance lets other code read the current type through getHotBooksType and
 * getHotBooksStringType. A drop-down popup with a rotating arrow lets the user pick an age item,
 * which is stored in ageId.
 */
package com.zensavia.readingclub.activity.tabhome;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.HotBooksAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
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

import org.json.JSONObject;

/**
 * 近期热书
 */
public class HotBooksActivity extends PullToRefreshBottomLoadActivity {

    /**
     * Set in onCreate and cleared in onDestroy; the static getters below read type through it.
     */
    public static HotBooksActivity hotBooksActivity;
    private HotBooksAdapter mAdapter;

    private int ageId = 0;//书籍等级id

    private ImageView ivArrow;
    private TextView tvItem1, tvItem2, tvItem3, tvRight;

    private PopupWindow mPopupWindow;
    /**
     * Always 1, 2 or 3: it comes from the launch extra or a tab click, and it becomes a path
     * segment of the request URL.
     */
    private int type = 1;//1：人有；2：人想读；3.人读过

    /**
     * The type passed here is what onCreate reads back, with 1 used when the extra is absent.
     */
    public static void launch(Context cxt, int type) {
        Intent intent = new Intent(cxt, HotBooksActivity.class);
        intent.putExtra("type", type);
        cxt.startActivity(intent);
    }

    public static int getHotBooksType() {
        // Returns 1 when no instance is alive, matching the default type.
        return hotBooksActivity != null ? hotBooksActivity.type : 1;
    }

    public static String getHotBooksStringType() {
        // Returns "" when no instance is alive or the type is outside 1 to 3.
        if (hotBooksActivity != null) {
            switch (getHotBooksType()) {
                case 1:
                    return "人有";
                case 2:
                    return "人想读";
                case 3:
                    return "人读过";
            }
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("type", 1);
        hotBooksActivity = this;
        setContentView(R.layout.activity_hot_books);
        setTitle("近期热书榜");

        mAdapter = new HotBooksAdapter();
        mLoadListView.setDividerHeight(0);
        mLoadListView.setSelector(R.color.transparent);
        mLoadListView.setAdapter(mAdapter);
        // The bottom view stays hidden until a reply calls hasMoreLoad with its page size.
        mLoadListView.hideBottomView();

        tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setText("全部");
        ivArrow = (ImageView) findViewById(R.id.ivArrow);

        // Both the header text and its arrow start hidden, although the vRight view still opens
        // the popup.
        tvRight.setVisibility(View.GONE);
        ivArrow.setVisibility(View.GONE);

        tvItem1 = (TextView) findViewById(R.id.tvItem1);
        tvItem2 = (TextView) findViewById(R.id.tvItem2);
        tvItem3 = (TextView) findViewById(R.id.tvItem3);

        findViewById(R.id.vRight).setOnClickListener(this);
        tvItem1.setOnClickListener(this);
        tvItem2.setOnClickListener(this);
        tvItem3.setOnClickListener(this);

        // Starts the first request with the type from the intent and marks the matching tab.
        changeType();
    }

    @Override
    protected void onDestroy() {
        hotBooksActivity = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vRight:
                showIndexPopup(v);
                break;
            case R.id.tvItem1:
                type = 1;
                changeType();
                break;
            case R.id.tvItem2:
                type = 2;
                changeType();
                break;
            case R.id.tvItem3:
                type = 3;
                changeType();
                break;
        }
        super.onClick(v);
    }

    /**
     * Exactly one tab is selected for types 1 to 3; the list is reloaded and scrolled back to the
     * top.
     */
    private void changeType() {
        tvItem1.setSelected(type == 1);
        tvItem2.setSelected(type == 2);
        tvItem3.setSelected(type == 3);

        onRefresh();
        mLoadListView.setSelection(0);
    }

    private void dismissWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    private void showIndexPopup(View v) {
        // A popup already on screen is closed before it is shown again at the new anchor.
        dismissWindow();
        // The popup and its listeners are built on the first open only and reused afterwards, so
        // the age picked earlier stays checked.
        if (mPopupWindow == null) {
            mPopupWindow = new PopupWindow();
            View view = LayoutInflater.from(this).inflate(R.layout.popup_right_menu_appbar, null);
            ((RadioGroup) view.findViewById(R.id.rg)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // The header text is set to the label of the radio button just checked.
                    tvRight.setText(((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString());

                    int cid;
                    // Maps the buttons to age ids rb2 to 1, rb3 to 2, rb4 to 3 and rb5 to 4; any
                    // other button, such as the first, gives 0.
                    switch (group.getCheckedRadioButtonId()) {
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
                    // Picking the age already in use only closes the popup; a different one
                    // refreshes the list.
                    if (HotBooksActivity.this.ageId != cid) {
                        HotBooksActivity.this.ageId = cid;
                        onRefresh();
                    }
                }
            });
            mPopupWindow.setAnimationStyle(R.style.tabdown_anim_style);
            mPopupWindow.setFocusable(true);
            mPopupWindow.update();
            mPopupWindow.setOutsideTouchable(true);
            // A background drawable is set together with outside-touchable so that a touch outside
            // the popup closes it.
            mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
            mPopupWindow.setContentView(view);
            // The fixed size of 102 by 213 dp is converted to pixels for the current screen.
            mPopupWindow.setWidth(SystemUtils.dipToPixel(this, 102));
            mPopupWindow.setHeight(SystemUtils.dipToPixel(this, 213));
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // On dismiss the arrow turns from 180 back to 360 degrees; fillAfter keeps it
                    // at the final angle after the animation.
                    RotateAnimation anim = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(500);
                    anim.setFillAfter(true);
                    ivArrow.startAnimation(anim);
                }
            });
        }
        // Opens below the anchor view, moved 50 dp to the left.
        mPopupWindow.showAsDropDown(v, -SystemUtils.dipToPixel(this, 50), 0);

        // The opening turn of 0 to 180 degrees is undone by the 180 to 360 turn in the dismiss
        // listener.
        RotateAnimation anim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(500);
        anim.setFillAfter(true);
        ivArrow.startAnimation(anim);
    }

    @Override
    public void onRefresh() {
        if (mSwipeRefreshLayout != null) {
            // The spinner is switched on here because a refresh can also come from a tab click,
            // not only from a pull.
            mSwipeRefreshLayout.setRefreshing(true);
        }
        getBertelsmannGroup(false);
    }

    @Override
    public void onBottomLoad(ListView listView) {
        getBertelsmannGroup(true);
    }

    /**
     * 获取近期热书列表
     *
     * @param isLoadMore 是否加载更多
     */
    private void getBertelsmannGroup(final boolean isLoadMore) {
        // A refresh always asks for offset 0; load-more uses getAllCount, so type 2 with 30 rows
        // loaded requests ".../2/30/10".
        int offset = 0;
        if (isLoadMore) {
            offset = mAdapter.getAllCount();
        }
        String url = "http://api.bookclub.example:83/Reading.svc/queryRecentPopularBook2/" + MainActivity.userId + "/" + type + "/" + offset + "/10";
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {
                        if (activity == null) {
                            return;
                        }
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            // The loading state ends before parsing, so it ends even if the reply
                            // holds no usable result.
                            endLoad(true);
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                String M = resultMap.get("M") + "";
                                if (M.equals("1001")) {
                                    String data = resultMap.get("J") + "";
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                    // Existing rows are cleared only on refresh; on load-more they
                                    // are kept and the new page is handed to setData.
                                    if (!isLoadMore) {
                                        mAdapter.clear(mLoadListView);
                                    }
                                    mAdapter.setData(datas);
                                    // Ten rows mean another page may exist; fewer, or no list at
                                    // all, stop bottom loading.
                                    mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                                } else {
                                    CustomToast.showWorningToast(HotBooksActivity.this, "请求失败！");
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            endLoad(false);
                        }
                    }
                });
    }
}
