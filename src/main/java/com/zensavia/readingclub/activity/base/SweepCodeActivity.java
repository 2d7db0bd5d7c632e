/*
 * Turns camera or gallery scans into book entries for whichever screen opened the scanner, and the
 * launch "source" code decides both the toolbar and what happens to each scanned ISBN. A scan
 * reaches handleResult. Profile and club QR codes go straight to their pages. Any other text goes
 * to a server lookup; when the server has no record, the code checks an unparsed list, scrapes
 * store pages on a background task, posts the JSON it builds back to the server and carries on
 * with the book returned. Each book found passes through dealBookData, whose per-code action may
 * call more endpoints, then adds a row to a result list of at most four rows and restarts the
 * preview. Scanned ISBNs, recorded ids and collected book maps live in instance lists, which the
 * right toolbar button later hands to other screens through their static instance fields.
 */
package com.zensavia.readingclub.activity.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.zxing.Result;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.book.AddBookByHandActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.book.MyBookCommentActivity;
import com.zensavia.readingclub.activity.bookcase.AddCollectBooksActivity;
import com.zensavia.readingclub.activity.bookcase.AddIdleBooksActivity;
import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
import com.zensavia.readingclub.activity.bookcase.ScanAddNewBookTagsActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendsInfoActivity;
import com.zensavia.readingclub.activity.bookfriend.LibraryActivity;
import com.zensavia.readingclub.activity.booklist.AddBookWithChildrenBooklistActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity2;
import com.zensavia.readingclub.activity.booklist.CreateActivityBooklistActivity;
import com.zensavia.readingclub.activity.exchangebook.ChooseBorrowInBooksActivity;
import com.zensavia.readingclub.activity.exchangebook.ChooseBorrowOutBooksActivity;
import com.zensavia.readingclub.activity.exchangebook.ExchangeBookPublishActivity;
import com.zensavia.readingclub.activity.readedbook.LatestReadBookActivity;
import com.zensavia.readingclub.activity.readedbook.MarkBooksActivity;
import com.zensavia.readingclub.activity.readedbook.ScanAddTagsActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ModifyTopicActivity;
import com.zensavia.readingclub.activity.tabdiscuss.PublishTopicActivity;
import com.zensavia.readingclub.activity.tabmy.NewSearchBookActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.activity.tabmy.WantReadActivity;
import com.zensavia.readingclub.activity.tabreading.AddSearchReadBookActivity;
import com.zensavia.readingclub.activity.tabreading.EditRecommendAndCommentsActivity;
import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;
import com.zensavia.readingclub.adapter.SweepCodeAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.model.IdName;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.utils.QrcodeUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.wsh.base.lib.zxing.CaptureActivity;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * restartPreview, scanningImage and the activity field tested in every network callback are
 * inherited from CaptureActivity. The callbacks touch the screen only while that field is
 * non-null.
 */
public class SweepCodeActivity extends CaptureActivity {
    
    /**
     * Points at the live scanner. onCreate sets it and onDestroy clears it, so refreshPage and
     * other screens can reach the current instance; it is null between launches.
     */
    public static SweepCodeActivity sweepCodeActivity = null;
    /**
     * Launch source codes 10 to 31. The value given to launch selects which toolbar parts show,
     * what the right button does and which branch of dealBookData handles a scanned book. CODE_16
     * alone skips the book lookup and works with the raw ISBN.
     */
    public static final int CODE_10 = 10;
    public static final int CODE_11 = 11;
    public static final int CODE_12 = 12;
    public static final int CODE_13 = 13;
    public static final int CODE_14 = 14;
    public static final int CODE_15 = 15;
    public static final int CODE_16 = 16;
    public static final int CODE_17 = 17;
    public static final int CODE_18 = 18;
    public static final int CODE_19 = 19;
    public static final int CODE_20 = 20;
    public static final int CODE_21 = 21;
    public static final int CODE_22 = 22;
    public static final int CODE_23 = 23;
    public static final int CODE_24 = 24;
    public static final int CODE_25 = 25;
    public static final int CODE_26 = 26;
    public static final int CODE_27 = 27;
    public static final int CODE_28 = 28;
    public static final int CODE_29 = 29;
    public static final int CODE_30 = 30;
    public static final int CODE_31 = 31;
    /**
     * Source code read from the "source" extra. It is -1 when the extra is absent, and -1 matches
     * no case in handleResult's switch, so such scans fall to its default branch.
     */
    private int code;
    
    private TextView tvRight;
    /**
     * Adapter for the result rows. The newest row sits at index 0 and showScanResult keeps at most
     * four.
     */
    private SweepCodeAdapter sweepCodeAdapter;
    private ListView mListView;
    
    /**
     * Running tally for the limits in addBookToExchangeBookAction, addBookToTopicsAction and
     * checkExistEditBooklistBook. It rises on every call, including refused ones, and nothing in
     * this class lowers it. The hand-add handlers and addBookRecordsAction use a local count that
     * shadows this field.
     */
    private int count = 0;
    /**
     * Child id from the intent. It is passed to the search screen and put in the to-read endpoint
     * paths; 0 when none was given.
     */
    private int mChildId = 0;
    /**
     * Ids of the books accepted into the batch, stored as strings in first-recorded order with no
     * duplicates. recordBookIds fills it, and the right button, the count bar and the booklist
     * actions join it with commas.
     */
    private ArrayList<String> mListBookId = new ArrayList<String>();
    /**
     * Ids of scanned books that isMyBook reported as already in the user's bookcase (J "3").
     * recordBookIds subtracts its size so that the code-10 label counts only newly added books.
     */
    private ArrayList<String> mInBookCaseBookIds = new ArrayList<String>();
    /**
     * Full book maps for codes 17, 18, 23, 24 and 31, kept unique by book id in addScanBookMap.
     * The confirm actions pass these maps on to other screens.
     */
    private ArrayList<Map<String, Object>> mListBooks = new ArrayList<Map<String, Object>>();
    /**
     * Ids counted for the "共扫入" label after collection adds in code 14; kept unique by
     * addCollectionBookId.
     */
    private ArrayList<String> mCollectionBookId = new ArrayList<String>();
    /**
     * Ids counted for the same label after idle adds in code 30; kept unique by addIdleBookId.
     */
    private ArrayList<String> mIdleBookId = new ArrayList<String>();
    
    /**
     * Every ISBN already shown, mapped to the "id,name" text from geneBookIdName. handleResult
     * sends a second scan of a known key to dealRepeatScan rather than to the server. addScanBook
     * is the only place that adds keys.
     */
    private HashMap<String, Object> mScanBookInfo = new HashMap<String, Object>();
    private String splitChar = ",";
    
    /**
     * Set after a successful to-read add. The default back path then asks the latest-read screen
     * to reload.
     */
    private boolean isUpdate = false;
    /**
     * Set after a code-27 bookcase add, either through addBookToMyStore or through refreshPage.
     * Back then finishes and opens the user's bookcase.
     */
    private boolean isMyBookCaseUpdate = false;
    /**
     * Set after a successful collection add. Back then refreshes the collection list and closes
     * the add-collection screen.
     */
    private boolean isAddCollectionUpdate = false;
    /**
     * Set after a successful idle add. Back then refreshes the idle list and closes the add-idle
     * screen.
     */
    private boolean isAddIdleUpdate = false;
    /**
     * Checkbox state for code 18. When true, confirming also adds the chosen books to the user's
     * bookcase through batchAddMyBook. It is restored from and saved to shared preferences.
     */
    private boolean isAddMyBookCase = false;
    
    /**
     * Maps for books added by hand, parsed from the JSON string passed to recordBookIds.
     * Confirming merges them with mListBooks. The list is created in onCreate.
     */
    private List<Map<String, Object>> listHandMap;
    
    /**
     * File path of the gallery image picked for decoding in onActivityResult.
     */
    private String photo_path;
    
    /**
     * When 1, the code-29 confirm goes through AddSearchBookListActivity.addBooksToBookList
     * together with bookListId instead of the open booklist screen.
     */
    private int specialTopicType = 0;
    private int bookListId = 0;
    
    /**
     * Shortest form: no child (id 0, empty name) and no topic or booklist (0, 0).
     */
    public static void launch(Activity act,int source,String title){
        launch(act,source,title,0,"");
    }
    
    /**
     * childName is accepted here, but the full overload does not put it into the intent.
     */
    public static void launch(Activity activity,int source,String title,int childId, String childName){
        launch(activity, source, title, childId, childName, 0, 0);
    }
    
