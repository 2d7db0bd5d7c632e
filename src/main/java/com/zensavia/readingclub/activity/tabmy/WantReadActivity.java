/*
 * Shows a user's wishlist books in a pull-to-refresh list that loads more at the bottom, filtered
 * by one tag picked from a horizontal tab bar or by "all". On creation it fetches the wishlist
 * tags first. If there are tags it builds the tab bar and selects one, which triggers the first
 * refresh; if the tag list is empty or the request fails, it refreshes directly. Every refresh
 * does two things: it reloads the title count, and it reloads page one of the list for the current
 * mTagId. Bottom loads request the next page of 10.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.bookcase.ChooseClassifyActivity;
import com.zensavia.readingclub.activity.bookcase.DeleteWantReadActivity;
import com.zensavia.readingclub.adapter.TabActionBarAdapter;
import com.zensavia.readingclub.adapter.WantBookAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.DialogUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.zensavia.readingclub.widget.TabActionBar;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 心愿单
 */
public class WantReadActivity extends PullToRefreshBottomLoadActivity {



	/**
	 * Wishlist owner from the launch extra; stays 0 when the extra is absent.
	 */
	private int mCurrentUserId = 0;
	private WantBookAdapter mAdapter;
	
	private ImageView title_search;

	private ImageView ivRight;
	
	protected TabActionBar mActionBar;
	protected TabActionBarAdapter mActionBarAdapter;
	
	/**
	 * Tag filter sent with each list query; TYPE_ALL (-1) means no tag, otherwise a tab item's
	 * "pk".
	 */
	protected int mTagId = TYPE_ALL;
	public static int TYPE_ALL = -1;

	private SingleChoosePopup mSingleChoosePopup;

	private TextView tvAllTag;

	private RelativeLayout rrBar;



	/**
	 * Passes the owner id under "currentUserId" and starts for a result with MyConfig.REQUESTCODE.
	 */
	public static void launch(Activity activity, int currentUserId) {
		Intent intent = new Intent(activity, WantReadActivity.class);
		intent.putExtra("currentUserId", currentUserId);
		activity.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	private LinearLayout tvNoData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wantread);
		setTitle("心愿单");
		wantReadActivity = this;
		
		rrBar = (RelativeLayout) findViewById(R.id.rrBar);
		tvAllTag = (TextView) findViewById(R.id.tvAllTag);
		tvAllTag.setOnClickListener(this);
		mActionBar = (TabActionBar) findViewById(R.id.tabbar);
		mActionBarAdapter = new TabActionBarAdapter(this);
		
		findViewById(R.id.rlSelectedTag).setOnClickListener(this);

		tvNoData = (LinearLayout) findViewById(R.id.tvNoData);
		// Falls back to the field's initial 0 when the intent has no extra.
		mCurrentUserId = getIntent().getIntExtra("currentUserId", mCurrentUserId);
		mAdapter = new WantBookAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		
		title_search = (ImageView) findViewById(R.id.title_search);
		title_search.setVisibility(View.VISIBLE);
		title_search.setOnClickListener(this);
		
		findViewById(R.id.title_right).setVisibility(View.GONE);
		ivRight = (ImageView) findViewById(R.id.title_right2);
		// The "more" menu only shows when the viewed wishlist is the signed-in user's own;
		// Integer.parseInt throws if MainActivity.userId is not a decimal number.
		ivRight.setVisibility(mCurrentUserId == Integer.parseInt(MainActivity.userId) ? View.VISIBLE : View.GONE);
		ivRight.setImageResource(R.drawable.barbuttonicon_more);
		ivRight.setOnClickListener(this);

