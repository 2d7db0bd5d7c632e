/*
 * Lets the user publish a book-exchange post, or edit an existing one when launched with its JSON.
 * The user picks up to nine books, a transaction mode, a price/recency/shipment summary, free text
 * and three audience flags. onCreate fills the fields either from the passed JSON or with
 * defaults, and onClick changes them. onActivityResult and addData append chosen books to
 * GridImgAdapter. publishAction validates the choices and posts them to the add or modify
 * endpoint; on success it either sets a result or pushes the returned item to other open list
 * screens through their static instances, then finishes.
 */
package com.zensavia.readingclub.activity.exchangebook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.tabmy.MyExchangeBookActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 发布换书意向
 *
 */
public class ExchangeBookPublishActivity extends ChoosePhotoActivity {

    /**
     * Holds the live instance from onCreate until onDestroy, so other screens can reach setPrice
     * and addData; it is null whenever no instance is alive.
     */
    public static ExchangeBookPublishActivity exchangeBookPublishActivity;

    private EditText etContent;

    /**
     * Index of the highlighted transaction option: 0, 1 or 2 for tvv1, tvv2 and tvv3. It is -1
     * only until onCreate sets it.
     */
    private int transactionMode = -1;// 交易方式

    private TextView tvPrice;

    /**
     * Audience flags, sent as fans_visible, group_member_visible and neighbor_visible; 1 means
     * shown to that group, and the UI styles any other value as off. New posts start with all
     * three on.
     */
    private int fansVisible = 1;
    private int groupMemberVisible = 1;
    private int neighborVisible = 1;

    private TextView tvRight;

    private Dialog dialog;

    private SingleChoosePopup mSingleChoosePopup;

    // 编辑相关值
    private int pk;// 主键ID
    /**
     * Raw JSON passed at launch. A non-empty value means edit mode, which changes the title,
     * prefills the fields, and switches the endpoint and response handling in publishAction.
     */
    private String bookTransferInfo;// Json

    /**
     * Price, shipment and recency are set only in edit-mode onCreate and through setPrice;
     * showPrice renders them into tvPrice.
     */
    private double price = 0.0;

    private double shipment = 0.0;

    private String recency = "";

    private GridView mGridView;
    private GridImgAdapter mAdapter;
    /**
     * Cap on chosen books. addData refuses a book once this many are held, and the adapter shows
     * its extra add cell only while the count is below maxsize.
     */
    private final int MAXNUM_1 = 9;// 9张图片的整理GridView限制

    private TextView tvv1, tvv2, tvv3;

    private TextView tvw1, tvw2, tvw3;

    /**
     * Check mark drawn on the right of each selected audience option; it is loaded once in
     * onCreate.
     */
    private Drawable licon;

