/*
 * Shows one book list's details and its books as a paged list, with two tabs, favoriting, sharing,
 * commenting and recommending books to the list. onCreate reads the list id and type from the
 * intent, builds two list headers, registers a broadcast receiver and calls onRefresh. onRefresh
 * restyles the tabs, then starts two requests: queryBookListInfo fills the header through
 * onSetInfo, and queryBookListBooks fills the adapter. mBookListInfo holds the loaded list info
 * that the click handlers read and addFavorite updates, and mSelectType picks the tab sent in the
 * book query. Other screens reach the live instance through the static bookListInfoActivity field
 * or through sendChangeBroadcast.
 */
package com.zensavia.readingclub.activity.booklist;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.BaseShareActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.tabmy.RecommendAndCommentsActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseBooksFromStoreActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseReadedBooksActivity;
import com.zensavia.readingclub.adapter.EditBookListInfoAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookListInfoActivity extends PullToRefreshBottomLoadActivity {
	
	/**
	 * Set in onCreate and cleared in onDestroy, so other screens can call into the open instance;
	 * null when none is open.
	 */
	public static BookListInfoActivity bookListInfoActivity;

	/**
	 * Book list id from the launch intent. It stays -1 when the extra is absent, and then onCreate
	 * finishes at once. It is part of every request URL and is used to match incoming broadcasts.
	 */
	protected int pkId = -1;
	
	/**
	 * Launch type; sent as a path segment of the favorite request. The launch methods open this
	 * class only for type 1.
	 */
	protected int mType = -1;

	/**
	 * Selected tab: 1 for tv1/tv11 and 2 for tv2/tv12. It is a path segment of the book query, so
	 * changing it and calling onRefresh reloads the list for that tab. setSelectedStyle treats 0
	 * like 1.
	 */
	protected int mSelectType = 1;
	
	/**
	 * Second list header, holding the tab row that scrolls with the list. invisLayout holds a
	 * pinned copy of the same tabs (tv11/tv12).
	 */
	protected View header1;
	private TextView tv1;
	private TextView tv2;
	private TextView tvLine1;
	private TextView tvLine2;
	private LinearLayout invisLayout;//隐藏布局
	private TextView tv11;
	private TextView tv12;
	private TextView tvLine11;
	private TextView tvLine12;
	
	private int specialTopicType = 0;//专题进入书单查看书籍，0代表不是专题进入，1代表是专题进入
	/**
	 * Set only after addBooksToBookList succeeds, and read when the back button is pressed.
	 */
	private boolean isUpdateSpecialTopic=false;//是否更新了专题，只有新加入书籍才会更新
	
	private TextView tvReply;
	private TextView tvFavorite;
	
	protected Dialog dialog;
	
	/**
	 * Opens BookListInfoActivity for type 1 and BookListInfoActivity2 for any other type, passing
	 * pkId and type as extras.
	 */
	public static void launch(Context cxt, int pkId, int type) {
		Intent intent = new Intent(cxt,type==1?BookListInfoActivity.class:BookListInfoActivity2.class);
		intent.putExtra("pkId", pkId);
		intent.putExtra("type", type);
		cxt.startActivity(intent);
	}
	/**
	 * 从专题进入
	 */
	public static void launch(Context cxt, int pkId, int type,int specialTopicType) {
		// Also passes specialTopicType. A value of 1 makes the back button refresh the open
		// special topic screen and close the book-picking screens.
		Intent intent = new Intent(cxt,type==1?BookListInfoActivity.class:BookListInfoActivity2.class);
		intent.putExtra("specialTopicType", specialTopicType);
		intent.putExtra("pkId", pkId);
		intent.putExtra("type", type);
		cxt.startActivity(intent);
	} 

	/**
	 * Created with pkId. Its row count is the paging offset, and its first row supplies the shared
	 * cover image.
	 */
	protected EditBookListInfoAdapter mAdapter;
	protected View vHead;
	/**
	 * First element of the basic-info response; null until that request succeeds. The reply,
	 * favorite and recommend clicks do nothing while it is null.
	 */
	public Map<String, Object> mBookListInfo;
	protected View vRight;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookListInfoActivity=this;
		setContentView(R.layout.activity_booklistinfo2);
		// Falls back to the field's -1 when the extra is missing.
		pkId = getIntent().getIntExtra("pkId", pkId);
		mType = getIntent().getIntExtra("type", mType);
		specialTopicType=getIntent().getIntExtra("specialTopicType", 0);
		
		// Without an id nothing can be loaded, so the screen closes before any view or receiver is
		// set up.
		if (pkId == -1) {
			finish();
		} else {
			if (receiver == null) {
				// Ignores broadcasts for other book list ids. When rlist is true it reloads both
				// the info and the books, and otherwise only the info. The work is posted to the
				// application's main handler.
				receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						final int blid = intent.getIntExtra("blid", -1);
						final boolean rlist = intent.getBooleanExtra("rlist",
								false);
						MyApplication.getMainHandler().post(
								new Runnable() {
									@Override
									public void run() {
										if (pkId == blid) {
											if (rlist) {
												onRefresh();
											} else {
												queryBookListInfo();
											}
										}
									}
								});
					}
				};
			}

			vRight = findViewById(R.id.title_right);
			
			tvReply = (TextView)findViewById(R.id.title_reply);
			tvFavorite = (TextView)findViewById(R.id.title_favorite);
			tvReply.setOnClickListener(this);
			tvFavorite.setOnClickListener(this);
			
			invisLayout = (LinearLayout) findViewById(R.id.invis_layout);			
			tv11 = (TextView) findViewById(R.id.tv11);
			tv12 = (TextView) findViewById(R.id.tv12);
			tvLine11 = (TextView) findViewById(R.id.tvLine11);
			tvLine12 = (TextView) findViewById(R.id.tvLine12);
			tv11.setOnClickListener(this);
			tv12.setOnClickListener(this);
			
			// First header, holding the title, counts, description, tags and time. onSetInfo fills
			// it and sets it visible.
			vHead = LayoutInflater.from(this).inflate(
					R.layout.adapter_booklistinfo_index2, null);
			mLoadListView.addHeaderView(vHead);			
			
			header1 = View.inflate(this, R.layout.header_booklist_invis_layout, null);
			mLoadListView.addHeaderView(header1);
			tv1 = (TextView) header1.findViewById(R.id.tv1);
			tv2 = (TextView) header1.findViewById(R.id.tv2);
			tvLine1 = (TextView) header1.findViewById(R.id.tvLine1);
			tvLine2 = (TextView) header1.findViewById(R.id.tvLine2);
			tv1.setOnClickListener(this);
			tv2.setOnClickListener(this);
			
			vHead.findViewById(R.id.tvRecommend).setOnClickListener(this);

			mAdapter = new EditBookListInfoAdapter(pkId);
			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);
			mLoadListView.setSelector(R.color.transparent);

			// Shows the pinned tab row once the first visible item index reaches 1, which means
			// the first header has scrolled off. For example, firstVisibleItem 0 hides
			// invisLayout, and 1 shows it.
			mLoadListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					invisLayout.setVisibility(firstVisibleItem >= 1 ? View.VISIBLE
							: View.GONE);						
				}
			});			

			// The action must match the one sent by sendChangeBroadcast, or this screen never
			// hears of changes.
			IntentFilter filter = new IntentFilter(
					"com.zensavia.readingclub.msg.booklist.modify");
			registerReceiver(receiver, filter);
			findViewById(R.id.title_left).setOnClickListener(this);
			// First load of the info and page one of the books.
			onRefresh();
		}
	}
	
	/**
	 * Resets both tab rows to gray with no underline, then colors the selected tab red in both the
	 * header copy and the pinned copy, so the two stay alike. Values other than 0, 1 and 2 leave
	 * every tab gray.
	 */
	private void setSelectedStyle() {
		int intLightGray = getResources().getColor(R.color.text_light_gray);
		int intRed = getResources().getColor(R.color.red);

		tv1.setTextColor(intLightGray);
		tv2.setTextColor(intLightGray);
		tvLine1.setBackgroundResource(0);
		tvLine2.setBackgroundResource(0);
		
		tv11.setTextColor(intLightGray);
		tv12.setTextColor(intLightGray);
		tvLine11.setBackgroundResource(0);
		tvLine12.setBackgroundResource(0);

		switch (mSelectType) {
			case 0:
			case 1:
				tv1.setTextColor(intRed);
				tvLine1.setBackgroundResource(R.color.red);
				
				tv11.setTextColor(intRed);
				tvLine11.setBackgroundResource(R.color.red);
				break;
			case 2:			
				tv2.setTextColor(intRed);
				tvLine2.setBackgroundResource(R.color.red);
				
				tv12.setTextColor(intRed);
				tvLine12.setBackgroundResource(R.color.red);
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void initTitle() {
		// Back icon on the left, share icon on the right, empty title, and this activity handles
		// the clicks.
		initTitle(R.drawable.icon_back, R.drawable.icon_share, "", null, this);
	}

	private BroadcastReceiver receiver;

	/**
	 * Clears the static handle and unregisters the receiver before the base teardown.
	 */
	public void onDestroy() {
		bookListInfoActivity=null;
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	/**
	 * Receivers in any open instance with a matching id react. rlist true asks for a full refresh,
	 * and false only reloads the info.
	 */
	public static void sendChangeBroadcast(Context cxt, int blid,
			boolean rlist) {
		Intent intent = new Intent("com.zensavia.readingclub.msg.booklist.modify");
		intent.putExtra("blid", blid);
		intent.putExtra("rlist", rlist);
		cxt.sendBroadcast(intent);
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored unless ExitUtil reports this activity as the current page.
		if (ExitUtil.getInstance().isCurrentPage(this)) {
			switch (v.getId()) {
				case R.id.title_left:
					// Back: the open special topic screen is refreshed when books were added here
					// or when the screen was opened from a topic. Topic entry also closes the
					// book-picking screens.
					if(isUpdateSpecialTopic || specialTopicType==1){
						if(SingleSpecialTopicActivity.singleSpecialTopicActivity!=null){
							SingleSpecialTopicActivity.singleSpecialTopicActivity.onRefresh();
						}
					}
					if(specialTopicType==1){
						//已经处于编辑状态，关闭编辑的所有页面
						if(AddSearchBookListActivity.addSearchBookListActivity!=null){
							AddSearchBookListActivity.addSearchBookListActivity.finish();
						}
						if(SweepCodeActivity.sweepCodeActivity!=null){
							SweepCodeActivity.sweepCodeActivity.finish();
						}
						if(ChooseReadedBooksActivity.chooseReadedBooksActivity!=null){
							ChooseReadedBooksActivity.chooseReadedBooksActivity.finish();
						}
						if(ChooseBooksFromStoreActivity.chooseBooksFromStoreActivity!=null){
							ChooseBooksFromStoreActivity.chooseBooksFromStoreActivity.finish();
						}
					}
					finish();
					break;
				// Both copies of a tab set the same mSelectType, and the list reloads from offset
				// 0.
				case R.id.tv1:
				case R.id.tv11:
					mSelectType = 1;
					onRefresh();
					break;
				case R.id.tv2:
				case R.id.tv12:
					mSelectType = 2;
					onRefresh();
					break;
				case R.id.title_right:
					// Share data: the title with a prefix, the introduction, and a web page
					// address carrying pkId. When the list has at least one book, it adds the
					// first book's cover URL, sized by SystemUtils.computeBigPictureSize from that
					// book's stored cover width and height.
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("title",
							"书单：" + JsonUtil.getItemString(mBookListInfo, "title"));
					map.put("share_content",
							JsonUtil.getItemString(mBookListInfo, "introduction"));
					map.put(
							"url",
							"http://www.bookclub.example:83/web/booklistreview.aspx?bookListId="
						+ pkId
							);
					
					if (mAdapter != null && mAdapter.getCount() > 0) {
						int frontCoverWidth=JsonUtil.getItemInt(mAdapter.getItem(0), "frontCoverWidth");
						int frontCoverHeight=JsonUtil.getItemInt(mAdapter.getItem(0), "frontCoverHeight");
						Map<String, Object> mapBookSize=SystemUtils.computeBigPictureSize(frontCoverWidth, frontCoverHeight);
						map.put("imagePath",
								HImageLoader.getBookImgUrl2(JsonUtil.getItemString(mAdapter.getItem(0), "frontCover"),JsonUtil.getItemInt(mapBookSize,"width"),JsonUtil.getItemInt(mapBookSize,"height")));
					}
					// Records an analytics event before the share screen opens.
					TCAgent.onEvent(activity, "书单分享", "公共");
					BaseShareActivity.launch(this, map);
					break;
				case R.id.title_reply:					
					// Logged-out users (userId empty or zero) are sent to login. Otherwise the
					// comments screen opens with the list title and current comment count.
					if (mBookListInfo != null) {
						if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
							MainActivity.mainActivity.toLogin(activity);
						} else {
							String strTitle = JsonUtil.getItemString(mBookListInfo, "title");
							RecommendAndCommentsActivity.launch(v.getContext(), pkId, strTitle, JsonUtil.getItemInt(mBookListInfo, "commentCount"));
						}
					}
					break;
				case R.id.title_favorite:
					if (mBookListInfo != null) {
						if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
							MainActivity.mainActivity.toLogin(activity);
						} else {
							// Passes the current flag; addFavorite sends the opposite value.
							addFavorite(JsonUtil.getItemInt(mBookListInfo, "favoriteFlag"));
						}
					}
					break;
				case R.id.tvRecommend:		//推荐书籍		
					if (mBookListInfo != null) {
						// Opens the book search screen in edit mode for this list, identified by
						// pkId.
						AddSearchBookListActivity.launch(this, AddSearchBookListActivity.CODE_EDITBOOK_LIST, pkId);
					}
					break;
				default:
					break;
			}
		}
	}
	
	public void refreshBottomCommentCount(int commentCount) {
		// A count of 0 or less leaves the label empty instead of showing "0".
		tvReply.setText(commentCount > 0 ? commentCount + "" : "");
	}
	
	/**
	 * Called from onActivityResult after a successful login, so user-specific fields reload.
	 */
	public void successLoginRefresh() {
		onRefresh();
	}
	
	@Override
	public void onRefresh() {
		// Restyles the tabs first, then reloads the info and page one of the books (isLoadMore
		// false, which clears the adapter).
		setSelectedStyle();
		queryBookListInfo();
		queryBookListBooks(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// Loads the next page, starting at the current row count.
		queryBookListBooks(true);
	}
	
	/**
	 * Copies the approval and vote fields from resultJson into the row whose pk equals
	 * booklistBookId, stopping at the first match. If no row matches, the data stays unchanged,
	 * but the adapter is still notified.
	 */
	public void refreshAgreeNum(int booklistBookId, String resultJson) {
		Map<String, Object> mapResult = JsonUtil.jsonToMap(resultJson);

		for (Map<String, Object> map : mAdapter.getData()) {
			String latestApprovalReason = JsonUtil.getItemString(mapResult, "latestApprovalReason");
			int pk = JsonUtil.getItemInt(map, "pk");
			if (pk != booklistBookId) continue;
			map.put("latestApprovalReason", latestApprovalReason);
			map.put("latestApprovalUserName", JsonUtil.getItemString(mapResult, "latestApprovalUserName"));
			map.put("reason", JsonUtil.getItemString(mapResult, "reason"));
			
			map.put("hasReasonApprovalCount", JsonUtil.getItemInt(mapResult, "hasReasonApprovalCount"));
			map.put("hasReasonOppositionCount", JsonUtil.getItemInt(mapResult, "hasReasonOppositionCount"));
			map.put("vote", JsonUtil.getItemInt(mapResult, "vote"));
			map.put("approvalCount", JsonUtil.getItemInt(mapResult, "approvalCount"));
			map.put("oppositionCount", JsonUtil.getItemInt(mapResult, "oppositionCount"));
			break;
		}
		
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * An empty label is used when the count is 0. The selected icon is shown only when favorite is
	 * 1, with bounds taken from the drawable's intrinsic size.
	 */
	private void modifyFavoriteImage(int favorite, int favoriteCount) {
		tvFavorite.setText(favoriteCount > 0 ? favoriteCount + "" : "");

		Drawable favoriteDrawable = tvFavorite.getResources().getDrawable(
				favorite == 1 ? R.drawable.article_favorite_selected : R.drawable.article_favorite);
		favoriteDrawable.setBounds(0, 0,
				favoriteDrawable.getIntrinsicWidth(),
				favoriteDrawable.getIntrinsicHeight());
		tvFavorite.setCompoundDrawablesWithIntrinsicBounds(
				favoriteDrawable, null, null, null);
	}
	
	protected void onSetInfo() {
		// Skipped until the info is loaded and the headers are attached.
		if (mBookListInfo != null && mLoadListView.getHeaderViewsCount() > 0) {
			Map<String, Object> map = mBookListInfo;
			
			int commentCount = JsonUtil.getItemInt(mBookListInfo, "commentCount");
			refreshBottomCommentCount(commentCount);
			
			int favoriteFlag = JsonUtil.getItemInt(mBookListInfo, "favoriteFlag");
			int favoriteCount = JsonUtil.getItemInt(mBookListInfo, "favoriteCount");
			modifyFavoriteImage(favoriteFlag, favoriteCount);
		
			vHead.setVisibility(View.VISIBLE);
			
			TextView tvTitle = (TextView) vHead.findViewById(R.id.tvTitle);

			if (tvTitle != null) {
				tvTitle.setText(JsonUtil.getItemString(map, "title"));
			}
			
			int bookCount = JsonUtil.getItemInt(map, "bookCount");

			TextView tvRecommendBook = (TextView) vHead.findViewById(R.id.tvRecommendBook);
			tvRecommendBook.setVisibility(View.GONE);
			// The summary line shows only when bookCount is positive. The font tags color both
			// numbers. For example, 3 users and 12 books render as "3人推荐了12本书" with 3 and 12 in
			// red.
			if (bookCount > 0) {
				int recommendUserCount = JsonUtil.getItemInt(map, "recommendUserCount");
				String strRecommendBook = String.format("<font color='#ff5050'>%d</font>人推荐了<font color='#ff5050'>%d</font>本书", recommendUserCount, bookCount);
	        	tvRecommendBook.setText(Html.fromHtml(strRecommendBook));
	        	tvRecommendBook.setVisibility(View.VISIBLE);
			}
			
			TextView tvDescription = (TextView) vHead.findViewById(R.id.tvDescription);			
			String strDes = JsonUtil.getItemString(map, "introduction");
			tvDescription.setText(strDes);
			tvDescription.setVisibility(TextUtils.isEmpty(strDes) ? View.GONE : View.VISIBLE);
			
			TextView tvAttribute = (TextView) vHead.findViewById(R.id.tvAttribute);
			
			// Joins ages and tags with " / " only when both are present. For example, "3-6" and
			// "绘本" give "3-6 / 绘本". With only one present, that value stands alone; with neither,
			// the view is hidden.
			String strAgeAndTags = "";
			String ages = JsonUtil.getItemString(map, "ages");
			String tags = JsonUtil.getItemString(map, "tags");
			if (!TextUtils.isEmpty(ages)) strAgeAndTags = ages; 
			if (!TextUtils.isEmpty(tags)) strAgeAndTags = String.format("%s%s%s", strAgeAndTags, TextUtils.isEmpty(strAgeAndTags) ? "" : " / ", tags) ; 
			tvAttribute.setText(strAgeAndTags);			
			tvAttribute.setVisibility(TextUtils.isEmpty(strAgeAndTags) ? View.GONE : View.VISIBLE);
			
			TextView tvTime = (TextView) vHead.findViewById(R.id.tvTime);
			tvTime.setText(JsonUtil.getItemString(map, "time") + "更新");

		}
	}
	
	private void addFavorite(final int isfavorite) {
		// Inverts the current flag: 1 becomes 0 (remove), and any other value becomes 1 (add). The
		// URL path carries userId, mType, pkId and that value.
		final int fav = isfavorite == 1 ? 0 : 1;
		String url = "http://www.bookclub.example:83/Reading.svc/favoriteBooklist/" + MainActivity.userId + "/" + mType + "/" + pkId + "/" + fav;
		
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>(){
			
			@Override
			public void onStart() {
				if (activity == null)
					return;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity==null) return;
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap == null) return;
				// Only "1001" in field M counts as success. Otherwise the failure toast text
				// depends on whether the call was a removal.
				if (!("" + resultMap.get("M")).equals("1001")) {
					CustomToast.showWorningToast(activity, isfavorite==1?"取消失败！":"收藏失败！");
					return;
				}

				String data = "" + resultMap.get("J");//favoriteCount
				// Field J carries the new favorite count, and "-1" is treated as failure. On
				// success the flag and count are written into mBookListInfo, so later clicks
				// toggle from the new state. The count is parsed as an int to redraw the icon. The
				// "已收藏" toast shows only when adding.
				if (! "-1".equals(data) ) {
					if (fav == 1) {
						CustomToast.showRightToast(activity, "已收藏");
					}
					mBookListInfo.put("favoriteFlag", fav);
					mBookListInfo.put("favoriteCount", data);
					
					modifyFavoriteImage(fav, Integer.parseInt(data));
				} else {
					CustomToast.showWorningToast(activity, isfavorite==1?"取消失败！":"收藏失败！");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null)
					return;
			}
		});
	}
	
	/**
	 * 查询书单信息
	 */
	protected void queryBookListInfo() {
		// The response's J field is Base64 text of GZIP data, decoded into a JSON array string.
		// Its first element replaces mBookListInfo and refreshes the header. A null or empty array
		// keeps the previous info.
		String url = "http://www.bookclub.example:83/Reading.svc/viewBooklistBasicInfo3/" + MainActivity.userId + "/" + pkId + "/0";
		
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>(){
			
			@Override
			public void onStart() {
				if (activity == null)
					return;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity==null) return;
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap == null) return;
				if (!("" + resultMap.get("M")).equals("1001")) {
					CustomToast.showWorningToast(activity, "请求失败！");
					return;
				}

				String data = "" + resultMap.get("J");
				data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
				List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
				if (datas != null && datas.size() > 0) {
					mBookListInfo = datas.get(0);
					onSetInfo();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null)
					return;
			}
		});
	}
	
	/**
	 * 刷新单个书单书籍
	 */
	public void refreshOneBooklistBook(final int bookId){
		// Fetches one book entry and swaps it into the row whose bookId matches, keeping its
		// position. When no row matches, nothing changes. endLoad(true) runs before the result is
		// checked.
		String url = "http://www.bookclub.example:83/Reading.svc/getChosenBooklistBookV2/" + MainActivity.userId + "/" + pkId + "/" + bookId;
		
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>(){
			
			@Override
			public void onStart() {
				if (activity == null) return;
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity==null) return;
				endLoad(true);
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap == null) return;
				if (!("" + resultMap.get("M")).equals("1001")) {
					CustomToast.showWorningToast(activity, "请求失败！");
					return;
				}

				String data = "" + resultMap.get("J");
				data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
				List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
				if (datas != null && datas.size() > 0) {
					int index=-1;
					for(int i=0;i<mAdapter.getData().size();i++){
						Map<String, Object> map = mAdapter.getData().get(i);
						int vBookId=JsonUtil.getItemInt(map, "bookId");
						if(vBookId==bookId){
							index=i;
							break;
						}
					}
					if(index!=-1){
						mAdapter.getData().remove(index);
						mAdapter.getData().add(index, datas.get(0));
						mAdapter.notifyDataSetChanged();
					}
				}
			}

			public void onFailure(HttpException error, String msg) {
				if (activity == null) return;
				endLoad(true);
			}

		});

	}
	
	/**
	 * 查询书单书籍
	 */
	protected void queryBookListBooks(final boolean isLoadMore) {
		// Page size is 10. A refresh starts at offset 0, and a bottom load starts at the adapter's
		// row count. For example, with 20 rows loaded, the next request asks for rows starting at
		// 20.
		int offset = 0;// 分页偏移量 默认为0
		if (isLoadMore)
			offset = mAdapter.getCount();
		String url = "http://www.bookclub.example:83/Reading.svc/queryBooklistBookV3_2/" + MainActivity.userId + "/" + pkId + "/" + mSelectType + "/" + offset + "/10";	
		
		// The loading dialog is shown only on a refresh, not on a bottom load. It is dismissed on
		// both success and failure.
		final Dialog dialog = Const.createAnimationDailog(this);
		
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>(){
			
			@Override
			public void onStart() {
				if (activity == null)
					return;
				if (!isLoadMore) {
					dialog.show();
				}				
			}
			
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity==null) return;
				dialog.dismiss();
				endLoad(true);
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap == null) return;
				if (!("" + resultMap.get("M")).equals("1001")) {
					CustomToast.showWorningToast(activity, "请求失败！");
					return;
				}

				String data = "" + resultMap.get("J");
				data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
				List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
				if (datas != null) {
					// On a refresh the adapter is cleared before setData. On a load more the
					// existing rows are kept. More loading is allowed only when a full page came
					// back: 10 rows keep it on, and 7 turn it off.
					if (!isLoadMore) {
						mAdapter.clear(mLoadListView);
					}
					mAdapter.setData(datas);
					mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10 ? true : false);							
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null)
					return;
				dialog.dismiss();
				endLoad(false);
			}
		});
	}
	
	public int getBooklistId(){
		return pkId;
	}
	
	/**
	 * 推荐书籍到该书单
	 */
	public void addBooksToBookList(String bookIds){
		// Stops with a network warning toast before sending anything when no connection is
		// available.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		
		String url = "http://www.bookclub.example:83/Reading.svc/batchRecommendBookToBooklist";
		// The body's J field holds a nested JSON string with userId, booklistId and the bookIds
		// string as given, alongside C set to 0.
		JsonObject jsonObject=new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("booklistId", pkId);	
		dataObject.addProperty("bookIds", bookIds);
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		
		final Dialog dialog = Const.createAnimationDailog(this);
		
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
				new RequestCallBack<String>(){
					
					@Override
					public void onStart() {
						if (activity == null) return;
						dialog.show();
					}
					
					@SuppressWarnings({ "unchecked" })
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {						
						if (activity==null) return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null) return;
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						
						// J equal to "1" means the books were added. The screen then marks the
						// topic as updated, switches to tab 2 and reloads. It also asks the open
						// UserAndRecommendBooklistsActivity, if any, to refresh this list with the
						// value 1.
						if (("" + resultMap.get("J")).equals("1")) {		
							CustomToast.showRightToast(activity, "推荐成功");
							isUpdateSpecialTopic=true;
							mSelectType = 2;
							onRefresh();
							
							if(UserAndRecommendBooklistsActivity.userAndRecommendBooklistsActivity!=null){
								UserAndRecommendBooklistsActivity.userAndRecommendBooklistsActivity.refreshSingleBookList(pkId,1);
							}
						} else {
							CustomToast.showWorningToast(activity, "推荐失败！");
						}
					}

					public void onFailure(HttpException error, String msg) {
						if (activity == null) return;
						dialog.dismiss();
						CustomToast.showWorningToast(activity, "请求失败！");
					}

				});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if(requestCode== MyConfig.REQUEST_EDITBOOKLIST_BOOK){
				onRefresh();
			}
			
			if (requestCode == MyConfig.REQUEST_LOGIN) {
				boolean hadLogin = data.getBooleanExtra("successLogin", false);
				if (hadLogin) {
					successLoginRefresh();
				}
			} 
		}			
	}
}
