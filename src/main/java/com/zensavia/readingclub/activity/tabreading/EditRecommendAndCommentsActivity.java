/*
 * Screen for writing a new recommendation or comment on an item, or editing an existing one, with
 * text plus up to three attached books. The launch helpers pass the target id, a mode and, for
 * edits, the existing comment as JSON, which onCreate uses to pre-fill the text box and the book
 * grid. The book grid is kept in GridImgAdapter: tapping its add tile opens the book search
 * screen, and tapping a cover offers a delete popup. The title-bar button posts the text and the
 * adapter's book ids as one JSON request. On success it refreshes the list and count screens that
 * are still alive, then closes.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.tabmy.RecommendAndCommentsActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class EditRecommendAndCommentsActivity extends BaseBackActivity {

    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy, so other code
     * can reach this screen; it is null whenever no instance exists.
     */
    public static EditRecommendAndCommentsActivity editRecommendAndCommentsActivity;

    /**
     * Id of the object being commented on; -1 means the launcher supplied none, and onCreate then
     * closes the screen at once.
     */
    protected int pkId = -1;
    /**
     * Server id of the comment being edited, read from the "pk" key of the passed JSON; it is sent
     * as "id" by the modify request.
     */
    protected int commentId = -1;
    protected int type = 1;//1添加 ，2修改
    public Dialog dialog;
    protected String json;

    private EditText contentET;
    private GridView mGridView;
    private GridImgAdapter mAdapter;
    private SingleChoosePopup mSingleChoosePopup;

    public static void launch(Context cxt, int pkId, int type) {
        Intent intent = new Intent(cxt, EditRecommendAndCommentsActivity.class);
        intent.putExtra("pkId", pkId);
        intent.putExtra("type", type);
        cxt.startActivity(intent);
    }

    /**
     * Edit-mode launcher: json carries the existing comment with "pk", "content" and
     * "bookArrayJson" keys, which onCreate reads back.
     */
    public static void launch(Context cxt, int pkId, int type, String json) {
        Intent intent = new Intent(cxt, EditRecommendAndCommentsActivity.class);
        intent.putExtra("pkId", pkId);
        intent.putExtra("type", type);
        intent.putExtra("json", json);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editRecommendAndCommentsActivity = this;
        setContentView(R.layout.activity_addrecommend_and_comments);
        pkId = getIntent().getIntExtra("pkId", pkId);
        type = getIntent().getIntExtra("type", type);
        json = getIntent().getStringExtra("json");

        // Without a target id neither request can be built, so the screen finishes before any
        // views are bound.
        if (pkId == -1) {
            finish();
            return;
        }

        contentET = (EditText) findViewById(R.id.etContent);

        mGridView = (GridView) findViewById(R.id.gridview);
        mGridView.setNumColumns(5);
        mGridView.setSelector(R.color.transparent);
        mAdapter = new GridImgAdapter(mGridView, this);
        mGridView.setAdapter(mAdapter);
        mGridView.setVisibility(View.VISIBLE);

        findViewById(R.id.title_right_tv).setOnClickListener(this);
        ((TextView)findViewById(R.id.title_right_tv)).setText(type == 1 ? "发布" : "保存");

        if(!TextUtils.isEmpty(json)) {
            Map<String,Object> commentMap = JsonUtil.jsonToMap(json);
            if(commentMap != null) {
                commentId = JsonUtil.getItemInt(commentMap,"pk");
                contentET.setText(JsonUtil.getItemString(commentMap,"content"));
                String bookArrayJson = JsonUtil.getItemString(commentMap,"bookArrayJson");
                List<Map<String, Object>> datas = JsonUtil.jsonToList(bookArrayJson);
                if(datas != null) {
                    for (int i =0; i < datas.size(); i ++) {
                        Map<String, Object> bookMap = datas.get(i);
                        // Books from the server carry their id under "pk", but the duplicate check
                        // in addData and both request builders read "bookId", so the id is copied
                        // across before the book enters the adapter.
                        bookMap.put("bookId",JsonUtil.getItemInt(bookMap, "pk"));
                        mAdapter.addItem(bookMap);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void initTitle() {
        initTitle(R.drawable.icon_back, R.drawable.icon_share, "添加推荐或评论", null, this);
    }

    @Override
    public void onDestroy() {
        editRecommendAndCommentsActivity = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Captured by the delete listener below; it is assigned only once, in that branch, so it
        // can be used inside the anonymous class.
        Object book;
        switch (v.getId()) {
            case R.id.title_right_tv://发布
                if(type == 1) {
                    addRecommendAndComments();
                }else {
                    modifyRecommendAndComments();
                }
                break;
            case R.id.vBl:
            case R.id.vB2:
            // Cells carry their book map in the tag_id tag, which ViewHolder.setValue sets to null
            // for the add tile. The tag therefore tells whether a tap should open the book search
            // or offer deletion.
            case R.id.ivPic://选择图片
                dismissPopup();

                if (v.getTag(R.id.tag_id) == null) {
                    //加号 选择图片
                    AddSearchBookListActivity.launch(this, AddSearchBookListActivity.CODE_RECOMMEND_COMMENTS);
                    return;
                } else {
                    if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing())
                        mSingleChoosePopup.dismiss();
                    book = v.getTag(R.id.tag_id);
                    // A fresh popup is built for each tap so that its delete action removes the
                    // book that was tapped, not one captured by an earlier popup.
                    mSingleChoosePopup = new SingleChoosePopup(this);
                    mSingleChoosePopup.setData(null, new String[]{"<font color=\"#FF5A60\">删除</font>"}, true,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mAdapter.removeItem(book);
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                }

                mSingleChoosePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
                break;
            default:
                break;
        }
    }

    //编辑推荐或评论
    private void modifyRecommendAndComments(){
        String content = contentET.getText().toString();
        List<Object> list = mAdapter.getData();
        // The request is refused only when both the text and the book list are empty; either one
        // alone is enough to send.
        if (TextUtils.isEmpty(content) && (list == null || list.size() == 0)) {
            CustomToast.show(EditRecommendAndCommentsActivity.this,R.drawable.toast_worning,"请输入推荐文字或图书");
            return;
        }
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();

        dataObject.addProperty("user_id", MainActivity.userId);
        dataObject.addProperty("id", commentId);
        dataObject.addProperty("content", content);
        // Books are flattened into numbered keys next to a count. For example, two books with
        // bookId 7 and 9 give book_count 2, book0_id 7 and book1_id 9.
        dataObject.addProperty("book_count", list.size());
        int i = 0;
        for (Object item : list) {
            Map<String, Object> map = (Map<String, Object>) item;
            dataObject.addProperty("book" + i + "_id", JsonUtil.getItemInt(map,"bookId"));
            i++;
        }

        // The server expects an envelope: the real payload is stringified into "J", and "C" is
        // sent as 0.
        jsonObject.addProperty("J", dataObject.toString());
        jsonObject.addProperty("C", 0);

        String url = "http://www.booksite.example:83/Reading.svc/modifyComment";

        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The network callback may run after the screen is gone. The early return keeps it
                // from touching the dialog or showing toasts on a dead activity.
                if (activity == null) return;
                dialog.dismiss();
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map != null) {
                    // Concatenating with "" turns a missing "M" into the text "null", so an absent
                    // code falls through to the failure toast and does not throw.
                    String m = map.get("M") + "";
                    if (m.equals("1001")) {
                        String j = map.get("J") + "";
                        // For edits, code 1001 alone is not enough; "J" must also be "1" before
                        // the list is refreshed and the screen closes.
                        if ("1".equals(j)) {
                            //修改成功   应该刷新页面
                            RecommendAndCommentsActivity.recommendAndCommentsActivity.onRefresh();
                            finish();// 跳转前一个页面并关闭当前页面
                            return;
                        }
                    }
                    // Reached when the code is not 1001 or "J" is not "1". A response that does
                    // not parse to a map shows no toast at all.
                    CustomToast.showWorningToast(activity, "操作失败");
                }
            }

            @Override
            public void onStart() {
                if (activity == null) return;
                dialog.show();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) return;
                dialog.dismiss();
            }
        });
    }

    //添加推荐或评论
    private void addRecommendAndComments() {
        String content = contentET.getText().toString();
        List<Object> list = mAdapter.getData();
        if (TextUtils.isEmpty(content) && (list == null || list.size() == 0)) {
            CustomToast.show(EditRecommendAndCommentsActivity.this,R.drawable.toast_worning,"请输入推荐文字或图书");
            return;
        }

        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();

        // Unlike the modify payload, a new comment also names its target: object_type 5, object_id
        // taken from pkId, and at_user_id fixed at 0.
        dataObject.addProperty("object_type", 5);
        dataObject.addProperty("object_id", pkId);
        dataObject.addProperty("user_id", MainActivity.userId);
        dataObject.addProperty("at_user_id", 0);
        dataObject.addProperty("content", contentET.getText().toString());
        dataObject.addProperty("book_count", list.size());
        int i = 0;
        for (Object item : list) {
            Map<String, Object> map = (Map<String, Object>) item;
            dataObject.addProperty("book" + i + "_id", JsonUtil.getItemInt(map,"bookId"));
            i++;
        }

        jsonObject.addProperty("J", dataObject.toString());
        jsonObject.addProperty("C", 0);

        String url = "http://www.booksite.example:83/Reading.svc/postComment";

        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity == null) return;
                dialog.dismiss();
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map != null) {
                    String m = map.get("M") + "";
                    if (m.equals("1001")) {
                        // On success "J" holds the updated comment count, and -1 there signals
                        // failure. For example, J = 4 is pushed to both count displays below.
                        int commentCount = JsonUtil.getItemInt(map, "J");
                        if(commentCount == -1) {
                            CustomToast.showWorningToast(activity, "操作失败");
                            return;
                        }

                        //刷新评论数
                        if(RecommendAndCommentsActivity.recommendAndCommentsActivity != null) {
                            RecommendAndCommentsActivity.recommendAndCommentsActivity.onRefresh();
                            RecommendAndCommentsActivity.recommendAndCommentsActivity.refreshHeaderCommentCount(commentCount);
                        }
                        if(BookListInfoActivity.bookListInfoActivity != null) {
                           BookListInfoActivity.bookListInfoActivity.refreshBottomCommentCount(commentCount);
                        }
                        finish();
                        return;
                    }
                    CustomToast.showWorningToast(activity, "操作失败");
                }
            }

            @Override
            public void onStart() {
                if (activity == null) return;
                dialog.show();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity == null) return;
                dialog.dismiss();
            }
        });
    }

    /**
     * Clears any open delete popup or loading dialog and hides the keyboard before the book search
     * opens or a popup appears. Any exception here is only logged, so an odd window state does not
     * block the tap.
     */
    private void dismissPopup() {
        try {
            if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
                mSingleChoosePopup.dismiss();
                mSingleChoosePopup = null;
            }
            // This is the activity-level dialog field, not the local loading dialogs made by the
            // request methods.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }

            InputMethodManager imm = (InputMethodManager) this.getSystemService(this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(contentET.getWindowToken(), 0);//强制隐藏键盘
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 添加数据
     *
     * @param t
     */
    public void addData(Map<String, Object> t) {
        // The limit of three matches the adapter's maxsize. Once three books are attached the call
        // is ignored, and the grid has no add tile left.
        int size = mAdapter.getDataCount();
        if (size == 3) {
            return;// 最多添加3张
        }

        //判断是否已经存在当前精选书籍 -- 不存在则添加
        for(int i = 0 ;i < size ;i ++) {
            Map<String, Object> map = (Map<String, Object>) mAdapter.getData().get(i);
            if(JsonUtil.getItemInt(map,"bookId") == JsonUtil.getItemInt(t,"bookId")) {
                return;
            }
        }

        mAdapter.addItem(t);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 适配器
     */
    public class GridImgAdapter extends BaseListAdapter<Object> {

        /**
         * Cap on attached books. getCount reports one extra cell below this cap for the add tile.
         */
        public int maxsize = 3;
        int itemwidth;
        private final View.OnClickListener mListener;
        private final GridView mGridView;

        public GridImgAdapter(GridView gridView, View.OnClickListener listener) {
            mGridView = gridView;
            mListener = listener;
            // Starts at 120dp and also seeds the width and height fields; setValue uses those
            // fields when sizing cover loads.
            itemwidth = SystemUtils.dipToPixel(gridView.getContext(), 120);
            width = height = itemwidth;
        }

        /**
         * Raw count of data items from the base class, without the extra add-tile cell that
         * getCount adds.
         */
        public int getSupCount() {
            return super.getCount();
        }

        @Override
        public int getCount() {
            // For example, two books give three cells (two covers plus the add tile), while three
            // books give three cells with no add tile.
            int count = super.getCount();
            if (count < maxsize) {
                count = count + 1;
            }
            return count;
        }

        /**
         * Null-safe size of the backing list; addData uses it, so no add tile is ever counted as
         * data.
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
            // Each refresh resets the item width to 50dp and re-applies the five-column, visible
            // grid, so updates go through this override and not straight to the base class.
            itemwidth = SystemUtils.dipToPixel(mGridView.getContext(), 50);
            mGridView.setNumColumns(5);
            mGridView.setVisibility(View.VISIBLE);
            super.notifyDataSetChanged();
        }

        @Override
        public void removeItem(Object t) {
            // Removes by equality from the backing list and does not refresh the grid, so the
            // caller must call notifyDataSetChanged, as the delete listener does.
            mDataList.remove(t);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.adapter_choosepicture;
        }

        @Override
        protected AbsViewHolder setViewHolder(View convertView) {
            return new ViewHolder(convertView);
        }

        private class ViewHolder extends AbsViewHolder {
            ImageView imageView;

            public ViewHolder(View convertView) {
                imageView = (ImageView) convertView.findViewById(R.id.ivPic);
                // Every cover and the add tile send taps to the activity's onClick, which reads
                // the tag to decide what to do.
                imageView.setOnClickListener(mListener);
            }

            @Override
            public void setValue(Object o) {
                // The tag is set before the branch, so the add tile gets a null tag. That is the
                // signal onClick tests.
                imageView.setTag(R.id.tag_id, o);
                if (o == null) {
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // An empty URL with a placeholder drawable shows the add icon in place of a
                    // cover.
                    HImageLoader.displayImage("",
                            imageView, HImageLoader.createOptions(R.drawable.lsl_add_img,0));
                } else if (o instanceof Map) {

                    Map<String, Object> map = (Map<String, Object>) o;
                    String frontCover = JsonUtil.getItemString(map,"frontCover");

                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // The cover URL is requested at twice the cell width and height, while the
                    // view is displayed at width by height.
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl2(frontCover,width * 2, height * 2),
                            imageView, HImageLoader.createOptions(0,0),width, height);
                }
            }
        }
    }

}
