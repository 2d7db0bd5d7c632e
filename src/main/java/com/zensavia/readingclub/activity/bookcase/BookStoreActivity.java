/*
 * Shows a user's bookshelf as a paged book list with a category tab bar, a view-mode menu in the
 * title and bulk actions. onCreate wires the views and calls getUserBookCountAndCategory; its
 * response fills the counts, the title menu and the tabs, and initTabBar then calls
 * selectedBookCategory, which calls onRefresh and getStoreBooks to load the first page. Two shared
 * fields drive both request URLs: mType (view mode, 0 = all books) and tagId (a category pk or one
 * of the TYPE_* sentinels). Changing either, then calling resetCategory or onRefresh, reloads the
 * screen. Bulk delete, collection and idle requests reset both fields on success. The live
 * instance is published in a static field from onCreate until onDestroy.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavia.readingclub.PopMenu;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseShareActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseBooksFromStoreActivity;
import com.zensavia.readingclub.adapter.BookStoreAdapter;
import com.zensavia.readingclub.adapter.TabActionBarAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DialogUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.TabActionBar;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class BookStoreActivity extends PullToRefreshBottomLoadActivity {

	/**
	 * Holds the running instance. It is set only after onCreate has a non-zero userId, and cleared
	 * in onDestroy.
	 */
	public static BookStoreActivity bookStoreActivity;
	private TextView tvTitle;
	private ImageView ivArrow;
	protected TabActionBar mActionBar;

	protected TabActionBarAdapter mActionBarAdapter;
	private BookStoreAdapter bookStoreAdapter;

	/**
	 * Category currently shown: either a tag's "pk" or a TYPE_* sentinel. It is sent as a path
	 * segment of the book request.
	 */
	protected int tagId = -2;
	/**
	 * allBookCount from the last category response, read only for the local user. It decides
	 * whether the search, more and directory buttons show.
	 */
	private int mBookCount = 0;
	/**
	 * Owner of the shelf being shown. 0 means unresolved, and onCreate finishes the activity in
	 * that case.
	 */
	protected int userId = 0;
	/**
	 * Sentinel tag ids sent in place of a category pk: -2 all books, -1 collection, -7 idle.
	 */
	public static int TYPE_ALL = -2, TYPE_COLLECTION = -1, TYPE_IDLE = -7;
	// index类型
	private int mType = 0;
	/**
	 * Created only for the local user's shelf. The title listener that opens it is also attached
	 * only in the local-user branch of the category response.
	 */
	private PopMenu popMenu;
	private ImageView searchIV;
	private LinearLayout title_right2;
	private RelativeLayout rlTitle, rrBar;
	private LinearLayout flBookCaseRecommend, flBookCaseAdd, flBookCaseCategory,
			llBookCaseSort, bottom_ll;
	private TextView tvAllTag;
	private PopupWindow mPopupWindow;
	/**
	 * First visible position and its top offset, saved at the last idle scroll. The next idle
	 * scroll compares against them to tell which way the list moved.
	 */
	private int mLastIndex, mLastPosition;
	/**
	 * Title labels indexed by mType (0..4). setNavTitle reads it directly, so it must hold mType+1
	 * entries before a title is shown.
	 */
	private ArrayList<String> arrBookCount = new ArrayList<String>();
	private ImageView title_right;

	public static void launch(Context cxt, int userId) {
		// With no id given, falls back to the signed-in id. If that fails to parse, userId stays
		// 0, and the opened BookStoreActivity finishes itself in onCreate.
		if (userId == 0)
			try {
				userId = Integer.parseInt(MainActivity.userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		// A non-zero id that isLocalUser rejects opens OtherBookStoreActivity. Any other id opens
		// this screen.
		Intent intent = new Intent(cxt, ((userId != 0 && !MainActivity
				.isLocalUser(userId)) ? OtherBookStoreActivity.class
				: BookStoreActivity.class));
		intent.putExtra("userId", userId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The default is the field's initial 0, so a missing extra leads to finish().
		userId = getIntent().getIntExtra("userId", userId);
		if (userId == 0) {
			finish();
			return;
		}

		setContentView(R.layout.activity_book_store);
		bookStoreActivity = this;
		searchIV = (ImageView) findViewById(R.id.title_search_iv);
		if (searchIV != null)
			searchIV.setOnClickListener(this);

		rlTitle = (RelativeLayout) findViewById(R.id.title_layout);
		tvTitle = (TextView) findViewById(R.id.title_txt);
		ivArrow = (ImageView) findViewById(R.id.title_txt_img);
		title_right2 = (LinearLayout) findViewById(R.id.title_right2);
		title_right = (ImageView) findViewById(R.id.title_right);
		if (title_right2 != null)
			title_right2.setOnClickListener(this);
		rrBar = (RelativeLayout) findViewById(R.id.rrBar);
		tvAllTag = (TextView) findViewById(R.id.tvAllTag);
		tvAllTag.setOnClickListener(this);
		findViewById(R.id.rlSelectedTag).setOnClickListener(this);

		// The adapter is told whether the shelf belongs to the local user.
		bookStoreAdapter = new BookStoreAdapter(
				MainActivity.isLocalUser(userId));
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setAdapter(bookStoreAdapter);

		bottom_ll = (LinearLayout) findViewById(R.id.bottom_ll);
		flBookCaseRecommend = (LinearLayout) findViewById(R.id.flBookCaseRecommend);
		if (flBookCaseRecommend != null) {
			flBookCaseRecommend.setOnClickListener(this);
		}
		flBookCaseAdd = (LinearLayout) findViewById(R.id.flBookCaseAdd);
		if (flBookCaseAdd != null)
			flBookCaseAdd.setOnClickListener(this);
		flBookCaseCategory = (LinearLayout) findViewById(R.id.flBookCaseCategory);
		if (flBookCaseCategory != null) {
			flBookCaseCategory.setOnClickListener(this);
		}
		llBookCaseSort = (LinearLayout) findViewById(R.id.llBookCaseSort);
		if (llBookCaseSort != null) {
			llBookCaseSort.setOnClickListener(this);
		}
		// The scroll listener is attached only when both bottom views exist.
		if (bottom_ll != null && llBookCaseSort != null) {
			// 上滑隐藏底部按钮，下滑显示
			mLoadListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					try {
						// Runs only when scrolling stops. Example: last index 5, now 3 means the
						// user scrolled back up, so the buttons show. If the index is unchanged, a
						// top offset at or above the saved one means the content moved up, so they
						// hide. On an empty list getChildAt(0) is null; the exception is caught,
						// and the saved position stays unchanged.
						if (scrollState == SCROLL_STATE_IDLE) {
							if (mLastIndex > mLoadListView
									.getFirstVisiblePosition())
								setAddAndSortVisible();
							else if (mLastIndex == mLoadListView
									.getFirstVisiblePosition()) {
								if (view.getChildAt(0).getTop() <= mLastPosition)
									setAddAndSortGone();
								else
									setAddAndSortVisible();
							} else
								setAddAndSortGone();
							mLastIndex = mLoadListView
									.getFirstVisiblePosition();
							mLastPosition = view.getChildAt(0).getTop();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}
			});
		}

		mActionBar = (TabActionBar) findViewById(R.id.tabbar);
		mActionBarAdapter = new TabActionBarAdapter(this);

		if (MainActivity.isLocalUser(userId)) {
			popMenu = new PopMenu(this, 0);
		}
		// 获得usercount 右导航；获得taglist
		getUserBookCountAndCategory();
	}

	/**
	 * The bottom bar shows only in mode 0. The sort button shows only in mode 4 (custom order)
	 * while all tags are selected.
	 */
	private void setAddAndSortVisible() {
		if (bottom_ll != null) {
			bottom_ll.setVisibility(mType == 0 ? View.VISIBLE : View.GONE);
		}
		if (llBookCaseSort != null) {
			llBookCaseSort.setVisibility(mType == 4 && tagId == TYPE_ALL ? View.VISIBLE
					: View.GONE);
		}
	}

	private void setAddAndSortGone() {
		if (bottom_ll != null) {
			bottom_ll.setVisibility(View.GONE);
		}
		if (llBookCaseSort != null) {
			llBookCaseSort.setVisibility(View.GONE);
		}
	}

	/**
	 * 加入私藏
	 */
	public void refreshAddCollection() {
		// Shows the toast, then switches to mode 0 with the collection tag and reloads categories.
		CustomToast.showRightToast(activity, "已成功标记私藏");
		collectionRefresh();
	}

	/**
	 * 取消私藏
	 */
	public void refreshCollection() {
		CustomToast.showRightToast(activity, "已取消私藏");
		collectionRefresh();
	}

	/**
	 * 加入闲置
	 */
	public void refreshAddIdle() {
		// Shows the toast, then switches to mode 0 with the idle tag and reloads categories.
		CustomToast.showRightToast(activity, "已成功标记闲置");
		idleRefresh();
	}

	/**
	 * 取消闲置
	 */
	public void refreshCancelIdle() {
		CustomToast.showRightToast(activity, "已取消闲置");
		idleRefresh();
	}

	/**
	 * 批量删除
	 */
	public void refreshAll() {
		// 回到全部书籍，index为0
		mType = 0;
		// The book list itself is reloaded only through initTabBar. That happens only when the
		// category response carries a parseable tagArrayJson.
		tagId = TYPE_ALL;
		resetCategory();
	}

	public void refreshCurrentTag() {
		// 全部
		tagId = TYPE_ALL;
		// Keeps the current mode and drops back to all tags.
		resetCategory();
	}

	public void sortRefresh() {
		// Reloads the first page for the current mode and tag without refetching categories.
		onRefresh();
	}

	public void batchRemoveBooks(String bookIds) {
		deleteBooksAction(bookIds);
	}

	public void addPossessionBooks(String bookIds) {
		addCollectionAction(bookIds);
	}

	public void addIdleBooks(String bookIds) {
		addIdleAction(bookIds);
	}

	private void collectionRefresh() {
		mType = 0;
		tagId = TYPE_COLLECTION;
		resetCategory();
	}

	private void idleRefresh() {
		mType = 0;
		tagId = TYPE_IDLE;
		resetCategory();
	}

	private void resetCategory() {
		// Clears the old tabs before the category request. Its response rebuilds them, and
		// TYPE_ALL is passed as the tab index.
		mActionBarAdapter.clear();

		getUserBookCountAndCategory();
	}

	@Override
	protected void initTitle() {
		// Back and more icons, with this activity as the click handler.
		initTitle(R.drawable.icon_back, R.drawable.barbuttonicon_more, "书房",
				null, this);
	}

	@Override
	protected void onDestroy() {

		bookStoreActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// A single dispatcher for the title bar, tag bar, bottom buttons and the items of the
		// "more" popup.
		switch (v.getId()) {
		case R.id.title_txt:
			// Centers the popup under the title bar. Example: a 1080 px bar and a 600 px menu give
			// (1080-600)/2 = 240 px.
			int xoff = (rlTitle.getWidth() - v.getResources()
					.getDimensionPixelSize(R.dimen.popmenu_width)) / 2;
			popMenu.showAsDropDown(rlTitle, xoff,
					findViewById(R.id.title_txt_img));
			// Rotates the title arrow 180 degrees and keeps it rotated through fillAfter.
			RotateAnimation anim = new RotateAnimation(0f, 180f,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
					0.5f);
			anim.setDuration(500);
			anim.setFillAfter(true);
			findViewById(R.id.title_txt_img).startAnimation(anim);
			break;
		case R.id.title_right:
			showIndexPopup(v);
			break;
		case R.id.title_search_iv:
			SearchMyBooksActivity.launch(this, SearchMyBooksActivity.class);
			break;
		case R.id.title_right2:
			// 晒书房埋点
			TCAgent.onEvent(activity, "查看目录");
			BookCaseDirectoryActivity.launch(v.getContext(),
					BookCaseDirectoryActivity.class, 1);
			break;
		case R.id.tvAllTag:
			// 晒书房操作
			if (tagId != TYPE_ALL) {
				TCAgent.onEvent(activity, "晒书房操作", "书房-横滑查看分类");
				clickAll();
				setAddAndSortVisible();
				onRefresh();
			}
			break;
		case R.id.rlSelectedTag:
			// 晒书房操作
			TCAgent.onEvent(activity, "晒书房操作", "书房-下拉切换分类");
			// Passes mType+1, the same 1-based type that the book request uses.
			ChooseClassifyActivity.launch(v.getContext(), 1, userId, mType + 1,
					0);
			break;

		case R.id.llBookCaseSort:
			// 晒书房埋点
			TCAgent.onEvent(activity, "晒书房操作", "晒书房排序");
			// 全部排序用-2
			SortBooksActivity.launch(this, -2, "");
			break;
		case R.id.flBookCaseCategory:
			TCAgent.onEvent(activity, "晒书房操作", "给书分类");
			ClassBooksActivity.launch(activity, 0);
			break;
		case R.id.flBookCaseAdd:
			// 晒书房埋点
			TCAgent.onEvent(activity, "扫描", "晒书房");
			SweepCodeActivity.launch(this, 10, "添加图书");
			break;
		case R.id.flBookCaseRecommend:
			RecommendBooksActivity.launch(this, tagId);
			break;
		// Each popup item closes the popup before starting its screen.
		case R.id.rbSiCang:
			dismissWindow();
			AddCollectBooksActivity.launch(activity);
			break;
		case R.id.rbXianZhi:
			dismissWindow();
			AddIdleBooksActivity.launch(activity);
			break;
		case R.id.rbBatchDelete:
			dismissWindow();
			ChooseBooksFromStoreActivity.launch(activity, AddSearchBookListActivity.CODE_BATCH_REMOVE_BOOK);
			break;
		case R.id.rbBookCaseShare:
			dismissWindow();
			TCAgent.onEvent(activity, "晒书房分享");
			shareBookCase();
			break;
		}
	}

	/**
	 * 分享书房
	 */
	private void shareBookCase() {

		// Map keys consumed by BaseShareActivity. The share url carries the shelf owner's userId.
		Map<String, Object> map = new HashMap<>();

		map.put("title", "这是我家的书");
		map.put("share_content",
				"我在用小花生App带孩子读书，可以管理藏书，记录阅读，看推荐，特别有用...");
		map.put("url",
				"http://www.books.example:83/web/bookcase.aspx?userId="
						+ userId);
		map.put("imagePath", HImageLoader.getImgUrl("share_icon.png"));

		BaseShareActivity.launch(this, map);

	}

	public void setTypeAndRefresh(int intType) {
		// Does nothing when the mode is unchanged. getTrackName reads mType before it is
		// reassigned, so the event records the mode being left, and only when that mode is not 0.
		if (intType != mType) {
			if (mType != 0)
				TCAgent.onEvent(activity, "晒书房导航切换", getTrackName());
			// A new mode always starts on all tags and at the top of the list, with categories
			// refetched for that mode.
			tagId = TYPE_ALL;
			mType = intType;
			tvTitle.setText(setNavTitle());
			hiddenRightNav();
			resetCategory();
			setAddAndSortVisible();
			mLoadListView.setSelection(0);
			popMenu.dismiss();
		}
	}

	/**
	 * Maps modes 1..4 to tracking labels. Mode 0 or any other value gives an empty string.
	 */
	private String getTrackName() {
		String s = "";
		switch (mType) {
		case 1:
			s = "未标记读过";
			break;
		case 2:
			s = "标记读过";
			break;
		case 3:
			s = "添加时间查看";
			break;
		case 4:
			s = "自定义";
			break;

		}
		return s;
	}

	public void selectedBookCategory(int categoryId) {

		if (mActionBar.getAdapter() != null) {
			int Index = -1;
			// Linear search for the tab whose "pk" equals categoryId. Sentinels such as TYPE_ALL
			// usually match no tab.
			for (int i = 0; i < mActionBar.getAdapter().getCount(); i++) {
				Map<String, Object> imap = (Map<String, Object>) mActionBar
						.getAdapter().getItem(i);
				int vPk = JsonUtil.getItemInt(imap, "pk");
				if (vPk == categoryId) {
					Index = i;
					break;
				}
			}

			// tagId is set even when no tab matches, so a sentinel id still drives the next
			// request.
			tagId = categoryId;
			dealAllTextColor();

			if (Index != -1)
				mActionBar.selTab(Index);

			onRefresh();
		}
	}

	private void hiddenRightNav() {
		// The right "more" button shows only in mode 0.
		int visibility = mType == 0 ? View.VISIBLE : View.GONE;
		if (title_right != null)
			title_right.setVisibility(visibility);

	}

	private String setNavTitle() {
		return arrBookCount.get(mType);
	}

	/*
	 * 刷新或者更换标签
	 */
	@Override
	public void onRefresh() {
		// 下拉刷新
		getStoreBooks(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// Appends the next page; onRefresh replaces the list.
		getStoreBooks(true);
	}

	private void dismissWindow() {
		if (mPopupWindow != null) {
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
		}
	}

	@SuppressLint("InflateParams")
	private void showIndexPopup(View v) {
		// The popup is built once and reused. Focusable plus outside-touchable with a background
		// drawable lets a touch outside dismiss it.
		dismissWindow();

		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow();
			View view = LayoutInflater.from(this).inflate(
					R.layout.popup_right_bookstore, null);
			view.findViewById(R.id.rbSiCang).setOnClickListener(this);
			view.findViewById(R.id.rbXianZhi).setOnClickListener(this);
			view.findViewById(R.id.rbBatchDelete).setOnClickListener(this);
			view.findViewById(R.id.rbBookCaseShare).setOnClickListener(this);
			mPopupWindow.setAnimationStyle(R.style.tabdown_anim_style);
			mPopupWindow.setFocusable(true);
			mPopupWindow.update();
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setContentView(view);
			// Fixed size of 125 x 164 dp, shown 12 dp right of the anchor.
			mPopupWindow.setWidth(SystemUtils.dipToPixel(this, 125));
			mPopupWindow.setHeight(SystemUtils.dipToPixel(this, 164));
		}

		mPopupWindow.showAsDropDown(v, SystemUtils.dipToPixel(this, 12), 0);

		RotateAnimation anim = new RotateAnimation(0f, 180f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		anim.setDuration(500);
		anim.setFillAfter(true);
	}

	/**
	 * 绑定actiobar
	 * 
	 * @param rootCatelogList
	 *            root目录集合
	 * @param tabIndex
	 *            默认选中的index
	 */
	private void initTabBar(List<Map<String, Object>> rootCatelogList,
			int tabIndex) {
		// The tab bar is hidden when the category list is empty.
		mActionBar.setVisibility(rootCatelogList.size() > 0 ? View.VISIBLE
				: View.GONE);
		mActionBarAdapter.setData(rootCatelogList);
		mActionBar.setAdapter(mActionBarAdapter, null, 15, tabIndex);
		mActionBar
				.setOnIdexChangeListener(new TabActionBar.OnIndexChangeListener() {

					@Override
					public void onIndexChange(int index) {
						if (null != mActionBar
								&& mActionBar.getAdapter() != null) {
							// 分类点击埋点
							TCAgent.onEvent(activity, "晒书房操作",
									"书房-横滑查看分类");
							// Reads the tapped tab's "pk" as the new tagId.
							Map<String, Object> map = (Map<String, Object>) mActionBar
									.getAdapter().getItem(index);
							tagId = JsonUtil.getItemInt(map, "pk");

							dealAllTextColor();
							// The right-nav refresh runs only on the local user's shelf.
							if (MainActivity.isLocalUser(userId))
								hiddenRightNav();

							mLoadListView.smoothScrollToPosition(0);

							// 等列表滚回顶部后再刷新
							mLoadListView
									.postDelayed(new Runnable() {

										@Override
										public void run() {
											setAddAndSortVisible();
											onRefresh();
										}
									}, 650);

						}
					}
				});
		// An empty list forces all tags. Otherwise the current tagId is kept (for example
		// TYPE_COLLECTION after collectionRefresh), and selectedBookCategory tries to select it
		// and reloads.
		if (rootCatelogList == null || rootCatelogList.size() == 0)
			tagId = TYPE_ALL;
		selectedBookCategory(tagId);
	}

	public void clickAll() {
		tagId = TYPE_ALL;
		dealAllTextColor();
	}

	/**
	 * Highlights the "all" label in red when TYPE_ALL is active. In that case it also scrolls the
	 * tab bar back to the start and clears the tab highlight.
	 */
	private void dealAllTextColor() {

		if (tagId == TYPE_ALL) {
			mActionBar.scrollTo(0, 0);
			mActionBar.clearTextColorCurrentTab();
		}
		tvAllTag.setTextColor(tvAllTag.getResources().getColor(
				tagId == TYPE_ALL ? R.color.red : R.color.text_light_black));
	}

	/**
	 * 请求books
	 */
	private void getStoreBooks(final boolean isLoadMore) {

		// 网络不可用
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			// With no network no request is sent; the pull state ends as failed.
			CustomToast.show(this, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error));
			endLoad(false);
			return;
		}

		// Server type is mType+1 (1..5). Sort: 4 gives 3, 5 gives 5, anything else gives 1.
		// Example: mode 4 (custom) becomes type 5, which getTransType maps to 1, with sort 5. Mode
		// 2 becomes type 3 with sort 1.
		int intType = mType + 1;
		int paramSort = 0;
		switch (intType) {
		case 4:
			paramSort = 3;
			break;
		case 5:
			paramSort = 5;
			break;
		default:
			paramSort = 1;
			break;
		}

		// Load-more starts after the items already in the adapter; a refresh starts at 0.
		int offset = isLoadMore ? bookStoreAdapter.getCounts() : 0;
		// Path segments: signed-in id, shelf owner id, type, tag, sort, offset, and page size 10.
		String url = "http://www.books.example:83/Reading.svc/queryUserBookByTagV3/"
				+ MainActivity.userId
				+ "/"
				+ userId
				+ "/"
				+ getTransType(intType)
				+ "/"
				+ tagId
				+ "/" + paramSort + "/" + offset + "/10";

		// The dialog is shown in onStart and dismissed on both success and failure.
		final Dialog dialog = Const.createAnimationDailog(activity);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JSONObject().toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (null != activity) {
							dialog.dismiss();
							endLoad(true);
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap!=null) {
								// 服务器返回的消息，错误的话，通过message
								if (!("" + resultMap.get("M")).equals("1001")) {
									CustomToast
											.showWorningToast(activity, "请求失败！");
								}
								// 返回类型数组
								String data = "" + resultMap.get("J");

								// "J" holds Base64 text of a gzip stream. It is decoded, inflated
								// as UTF-8 and parsed as a JSON array of books.
								List<Map<String, Object>> datas = JsonUtil
										.jsonToList(MessageGZIP
												.uncompressToString(
														Base64.decode(data),
														"UTF-8"));

								//如果非上拉就清空
								if (!isLoadMore)
									bookStoreAdapter.clear(mLoadListView);

								bookStoreAdapter.setData(datas);
								// More pages are assumed only after a full page. Example: 10 items
								// returned keeps loading on; 7 stops it.
								mLoadListView
										.hasMoreLoad(datas != null && datas.size() >= 10);
							}
						}
					}

					@Override
					public void onStart() {
						if (null != activity) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (null != activity) {
							dialog.dismiss();
							endLoad(false);
						}
					}
				});

	}

	/**
	 * request获取items和其他
	 */
	private void getUserBookCountAndCategory() {
		// Uses TYPE_ALL as the default tab index.
		getUserBookCountAndCategory(TYPE_ALL);
	}

	/**
	 * Types 1..3 pass through unchanged; 4 and 5 (the sort-by-time and custom modes) are sent as
	 * 1.
	 */
	private int getTransType(int type) {
		int vType = type;
		switch (type) {
		case 4:
		case 5:
			vType = 1;
			break;
		}
		return vType;
	}

	@SuppressLint("DefaultLocale")
	private void getUserBookCountAndCategory(final int tabIndex) {
		// 获取usercount
		// 获取usertag，默认获取全部

		int intType = mType + 1;

		// Path segments: signed-in id, shelf owner id, transformed type.
		String url = "http://www.books.example:83/Reading.svc/getUserBookTagForBookshelfV2/"
				+ MainActivity.userId
				+ "/"
				+ userId
				+ "/"
				+ getTransType(intType);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JSONObject().toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (null != activity) {
							endLoad(true);
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap!=null) {
								// 服务器返回的消息，错误的话，通过message
								if (!("" + resultMap.get("M")).equals("1001")) {
									CustomToast
											.showWorningToast(activity, "请求失败！");
								}
								// 返回类型数组
								String data = "" + resultMap.get("J");

								List<Map<String, Object>> datas = JsonUtil
										.jsonToList(MessageGZIP
												.uncompressToString(
														Base64.decode(data),
														"UTF-8"));

								// The first element carries the counts and the tag list as a JSON
								// string.
								if (datas != null && datas.size() > 0) {

									Map<String, Object> map2 = datas.get(0);
									String tagArrayJson = JsonUtil.getItemString(map2,
											"tagArrayJson");
									// The tag row is hidden when the tag list is empty or "[]".
									if (rrBar != null)
										rrBar.setVisibility((TextUtils
												.isEmpty(tagArrayJson) || tagArrayJson
												.equals("[]")) ? View.GONE
												: View.VISIBLE);
									if (MainActivity.isLocalUser(userId)) {
										mBookCount = JsonUtil.getItemInt(map2,
												"allBookCount");
										if (searchIV != null)
											searchIV.setVisibility(mBookCount > 0 ? View.VISIBLE
													: View.GONE);
										if (title_right != null)
											title_right
													.setVisibility(mType == 0
															&& mBookCount > 0 ? View.VISIBLE
															: View.GONE);
										if (title_right2 != null)
											title_right2
													.setVisibility(mBookCount > 0 ? View.VISIBLE
															: View.GONE);
										String text = null;
										// An empty shelf gets a plain title with no menu, arrow or
										// tabs. Categories are still bound before returning, which
										// skips building the menu.
										if (mBookCount == 0) {
											text = String.format("书房 (%d)",
													mBookCount);
											tvTitle.setText(text);
											tvTitle.setOnClickListener(null);
											ivArrow.setVisibility(View.GONE);
											mActionBar
													.setVisibility(View.GONE);
											bindBookCategory(
													JsonUtil.getItemString(map2,
															"tagArrayJson"),
													tabIndex);
											return;
										}

										// Labels in mType order: 0 total, 1 unread, 2 read, 3 by
										// add time, 4 custom. Example: allBookCount 12,
										// unreadedBookCount 5, readedBookCount 7 yield counts 12,
										// 5 and 7 in the first three labels.
										arrBookCount.clear();
										arrBookCount.add(String.format(
												"书房 (%d)", mBookCount));
										int unReadedBookCount = JsonUtil
												.getItemInt(map2,
														"unReadedBookCount");
										arrBookCount
												.add(String
														.format("未标记读过 (%d)",
																unReadedBookCount));
										int readedBookCount = JsonUtil
												.getItemInt(map2,
														"readedBookCount");
										arrBookCount.add(String.format(
												"读过 (%d)", readedBookCount));
										arrBookCount.add("按添加时间");
										arrBookCount.add("按自定义");

										popMenu.addItems(arrBookCount
												.toArray(new String[0]));

										text = setNavTitle();
										tvTitle.setText(text);
										ivArrow.setVisibility(View.VISIBLE);
										tvTitle.setOnClickListener(BookStoreActivity.this);
									}

									// 获取Tag布局
									bindBookCategory(tagArrayJson, tabIndex);

								}
							}
						}
					}

					@Override
					public void onStart() {
						if (null == activity) {
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// On failure only the pull state ends; tabs and counts stay as they were.
						if (null != activity) {
							endLoad(false);
						}
					}
				});
	}

	private void bindBookCategory(String tagArrayJson, int tabIndex) {
		// An empty or unparseable tag string leaves the tab bar untouched. After resetCategory
		// that means it stays cleared.
		if (!TextUtils.isEmpty(tagArrayJson)) {
			List<Map<String, Object>> tagArray = JsonUtil
					.jsonToList(tagArrayJson);
			if (tagArray != null) {
				initTabBar(tagArray, tabIndex);
			}
		}
	}

	/**
	 * request 删除图书
	 * 
	 * @param bookIds
	 *            图书id
	 */
	private void deleteBooksAction(String bookIds) {
		// bookIds goes into the path as given; its format is set by the caller. On code 1001 it
		// shows success and calls refreshAll.
		String url = "http://www.books.example:83/Reading.svc/batchDeleteMyBook/"
				+ MainActivity.userId + "/" + bookIds;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JSONObject().toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (null != activity) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap!=null) {
								// 服务器返回的消息，错误的话，通过message
								if (!("" + resultMap.get("M")).equals("1001")) {
									CustomToast.showWorningToast(activity,
											"操作失败");
								} else {
									CustomToast.showRightToast(activity, "删除成功");
									refreshAll();
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (null != activity) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (null != activity) {
							dialog.dismiss();
						}
					}
				});

	}

	/**
	 * request 添加到私藏
	 * 
	 * @param bookIds
	 *            图书id
	 */
	private void addCollectionAction(String bookIds) {
		// Same flow as deleteBooksAction. On code 1001 it switches to the collection tag via
		// collectionRefresh.
		String url = "http://www.books.example:83/Reading.svc/addNotBorrowBooks/"
				+ MainActivity.userId + "/" + bookIds;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JSONObject().toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (null != activity) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap!=null) {
								// 服务器返回的消息，错误的话，通过message
								if (!("" + resultMap.get("M")).equals("1001")) {
									CustomToast.showWorningToast(activity,
											"操作失败");
								} else {
									CustomToast
											.showRightToast(activity, "已成功标记私藏");
									collectionRefresh();
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (null != activity) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (null != activity) {
							dialog.dismiss();
						}
					}
				});

	}

	/**
	 * request 添加到闲置
	 * 
	 * @param bookIds
	 *            图书id
	 */
	private void addIdleAction(String bookIds) {
		// Same flow as deleteBooksAction. On code 1001 it switches to the idle tag via
		// idleRefresh.
		String url = "http://www.books.example:83/Reading.svc/addIdleBooks/"
				+ MainActivity.userId + "/" + bookIds;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JSONObject().toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (null != activity) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap!=null) {
								// 服务器返回的消息，错误的话，通过message
								if (!("" + resultMap.get("M")).equals("1001")) {
									CustomToast.showWorningToast(activity,
											"操作失败");
								} else {
									CustomToast
											.showRightToast(activity, "已成功标记闲置");
									idleRefresh();
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (null != activity) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (null != activity) {
							dialog.dismiss();
						}
					}
				});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK) {
			// Handles only the scan result. A "DisallowedCamera" extra of 1 shows an alert dialog.
			if (requestCode == MyConfig.REQUEST_SWEEPCODE) {
				if (data != null
						&& data.getIntExtra("DisallowedCamera", 0) == 1) {
					DialogUtil.showAlertDialog(activity);
				}
			}
		}
	}

}
