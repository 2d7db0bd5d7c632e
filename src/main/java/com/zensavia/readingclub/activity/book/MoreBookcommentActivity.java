/*
 * Shows every comment on one book, filtered by a selectable tag, with paged loading and a wrapping
 * header of tag chips. onCreate reads the book pkId, tag JSON, selected tag and comment count from
 * the intent, builds the header and loads the first page. Tapping a tag sets mSelectTag, rebuilds
 * the header so the highlight moves, and reloads from offset 0, since the tag id is part of the
 * request path. Through the static mMoreBookcommentActivity reference, other code can call
 * refreshVoteNum, refreshReplyNum or successLoginRefresh on the live instance; a successful return
 * from login also reloads.
 */
package com.zensavia.readingclub.activity.book;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BookCommentAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

//全部书评Activity
public class MoreBookcommentActivity extends PullToRefreshBottomLoadActivity {

    /**
     * Set only after the pkId check passes and cleared in onDestroy.
     */
    public static MoreBookcommentActivity mMoreBookcommentActivity;

    private int pkId = -1;
    private BookCommentAdapter mAdapter;
    private String mAllTagJson = "";
    private LinearLayout llTag;
    /**
     * Compared with each tag's pk to choose the highlight colours, and sent as the tag segment of
     * the request path; stays -1 when the intent has none.
     */
    private int mSelectTag = -1;
    /**
     * Used only for the title and never updated by loads.
     */
    private int mBookCommentCount = 0;//书评数量

    public static void launch(Context cxt, int pkId, String allTagJson, int selectTag, int bookCommentCount) {
        Intent intent = new Intent(cxt, MoreBookcommentActivity.class);
        intent.putExtra("pkId", pkId);
        intent.putExtra("allTagJson", allTagJson);
        intent.putExtra("selectTag", selectTag);
        intent.putExtra("bookCommentCount", bookCommentCount);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pkId = getIntent().getIntExtra("pkId", pkId);
        if (pkId == -1) {
            finish();
            return;
        }

        // Paired with the onPageEnd call in onDestroy.
        TCAgent.onPageStart(activity, "全部书评列表");
        mMoreBookcommentActivity = this;

        mAllTagJson = getIntent().getStringExtra("allTagJson");
        mSelectTag = getIntent().getIntExtra("selectTag", mSelectTag);
        mBookCommentCount = getIntent().getIntExtra("bookCommentCount", mBookCommentCount);

        setContentView(R.layout.activity_pulltorefresh);
        // The title count comes from the intent as it was passed; for example, 12 gives "书评(12)".
        this.setTitle("书评(" + mBookCommentCount + ")");

        View header = LayoutInflater.from(this).inflate(R.layout.header_tag, null);
        llTag = (LinearLayout) header.findViewById(R.id.llTag);

        CreateTag();
        // On older platform versions a ListView needs its headers added before setAdapter, so the
        // header goes in first.
        mLoadListView.addHeaderView(header);

        mAdapter = new BookCommentAdapter(pkId, this);
        mLoadListView.setAdapter(mAdapter);

        onRefresh();
    }

    @Override
    protected void onDestroy() {
        TCAgent.onPageEnd(activity, "全部书评列表");
        mMoreBookcommentActivity = null;
        super.onDestroy();
    }