    /**
     * Starts the scanner for a result with REQUEST_SWEEPCODE. The caller then receives the ISBN
     * returned in code 16, the "bookinfo" of code 23 and the flag set in onActivityResult.
     */
    public static void launch(Activity activity,int source,String title,int childId, String childName, int specialTopicType, int bookListId){
        Intent intent = new Intent(activity,SweepCodeActivity.class);
        intent.putExtra("specialTopicType", specialTopicType);
        intent.putExtra("bookListId", bookListId);
        intent.putExtra("source",source);
        intent.putExtra("title", title);
        intent.putExtra("childId", childId);
        activity.startActivityForResult(intent, MyConfig.REQUEST_SWEEPCODE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SweepCodeActivity.sweepCodeActivity = this;
        Intent intent = getIntent();
        // With no intent the screen closes at once and none of the views below are wired.
        if (intent == null) {
            finish();
        } else {
            // Reads every extra before any listener is built, because the click handlers and the
            // toolbar choice below all branch on code.
            code = getIntent().getIntExtra("source", -1);
            mChildId = getIntent().getIntExtra("childId", 0);
            specialTopicType =  getIntent().getIntExtra("specialTopicType", 0);
            bookListId = getIntent().getIntExtra("bookListId", 0);
            setTitle(intent.getStringExtra("title"));
            // Code 21 (gallery button) passes false; every other code passes true.
            setMoreActivityOpen(code != CODE_21);
            
            listHandMap = new ArrayList<Map<String,Object>>();
            
            findViewById(R.id.title_left).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Back picks one exit in priority order: collection adds, then idle adds, then
                    // code-27 bookcase adds, then the default path. Each flag is cleared before
                    // the screen closes.
                    if (isAddCollectionUpdate) {
                        isAddCollectionUpdate = false;
                        if (BookStoreActivity.bookStoreActivity != null) {
                            BookStoreActivity.bookStoreActivity.refreshAddCollection();
                        }
                        if (AddCollectBooksActivity.addCollectBooksActivity != null) {
                            AddCollectBooksActivity.addCollectBooksActivity.finish();
                        }
                        finish();
                    } else if (isAddIdleUpdate) {
                        isAddIdleUpdate = false;
                        if (BookStoreActivity.bookStoreActivity != null) {
                            BookStoreActivity.bookStoreActivity.refreshAddIdle();
                        }
                        if (AddIdleBooksActivity.addIdleBooksActivity != null) {
                            AddIdleBooksActivity.addIdleBooksActivity.finish();
                        }
                        finish();
                    } else if (isMyBookCaseUpdate) {
                        isMyBookCaseUpdate = false;
                        finish();
                        // The screen finishes first and then opens the bookcase for the signed-in
                        // user. MainActivity.userId must hold a decimal number, or parseInt
                        // throws.
                        BookStoreActivity.launch(activity, Integer.parseInt(MainActivity.userId));
                    }else {
                        // Default exit: reload the latest-read list if a to-read add happened, and
                        // the bookcase if any id was recorded, then close.
                        if (isUpdate) {
                            isUpdate = false;
                            if (LatestReadBookActivity.latestReadBookActivity != null) {
                                LatestReadBookActivity.latestReadBookActivity.onDataChangeRefresh();
                            }
                        }
                        if (mListBookId.size() > 0) {
                            if (BookStoreActivity.bookStoreActivity != null) {
                                BookStoreActivity.bookStoreActivity.refreshAll();
                            }
                        }
                        finish();
                    }
                }
            });
            tvRight = (TextView) findViewById(R.id.title_right_tv);
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The right button performs the confirm step for the current code. Some
                    // actions close the scanner here; others, such as codes 18 and 31, close it
                    // from their helpers.
                    if (code == CODE_10) {
                        // Example: recorded ids 3, 5 and 8 become "3,5,8" for the tag screen.
                        String strBookIds = StringUtil.arrayJoinedByString(mListBookId, ",");
                        ScanAddTagsActivity.launch(activity, strBookIds);
                    } else if (code == CODE_21) {
                        showFileChooser();
                    } else if (code == CODE_17) {
                        addToTopicAction();
                        finish();
                    } else if (code == CODE_18) {
                        // The checkbox is saved before the list is built, so the next code-18
                        // launch starts with the same choice, which is read back in the code-18
                        // setup below.
                        MyApplication.getApplication().sp.edit().putBoolean("sp_last_add_my_books", isAddMyBookCase).commit();
                        addBookToBookReadAction();
                    } else if (code == CODE_19) {
                        addBoosToBookListAction();
                    } else if (code == CODE_23) {
                        addRecommendAndCommentsAction();
                        finish();
                    } else if (code == CODE_24) {
                        addExchangeBookAction();
                    } else if (code == CODE_25) {
                        String strBookIds = StringUtil.arrayJoinedByString(mListBookId, ",");
                        MarkBooksActivity.launch(activity, strBookIds);
                        finish();
                    } else if (code == CODE_29) {
                        addBooksToEditBookListAction();
                    } else if (code == CODE_31) {
                        addChildrenBooklistAction();
                    }
                }
            });
            // The search-and-add bar shows only for codes 10 to 15, 25, 27 and 30. The same flag
            // hides the right button further down.
            boolean isShowToolbar = code == CODE_10
                                || code == CODE_11
                                || code == CODE_12
                                || code == CODE_13
                                || code == CODE_14
                                || code == CODE_15
                                || code == CODE_25
                                || code == CODE_27
                                || code == CODE_30;
            findViewById(R.id.llSearchAndAdd).setVisibility(isShowToolbar ? View.VISIBLE : View.GONE);
            // The hand-add entry is hidden by default. Only codes 18 and 31 turn it back on below.
            findViewById(R.id.llHandAdd).setVisibility(View.GONE);
            if (code == CODE_18) {
                findViewById(R.id.llHandAdd).setVisibility(View.VISIBLE);
                findViewById(R.id.llAddMyBooks).setVisibility(View.VISIBLE);
                final TextView tvAddMyBooks = (TextView) findViewById(R.id.tvAddMyBooks);
                // Restores the last saved state of the "add to my books" checkbox, with false on
                // first use.
                isAddMyBookCase = MyApplication.getApplication().sp.getBoolean("sp_last_add_my_books", false);
                checkAddMyBook(tvAddMyBooks);
                findViewById(R.id.llHandAdd).setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Local count, shadowing the field: books scanned plus books added by
                        // hand. At 9 the button refuses. Example: 6 scanned and 3 by hand gives 9,
                        // so a toast shows and the preview restarts instead of opening the
                        // hand-add screen.
                        int count = mListBooks.size() + listHandMap.size();
                        if (count >= 9) {
                            CustomToast.show(v.getContext(), R.drawable.toast_worning, String.format("最多只能选择%d本书", 9));
                            resetScan();
                        } else {
                            jumpHandAddBook("");
                        }
                    }
                });
                tvAddMyBooks.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        isAddMyBookCase = !isAddMyBookCase;
                        checkAddMyBook(tvAddMyBooks);
                    }
                });
            }
            if (code == CODE_31) {
                findViewById(R.id.llHandAdd).setVisibility(View.VISIBLE);
                findViewById(R.id.llHandAdd).setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        int count = mListBooks.size() + listHandMap.size();
                        // Same check as code 18 with a limit of 10. Example: 7 scanned and 3 by
                        // hand gives 10, which is refused.
                        if (count >= 10) {
                            CustomToast.show(v.getContext(), R.drawable.toast_worning, String.format("最多只能选择%d本书", 10));
                            resetScan();
                        } else {
                            jumpHandAddBook("");
                        }
                    }
                });
            }
            findViewById(R.id.flSearchBook).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The search screen gets the same code and child id, so it can act for the
                    // same source.
                    NewSearchBookActivity.launch(SweepCodeActivity.this, code, mChildId);
                }
            });
            findViewById(R.id.flAddBook).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // The hand-add screen gets the code so it can tell where it was opened from.
                    // The empty string is its third argument.
                    AddBookByHandActivity.launch(SweepCodeActivity.this, code, "");
                }
            });
            findViewById(R.id.llScanBookCount).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Builds the ids for the tag screen, leaving out books already in the
                    // bookcase. Example: recorded [3, 5, 7] with 5 already in the bookcase gives
                    // "3,7," before StringUtil.trimEnd.
                    String strBookIds = "";
                    for (String item : mListBookId) {
                        if (!mInBookCaseBookIds.contains(item)) {
                            strBookIds = String.format("%s%s,", strBookIds, item);
                        }
                    }
                    strBookIds = StringUtil.trimEnd(strBookIds);
                    ScanAddNewBookTagsActivity.launch(SweepCodeActivity.this, strBookIds);
                }
            });
            mListView = (ListView) findViewById(R.id.listview);
            sweepCodeAdapter = new SweepCodeAdapter();
            mListView.setAdapter(sweepCodeAdapter);
            mListView.setSelector(R.color.transparent);
            // The right button stays only when no toolbar shows and the code is not one of the
            // listed ones; otherwise it is hidden. Example: code 17 gets "完成", code 21 gets "相册"
            // and code 10 is hidden.
            if (!isShowToolbar
                    && code != CODE_16
                    && code != CODE_18
                    && code != CODE_20
                    && code != CODE_22
                    && code != CODE_23
                    && code != CODE_26
                    && code != CODE_28
                    && code != CODE_31) {
                if (code == CODE_17 || code == CODE_24) {
                    tvRight.setText("完成");
                } else if (code == CODE_18 || code == CODE_19 || code == CODE_29 || code == CODE_31) {
                    tvRight.setText("");
                } else if (code == CODE_21) {
                    tvRight.setText("相册");
                } else if (code == CODE_25) {
                    tvRight.setText("做标记");
                }
            } else {
                tvRight.setVisibility(View.GONE);
            }
        }
    }
    
    @Override
    public void setContentView(int layoutResID) {
        // Ignores the layout id it is given and always inflates activity_sweepcode. Any call,
        // including one made by the base class, therefore gets this screen's layout with its extra
        // bars and list.
        super.setContentView(R.layout.activity_sweepcode);
    }
    
    @Override
    protected void onDestroy() {
        // Clears the static reference before the base class tears down, so other screens stop
        // reaching a dying instance.
        SweepCodeActivity.sweepCodeActivity = null;
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the camera preview each time the screen comes back, for example after a search
        // or hand-add screen it launched closes.
        resetScan();
    }
    
    /**
     * Shows a book only the first time its ISBN is seen. The ISBN goes into mScanBookInfo before
     * the row is drawn, so later scans of it take the dealRepeatScan path. A known ISBN only
     * restarts the preview.
     */
    private void addScanBook(String isbn, int bookId, String bookName, String statusName, boolean showConfirm, String frontCover, int myStar) {
        if (!hasScan(isbn)) {
            mScanBookInfo.put(isbn, geneBookIdName(bookId, bookName));
            showScanResult(isbn, bookId, bookName, statusName, showConfirm, frontCover, myStar);
        } else {
            resetScan();
        }
    }
    
    /**
     * Packs the id and name as "id,name". Example: 42 and "Title" give "42,Title", which
     * dealRepeatScan unpacks.
     */
    private String geneBookIdName(int bookId, String bookName) {
        return String.format("%d%s%s", bookId, splitChar, bookName);
    }
    
    private boolean hasScan(String isbn) {
        return mScanBookInfo.containsKey(isbn);
    }
    
    /**
     * Redraws a row for an earlier ISBN without calling the server. Only the text before the first
     * comma is the id, and the name is everything after it. Example: "42,A, B" gives id 42 and
     * name "A, B".
     */
    private void dealRepeatScan(String isbn) {
        if (hasScan(isbn)) {
            String strIdName = JsonUtil.getItemString(mScanBookInfo, isbn);
            String[] arrIdName = strIdName.split(splitChar);
            String strBookId = arrIdName[0];
            String strBookName = strIdName.substring(strBookId.length() + 1);
            // Id "0" stands for a book that was not recognised, so it is shown the same way again.
            // Other ids get the repeat status with showConfirm false, so nothing is recorded
            // twice.
            if (strBookId.equals("0")) {
                showScanResult(isbn, 0, "", "", false, "", 0);
            } else {
                showScanResult(isbn, Integer.parseInt(strBookId), strBookName, "重复录入", false, "", 0);
            }
        }
    }
    
    public void recordBookIds(int aBookId) {
        recordBookIds(aBookId, "");
    }
    
    /**
     * Adds a book id to the batch at most once and updates the toolbar for it. A non-empty
     * pHandMap is JSON for a hand-added book and is appended to listHandMap on every call, even
     * when the id was already present.
     */
    public void recordBookIds(int aBookId, String pHandMap) {
        String strBookId = aBookId + "";
        if (!mListBookId.contains(strBookId)) {
            mListBookId.add(strBookId);
            if (mListBookId.size() > 0) {
                // Code 10 swaps the right button for the count bar. Example: 5 ids recorded, 2 of
                // them already in the bookcase, gives 3; the bar then shows 3 and the search bar
                // is hidden. At 0 the search bar shows instead.
                if (code == CODE_10) {
                    tvRight.setVisibility(View.GONE);
                    int vNotBookIdsCount = mListBookId.size() - mInBookCaseBookIds.size();
                    findViewById(R.id.llScanBookCount).setVisibility(vNotBookIdsCount > 0 ? View.VISIBLE : View.GONE);
                    findViewById(R.id.llSearchAndAdd).setVisibility(vNotBookIdsCount <= 0 ? View.VISIBLE : View.GONE);
                    ((TextView) findViewById(R.id.tvScanBookCount)).setText(String.format("成功添加%d本书，给书分类 >", vNotBookIdsCount));
                } else {
                    // Other codes show the batch size on the button, for example "确认(4)". Code 25
                    // keeps its fixed label.
                    tvRight.setText(code == CODE_25 ? "做标记" : "确认(" + mListBookId.size() + ")");
                    tvRight.setVisibility(View.VISIBLE);
                }
            }
        }
        if (!StringUtil.isNullOrEmpty(pHandMap)) {
            listHandMap.add(JsonUtil.jsonToMap(pHandMap));
        }
    }
    
    /**
     * Draws one result row and restarts the preview. It may first record the id, and it moves an
     * existing row for the same ISBN to the top.
     */
    private void showScanResult(String isbn, int aBookId, String aBookName, String statusName, boolean showConfirm, String frontCover, int myStar) {
        // When the newest row already shows this ISBN nothing changes, so a barcode held in view
        // does not reorder the list. Only the preview restarts.
        if (sweepCodeAdapter.getCount() > 0 && isbn.equals(JsonUtil.getItemString((Map) sweepCodeAdapter.getItem(0), "isbn"))) {
            resetScan();
            return;
        }
        
        // Only rows with showConfirm and a real id join the batch. Id 0 means the lookup failed.
        if (showConfirm && aBookId != 0) {
            recordBookIds(aBookId);
        }
        
        // Removes an older row for the same ISBN, so the new row replaces it at the top rather
        // than duplicating it.
        for (Map<String, Object> map : sweepCodeAdapter.getData()) {
            String tmpIsbn = JsonUtil.getItemString(map, "isbn");
            if (tmpIsbn.equals(isbn)) {
                sweepCodeAdapter.removeItem(map);
                break;
            }
        }
        
        String strStatus = statusName;
        // With id 0 the given status is replaced by "未能识别", and the row title below shows the ISBN
        // in place of a name.
        if (aBookId == 0) {
            strStatus = "未能识别";
        }
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("pk", aBookId);
        item.put("bookId", aBookId);
        // The title is wrapped in 《》. Example: an unknown ISBN shows as 《9780000000000》.
        item.put("name", "《" + ((aBookId == 0) ? isbn : aBookName) + "》");
        item.put("status", strStatus);
        item.put("isbn", isbn);
        item.put("frontCover", frontCover);
        item.put("myStar", myStar);
        // Caps the list at four rows. With four rows shown, the one at index 3 is dropped before
        // the new row goes in at index 0.
        if (sweepCodeAdapter.getData().size() == 4) {
            sweepCodeAdapter.deleteItem(3);
        }
        sweepCodeAdapter.addItem(item, 0);
        sweepCodeAdapter.notifyDataSetChanged();
        resetScan();
    }

    /**
     * Everything runs on the main thread through the app handler, because this method is also
     * called from the gallery decoding thread in onActivityResult.
     */
    public void handleResult(final String result) {
        MyApplication.getMainHandler().post(new Runnable() {
            
            @Override
            public void run() {
                // "P" codes carry a user id, "G" codes a club id, both offset by 100000
                if (result.startsWith("P") || result.startsWith("G")) {
                    // Example: "P100025" gives intCode 100025 and user id 25, and "G100007" gives
                    // club 7. When BookUtils.str2Int returns 0 for the text after the prefix, the
                    // user is warned that it is not a club code.
                    String strCode = result.substring(1);
                    int intCode = BookUtils.str2Int(strCode);
                    if (intCode == 0) {
                        CustomToast.showWorningToast(activity, "扫描的不是书友圈二维码");
                        return;
                    }
                    if (result.startsWith("P")) {
                        int userId = intCode - 100000;
                        // User ids are compared as strings, so the decimal form of userId must
                        // match MainActivity.userId exactly.
                        if (MainActivity.userId.equals(userId + "")) {
                            CustomToast.showWorningToast(activity, "这是你自己的二维码");
                        } else {
                            // The scanner finishes before the profile opens, so back from the
                            // profile does not return to the camera.
                            finish();
                            OtherPersonActivity.launch(activity, userId);
                        }
                    } else if (result.startsWith("G")) {
                        int clubId = intCode - 100000;
                        finish();
                        BookFriendsInfoActivity.launch(activity, clubId);
                    }
                } else {
                    // A repeat ISBN is redrawn from memory and never reaches the server.
                    if (hasScan(result)) {
                        dealRepeatScan(result);
                        resetScan();
                    } else {
                        switch(code) {
                        // Code 16 skips the book lookup. With the hand-add screen open, existsIsbn
                        // checks the ISBN against the library. Otherwise the ISBN is returned as
                        // the "isbn" extra and also passed to LibraryActivity when that screen is
                        // live.
                        case CODE_16:
                            if (AddBookByHandActivity.addBookByHandActivity != null) {
                                existsIsbn(result);
                            } else {
                                Intent intent = new Intent();
                                intent.putExtra("isbn", result);
                                setResult(Activity.RESULT_OK, intent);
                                if (LibraryActivity.mActivity!= null) {
                                    LibraryActivity.mActivity.scanSearchBook(result);
                                }
                                SweepCodeActivity.this.finish();
                            }
                            break;
                        case CODE_10:
                        case CODE_11:
                        case CODE_12:
                        case CODE_13:
                        case CODE_14:
                        case CODE_15:
                        case CODE_17:
                        case CODE_18:
                        case CODE_19:
                        case CODE_20:
                        case CODE_21:
                        case CODE_22:
                        case CODE_23:
                        case CODE_24:
                        case CODE_25:
                        case CODE_26:
                        case CODE_27:
                        case CODE_28:
                        case CODE_29:
                        case CODE_30:
                        case CODE_31:
                            // Every other listed code starts the lookup chain in parseResult. The
                            // default branch drops the scan without calling resetScan.
                            parseResult(result);
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        });
    }

    private void resetScan(){
        restartPreview();
    }
    
    private void existsIsbn(final String isbn) {
        // With no network the scan is given up with a toast and the camera resumes. The same guard
        // opens most of the lookups below.
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            resetScan();
        }else{
            // Uri.encode keeps scanned text containing slashes or spaces from breaking the path
            // segment.
            String url = "http://api.readingclub.example:83/Reading.svc/existsIsbn/" + Uri.encode(isbn);
            final Dialog dialog = Const.createAnimationDailog(this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                    new RequestCallBack<String>() {
                        
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // Each callback works only while the inherited activity field is
                            // non-null, so a reply that arrives after the screen is gone is
                            // ignored.
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.dismiss();
                                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                                if (resultMap == null) {
                                    resetScan();
                                } else {
                                    String resultCode = resultMap.get("M") + "";
                                    // Replies carry "M" as the status and "J" as the data. Both
                                    // are turned into text with + "", so a missing key becomes
                                    // "null" and fails the "1001" check.
                                    if (resultCode.equals("1001")) {
                                        String data = resultMap.get("J") + "";
                                        // J "0" means the ISBN is not in the library yet. It is
                                        // handed to the hand-add screen as its barcode and the
                                        // scanner closes. J "1" (already present) and J "-1"
                                        // (lookup error) show a warning and scanning continues.
                                        if (data.equals("0")) {
                                            AddBookByHandActivity.addBookByHandActivity.setBarcode(isbn);
                                            finish();
                                            return;
                                        }
                                        if (data.equals("1")) {
                                            CustomToast.showWorningToast(activity, "ISBN号书库中已存在！");
                                        }
                                        if(data.equals("-1")) {
                                            CustomToast.showWorningToast(activity, "查询ISBN号出错！");
                                        }
                                        resetScan();
                                    }else{
                                        CustomToast.showWorningToast(activity, "请求失败！");
                                        resetScan();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.show();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            if (SweepCodeActivity.this.activity != null) {
                                resetScan();
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }
    
    private void jumpHandAddBook(String isbn) {
        // Opens the hand-add screen when the ISBN is empty or the code is 10, 18 or 31. With a
        // non-empty ISBN and any other code nothing happens. Both callers pass "".
        if (TextUtils.isEmpty(isbn) || CODE_10 == code || CODE_18 == code || CODE_31 == code) {
            AddBookByHandActivity.launch(SweepCodeActivity.this, code, "", isbn);
        }
    }
    
    /**
     * Runs when the server returned no book for the ISBN, and decides between showing it as
     * unrecognised and scraping the stores.
     */
    private void isIsbnInUnparsedTable(final String isbn) {
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            resetScan();
        }else{
            String url = "http://api.readingclub.example:83/Reading.svc/isIsbnInUnparsedTable/" + Uri.encode(isbn);
            final Dialog dialog = Const.createAnimationDailog(this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                    new RequestCallBack<String>() {
                        
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.dismiss();
                                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                                if (resultMap == null) {
                                    resetScan();
                                } else {
                                    String resultCode = resultMap.get("M") + "";
                                    if (resultCode.equals("1001")) {
                                        String data = resultMap.get("J") + "";
                                        // J "1" means the ISBN is already on the unparsed list, so
                                        // it is shown as unrecognised without scraping. Any other
                                        // value starts the scraping chain.
                                        if (data.equals("1")) {
                                            showScanResult(isbn, 0, "", "", false, "", 0);
                                        } else {
                                            parseFromDouban(isbn);
                                        }
                                    }else{
                                        CustomToast.showWorningToast(activity, "请求失败！");
                                        resetScan();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.show();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            if (SweepCodeActivity.this.activity != null) {
                                resetScan();
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }
    
    /**
     * POSTs the batch of ids to the user's bookcase. The body is {"J": "<inner JSON as a string>",
     * "C": 0}; the inner object is serialised to a string, not nested. Example: ids "3,5,8" are
     * sent inside that string with the user id.
     */
    protected void batchAddMyBook(final List<Map<String, Object>> aHandMaps, String aBookIds) {
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("userId", MainActivity.userId);
        dataObject.addProperty("bookIds", aBookIds);
        jsonObject.addProperty("J", dataObject.toString());
        jsonObject.addProperty("C", 0);
        final String url = "http://api.readingclub.example:83/Reading.svc/batchAddMyBook";
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                String resultCode = resultMap.get("M") + "";
                                if (resultCode.equals("1001")) {
                                    String data = resultMap.get("J") + "";
                                    // Only J "1" counts as success and goes on to hand the list to
                                    // the publish screen. Anything else warns, and the scanner
                                    // stays open. A null map only closes the dialog.
                                    if ("1".equals(data)) {
                                        refreshAddMyBook(aHandMaps);
                                        return;
                                    }
                                }
                                CustomToast.showWorningToast(activity, "放入我家的书失败！");
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }
    
    /**
     * Hands the merged list to the publish screen. If that screen is not open it is launched with
     * the list as JSON; if it is open, each map is appended. The search-add screen and this
     * scanner then close.
     */
    private void refreshAddMyBook(List<Map<String, Object>> aHandMaps) {
        if (PublishReadBookActivity.publishReadBookActivity == null) {
            PublishReadBookActivity.launch(activity, 0, JsonUtil.objectToJson(aHandMaps));
        } else {
            for (int j = 0; j < aHandMaps.size(); j++) {
                PublishReadBookActivity.publishReadBookActivity.addData(aHandMaps.get(j));
            }
        }
        if (AddSearchReadBookActivity.addSearchReadBookActivity != null) {
            AddSearchReadBookActivity.addSearchReadBookActivity.finish();
        }
        finish();
    }
    
    /**
     * Code 31 counterpart: passes the books to the booklist being created when that screen is
     * open, closes the child-booklist add screen and finishes.
     */
    private void refreshChildrenBooklist(List<Map<String, Object>> aHandMaps) {
        if (CreateActivityBooklistActivity.createActivityBooklistActivity != null) {
            CreateActivityBooklistActivity.createActivityBooklistActivity.addBooks(aHandMaps);
        }
        if (AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity != null) {
            AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity.finish();
        }
        finish();
    }
    
    /**
     * Sends the scraped JSON (a string) and the ISBN to the server. The server replies in the same
     * Base64-of-gzip list form as parseResult, and the first book then takes the normal path
     * through addScanBookMap and dealBookData.
     */
    protected void addBookBydouban(String json, final String isbn) {
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("isbn", isbn);
        dataObject.addProperty("json", json);
        jsonObject.addProperty("J", dataObject.toString());
        jsonObject.addProperty("C", 0);
        final String url = "http://api.readingclub.example:83/Reading.svc/addBookByDoubanJson";
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap == null) {
                                resetScan();
                            } else {
                                String resultCode = resultMap.get("M") + "";
                                if (resultCode.equals("1001")) {
                                    String data = resultMap.get("J") + "";
                                    // J is Base64 text. Decoding gives gzip bytes, which
                                    // uncompress to a UTF-8 JSON array of book maps; only the
                                    // first map is used.
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
                                            .uncompressToString(Base64.decode(data), "UTF-8"));
                                    if (datas != null && datas.size() != 0) {
                                        addScanBookMap(datas.get(0));
                                        dealBookData(datas.get(0), isbn);
                                    } else {
                                        resetScan();
                                    }
                                } else {
                                    CustomToast.showWorningToast(SweepCodeActivity.this, "失败");
                                    resetScan();
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (SweepCodeActivity.this.activity != null) {
                            resetScan();
                            dialog.dismiss();
                        }
                    }
                });
    }
    
    /**
     * Delegates to parseFromYamaxun, whose background task tries the store pages and the book API
     * in turn.
     */
    protected void parseFromDouban(final String isbn) {
        parseFromYamaxun(isbn);
    }
    
    /**
     * Entry point of the server lookup for a scanned ISBN. A found book goes to dealBookData; a
     * missing one goes to isIsbnInUnparsedTable; failures restart the preview.
     */
    private void parseResult(final String result) {
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            resetScan();
        } else {
            String tmpUrl = "http://api.readingclub.example:83/Reading.svc/getBookInfoAsWeRead/" + Uri.encode(result);
            // Codes 18 and 31 use the second endpoint, which also puts the user id in the path.
            if (code == CODE_18 || code == CODE_31) {
                tmpUrl = "http://api.readingclub.example:83/Reading.svc/getBookInfoAsWeRead2/" + MainActivity.userId + "/" + Uri.encode(result);
            }
            final String url = tmpUrl;
            final Dialog dialog = Const.createAnimationDailog(this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                    new RequestCallBack<String>() {
                        
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.dismiss();
                                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                                if (resultMap == null) {
                                    resetScan();
                                } else {
                                    String resultCode = resultMap.get("M") + "";
                                    if (resultCode.equals("1001")) {
                                        String data = resultMap.get("J") + "";
                                        // Same decoding as in addBookBydouban: Base64, then
                                        // gunzip, then a JSON list whose first entry is the book.
                                        List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
                                                .uncompressToString(Base64.decode(data), "UTF-8"));
                                        // An empty or unparsable list means the server has no
                                        // record, and isIsbnInUnparsedTable decides whether to
                                        // scrape.
                                        if (datas != null && datas.size() != 0) {
                                            // addScanBookMap must run before dealBookData. Codes
                                            // 18 and 31 count mListBooks including this book, and
                                            // code 23 hands mListBooks on from inside
                                            // dealBookData.
                                            addScanBookMap(datas.get(0));
                                            dealBookData(datas.get(0), result);
                                        } else {
                                            isIsbnInUnparsedTable(result);
                                        }
                                    } else if (resultCode.equals("9999")){
                                        CustomToast.showWorningToast(activity, "请求失败！");
                                        resetScan();
                                    } else {
                                        CustomToast.showWorningToast(activity, "请求失败！");
                                        resetScan();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.show();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            if (SweepCodeActivity.this.activity != null) {
                                resetScan();
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }
    
    /**
     * Dispatches one looked-up book by code. The numbers passed are limits: 9 books for codes 17,
     * 18, 24 and 29, and 10 for code 31.
     */
    private void dealBookData(Map<String, Object> bookMap, String isbn) {
        if (code == CODE_10) {
            // Codes 10 and 25 record the id even when the book is already in the bookcase. Code 27
            // below uses the same check without recording.
            checkIsMyBook(bookMap, isbn, true);
        } else if (code == CODE_11) {
            addWishingAction(JsonUtil.getItemInt(bookMap, "pk"), JsonUtil.getItemString(bookMap, "name"), isbn);
        } else if (code == CODE_12) {
            checkShareBookToGroup(bookMap, isbn);
        } else if (code == CODE_13) {
            addBorrowInBookAction(bookMap, isbn);
        } else if (code == CODE_14 || code == CODE_15 || code == CODE_30) {
            // Codes 14, 15 and 30 first add the book to the bookcase with type 2. addBookToMyStore
            // then carries on with the step for each code.
            addBookToMyStore(bookMap, 2, isbn);
        } else if (code == CODE_17) {
            addBookToTopicsAction(bookMap, isbn, 9);
        } else if (code == CODE_18) {
            addBookRecordsAction(bookMap, isbn, 9);
        } else if (code == CODE_19) {
            checkExistUserBooklistBook(bookMap, isbn);
        } else if (code == CODE_20) {
            mergeBook(bookMap, isbn);
        } else if (code == CODE_21) {
            // Code 21 (gallery mode) closes the scanner and opens the book's detail page.
            finish();
            BookInfoActivity.launch(activity, JsonUtil.getItemInt(bookMap, "pk"));
        } else if (code == CODE_22) {
            readedBookAction(bookMap);
        } else if (code == CODE_23) {
            // Code 23 passes the whole collected list on, then returns this book as the "bookinfo"
            // JSON extra before closing.
            addRecommendAndCommentsAction();
            Intent intent = new Intent();
            intent.putExtra("bookinfo", JsonUtil.objectToJson(bookMap));
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (code == CODE_24) {
            addBookToExchangeBookAction(bookMap, isbn, 9);
        } else if (code == CODE_25) {
            checkIsMyBook(bookMap, isbn, true);
        } else if (code == CODE_26) {
            checkIsToReadBook(bookMap, isbn);
        } else if (code == CODE_27) {
            checkIsMyBook(bookMap, isbn, false);
        } else if (code == CODE_28) {
            checkIsReading(bookMap, isbn);
        } else if (code == CODE_29) {
            checkExistEditBooklistBook(bookMap, isbn, 9);
        } else if (code == CODE_31) {
            addBookRecordsAction(bookMap, isbn, 10);
        }
    }
    
    /**
     * Scrapes book data off the main thread. A non-empty result is posted to the server through
     * addBookBydouban. An empty one is reported with a toast and recorded through addUnparsedIsbn.
     */
    protected void parseFromYamaxun(final String isbn) {
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            resetScan();
        } else {
            final Dialog dialog = Const.createAnimationDailog(this);
            AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {

                // onPreExecute and onPostExecute run on the main thread and doInBackground on a
                // worker thread, so the dialog and toasts stay outside doInBackground.
                protected void onPreExecute() {
                    if (SweepCodeActivity.this.activity != null) {
                        dialog.show();
                    }
                }

                protected void onPostExecute(String result) {
                    if (SweepCodeActivity.this.activity != null) {
                        dialog.dismiss();
                        // An empty result means every source missed. The ISBN is reported to the
                        // server so later scans can skip the scraping.
                        if (result == null || "".equals(result)) {
                            resetScan();
                            CustomToast.show(SweepCodeActivity.this, R.drawable.toast_error, "未识别");
                            addUnparsedIsbn(isbn);
                        } else {
                            addBookBydouban(result, isbn);
                        }
                    }
                }

                // Scratch fields shared by the three scrapers. doInBackground runs the scrapers
                // one after another on the same thread, and each reassigns these fields before
                // reading them.
                Document doc;
                Element element;
                Elements elements;
                
                // Chinese ISBNs try amazon.cn first, others dangdang, douban and then amazon.com
                @Override
                protected String doInBackground(String... params) {
                    // After the first store, prefixed ISBNs fall back to parseFromDangDang and
                    // then grabFromDouban. Each later source runs only while
                    // StringUtil.isNullOrEmpty reports the result empty, so the first non-empty
                    // string wins.
                    String str;
                    if (isbn.startsWith("9787") || isbn.startsWith("9789")) {
                            str = realParseFromYamaxun();
                            if (StringUtil.isNullOrEmpty(str)) {
                                str = parseFromDangDang();
                            }
                            if (StringUtil.isNullOrEmpty(str)) {
                                str = grabFromDouban();
                            }
                    } else {
                        str = parseFromDangDang();
                        if (StringUtil.isNullOrEmpty(str)) {
                            str = grabFromDouban();
                        }
                        if (StringUtil.isNullOrEmpty(str)) {
                            str = parseFromYamaxunCom();
                        }
                    }
                    return str;
                }
                
                // Synchronous GET through the shared HttpUtils client. Whatever body comes back is
                // returned unchanged as the book JSON; any exception gives null.
                protected String grabFromDouban() {
                    String json;
                    String url = "https://api.douban.com/v2/book/isbn/" + Uri.encode(isbn);
                    HttpUtils http = XutilsHttpClient.getInstance(MyApplication.getApplication());
                    try {
                        ResponseStream responseStream = http.sendSync(HttpRequest.HttpMethod.GET, url, new RequestParams());
                        json = responseStream.readString();
                    } catch (Exception e) {
                        e.printStackTrace();
                        json = null;
                    }
                    return json;
                }
                
                // Scrapes the search page, follows the first result to its product page and builds
                // the same key set that addBookBydouban sends. It returns null when no result, no
                // link or no cover is found.
                protected String realParseFromYamaxun() {
                    String str;
                    try {
                        String url = "http://www.amazon.cn/s/ref=nb_sb_noss?__mk_zh_CN=%E4%BA%9A%E9%A9%AC%E9%80%8A%E7%BD%91%E7%AB%99&url=search-alias%3Daps&field-keywords=" + isbn;
                        // Each page fetch has a 10-second timeout; a timeout throws into the catch
                        // below.
                        doc = Jsoup.connect(url).timeout(10000).get();
                        elements = doc.select("li.s-result-item");
                        if (elements.size() == 0) {
                            str = null;
                        } else {
                            // Takes the first detail link across all result items, so the top
                            // search hit is taken as the book.
                            element = elements.select("a.s-access-detail-page").first();
                            if (element == null) {
                                str = null;
                            } else {
                                String title = element.attr("title");
                                
                                String href = element.attr("href");
                                
                                String series_title = "";
                                String chinese_or_foreign_language_book_name = "";
                                String edition = "";
                                String size_of_the_book = "";
                                String pages = "";
                                String word_count = "";
                                String table_of_contents = "";
                                String language = "";
                                ArrayList<IdName> authorArray = new ArrayList<IdName>();
                                String category = "";
                                String binding = "";
                                
                                doc = Jsoup.connect(href).timeout(10000).get();
                                String bookSrc = doc.select("img#imgBlkFront").attr("src");
                                MyLog.d("CaptureActivity", "bookSrc = " + bookSrc);
                                // An empty cover src counts as a miss, and the store yields null.
                                if (bookSrc != null && bookSrc != "") {
                                    String bookprice = doc.select("div#buyNewSection").select("span.price3P").text().trim();
                                    // Drops the first character, the currency sign. Example:
                                    // "￥35.00" becomes "35.00".
                                    if (bookprice.length() > 0) {
                                        bookprice = bookprice.substring(1);
                                    }
                                    MyLog.d("CaptureActivity", "bookprice = " + bookprice);
                                    
                                    String translator = "";
                                    
                                    String author = "";
                                    // Concatenates the author link texts and the inner span texts
                                    // with no separator between them.
                                    elements = doc.select("div#byline").select("span.author");
                                    for (Element item : elements) {
                                        for (Element item2 : item.children()) {
                                            if (item2.nodeName().equalsIgnoreCase("a")) {
                                                author += item2.text().trim();
                                            } else if (item2.nodeName().equalsIgnoreCase("span")) {
                                                for (Element item3 : item2.children()) {
                                                    if (item3.nodeName().equalsIgnoreCase("span")) {
                                                        author += item3.text().trim();
                                                    }
                                                }
                                            }
                                        }
                                        
                                    }
                                    MyLog.d("CaptureActivity", "author = " + author);
                                    // Every normal link in the byline becomes an IdName with only
                                    // its name set. The list is sent as "authorJson".
                                    for (Element item : doc.select("div#byline").select("a.a-link-normal")) {
                                        IdName idName = new IdName();
                                        idName.name = item.text().trim();
                                        authorArray.add(idName);
                                    }
                                    
                                    // The category is the third breadcrumb link. Example: links A,
                                    // B, C and D give "C"; fewer than three leave it empty.
                                    elements = doc.select("div#wayfinding-breadcrumbs_feature_div").select("a");
                                    if (elements.size() >= 3) {
                                        category = elements.get(2).text().trim();
                                    }
                                    
                                    String press = "";
                                    String pressTime = "";
                                    // Each detail bullet is matched by its leading label. The
                                    // substring offsets equal the label lengths: 4 for "出版社:", 5
                                    // for "外文书名:", 3 for "开本:".
                                    elements = doc.select("div#detail_bullets_id").select("div.content").select("li");
                                    for (int i = 0; i < elements.size(); i++) {
                                        element = elements.get(i);
                                        String text = element.text().trim();
                                        // Example: "出版社: P; 第2版 (T)" gives edition "2" and publish
                                        // time "T". The press is cut to "P; 第2版" at the
                                        // parenthesis and then to "P" at the first semicolon.
                                        if (text.startsWith("出版社:")) {
                                            press = text.substring(4).trim();
                                            edition = parseEditionFromAmazonPress(press);
                                            int index = press.indexOf('(');
                                            if (index >= 0) {
                                                pressTime = press.substring(index + 1);
                                                if (pressTime.endsWith(")")) {
                                                    pressTime = pressTime.substring(0, pressTime.length() - 1);
                                                }
                                                press = press.substring(0, index).trim();
                                            }
                                            String[] array = press.split(";");
                                            if (array.length >= 2) {
                                                press = array[0];
                                            }
                                        } else if (text.startsWith("外文书名:")) {
                                            chinese_or_foreign_language_book_name = text.substring(5).trim();
                                        } else if (text.startsWith("丛书名:")) {
                                            series_title = text.substring(4).trim();
                                        } else if (text.startsWith("开本:")) {
                                            size_of_the_book = text.substring(3).trim();
                                        } else if (text.startsWith("语种：")) {
                                            language = text.substring(3).trim();
                                        } else if (text.charAt(text.length() - 1) == '页') {
                                            String[] array = text.split(":");
                                            binding = array[0].trim();
                                            pages = array[1].replaceAll("页", "").trim();
                                        }
                                    }
                                    MyLog.d("CaptureActivity", "press = " + press);
                                    MyLog.d("CaptureActivity", "pressTime = " + pressTime);
                                    
                                    String bookDis = "";
                                    elements = doc.select("script");
                                    for (int i = 0; i < elements.size(); i++) {
                                        element = elements.get(i);
                                        String html = element.html();
                                        if (html.contains("bookDesc_iframe")) {
                                            // The description is the quoted value after
                                            // "bookDescEncodedData", URL-decoded as UTF-8.
                                            // Example: "a%20b" becomes "a b".
                                            bookDis = html.substring(html.indexOf("bookDescEncodedData"));
                                            bookDis = bookDis.substring(bookDis.indexOf('"') + 1);
                                            bookDis = bookDis.substring(0, bookDis.indexOf('"'));
                                            bookDis = URLDecoder.decode(bookDis, "UTF-8");
                                            break;
                                        }
                                    }
                                    MyLog.d("CaptureActivity", "bookDis = " + bookDis);
                                    
                                    String strIsbn10 = "";
                                    String strIsbn13 = "";
                                    // A 10-digit ISBN fills isbn10 and a 13-digit one fills
                                    // isbn13. Any other length leaves both empty.
                                    switch(isbn.length()) {
                                    case 10:
                                        strIsbn10 = isbn;
                                        break;
                                    case 13:
                                        strIsbn13 = isbn;
                                        break;
                                    }
                                    MyLog.d("CaptureActivity", "strIsbn10 = " + strIsbn10);
                                    MyLog.d("CaptureActivity", "strIsbn13 = " + strIsbn13);
                                    
                                    // The keys match the other scrapers, so the server can read
                                    // any source. The other-store scraper uses its own link and
                                    // price keys, and the US-store scraper adds grade_level and
                                    // lexile_measure.
                                    JsonObject dataObject = new JsonObject();
                                    dataObject.addProperty("isbn10", strIsbn10);
                                    dataObject.addProperty("isbn13", strIsbn13);
                                    dataObject.addProperty("title", title);
                                    dataObject.addProperty("amazon_link", href);
                                    dataObject.addProperty("image", bookSrc);
                                    dataObject.addProperty("amazon_price", bookprice);
                                    dataObject.addProperty("author", author);
                                    dataObject.addProperty("pubdate", pressTime);
                                    dataObject.addProperty("summary", bookDis);
                                    dataObject.addProperty("publisher", press);
                                    dataObject.addProperty("translator", translator);
                                    dataObject.addProperty("series_title", series_title);
                                    dataObject.addProperty("chinese_or_foreign_language_book_name", chinese_or_foreign_language_book_name);
                                    dataObject.addProperty("edition", edition);
                                    dataObject.addProperty("size_of_the_book", size_of_the_book);
                                    dataObject.addProperty("pages", pages);
                                    dataObject.addProperty("word_count", word_count);
                                    dataObject.addProperty("table_of_contents", table_of_contents);
                                    dataObject.addProperty("language", language);
                                    dataObject.addProperty("authorJson", JsonUtil.objectToJson(authorArray));
                                    dataObject.addProperty("category", category);
                                    dataObject.addProperty("binding", binding);
                                    
                                    return dataObject.toString();
                                } else {
                                    str = null;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyLog.e("CaptureActivity", "IOException");
                        str = null;
                    }
                    return str;
                }
                
                // Reads the edition number from the second semicolon part of the press text.
                // Example: "P; 第2版 (T)" splits to " 第2版 (T)", then at 版 to " 第2", which gives "2".
                // Text with fewer parts gives "".
                private String parseEditionFromAmazonPress(String press) {
                    if (StringUtil.isNullOrEmpty(press)) {
                        return "";
                    }
                    String[] array = press.split(";");
                    if (array.length < 2) {
                        return "";
                    }
                    array = array[1].split("版");
                    if (array.length < 2) {
                        return "";
                    }
                    return array[0].replaceAll("第", "").trim();
                }
                
                // US-store variant. It sends a desktop user agent and follows redirects, so a
                // search for an ISBN may land straight on the product page.
                protected String parseFromYamaxunCom() {
                    String str;
                    try {
                        String title = "";
                        String series_title = "";
                        String chinese_or_foreign_language_book_name = "";
                        String edition = "";
                        String size_of_the_book = "";
                        String pages = "";
                        String word_count = "";
                        String table_of_contents = "";
                        String language = "";
                        String binding = "";
                        String grade_level = "";
                        String lexile_measure = "";
                        ArrayList<IdName> authorArray = new ArrayList<IdName>();
                        String category = "";
                        String url = "https://www.amazon.com/s/ref=nb_sb_noss?url=search-alias%3Daps&field-keywords=" + isbn;
                        Connection.Response response = Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0")
                                .followRedirects(true).timeout(10000).execute();
                        String href = response.url().toExternalForm();
                        // An unchanged URL means the search results page was served, so the first
                        // hit is followed. A changed URL means the redirect already reached the
                        // product page, whose document is used directly and whose title is filled
                        // in further down.
                        if (href.equals(url)) {
                            doc = response.parse();
                            
                            elements = doc.select("li.s-result-item");
                            if (elements.size() == 0) {
                                return null;
                            } else {
                                element = elements.select("a.s-access-detail-page").first();
                                if (element == null) {
                                    return null;
                                } else {
                                    title = element.attr("title");
                                    href = element.attr("href");
                                    doc = Jsoup.connect(href).userAgent("Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0")
                                    .timeout(10000).get();
                                }
                            }
                        } else {
                            doc = response.parse();
                        }
                        
                        String bookSrc = doc.select("img#imgBlkFront").attr("src");
                        MyLog.d("CaptureActivity", "bookSrc = " + bookSrc);
                        if (bookSrc != null && bookSrc != "") {
                            // placeholder gif: the real cover URL sits in a script variable
                            if ("data:image/gif;base64,R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7".equals(bookSrc)) {
                                elements = doc.select("script");
                                for (int i = 0; i < elements.size(); i++) {
                                    element = elements.get(i);
                                    String html = element.html();
                                    if (html.contains("var encodedImgSrc = \"") ) {
                                        // Takes the text between the first pair of double quotes
                                        // after the variable name as the cover URL.
                                        bookSrc = html.substring(html.indexOf("var encodedImgSrc = "));
                                        bookSrc = bookSrc.substring(bookSrc.indexOf('"') + 1);
                                        bookSrc = bookSrc.substring(0, bookSrc.indexOf('"'));
                                        break;
                                    }
                                }
                            }
                            
                            // The title is empty only when the redirect skipped the results page.
                            // It is then read from the product title span.
                            if (StringUtil.isNullOrEmpty(title)) {
                                title = doc.select("span#productTitle").text().trim();
                            }
                            
                            // Price from the format swatches, with its first character, the
                            // currency sign, dropped.
                            String bookprice = doc.select("div#tmmSwatches").select("span.a-color-price").text().trim();
                            if (bookprice.length() > 0) {
                                bookprice = bookprice.substring(1);
                            }
                            MyLog.d("CaptureActivity", "bookprice = " + bookprice);
                            
                            String translator = "";
                            
                            String author = "";
                            // Each author block adds its name link, preferring the contributor
                            // link, then its role text, then a comma. Example: two blocks give
                            // "A(Author),B(Illustrator)," and the trailing comma is cut after the
                            // loop.
                            elements = doc.select("div#byline").select("span.author");
                            for (Element item : elements) {
                                Element aElement = item.select("a.a-link-normal.contributorNameID").first();
                                if (aElement == null) {
                                    aElement = item.select("a.a-link-normal").first();
                                }
                                if (aElement != null) {
                                    author += aElement.text();
                                    IdName idName = new IdName();
                                    idName.name = aElement.text();
                                    authorArray.add(idName);
                                }
                                aElement = item.select("span.a-color-secondary").first();
                                if (aElement != null) {
                                    author += aElement.text().trim();
                                }
                                if (author.charAt(author.length() - 1) != ',') {
                                    author += ',';
                                }
                            }
                            if (author.length() > 0) {
                                author = author.substring(0, author.length() - 1);
                            }
                            MyLog.d("CaptureActivity", "author = " + author);
                            
                            elements = doc.select("div#wayfinding-breadcrumbs_feature_div").select("a");
                            if (elements.size() >= 3) {
                                category = elements.get(2).text().trim();
                            }
                            
                            String press = "";
                            String pressTime = "";
                            // This page uses the hyphenated "detail-bullets" id and English
                            // labels, whose lengths set the offsets (10 for "Publisher:", 7 for
                            // "Series:", 9 for "Language:").
                            elements = doc.select("div#detail-bullets").select("div.content").select("li");
                            for (int i = 0; i < elements.size(); i++) {
                                element = elements.get(i);
                                String text = element.text().trim();
                                // Example: "Publisher: P; 1 edition (T)" gives publish time "T"
                                // and press "P; 1 edition". This variant neither splits at the
                                // semicolon nor sets edition.
                                if (text.startsWith("Publisher:")) {
                                    press = text.substring(10);
                                    int index = press.indexOf('(');
                                    if (index >= 0) {
                                        pressTime = press.substring(index + 1);
                                        if (pressTime.endsWith(")")) {
                                            pressTime = pressTime.substring(0, pressTime.length() - 1);
                                        }
                                        press = press.substring(0, index).trim();
                                    }
                                } else if (text.startsWith("Series:")) {
                                    series_title = text.substring(7).trim();
                                } else if (text.startsWith("Language:")) {
                                    language = text.substring(9).trim();
                                } else if (text.indexOf("pages") != -1) {
                                    String[] array = text.split(":");
                                    binding = array[0].trim();
                                    pages = array[1].replace("pages", "").trim();
                                } else if (text.startsWith("Grade Level:")) {
                                    grade_level = text.substring(12).trim();
                                } else if (text.startsWith("Lexile Measure:")) {
                                    lexile_measure = text.substring(15).trim();
                                    // Cuts the help-link text, so "Lexile Measure: 500L (What's
                                    // this?)" gives "500L".
                                    int index = lexile_measure.indexOf("(What's this?)");
                                    if (index != -1) {
                                        lexile_measure = lexile_measure.substring(0, index).trim();
                                    }
                                }
                            }
                            MyLog.d("CaptureActivity", "press = " + press);
                            MyLog.d("CaptureActivity", "pressTime = " + pressTime);
                            
                            String bookDis = "";
                            elements = doc.select("script");
                            for (int i = 0; i < elements.size(); i++) {
                                element = elements.get(i);
                                String html = element.html();
                                if (html.contains("bookDesc_iframe")) {
                                    bookDis = html.substring(html.indexOf("bookDescEncodedData"));
                                    bookDis = bookDis.substring(bookDis.indexOf('"') + 1);
                                    bookDis = bookDis.substring(0, bookDis.indexOf('"'));
                                    bookDis = URLDecoder.decode(bookDis, "UTF-8");
                                    break;
                                }
                            }
                            MyLog.d("CaptureActivity", "bookDis = " + bookDis);
                            
                            String strIsbn10 = "";
                            String strIsbn13 = "";
                            switch(isbn.length()) {
                            case 10:
                                strIsbn10 = isbn;
                                break;
                            case 13:
                                strIsbn13 = isbn;
                                break;
                            }
                            MyLog.d("CaptureActivity", "strIsbn10 = " + strIsbn10);
                            MyLog.d("CaptureActivity", "strIsbn13 = " + strIsbn13);
                            
                            JsonObject dataObject = new JsonObject();
                            dataObject.addProperty("isbn10", strIsbn10);
                            dataObject.addProperty("isbn13", strIsbn13);
                            dataObject.addProperty("title", title);
                            dataObject.addProperty("amazon_link", href);
                            dataObject.addProperty("image", bookSrc);
                            dataObject.addProperty("amazon_price", bookprice);
                            dataObject.addProperty("author", author);
                            dataObject.addProperty("pubdate", pressTime);
                            dataObject.addProperty("summary", bookDis);
                            dataObject.addProperty("publisher", press);
                            dataObject.addProperty("translator", translator);
                            dataObject.addProperty("series_title", series_title);
                            dataObject.addProperty("chinese_or_foreign_language_book_name", chinese_or_foreign_language_book_name);
                            dataObject.addProperty("edition", edition);
                            dataObject.addProperty("size_of_the_book", size_of_the_book);
                            dataObject.addProperty("pages", pages);
                            dataObject.addProperty("word_count", word_count);
                            dataObject.addProperty("table_of_contents", table_of_contents);
                            dataObject.addProperty("language", language);
                            dataObject.addProperty("binding", binding);
                            dataObject.addProperty("grade_level", grade_level);
                            dataObject.addProperty("lexile_measure", lexile_measure);
                            dataObject.addProperty("authorJson", JsonUtil.objectToJson(authorArray));
                            dataObject.addProperty("category", category);
                            
                            return dataObject.toString();
                        } else {
                            str = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyLog.e("CaptureActivity", "IOException");
                        str = null;
                    }
                    return str;
                }

                // Scrapes the other store's search results and first product page into the shared
                // key set, using dangdang_link and dangdang_price for its link and price.
                protected String parseFromDangDang() {
                    String str;
                    try {
                        String url = "http://search.dangdang.com/?filter=0%7C0%7C0%7C0%7C0%7C1%7C0%7C0%7C0%7C0%7C0%7C0%7C0%7C&key=" + isbn;
                        MyLog.d("CaptureActivity", "url = " + url);
                        doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0").timeout(10000).get();
                        elements = doc.select("ul.bigimg").select("li");
                        if (elements.size() == 0) {
                            str = null;
                        } else {
                            // The first picture link across the results gives both the title (its
                            // title attribute) and the product page to fetch.
                            element = elements.select("a.pic").first();
                            if (element == null) {
                                str = null;
                            } else {
                                String title = element.attr("title").trim();
                                String href = element.attr("href");

                                MyLog.d("CaptureActivity", "title = " + title);
                                MyLog.d("CaptureActivity", "href = " + href);
                                
                                String series_title = "";
                                String chinese_or_foreign_language_book_name = "";
                                String edition = "";
                                String size_of_the_book = "";
                                String pages = "";
                                String word_count = "";
                                String table_of_contents = "";
                                String binding = "";
                                String category = "";
                                ArrayList<IdName> authorArray = new ArrayList<IdName>();
                                
                                doc = Jsoup.connect(href).userAgent("Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0").timeout(10000).get();
                                String bookSrc = doc.select("div#largePicDiv").select("img#largePic").attr("src");
                                MyLog.d("CaptureActivity", "bookSrc = " + bookSrc);
                                
                                String bookprice = doc.select("div.price_info").select("span.price_d").text().trim();
                                if (bookprice.length() > 0) {
                                    bookprice = bookprice.substring(1);
                                }
                                MyLog.d("CaptureActivity", "bookprice = " + bookprice);
                                
                                String translator = "";
                                String author = "";
                                
                                String press = "";
                                String pressTime = "";
                                // The info spans carry the author, publisher and publish time
                                // labels. Every author link becomes an IdName, while author keeps
                                // the full label text.
                                elements = doc.select("div.messbox_info").select("span");
                                for (int i = 0; i < elements.size(); i++) {
                                    element = elements.get(i);
                                    String text = element.text().trim();
                                    if (text.startsWith("作者:")) {
                                        author = text.substring(3).trim();
                                        for (Element node : element.select("a")) {
                                            IdName idName = new IdName();
                                            idName.name = node.text().trim();
                                            authorArray.add(idName);
                                        }
                                    } else if (text.startsWith("出版社:")) {
                                        press = text.substring(4).trim();
                                    } else if (text.startsWith("出版时间:")) {
                                        pressTime = text.substring(5).trim();
                                    }
                                }
                                MyLog.d("CaptureActivity", "author = " + author);
                                MyLog.d("CaptureActivity", "press = " + press);
                                MyLog.d("CaptureActivity", "pressTime = " + pressTime);
                                
                                // The category is the second-to-last breadcrumb link. Example:
                                // four links give the one at index 2; fewer than two leave it
                                // empty.
                                elements = doc.select("div#breadcrumb").select("a[name=__Breadcrumb_pub]");
                                if (elements.size() >= 2) {
                                    category = elements.get(elements.size() - 2).text().trim();
                                }
                                
                                elements = doc.select("div#detail_describe").select("li");
                                for (int i = 0; i < elements.size(); i++) {
                                    element = elements.get(i);
                                    String text = element.text().trim();
                                    // Each label is four characters including its inner space and
                                    // full-width colon, hence substring(4).
                                    if (text.startsWith("版 次：")) {
                                        edition = text.substring(4).trim();
                                    } else if (text.startsWith("页 数：")) {
                                        pages = text.substring(4).trim();
                                        // A page count or word count of "0" is stored as empty.
                                        if (pages.equals("0")) {
                                            pages = "";
                                        }
                                    } else if (text.startsWith("字 数：")) {
                                        word_count = text.substring(4).trim();
                                        if (word_count.equals("0")) {
                                            word_count = "";
                                        }
                                    } else if (text.startsWith("开 本：")) {
                                        // Strips the 开 unit, so "32开" becomes "32".
                                        size_of_the_book = text.substring(4).replace("开", "").trim();
                                    } else if (text.startsWith("丛书名：")) {
                                        series_title = text.substring(4).trim();
                                    } else if (text.startsWith("包 装：")) {
                                        binding = text.substring(4).trim();
                                    }
                                }
                                
                                // The table of contents is the raw HTML of the first catalog
                                // textarea.
                                elements = doc.select("div#catalog").select("textarea");
                                if (elements.size() > 0) {
                                    element = elements.first();
                                    table_of_contents = element.html();
                                }

                                String bookDis = doc.select("div#detail_all").select("div#content").select("div.descrip").text().trim();
                                MyLog.d("CaptureActivity", "bookDis = " + bookDis);
                                
                                String strIsbn10 = "";
                                String strIsbn13 = "";
                                switch(isbn.length()) {
                                case 10:
                                    strIsbn10 = isbn;
                                    break;
                                case 13:
                                    strIsbn13 = isbn;
                                    break;
                                }
                                MyLog.d("CaptureActivity", "strIsbn10 = " + strIsbn10);
                                MyLog.d("CaptureActivity", "strIsbn13 = " + strIsbn13);
                                
                                JsonObject dataObject = new JsonObject();
                                dataObject.addProperty("isbn10", strIsbn10);
                                dataObject.addProperty("isbn13", strIsbn13);
                                dataObject.addProperty("title", title);
                                dataObject.addProperty("dangdang_link", href);
                                dataObject.addProperty("image", bookSrc);
                                dataObject.addProperty("dangdang_price", bookprice);
                                dataObject.addProperty("author", author);
                                dataObject.addProperty("pubdate", pressTime);
                                dataObject.addProperty("summary", bookDis);
                                dataObject.addProperty("publisher", press);
                                dataObject.addProperty("translator", translator);
                                dataObject.addProperty("series_title", series_title);
                                dataObject.addProperty("chinese_or_foreign_language_book_name", chinese_or_foreign_language_book_name);
                                dataObject.addProperty("edition", edition);
                                dataObject.addProperty("size_of_the_book", size_of_the_book);
                                dataObject.addProperty("pages", pages);
                                dataObject.addProperty("word_count", word_count);
                                dataObject.addProperty("table_of_contents", table_of_contents);
                                dataObject.addProperty("binding", binding);
                                dataObject.addProperty("authorJson", JsonUtil.objectToJson(authorArray));
                                dataObject.addProperty("category", category);
                                
                                return dataObject.toString();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyLog.e("CaptureActivity", "IOException");
                        str = null;
                    }
                    return str;
                }
            };
            // The task takes no parameters; it reads isbn from the enclosing method.
            task.execute(new String[0]);
        }
    }
    
    /**
     * Asks whether the scanned book is in the user's bookcase. J "1" or "2" goes on to add it with
     * type 2. J "3" means it is already there: it is shown as such and, when recordBookId is true,
     * counted in the batch.
     */
    private void checkIsMyBook(final Map<String, Object> book, final String isbn, final boolean recordBookId) {
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            resetScan();
        }else{
            String url = "http://api.readingclub.example:83/Reading.svc/isMyBook/" + MainActivity.userId + "/" + JsonUtil.getItemInt(book, "pk");
            final Dialog dialog = Const.createAnimationDailog(this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                    new RequestCallBack<String>() {
                        
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.dismiss();
                                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                                if (resultMap == null) {
                                    resetScan();
                                } else {
                                    String resultCode = resultMap.get("M") + "";
                                    if (resultCode.equals("1001")) {
                                        String data = resultMap.get("J") + "";
                                        if (data.equals("1") || data.equals("2")) {
                                            addBookToMyStore(book, 2, isbn);
                                        } else if (data.equals("3")) {
                                            int bookId = JsonUtil.getItemInt(book, "pk");
                                            String strBookId = bookId + "";
                                            // mInBookCaseBookIds is updated before recordBookIds,
                                            // so the code-10 label already excludes this book.
                                            // Example: two books recorded, one of them this one,
                                            // gives 1.
                                            if (!mInBookCaseBookIds.contains(strBookId)) {
                                                mInBookCaseBookIds.add(strBookId);
                                            }
                                            addScanBook(isbn, bookId, JsonUtil.getItemString(book, "name"), "书房已有", false, "", 0);
                                            if (recordBookId) {
                                                recordBookIds(bookId);
                                            }
                                        }
                                    } else {
                                        resetScan();
                                        CustomToast.showWorningToast(activity, "请求失败！");
                                    }
                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.show();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            if (SweepCodeActivity.this.activity != null) {
                                resetScan();
                                dialog.dismiss();
                            }
                        }
                    });
        }
    }
    
    /**
     * POSTs the book to the user's bookcase with the given type, then continues by code: rows for
     * 10, 25 and 27, sharing for 12, collection for 14, lending for 15 and idle for 30.
     */
    public void addBookToMyStore(final Map<String, Object> book, int type, final String isbn) {
        JsonObject jsonObject = new JsonObject();
        JsonObject dataObject = new JsonObject();
        dataObject.addProperty("userId", MainActivity.userId);
        dataObject.addProperty("bookId", JsonUtil.getItemInt(book, "pk"));
        dataObject.addProperty("type", type);
        jsonObject.addProperty("J", dataObject.toString());
        jsonObject.addProperty("C", 0);
        final String url = "http://api.readingclub.example:83/Reading.svc/addMyBook";
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
                new RequestCallBack<String>() {
                    
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap == null) {
                                resetScan();
                            } else {
                                String resultCode = resultMap.get("M") + "";
                                String j = resultMap.get("J") + "";
                                if (resultCode.equals("1001")) {
                                    if ("1".equals(j)) {
                                        int bookId = JsonUtil.getItemInt(book, "pk");
                                        // Code 10 also refreshes the open bookcase, so it reflects
                                        // each add at once.
                                        if (code == CODE_10) {
                                            addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"), "添加成功", false, "", 0);
                                            recordBookIds(bookId);
                                            if (BookStoreActivity.bookStoreActivity != null) {
                                                BookStoreActivity.bookStoreActivity.refreshAll();
                                            }
                                        } else if (code == CODE_12) {
                                            shareMyBookAction(book, isbn);
                                        } else if (code == CODE_14) {
                                            addCollectionAction(book, isbn);
                                        } else if (code == CODE_15) {
                                            addBorrowOutBookAction(book, isbn);
                                        } else if (code == CODE_25) {
                                            addScanBook(isbn, bookId, JsonUtil.getItemString(book, "name"), "添加成功", false, "", 0);
                                            recordBookIds(bookId);
                                        } else if (code == CODE_27) {
                                            addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"), "添加成功", false, "", 0);
                                            // The flag makes back reopen the bookcase rather than
                                            // simply close.
                                            isMyBookCaseUpdate = true;
                                        } else if (code == CODE_30) {
                                            addIdleAction(book, isbn);
                                        } else {
                                            resetScan();
                                        }
                                    }
                                } else {
                                    resetScan();
                                    CustomToast.showWorningToast(activity, "请求失败");
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (SweepCodeActivity.this.activity != null) {
                            resetScan();
                            dialog.dismiss();
                        }
                    }
                });
    }
    
    /**
     * Marks the book as not for lending through a GET with the user and book ids in the path. On
     * success it shows the row and switches the count bar to a plain "共扫入n本书" label.
     */
    private void addCollectionAction(final Map<String, Object> book, final String isbn) {
        String bookIds = JsonUtil.getItemInt(book, "pk") + "";
        final String url = "http://api.readingclub.example:83/Reading.svc/addNotBorrowBooks/" + MainActivity.userId + "/" + bookIds;
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap == null) {
                                resetScan();
                            } else {
                                String resultCode = resultMap.get("M") + "";
                                if (resultCode.equals("1001")) {
                                    isAddCollectionUpdate = true;
                                    addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"), "添加成功", false, "", 0);
                                    // The counted id is read from the map's "bookId" key, while
                                    // the row above uses "pk".
                                    addCollectionBookId(JsonUtil.getItemInt(book, "bookId"));
                                    findViewById(R.id.llScanBookCount).setVisibility(View.VISIBLE);
                                    findViewById(R.id.llSearchAndAdd).setVisibility(View.GONE);
                                    TextView tvBookCount = (TextView) findViewById(R.id.tvScanBookCount);
                                    tvBookCount.setText(String.format("共扫入%d本书", mCollectionBookId.size()));
                                    // Removing the listener turns the count bar into a display
                                    // only, so tapping it no longer opens the tag screen.
                                    findViewById(R.id.llScanBookCount).setOnClickListener(null);
                                } else {
                                    CustomToast.showWorningToast(activity, "私藏失败！");
                                    resetScan();
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.dismiss();
                            resetScan();
                        }
                    }
                });
    }
    
    /**
     * Idle counterpart of addCollectionAction: same flow, with its own endpoint, flag, id list and
     * failure text.
     */
    private void addIdleAction(final Map<String, Object> book, final String isbn) {
        String bookIds = JsonUtil.getItemInt(book, "pk") + "";
        final String url = "http://api.readingclub.example:83/Reading.svc/addIdleBooks/" + MainActivity.userId + "/" + bookIds;
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap == null) {
                                resetScan();
                            } else {
                                String resultCode = resultMap.get("M") + "";
                                if (resultCode.equals("1001")) {
                                    isAddIdleUpdate = true;
                                    addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"), "添加成功", false, "", 0);
                                    addIdleBookId(JsonUtil.getItemInt(book, "bookId"));
                                    findViewById(R.id.llScanBookCount).setVisibility(View.VISIBLE);
                                    findViewById(R.id.llSearchAndAdd).setVisibility(View.GONE);
                                    TextView tvBookCount = (TextView) findViewById(R.id.tvScanBookCount);
                                    tvBookCount.setText(String.format("共扫入%d本书", mIdleBookId.size()));
                                    findViewById(R.id.llScanBookCount).setOnClickListener(null);
                                } else {
                                    CustomToast.showWorningToast(activity, "添加失败！");
                                    resetScan();
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.dismiss();
                            resetScan();
                        }
                    }
                });
    }
    
    /**
     * Adds the id only once, so the "共扫入" count counts distinct ids.
     */
    private void addIdleBookId(int bookId) {
        String strBookId = bookId + "";
        if (!mIdleBookId.contains(strBookId)) {
            mIdleBookId.add(strBookId);
        }
    }
    
    private void addCollectionBookId(int bookId) {
        String strBookId = bookId + "";
        if (!mCollectionBookId.contains(strBookId)) {
            mCollectionBookId.add(strBookId);
        }
    }
    
    /**
     * Adds the book to the user's want-read list with no progress dialog. Only J "1" shows the row
     * and refreshes the want-read screen.
     */
    private void addWishingAction(final int bookId, final String name, final String isbn) {
        String url = "http://api.readingclub.example:83/Reading.svc/wishlistToBook/" + MainActivity.userId + "/" + bookId + "/1";
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
                jsonObject.toString(), new RequestCallBack<String>() {
                    
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (SweepCodeActivity.this.activity != null) {
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap == null) {
                                resetScan();
                            } else {
                                String resultCode = resultMap.get("M") + "";
                                if (resultCode.equals("1001")) {
                                    String data = resultMap.get("J") + "";
                                    if (data.equals("1")) {
                                        addScanBook(isbn, bookId, name, "已加入", false, "", 0);
                                        if (WantReadActivity.wantReadActivity != null) {
                                            WantReadActivity.wantReadActivity.changeDataRefresh();
                                        }
                                    } else {
                                        resetScan();
                                        CustomToast.showWorningToast(activity, "请求失败");
                                    }
                                } else {
                                    resetScan();
                                }
                            }
                        }
                    }
                    
                    @Override
                    public void onStart() {
                        if (SweepCodeActivity.this.activity == null) {
                        }
                    }
                    
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (SweepCodeActivity.this.activity == null) {
                        }
                    }
                });
    }
    
    /**
     * Reports an ISBN that no source could parse. The reply is ignored, and a later server lookup
     * of this ISBN answers J "1" in isIsbnInUnparsedTable.
     */
    private void addUnparsedIsbn(String isbn) {
        String url = "http://api.readingclub.example:83/Reading.svc/addUnparsedIsbn/" + Uri.encode(isbn);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                    }

                    @Override
                    public void onStart() {
                        if (SweepCodeActivity.this.activity == null) {
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (SweepCodeActivity.this.activity == null) {
                        }
                    }
                });
    }
    
    /**
     * Asks whether the book is already marked read. J "1" shows it as such and J "-1" warns. Any
     * other value closes the scanner and opens the comment screen for the book.
     */
    private void checkIsReading(final Map<String, Object> book, final String isbn) {
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            resetScan();
        }else{
            String url = "http://api.readingclub.example:83/Reading.svc/whetherMarkRead/" + MainActivity.userId + "/" + JsonUtil.getItemInt(book, "pk");
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                    new RequestCallBack<String>() {
                        
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (SweepCodeActivity.this.activity != null) {
                                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                                if (resultMap == null) {
                                    resetScan();
                                } else {
                                    String resultCode = resultMap.get("M") + "";
                                    if (resultCode.equals("1001")) {
                                        String data = resultMap.get("J") + "";
                                        if (data.equals("1")) {
                                            addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"), "已列入读过", false, "", 0);
                                        } else if (data.equals("-1")) {
                                            resetScan();
                                            CustomToast.showWorningToast(activity, "请求失败");
                                        } else {
                                            finish();
                                            MyBookCommentActivity.launch(activity, JsonUtil.getItemInt(book, "pk"),  JsonUtil.getItemString(book, "name"), null);
                                        }
                                    } else {
                                        resetScan();
                                        CustomToast.showWorningToast(activity, "请求失败");
                                    }
                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            if (SweepCodeActivity.this.activity == null) {
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            if (SweepCodeActivity.this.activity != null) {
                                resetScan();
                            }
                        }
                    });
        }
    }
    
    /**
     * Asks whether the book is on the child's to-read list. J "1" shows it as such and J "-1"
     * warns. Any other value adds it through addBookToToRead.
     */
    private void checkIsToReadBook(final Map<String, Object> book, final String isbn) {
        if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
            CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
            resetScan();
        }else{
            String url = "http://api.readingclub.example:83/Reading.svc/isToReadBook/" + MainActivity.userId + "/" + mChildId + "/" + JsonUtil.getItemInt(book, "pk");
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                    new RequestCallBack<String>() {
                        
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (SweepCodeActivity.this.activity != null) {
                                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                                if (resultMap == null) {
                                    resetScan();
                                } else {
                                    String resultCode = resultMap.get("M") + "";
                                    if (resultCode.equals("1001")) {
                                        String data = resultMap.get("J") + "";
                                        if (data.equals("1")) {
                                            addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"), "已入要读", false, "", 0);
                                        } else if (data.equals("-1")) {
                                            resetScan();
                                            CustomToast.showWorningToast(activity, "请求失败");
                                        } else {
                                            // The preview restarts straight away, while the add
                                            // request is still running; its reply adds the row
                                            // later.
                                            addBookToToRead(book, isbn);
                                            resetScan();
                                        }
                                    } else {
                                        resetScan();
                                        CustomToast.showWorningToast(activity, "请求失败");
                                    }
                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            if (SweepCodeActivity.this.activity == null) {
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            if (SweepCodeActivity.this.activity != null) {
                                resetScan();
                            }
                        }
                    });
        }
    }
    
    /**
     * Code 22 closes the scanner and opens the book's detail page.
     */
    protected void readedBookAction(Map<String, Object> book) {
        finish();
        BookInfoActivity.launch(this, JsonUtil.getItemInt(book, "pk"));
    }
    
    /**
     * Counts every call. Example: with limit 9 the tenth call raises count to 10 and is refused,
     * and count stays at 10, so later scans are refused too.
     */
    protected void addBookToExchangeBookAction(Map<String, Object> book, String isbn, int limit) {
        count++;
        if (count > limit) {
            CustomToast.show(this, R.drawable.toast_worning, String.format("亲，最多添加%d本书！", limit));
            resetScan();
        } else {
            addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"), "添加成功", false, "", 0);
        }
    }
    
    /**
     * The local count includes the book addScanBookMap just added. Example: with limit 9 and
     * nothing added by hand, the tenth distinct book makes 10; it is removed again from mListBooks
     * and refused.
     */
    protected void addBookRecordsAction(Map<String, Object> book, String isbn, int limit) {
        int count = mListBooks.size() + listHandMap.size();
        if (count > limit) {
            CustomToast.show(this, R.drawable.toast_worning, String.format("最多只能选择%d本书", limit));
            mListBooks.remove(book);
            resetScan();
        } else {
            // showConfirm is true, so the id also joins mListBookId. The cover and star values go
            // into the row.
            addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"), "添加成功", true,
                    JsonUtil.getItemString(book, "frontCover"), JsonUtil.getItemInt(book, "myStar"));
        }
    }
    
    /**
     * Same tally as the exchange path. The row shows the cover but no star value.
     */
    protected void addBookToTopicsAction(Map<String, Object> book, String isbn, int limit) {
        count++;
        if (count > limit) {
            CustomToast.show(this, R.drawable.toast_worning, String.format("亲，最多加%d本书！", limit));
            resetScan();
        } else {
            addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"), "添加成功", false,
                    JsonUtil.getItemString(book, "frontCover"), 0);
        }
    }
    
    /**
     * Borrow-in rows are not counted, because showConfirm is false. The book is passed to the
     * choose screen through its static addData.
     */
    protected void addBorrowInBookAction(Map<String, Object> book, String isbn) {
        addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"), "添加成功", false, "", 0);
        ChooseBorrowInBooksActivity.addData(book);
    }
    
    /**
     * Borrow-out rows are counted in the batch, because showConfirm is true, before the book is
     * passed on.
     */
    protected void addBorrowOutBookAction(Map<String, Object> book, String isbn) {
        addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"), "添加成功", true, "", 0);
        ChooseBorrowOutBooksActivity.addData(book);
    }
    
    /**
     * Shows a counted row with the book's cover and star values.
     */
    protected void addReadBook(Map<String, Object> book, String isbn) {
        addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"), "添加成功", true,
                JsonUtil.getItemString(book, "frontCover"), JsonUtil.getItemInt(book, "myStar"));
    }
    
    /**
     * Needs the open booklist screen for its id; without it the scanner just closes. A book
     * already in the list is shown but not counted.
     */
    protected void checkExistUserBooklistBook(final Map<String, Object> book, final String isbn) {
        if (BookListInfoActivity2.bookListInfoActivity2 == null) {
            finish();
        } else {
            String url = "http://api.readingclub.example:83/Reading.svc/existsUserBooklistBook/" + BookListInfoActivity2.bookListInfoActivity2.getBooklistId() + "/" + JsonUtil.getItemInt(book, "pk");
            final Dialog dialog = Const.createAnimationDailog(this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
                    new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.dismiss();
                                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                                if (resultMap == null) {
                                    resetScan();
                                } else {
                                    String resultCode = resultMap.get("M") + "";
                                    if (resultCode.equals("1001")) {
                                        String data = resultMap.get("J") + "";
                                        // Only J "1" means the book is already in the booklist.
                                        // Any other value counts it through showConfirm.
                                        boolean notInBooklist = true;
                                        if ("1".equals(data)) {
                                            notInBooklist = false;
                                        }
                                        addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"),
                                                notInBooklist ? "添加成功" : "书单中已有", notInBooklist, "", 0);
                                    } else {
                                        resetScan();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.show();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.dismiss();
                                resetScan();
                            }
                        }
                    });
        }
    }
    
    /**
     * Like checkExistUserBooklistBook, but for the booklist edit screen and with a cap. count
     * rises before the request, so books already in the list still use up the limit.
     */
    protected void checkExistEditBooklistBook(final Map<String, Object> book, final String isbn, int limit) {
        if (BookListInfoActivity.bookListInfoActivity == null) {
            finish();
        } else {
            count++;
            if (count > limit) {
                CustomToast.show(this, R.drawable.toast_worning, String.format("最多只能选择%d本书", limit));
                resetScan();
            } else {
                String url = "http://api.readingclub.example:83/Reading.svc/whetherBookInBooklist/" + MainActivity.userId + "/" + BookListInfoActivity.bookListInfoActivity.getBooklistId() + "/" + JsonUtil.getItemInt(book, "pk");
                final Dialog dialog = Const.createAnimationDailog(this);
                XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
                        new RequestCallBack<String>() {

                            @Override
                            public void onSuccess(ResponseInfo<String> responseInfo) {
                                if (SweepCodeActivity.this.activity != null) {
                                    dialog.dismiss();
                                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                                    if (resultMap == null) {
                                        resetScan();
                                    } else {
                                        String resultCode = resultMap.get("M") + "";
                                        if (resultCode.equals("1001")) {
                                            String data = resultMap.get("J") + "";
                                            boolean notInBooklist = true;
                                            if ("1".equals(data)) {
                                                notInBooklist = false;
                                            }
                                            addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"),
                                                    notInBooklist ? "添加成功" : "书单中已有", notInBooklist, "", 0);
                                        } else {
                                            resetScan();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onStart() {
                                if (SweepCodeActivity.this.activity != null) {
                                    dialog.show();
                                }
                            }

                            @Override
                            public void onFailure(HttpException error, String msg) {
                                if (SweepCodeActivity.this.activity != null) {
                                    dialog.dismiss();
                                    resetScan();
                                }
                            }
                        });
            }
        }
    }
    
    /**
     * Asks whether the book is already shared to the current library. If it is not, it is first
     * added to the bookcase, and addBookToMyStore then shares it for code 12.
     */
    protected void checkShareBookToGroup(final Map<String, Object> book, final String isbn) {
        String url = "http://api.readingclub.example:83/Reading.svc/judgeShareBookToGroup/" + MainActivity.userId + "/" + LibraryActivity.getPkId() + "/" + JsonUtil.getItemInt(book, "pk");
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap == null) {
                                resetScan();
                            } else {
                                String resultCode = resultMap.get("M") + "";
                                if (resultCode.equals("1001")) {
                                    String data = resultMap.get("J") + "";
                                    if ("1".equals(data)) {
                                        addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"),
                                                "已分享到书友会", false, "", 0);
                                    } else {
                                        addBookToMyStore(book, 2, isbn);
                                    }
                                } else {
                                    resetScan();
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.dismiss();
                            resetScan();
                        }
                    }
                });
    }
    
    /**
     * Keeps full book maps only for codes 17, 18, 23, 24 and 31, whose confirm actions pass maps
     * rather than ids. A book whose BookUtils.getBookId matches an entry already kept is skipped.
     */
    private void addScanBookMap(Map<String, Object> book) {
        if (code == CODE_17 ||
                code == CODE_18 ||
                code == CODE_23 ||
                code == CODE_24 ||
                code == CODE_31) {
            boolean isExist = false;
            for (int i = 0; i < mListBooks.size(); i++) {
                if (BookUtils.getBookId(mListBooks.get(i)) == BookUtils.getBookId(book)) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                mListBooks.add(book);
            }
        }
    }

    /**
     * Adds the book to the child's to-read list. On success it shows the row and sets isUpdate, so
     * back reloads the latest-read list.
     */
    private void addBookToToRead(final Map<String, Object> book, final String isbn) {
        final int bookId = JsonUtil.getItemInt(book, "pk");
        final String strBookName = JsonUtil.getItemString(book, "name");
        String url = "http://api.readingclub.example:83/Reading.svc/addToReadBookV2/" + MainActivity.userId + "/" + mChildId + "/" + bookId + "/1";
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>() {
                    
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (this != null) {
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap == null) {
                                resetScan();
                            } else {
                                String resultCode = resultMap.get("M") + "";
                                if (resultCode.equals("1001")) {
                                    addScanBook(isbn, bookId, strBookName, "已入要读", false, "", 0);
                                    isUpdate = true;
                                } else {
                                    resetScan();
                                    CustomToast.showWorningToast(activity, "操作失败");
                                }
                            }
                        }
                    }
                    
                    @Override
                    public void onStart() {
                        if (activity == null) {
                        }
                    }
                    
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            resetScan();
                        }
                    }
                });
    }
    
    /**
     * Needs the open book detail screen. It merges that screen's book into the scanned standard
     * book, then on success closes and refreshes the detail and bookcase screens.
     */
    protected void mergeBook(Map<String, Object> book, final String isbn) {
        if (BookInfoActivity.bookInfoActivity == null) {
            finish();
        } else {
            String url = "http://api.readingclub.example:83/Reading.svc/mergeBook/" + BookInfoActivity.bookInfoActivity.getBookId() + "/" + JsonUtil.getItemInt(book, "pk");
            final Dialog dialog = Const.createAnimationDailog(this);
            XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
                    new RequestCallBack<String>() {

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.dismiss();
                                Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                                if (resultMap == null) {
                                    resetScan();
                                } else {
                                    String resultCode = resultMap.get("M") + "";
                                    if (resultCode.equals("1001")) {
                                        String data = resultMap.get("J") + "";
                                        if ("1".equals(data)) {
                                            CustomToast.show(activity, R.drawable.toast_error, "扫描成功，已用标准版本替代");
                                            finish();
                                            if (BookInfoActivity.bookInfoActivity != null) {
                                                BookInfoActivity.bookInfoActivity.onRefresh();
                                            }
                                            if (BookStoreActivity.bookStoreActivity != null) {
                                                BookStoreActivity.bookStoreActivity.onRefresh();
                                            }
                                        } else {
                                            CustomToast.show(activity, R.drawable.toast_error, "合并失败");
                                            resetScan();
                                        }
                                    } else {
                                        resetScan();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onStart() {
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.show();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            if (SweepCodeActivity.this.activity != null) {
                                dialog.dismiss();
                                resetScan();
                            }
                        }
                    });
        }
    }
    
    /**
     * Shares the book to the library whose id LibraryActivity.getPkId returns, then shows the row
     * and refreshes that screen.
     */
    protected void shareMyBookAction(final Map<String, Object> book, final String isbn) {
        String url = "http://api.readingclub.example:83/Reading.svc/shareBookToGroup";
        url = url + "/" + MainActivity.userId + "/" + LibraryActivity.getPkId() + "/" + JsonUtil.getItemInt(book, "pk");
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap == null) {
                                resetScan();
                            } else {
                                String resultCode = resultMap.get("M") + "";
                                if (resultCode.equals("1001")) {
                                    String data = resultMap.get("J") + "";
                                    if ("1".equals(data)) {
                                        addScanBook(isbn, JsonUtil.getItemInt(book, "pk"), JsonUtil.getItemString(book, "name"), "添加成功", false, "", 0);
                                        LibraryActivity.refresh();
                                    } else {
                                        resetScan();
                                    }
                                } else {
                                    resetScan();
                                    CustomToast.showWorningToast(activity, "操作失败");
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (SweepCodeActivity.this.activity != null) {
                            dialog.dismiss();
                            resetScan();
                        }
                    }
                });
    }
    
    /**
     * Passes every collected book to the publish-topic screen when it is open. It also passes each
     * book to the modify-topic screen, or to the discussion screen only when modify-topic is not
     * open.
     */
    protected void addToTopicAction() {
        for (int i = 0; i < mListBooks.size(); i++) {
            if (PublishTopicActivity.publishTopicActivity != null) {
                PublishTopicActivity.publishTopicActivity.addData(mListBooks.get(i));
            }
            if (ModifyTopicActivity.modifyTopicActivity != null) {
                ModifyTopicActivity.modifyTopicActivity.addData(mListBooks.get(i));
            } else if (DiscussDetailsActivity.discussDetailsActivity != null) {
                DiscussDetailsActivity.discussDetailsActivity.addData(mListBooks.get(i));
            }
        }
        // The search-add screen closes only when at least one topic screen received the books.
        if (ModifyTopicActivity.modifyTopicActivity != null
                || PublishTopicActivity.publishTopicActivity != null
                || DiscussDetailsActivity.discussDetailsActivity != null) {
            if (AddSearchBookListActivity.addSearchBookListActivity != null) {
                AddSearchBookListActivity.addSearchBookListActivity.finish();
            }
        }
    }
    
    /**
     * Passes the collected books to the recommend-and-comments editor when it is open, and closes
     * the search-add screen either way.
     */
    protected void addRecommendAndCommentsAction() {
        for (int i = 0; i < mListBooks.size(); i++) {
            if (EditRecommendAndCommentsActivity.editRecommendAndCommentsActivity != null) {
                EditRecommendAndCommentsActivity.editRecommendAndCommentsActivity.addData(mListBooks.get(i));
            }
        }
        if (AddSearchBookListActivity.addSearchBookListActivity != null) {
            AddSearchBookListActivity.addSearchBookListActivity.finish();
        }
    }
    
    /**
     * Passes the collected books to the exchange publish screen, closes the search-add screen and
     * finishes.
     */
    protected void addExchangeBookAction() {
        for (int i = 0; i < mListBooks.size(); i++) {
            if (ExchangeBookPublishActivity.exchangeBookPublishActivity != null) {
                ExchangeBookPublishActivity.exchangeBookPublishActivity.addData(mListBooks.get(i));
            }
        }
        if (AddSearchBookListActivity.addSearchBookListActivity != null) {
            AddSearchBookListActivity.addSearchBookListActivity.finish();
        }
        finish();
    }
    
    /**
     * Merges scanned maps and hand-added maps by book id, scanned ones first. Example: scanned 3
     * and 5 plus hand-added 5 and 8 give maps for 3, 5 and 8 and the id string "3,5,8".
     */
    protected void addBookToBookReadAction() {
        List<Map<String, Object>> vHandMaps = new ArrayList<Map<String, Object>>();
        vHandMaps.addAll(mListBooks);
        List<String> listTmpBookId = new ArrayList<String>();
        int i = 0;
        for (i = 0; i < vHandMaps.size(); i++) {
            String strBookId = BookUtils.getBookId(vHandMaps.get(i)) + "";
            if (!listTmpBookId.contains(strBookId)) {
                listTmpBookId.add(strBookId);
            }
        }
        for (i = 0; i < listHandMap.size(); i++) {
            Map<String, Object> tmpHandMap = listHandMap.get(i);
            String strBookId = BookUtils.getBookId(tmpHandMap) + "";
            if (!listTmpBookId.contains(strBookId)) {
                vHandMaps.add(tmpHandMap);
                listTmpBookId.add(strBookId);
            }
        }
        // With the checkbox on, the books are added to the bookcase first, and only a J "1" reply
        // moves on to the publish screen.
        if (isAddMyBookCase) {
            batchAddMyBook(vHandMaps, StringUtil.arrayJoinedByString(listTmpBookId, ","));
        } else {
            refreshAddMyBook(vHandMaps);
        }
    }
    
    /**
     * Same merge as code 18, handed straight to the booklist being created with no server call.
     */
    protected void addChildrenBooklistAction() {
        List<Map<String, Object>> vHandMaps = new ArrayList<Map<String, Object>>();
        vHandMaps.addAll(mListBooks);
        List<String> listTmpBookId = new ArrayList<String>();
        int i = 0;
        for (i = 0; i < vHandMaps.size(); i++) {
            String strBookId = BookUtils.getBookId(vHandMaps.get(i)) + "";
            if (!listTmpBookId.contains(strBookId)) {
                listTmpBookId.add(strBookId);
            }
        }
        for (i = 0; i < listHandMap.size(); i++) {
            Map<String, Object> tmpHandMap = listHandMap.get(i);
            String strBookId = BookUtils.getBookId(tmpHandMap) + "";
            if (!listTmpBookId.contains(strBookId)) {
                vHandMaps.add(tmpHandMap);
                listTmpBookId.add(strBookId);
            }
        }
        refreshChildrenBooklist(vHandMaps);
    }
    
    /**
     * Joins the recorded ids for the open user booklist. Example: ids 3 and 5 give "3,5," trimmed
     * to "3,5". The scanner closes whether or not that screen is open.
     */
    protected void addBoosToBookListAction() {
        int size = mListBookId.size();
        String bookIds = "";
        for (int i = 0; i < size; i++) {
            bookIds += mListBookId.get(i) + ",";
        }
        if (BookListInfoActivity2.bookListInfoActivity2 != null) {
            if (bookIds.length() > 0) {
                bookIds = bookIds.substring(0, bookIds.length() - 1);
            }
            BookListInfoActivity2.bookListInfoActivity2.addBooksToBookList(bookIds);
            if (AddSearchBookListActivity.addSearchBookListActivity != null) {
                AddSearchBookListActivity.addSearchBookListActivity.finish();
            }
        }
        finish();
    }
    
    /**
     * Joins the recorded ids, for example "3,5". With specialTopicType 1 they go through
     * AddSearchBookListActivity together with bookListId and this activity, and the scanner does
     * not finish here. Otherwise they go to the open edit screen and the scanner closes.
     */
    protected void addBooksToEditBookListAction() {
        int size = mListBookId.size();
        String bookIds = "";
        for (int i = 0; i < size; i++) {
            bookIds += mListBookId.get(i) + ",";
        }
        if (bookIds.length() > 0) {
            bookIds = bookIds.substring(0, bookIds.length() - 1);
        }
        
        if (specialTopicType == 1) {
            AddSearchBookListActivity.addBooksToBookList(specialTopicType, bookListId, bookIds, this);
        } else {
            if (BookListInfoActivity.bookListInfoActivity != null) {
                BookListInfoActivity.bookListInfoActivity.addBooksToBookList(bookIds);
            }
            if (AddSearchBookListActivity.addSearchBookListActivity != null) {
                AddSearchBookListActivity.addSearchBookListActivity.finish();
            }
            finish();
        }
    }
    
    /**
     * Refreshes the screens tied to the current code after a search-add or hand-add finished
     * elsewhere. isFinish closes the scanner for codes 13 and 15.
     */
    private void refreshPage(boolean isFinish) {
        if (code == CODE_10) {
            if (BookStoreActivity.bookStoreActivity != null) {
                BookStoreActivity.bookStoreActivity.refreshAll();
            }
        }
        if (code == CODE_11) {
            if (WantReadActivity.wantReadActivity != null) {
                WantReadActivity.wantReadActivity.changeDataRefresh();
            }
        }
        if (code == CODE_12) {
            LibraryActivity.refresh();
        }
        if (code == CODE_13) {
            if (isFinish) {
                finish();
            }
        }
        if (code == CODE_14) {
            if (AddCollectBooksActivity.addCollectBooksActivity != null) {
                AddCollectBooksActivity.addCollectBooksActivity.finish();
            }
            // Finishes through the static reference, which points at this instance while it is
            // alive.
            if (sweepCodeActivity != null) {
                sweepCodeActivity.finish();
            }
            if (BookStoreActivity.bookStoreActivity != null) {
                BookStoreActivity.bookStoreActivity.refreshAddCollection();
            }
        }
        if (code == CODE_30) {
            if (AddIdleBooksActivity.addIdleBooksActivity != null) {
                AddIdleBooksActivity.addIdleBooksActivity.finish();
            }
            if (sweepCodeActivity != null) {
                sweepCodeActivity.finish();
            }
            if (BookStoreActivity.bookStoreActivity != null) {
                BookStoreActivity.bookStoreActivity.refreshAddIdle();
            }
        }
        if (code == CODE_15) {
            if (isFinish) {
                finish();
            }
        }
        if (code == CODE_27) {
            isMyBookCaseUpdate = true;
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            // Request 888 carries a picked gallery image. The file path is read from the media
            // DATA column, and QrcodeUtil.getPath resolves it when that column is null.
            case 888:
                String[] proj = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(data.getData(), proj,
                        null, null, null);
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    photo_path = cursor.getString(column_index);
                    if (photo_path == null) {
                        photo_path = QrcodeUtil.getPath(getApplicationContext(), data.getData());
                    }
                }
                cursor.close();
                // Decoding runs on a new thread to keep the main thread free. handleResult posts
                // its work back to the main thread.
                new Thread(new Runnable() {
                    public void run() {
                        Result result = scanningImage(photo_path);
                        if (result == null) {
                            // A Toast needs a Looper on the calling thread, so one is prepared and
                            // run. Looper.loop then keeps this thread waiting for messages.
                            Looper.prepare();
                            Toast.makeText(getApplicationContext(), "图片格式有误", Toast.LENGTH_SHORT).show();
                            Looper.loop();
                        } else {
                            handleResult(result.toString());
                        }
                    }
                }).start();
                break;
            default:
                // Flags returned by launched screens. A read-book add is passed back to this
                // screen's caller, and a search-add refreshes by code and closes.
                if (data != null && data.getBooleanExtra("isaddreadedsuccess", false)) {
                    Intent intent = new Intent();
                    intent.putExtra("isaddreadedsuccess", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                if (data != null && data.getBooleanExtra("isSearchAndAddSuccess", false)) {
                    refreshPage(true);
                }
                if (data != null && data.getBooleanExtra("isHandAddSuccess", false)) {
                    // After a hand add, code 27 reopens the bookcase. Other codes refresh by code
                    // and close.
                    if (code == CODE_27) {
                        finish();
                        BookStoreActivity.launch(activity, Integer.parseInt(MainActivity.userId));
                    } else {
                        refreshPage(false);
                        finish();
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Shows the checked or unchecked box to the left of the text. setBounds gives the drawable its
     * own size before it is attached.
     */
    private void checkAddMyBook(TextView tv) {
        Drawable drawable = tv.getResources().getDrawable(isAddMyBookCase ? R.drawable.square_check : R.drawable.square_uncheck);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }
}
