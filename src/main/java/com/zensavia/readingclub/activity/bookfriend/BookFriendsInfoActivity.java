/*
 * Shows one reading group's details for the id passed in as "pkId": it fetches the group record,
 * fills the page from it, and routes taps on its sections to other screens. queryBookListInfo
 * sends the GET, decodes the payload and hands the list to onSetBookListInfo. That method stores
 * the first record in map and writes tags on vLib and vBottom; onClick later reads those tags and
 * map, so several actions do nothing until a response has arrived. The content root and settings
 * icon start invisible and appear only once data is bound. onActivityResult re-runs the query
 * after an edit, a join request or a login, and passes an "exit" result up to whoever started this
 * screen.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.base.WebViewActivity;
import com.zensavia.readingclub.activity.note.WebUrlActivity;
import com.zensavia.readingclub.activity.tabdiscuss.TopicDetailsActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import io.rong.imkit.RongIM;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BookFriendsInfoActivity extends BaseBackActivity {
    /**
     * -1 marks "no id supplied"; onCreate closes the screen when the extra leaves it at this
     * value.
     */
    private int pkId = -1; // id域值

    /**
     * Bottom action bar whose tag holds one of the flag values below; onSetBookListInfo sets it
     * from membership and request status, and onClick reads it, so the same bar means chat, join
     * or waiting.
     */
    private View vBottom;
    // 标识
    private final int flagGroupChat = 0;
    /**
     * Tag values for vBottom: 0 opens group chat, 1 opens the join request screen, 2 only shows a
     * waiting toast.
     */
    private final int flagApplyJoin = 1;
    private final int flagWaitingReply = 2;

    /**
     * First record of the latest server response; null until onSetBookListInfo runs and replaced
     * on every refresh, which is why most onClick cases check it first.
     */
    private Map<String, Object> map;

    /**
     * With an Activity it starts for a result under MyConfig.REQUESTCODE, so the caller can
     * receive the "exit" result; with any other Context it uses startActivity and no result comes
     * back.
     */
    public static void launch(Context cxt, int pkId) {
        Intent intent = new Intent(cxt, BookFriendsInfoActivity.class);
        intent.putExtra("pkId", pkId);
        if (cxt instanceof Activity) {
            ((Activity) cxt).startActivityForResult(intent,
                    MyConfig.REQUESTCODE);
        } else {
            cxt.startActivity(intent);
        }
    }

    // 创建
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current -1 is used as the default, so a missing extra keeps the sentinel.
        pkId = getIntent().getIntExtra("pkId", pkId);
        if (pkId == -1) {
            // Without an id there is nothing to query, so the screen closes before any layout is
            // set.
            finish();
        } else {
            setContentView(R.layout.activity_bookfriendsinfo);

            // Content and the settings icon stay hidden until data binds; sroot is revealed for
            // every loaded record, title_right only for members.
            findViewById(R.id.sroot).setVisibility(View.INVISIBLE);
            findViewById(R.id.title_right).setVisibility(View.INVISIBLE);

            vBottom = findViewById(R.id.vBottom);

            // All these views report to onClick below through this activity.
            findViewById(R.id.vLib).setOnClickListener(this);
            findViewById(R.id.rlayoutTopic).setOnClickListener(this);
            findViewById(R.id.vMember).setOnClickListener(this);
            findViewById(R.id.tvWantReadbooks).setOnClickListener(this);
            findViewById(R.id.tvMemberBC).setOnClickListener(this);
            findViewById(R.id.tvMemberBL).setOnClickListener(this);
            findViewById(R.id.lib_activity).setOnClickListener(this);
            findViewById(R.id.imgfriendhelp).setOnClickListener(this);

            // 底部按钮，群聊，申请，等待回复
            vBottom.setOnClickListener(this);

            // 请求数据
            queryBookListInfo();
        }
    }

    // 标题
    @Override
    protected void initTitle() {
        // Back and settings drawables with an empty title; this activity is passed as the click
        // listener.
        initTitle(R.drawable.icon_back, R.drawable.icon_settings, "", null,
                this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right:// 设置
                // Settings receives the whole current record serialized to JSON, so it needs map
                // to be loaded.
                if (map != null) {
                    BookFriendSettingActivity.launch(this, pkId,
                            JsonUtil.objectToJson(map));
                }
                break;

            case R.id.imgfriendhelp:// 帮助， 功能规则
                WebUrlActivity.launch(v.getContext(), 2);
                break;
            case R.id.lib_activity:// 图书馆 活动详细
                // Opens a web page for this group with pkId appended as the clubFriendId query
                // parameter; the tile is visible only when buyBookMoney is positive.
                WebViewActivity
                        .launch(
                                this,
                                "http://www.readingclub.example:83/web/appWithClubFriendPointQuery.aspx?clubFriendId="
                                        + pkId, "详细");
                break;
            case R.id.vLib:// 进入藏书馆
                // The tag is the Boolean written from isMember in onSetBookListInfo; before data
                // arrives there is no tag and the tap is ignored. Members go to LibraryActivity,
                // others to LibraryGuestActivity.
                if (v.getTag() != null && v.getTag() instanceof Boolean) {
                    boolean bool = (Boolean) v.getTag();
                    if (bool) {
                        LibraryActivity.launch(this, pkId, false);// 我的图书馆
                    } else {
                        LibraryGuestActivity.launch(this, pkId);
                    }
                }
                break;
            case R.id.rlayoutTopic:// 话题
                // 判断是否登录了
                if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
                    MainActivity.mainActivity.toLogin(this);
                } else {
                    // The topic screen is keyed by the record's bbsCategoryId.
                    TopicDetailsActivity
                            .launch(this,
                                    TopicDetailsActivity.class,
                                    JsonUtil.getItemInt(map, "bbsCategoryId"));
                }
                break;
            case R.id.vMember:// 成员
                if (map != null) {
                    // 判断是否登录了
                    if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
                        MainActivity.mainActivity.toLogin(this);
                    } else {
                        // Passes the creator's user id and the group name along with the group id.
                        BookFriendMembersActivity.launch(this, pkId, JsonUtil
                                        .getItemInt(map, "creatorUserId"),
                                JsonUtil.getItemString(map, "name"));
                    }
                }
                break;
            case R.id.tvWantReadbooks:// 大家都想读什么书
                if (map != null) {
                    AllWantReadActivity.launch(this, pkId);
                }
                break;
            case R.id.tvMemberBC:// 成员的书评
            {
                if (map != null) {
                    MemberBookCommentActivity.launch(this, pkId);
                }
            }
            break;
            case R.id.tvMemberBL:// 成员创建的书单
                MemberBookListActivity.launch(this, pkId);
                break;
            case R.id.vBottom:
                // The tag is an Integer flag set in onSetBookListInfo and is absent before data
                // loads; the login check runs before any flag is handled, including the waiting
                // toast.
                if (v.getTag() != null && v.getTag() instanceof Integer) {
                    // 判断是否登录了
                    if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
                        MainActivity.mainActivity.toLogin(this);
                        return;
                    }

                    // The tag was stored as a boxed int, so its text parses back to the same flag.
                    int flag = Integer.parseInt(v.getTag().toString());
                    if (flag == flagGroupChat) {// 群聊 groupId
                        if (map != null) {// 群聊
                            // The group id for chat is pkId as a string, with the group name as
                            // the title.
                            RongIM.getInstance().startGroupChat(this,
                                    pkId + "", JsonUtil.getItemString(map, "name"));
                        }
                    } else if (flag == flagApplyJoin) {// 申请加入
                        // On success that screen returns "request"=true, which makes
                        // onActivityResult reload and switch the bar to the waiting state.
                        BookFriendsRequestActivity.launch(this, pkId);// 申请
                    } else if (flag == flagWaitingReply) {// 等待回复，管理员审核
                        CustomToast.showWorningToast(this,
                                "申请已提交，等待管理员回复");
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Binds only the first entry; a null or empty list leaves the page in its current state,
     * hidden on first load. Every field is read through JsonUtil getItemInt or getItemString.
     */
    protected void onSetBookListInfo(List<Map<String, Object>> datas) {
        if (datas != null && datas.size() > 0) {
            this.map = datas.get(0);
            findViewById(R.id.sroot).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.tvName)).setText(JsonUtil
                    .getItemString(map, "name"));
            ((TextView) findViewById(R.id.tvNum)).setText("编号 G"
                    + JsonUtil.getItemInt(map, "randId"));

            int bookNum = JsonUtil.getItemInt(map, "bookCount");// 书籍数
            int borrowCount = JsonUtil.getItemInt(map, "borrowCount");// 借阅数

            // The book and borrow parts are built independently: bookCount 12 with borrowCount 3
            // gives "藏书 12,借阅 3", while bookCount 0 with borrowCount 3 gives "暂无藏书,借阅 3".
            String s1 = "暂无藏书";
            if (bookNum > 0)
                s1 = "藏书 " + bookNum;

            String s2 = "";
            if (borrowCount > 0)
                s2 = ",借阅 " + borrowCount;

            ((TextView) findViewById(R.id.tvBookNum)).setText(s1 + s2);

            // 话题数
            int topicCount = JsonUtil.getItemInt(map, "bbsTopicCount");// 话题数
            int discussCount = JsonUtil.getItemInt(map, "bbsReplyCount");// 讨论数

            // Same pattern for topics and replies: topicCount 0 with bbsReplyCount 4 gives
            // "暂无话题,讨论 4".
            String s3 = "暂无话题";
            if (topicCount > 0) {
                s3 = "话题 " + topicCount;
            }

            String s4 = "";
            if (discussCount > 0) {
                s4 = ",讨论 " + discussCount;
            }

            ((TextView) findViewById(R.id.txtTopic)).setText(s3 + s4);

            // 图书馆活动
            int buyMoney = JsonUtil.getItemInt(map, "buyBookMoney");
            // The activity tile and its divider line are shown or hidden together.
            if (buyMoney > 0) {
                findViewById(R.id.lib_activity).setVisibility(View.VISIBLE);
                findViewById(R.id.line).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.activityNum)).setText(""
                        + JsonUtil.getItemInt(map, "buyBookMoney"));
            } else {
                findViewById(R.id.lib_activity).setVisibility(View.GONE);
                findViewById(R.id.line).setVisibility(View.GONE);
            }

            // 是否有权限进入图书馆
            int isMember = JsonUtil.getItemInt(map, "isMember");
            // The tag is written before branching so the vLib click can choose the member or guest
            // library.
            findViewById(R.id.vLib).setTag(isMember == 1);
            // Members get the settings icon, a red dot driven by memberRedFlag, the arrow instead
            // of the creator row, and a group chat bar. vAge and vAddress are set again further
            // down from the record's content, so their final visibility depends on that.
            if (isMember == 1) {// 有权限
                findViewById(R.id.title_right).setVisibility(View.VISIBLE);
                findViewById(R.id.ivmsg).setVisibility(
                        JsonUtil.getItemInt(map, "memberRedFlag") == 1 ? View.VISIBLE
                                : View.GONE);

                // 隐藏创始人
                findViewById(R.id.vCreator).setVisibility(View.GONE);
                findViewById(R.id.ivMarrow).setVisibility(View.VISIBLE);

                findViewById(R.id.vAge).setVisibility(View.GONE);
                findViewById(R.id.vAddress).setVisibility(View.GONE);

                // 隐藏申请加入，显示群聊按钮
                vBottom.setBackgroundColor(Color.BLACK);
                vBottom.setTag(flagGroupChat);
                ((TextView) findViewById(R.id.tvBottom)).setText("群聊");
                // Chat icon is placed to the left of the bar's label.
                Drawable ld = getResources().getDrawable(R.drawable.lsl_opb1);
                ((TextView) findViewById(R.id.tvBottom))
                        .setCompoundDrawablesWithIntrinsicBounds(ld, null, null,
                                null);
            } else {
                // Non-members see the creator row instead of the arrow and no settings icon.
                findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
                findViewById(R.id.ivmsg).setVisibility(View.GONE);

                findViewById(R.id.vCreator).setVisibility(View.VISIBLE);
                findViewById(R.id.ivMarrow).setVisibility(View.GONE);

                // 设置创始人
                final ImageView ivh = (ImageView) findViewById(R.id.ivCreator);
                final TextView tvh = (TextView) findViewById(R.id.tvCreator);
                HImageLoader.setHeadIcon(ivh, JsonUtil.getItemInt(map,
                                "creatorUserId"),
                        JsonUtil.getItemString(map, "creatorPicture"),
                        R.color.light_gray_bg, 0, 0, 0);
                tvh.setText(JsonUtil.getItemString(map, "creatorUserName"));

                // The listener reads map when tapped, so it always uses the record current at that
                // moment.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OtherPersonActivity.launch(BookFriendsInfoActivity.this,
                                JsonUtil.getItemInt(map, "creatorUserId"));
                    }
                };
                // Avatar and name share one listener, both opening the creator's profile.
                ivh.setOnClickListener(listener);
                tvh.setOnClickListener(listener);

                // 显示申请加入
                if (JsonUtil.getItemInt(map, "addGroupRequestFlag") == 0) {
                    // An addGroupRequestFlag of 0 means no request is pending, so the bar offers
                    // joining; any other value shows the gray waiting state. Both paths clear the
                    // compound drawable, which removes a chat icon left by an earlier member bind.
                    vBottom.setBackgroundColor(Color.BLACK);
                    vBottom.setTag(flagApplyJoin);
                    ((TextView) findViewById(R.id.tvBottom)).setText("申请加入");
                    ((TextView) findViewById(R.id.tvBottom))
                            .setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    null, null);
                } else {
                    // Waiting state keeps a tag, so a tap still goes through the login check and
                    // shows a toast.
                    vBottom.setTag(flagWaitingReply);
                    vBottom.setBackgroundColor(Color.GRAY);
                    ((TextView) findViewById(R.id.tvBottom)).setText("申请已提交，等待管理员回复");
                    ((TextView) findViewById(R.id.tvBottom))
                            .setCompoundDrawablesWithIntrinsicBounds(null, null,
                                    null, null);
                }
            }

            // 成员
            ((TextView) findViewById(R.id.tvMember)).setText(JsonUtil
                    .getItemInt(map, "memberCount") + "位成员");

            // 加入条件
            {
                // Requirements are joined as "part / part"; each non-empty part appends exactly "
                // / " (three characters), which the trim strips once. Example: ageIds "18-25",
                // empty whatBook, howMany 5, empty memberRequirement gives "18-25 / 5本以上 / ",
                // trimmed to "18-25 / 5本以上".
                String str = "";

                String ageIds = JsonUtil.getItemString(map, "ageIds");// 年龄段
                String whatBook = JsonUtil.getItemString(map, "whatBook");// 最爱书类型
                String memberRequirement = JsonUtil.getItemString(map,
                        "memberRequirement");// 成员基本要求
                int howMany = JsonUtil.getItemInt(map, "howMany");// 最少读书多少

                if (!TextUtils.isEmpty(ageIds)) {
                    str += String.format("%s / ", ageIds);
                }

                if (!TextUtils.isEmpty(whatBook)) {
                    str += String.format("%s / ", whatBook);
                }

                if (howMany > 0) {
                    str += String.format("%d本以上 / ", howMany);
                }

                if (!TextUtils.isEmpty(memberRequirement)) {
                    str += String.format("%s / ", memberRequirement);
                }

                // 去掉末尾的 " / "
                if (str.length() > 0)
                    str = str.substring(0, str.length() - 3);
                // An empty string after trimming means no requirement was set, so the row is
                // hidden.
                if (TextUtils.isEmpty(str)) {
                    findViewById(R.id.vAge).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.vAge).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvAge))
                            .setText(Html
                                    .fromHtml("<font color=\"#929292\">要求   </font>"
                                            + str));
                }
            }

            // 地点
            {
                // The location row appears only when cityName is non-empty.
                String strAddress = JsonUtil.getItemString(map, "cityName");
                if (TextUtils.isEmpty(strAddress)) {
                    findViewById(R.id.vAddress).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.vAddress).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvAddress))
                            .setText(Html
                                    .fromHtml("<font color=\"#929292\">地点   </font>"
                                            + strAddress));
                }
            }

            // 介绍
            {
                // The description row follows the same show-if-non-empty rule.
                String str = JsonUtil.getItemString(map, "description");// 介绍

                if (TextUtils.isEmpty(str)) {
                    findViewById(R.id.vDescipt).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.vDescipt).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvDescipt)).setText(Html
                            .fromHtml("<font color=\"#929292\">介绍   </font>"
                                    + str));

                }
            }
        }
    }

    // 请求书友会数据
    private void queryBookListInfo() {
        // The path carries the static userId and then the group id, so membership fields in the
        // response depend on who is logged in; this is why a login triggers a reload.
        String mUrl = "http://www.readingclub.example:83/Reading.svc/getBookFriendGroupInfo/"
                + MainActivity.userId + "/" + pkId;
        // A loading dialog is created per request, shown in onStart and dismissed on success or
        // failure.
        final Dialog dialog = Const.createAnimationDailog(this);
        // GET with an empty JSON object as the body string.
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, mUrl
                , new JSONObject().toString(),
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Callbacks skip all UI work when the inherited activity field is null.
                        if (activity != null) {
                            dialog.dismiss();
                            Map<String, Object> map = JsonUtil
                                    .jsonToMap(responseInfo.result);
                            if (map != null) {
                                // M is read through string concatenation, so a missing key becomes
                                // "null"; only "1001" goes on to parse data, and any other value
                                // shows a failure toast.
                                String M = map.get("M") + "";
                                if (M.equals("1001")) {// 成功
                                    // J is Base64-decoded, passed to
                                    // MessageGZIP.uncompressToString as UTF-8, and the resulting
                                    // text is parsed as a list of maps.
                                    String J = map.get("J") + "";
                                    List<Map<String, Object>> dataList = JsonUtil
                                            .jsonToList(MessageGZIP
                                                    .uncompressToString(
                                                            Base64.decode(J),
                                                            "UTF-8"));
                                    onSetBookListInfo(dataList);
                                } else {
                                    CustomToast.showWorningToast(activity,
                                            "请求失败！");
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Failure only dismisses the dialog; on a first load the page stays
                        // hidden.
                        if (activity != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    // 登录后需要刷新
    public void successLoginRefresh() {
        // Reloads with the now-set userId so membership-dependent fields match the logged-in user.
        queryBookListInfo();
    }

    // 结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results lead to any action.
        if (resultCode == RESULT_OK) {
            if (requestCode == MyConfig.REQUESTCODE && data != null) {
                // An edit or a submitted join request reloads the page; "exit" is passed up with
                // RESULT_OK and this screen closes, so its own caller sees it too.
                if (data.getBooleanExtra("isedit", false)
                        || data.getBooleanExtra("request", false)) {// 结果
                    queryBookListInfo();
                } else if (data.getBooleanExtra("exit", false)) {
                    Intent i = new Intent();
                    i.putExtra("exit", true);
                    setResult(RESULT_OK, i);
                    this.finish();
                }
            }
            // A successful login result refreshes the page.
            if (requestCode == MyConfig.REQUEST_LOGIN && data != null) {
                boolean hadLogin = data.getBooleanExtra("successLogin", false);
                if (hadLogin) {
                    successLoginRefresh();
                }
            }
        }
    }
}
