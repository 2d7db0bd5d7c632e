/*
 * Lists the books of one works collection, with paging plus a sort filter and a language filter.
 * launch passes bookId, type, bookWorksId and bookWorksName; onCreate stores them, wires the two
 * filter headers and loads the first page through onRefresh. queryWorksCollectionV2 builds a GET
 * path from the user id, those ids, the current sort and language, and the offset. It then decodes
 * the reply into the adapter, clearing the list on refresh and appending on bottom load. Tapping a
 * filter header opens a SelectPopup whose items write mSort or mLanguage and reload the list.
 * Dismissing the popup resets the header styles and text through closeSelect.
 */
package com.zensavia.readingclub.activity.book;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.SearchBooksAdapter1;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.TPopupWindow;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//作品集
@SuppressLint("InflateParams")
public class BookWorksCollectionActivity extends PullToRefreshBottomLoadActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so it points to the live instance only while the
     * screen exists.
     */
    public static BookWorksCollectionActivity bookWorksCollectionActivity = null;

    private int mBookId = 0;
    private int mType = 0;
    private int mBookWorksId = 0;
    private String mBookWorksName = "";

    /**
     * The two sort values offered in SelectPopup: 1 is shown as 最受欢迎 and 2 as 最新出版. The value goes
     * straight into the request path.
     */
    private int mSort = 1;
    /**
     * -1 means no language filter and is shown as 语言. 0 and 1 are the two language choices. The
     * value goes straight into the request path.
     */
    private int mLanguage = -1;

    private TextView tvSort;
    private TextView tvLanguage;

    private SelectPopup mSelectPopup;
    /**
     * Says which filter the popup serves: 1 for sort, 2 for language. SelectPopup reads it both
     * when building its items and when an item is tapped.
     */
    private int mSelectType = 1;
    /**
     * Together with mSelectType, this stops a tap on the header of the menu already open from
     * building a second popup.
     */
    private boolean mIsOpen = false;

    private SearchBooksAdapter1 mAdapter;

    public static void launch(Context cxt, int bookId, int type, int bookWorksId, String bookWorksName) {
        Intent intent = new Intent(cxt, BookWorksCollectionActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("type", type);
        intent.putExtra("bookWorksId", bookWorksId);
        intent.putExtra("bookWorksName", bookWorksName);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_workscollection);
        bookWorksCollectionActivity = this;
        Intent intent = getIntent();
        // Without an intent there is nothing to query, so the screen closes before any view is
        // looked up.
        if (intent == null) {
            finish();
        } else {
            // A missing extra keeps the field's default of 0.
            mBookId = intent.getIntExtra("bookId", mBookId);
            mType = intent.getIntExtra("type", mType);
            mBookWorksId = intent.getIntExtra("bookWorksId", mBookWorksId);
            mBookWorksName = intent.getStringExtra("bookWorksName");
            tvSort = (TextView) findViewById(R.id.tvSort);
            tvLanguage = (TextView) findViewById(R.id.tvLanguage);
            findViewById(R.id.llSort).setOnClickListener(this);
            findViewById(R.id.llLanguage).setOnClickListener(this);
            findViewById(R.id.title_left).setOnClickListener(this);
            findViewById(R.id.title_right_tv).setVisibility(View.GONE);
            setTitle(mBookWorksName);
            mAdapter = new SearchBooksAdapter1();
            mLoadListView.setDividerHeight(0);
            mLoadListView.setSelector(R.color.transparent);
            mLoadListView.setAdapter(mAdapter);
            Map<String, Object> tagMap = new HashMap<String, Object>();
            tagMap.put("pk", 1);
            tagMap.put("name", "最受欢迎");
            // The first page loads through the same path as pull-to-refresh.
            onRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        bookWorksCollectionActivity = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.llSort:
                if (!(mIsOpen && mSelectType == 1)) {
                    mIsOpen = true;
                    // The old popup is dismissed before the new one is built. Its dismiss also
                    // runs closeSelect, which resets both headers, so the styles are applied again
                    // right after.
                    if (mSelectPopup != null) {
                        mSelectPopup.dismiss();
                    }
                    mSelectType = 1;
                    setCloseStyle(true, tvSort);
                    setCloseStyle(false, tvLanguage);
                    // mSelectType must be set before this line, because SelectPopup chooses its
                    // items from it in the constructor.
                    mSelectPopup = new SelectPopup(this);
                    mSelectPopup.showAsDropDown(findViewById(R.id.llSort));
                }
                break;
            case R.id.llLanguage:
                if (!(mIsOpen && mSelectType == 2)) {
                    mIsOpen = true;
                    if (mSelectPopup != null) {
                        mSelectPopup.dismiss();
                    }
                    mSelectType = 2;
                    setCloseStyle(false, tvSort);
                    setCloseStyle(true, tvLanguage);
                    mSelectPopup = new SelectPopup(this);
                    mSelectPopup.showAsDropDown(findViewById(R.id.llLanguage));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs on every popup dismiss, whether from an item tap or a backdrop tap, and drops the popup
     * reference.
     */
    private void closeSelect() {
        setCloseStyle(false, tvSort);
        setCloseStyle(false, tvLanguage);
        mIsOpen = false;
        mSelectPopup = null;
        setSelectText();
    }

    /**
     * The header text mirrors the current choice. For example, mSort 2 with mLanguage -1 shows
     * 最新出版 and 语言.
     */
    private void setSelectText() {
        tvSort.setText(mSort == 1 ? "最受欢迎" : "最新出版");
        switch (mLanguage) {
            case 0:
                tvLanguage.setText("中文");
                break;
            case 1:
                tvLanguage.setText("英文");
                break;
            default:
                tvLanguage.setText("语言");
                break;
        }
    }

    /**
     * A selected header is red with the up arrow. An unselected one is light black with the down
     * arrow.
     */
    private void setCloseStyle(boolean selected, TextView tv) {
        tv.setTextColor(tv.getResources().getColor(
                selected ? R.color.red : R.color.text_light_black));
        tv.setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                selected ? getResources().getDrawable(R.drawable.book_con_up)
                        : getResources().getDrawable(R.drawable.book_con_down),
                null);
    }

    /**
     * A dropdown built fresh on each open from the current mSelectType, mSort and mLanguage. Each
     * item's view tag holds the filter value it stands for.
     */
    private class SelectPopup extends TPopupWindow {
        private final View mView;
        private final TextView tvItem1;
        private final TextView tvItem2;
        private final TextView tvItem3;

        public SelectPopup(Context context) {
            super(context);
            mView = LayoutInflater.from(context).inflate(R.layout.popup_select,
                    null);
            setAnimationStyle(R.style.tabdown_anim_style1);
            tvItem1 = (TextView) mView.findViewById(R.id.tvItem1);
            tvItem2 = (TextView) mView.findViewById(R.id.tvItem2);
            tvItem3 = (TextView) mView.findViewById(R.id.tvItem3);

            tvItem1.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The value comes from the tag set by setSelectStyle, so every visible
                            // item must be styled before it can be tapped.
                            if (mSelectType == 1) {
                                mSort = (Integer) v.getTag();
                            } else {
                                mLanguage = (Integer) v.getTag();
                            }
                            // The popup is dismissed first, so closeSelect updates the header text
                            // to the new value before the reload.
                            dismiss();
                            onRefresh();
                        }
                    }
            );
            tvItem2.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mSelectType == 1) {
                                mSort = (Integer) v.getTag();
                            } else {
                                mLanguage = (Integer) v.getTag();
                            }
                            dismiss();
                            onRefresh();
                        }
                    }
            );
            tvItem3.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The third item is visible only in the language menu, so it writes
                            // mLanguage without checking mSelectType.
                            mLanguage = (Integer) v.getTag();
                            dismiss();
                            onRefresh();
                        }
                    }
            );
            if (mSelectType == 1) {
                tvItem1.setText("最受欢迎");
                tvItem2.setText("最新出版");
                tvItem3.setVisibility(View.GONE);
                setSelectStyle(mSort == 1, tvItem1, 1);
                setSelectStyle(mSort == 2, tvItem2, 2);
            } else {
                tvItem1.setText("语言");
                tvItem2.setText("中文");
                tvItem3.setText("英文");
                tvItem3.setVisibility(View.VISIBLE);
                // The tags -1, 0 and 1 match the language values sent in the request path.
                setSelectStyle(mLanguage == -1, tvItem1, -1);
                setSelectStyle(mLanguage == 0, tvItem2, 0);
                setSelectStyle(mLanguage == 1, tvItem3, 1);
            }
            // Tapping the backdrop closes the popup without changing any filter.
            mView.findViewById(R.id.tbg).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();
                        }
                    }
            );
            setContentView(mView);
        }

        /**
         * Colors the item, shows the check mark only on the current choice, and stores the item's
         * value as its tag.
         */
        private void setSelectStyle(boolean selected, TextView tv, int tag) {
            tv.setTextColor(tv.getResources().getColor(
                    selected ? R.color.red : R.color.text_light_black));
            tv.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    selected ? getResources().getDrawable(R.drawable.book_con_done)
                            : null,
                    null);
            tv.setTag(tag);
        }

        @Override
        public void dismiss() {
            // Overridden so that every way of closing the popup also resets the filter headers.
            super.dismiss();
            closeSelect();
        }
    }

    @Override
    public void onRefresh() {
        // A refresh requests from offset 0 and replaces the list.
        queryWorksCollectionV2(false, false);
    }

    @Override
    public void onBottomLoad(ListView listView) {
        // A bottom load uses the adapter's item count as the offset, so each page follows on from
        // the rows already shown.
        queryWorksCollectionV2(false, true);
    }

    private void queryWorksCollectionV2(final boolean showDialog, final boolean isLoadMore) {
        int offset = 0;
        if (isLoadMore) {
            // Example: with 20 items loaded the offset is 20. The page size is fixed at 10 at the
            // end of the path.
            offset = mAdapter.getCount();
        }
        // The path segments are, in order: user id, book id, works id, type, sort, language,
        // offset and page size.
        final String url = "http://api.bookclub.example:83/Reading.svc/queryWorksCollectionV2/" + MainActivity.userId + "/" + mBookId + "/" + mBookWorksId+ "/" + mType + "/" + mSort + "/" + mLanguage + "/" + offset + "/10";
        JsonObject jsonObject = new JsonObject();
        // The loading dialog is shown only when showDialog is true, but it is dismissed on every
        // success or failure.
        final Dialog dialog = Const.createAnimationDailog(BookWorksCollectionActivity.this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
                jsonObject.toString(), new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            // The refresh or load-more indicator stops before the reply is
                            // checked, so it also stops when the code is not "1001".
                            endLoad(true);
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                if (!("" + resultMap.get("M")).equals("1001")) {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                } else {
                                    String data = "" + resultMap.get("J");
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(
                                            MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                    if (datas != null) {
                                        // A refresh clears the old rows before adding the new
                                        // ones, while a bottom load appends to them.
                                        if (!isLoadMore) {
                                            mAdapter.clear(mLoadListView);//清除数据
                                        }
                                        mAdapter.setData(datas);
                                        // A page of 10 or more rows keeps load-more enabled. A
                                        // shorter page means the end has been reached, so 7 rows
                                        // turns it off.
                                        mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity == null) {

                        } else if (showDialog) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null) {

                        } else {
                            // On failure the indicator stops with false and the dialog closes. The
                            // rows already shown stay as they were.
                            endLoad(false);
                            dialog.dismiss();
                        }
                    }
                });
    }
}
