/*
 * Acts as a hub for adding books to several targets, such as topics, booklists, comments and
 * exchanges. A code passed at launch picks the target and is forwarded to whichever source screen
 * the user taps: store, scanner, read books, search or manual entry. The launch overloads can also
 * pass a booklist id (pk) and a specialTopicType; missing extras default to -1, -1 and 0. The
 * static addBooksToBookList posts a set of book ids to a booklist and opens that booklist's detail
 * screen on success. onActivityResult passes a picked book back to the caller and finishes.
 */
package com.zensavia.readingclub.activity.booklist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseBooksFromStoreActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseReadedBooksActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DialogUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.Map;

public class AddSearchBookListActivity extends BaseBackActivity {

    /**
     * 话题
     */
    public static final int CODE_TOPIC = 50;
    /**
     * 书单
     */
    public static final int CODE_BOOK_LIST = 52;
    /**
     * onActivityResult returns any non-topic result for this code to the caller unchanged and
     * finishes.
     */
    public static final int CODE_RECOMMEND_COMMENTS = 54;
    /**
     * In onClick this code picks the scanner with the "扫描手边的书" prompt.
     */
    public static final int CODE_EXCHANGE_BOOK = 55;

    /**
     * 已读书单
     */
    public static final int CODE_READED_BOOKS = 51;
    /**
     * 记录心得
     */
    public static final int CODE_RECORD_COMMENT = 53;
    /**
     * 标已读
     */
    public static final int CODE_MARK_READED = 57;
    public static final int CODE_HAS_READED = 58;

    /**
     * 编辑书单
     */
    public static final int CODE_EDITBOOK_LIST = 59;
    /**
     * 分类选标签
     */
    public static final int CODE_CLASSIFY_ADDTAG = 60;
    /**
     * 选择收藏图书
     */
    public static final int CODE_ADD_COLLECT_BOOK = 61;
    public static final int CODE_BATCH_REMOVE_BOOK = 62;
    public static final int CODE_ADD_IDLE_BOOK = 63;
    /**
     * 为自己的书籍推荐书籍
     */
    public static final int CODE_RECOMMEND_BOOKS = 64;
    /**
     * 儿童书单
     */
    public static final int CODE_CHILDREN_BOOKLIST = 65;


    private LinearLayout llItem1, llItem2, llItem3, llItem4;

    /**
     * Read from the intent, -1 when absent. A value of -1 matches no constant, so the scanner
     * option then launches nothing.
     */
    private int code;

    /**
     * Booklist id forwarded to the source screens; -1 when not supplied.
     */
    private int pk;
    public static AddSearchBookListActivity addSearchBookListActivity;

    /**
     * The code doubles as the request code, so the caller's onActivityResult receives the same
     * number it passed.
     */
    public static void launch(Activity activity, int code) {
        Intent intent = new Intent(activity, AddSearchBookListActivity.class);
        intent.putExtra("code", code);
        activity.startActivityForResult(intent, code);
    }

    public static void launch(Activity activity, int code, int pk) {
        Intent intent = new Intent(activity, AddSearchBookListActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("pk", pk);
        activity.startActivityForResult(intent, code);
    }

    /**
     * This overload also passes specialTopicType, which ends up in the booklist detail launch
     * after a successful add.
     */
    public static void launch(Activity activity, int code, int pk, int specialTopicType) {
        Intent intent = new Intent(activity, AddSearchBookListActivity.class);
        intent.putExtra("code", code);
        intent.putExtra("pk", pk);
        intent.putExtra("specialTopicType", specialTopicType);
        activity.startActivityForResult(intent, code);
    }

    /**
     * Reset from the intent in onCreate, defaulting to 0 when the extra is missing.
     */
    private int specialTopicType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A null intent finishes the screen before any layout is set or the static reference is
        // assigned.
        if (intent == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_addsearchbooklist);

        addSearchBookListActivity = this;

        setTitle("添加图书");

        code = intent.getIntExtra("code", -1);
        pk = intent.getIntExtra("pk", -1);
        specialTopicType = intent.getIntExtra("specialTopicType", 0);

        llItem1 = (LinearLayout) findViewById(R.id.llItem1);
        llItem2 = (LinearLayout) findViewById(R.id.llItem2);
        llItem3 = (LinearLayout) findViewById(R.id.llItem3);
        llItem4 = (LinearLayout) findViewById(R.id.llItem4);

        // Only topic, booklist and edit booklist show the fourth option. For other
        // codes llItem4 gets no listener, so its case below is never reached.
        if(code == CODE_TOPIC || code==CODE_BOOK_LIST ||code==CODE_EDITBOOK_LIST)
        {
            llItem4.setVisibility(View.VISIBLE);
            findViewById(R.id.tvItemLine3).setVisibility(View.VISIBLE);
            llItem4.setOnClickListener(this);
        }

        llItem1.setOnClickListener(this);
        llItem2.setOnClickListener(this);
        llItem3.setOnClickListener(this);
        findViewById(R.id.search_layout).setOnClickListener(this);
        findViewById(R.id.iv_back).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        addSearchBookListActivity = null;
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_layout:
                // Search forwards code, pk and specialTopicType so the search screen can add books
                // to the same target.
                SearchAddBookActivity.launch(activity, code, pk, specialTopicType);
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.title_right_tv: {
                Intent intent = new Intent();
                // Returns RESULT_OK with isCancel true, so the caller can tell a cancel apart from
                // a picked book.
                intent.putExtra("isCancel", true);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.llItem1:
                ChooseBooksFromStoreActivity.launch(this, code, pk, specialTopicType);
                break;
            case R.id.llItem2:
                // The scanner type and prompt depend on the code. For codes not listed here, such
                // as CODE_READED_BOOKS, tapping this item does nothing.
                if (code == CODE_TOPIC) {
                    // Records an analytics event through TCAgent before opening the scanner.
                    TCAgent.onEvent(activity, "扫描", "话题插入图书");
                    SweepCodeActivity.launch(this, 17, "扫描图书");
                } else if (code == CODE_RECORD_COMMENT) {
                    SweepCodeActivity.launch(this, 22, "扫描手边的书");
                } else if (code == CODE_BOOK_LIST) {
                    TCAgent.onEvent(activity, "扫描", "书单插入图书");
                    SweepCodeActivity.launch(this, 19, "扫描手边的书");
                } else if(code == CODE_EDITBOOK_LIST){
                    TCAgent.onEvent(activity, "扫描", "书单插入图书");
                    // Only edit-booklist passes specialTopicType and pk on to the scanner, so a
                    // scanned book can go into that existing list.
                    SweepCodeActivity.launch(this, 29, "扫描手边的书", 0, "",
                            specialTopicType, pk);
                } else if (code == CODE_RECOMMEND_COMMENTS) {
                    SweepCodeActivity.launch(this, 23, "扫描图书");
                } else if (code == CODE_EXCHANGE_BOOK) {
                    SweepCodeActivity.launch(this, 24, "扫描手边的书");
                }
                break;
            case R.id.llItem3:
                // The read-books picker receives only the code; pk and specialTopicType are not
                // forwarded.
                ChooseReadedBooksActivity.launch(this, code);
                break;
            case R.id.llItem4:
                UBLSelectBookWithWriteActivity.launch(this, code, pk, specialTopicType);
                break;
        }
    }