    /**
     * 1.更新点赞数量
     * 2.刷新列表
     */
    public void refreshVoteNum(int singleBookCommentId, int vote, int voteNum) {
        if (null != mAdapter) {
            List<Map<String, Object>> datas = mAdapter.getData();
            for (Map<String, Object> item : datas) {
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
     * Same lookup as refreshVoteNum, but it updates commentCount.
     */
    public void refreshReplyNum(int singleBookCommentId, int replyNum) {
        if (null == mAdapter) {
            return;
        }

        List<Map<String, Object>> datas = mAdapter.getData();
        for (Map<String, Object> item : datas) {
            int pk = JsonUtil.getItemInt(item, "pk");
            if (singleBookCommentId == pk) {
                item.put("commentCount", replyNum);
                break;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 创建Tag视图
     */
    private void CreateTag() {
        List<Map<String, Object>> listTags = JsonUtil.jsonToList(mAllTagJson);

        llTag.setVisibility(null != listTags && listTags.size() > 0 ? View.VISIBLE : View.GONE);

        // Clearing first lets a rebuild after a tap replace the rows instead of adding duplicates.
        llTag.removeAllViews();
        if (null == listTags || listTags.size() <= 0) return;

        int n = listTags.size();
        int width = DipUtil.getScreenWidth() - DipUtil.getIntDip(30);
        int sumWidth = 0;
        LinearLayout linearLayout = null;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = DipUtil.getIntDip(5);
        layoutParams.bottomMargin = DipUtil.getIntDip(1);

        for (int i = 0; i < n; i++) {
            if (linearLayout == null) {
                linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
            }
            Map<String, Object> item = listTags.get(i);
            int tagId = JsonUtil.getItemInt((item), "pk");
            String tagName = JsonUtil.getItemString((item), "name");
            int count = JsonUtil.getItemInt((item), "count");
            String strTagName;
            // A count of 0 shows the bare name; otherwise the text is name(count), so "x" with 3
            // becomes "x(3)".
            if (count == 0) strTagName = tagName;
            else strTagName = String.format("%s(%d)", tagName, count);

            TextView tvTag = (TextView) LayoutInflater.from(this).inflate(R.layout.tag_item1, null);
            // The id is stored as a string on the view, and the click handler parses it back to an
            // int.
            tvTag.setTag(tagId + "");
            tvTag.setText(strTagName);
            tvTag.setTextColor(getResources().getColor(tagId == mSelectTag ? R.color.white : R.color.text_deep_gray));
            tvTag.setBackgroundResource(tagId == mSelectTag ? R.drawable.xml_red_bg_feature : R.drawable.xml_pink_bg);
            tvTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView viwTag = (TextView) v;
                    String strTag = viwTag.getTag() + "";
                    mSelectTag = Integer.parseInt(strTag);

                    // The header is rebuilt to move the highlight, then the list reloads from
                    // offset 0 under the new tag.
                    CreateTag();

                    onRefresh();
                }
            });

            TextPaint testPaint = tvTag.getPaint();
            int len = (int) Layout.getDesiredWidth(strTagName, 0, strTagName.length(), testPaint);
            sumWidth += len + DipUtil.getIntDip(35);
            // The child-count check means a chip wider than the whole line still goes into the
            // current row, so no empty row is ever added.
            if (sumWidth > width && linearLayout.getChildCount() > 0) {
                sumWidth = len + DipUtil.getIntDip(35);
                llTag.addView(linearLayout, layoutParams);
                linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
            }
            linearLayout.addView(tvTag, layoutParams);
        }

        // The last row is added after the loop; at least one tag exists here, so the row is never
        // null.
        llTag.addView(linearLayout, layoutParams);
    }

    public void successLoginRefresh() {
        onRefresh();
    }

    //=====================================================================下拉刷新，上滑加载==========
    @Override
    public void onRefresh() {
        queryBookcomments(false);
    }

    @Override
    public void onBottomLoad(ListView listView) {
        queryBookcomments(true);
    }

    /**
     * 获取所有书评列表
     */
    private void queryBookcomments(final boolean isLoadMore) {
        // The offset is the adapter's row count, which does not include the header; with 10
        // comments loaded it is 10.
        int skip = isLoadMore ? mAdapter.getCount() : 0;
        final int take = 10;
        // Path segments in order: user id, book pkId, selected tag, skip, take.
        final String url = "http://readingclub.example:83/Reading.svc/queryBookCommentV2/" + MainActivity.userId + "/" + pkId
                + "/" + mSelectTag + "/" + skip + "/" + take;
        JSONObject jsonObject = new JSONObject();

        // A new dialog is made for each request, shown in onStart and dismissed on both success
        // and failure while activity is non-null.
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

            @Override
            public void onStart() {
                if (null != activity) {
                    dialog.show();
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (null == activity) {
                    return;
                }
                // The indicator and dialog close before parsing, so they also close when M is not
                // "1001".
                endLoad(true);
                dialog.dismiss();
                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                if (null != resultMap) {
                    String errorStatus = resultMap.get("M") + "";
                    if (errorStatus.equals("1001")) {
                        String data = resultMap.get("J") + "";
                        data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
                        List<Map<String, Object>> datas = JsonUtil.jsonToList(data);

                        // A refresh or a tag change replaces the rows; a bottom load appends to
                        // them.
                        if (!isLoadMore) mAdapter.clear(mLoadListView);
                        mAdapter.setData(datas);

                        // There is no empty-state view on this screen, only paging: a full page of
                        // 10 keeps bottom loads on.
                        mLoadListView.hasMoreLoad(null != datas && datas.size() >= take);
                    } else {
                        CustomToast.showWorningToast(activity, "请求失败！");
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (null != activity) {
                    endLoad(false);
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the login request returns RESULT_OK and its successLogin flag, which
        // defaults to false, is true.
        if (resultCode == RESULT_OK) {
            if (requestCode == MyConfig.REQUEST_LOGIN) {//登录
                boolean hadLogin = data.getBooleanExtra("successLogin", false);
                if (hadLogin) {
                    successLoginRefresh();
                }
            }
        }
    }


}