		// Tag loading must come first, since its callback leads to the first onRefresh.
		getMyBookWishlistTag(TYPE_ALL);
	}
	/**
	 * Holds the live instance from onCreate until onDestroy clears it, so static access sees null
	 * after destruction.
	 */
	public static WantReadActivity wantReadActivity;
	@Override
	protected void onDestroy() {

		wantReadActivity = null;
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
		case R.id.title_search://搜索
			SearchWantReadActivity.launch(v.getContext(), SearchWantReadActivity.class);
			break;
		case R.id.title_right2://更多操作
            selectAction();
			break;
		case R.id.tvAllTag:
			// Clicking "all" while already on all does nothing, which avoids a redundant reload.
			if (mTagId != TYPE_ALL) {
				clickAll();
				onRefresh();
			}
			break;
		case R.id.rlSelectedTag:
			//添加标签
			ChooseClassifyActivity.launch(v.getContext(), 11, Integer.parseInt(MainActivity.userId), 0, 0);
			break;
		}
	}

	/**
	 * Swaps the list for the empty view when the adapter has no rows; a null adapter falls to the
	 * else branch and shows the list.
	 */
	protected void notifyData() {
		if (mAdapter != null && mAdapter.getCount() == 0) {
			tvNoData.setVisibility(View.VISIBLE);
			mSwipeRefreshLayout.setVisibility(View.GONE);
		}else {
			tvNoData.setVisibility(View.GONE);
			mSwipeRefreshLayout.setVisibility(View.VISIBLE);
		}
	}

	private void selectAction() {
		mSingleChoosePopup = new SingleChoosePopup(this);
		String[] arrData = {"添加心愿单","批量删除"};
		mSingleChoosePopup.setData(null, arrData, true, new View.OnClickListener(){
			@Override
			public void onClick(View cv) {
				// The popup marks each row with its Integer index under R.id.tag_id; index 0 opens
				// the code scanner and index 1 opens batch delete.
				Object o = cv.getTag(R.id.tag_id);
				if (o != null && o instanceof Integer) {
					int index = Integer.parseInt(o.toString());
					if (index == 0) {//添加心愿单
						SweepCodeActivity.launch(activity, 11,"添加心愿单");
					}if (index == 1) {//批量删除
						DeleteWantReadActivity.launch(activity,DeleteWantReadActivity.class);
					}
				}
			}});
		// Anchored to the "more" icon with zero offsets.
		mSingleChoosePopup.showAtLocation(ivRight, Gravity.NO_GRAVITY, 0, 0);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Public entry point that reloads both the count and the first page.
	 */
	public void changeDataRefresh() {
		 onRefresh();
	}
	@Override
	public void onRefresh() {
		// The count request and the list request run independently, so either callback may arrive
		// first.
		getyWantReadBooksCount();
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		queryWantReadBooks(false);
	}
	@Override
	public void onBottomLoad(ListView listView) {
		// Appends the next page; the offset comes from the adapter's current total.
		queryWantReadBooks(true);
	}
	

	/**
	 * 获取心愿单书籍数量
	 */
	private void getyWantReadBooksCount() {
		// A GET carries only the id in the URL; the empty JSON body is just what sendHttpJson
		// takes.
		String strParams = new JsonObject().toString();
		String url = "http://www.bookapi.example:83/Reading.svc/getWishlistBookCount/" + mCurrentUserId;
		XutilsHttpClient.sendHttpJson(activity,
				HttpRequest.HttpMethod.GET, url, strParams, new RequestCallBack<String>() {
					@Override
					public void onStart() {
						if (activity == null) return;
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) return;
						Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
						if (map != null) {
							String strM = "" + map.get("M");
							// "M" equal to "1001" marks success; any other code leaves the title
							// unchanged.
							if (strM.equals("1001")) {//返回正常
								String data = "" + map.get("J");
								// "J" must hold a decimal integer. String concatenation turns a
								// missing value into "null", and parseInt would throw on that.
								int count = Integer.parseInt(data);
								// For example, a count of 5 gives "心愿单(5)", and a count of 0 gives
								// plain "心愿单".
								setTitle(String.format("心愿单%s", (count > 0)?String.format("(%d)",count):""));
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null) return;

					}
				});
	}
	
	/**
	 * 获取数据
	 */
	private void queryWantReadBooks(final boolean isLoadMore) {
		// A refresh starts at 0. With 20 rows loaded, a bottom load asks for offset 20 and limit
		// 10.
		int offset = isLoadMore ? mAdapter.getToalCount() : 0;
		String strParams = new JsonObject().toString();
		String url = "http://www.bookapi.example:83/Reading.svc/queryWishlistV2/" + MainActivity.userId  +"/" + mTagId + "/" + offset + "/10";
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url,
				strParams, new RequestCallBack<String>() {

					@Override
					public void onStart() {
						if (activity == null)
							return;
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						// Stops the refresh/load indicator before parsing, so it ends even when
						// the response is malformed.
						endLoad(true);
						Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
						if (map != null) {
							String strM = "" + map.get("M");
							if (strM.equals("1001")) {// 返回正常
								String data = "" + map.get("J");
                                // The payload arrives as Base64 text wrapping GZIP-compressed
                                // UTF-8 JSON, which decodes to a list of row maps.
                                List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data),"UTF-8"));
								if (!isLoadMore) {
									// Only a refresh clears old rows; a bottom load appends to
									// them.
									mAdapter.clear(mLoadListView);
								}
								mAdapter.setData(datas);
								// Bottom loading stays enabled only when a full page of 10 or more
								// came back. A page of 7 means the end was reached.
								mLoadListView.hasMoreLoad((datas != null && datas.size() >= 10));
								notifyData();
							} else {// 服务器异常
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
                        }
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// Passing false to endLoad marks the failed load; the existing rows stay.
						endLoad(false);

					}
				});
	}
	
	/**
	 * 获取心愿单分类
	 */
	private void getMyBookWishlistTag(final int tabId) {
		// The tag list is always fetched for the signed-in user, whatever mCurrentUserId is.
		String strParams = new JSONObject().toString();
		String url = "http://www.bookapi.example:83/Reading.svc/getMyBookWishlistTag/" + MainActivity.userId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, strParams, 
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						if (activity == null) return;
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) return;
						Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
						if (map != null) {
							String strM = "" + map.get("M");
							if (!strM.equals("1001")) {// 服务器异常
                                CustomToast.showWorningToast(activity, "请求失败！");
                            }
							String data = "" + map.get("J");
                            List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data),"UTF-8"));
							// With at least one tag, the tab bar is built, and its selection step
							// performs the refresh. Otherwise this callback refreshes directly so
							// the list still loads.
							if (datas != null && datas.size() > 0) {
								if (rrBar != null) {
									rrBar.setVisibility((datas != null && datas.size() > 0 ) ? View.VISIBLE : View.GONE);
								}
								initTabBar(datas, tabId);
							}else {
								onRefresh();
							}
                        }
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null) return;
						// A failed tag request still loads the list, which is unfiltered because
						// mTagId is still TYPE_ALL.
						onRefresh();

					}
				});
	}
	


	private void initTabBar(List<Map<String, Object>> datas,int tabId) {
		mActionBar.setVisibility(datas.size() > 0 ? View.VISIBLE : View.GONE);
		mActionBarAdapter.setData(datas);
		// The tabId argument picks which tab to preselect.
		mActionBar.setAdapter(mActionBarAdapter, null, 15, tabId);// 设置宽度
		// 侦听tab的变化事件
		mActionBar.setOnIdexChangeListener(new TabActionBar.OnIndexChangeListener() {

			@Override
			public void onIndexChange(int index) {
				if (mActionBar == null || mActionBar.getAdapter() == null)
					return;
				TCAgent.onEvent(activity, "晒书房操作", "书房-横滑查看分类");
				Map<String, Object> map = (Map<String, Object>) mActionBar.getAdapter().getItem(index);
				
				mTagId = JsonUtil.getItemInt(map, "pk");
				dealAllTextColor();
				mLoadListView.smoothScrollToPosition(0);
				mLoadListView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						
						onRefresh();
					}
				}, 650);

			}
		});

		if (datas == null || datas.size() == 0) {
			mTagId = TYPE_ALL;
		}
		// Applies the current filter to the new tabs, highlights the matching tab if there is one,
		// and refreshes.
		selectedBookCategory(mTagId);
		
	}
	
	/**
	 * In "all" mode the tab bar scrolls back to its start with no tab highlighted. The "all" label
	 * is red only in that mode and light black otherwise.
	 */
	private void dealAllTextColor() {
		if (mTagId == TYPE_ALL) {
			mActionBar.scrollTo(0, 0);
			mActionBar.clearTextColorCurrentTab();//如果是全部，就清空颜色
		}
		tvAllTag.setTextColor(tvAllTag.getResources().getColor(mTagId == TYPE_ALL ? R.color.red : R.color.text_light_black));//全文本的颜色
	}

	/**
	 * Does nothing until the tab bar has an adapter. Otherwise it scans the tabs linearly for a
	 * "pk" equal to mChooseId. For example, with tabs whose pk values are 3 and 7, choosing 7
	 * selects tab 1, while choosing -1 matches none. In that case the filter is still stored and
	 * the list still reloads.
	 */
	public void selectedBookCategory(int mChooseId) {
		if (mActionBar.getAdapter() != null) {
			int Index = -1;
			for (int i = 0; i < mActionBar.getAdapter().getCount(); i++) {
				Map<String, Object> map = (Map<String, Object>) mActionBar.getAdapter().getItem(i);
				int vPk = JsonUtil.getItemInt(map, "pk");
				if (vPk == mChooseId) {
					Index = i;
					break;
				}
			}
			this.mTagId = mChooseId;
			dealAllTextColor();
			if (Index != -1) {
				mActionBar.selTab(Index);
			}
			onRefresh();
		}
	}
	
	/**
	 * Only resets the filter and colours; callers must call onRefresh themselves.
	 */
	public void clickAll() {
		mTagId = TYPE_ALL;
		dealAllTextColor();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled. A scanner result reloads the list, and a scanner
		// result whose "DisallowedCamera" extra is 1 also shows the alert dialog.
		if (resultCode == RESULT_OK) {
			if (requestCode == MyConfig.REQUEST_SWEEPCODE) { 
				onRefresh(); 
			}if (requestCode == MyConfig.REQUEST_SWEEPCODE && data != null && data.getIntExtra("DisallowedCamera", 0) == 1) {//用户禁止相机
				DialogUtil.showAlertDialog(activity); 
			}
		}
	}

}
