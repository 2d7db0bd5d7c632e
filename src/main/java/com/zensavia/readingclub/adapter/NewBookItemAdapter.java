/*
 * Binds book search results, each a map of fields, into list rows showing cover, title, author,
 * press, publish date and one toggle button. NewSearchBookActivity.getCode() decides both the
 * button's label in setValue and which add method onClick calls, using the row map kept as the
 * button's tag. The methods build GET URLs from MainActivity.userId, the row's "bookId" and its
 * "status", and pick an add or a remove endpoint by that status. When the reply's "M" value is
 * "1001", most methods flip the row's status, redraw the list and set isUpdate; another M value or
 * a network error shows a failure toast.
 */
package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.bookfriend.LibraryActivity;
import com.zensavia.readingclub.activity.tabmy.NewSearchBookActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

/**
 * One adapter instance is the click listener for every row's button, so a click finds its row
 * through the view's tag rather than a list position.
 */
public class NewBookItemAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    // 跟新
    public boolean isUpdate = false;

    @Override
    public void onClick(View v) {
        // Only tvAddStore clicks do anything; any other id falls to default.
        switch (v.getId()) {
            case R.id.tvAddStore:
                // The tag is the row map stored by setValue; with no tag the click is ignored.
                if (v.getTag() != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    // The code groups do not overlap, so at most one add method runs per click. A
                    // code outside 10, 11, 12, 14, 25, 27 and 30 does nothing, which matches
                    // setValue hiding the button for such codes.
                    if (NewSearchBookActivity.getCode() == 10 || NewSearchBookActivity.getCode() == 25 || NewSearchBookActivity.getCode() == 27) {
                        addBookCase(v.getContext(), map);
                    }
                    if (NewSearchBookActivity.getCode() == 11) {
                        addReadedBook(v.getContext(), map);
                    }
                    if (NewSearchBookActivity.getCode() == 14) {
                        addPersonBook(v.getContext(), map);
                    }
                    if (NewSearchBookActivity.getCode() == 12) {
                        addShareBook(v.getContext(), map);
                    }
                    if (NewSearchBookActivity.getCode() == 30) {
                        addIdleBook(v.getContext(), map);
                    }
                }
                break;

            default:
                break;
        }
    }

    //宝宝
    private int mChildId = 0;
    /**
     * mChildId is read only by actionWillRead, where it becomes the URL segment between the user
     * id and the book id.
     */
    public NewBookItemAdapter(int childId){
        mChildId = childId;

    }

    public void actionWillRead(final Context cxt, final Map<String, Object> map) {
        int status = JsonUtil.getItemInt(map, "status");
        int bookId = JsonUtil.getItemInt(map, "bookId");

        // action is the state to request, the opposite of the current status. Example: status 0
        // gives action 1, and success stores 1. Status 1 gives action 0, and success stores 0. Any
        // other status also gives action 1, and success stores 1.
        int action = 1;
        if (status == 1) {
            action = 0;
        }
        String url = "http://service.example:83/Reading.svc/" + "addToReadBookV2/" + MainActivity.userId + "/" + mChildId + "/" + bookId + "/" + action;
        JsonObject jsonObject = new JsonObject();
        // The body is an empty JSON object, "{}"; every parameter travels in the URL path.
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

            @Override
            public void onStart() {
                if (cxt == null)
                    return;
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (cxt == null) {
                    CustomToast.showWorningToast(cxt, "操作失败");

                } else {
                    // If the reply cannot be turned into a map, no toast is shown and the row
                    // stays as it was.
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        // Concatenating with "" turns a missing M into the text "null", so such a
                        // reply takes the failure branch instead of throwing.
                        String m = "" + resultMap.get("M");
                        if (m.equals("1001")) {
                            // This uses the status read before the request, so the flip is
                            // relative to the state at click time.
                            map.put("status", status == 1 ? 0 : 1);
                            // Rebinding makes setValue redraw the button's label, colour and
                            // selected state from the new status.
                            NewBookItemAdapter.this.notifyDataSetChanged();
                            isUpdate = true;
                        } else {
                            CustomToast.showWorningToast(cxt, "操作失败");
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (cxt != null) {
                    CustomToast.showWorningToast(cxt, "操作失败");
                }
            }
        });
    }

    // 书架
    public void addBookCase(final Context cxt, final Map<String, Object> map) {
        // Status 1 selects deleteMyBook; any other value selects addMyBookV2 with a trailing
        // segment of 2.
        int status = JsonUtil.getItemInt(map, "status");
        int bookId = JsonUtil.getItemInt(map, "bookId");

        String url = "http://service.example:83/Reading.svc/" + "addMyBookV2/" + MainActivity.userId + "/" + bookId + "/2";
        if (status == 1) {
            url = "http://service.example:83/Reading.svc/" + "deleteMyBook/" + MainActivity.userId + "/" + bookId;
        }
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

            @Override
            public void onStart() {
                if (cxt == null)
                    return;
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (cxt == null) {
                    CustomToast.showWorningToast(cxt, "操作失败");

                } else {
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        String m = "" + resultMap.get("M");
                        if (m.equals("1001")) {
                            map.put("status", status == 1 ? 0 : 1);
                            NewBookItemAdapter.this.notifyDataSetChanged();
                            isUpdate = true;
                            // The book id is recorded with the search activity only for codes 10
                            // and 25, and only while its static mActivity is set; this happens
                            // after both adds and removes. Code 27 updates the row without
                            // recording.
                            if ((NewSearchBookActivity.getCode() == 10 || NewSearchBookActivity
                                    .getCode() == 25) && NewSearchBookActivity.mActivity != null) {
                                NewSearchBookActivity.mActivity.recordBookId(bookId);
                            }

                        } else {
                            CustomToast.showWorningToast(cxt, "操作失败");
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (cxt != null) {
                    CustomToast.showWorningToast(cxt, "操作失败");
                }
            }
        });
    }

    // 放入心愿单/
    public void addReadedBook(final Context cxt, final Map<String, Object> map) {
        // Status 1 sends action 0 to wishlistToBook; any other status sends action 1.
        int status = JsonUtil.getItemInt(map, "status");
        int bookId = JsonUtil.getItemInt(map, "bookId");

        int action = 1;
        if (status == 1) {
            action = 0;
        }
        String url = "http://service.example:83/Reading.svc/" + "wishlistToBook/" + MainActivity.userId + "/" + bookId + "/" + action;
        JsonObject jsonObject = new JsonObject();
        // newStatus is captured as a final local so the callback can store the requested state
        // directly, instead of recomputing it from status.
        final int newStatus = action;
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

            @Override
            public void onStart() {
                if (cxt == null)
                    return;
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // When the context is null, success is dropped with no toast and the row is not
                // updated.
                if (cxt != null) {
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        String m = "" + resultMap.get("M");
                        if (m.equals("1001")) {
                            map.put("status", newStatus);
                            NewBookItemAdapter.this.notifyDataSetChanged();
                            isUpdate = true;
                        } else {
                            CustomToast.showWorningToast(cxt, "操作失败");
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (cxt != null) {
                    CustomToast.showWorningToast(cxt, "操作失败");
                }
            }
        });
    }

    // 放入私藏/
    public void addPersonBook(final Context cxt, final Map<String, Object> map) {
        // Status 1 takes one request through addPersonBook2, which removes the book. Any other
        // status first adds the book through addMyBookV2 and only then calls addPersonBook2.
        int status = JsonUtil.getItemInt(map, "status");
        int bookId = JsonUtil.getItemInt(map, "bookId");

        // The first branch makes no request of its own, so its result and toasts come from
        // addPersonBook2.
        if (status == 1) {
            addPersonBook2(cxt, map);
        } else {

            String url = "http://service.example:83/Reading.svc/" + "addMyBookV2/" + MainActivity.userId + "/" + bookId + "/2";
            JsonObject jsonObject = new JsonObject();
            XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

                @Override
                public void onStart() {
                    if (cxt == null)
                        return;
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    if (cxt == null) {
                        CustomToast.showWorningToast(cxt, "操作失败");

                    } else {
                        Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                        if (resultMap != null) {
                            String m = "" + resultMap.get("M");
                            if (m.equals("1001")) {
                                // The row map is still unchanged here, so addPersonBook2 reads the
                                // same non-1 status and picks addNotBorrowBooks. The status flips
                                // only after that second reply also returns "1001". If the first
                                // request fails, the second is never sent.
                                addPersonBook2(cxt, map);
                            } else {
                                CustomToast.showWorningToast(cxt, "操作失败");
                            }
                        }
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (cxt != null) {
                        CustomToast.showWorningToast(cxt, "操作失败");
                    }
                }
            });
        }
    }

    // 放入闲置/
    public void addIdleBook(final Context cxt, final Map<String, Object> map) {
        // Status 1 selects deleteIdleBooks and any other value selects addIdleBooks; both paths
        // flip the status on success.
        int status = JsonUtil.getItemInt(map, "status");
        int bookId = JsonUtil.getItemInt(map, "bookId");

        String url = "http://service.example:83/Reading.svc/" + "addIdleBooks/" + MainActivity.userId + "/" + bookId;
        if (status == 1) {
            url = "http://service.example:83/Reading.svc/" + "deleteIdleBooks/" + MainActivity.userId + "/" + bookId;
        }
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

            @Override
            public void onStart() {
                if (cxt == null)
                    return;
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (cxt == null) {
                    CustomToast.showWorningToast(cxt, "操作失败");

                } else {
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        String m = "" + resultMap.get("M");
                        if (m.equals("1001")) {
                            // Example: status 0 becomes 1 after addIdleBooks succeeds, and status
                            // 1 becomes 0 after deleteIdleBooks succeeds.
                            map.put("status", status == 1 ? 0 : 1);
                            NewBookItemAdapter.this.notifyDataSetChanged();
                            isUpdate = true;
                        } else {
                            CustomToast.showWorningToast(cxt, "操作失败");
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (cxt != null) {
                    CustomToast.showWorningToast(cxt, "操作失败");
                }
            }
        });
    }

    /**
     * Called by addPersonBook after the shelf step or for a removal. Status 1 selects
     * deleteNotBorrowBooks and any other value selects addNotBorrowBooks.
     */
    public void addPersonBook2(final Context cxt, final Map<String, Object> map) {
        int status = JsonUtil.getItemInt(map, "status");
        int bookId = JsonUtil.getItemInt(map, "bookId");
        String url = "http://service.example:83/Reading.svc/" + "addNotBorrowBooks/" + MainActivity.userId + "/" + bookId;
        if (status == 1) {
            url = "http://service.example:83/Reading.svc/" + "deleteNotBorrowBooks/" + MainActivity.userId + "/" + bookId;
        }
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

            @Override
            public void onStart() {
                if (cxt == null)
                    return;
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (cxt == null) {
                    CustomToast.showWorningToast(cxt, "操作失败");

                } else {
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        String m = "" + resultMap.get("M");
                        if (m.equals("1001")) {
                            // This is the only point in the private-collection flow where the
                            // row's status changes.
                            map.put("status", status == 1 ? 0 : 1);
                            NewBookItemAdapter.this.notifyDataSetChanged();
                            isUpdate = true;
                        } else {
                            CustomToast.showWorningToast(cxt, "操作失败");
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (cxt != null) {
                    CustomToast.showWorningToast(cxt, "操作失败");
                }
            }
        });
    }

    // 分享/
    public void addShareBook(final Context cxt, final Map<String, Object> map) {
        // Status 1 removes the user's share from the group and any other value shares the book to
        // it; the same group id goes into both URLs.
        int status = JsonUtil.getItemInt(map, "status");
        int bookId = JsonUtil.getItemInt(map, "bookId");

        // The group segment is read from LibraryActivity.getPkId() at click time, so the request
        // targets whatever group that static value holds then.
        String url = "http://service.example:83/Reading.svc/" + "shareBookToGroup/" + MainActivity.userId + "/" + LibraryActivity.getPkId() + "/" + bookId;
        if (status == 1) {
            url = "http://service.example:83/Reading.svc/" + "deleteMyShareBookFromGroup/" + MainActivity.userId + "/" + LibraryActivity.getPkId() + "/" + bookId;
        }
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

            @Override
            public void onStart() {
                if (cxt == null)
                    return;
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (cxt == null) {
                    CustomToast.showWorningToast(cxt, "操作失败");

                } else {
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        String m = "" + resultMap.get("M");
                        if (m.equals("1001")) {
                            // On success the label changes between the shared and unshared text
                            // from setValue.
                            map.put("status", status == 1 ? 0 : 1);
                            NewBookItemAdapter.this.notifyDataSetChanged();
                            isUpdate = true;
                        } else {
                            CustomToast.showWorningToast(cxt, "操作失败");
                        }
                    }
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (cxt != null) {
                    CustomToast.showWorningToast(cxt, "操作失败");
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        // The row layout must contain every id that ViewHoler looks up. tvAddStore gets its
        // listener with no null check, so a layout without it fails when the holder is built.
        return R.layout.adapter_new_bookitem;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        // Each new row view gets its own holder; reused views keep the holder and get new data
        // through setValue.
        return new ViewHoler(view);
    }

    private class ViewHoler extends AbsViewHolder {

        /**
         * Holds the inner view_item child rather than the row root; here it is used only to reach
         * resources for the text colour.
         */
        View view;
        ImageView iv;
        TextView tvName, tvIntro, tvIntro2, tvPublishDate, tvAddStore;

        public ViewHoler(View view) {
            // 初始化view
            this.view = view.findViewById(R.id.view_item);
            iv = (ImageView) view.findViewById(R.id.iv);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvIntro = (TextView) view.findViewById(R.id.tvIntro);
            tvIntro2 = (TextView) view.findViewById(R.id.tvIntro2);
            tvPublishDate = (TextView) view.findViewById(R.id.tvPublishDate);

            tvAddStore = (TextView) view.findViewById(R.id.tvAddStore);
            // All rows share this adapter as their click listener, which is why setValue stores
            // the row data in the tag.
            tvAddStore.setOnClickListener(NewBookItemAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> map) {
            // A null row leaves the views with whatever a reused row last showed.
            if (map == null) {
                return;
            }
            // The tag is set on every bind so a reused row's button acts on its current data, not
            // on the row it showed before.
            tvAddStore.setTag(map);

            // The cover URL is built at 160 by 224 from the row's "frontCover" value.
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 160, 224), iv,
                    HImageLoader.createOptions(0, 0));
            tvName.setText(JsonUtil.getItemString(map, "name"));

            // Author, press and publish date go through BookUtils.setTextView rather than setText
            // directly.
            BookUtils.setTextView(tvIntro, JsonUtil.getItemString(map, "author"));
            BookUtils.setTextView(tvIntro2, JsonUtil.getItemString(map, "press"));
            BookUtils.setTextView(tvPublishDate, JsonUtil.getItemString(map, "publishDate"));
            int status = JsonUtil.getItemInt(map, "status");
            // The button is hidden first so that codes outside the handled groups show none; its
            // selected state and colour are still set for every code.
            tvAddStore.setVisibility(View.GONE);
            tvAddStore.setSelected(status == 1);
            // Status 1 gives grey text and the selected state; any other value gives red text and
            // no selection.
            tvAddStore.setTextColor(view.getResources().getColor(status == 1 ? R.color.text_light_gray : R.color.red));
            // The labels pair with the click dispatch in onClick, so each code group shows text
            // for the action that a click will run.
            if (NewSearchBookActivity.getCode() == 10 || NewSearchBookActivity.getCode() == 25
                    || NewSearchBookActivity.getCode() == 27) {
                tvAddStore.setVisibility(View.VISIBLE);
                tvAddStore.setText(status == 1 ? "已在书房" : "添加到书房");
            }
            if (NewSearchBookActivity.getCode() == 11) {
                tvAddStore.setVisibility(View.VISIBLE);
                tvAddStore.setText(status == 1 ? "已加心愿单" : "加心愿单");
            }

            if (NewSearchBookActivity.getCode() == 14) {
                tvAddStore.setVisibility(View.VISIBLE);
                tvAddStore.setText(status == 1 ? "已在私藏" : "放入私藏");
            }
            if (NewSearchBookActivity.getCode() == 12) {
                tvAddStore.setVisibility(View.VISIBLE);
                tvAddStore.setText(status == 1 ? "已分享" : "分享");
            }
            // Code 30 pairs with addIdleBook; status 1 shows the already-idle label.
            if (NewSearchBookActivity.getCode() == 30) {
                tvAddStore.setVisibility(View.VISIBLE);
                tvAddStore.setText(status == 1 ? "已在闲置" : "放入闲置");
            }
        }
    }
}
