/*
 * Builds or edits a recommended book list of up to ten ordered slots, each with a cover, move and
 * delete controls and a reason field. The state lives in listBooks, padded with empty maps up to
 * ten, where bookId 0 means an empty slot, and in listBookIds, the string ids of filled slots used
 * to skip duplicates. Every add, move or delete changes those lists first and then calls
 * bindBooks, which redraws all ten slots from them. In edit mode (a positive booklistId) the list
 * is fetched from the server, unpacked from Base64 and gzip and passed to initData; in create mode
 * initData gets an empty list. Saving checks with judgeData that the books fill a gap-free prefix,
 * turns them into JSON with getBooksJson and posts to the create or modify endpoint. Text watchers
 * copy each reason back into the map at its slot, so listBooks always holds what the screen shows.
 */
package com.zensavia.readingclub.activity.booklist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 活动推荐相关书单
 */
public class CreateActivityBooklistActivity extends BaseBackActivity implements View.OnTouchListener{
    /**
     * Points at the live instance from onCreate until onDestroy and is null otherwise, so other
     * code can reach the running screen, for example to call the public addBooks; callers must
     * check it for null.
     */
    public static CreateActivityBooklistActivity createActivityBooklistActivity;


    /**
     * 书籍图片添加图标
     */
    private ImageView ivBook1, ivBook2, ivBook3, ivBook4, ivBook5, ivBook6, ivBook7, ivBook8, ivBook9, ivBook10;
    /**
     * 图书移动图标
     */
    private ImageView ivDown1, ivDown2, ivDown3, ivDown4, ivDown5, ivDown6, ivDown7, ivDown8, ivDown9;
    /**
     * There is no up arrow for slot 1 and no down arrow for slot 10, so the first and last
     * bindBook calls pass null for those.
     */
    private ImageView ivUp2, ivUp3, ivUp4, ivUp5, ivUp6, ivUp7, ivUp8, ivUp9, ivUp10;
    /**
     * The delete icon in each slot carries its 1-based slot number as a tag, which onClick reads.
     */
    private ImageView ivDelete1, ivDelete2, ivDelete3, ivDelete4, ivDelete5,
            ivDelete6, ivDelete7, ivDelete8, ivDelete9, ivDelete10;
    /**
     * Reason fields are looked up by slot number through their tag in bindTextWatcher, so the tags
     * must run from 1 to 10 in the same order as the slots.
     */
    private EditText etReason1, etReason2, etReason3, etReason4, etReason5,
            etReason6, etReason7, etReason8, etReason9, etReason10;
    /**
     * The list description; it is sent as "description" when saving and is filled from the server
     * in edit mode.
     */
    private EditText etDes;
    /**
     * The title bar's save button; it is disabled while a save request is running and re-enabled
     * when validation or the request fails.
     */
    private TextView tvRight;

    /**
     * 书单id，如果是编辑状态，有值
     */
    private int mBooklistId = -1;

    /**
     * 图书列表，新增的图书列表
     */
    private List<Map<String, Object>> listBooks = new ArrayList<>();
    /**
     * 重复图书剔除
     */
    private List<String> listBookIds = new ArrayList<>();

    /**
     * Starts this screen with the given id as the "booklistId" extra; passing 0 or a negative id
     * opens it in create mode.
     */
    public static void launch(Context cxt, int booklistId) {
        Intent intent = new Intent(cxt, CreateActivityBooklistActivity.class);
        intent.putExtra("booklistId", booklistId);
        cxt.startActivity(intent);
    }

