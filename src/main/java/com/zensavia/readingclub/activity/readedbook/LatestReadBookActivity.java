/*
 * Shows the list of books to read this month for one of the user's children, loaded page by page.
 * onCreate fetches the child list, and initTabBar builds one tab per child, picks the selected
 * child and starts a refresh. A refresh first requests the selected child's statistics and then,
 * on success or failure, loads the first page of books. Scrolling to the bottom loads further
 * pages of 10, using the adapter's current count as the offset. The plus button opens a popup
 * whose three entries launch the add, sort and delete screens for the selected child. Each reply
 * counts only when its code "M" is "1001"; its "J" payload is Base64-decoded, gunzipped and parsed
 * as a JSON list.
 */
package com.zensavia.readingclub.activity.readedbook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.LatestReadBookAdapter;
import com.zensavia.readingclub.adapter.TabActionBarAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.TabActionBar;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 描述：本月要读
 */
public class LatestReadBookActivity extends PullToRefreshBottomLoadActivity {
	/**
	 * Created on the first tap of the plus button and reused on every later tap.
	 */
	private PopupWindow mPopupWindow;
	private TextView tvNoData;
	private ImageView ivRight;
	
	protected TabActionBar mActionBar;
	protected TabActionBarAdapter mActionBarAdapter;
	
	private String selectChildName;
	/**
	 * The pk of the child whose tab is selected; it goes into the statistics, book-list and action
	 * URLs and stays 0 until initTabBar chooses a child.
	 */
	public int selectChildId = 0;
	/**
	 * Set to true by onDataChangeRefresh; the back button resets it before finishing.
	 */
	public boolean isUpdate = false;
	/**
	 * Preselected child from the launch intent; 0 (the getIntExtra default) means none was given.
	 */
	private int childId = 0;
	private String mChildName = "";
	
	private LatestReadBookAdapter mAdapter;
	
	/**
	 * Starts the screen with MyConfig.REQUESTCODE; the child id and name are used to preselect a
	 * tab once the child list arrives.
	 */
	public static void launch(Activity activity, int childId, String childName){
		Intent intent = new Intent(activity, LatestReadBookActivity.class);
		intent.putExtra("childId", childId);
		intent.putExtra("childName", childName);
		activity.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static handle to the live instance; it is cleared in onDestroy, so any reader must
		// null-check it.
		latestReadBookActivity = this;
		setContentView(R.layout.activity_latest_read_book);
		setTitle("本月要读");
		childId = getIntent().getIntExtra("childId", 0);
		mChildName = getIntent().getStringExtra("childName");
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		
		mAdapter = new LatestReadBookAdapter(this);
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setDividerHeight(0);
		ivRight = (ImageView) findViewById(R.id.title_right);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setImageResource(R.drawable.plus);
		ivRight.setOnClickListener(this);
		findViewById(R.id.title_left).setOnClickListener(this);
		findViewById(R.id.title_right_tv).setVisibility(View.GONE);

		mActionBar = (TabActionBar) findViewById(R.id.tabbar);
		// Kept hidden until the child list arrives; initTabBar shows it only when there are two or
		// more children.
		mActionBar.setVisibility(View.GONE);
		mActionBarAdapter = new TabActionBarAdapter(this);
		
		// No books load until this request succeeds, because only initTabBar triggers the first
		// onRefresh.
		getToReadChildList();
	}
	
	public static LatestReadBookActivity latestReadBookActivity;
	 @Override
	public void onDestroy() {
		latestReadBookActivity = null;
		super.onDestroy();
	}
	@Override
	public void onRefresh() {
		// Pull-to-refresh goes through the statistics request, whose callback then chains to
		// queryToReadBook(false).
		queryToReadStatistics();
	}
	
	public void onDataChangeRefresh(){
		isUpdate = true;
		onRefresh();
	}
	@Override
	public void onBottomLoad(ListView listView) {
		// Load-more request, offset by the rows already in the adapter.
		queryToReadBook(true);
	}
	
