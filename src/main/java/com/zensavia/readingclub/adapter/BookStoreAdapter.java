/*
 * Shows a user's bookshelf as a grid with three book covers per list row, packing the flat list of
 * book maps into rows of GNUM entries. getCount turns the book count into a row count, and
 * setValue hands each row its three maps. The holder binds those maps to its three cells and
 * stores each one as that cell's view tag. Tapping a cell reads the tag to open the book's page.
 * On the owner's shelf, a long press offers to delete the book or edit its categories, each
 * through a GET request; a successful delete removes the map from the adapter and refreshes the
 * grid.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.bookcase.AddBooksTagActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class BookStoreAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    /**
     * Books per row. Both getCount and setValue depend on it, and the holder binds exactly three
     * cells, so changing it also means changing the row layout and the holder.
     */
    private final static int GNUM = 3;
    /**
     * True only for the owner's shelf. It decides whether the holder's long-press menu appears at
     * all.
     */
    private boolean mIsMyself = false;

    public BookStoreAdapter(boolean isMyself) {
        // Sets the inherited width and height fields to the values SystemUtils computes for 80 and
        // 120 dip.
        width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
        height = SystemUtils.dipToPixel(MyApplication.getApplication(), 120);
        mIsMyself = isMyself;
    }

    @Override
    public void onClick(View v) {
        // One listener serves all three cells of every row. The cell's tag holds the book map set
        // in bindBookItem; a cell that was never bound has no tag, so tapping it does nothing.
        switch (v.getId()) {
            case R.id.v1:
            case R.id.v2:
            case R.id.v3:
                if (v.getTag() != null) {
                    BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt((Map<String, Object>) v.getTag(), "bookId"));
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_book_store;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // Returns rows, not books: the book count is divided by GNUM, rounding up, and then raised
        // to at least 4 so the shelf always shows four rows. For example, 7 books give (7 + 2) / 3
        // = 3, which is raised to 4; 13 books give 15 / 3 = 5.
        count = (count + GNUM - 1) / GNUM;
        if (count < 4) {
            count = 4;
        }
        return count;
    }

    public int getCounts(){
        // Returns the number of books, whereas getCount returns the number of rows.
        return super.getCount();
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void setValue(AbsViewHolder holder, int position) {
        // Row p takes books 3p, 3p+1 and 3p+2, so row 2 shows books 6, 7 and 8. bindBookItem hides
        // any slot whose getItem result is null.
        Map<String, Object> item1 = getItem(position * GNUM);
        Map<String, Object> item2 = getItem(position * GNUM + 1);
        Map<String, Object> item3 = getItem(position * GNUM + 2);
        ((ViewHolder) holder).setValue(item1, item2, item3);
    }

    // 删除书架
    private void deleteBook(final Context cxt, final Map<String, Object> map) {
        // Both the user id and the book id go in the URL path; the JSON body sent with the GET is
        // an empty object.
        String url = "http://reading.example:83/Reading.svc/deleteMyBook/" + MainActivity.userId + "/" + JsonUtil.getItemInt(map, "bookId");
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (cxt != null) {
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        // A missing M key concatenates to the string "null", which fails the check
                        // and shows the failure toast. The book counts as deleted only when M is
                        // 1001 and J is "1".
                        String code = resultMap.get("M") + "";
                        if (code.equals("1001")) {
                            String data = resultMap.get("J") + "";
                            if ("1".equals(data)) {
                                // The map is removed from the flat book list, so every later book
                                // moves back one slot and the rows re-pack on the refresh.
                                removeItem(map);
                                notifyDataSetChanged();
                            } else {
                                CustomToast.showWorningToast(cxt, "操作失败");
                            }
                        } else {
                            CustomToast.showWorningToast(cxt, "操作失败");
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            }
        });
    }

    /**
     * Holds the three cells of one row, and each cell's outer view carries its bound book map as a
     * tag for the click and long-press handlers. It also keeps the popup it last opened, so a
     * later long press can close it.
     */
    protected class ViewHolder extends AbsViewHolder implements View.OnLongClickListener {
        View v1, v2, v3;
        ImageView iv1, iv2, iv3;
        View privateIcon1, privateIcon2, privateIcon3;
        FrameLayout flTime1, flTime2, flTime3;
        TextView tvTime1, tvTime2, tvTime3;
        private SingleChoosePopup mSingleChoosePopup;

        public ViewHolder(View view) {
            super();
            v1 = view.findViewById(R.id.v1);
            v2 = view.findViewById(R.id.v2);
            v3 = view.findViewById(R.id.v3);
            iv1 = (ImageView) view.findViewById(R.id.iv1);
            iv2 = (ImageView) view.findViewById(R.id.iv2);
            iv3 = (ImageView) view.findViewById(R.id.iv3);
            v1.setOnClickListener(BookStoreAdapter.this);
            v2.setOnClickListener(BookStoreAdapter.this);
            v3.setOnClickListener(BookStoreAdapter.this);
            v1.setOnLongClickListener(this);
            v2.setOnLongClickListener(this);
            v3.setOnLongClickListener(this);

            privateIcon1 = view.findViewById(R.id.private_icon1);
            privateIcon2 = view.findViewById(R.id.private_icon2);
            privateIcon3 = view.findViewById(R.id.private_icon3);

            flTime1 = (FrameLayout) view.findViewById(R.id.flTime1);
            flTime2 = (FrameLayout) view.findViewById(R.id.flTime2);
            flTime3 = (FrameLayout) view.findViewById(R.id.flTime3);
            tvTime1 = (TextView) view.findViewById(R.id.tvTime1);
            tvTime2 = (TextView) view.findViewById(R.id.tvTime2);
            tvTime3 = (TextView) view.findViewById(R.id.tvTime3);
        }

        /**
         * 长按
         */
        @Override
        public boolean onLongClick(final View v) {
            // Only the owner's shelf gets the menu; returning false elsewhere leaves the long
            // press unhandled. For the owner, returning true consumes the press, so Android does
            // not also fire the tap that would open the book.
            if (mIsMyself) {
                switch (v.getId()) {
                    case R.id.v1:
                    case R.id.v2:
                    case R.id.v3:
                        if (v.getTag() != null) {
                            // If a popup from an earlier long press on this row is still showing,
                            // it is closed before a new one is created.
                            if (null != mSingleChoosePopup && mSingleChoosePopup.isShowing()) {
                                mSingleChoosePopup.dismiss();
                                mSingleChoosePopup = null;
                            }
                            mSingleChoosePopup = new SingleChoosePopup(v.getContext());
                            ArrayList<String> data = new ArrayList<String>();
                            // The order of the options sets the indices read back in the click
                            // handler: 0 is delete, shown in red through the font markup, and 1 is
                            // add category.
                            data.add("<font color=\"#FF5A60\">" + "删除" + "</font>");
                            data.add("添加分类");
                            String[] arrData = new String[data.size()];
                            for (int i = 0; i < data.size(); i++) {
                                arrData[i] = data.get(i);
                            }

                            mSingleChoosePopup.setData(null, arrData, true, new View.OnClickListener() {

                                @Override
                                public void onClick(View cv) {
                                    // The chosen option's index is read from its tag; a missing or
                                    // non-Integer tag is ignored.
                                    Object o = cv.getTag(R.id.tag_id);
                                    if (o == null || !(o instanceof Integer)) {
                                        return;
                                    }
                                    int type = Integer.parseInt(o.toString());

                                    if (type == 0) {// 删除
                                        // v is the long-pressed cell, so the book acted on is
                                        // whatever map its tag holds when the option is chosen.
                                        deleteBook(v.getContext(), (Map<String, Object>) v.getTag());
                                    }
                                    if (type == 1) {// 添加分类
                                        int bookId = JsonUtil.getItemInt((Map<String, Object>) v.getTag(), "bookId");
                                        getMyBookOwnedTag(bookId, v);
                                    }
                                }


                            });
                            // The popup is anchored to the pressed cell with no gravity and zero
                            // offsets.
                            mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
                        }

                        break;

                    default:
                        break;
                }

                return true;
            }
            return false;
        }

        public void setValue(Map<String, Object> item1, Map<String, Object> item2, Map<String, Object> item3) {
            // Binds the row's three maps into the three cells, left to right.
            bindBookItem(item1, v1, iv1, privateIcon1, flTime1, tvTime1);
            bindBookItem(item2, v2, iv2, privateIcon2, flTime2, tvTime2);
            bindBookItem(item3, v3, iv3, privateIcon3, flTime3, tvTime3);
        }

        private void bindBookItem(Map<String, Object> item, View v, ImageView iv, View privateV, FrameLayout timeView, TextView timeText) {
            // A null item makes the cell INVISIBLE rather than GONE, so it keeps its space and the
            // other cells stay in their columns; an invisible view also receives no taps.
            if (item == null) {
                v.setVisibility(View.INVISIBLE);
            } else {
                v.setTag(item);
                v.setVisibility(View.VISIBLE);
                // The private marker shows only when notBorrowFlag is 1; any other value hides it
                // with GONE.
                privateV.setVisibility(JsonUtil.getItemInt(item, "notBorrowFlag") == 1 ? View.VISIBLE : View.GONE);

                // These locals hold the cover's stored dimensions and hide the adapter's width and
                // height fields inside this method.
                int width = JsonUtil.getItemInt(item, "frontCoverWidth");
                int height = JsonUtil.getItemInt(item, "frontCoverHeight");
                // The cover URL asks for a width of 190 and a height that BookUtils computes from
                // 190 and the stored cover size.
                HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"), 190, BookUtils.computeImageHeight(190, width, height)), iv,
                        HImageLoader.createOptions(0, 0));
                int readCount = JsonUtil.getItemInt(item, "readCount");
                // The read-count badge appears only from two reads up: a count of 1 hides it, and
                // 3 shows "3次". The text is set even while the badge is hidden.
                timeView.setVisibility(readCount < 2 ? View.GONE : View.VISIBLE);
                timeText.setText(readCount + "次");
            }
        }

        // 获取书籍的标签
        private void getMyBookOwnedTag(final int bookId, final View v) {
            // Fetches this user's existing tags for the book, then opens the tag editor for this
            // one book with those tags filled in.
            String url = "http://reading.example:83/Reading.svc/getMyBookOwnedTag/" + MainActivity.userId
                    + "/" + bookId;
            JSONObject json = new JSONObject();

            // The loading dialog is shown in onStart and dismissed in both onSuccess and
            // onFailure.
            final Dialog dialog = Const.createAnimationDailog(v.getContext());

            XutilsHttpClient.sendHttpJson(v.getContext(), HttpRequest.HttpMethod.GET,
                    url, json.toString(), new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (v.getContext() != null) {
                                dialog.dismiss();
                                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                                if (resultMap != null) {
                                    String code = resultMap.get("M") + "";
                                    if (!code.equals("1001")) {
                                        CustomToast.showWorningToast(v.getContext(), "请求失败！");
                                    }
                                    String data = resultMap.get("J") + "";
                                    // J carries Base64 text that decodes to GZIP bytes, which are
                                    // uncompressed as UTF-8 into a JSON list of maps.
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                    // An empty list, or one that failed to parse, opens nothing.
                                    if (datas != null && datas.size() != 0) {
                                        // Only the first map is used; its name field holds all the
                                        // tags joined by commas.
                                        String tagStr = JsonUtil.getItemString(datas.get(0), "name");
                                        StringTokenizer st = new StringTokenizer(tagStr, ",");
                                        String[] tags = new String[st.countTokens()];
                                        // countTokens shrinks as tokens are consumed, so the total
                                        // is taken before the loop. StringTokenizer skips empty
                                        // pieces, so "a,,b" gives two tags.
                                        int strLeng = st.countTokens();

                                        for (int i = 0; i < strLeng; i++) {
                                            tags[i] = st.nextToken();
                                        }

                                        // The tag editor takes an array of book ids; here the
                                        // array holds just this book.
                                        int[] bookIds = {bookId};

                                        AddBooksTagActivity.launch2(v.getContext(), bookIds, tags, true);
                                    }


                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            if (v.getContext() != null) {
                                dialog.show();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            if (v.getContext() != null) {
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }
}
