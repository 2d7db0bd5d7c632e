/*
 * Shows the detail page for one book, chosen by the integer extra "bookId", inside a ListView. The
 * book's own data goes in a list header, the latest comments are the list rows, and a footer links
 * to every comment. onRefresh calls getBookInfo, which fetches the book, decodes the Base64 GZIP
 * payload and passes the first map to onSetBookInfo. That method stores the map in mBookInfo and
 * calls the bind methods to fill the header. Clicks go through onClick and do nothing until
 * mBookInfo is loaded. A broadcast carrying the same book id reloads the page, and leaving through
 * the title buttons after a wishlist change tells the home and list screens to refresh that book.
 */
package com.zensavia.readingclub.activity.book;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseShareActivity;
import com.zensavia.readingclub.activity.base.LookPhotoActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshActivity;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.bookcomment.RecommendBookCommentActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.booklist.BookJoinSearchBooklistsActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity2;
import com.zensavia.readingclub.activity.exchangebook.WhoHasWantReadActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.activity.tabdiscuss.MoreDiscusssActivity;
import com.zensavia.readingclub.activity.tabhome.MoreRecommendBooksActivity;
import com.zensavia.readingclub.adapter.BookInfoAdapter;
import com.zensavia.readingclub.adapter.SquareImgHAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.fragment.HomeFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DialogUtil;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The unchecked suppression covers the raw List returned by JsonUtil.jsonToList for the book's
 * owners. The static bookInfoActivity field lets other screens call the public refresh methods
 * while this page is alive.
 */
@SuppressWarnings("unchecked")
public class BookInfoActivity extends PullToRefreshActivity {

    /**
     * Label of the wishlist toggle. setCbxText2 sets its text and setSelectedStyle sets its icon.
     * It is looked up in the activity layout, not in the header view.
     */
    private TextView cbx2;

    /**
     * First visible list position and top offset of the first child, recorded each time scrolling
     * stops. The next idle event compares against them to tell whether the user scrolled up or
     * down.
     */
    private int mLastIndex, mLastPosition;

    /**
     * Stays -1 when the launching intent has no "bookId" extra, and onCreate then finishes at
     * once.
     */
    private int bookId = -1;
    private ListView mLoadListView;
    private BookInfoAdapter mAdapter;

    /**
     * Shared by the receiver registered in onCreate and by sendDataChange, so a broadcast sent for
     * a book reaches every open page for that book.
     */
    private static String action = "com.zensavia.readingclub.msg.bookinfo.change";// 广播标志
    /**
     * Bottom action bar. Its tag must be Boolean true for the scroll listener to show or hide it
     * automatically.
     */
    private View vBottoms;
    /**
     * Set to the newest instance in onCreate and cleared in onDestroy. Other screens use it to
     * reach refreshVoteNum, refreshReplyNum or refreshData.
     */
    public static BookInfoActivity bookInfoActivity;

    /**
     * Created once in onCreate and unregistered in onDestroy only if it was built, so a page that
     * finished early skips the unregister.
     */
    private BroadcastReceiver receiver;

    private LinearLayout llWishlist, llRead;

    private LinearLayout llWishlistAndReaded;

    private LinearLayout llInsidePage, llWhoHas, llFeatureTag, llReadAge,
            llBrief;

    /**
     * Hidden again with its click listener removed on every bind, so its branch in onClick cannot
     * be reached from it after a load.
     */
    private FrameLayout vCreator;

    private LinearLayout vBookComment;
    private TextView tvMoreComment, tvComments;
    private View vListLine;
    TextView tvInsidePage, tvBookInfo, tvWriteComment, tvOpen, tvList,
            tvAgeMore;
    TextView tvTopicEntry, tvAuthorOtherBooks, tvGuessYouLike, tvBooklistEntry;
    /**
     * The first map of the latest server response, or null before the first successful load.
     * Besides server keys it holds the local keys "txtline" and "isall" used by the brief toggle.
     * Each reload replaces the whole map, so those local keys start over.
     */
    private Map<String, Object> mBookInfo;

    TextView tvBookCase;

    /**
     * The "all comments" row in the footer. It is visible only when the server reports more
     * comments than the latest-comment list holds.
     */
    private View view_foot;

    private View vHeader;// the list's header: the book itself

    private LinearLayout llReadAges, llBookFeatures;

    TextView tvHasCount;

    private TextView tvRight;

    private RelativeLayout rlHasUser;

    private HorizontialListView hlistPicture;

    private HorizontialListView hlUser;
    /**
     * Recomputes whether the brief is collapsed or expanded. It is posted to tvBookInfo so the
     * line count is read after the text has been laid out.
     */
    private Runnable run;

    /**
     * Read from the map in bindReaded and passed to the comment editor so it opens with the
     * current rating.
     */
    private int myStar = 0;// 我对此书的评分

    /**
     * Set only after a wishlist change succeeds. refreshBefore reads it when the user leaves
     * through the title buttons.
     */
    private boolean isUpdateBookStatus = false;// 改变了书的状态，需要更新首页列表