    /**
     * Starts the screen for a result with MyConfig.REQUESTCODE. Pass the post JSON to edit, or
     * null/empty to create a new post.
     */
    public static void launch(Activity act, String bookTransferInfo) {
        Intent intent = new Intent(act, ExchangeBookPublishActivity.class);
        intent.putExtra("bookTransferInfo", bookTransferInfo);
        act.startActivityForResult(intent, MyConfig.REQUESTCODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mHaveTitleView = false;

        bookTransferInfo = getIntent().getStringExtra("bookTransferInfo");
        setContentView(R.layout.activity_exchange_book_publish);
        exchangeBookPublishActivity = this;
        tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setText("完成");
        tvPrice = (TextView) findViewById(R.id.tvPrice);
        findViewById(R.id.title_left_tv).setOnClickListener(this);
        findViewById(R.id.title_right_tv).setOnClickListener(this);
        findViewById(R.id.rlPrice).setOnClickListener(this);
        findViewById(R.id.book_ll).setOnClickListener(this);

        tvv1 = (TextView) findViewById(R.id.tvv1);
        tvv2 = (TextView) findViewById(R.id.tvv2);
        tvv3 = (TextView) findViewById(R.id.tvv3);

        // The grid starts hidden with one column of 120dp cells; the adapter's
        // notifyDataSetChanged switches it to five 50dp columns and shows it once it holds a book.
        mGridView = (GridView) findViewById(R.id.gridview);
        mGridView.setNumColumns(1);
        mGridView.setSelector(R.color.transparent);
        mAdapter = new GridImgAdapter(mGridView, this);
        mGridView.setAdapter(mAdapter);
        mGridView.setVisibility(View.GONE);

        etContent = (EditText) findViewById(R.id.etContent);

        if (licon == null)
            licon = getResources().getDrawable(R.drawable.ic_choose_s);

        tvw1 = (TextView) findViewById(R.id.tvw1);
        tvw2 = (TextView) findViewById(R.id.tvw2);
        tvw3 = (TextView) findViewById(R.id.tvw3);

        tvv1.setOnClickListener(this);
        tvv2.setOnClickListener(this);
        tvv3.setOnClickListener(this);

        tvw1.setOnClickListener(this);
        tvw2.setOnClickListener(this);
        tvw3.setOnClickListener(this);

        // Edit mode prefills everything from the passed JSON; empty price or shipment strings fall
        // back to 0.
        if (!TextUtils.isEmpty(bookTransferInfo)) {
            setTitle("编辑");
            Map<String, Object> transferMap = JsonUtil
                    .jsonToMap(bookTransferInfo);
            pk = JsonUtil.getItemInt(transferMap, "pk");
            transactionMode = JsonUtil
                    .getItemInt(transferMap, "transactionMode");
            resetTransferSelected(transactionMode);

            String strBookInfo = JsonUtil.getItemString(transferMap,
                    "bookArrayJson");
            // Existing books are loaded into the adapter and maxsize is raised to nine, which also
            // brings back the add cell when fewer than nine books are present.
            if (!TextUtils.isEmpty(strBookInfo)) {
                mAdapter.clear();
                mAdapter.maxsize = MAXNUM_1;
                List<Map<String, Object>> bookList = JsonUtil
                        .jsonToList(strBookInfo);
                for (int i = 0; i < bookList.size(); i++) {
                    mAdapter.addItem(bookList.get(i));
                }
                mAdapter.notifyDataSetChanged();
            }

            String strPrice = JsonUtil.getItemString(transferMap, "price");
            price = TextUtils.isEmpty(strPrice) ? 0 : Double
                    .parseDouble(strPrice);

            String strShipment = JsonUtil.getItemString(transferMap, "shipment");
            shipment = TextUtils.isEmpty(strShipment) ? 0 : Double
                    .parseDouble(strShipment);

            recency = JsonUtil.getItemString(transferMap, "recency");

            etContent.setText(JsonUtil.getItemString(transferMap, "content"));

            fansVisible = JsonUtil.getItemInt(transferMap, "fansVisible");
            groupMemberVisible = JsonUtil.getItemInt(transferMap,
                    "groupMemberVisible");
            neighborVisible = JsonUtil
                    .getItemInt(transferMap, "neighborVisible");
            setWhoLookSelectedStyle(tvw1, fansVisible == 1);
            setWhoLookSelectedStyle(tvw2, groupMemberVisible == 1);
            setWhoLookSelectedStyle(tvw3, neighborVisible == 1);
        } else {
            // New post: the first transaction option is selected and all three audience options
            // are on, matching the field defaults of 1.
            resetTransferSelected(0);
            setWhoLookSelectedStyle(tvw1, true);
            setWhoLookSelectedStyle(tvw2, true);
            setWhoLookSelectedStyle(tvw3, true);
        }

        // Runs in both modes so tvPrice reflects the loaded or default values; the text is empty
        // when price, recency and shipment are all unset.
        showPrice();
    }

    @Override
    protected void onDestroy() {
        // Clear the static reference so no other screen calls into a destroyed instance.
        exchangeBookPublishActivity = null;
        super.onDestroy();
    }

    /**
     * 选择后设置值
     *
     * @param aPrice
     * @param aRecency
     */
    public void setPrice(double aPrice, String aRecency, double aShipment) {
        // Stores the values chosen for price, recency and shipment and refreshes the summary; a
        // price or shipment of 0 is simply left out of the text.
        price = aPrice;
        recency = aRecency;
        shipment = aShipment;

        showPrice();
    }

    /**
     * 显示金额
     */
    private void showPrice() {
        // Builds the summary from up to three parts joined by '/', each added only when present:
        // price > 0 as the amount plus 元, non-empty recency as is, and shipment > 0 as 运费 plus the
        // amount plus 元. For example, price 0, recency R and shipment 5 gives 'R/运费', then the
        // formatted 5, then 元; with all three unset the text is empty.
        String strShow = "";
        String strShipment = "";

        // 0金额
        if (price > 0) {
            strShow = StringUtil.double2String(Double.toString(price)) + "元";
        }

        // 1时限
        if (!TextUtils.isEmpty(recency)) {
            if (TextUtils.isEmpty(strShow))
                strShow = recency;
            else
                strShow += "/" + recency;
        }

        // 2运费
        if (shipment > 0) {
            strShipment = "运费"
                    + StringUtil.double2String(Double.toString(shipment)) + "元";

            if (TextUtils.isEmpty(strShow))
                strShow = strShipment;
            else
                strShow += "/" + strShipment;
        }

        tvPrice.setText(strShow);
    }

    /**
     * 重置选择
     *
     * @param selected
     */
    private void resetTransferSelected(int selected) {
        // Hiding the keyboard first means a tap on an option tag does not leave the content
        // editor's keyboard open.
        hintKeyboard();

        // Exactly one of the three options is highlighted for values 0 to 2; any other value
        // highlights none.
        transactionMode = selected;
        setTransferSelectedStyle(tvv1, transactionMode == 0);
        setTransferSelectedStyle(tvv2, transactionMode == 1);
        setTransferSelectedStyle(tvv3, transactionMode == 2);
    }

    /**
     * 设置选择交易方式样式
     *
     * @param tv     TextView
     * @param select 是否选择
     */
    private void setTransferSelectedStyle(TextView tv, boolean select) {
        // The chosen transaction option gets the green tag background and text; the others get the
        // neutral style.
        tv.setBackgroundResource(select ? R.xml.text_tag_round_bg_g
                : R.xml.text_tag_round_bg_n);
        tv.setTextColor(tv.getResources().getColor(
                select ? R.color.light_green : R.color.text_light_black));
    }

    /**
     * 设置谁可以浏览选择样式
     *
     * @param tv
     * @param select
     */
    private void setWhoLookSelectedStyle(TextView tv, boolean select) {
        // Selection is also recorded on the view and adds the right-hand check icon, but
        // publishAction sends the flag fields, not this view state.
        tv.setBackgroundResource(select ? R.xml.text_tag_round_bg_r
                : R.xml.text_tag_round_bg_n);
        tv.setTextColor(tv.getResources().getColor(
                select ? R.color.red : R.color.text_light_black));
        tv.setSelected(select);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, null,
                select ? licon : null, null);
    }

