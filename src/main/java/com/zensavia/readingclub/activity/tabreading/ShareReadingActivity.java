/*
 * Shows one reading record fetched from the server and lets the user share a screenshot of it.
 * onCreate reads a reading id and a showShare flag from the intent and calls getReadedFeedV2. Its
 * GET response field "J" is Base64-decoded, gunzipped and parsed as a list, and the first entry
 * goes to bindData. bindData fills the single-book panel when there is exactly one book, and
 * otherwise a three-column grid driven by GridBookAdapter. When showShare is 1, bindData triggers
 * shareSingleReading on its own; otherwise the user taps to share, and showCloseBtn re-arms
 * sharing afterwards.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.ScreenshotUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.RoundSquareImage;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ShareReadingActivity extends BaseBackActivity {

	/**
	 * Public static handle to the running instance, set in onCreate only when an intent is present
	 * and cleared at the end of onDestroy.
	 */
	public static ShareReadingActivity shareReadingActivity;
	private int mReadingId = 0;
	private LinearLayout llShareClose;
	private LinearLayout llShareContent;
	
	/**
	 * Blocks repeat shares: set true by the first share and reset only by showCloseBtn.
	 */
	private boolean isShowShare = false;
	/**
	 * 1 means share automatically once data is bound; any other value waits for a tap.
	 */
	private int mShowShare = 0;
	/**
	 * Avatar size in pixels, 60 dp converted for the screen density, passed as both width and
	 * height in setIcon.
	 */
	private final int hwicon = SystemUtils.dipToPixel(MyApplication.getApplication(), 60);

	/**
	 * Passing showShare 1 makes the screen share itself about half a second after its data
	 * arrives.
	 */
	public static void launch(Context cxt,int readingId,int showShare){
		Intent intent = new Intent(cxt, ShareReadingActivity.class);
		intent.putExtra("readingId", readingId);
		intent.putExtra("showShare", showShare);
		cxt.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_reading);
		
		Intent intent = getIntent();
		// With no intent the activity finishes at once and no views, listeners or requests are set
		// up.
		if (null == intent)
		{
			finish();
		}
		else {
			shareReadingActivity = this;
			TCAgent.onPageStart(activity, "阅读记录分享");
			// Missing extras keep the defaults of 0.
			mReadingId = intent.getIntExtra("readingId", mReadingId);
			mShowShare = intent.getIntExtra("showShare", mShowShare);
			
			llShareClose = (LinearLayout) findViewById(R.id.llShareClose);
			llShareContent = (LinearLayout) findViewById(R.id.llShareContent);
			llShareContent.setOnClickListener(this);
			llShareClose.setOnClickListener(this);
			findViewById(R.id.tvShareIn).setOnClickListener(this);
			// Views are only filled later, when this request succeeds and calls bindData.
			getReadedFeedV2();
		}

	}
	
	@Override
	protected void onDestroy() {
		TCAgent.onPageEnd(activity, "阅读记录分享");
		super.onDestroy();
		shareReadingActivity = null;
	}
	
	/**
	 * Restores the close button and clears isShowShare so the next tap can share again; does
	 * nothing if onCreate never found the views.
	 */
	public void showCloseBtn(){
		if (llShareClose!=null) {
			llShareClose.setVisibility(View.VISIBLE);
			isShowShare=false;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llShareClose:
			finish();
			break;
		// Share and forward both go through the same guarded shareSingleReading.
		case R.id.llShareContent:   //分享
		case R.id.tvShareIn:          //转发
			shareSingleReading();
			break;
		default:
			break;
		}

	}
	
	/**
	 * 内容分享
	 */
	private void shareSingleReading() {
		// Only the first call after a reset does anything; later taps are ignored until
		// showCloseBtn runs.
		if (isShowShare==false) {
			isShowShare=true;
			// INVISIBLE rather than GONE, so the close button keeps its space and the layout does
			// not shift.
			llShareClose.setVisibility(View.INVISIBLE);
			LinearLayout llShareAllContent = (LinearLayout) findViewById(R.id.llShareAllContent);
			// The whole content container is handed to ScreenshotUtil.
			ScreenshotUtil.shareSingleReading(activity, llShareAllContent);
		}
	}
	
	
	/**
	 * 绑定数据
	 * @param itemMap
	 */
	private void bindData(Map<String, Object> itemMap){
		
		RoundSquareImage ivHead = (RoundSquareImage) findViewById(R.id.ivHead);
		TextView tvName = (TextView)findViewById(R.id.tvName);                       //家长姓名
		TextView tvCommentYear = (TextView) findViewById(R.id.tvCommentYear);
		TextView tvDate = (TextView)findViewById(R.id.tvDate);                    //发布日期
		TextView tvContent = (TextView)findViewById(R.id.tvContent);           //评论内容
		LinearLayout llSingleBook = (LinearLayout) findViewById(R.id.llSingleBook);
		ImageView ivCover = (ImageView)findViewById(R.id.ivCover);            //图片
		TextView tvBookName = (TextView)findViewById(R.id.tvBookName);           //书本名
		TextView tvAuthor = (TextView)findViewById(R.id.tvAuthor);               //作者
		TextView tvPress = (TextView)findViewById(R.id.tvPress);                  //出版社
		RatingBar rbar = (RatingBar)findViewById(R.id.rbar);
		GridView vGridView = (GridView) findViewById(R.id.gridview);
		TextView tvRepeatRead = (TextView)findViewById(R.id.tvRepeatRead);
		
		// Both book views start hidden; the book count below decides which one is shown.
		llSingleBook.setVisibility(View.GONE);
		vGridView.setVisibility(View.GONE);
		
		
		int userId = JsonUtil.parseInt(itemMap.get("userId"));
		String userPicture = JsonUtil.getItemString(itemMap, "userPicture");
		// Passing 0, 0 makes setIcon use the default head drawable and a duration of 0.
		setIcon(userId, userPicture, ivHead, 0, 0);
		
		tvName.setText(JsonUtil.getItemString(itemMap, "userName"));
		String childDataArrayJson = JsonUtil.getItemString(itemMap, "childDataArrayJson");
		List<Map<String, Object>> childs = JsonUtil.jsonToList(childDataArrayJson);
		if (null!=childs&&childs.size()>0) {
			String strChilds = "";
			for (int i = 0; i < childs.size(); i++) {
				// The loop stops once i reaches 2, so only the first two children are shown; three
				// children still give two entries.
				if (i>1) { //最多两个小孩
					break;
				}
				Map<String, Object> childMap = childs.get(i);
				int daughterOrSon = JsonUtil.getItemInt(childMap, "daughterOrSon");
				if (!TextUtils.isEmpty(strChilds)) {
					strChilds=strChilds+"  ";
				}
				// daughterOrSon 1 gives a pink ♀ and any other value a blue ♂. Each symbol is
				// followed by the age derived from ageInMonth, entries are joined by two spaces,
				// and Html.fromHtml applies the colours.
				strChilds = strChilds+(daughterOrSon==1?"<font color='#FFC0CB'>♀</font>":"<font color='#10AEFF'>♂</font>");
				strChilds = strChilds+(DateUtils.calculateReadingChildAge(JsonUtil.getItemInt(childMap, "ageInMonth")));
			}
			tvCommentYear.setText(Html.fromHtml(strChilds));
			tvCommentYear.setVisibility(View.VISIBLE);
		}
		else {
			tvCommentYear.setVisibility(View.GONE);
		}
		// Keeps the first ten characters of createTime; for a value that begins with a yyyy-MM-dd
		// date, this is just the date.
		tvDate.setText(JsonUtil.getItemString(itemMap, "createTime").substring(0, 10));
		String strContent = JsonUtil.getItemString(itemMap, "content");
		tvContent.setText(strContent);
		tvContent.setVisibility(TextUtils.isEmpty(strContent)?View.GONE:View.VISIBLE);
		
		String bookArrayJson = JsonUtil.getItemString(itemMap, "bookArrayJson");
		List<Map<String, Object>> listBooks = JsonUtil.jsonToList(bookArrayJson);
		// Exactly one book uses the detailed panel. Zero books, several books or an unparsed null
		// list go to the grid instead.
		if (listBooks!=null&&listBooks.size()==1) {
			Map<String, Object> listBook0 = listBooks.get(0);
			llSingleBook.setVisibility(View.VISIBLE);
			// The single-book cover is requested at 180×270, which is larger than the 160×240 grid
			// thumbnails.
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(listBook0, "frontCover"), 180, 270), ivCover, HImageLoader.createOptions(0, 0));
			
			BookUtils.setTextView(tvBookName, JsonUtil.getItemString(listBook0, "name"));
			String author = JsonUtil.getItemString(listBook0, "author");
			BookUtils.setTextView(tvAuthor, author);
			String press = JsonUtil.getItemString(listBook0, "press");
			BookUtils.setTextView(tvPress, press);
			int repeatCount = JsonUtil.getItemInt(listBook0, "repeatCount");
			tvRepeatRead.setText(repeatCount+"次");
			// The repeat count shows only above 1: 3 shows "3次", while 1 is hidden.
			tvRepeatRead.setVisibility(repeatCount>1?View.VISIBLE:View.GONE);
			// myStar is parsed as a float here; if parsing fails, the rating stays unchanged and
			// the stack trace is printed.
			try {
				rbar.setRating(Float.parseFloat(JsonUtil.getItemString(listBook0, "myStar")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			vGridView.setNumColumns(3);
			vGridView.setSelector(R.color.transparent);
			GridBookAdapter mAdapter = new GridBookAdapter();
			vGridView.setAdapter(mAdapter);
			vGridView.setVisibility(View.VISIBLE);
			mAdapter.setData(listBooks);
		}
		// Auto-share runs 500 ms after binding and passes through the same isShowShare guard as a
		// tap.
		if (mShowShare==1) {
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					shareSingleReading();
				}
			}, 500);
		}
	}
	
	
	/**
	 * Without a network connection, only a toast is shown and the screen stays unfilled.
	 */
	private void getReadedFeedV2(){
		if(!XutilsHttpClient.isNetWorkAvaiable(ShareReadingActivity.this)) {
			CustomToast.show(this, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error));
			return;
		}
		
		// The path carries the current user id and the reading id.
		String url = "http://www.bookfeed.example:83/Reading.svc"+"/getReadedFeedV2/"+MainActivity.userId+"/"+mReadingId;
		final Dialog dialog = Const.createAnimationDailog(ShareReadingActivity.this);
		XutilsHttpClient.sendHttpJson(ShareReadingActivity.this, HttpRequest.HttpMethod.GET, url,
				new JSONObject().toString(), new RequestCallBack<String>() {

					public void onSuccess(final ResponseInfo<String> responseInfo) {
						// The callback touches the UI only while the base class's activity
						// reference is non-null.
						if (activity != null) {
							dialog.dismiss();
							final Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								// Only result code "1001" counts as success; a missing M becomes
								// "null" through the string concatenation and is reported as a
								// failure.
								if (!("" + resultMap.get("M")).equals("1001")) {
									CustomToast.showWorningToast(activity, "请求失败！");
								} else {
									String data = resultMap.get("J")+"";
									// "J" holds a Base64 string of gzip-compressed UTF-8 JSON.
									// Only the first record is bound, and an empty list leaves the
									// views unfilled.
									List<Map<String, Object>> listDatas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
									if (listDatas!=null&&listDatas.size()>0) {
										bindData(listDatas.get(0));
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
							dialog.dismiss();
						}
					}
				});
	}
	
	
	/**
	 * A defRecId of 0 is replaced by childadd_default, and the image is loaded at hwicon by hwicon
	 * pixels.
	 */
	public void setIcon(int userId,String uri,ImageView iv,int defRecId,int duration)
	{
		if (defRecId == 0) {
			defRecId = R.drawable.childadd_default;
		}
		HImageLoader.displayImage(HImageLoader.getHeadUrl(userId, uri),iv,
				HImageLoader.createOptions(defRecId, duration),hwicon,hwicon);
	}
	
	/**
	 * 多本书小图
	 */
	private class GridBookAdapter extends BaseListAdapter<Map<String, Object>>{
		
		@Override
		protected int getLayoutId() {
			return R.layout.adapter_book_mult_item;
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new ViewHoler(view);
		}
		
		/**
		 * Caches the four views of each grid cell, which are looked up once per inflated row.
		 */
		private class ViewHoler extends  AbsViewHolder{
			ImageView ivBookCover;
			RatingBar rbar;
			TextView tvRepeatRead;
			TextView tvBookName;
			
			public ViewHoler(View view) {
				ivBookCover = (ImageView) view.findViewById(R.id.ivBookCover);
				rbar = (RatingBar)view.findViewById(R.id.rbar);
				tvBookName = (TextView) view.findViewById(R.id.tvBookName);
				tvRepeatRead = (TextView) view.findViewById(R.id.tvRepeatRead);
			}

			@Override
			public void setValue(Map<String, Object> map) {
				if (null != map) {
					// Grid covers are requested at 160×240, and the trailing 0, 0 replaces the
					// explicit size that setIcon passes.
					HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 160, 240), ivBookCover, HImageLoader.createOptions(0, 0), 0, 0);
					String strBookName = JsonUtil.getItemString(map, "name");
					BookUtils.setTextView(tvBookName, strBookName);
					// Here myStar is read through getItemInt, while the single-book panel parses
					// it as a float.
					rbar.setRating(JsonUtil.getItemInt(map,"myStar"));
					int repeatCount = JsonUtil.getItemInt(map, "repeatCount");
					tvRepeatRead.setText(repeatCount+"次");
					tvRepeatRead.setVisibility(repeatCount>1?View.VISIBLE:View.GONE);
				}
			}
			
		}
	}
}
