/*
 * Runs the picture-sharing screen: a header of tappable activity tags above a paged list of recent
 * shared pictures, each with author, text, likes and comments. onCreate starts two requests, one
 * for the total picture count and one for the activity tags, and the feed's first page is loaded
 * only after the tag request succeeds. The feed is fetched ten items at a time, with the offset
 * taken from how many items the adapter already holds, and each page is appended to the adapter.
 * The inner adapter shares this activity's image fetcher and picture count. It toggles likes in
 * place before sending the vote request and toggles them back if that request fails.
 */
package com.zensavia.readingclub.activity.showpicture;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.ImageFetcher;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.ScaleImageView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

/**
 * @Title: ShowPicturesWithRecentlyActivity.java
 * @Package com.zensavia.readingclub.activity.showpicture
 * @Description: 晒图界面，整个首页晒图部分就在这里用户随手都能在这里进行晒图
 */
public class ShowPicturesWithRecentlyActivity extends ChoosePhotoActivity implements XListView.IXListViewListener {

    /**
     * Holds the live instance so other code can reach it. It is set in onCreate and cleared in
     * onDestroy, so it is null whenever no instance exists.
     */
    public static ShowPicturesWithRecentlyActivity showPicturesWithRecentlyActivity;

    private XListView mAdapterView = null;
    private StaggeredAdapter mAdapter = null;
    private ImageFetcher mImageFetcher;
    private View activityHeader = null;
    private LinearLayout llShowPictrueActivity;

    /**
     * Filled by the count request and passed to the single-picture screen from the adapter's click
     * handler; it stays 0 until that response arrives.
     */
    private int mPictureCount = 0;


