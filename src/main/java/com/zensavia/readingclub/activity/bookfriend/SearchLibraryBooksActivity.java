/*
 * Searches the books in one book-friend group's library by the text typed into the search box,
 * shows the results three per row, and lets the user borrow a listed book. onCreate makes each
 * text change, each search or done key, and any preset search text call onRefresh; onRefresh and
 * onBottomLoad both go to searchBookFriendGroupBook, which posts a paged request and fills
 * LibraryBooksAdapter. Tapping a row's borrow button opens a two-choice popup: go to the owner's
 * share screen, or confirm the borrow and register it with the server, after which the book's map
 * is marked as lent in place. mSearchSeq is shared by all requests so that only the newest search
 * may change the list, and the dialog field holds first the confirmation dialog and then the
 * loading dialog.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.HotBooksAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class SearchLibraryBooksActivity extends PullToRefreshBottomLoadActivity {

    /**
     * Group whose library is searched; it is sent with every search request and passed on to
     * LibraryUserShareActivity.
     */
    private int groupId;
    private String searchText;
    private EditText searchET;
    /**
     * Shared by the borrow flow: it holds the yes/no confirmation first and then the loading
     * animation, and dismissDialog sets it back to null after dismissing it.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default passed here is the field's current value, 0, so a missing extra leaves
        // groupId at 0; only an explicit -1 closes the screen.
        groupId = getIntent().getIntExtra("groupId", groupId);
        if (groupId == -1) {
            finish();
        } else {
            searchText = getIntent().getStringExtra("searchText");
            mHaveTitleView = false;
            setContentView(R.layout.activity_search_topic);
            findViewById(R.id.cancel).setOnClickListener(this);
            mAdapter = new LibraryBooksAdapter();
            mLoadListView.setAdapter(mAdapter);
            mLoadListView.setDividerHeight(0);
            searchET = (EditText) findViewById(R.id.et);
            searchET.setHint("书名、成员名");
            // setText runs before the TextWatcher is added, so it fires no change event; the
            // explicit onRefresh is what starts the first search for preset text.
            if (!TextUtils.isEmpty(searchText)) {
                searchET.setText(searchText);
                onRefresh();
            }
            // Returning true only for the search and done actions consumes those keys; other
            // actions fall through to the default handling.
            searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean isImeAction = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                        isImeAction = true;
                        onRefresh();
                    }
                    return isImeAction;
                }
            });
            searchET.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Every edit starts a new search, so fast typing sends several requests; the
                // sequence check in searchBookFriendGroupBook drops all but the newest response.
                @Override
                public void afterTextChanged(Editable s) {
                    onRefresh();
                }
            });
        }
    }

    /**
     * Opens the search screen for a group, with optional text that is placed in the box and
     * searched at once in onCreate.
     */
    public static void launch(Activity activity, int groupId, String searchText) {
        Intent intent = new Intent(activity, SearchLibraryBooksActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("searchText", searchText);
        activity.startActivity(intent);
    }

    /**
     * Pull-to-refresh restarts the results at offset 0 and replaces the list.
     */
    @Override
    public void onRefresh() {
        searchBookFriendGroupBook(false);
    }

    /**
     * Reaching the bottom fetches the next page at the adapter's current count and appends it.
     */
    @Override
    public void onBottomLoad(ListView view) {
        searchBookFriendGroupBook(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // The keyboard is hidden before finishing so it does not stay open over the screen
                // below.
                hideSoftInput(searchET);
                finish();
                break;
        }
    }

    private PopupWindow mPopupWindow;
    private SingleChoosePopup mSingleChoosePopup;

    /**
     * Closes whichever popup is showing; mSingleChoosePopup is also cleared so that showBorrow
     * builds a new one each time.
     */
    private void dismissWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
            mSingleChoosePopup.dismiss();
            mSingleChoosePopup = null;
        }
    }

    private LibraryBooksAdapter mAdapter;
    /**
     * Raised by one at the start of every search; a response whose captured number no longer
     * matches is ignored.
     */
    private int mSearchSeq = 0;

    /**
     * Row adapter built on HotBooksAdapter; each row shows up to three books, and under each book
     * it adds the owner's name and a borrow button.
     */
    private class LibraryBooksAdapter extends HotBooksAdapter {

        private class ViewHolder3 extends HotBooksAdapter.ViewHolder {
            TextView tv11, tv21, tv31;
            TextView tvB1, tvB2, tvB3;
            /**
             * Each button's original background, saved once so it can be put back after a recycled
             * row showed the transparent lent-out style.
             */
            Drawable bgB1, bgB2, bgB3;

            public ViewHolder3(View view) {
                super(view);
                tv11 = (TextView) view.findViewById(R.id.tv11);
                tv21 = (TextView) view.findViewById(R.id.tv21);
                tv31 = (TextView) view.findViewById(R.id.tv31);
                tvB1 = (TextView) view.findViewById(R.id.tvB1);
                tvB2 = (TextView) view.findViewById(R.id.tvB2);
                tvB3 = (TextView) view.findViewById(R.id.tvB3);
                bgB1 = tvB1.getBackground();
                bgB2 = tvB2.getBackground();
                bgB3 = tvB3.getBackground();
                // All clickable views send their clicks to the adapter's onClick; the base class
                // handles the ids it knows, and the tvB ids open the borrow popup.
                view.findViewById(R.id.tv1).setOnClickListener(LibraryBooksAdapter.this);
                view.findViewById(R.id.tv2).setOnClickListener(LibraryBooksAdapter.this);
                view.findViewById(R.id.tv3).setOnClickListener(LibraryBooksAdapter.this);
                tv11.setOnClickListener(LibraryBooksAdapter.this);
                tv21.setOnClickListener(LibraryBooksAdapter.this);
                tv31.setOnClickListener(LibraryBooksAdapter.this);
                tvB1.setOnClickListener(LibraryBooksAdapter.this);
                tvB2.setOnClickListener(LibraryBooksAdapter.this);
                tvB3.setOnClickListener(LibraryBooksAdapter.this);
            }

            /**
             * Each of the three slots follows the same rules: a null item hides the button; a book
             * owned by the local user hides it; a book with a non-zero nowUserId shows the
             * lent-out label, with a transparent background, no icon and no click; otherwise the
             * button is blank text with its saved background and icon and can be clicked.
             */
            @Override
            public void setValue(Map<String, Object> item1, Map<String, Object> item2, Map<String, Object> item3) {
                super.setValue(item1, item2, item3);
                if (item1 == null) {
                    tvB1.setVisibility(View.INVISIBLE);
                } else {
                    // The item map is stored as the tag so the click handler can read the book's
                    // pk, owner and name without looking up the position.
                    tvB1.setTag(item1);
                    tv11.setText(JsonUtil.getItemString(item1, "ownerUserName"));
                    if (MainActivity.isLocalUser(JsonUtil.getItemInt(item1, "ownerUserId"))) {
                        tvB1.setVisibility(View.INVISIBLE);
                    } else {
                        tvB1.setVisibility(View.VISIBLE);
                        if (JsonUtil.getItemInt(item1, "nowUserId") != 0) {
                            tvB1.setText("已借出");
                            tvB1.setBackgroundResource(R.color.transparent);
                            tvB1.setCompoundDrawables(null, null, null, null);
                            tvB1.setClickable(false);
                        } else {
                            tvB1.setText("");
                            tvB1.setBackgroundDrawable(bgB1);
                            Drawable drawableLeft = getResources().getDrawable(
                                    R.drawable.menu_btn1);
                            // setCompoundDrawables draws with the drawable's own bounds, so they
                            // are set here to its minimum size; with empty bounds the icon would
                            // not show.
                            drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
                                    drawableLeft.getMinimumHeight());
                            tvB1.setCompoundDrawables(drawableLeft, null, null, null);
                            tvB1.setClickable(true);
                        }
                    }
                }
                if (item2 == null) {
                    tvB2.setVisibility(View.INVISIBLE);
                } else {
                    tvB2.setTag(item2);
                    tv21.setText(JsonUtil.getItemString(item2, "ownerUserName"));
                    if (MainActivity.isLocalUser(JsonUtil.getItemInt(item2, "ownerUserId"))) {
                        tvB2.setVisibility(View.INVISIBLE);
                    } else {
                        tvB2.setVisibility(View.VISIBLE);
                        if (JsonUtil.getItemInt(item2, "nowUserId") != 0) {
                            tvB2.setText("已借出");
                            tvB2.setBackgroundResource(R.color.transparent);
                            tvB2.setCompoundDrawables(null, null, null, null);
                            tvB2.setClickable(false);
                        } else {
                            tvB2.setText("");
                            tvB2.setBackgroundDrawable(bgB2);
                            Drawable drawableLeft = getResources().getDrawable(
                                    R.drawable.menu_btn1);
                            drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
                                    drawableLeft.getMinimumHeight());
                            tvB2.setCompoundDrawables(drawableLeft, null, null, null);
                            tvB2.setClickable(true);
                        }
                    }
                }
                if (item3 == null) {
                    tvB3.setVisibility(View.INVISIBLE);
                } else {
                    tvB3.setTag(item3);
                    tv31.setText(JsonUtil.getItemString(item3, "ownerUserName"));
                    if (MainActivity.isLocalUser(JsonUtil.getItemInt(item3, "ownerUserId"))) {
                        tvB3.setVisibility(View.INVISIBLE);
                    } else {
                        tvB3.setVisibility(View.VISIBLE);
                        if (JsonUtil.getItemInt(item3, "nowUserId") != 0) {
                            tvB3.setText("已借出");
                            tvB3.setBackgroundResource(R.color.transparent);
                            tvB3.setCompoundDrawables(null, null, null, null);
                            tvB3.setClickable(false);
                        } else {
                            tvB3.setText("");
                            tvB3.setBackgroundDrawable(bgB3);
                            Drawable drawableLeft = getResources().getDrawable(
                                    R.drawable.menu_btn1);
                            drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(),
                                    drawableLeft.getMinimumHeight());
                            tvB3.setCompoundDrawables(drawableLeft, null, null, null);
                            tvB3.setClickable(true);
                        }
                    }
                }
            }
        }

        /**
         * super.onClick runs first for the base adapter's views; a borrow button with no tag, such
         * as one never bound to a book, does nothing.
         */
        @Override
        public void onClick(View v) {
            super.onClick(v);
            switch (v.getId()) {
                case R.id.tvB1:
                case R.id.tvB2:
                case R.id.tvB3:
                    if (v.getTag() != null) {
                        Map<String, Object> map = (Map<String, Object>) v.getTag();
                        showBorrow(map);
                    }
                    break;
            }
        }

        /**
         * Hides the keyboard and any open popup, then shows a new choice popup for this book; the
         * list view is only used as the anchor for the popup's window.
         */
        private void showBorrow(final Map<String, Object> itemMap) {
            hideSoftInput(searchET);
            dismissWindow();
            mSingleChoosePopup = new SingleChoosePopup(SearchLibraryBooksActivity.this);
            mSingleChoosePopup.setData(null, new String[]{"去借", "借了，登记一下"}, true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag(R.id.tag_id) != null) {
                        // The chosen row's index is read from its tag_id tag: 0 is "go borrow" and
                        // 1 is "borrowed, register it".
                        int index = Integer.parseInt(v.getTag(R.id.tag_id).toString());
                        if (index == 0) {
                            //去借
                            LibraryUserShareActivity.launch(v.getContext(), groupId, JsonUtil.getItemInt(itemMap, "ownerUserId"), JsonUtil.getItemString(itemMap, "ownerUserName"), JsonUtil.getItemInt(itemMap, "pk"));
                        } else if (index == 1) {
                            // The choice popup is closed before the confirmation dialog is shown
                            // over it.
                            dismissWindow();
                            dialog = createYesNoDialog(SearchLibraryBooksActivity.this, null, "确定", "取消", String.format("你确定向%s借了《%s》这本书吗？", JsonUtil.getItemString(itemMap, "ownerUserName"), JsonUtil.getItemString(itemMap, "name")), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // The confirmation is closed first, because the same
                                        // dialog field is about to be reused for the loading
                                        // animation.
                                        dismissDialog();
                                        dialog = Const.createAnimationDailog(SearchLibraryBooksActivity.this);
                                        dialog.show();
                                        // The image cache is cleared on a separate thread; the
                                        // rest is posted back to the main handler because
                                        // dismissing a dialog and starting the request must run on
                                        // the UI thread.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // 清除缓存
                                                HImageLoader.init().clearCache();
                                                // After a 300 ms delay the loading dialog closes and
                                                // the register request starts, which shows its own
                                                // loading dialog.
                                                MyApplication.getMainHandler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dismissDialog();
                                                        registerBorrowBooks(itemMap);
                                                    }
                                                }, 300);
                                            }
                                        }).start();
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            });
            mSingleChoosePopup.showAtLocation(mLoadListView, Gravity.NO_GRAVITY, 0, 0);
        }

        /**
         * Registers the current user as the borrower of this book; on success it updates the
         * book's map in place so the row shows it as lent.
         */
        private void registerBorrowBooks(final Map<String, Object> bookMap) {
            // Without a network connection only a warning toast is shown and no request is sent.
            if (!XutilsHttpClient.isNetWorkAvaiable(SearchLibraryBooksActivity.this)) {
                CustomToast.show(SearchLibraryBooksActivity.this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
                return;
            }
            String url = "http://service.example:83/Reading.svc/registerBorrow2";
            JsonObject j = new JsonObject();
            // The inner object is sent as a JSON string inside the J property of the outer object,
            // next to C set to 0; searchBookFriendGroupBook builds its body the same way.
            JsonObject bj = new JsonObject();
            bj.addProperty("userId", MainActivity.userId);
            bj.addProperty("ownerId", JsonUtil.getItemInt(bookMap, "ownerUserId"));
            bj.addProperty("borrowerId", MainActivity.userId);
            // The server takes bookIds as a string, so the single book's pk is sent as its decimal
            // text.
            bj.addProperty("bookIds", String.valueOf(JsonUtil.getItemInt(bookMap, "pk")));
            bj.addProperty("period", "2周");
            j.addProperty("J", bj.toString());
            j.addProperty("C", 0);
            // This local dialog hides the activity's dialog field; it is shown in onStart and
            // dismissed on success or failure, so it never touches the confirmation flow.
            final Dialog dialog = Const.createAnimationDailog(SearchLibraryBooksActivity.this);
            XutilsHttpClient.sendHttpJson(SearchLibraryBooksActivity.this, HttpRequest.HttpMethod.POST, url, j.toString(), new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // The callback does its work only while activity is non-null, and it does UI
                    // work only in that case.
                    if (activity != null) {
                        dialog.dismiss();
                        Map<String, Object> objectMap = JsonUtil.jsonToMap(responseInfo.result);
                        if (objectMap != null) {
                            String M = objectMap.get("M") + "";
                            // M equal to "1001" marks a handled request, and J equal to "1" marks
                            // a successful borrow; any other J gives "operation failed", and any
                            // other M gives "request failed".
                            if (M.equals("1001")) {
                                String J = objectMap.get("J") + "";
                                if (J.equals("1")) {
                                    // Setting a non-zero nowUserId makes setValue draw this slot
                                    // as lent out on the next bind, which notifyDataSetChanged
                                    // starts.
                                    bookMap.put("nowUserId", MainActivity.userId);
                                    bookMap.put("nowUserName", MyApplication.getApplication().sp.getString("name", ""));
                                    notifyDataSetChanged();
                                    // LibraryActivity is asked to reload only when its static
                                    // reference is set, so its list also shows the new loan.
                                    if(LibraryActivity.mActivity!=null){
                                        LibraryActivity.mActivity.onRefresh();
                                    }
                                } else {
                                    CustomToast.showWorningToast(activity, "操作失败！");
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
                        dialog.show();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    if (activity != null) {
                        dialog.dismiss();
                    }
                }
            });
        }

        /**
         * Dismisses and clears the activity's shared dialog field; a dialog that is null or
         * already hidden is left alone.
         */
        private void dismissDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
        }

        @Override
        protected BaseListAdapter<Map<String, Object>>.AbsViewHolder setViewHolder(View view) {
            return new ViewHolder3(view);
        }

        @Override
        protected String getNameKey() {
            return "name";
        }

        @Override
        protected int getLayoutId() {
            return R.layout.adapter_webook_item;
        }
    }

    /**
     * Runs one search page: offset 0 for a refresh, or the adapter's current count for load-more,
     * with a limit of 10. For example, a first page of 10 books leaves load-more on, and the next
     * call asks for offset equal to that count.
     */
    private void searchBookFriendGroupBook(final boolean loadMore) {
        // The number is captured before the empty check, so clearing the box also makes any search
        // still in flight stale, and its results cannot fill the emptied list.
        final int searchSeq = ++mSearchSeq;
        String search = searchET.getText().toString();
        // Blank or whitespace-only text clears the list and ends loading without a request.
        if (search == null || "".equals(search.trim())) {
            mAdapter.clear(mLoadListView);
            endLoad(true);
            return;
        }
        int offset = loadMore ? mAdapter.getToalCount() : 0;
        String url = "http://service.example:83/Reading.svc/searchBookFriendGroupBook";
        JsonObject j = new JsonObject();
        JsonObject bj = new JsonObject();
        bj.addProperty("userId", MainActivity.userId);
        bj.addProperty("groupId", groupId);
        bj.addProperty("search", search);
        bj.addProperty("offset", offset);
        bj.addProperty("limit", 10);
        // 0 here keeps lent-out books in the results; setValue shows them with the lent-out label.
        bj.addProperty("excludeBorrowOutBook", 0);
        j.addProperty("J", bj.toString());
        j.addProperty("C", 0);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, j.toString(), new RequestCallBack<String>() {

            @Override
            public void onStart() {
                if (activity != null) {
                }
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Stale responses are dropped, and endLoad is not called for them; the newest
                // request still in flight ends the loading state.
                if (activity != null && searchSeq == mSearchSeq) {
                    endLoad(true);
                    Map<String, Object> objectMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (objectMap != null) {
                        String M = objectMap.get("M") + "";
                        if (M.equals("1001")) {
                            String J = objectMap.get("J") + "";
                            // The J payload is Base64 text of gzip-compressed UTF-8 JSON, which is
                            // decoded, decompressed and parsed into a list of book maps.
                            List<Map<String, Object>> mData = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(J), "UTF-8"));
                            // On a refresh the old rows are cleared before the new page is set; on
                            // load-more the page is added after the existing rows.
                            if (!loadMore) {
                                mAdapter.clear(mLoadListView);
                            }
                            mAdapter.setData(mData);
                            // A page shorter than the limit of 10, or a null list, means the
                            // server has no more rows, so bottom loading is turned off; for
                            // example, 7 results turn it off and 10 leave it on.
                            mLoadListView.hasMoreLoad(mData != null && mData.size() >= 10);
                        } else {
                            CustomToast.showWorningToast(activity, "请求失败！");
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                // Failures of stale requests are also ignored, so an old error cannot end the
                // loading state of a newer search.
                if (activity != null && searchSeq == mSearchSeq) {
                    endLoad(false);
                }
            }
        });
    }
}