    /**
     * 隐藏键盘
     */
    private void hintKeyboard() {
        hideSoftInput(etContent);
    }

    @Override
    public void onClick(View v) {
        // Single click handler for the title buttons, option tags, price row and grid cells,
        // because the adapter's ViewHolder registers this activity as the listener for every
        // ivPic.
        switch (v.getId()) {
            case R.id.title_right_tv:
                hintKeyboard();
                publishAction();
                break;
            case R.id.title_left_tv:
                hintKeyboard();
                finish();
                break;

            // Choosing from the book row clears the current selection before opening the picker,
            // so the returned book replaces the list instead of joining it; maxsize is reset to
            // nine so the add cell shows.
            case R.id.book_ll:
                // 选择图书
                mAdapter.clear();
                mAdapter.maxsize = MAXNUM_1;

                AddSearchBookListActivity.launch(this, AddSearchBookListActivity.CODE_EXCHANGE_BOOK);
                break;
            case R.id.tvv1:
                resetTransferSelected(0);
                break;
            case R.id.tvv2:
                resetTransferSelected(1);
                break;
            case R.id.tvv3:
                resetTransferSelected(2);
                break;
            case R.id.rlPrice:
                // Opens the price screen seeded with the current price, recency and shipment, each
                // as a string.
                ExchangeBookPriceActivity.launch(activity,
                        StringUtil.double2String(Double.toString(price)),
                        recency, StringUtil.double2String(Double
                                .toString(shipment)));
                break;
            case R.id.tvw1:
                // Each audience tag toggles its flag between 1 and 0 (any non-1 value becomes 1)
                // and restyles itself.
                fansVisible = fansVisible == 1 ? 0 : 1;
                setWhoLookSelectedStyle(tvw1, fansVisible == 1);
                break;
            case R.id.tvw2:
                groupMemberVisible = groupMemberVisible == 1 ? 0 : 1;
                setWhoLookSelectedStyle(tvw2, groupMemberVisible == 1);
                break;
            case R.id.tvw3:
                neighborVisible = neighborVisible == 1 ? 0 : 1;
                setWhoLookSelectedStyle(tvw3, neighborVisible == 1);
                break;

            // A grid cell was tapped. A null tag marks the add cell and opens the picker without
            // clearing, so the new book is appended. A book cell instead offers a one-item popup
            // whose action removes that book map from the adapter.
            case R.id.ivPic:
                dismissPopup();
                if (v.getTag(R.id.tag_id) == null) {
                    AddSearchBookListActivity.launch(this, AddSearchBookListActivity.CODE_EXCHANGE_BOOK);
                    return;
                }
                // Only one popup is kept: an earlier one still showing is closed before the new
                // one replaces the field.
                if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing())
                    mSingleChoosePopup.dismiss();
                final Object path = v.getTag(R.id.tag_id);
                mSingleChoosePopup = new SingleChoosePopup(this);
                mSingleChoosePopup.setData(null, new String[]{"<font color=\"#FF5A60\">删除</font>"},
                        true, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mAdapter.removeItem(path);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                mSingleChoosePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                break;
        }
    }