    /**
     * Puts the id under the same "bookId" key that onCreate reads.
     */
    public static void launch(Context cxt, int bookId) {
        Intent intent = new Intent(cxt, BookInfoActivity.class);
        intent.putExtra("bookId", bookId);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field's starting value of -1 is the fallback when the extra is absent.
        bookId = getIntent().getIntExtra("bookId", bookId);
        // Finishing before setContentView leaves every view field null and no receiver registered,
        // so none of the later setup runs.
        if (bookId == -1) {
            finish();
        } else {
            setContentView(R.layout.activity_bookinfo);
            // Paired with TCAgent.onPageEnd in onDestroy, using the same page label.
            TCAgent.onPageStart(activity, "单本书");
            findViewById(R.id.tv_join_booklist).setVisibility(View.GONE);
            tvRight = ((TextView) findViewById(R.id.title_right_tv));
            this.tvRight.setVisibility(View.VISIBLE);
            tvRight.setOnClickListener(this);
            findViewById(R.id.title_left).setOnClickListener(this);
            findViewById(R.id.title_home).setOnClickListener(this);
            findViewById(R.id.title_right).setVisibility(View.GONE);
            findViewById(R.id.flChangeError).setOnClickListener(this);
            findViewById(R.id.flJoinBooklist).setOnClickListener(this);
            findViewById(R.id.flShare).setOnClickListener(this);
            vBottoms = findViewById(R.id.bottom_ll);
            // Published only after the title bar listeners are wired.
            bookInfoActivity = this;
            mLoadListView = (ListView) findViewById(R.id.lv_listview);

            // header
            View v = LayoutInflater.from(this).inflate(
                    R.layout.adapter_bookinfo_index, null);
            // The cover area is 5/7 of the screen width tall. For example, 1080 * 5 / 7 gives 771
            // pixels with integer division.
            v.findViewById(R.id.ivCover).getLayoutParams().height = MyApplication
                    .getScreenWidth() * 5 / 7;
            // Added before setAdapter. All header views are looked up from v and kept in fields
            // for the bind methods.
            mLoadListView.addHeaderView(v);
            vHeader = v;
            // Kept hidden so an empty header is not shown. onSetBookInfo makes it visible once
            // data arrives.
            v.setVisibility(View.GONE);
            llFeatureTag = (LinearLayout) v.findViewById(R.id.llFeatureTag);
            llBookFeatures = (LinearLayout) v
                    .findViewById(R.id.llBookFeatures);
            llBookFeatures.setOnClickListener(this);

            llWishlist = (LinearLayout) v.findViewById(R.id.llWishlist);
            cbx2 = (TextView) findViewById(R.id.cbx2);

            llRead = (LinearLayout) v.findViewById(R.id.llRead);

            llWishlistAndReaded = (LinearLayout) v
                    .findViewById(R.id.llWishlistAndReaded);

            tvBookCase = (TextView) v.findViewById(R.id.tvBookCase);
            this.tvBookCase.setOnClickListener(this);

            v.findViewById(R.id.rlReadedStar).setOnClickListener(this);
            v.findViewById(R.id.llReadedAppraise).setOnClickListener(this);
            llWishlist.setOnClickListener(this);
            findViewById(R.id.llBookReaded).setOnClickListener(this);

            vCreator = (FrameLayout) v.findViewById(R.id.vCreator);
            llBrief = (LinearLayout) v.findViewById(R.id.llBrief);
            tvBookInfo = (TextView) v.findViewById(R.id.tvBookInfo);
            tvOpen = (TextView) v.findViewById(R.id.tvOpen);
            tvList = (TextView) v.findViewById(R.id.tvList);
            vListLine = v.findViewById(R.id.vListLine);
            tvList.setOnClickListener(this);
            tvWriteComment = (TextView) v.findViewById(R.id.tvWriteComment);
            tvWriteComment.setOnClickListener(this);

            llInsidePage = (LinearLayout) v.findViewById(R.id.llInsidePage);
            tvInsidePage = (TextView) v.findViewById(R.id.tvInsidePage);
            llInsidePage.setOnClickListener(this);

            tvAgeMore = (TextView) v.findViewById(R.id.tvAgeMore);
            llReadAges = (LinearLayout) v.findViewById(R.id.llReadAges);
            llReadAge = (LinearLayout) v.findViewById(R.id.llReadAge);
            llReadAges.setOnClickListener(this);
            tvAgeMore.setOnClickListener(this);

            llWhoHas = (LinearLayout) v.findViewById(R.id.llWhoHas);
            tvHasCount = (TextView) v.findViewById(R.id.tvHasCount);
            hlUser = (HorizontialListView) v.findViewById(R.id.hlUser);
            rlHasUser = (RelativeLayout) v.findViewById(R.id.rlHasUser);

            hlistPicture = (HorizontialListView) v
                    .findViewById(R.id.hlistPicture);

            tvTopicEntry = (TextView) v.findViewById(R.id.tvTopicEntry);
            tvBooklistEntry = (TextView) v.findViewById(R.id.tvBooklistEntry);
            tvTopicEntry.setOnClickListener(this);
            tvBooklistEntry.setOnClickListener(this);
            tvGuessYouLike = (TextView) v.findViewById(R.id.tvGuessYouLike);
            tvAuthorOtherBooks = (TextView) v
                    .findViewById(R.id.tvAuthorOtherBooks);
            tvGuessYouLike.setOnClickListener(this);
            tvAuthorOtherBooks.setOnClickListener(this);

            vBookComment = (LinearLayout) v.findViewById(R.id.vBookComment);
            tvComments = (TextView) v.findViewById(R.id.tvComments);

            // foot view
            View foot = LayoutInflater.from(this).inflate(
                    R.layout.adapter_bookinfo_foot, null);
            // The footer's "view_foot" row opens the full comment list through
            // jumpMoreComment(-1).
            mLoadListView.addFooterView(foot);
            tvMoreComment = (TextView) foot.findViewById(R.id.tv);
            view_foot = foot.findViewById(R.id.view_foot);
            foot.findViewById(R.id.view_foot).setOnClickListener(this);

            mLoadListView.setSelector(R.color.transparent);// 去掉点击选中效果
            mLoadListView.setDividerHeight(0);// 防止有分割线出现
            // Starts empty. bindComments later fills it with the book's latest comments.
            mAdapter = new BookInfoAdapter(bookId, activity);
            mLoadListView.setAdapter(mAdapter);
            // Enables the auto-hide logic in the scroll listener below. A null or false tag turns
            // it off.
            vBottoms.setTag(true);
            mLoadListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view,
                                                 int scrollState) {
                    try {
                        // Only the moment scrolling stops is acted on, so the bar does not flicker
                        // during a fling.
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

                            // Moving to an earlier first row means the list was scrolled back
                            // toward the top, which shows the bar. Moving to a later row hides it.
                            if (vBottoms.getTag() != null
                                    && (boolean) vBottoms.getTag()) {
                                // 根据滑动方向显示或隐藏底部栏
                                if (mLastIndex > mLoadListView
                                        .getFirstVisiblePosition()) {
                                    vBottoms.setVisibility(View.VISIBLE);
                                } else if (mLastIndex == mLoadListView
                                        .getFirstVisiblePosition()) {
                                    // On the same first row, the child's top offset decides. For
                                    // example, a last top of -20 and a new top of -60 means the
                                    // content moved up, so the bar is hidden. A new top of 0 shows
                                    // it.
                                    if (view.getChildAt(0).getTop() <= mLastPosition) {
                                        vBottoms.setVisibility(View.GONE);
                                    } else {
                                        vBottoms.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    vBottoms.setVisibility(View.GONE);
                                }
                                // Saved after every idle event, even when the bar did not change,
                                // so the next comparison uses the latest resting point.
                                mLastIndex = mLoadListView
                                        .getFirstVisiblePosition();
                                mLastPosition = view.getChildAt(0).getTop();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while reading child views is printed and the bar keeps its
                        // current state.
                        e.printStackTrace();
                    }

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                      int totalItemCount) {

                }
            });
            // run must exist before any bindBrief call posts it. onRefresh binds data
            // asynchronously, after this assignment.
            initRun();
            // First load of the book. The header stays hidden until it returns.
            onRefresh();
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, final Intent intent) {
                        // A broadcast without the extra yields -11, which does not match any
                        // bookId of -1 or above.
                        final int bkid = intent.getIntExtra("bookid", -11);// 没有参数时为-11
                        // The reload is posted to the main handler so the network request and view
                        // updates start on the UI thread.
                        MyApplication.getMainHandler().post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only broadcasts for the book on this page cause a
                                        // reload.
                                        if (bkid == bookId) {
                                            onRefresh();
                                        }
                                    }
                                });
                    }
                };
            }
            IntentFilter filter = new IntentFilter(action);

            // Registered on the activity context, and matched by unregisterReceiver in onDestroy.
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Builds the collapse runnable once. "txtline" remembers a line count above 3, and "isall" is
     * 0 when collapsed and 1 when expanded.
     */
    private void initRun() {
        run = new Runnable() {
            @Override
            public void run() {
                if (tvBookInfo != null && mBookInfo != null) {

                    // Stores the count only when it exceeds 3, so the toggle decision survives
                    // later runs where the view is clamped to three lines.
                    if (tvBookInfo.getLineCount() > 3) {
                        mBookInfo.put("txtline", tvBookInfo.getLineCount());
                    }
                    if (JsonUtil.getItemInt(mBookInfo, "txtline") > 3) {
                        tvOpen.setVisibility(View.VISIBLE);
                        // "isall" is flipped between 0 and 1 by the tvOpen listener in bindBrief
                        // before it reposts this runnable.
                        if (JsonUtil.getItemInt(mBookInfo, "isall") == 0) {
                            tvBookInfo.setMaxLines(3);
                            tvOpen.setText("展开");
                        } else {
                            // The full introduction is set again from the map before lifting the
                            // line limit.
                            tvBookInfo.setText(JsonUtil.getItemString(mBookInfo, "introduction"));
                            tvBookInfo.setMaxLines(Integer.MAX_VALUE);
                            tvOpen.setText("收起");
                        }
                    } else {
                        // Three lines or fewer need no toggle.
                        tvOpen.setVisibility(View.GONE);
                    }
                }
            }
        };
    }

    public int getBookId() {
        return bookId;
    }

    /**
     * Clears the static reference and unregisters the receiver before the base class tears down.
     */
    @Override
    protected void onDestroy() {
        TCAgent.onPageEnd(activity, "单本书");
        bookInfoActivity = null;
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        super.onDestroy();
    }

    /**
     * Finds the comment row whose "pk" equals the id and updates its vote state and count in
     * place. Only the first match is changed. The adapter is notified even when no row matched.
     */
    public void refreshVoteNum(int singleBookCommentId, int vote, int voteNum) {

        if (mAdapter != null) {
            List<Map<String, Object>> datas = mAdapter.getData();
            for (Map<String, Object> data : datas) {
                int pk = JsonUtil.getItemInt(data, "pk");
                if (singleBookCommentId == pk) {
                    data.put("vote", vote);
                    data.put("voteCount", voteNum);
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same lookup as refreshVoteNum, but updates only "commentCount" of the matching comment row.
     */
    public void refreshReplyNum(int singleBookCommentId, int replyNum) {
        if (mAdapter != null) {
            List<Map<String, Object>> datas = mAdapter.getData();
            for (Map<String, Object> data : datas) {
                int pk = JsonUtil.getItemInt(data, "pk");
                if (singleBookCommentId == pk) {
                    data.put("commentCount", replyNum);
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Every click listener set by this page points here and is told apart by view id. Nothing runs
     * unless this page is the current one in ExitUtil and the book data has loaded.
     */
    @Override
    public void onClick(View v) {
        if (ExitUtil.getInstance().isCurrentPage(this) &&mBookInfo != null) {

            switch (v.getId()) {
                // Both the title and the publish lines open the publishing detail page. It
                // receives the whole book map as JSON and the HTML text built by
                // geneBookPublishInfo.
                case R.id.tvName:
                case R.id.tvPublish:
                    BookInfoPublishActivity.launch(
                            activity,
                            JsonUtil.objectToJson(mBookInfo),
                            geneBookPublishInfo());
                    break;
                case R.id.title_right_tv:// 阅读足迹
                    TCAgent.onEvent(activity, "阅读足迹");
                    BookInfoFootmarkActivity.launch(activity, bookId);
                    break;
                // refreshBefore runs before finishing so the other screens update the book while
                // this page still holds its state.
                case R.id.title_left:
                    refreshBefore();
                    this.finish();
                    break;
                case R.id.vCreator:
                    SweepCodeActivity.launch(this, 20, "扫描录入");

                    break;
                // Same notification as the back button before returning to the main screen.
                case R.id.title_home:
                    refreshBefore();
                    ExitUtil.getInstance().launchMain();
                    break;
                case R.id.flChangeError:
                    // Any earlier popup is dismissed so only one is tracked in mSingleChoosePopup.
                    dismissPopup();
                    mSingleChoosePopup = new SingleChoosePopup(this);
                    String[] data = {"简单报个错", "我来修改"};

                    mSingleChoosePopup.setData(null,
                            data, true, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The popup tags each option with its index under R.id.tag_id.
                                    // 0 opens the error report and 1 opens the book editor, each
                                    // with the book map as JSON.
                                    Object o = v.getTag(R.id.tag_id);
                                    if (o != null && o instanceof Integer) {
                                        int index = Integer.parseInt(o
                                                .toString());
                                        if (index == 0) {

                                                AnErrorActivity.launch(activity,
                                                        bookId,
                                                        JsonUtil.objectToJson(mBookInfo));

                                        }
                                        if (index == 1) {

                                                PerfectBookActivity.launch(activity,
                                                        JsonUtil.objectToJson(mBookInfo));

                                        }
                                    }
                                }
                            });
                    mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0,
                            0);
                    break;
                case R.id.flJoinBooklist:
                    // Uses the server "pk" of the book map rather than the bookId field.
                    BookJoinSearchBooklistsActivity.launch(this ,JsonUtil.getItemInt(mBookInfo, "pk"));
                    break;
                case R.id.flShare:
                    if (mBookInfo != null) {
                        String strBookDetail = "";
                        String strAuthor = JsonUtil.getItemString(mBookInfo,
                                "author");
                        String strPress = JsonUtil.getItemString(mBookInfo,
                                "press");
                        // Builds the share text from up to two lines. For example, author "A" with
                        // no press gives "作者：A", while both give "作者：A\n出版社：P". The newline is
                        // added only when an author line already exists.
                        if (!TextUtils.isEmpty(strAuthor)) {
                            strBookDetail = String.format("作者：%s", strAuthor);
                        }
                        if (!TextUtils.isEmpty(strPress)) {
                            strBookDetail = String
                                    .format("%s%s出版社：%s",
                                            strBookDetail,
                                            TextUtils.isEmpty(strBookDetail) ? ""
                                                    : "\n", strPress);
                        }
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("title",
                                JsonUtil.getItemString(mBookInfo, "name"));
                        map.put("share_content", strBookDetail);
                        map.put("url", "http://www.bookapp.example/mbook/"
                                + bookId);
                        // A cover image is attached only when the adapter has at least one row,
                        // and it is taken from row 0's "frontCover".
                        if (mAdapter != null && mAdapter.getCount() > 0) {
                            map.put("imagePath",
                                    HImageLoader
                                            .getImgUrl(JsonUtil
                                                    .getItemString(
                                                            mAdapter
                                                                    .getItem(0),
                                                            "frontCover")));
                        }
                        TCAgent.onEvent(activity, "单本书分享");
                        BaseShareActivity.launch(this, map);
                    }

                    break;
                case R.id.view_foot:
                    // -1 is the pk of the "全部" tag that jumpMoreComment puts first, so the full
                    // list opens with that tag selected.
                    jumpMoreComment(-1);
                    break;
                case R.id.llScore:
                    // The score detail page receives the name, the total score count and the raw
                    // score distribution JSON.
                    String strName = JsonUtil.getItemString(mBookInfo, "name");
                    int totalCount = JsonUtil.getItemInt(mBookInfo, "scoreCount");
                    String scoreData = JsonUtil.getItemString(mBookInfo,
                            "scoreDistributionArrayJson");
                    BookInfoScoreDetailActivity.launch(activity, strName,
                            totalCount, scoreData);
                    break;
                case R.id.llWishlist:
                    TCAgent.onEvent(activity, "读过收藏操作", "单本书");
                    // Flips the current flag: 0 sends 1 to add, and any other value sends 0 to
                    // remove.
                    int isWishlist = JsonUtil.getItemInt(mBookInfo, "wishlistFlag") == 0 ? 1 : 0;
                    wishlistToBook(isWishlist);
                    break;

                case R.id.llBookReaded:
                case R.id.llRead:
                case R.id.rlReadedStar:
                case R.id.tvWriteComment:
                    TCAgent.onEvent(activity, "读过收藏操作", "单本书");
                    // All four views open the same comment editor with the user's existing comment
                    // JSON and myStar.
                    String strMyComment = JsonUtil.getItemString(mBookInfo,
                            "myCommentJson");

                    MyBookCommentActivity.launch(BookInfoActivity.this,
                            bookId,
                            JsonUtil.getItemString(mBookInfo, "name"),
                            strMyComment, myStar); // 我对此书的评分
                    break;
                case R.id.llReadedAppraise:
                    String strComment = JsonUtil.getItemString(mBookInfo,
                            "myCommentJson");
                    // Opens the first of the user's own comments, and only when the comment JSON
                    // array is not empty.
                    if (!StringUtil.arrayJsonIsEmpty(strComment)) {
                        List<Map<String, Object>> mapComment = JsonUtil
                                .jsonToList(strComment);
                        int commentId = JsonUtil
                                .getItemInt(mapComment.get(0), "pk");
                        SingleBookCommentActivity.launch(activity, commentId, 0,
                                "", 0);
                    }
                    break;
                case R.id.tvList:
                    BookInfoCatalogueActivity.launch(activity,
                            JsonUtil.getItemString(mBookInfo, "tableOfContents"));
                    break;
                case R.id.llInsidePage:
                    int inPageCount = JsonUtil.getItemInt(mBookInfo,
                            "inPageCount");
                    // bindInsidePage attaches this listener only for more than 10 photos. The zero
                    // check also guards direct calls.
                    if (inPageCount != 0) {
                        BookInfoInsidePageActivity.launch(activity, bookId,
                                JsonUtil.getItemString(mBookInfo, "name"),
                                inPageCount);
                    }
                    break;
                case R.id.llWhoHas:
                case R.id.rlHasUser:
                    int hasThisBookUserCount = JsonUtil.getItemInt(mBookInfo,
                            "hasThisBookUserCount");
                    // Opens the owner list only when the book has at least one owner. The same
                    // call is made from the avatar strip's touch listener.
                    if (hasThisBookUserCount != 0) {
                        WhoHasWantReadActivity.launch(
                                activity, true, bookId,
                                hasThisBookUserCount,
                                JsonUtil.getItemString(mBookInfo, "name"));
                    }

                    break;
                case R.id.tvBookCase:
                    int isMyBook = JsonUtil.getItemInt(mBookInfo, "isMyBook");
                    // An "isMyBook" of 0 adds the book to the user's bookcase, and any other value
                    // removes it.
                    addMyBook(isMyBook == 0);
                    break;
                case R.id.llReadAges:
                case R.id.tvAgeMore:
                    readAgesClick();
                    break;
                case R.id.tvTopicEntry:
                    // Packs the book's id, name and cover size into a JSON string for the
                    // discussion list page.
                    int pk = JsonUtil.getItemInt(mBookInfo, "pk");
                    JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("bookId", pk);
                    jsonObject.addProperty("name",
                            JsonUtil.getItemString(mBookInfo, "name"));
                    jsonObject.addProperty("frontCover",
                            JsonUtil.getItemString(mBookInfo, "frontCover"));
                    jsonObject.addProperty("frontCoverWidth",
                            JsonUtil.getItemString(mBookInfo, "frontCoverWidth"));
                    jsonObject.addProperty("frontCoverHeight",
                            JsonUtil.getItemString(mBookInfo, "frontCoverHeight"));

                    MoreDiscusssActivity.launch(activity,
                            bookId, jsonObject.toString());
                    break;
                case R.id.tvBooklistEntry:
                    MoreBookListByBookActivity.launch(activity,bookId);
                    break;
                case R.id.tvGuessYouLike:
                    // The "guess you like" and author-works pages receive the related-book JSON
                    // already in the book map, so they need no second lookup.
                    GuessYouLikeActivity.launch(activity,
                            JsonUtil
                                    .getItemString(
                                            mBookInfo,
                                            "likeThisBookKidsAlsoLikeBookArrayJson"));
                    break;
                case R.id.tvAuthorOtherBooks:
                    AuthorOtherBooksActivity.launch(
                            activity,
                            JsonUtil.getItemInt(mBookInfo, "pk"),
                            JsonUtil.getItemString(mBookInfo,
                                    "worksCollectionArrayJson"));
                    break;
                case R.id.llBookFeatures:
                    BookInfoTagsActivity.launch(activity, bookId,
                            JsonUtil.getItemString(mBookInfo, "name"));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds the tag bar for the full comment list. Synthetic tags with negative pks are placed
     * before the server's feature tags. Each one is inserted at index 0, so they are added in
     * reverse. For example, good=3, bad=0 and inPage=2 gives [全部 -1, 最新 -5, 好评 -2, 有图书评 -4,
     * ...server tags]. selectTag names the tag to select.
     */
    private void jumpMoreComment(int selectTag) {
        String strTags = JsonUtil.getItemString(mBookInfo,
                "bookFeaturesWithContentArrayJson");
        int goodCommentCount = JsonUtil.getItemInt(mBookInfo,
                "goodCommentCount");

        int badCommentCount = JsonUtil.getItemInt(mBookInfo,
                "badCommentCount");
        int inPageCommentCount = JsonUtil.getItemInt(mBookInfo,
                "inPageCommentCount");


        List<Map<String, Object>> listTags = JsonUtil
                .jsonToList(strTags);
        // Tags for photo, bad and good comments appear only when their counts are positive. "最新"
        // and "全部" are always added.
        if (inPageCommentCount > 0) {
            listTags.add(0, geneIdNameCount(-4, "有图书评"));
        }
        if (badCommentCount > 0) {
            listTags.add(0, geneIdNameCount(-3, "差评"));
        }
        if (goodCommentCount > 0) {
            listTags.add(0, geneIdNameCount(-2, "好评"));
        }

        listTags.add(0, geneIdNameCount(-5, "最新"));
        listTags.add(0, geneIdNameCount(-1, "全部"));
        TCAgent.onEvent(activity, "单本书书评标签");
        MoreBookcommentActivity.launch(
                activity,
                bookId,
                JsonUtil.objectToJson(listTags),
                selectTag,
                JsonUtil.getItemInt(mBookInfo,
                        "commentCount"));
    }

    /**
     * Builds a tag map in the same pk, name and count form as the server tags. The count is always
     * 0.
     */
    private Map<String, Object> geneIdNameCount(int pk, String name) {
        Map<String, Object> idNameMap = new HashMap<String, Object>();
        idNameMap.put("pk", pk);
        idNameMap.put("name", name);
        idNameMap.put("count", 0);
        return idNameMap;
    }

    /**
     * Runs only after a wishlist change. It notifies the home list through HomeFragment and
     * refreshes the book in any recommendation or list screen still alive through its static
     * reference.
     */
    private void refreshBefore() {
        if (this.isUpdateBookStatus) {
            HomeFragment.sendDataChange(activity, bookId,
                    true);
            if (MoreRecommendBooksActivity.moreRecommendBooksActivity != null) {
                MoreRecommendBooksActivity.moreRecommendBooksActivity
                        .refreshSingleBook(bookId);
            }
            if (BookListInfoActivity.bookListInfoActivity != null) {
                BookListInfoActivity.bookListInfoActivity.refreshOneBooklistBook(
                        bookId);
            }
            if (BookListInfoActivity2.bookListInfoActivity2 != null) {
                BookListInfoActivity2.bookListInfoActivity2.refreshOneBooklistBook(
                        bookId);
            }
        }
    }

    /**
     * Shows the full reading-age distribution as bars in a dialog. Each bar's width is count *
     * maxWidth / maxCount, with maxWidth being 150dp in pixels. For example, at 300 px, counts of
     * 10 and 4 give 300 px and 120 px. Nothing is shown when the distribution list is empty.
     */
    private void readAgesClick() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        View alertDialogView = View.inflate(activity, R.layout.all_read_age,
                null);
        LinearLayout llAllAges = (LinearLayout) alertDialogView
                .findViewById(R.id.llAllReadAge);
        TextView tvDes = (TextView) alertDialogView.findViewById(R.id.tvDes);
        // The caption takes the number of children whose records produced the chart.
        tvDes.setText(String.format("根据%d位孩子的阅读记录产生",
                JsonUtil.getItemInt(mBookInfo, "readingChildCount")));

        String strAges = JsonUtil.getItemString(mBookInfo,
                "readingAgeDistributionArrayJson");
        List<Map<String, Object>> listAges = JsonUtil
                .jsonToList(strAges);

        if (listAges.size() != 0) {
            // The largest count fills the full 150dp width, and the others scale against it.
            int maxCount = 0;
            int maxWidth = SystemUtils.dipToPixel(activity, 150);
            for (Map<String, Object> item : listAges) {
                int count = JsonUtil.getItemInt(item, "count");
                if (count > maxCount) {
                    maxCount = count;
                }
            }
            for (Map<String, Object> item : listAges) {

                LinearLayout rowLL = (LinearLayout) LayoutInflater.from(this)
                        .inflate(R.layout.bar_chart_new, null);
                TextView tvTitle = (TextView) rowLL.findViewById(R.id.barTitle);
                View vHas = rowLL.findViewById(R.id.vHas);
                TextView tvNum = (TextView) rowLL.findViewById(R.id.barNum);
                tvTitle.setText(JsonUtil.getItemString(item, "name"));

                int count = JsonUtil.getItemInt(item, "count");

                int width = count * maxWidth / maxCount;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vHas
                        .getLayoutParams();
                lp.width = width;
                vHas.setLayoutParams(lp);

                // The percent string is parsed and shown with one decimal, e.g. "37.456" becomes
                // "37.5%".
                String strPercent = JsonUtil.getItemString(item, "percent");
                tvNum.setText(String
                        .format("%s%%",
                                StringUtil.double2StringFormat(
                                        Double.parseDouble(strPercent),
                                        "###0.0")));

                llAllAges.addView(rowLL);
            }

            final AlertDialog tempDialog = alertDialog.create();
            // setView with zero spacing makes the inflated chart fill the dialog edge to edge.
            tempDialog.setView(alertDialogView, 0, 0, 0, 0);
            tempDialog.setCanceledOnTouchOutside(true);
            // Tapping the chart closes the dialog, as does tapping outside it.
            llAllAges.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tempDialog.dismiss();

                }
            });
            tempDialog.show();
        }
    }

    /**
     * 发送广播，通知此书的状态改变
     */
    public static void sendDataChange(Context cxt, int bookid) {
        // Uses the lowercase "bookid" key that the receiver reads, so every open page for that
        // book reloads.
        Intent intent = new Intent(action);
        intent.putExtra("bookid", bookid);
        cxt.sendBroadcast(intent);
    }

    /**
     * The one popup this page tracks, replaced by the title-copy popup or the error-report popup.
     */
    private SingleChoosePopup mSingleChoosePopup;

    /**
     * Adds or removes a book in the user's bookcase with a caller-chosen type. Adding POSTs to
     * addMyBook with a body whose "J" holds the inner JSON as a string and whose "C" is 0.
     * Removing GETs deleteMyBook with user and book in the path and an empty JSON body. Success
     * needs code "M" equal to "1001" and "J" equal to "1". The listener may be null.
     */
    public static void doIHave(final Context cxt, final boolean add,
                               final int bookId, int type, final onOtsListener listener) {
        JsonObject jsonObject = new JsonObject();
        if (add) {
            JsonObject dataObject = new JsonObject();
            dataObject.addProperty("userId", MainActivity.userId);
            dataObject.addProperty("bookId", bookId);
            dataObject.addProperty("type", type);
            // "J" carries the serialized inner object, not a nested JSON object.
            jsonObject.addProperty("J", dataObject.toString());
            jsonObject.addProperty("C", 0);
        }

        String url;
        if (add) {
            url = "http://www.bookapp.example:83/Reading.svc/addMyBook";
        } else {
            url = "http://www.bookapp.example:83/Reading.svc/deleteMyBook/" + MainActivity.userId + "/"
                    + bookId;
        }
        // The loading dialog is shown in onStart and dismissed in both completion callbacks.
        final Dialog dialog = Const.createAnimationDailog(cxt);
        XutilsHttpClient.sendHttpJson(cxt,
                add ? HttpRequest.HttpMethod.POST : HttpRequest.HttpMethod.GET, url,
                jsonObject.toString(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (cxt != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil
                                    .jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                String resultCode = resultMap.get("M")
                                        + "";
                                String j = resultMap.get("J") + "";
                                // Both the result code and the "J" flag must match. Any other
                                // reply counts as failure.
                                if (resultCode.equals("1001")
                                        && "1".equals(j)) {
                                    if (listener != null) {
                                        listener.onSuccess();
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onFailure();
                                    }
                                    // The failure toast is shown only for a server-side refusal. A
                                    // network failure only calls the listener.
                                    CustomToast.showWorningToast(cxt, "失败");
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (cxt != null) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (cxt != null) {
                            if (listener != null) {
                                listener.onFailure();
                            }
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Callback for doIHave. onFailure covers both a refused request and a network error.
     */
    public static interface onOtsListener {
        public void onSuccess();

        public void onFailure();
    }

    /**
     * Login success only needs a full reload of the book data.
     */
    public void successLoginRefresh() {
        onRefresh();
    }

    public void refreshData() {
        onRefresh();
    }

    /**
     * The pull-to-refresh hook, which every reload path in this page goes through.
     */
    @Override
    public void onRefresh() {
        getBookInfo();
    }

    /**
     * Changes only tv's left drawable, using the selected or unselected icon.
     */
    private void setSelectedStyle(LinearLayout llbg, TextView tv,
                                  boolean selected) {
        int resId = selected ? R.drawable.sin_read_want_read_select
                : R.drawable.sin_read_want_read;
        tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(resId), null, null, null);
    }


    /**
     * Binds only when data exists and the header is attached. mBookInfo is assigned before any
     * bind call because bindReaded reads it back through setBookCaseStyle. The bind calls then
     * fill the header in layout order.
     */
    private void onSetBookInfo(List<Map<String, Object>> datas) {
        if (datas != null && datas.size() != 0 && mLoadListView.getHeaderViewsCount() != 0) {
            final Map<String, Object> map = datas.get(0);
            mBookInfo = map;

            View v = vHeader;
            v.setVisibility(View.VISIBLE);
            int frontCoverWidth = JsonUtil.getItemInt(map,
                    "frontCoverWidth");
            int frontCoverHeight = JsonUtil.getItemInt(map,
                    "frontCoverHeight");

            // 计算封面大图的显示宽高
            Map<String, Object> mapBookSize = SystemUtils.computeBigPictureSize(
                    frontCoverWidth, frontCoverHeight);
            // The cover image is requested at the display size computed from the book's original
            // cover width and height.
            frontCoverWidth = JsonUtil.getItemInt(mapBookSize, "width");
            frontCoverHeight = JsonUtil.getItemInt(mapBookSize, "height");
            HImageLoader
                    .displayImage(
                            HImageLoader
                                    .getBookImgUrl2(JsonUtil.getItemString(map,
                                            "frontCover"), frontCoverWidth,
                                            frontCoverHeight),
                            (ImageView) v.findViewById(R.id.ivCover),
                            HImageLoader.createOptions(0, 0));


            // A tap on the title opens the publishing details, and a long press offers to copy the
            // name.
            v.findViewById(R.id.tvName).setOnClickListener(this);
            ((TextView) v.findViewById(R.id.tvName)).setText(JsonUtil
                    .getItemString(map, "name"));

            // The publish block reuses the same onClick branch as the title.
            bindPublishInfo(map);
            ((TextView) vHeader.findViewById(R.id.tvName))
                    .setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {

                            itemLongClickAction(JsonUtil.getItemString(map, "name"), true);
                            return true;
                        }
                    });


            bindScoreInfo(map); // 评分信息
            bindReaded(map); //阅读与收藏
            vCreator.setVisibility(View.GONE);
            vCreator.setOnClickListener(null);

            bindBrief(map); // 简介
            bindInsidePage(map); //大家分享的内页照片
            bindFeatureTag(map); // 书的特征标签
            bindBookUser(map); // 书的持有者
            bindReadAge(map); // 焦点读者年龄
            bindEntry(map); // 相关讨论 相关书单 作者其它作品
            bindComments(v, map); // 全部书评
        }
    }


    /**
     * Each non-empty author, press and date value gets its label prefix, and empty ones become "".
     * They are joined with StringUtil.joinString using a newline separator, and the text opens the
     * publishing details when tapped.
     */
    private void bindPublishInfo(Map<String, Object> map) {
        String author = JsonUtil.getItemString(map, "author");
        String press = JsonUtil.getItemString(map, "press");
        String publishDate = JsonUtil.getItemString(map, "publishDate");
        if (StringUtil.isNullOrEmpty(author)) {
            author = "";
        } else {
            author = "作者：" + author;
        }
        if (StringUtil.isNullOrEmpty(press)) {
            press = "";
        } else {
            press = "出版社：" + press;
        }
        if (StringUtil.isNullOrEmpty(publishDate)) {
            publishDate = "";
        } else {
            publishDate = "出版时间：" + publishDate;
        }
        String strPublish = StringUtil.joinString(author,
                press, "\n");
        strPublish = StringUtil.joinString(strPublish,
                publishDate, "\n");
        TextView tvPublish = ((TextView) vHeader.findViewById(R.id.tvPublish));
        tvPublish.setText(strPublish);
        tvPublish.setOnClickListener(this);
    }

    /**
     * "star" is parsed as a float, or 0 when empty. The score block is hidden when owners, scores
     * and comments are all zero. Otherwise each count label appears only when its count is
     * positive, and the map is kept as the block's tag.
     */
    private void bindScoreInfo(Map<String, Object> map) {
        String strStar = JsonUtil.getItemString(map, "star");
        float star = 0;
        if (TextUtils.isEmpty(strStar)) {
            star = 0.0f;
        } else {
            star = Float.parseFloat(strStar);
        }
        int hasCount = JsonUtil.getItemInt(map,
                "hasThisBookUserCount");
        int scoreCount = JsonUtil.getItemInt(map, "scoreCount");
        int commentCount = JsonUtil.getItemInt(map,
                "commentCount");
        LinearLayout llScore = (LinearLayout) vHeader.findViewById(R.id.llScore);
        if (hasCount == 0 && scoreCount == 0 && commentCount == 0) {
            llScore.setVisibility(View.GONE);
        } else {
            TextView tvHaveCount = (TextView) vHeader.findViewById(R.id.tvHaveCount);
            TextView tvCommentCount = (TextView) vHeader.findViewById(R.id.tvCommentCount);
            TextView tvScoreCount = (TextView) vHeader.findViewById(R.id.tvScoreCount);
            tvHaveCount.setVisibility(geneVisable(hasCount > 0));
            tvCommentCount.setVisibility(geneVisable(commentCount > 0));
            tvScoreCount.setVisibility(geneVisable(scoreCount > 0));
            tvHaveCount.setText(String.format("%d人有", hasCount));
            tvCommentCount.setText(String.format("%d条书评", commentCount));
            tvScoreCount.setText(String.format("%d条评价", scoreCount));

            llScore.setVisibility(View.VISIBLE);
            llScore.setOnClickListener(this);
            llScore.setTag(map);

            RatingBar rbar = (RatingBar) vHeader.findViewById(R.id.rbar);
            rbar.setRating(star);
        }


    }

    /**
     * The first entry of "myCommentJson" counts as commented when its "parentsFlag" is 1 or its
     * "childDataArrayJson" is not "[]". A "readFlag" of 0 shows the wishlist controls. Any other
     * value shows the "read" block, which is filled only when commented.
     */
    private void bindReaded(Map<String, Object> map) {
        // 阅读与收藏
        myStar = JsonUtil.getItemInt(map, "myStar");
        String strMyComment = JsonUtil.getItemString(map, "myCommentJson");
        List<Map<String, Object>> list = JsonUtil
                .jsonToList(strMyComment);
        Map<String, Object> item = null;
        boolean isCommented = false;
        if (list != null && list.size() > 0) {
            item = list.get(0);
            if (JsonUtil.getItemInt(item, "parentsFlag") == 1
                    || !JsonUtil.getItemString(item, "childDataArrayJson")
                    .equals("[]")) {
                isCommented = true;
            }
        }
        int readFlag = JsonUtil.getItemInt(map, "readFlag");
        if (readFlag == 0) {
            llWishlistAndReaded.setVisibility(View.VISIBLE);
            llRead.setVisibility(View.GONE);
            int wishlistFlag = JsonUtil.getItemInt(map, "wishlistFlag");
            setCbxText2(wishlistFlag);

            setSelectedStyle(llWishlist, cbx2,
                    wishlistFlag == 1);
        } else {
            llWishlistAndReaded.setVisibility(View.GONE);
            llRead.setVisibility(View.VISIBLE);
            if (isCommented) {
                List<Map<String, Object>> listChildren = JsonUtil
                        .jsonToList(JsonUtil.getItemString(item,
                                "childDataArrayJson"));

                String strTime = JsonUtil.getItemString(item,
                        "createTimeDisplayString");
                String strContent = JsonUtil.getItemString(item,
                        "content");
                RatingBar rmybar = (RatingBar) vHeader.findViewById(R.id.rmybar);
                rmybar.setRating(JsonUtil.getItemInt(item, "star"));
                String strChild;
                // The reader label is "我" for a parent's own comment or when no child is attached.
                // Otherwise it is the first child's nickname.
                if (JsonUtil.getItemInt(item, "parentsFlag") == 1
                        || listChildren == null || listChildren.size() == 0) {
                    strChild = "我";
                } else {
                    strChild = JsonUtil.getItemString(
                            listChildren.get(0), "nickname");
                }

                ((TextView) vHeader.findViewById(R.id.tvChild)).setText(strChild
                        + "读过");
                ((TextView) vHeader.findViewById(R.id.tvReadDate))
                        .setText(strTime);
                TextView tvMyComment = ((TextView) vHeader.findViewById(R.id.tvMyComment));
                // Either the user's comment text or the "write comment" entry is shown, never
                // both.
                boolean contentIsEmpty = TextUtils.isEmpty(strContent);
                tvMyComment.setVisibility(geneVisable(!contentIsEmpty));
                tvMyComment.setText(strContent);
                tvWriteComment.setVisibility(geneVisable(contentIsEmpty));
            }
        }
        // Reads mBookInfo rather than map, so onSetBookInfo must assign the field first.
        setBookCaseStyle(JsonUtil.getItemInt(mBookInfo,
                "isMyBook"));
    }

    /**
     * 1 shows the "already in bookcase" style in grey, and any other value shows the red "add"
     * style.
     */
    private void setBookCaseStyle(int isMyBook) {
        tvBookCase.setText(isMyBook == 1 ? "已在书房" : "放入书房");
        tvBookCase.setBackgroundResource(isMyBook == 1 ? R.drawable.xml_cbxtext_bg
                : R.drawable.xml_red_stroke);
        tvBookCase.setTextColor(tvBookCase.getResources().getColor(
                isMyBook == 1 ? R.color.text_light_gray : R.color.red));
    }

    /**
     * The brief block is shown only for a non-empty introduction. The toggle listener flips
     * "isall" between 0 and 1: 0 becomes -1 and is reset to 1, while 1 becomes 0. It then reposts
     * run to apply the change.
     */
    private void bindBrief(final Map<String, Object> map) {
        // 简介
        String intro = JsonUtil.getItemString(map, "introduction");
        llBrief.setVisibility(geneVisable(!TextUtils.isEmpty(intro)));
        if (!TextUtils.isEmpty(intro)) {
            tvBookInfo.setText(intro);
            // Posted so run reads the line count after layout.
            tvBookInfo.post(run);
        }
        tvOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int key = JsonUtil.getItemInt(map, "isall");
                if (--key < 0) {
                    key = 1;
                }
                map.put("isall", key);
                tvBookInfo.post(run);
            }
        });

        String tableOfContents = JsonUtil.getItemString(map,
                "tableOfContents");

        // The divider line always follows the contents entry's visibility.
        tvList.setVisibility(geneVisable(!TextUtils
                .isEmpty(tableOfContents)));
        vListLine.setVisibility(tvList.getVisibility());
    }

    /**
     * Shows up to seven owner avatars and the owner count. When there are no owners, the count
     * text and bookcase button get a 10dp bottom margin, and otherwise the margin is 0.
     */
    private void bindBookUser(final Map<String, Object> map) {// 书的持有者

        final int hasThisBookUserCount = JsonUtil.getItemInt(
                map, "hasThisBookUserCount");
        rlHasUser.setVisibility(geneVisable(hasThisBookUserCount > 0));
        // Placeholder text for zero owners, overwritten below when owners exist.
        tvHasCount.setText("暂无书友有这本书");
        int bottomMargin = 0;
        if (hasThisBookUserCount <= 0) {
            bottomMargin = SystemUtils.dipToPixel(tvHasCount.getContext(), 10);
        }
        RelativeLayout.LayoutParams vLayoutParams = (RelativeLayout.LayoutParams) tvHasCount
                .getLayoutParams();
        vLayoutParams.setMargins(0, 0, 0, bottomMargin);
        tvHasCount.setLayoutParams(vLayoutParams);
        RelativeLayout.LayoutParams vLayoutParams2 = (RelativeLayout.LayoutParams) tvBookCase
                .getLayoutParams();
        vLayoutParams2.setMargins(0, 0, 0, bottomMargin);
        tvBookCase.setLayoutParams(vLayoutParams2);
        if (hasThisBookUserCount > 0) {
            llWhoHas.setOnClickListener(this);
            rlHasUser.setOnClickListener(this);
            tvHasCount.setText(String.format("谁有这本书(%d)",
                    hasThisBookUserCount));
            // 有这本书的书友
            String whoHasThisBookJson = JsonUtil.getItemString(
                    map, "whoHasThisBookJson");
            List whoHasArray = JsonUtil.jsonToList(whoHasThisBookJson);
            DiscussTypeAdapter.HUserHeadAdapter mHeadAdapter = new DiscussTypeAdapter.HUserHeadAdapter();
            hlUser.setAdapter(mHeadAdapter);
            // subList keeps a view of only the first seven owners for the strip.
            if (whoHasArray.size() > 7) {
                whoHasArray = whoHasArray.subList(0, 7);
            }
            mHeadAdapter.setData(whoHasArray);

            hlUser.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The owner list opens on ACTION_DOWN. Returning false still lets the strip
                    // handle the touch.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        WhoHasWantReadActivity.launch(
                                activity, true, bookId,
                                hasThisBookUserCount,
                                JsonUtil.getItemString(map, "name"));
                    }
                    return false;
                }
            });

        }
    }

    /**
     * Shows the top reading ages as bars scaled like readAgesClick. The "more" entry and tap
     * handler appear only when "bookCommentChildCount" is above 3.
     */
    private void bindReadAge(Map<String, Object> map) {// 焦点读者年龄

        int totalCount = JsonUtil.getItemInt(map,
                "bookCommentChildCount");
        String strAges = JsonUtil.getItemString(map,
                "topReadingAgeDistributionArrayJson");
        List<Map<String, Object>> listAges = JsonUtil
                .jsonToList(strAges);
        llReadAges
                .setVisibility(geneVisable(listAges != null
                        && listAges.size() > 0));
        llReadAges.setOnClickListener(totalCount > 3 ? this : null);
        tvAgeMore.setVisibility(geneVisable(totalCount > 3));
        if (listAges.size() != 0) {

            TextView tvReadAge = (TextView) llReadAges
                    .findViewById(R.id.tvReadAge);
            tvReadAge.setText(String.format("阅读年龄(%d)",
                    JsonUtil.getItemInt(map, "readingChildCount")));
            // Cleared first because this runs on every reload and would otherwise add duplicate
            // rows.
            llReadAge.removeAllViews();
            int maxCount = 0;
            int maxWidth = SystemUtils.dipToPixel(activity, 150);
            for (Map<String, Object> item : listAges) {
                int count = JsonUtil.getItemInt(item, "count");
                if (count > maxCount) {
                    maxCount = count;
                }
            }
            for (Map<String, Object> item : listAges) {

                LinearLayout rowLL = (LinearLayout) LayoutInflater.from(this)
                        .inflate(R.layout.bar_chart_new, null);
                TextView tvTitle = (TextView) rowLL.findViewById(R.id.barTitle);
                View vHas = rowLL.findViewById(R.id.vHas);
                TextView tvNum = (TextView) rowLL.findViewById(R.id.barNum);
                tvTitle.setText(JsonUtil.getItemString(item, "name"));

                int count = JsonUtil.getItemInt(item, "count");

                int width = count * maxWidth / maxCount;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vHas
                        .getLayoutParams();
                lp.width = width;
                vHas.setLayoutParams(lp);

                String strPercent = JsonUtil.getItemString(item, "percent");
                tvNum.setText(String
                        .format("%s%%",
                                StringUtil.double2StringFormat(
                                        Double.parseDouble(strPercent),
                                        "###0.0")));

                llReadAge.addView(rowLL);
            }

        }

    }

    /**
     * Each entry shows its count with a unit, or "(暂无)" when the count is 0 or below. For example,
     * topicCount 5 gives "相关讨论(5条)".
     */
    private void bindEntry(Map<String, Object> map) {// 相关讨论 相关书单 作者其它作品
        int topicCount = JsonUtil.getItemInt(map, "topicCount");
        int booklistCount = JsonUtil.getItemInt(map, "booklistCount");
        int worksCollectionCount = JsonUtil.getItemInt(
                map, "worksCollectionCount");
        int likeCount = JsonUtil.getItemInt(map,
                "likeThisBookKidsAlsoLikeBookCount");

        tvTopicEntry.setText("相关讨论"
                + (topicCount > 0 ? "(" + topicCount + "条)" : "(暂无)"));
        tvBooklistEntry.setText("相关书单"
                + (booklistCount > 0 ? "(" + booklistCount + "个)" : "(暂无)"));
        tvGuessYouLike.setText("猜你喜欢"
                + (likeCount > 0 ? "(" + likeCount + "本)" : "(暂无)"));
        tvAuthorOtherBooks.setText("作者其它作品"
                + (worksCollectionCount > 0 ? "("
                + worksCollectionCount + "本)" : "(暂无)"));
    }

    /**
     * The photo block is shown when there is at least one photo. The arrow and tap handler are
     * added only for more than 10 photos.
     */
    private void bindInsidePage(Map<String, Object> map) {// 大家分享的内页照片
        int inPageCount = JsonUtil.getItemInt(map,
                "inPageCount");
        llInsidePage.setVisibility(geneVisable(inPageCount > 0));
        tvInsidePage.setText(String.format("大家分享的内页照片(%d张)", inPageCount));
        tvInsidePage
                .setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        inPageCount > 10 ? getResources().getDrawable(
                                R.drawable.home_arrow) : null, null);
        llInsidePage.setOnClickListener(inPageCount > 10 ? this : null);

        // 大家分享的内页照片
        String strInsidePages = JsonUtil.getItemString(map,
                "inPagePictureArrayJson");
        List<Map<String, Object>> listInsidePages = JsonUtil
                .jsonToList(strInsidePages);
        if (listInsidePages != null && listInsidePages.size() > 0) {
            final SquareImgHAdapter pAdapter = new SquareImgHAdapter();
            hlistPicture.setAdapter(pAdapter);
            hlistPicture.setSelection(0);
            pAdapter.setData(listInsidePages);
            // During a move, the parent is asked not to intercept, so horizontal swipes stay with
            // the strip. Release or cancel gives scrolling back to the list. Returning false lets
            // the strip handle the event.
            hlistPicture.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    return false;
                }
            });
            hlistPicture
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(
                                AdapterView<?> parent, View view,
                                int position, long id) {
                            try {
                                List<Map<String, Object>> datas = pAdapter
                                        .getData();
                                if (datas != null && datas.size() > 0) {
                                    // The tapped photo and every photo in the strip are turned
                                    // into scaled image URLs, and the viewer opens on the tapped
                                    // one.
                                    Map<String, Object> mapBookSize = SystemUtils
                                            .computeBigPictureSize(
                                                    JsonUtil.getItemInt(
                                                            datas.get(position),
                                                            "width"),
                                                    JsonUtil.getItemInt(
                                                            datas.get(position),
                                                            "height"));
                                    String pic = HImageLoader
                                            .getBookImgUrl2(
                                                    JsonUtil.getItemString(
                                                            datas.get(position),
                                                            "fileName"),
                                                    JsonUtil.getItemInt(
                                                            mapBookSize,
                                                            "width"),
                                                    JsonUtil.getItemInt(
                                                            mapBookSize,
                                                            "height"));
                                    ArrayList<String> pics = new ArrayList<String>();
                                    for (Map<String, Object> map : datas) {
                                        Map<String, Object> mapBookSize1 = SystemUtils
                                                .computeBigPictureSize(
                                                        JsonUtil
                                                                .getItemInt(map,
                                                                        "width"),
                                                        JsonUtil.getItemInt(
                                                                map, "height"));
                                        pics.add(HImageLoader
                                                .getBookImgUrl2(
                                                        JsonUtil.getItemString(
                                                                map, "fileName"),
                                                        JsonUtil.getItemInt(
                                                                mapBookSize1,
                                                                "width"),
                                                        JsonUtil.getItemInt(
                                                                mapBookSize1,
                                                                "height")));

                                    }
                                    LookPhotoActivity.launch(view.getContext(), pic,
                                            pics);
                                } else {
                                    return;
                                }
                            } catch (Exception e) {
                            }

                        }
                    });
        }
    }

    /**
     * The comment section and footer are hidden when there are no latest comments. Otherwise the
     * adapter shows them, and the footer appears only when fewer are shown than the total. For
     * example, 3 shown of 12 makes it visible.
     */
    private void bindComments(View v, Map<String, Object> map) {// 全部书评
        int allCommentCount = JsonUtil.getItemInt(map,
                "commentCount");
        List<Map<String, Object>> listComments = JsonUtil
                .jsonToList(JsonUtil.getItemString(map,
                        "latestCommentJson"));
        boolean hasComment = listComments != null && listComments.size() > 0;

        vBookComment.setVisibility(geneVisable(hasComment));
        tvMoreComment.setText(String.format("全部书评%d条",
                allCommentCount));
        if (!hasComment) {
            view_foot.setVisibility(View.GONE);
        } else {

            tvComments.setText("书评(" + allCommentCount + "条)");
            mAdapter.setData(listComments);
            boolean more = listComments.size() < allCommentCount;
            view_foot.setVisibility(geneVisable(more));
            v.findViewById(R.id.vMoreBC).setVisibility(View.GONE);
        }
    }

    /**
     * Lays tags out in wrapped rows. A running width w adds each tag's text width plus 35dp, and
     * the row limit is the screen width minus 35dp. For example, at 1080 px and density 3 the
     * limit is 975. Tags costing 405 px each fit two per row, since 1215 exceeds 975.
     */
    private void bindFeatureTag(Map<String, Object> map) {// 书的特征标签
        String strTags = JsonUtil.getItemString(map,
                "bookFeaturesArrayJson");
        List<Map<String, Object>> listTags = JsonUtil
                .jsonToList(strTags);
        llFeatureTag.setVisibility(listTags != null && listTags.size() > 0 ? View.VISIBLE
                : View.GONE);
        // The features entry follows the tag area's visibility.
        llBookFeatures.setVisibility(llFeatureTag.getVisibility());
        // Cleared so a reload does not stack old tag rows.
        llFeatureTag.removeAllViews();
        if (listTags != null && listTags.size() > 0) {
            int size = listTags.size();
            int screenW = DipUtil.getScreenWidth()
                    - DipUtil.getIntDip(35);
            int w = 0;
            LinearLayout rowLL = null;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.rightMargin = DipUtil.getIntDip(5);
            params.bottomMargin = DipUtil.getIntDip(1);
            for (int i = 0; i < size; i++) {
                if (rowLL == null) {
                    rowLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
                }
                Map<String, Object> tagMap = listTags.get(i);
                int tagId = JsonUtil.getItemInt(tagMap, "pk");
                String tagName = JsonUtil.getItemString(tagMap, "name");
                int count = JsonUtil.getItemInt(tagMap, "count");
                // A count of 0 shows the bare name. Otherwise it reads "name(count)".
                tagName = count == 0 ? tagName : String.format("%s(%d)", tagName, count);
                TextView tagItem = (TextView) LayoutInflater.from(this)
                        .inflate(R.layout.tag_item1, null);
                // The pk is stored as a string tag and parsed back on click. The comment page gets
                // the bare feature name without its count.
                tagItem.setTag(tagId + "");
                tagItem.setText(tagName);
                tagItem.setTextColor(getResources().getColor(R.color.text_deep_gray));
                tagItem.setBackgroundResource(R.drawable.xml_pink_bg);
                final String featureName = JsonUtil.getItemString(tagMap, "name");
                tagItem.setOnClickListener(view -> RecommendBookCommentActivity.launch(activity,
                        Integer.parseInt(view.getTag().toString()), featureName));// 这个标签的书评
                TextPaint paint = tagItem.getPaint();
                int width = (int) Layout.getDesiredWidth(tagName, 0,
                        tagName.length(), paint);
                // 一行放不下时换行
                w = w + width + DipUtil.getIntDip(35);
                // A new row starts only when the current row already holds a tag. A single tag
                // wider than the limit is still placed in its own row.
                if (w > screenW && rowLL.getChildCount() > 0) {
                    // The new row's running width starts with the tag that did not fit.
                    w = width + DipUtil.getIntDip(35);
                    llFeatureTag.addView(rowLL, params);
                    rowLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
                }
                rowLL.addView(tagItem, params);
            }
            // The last row is added after the loop, and it always holds at least one tag.
            llFeatureTag.addView(rowLL, params);
        }
    }


    /**
     * Builds an HTML list of the publishing fields in a fixed order, joined by "<br/>". addTitle
     * returns "" for any empty field.
     */
    private String geneBookPublishInfo() {
        String name = JsonUtil.getItemString(mBookInfo, "name");// 书名
        String seriesTitle = JsonUtil.getItemString(mBookInfo, "seriesTitle");// 丛书名
        String chineseOrForeignLanguageBookName = JsonUtil.getItemString(mBookInfo,
                "chineseOrForeignLanguageBookName");// 中外文书名
        String author = JsonUtil.getItemString(mBookInfo, "author");// 作者
        String translator = JsonUtil.getItemString(mBookInfo, "translator");// 译者
        String press = JsonUtil.getItemString(mBookInfo, "press");// 出版社
        String publishDate = JsonUtil.getItemString(mBookInfo, "publishDate");// 出版时间
        String edition = JsonUtil.getItemString(mBookInfo, "edition");// 版次
        String binding = JsonUtil.getItemString(mBookInfo, "binding");// 装帧
        String language = JsonUtil.getItemString(mBookInfo, "language");// 语言（字符串）
        String lexileMeasure = JsonUtil.getItemString(mBookInfo, "lexileMeasure");// 兰斯指数
        String gradeLevel = JsonUtil.getItemString(mBookInfo, "gradeLevel");// 适合年级（字符串）
        String ownedCategories = JsonUtil.getItemString(mBookInfo, "ownedCategories");// 类别（字符串）
        String wordCount = JsonUtil.getItemString(mBookInfo, "wordCount");// 字数
        String pages = JsonUtil.getItemString(mBookInfo, "pages");// 页数
        String sizeOfTheBook = JsonUtil.getItemString(mBookInfo, "sizeOfTheBook");// 开本（字符串）
        String isbn13 = JsonUtil.getItemString(mBookInfo, "isbn13");// ISBN

        String strPublish = "";
        strPublish = addJoinString(strPublish, "书名", name);
        strPublish = addJoinString(strPublish, "丛书名", seriesTitle);
        strPublish = addJoinString(strPublish, "中外文书名",
                chineseOrForeignLanguageBookName);
        strPublish = addJoinString(strPublish, "作者", author);
        strPublish = addJoinString(strPublish, "译者", translator);
        strPublish = addJoinString(strPublish, "出版社", press);
        strPublish = addJoinString(strPublish, "出版时间", publishDate);
        strPublish = addJoinString(strPublish, "版次", edition);
        strPublish = addJoinString(strPublish, "装帧", binding);
        strPublish = addJoinString(strPublish, "语言", language);
        strPublish = addJoinString(strPublish, "兰斯指数", lexileMeasure);
        strPublish = addJoinString(strPublish, "适合年级", gradeLevel);
        strPublish = addJoinString(strPublish, "类别", ownedCategories);
        strPublish = addJoinString(strPublish, "字数", wordCount);
        strPublish = addJoinString(strPublish, "页数", pages);
        strPublish = addJoinString(strPublish, "开本", sizeOfTheBook);
        strPublish = addJoinString(strPublish, "ISBN", isbn13);
        return strPublish;
    }

    /**
     * Appends one labelled field to the HTML text with a "<br/>" separator through
     * StringUtil.joinString.
     */
    private String addJoinString(String orgString, String aTitle,
                                 String newString) {
        return StringUtil.joinString(orgString,
                addTitle(aTitle, newString), "<br/>");
    }

    /**
     * 添加标题
     *
     * @param aTitle    title
     * @param orgString 内容
     */
    private String addTitle(String aTitle, String orgString) {
        // Pads labels with &nbsp; so values line up. "书名:" (3 chars) gets 8, a 3-character label
        // plus ":" gets 4, "ISBN:" gets 6, and longer labels get none. The label is shown in grey,
        // followed by two spaces and the value.
        if (TextUtils.isEmpty(orgString)) {
            return "";
        }
        String strHalfSpace = "&nbsp;&nbsp;";
        String strOneSpace = strHalfSpace + strHalfSpace;
        String s = aTitle + ":";
        if (s.length() == 3) {
            s = s + strOneSpace + strOneSpace;
        }
        if (s.length() == 4) {
            s = s + strOneSpace;
        }
        if (s.startsWith("ISBN")) {
            s = s + strOneSpace + strHalfSpace;
        }
        s = String.format("<font color='#999999'>%s</font>%s%s", s,
                strHalfSpace, orgString);
        return s;
    }

    /**
     * Maps true to VISIBLE and false to GONE, so hidden views take no space.
     */
    private int geneVisable(boolean isShow) {
        return isShow ? View.VISIBLE : View.GONE;
    }

    /**
     * Here action is the int parameter, not the static broadcast string. 1 shows "已加心愿单".
     */
    private void setCbxText2(int action) {
        cbx2.setText(action == 1 ? "已加心愿单" : "加心愿单");
    }

    /**
     * Requests the book with the user id, the stored longitude and latitude (default "0"), and the
     * book id in the path. On code "M" equal to "1001", "J" is Base64-decoded, GZIP-inflated as
     * UTF-8 into a JSON list, and passed to onSetBookInfo. onfinish runs on both success and
     * failure.
     */
    private void getBookInfo() {
        String strLongitude = MyApplication.getApplication().sp.getString(
                "sp_longitude", "0");
        String strLatitude = MyApplication.getApplication().sp.getString(
                "sp_latitude", "0");
        String url = "http://www.bookapp.example:83/Reading.svc/getServerBookInfo13"
                + "/" + MainActivity.userId + "/" + strLongitude + "/"
                + strLatitude + "/" + bookId + "/" + 10;
        JsonObject jsonObject = new JsonObject();
        final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
                jsonObject.toString(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            onfinish();
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil
                                    .jsonToMap(responseInfo.result);
                            if (resultMap != null) {

                                // Any code other than "1001" shows a failure toast and keeps the
                                // current page.
                                if (!(resultMap.get("M") + "")
                                        .equals("1001")) {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                } else {
                                    String data = resultMap.get("J") + "";

                                    List<Map<String, Object>> datas = JsonUtil
                                            .jsonToList(
                                                    MessageGZIP
                                                            .uncompressToString(
                                                                    Base64.decode(data),
                                                                    "UTF-8"));
                                    if (datas != null) {
                                        onSetBookInfo(datas);
                                    }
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
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            onfinish();
                            dialog.dismiss();
                        }
                    }
                });
    }


    /**
     * Sends the wishlist change with action in the path, 1 to add and 0 to remove. On code "1001"
     * alone, without checking "J", it marks the status changed for refreshBefore and reloads the
     * whole page. A toast appears only when adding.
     */
    private void wishlistToBook(final int action) {
        String url = "http://www.bookapp.example:83/Reading.svc/wishlistToBook"
                + "/" + MainActivity.userId + "/" + bookId + "/"
                + action;
        JsonObject jsonObject = new JsonObject();
        final Dialog dialog = Const.createAnimationDailog(activity);
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
                jsonObject.toString(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil
                                    .jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                String resultCode = resultMap.get("M")
                                        + "";
                                if (resultCode.equals("1001")) {
                                    if (action == 1) {
                                        CustomToast.showRightToast(activity,
                                                "已添加到心愿单");
                                    }
                                    isUpdateBookStatus = true;
                                    onRefresh();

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
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    private void addMyBook(final boolean isAdd) {
        JsonObject jsonObject = new JsonObject();
        // Same request format as doIHave, with a fixed type of 2 for this page's bookcase button.
        if (isAdd) {
            JsonObject dataObject = new JsonObject();
            dataObject.addProperty("userId", MainActivity.userId);
            dataObject.addProperty("bookId", bookId);
            dataObject.addProperty("type", 2);
            jsonObject.addProperty("J", dataObject.toString());
            jsonObject.addProperty("C", 0);
        }

        String url;
        if (isAdd) {
            url = "http://www.bookapp.example:83/Reading.svc/addMyBook";
        } else {
            url = "http://www.bookapp.example:83/Reading.svc/deleteMyBook/" + MainActivity.userId + "/"
                    + bookId;
        }
        final Dialog dialog = Const.createAnimationDailog(activity);
        XutilsHttpClient.sendHttpJson(activity,
                isAdd ? HttpRequest.HttpMethod.POST : HttpRequest.HttpMethod.GET, url,
                jsonObject.toString(), new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            dialog.dismiss();
                            Map<String, Object> resultMap = JsonUtil
                                    .jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                String resultCode = resultMap.get("M")
                                        + "";
                                String j = resultMap.get("J") + "";
                                // Success needs code "1001" and "J" equal to "1". Anything else
                                // shows the failure toast.
                                if (resultCode.equals("1001")
                                        && "1".equals(j)) {
                                    if (isAdd) {
                                        CustomToast.showRightToast(activity,
                                                "已添加到“晒书房”");
                                    }
                                    // Updates the map and views locally without a reload. Adding
                                    // or removing also resets the wishlist flag and the toggle to
                                    // "not added".
                                    mBookInfo.put("isMyBook", isAdd ? 1 : 0);
                                    setBookCaseStyle(isAdd ? 1 : 0);
                                    mBookInfo.put("wishlistFlag", 0);
                                    setCbxText2(0);
                                    setSelectedStyle(llWishlist, cbx2, false);
                                } else {
                                    CustomToast.showWorningToast(activity, "失败");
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
                    public void onFailure(HttpException error, String msg) {
                        if (activity != null) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Runs only for RESULT_OK. A new topic reloads the page. A completed login reloads through
     * successLoginRefresh. A scanner result with "DisallowedCamera" equal to 1 shows the camera
     * permission dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (data.getBooleanExtra("isaddtopic", false)) {
                onRefresh();
            } else {
                if (requestCode == MyConfig.REQUEST_LOGIN) {
                    boolean hadLogin = data.getBooleanExtra(
                            "successLogin", false);
                    if (hadLogin) {
                        successLoginRefresh();
                    }
                }
                if (requestCode == MyConfig.REQUEST_SWEEPCODE) {
                    if (data != null) {
                        int disallowedCamera = data.getIntExtra(
                                "DisallowedCamera", 0);
                        if (disallowedCamera == 1) {
                            DialogUtil.showAlertDialog(activity);
                        }
                    }
                }
            }

        }
    }

    /**
     * Shows a one-item copy popup anchored on the header's title. Choosing it copies str, and
     * showtoast is passed to the copy helper.
     */
    public void itemLongClickAction(final String str, final boolean showtoast) {
        dismissPopup();
        mSingleChoosePopup = new SingleChoosePopup(this);
        String[] data = {"复制"};
        mSingleChoosePopup.setData(null, data, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object o = v.getTag(R.id.tag_id);
                        if (o != null) {
                            BookUtils.copyToClipboard(BookInfoActivity.this, str, showtoast);
                        }
                    }
                });

        View v = vHeader;
        mSingleChoosePopup.showAtLocation((View) v.findViewById(R.id.tvName),
                Gravity.NO_GRAVITY, 0, 0);
    }

    /**
     * Clears the reference only when the popup was showing. A hidden popup stays referenced until
     * it is replaced.
     */
    private void dismissPopup() {
        if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
            mSingleChoosePopup.dismiss();
            mSingleChoosePopup = null;
        }
    }
}
