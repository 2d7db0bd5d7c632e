/*
 * Sets the tags of one or more books. The screen opens with the books' current tags listed and
 * checked, lets the user type new ones, and appends the user's recently used tags unchecked.
 * mTagNames is the one list that every source adds to, and the multi-choice ListView keeps the
 * checked state by position. Saving sends the checked names to the single-book request when there
 * is one id, or to the batch request when there are several. On success, onTagsSaved tells
 * whichever scan or bookcase screen is alive, through its static field, and then closes this
 * screen.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.readedbook.ScanAddTagsActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 给图书选择标签(分类)：一本书时所选标签即为它的全部标签，多本书时所选标签加到每一本书上
 */
public class AddBooksTagActivity extends BaseBackActivity {

    /**
     * A null or empty array closes the screen in onCreate before any view is set up.
     */
    private int[] mBookIds;
    /**
     * Read only in onTagsSaved: the bookcase is refreshed only when it was the caller and neither
     * scan screen is alive.
     */
    private boolean isFromBookcase;
    /** 从扫描选书页进来时，是否选中了全部图书 */
    private boolean isAllBook;

    private EditText etTag;
    private ListView lvTags;
    /**
     * Backs the adapter directly, so new names show after notifyDataSetChanged. Names enter one at
     * a time through addTagName, which skips duplicates.
     */
    private final List<String> mTagNames = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter;

    /**
     * @param tags          图书现有的标签，进入时已选中
     * @param fromBookcase  是否是从书架添加书标签
     */
    public static void launch(Context cxt, int[] bookIds, String[] tags, boolean fromBookcase) {
        // The four-argument form always passes isAllBook as true.
        launch(cxt, bookIds, tags, fromBookcase, true);
    }

    /**
     * Passes exactly the same values as the four-argument launch above.
     */
    public static void launch2(Context cxt, int[] bookIds, String[] tags, boolean fromBookcase) {
        launch(cxt, bookIds, tags, fromBookcase, true);
    }

    public static void launch(Context cxt, int[] bookIds, String[] tags, boolean fromBookcase, boolean isAllBook) {
        Intent intent = new Intent(cxt, AddBooksTagActivity.class);
        intent.putExtra("bookIds", bookIds);
        intent.putExtra("tags", tags);
        intent.putExtra("fromBookcase", fromBookcase);
        intent.putExtra("isAllBook", isAllBook);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addbookstag);
        setTitle("添加标签");
        Intent intent = getIntent();
        mBookIds = intent.getIntArrayExtra("bookIds");
        isFromBookcase = intent.getBooleanExtra("fromBookcase", false);
        // Defaults to true when the caller gives no value.
        isAllBook = intent.getBooleanExtra("isAllBook", true);
        String[] tags = intent.getStringArrayExtra("tags");
        if (mBookIds == null || mBookIds.length == 0) {
            finish();
            return;
        }
        if (tags != null) {
            mTagNames.addAll(Arrays.asList(tags));
        }

        etTag = (EditText) findViewById(R.id.etTag);
        lvTags = (ListView) findViewById(R.id.lvTags);
        lvTags.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The list view's positions match indexes in mTagNames, which saveTags relies on.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, mTagNames);
        lvTags.setAdapter(mAdapter);
        // Tags the books already have start out checked.
        for (int i = 0; i < mTagNames.size(); i++) {
            lvTags.setItemChecked(i, true);
        }
        findViewById(R.id.tvAdd).setOnClickListener(this);
        findViewById(R.id.title_right_tv).setOnClickListener(this);