	/**
	 * Switches between the empty-state text and the list: the text shows only when the adapter
	 * exists and holds zero rows.
	 */
	protected void notifyData(){
		if(mAdapter!=null && mAdapter.getCount()==0){
			tvNoData.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.setVisibility(View.GONE);
		}else{
			tvNoData.setVisibility(View.GONE);
			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			if(isUpdate){
				isUpdate = false;
			}
			finish();
			break;
		case R.id.title_right:
			showIndexPopup(v);
			break;
		// The rb1 to rb3 views live in the popup's content view; each closes the popup before
		// launching its screen for the selected child.
		case R.id.rb1:	//  加书
			dismissWindow();
			jumpForAction(1, selectChildId, selectChildName);
			break;
		case R.id.rb2:	//	排序
			dismissWindow();
			jumpForAction(2, selectChildId, selectChildName);
			break;
		case R.id.rb3:	//  删除
			dismissWindow();
			jumpForAction(3, selectChildId, selectChildName);
			break;

		default:
			break;
		}
	}
	
	private void dismissWindow() {
		if ((mPopupWindow != null) && (mPopupWindow.isShowing())) {
			mPopupWindow.dismiss();
		}
	}	
	
	private void showIndexPopup(View v) {
		dismissWindow();
		// The popup is built once, with this activity as the click listener for all three entries,
		// and is fixed at 110 by 123 dp.
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow();

			View view = LayoutInflater.from(this).inflate(
					R.layout.popup_right_to_read, null);
			view.findViewById(R.id.rb1).setOnClickListener(this);
			view.findViewById(R.id.rb2).setOnClickListener(this);
			view.findViewById(R.id.rb3).setOnClickListener(this);

			mPopupWindow.setAnimationStyle(R.style.tabdown_anim_style);
			mPopupWindow.setFocusable(true);
			mPopupWindow.update();
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setContentView(view);
			mPopupWindow.setWidth(SystemUtils.dipToPixel(this, 110));
			mPopupWindow.setHeight(SystemUtils.dipToPixel(this, 123));

		}
		// 显示窗口
		mPopupWindow.showAsDropDown(v, SystemUtils.dipToPixel(this, 12), 0); // 设置layout在PopupWindow中显示的位置
		// 向下打开
		// 小箭头旋转动画
		RotateAnimation anim = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(500);
		anim.setFillAfter(true);
	}
	
	/**
	 * Called only with a non-null list. Order matters: the intent's child wins over any earlier
	 * selection, the loop finds that child's tab, and a miss or a match at index 0 falls back to
	 * the first child. Example: pks [5, 8] with childId 8 gives index 1 and child 8; with childId
	 * 3 there is no match, so index 0 and child 5.
	 */
	private void initTabBar(List<Map<String, Object>> datas) {
		mActionBar.setVisibility(datas != null && datas.size() > 1 ? View.VISIBLE : View.GONE);
		if(datas.size()==1){
			// With exactly one child, the title is prefixed with that child's name, since no tabs
			// are shown.
			setTitle(String.format("%s本月要读", JsonUtil.getItemString(datas.get(0), "name")));
		}
		mActionBarAdapter.setData(datas);
		mActionBar.setAdapter(mActionBarAdapter, null, 15);
		mActionBar.setOnIdexChangeListener(new TabActionBar.OnIndexChangeListener() {
			@Override
			public void onIndexChange(int index) {
				// Switching tabs reads the tapped child's pk and name, scrolls to the top, and
				// refreshes 650 ms later on the UI thread.
				if (mActionBar != null && mActionBar.getAdapter() != null) {
					Map<String, Object> map = (Map<String, Object>) mActionBar.getAdapter().getItem(index);
					selectChildId = JsonUtil.getItemInt(map, "pk");
					selectChildName = JsonUtil.getItemString(map, "name");
					mLoadListView.smoothScrollToPosition(0);
					mLoadListView.postDelayed(new Runnable() {
						@Override
						public void run() {
							LatestReadBookActivity.this.onRefresh();
						}
					}, 650);
				}
			}
		});
		// The launch-intent child overrides any selection, on every call.
		if(childId > 0){
			selectChildId = childId;
			selectChildName = mChildName;
		}
		int selectIndex = 0;
		for (int i=0; i<datas.size(); i++) {
			int tmp = JsonUtil.getItemInt(datas.get(i), "pk");
			if(selectChildId==tmp){
				selectIndex = i;
				break;
			}
		}
		// Also reached with an empty list is impossible here, because size() > 0 is required; with
		// no children, selectChildId keeps its previous value (childId or 0).
		if (datas.size() > 0 && selectIndex == 0) {
			selectChildId = JsonUtil.getItemInt(datas.get(0), "pk");
			selectChildName = JsonUtil.getItemString(datas.get(0), "name");
		}
		mActionBar.selTab(selectIndex);
		// The initial load for the chosen child.
		onRefresh();
	}
	/**孩子列表**/
	private void getToReadChildList() {
		// Without a network the tab bar stays hidden and no books are requested.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
		} else {
			// The user id is placed in both path segments of this request.
			String url = "http://reading.example:83/Reading.svc/getToReadChildList/" + MainActivity.userId + "/" + MainActivity.userId;
			XutilsHttpClient.sendHttpJson(this,HttpRequest.HttpMethod.GET,url,new JsonObject().toString(),new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (activity != null) {
								Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									if (("" + resultMap.get("M")).equals("1001")) {
										String data = "" + resultMap.get("J");
										List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
										if(datas!=null){
											initTabBar(datas);
										}
									} else {
										CustomToast.showWorningToast(activity, "请求失败！");
									}
								}
							}
						}

						@Override
						public void onStart() {
							if (activity != null) {}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (activity != null) {}
						}
					});
		}
	}
	/**查询本月要读统计信息**/
	public void queryToReadStatistics() {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			endLoad(false);
		} else {
			String url = "http://reading.example:83/Reading.svc/getToReadBookStatistics/" + selectChildId;
			XutilsHttpClient.sendHttpJson(this,HttpRequest.HttpMethod.GET,url,new JsonObject().toString(),new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (activity != null) {
								// The book list loads before the statistics reply is parsed, so
								// the list refreshes even when that reply is rejected; onFailure
								// does the same.
								queryToReadBook(false);
								Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									if (("" + resultMap.get("M")).equals("1001")) {
										String data = "" + resultMap.get("J");
										List<Map<String, Object>> dataMap = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
										if(dataMap!=null && dataMap.size()>0){
											// Only the first record is kept; an empty reply leaves
											// the previous value in place.
											mapToReadStatistics = dataMap.get(0);
										}
									} else {
										CustomToast.showWorningToast(activity, "请求失败！");
									}
								}
							}
						}

						@Override
						public void onStart() {
							if (activity != null) {}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (activity != null) {
								queryToReadBook(false);
							}
						}
					});
		}
	}
	/**
	 * Statistics for the selected child; null until a statistics reply carries data.
	 */
	public Map<String, Object> mapToReadStatistics;
	
	private void queryToReadBook(final boolean isLoadMore) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			endLoad(false);
		} else {
			// Page offset: 0 for a refresh, otherwise the current row count. For example, with 20
			// rows loaded the URL ends in "/20/10".
			int i = 0;
			if(isLoadMore){
				i = mAdapter.getCount();
			}
			String url = "http://reading.example:83/Reading.svc/queryToReadBook/" + MainActivity.userId + "/" + selectChildId + "/" + i + "/10";
			XutilsHttpClient.sendHttpJson(this,HttpRequest.HttpMethod.GET,url,new JsonObject().toString(),new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (activity != null) {
								// The spinner or footer is ended before parsing, so it stops even
								// when the reply is rejected.
								LatestReadBookActivity.this.endLoad(true);
								Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									if (("" + resultMap.get("M")).equals("1001")) {
										String data = "" + resultMap.get("J");
										List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
										if(!isLoadMore){
											// Only a refresh clears the adapter before setData; a
											// load-more page leaves the existing rows in place.
											mAdapter.clear(mLoadListView);
										}
										mAdapter.setData(datas);
										// More pages are assumed only when a full page of 10 came
										// back. For example, 7 rows turn load-more off, and so
										// does a null list.
										mLoadListView.hasMoreLoad(datas!=null && datas.size()>=10);
										notifyData();
									} else {
										CustomToast.showWorningToast(activity, "请求失败！");
									}
								}
							}
						}

						@Override
						public void onStart() {
							if (activity != null) {}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (activity != null) {
								LatestReadBookActivity.this.endLoad(false);
								notifyData();
							}
						}
					});
		}
	}
	
	/**
	 * Action 1 opens the add screen, 2 the sort screen and 3 the delete screen; any other value
	 * does nothing.
	 */
	private void jumpForAction(int action, int aChildId, String aChildName){
		if(action==1){	/***  加书 ***/
			AddSearchToReadActivity.launch(activity, AddSearchToReadActivity.CODE_MARK_TO_READ, aChildId, aChildName);
		}else if(action==2){	/***  排序 ***/
			SortToReadBooksActivity.launch(activity, aChildId, aChildName);
		}else if(action==3){	/***  删除 ***/
			DeleteToReadBookActivity.launch(activity, aChildId, aChildName);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
