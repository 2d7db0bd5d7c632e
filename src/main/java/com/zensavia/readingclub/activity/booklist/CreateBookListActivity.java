/*
 * Screen for creating or editing a user book list: it takes a name, a description and a set of
 * suitable ages, then sends them to the reading service over HTTP. In create mode, saving posts a
 * new list. If a bookId was passed in, the returned list id is then used to add that book to the
 * new list. In edit mode, saving posts the changes and the screen also offers deletion. The age
 * popup writes the chosen ids into sAge and the summary label. The save and delete calls read
 * sAge, so whatever the popup last committed is what gets sent.
 */
package com.zensavia.readingclub.activity.booklist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.fragment.BookListMyCreateFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.zensavia.readingclub.widget.TPopupWindow;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.Map;

//创建书单
public class CreateBookListActivity extends BaseBackActivity {
    /**
     * Name and description inputs; the save methods check their lengths before any request is
     * built.
     */
    private EditText etName, etIntro;
    /**
     * Chosen from the "edit" extra; decides the title, whether Delete shows, and which request the
     * save button sends.
     */
    private boolean bIsEdit = false;
    /**
     * Book to add to the new list after creation; 0 (the default when the extra is absent) means
     * create the list only.
     */
    private int bookId = 0;

    /**
     * Opens this screen in create mode; a bookId above 0 makes a successful create go on to add
     * that book to the new list.
     */
    public static void launch(Context cxt, int bookId) {
        Intent intent = new Intent(cxt, CreateBookListActivity.class);
        intent.putExtra("bookId", bookId);
        cxt.startActivity(intent);
    }

