/*
 * Shows one activity's shared pictures in a paged list under a header with the activity's title,
 * picture count and description, and lets the user switch sort order, like pictures and post a new
 * one. onCreate builds the list and header, then fetches the header info. Only after that request
 * succeeds does onRefresh clear the adapter and request the first page, and onLoadMore appends
 * further pages using the adapter's row count as the offset. The inner adapter keeps the rows as
 * maps and tags each row's clickable views with its map. It toggles like state locally before
 * sending the vote and undoes the toggle if the server rejects it. Chosen or captured photos are
 * compressed into a single cache file and handed to the publish screen with their decoded size.
 */
package com.zensavia.readingclub.activity.showpicture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.NameObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.ImageFetcher;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.ScaleImageView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import me.maxwin.view.XListView;

public class ShowPicturesActivity extends ChoosePhotoActivity implements XListView.IXListViewListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so it holds the live instance only between those
	 * two calls and is null otherwise.
	 */
	public static ShowPicturesActivity showPicturesActivity = null;
	private XListView mAdapterView = null;
	private StaggeredAdapter mAdapter = null;
	private ImageFetcher mImageFetcher;
	private View activityHeader = null;
	private int mActivityId = 0;
	private int mSpecialTopicId = 0;
	private int mPictureCount = 0;
	/**
	 * Sort order sent as a path segment of the list query; setSelectedStyle highlights tab 1 or
	 * tab 2 from it, and onClick replaces it with the tapped tab's tag.
	 */
	private int currentType = 2; // 2:按最新

	private TextView tv1;
	private TextView tv2;
	private TextView tvLine1;
	private TextView tvLine2;
	private TextView tvAddShowPictrue; // 发图

	public static void launch(Context cxt, int activityId) {
		Intent intent = new Intent(cxt, ShowPicturesActivity.class);
		intent.putExtra("activityId", activityId);
		cxt.startActivity(intent);
	}

	/**
	 * Passes a topic id besides the activity id; a value above zero makes the screen open the
	 * photo chooser on its own once the header has loaded, and it is forwarded to the publish
	 * screen.
	 */
	public static void launch(Context cxt, int activityId, int specialTopicId) {
		Intent intent = new Intent(cxt, ShowPicturesActivity.class);
		intent.putExtra("specialTopicId", specialTopicId);
		intent.putExtra("activityId", activityId);
		cxt.startActivity(intent);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_pull_to_refresh_sample);
		showPicturesActivity = this;
		Intent intent = getIntent();
		// Without an intent there are no ids to query, so the screen closes instead of building
		// the list.
		if (intent == null)
			finish();
		else {
			this.setTitle("晒图讲故事");
			mActivityId = intent.getIntExtra("activityId", mActivityId);
			mSpecialTopicId = intent.getIntExtra("specialTopicId", mSpecialTopicId);
			mAdapterView = (XListView) findViewById(R.id.list);
			// Both pulls start disabled; load-more is switched on only after a list request
			// returns a full page of ten rows.
			mAdapterView.setPullRefreshEnable(false);
			mAdapterView.setPullLoadEnable(false);
			mAdapterView.setXListViewListener(this);
			// The header is added before setAdapter so it sits above the picture rows; its child
			// views are looked up from activityHeader rather than from the activity.
			activityHeader = getLayoutInflater().inflate(R.layout.infos_head_list, null);
			mAdapterView.addHeaderView(activityHeader);
			mAdapter = new StaggeredAdapter(this, mAdapterView);
			mAdapterView.setAdapter(mAdapter);
			mImageFetcher = new ImageFetcher(this, 240);
			mImageFetcher.setLoadingImage(R.drawable.empty_photo);

			tv1 = (TextView) activityHeader.findViewById(R.id.tv1);
			tv2 = (TextView) activityHeader.findViewById(R.id.tv2);
			tvLine1 = (TextView) activityHeader.findViewById(R.id.tvLine1);
			tvLine2 = (TextView) activityHeader.findViewById(R.id.tvLine2);
			tvAddShowPictrue = (TextView) activityHeader.findViewById(R.id.tvAddShowPictrue);
			tvAddShowPictrue.setOnClickListener(this);
			tv1.setOnClickListener(this);
			tv2.setOnClickListener(this);
			setSelectedStyle();
			// Only the header request is started here; the picture list is fetched from that
			// request's success callback.
			queryShowPicturesHead();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv1:
		case R.id.tv2:
			// The tapped tab's tag must hold an integer string; it becomes currentType, and
			// onRefresh then clears the list and reloads page one in the new order.
			currentType = Integer.parseInt(v.getTag().toString());
			setSelectedStyle();
			onRefresh();
			break;
		case R.id.tvAddShowPictrue:
			this.choosePhoto(v,false);
			break;
		}
	}

	/**
	 * 切换到最新晒图并刷新数据
	 */
	public void refreshLatestShowPicture() {
		// Forces the newest-first order, scrolls to the top and reloads from offset zero, whatever
		// tab was selected before.
		currentType = 2;
		setSelectedStyle();
		mAdapterView.setSelection(0);
		this.onRefresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Lets the image fetcher run its load tasks again when the screen returns to the
		// foreground.
		mImageFetcher.setExitTasksEarly(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		showPicturesActivity = null;
	}

	@Override
	public void onRefresh() {
		// Clearing first makes the adapter count zero, so the following request asks for rows
		// starting at offset zero instead of appending after the old ones.
		mAdapter.clear();
		queryShowPictures(1);
	}

	@Override
	public void onLoadMore() {
		// Unlike onRefresh this keeps the current rows, so the request offset equals the rows
		// already shown and the result is appended.
		queryShowPictures(2);
	}
	
	private void setSelectedStyle(){
		int intLightGray=getResources().getColor(R.color.text_light_gray);
		int intRed=getResources().getColor(R.color.red);
		tv1.setTextColor(intLightGray);
		tv2.setTextColor(intLightGray);
		// Both tabs are reset to gray with no underline first, so exactly one is highlighted
		// afterwards when currentType is 1 or 2, and none for any other value.
		tvLine1.setBackgroundResource(0);
		tvLine2.setBackgroundResource(0);
		switch (currentType) {
		case 1:
			tv1.setTextColor(intRed);
			tvLine1.setBackgroundResource(R.color.red);
			break;
		case 2:
			tv2.setTextColor(intRed);
			tvLine2.setBackgroundResource(R.color.red);
			break;
		}
	}

	/**
	 * 获取活动标题、照片数量、活动说明等信息
	 */
	private void queryShowPicturesHead() {
		// 判断网络连接
		if (!XutilsHttpClient.isNetWorkAvaiable(activity)) {
			// Without a network only a toast is shown; the list is not requested in this case, so
			// the screen stays empty until a tab tap or refreshLatestShowPicture triggers
			// onRefresh.
			CustomToast.show(activity, R.drawable.toast_worning, this.getResources().getString(R.string.check_network_error));
		} else {
			String url = "http://api.app-server.example:83/ShowPicture.svc/getShowPictureActivityInfo/"
					+ MainActivity.userId + "/" + mActivityId;
			JsonObject jsonObject = new JsonObject();
			XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (this != null) {
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String resultCode = "" + resultMap.get("M");
							// Only a response whose "M" field equals "1001" is treated as success;
							// its "J" field holds Base64 text that is decoded and uncompressed
							// into a JSON list of row maps.
							if (!resultCode.equals("1001")) {
								CustomToast.showWorningToast(activity, "请求失败！");
							} else {
								String data = "" + resultMap.get("J");
								List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
								if (datas != null && datas.size() > 0) {
									//活动标题
									Map<String, Object> activityMap = datas.get(0);
									String name = JsonUtil.getItemString(activityMap, "name");
									TextView tvActivityTitle = (TextView) activityHeader.findViewById(R.id.tvActivityTitle);
									tvActivityTitle.setText(name);
									
									//照片数量
									int pictureCount = JsonUtil.getItemInt(activityMap, "pictureCount");
									// The summary view is filled and shown only for a positive
									// count, so with zero pictures it keeps its layout visibility.
									if (pictureCount > 0) {
										String strSummary = String.format("%d张照片", pictureCount);
										TextView tvActivitySummary = (TextView) activityHeader.findViewById(R.id.tvActivitySummary);
										tvActivitySummary.setText(strSummary);
										tvActivitySummary.setVisibility(View.VISIBLE);
									}
									
									//活动说明
									String content = JsonUtil.getItemString(datas.get(0), "content");
									TextView tvActivityContent = (TextView) activityHeader.findViewById(R.id.tvActivityContent);
									tvActivityContent.setText(content);
									
									if (mSpecialTopicId > 0) {
										// Posting the click to the main handler runs it after this
										// callback returns, opening the photo chooser
										// automatically when a topic id was passed in.
										MyApplication.getMainHandler().post(new Runnable() {
											
											@Override
											public void run() {
												findViewById(R.id.tvAddShowPictrue).performClick();
											}
										});
									}
									
									// The list query is started here so it runs only after the
									// header request succeeded with at least one row.
									onRefresh();//获取晒图列表
								}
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
						CustomToast.showWorningToast(activity, "请求失败！");
					}
				}

			});
		}
	}

	/**
	 * 获取晒图列表
	 */
	private void queryShowPictures(final int type) {
		// 判断网络连接
		if (!XutilsHttpClient.isNetWorkAvaiable(activity)) {
			CustomToast.show(activity, R.drawable.toast_worning, this.getResources().getString(R.string.check_network_error));
			mAdapterView.stopRefresh();
			mAdapterView.stopLoadMore();
		} else {
			// Offset is the current row count and the page size is ten; for example after two full
			// pages the count is 20, so the next load-more asks for rows from 20 onward.
			String url = "http://api.app-server.example:83/ShowPicture.svc/queryShowPicture/" + MainActivity.userId + "/"
					+ mActivityId + "/" + currentType + "/" + mAdapter.getCount() + "/10";
			JsonObject jsonObject = new JsonObject();
			XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// The type argument says which spinner to stop: 1 for a refresh, 2 for a
					// load-more.
					if (type == 1) {
						mAdapterView.stopRefresh();
					} else if (type == 2) {
						mAdapterView.stopLoadMore();
					}
					if (this != null) {
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String resultCode = "" + resultMap.get("M");
							if (!resultCode.equals("1001")) {
								CustomToast.showWorningToast(activity, "请求失败！");
							} else {
								String data = "" + resultMap.get("J");
								List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
								// setData appends rather than replaces, which is why onRefresh
								// clears the adapter beforehand.
								mAdapter.setData(datas);
								// A page shorter than ten rows, or a missing list, means the end
								// was reached, so load-more is turned off; a full page of ten
								// keeps it on.
								mAdapterView.setPullLoadEnable(datas == null || datas.size() < 10 ? false : true);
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
						// On failure both spinners are stopped regardless of type, and the rows
						// are left unchanged.
						mAdapterView.stopRefresh();
						mAdapterView.stopLoadMore();
					}
				}

			});
		}
	}

	@Override
	protected void onPictureChoosed(String filePath, String displayName) {
		if (filePath != null) {
			publishPicture(activity, filePath, mActivityId, mSpecialTopicId);
		}
	}

	/**
	 * 压缩选好的图片，到发布页发布（最近晒图页也由此发布）
	 */
	static void publishPicture(Activity act, String filePath, int activityId, int specialTopicId) {
		// Every call writes to the same cache file, so a new picture overwrites the previous one;
		// the compressed copy is bounded by 640 on each side.
		String path=showPicturePath();
		SystemUtils.compressBitmapFile(path,filePath,640,640);
		// The bounds are read from the compressed file, so the width and height passed to the
		// publish screen describe that file rather than the original.
		BitmapFactory.Options options = getPictureOption(path);
		if(options!=null){
			PublishShowPictureActivity.launch(act,activityId,path,options.outWidth,options.outHeight,specialTopicId);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == MyConfig.REQUESTCODE_CHOOSEPICTUE && data != null) {
			// The picker returns a list of NameObject; only the first entry is used, and its id is
			// passed on as the file path.
			List<NameObject>nos = (ArrayList<NameObject>) data.getSerializableExtra("pics");
			if (nos != null && nos.size() > 0) {
				NameObject no = nos.get(0);	
				publishPicture(activity, no.getId(), mActivityId, mSpecialTopicId);
			}
		}
	}
	
	private static BitmapFactory.Options getPictureOption(String srcPath){
		BitmapFactory.Options optionReturn=new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and allocates
		// no pixels.
		optionReturn.inJustDecodeBounds = true; 
		optionReturn.inPurgeable = true;
		BitmapFactory.decodeFile(srcPath, optionReturn);
		return optionReturn;
	}
	
	@Override
	protected String getCameraSaveFilePath(){
		// Camera output goes to the same path that publishPicture later compresses into.
		return showPicturePath();
	}

	private static String showPicturePath(){
		// The file name is a fixed string ending in 1, so the path is identical on every call.
		String vCameraPath=SystemUtils.getExternalCachePath(MyApplication.getApplication())+File.separator+"cameras"+File.separator+"tempshowpic"+1+".jpg";
		// Removing this path from the image loader's file cache stops it from showing an earlier
		// picture saved under the same name.
		HImageLoader.init().removeItemFileCache(vCameraPath);
		return vCameraPath;
	}

	public class StaggeredAdapter extends BaseAdapter implements View.OnClickListener {

		/**
		 * Rows are kept in arrival order; getView and the click handlers use these same map
		 * objects, so changes made through a view's tag show up when the row is rebound.
		 */
		private LinkedList<Map<String, Object>> mInfos = new LinkedList<Map<String, Object>>();

		public StaggeredAdapter(Context context, XListView xListView) {
		}

		class ViewHolder {
			ScaleImageView imageView;
			TextView contentView;
			ImageView ivHead;
			TextView tvName;// 用户姓名
			TextView tvRate;// 好评数
			TextView tvReply;// 回复数
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tvName:
			case R.id.ivHead:
				if (v.getTag() != null) {
					// The tag is the row map set in getView; the user id read from it opens that
					// person's page.
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					OtherPersonActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "userId"));
				}
				break;
			case R.id.tvReply:
				if (v.getTag() != null) {
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					// Opens the single-picture screen with the row's ids, the sort order and the
					// whole current list as JSON; the picture tap below passes 0 and an empty name
					// instead of the row's user.
					SingleShowPictureActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "userName"), mActivityId, currentType, mPictureCount, JsonUtil.objectToJson(mAdapter.getData()));
				}
				break;
			case R.id.tvRate:
				if (v.getTag() != null) {
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					// The like is toggled on screen and in the map before the request, so addVote
					// sends the new state; if the request fails, changeVoteImageNum is called
					// again to toggle back.
					this.changeVoteImageNum(map, (TextView) v, true);
					addVote(map, (TextView) v);
				}
				break;
			case R.id.news_pic:
				if (v.getTag() != null) {
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					SingleShowPictureActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 0, "", mActivityId, currentType, mPictureCount, JsonUtil.objectToJson(mAdapter.getData()));
				}
				break;
			}
		}

		/**
		 * 点赞，图片数字增减
		 * 
		 * @param map
		 *            设置点赞数据
		 * @param tvRate
		 *            点赞的TextView
		 * @param repeatAnimation
		 *            true:播放点赞动画，false：不播放动画，只改变图片和数字
		 */
		private void changeVoteImageNum(Map<String, Object> map, TextView tvRate, boolean repeatAnimation) {
			int vote = JsonUtil.getItemInt(map, "vote");
			int voteCount = JsonUtil.getItemInt(map, "voteCount");
			// Toggles vote between 0 and 1 and moves the count with it; for example vote 0 and
			// count 4 becomes vote 1 and count 5, and a second call returns to 0 and 4.
			vote = vote == 0 ? 1 : 0;
			voteCount += (vote == 1 ? 1 : -1);
			// Keeps the count from going negative when a row arrives liked with a count of zero.
			if (voteCount < 0)
				voteCount = 0;
			map.put("vote", vote);
			map.put("voteCount", voteCount);
			// A zero count is shown as empty text, not as "0".
			tvRate.setText(voteCount == 0 ? "" : voteCount + "");
			Drawable drawable = tvRate.getResources().getDrawable(vote == 1 ? R.drawable.good : R.drawable.good_d);
			tvRate.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			if (repeatAnimation) {
				BookUtils.changeAnimation(tvRate);
			}
		}

		/**
		 * 给图片点赞，失败时恢复点赞状态
		 * 
		 */
		private void addVote(final Map<String, Object> singleMap, final TextView tvRate) {
			int mShowPictureId = JsonUtil.getItemInt(singleMap, "pk");
			// This is the vote value after the local toggle, so 1 asks for a like and 0 asks to
			// remove it.
			int vote = JsonUtil.getItemInt(singleMap, "vote");
			String url = "http://api.app-server.example:83/Reading.svc/vote/" + MainActivity.userId + "/14/"
					+ mShowPictureId + "/" + vote;
			JsonObject jsonObject = new JsonObject();
			XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (activity != null) {
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String resultCode = "" + resultMap.get("M");
							String data = "" + resultMap.get("J");
							// Besides a non-success "M" code, a "J" value of "-1" also counts as a
							// rejection, and the local toggle is undone without animation.
							if (!resultCode.equals("1001") || "-1".equals(data)) {
								StaggeredAdapter.this.changeVoteImageNum(singleMap, tvRate, false);
								CustomToast.showWorningToast(activity, "请求失败！");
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
						StaggeredAdapter.this.changeVoteImageNum(singleMap, tvRate, false);
						CustomToast.showWorningToast(activity, "请求失败！");
					}
				}

			});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Map<String, Object> vShowPicture = this.mInfos.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				// A newly inflated view gets its holder and click listeners once; recycled views
				// reuse both, and only the tags and contents below are rebound.
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.infos_list, null);
				holder = new ViewHolder();
				holder.imageView = (ScaleImageView) convertView.findViewById(R.id.news_pic);
				holder.contentView = (TextView) convertView.findViewById(R.id.news_title);
				holder.ivHead = (ImageView) convertView.findViewById(R.id.ivHead);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvRate = (TextView) convertView.findViewById(R.id.tvRate);
				holder.tvReply = (TextView) convertView.findViewById(R.id.tvReply);
				convertView.setTag(holder);

				holder.imageView.setOnClickListener(this);
				holder.ivHead.setOnClickListener(this);
				holder.tvName.setOnClickListener(this);
				holder.tvRate.setOnClickListener(this);
				holder.tvReply.setOnClickListener(this);
			}

			holder = (ViewHolder) convertView.getTag();

			// Tagging every clickable child with the row map lets the shared onClick find the row
			// without knowing its position.
			holder.imageView.setTag(vShowPicture);
			holder.ivHead.setTag(vShowPicture);
			holder.tvName.setTag(vShowPicture);
			holder.tvRate.setTag(vShowPicture);
			holder.tvReply.setTag(vShowPicture);

			/* 显示晒图 */
			String picture = JsonUtil.getItemString(vShowPicture, "picture");
			int pictureWidth = JsonUtil.getItemInt(vShowPicture, "pictureWidth");
			int pictureHeight = JsonUtil.getItemInt(vShowPicture, "pictureHeight");
			String strImageUrl=HImageLoader.getImgUrl(picture);
			// Very tall images are capped at three times their width and loaded as a cropped
			// variant; for example 200 by 900 becomes 200 by 600 because 900 exceeds 600.
			if(pictureWidth*3<pictureHeight){//高度超过宽度的3倍时，限制高度并显示裁剪后的图片
				pictureHeight=pictureWidth*3;
				strImageUrl=HImageLoader.getBookImgUrl2(picture,pictureWidth,pictureHeight);
			}
			holder.imageView.setImageWidth(pictureWidth);
			holder.imageView.setImageHeight(pictureHeight);
			mImageFetcher.loadImage(strImageUrl, holder.imageView);

			/** 显示晒图描述内容 **/
			String content = JsonUtil.getItemString(vShowPicture, "content");
			holder.contentView.setText(content);

			/** 显示用户头像 **/
			int userId = JsonUtil.getItemInt(vShowPicture, "userId");
			HImageLoader.displayImage(HImageLoader.getHeadUrl(userId,JsonUtil.getItemString(vShowPicture, "userPicture")), holder.ivHead, HImageLoader.createOptions(0, 0));

			/** 显示用户名称 **/
			String userName = JsonUtil.getItemString(vShowPicture, "userName");
			holder.tvName.setText(userName);

			// 获取点赞状态、点赞数量、评论数量
			int vote = JsonUtil.getItemInt(vShowPicture, "vote");
			int voteCount = JsonUtil.getItemInt(vShowPicture, "voteCount");
			int commentCount = JsonUtil.getItemInt(vShowPicture, "commentCount");
			holder.tvReply.setText(commentCount==0?"":commentCount+"");
			holder.tvRate.setText(voteCount==0?"":voteCount+"");
			// The drawable follows vote as changeVoteImageNum sets it: 0 shows good_d and 1 shows
			// good.
			holder.tvRate.setCompoundDrawablesWithIntrinsicBounds(holder.tvRate.getResources().getDrawable(vote == 0 ? R.drawable.good_d : R.drawable.good), null, null, null);
			return convertView;
		}

		@Override
		public int getCount() {
			return mInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return mInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * 清除列表数据
		 */
		public void clear() {
			// Empties the rows and notifies the list so the cleared state shows at once.
			if (this.mInfos != null)
				this.mInfos.clear();
			this.notifyDataSetChanged();
		}

		/**
		 * 获取列表数据
		 * 
		 * @return 列表数据
		 */
		public List<Map<String, Object>> getData() {
			// Returns the live list, not a copy; the click handlers serialize it for the
			// single-picture screen.
			return this.mInfos;
		}

		/**
		 * 追加列表数据
		 * 
		 * @param datas
		 *            列表数据
		 */
		public void setData(List<Map<String, Object>> datas) {
			// A null list leaves the rows untouched and sends no notification.
			if (datas != null) {
				this.mInfos.addAll(datas);
				this.notifyDataSetChanged();
			}
		}
	}

}
