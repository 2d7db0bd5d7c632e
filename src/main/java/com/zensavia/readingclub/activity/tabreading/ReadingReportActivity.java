/*
 * Builds a child's monthly reading report from one server response and lets the user open the
 * items it recommends, share it or save it as a picture. onCreate binds every view and only then
 * calls getReadingReport. The success callback unpacks the payload, keeps its first record in
 * mData and passes it to createReportView, which hands the same map to each section binder in
 * turn. The click handlers read mData again to find the book, comment or booklist to open, so they
 * do nothing until a report has arrived. Sharing and saving both capture the full ScrollView
 * content, not just the part on screen.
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
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.TagStatisticalChart;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.adapter.BookItemWithBooklistbookAdapter;
import com.zensavia.readingclub.adapter.BookItemWithCoverWallAdapter;
import com.zensavia.readingclub.datepicker.MonthDateReportView;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.ScreenshotUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One screen per child, selected by the childId extra. Most fields are views that are looked up in
 * onCreate and filled once, when the report arrives.
 */
public class ReadingReportActivity extends BaseBackActivity {

	private ImageView ivRight;
	private TextView tvRight;

	private ImageView ivBooksRecommend;
	private LinearLayout llBooksRecommend;
	private ImageView ivBooksRecImage;
	private TextView tvBooksRecName;
	private RatingBar rbar;
	private TextView tvBooksRecAuthor;
	private TextView tvBooksRecPress;
	private TextView tvBooksRecContent;

	private ImageView ivLikeBooks;
	private LinearLayout llLikeBooks;
	private TextView tvLikeBooksTitle;
	private GridView gvLikeBooksImage;

	private ImageView ivMyBooklists;
	private LinearLayout llMyBooklists;
	private TextView tvMyBooklistsTitle;
	private TextView tvMyBooklistsAttr;
	private TextView tvMyBooklistsDes;
	private GridView gvMyBooklistsImage;

	private LinearLayout llBenefit;
	private ImageView ivBenefitImage;
	private TextView tvBenefitName;

	private ImageView ivCoverWall;
	private GridView gvCoverWall;

	private Dialog dialog;
	private ScrollView ScrReadingReport;
	/**
	 * The first record of the decoded report. It stays null until a successful response, and each
	 * click handler that navigates checks it first.
	 */
	private Map<String, Object> mData;

	/**
	 * Puts the child id under the key childId, which is the key onCreate reads back, so the two
	 * keys must stay the same.
	 */
	public static void launch(Context cxt, int childId) {
		Intent intent = new Intent(cxt, ReadingReportActivity.class);
		intent.putExtra("childId", childId);
		cxt.startActivity(intent);
	}

	private TextView tvUserName;
	private TextView tvBirthAndZodiac;

	private TextView tvMyBooks;
	private TextView tvAddNews;
	private TextView tvMyReads;
	private TextView tvUseRating;
	private TextView tvRatingDes;
	private TextView tvUseCategory;

	private TextView tvBookCount;
	private TextView tvError;
	private TextView tvRating;
	private TextView tvBooklist;
	private TextView tvComment;
	private TextView tvInside;
	private TextView tvFirst;
	private TextView tvWordCount;

	private ImageView ivLevel;
	private LinearLayout llLevel;

	private ImageView ivReadingSummary;
	private LinearLayout llReadingSummary;
	private TextView tvReadingSummaryTitle;

	/**
	 * Starts at 0 and stays 0 when the intent has no childId extra. It becomes the last path
	 * segment of the report request.
	 */
	private int mChildId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The field's own value is the default, so a missing extra leaves it at 0.
		mChildId = getIntent().getIntExtra("childId", mChildId);

		setContentView(R.layout.activity_reading_report);
		setTitle("");
		// Page timing starts here and ends in onDestroy. Both calls must use the same label for
		// TCAgent to pair them.
		TCAgent.onPageStart(activity, "阅读报告");

		// Both title-bar controls are routed to this activity's onClick. The icon shares the
		// report and the text saves it to the gallery.
		ivRight = (ImageView) findViewById(R.id.iv_right);
		ivRight.setOnClickListener(this);
		tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setOnClickListener(this);

		tvMyBooks = (TextView) findViewById(R.id.tvMyBooks);
		tvAddNews = (TextView) findViewById(R.id.tvAddNews);
		tvMyReads = (TextView) findViewById(R.id.tvMyReads);

		tvUseRating = (TextView) findViewById(R.id.tvUseRating);
		tvRatingDes = (TextView) findViewById(R.id.tvRatingDes);

		tvUseCategory = (TextView) findViewById(R.id.tvUseCategory);
		tvThisMonthMy = (TextView) findViewById(R.id.tvThisMonthMy);
		tvPreMonthMy = (TextView) findViewById(R.id.tvPreMonthMy);
		tvThisMonthSameAge = (TextView) findViewById(R.id.tvThisMonthSameAge);
		tvPreMonthSameAge = (TextView) findViewById(R.id.tvPreMonthSameAge);

		vThisMonthMy = findViewById(R.id.vThisMonthMy);
		vPreMonthMy = findViewById(R.id.vPreMonthMy);
		vThisMonthSameAge = findViewById(R.id.vThisMonthSameAge);
		vPreMonthSameAge = findViewById(R.id.vPreMonthSameAge);

		tvBookCount = (TextView) findViewById(R.id.tvBookCount);
		tvError = (TextView) findViewById(R.id.tvError);
		tvRating = (TextView) findViewById(R.id.tvRating);
		tvBooklist = (TextView) findViewById(R.id.tvBooklist);
		tvComment = (TextView) findViewById(R.id.tvComment);
		tvInside = (TextView) findViewById(R.id.tvInside);
		tvFirst = (TextView) findViewById(R.id.tvFirst);
		tvWordCount = (TextView) findViewById(R.id.tvWordCount);

		tvReadingAmountCount = (TextView) findViewById(R.id.tvReadingAmountCount);
		tvReadingAmountDes = (TextView) findViewById(R.id.tvReadingAmountDes);
		tvReadingAmountTip = (TextView) findViewById(R.id.tvReadingAmountTip);

		ivReadingLevelAge = (ImageView) findViewById(R.id.ivReadingLevelAge);
		tvLevelTitle = (TextView) findViewById(R.id.tvLevelTitle);
		tvReadingLevelAge = (TextView) findViewById(R.id.tvReadingLevelAge);