    /**
     * Closes and nulls the popup and the dialog field if they are showing, then hides the soft
     * keyboard for the content editor. Any exception is printed rather than thrown.
     */
    private void dismissPopup() {
        try {
            if ((mSingleChoosePopup != null)
                    && (mSingleChoosePopup.isShowing() == true)) {
                mSingleChoosePopup.dismiss();
                mSingleChoosePopup = null;
            }
            if ((dialog != null) && (dialog.isShowing() == true)) {
                dialog.dismiss();
                dialog = null;
            }

            InputMethodManager iMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            iMM.hideSoftInputFromWindow(etContent.getWindowToken(), 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 添加编辑发布交易方式
     */
    private void publishAction() {
        // Edit mode is judged again from the launch JSON and captured as final for use in the
        // callback.
        final boolean modifyFlag = !TextUtils.isEmpty(bookTransferInfo);

        String strContent = etContent.getText().toString();
        String strBookIds = "";

        // Appends each book id followed by a comma, so books 12 and 34 give '12,34,' before
        // trimEnd. A map without bookId contributes its pk instead.
        if (mAdapter.getDataCount() > 0) {
            // 多个传pk
            for (int i = 0; i < mAdapter.getDataCount(); i++) {
                Map<String, Object> vMapBook = (Map<String, Object>) mAdapter
                        .getItem(i);
                int currentBookId = 0;
                if (vMapBook.containsKey("bookId")) {
                    currentBookId = JsonUtil.getItemInt(vMapBook, "bookId");
                } else {
                    currentBookId = JsonUtil.getItemInt(vMapBook, "pk");
                }
                strBookIds = String.format("%s%d,", strBookIds, currentBookId);
            }
        }

        strBookIds = StringUtil.trimEnd(strBookIds);
        // Nothing is sent without at least one book, or when all three audience flags are 0; each
        // case shows a warning and returns.
        if (TextUtils.isEmpty(strBookIds)) {
            CustomToast.showWorningToast(this, "请选取图书");
            return;
        }

        if (fansVisible == 0 && groupMemberVisible == 0 && neighborVisible == 0) {
            CustomToast.showWorningToast(this, "请至少选择一项发布给谁看");
            return;
        }

        // Edit posts go to modifyBookTransfer with pk added to the data; new posts go to
        // addBookTransfer.
        String url = modifyFlag ? "http://www.bookclub.example:83/Reading.svc/modifyBookTransfer"
                : "http://www.bookclub.example:83/Reading.svc/addBookTransfer";

        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        if (modifyFlag) {
            dataObject.addProperty("pk", pk);
        }
        dataObject.addProperty("user_id", MainActivity.userId);
        dataObject.addProperty("transaction_mode", transactionMode);
        dataObject.addProperty("content", strContent);
        dataObject.addProperty("price", price);
        dataObject.addProperty("shipment", shipment);
        dataObject.addProperty("recency", recency);
        dataObject.addProperty("fans_visible", fansVisible);
        dataObject.addProperty("group_member_visible", groupMemberVisible);
        dataObject.addProperty("neighbor_visible", neighborVisible);
        dataObject.addProperty("book_ids", strBookIds);
        // The data object is sent as a JSON string under J inside the outer envelope, alongside U
        // (the user id) and C set to 0.
        jsonObject.addProperty("J", dataObject.toString());
        jsonObject.addProperty("U", MainActivity.userId);
        jsonObject.addProperty("C", 0);

        // This local dialog, not the field, is shown in onStart and dismissed in onSuccess and
        // onFailure.
        final Dialog dialog = Const.createAnimationDailog(this);

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
                jsonObject.toString(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Each callback returns early when the base class's activity reference is
                        // null.
                        if (activity == null)
                            return;
                        dialog.dismiss();
                        Map<String, Object> resultMap = JsonUtil
                                .jsonToMap(responseInfo.result);
                        if (resultMap != null) {
                            // Success requires M to equal 1001 as a string; otherwise the
                            // submit-failed warning shows and the screen stays open. A null parsed
                            // response does nothing beyond closing the dialog.
                            if (!("" + resultMap.get("M")).equals("1001")) {
                                CustomToast.showWorningToast(activity,
                                        "提交换书意向失败");
                            } else {
                                // On an edit, J holds Base64 of GZIP-compressed UTF-8 JSON. Its
                                // first element is pushed to whichever list screens are open so
                                // they redraw that post, and the screen finishes even if decoding
                                // yields null.
                                if (modifyFlag) {
                                    String data = ""+resultMap.get("J");
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                    if (datas != null) {
                                        // 刷新
                                        if (ExchangeBookDynamicActivity.exchangeBookDynamicActivity != null)
                                            ExchangeBookDynamicActivity.exchangeBookDynamicActivity.onRefreshOneItem(datas.get(0));
                                        if (SearchExchangeBookActivity.searchExchangeBookActivity != null)
                                            SearchExchangeBookActivity.searchExchangeBookActivity.onRefreshOneItem(datas.get(0));
                                        if (SingleExchangeBookActivity.singleExchangeBookActivity != null)
                                            SingleExchangeBookActivity.singleExchangeBookActivity.refreshHead();
                                        if (MyExchangeBookActivity.myExchangeBookActivity != null)
                                            MyExchangeBookActivity.myExchangeBookActivity.onRefreshOneItem(datas.get(0));
                                    }
                                } else {
                                    // On a new post, J must be 1; the caller then gets RESULT_OK
                                    // with isAddExchangeBookSuccess set to true before finish.
                                    if (!("1").equals(""+resultMap.get("J"))) {
                                        CustomToast.showWorningToast(activity,
                                                "发布换书意向失败");
                                        return;
                                    }
                                    Intent intent = new Intent();
                                    intent.putExtra("isAddExchangeBookSuccess", true);
                                    setResult(RESULT_OK, intent);
                                }
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity == null)
                            return;
                        dialog.show();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null)
                            return;
                        // A network failure keeps the screen open and shows the add or edit
                        // failure message.
                        dialog.dismiss();
                        CustomToast.showWorningToast(activity,
                                modifyFlag ? "提交换书意向失败" : "发布换书意向失败");
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the book picker adds a book, and an empty bookinfo is
        // ignored. This path does no count or duplicate check, unlike addData.
        if (resultCode == Activity.RESULT_OK
                && requestCode == AddSearchBookListActivity.CODE_EXCHANGE_BOOK) {
            String bookinfo = data.getStringExtra("bookinfo");
            if (!TextUtils.isEmpty(bookinfo)) {
                mAdapter.addItem(JsonUtil.jsonToMap(bookinfo));
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    // 添加集合
    public void addData(Map<String, Object> data) {
        // Rejects the book when nine are already held or when one with the same bookId is present;
        // otherwise it appends the book and refreshes.
        int size = mAdapter.getDataCount();
        if (size == MAXNUM_1)// 九张图
            return;
        // 判断是否已有
        for (int i = 0; i < size; i++) {
            if (JsonUtil.getItemInt((Map<String, Object>) mAdapter.getData()
                    .get(i), "bookId") == JsonUtil.getItemInt(data, "bookId")) {
                return;
            }
        }
        // 添加
        mAdapter.addItem(data);
        mAdapter.notifyDataSetChanged();
    }

    // ==============================adapter==============================
    public class GridImgAdapter extends BaseListAdapter<Object> {

        /**
         * The adapter's list holds book maps, and one extra cell for adding is counted while fewer
         * than maxsize books are held.
         */
        private final View.OnClickListener mListener;
        private final GridView mGridView;
        public int maxsize;

        public GridImgAdapter(GridView gridView, View.OnClickListener listener) {
            mGridView = gridView;
            mListener = listener;
            itemwidth = SystemUtils.dipToPixel(gridView.getContext(), 120);
            width = height = itemwidth;
        }

        /**
         * Number of held items, not counting the add cell.
         */
        public int getSupCount() {
            return super.getCount();
        }

        @Override
        public int getCount() {
            // For example, maxsize 9 with 3 books gives 4 cells, and with 9 books gives 9. With
            // maxsize 0, the default before it is set, the add cell is never counted.
            int count = super.getCount();
            if (count < maxsize)
                count++;// 最后一个 +
            return count;
        }

        /**
         * Null-safe count of book maps. publishAction and addData use this rather than getCount,
         * so the add cell is never treated as a book.
         */
        public int getDataCount() {
            return mDataList == null ? 0 : mDataList.size();
        }

        @Override
        public List<Object> getData() {
            return mDataList;
        }

        @Override
        public void notifyDataSetChanged() {
            // Every refresh switches to 50dp items in five columns and hides the grid while it
            // holds no books. width and height keep the 120dp value set in the constructor and are
            // used to size the cover images.
            itemwidth = SystemUtils.dipToPixel(mGridView.getContext(), 50);
            mGridView.setNumColumns(5);
            mGridView.setVisibility(super.getCount() > 0 ? View.VISIBLE
                    : View.GONE);
            super.notifyDataSetChanged();
        }

        @Override
        public void removeItem(Object e) {
            // Removes by equals on the list, so the map taken from the cell tag is the one
            // removed.
            mDataList.remove(e);
        }

        int itemwidth;

        @Override
        protected int getLayoutId() {
            return R.layout.adapter_choosepicture;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view) {
            return new ViewHolder(view);
        }

        private class ViewHolder extends AbsViewHolder {
            ImageView iv;

            public ViewHolder(View view) {
                iv = (ImageView) view.findViewById(R.id.ivPic);
                iv.setOnClickListener(mListener);
            }

            @Override
            public void setValue(Object o) {

                // The tag carries the item for onClick: null for the add cell, otherwise the book
                // map.
                iv.setTag(R.id.tag_id, o);
                // A null item draws the add button centred. A map draws its frontCover, requested
                // at twice the cell width and height and cropped to fill the cell.
                if (o == null) {
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    HImageLoader
                            .displayImage("",
                                    iv,
                                    HImageLoader
                                            .createOptions(
                                                    R.drawable.add_groupmember_btn,
                                                    0));
                } else if (o instanceof Map) {
                    String pic = JsonUtil.getItemString((Map<String, Object>) o, "frontCover");
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl2(pic, width * 2,
                            height * 2), iv, HImageLoader
                            .createOptions(0, 0), width, height);
                }
            }

        }
    }
}
