/*
 * Shows one group's shared books in the pull-to-refresh list, ten per request, for the group id
 * passed as the pkId extra. launch() puts pkId into the intent; onCreate reads it back and
 * finishes at once when it is absent (-1), otherwise it attaches a HotBooksAdapter and calls
 * onRefresh. Both onRefresh and onBottomLoad go through queryBooks, and the two differ only in
 * whether the returned page replaces the adapter's rows or is added after them.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.HotBooksAdapter;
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

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 个人图书馆(看书友的图书馆)
*/
public class LibraryGuestActivity extends PullToRefreshBottomLoadActivity {
	private HotBooksAdapter mAdapter;
	private int pkId= -1;

	public static void launch(Context cxt, int pkId) {
		Intent intent = new Intent(cxt, LibraryGuestActivity.class);
		intent.putExtra("pkId", pkId);
		cxt.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pkId = this.getIntent().getIntExtra("pkId", pkId);
		if (pkId == -1) {
			finish();
		} else {
			setContentView(R.layout.activity_pulltorefresh);
			setTitle("图书馆");
			
			mAdapter = new HotBooksAdapter();
			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);
			onRefresh();
		}
	}

	@Override
	public void onRefresh() {
		queryBooks(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryBooks(true);
	}

	/**
	 * 获取小组中用户分享图书
	 * @param isLoadMore
	 */
	private void queryBooks(final boolean isLoadMore) {
		int offset = 0;
		if (isLoadMore) {
			// Load more uses the adapter's getToalCount() as the offset and a refresh starts at 0;
			// the path ends with offset and page size, e.g. .../userId/pkId/20/10.
			offset = mAdapter.getToalCount();
		}

		String url = "http://www.readingclub-api.example:83/Reading.svc/queryBookFriendGroupBookGuest/" + MainActivity.userId
				+ "/" + pkId + "/" + offset + "/10";
		
		// A new dialog is made for each request: it is shown in onStart and dismissed in onSuccess
		// or onFailure.
		final Dialog dialog = Const.createAnimationDailog(this);
		
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Every callback skips all work when the base class's activity field is null,
				// leaving the dialog and list untouched in that case.
				if (LibraryGuestActivity.this.activity != null) {
					endLoad(true);
					dialog.dismiss();

					Map<String, Object> maps = JsonUtil.jsonToMap(responseInfo.result);
					if (maps != null) {
						String M = maps.get("M") + "";
						// Only an M of "1001" is parsed: J is decoded with Base64.decode,
						// uncompressed to UTF-8 text and read as a list of maps. Any other M shows
						// a failure toast, and a null map from jsonToMap does nothing more.
						if (M.equals("1001")) {
							String J = maps.get("J") + "";
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(J), "UTF-8"));

							// A refresh clears the existing rows before setData, while load more
							// keeps them and passes in just the new page.
							if (!isLoadMore) {
								mAdapter.clear(mLoadListView);
							}
							mAdapter.setData(datas);
							// A full page means more may follow: 10 rows keep bottom loading on,
							// while 7 rows or a null list turn it off.
							mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
						} else {
							CustomToast.showWorningToast(LibraryGuestActivity.this.activity, "请求失败！");
						}
					}
				}
			}

			@Override
			public void onStart() {
				if (LibraryGuestActivity.this.activity != null) {
					dialog.show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (LibraryGuestActivity.this.activity != null) {
					// On failure the loading state ends with false and the current rows stay as
					// they are.
					endLoad(false);
					dialog.dismiss();
				}
			}
		});
	}
}