    /**
     * Reads the id with a default of 0, looks up all slot views, wires touch and text listeners,
     * then either starts an empty list or loads the existing one from the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_activity_booklist);
        // A missing extra gives 0, which the check below treats as create mode, so the field's
        // initial -1 is always overwritten here.
        mBooklistId = getIntent().getIntExtra("booklistId", 0);
        createActivityBooklistActivity = this;

        ivBook1 = (ImageView) findViewById(R.id.ivBook1);
        ivBook2 = (ImageView) findViewById(R.id.ivBook2);
        ivBook3 = (ImageView) findViewById(R.id.ivBook3);
        ivBook4 = (ImageView) findViewById(R.id.ivBook4);
        ivBook5 = (ImageView) findViewById(R.id.ivBook5);
        ivBook6 = (ImageView) findViewById(R.id.ivBook6);
        ivBook7 = (ImageView) findViewById(R.id.ivBook7);
        ivBook8 = (ImageView) findViewById(R.id.ivBook8);
        ivBook9 = (ImageView) findViewById(R.id.ivBook9);
        ivBook10 = (ImageView) findViewById(R.id.ivBook10);

        ivDown1 = (ImageView) findViewById(R.id.ivDown1);
        ivDown2 = (ImageView) findViewById(R.id.ivDown2);
        ivDown3 = (ImageView) findViewById(R.id.ivDown3);
        ivDown4 = (ImageView) findViewById(R.id.ivDown4);
        ivDown5 = (ImageView) findViewById(R.id.ivDown5);
        ivDown6 = (ImageView) findViewById(R.id.ivDown6);
        ivDown7 = (ImageView) findViewById(R.id.ivDown7);
        ivDown8 = (ImageView) findViewById(R.id.ivDown8);
        ivDown9 = (ImageView) findViewById(R.id.ivDown9);

        ivUp2 = (ImageView) findViewById(R.id.ivUp2);
        ivUp3 = (ImageView) findViewById(R.id.ivUp3);
        ivUp4 = (ImageView) findViewById(R.id.ivUp4);
        ivUp5 = (ImageView) findViewById(R.id.ivUp5);
        ivUp6 = (ImageView) findViewById(R.id.ivUp6);
        ivUp7 = (ImageView) findViewById(R.id.ivUp7);
        ivUp8 = (ImageView) findViewById(R.id.ivUp8);
        ivUp9 = (ImageView) findViewById(R.id.ivUp9);
        ivUp10 = (ImageView) findViewById(R.id.ivUp10);

        ivDelete1 = (ImageView) findViewById(R.id.ivDelete1);
        ivDelete2 = (ImageView) findViewById(R.id.ivDelete2);
        ivDelete3 = (ImageView) findViewById(R.id.ivDelete3);
        ivDelete4 = (ImageView) findViewById(R.id.ivDelete4);
        ivDelete5 = (ImageView) findViewById(R.id.ivDelete5);
        ivDelete6 = (ImageView) findViewById(R.id.ivDelete6);
        ivDelete7 = (ImageView) findViewById(R.id.ivDelete7);
        ivDelete8 = (ImageView) findViewById(R.id.ivDelete8);
        ivDelete9 = (ImageView) findViewById(R.id.ivDelete9);
        ivDelete10 = (ImageView) findViewById(R.id.ivDelete10);

        etDes = (EditText) findViewById(R.id.etDes);

        etReason1 = (EditText) findViewById(R.id.etReason1);
        etReason2 = (EditText) findViewById(R.id.etReason2);
        etReason3 = (EditText) findViewById(R.id.etReason3);
        etReason4 = (EditText) findViewById(R.id.etReason4);
        etReason5 = (EditText) findViewById(R.id.etReason5);
        etReason6 = (EditText) findViewById(R.id.etReason6);
        etReason7 = (EditText) findViewById(R.id.etReason7);
        etReason8 = (EditText) findViewById(R.id.etReason8);
        etReason9 = (EditText) findViewById(R.id.etReason9);
        etReason10 = (EditText) findViewById(R.id.etReason10);

        // The touch listener lets a long reason or description scroll inside its own box instead
        // of the page scrolling.
        etDes.setOnTouchListener(this);

        etReason1.setOnTouchListener(this);
        etReason2.setOnTouchListener(this);
        etReason3.setOnTouchListener(this);
        etReason4.setOnTouchListener(this);
        etReason5.setOnTouchListener(this);
        etReason6.setOnTouchListener(this);
        etReason7.setOnTouchListener(this);
        etReason8.setOnTouchListener(this);
        etReason9.setOnTouchListener(this);
        etReason10.setOnTouchListener(this);

        // Watchers are attached before bindBooks runs, so each setText made while binding also
        // writes that text back into the slot's map.
        bindTextWatcher(etReason1);
        bindTextWatcher(etReason2);
        bindTextWatcher(etReason3);
        bindTextWatcher(etReason4);
        bindTextWatcher(etReason5);
        bindTextWatcher(etReason6);
        bindTextWatcher(etReason7);
        bindTextWatcher(etReason8);
        bindTextWatcher(etReason9);
        bindTextWatcher(etReason10);

        tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setText(R.string.save);
        tvRight.setVisibility(View.VISIBLE);

        findViewById(R.id.title_left_tv).setOnClickListener(this);
        tvRight.setOnClickListener(this);

        // Both branches end in initData, but in edit mode only after the network response arrives;
        // until then listBooks is empty and the slots keep their layout defaults.
        if (mBooklistId <= 0) {
            //创建书单
            initData(new ArrayList<Map<String, Object>>());
        } else {
            //编辑书单
            view2017BookRecommendBooklist();
        }
    }

    /**
     * 设置列表
     *
     * @param list 图书列表
     */
    private void initData(List<Map<String, Object>> list) {
        //各字段求值
        for (int i = 0; i < list.size(); i++) {
            // Server items carry the book id under "pk"; it is copied to "bookId", the key the
            // rest of this class reads, and the cover and reason are normalised through JsonUtil.
            Map<String, Object> map = list.get(i);
            int bookId = JsonUtil.getItemInt(map, "pk");
            map.put("bookId", bookId);
            map.put("frontCover", JsonUtil.getItemString(map, "frontCover"));
            map.put("recommendReason", JsonUtil.getItemString(map, "recommendReason"));

            // Ids are kept as strings because addBooks and the delete handler look them up with
            // contains and remove on string values.
            listBookIds.add(bookId + "");
            listBooks.add(map);
        }

        //补充空白图书
        for (int i = list.size(); i < 10; i++) {
            // Padding maps hold only bookId 0. bindBook treats them as empty and the text watcher
            // later adds an empty recommendReason. With 3 loaded books, 7 such maps are added,
            // giving 10 slots.
            Map<String, Object> map = new HashMap<>();
            map.put("bookId", 0);
            listBooks.add(map);
        }
        //控制光标在文字末尾
        etDes.setSelection(etDes.getText().toString().length());
        // The keyboard is hidden after a 300 ms delay on the main handler instead of at once,
        // which lets the views settle after the description text and selection change.
        MyApplication.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSoftInput(etDes);
            }
        }, 300);
        //绑定图书列表点击事件
        bindBooks();
    }

    /**
     * 绑定图书相关事件
     */
    private void bindBooks() {
        // Each slot's views are rebound to whatever map now sits at its index, so a swap or reset
        // in listBooks shows up only after this call. The last argument is the 1-based slot number
        // stored as a tag on the arrow and delete icons.
        bindBook(listBooks.get(0), ivBook1, ivDown1, null, ivDelete1, etReason1, 1);
        bindBook(listBooks.get(1), ivBook2, ivDown2, ivUp2, ivDelete2, etReason2, 2);
        bindBook(listBooks.get(2), ivBook3, ivDown3, ivUp3, ivDelete3, etReason3, 3);
        bindBook(listBooks.get(3), ivBook4, ivDown4, ivUp4, ivDelete4, etReason4, 4);
        bindBook(listBooks.get(4), ivBook5, ivDown5, ivUp5, ivDelete5, etReason5, 5);
        bindBook(listBooks.get(5), ivBook6, ivDown6, ivUp6, ivDelete6, etReason6, 6);
        bindBook(listBooks.get(6), ivBook7, ivDown7, ivUp7, ivDelete7, etReason7, 7);
        bindBook(listBooks.get(7), ivBook8, ivDown8, ivUp8, ivDelete8, etReason8, 8);
        bindBook(listBooks.get(8), ivBook9, ivDown9, ivUp9, ivDelete9, etReason9, 9);
        bindBook(listBooks.get(9), ivBook10, null, ivUp10, ivDelete10, etReason10, 10);


        // Focus is cleared on all reason fields after rebinding, so no field stays focused after
        // the contents move between slots.
        etReason1.clearFocus();
        etReason2.clearFocus();
        etReason3.clearFocus();
        etReason4.clearFocus();
        etReason5.clearFocus();
        etReason6.clearFocus();
        etReason7.clearFocus();
        etReason8.clearFocus();
        etReason9.clearFocus();
        etReason10.clearFocus();
    }

    /**
     * Shows one slot from its map. An empty slot (bookId 0) hides its arrows, delete icon and
     * reason field and shows the add image. A filled slot shows its cover and reason. The cover's
     * tag holds the bookId or 0, which onClick uses to choose between the picker and the book
     * details.
     */
    private void bindBook(Map<String, Object> bookMap, ImageView ivBook, ImageView ivDown, ImageView ivUp, ImageView ivDelete,
                          EditText et, int no) {
        int bookId = JsonUtil.getItemInt(bookMap, "bookId");
        // Hiding the controls of empty slots keeps users from moving or deleting nothing. The down
        // arrow of the last filled book stays visible, so a book can still be moved into an empty
        // slot and leave a gap, which judgeData rejects on save.
        int visable = (bookId == 0) ? View.GONE : View.VISIBLE;
        if (ivDown != null) {
            ivDown.setTag(no);
            ivDown.setVisibility(visable);
            ivDown.setOnClickListener(this);
        }
        if (ivUp != null) {
            ivUp.setTag(no);
            ivUp.setVisibility(visable);
            ivUp.setOnClickListener(this);
        }
        ivDelete.setTag(no);
        ivDelete.setVisibility(visable);
        ivDelete.setOnClickListener(this);
        et.setVisibility(visable);
        ivBook.setOnClickListener(this);

        if (bookId == 0) {
            ivBook.setImageResource(R.drawable.add_book);
            ivBook.setTag(0);
            // Clearing the text also fires this field's watcher, which stores an empty
            // recommendReason in the empty slot's map.
            et.setText("");
        } else {
            ivBook.setTag(bookId);
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(bookMap, "frontCover"), 240, 320),
                    ivBook, HImageLoader.createOptions(0, 0));
            et.setText(JsonUtil.getItemString(bookMap, "recommendReason"));
        }
    }

    /**
     * 绑定编辑框监听
     */
    private void bindTextWatcher(final EditText et) {
        // The slot number is read once from the field's tag, so the tag must parse as an integer
        // from 1 to 10; a missing tag or a non-numeric one throws here.
        final int no = Integer.parseInt(et.getTag().toString());
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The map is fetched on every change, not captured once, because moves swap maps
                // between slots; the text always goes to whichever map currently occupies slot no.
                Map<String, Object> map = listBooks.get(no - 1);
                map.put("recommendReason", et.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }

        });
    }

    /**
     * Handles all clicks: back, save, and the per-slot cover, down, up and delete icons, which
     * share cases and tell slots apart by their tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left_tv://返回
                onBackPressed();
                break;
            case R.id.title_right_tv://保存
                // The same mBooklistId test as in onCreate decides between the modify and create
                // endpoints.
                if (mBooklistId > 0) {
                    EditBooklist();
                } else {
                    addBooklist();
                }
                break;
            case R.id.ivBook1://添加图书
            case R.id.ivBook2:
            case R.id.ivBook3:
            case R.id.ivBook4:
            case R.id.ivBook5:
            case R.id.ivBook6:
            case R.id.ivBook7:
            case R.id.ivBook8:
            case R.id.ivBook9:
            case R.id.ivBook10:
                if (v.getTag() != null) {
                    int bookId = Integer.parseInt(v.getTag().toString());
                    // A cover tag of 0 marks an empty slot and opens the book picker; any other
                    // value is a bookId and opens that book's details.
                    if (bookId == 0) {
                        AddBookWithChildrenBooklistActivity.launch(activity, AddBookWithChildrenBooklistActivity.class);
                    } else {
                        BookInfoActivity.launch(activity, bookId);
                    }
                }
                break;
            case R.id.ivDown1://下移图书
            case R.id.ivDown2:
            case R.id.ivDown3:
            case R.id.ivDown4:
            case R.id.ivDown5:
            case R.id.ivDown6:
            case R.id.ivDown7:
            case R.id.ivDown8:
            case R.id.ivDown9:
                if (v.getTag() != null) {
                    // Down arrow n swaps indices n-1 and n. For example, ivDown3 (tag 3) swaps the
                    // third and fourth books; tags run only 1 to 9, so index n is at most 9.
                    int no = Integer.parseInt(v.getTag().toString());
                    Map<String, Object> tmpMap = listBooks.get(no - 1);
                    listBooks.set(no - 1, listBooks.get(no));
                    listBooks.set(no, tmpMap);
                    bindBooks();
                }
                break;
            case R.id.ivDelete1://移除图书
            case R.id.ivDelete2:
            case R.id.ivDelete3:
            case R.id.ivDelete4:
            case R.id.ivDelete5:
            case R.id.ivDelete6:
            case R.id.ivDelete7:
            case R.id.ivDelete8:
            case R.id.ivDelete9:
            case R.id.ivDelete10:
                if (v.getTag() != null) {
                    int no = Integer.parseInt(v.getTag().toString());
                    Map<String, Object> currentMap = listBooks.get(no - 1);
                    // The id is removed from the duplicate list so that the same book can be added
                    // again later.
                    listBookIds.remove(JsonUtil.getItemInt(currentMap, "bookId") + "");

                    // The map is reset in place and later books do not shift up, so deleting a
                    // middle book leaves a gap; addBooks fills the first empty slots first, and
                    // judgeData blocks saving while a gap remains.
                    currentMap.put("bookId", 0);
                    currentMap.put("frontCover", "");
                    currentMap.put("recommendReason", "");
                    bindBooks();
                }
                break;
            case R.id.ivUp2://上移图书
            case R.id.ivUp3:
            case R.id.ivUp4:
            case R.id.ivUp5:
            case R.id.ivUp6:
            case R.id.ivUp7:
            case R.id.ivUp8:
            case R.id.ivUp9:
            case R.id.ivUp10:
                if (v.getTag() != null) {
                    // Up arrow n swaps indices n-1 and n-2. For example, ivUp2 (tag 2) swaps the
                    // first and second books; tags run only 2 to 10, so neither index goes below
                    // 0.
                    int no = Integer.parseInt(v.getTag().toString());
                    Map<String, Object> tmpMap = listBooks.get(no - 1);
                    listBooks.set(no - 1, listBooks.get(no - 2));
                    listBooks.set(no - 2, tmpMap);
                    bindBooks();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The keyboard is hidden before the view is torn down; the static instance is cleared
        // afterwards so other screens stop reaching this one.
        hideSoftInput(etDes);
        super.onDestroy();
        createActivityBooklistActivity = null;
    }

    /**
     * 添加图书
     *
     * @param listAddBooks
     */
    public void addBooks(List<Map<String, Object>> listAddBooks) {
        // Takes picked books, drops any whose id is already in listBookIds, and copies only bookId
        // and frontCover into new maps with no reason yet.
        List<Map<String, Object>> listNotInBooks = new ArrayList<>();
        //去重
        for (int i = 0; i < listAddBooks.size(); i++) {
            Map<String, Object> map = listAddBooks.get(i);
            int bookId = BookUtils.getBookId(map);
            if (!listBookIds.contains(bookId + "")) {
                Map<String, Object> newMap = new HashMap<>();
                newMap.put("bookId", bookId);
                newMap.put("frontCover", JsonUtil.getItemString(map, "frontCover"));
                listNotInBooks.add(newMap);
            }
        }
        //依次添加
        int index = 0;
        // New books fill empty slots from the top, in order, until they run out; any left when no
        // empty slot remains are dropped. For example, with slots 1 to 3 filled and 7 picks of
        // which 3 are already present, the other 4 land in slots 4 to 7.
        for (int i = 0; i < listBooks.size(); i++) {
            int bookId = JsonUtil.getItemInt(listBooks.get(i), "bookId");
            if (bookId == 0) {
                if (listNotInBooks.size() <= index) {
                    break;
                }
                Map<String, Object> newMap = listNotInBooks.get(index);
                listBooks.set(i, newMap);
                // Each placed id is recorded so that later calls skip it.
                listBookIds.add(JsonUtil.getItemInt(newMap, "bookId") + "");
                index++;
            }
        }
        bindBooks();
    }

    /**
     * 编辑书籍推荐查看
     */
    private void view2017BookRecommendBooklist() {
        // Loads an existing list with a GET that sends an empty JSON object. A loading dialog is
        // shown in onStart and dismissed on any response before the body is parsed.
        String url = "http://api.booklist.example:83/Reading.svc/view2017BookRecommendBooklist/" + mBooklistId;
        final Dialog dialog = Const.createAnimationDailog(CreateActivityBooklistActivity.this);
        JsonObject object = new JsonObject();
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, object.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // Once the inherited activity reference is null, the callback does nothing, so a
                // response that arrives late does not touch the UI.
                if (CreateActivityBooklistActivity.this.activity == null) {
                    return;
                }
                dialog.dismiss();

                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                if (null == resultMap) {
                    return;
                }
                // Only when M equals the string 1001 is J treated as data: it is Base64-decoded,
                // gunzipped as UTF-8 and parsed as a JSON array whose first item holds the
                // description and a nested JSON string of books. Any other M shows a failure
                // toast.
                if (("" + resultMap.get("M")).equals("1001")) {
                    String jsonString = "" + resultMap.get("J");
                    byte[] byteData = Base64.decode(jsonString);
                    jsonString = MessageGZIP.uncompressToString(byteData, "UTF-8");

                    List<Map<String, Object>> datas = JsonUtil.jsonToList(jsonString);
                    if (datas != null && datas.size() > 0) {
                        Map<String, Object> booklistMap = datas.get(0);
                        String bookJson = JsonUtil.getItemString(booklistMap, "bookArrayJson");
                        String strDes = JsonUtil.getItemString(booklistMap, "description");

                        // The description is set before initData, which then moves the cursor to
                        // its end.
                        etDes.setText(strDes);
                        List<Map<String, Object>> list = JsonUtil.jsonToList(bookJson);
                        initData(list);
                    }
                } else {
                    CustomToast.showWorningToast(CreateActivityBooklistActivity.this.activity, "请求失败！");
                }
            }

            @Override
            public void onStart() {
                if (CreateActivityBooklistActivity.this.activity == null) {
                    return;
                }
                dialog.show();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (CreateActivityBooklistActivity.this.activity == null) {
                    return;
                }
                dialog.dismiss();
                CustomToast.showWorningToast(CreateActivityBooklistActivity.this.activity, "请求失败！");
            }
        });
    }

    /**
     * 编辑推荐书单
     */
    private void EditBooklist() {
        // Disables save at once to block repeated taps, then re-enables it on each failure path;
        // on success the screen finishes, so it stays disabled.
        tvRight.setEnabled(false);
        if (!judgeData()) {
            tvRight.setEnabled(true);
            return;
        }

        String strDes = etDes.getText().toString();

        String url = "http://api.booklist.example:83/Reading.svc/modify2017BookRecommendBooklist";
        final Dialog dialog = Const.createAnimationDailog(CreateActivityBooklistActivity.this);
        // The request body is {"C":0,"J":...}, where J is the data object turned into a string,
        // and its "books" field is itself a JSON string from getBooksJson, so the books are
        // encoded twice.
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("id", mBooklistId);
        dataObject.addProperty("description", strDes);
        dataObject.addProperty("books", getBooksJson());
        jsonObject.addProperty("C", 0);
        jsonObject.addProperty("J", dataObject.toString());

        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (CreateActivityBooklistActivity.this.activity == null) {
                    return;
                }
                dialog.dismiss();

                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                if (null == resultMap) {
                    return;
                }
                if (("" + resultMap.get("M")).equals("1001")) {
                    String data = "" + resultMap.get("J");
                    // Only M 1001 with J exactly "1" counts as a successful change; the open
                    // detail screen, if any, is told to refresh before this one closes.
                    if ("1".equals(data)) {
                        CustomToast.showRightToast(CreateActivityBooklistActivity.this.activity, "修改成功！");

                        if (ViewActivityBooklistActivity.viewActivityBooklistActivity != null) {
                            ViewActivityBooklistActivity.viewActivityBooklistActivity.onRefresh();
                        }
                        finish();
                    } else {
                        tvRight.setEnabled(true);
                        CustomToast.showWorningToast(CreateActivityBooklistActivity.this.activity, "修改失败！");
                    }

                } else {
                    tvRight.setEnabled(true);
                    CustomToast.showWorningToast(CreateActivityBooklistActivity.this.activity, "修改失败！");
                }
            }

            @Override
            public void onStart() {
                if (CreateActivityBooklistActivity.this.activity == null) {
                    return;
                }
                dialog.show();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (CreateActivityBooklistActivity.this.activity == null) {
                    return;
                }
                dialog.dismiss();
                tvRight.setEnabled(true);
            }
        });
    }

    /**
     * 保存推荐书单
     */
    private void addBooklist() {
        // Same flow as EditBooklist but sends the current user id in place of the list id to the
        // create endpoint.
        tvRight.setEnabled(false);
        if (!judgeData()) {
            tvRight.setEnabled(true);
            return;
        }
        String strDes = etDes.getText().toString();

        String url = "http://api.booklist.example:83/Reading.svc/create2017BookRecommendBooklist";
        final Dialog dialog = Const.createAnimationDailog(CreateActivityBooklistActivity.this);
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("userId", MainActivity.userId);
        dataObject.addProperty("description", strDes);
        dataObject.addProperty("books", getBooksJson());
        jsonObject.addProperty("C", 0);
        jsonObject.addProperty("J", dataObject.toString());

        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (CreateActivityBooklistActivity.this.activity == null) {
                    return;
                }
                dialog.dismiss();

                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                if (null == resultMap) {
                    return;
                }
                if (("" + resultMap.get("M")).equals("1001")) {
                    String data = "" + resultMap.get("J");
                    // J holds the new list's id unless it is "-1". The id is parsed and opened in
                    // the detail screen, and the list screen, if open, is refreshed. A J value
                    // that is not numeric would throw in parseInt.
                    if (!"-1".equals(data)) {
                        ViewActivityBooklistActivity.launch(CreateActivityBooklistActivity.this.activity, Integer.parseInt(data));
                        if (ActivityBooklistActivity.activityBooklistActivity != null) {
                            ActivityBooklistActivity.activityBooklistActivity.onRefresh();
                        }
                        finish();
                    } else {
                        tvRight.setEnabled(true);
                        CustomToast.showWorningToast(CreateActivityBooklistActivity.this.activity, "制作失败！");
                    }
                } else {
                    tvRight.setEnabled(true);
                    CustomToast.showWorningToast(CreateActivityBooklistActivity.this.activity, "制作失败！");
                }
            }

            @Override
            public void onStart() {
                if (CreateActivityBooklistActivity.this.activity == null) {
                    return;
                }
                dialog.show();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (CreateActivityBooklistActivity.this.activity == null) {
                    return;
                }
                dialog.dismiss();
                tvRight.setEnabled(true);
            }
        });
    }

    /**
     * 图书数据判断
     */
    private boolean judgeData() {
        // Scans the slots in order and sets currentEmpty at the first empty one; a filled slot
        // seen after that means a gap. For example, ids [5,0,7,...] fail as unordered, [5,7,0,...]
        // pass, and all zeros fail as empty.
        boolean isValid = false;
        boolean isEmptyList = true;//是否为空列表
        boolean isOrderList = true;//是否为有序增加图书
        boolean currentEmpty = false;
        for (int i = 0; i < listBooks.size(); i++) {
            int bookId = JsonUtil.getItemInt(listBooks.get(i), "bookId");
            if (bookId == 0) {
                currentEmpty = true;
            } else {
                isEmptyList = false;
                if (currentEmpty) {
                    isOrderList = false;
                    break;
                }
            }
        }
        if (isEmptyList) {
            CustomToast.showWorningToast(activity, "请添加图书");
        } else if (!isOrderList) {
            CustomToast.showWorningToast(activity, "请按顺序添加图书");
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * 书籍数据json生成
     */
    private String getBooksJson() {
        // Stops at the first empty slot and sends only bookId and the reason (as "reason");
        // because judgeData rejects gaps beforehand, this prefix holds every chosen book.
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < listBooks.size(); i++) {
            Map<String, Object> map = listBooks.get(i);
            int bookId = JsonUtil.getItemInt(map, "bookId");
            if (bookId == 0) {
                break;
            }

            Map<String, Object> newMap = new HashMap<>();
            newMap.put("bookId", JsonUtil.getItemInt(map, "bookId"));
            newMap.put("reason", JsonUtil.getItemString(map, "recommendReason"));
            list.add(newMap);
        }
        return JsonUtil.objectToJson(list);
    }

    /**
     * For a reason or description field whose text can scroll, the parent is asked not to
     * intercept the gesture until ACTION_UP, so dragging scrolls the text rather than the page. It
     * returns false so the field still gets the touch for focus and cursor.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.getId() == R.id.etReason1 ||
                view.getId() == R.id.etReason2 ||
                view.getId() == R.id.etReason3 ||
                view.getId() == R.id.etReason4 ||
                view.getId() == R.id.etReason5 ||
                view.getId() == R.id.etReason6 ||
                view.getId() == R.id.etReason7 ||
                view.getId() == R.id.etReason8 ||
                view.getId() == R.id.etReason9 ||
                view.getId() == R.id.etReason10 ||
                view.getId() == R.id.etDes) {
            if (canVerticalScroll((EditText) view)) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    view.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        }

        return false;
    }

    /**
     * Compares the text layout's height with the visible height, which is the view height minus
     * the compound top and bottom padding, to decide whether the text can scroll inside the field.
     */
    private boolean canVerticalScroll(EditText editText) {
        //滚动的距离
        int scrollY = editText.getScrollY();
        //控件内容的总高度
        int scrollRange = editText.getLayout().getHeight();
        //控件实际显示的高度
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
        //控件内容总高度与实际显示高度的差值
        int scrollDifference = scrollRange - scrollExtent;

        if (scrollDifference == 0)
            return false;

        // True when the field is scrolled down or has not reached the bottom. For example, content
        // 300 tall in a 200 tall field gives a difference of 100, so scrollY 0 returns true. When
        // the content is shorter, the difference is negative and scrollY 0 returns false.
        return (scrollY > 0) || (scrollY < scrollDifference - 1);
    }
}