		ivEnglishReadingLevelAge = (ImageView) findViewById(R.id.ivEnglishReadingLevelAge);
		tvEnglishLevelTitle = (TextView) findViewById(R.id.tvEnglishLevelTitle);
		tvEnglishReadingLevelAge = (TextView) findViewById(R.id.tvEnglishReadingLevelAge);


		tvReadingPreferenceMy = (TextView) findViewById(R.id.tvReadingPreferenceMy);
		tvReadingPreferenceSameAge = (TextView) findViewById(R.id.tvReadingPreferenceSameAge);
		tvWater1 = (TextView) findViewById(R.id.tvWater1);
		tvWater2 = (TextView) findViewById(R.id.tvWater2);
		tvWater3 = (TextView) findViewById(R.id.tvWater3);
		tvWater4 = (TextView) findViewById(R.id.tvWater4);
		tvWater5 = (TextView) findViewById(R.id.tvWater5);

		tvEnglishReadingBookCount = (TextView) findViewById(R.id.tvEnglishReadingBookCount);

		tvCirclePercentTitle1 = (TextView) findViewById(R.id.tvCirclePercentTitle1);
		tvCirclePercent1 = (TextView) findViewById(R.id.tvCirclePercent1);

		tvCirclePercentTitle2 = (TextView) findViewById(R.id.tvCirclePercentTitle2);
		tvCirclePercent2 = (TextView) findViewById(R.id.tvCirclePercent2);

		tagStatisticalChart = (TagStatisticalChart) findViewById(R.id.tagStatisticalChart);

		tvUserName = (TextView) findViewById(R.id.tvUserName);
		tvBirthAndZodiac = (TextView) findViewById(R.id.tvBirthAndZodiac);

		llChineseLevel = (LinearLayout) findViewById(R.id.llChineseLevel);
		llEnglishLevel = (LinearLayout) findViewById(R.id.llEnglishLevel);
		llLevel = (LinearLayout) findViewById(R.id.llLevel);
		ivLevel = (ImageView) findViewById(R.id.ivLevel);

		ivReadingSummary = (ImageView) findViewById(R.id.ivReadingSummary);
		llReadingSummary = (LinearLayout) findViewById(R.id.llReadingSummary);
		tvReadingSummaryTitle = (TextView) findViewById(R.id.tvReadingSummaryTitle);
		monthDateView = (MonthDateReportView) findViewById(R.id.monthDateView);
		date_text = (TextView) findViewById(R.id.date_text);


		ivBooksRecommend = (ImageView) findViewById(R.id.ivBooksRecommend);
		llBooksRecommend = (LinearLayout) findViewById(R.id.llBooksRecommend);
		ivBooksRecImage = (ImageView) findViewById(R.id.ivBooksRecImage);
		tvBooksRecName = (TextView) findViewById(R.id.tvBooksRecName);
		tvBooksRecAuthor = (TextView) findViewById(R.id.tvBooksRecAuthor);
		tvBooksRecPress = (TextView) findViewById(R.id.tvBooksRecPress);
		tvBooksRecContent = (TextView) findViewById(R.id.tvBooksRecContent);

		rbar = (RatingBar) findViewById(R.id.rbar);

		ivLikeBooks = (ImageView) findViewById(R.id.ivLikeBooks);
		llLikeBooks = (LinearLayout) findViewById(R.id.llLikeBooks);
		tvLikeBooksTitle = (TextView) findViewById(R.id.tvLikeBooksTitle);
		gvLikeBooksImage = (GridView) findViewById(R.id.gvLikeBooksImage);

		ivMyBooklists = (ImageView) findViewById(R.id.ivMyBooklists);
		llMyBooklists = (LinearLayout) findViewById(R.id.llMyBooklists);
		tvMyBooklistsTitle = (TextView) findViewById(R.id.tvMyBooklistsTitle);
		tvMyBooklistsAttr = (TextView) findViewById(R.id.tvMyBooklistsAttr);
		tvMyBooklistsDes = (TextView) findViewById(R.id.tvMyBooklistsDes);
		gvMyBooklistsImage = (GridView) findViewById(R.id.gvMyBooklistsImage);

		llBenefit = (LinearLayout) findViewById(R.id.llBenefit);
		ivBenefitImage = (ImageView) findViewById(R.id.ivBenefitImage);
		tvBenefitName = (TextView) findViewById(R.id.tvBenefitName);

		ivCoverWall = (ImageView) findViewById(R.id.ivCoverWall);
		gvCoverWall = (GridView) findViewById(R.id.gvCoverWall);

		// These three areas open the recommended book, its comment and the recommended booklist.
		// Their handlers rebuild the target from mData when clicked.
		findViewById(R.id.llBookClick).setOnClickListener(this);
		findViewById(R.id.tvBooksRecContent).setOnClickListener(this);
		findViewById(R.id.llMyBooklistsClick).setOnClickListener(this);

		ScrReadingReport = (ScrollView) findViewById(R.id.ScrReadingReport);


