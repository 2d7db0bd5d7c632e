/*
 * Shows one child's yearly reading report as a long scrolling page that can be saved to the photo
 * album or shared. onCreate looks up every view and then fires one HTTP GET; when the reply
 * arrives, its "J" payload is decoded, decompressed and parsed into a list of maps, and the first
 * map becomes the report. createReportView hands that same map to a chain of bind methods, one per
 * section, each of which hides its section first and shows it only when its data is present. The
 * report map is also kept in mData so later clicks can open the recommended book or its comment,
 * while other clickable views carry a book id in their view tag. The title-bar actions draw the
 * whole ScrollView into a bitmap to save it, or pass the ScrollView to ScreenshotUtil to share it.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.adapter.BookItemWithBooklistbookAdapter;
import com.zensavia.readingclub.adapter.BookItemWithCoverWallAdapter;
import com.zensavia.readingclub.adapter.MonthAdapter;
import com.zensavia.readingclub.adapter.ReadMonthAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.ScreenshotUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class YearReportActivity extends BaseBackActivity {

    //tvMyBooks,tvAddNews,tvMyReads
    private TextView tvMyBooks;
    private TextView tvAddNews;
    private TextView tvMyReads;
    //    tvUseRating,tvRatingDes,tvUseCategory
    private TextView tvUseRating;
    private TextView tvRatingDes;
    private TextView tvUseCategory;
    //	ivStoreUp1,ivStoreUp2,ivStoreUp3,ivReadHighest1,ivReadHighest2,ivReadHighest3,tvStoreUp1,
    //	tvStoreUp2,tvStoreUp3,tvReadHighest1,tvReadHighest2,tvReadHighest3,
    private ImageView ivStoreUp1;
    private ImageView ivStoreUp2;
    private ImageView ivStoreUp3;
    private ImageView ivReadHighest1;
    private ImageView ivReadHighest2;
    private ImageView ivReadHighest3;
    private TextView tvStoreUp1;
    private TextView tvStoreUp2;
    private TextView tvStoreUp3;
    private TextView tvReadHighest1;
    private TextView tvReadHighest2;
    private TextView tvReadHighest3;

    private ImageView ivRight;
    private TextView tvRight;

    //  tvBookCount,tvError,tvRating,tvBooklist, tvComment,tvInside,tvFirst,tvWordCount
    private TextView tvBookCount;
    private TextView tvError;
    private TextView tvRating;
    private TextView tvBooklist;
    private TextView tvComment;
    private TextView tvInside;
    private TextView tvFirst;
    private TextView tvWordCount;
    //	tvReadingAmountCount,tvReadingAmountDes,tvReadingAmountTip,ivReadingAmountHeight,tvHeightNum,tvReadingAmountHeight
    private TextView tvReadingAmountCount;
    private TextView tvReadingAmountDes;
    private TextView tvReadingAmountTip;
    private ImageView ivReadingAmountHeight;
    private TextView tvHeightNum;
    private TextView tvReadingAmountHeight;

    //gvMonth,llReadMonth
    private GridView gvMonth;
    private LinearLayout llReadMonth;

    private TextView tvMyReadingType;
    private TextView tvSameReadingType;
    private TextView tvEnglishReadingBookCount;
    private TextView tvEnglishReadingLexile;
    private TextView tvSameAgeEnglishReadingBookCount;
    private TextView tvSameAgeEnglishReadingLexile;
    private TextView tvCirclePercentTitle1;
    private TextView tvCirclePercent1;
    private TextView tvCirclePercentTitle2;
    private TextView tvCirclePercent2;

    /**
     * The first element of the decoded report list, kept for click handling. It stays null until a
     * successful reply has been parsed, so the two recommendation clicks do nothing before then.
     */
    private Map<String, Object> mData;

    /**
     * Holds the save-confirmation dialog that is currently shown, so a second tap can dismiss the
     * old one before a new one is built.
     */
    private Dialog dialog;
    /**
     * Child id read from the launching intent; it defaults to 0 when the extra is absent and
     * becomes the last path segment of the report request.
     */
    private int mChildId = 0;

    /**
     * Starts this screen for one child. The id is passed under the "childId" extra, which onCreate
     * reads back with the same key.
     */
    public static void launch(Context cxt, int childId) {
        Intent intent = new Intent(cxt, YearReportActivity.class);
        intent.putExtra("childId", childId);
        cxt.startActivity(intent);
    }


    /**
     * Binds every view field, wires the click targets and only then requests the report, because
     * the asynchronous reply writes into these fields and must find them already assigned.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before setContentView; a missing extra leaves the field's initial value of 0 in
        // place.
        mChildId = getIntent().getIntExtra("childId", mChildId);
        // The layout must be set before any findViewById call below, since each lookup searches
        // this content view.
        setContentView(R.layout.activity_year_report);
        setTitle("");
        // Opens the analytics page session; onDestroy closes it with the same page label so the
        // two calls pair up.
        TCAgent.onPageStart(activity, "年度报告");
        ivRight = (ImageView) findViewById(R.id.iv_right);
        // The share icon and the save text both route through this activity's onClick, which tells
        // them apart by view id.
        ivRight.setOnClickListener(this);
        tvRight = (TextView) findViewById(R.id.title_right_tv);
        tvRight.setOnClickListener(this);

//       tvMyBooks,tvAddNews,tvMyReads
        tvMyBooks = (TextView) findViewById(R.id.tvMyBooks);
        tvAddNews = (TextView) findViewById(R.id.tvAddNews);
        tvMyReads = (TextView) findViewById(R.id.tvMyReads);
//        tvUseRating,tvRatingDes,tvUseCategory
        tvUseRating = (TextView) findViewById(R.id.tvUseRating);
        tvRatingDes = (TextView) findViewById(R.id.tvRatingDes);
        tvUseCategory = (TextView) findViewById(R.id.tvUseCategory);
//  tvBookCount,tvError,tvRating,tvBooklist, tvComment,tvInside,tvFirst,tvWordCount
        tvBookCount = (TextView) findViewById(R.id.tvBookCount);
        tvError = (TextView) findViewById(R.id.tvError);
        tvRating = (TextView) findViewById(R.id.tvRating);
        tvBooklist = (TextView) findViewById(R.id.tvBooklist);
        tvComment = (TextView) findViewById(R.id.tvComment);
        tvInside = (TextView) findViewById(R.id.tvInside);
        tvFirst = (TextView) findViewById(R.id.tvFirst);
        tvWordCount = (TextView) findViewById(R.id.tvWordCount);
//	tvReadingAmountCount,tvReadingAmountDes,tvReadingAmountTip,ivReadingAmountHeight,tvHeightNum,tvReadingAmountHeight
        tvReadingAmountCount = (TextView) findViewById(R.id.tvReadingAmountCount);
        tvReadingAmountDes = (TextView) findViewById(R.id.tvReadingAmountDes);
        tvReadingAmountTip = (TextView) findViewById(R.id.tvReadingAmountTip);
        ivReadingAmountHeight = (ImageView) findViewById(R.id.ivReadingAmountHeight);
        tvHeightNum = (TextView) findViewById(R.id.tvHeightNum);
        tvReadingAmountHeight = (TextView) findViewById(R.id.tvReadingAmountHeight);
        gvMonth = (GridView) findViewById(R.id.gvMonth);
        llReadMonth = (LinearLayout) findViewById(R.id.llReadMonth);
        tvMyReadingType = (TextView) findViewById(R.id.tvMyReadingType);
        tvSameReadingType = (TextView) findViewById(R.id.tvSameReadingType);
        tvEnglishReadingBookCount = (TextView) findViewById(R.id.tvEnglishReadingBookCount);
        tvEnglishReadingLexile = (TextView) findViewById(R.id.tvEnglishReadingLexile);
        tvSameAgeEnglishReadingBookCount = (TextView) findViewById(R.id.tvSameAgeEnglishReadingBookCount);
        tvSameAgeEnglishReadingLexile = (TextView) findViewById(R.id.tvSameAgeEnglishReadingLexile);

        tvCirclePercentTitle1 = (TextView) findViewById(R.id.tvCirclePercentTitle1);
        tvCirclePercent1 = (TextView) findViewById(R.id.tvCirclePercent1);
        tvCirclePercentTitle2 = (TextView) findViewById(R.id.tvCirclePercentTitle2);
        tvCirclePercent2 = (TextView) findViewById(R.id.tvCirclePercent2);

        tvUserName = (TextView) findViewById(R.id.tvUserName);
        tvBirthAndZodiac = (TextView) findViewById(R.id.tvBirthAndZodiac);
        ivReadingSummary = (ImageView) findViewById(R.id.ivReadingSummary);
        llReadingSummary = (LinearLayout) findViewById(R.id.llReadingSummary);
        tvReadingSummaryTitle = (TextView) findViewById(R.id.tvReadingSummaryTitle);
        gridview = (GridView) findViewById(R.id.gridview);

        ivBooksRecommend = (ImageView) findViewById(R.id.ivBooksRecommend);
        llBooksRecommend = (LinearLayout) findViewById(R.id.llBooksRecommend);
        ivBooksRecImage = (ImageView) findViewById(R.id.ivBooksRecImage);
        tvBooksRecName = (TextView) findViewById(R.id.tvBooksRecName);
        tvBooksRecAuthor = (TextView) findViewById(R.id.tvBooksRecAuthor);
        tvBooksRecPress = (TextView) findViewById(R.id.tvBooksRecPress);
        tvBooksRecContent = (TextView) findViewById(R.id.tvBooksRecContent);
        rbar = (RatingBar) findViewById(R.id.rbar);
        vlist = (ListView) findViewById(R.id.vlist);

        ivLikeBooks = (ImageView) findViewById(R.id.ivLikeBooks);
        llLikeBooks = (LinearLayout) findViewById(R.id.llLikeBooks);
        tvLikeBooksTitle = (TextView) findViewById(R.id.tvLikeBooksTitle);
        gvLikeBooksImage = (GridView) findViewById(R.id.gvLikeBooksImage);

        ivLikeAuthors = (ImageView) findViewById(R.id.ivLikeAuthors);
        ivLikePress = (ImageView) findViewById(R.id.ivLikePress);

        ivReadMost1 = (ImageView) findViewById(R.id.ivReadMost1);
        ivReadMost2 = (ImageView) findViewById(R.id.ivReadMost2);
        ivReadMost3 = (ImageView) findViewById(R.id.ivReadMost3);
        tvReadMost1 = (TextView) findViewById(R.id.tvReadMost1);
        tvReadMost2 = (TextView) findViewById(R.id.tvReadMost2);
        tvReadMost3 = (TextView) findViewById(R.id.tvReadMost3);
        ivReadEnglish1 = (ImageView) findViewById(R.id.ivReadEnglish1);
        ivReadEnglish2 = (ImageView) findViewById(R.id.ivReadEnglish2);
        ivReadEnglish3 = (ImageView) findViewById(R.id.ivReadEnglish3);
        tvReadEnglish1 = (TextView) findViewById(R.id.tvReadEnglish1);
        tvReadEnglish2 = (TextView) findViewById(R.id.tvReadEnglish2);
        tvReadEnglish3 = (TextView) findViewById(R.id.tvReadEnglish3);

        ivReadingType = (ImageView) findViewById(R.id.ivReadingType);
        llReadingType = (LinearLayout) findViewById(R.id.llReadingType);
        llMyReadingType = (LinearLayout) findViewById(R.id.llMyReadingType);
        tvMyReadingType = (TextView) findViewById(R.id.tvMyReadingType);
        llSameReadingType = (LinearLayout) findViewById(R.id.llSameReadingType);
        tvSameReadingType = (TextView) findViewById(R.id.tvSameReadingType);

        rlMyTag1 = (RelativeLayout) findViewById(R.id.rlMyTag1);
        rlMyTag2 = (RelativeLayout) findViewById(R.id.rlMyTag2);
        rlMyTag3 = (RelativeLayout) findViewById(R.id.rlMyTag3);
        rlMyTag4 = (RelativeLayout) findViewById(R.id.rlMyTag4);
        rlMyTag5 = (RelativeLayout) findViewById(R.id.rlMyTag5);
        tvMyTag1 = (TextView) findViewById(R.id.tvMyTag1);
        tvMyTag2 = (TextView) findViewById(R.id.tvMyTag2);
        tvMyTag3 = (TextView) findViewById(R.id.tvMyTag3);
        tvMyTag4 = (TextView) findViewById(R.id.tvMyTag4);
        tvMyTag5 = (TextView) findViewById(R.id.tvMyTag5);
        tvBubble1 = (TextView) findViewById(R.id.tvBubble1);
        tvBubble2 = (TextView) findViewById(R.id.tvBubble2);
        tvBubble3 = (TextView) findViewById(R.id.tvBubble3);
        tvBubble4 = (TextView) findViewById(R.id.tvBubble4);
        tvBubble5 = (TextView) findViewById(R.id.tvBubble5);

        tvReadFirst = (TextView) findViewById(R.id.tvReadFirst);
        tvReadEnglish = (TextView) findViewById(R.id.tvReadEnglish);
        ivEnglishBegin = (ImageView) findViewById(R.id.ivEnglishBegin);
        ivEnglishEnd = (ImageView) findViewById(R.id.ivEnglishEnd);
        llReadEnglish = (LinearLayout) findViewById(R.id.llReadEnglish);

        rlFirst = (RelativeLayout) findViewById(R.id.rlFirst);
        ivFirst = (ImageView) findViewById(R.id.ivFirst);
        tvFirstTitle = (TextView) findViewById(R.id.tvFirstTitle);
        tvFirstDate = (TextView) findViewById(R.id.tvFirstDate);
        tvFirstBookName = (TextView) findViewById(R.id.tvFirstBookName);
        rbarFirst = (RatingBar) findViewById(R.id.rbarFirst);

        rlThick = (RelativeLayout) findViewById(R.id.rlThick);
        ivThick = (ImageView) findViewById(R.id.ivThick);
        tvThickTitle = (TextView) findViewById(R.id.tvThickTitle);
        tvThickPage = (TextView) findViewById(R.id.tvThickPage);
        tvThickBookName = (TextView) findViewById(R.id.tvThickBookName);
        rbarThick = (RatingBar) findViewById(R.id.rbarThick);

        // These four views open a book page on click, using the book id that bindReadingPieces
        // stores in each view's tag. Until a tag is set, a click is ignored.
        rlFirst.setOnClickListener(this);
        rlThick.setOnClickListener(this);
        ivEnglishBegin.setOnClickListener(this);
        ivEnglishEnd.setOnClickListener(this);

//        ivStoreUp1,ivStoreUp2,ivStoreUp3,ivReadHighest1,ivReadHighest2,ivReadHighest3,tvStoreUp1,
//        tvStoreUp2,tvStoreUp3,tvReadHighest1,tvReadHighest2,tvReadHighest3,
        ivStoreUp1 = (ImageView) findViewById(R.id.ivStoreUp1);
        ivStoreUp2 = (ImageView) findViewById(R.id.ivStoreUp2);
        ivStoreUp3 = (ImageView) findViewById(R.id.ivStoreUp3);

        ivReadHighest1 = (ImageView) findViewById(R.id.ivReadHighest1);
        ivReadHighest2 = (ImageView) findViewById(R.id.ivReadHighest2);
        ivReadHighest3 = (ImageView) findViewById(R.id.ivReadHighest3);

        tvStoreUp1 = (TextView) findViewById(R.id.tvStoreUp1);
        tvStoreUp2 = (TextView) findViewById(R.id.tvStoreUp2);
        tvStoreUp3 = (TextView) findViewById(R.id.tvStoreUp3);

        tvReadHighest1 = (TextView) findViewById(R.id.tvReadHighest1);
        tvReadHighest2 = (TextView) findViewById(R.id.tvReadHighest2);
        tvReadHighest3 = (TextView) findViewById(R.id.tvReadHighest3);

        llBenefit = (LinearLayout) findViewById(R.id.llBenefit);
        ivBenefit1 = (ImageView) findViewById(R.id.ivBenefit1);
        ivBenefit2 = (ImageView) findViewById(R.id.ivBenefit2);
        ivBenefit3 = (ImageView) findViewById(R.id.ivBenefit3);

        ivCoverWall = (ImageView) findViewById(R.id.ivCoverWall);
        gvCoverWall = (GridView) findViewById(R.id.gvCoverWall);

        // Both the recommended-book block and its comment text read the first entry of
        // recommendBookCommentArrayJson from mData when clicked.
        findViewById(R.id.llBookClick).setOnClickListener(this);
        findViewById(R.id.tvBooksRecContent).setOnClickListener(this);

        ScrReadingReport = (ScrollView) findViewById(R.id.ScrReadingReport);

        // Sent last, after all view fields exist; the reply is handled on the request callback and
        // fills the page through createReportView.
        get2017ReadingReport();
    }

    @Override
    protected void onDestroy() {
        // Ends the analytics page session started in onCreate, using the same label so the session
        // is closed.
        TCAgent.onPageEnd(activity, "年度报告");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Handles clicks only when ExitUtil reports this activity as the current page; otherwise
        // every click is dropped.
        if (ExitUtil.getInstance().isCurrentPage(YearReportActivity.this)) {
            final int resId = v.getId();
            switch (resId) {
                case R.id.title_right_tv: {
                    // Any dialog still on screen is dismissed and cleared first, so at most one
                    // save dialog is tracked in the field.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    // The dialog is built through the hosting BaseActivity with confirm and cancel
                    // buttons; the save runs only when the listener receives BUTTON_POSITIVE.
                    dialog = ((BaseActivity) v.getContext()).createYesNoDialog(v.getContext(), "确认", "取消", "保存到本地相册", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            if (arg1 == DialogInterface.BUTTON_POSITIVE) {
                                TCAgent.onEvent(activity, "保存年度报告");

                                // 按内容总高度把ScrollView绘制成位图
                                int contentTotalHeight = 0;
                                // A ScrollView hosts one direct child in practice, so summing
                                // child heights gives the full scrollable content height, not just
                                // the visible window.
                                for (int i = 0; i < ScrReadingReport.getChildCount(); i++) {
                                    contentTotalHeight += ScrReadingReport.getChildAt(i).getHeight();
                                }

                                // The bitmap is as wide as the ScrollView and as tall as the whole
                                // content, so sections below the visible area fit on the canvas
                                // when the view draws itself into it.
                                Bitmap bitmap = Bitmap.createBitmap(ScrReadingReport.getWidth(),
                                        contentTotalHeight, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(bitmap);
                                ScrReadingReport.draw(canvas);

                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                // JPEG at quality 100 into memory first, so the file write below
                                // is a single write of the finished byte array.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                                byte[] byteArray = byteArrayOutputStream.toByteArray();

                                // Target folder is DCIM/Camera under external storage; mkdir is
                                // attempted before the file is created inside it.
                                File dirFile = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");
                                if (!dirFile.isFile()) {
                                    dirFile.mkdir();
                                }
                                // The file name is the current local time as yyyyMMdd_HHmmss plus
                                // ".jpg", so each save gets a new name unless two saves land in
                                // the same second.
                                SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.SIMPLIFIED_CHINESE);
                                File myCaptureFile = new File(dirFile, mDateFormat.format(new Date()) + ".jpg");
                                // The inner finally closes the stream even when write or flush
                                // throws, and the outer catches then report the failure with a
                                // toast.
                                try {
                                    FileOutputStream fos = new FileOutputStream(myCaptureFile);
                                    try {
                                        fos.write(byteArray, 0, byteArray.length);

                                        fos.flush();
                                    } finally {
                                        fos.close();
                                    }
                                    // 截图保存到本地相册后,立即刷新相册
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    // Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE with the file's
                                    // URI asks the media scanner to index the new image so it
                                    // shows up in the gallery without waiting for a rescan.
                                    Uri uri = Uri.fromFile(myCaptureFile);
                                    intent.setData(uri);
                                    activity.sendBroadcast(intent);

                                    CustomToast.showRightToast(activity, "保存成功");
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                    CustomToast.showWorningToast(activity, "保存失败");
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // A failure after the file was opened may leave a partly
                                    // written image, so the file is removed before the failure
                                    // toast.
                                    myCaptureFile.delete();
                                    CustomToast.showWorningToast(activity, "保存失败");
                                }
                            }
                        }
                    });
                    dialog.show();
                    break;
                }
                // Sharing hands the ScrollView itself to ScreenshotUtil rather than a bitmap built
                // here.
                case R.id.iv_right:
                    TCAgent.onEvent(activity, "分享年度报告");
                    ScreenshotUtil.shareReadingReport(activity,ScrReadingReport);
                    break;
                case R.id.llBookClick:
                    // mData is null until a reply has been parsed, so taps before that do nothing.
                    // The list is parsed again from the JSON string on each tap.
                    if (mData != null) {
                        // Uses the first recommended comment, the same entry that
                        // bindBooksRecommendView showed, so the opened book matches the card on
                        // screen.
                        List<Map<String, Object>> listRecommendBook = JsonUtil.jsonToList(JsonUtil.getItemString(mData, "recommendBookCommentArrayJson"));
                        if (listRecommendBook != null && listRecommendBook.size() > 0) {
                            Map<String, Object> mapBookCommentData = listRecommendBook.get(0);
                            BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(mapBookCommentData, "bookId"));
                        }
                    }
                    break;
                case R.id.tvBooksRecContent:
                    if (mData != null) {
                        List<Map<String, Object>> listRecommendBook = JsonUtil.jsonToList(JsonUtil.getItemString(mData, "recommendBookCommentArrayJson"));
                        if (listRecommendBook != null && listRecommendBook.size() > 0) {
                            Map<String, Object> mapBookCommentData = listRecommendBook.get(0);
                            // Opens the comment by its "pk" value; the remaining arguments are
                            // passed as 0, an empty string and 0.
                            SingleBookCommentActivity.launch(activity, JsonUtil.getItemInt(mapBookCommentData, "pk"), 0, "", 0);
                        }
                    }
                    break;
                // Tags are set with int values and so hold boxed Integers; toString followed by
                // parseInt turns them back into the book id. An untagged view is skipped.
                case R.id.rlFirst:
                case R.id.ivEnglishBegin:
                case R.id.ivEnglishEnd:
                case R.id.rlThick:
                    if (v.getTag() != null) {
                        int bookId = Integer.parseInt(v.getTag().toString());
                        BookInfoActivity.launch(v.getContext(), bookId);
                    }
                    break;
            }
        }
    }

    /**
     * Every binder reads from the same report map and touches only its own section, so a section
     * with missing data is hidden without affecting the others. Two of them, bindMyLoveBooksView
     * and bindCoverWall, scroll the page back to the top after filling their grids.
     */
    private void createReportView(Map<String, Object> map) {
        ReadingSummaryView(map);
        bindReadingAmount(map);
        bindEnglishReading(map);
        bindReadingType(map);
        bindReadingPieces(map);
        bindBooksRecommendView(map);
        bindMyLoveBooksView(map);
        bindUsage(map);
        bindContribution(map);
        bindBenefit(map);
        bindCoverWall(map);
    }

    /**
     * Returns the largest of four ints by keeping a running maximum; for (3, 9, 4, 9) it starts at
     * 3, moves to 9 and stays there, returning 9.
     */
    private int computeMaxValue(int one, int two, int three, int four) {
        int max = one;
        if (max < two)
            max = two;
        if (max < three)
            max = three;
        if (max < four)
            max = four;
        return max;
    }

    /**
     * Fills the home-library usage section: total, newly added and read counts, a usage
     * percentage, an estimate of how long the unread books will take, the best and worst
     * categories and two trios of zodiac icons.
     */
    private void bindUsage(Map<String, Object> map) {
        int myBookCount = JsonUtil.getItemInt(map, "myBookCount");
        int thisMonthAddBookCount = JsonUtil.getItemInt(map, "thisMonthAddBookCount");
        int readedBookCount = JsonUtil.getItemInt(map, "readedBookCount");
        int zongBenCi = JsonUtil.getItemInt(map, "zongBenCi");

        // Books still unread. Zero or less, which includes more reads recorded than books owned,
        // selects the "all read" congratulation.
        int noReadCount = myBookCount - readedBookCount;
        String strDes = "";
        // Three outcomes: everything read, an estimate when there are reading records, or an empty
        // text when books are unread but zongBenCi is 0 or less, which hides tvRatingDes below.
        if (noReadCount <= 0) {
            strDes = "祝贺，你家的书已经全部读完，<br/>可以开始选新书了。";
        } else if (zongBenCi > 0) {
            // The estimate divides records by the value from DateUtils.getDayOfYear. For example,
            // 120 records over 60 days give 2.0 a day, and 30 unread books then need 30 / 2.0 =
            // 15.0 days.
            int thisYearDays = DateUtils.getDayOfYear();
            // Multiplying by 1.0 forces floating-point division; plain int division would
            // truncate, so 50 / 60 would give 0 instead of about 0.83.
            double readSpeed = zongBenCi / (thisYearDays * 1.0);
            String strReadSpeed = StringUtil.double2String(StringUtil.double2StringFormat(readSpeed, "##0.0"));
            String strReadDays = StringUtil.double2String(StringUtil.double2StringFormat((noReadCount / readSpeed), "##0.0"));
            strDes = String.format("按平均1天<strong><font color='#fe5b5f'>%s</font></strong>本的速度，需要<br/><strong><font color='#fe5b5f'>%s</font></strong>天才能读完藏书，加油！", strReadSpeed, strReadDays);
        }

        // Percentage of owned books that have been read, clamped by computeUseRating so that only
        // a full or empty library reaches 100 or 0.
        int useRating = computeUseRating(myBookCount, readedBookCount);

        int maxUseRate = JsonUtil.getItemInt(map, "maxUseRate");
        int minUseRate = JsonUtil.getItemInt(map, "minUseRate");

        tvMyBooks.setText(String.format("书房藏书: %d本", myBookCount));
        tvAddNews.setText(String.format("2017年新增: %d本", thisMonthAddBookCount));
        tvMyReads.setText(String.format("已读: %d本", readedBookCount));

        tvUseRating.setText(String.format("%d%%", useRating));
        tvRatingDes.setText(Html.fromHtml(strDes));

        // The description is shown only when the library has at least one book and one of the two
        // text branches above produced something.
        tvRatingDes.setVisibility((myBookCount > 0) && !TextUtils.isEmpty(strDes) ? View.VISIBLE : View.GONE);
        // The best/worst category line is hidden when either rate is 0 or less or both rates are
        // equal, since the two halves would then say nothing useful.
        tvUseCategory.setVisibility(((maxUseRate <= 0) || (minUseRate <= 0) || (maxUseRate == minUseRate)) ? View.GONE : View.VISIBLE);

        tvUseCategory.setText(String.format("阅读率最高：%s%d%%；阅读率最低：%s%d%%",
                JsonUtil.getItemString(map, "maxUseRateCategory"), maxUseRate,
                JsonUtil.getItemString(map, "minUseRateCategory"), minUseRate));

        int storingBookMostZodiac1 = JsonUtil.getItemInt(map, "storingBookMostZodiac1");
        int storingBookMostZodiac2 = JsonUtil.getItemInt(map, "storingBookMostZodiac2");
        int storingBookMostZodiac3 = JsonUtil.getItemInt(map, "storingBookMostZodiac3");

        int bookUseRateHighestZodiac1 = JsonUtil.getItemInt(map, "bookUseRateHighestZodiac1");
        int bookUseRateHighestZodiac2 = JsonUtil.getItemInt(map, "bookUseRateHighestZodiac2");
        int bookUseRateHighestZodiac3 = JsonUtil.getItemInt(map, "bookUseRateHighestZodiac3");

        // Each zodiac value becomes an icon and a name through getZodiac and getZodiacName; any
        // value outside 1 to 11 falls to their default branch.
        bindZodiac(ivStoreUp1, tvStoreUp1, storingBookMostZodiac1);
        bindZodiac(ivStoreUp2, tvStoreUp2, storingBookMostZodiac2);
        bindZodiac(ivStoreUp3, tvStoreUp3, storingBookMostZodiac3);

        bindZodiac(ivReadHighest1, tvReadHighest1, bookUseRateHighestZodiac1);
        bindZodiac(ivReadHighest2, tvReadHighest2, bookUseRateHighestZodiac2);
        bindZodiac(ivReadHighest3, tvReadHighest3, bookUseRateHighestZodiac3);
    }

    /**
     * Returns 0 for an empty library and 100 when every book is read. Otherwise the ratio is held
     * inside 1 to 99: 1 of 200 gives 0.5, raised to 1; 199 of 200 gives 99.5, capped at 99; 150 of
     * 200 gives 75.
     */
    private int computeUseRating(int myCount, int readedCount) {
        int iRet = 0;
        if (myCount == 0) {
            iRet = 0;
        } else if (myCount == readedCount) {
            iRet = 100;
        } else {
            double useRating = (readedCount * 100.0) / myCount;
            // The clamp keeps a nearly empty or nearly complete shelf from being shown as 0% or
            // 100%.
            if (useRating < 1) {
                iRet = 1;
            } else if (useRating > 99) {
                iRet = 99;
            } else {
                iRet = (int) Math.round(useRating);
            }
        }
        return iRet;
    }

    /**
     * Sets the icon and the label from the same zodiac value so both always describe the same
     * entry.
     */
    private void bindZodiac(ImageView iv, TextView tv, int zodiac) {
        iv.setImageResource(getZodiac(zodiac));
        tv.setText(getZodiacName(zodiac));
    }

    /**
     * Each contribution count is shown as its label followed by the number in large red type,
     * built by geneContributionData.
     */
    private void bindContribution(Map<String, Object> map) {

        tvBookCount.setText(geneContributionData("藏书", JsonUtil.getItemInt(map, "scanBookCount")));
        tvError.setText(geneContributionData("纠错", JsonUtil.getItemInt(map, "perfectionBookCount")));
        tvRating.setText(geneContributionData("评价", JsonUtil.getItemInt(map, "scoreCount")));
        tvBooklist.setText(geneContributionData("书单", JsonUtil.getItemInt(map, "booklistCount")));
        tvComment.setText(geneContributionData("书评", JsonUtil.getItemInt(map, "bookCommentCount")));
        tvInside.setText(geneContributionData("插图", JsonUtil.getItemInt(map, "inPageCount")));
        tvFirst.setText(geneContributionData("头条书评", JsonUtil.getItemInt(map, "firstBookCommentCount")));
        tvWordCount.setText(geneContributionData("书评字数", JsonUtil.getItemInt(map, "totalBookCommentWordCount")));
    }

    /**
     * Appends the count after the label inside nested big tags and a red font, then turns the
     * markup into a Spanned through Html.fromHtml.
     */
    private Spanned geneContributionData(String aName, int aCount) {
        return Html.fromHtml(String.format("%s<big><big><font size='40' color='#fe595f'>%d</font></big></big>", aName, aCount));
    }

    private TextView tvReadingSummaryTitle;
    private TextView tvUserName;
    private TextView tvBirthAndZodiac;
    private GridView gridview;
    private ImageView ivReadingSummary;
    private LinearLayout llReadingSummary;

    /**
     * Builds the opening summary: the book count, the most-read tags and the days of reading
     * check-ins, plus a month grid. The whole block stays hidden when the check-in list is null or
     * empty.
     */
    private void ReadingSummaryView(Map<String, Object> map) {
        String punchJson = JsonUtil.getItemString(map, "punchOfMonthAndroidArrayJson");
        List<Map<String, Object>> listPunchs = JsonUtil.jsonToList(punchJson);

        int punchDays = JsonUtil.getItemInt(map, "punchDays");
        // Hidden first so that an empty or missing check-in list leaves the section collapsed.
        ivReadingSummary.setVisibility(View.GONE);
        llReadingSummary.setVisibility(View.GONE);
        // The summary depends on the check-in list; the tag sentence inside is further skipped
        // when likeReadBookTagArrayJson parses to nothing.
        if ((listPunchs != null) && (listPunchs.size() > 0)) {
            ivReadingSummary.setVisibility(View.VISIBLE);
            llReadingSummary.setVisibility(View.VISIBLE);

            String strChildName = JsonUtil.getItemString(map, "childName");

            int readingAmount = JsonUtil.getItemInt(map, "readingAmount");
            String strDescription = String.format("2017年，%s读了 <big><big><font color='#fe5b5f'>%d</font></big></big> 本书，", strChildName, readingAmount);
            List<Map<String, Object>> listTags = JsonUtil.jsonToList(JsonUtil.getItemString(map, "likeReadBookTagArrayJson"));
            if ((listTags != null) && (listTags.size() > 0)) {
                String strTags = "";
                for (int i = 0; i < listTags.size(); i++) {
                    Map<String, Object> mapTag = listTags.get(i);
                    String itemTag = JsonUtil.getItemString(mapTag, "name");
                    // The full-width comma goes after every tag except the last. Tags A, B, C
                    // become "A，B，C" with no trailing separator.
                    strTags = String.format("%s%s%s", strTags, itemTag, (i < (listTags.size() - 1)) ? "，" : "");
                }
                strDescription = String.format("%s%s读得最多的%d类书：<font color='#fe5b5f'>%s</font>。", strDescription, strChildName, listTags.size(), strTags);
            }
            // The check-in day count is appended last, after the optional tag sentence.
            strDescription = String.format("%s亲子阅读坚持打卡 <big><font color='#fe5b5f'>%d</font></big> 天。", strDescription, punchDays);
            tvReadingSummaryTitle.setText(Html.fromHtml(strDescription));
            // The adapter is attached to the grid first and then given the check-in list.
            MonthAdapter monthAdapter = new MonthAdapter();
            gridview.setAdapter(monthAdapter);
            monthAdapter.setData(listPunchs);
        }
    }

    private ImageView ivBooksRecommend;
    private LinearLayout llBooksRecommend;
    private ImageView ivBooksRecImage;
    private TextView tvBooksRecName;
    private TextView tvBooksRecAuthor;
    private TextView tvBooksRecPress;
    private TextView tvBooksRecContent;
    private RatingBar rbar;
    private ListView vlist;

    /**
     * Shows the first recommended book comment with its cover, name, author, press, star rating
     * and text, and below it a same-age popularity ranking. Both stay hidden when the
     * recommendation list is null or empty.
     */
    private void bindBooksRecommendView(Map<String, Object> map) {
        List<Map<String, Object>> listRecommendBook = JsonUtil.jsonToList(JsonUtil.getItemString(map, "recommendBookCommentArrayJson"));

        // Hidden first; with no recommendation neither the card nor the ranking list is filled.
        ivBooksRecommend.setVisibility(View.GONE);
        llBooksRecommend.setVisibility(View.GONE);
        if ((listRecommendBook != null) && (listRecommendBook.size() > 0)) {
            Map<String, Object> mapBookCommentData = listRecommendBook.get(0);
            ivBooksRecommend.setVisibility(View.VISIBLE);
            llBooksRecommend.setVisibility(View.VISIBLE);

            String frontCover = JsonUtil.getItemString(mapBookCommentData, "frontCover");
            String bookName = JsonUtil.getItemString(mapBookCommentData, "bookName");
            int star = JsonUtil.getItemInt(mapBookCommentData, "star");
            String author = JsonUtil.getItemString(mapBookCommentData, "author");
            String press = JsonUtil.getItemString(mapBookCommentData, "press");
            String displayContent = JsonUtil.getItemString(mapBookCommentData, "displayContent");

            // The cover is requested through HImageLoader.getBookImgUrl2 at 160 by 240 for this
            // card.
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(frontCover, 160, 240), ivBooksRecImage, HImageLoader.createOptions(0, 0));

            tvBooksRecName.setText(bookName);

            // A star value of 0 hides the rating bar instead of showing an empty row of stars.
            if (star == 0) {
                rbar.setVisibility(View.GONE);
            } else {
                rbar.setVisibility(View.VISIBLE);
                rbar.setRating(star);
            }
            tvBooksRecAuthor.setText(author);
            tvBooksRecPress.setText(press);
            tvBooksRecContent.setText(displayContent);

            // The ranking is filled only inside this branch, so it is bound only when a
            // recommendation also exists.
            String sameAgeMostPopularBookArrayJson = JsonUtil.getItemString(map, "sameAgeMostPopularBookArrayJson");
            List<Map<String, Object>> listRanking = JsonUtil.jsonToList(sameAgeMostPopularBookArrayJson);
            //排行榜
            DiscussTypeAdapter.BookRankingAdapter vAdapter = new DiscussTypeAdapter.BookRankingAdapter();
            vlist.setAdapter(vAdapter);
            vlist.setDividerHeight(0);
            vAdapter.setData(listRanking);
        }
    }

    private ImageView ivLikeBooks;

    private ImageView ivLikeAuthors;

    private ImageView ivLikePress;

    private LinearLayout llLikeAuthors;
    private LinearLayout llLikePress;

    private ImageView ivReadMost1;
    private ImageView ivReadMost2;
    private ImageView ivReadMost3;
    private TextView tvReadMost1;
    private TextView tvReadMost2;
    private TextView tvReadMost3;
    private ImageView ivReadEnglish1;
    private ImageView ivReadEnglish2;
    private ImageView ivReadEnglish3;
    private TextView tvReadEnglish1;
    private TextView tvReadEnglish2;
    private TextView tvReadEnglish3;

    private LinearLayout llLikeBooks;
    private TextView tvLikeBooksTitle;
    private GridView gvLikeBooksImage;

    /**
     * Shows the favourite-books grid; the title states how many books the list holds, and the
     * section stays hidden when the list is null or empty.
     */
    private void bindMyLoveBooksView(Map<String, Object> map) {
        List<Map<String, Object>> listLikeBooks = JsonUtil.jsonToList(JsonUtil.getItemString(map, "likeBookArrayJson"));
        ivLikeBooks.setVisibility(View.GONE);
        llLikeBooks.setVisibility(View.GONE);
        if ((listLikeBooks != null) && (listLikeBooks.size() > 0)) {
            ivLikeBooks.setVisibility(View.VISIBLE);
            llLikeBooks.setVisibility(View.VISIBLE);
            String strChildName = JsonUtil.getItemString(map, "childName");
            // The TOP number is the list size, so a list of 3 books reads as TOP3.
            tvLikeBooksTitle.setText(String.format("2017年，%s喜欢的书TOP%d", strChildName, listLikeBooks.size()));
            gvLikeBooksImage = (GridView) findViewById(R.id.gvLikeBooksImage);
            BookItemWithBooklistbookAdapter adapter = new BookItemWithBooklistbookAdapter(true);
            gvLikeBooksImage.setAdapter(adapter);
            adapter.setData(listLikeBooks);
            // The grid is kept from taking focus, and the page is then scrolled back to (0, 0) so
            // the report opens at its top after this grid is filled.
            gvLikeBooksImage.setFocusable(false);
            ScrReadingReport.smoothScrollTo(0, 0);
        }
    }

    private ImageView ivBenefit1;
    private ImageView ivBenefit2;
    private ImageView ivBenefit3;
    private LinearLayout llBenefit;

    /**
     * Shows up to three exchanged items as cover images. The row is hidden when the list is null
     * or empty.
     */
    private void bindBenefit(Map<String, Object> map) {
        String listEnvJson = JsonUtil.getItemString(map, "integralExchangeArrayJson");
        List<Map<String, Object>> listExchange = JsonUtil.jsonToList(listEnvJson);
        llBenefit.setVisibility(View.GONE);
        if ((listExchange != null) && (listExchange.size() != 0)) {
            llBenefit.setVisibility(View.VISIBLE);
            // Index i picks the matching slot through getImageByIndex; from the fourth item on the
            // slot is null and bindBenefitDetail skips it.
            for (int i = 0; i < listExchange.size(); i++) {
                bindBenefitDetail(getImageByIndex(i), listExchange.get(i));
            }
        }
    }

    /**
     * Maps 0, 1 and 2 to the three benefit images and any other index to null.
     */
    private ImageView getImageByIndex(int index) {
        ImageView iv = null;
        switch (index) {
            case 0:
                iv = ivBenefit1;
                break;
            case 1:
                iv = ivBenefit2;
                break;
            case 2:
                iv = ivBenefit3;
                break;
        }
        return iv;
    }

    /**
     * Loads the cover at 200 by 260 and shows the image; a null slot is ignored, so surplus list
     * items draw nothing.
     */
    private void bindBenefitDetail(ImageView iv, Map<String, Object> map) {
        if (iv != null) {
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 200, 260), iv, HImageLoader.createOptions(0, 0));
            iv.setVisibility(View.VISIBLE);
        }
    }

    private ImageView ivCoverWall;
    private GridView gvCoverWall;

    /**
     * Shows the wall of read-book covers, hiding both the header image and the grid when the list
     * is null or empty.
     */
    private void bindCoverWall(Map<String, Object> map) {
        List<Map<String, Object>> dataCoverWall = JsonUtil.jsonToList(JsonUtil.getItemString(map, "readBookArrayJson"));
        ivCoverWall.setVisibility(View.GONE);
        gvCoverWall.setVisibility(View.GONE);
        if ((dataCoverWall != null) && (dataCoverWall.size() > 0)) {
            ivCoverWall.setVisibility(View.VISIBLE);
            gvCoverWall.setVisibility(View.VISIBLE);
            BookItemWithCoverWallAdapter adapter = new BookItemWithCoverWallAdapter();
            gvCoverWall.setAdapter(adapter);
            adapter.setData(dataCoverWall);
            gvCoverWall.setFocusable(false);
            ScrReadingReport.smoothScrollTo(0, 0);
        }
    }

    /**
     * The single scroll container of the whole report; it is drawn for saving, passed on for
     * sharing and scrolled to the top after grids are filled.
     */
    private ScrollView ScrReadingReport;

    /**
     * Requests the report for MainActivity.userId and mChildId with a GET, sending the string of
     * an empty JSON object as the body. All parsing and binding happen in the callback.
     */
    private void get2017ReadingReport() {
        //接口地址
        String url = "http://reading-api.example:83/Reading.svc/get2017ReadingReport/" + MainActivity.userId + "/" + mChildId;
        JsonObject jsonObject = new JsonObject();
        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The callback is skipped when activity is null.
                if (activity != null) {
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        // The status is turned into a string by concatenation, so a missing "M"
                        // becomes "null" and, like any code other than "1001", shows the failure
                        // toast.
                        if (!(resultMap.get("M") + "").equals("1001")) {
                            CustomToast.showWorningToast(activity, "请求失败！");
                        } else {
                            // "J" holds the payload: it is decoded with the project's Base64,
                            // decompressed by MessageGZIP into a UTF-8 string and parsed as a JSON
                            // list.
                            String data = "" + resultMap.get("J");
                            List<Map<String, Object>> datas = JsonUtil
                                    .jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                            if (datas != null && datas.size() > 0) {
                                // Stored before binding so the click handlers can reach the same
                                // map; an empty or unparsable list leaves the page unfilled and
                                // mData null.
                                mData = datas.get(0);
                                createReportView(datas.get(0));
                            }
                        }
                    }
                }
            }

            @Override
            public void onStart() {
                if (activity != null) {
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (activity != null) {
                }
            }
        });
    }

    /**
     * Fills the header and the reading-volume section: name, birth month and zodiac, counts
     * compared with same-age children, a rank message, the stack-height comparison, the per-month
     * grid and the three most-read zodiac icons.
     */
    private void bindReadingAmount(Map<String, Object> map) {
        String strChildName = JsonUtil.getItemString(map, "childName");
        String birthMonth = JsonUtil.getItemString(map, "birthMonth");
        int zodiac = JsonUtil.getItemInt(map, "zodiac");
        tvUserName.setText(strChildName);
        tvBirthAndZodiac.setText(String.format("%s %s", birthMonth, getZodiacName(zodiac)));

        int readingAmount = JsonUtil.getItemInt(map, "readingAmount");

        int repeatBookCount = JsonUtil.getItemInt(map, "repeatBookCount");
        int repeatCount = JsonUtil.getItemInt(map, "repeatCount");
        int sameAgeAvgReadingAmount = JsonUtil.getItemInt(map, "sameAgeAvgReadingAmount");

        String strNewAndRepeat = "";

        // The repeated-reading clause is inserted only when at least one book was read more than
        // once; otherwise a full stop ends the first sentence.
        if (repeatBookCount > 0)
            strNewAndRepeat = String.format("，其中，有 <big><big><font color='#ff5a5f'>%d</font></big></big> 本反复阅读，", repeatBookCount);
        // The first %s slot receives either the repeat clause or "。", so the sentence stays well
        // formed in both cases.
        String strBooksCountAndDay = String.format("2017年，%s读了 <big><big><font color='#fe5b5f'>%d</font></big></big> 本书%s共读了 <font color='#fe5b5f'>%d</font> 次。这一年，同龄孩子平均读了 <font color='#fe5b5f'>%d</font> 本书。", strChildName, readingAmount, TextUtils.isEmpty(strNewAndRepeat) ? "。" : strNewAndRepeat, repeatCount, sameAgeAvgReadingAmount);
        tvReadingAmountCount.setText(Html.fromHtml(strBooksCountAndDay));
        // tvReadingAmountDes,tvReadingAmountTip
        int readingRank = JsonUtil.getItemInt(map, "readingRank");
        tvReadingAmountDes.setVisibility(View.GONE);
        tvReadingAmountTip.setVisibility(View.GONE);
        // The rank message and the same-age note appear only for a rank of 60 or more; below that
        // both stay hidden.
        if (readingRank >= 60) {
            tvReadingAmountDes.setVisibility(View.VISIBLE);
            String strMore50 = String.format("祝贺！%s2017年阅读量超过<br/><big><big><font color='#fe5b5f'>%d%%</font></big></big>同龄孩子", strChildName, readingRank);
            tvReadingAmountDes.setText(Html.fromHtml(strMore50));
            tvReadingAmountTip.setText("同龄：与我上下相差12个月的孩子");
            tvReadingAmountTip.setVisibility(View.VISIBLE);
        }
        //tvHeightNum,tvReadingAmountHeight
        int readingHeight = JsonUtil.getItemInt(map, "readingHeight");
        int standardHeight = JsonUtil.getItemInt(map, "standardHeight");
        int gender = JsonUtil.getItemInt(map, "gender");
        // Ratio of reading height to standard height as a double. For example 240 / 120 = 2.0,
        // shown as "2" after trimRightZero.
        double vReaderHeight = readingHeight / (standardHeight * 1.0);
        // At 0.1 or below nothing here is set, and these views keep whatever the layout gives
        // them.
        if (vReaderHeight > 0.1) {
            tvHeightNum.setText(trimRightZero(vReaderHeight));
            // A gender value of 1 selects the girl figure; every other value, 0 included, selects
            // the boy figure.
            ivReadingAmountHeight.setImageDrawable(getResources().getDrawable((gender == 1) ? R.drawable.reading_girl_height : R.drawable.reading_boy_height));
            String strReaderHeightDes = String.format("按每本书厚度0.8公分来算，我2017年读的书堆起来，约是我身高的<big><font color='#ff5050'>%s</font></big>倍。", trimRightZero(vReaderHeight));
            tvReadingAmountHeight.setText(Html.fromHtml(strReaderHeightDes));
        }

        String monthReadingAmountArrayJson = JsonUtil.getItemString(map, "monthReadingAmountArrayJson");
        List<Map<String, Object>> listMonth = JsonUtil.jsonToList(monthReadingAmountArrayJson);
        // The month grid is hidden unless the month list parses to at least one entry.
        llReadMonth.setVisibility(View.GONE);
        if ((listMonth != null) && (listMonth.size() > 0)) {
            llReadMonth.setVisibility(View.VISIBLE);
            ReadMonthAdapter adapter = new ReadMonthAdapter();
            gvMonth.setAdapter(adapter);
            adapter.setData(listMonth);
        }
        // The three most-read zodiac values are bound the same way as the other trios, each
        // through bindZodiac.
        int mostLikeReadBookZodiac1 = JsonUtil.getItemInt(map, "mostLikeReadBookZodiac1");
        int mostLikeReadBookZodiac2 = JsonUtil.getItemInt(map, "mostLikeReadBookZodiac2");
        int mostLikeReadBookZodiac3 = JsonUtil.getItemInt(map, "mostLikeReadBookZodiac3");

        bindZodiac(ivReadMost1, tvReadMost1, mostLikeReadBookZodiac1);
        bindZodiac(ivReadMost2, tvReadMost2, mostLikeReadBookZodiac2);
        bindZodiac(ivReadMost3, tvReadMost3, mostLikeReadBookZodiac3);
    }

    private ImageView ivReadingType;
    private LinearLayout llReadingType;
    private LinearLayout llMyReadingType;
    private LinearLayout llSameReadingType;
    private RelativeLayout rlMyTag1;
    private RelativeLayout rlMyTag2;
    private RelativeLayout rlMyTag3;
    private RelativeLayout rlMyTag4;
    private RelativeLayout rlMyTag5;
    private TextView tvMyTag1;
    private TextView tvMyTag2;
    private TextView tvMyTag3;
    private TextView tvMyTag4;
    private TextView tvMyTag5;
    private TextView tvBubble1;
    private TextView tvBubble2;
    private TextView tvBubble3;
    private TextView tvBubble4;
    private TextView tvBubble5;

    //    阅读分布
    private void bindReadingType(Map<String, Object> map) {
        // Compares the child's most-read tags with those of same-age children. The outer section
        // shows when either list has entries, and each side's block shows only for its own
        // non-empty list.
        String strChildName = JsonUtil.getItemString(map, "childName");

        String likeReadBookTagArrayJson = JsonUtil.getItemString(map, "likeReadBookTagArrayJson");
        String sameAgeLikeReadBookTagArrayJson = JsonUtil.getItemString(map, "sameAgeLikeReadBookTagArrayJson");
        List<Map<String, Object>> listLike = JsonUtil.jsonToList(likeReadBookTagArrayJson);
        List<Map<String, Object>> listSameAge = JsonUtil.jsonToList(sameAgeLikeReadBookTagArrayJson);
        boolean myHasTag = (listLike != null) && (listLike.size() > 0);
        boolean mySameTag = (listSameAge != null) && (listSameAge.size() > 0);

        llReadingType.setVisibility((myHasTag || mySameTag) ? View.VISIBLE : View.GONE);
        llMyReadingType.setVisibility(myHasTag ? View.VISIBLE : View.GONE);
        llSameReadingType.setVisibility(mySameTag ? View.VISIBLE : View.GONE);
        if (myHasTag) {
            // The sentence uses the list size and the names joined by joinTags; the layout has
            // five tag slots, filled below.
            String strLike = String.format("2017年，%s读的比较多的%d类书：<font color='#ff5050'>%s</font>", strChildName, listLike.size(), joinTags(listLike));

            tvMyReadingType.setText(Html.fromHtml(strLike));

            // bindTag hides every slot past the list's end, so a list of 3 shows slots 1 to 3 and
            // hides 4 and 5.
            bindTag(rlMyTag1, tvMyTag1, listLike, 0);
            bindTag(rlMyTag2, tvMyTag2, listLike, 1);
            bindTag(rlMyTag3, tvMyTag3, listLike, 2);
            bindTag(rlMyTag4, tvMyTag4, listLike, 3);
            bindTag(rlMyTag5, tvMyTag5, listLike, 4);
        }
        if (mySameTag) {

            String strSameAge = String.format("2017年，同龄孩子读得比较多的%d类书：<font color='#ff5050'>%s</font>", listSameAge.size(), joinTags(listSameAge));
            tvSameReadingType.setText(Html.fromHtml(strSameAge));
            // Bubbles past the list's end are not hidden or cleared; they keep their current text.
            bindBubble(tvBubble1, listSameAge, 0);
            bindBubble(tvBubble2, listSameAge, 1);
            bindBubble(tvBubble3, listSameAge, 2);
            bindBubble(tvBubble4, listSameAge, 3);
            bindBubble(tvBubble5, listSameAge, 4);
        }
    }

    /**
     * Hides the tag container, then shows it with the name at index when the list is long enough;
     * index 4 of a 4-item list stays hidden.
     */
    private void bindTag(RelativeLayout rl, TextView tv, List<Map<String, Object>> list, int index) {
        rl.setVisibility(View.GONE);
        if (list.size() > index) {
            rl.setVisibility(View.VISIBLE);
            tv.setText(JsonUtil.getItemString(list.get(index), "name"));
        }
    }

    /**
     * Sets the bubble text only when index is inside the list and leaves the bubble untouched
     * otherwise.
     */
    private void bindBubble(TextView tv, List<Map<String, Object>> list, int index) {
        if (list.size() > index) {
            tv.setText(JsonUtil.getItemString(list.get(index), "name"));
        }
    }

    private TextView tvReadFirst;
    private LinearLayout llReadEnglish;
    private TextView tvReadEnglish;
    private ImageView ivEnglishBegin;
    private ImageView ivEnglishEnd;
    private RelativeLayout rlFirst;
    private ImageView ivFirst;
    private TextView tvFirstTitle;
    private TextView tvFirstDate;
    private TextView tvFirstBookName;
    private RatingBar rbarFirst;

    private RelativeLayout rlThick;
    private ImageView ivThick;
    private TextView tvThickTitle;
    private TextView tvThickPage;
    private TextView tvThickBookName;
    private RatingBar rbarThick;

    //    ReadingPieces
    private void bindReadingPieces(Map<String, Object> map) {
        // Fills three reading highlights: the first recorded book, the lowest and highest Lexile
        // books, and the thickest book. Only the first block is bound unconditionally.
        String strChildName = JsonUtil.getItemString(map, "childName");
        String strReadFirst = String.format("2017年，%s在阅读乐园共做了%d次阅读记录。", strChildName, JsonUtil.getItemInt(map, "zongBenCi"));
        tvReadFirst.setText(strReadFirst);

        // The first-read book is bound with no presence check, and its id goes into rlFirst's tag
        // for the click handler.
        HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "firstReadBookFrontCover"), 180, 240), ivFirst, HImageLoader.createOptions(0, 0));
        tvFirstTitle.setText(Html.fromHtml("记录读过的第 <big><big><font color='#fe5b5f'>1</font></big></big> 本书"));
        tvFirstDate.setText("标记于" + JsonUtil.getItemString(map, "firstReadBookDate"));
        rbarFirst.setRating(JsonUtil.getItemInt(map, "firstReadBookStar"));
        tvFirstBookName.setText(JsonUtil.getItemString(map, "firstReadBookName"));
        rlFirst.setTag(JsonUtil.getItemInt(map, "firstReadBookId"));

        int minLexileMeasure = JsonUtil.getItemInt(map, "minLexileMeasure");
        int maxLexileMeasure = JsonUtil.getItemInt(map, "maxLexileMeasure");
        tvReadEnglish.setVisibility(View.GONE);
        llReadEnglish.setVisibility(View.GONE);
        // The English covers and their tags are set only when both measures are above 0, so
        // ivEnglishBegin and ivEnglishEnd stay untagged, and their clicks are ignored, otherwise.
        if ((minLexileMeasure > 0) && (maxLexileMeasure > 0)) {
            tvReadEnglish.setVisibility(View.VISIBLE);
            llReadEnglish.setVisibility(View.VISIBLE);
            String strEnglish = String.format("2017年，英语阅读从 <big><big><font color='#fe5b5f'>%dL</font></big></big> 读到 <big><big><font color='#fe5b5f'>%dL</font></big></big> 。", minLexileMeasure, maxLexileMeasure);
            tvReadEnglish.setText(Html.fromHtml(strEnglish));
            String strBegin = JsonUtil.getItemString(map, "minLexileMeasureBookFrontCover");
            String strEnd = JsonUtil.getItemString(map, "maxLexileMeasureBookFrontCover");
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(strBegin, 180, 240), ivEnglishBegin, HImageLoader.createOptions(0, 0));
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(strEnd, 180, 240), ivEnglishEnd, HImageLoader.createOptions(0, 0));
            ivEnglishBegin.setTag(JsonUtil.getItemInt(map, "minLexileMeasureBookId"));
            ivEnglishEnd.setTag(JsonUtil.getItemInt(map, "maxLexileMeasureBookId"));
        }

        int thickestBookPages = JsonUtil.getItemInt(map, "thickestBookPages");
        rlThick.setVisibility(View.GONE);
        // The thickest-book card shows only when a page count above 0 exists; its id goes into the
        // tag read by onClick.
        if (thickestBookPages > 0) {
            rlThick.setVisibility(View.VISIBLE);
            rlThick.setTag(JsonUtil.getItemInt(map, "thickestBookId"));
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "thickestBookFrontCover"), 180, 240), ivThick, HImageLoader.createOptions(0, 0));
            tvThickTitle.setText(Html.fromHtml("记录读的 <big><font color='#fe5b5f'>最厚的</font></big> 1本书"));
            tvThickPage.setText(Html.fromHtml(String.format("共 <font color='#fe5b5f'>%d</font> 页", JsonUtil.getItemInt(map, "thickestBookPages"))));
            rbarThick.setRating(JsonUtil.getItemInt(map, "thickestBookStar"));
            tvThickBookName.setText(JsonUtil.getItemString(map, "thickestBookName"));
        }
    }

    //	英文原版阅读
    private void bindEnglishReading(Map<String, Object> map) {
        // Compares the child's English original reading with the same-age average: counts, Lexile
        // ranges and two percentage circles whose background changes above 50%.
        String strChildName = JsonUtil.getItemString(map, "childName");
        int readingAmount = JsonUtil.getItemInt(map, "readingAmount");
        int englishReadingAmount = JsonUtil.getItemInt(map, "englishReadingAmount");
        int sameAgeAvgReadingAmount = JsonUtil.getItemInt(map, "sameAgeAvgReadingAmount");
        int sameAgeEnglishAvgReadingAmount = JsonUtil.getItemInt(map, "sameAgeEnglishAvgReadingAmount");

        int minLexileMeasure = JsonUtil.getItemInt(map, "minLexileMeasure");
        int maxLexileMeasure = JsonUtil.getItemInt(map, "maxLexileMeasure");
        int sameAgeMinLexileMeasure = JsonUtil.getItemInt(map, "sameAgeMinLexileMeasure");
        int sameAgeMaxLexileMeasure = JsonUtil.getItemInt(map, "sameAgeMaxLexileMeasure");

        // A range counts as present only when both ends are above 0; a single missing end hides
        // the whole range.
        boolean hasLexile = (minLexileMeasure > 0) && (maxLexileMeasure > 0);
        boolean hasSameLexile = (sameAgeMinLexileMeasure > 0) && (sameAgeMaxLexileMeasure > 0);

        String strReadedBook = String.format("2017年，%s读了<big><big><font color='#fe5b5f'>%d</font></big></big>本英文原版书。", strChildName, englishReadingAmount);
        String strSameReadedBook = String.format("2017年，同龄人平均读了<big><big><font color='#fe5b5f'>%d</font></big></big>本英文原版书。", sameAgeEnglishAvgReadingAmount);
        // The Lexile lead-in text is appended to the sentence and the range goes into its own
        // view; both are skipped when no range exists.
        if (hasLexile) {
            strReadedBook += "原版阅读的兰斯指数范围是";
            tvEnglishReadingLexile.setText(String.format("%d-%dL", minLexileMeasure, maxLexileMeasure));
        }
        if (hasSameLexile) {
            strSameReadedBook += "同龄人原版阅读的兰斯指数范围是";
            tvSameAgeEnglishReadingLexile.setText(String.format("%d-%dL", sameAgeMinLexileMeasure, sameAgeMaxLexileMeasure));
        }

        // Share of English books in all books read. For example 30 of 120 gives 0.25, shown as
        // "25%" with the under-50 background.
        double vCirclePercent1 = getItemPercent(englishReadingAmount, readingAmount);
        double vCirclePercent2 = getItemPercent(sameAgeEnglishAvgReadingAmount, sameAgeAvgReadingAmount);

        String strCirclePercentTitle1 = String.format("%s<br/>原版阅读比例", strChildName);
        String strCirclePercentTitle2 = "同龄孩子<br/>原版阅读比例";

        tvEnglishReadingLexile.setVisibility(hasLexile ? View.VISIBLE : View.GONE);
        tvSameAgeEnglishReadingLexile.setVisibility(hasSameLexile ? View.VISIBLE : View.GONE);
        tvEnglishReadingBookCount.setText(Html.fromHtml(strReadedBook));
        tvSameAgeEnglishReadingBookCount.setText(Html.fromHtml(strSameReadedBook));
        tvCirclePercentTitle1.setText(Html.fromHtml(strCirclePercentTitle1));
        tvCirclePercentTitle2.setText(Html.fromHtml(strCirclePercentTitle2));
        // The background switches only above 0.5, so exactly half keeps the under-50 image while
        // showing "50%".
        tvCirclePercent1.setBackgroundResource((vCirclePercent1 > 0.5) ? R.drawable.reading_my_up50 : R.drawable.reading_my_down50);
        // Math.round on a double returns a long, which %d accepts; 0.256 becomes 25.6 and then 26.
        tvCirclePercent1.setText(String.format("%d%%", Math.round(vCirclePercent1 * 100)));
        tvCirclePercent2.setBackgroundResource((vCirclePercent2 > 0.5) ? R.drawable.reading_sameage_up50 : R.drawable.reading_sameage_down50);
        tvCirclePercent2.setText(String.format("%d%%", Math.round(vCirclePercent2 * 100)));

        // The three English-reading zodiac values are bound the same way as the other trios.
        int englishReadMostZodiac1 = JsonUtil.getItemInt(map, "englishReadMostZodiac1");
        int englishReadMostZodiac2 = JsonUtil.getItemInt(map, "englishReadMostZodiac2");
        int englishReadMostZodiac3 = JsonUtil.getItemInt(map, "englishReadMostZodiac3");

        bindZodiac(ivReadEnglish1, tvReadEnglish1, englishReadMostZodiac1);
        bindZodiac(ivReadEnglish2, tvReadEnglish2, englishReadMostZodiac2);
        bindZodiac(ivReadEnglish3, tvReadEnglish3, englishReadMostZodiac3);
    }

    /**
     * Divides as doubles so the fraction is kept; 1 and 4 give 0.25 rather than 0.
     */
    private double getItemPercent(int itemCount, int total) {
        return itemCount / (total * 1.0);
    }

    /**
     * Returns the "name" of the entry at index, or an empty string when the list is null, empty or
     * too short; a 2-item list with index 2 yields "".
     */
    private String getSameAgeTag(int index, List<Map<String, Object>> list) {
        if ((list == null) || (list.size() == 0) || (list.size() < (index + 1)))
            return "";
        return JsonUtil.getItemString(list.get(index), "name");
    }

    /**
     * Puts "、" after every name, so A and B become "A、B、" before the result is passed through
     * StringUtil.trimEnd. A null or empty list returns "" at once.
     */
    private String joinTags(List<Map<String, Object>> list) {
        if ((list == null) || (list.size() == 0))
            return "";
        String strResult = "";
        for (Map<String, Object> item : list) {
            strResult = String.format("%s%s、", strResult, JsonUtil.getItemString(item, "name"));
        }
        return StringUtil.trimEnd(strResult);
    }

    /**
     * Turns an age in months into year and month parts with / and %: 27 gives 2 years 3 months, 24
     * gives the year part alone, and 5 the month part alone. Zero has its own text.
     */
    private String dealAgeWithMonth(int monthChildAge) {
        String s = "";
        if (monthChildAge == 0) {
            s = "未满月";
        } else {
            int year = monthChildAge / 12;
            int month = monthChildAge % 12;
            s = String.format("%s%s", (year > 0) ? year + "岁" : "", (month > 0) ? month + "个月" : "");
        }
        return s;
    }


    //    12星座对应的图标
    private int getZodiac(int zodiac) {
        // Maps 1 to 11 to their numbered icons; every other value, including 0, 12 and negatives,
        // takes the default twelfth icon.
        int icon = 0;
        switch (zodiac) {
            case 1://"白羊座",
                icon = R.drawable.yr_star_1;
                break;
            case 2:// "金牛座",
                icon = R.drawable.yr_star_2;
                break;
            case 3:// "双子座",
                icon = R.drawable.yr_star_3;
                break;
            case 4:// "巨蟹座",
                icon = R.drawable.yr_star_4;
                break;
            case 5:// "狮子座",
                icon = R.drawable.yr_star_5;
                break;
            case 6:// "处女座",
                icon = R.drawable.yr_star_6;
                break;
            case 7:// "天秤座",
                icon = R.drawable.yr_star_7;
                break;
            case 8:// "天蝎座",
                icon = R.drawable.yr_star_8;
                break;
            case 9:// "射手座",
                icon = R.drawable.yr_star_9;
                break;
            case 10:// "摩羯座",
                icon = R.drawable.yr_star_10;
                break;
            case 11:// "水瓶座",
                icon = R.drawable.yr_star_11;
                break;
            default:// "双鱼座";
                icon = R.drawable.yr_star_12;
                break;
        }
        return icon;
    }

    /**
     * Uses the same 1 to 11 mapping as getZodiac with the same default for all other values, then
     * appends the "座" suffix to the chosen name.
     */
    private String getZodiacName(int Zodiac) {
        String strConstellationName = "";
        switch (Zodiac) {
            case 1://"白羊座",
                strConstellationName = "白羊";
                break;
            case 2:// "金牛座",
                strConstellationName = "金牛";
                break;
            case 3:// "双子座",
                strConstellationName = "双子";
                break;
            case 4:// "巨蟹座",
                strConstellationName = "巨蟹";
                break;
            case 5:// "狮子座",
                strConstellationName = "狮子";
                break;
            case 6:// "处女座",
                strConstellationName = "处女";
                break;
            case 7:// "天秤座",
                strConstellationName = "天秤";
                break;
            case 8:// "天蝎座",
                strConstellationName = "天蝎";
                break;
            case 9:// "射手座",
                strConstellationName = "射手";
                break;
            case 10:// "摩羯座",
                strConstellationName = "摩羯";
                break;
            case 11:// "水瓶座",
                strConstellationName = "水瓶";
                break;
            default:// "双鱼座";
                strConstellationName = "双鱼";
                break;
        }
        return String.format("%s座", strConstellationName);
    }

    /**
     * Formats to one decimal and drops trailing zeros and a bare point: 2.0 becomes "2.0", then
     * "2.", then "2", while 1.5 stays "1.5".
     */
    private String trimRightZero(double value) {
        String content = String.format("%.1f", value);
        if (content.contains(".")) {
            int i = 0;
            int len = content.length();

            // The loop is bounded by the starting length so it cannot run forever. With one
            // decimal it removes at most one zero before the point is checked.
            while ((i < len) && (content.endsWith("0"))) {
                content = content.substring(0, content.length() - 1);
                i++;
            }
            // A point left at the end after the zeros are removed is cut too, so whole numbers
            // print without a decimal.
            if (content.endsWith("."))
                content = content.substring(0, content.length() - 1);
        }
        return content;
    }
}
