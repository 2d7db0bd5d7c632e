/*
 * Shows the books of one reading group, identified by the integer extra "pkId", on two tabs that
 * share one refresh and bottom-load path. onRefresh and onBottomLoad send page requests of 10
 * items for whichever tab mCurTab selects. Each response is Base64-decoded, gunzipped and parsed
 * into a list of maps before it reaches that tab's adapter. The first tab lays out three owners
 * per row and lets the user start a borrow or record one, which marks the copy as lent in place. A
 * static reference to the live instance lets other screens read the group id and force a reload.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.bookcase.DeleteMyShareBooksActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.HotBooksAdapter;
import com.zensavia.readingclub.adapter.LibraryShareAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DialogUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.BottomLoadListView;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.zensavia.readingclub.widget.SwipeRefreshLayout;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The base class supplies mLoadListView, the activity field, endLoad and initTitle, and this class
 * acts as the click, refresh and bottom-scroll listener for both tabs.
 */
public class LibraryActivity extends PullToRefreshBottomLoadActivity {
	/**
	 * page1 holds the base class's list for the first tab; page2 receives a separately inflated
	 * pull-to-refresh list for the second tab, and only one is visible at a time.
	 */
	private FrameLayout page1, page2;
	/**
	 * Holds whichever dialog the borrow flow currently shows, either the yes/no confirmation or
	 * the loading animation that follows it.
	 */
	private Dialog dialog;
	private TextView tvItem1, tvItem2;
	private WeBookAdapter mAdapter;
	private LibraryShareAdapter mAdapter2;
	/**
	 * A new single-choice popup is built for each use and dropped in dismissWindow; mPopupWindow
	 * below is built once and reused.
	 */
	private SingleChoosePopup mSingleChoosePopup;
	private PopupWindow mPopupWindow;
	private SwipeRefreshLayout mRefreshLayout; // 可以添加下拉刷新效果的ListView
	private BottomLoadListView mBottomLoadListView;// 底部加载
	/**
	 * Plain start with no result expected; without the "showadd" extra the add popup is not opened
	 * automatically.
	 */
	public static void launch(Context cxt, int pkId) {
		Intent intent = new Intent(cxt, LibraryActivity.class);
		intent.putExtra("pkId", pkId);
		cxt.startActivity(intent);
	}