		// The request goes out only after every field above is assigned, because the success
		// callback writes into these views directly.
		getReadingReport();
	}


	@Override
	protected void onDestroy() {
		TCAgent.onPageEnd(activity, "阅读报告");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Clicks are handled only while ExitUtil reports this activity as the current page.
		// Otherwise they are dropped.
		if (ExitUtil.getInstance().isCurrentPage(this)) {
			switch (v.getId()) {
				case R.id.iv_right:
					TCAgent.onEvent(activity, "分享月度报告");
					ScreenshotUtil.shareReadingReport(activity, ScrReadingReport);
					break;
				case R.id.title_right_tv:
					// A dialog that is still showing is dismissed before the reference is
					// replaced, so only one confirm dialog is tracked at a time.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
					// The positive button saves the report. Any other button just closes the
					// dialog without saving.
					dialog = ((BaseActivity) v.getContext()).createYesNoDialog(v.getContext(), "确认", "取消", "保存到本地相册", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								TCAgent.onEvent(activity, "保存月度报告");
								// The height is summed over the ScrollView's children rather than
								// taken from the ScrollView, so the bitmap holds the whole report,
								// including rows scrolled off screen. The width is the
								// ScrollView's own width.
								int h = 0;
								for (int i = 0; i < ScrReadingReport.getChildCount(); i++) {
									h += ScrReadingReport.getChildAt(i).getHeight();
								}
								// 创建对应大小的bitmap
								Bitmap bitmap = Bitmap.createBitmap(ScrReadingReport.getWidth(), h,
										Bitmap.Config.ARGB_8888);
								final Canvas canvas = new Canvas(bitmap);
								// Drawing the ScrollView into the canvas renders its content from
								// the top into the tall bitmap.
								ScrReadingReport.draw(canvas);

								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								// The image is encoded as JPEG at quality 100 in memory first, so
								// the file is written in a single call.
								bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
								byte[] pictureData = baos.toByteArray();

								// The target is the camera folder under the shared external
								// storage directory.
								File pictureFolder = new File(
										Environment.getExternalStorageDirectory() + "/DCIM/Camera");
								if (!pictureFolder.isFile()) {
									pictureFolder.mkdir();
								}
								// The file name is the current time to the second, in
								// yyyyMMdd_HHmmss form. Two saves within the same second therefore
								// use the same file name.
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss",
										Locale.SIMPLIFIED_CHINESE);
								File picFile = new File(pictureFolder, dateFormat.format(new Date()) + ".jpg");
								try {
									FileOutputStream fos = new FileOutputStream(picFile);
									// The inner finally closes the stream even when write or flush
									// throws. The exception still reaches the outer catches, which
									// log it and show a failure toast.
									try {
										fos.write(pictureData, 0, pictureData.length);
										fos.flush();
									} finally {
										fos.close();
									}
									// The media scan broadcast is sent only after the file is
									// closed, so galleries pick up a complete picture. The success
									// toast follows it.
									Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
									// uri获得文件的路径
									Uri uri = Uri.fromFile(picFile);
									// 绑定uri进intent
									intent.setData(uri);
									// 发送广播
									activity.sendBroadcast(intent);
									CustomToast.showRightToast(activity, "保存成功");
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									CustomToast.showWorningToast(activity, "保存失败");
								} catch (IOException e) {
									e.printStackTrace();
									CustomToast.showWorningToast(activity, "保存失败");
								}

							}
						}
					});
					dialog.show();
					break;
				case R.id.llBookClick:
					if (mData != null) {
						// The recommended-book list is parsed again from the stored JSON string on
						// every click. Only its first entry is used, the same entry
						// bindBooksRecommendView displays. That entry's bookId opens the book
						// page.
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
							// The comment is opened by the entry's pk. The remaining arguments are
							// fixed zero or empty values.
							SingleBookCommentActivity.launch(activity, JsonUtil.getItemInt(mapBookCommentData, "pk"), 0, "", 0);
						}
					}
					break;
				case R.id.llMyBooklistsClick:
					if (mData != null) {
						// The booklist comes from the first entry of recommendBooklistArrayJson,
						// the same one bindMyBooklistsView shows. Both its pk and its type are
						// passed on.
						List<Map<String, Object>> listMyBooklists = JsonUtil.jsonToList(JsonUtil.getItemString(mData, "recommendBooklistArrayJson"));
						if (listMyBooklists != null && listMyBooklists.size() > 0) {
							Map<String, Object> mapQueryBooklist = listMyBooklists.get(0);
							BookListInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(mapQueryBooklist, "pk"), JsonUtil.getItemInt(mapQueryBooklist, "type"));
						}
					}
					break;
			}
		}
	}

	/**
	 * Fills every section from one record, in a fixed order. The binders from bindCoverWall onward
	 * first hide their section and show it again only when their data is present. A record
	 * without, say, a benefit therefore leaves that block hidden.
	 */
	private void createReportView(Map<String, Object> map) {
		bindReadingAmount(map);
		bindUsage(map);
		bindContribution(map);
		bindCoverWall(map);
		bindBenefit(map);
		bindMyBooklistsView(map);
		bindBooksRecommendView(map);
		bindMyLoveBooksView(map);
		ReadingSummaryView(map);
	}

	/**
	 * Sizes one bar and its label as weighted children of a horizontal LinearLayout. The bar gets
	 * weight leftPercent, from 0 to 70, and the label gets 100 minus that. The largest value thus
	 * fills 70 of 100 units and the rest scale against it. Example: max 20 and current 10 give
	 * 10*70/20 = 35, so the bar has weight 35 and the label 65.
	 */
	private void bindBarValue(int maxValue, int currentValue, View vBar, TextView tvScore) {
		int barHeight = SystemUtils.dipToPixel(activity, 8);
		int tvHeight = SystemUtils.dipToPixel(activity, 28);
		// 所有数量都为0时不做除法
		int leftPercent = maxValue > 0 ? (currentValue * 70 / maxValue) : 0;

		LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, barHeight, leftPercent);
		l.gravity = Gravity.CENTER;
		vBar.setLayoutParams(l);

		// The label sits 10dp right of the bar, centred vertically, and shows the raw count
		// followed by 本.
		LinearLayout.LayoutParams r = new LinearLayout.LayoutParams(0, tvHeight, 100 - leftPercent);
		r.leftMargin = SystemUtils.dipToPixel(activity, 10);
		r.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
		tvScore.setText(currentValue + "本");
		tvScore.setLayoutParams(r);
	}

	/**
	 * Returns the largest of the four values by comparing each one against a running maximum. When
	 * all four are 0 it returns 0, and bindBarValue then skips the division.
	 */
	private int computeMaxValue(int one, int two, int three, int four) {
		int temp = one;
		if (temp < two) {
			temp = two;
		}

		if (temp < three) {
			temp = three;
		}

		if (temp < four) {
			temp = four;
		}

		return temp;
	}

	/**
	 * Shows owned, newly added and read counts, the read percentage, a time-to-finish estimate and
	 * the best and worst categories by read rate.
	 */
	private void bindUsage(Map<String, Object> map) {
		int myBookCount = JsonUtil.getItemInt(map, "myBookCount");
		int thisMonthAddBookCount = JsonUtil.getItemInt(map, "thisMonthAddBookCount");
		int readedBookCount = JsonUtil.getItemInt(map, "readedBookCount");
		int zongBenCi = JsonUtil.getItemInt(map, "zongBenCi");
		// This can be negative when more books are read than owned. The next check treats that the
		// same as having read everything.
		int noReadCount = myBookCount - readedBookCount;

		String strDes = "";
		// There are three cases. Nothing unread gives the congratulation text. Unread books with
		// zongBenCi above 0 give a speed estimate. Otherwise strDes stays empty and the line below
		// is hidden.
		if (noReadCount <= 0) {
			strDes = "祝贺，你家的书已经全部读完，<br/>可以开始选新书了。";
		} else if (zongBenCi > 0) {
			// The daily speed is zongBenCi divided by the day-of-month value from DateUtils.
			// Example: 30 on day 10 gives 3.0 per day, and 12 unread books then need 12/3.0 = 4.0
			// days.
			int thisMonthDays = DateUtils.getDayOfMonth();
			double readSpeed = zongBenCi / (thisMonthDays * 1.0);
			String strReadSpeed = StringUtil
					.double2String(StringUtil.double2StringFormat(readSpeed, "##0.0"));
			String strReadDays = StringUtil
					.double2String(StringUtil.double2StringFormat(noReadCount / readSpeed, "##0.0"));

			strDes = String.format(
					"按本月平均1天<strong><font color='#fe5b5f'>%s</font></strong>本的速度，<br/>需要<strong><font color='#fe5b5f'>%s</font></strong>天才能读完藏书，加油！",
					strReadSpeed, strReadDays);
		}

		int useRating = computeUseRating(myBookCount, readedBookCount);

		int maxUseRate = JsonUtil.getItemInt(map, "maxUseRate");
		int minUseRate = JsonUtil.getItemInt(map, "minUseRate");

		tvMyBooks.setText(String.format("书房藏书: %d本", myBookCount));
		tvAddNews.setText(String.format("本月新增: %d本", thisMonthAddBookCount));
		tvMyReads.setText(String.format("已读: %d本", readedBookCount));

		tvUseRating.setText(String.format("%d%%", useRating));
		tvRatingDes.setText(Html.fromHtml(strDes));
		// The description shows only when the child owns books and a text was built. An empty
		// strDes hides it.
		tvRatingDes.setVisibility(myBookCount > 0 && !TextUtils.isEmpty(strDes) ? View.VISIBLE : View.GONE);


		// The category line needs both rates above 0 and different from each other. Otherwise it
		// is hidden, though its text is still set.
		tvUseCategory.setVisibility(
				(maxUseRate > 0 && minUseRate > 0 && maxUseRate != minUseRate) ? View.VISIBLE : View.GONE);
		tvUseCategory.setText(String.format("阅读率最高：%s%d%%；阅读率最低：%s%d%%",
				JsonUtil.getItemString(map, "maxUseRateCategory"), maxUseRate,
				JsonUtil.getItemString(map, "minUseRateCategory"), minUseRate));
	}

	/**
	 * Returns the read share as a whole percentage. The result is 0 when nothing is owned and 100
	 * only when the counts are equal. Every other result is clamped to 1 through 99. Examples: 0
	 * or 1 read of 300 gives 1, 2 of 3 gives 66.67, rounded to 67, and 299 of 300 gives 99.67,
	 * clamped to 99.
	 */
	private int computeUseRating(int myCount, int readedCount) {
		int i;
		if (myCount == 0)
			i = 0;
		else {
			// Exact equality is checked before dividing, so 100 appears only when every owned book
			// is read. A read count above the owned count falls into the clamp and shows 99.
			if (myCount == readedCount)
				i = 100;
			else {
				// 最小1%，最大99%
				double useRating = ((readedCount * 1.0) * 100.0) / (myCount * 1.0);
				if (useRating < 1) {
					i = 1;
				} else if (useRating > 99) {
					i = 99;
				} else {
					i = (int) Math.round(useRating);
				}
			}
		}
		return i;
	}

	/**
	 * Each of the eight counters shows a fixed label followed by its count in large coloured text.
	 * A missing key shows whatever JsonUtil.getItemInt returns for it.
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
	 * The calendar marks the days the child punched in. date_text is its year-month heading.
	 */
	private MonthDateReportView monthDateView;
	private TextView date_text;

	/**
	 * 阅读总结View
	 */
	private void ReadingSummaryView(Map<String, Object> map) {
		// The summary is hidden first and shown only when there are more than 5 punch days. A
		// month with 5 or fewer leaves it hidden.
		int punchDays = JsonUtil.getItemInt(map, "punchDays");
		ivReadingSummary.setVisibility(View.GONE);
		llReadingSummary.setVisibility(View.GONE);
		if (punchDays > 5) {
			ivReadingSummary.setVisibility(View.VISIBLE);
			llReadingSummary.setVisibility(View.VISIBLE);

			String strChildName = JsonUtil.getItemString(map, "childName");
			int readingAmount = JsonUtil.getItemInt(map, "readingAmount");
			int englishReadingAmount = JsonUtil.getItemInt(map, "englishReadingAmount");
			// The English share of this month's reading. Example: 3 English books out of 12 gives
			// 0.25.
			double vPercent = getItemPercent(englishReadingAmount, readingAmount);


			/* 阅读总结START */
			String strDescription = String.format("本月，%s读了 <big><big><font color='#fe5b5f'>%d</font></big></big> 本书，", strChildName, readingAmount);

			// The English ratio sentence is added only when at least one English book was read.
			// Example: 0.25 becomes 25%.
			if (englishReadingAmount > 0) {
				strDescription = String.format("%s原版阅读比例<big><font color='#fe5b5f'>%d%%</font></big>。",
						strDescription, Math.round(100.0 * vPercent));
			}



			List<Map<String, Object>> listTags = JsonUtil.jsonToList(JsonUtil.getItemString(map, "likeReadBookTagArrayJson"));
			if (listTags != null && listTags.size() > 0) {
				String strTags = "";

				// Tag names are joined with a full-width comma, with none after the last name.
				// Example: tags A, B and C give A，B，C.
				for (int i = 0; i < listTags.size(); i++) {
					Map<String, Object> mapTag = listTags.get(i);
					String itemTag = JsonUtil.getItemString(mapTag, "name");

					strTags = String.format("%s%s%s", strTags, itemTag, i < listTags.size() - 1 ? "，" : "");
				}

				strDescription = String.format("%s%s读得最多的%d类书：<font color='#fe5b5f'>%s</font>。",
						strDescription, strChildName, listTags.size(), strTags);
			}
			// The punch-day sentence always ends the summary, after the optional ratio and tag
			// parts.
			strDescription = String.format("%s亲子阅读坚持打卡 <big><font color='#fe5b5f'>%d</font></big> 天。", strDescription, punchDays);

			tvReadingSummaryTitle.setText(Html.fromHtml(strDescription));


			// punchOfMonthAndroid is a comma-separated list of day numbers. Each number is parsed
			// to an int and passed to the calendar. Example: "1,3,4" marks days 1, 3 and 4.
			String strPunchDays = JsonUtil.getItemString(map, "punchOfMonthAndroid");
			String vReadeds[] = strPunchDays.split(",");
			List<Integer> list = new ArrayList<Integer>();
			for (String item : vReadeds) {
				list.add(Integer.parseInt(item));
			}
			monthDateView.setDaysHasReaded(list);

			// The heading uses the device's current year and month, not a month taken from the
			// report.
			String strYearMonth = new SimpleDateFormat("yyyy-MM", Locale.SIMPLIFIED_CHINESE).format(new Date());
			String vYearMonth[] = strYearMonth.split("-");
			date_text.setText(String.format("%s年%s月", vYearMonth[0], vYearMonth[1]));
			/* 阅读总结END */
		}
	}

	/**
	 * 孩子书评View
	 */
	private void bindBooksRecommendView(Map<String, Object> map) {
		List<Map<String, Object>> listRecommendBook = JsonUtil
				.jsonToList(JsonUtil.getItemString(map, "recommendBookCommentArrayJson"));
		// Hidden first, so a report without a recommended comment shows no empty card.
		ivBooksRecommend.setVisibility(View.GONE);
		llBooksRecommend.setVisibility(View.GONE);

		if (listRecommendBook != null && listRecommendBook.size() > 0) {
			Map<String, Object> mapBookCommentData = listRecommendBook.get(0);

			ivBooksRecommend.setVisibility(View.VISIBLE);
			llBooksRecommend.setVisibility(View.VISIBLE);

			String frontCover = JsonUtil.getItemString(mapBookCommentData, "frontCover");// 封面图
			String bookName = JsonUtil.getItemString(mapBookCommentData, "bookName");// 书名
			int star = JsonUtil.getItemInt(mapBookCommentData, "star");// 评分
			String author = JsonUtil.getItemString(mapBookCommentData, "author");// 作者
			String press = JsonUtil.getItemString(mapBookCommentData, "press");// 出版社
			String displayContent = JsonUtil.getItemString(mapBookCommentData, "displayContent");// 评论内容

			// The cover URL is built for a 160 by 240 image. Only the first comment in the list is
			// displayed.
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2(frontCover, 160, 240),
					ivBooksRecImage, HImageLoader.createOptions(0, 0));
			tvBooksRecName.setText(bookName);
			// A star value of 0 hides the rating bar. Any other value is shown as the rating.
			if (star == 0) {
				rbar.setVisibility(View.GONE);
			} else {
				rbar.setVisibility(View.VISIBLE);
				rbar.setRating(star);
			}
			tvBooksRecAuthor.setText(author);
			tvBooksRecPress.setText(press);

			tvBooksRecContent.setText(displayContent);
		}
	}

	/**
	 * 我们喜欢的书View
	 */
	private void bindMyLoveBooksView(Map<String, Object> map) {
		List<Map<String, Object>> listLikeBooks = JsonUtil
				.jsonToList(JsonUtil.getItemString(map, "likeBookArrayJson"));
		ivLikeBooks.setVisibility(View.GONE);
		llLikeBooks.setVisibility(View.GONE);

		if (listLikeBooks != null && listLikeBooks.size() > 0) {
			ivLikeBooks.setVisibility(View.VISIBLE);
			llLikeBooks.setVisibility(View.VISIBLE);

			// The TOP number in the title is the size of the whole list.
			tvLikeBooksTitle.setText(String.format("本月，我们喜欢的书TOP%d", listLikeBooks.size()));

			gvLikeBooksImage = (GridView) findViewById(R.id.gvLikeBooksImage);
			BookItemWithBooklistbookAdapter adapter = new BookItemWithBooklistbookAdapter(false);
			gvLikeBooksImage.setAdapter(adapter);
			adapter.setData(listLikeBooks);
			gvLikeBooksImage.setFocusable(false);
			// The grid is made non-focusable and the report is scrolled back to the top, so the
			// page stays at its start after the grid fills. The other grid binders do the same.
			ScrReadingReport.smoothScrollTo(0, 0);
		}
	}

	/**
	 * 我的书单View
	 */
	private void bindMyBooklistsView(Map<String, Object> map) {
		List<Map<String, Object>> listMyBooklists = JsonUtil
				.jsonToList(JsonUtil.getItemString(map, "recommendBooklistArrayJson"));
		ivMyBooklists.setVisibility(View.GONE);
		llMyBooklists.setVisibility(View.GONE);

		if (listMyBooklists != null && listMyBooklists.size() > 0) {
			Map<String, Object> mapQueryBooklist = listMyBooklists.get(0);

			ivMyBooklists.setVisibility(View.VISIBLE);
			llMyBooklists.setVisibility(View.VISIBLE);

			String name = JsonUtil.getItemString(mapQueryBooklist, "name");
			int bookCount = JsonUtil.getItemInt(mapQueryBooklist, "bookCount");
			String description = JsonUtil.getItemString(mapQueryBooklist, "description");

			tvMyBooklistsTitle.setText(name);
			tvMyBooklistsAttr.setText(String.format("%d本书", bookCount));
			// The book count line is hidden when the booklist reports 0 books.
			tvMyBooklistsAttr.setVisibility(bookCount > 0 ? View.VISIBLE : View.GONE);
			tvMyBooklistsDes.setText(description);

			List<Map<String, Object>> listbooks = JsonUtil
					.jsonToList(JsonUtil.getItemString(mapQueryBooklist, "bookArrayJson"));
			// The cover grid shows only when the booklist carries books. The booklist card itself
			// stays visible either way.
			gvMyBooklistsImage.setVisibility(View.GONE);

			if (listbooks != null && listbooks.size() > 0) {
				gvMyBooklistsImage.setVisibility(View.VISIBLE);
				BookItemWithBooklistbookAdapter adapter = new BookItemWithBooklistbookAdapter(false);
				gvMyBooklistsImage.setAdapter(adapter);
				adapter.setData(listbooks);
				gvMyBooklistsImage.setFocusable(false);
				ScrReadingReport.smoothScrollTo(0, 0);
			}
		}
	}

	/**
	 * 福利View
	 */
	private void bindBenefit(Map<String, Object> map) {
		int freeBookExchangeId = JsonUtil.getItemInt(map, "freeBookExchangeId");
		llBenefit.setVisibility(View.GONE);

		// The benefit block appears only for a positive exchange id. Its picture is requested as a
		// 200 pixel square.
		if (freeBookExchangeId > 0) {
			llBenefit.setVisibility(View.VISIBLE);
			String prizePicture = JsonUtil.getItemString(map, "prizePicture");
			String prizeName = JsonUtil.getItemString(map, "prizeName");

			HImageLoader.displayImage(HImageLoader.getSquareImgUrl(prizePicture, 200), ivBenefitImage,
					HImageLoader.createOptions(0, 0));
			tvBenefitName.setText(prizeName);
		}

	}

	/**
	 * 孩子的书架View
	 */
	private void bindCoverWall(Map<String, Object> map) {
		// Covers of the books read this month. The grid and its header stay hidden when the list
		// is empty or cannot be parsed.
		List<Map<String, Object>> dataCoverWall = JsonUtil
				.jsonToList(JsonUtil.getItemString(map, "readBookArrayJson"));

		ivCoverWall.setVisibility(View.GONE);
		gvCoverWall.setVisibility(View.GONE);
		if (dataCoverWall != null && dataCoverWall.size() > 0) {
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
	 * 孩子贡献View
	 */
	private Spanned geneContributionData(String aName, int aCount) {
		// Renders the label followed by the count in enlarged coloured text. Example: ("书单", 3)
		// shows 书单 and then a large 3.
		return Html
				.fromHtml(String.format("%s<big><big><font size='40' color='#fe595f'>%d</font></big></big>",
						aName, aCount));
	}

	/**
	 * 获取阅读报告
	 */
	private void getReadingReport() {
		// The path carries the logged-in user id from MainActivity and this child's id. The body
		// sent is an empty JSON object.
		String url = "http://www.app-server.example:83/Reading.svc/getReadingReport/" + MainActivity.userId + "/" + mChildId;
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Results that arrive after the activity reference is gone are ignored.
						if (activity != null) {
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);

							if (resultMap != null) {
								// The status field M must equal 1001 when read as a string. Any
								// other value, including a missing one, which becomes "null",
								// shows a failure toast.
								if (!("" + resultMap.get("M")).equals("1001")) {
									CustomToast.showWorningToast(activity, "请求失败！");
								} else {
									// Field J is Base64 text that decodes to GZIP data, which
									// decompresses to a UTF-8 JSON array. Only element 0 is used.
									// It is stored in mData before binding, so the clicks and the
									// display use the same record.
									String data = "" + resultMap.get("J");
									List<Map<String, Object>> datas = JsonUtil
											.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
									if (datas != null && datas.size() > 0) {
										mData = datas.get(0);
										createReportView(datas.get(0));
									}
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (activity == null) {
							return;
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null) {
							return;
						}
					}

				});
	}

	/* 阅读量 */
	private View vPreMonthMy;// 上个月 我的
	private TextView tvPreMonthMy;
	private View vThisMonthMy;// 本月 我的
	private TextView tvThisMonthMy;

	private View vPreMonthSameAge;// 上个月 同龄
	private TextView tvPreMonthSameAge;
	private View vThisMonthSameAge;// 本月 同龄
	private TextView tvThisMonthSameAge;

	private TextView tvReadingAmountCount;
	private TextView tvReadingAmountDes;
	private TextView tvReadingAmountTip;

	/* Second Month */
	private TextView tvLevelTitle;
	private TextView tvReadingLevelAge;// 中文书难易程度对应的年龄
	private ImageView ivReadingLevelAge;// 与同龄对比图

	private TextView tvEnglishLevelTitle;
	private TextView tvEnglishReadingLevelAge;
	private ImageView ivEnglishReadingLevelAge;// 与同龄对比图

	private TextView tvReadingPreferenceMy;
	private TextView tvReadingPreferenceSameAge;
	private TextView tvWater1;
	private TextView tvWater2;
	private TextView tvWater3;
	private TextView tvWater4;
	private TextView tvWater5;

	/* Third Month */
	private TextView tvEnglishReadingBookCount;
	private TextView tvCirclePercentTitle1;
	private TextView tvCirclePercent1;

	private TextView tvCirclePercentTitle2;
	private TextView tvCirclePercent2;

	private LinearLayout llChineseLevel;

	private LinearLayout llEnglishLevel;

	private TagStatisticalChart tagStatisticalChart;

	/* 阅读量 */
	private void bindReadingAmount(Map<String, Object> map) {
		String strChildName = JsonUtil.getItemString(map, "childName");
		String birthMonth = JsonUtil.getItemString(map, "birthMonth");
		int zodiac = JsonUtil.getItemInt(map, "zodiac");// 星座

		tvUserName.setText(strChildName);
		tvBirthAndZodiac.setText(String.format("%s %s", birthMonth, getZodiacName(zodiac)));

		/* 阅读量 */
		int readingAmount = JsonUtil.getItemInt(map, "readingAmount");
		int repeatBookCount = JsonUtil.getItemInt(map, "repeatBookCount");

		// New reads are the total minus repeats. The breakdown is shown only when both parts are
		// positive. Example: 10 read with 3 repeats gives 7 new and 3 repeated. Otherwise the
		// sentence simply ends with a full stop.
		int vNewReadedBookCount = readingAmount - repeatBookCount;
		String strNewAndRepeat = "";

		if (vNewReadedBookCount > 0 && repeatBookCount > 0) {
			strNewAndRepeat = String.format(
					"，其中新读 <big><font color='#ff5a5f'>%d</font></big> 本，重复阅读 <big><font color='#ff5a5f'>%d</font></big> 本。",
					vNewReadedBookCount, repeatBookCount);
		}

		String strBooksCountAndDay = String.format(
				"本月，%s读了 <big><big><font color='#fe5b5f'>%d</font></big></big> 本书%s", strChildName,
				readingAmount, TextUtils.isEmpty(strNewAndRepeat) ? "。" : strNewAndRepeat);

		tvReadingAmountCount.setText(Html.fromHtml(strBooksCountAndDay));

		// 柱状图
		int myThisMonth = JsonUtil.getItemInt(map, "readingAmount"); // 本月自己阅读量
		int myPreMonth = JsonUtil.getItemInt(map, "previousMonthReadingAmount");// 上月阅读量
		int sameAgeThisMonth = JsonUtil.getItemInt(map, "sameAgeAvgReadingAmount");// 本月同龄人的 平均 阅读量
		int sameAgePreMonth = JsonUtil.getItemInt(map, "previousMonthSameAgeAvgReadingAmount");// 上月同龄人的

		// One maximum is shared by all four bars, so they are drawn on the same scale.
		int maxAmount = computeMaxValue(myThisMonth, myPreMonth, sameAgeThisMonth, sameAgePreMonth);

		bindBarValue(maxAmount, myThisMonth, vThisMonthMy, tvThisMonthMy);
		bindBarValue(maxAmount, myPreMonth, vPreMonthMy, tvPreMonthMy);

		bindBarValue(maxAmount, sameAgeThisMonth, vThisMonthSameAge, tvThisMonthSameAge);
		bindBarValue(maxAmount, sameAgePreMonth, vPreMonthSameAge, tvPreMonthSameAge);

		// 阅读量 同龄 排名百分比
		int sameAgeAvgReadingAmount = sameAgeThisMonth;
		int readingRank = JsonUtil.getItemInt(map, "readingRank");

		String strMore50 = String.format("祝贺！%s本月阅读量超过<br/><big><big><font color='#fe5b5f'>%d%%</font></big></big>同龄孩子", strChildName, readingRank);
		String strNoMore50 = String.format("加油！%s本月阅读量超过<br/><big><big><font color='#fe5b5f'>%d%%</font></big></big>同龄孩子", strChildName, readingRank);
		// Both rank texts are built and one is chosen for a rank above 50. The view is then
		// hidden, so the rank text is not displayed.
		tvReadingAmountDes.setText(Html.fromHtml(readingRank > 50 ? strMore50 : strNoMore50));
		tvReadingAmountDes.setVisibility(View.GONE);
		tvReadingAmountTip.setText("同龄：与我上下相差12个月的孩子");
		/* END */

		// 第二个月
		int chineseReadingAmount = JsonUtil.getItemInt(map, "chineseReadingAmount");// 中文读的多
																					// 还是 英文书
																					// 多
		int englishReadingAmount = JsonUtil.getItemInt(map, "englishReadingAmount");

		int chineseDegree = JsonUtil.getItemInt(map, "chineseReadingAgeAndRealAgeMatchingDegree");
		int englishDegree = JsonUtil.getItemInt(map, "englishReadingAgeAndRealAgeMatchingDegree");

		int chineseAvgReadingAgeInMonth = JsonUtil.getItemInt(map, "chineseAvgReadingAgeInMonth");
		int englishAvgReadingAgeInMonth = JsonUtil.getItemInt(map, "englishAvgReadingAgeInMonth");

		// The level header is hidden, and its container copies the header's visibility.
		ivLevel.setVisibility(View.GONE);
		llLevel.setVisibility(ivLevel.getVisibility());

		llChineseLevel.setVisibility(View.GONE);
		// The Chinese level card needs both a positive Chinese amount and a positive average
		// reading age.
		if (chineseReadingAmount > 0 && chineseAvgReadingAgeInMonth > 0) {
			llChineseLevel.setVisibility(View.VISIBLE);

			tvLevelTitle.setText(Html
					.fromHtml(String.format("本月%s读过的<big><big>中文书</big></big>难易程度大约是", strChildName)));

			tvReadingLevelAge.setText(dealAgeWithMonth(chineseAvgReadingAgeInMonth));

			// Degree 2 picks the more-than image and degree 3 the less-than image. Every other
			// value keeps the equal image.
			int sameAgeInfo = R.drawable.reading_equal_sameage;
			if (chineseDegree == 2) {
				sameAgeInfo = R.drawable.reading_morethan_sameage;
			}
			if (chineseDegree == 3) {
				sameAgeInfo = R.drawable.reading_lessthan_sameage;
			}
			ivReadingLevelAge.setImageDrawable(getResources().getDrawable(sameAgeInfo));
		}

		llEnglishLevel.setVisibility(View.GONE);
		// The English card is gated on the degree and the average age, not on the English amount.
		// It uses the same 2 and 3 mapping with English images.
		if (englishDegree > 0 && englishAvgReadingAgeInMonth > 0) {
			llEnglishLevel.setVisibility(View.VISIBLE);
			tvEnglishLevelTitle
					.setText(Html.fromHtml(String.format("本月%s读过的<big><big>英文原版书</big></big>难易程度大约是", strChildName)));

			tvEnglishReadingLevelAge.setText(dealAgeWithMonth(englishAvgReadingAgeInMonth));

			int sameAgeInfo = R.drawable.reading_equal_sameage_english;
			if (englishDegree == 2) {
				sameAgeInfo = R.drawable.reading_morethan_sameage_english;
			}
			if (englishDegree == 3) {
				sameAgeInfo = R.drawable.reading_lessthan_sameage_english;
			}
			ivEnglishReadingLevelAge.setImageDrawable(getResources().getDrawable(sameAgeInfo));
		}

		/* END */
		// 第三个月
		String likeReadBookTagArrayJson = JsonUtil.getItemString(map, "likeReadBookTagArrayJson");// 孩子自己读过的tag书
		List<Map<String, Object>> listLike = JsonUtil
				.jsonToList(likeReadBookTagArrayJson);
		boolean hasLikeReadBookTag = (listLike != null && listLike.size() > 0);// 本月阅读习惯

		// The child's preference row shows only when the tag list has entries.
		findViewById(R.id.llReadingPreferenceMy).setVisibility(hasLikeReadBookTag ? View.VISIBLE : View.GONE);
		if (hasLikeReadBookTag) {
			String strLike = String.format("本月%s读的比较多的%d类书：%s", strChildName, listLike.size(),
					joinTags(listLike));
			tvReadingPreferenceMy.setText(strLike);
			// The chart receives the tags together with the month's total reading amount, then is
			// asked to redraw.
			tagStatisticalChart.setTagsArray(listLike, readingAmount);
			tagStatisticalChart.postInvalidate();
		}

		String sameAgeLikeReadBookTagArrayJson = JsonUtil.getItemString(map,
				"sameAgeLikeReadBookTagArrayJson");// 同龄人 读的多的TAGS
		List<Map<String, Object>> listSameAge = JsonUtil
				.jsonToList(sameAgeLikeReadBookTagArrayJson);
		boolean hasSameAgeLikeReadBookTag = (listSameAge != null && listSameAge.size() > 0);
		findViewById(R.id.llReadingPreferenceSameAge).setVisibility(hasSameAgeLikeReadBookTag ? View.VISIBLE : View.GONE);

		if (hasSameAgeLikeReadBookTag) {
			String strSameAge = String.format("本月同龄人喜欢读的%d种书：%s", listSameAge.size(),
					joinTags(listSameAge));
			tvReadingPreferenceSameAge.setText(strSameAge);
			// The five labels take list entries in the order 4, 3, 0, 1, 2. A missing entry gives
			// an empty label. Example: with 3 tags, tvWater1 and tvWater2 are blank.
			tvWater1.setText(getSameAgeTag(4, listSameAge));
			tvWater2.setText(getSameAgeTag(3, listSameAge));
			tvWater3.setText(getSameAgeTag(0, listSameAge));
			tvWater4.setText(getSameAgeTag(1, listSameAge));
			tvWater5.setText(getSameAgeTag(2, listSameAge));

		}
		// 贴纸1阅读习惯
		findViewById(R.id.ivReadingPreferenceHead).setVisibility(hasLikeReadBookTag || hasSameAgeLikeReadBookTag ? View.VISIBLE : View.GONE);
		findViewById(R.id.llReadingPreference).setVisibility(findViewById(R.id.ivReadingPreferenceHead).getVisibility());

		/* 原版量对比 */
		int previousMonthEnglishReadingAmount = JsonUtil.getItemInt(map,
				"previousMonthEnglishReadingAmount");
		String strEnglishRather = "同上个月一样";
		// An equal count keeps the same-as-last-month text. Otherwise the absolute difference is
		// shown. Example: 5 this month against 8 last month gives 少 3 本.
		if (englishReadingAmount > previousMonthEnglishReadingAmount) {
			strEnglishRather = String.format("比上个月多 <big><font color='#fe5b5f'>%d</font></big> 本",
					englishReadingAmount - previousMonthEnglishReadingAmount);
		} else if (englishReadingAmount < previousMonthEnglishReadingAmount) {
			strEnglishRather = String.format("比上个月少 <big><font color='#fe5b5f'>%d</font></big> 本",
					previousMonthEnglishReadingAmount - englishReadingAmount);
		}

		int sameAgeEnglishAvgReadingAmount = JsonUtil.getItemInt(map,
				"sameAgeEnglishAvgReadingAmount");
		String strReadedBook = String.format(
				"本月%s读了<big><big><font color='#fe5b5f'>%d</font></big></big>本英文原版书，%s。本月同龄人平均读了<big><font color='#fe5b5f'>%d</font></big>本英文原版书。",
				strChildName, englishReadingAmount, strEnglishRather, sameAgeEnglishAvgReadingAmount);

		// The child's ratio is English books over all books. The same-age ratio divides the
		// same-age English average by the same-age total average.
		double vCirclePercent1 = getItemPercent(englishReadingAmount, readingAmount);
		double vCirclePercent2 = getItemPercent(sameAgeEnglishAvgReadingAmount, sameAgeAvgReadingAmount);

		String strCirclePercentTitle1 = String.format("%s<br/>原版阅读比例", strChildName);
		String strCirclePercentTitle2 = "同龄孩子<br/>原版阅读比例";

		tvEnglishReadingBookCount.setText(Html.fromHtml(strReadedBook));
		tvCirclePercentTitle1.setText(Html.fromHtml(strCirclePercentTitle1));
		tvCirclePercentTitle2.setText(Html.fromHtml(strCirclePercentTitle2));

		// Only a ratio strictly above 0.5 gets the up50 background. Exactly 50% uses down50.
		tvCirclePercent1.setBackgroundResource(vCirclePercent1 > 0.5 ? R.drawable.reading_my_up50
				: R.drawable.reading_my_down50);
		// The ratio is shown as a rounded percentage. Example: 1 of 3 gives 0.333, shown as 33%.
		tvCirclePercent1.setText(String.format("%d%%", Math.round(100.0 * vCirclePercent1)));

		tvCirclePercent2
				.setBackgroundResource(vCirclePercent2 > 0.5 ? R.drawable.reading_sameage_up50
						: R.drawable.reading_sameage_down50);
		tvCirclePercent2.setText(String.format("%d%%", Math.round(100.0 * vCirclePercent2)));
	}

	/* 分子除以分母 */
	private double getItemPercent(int itemCount, int total) {
		return (itemCount / (total * 1.0));
	}

	/**
	 * Returns the name at the index, or an empty string when the list is null or too short.
	 * Example: index 4 needs at least 5 entries.
	 */
	private String getSameAgeTag(int index, List<Map<String, Object>> list) {
		String strName = "";
		if (list != null && list.size() != 0 && list.size() >= index + 1) {
			Map<String, Object> item = list.get(index);
			strName = JsonUtil.getItemString(item, "name");
		}

		return strName;
	}

	/**
	 * Appends 、 after every name, including the last, and passes the result to StringUtil.trimEnd.
	 * A null or empty list returns an empty string.
	 */
	private String joinTags(List<Map<String, Object>> list) {
		if (list == null || list.size() == 0) {
			return "";
		}

		String strResult = "";

		for (Map<String, Object> item : list) {
			strResult = String.format("%s%s、", strResult, JsonUtil.getItemString(item, "name"));
		}
		return StringUtil.trimEnd(strResult);

	}

	/**
	 * Turns an age in months into years and months, and drops any zero part. Examples: 27 gives
	 * 2岁3个月, 24 gives 2岁, 5 gives 5个月, and 0 gives 未满月.
	 */
	private String dealAgeWithMonth(int monthChildAge) {
		String s = "";
		if (monthChildAge == 0) {
			s = "未满月";
		} else {
			int year = monthChildAge / 12;
			int month = monthChildAge % 12;

			s = String.format("%s%s", year > 0 ? year + "岁" : "", month > 0 ? month + "个月" : "");
		}

		return s;
	}

	/**
	 * Values 1 through 11 select a name. Every other value, including 12, 0 and negatives, keeps
	 * the default 双鱼. Example: 7 gives 天秤座.
	 */
	private String getZodiacName(int Zodiac) {
		String strConstellationName = "双鱼";

		switch (Zodiac) {
			case 1:
				strConstellationName = "白羊";
				break;
			case 2:
				strConstellationName = "金牛";
				break;
			case 3:
				strConstellationName = "双子";
				break;
			case 4:
				strConstellationName = "巨蟹";
				break;
			case 5:
				strConstellationName = "狮子";
				break;
			case 6:
				strConstellationName = "处女";
				break;
			case 7:
				strConstellationName = "天秤";
				break;
			case 8:
				strConstellationName = "天蝎";
				break;
			case 9:
				strConstellationName = "射手";
				break;
			case 10:
				strConstellationName = "摩羯";
				break;
			case 11:
				strConstellationName = "水瓶";
				break;
		}
		return String.format("%s座", strConstellationName);

	}

}