        // Names fetched here are added after the current tags and start unchecked.
        getUserLatestUsedBookTag();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvAdd:
                String name = etTag.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    addTagName(name);
                    // indexOf finds the new row or an existing one. With [小说, 历史] listed, typing
                    // 历史 checks row 1 and adds no new row.
                    lvTags.setItemChecked(mTagNames.indexOf(name), true);
                    etTag.setText("");
                }
                break;
            case R.id.title_right_tv:
                saveTags();
                break;
        }
    }

    private void addTagName(String name) {
        if (!mTagNames.contains(name)) {
            mTagNames.add(name);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 用户最近使用过的标签，供选择
     */
    private void getUserLatestUsedBookTag() {
        // Network failures are ignored; the list simply keeps only the current tags.
        String url = "http://www.readingclub.example:83/Reading.svc/getUserLatestUsedBookTag/" + MainActivity.userId;
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                // An unparsable reply or a code other than 1001 adds nothing.
                if (map == null || !("" + map.get("M")).equals("1001")) return;
                List<Map<String, Object>> list = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + map.get("J")), "UTF-8"));
                if (list != null) {
                    for (Map<String, Object> tag : list) {
                        addTagName(JsonUtil.getItemString(tag, "name"));
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
            }
        });
    }

    private void saveTags() {
        List<String> selected = new ArrayList<String>();
        // get returns false for positions never touched, so fetched or added rows count only if
        // the user checked them.
        SparseBooleanArray checked = lvTags.getCheckedItemPositions();
        for (int i = 0; i < mTagNames.size(); i++) {
            if (checked.get(i)) {
                selected.add(mTagNames.get(i));
            }
        }
        List<Integer> bookIds = new ArrayList<Integer>();
        for (int bookId : mBookIds) {
            bookIds.add(bookId);
        }
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("userId", MainActivity.userId);
        dataObject.addProperty("tags", StringUtil.arrayJoinedByString(selected, ","));
        String url;
        // With one id the body carries bookId. With several, bookIds is a joined string, for
        // example "12,4,30".
        if (mBookIds.length == 1) {
            url = "http://www.readingclub.example:83/Reading.svc/setUserBookTag";
            dataObject.addProperty("bookId", mBookIds[0]);
        } else {
            url = "http://www.readingclub.example:83/Reading.svc/batchAddBookTag";
            dataObject.addProperty("bookIds", StringUtil.arrayJoinedByString(bookIds, ","));
        }
        // The request data goes in as a JSON string under J, next to C set to 0.
        jsonObject.addProperty("J", dataObject.toString());
        jsonObject.addProperty("C", 0);
        // Shown in onStart and dismissed on success or failure, each only while the activity is
        // alive.
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
                if (activity == null) return;
                dialog.show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                dialog.dismiss();
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map == null) return;
                // Only M 1001 together with J 1 counts as saved; anything else shows the failure
                // toast and keeps the screen open.
                if (!("" + map.get("M")).equals("1001") || !("" + map.get("J")).equals("1")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }
                onTagsSaved();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) return;
                dialog.dismiss();
            }
        });
    }

    /**
     * 通知选书页和书架刷新
     */
    private void onTagsSaved() {
        CustomToast.showRightToast(activity, "标签已保存");
        // Only the first live screen is told, checked in this order: ScanAddTagsActivity, then
        // ScanAddNewBookTagsActivity, then the bookcase. When every book was chosen, the scan
        // screen closes; otherwise it refreshes its data.
        if (ScanAddTagsActivity.scanAddTagsActivity != null) {
            if (isAllBook) {
                ScanAddTagsActivity.scanAddTagsActivity.pageClose();
            } else {
                ScanAddTagsActivity.scanAddTagsActivity.refreshDatas();
            }
        } else if (ScanAddNewBookTagsActivity.scanAddNewBookTagsActivity != null) {
            if (isAllBook) {
                ScanAddNewBookTagsActivity.scanAddNewBookTagsActivity.finish();
            } else {
                ScanAddNewBookTagsActivity.scanAddNewBookTagsActivity.refreshDatas();
            }
        } else if (isFromBookcase && BookStoreActivity.bookStoreActivity != null) {
            BookStoreActivity.bookStoreActivity.refreshCurrentTag();
        }
        // Runs whether or not any other screen was told.
        finish();
    }
}