    @SuppressLint("InflateParams")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_pull_to_refresh_sample);
        // Assigned before the intent check, so even an instance that finishes right away is
        // published until onDestroy clears it.
        showPicturesWithRecentlyActivity = this;

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        setTitle("晒图啦");

        mAdapterView = (XListView) findViewById(R.id.list);
        // Pull-to-refresh stays off, and load-more starts off; queryShowPictures turns load-more
        // on once a full page comes back.
        mAdapterView.setPullRefreshEnable(false);
        mAdapterView.setPullLoadEnable(false);
        mAdapterView.setXListViewListener(this);
        // The header is inflated with no parent and added as a list header, so it scrolls with the
        // feed.
        activityHeader = getLayoutInflater().inflate(R.layout.head_latest_showpicture, null);
        mAdapterView.addHeaderView(activityHeader);

        llShowPictrueActivity = (LinearLayout) activityHeader.findViewById(R.id.llShowPictrueActivity);

        mAdapter = new StaggeredAdapter(this, mAdapterView);
        mAdapterView.setAdapter(mAdapter);
        // The adapter's getView uses this fetcher to load every feed picture.
        mImageFetcher = new ImageFetcher(this, 240);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);

        // 获得晒图的总数
        geShowPicturesCount();

        // 获取晒图的活动
        getAllShowPictureActivity();
    }

    @Override
    public void onClick(View v) {
        // Only the add-picture button is handled here; the chosen file comes back through
        // onPictureChoosed.
        switch (v.getId()) {
            case R.id.tvAddShowPictrue:
                // 调用父窗口的选择窗口
                choosePhoto(v, false);
                break;
        }
    }


    @Override
    protected void onPictureChoosed(String filePath, String displayName) {
        // Hands the chosen file straight to the publishing helper on ShowPicturesActivity, passing
        // 0 for both numeric arguments.
        ShowPicturesActivity.publishPicture(activity, filePath, 0, 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every menu item as handled without acting on it.
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Allows the fetcher's pending image tasks to run again whenever the screen comes back to
        // the foreground.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        showPicturesWithRecentlyActivity = null;
    }


    @Override
    public void onRefresh() {
        // Emptying the adapter first makes getCount return 0, so the query asks for the first page
        // from offset 0.
        mAdapter.clear();
        queryShowPictures(1);
    }


    @Override
    public void onLoadMore() {
        // Asks for the next page; the offset is the number of items already in the adapter.
        queryShowPictures(2);
    }

    /**
     * 获得所有晒图的总数
     */
    private void geShowPicturesCount() {
        // With no network the request is skipped, and mPictureCount keeps its old value.
        if (!XutilsHttpClient.isNetWorkAvaiable(activity)) {
            CustomToast.show(activity, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            return;
        }

        String url = "http://www.picturebook.example:83/ShowPicture.svc/getLatestShowPictureCount/"
                + MainActivity.userId;
        JsonObject jsonObject = new JsonObject();

        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        if (activity == null)
                            return;
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (ShowPicturesWithRecentlyActivity.this == null) {
                            return;
                        }

                        // A parsed response is read for a result code M and a payload J. When M is
                        // "1001", J holds the count; any other code shows a failure toast.
                        Map<String, Object> resultMap = JsonUtil
                                .jsonToMap(responseInfo.result);
                        if (resultMap != null) {
                            if (("" + resultMap.get("M")).equals("1001")) {
                                String data = "" + resultMap.get("J");
                                // J must be a decimal integer string; Integer.parseInt throws on
                                // anything else.
                                mPictureCount = Integer.parseInt(data);
                            } else {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null)
                            return;

                    }
                });
    }

    /**
     * 异步获取晒图活动的部分
     */
    private void getAllShowPictureActivity() {
        if (!XutilsHttpClient.isNetWorkAvaiable(activity)) {
            CustomToast.show(activity, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            return;
        }

        // The header stays hidden until the tag request ends either way, so a half-built tag area
        // is never shown.
        activityHeader.setVisibility(View.GONE);

        // The dialog is shown in onStart and dismissed in both onSuccess and onFailure.
        final Dialog dialog = Const.createAnimationDailog(activity);
        String url = "http://www.picturebook.example:83/ShowPicture.svc/getAllShowPictureActivity/"
                + MainActivity.userId;
        JsonObject jsonObject = new JsonObject();

        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        if (activity == null)
                            return;
                        dialog.show();
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (ShowPicturesWithRecentlyActivity.this == null) {
                            return;
                        }
                        dialog.dismiss();
                        activityHeader.setVisibility(View.VISIBLE);

                        Map<String, Object> resultMap = JsonUtil
                                .jsonToMap(responseInfo.result);
                        if (resultMap != null) {
                            if (("" + resultMap.get("M")).equals("1001")) {
                                String data = "" + resultMap.get("J");
                                // J is decoded in three steps: Base64 to bytes, gunzip to a UTF-8
                                // string, then parse as a JSON list of maps.
                                List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
                                        .uncompressToString(Base64.decode(data), "UTF-8"));
                                if (datas != null && datas.size() > 0) {
                                    // 创建标签集合
                                    CreateTag(datas);
                                }
                                // The first feed page is requested only here. If the tag request
                                // fails or returns another code, the feed stays empty.
                                onRefresh();
                            } else {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
                        }
                    }


                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null)
                            return;

                        dialog.dismiss();
                        activityHeader.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * @param listTags 初始化标签
     * @Title: CreateTag
     */
    private void CreateTag(List<Map<String, Object>> listTags) {
        // Flows the tags into rows, wrapping to a new row when the next tag would pass the usable
        // width. An empty or null list hides the container.
        llShowPictrueActivity.setVisibility(listTags == null || listTags.size() <= 0 ? View.GONE : View.VISIBLE);
        llShowPictrueActivity.removeAllViews();

        if (listTags == null || listTags.size() <= 0)
            return;

        int size = listTags.size();
        // Usable width is the screen width minus 15dp of side margin.
        int screenW = DipUtil.getScreenWidth() - DipUtil.getIntDip(15);
        int w = 0;
        LinearLayout rowLL = null;
        // One params object is shared by every row and every tag: 10dp right margin and 1dp bottom
        // margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = DipUtil.getIntDip(10);
        params.bottomMargin = DipUtil.getIntDip(1);

        for (int i = 0; i < size; i++) {
            // The first row is created lazily; later rows are created at each wrap.
            if (rowLL == null) {
                rowLL = (LinearLayout) LayoutInflater.from(this).inflate(
                        R.layout.tag_ll, null);
            }
            Map<String, Object> tagMap = listTags.get(i);
            int tagId = JsonUtil.getItemInt(tagMap, "pk");
            String strTagName = JsonUtil.getItemString(tagMap, "name");

            TextView tagItem = (TextView) LayoutInflater.from(this).inflate(R.layout.tag_item3,
                    null);
            // The tag id is stored as a string and parsed back to an int in the click handler to
            // open that activity's pictures.
            tagItem.setTag("" + tagId);
            tagItem.setText(strTagName);

            tagItem.setTextColor(getResources().getColor(R.color.common_blue));
            tagItem.setBackgroundResource(R.drawable.xml_red_bg_blue_border);

            tagItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView viwTag = (TextView) v;
                    String strTag = viwTag.getTag().toString();

                    ShowPicturesActivity.launch(v.getContext(), Integer.parseInt(strTag));
                }
            });
            TextPaint paint = tagItem.getPaint();
            // Measures the text width with the tag's own paint. Each tag then counts as that width
            // plus 30dp for padding and border.
            int width = (int) Layout.getDesiredWidth(strTagName, 0,
                    strTagName.length(), paint);
            // 超出屏幕宽度时换到新的一行
            w += (width + DipUtil.getIntDip(30));
            // Wraps when the running width passes screenW. For example, with screenW 345 and three
            // tags of width 100, the sums are 130, 260 and 390; the third passes 345, so the first
            // row is added and w restarts at 130. The child-count check keeps a single over-wide
            // tag from leaving an empty row behind.
            if (w > screenW && rowLL.getChildCount() > 0) {
                w = (width + DipUtil.getIntDip(30));
                llShowPictrueActivity.addView(rowLL, params);
                rowLL = (LinearLayout) LayoutInflater.from(this).inflate(
                        R.layout.tag_ll, null);
            }

            rowLL.addView(tagItem, params);
        }
        // Adds the last, still-open row; it is never null here because the list has at least one
        // tag.
        llShowPictrueActivity.addView(rowLL, params);
    }

    /**
     * 获取晒图最近的部分
     */
    private void queryShowPictures(final int type) {
        // type selects which indicator to stop: 1 for refresh, 2 for load-more. Both are stopped
        // when the network is missing.
        if (!XutilsHttpClient.isNetWorkAvaiable(activity)) {
            CustomToast.show(activity, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            mAdapterView.stopRefresh();
            mAdapterView.stopLoadMore();
            return;
        }

        // The path ends with the offset and the page size of 10. For example, after two full pages
        // the adapter holds 20 items and the request asks for 10 more from offset 20.
        String url = "http://www.picturebook.example:83/ShowPicture.svc/queryLatestShowPicture/"
                + MainActivity.userId + "/" + mAdapter.getCount() + "/10";
        JsonObject jsonObject = new JsonObject();

        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                        if (activity == null)
                            return;
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // The matching indicator is stopped before the response is parsed, so it
                        // also stops on a null or rejected result.
                        if (type == 1) {
                            mAdapterView.stopRefresh();
                        } else if (type == 2) {
                            mAdapterView.stopLoadMore();
                        }

                        if (ShowPicturesWithRecentlyActivity.this == null) {
                            return;
                        }

                        Map<String, Object> resultMap = JsonUtil
                                .jsonToMap(responseInfo.result);
                        if (resultMap != null) {
                            if (("" + resultMap.get("M")).equals("1001")) {
                                String data = "" + resultMap.get("J");
                                List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
                                        .uncompressToString(Base64.decode(data), "UTF-8"));
                                // Appends rather than replaces; onRefresh has already emptied the
                                // list before a fresh load.
                                mAdapter.setData(datas);
                                // Load-more stays on only when a full page of 10 came back; a
                                // shorter or empty page is treated as the end.
                                mAdapterView.setPullLoadEnable(datas != null && datas.size() >= 10);
                            } else {
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
                        }
                    }


                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null)
                            return;

                        // On failure both indicators are stopped, since type is not checked here.
                        mAdapterView.stopRefresh();
                        mAdapterView.stopLoadMore();
                    }
                });
    }


    /**
     * A non-static inner adapter, so it reads the activity's image fetcher, picture count and
     * adapter field directly. One instance is the click listener for every row's child views.
     */
    public class StaggeredAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Caches the child views of a recycled row, so findViewById runs only when a row is first
         * inflated.
         */
        class ViewHolder {
            ScaleImageView imageView;
            TextView contentView;
            ImageView ivHead;
            TextView tvName;
            TextView tvRate;
            TextView tvReply;
        }

        private int Padding = 10;
        private int imageWidth = (DipUtil.getScreenWidth() - Padding * 3) / 2;
        private Context mContext;
        /**
         * Each row's data map is also set as the tag on its clickable views, so changes made
         * through a tag, such as vote toggles, change the list entry itself.
         */
        private LinkedList<Map<String, Object>> mInfos;
        private XListView mListView;

        public StaggeredAdapter(Context context, XListView xListView) {
            mContext = context;
            mInfos = new LinkedList<Map<String, Object>>();
            mListView = xListView;
        }

        @Override
        public void onClick(View v) {
            // Every clickable child carries its row map as its tag, set in getView. A null tag is
            // ignored.
            switch (v.getId()) {
                case R.id.ivHead:
                case R.id.tvName:
                    if (v.getTag() != null) {
                        Map<String, Object> map = (Map<String, Object>) v.getTag();
                        OtherPersonActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "userId"));
                    }
                    break;
                case R.id.tvReply:
                    if (v.getTag() != null) {
                        Map<String, Object> map = (Map<String, Object>) v.getTag();
                        // Opens the single-picture screen for this post with the author's id and
                        // name, the shared picture count, and the whole current feed serialized as
                        // JSON.
                        SingleShowPictureActivity.launch(
                                v.getContext(),
                                JsonUtil.getItemInt(map, "pk"),
                                JsonUtil.getItemInt(map, "userId"),
                                JsonUtil.getItemString(map, "userName"),
                                -1,
                                0,
                                mPictureCount,
                                JsonUtil.objectToJson(ShowPicturesWithRecentlyActivity.this.mAdapter
                                        .getData()));
                    }
                    break;
                case R.id.tvRate:
                    if (v.getTag() != null) {
                        Map<String, Object> map = (Map<String, Object>) v.getTag();

                        // Optimistic like: the map and the view are toggled first, so addVote
                        // sends the new vote state. If the request fails, it toggles them back.
                        changeVoteImageNum(map, (TextView) v, true);
                        // 增加点赞请求
                        addVote(map, (TextView) v);
                    }
                    break;
                case R.id.news_pic:
                    if (v.getTag() != null) {
                        // Same screen as the reply button, but it passes 0 and an empty name
                        // instead of the author.
                        Map<String, Object> map = (Map<String, Object>) v.getTag();
                        // 单张晒图页面
                        SingleShowPictureActivity.launch(v.getContext(),
                                JsonUtil.getItemInt(map, "pk"),
                                0,
                                "",
                                -1,
                                0,
                                mPictureCount,
                                JsonUtil.objectToJson(ShowPicturesWithRecentlyActivity.this.mAdapter
                                        .getData()));
                    }
                    break;
            }
        }

        /**
         * @param map 切换点赞状态，并相应增减点赞数量
         * @Title: changeVoteImageNum
         */
        private void changeVoteImageNum(Map<String, Object> map, TextView v, boolean showAnimation) {
            // Flips vote between 0 and 1 and moves voteCount by one, with a floor of 0. For
            // example, vote 0 with count 5 becomes vote 1 with count 6, and vote 1 with count 0
            // becomes vote 0 with count 0, shown as empty text.
            int vote = JsonUtil.getItemInt(map, "vote");
            int voteCount = JsonUtil.getItemInt(map, "voteCount");
            vote = vote == 0 ? 1 : 0;
            voteCount = voteCount + (vote == 1 ? 1 : -1);
            voteCount = voteCount < 0 ? 0 : voteCount;
            // The new values go back into the shared map, so a recycled row or a later toggle sees
            // them.
            map.put("vote", vote);
            map.put("voteCount", voteCount);
            v.setText(voteCount == 0 ? "" : "" + voteCount);
            Drawable drawable = v.getResources().getDrawable(vote == 1 ? R.drawable.good
                    : R.drawable.good_d);
            v.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            // 弹动动画
            if (showAnimation) {
                BookUtils.changeAnimation(v);
            }
        }

        /**
         * @param singleMap 向服务器上传次赞的消息
         * @Title: addVote
         */
        private void addVote(final Map<String, Object> singleMap, final TextView v) {
            // vote has already been flipped by the caller, so the request carries the state the
            // user just chose.
            int mShowPictureId = JsonUtil.getItemInt(singleMap, "pk");
            int vote = JsonUtil.getItemInt(singleMap, "vote");

            String url = "http://www.picturebook.example:83/Reading.svc/vote/" + MainActivity.userId + "/" +
                    "14" + "/" + mShowPictureId + "/" + vote;

            JsonObject jsonObject = new JsonObject();
            XutilsHttpClient.sendHttpJson(
                    activity,
                    HttpRequest.HttpMethod.GET,
                    url,
                    jsonObject.toString(),
                    new RequestCallBack<String>() {

                        @Override
                        public void onStart() {
                            if (activity == null)
                                return;
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (activity == null)
                                return;
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                String resultCode = "" + resultMap.get("M");
                                // -1：点赞失败
                                String data = "" + resultMap.get("J");
                                // A rejected code, or a payload of "-1", undoes the optimistic
                                // change with a second toggle, this time without the bounce
                                // animation.
                                if (!resultCode.equals("1001") || "-1".equals(data)) {
                                    // 点赞出现问题，恢复点赞状态
                                    changeVoteImageNum(singleMap, v, false);
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                            }
                        }


                        // Transport failure also toggles back, but shows no toast.
                        @Override
                        public void onFailure(HttpException error, String msg) {
                            if (activity == null)
                                return;
                            // 点赞请求失败，恢复点赞状态
                            changeVoteImageNum(singleMap, v, false);
                        }
                    });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated and get their click listeners only once. A recycled row keeps its
            // listeners, and only the tags and content are rebound for the new position.
            Map<String, Object> vShowPicture = mInfos.get(position);
            ViewHolder holder = null;
            if (null == convertView) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.infos_list, null);
                holder = new ViewHolder();
                holder.imageView = (ScaleImageView) convertView.findViewById(R.id.news_pic);
                holder.contentView = (TextView) convertView.findViewById(R.id.news_title);
                holder.ivHead = (ImageView) convertView.findViewById(R.id.ivHead);
                holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                holder.tvRate = (TextView) convertView.findViewById(R.id.tvRate);
                holder.tvReply = (TextView) convertView.findViewById(R.id.tvReply);
                convertView.setTag(holder);

                holder.imageView.setOnClickListener(this);
                holder.ivHead.setOnClickListener(this);
                holder.tvName.setOnClickListener(this);
                holder.tvRate.setOnClickListener(this);
                holder.tvReply.setOnClickListener(this);
            }
            holder = (ViewHolder) convertView.getTag();

            // The tags must be reset on every call, or clicks on a recycled row would act on the
            // post it showed before.
            holder.imageView.setTag(vShowPicture);
            holder.ivHead.setTag(vShowPicture);
            holder.tvName.setTag(vShowPicture);
            holder.tvRate.setTag(vShowPicture);
            holder.tvReply.setTag(vShowPicture);

            String picture = JsonUtil.getItemString(vShowPicture, "picture");
            int pictureWidth = JsonUtil.getItemInt(vShowPicture, "pictureWidth");
            int pictureHeight = JsonUtil.getItemInt(vShowPicture, "pictureHeight");
            String strImageUrl = HImageLoader.getImgUrl(picture);
            // 过长的图片按宽度的三倍截取
            if (pictureWidth * 3 < pictureHeight) {
                // Very tall pictures are capped at three times their width. For example, 200 by
                // 900 becomes 200 by 600, and the URL changes to one built for those cropped
                // dimensions.
                pictureHeight = pictureWidth * 3;
                strImageUrl = HImageLoader.getBookImgUrl2(picture,
                        pictureWidth, pictureHeight);
            }

            // The scaling view is given the reported size, so it can size itself before the bitmap
            // has loaded.
            holder.imageView.setImageWidth(pictureWidth);
            holder.imageView.setImageHeight(pictureHeight);
            mImageFetcher.loadImage(strImageUrl, holder.imageView);

            String content = JsonUtil.getItemString(vShowPicture, "content");
            holder.contentView.setText(content);

            int userId = JsonUtil.getItemInt(vShowPicture, "userId");
            HImageLoader.displayImage(HImageLoader.getHeadUrl(userId, JsonUtil.getItemString(vShowPicture, "userPicture")), holder.ivHead,
                    HImageLoader.createOptions(0, 0));
            String userName = JsonUtil.getItemString(vShowPicture, "userName");
            holder.tvName.setText(userName);

            int vote = JsonUtil.getItemInt(vShowPicture, "vote");
            int voteCount = JsonUtil.getItemInt(vShowPicture, "voteCount");
            int commentCount = JsonUtil.getItemInt(vShowPicture, "commentCount");

            // Zero counts show as blank text rather than "0", matching changeVoteImageNum.
            holder.tvReply.setText(commentCount == 0 ? "" : "" + commentCount);
            holder.tvRate.setText(voteCount == 0 ? ""
                    : "" + voteCount);
            Drawable drawable = holder.tvRate.getResources().getDrawable(
                    vote == 0 ? R.drawable.good_d
                            : R.drawable.good);
            holder.tvRate.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            return convertView;
        }

        @Override
        public int getCount() {
            return mInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Empties the list and refreshes the view, so getCount is 0 for the next query's offset.
         */
        public void clear() {
            if (null != mInfos)
                mInfos.clear();
            notifyDataSetChanged();
        }

        public List<Map<String, Object>> getData() {
            // Returns the live list, not a copy; the click handlers serialize it as passed to the
            // single-picture screen.
            return mInfos;
        }

        public void setData(List<Map<String, Object>> datas) {
            // Appends a page and redraws; a null page leaves the list as it was.
            if (datas != null) {
                mInfos.addAll(datas);
                notifyDataSetChanged();
            }
        }
    }
}
