/*
 * Shows one book comment as a shareable card and hands the laid-out card to ScreenshotUtil for
 * sharing. onCreate reads the comment id and share mode from the intent, then getSingleBookComment
 * fetches the comment and fills in the cover, book details, reviewer avatar and name, child ages,
 * rating, text and blurred background. It also computes the card's total height and stores it in
 * mAllContentHeight. Sharing starts when the user taps the content or the share label, or 500 ms
 * after loading when showShare is 1. The isShowShare flag blocks a second share until showCloseBtn
 * clears it.
 */
package com.zensavia.readingclub.activity.book;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.blurimageviewlib.BlurImageView;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.ScreenshotUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.RoundSquareImage;
import com.zensavia.readingclub.widget.UpRoundImageView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShareBookCardActivity extends BaseBackActivity {

	/**
	 * Stays 0 when the intent has no bookCommentId extra, and that 0 is still sent in the request
	 * URL.
	 */
	private int bookCommentId = 0;
	private LinearLayout llShareClose, llShareContent;
	private BlurImageView vBlurImageView;
	/**
	 * Pixel height of the whole card, set after the comment loads. shareSingleBookComment passes
	 * it to the screenshot helper, so a share started before loading passes 0.
	 */
	private int mAllContentHeight = 0;
	/**
	 * True from the start of a share until showCloseBtn runs, so repeated taps open only one
	 * share.
	 */
	private boolean isShowShare = false;

	/**
	 * Share mode from the intent: 1 starts the share automatically once the card is built, and any
	 * other value waits for a tap.
	 */
	private int mShowShare = 0;
	/**
	 * Public and static so code outside this class can reach the running instance. It is set only
	 * when the intent is present and cleared in onDestroy, so callers must check it for null.
	 */
	public static ShareBookCardActivity shareBookCardActivity;
	/** 阅读圈头像宽和高 */
	private final int hwicon = SystemUtils.dipToPixel(
			MyApplication.getApplication(), 60);

	/**
	 * Both ids travel as int extras under the same keys that onCreate reads back.
	 */
	public static void launch(Context cxt, int bookCommentId, int showShare) {
		Intent intent = new Intent(cxt, ShareBookCardActivity.class);
		intent.putExtra("bookCommentId", bookCommentId);
		intent.putExtra("showShare", showShare);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_bookcard);

		Intent intent = getIntent();
		// With no intent the activity closes before any view is bound or the static reference is
		// set.
		if (intent == null) {
			finish();
		} else {
			shareBookCardActivity = this;
			bookCommentId = intent.getIntExtra("bookCommentId", bookCommentId);
			mShowShare=intent.getIntExtra("showShare", mShowShare);

			llShareClose = (LinearLayout) findViewById(R.id.llShareClose);
			llShareContent = (LinearLayout) findViewById(R.id.llShareContent);
			llShareContent.setOnClickListener(this);
			llShareClose.setOnClickListener(this);
			findViewById(R.id.tvShareIn).setOnClickListener(this);
			vBlurImageView = (BlurImageView) findViewById(R.id.full_blur_image_view);
			getSingleBookComment();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		shareBookCardActivity = null;
	}

	/**
	 * Shows the close button again and clears the share flag so the card can be shared once more.
	 * The null check covers a call made before onCreate bound the views.
	 */
	public void showCloseBtn() {
		if (llShareClose != null) {
			llShareClose.setVisibility(View.VISIBLE);
			isShowShare = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llShareClose:
			finish();
			break;
		case R.id.llShareContent:
			shareSingleBookComment();
			break;
		case R.id.tvShareIn:
			shareSingleBookComment();
			break;
		default:
			break;
		}
	}

	/**
	 * 弹出单书评分享对话框
	 */
	private void shareSingleBookComment() {
		if (!isShowShare) {
			isShowShare = true;
			// INVISIBLE hides the close button but keeps its space, so the layout does not shift
			// before the capture.
			llShareClose.setVisibility(View.INVISIBLE);
			ScrollView sScrollView = (ScrollView) findViewById(R.id.ScrollView);
			ScreenshotUtil.shareSingleBookComment(this, sScrollView,
					mAllContentHeight);
		}
	}

	private void getSingleBookComment() {
		// Without a network only a toast is shown; no request is sent and the loading dialog is
		// never created.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources()
					.getString(R.string.check_network_error));
		} else {
			String url = "http://www.bookclub-server.example:83/Reading.svc/getBookComment/"
					+ MainActivity.userId + "/" + this.bookCommentId;
			final Dialog dialog = Const.createAnimationDailog(ShareBookCardActivity.this);
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
					new JSONObject().toString(), new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// Each callback does its work only while activity is non-null.
							if (activity != null) {
								dialog.dismiss();
								Map<String, Object> resultMap = JsonUtil
										.jsonToMap(responseInfo.result);

								if (resultMap != null) {
									String resultCode = ""
											+ resultMap.get("M");
									// Any M value other than "1001", including a missing one that
									// becomes "null" after concatenation, shows a failure toast.
									if (!resultCode
											.equals("1001")) {
										CustomToast
												.showWorningToast(activity,
														"请求失败！");
									} else {
										String data = ""
												+ resultMap.get("J");
										
										// The J payload is Base64-decoded, gunzipped into a UTF-8
										// string and parsed as a JSON list. Only the first element
										// is used, and an empty list leaves the views unfilled.
										List<Map<String, Object>> listDatas = JsonUtil
												.jsonToList(MessageGZIP
														.uncompressToString(
																Base64.decode(data),
																"UTF-8"));
										if (listDatas != null
												&& listDatas.size() > 0) {
											Map<String, Object> item = listDatas
													.get(0);
											
											RoundSquareImage ivHead = (RoundSquareImage) findViewById(R.id.ivHead);
											
											TextView tvName = (TextView) findViewById(R.id.tvName);
											
											TextView tvCommentYear = (TextView) findViewById(R.id.tvCommentYear);
											
											UpRoundImageView ivBookImage = (UpRoundImageView) findViewById(R.id.ivBookImage);
											ImageView ivPosterTitleBG = (ImageView) findViewById(R.id.ivPosterTitleBG);
											int padding = SystemUtils.dipToPixel(ivBookImage.getContext(), 20);
											double bookImgRatio=1.25;
											// The cover box fills the screen width minus 20 dp on
											// each side at a 1.25 width-to-height ratio. For
											// example, a 1080 px screen at density 3 gives 1080 −
											// 120 = 960 px wide and 960 / 1.25 = 768 px high.
											int imageWidth = DipUtil.getScreenWidth()-padding*2;
											int imageHeight=(int) (imageWidth/bookImgRatio);
											//图书封面固定，头图再按实信像素的大小调整显示
											android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) ivBookImage.getLayoutParams();
											params.width = imageWidth;
											params.height = imageHeight;
											ivBookImage.setLayoutParams(params);
											android.widget.RelativeLayout.LayoutParams paramsBG = (android.widget.RelativeLayout.LayoutParams) ivPosterTitleBG.getLayoutParams();
											paramsBG.width = imageWidth;
											paramsBG.height = imageHeight;
											ivPosterTitleBG.setLayoutParams(paramsBG);

											int vRealWidth = JsonUtil.getItemInt(item, "frontCoverWidth");
											int vRealHeight = JsonUtil.getItemInt(item, "frontCoverHeight");
											// The cover is cropped to the 1.25 ratio before its
											// URL is built. Both tests use this ratio from before
											// the crop, so only one branch runs. For 1500×1000
											// (ratio 1.5) the width becomes 1250 and the height
											// stays 1000. For 800×1000 (ratio 0.8) the height
											// becomes 640. A 0/0 size gives NaN, so neither branch
											// changes it.
											double vRealRatio = vRealWidth/(vRealHeight*1.0);
											if(vRealRatio>bookImgRatio){
												vRealWidth = (int) (vRealHeight*bookImgRatio);
											}
											if(vRealRatio<=bookImgRatio){
												vRealHeight = (int) (vRealWidth/bookImgRatio);
											}
											
											HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"),vRealWidth,vRealHeight), 
													ivBookImage, HImageLoader.createOptions(0, 0), 0,0);
											
											TextView tvBookName = (TextView) findViewById(R.id.tvBookName);
											tvBookName.setText(JsonUtil.getItemString(item, "bookName"));
											
											TextView tvBookAuthor = (TextView) findViewById(R.id.tvBookAuthor);
											tvBookAuthor.setText(JsonUtil.getItemString(item, "author"));
											
											TextView tvBookPress = (TextView) findViewById(R.id.tvBookPress);
											tvBookPress.setText(JsonUtil.getItemString(item, "press"));


										
									
											
											// A default image resource of 0 and a duration of 0
											// let setIcon fall back to its own default avatar.
											setIcon(
													JsonUtil.parseInt(item
															.get("userId")),
													JsonUtil.getItemString(item, "userPicture"),
													ivHead, 0, 0);
										
											tvName.setText(JsonUtil.getItemString(item, "userName"));
											
											List<Map<String, Object>> childs = JsonUtil
													.jsonToList(JsonUtil
															.getItemString(
																	item,
																	"childDataArrayJson"));
											if (childs != null && childs.size() > 0) {
												String strChilds = "";
												// At most the first two children are listed,
												// separated by two spaces. Each entry is a pink ♀
												// when daughterOrSon is 1, otherwise a blue ♂,
												// followed by the child's age at the comment's
												// creation time.
												for (int i = 0; i < childs.size()
														&& i <= 1; i++) {
													Map<String, Object> childMap = childs
															.get(i);
													int daughterOrSon = JsonUtil
															.getItemInt(
																	childMap,
																	"daughterOrSon");
													if (!TextUtils
															.isEmpty(strChilds)) {
														strChilds += "  ";
													}
													strChilds += (daughterOrSon == 1 ? "<font color='#FFC0CB'>♀</font>"
															: "<font color='#10AEFF'>♂</font>");
													strChilds += DateUtils.calculateCommentChildAge(
																	JsonUtil.getItemString(childMap, "birthday"), 
																	JsonUtil.getItemString(item, "createTime"));
												}
												// The markers are HTML font tags, so the text goes
												// through Html.fromHtml to show the colours.
												tvCommentYear
												.setText(Html
														.fromHtml(strChilds));
												tvCommentYear
														.setVisibility(View.VISIBLE);
											} else {
												tvCommentYear
														.setVisibility(View.GONE);
											}
									
											RatingBar rbar = (RatingBar) findViewById(R.id.rbar);
	
											// A missing or non-numeric star value is caught here
											// and leaves the rating bar unchanged.
											try {
												rbar.setRating(Float.parseFloat(JsonUtil.getItemString(item,
														"star")));
											} catch (Exception e) {
												e.printStackTrace();
											}
	
											TextView tvContent = (TextView) findViewById(R.id.tvContent);
											tvContent.setText(JsonUtil
													.getItemString(item,
															"content"));
											
											vBlurImageView.setBlurFactor(50);
											vBlurImageView.setBlurImageByUrl(HImageLoader.getBookImgUrl(JsonUtil.getItemString(item,
													"frontCover")));
											vBlurImageView.setBackgroundColor(getResources().getColor(R.color.background));
											
											//根据内容长度，重新计算整体分享页面生成图片的高度
											ImageView vBlurImage=(ImageView) findViewById(R.id.full_blur_image_view_image);
											// The card height adds fixed gaps (65 + 20 + 55 + 20 +
											// 80 + 20 = 260 dp) to the cover height and the text's
											// line count times its line height. At density 3 with
											// a 768 px cover and 10 lines of 60 px, that is 780 +
											// 768 + 600 = 2148 px.
											int contentTotalHeight=SystemUtils.dipToPixel(vBlurImage.getContext(), 65);
											contentTotalHeight+= imageHeight ; //书封面高度，宽度占满屏幕
											contentTotalHeight+=SystemUtils.dipToPixel(vBlurImage.getContext(), 20);
											
											contentTotalHeight += SystemUtils.dipToPixel(vBlurImage.getContext(), 55);
											contentTotalHeight += tvContent.getLineCount() * tvContent.getLineHeight();
											
											//分享内容的高度可能超出屏幕高度，则按分享内容的实际高度来处理
											contentTotalHeight+=SystemUtils.dipToPixel(vBlurImage.getContext(), 20);
											contentTotalHeight+=SystemUtils.dipToPixel(vBlurImage.getContext(), 80);
											contentTotalHeight+=SystemUtils.dipToPixel(vBlurImage.getContext(), 20);
											//由于分享页面的模拟滑动页面的高度至少为背景高度，所以背景按实际内容的高度和屏幕高度中较大的值来处理
											if(contentTotalHeight<DipUtil.getScreenHeight())contentTotalHeight=DipUtil.getScreenHeight();
											
											//重新设置模糊背景的高度
											android.widget.RelativeLayout.LayoutParams pBlurImage = (android.widget.RelativeLayout.LayoutParams) vBlurImage.getLayoutParams();
											pBlurImage.height=contentTotalHeight;
											vBlurImage.setLayoutParams(pBlurImage);


											//重新设置整体具体的高度
											LinearLayout llShareAllContent = (LinearLayout) findViewById(R.id.llShareAllContent);
											android.widget.RelativeLayout.LayoutParams pShareAllContent = (android.widget.RelativeLayout.LayoutParams) llShareAllContent.getLayoutParams();
											pShareAllContent.height=contentTotalHeight;
											llShareAllContent.setLayoutParams(pShareAllContent);
											
											// The same height was just applied to the blurred
											// background and the content container, so the
											// screenshot size matches the laid-out card.
											mAllContentHeight=contentTotalHeight;
											if(mShowShare==1){
												(new Handler()).postDelayed(new Runnable(){
													@Override
													public void run() {
														shareSingleBookComment();
													}
												}, 500);
											}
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
						public void onFailure(
								HttpException error,
								String msg) {
							// A failed request only closes the loading dialog; no message is
							// shown.
							if (activity != null) {
								dialog.dismiss();
							}
						}
					});
		}
	}
	/**
	 * 设置头像
	 */
	public void setIcon(int userId, String uri, ImageView iv, int defRecId,
			int duration) {
		// A default of 0 is replaced by the childadd_default drawable. The image is requested at
		// hwicon (60 dp) in both dimensions.
		if (defRecId == 0)
			defRecId = R.drawable.childadd_default;
		HImageLoader.displayImage(HImageLoader.getHeadUrl(userId, uri), iv,
				HImageLoader.createOptions(defRecId, duration), hwicon, hwicon);
	}
}
