/*
 * Shows reading statistics for one user, identified by the userId extra. The list has a header
 * holding child tags and a horizontal strip of books read more than once. onCreate first fetches
 * the children and the repeated books in one request. The first child becomes mChildId, and
 * bindTag draws the tags and calls onRefresh, which queries that child's reading types into
 * mAdapter. Tapping a tag changes mChildId and repeats bindTag, which reloads the list. Both
 * requests expect a map whose M field must read 1001; its J field is Base64 text of
 * gzip-compressed UTF-8 JSON.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.adapter.ReadingTypeAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

public class ReadingTypeActivity extends BottomLoadActivity implements AdapterView.OnItemClickListener { // 阅读统计

	private ReadingTypeAdapter mAdapter; // 阅读统计适配器
	private LinearLayout llTag, llReadMore, llReadingType; // 标签布局
	private HorizontialListView hlist; // 重复阅读的图书列表
	private DiscussTypeAdapter.HBookCoverNameRepeatAdapter2 mBooksAdapter; // 图书封面名称适配器
	private List<Map<String, Object>> mListPeople; // 孩子标签
	/**
	 * Zero means no user; onCreate then finishes at once.
	 */
	protected int mUserId = 0;
	private View head; // 头部
	/**
	 * Stays -1 until the first child arrives; it selects the highlighted tag and the child used in
	 * queryReadingType.
	 */
	protected int mChildId = -1;
	private TextView tvNoData; // 无数据提示
	private RelativeLayout rlReadMoreAction;

	/**
	 * 阅读类型统计界面
	 * 
	 * @param context
	 */
	public static void launch(Context context, int userId) {
		// A zero id falls back to MainActivity.userId. If that fails to parse, the id stays 0 and
		// onCreate closes the screen.
		if (userId == 0) {
			try {
				userId = Integer.parseInt(MainActivity.userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent(context, ReadingTypeActivity.class);
		intent.putExtra("userId", userId);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserId = getIntent().getIntExtra("userId", mUserId);
		if (mUserId == 0) {
			finish();
			return;
		}
		setContentView(R.layout.activity_reading_type);
		setTitle("阅读统计");
		head = getLayoutInflater().inflate(R.layout.activity_reading_type_head, null);
		mLoadListView.addHeaderView(head);
		llTag = (LinearLayout) head.findViewById(R.id.llTag);
		llReadMore = (LinearLayout) head.findViewById(R.id.llReadMore);
		llReadingType = (LinearLayout) head.findViewById(R.id.llReadingType);
		rlReadMoreAction = (RelativeLayout) head.findViewById(R.id.rlReadMoreAction);
		hlist = (HorizontialListView) head.findViewById(R.id.hlist);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		// The hint text differs depending on whether mUserId is the local user.
		tvNoData.setText(MainActivity.isLocalUser(mUserId) ? "做阅读记录，小书虫会为你\n统计孩子的阅读类型及阅读次数多的书" : "暂无内容");
		// Hidden until a load finds nothing or fails; nothing shown here hides it again.
		tvNoData.setVisibility(View.GONE);
		mAdapter = new ReadingTypeAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setOnItemClickListener(this);
		mLoadListView.setBackgroundColor(getResources().getColor(R.color.white));
		mBooksAdapter = new DiscussTypeAdapter.HBookCoverNameRepeatAdapter2();
		hlist.setAdapter(mBooksAdapter);

		bindBooksListener();
		rlReadMoreAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ReadedMoreActivity.launch(arg0.getContext(), mUserId);
			}
		});

		// Only the header data is requested here; the type list loads later through bindTag and
		// onRefresh.
		getReadingTypePeopleAndRepeatReadingBook();
	}

	public void onRefresh() {
		// Clearing first drops the previous child's rows, and they stay cleared if the query
		// fails.
		mAdapter.clear();
		queryReadingType();
	}

	@Override
	public void onBottomLoad(ListView listView) {

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void showNoData() {
		tvNoData.setVisibility(View.VISIBLE);
	}

	private void bindTag() {

		llTag.removeAllViews();

		// Requires mListPeople to be non-null and non-empty. The success callback calls this only
		// when hasPeople is true, and later calls come from tag clicks.
		int size = mListPeople.size();

		int screenW = DipUtil.getScreenWidth() - DipUtil.getIntDip(35);

		int w = 0;
		LinearLayout rowLL = null;

		android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = DipUtil.getIntDip(5);
		params.bottomMargin = DipUtil.getIntDip(1);
		for (int i = 0; i < size; i += 1) {
			if (rowLL == null) {
				rowLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
			}
			Map<String, Object> tagMap = mListPeople.get(i);
			int tagId = JsonUtil.getItemInt(tagMap, "pk");
			String tagName = JsonUtil.getItemString(tagMap, "name");

			TextView tagItem = (TextView) LayoutInflater.from(this).inflate(R.layout.tag_item1, null);
			tagItem.setTag(tagId + "");
			tagItem.setText(tagName);
			// The selected child gets white text on the red background; the others get gray text
			// on pink.
			tagItem.setTextColor(getResources().getColor(
					mChildId == tagId ? R.color.white : R.color.text_deep_gray));
			tagItem.setBackgroundResource(mChildId == tagId ? R.drawable.xml_redselected_bg
					: R.drawable.xml_pink_bg);

			tagItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView viwTag = (TextView) v;
					String strTag = viwTag.getTag().toString();
					// Any tag click, including on the already selected tag, redraws all tags and
					// re-queries through onRefresh.
					mChildId = Integer.parseInt(strTag);
					bindTag();
				}
			});
			TextPaint paint = tagItem.getPaint();
			int width = (int) Layout.getDesiredWidth(tagName, 0, tagName.length(), paint);
			// Tags here cost text width plus 35dp against a width reduced by 35dp; overflow starts
			// a new row as in the transit screen.
			w = w + width + DipUtil.getIntDip(35);
			if (w > screenW && rowLL.getChildCount() > 0) {
				w = width + DipUtil.getIntDip(35);
				llTag.addView(rowLL, params);

				rowLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
			}
			rowLL.addView(tagItem, params);
		}
		// No null guard is needed because at least one child makes rowLL non-null.
		llTag.addView(rowLL, params);
		onRefresh();
	}

	// 获取阅读类型的孩子标签和重复阅读的图书
	private void getReadingTypePeopleAndRepeatReadingBook() {
		// The path carries both the signed-in MainActivity.userId and the viewed mUserId.
		String url = "http://www.reading-service.example:83/Reading.svc/getReadingTypePeopleAndRepeatReadingBook/"
				+ MainActivity.userId + "/" + mUserId;
		JsonObject jsonObject = new JsonObject();
		final Dialog dialog = Const.createAnimationDailog(activity);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								// Concatenating with "" turns a missing M into the text "null", so
								// the comparison fails instead of throwing.
								String shortResult = resultMap.get("M") + "";
								if (shortResult.equals("1001")) {
									String data = resultMap.get("J") + "";
									// J is decoded from Base64, then gunzipped into a UTF-8 JSON
									// string.
									byte[] bytes = Base64.decode(data);
									String jsonData = MessageGZIP.uncompressToString(bytes, "UTF-8");
									Map<String, Object> mapPeopleAndMoreBook = JsonUtil
											.jsonToMap(jsonData);
									boolean hasPeopleAndMoreBook = mapPeopleAndMoreBook != null;
									boolean hasData = false;
									if (hasPeopleAndMoreBook) {
										String readingTypePeopleJson = JsonUtil.getItemString(
												mapPeopleAndMoreBook, "readingTypePeopleJson");
										mListPeople = JsonUtil
												.jsonToList(readingTypePeopleJson);
										boolean hasPeople = mListPeople != null
												&& mListPeople.size() > 0;
										llReadingType.setVisibility(hasPeople ? View.VISIBLE
												: View.GONE);
										if (hasPeople) {
											// The first child is preselected before bindTag, so
											// its tag is highlighted and its types are queried.
											mChildId = JsonUtil.getItemInt(mListPeople.get(0), "pk");
											bindTag();
										}
										String repeatReadingBookJson = JsonUtil.getItemString(
												mapPeopleAndMoreBook, "repeatReadingBookJson");
										List<Map<String, Object>> listMoreBook = JsonUtil
												.jsonToList(repeatReadingBookJson);
										boolean hasMoreBook = listMoreBook != null
												&& listMoreBook.size() > 0;
										llReadMore.setVisibility(hasMoreBook ? View.VISIBLE
												: View.GONE);
										// The book strip receives the list even when it is null or
										// empty; only the section visibility hides it.
										mBooksAdapter.setData(listMoreBook);
										// The no-data hint appears only when both the children and
										// the repeated books are empty.
										hasData = hasPeople || hasMoreBook;
									}

									if (!hasData) {
										showNoData();
									}
								} else {
									CustomToast.showWorningToast(activity, "请求失败！");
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
						if (activity == null)
							return;
						dialog.dismiss();
						// A failed header request also shows the no-data hint.
						showNoData();
					}
				});
	}

	private void queryReadingType() {
		// When offline, only a toast appears: no dialog, no request and no endLoad call.
		if (!XutilsHttpClient.isNetWorkAvaiable(activity)) {
			CustomToast.show(activity, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error));
		} else {
			String url = "http://www.reading-service.example:83/Reading.svc/queryReadingType/" + MainActivity.userId
					+ "/" + mChildId;
			JsonObject jsonObject = new JsonObject();
			final Dialog dialog = Const.createAnimationDailog(activity);
			XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (activity != null) {
								dialog.dismiss();
								// endLoad(true) runs as soon as any response arrives, before M is
								// checked.
								endLoad(true);
								Map<String, Object> resultMap = JsonUtil
										.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									String shortResult = resultMap.get("M") + "";
									if (shortResult.equals("1001")) {
										String data = resultMap.get("J") + "";
										byte[] bytes = Base64.decode(data);
										String jsonData = MessageGZIP.uncompressToString(bytes,
												"UTF-8");
										List<Map<String, Object>> datas = JsonUtil
												.jsonToList(jsonData);
										// Replaces the adapter rows with the types decoded for
										// mChildId.
										mAdapter.setData(datas);
										mLoadListView.hideBottomView();
									} else {
										CustomToast.showWorningToast(activity, "请求失败！");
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
								endLoad(false);
							}
						}
					});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		try {
			// The item comes from the clicked view's adapter, so positions match the list
			// including its header. A null item or a failed cast does nothing.
			Map<String, Object> map = (Map<String, Object>) arg0.getAdapter()
					.getItem(arg2);
			if (map != null) {
				SingleCategroyActivity.launch(activity, mChildId, JsonUtil.getItemInt(map, "pk"),
						JsonUtil.getItemString(map, "name"), JsonUtil.getItemInt(map, "count"));
			}
		} catch (Exception e) {
		}
	}

	private void bindBooksListener() {
		hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				try {
					// Logs an analytics event before opening the book.
					TCAgent.onEvent(arg1.getContext(), "查看单本书", "阅读动态");
					Map<String, Object> map = (Map<String, Object>) arg0.getAdapter()
							.getItem(arg2);
					BookInfoActivity.launch(arg1.getContext(), JsonUtil.getItemInt(map, "pk"));
				} catch (Exception e) {
				}
			}
		});
		hlist.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// On release or cancel, the parent may intercept touches again.
					arg0.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				case MotionEvent.ACTION_MOVE:
					// While a finger moves inside the strip, the parent is told not to intercept,
					// so horizontal swipes stay with the strip.
					arg0.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				default:
					break;
				}
				// Returning false leaves the event to hlist's own handling.
				return false;
			}
		});
	}
}