	/**
	 * Starts for a result so the caller learns through refresh() whether data changed; showadd
	 * true opens the add popup shortly after creation.
	 */
	public static void launch(Activity cxt, int pkId, boolean showadd) {
		Intent intent = new Intent(cxt, LibraryActivity.class);
		intent.putExtra("pkId", pkId);
		intent.putExtra("showadd", showadd);
		cxt.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	/**
	 * -1 marks "no group"; onCreate finishes at once if the launching intent carried no pkId.
	 */
	private int pkId = -1;

	/**
	 * Set in onCreate and cleared in onDestroy, so at most the most recently created instance is
	 * reachable from static calls.
	 */
	public static LibraryActivity mActivity;

	public static int getPkId() {
		// Returns -1 while no instance is live, the same sentinel onCreate uses for a missing id.
		return mActivity != null ? mActivity.pkId : -1;
	}

	/**
	 * Does nothing when no instance is live; otherwise it reloads the current tab and records a
	 * "request" flag both on the intent and on the result returned to a caller that used
	 * startActivityForResult.
	 */
	public static void refresh() {
		if (mActivity != null) {
			mActivity.onRefresh();
			mActivity.getIntent().putExtra("request", true);
			// 数据改变
			Intent intent = new Intent();
			intent.putExtra("request", true);
			mActivity.setResult(RESULT_OK, intent);
		}
	}

	public void scanSearchBook(String isbn) {
		// Passes the static instance and group id, so this relies on onCreate having already set
		// mActivity.
		SearchLibraryBooksActivity.launch(mActivity, getPkId(), isbn);
	}

	@Override
	protected void onDestroy() {
		// Cleared before the superclass teardown so static callers stop reaching a destroyed
		// screen.
		mActivity = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The current field value (-1) is the default, so a missing extra leaves the sentinel in
		// place.
		pkId = getIntent().getIntExtra("pkId", pkId);
		if (pkId == -1) {
			// Returning right after finish skips layout and listener setup, and mActivity is never
			// assigned for this instance.
			finish();
			return;
		}
		setContentView(R.layout.activity_library);

		// The title text is hidden in favour of search and scan buttons and a plus icon on the
		// right.
		findViewById(R.id.title_txt).setVisibility(View.GONE);
		findViewById(R.id.title_search).setVisibility(View.VISIBLE);
		findViewById(R.id.title_scan).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.title_right)).setImageResource(R.drawable.plus);
		findViewById(R.id.title_right).setVisibility(View.VISIBLE);
		findViewById(R.id.title_right_tv).setVisibility(View.GONE);
		findViewById(R.id.title_scan).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SweepCodeActivity.launch(activity, 16, "扫描获取");
			}
		});
		findViewById(R.id.title_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SearchLibraryBooksActivity.launch(activity, pkId, "");
				
			}
		});
		// Assigned only after the pkId check passes, so getPkId and refresh see this instance only
		// once it is valid.
		mActivity = this;
		page1 = (FrameLayout) findViewById(R.id.page1);
		page2 = (FrameLayout) findViewById(R.id.page2);
		tvItem1 = (TextView) findViewById(R.id.tvItem1);
		tvItem2 = (TextView) findViewById(R.id.tvItem2);

		// 书列表
		mAdapter = new WeBookAdapter();
		// mLoadListView comes from the base class and shows the first tab.
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		
		// The second tab gets its own swipe layout and bottom-load list, with this activity as
		// both listeners, so onRefresh and onBottomLoad must branch on mCurTab.
		View lv = LayoutInflater.from(this).inflate(R.layout.ly_pulltorefresh_listview, null);
		page2.addView(lv);
		
		mRefreshLayout = (SwipeRefreshLayout) page2.findViewById(R.id.lv_pulltorefreshview);
		mBottomLoadListView = (BottomLoadListView) page2.findViewById(R.id.lv_listview);
		mRefreshLayout.setOnRefreshListener(this);
		mBottomLoadListView.setOnScrollBottomListener(this);
		// Auto-load means reaching the bottom triggers onBottomLoad without a tap.
		mBottomLoadListView.setIsAutoLoad(true);
		mAdapter2 = new LibraryShareAdapter(pkId);
		mBottomLoadListView.setAdapter(mAdapter2);
		mBottomLoadListView.setDividerHeight(1);
		
		// Starts on the first tab: page2 hidden, tvItem1 selected and mCurTab left at 0.
		page2.setVisibility(View.GONE);

		tvItem1.setSelected(true);
		tvItem1.setOnClickListener(this);
		tvItem2.setOnClickListener(this);

		// Loads the first page of the first tab, because mCurTab is still 0.
		onRefresh();
		// The 500 ms delay lets the layout attach before the popup is anchored to tvItem1; the
		// null check skips it if the view reference has gone.
		if(getIntent().getBooleanExtra("showadd", false))
			tvItem1.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(tvItem1 != null)
						showAddPopup();
				}
			}, 500);
	}

	@Override
	protected void initTitle() {
		initTitle(R.drawable.icon_back, R.drawable.plus, "", null, this);
	}

	/**
	 * 0 selects the first tab and queryBooks, 1 selects the second tab and queryBooks2; no other
	 * value is assigned.
	 */
	private int mCurTab = 0;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvItem1:// 自己的+我能借到的
			// Tapping the tab that is already current and selected does nothing; any real switch
			// swaps the pages, updates selection state and reloads from offset 0.
			if (!(mCurTab == 0 && v.isSelected())) {
				page1.setVisibility(View.VISIBLE);
				page2.setVisibility(View.GONE);
				mCurTab = 0;
				tvItem1.setSelected(true);
				tvItem2.setSelected(false);
				onRefresh();
			}
			break;
		case R.id.tvItem2:// 我共享的
			if (!(mCurTab == 1 && v.isSelected())) {
				page1.setVisibility(View.GONE);
				page2.setVisibility(View.VISIBLE);
				mCurTab = 1;
				tvItem1.setSelected(false);
				tvItem2.setSelected(true);
				onRefresh();
			}
			break;
		case R.id.title_right:// 添加
			showIndexPopup(v);
			break;
		default:
			break;
		}
	}

	/**
	 * 关闭弹出窗口
	 */
	private void dismissWindow() {
		// The reusable window is only dismissed, while the single-choice popup is also nulled so
		// the next show builds a fresh one.
		if (mPopupWindow != null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}

	private void showAddPopup() {
		dismissWindow();
		mSingleChoosePopup = new SingleChoosePopup(this);
		// The listener reads the tapped row's index from its tag_id tag: 0 opens the scanner, 1
		// opens the share picker with true; rows with no tag are ignored.
		mSingleChoosePopup.setData(null, new String[] {  "扫描手边的书","从我家书房选取" }, true,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getTag(R.id.tag_id) != null) {
							int index = Integer.parseInt(v.getTag(R.id.tag_id).toString());
							if (index == 0) {
								SweepCodeActivity.launch(LibraryActivity.this, 12, "扫描手边的书");
							}else if(index == 1){
								DeleteMyShareBooksActivity.launch(LibraryActivity.this, pkId, true);
							}
						}
					}
				});
		mSingleChoosePopup.showAtLocation(tvItem1, Gravity.NO_GRAVITY, 0, 0);
	}

	/**
	 * 右上角弹出
	 * 
	 * @param v
	 */
	private void showIndexPopup(View v) {
		dismissWindow();
		// Built only on first use; later calls reuse the same window and listener.
		if (mPopupWindow == null) {
			mPopupWindow = new PopupWindow();
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Closes the menu before acting so that showAddPopup's own dismissWindow finds
					// nothing extra to close.
					dismissWindow();
					switch (v.getId()) {
					case R.id.tv1:
						showAddPopup();
						break;
					case R.id.tv2:
						DeleteMyShareBooksActivity.launch(LibraryActivity.this, pkId, false);
						break;
					default:
						break;
					}
				}
			};
			View view = LayoutInflater.from(this).inflate(R.layout.popup_right_library, null);
			view.findViewById(R.id.tv1).setOnClickListener(listener);
			view.findViewById(R.id.tv2).setOnClickListener(listener);
			mPopupWindow.setAnimationStyle(R.style.tabdown_anim_style);
			mPopupWindow.setFocusable(true);
			mPopupWindow.update();
			mPopupWindow.setOutsideTouchable(true);
			// A background drawable is set so that outside touches close the popup on platform
			// versions that need one.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setContentView(view);
			// Sized at 135 by 98 dp and shown 12 dp right of the anchor, converted to pixels for
			// the current screen density.
			mPopupWindow.setWidth(SystemUtils.dipToPixel(this, 135));
			mPopupWindow.setHeight(SystemUtils.dipToPixel(this, 98));
		}
		mPopupWindow.showAsDropDown(v, SystemUtils.dipToPixel(this, 12), 0);

		RotateAnimation animation = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(500);
		animation.setFillAfter(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRefresh() {
		if (mCurTab == 0)
			queryBooks(false);
		else if (mCurTab == 1) {
			queryBooks2(false);
		}
	}

	@Override
	public void onBottomLoad(ListView listView) {
		if (mCurTab == 0)
			queryBooks(true);
		else if (mCurTab == 1) {
			queryBooks2(true);
		}
	}
	private void queryBooks(boolean isLoadMore) {
		// Example: with 20 entries counted by getToalCount, a load-more asks for offset 20 with
		// page size 10; a refresh always asks for offset 0.
		int offset = isLoadMore ? mAdapter.getToalCount() : 0;
		String url = "http://www.readingclub.example:83/Reading.svc/queryBookFriendGroupBookVersionTwo/" + MainActivity.userId + "/" + pkId + "/1/" + offset + "/10";
		
		JSONObject jsonObject = new JSONObject();
		// Each request gets its own loading dialog, shown in onStart and dismissed on success or
		// failure.
		final Dialog dialog = Const.createAnimationDailog(this);
		// 调用接口
		XutilsHttpClient.sendHttpJson(LibraryActivity.this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				// The activity field from the base class is checked so that callbacks arriving
				// after teardown do not touch views.
				if(activity != null){
					dialog.show();
				}
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity != null){
					// The loading state is ended before parsing, so the list stops its spinner
					// even when the payload is rejected below.
					endLoad(true);
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						// Only a "1001" value under "M" is treated as data; any other value shows
						// a failure toast, and a response that fails to parse to a map is ignored
						// without a toast.
						if (("" + resultMap.get("M")).equals("1001")) {
							
							// The "J" value is Base64 text of a gzip-compressed UTF-8 JSON array,
							// decoded and then unpacked into one map per entry.
							String zipString = "" + resultMap.get("J");
							byte[] zipArray = Base64.decode(zipString);
							// 把base64的数据解压为 原始数据
							String jsonString = MessageGZIP.uncompressToString(zipArray, "UTF-8");
							// 把原始数据转换为对象
							List<Map<String, Object>> datas = JsonUtil.jsonToList(jsonString);
							
							// A refresh empties the adapter first; a load-more appends to the
							// existing entries.
							if(!isLoadMore){
								mAdapter.clear(mLoadListView);
							}
							mAdapter.setData(datas);
							// Another page is offered only when a full page came back: 10 entries
							// keeps bottom loading on, 7 or none turns it off.
							mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity != null){
					endLoad(false);
					dialog.dismiss();
				}
			}
		});
	}


	/**
	 * Reuses the hot-books adapter, which binds up to three entries per row, and adds a per-owner
	 * borrow button to each slot.
	 */
	private class WeBookAdapter extends HotBooksAdapter {

		@Override
		protected int getLayoutId() {
			return R.layout.adapter_webook_item;
		}

		@Override
		protected BaseListAdapter<Map<String, Object>>.AbsViewHolder setViewHolder(View view) {
			return new ViewHolder2(view);
		}

		@Override
		protected String getNameKey() {
			return "bookName";
		}

		/**
		 * Adds, for each of the three slots, an owner name and a borrow button to the base holder.
		 */
		private class ViewHolder2 extends ViewHolder {
			TextView tv11, tv21, tv31;
			TextView tvB1, tvB2, tvB3;
			Drawable bgB1, bgB2, bgB3;

			public ViewHolder2(View view) {
				super(view);
				tv11 = (TextView) view.findViewById(R.id.tv11);
				tv21 = (TextView) view.findViewById(R.id.tv21);
				tv31 = (TextView) view.findViewById(R.id.tv31);
				tvB1 = (TextView) view.findViewById(R.id.tvB1);
				tvB2 = (TextView) view.findViewById(R.id.tvB2);
				tvB3 = (TextView) view.findViewById(R.id.tvB3);
				// The original backgrounds are saved because a lent-out slot replaces them with a
				// transparent colour and a recycled row must be able to restore them.
				bgB1 = tvB1.getBackground();
				bgB2 = tvB2.getBackground();
				bgB3 = tvB3.getBackground();
				
				// Every clickable child reports to the adapter's onClick, which handles only the
				// three borrow buttons itself and passes the rest to the superclass.
				view.findViewById(R.id.tv1).setOnClickListener(WeBookAdapter.this);
				view.findViewById(R.id.tv2).setOnClickListener(WeBookAdapter.this);
				view.findViewById(R.id.tv3).setOnClickListener(WeBookAdapter.this);
				tv11.setOnClickListener(WeBookAdapter.this);
				tv21.setOnClickListener(WeBookAdapter.this);
				tv31.setOnClickListener(WeBookAdapter.this);
				tvB1.setOnClickListener(WeBookAdapter.this);
				tvB2.setOnClickListener(WeBookAdapter.this);
				tvB3.setOnClickListener(WeBookAdapter.this);
			}

			@Override
			public void setValue(Map<String, Object> item1, Map<String, Object> item2, Map<String, Object> item3) {
				// Each slot is handled the same way: a null item hides the button, the current
				// user's own copy hides it, a lent copy shows "已借出" unclickable, and otherwise the
				// icon, saved background and click are restored.
				super.setValue(item1, item2, item3);
				if (item1 == null) {
					tvB1.setVisibility(View.INVISIBLE);
				} else {
					// The item map is stored on the button so onClick can hand it to showBorrow
					// without knowing the row position.
					tvB1.setTag(item1);
					tv11.setText(JsonUtil.getItemString(item1, "userName"));
					if (MainActivity.isLocalUser(JsonUtil.getItemInt(item1, "userId"))) {
						tvB1.setVisibility(View.INVISIBLE);
					} else {
						tvB1.setVisibility(View.VISIBLE);
						// Any non-zero borrowOutFlag counts as lent out; registerBorrowBooks sets
						// it to 1 after a successful registration.
						if (JsonUtil.getItemInt(item1, "borrowOutFlag") != 0) {
							tvB1.setText("已借出");
							tvB1.setBackgroundResource(R.color.transparent);
							tvB1.setCompoundDrawables(null, null, null, null);
							tvB1.setClickable(false);
						} else {
							tvB1.setText("");
							// Every branch sets text, background, drawable and clickability again,
							// because a recycled row may still carry the other branch's state.
							tvB1.setBackgroundDrawable(bgB1);
							Drawable drawableLeft = getResources().getDrawable(R.drawable.menu_btn1);
							// setCompoundDrawables does not size the drawable itself, so bounds
							// are set to its minimum size first or it would not be drawn.
							drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
							tvB1.setCompoundDrawables(drawableLeft, null, null, null);
							tvB1.setClickable(true);
						}
					}
				}
				// Same rules as the first slot, applied to the second owner.
				if (item2 == null) {
					tvB2.setVisibility(View.INVISIBLE);
				} else {
					tvB2.setTag(item2);
					tv21.setText(JsonUtil.getItemString(item2, "userName"));
					if (MainActivity.isLocalUser(JsonUtil.getItemInt(item2, "userId"))) {
						tvB2.setVisibility(View.INVISIBLE);
					} else {
						tvB2.setVisibility(View.VISIBLE);
						if (JsonUtil.getItemInt(item2, "borrowOutFlag") != 0) {
							tvB2.setText("已借出");
							tvB2.setBackgroundResource(R.color.transparent);
							tvB2.setCompoundDrawables(null, null, null, null);
							tvB2.setClickable(false);
						} else {
							tvB2.setText("");
							tvB2.setBackgroundDrawable(bgB2);
							Drawable drawableLeft = getResources().getDrawable(R.drawable.menu_btn1);
							drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
							tvB2.setCompoundDrawables(drawableLeft, null, null, null);
							tvB2.setClickable(true);
						}
					}
				}
				// Same rules as the first slot, applied to the third owner.
				if (item3 == null) {
					tvB3.setVisibility(View.INVISIBLE);
				} else {
					tvB3.setTag(item3);
					tv31.setText(JsonUtil.getItemString(item3, "userName"));
					if (MainActivity.isLocalUser(JsonUtil.getItemInt(item3, "userId"))) {
						tvB3.setVisibility(View.INVISIBLE);
					} else {
						tvB3.setVisibility(View.VISIBLE);
						if (JsonUtil.getItemInt(item3, "borrowOutFlag") != 0) {
							tvB3.setText("已借出");
							tvB3.setBackgroundResource(R.color.transparent);
							tvB3.setCompoundDrawables(null, null, null, null);
							tvB3.setClickable(false);
						} else {
							tvB3.setText("");
							tvB3.setBackgroundDrawable(bgB3);
							Drawable drawableLeft = getResources().getDrawable(R.drawable.menu_btn1);
							drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
							tvB3.setCompoundDrawables(drawableLeft, null, null, null);
							tvB3.setClickable(true);
						}
					}
				}
			}

		}

		@Override
		public void onClick(View v) {
			// The superclass handles the other registered views; only the borrow buttons are
			// handled here.
			super.onClick(v);
			switch (v.getId()) {
			case R.id.tvB1:
			case R.id.tvB2:
			case R.id.tvB3:
				if (v.getTag() != null) {
					// The tag always holds an item map because setValue sets it from the row's
					// data; an untagged button is skipped.
					final Map<String, Object> map = (Map<String, Object>) v.getTag();
					showBorrow(map);
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Offers two choices for one owner's copy: index 0 opens that owner's share screen, index
		 * 1 asks for confirmation and then registers the loan.
		 */
		private void showBorrow(final Map<String, Object> itemMap) {
			dismissWindow();
			mSingleChoosePopup = new SingleChoosePopup(LibraryActivity.this);
			mSingleChoosePopup.setData(null, new String[] {  "去借" ,"借了，登记一下" }, true, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (v.getTag(R.id.tag_id) != null) {
								int index = Integer.parseInt(v.getTag(R.id.tag_id).toString());
								if (index == 0) {
									// Passes the group id with the owner's id and name and the
									// book id taken from the item map.
									LibraryUserShareActivity.launch(v.getContext(), pkId, JsonUtil.getItemInt(itemMap, "userId"), JsonUtil.getItemString(itemMap, "userName"), JsonUtil.getItemInt(itemMap, "bookId"));
								} else if (index == 1) {
									dismissWindow();
									// The popup is closed before the confirmation so that only the
									// dialog stays on screen; the prompt names the owner and the
									// book title.
									dialog = createYesNoDialog(LibraryActivity.this, null, "确定", "取消", String.format("你确定向%s借了《%s》这本书吗？", JsonUtil.getItemString(itemMap, "userName"), JsonUtil.getItemString(itemMap, "bookName")), new DialogInterface.OnClickListener() {

								        @Override
								        public void onClick(DialogInterface dialogInterface, int i) {
								            // Only the positive button continues; the negative
								            // button just closes the dialog.
								            if(i==DialogInterface.BUTTON_POSITIVE){
								            	dismissDialog();
								            	dialog = Const.createAnimationDailog(LibraryActivity.this);
								            	dialog.show();
								            	// The image cache is cleared on a worker thread,
								            	// then the loading dialog is closed and the request
								            	// is sent back on the main handler after 300 ms,
								            	// since both touch the UI.
								            	new Thread(new Runnable() {
													
													@Override
													public void run() {
														HImageLoader.init().clearCache();
														MyApplication.getMainHandler().postDelayed(new Runnable() {
															
															@Override
															public void run() {
																dismissDialog();
																registerBorrowBooks(itemMap);
															}
														}, 300);
													}
												}).start();
								            }
								        }
								    });
									dialog.show();
								}
							}
						}
					});
			mSingleChoosePopup.showAtLocation(tvItem1,
					Gravity.NO_GRAVITY, 0, 0);
		}
		
		/**
		 * Nulling the field after dismissing lets the next borrow flow assign a fresh dialog
		 * without reusing a closed one.
		 */
		private void dismissDialog(){
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
				dialog = null;
			}
		}
		
        /**
         * 登记借书
         */
        private void registerBorrowBooks(final Map<String, Object> itemMap) {
			// With no network a warning toast is shown and nothing is sent.
			if (!XutilsHttpClient.isNetWorkAvaiable(LibraryActivity.this)) {
				CustomToast.show(LibraryActivity.this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			} else {
				String url = "http://www.readingclub.example:83/Reading.svc/registerBorrow2";
				JsonObject jsonObject = new JsonObject();
				JsonObject parameters = new JsonObject();
				// The current user is sent as both userId and borrowerId, the owner from the
				// item's userId, the single book id as a string, and a fixed loan period.
				parameters.addProperty("userId", MainActivity.userId);
				parameters.addProperty("ownerId", JsonUtil.getItemInt(itemMap, "userId"));
				parameters.addProperty("borrowerId", MainActivity.userId);
				parameters.addProperty("bookIds", ""+JsonUtil.getItemInt(itemMap, "bookId"));
				parameters.addProperty("period", "2周");
				// The parameters are sent as a JSON string nested under "J" rather than as a
				// nested object, with "C" set to 0.
				jsonObject.addProperty("J", parameters.toString());
				jsonObject.addProperty("C", 0);
				
				final Dialog dialog = Const.createAnimationDailog(LibraryActivity.this);
				// 调用接口
				XutilsHttpClient.sendHttpJson(LibraryActivity.this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
					@Override
					public void onStart() {
						if(activity != null)
							dialog.show();
					}
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(activity != null){
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								if (("" + resultMap.get("M")).equals("1001")) {
									// A "J" value of "1" marks the shared item map as lent and
									// redraws, so the button turns into "已借出" without reloading
									// the list.
									if(("" + resultMap.get("J")).equals("1")){
										itemMap.put("borrowOutFlag", 1);	//已借出
										notifyDataSetChanged();
									}else{
										CustomToast.showWorningToast(activity, "操作失败！");
									}
								} else {
									CustomToast.showWorningToast(activity, "请求失败！");
								}
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if(activity != null)
							dialog.dismiss();
					}
				});
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// REQUEST_SWEEPCODE is assigned at class load, not a constant, so it cannot be a case label.
			if (requestCode == MyConfig.REQUEST_SWEEPCODE) {
				if(data != null){
					int disallowedCamera = data.getIntExtra("DisallowedCamera", 0);
					if(disallowedCamera == 1){
						DialogUtil.showAlertDialog(activity);
					}
				}
			}
		}
	}
	
	/**
	 * Stops the second tab's pull-to-refresh spinner after 400 ms; the repeated null check covers
	 * the delay.
	 */
	protected void onfinish2() {
		if (mRefreshLayout != null) {
			mRefreshLayout.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mRefreshLayout != null) {
						mRefreshLayout.setRefreshing(false);
					}
				}
			}, 400);
		}
	}
	
	private void queryBooks2(boolean isLoadMore) {
		// Example: with 30 shared entries in the adapter, a load-more asks for offset 30 with page
		// size 10.
		int offset = isLoadMore ? mAdapter2.getCount() : 0;
		
		String url = "http://www.readingclub.example:83/Reading.svc/queryGroupBookBySharer2/" + MainActivity.userId + "/" + pkId + "/" + offset + "/10";
		JSONObject jsonObject = new JSONObject();
		final Dialog dialog = Const.createAnimationDailog(this);
		// 调用接口
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				if(activity != null){
					dialog.show();
				}
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity != null){
					// Uses the second tab's own end-of-load handling rather than the base class's
					// endLoad.
					endLoad2(true);
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						if (("" + resultMap.get("M")).equals("1001")) {
							
							String zipString = "" + resultMap.get("J");
							byte[] zipArray = Base64.decode(zipString);
							// 把base64的数据解压为 原始数据
							String jsonString = MessageGZIP.uncompressToString(zipArray, "UTF-8");
							// 把原始数据转换为对象
							List<Map<String, Object>> datas = JsonUtil.jsonToList(jsonString);
							
							if(!isLoadMore){
								// A refresh empties the shared list before the new page is added;
								// a load-more appends.
								mAdapter2.clear(mBottomLoadListView);
							}
							
							mAdapter2.setData(datas);
							// As on the first tab, only a full page of 10 keeps bottom loading
							// enabled.
							mBottomLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity != null){
					endLoad2(false);
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Always stops the refresh spinner, then ends the bottom load and, on failure, puts the list
	 * into its failed-load state.
	 */
	protected void endLoad2(boolean success) {
		onfinish2();
		if (mBottomLoadListView != null) {
			mBottomLoadListView.endLoad();
			if (!success) {
				mBottomLoadListView.setLoadFail();
			}
		}
	}

}