    /**
     * 从图书仓库添加图书
     *
     * @param aSpecialTopicType 专题图书
     * @param pk                书单id
     * @param bookIds           书籍ids
     */
    public static void addBooksToBookList(final int aSpecialTopicType, final int pk,
                                          String bookIds, final Context context) {
        // Offline, a toast is shown and no dialog or request is made.
        if (!XutilsHttpClient.isNetWorkAvaiable(context)) {
            CustomToast.show(context, R.drawable.toast_worning,
                    context.getResources().getString(R.string.check_network_error));
            return;
        }

        // The body wraps the data as a JSON string: with userId 7 and pk 12, J is the text
        // {"userId":7,"booklistId":12,"bookIds":...} and C is 0.
        String url = "http://api.example:83/Reading.svc/batchRecommendBookToBooklist";
        JsonObject json = new JsonObject();
        JsonObject j = new JsonObject();
        j.addProperty("userId", MainActivity.userId);
        j.addProperty("booklistId", pk);
        j.addProperty("bookIds", bookIds);
        json.addProperty("J", j.toString());
        json.addProperty("C", 0);
        final Dialog dialog = Const.createAnimationDailog(context);
        XutilsHttpClient.sendHttpJson(context, HttpRequest.HttpMethod.POST, url, json.toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                // context is final and is captured by every callback; each callback skips its work
                // when it is null.
                if (context == null)
                    return;
                dialog.show();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (context == null)
                    return;
                dialog.dismiss();
                CustomToast.showWorningToast(context, "请求失败！");
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {

                if (context == null)
                    return;
                dialog.dismiss();
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map == null)
                    return;
                // Concatenating with "" turns a missing M into "null", which leads to the failure
                // toast.
                String m = "" + map.get("M");
                if (!m.equals("1001")) {
                    CustomToast.showWorningToast(context, "请求失败！");
                    return;
                }

                String j = "" + map.get("J");
                // Only J equal to "1" counts as success; any other value, including a missing J,
                // shows the failure toast.
                if(j.equals("1")){
                    // The detail launch is posted to the main handler, while the success toast is
                    // shown right away.
                    MyApplication.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            //跳转书单详情
                            BookListInfoActivity.launch(context, pk, 1, aSpecialTopicType);
                        }
                    });
                    CustomToast.showWorningToast(context, "推荐成功！");
                }else {
                    CustomToast.showWorningToast(context, "推荐失败！");
                }
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // For topic adds, only the bookinfo string is copied into a fresh result intent.
            if (data.getBooleanExtra("addBookForTopic", false)) {
                Intent intent = new Intent();
                intent.putExtra("bookinfo", data.getStringExtra("bookinfo"));
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // This check is not chained with an else to the next one: after finish is called
                // here, the scanner check below still runs.
                if(code == CODE_RECOMMEND_COMMENTS) {
                    setResult(RESULT_OK, data);
                    finish();
                }
                // When the scanner returns DisallowedCamera 1, an alert dialog is shown.
                if (requestCode == MyConfig.REQUEST_SWEEPCODE) {
                    if (data != null && data.getIntExtra("DisallowedCamera", 0) == 1) {
                        DialogUtil.showAlertDialog(activity);
                    }
                }
            }
        }
    }
}