    //编辑书单
    //pkId        书单ID
    //ageIds      适合年龄
    //title       书单名
    //content     书单描述
    public static void launch(Context cxt, int pkId, int gender, int language, String ageIds, String title, String content) {
        // Builds an edit-mode intent, but targets CreateBookList2Activity, not this class. It
        // carries pkId, gender, language, ageIds, title, content and edit=true.
        Intent intent = new Intent(cxt, CreateBookList2Activity.class);
        intent.putExtra("pkId", pkId);
        intent.putExtra("gender", gender);
        intent.putExtra("language", language);
        intent.putExtra("ageIds", ageIds);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("edit", true);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_createbooklist);
        Intent intent = getIntent();
        // In create mode the "edit" extra is absent, so this stays false and pkId keeps its field
        // default.
        bIsEdit = intent.getBooleanExtra("edit", false);
        bookId = intent.getIntExtra("bookId", 0);
        setTitle(bIsEdit ? "修改书单" : "创建书单");
        TextView tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setText(R.string.save);
        tvRight.setVisibility(View.VISIBLE);
        etName = (EditText) findViewById(R.id.etName);
        etIntro = (EditText) findViewById(R.id.etIntro);
        tvSAge = (TextView) findViewById(R.id.tvSAge);
        tvDelete = (TextView) findViewById(R.id.tvDelete);
        tvDelete.setVisibility(View.GONE);
        if (bIsEdit) {
            // -1 stands for a missing pkId; without an id no edit or delete request can be built,
            // so the screen closes at once.
            pkId = intent.getIntExtra("pkId", -1);
            if (pkId == -1) {
                finish();
                return;
            }
            // Existing age ids are kept as sent, so saving without reopening the popup resends
            // them unchanged.
            sAge = intent.getStringExtra("ageIds");
            String strTitle = intent.getStringExtra("title");
            etName.setText(strTitle);
            etName.setSelection(strTitle.length());
            etIntro.setText(intent.getStringExtra("content"));
            // The label shows the ids turned into readable age tags; the popup's show method later
            // parses this text back into tags.
            tvSAge.setText(Html.fromHtml("适合年龄 <font color=\"#353535\">" + BookUtils.getAgeTagByIds(sAge) + "</font>"));
            tvDelete.setVisibility(View.VISIBLE);
            tvDelete.setOnClickListener(this);
        } else
            showSoftInput(etName);
        tvSAge.setOnClickListener(this);
        findViewById(R.id.title_left_tv).setOnClickListener(this);
        tvRight.setOnClickListener(this);
    }

    TextView tvSAge, tvDelete;

    /**
     * Routes the title-bar buttons, Delete and the age label; the last two first close any open
     * popup and the keyboard.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_tv:
                onBackPressed();
                break;
            case R.id.title_right_tv:
                if (bIsEdit)
                    edtUserBooklist();
                else
                    addUserBooklist();
                break;
            case R.id.tvDelete:
                dismissPopup();
                // Deletion runs only on the positive button; dismissing the dialog sends nothing.
                dialog = createYesNoDialog(this, "确定", "取消", "确定要删除这个书单？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (i == DialogInterface.BUTTON_POSITIVE)
                            delBookListInfo();
                    }
                });
                dialog.show();
                break;
            case R.id.tvSAge://年龄
                dismissPopup();
                // A fresh popup is built on each tap, so its selected list starts empty and is
                // refilled from the current label text.
                mPopupChooseChild = new PopupChooseChild(this);
                String txt = tvSAge.getText().toString();
                mPopupChooseChild.show(v, txt);
                break;
        }
    }

    /**
     * Hides the keyboard, then dismisses and drops any showing popup so the next tap builds a new
     * one.
     */
    private void dismissPopup() {
        hideSoftInput(etName);
        if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
            mSingleChoosePopup.dismiss();
            mSingleChoosePopup = null;
        }
        if (mPopupChooseChild != null && mPopupChooseChild.isShowing()) {
            mPopupChooseChild.dismiss();
            mPopupChooseChild = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideSoftInput(etName);
    }

    /**
     * Holds the delete confirmation; each save or delete request builds its own local progress
     * dialog instead.
     */
    private Dialog dialog;
    /**
     * Server id of the list being edited, used in both the modify body and the delete path.
     */
    private int pkId;

    //修改书单
    private void edtUserBooklist() {
        // Rejects an empty name, a name over 200 characters or a description over 1000. A name of
        // exactly 200 characters passes.
        hideSoftInput(etName);
        final String title = etName.getText().toString();
        final String content = etIntro.getText().toString();
        if (TextUtils.isEmpty(title)) {
            CustomToast.showWorningToast(this, "请输入书单名称");
            return;
        }
        if (title.length() > 200) {
            CustomToast.showWorningToast(this, "书单名称需少于200个字符");
            return;
        }
        if (content.length() > 1000) {
            CustomToast.showWorningToast(this, "书单描述需少于1000个字符");
            return;
        }
        String url = "http://www.bookclub.example:83/Reading.svc/modifyUserBooklist";
        final Dialog dialog = Const.createAnimationDailog(this);
        // The body is an outer object with C set to 0 and J holding the inner object as a JSON
        // string, e.g. {"C":0,"J":"{\"id\":5,\"name\":\"A\",...}"}.
        JsonObject jsonObject = new JsonObject();
        JsonObject valObject = new JsonObject();
        valObject.addProperty("id", pkId);
        valObject.addProperty("name", title);
        valObject.addProperty("description", content);
        valObject.addProperty("ages_ids", sAge);
        jsonObject.addProperty("C", 0);
        jsonObject.addProperty("J", valObject.toString());
        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Counts as success only when M is "1001" and J is "1". Any other parsed reply
                // shows the failure toast; an unparsable reply (null map) shows nothing.
                if (activity != null) {
                    dialog.dismiss();
                    Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                    if (map != null) {
                        if (("" + map.get("M")).equals("1001")) {
                            String result = "" + map.get("J");
                            if ("1".equals(result)) {
                                try {
                                    CustomToast.showRightToast(activity, "修改成功！");
                                    // Tells the list of the user's own book lists that this entry
                                    // changed, then closes the editor.
                                    BookListMyCreateFragment.sendChangeBroadcast(activity, pkId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                finish();
                                return;
                            }
                        }
                        CustomToast.showWorningToast(activity, "修改失败！");
                    }
                }
            }

            @Override
            public void onStart() {
                if (activity != null)
                    dialog.show();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity != null)
                    dialog.dismiss();
            }
        });
    }

    //添加书单
    private void addUserBooklist() {
        // Uses the same checks as the edit path. Here sAge stays null unless the age popup was
        // committed.
        hideSoftInput(etName);
        String title = etName.getText().toString();
        String content = etIntro.getText().toString();
        if (TextUtils.isEmpty(title)) {
            CustomToast.showWorningToast(this, "请输入书单名称");
            return;
        }
        if (title.length() > 200) {
            CustomToast.showWorningToast(this, "书单名称需少于200个字符");
            return;
        }
        if (content.length() > 1000) {
            CustomToast.showWorningToast(this, "书单描述需少于1000个字符");
            return;
        }
        String url = "http://www.bookclub.example:83/Reading.svc/addUserBooklist";
        final Dialog dialog = Const.createAnimationDailog(this);
        JsonObject jsonObject = new JsonObject();
        JsonObject valObject = new JsonObject();
        // The new list belongs to the user id held statically in MainActivity.
        valObject.addProperty("user_id", MainActivity.userId);
        valObject.addProperty("name", title);
        valObject.addProperty("description", content);
        valObject.addProperty("ages_ids", sAge);
        jsonObject.addProperty("C", 0);
        jsonObject.addProperty("J", valObject.toString());
        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity != null) {
                    dialog.dismiss();
                    Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                    if (map != null) {
                        if (("" + map.get("M")).equals("1001")) {
                            // On success J carries the new list id, and "-1" is treated as a
                            // failed create.
                            String id = "" + map.get("J");
                            if (!"-1".equals(id)) {
                                // With a book to add, the screen stays open until bookJoinBooklist
                                // finishes. Otherwise it broadcasts a change, opens the new list's
                                // detail screen with mode 2 and closes.
                                if (bookId > 0) {
                                    bookJoinBooklist(Integer.parseInt(id));
                                } else {
                                    try {
                                        CustomToast.showRightToast(activity, "创建成功！");
                                        BookListMyCreateFragment.sendChangeBroadcast(activity, 0);
                                        BookListInfoActivity.launch(activity, Integer.parseInt(id), 2);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    finish();
                                }
                                // This return skips the failure toast in both branches, including
                                // while the add-book request is still pending.
                                return;
                            }
                        }
                        CustomToast.showWorningToast(activity, "创建失败！");
                    }
                }
            }

            @Override
            public void onStart() {
                if (activity != null)
                    dialog.show();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity != null)
                    dialog.dismiss();
            }
        });
    }

    //将图书添加到书单
    private void bookJoinBooklist(int aBooklistId) {
        // Adds the single bookId to the list created just before; bookIds gets one int, not a
        // list.
        String url = "http://www.bookclub.example:83/Reading.svc/batchAddUserBooklistBook2";
        final Dialog dialog = Const.createAnimationDailog(this);
        JsonObject jsonObject = new JsonObject();
        JsonObject valObject = new JsonObject();
        valObject.addProperty("booklistId", aBooklistId);
        valObject.addProperty("bookIds", bookId);
        jsonObject.addProperty("C", 0);
        jsonObject.addProperty("J", valObject.toString());
        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity != null) {
                    dialog.dismiss();
                    Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                    if (map != null) {
                        if (("" + map.get("M")).equals("1001")) {
                            String result = "" + map.get("J");
                            // On success it closes this screen and, if its static instance is set,
                            // the BookJoinSearchBooklistsActivity screen that led here.
                            if ("1".equals(result)) {
                                CustomToast.showRightToast(activity, "添加成功");
                                finish();
                                if (BookJoinSearchBooklistsActivity.bookJoinSearchBooklistsActivity != null) {
                                    BookJoinSearchBooklistsActivity.bookJoinSearchBooklistsActivity.finish();
                                }
                                return;
                            }
                        }

                        CustomToast.showWorningToast(activity, "添加到书单失败");
                    }
                }
            }

            @Override
            public void onStart() {
                if (activity != null)
                    dialog.show();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity != null)
                    dialog.dismiss();
            }
        });
    }

    //删除书单
    private void delBookListInfo() {
        // The list id goes in the URL path, and the body is just an empty JSON object.
        String url = "http://www.bookclub.example:83/Reading.svc/deleteUserBooklist/" + pkId;
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (activity != null) {
                    dialog.dismiss();
                    Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                    if (map != null) {
                        if (("" + map.get("M")).equals("1001")) {
                            String result = "" + map.get("J");
                            if ("1".equals(result)) {
                                CustomToast.showRightToast(activity, "删除成功！");
                                // After a delete it broadcasts a change with id 0, then closes
                                // this screen and any open BookListInfoActivity2 through its
                                // static instance.
                                BookListMyCreateFragment.sendChangeBroadcast(activity, 0);
                                finish();
                                if (BookListInfoActivity2.bookListInfoActivity2 != null) {
                                    BookListInfoActivity2.bookListInfoActivity2.finish();
                                }
                                return;
                            }
                        }
                        CustomToast.showWorningToast(activity, "删除失败！");
                    }
                }
            }

            @Override
            public void onStart() {
                if (activity != null)
                    dialog.show();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity != null)
                    dialog.dismiss();
            }
        });
    }

    /**
     * Age popup currently shown, or null after dismissPopup.
     */
    private PopupChooseChild mPopupChooseChild;
    private SingleChoosePopup mSingleChoosePopup;
    /**
     * Comma-separated age ids such as "1,3", in tv1 to tv4 order; rewritten only when the popup's
     * back button is pressed.
     */
    private String sAge;

    //适合年龄
    private class PopupChooseChild extends TPopupWindow implements View.OnClickListener {
        /**
         * Popup with four toggleable age options; its back button commits the choice, because no
         * other button is shown.
         */
        private final View mView;
        /**
         * Tags of the options toggled on since this popup opened; used only to decide whether a
         * tap selects or deselects.
         */
        private final ArrayList<String> mChooseAge;

        public PopupChooseChild(Context context) {
            super(context);
            setAnimationStyle(R.style.popup_slide);
            mView = LayoutInflater.from(context).inflate(
                    R.layout.popup_choosechild, null);
            setContentView(mView);
            mChooseAge = new ArrayList<String>();
            ((TextView) mView.findViewById(R.id.title_txt)).setText("适合年龄");
            mView.findViewById(R.id.title_left).setOnClickListener(this);
            mView.findViewById(R.id.title_right).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.tv1).setOnClickListener(this);
            mView.findViewById(R.id.tv2).setOnClickListener(this);
            mView.findViewById(R.id.tv3).setOnClickListener(this);
            mView.findViewById(R.id.tv4).setOnClickListener(this);
        }

        public void show(View parent, String ages) {
            // Drops down from the title bar's left view, shifted up by the title height so it
            // covers the bar.
            showAsDropDown(findViewById(R.id.title_left_tv), 0, -(int) getResources().getDimension(R.dimen.title_height));
            if (!TextUtils.isEmpty(ages)) {
                // Strips the label prefix and splits on commas; each piece is looked up as a view
                // tag. Pieces with no matching view make findViewWithTag return null, and the
                // exception skips them.
                String[] sages = ages.replace("适合年龄", "").trim().split(",");
                for (String ag : sages) {
                    try {
                        mView.findViewWithTag(ag).setSelected(true);
                        mChooseAge.add(ag);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv1:
                case R.id.tv2:
                case R.id.tv3:
                case R.id.tv4:
                    // A tapped option flips between selected and unselected by whether its tag is
                    // already in mChooseAge; an untagged view is just deselected.
                    if (v.getTag() != null) {
                        String tag = v.getTag().toString();
                        if (mChooseAge.indexOf(tag) == -1) {
                            mChooseAge.add(tag);
                            v.setSelected(true);
                        } else {
                            mChooseAge.remove(tag);
                            v.setSelected(false);
                        }
                    } else
                        v.setSelected(false);
                    break;
                case R.id.title_left:
                    // Rebuilds both outputs from the views' selected state, not from mChooseAge.
                    // For example, tv1 and tv3 selected gives sAge "1,3" and the label "适合年龄 <font
                    // ...>text1,text3</font>".
                    sAge = "";
                    StringBuilder b = new StringBuilder("适合年龄 <font color=\"#353535\">");
                    TextView vc = (TextView) mView.findViewById(R.id.tv1);
                    if (vc.isSelected()) {
                        sAge += "1,";
                        b.append(vc.getText().toString() + ",");
                    }
                    vc = (TextView) mView.findViewById(R.id.tv2);
                    if (vc.isSelected()) {
                        sAge += "2,";
                        b.append(vc.getText().toString() + ",");
                    }
                    vc = (TextView) mView.findViewById(R.id.tv3);
                    if (vc.isSelected()) {
                        sAge += "3,";
                        b.append(vc.getText().toString() + ",");
                    }
                    vc = (TextView) mView.findViewById(R.id.tv4);
                    if (vc.isSelected()) {
                        sAge += "4,";
                        b.append(vc.getText().toString() + ",");
                    }
                    // Drops the trailing comma. With nothing selected, sAge stays "" and the
                    // builder ends with '>', so no character is removed.
                    if (sAge.length() > 0)
                        sAge = sAge.substring(0, sAge.length() - 1);
                    if (b.charAt(b.length() - 1) == ',')
                        b.deleteCharAt(b.length() - 1);
                    b.append("</font>");
                    tvSAge.setText(Html.fromHtml(b.toString()));
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }
}
