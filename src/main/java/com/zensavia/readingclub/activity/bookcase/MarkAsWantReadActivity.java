/*
 * Shows a given user's books in two pages: a list of that user's book tags with counts, and a
 * paged list of the books under one chosen tag. onCreate checks the user id, sets up both lists
 * and loads only the tags. Tapping a tag row stores its name in tagName, hides the tag list, shows
 * page2 and loads books through getStoreBooks. Pressing back on page2 clears the book adapter and
 * returns to the tag list instead of closing the activity. Each response carries its payload in
 * field J as Base64 text of GZIP data holding a JSON list.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.MarkWantAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

public class MarkAsWantReadActivity extends BottomLoadActivity {
	
	protected int userId = 0;
	private ListView mListView;
	private MarkWantAdapter mAdapter;
	private String tagName = "";
	private UserBookTagAdapter mAdapter2;
	private String mTitle;
	private View page2;
	private TextView tvNumView;
	
	/**
	 * A userId of 0 is replaced by MainActivity.userId parsed as an int. If parsing fails, the
	 * stack trace is printed and 0 is sent, which makes onCreate finish at once.
	 */
	public static void launch(Context cxt, int userId, String name) {
		if (userId == 0) {
			try {
				userId = Integer.parseInt(MainActivity.userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Intent intent = new Intent(cxt, MarkAsWantReadActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("name", name);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The field's own value, 0, is the default, so a launch without the extra finishes the
		// activity before any layout is set.
		userId = getIntent().getIntExtra("userId", userId);
		if (userId == 0) {
			finish();
		} else {
			setContentView(R.layout.activity_markaswantread);
			TCAgent.onPageStart(activity, "标记收藏");
			String name = getIntent().getStringExtra("name");
			if (TextUtils.isEmpty(name)) {
				name = "TA的书-标记";
			} else {
				name = name + "的书-标记";
			}
			this.mTitle = name;
			setTitle(name);
			mListView = (ListView) findViewById(R.id.lv_list);
			page2  = findViewById(R.id.page2);
			mListView.setVisibility(View.VISIBLE);
			page2.setVisibility(View.GONE);
			// Header for the tag list, with fixed gray hint text.
			View view = LayoutInflater.from(this)
					.inflate(R.layout.adapter_markaswantread_index, null);
			((TextView) view.findViewById(R.id.tv)).setText("TA的书里，标记一下哪些你感兴趣");
			((TextView) view.findViewById(R.id.tv)).setTextColor(getResources().getColor(R.color.gray));
			mListView.addHeaderView(view);
			mAdapter2 = new UserBookTagAdapter();
			mListView.setAdapter(mAdapter2);
			mListView.setDividerHeight(0);
			
			// A second header, this one for the book list; its text view is kept as tvNumView so
			// that a tag tap can write the book count into it.
			view = LayoutInflater.from(this)
					.inflate(R.layout.adapter_markaswantread_index, null);
			mLoadListView.addHeaderView(view);
			mLoadListView.setDividerHeight(0);
			mLoadListView.setSelector(R.color.transparent);
			tvNumView = (TextView) view.findViewById(R.id.tv);
			view.setBackgroundColor(getResources().getColor(R.color.white));
			mAdapter = new MarkWantAdapter();
			mLoadListView.setAdapter(mAdapter);
			// Books load only later, when a tag row is tapped.
			getUserBookCategory();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Ends the page timing that onCreate started under the same page name.
		TCAgent.onPageEnd(activity, "标记收藏");
		super.onDestroy();
	}
	
	/**
	 * Reloads the first page for the current tagName.
	 */
	public void onRefresh() {
		getStoreBooks(false);
	}
	
	@Override
	public void onBottomLoad(ListView listView) {
		getStoreBooks(true);
	}
	
	private void getUserBookCategory() {
		// The path carries the viewer's id, then the shown user's id.
		String url = "http://service.example:83/Reading.svc/getUserBookTagForClassify3"
				+ "/" + MainActivity.userId + "/" + userId;
		// The loading dialog is shown in onStart and dismissed on success or failure.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							dialog.dismiss();
							Map<String, Object> resultMap = 
									JsonUtil.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								if (!("" + resultMap.get("M")).equals("1001")) {
									CustomToast.showWorningToast(activity, "请求失败！");
								} else {
									String data = "" + resultMap.get("J");
									List<Map<String, Object>> datas = 
											JsonUtil.jsonToList( 
													MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
									mAdapter2.setData(datas);
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							dialog.dismiss();
					}
				});
	}
	
	private void getStoreBooks(final boolean isLoadMore) {
		// For example, with 20 rows already loaded, a load-more asks for offset 20, limit 10.
		int offset = 0;
		if (isLoadMore) {
			offset = mAdapter.getCount();
		}
		// The query is serialized as a JSON string under J, beside C = 0. type is fixed at 2, and
		// searchOrTagName carries the tag chosen on the tag page.
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("currentUserId", MainActivity.userId);
		dataObject.addProperty("userId", userId);
		dataObject.addProperty("type", 2);
		dataObject.addProperty("searchOrTagName", tagName);
		dataObject.addProperty("offset", offset);
		dataObject.addProperty("limit", 10);
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://service.example:83/Reading.svc/searchUserBook";
	    final Dialog dialog = Const.createAnimationDailog(this);
	    XutilsHttpClient.sendHttpJson(
	    		this, 
	    		HttpRequest.HttpMethod.POST,
	    		url, 
	    		jsonObject.toString(),
	    		new RequestCallBack<String>() {
					@Override
					public void onStart() {
						// Load-more requests skip the dialog; only a first-page query shows it.
						if (activity != null && !isLoadMore)
							dialog.show();
					}
	
					@Override
					public void onFailure(HttpException exception,
							String msg) {
						if (activity != null) {
							endLoad(false);
							dialog.dismiss();
						}
					}
	
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							endLoad(true);
							dialog.dismiss();
							Map<String, Object> resultMap = 
									JsonUtil.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								if (!("" + resultMap.get("M")).equals("1001")) {
									CustomToast.showWorningToast(activity, "请求失败！");
								} else {
									String data = "" + resultMap.get("J");
									List<Map<String, Object>> datas = 
											JsonUtil.jsonToList( 
													MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
									// A fresh query replaces the rows; a load-more appends to
									// them.
									if (!isLoadMore) {
										mAdapter.clear(mLoadListView);
									}
									mAdapter.setData(datas);
									// Fewer than 10 rows, or none, means the last page was
									// reached.
									mLoadListView.hasMoreLoad(datas != null 
											&& datas.size() >= 10);
								}
							}
						}
					}
				});
	}
	
	@Override
	public void onBackPressed() {
		// While the book page is shown, back empties its adapter and restores the tag list and the
		// original title.
		if (page2.getVisibility() != View.GONE) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			page2.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			setTitle(mTitle);
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Rows of the tag list. Each row shows a tag name and its count, and switches to the book page
	 * when tapped.
	 */
	private class UserBookTagAdapter extends BaseListAdapter<Map<String, Object>> {
		@Override
		protected int getLayoutId() {
			return R.layout.adapter_classify_books_item;
		}

		@Override
		protected com.zensavia.readingclub.adapter.BaseListAdapter<Map<String, Object>>.AbsViewHolder setViewHolder(
				View view) {
			return new ViewHolder(view);
		}
		
		private class ViewHolder extends AbsViewHolder implements View.OnClickListener {
			View view;
			TextView numTV, nameTV;
			private Map<String, Object> map;
			public ViewHolder(View view) {
				this.view = view.findViewById(R.id.view_item);
				this.numTV = (TextView) view.findViewById(R.id.nums);
				this.nameTV = (TextView) view.findViewById(R.id.name);
				// The listener sits on the inner view_item, which is why onClick handles only that
				// id.
				this.view.setOnClickListener(this);
			}
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.view_item:
					// map is set by setValue; before a bind it is null and the tap is ignored.
					if (map != null) {
						// Setting tagName before onRefresh makes getStoreBooks query this tag. For
						// example, a tag with count 12 writes "12本" into the book-page header.
						tagName = JsonUtil.getItemString(map, "name");
						setTitle(tagName);
						tvNumView.setText(JsonUtil.getItemInt(map, "count") + "本");
						mListView.setVisibility(View.GONE);
						page2.setVisibility(View.VISIBLE);
						onRefresh();
					}
					break;
				}
				
			}
			@Override
			public void setValue(Map<String, Object> map) {
				// The map is stored even when null, so a holder rebound with null ignores taps
				// instead of opening its previous tag.
				this.map = map;
				if (map != null) {
					this.nameTV.setText(JsonUtil.getItemString(map, "name"));
					this.numTV.setText(JsonUtil.getItemInt(map, "count") + "");
				}
			}
		}
	}

}
