/*
 * Lets the user search the server's book catalogue by title, author or ISBN, with pull-to-refresh
 * and paged loading, and fills in an unknown 13-digit ISBN from outside sources. Each text edit
 * calls onRefresh, which calls actionSearch, and a sequence counter drops replies to older
 * requests. The "code" extra sets both the server search type and what tapping a row does. The
 * search or done key with a 13-digit number starts a chain of lookups: parseResult,
 * isIsbnInUnparsedTable, parseFromDouban, then background scraping in parseFromYamaxun. A result
 * found on the way is posted through addBookBydouban, which re-runs the search.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
import com.zensavia.readingclub.activity.bookfriend.LibraryActivity;
import com.zensavia.readingclub.activity.exchangebook.ChooseBorrowInBooksActivity;
import com.zensavia.readingclub.activity.exchangebook.ChooseBorrowOutBooksActivity;
import com.zensavia.readingclub.adapter.NewBookItemAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NewSearchBookActivity extends PullToRefreshBottomLoadActivity implements AdapterView.OnItemClickListener {
	protected EditText et;
	/**
	 * Set in onCreate and cleared in onDestroy, so the static getCode can read the live instance's
	 * code.
	 */
	public static NewSearchBookActivity mActivity;
	/**
	 * Taken from the launching intent, -1 when absent. getSearchType maps it to a server type, the
	 * back button treats 10 specially, and row taps act only for 13 and 15.
	 */
	private int code;
	protected NewBookItemAdapter mAdapter;

	/**
	 * Starts the screen for a result with request code MyConfig.NEWSEARCHBOOKCODE_CHOOSEPICTURE,
	 * so the caller's onActivityResult can read the isSearchAndAddSuccess flag set by
	 * setRefreshDataTag.
	 */
	public static void launch(Activity activity, int code, int childid) {
		Intent it = new Intent(activity, NewSearchBookActivity.class);

		it.putExtra("code", code);
		it.putExtra("childId", childid);
		activity.startActivityForResult(it, MyConfig.NEWSEARCHBOOKCODE_CHOOSEPICTURE);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchbook);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		tvNoData = (TextView) this.findViewById(R.id.tvNoData);
		tvNoData.setText("无搜索结果");
		tvNoData.setVisibility(View.GONE);
		// Page timing start for the TCAgent analytics library; onDestroy ends it with the same
		// page name.
		TCAgent.onPageStart(activity, "扫描_搜索书库");
		mActivity = this;

		code = intent.getIntExtra("code", -1);
		// A childId of 0 makes actionSearch send LibraryActivity.getPkId() as the group instead.
		childId = intent.getIntExtra("childId", 0);
		et = (EditText) findViewById(R.id.et);

		et.setHint("书名、作者或ISBN");

		et.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Every edit starts a fresh search from offset 0. With fast typing only the reply
				// to the last request is shown, because actionSearch discards replies whose
				// sequence number is out of date.
				onRefresh();
			}
		});

		// The adapter gets childId. Its isUpdate flag later decides whether leaving the screen
		// reports a change.
		mAdapter = new NewBookItemAdapter(childId);
		mLoadListView.setAdapter(mAdapter);

		mLoadListView.setDividerHeight(0);
		mLoadListView.setBackgroundColor(getResources().getColor(R.color.white));
		mLoadListView.setOnItemClickListener(this);
		findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
		findViewById(R.id.iv_back).setOnClickListener(this);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				// Search and done are consumed even when the text is not an ISBN, since the
				// watcher has already run the ordinary search. Other actions return false and get
				// the default handling.
				if (arg1 == EditorInfo.IME_ACTION_SEARCH || arg1 == EditorInfo.IME_ACTION_DONE) {
					String result = et.getText().toString();
					if (result != null) {
						result = result.trim();
						if (!"".equals(result)) {
							// a 13-digit number is treated as an ISBN
							if (result.matches("[0-9]+") && result.length() == 13) {
								// A typed "9787111111111" passes the check. "978711" or a title
								// only gets the text search.
								parseResult(result);
							}
						}
					}
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Reset in parseResult and set true when addUnparsedIsbn fails. While true, onPostExecute does
	 * not record the ISBN again, which keeps the unparsed-report loop from repeating.
	 */
	private boolean isUnparsed = false;
	/**
	 * Read only in onPostExecute. While false, a failed scrape records the ISBN as unparsed and
	 * shows the not-found toast.
	 */
	private boolean hasResult = false;

	public static int getCode() {
		// Returns -1 when no instance is alive, the same value as a missing "code" extra.
		if (mActivity != null) {
			return mActivity.code;
		}
		return -1;
	}

	public void recordBookId(int bookId) {
		// Dereferences SweepCodeActivity's static instance unchecked, so callers must ensure that
		// screen exists.
		SweepCodeActivity.sweepCodeActivity.recordBookIds(bookId);
	}

	/**
	 * Only sets the result. The caller still has to call finish for the result to be delivered.
	 */
	private void setRefreshDataTag() {
		Intent intent = new Intent();
		intent.putExtra("isSearchAndAddSuccess", true);
		setResult(RESULT_OK, intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			// Changes are reported only when the adapter says something was updated. Code 10
			// closes the scan screen and refreshes the book store directly; all other codes return
			// the flag through the activity result.
			if (mAdapter.isUpdate) {
				if (code == 10) {
					if (SweepCodeActivity.sweepCodeActivity != null) {
						SweepCodeActivity.sweepCodeActivity.finish();
					}
					if (BookStoreActivity.bookStoreActivity != null) {
						BookStoreActivity.bookStoreActivity.refreshAll();
					}
				} else {
					setRefreshDataTag();
				}
			}
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int adapterPositon = position;

		// Code 13 hands the tapped row straight to ChooseBorrowInBooksActivity and closes. Code 15
		// first posts addMyBook with type 2 and closes only if the server accepts it. Any other
		// code ignores taps.
		if (code == 13) {
			ChooseBorrowInBooksActivity.addData((Map) mAdapter.getItem(adapterPositon));
			setRefreshDataTag();
			finish();
		}

		if (code == 15) {
			addBookToMyStore((Map) mAdapter.getItem(adapterPositon), 2);
		}
	}

	@Override
	protected void onDestroy() {
		TCAgent.onPageEnd(activity, "扫描_搜索书库");
		// Clearing the static reference makes getCode return -1 once the screen is gone.
		mActivity = null;
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		// A refresh always restarts at offset 0, so the bottom loader is hidden until the new page
		// shows whether more rows exist.
		mLoadListView.hideBottomView();
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		actionSearch(false);
	}

	@Override
	public void onBottomLoad(ListView view) {
		// Load-more asks for the next page, using the current row count as the offset.
		actionSearch(true);
	}

	private int getSearchType() {
		// Codes with no mapping, including the -1 default, send type -1 to the server. For
		// example, code 12 sends 6 and code 25 sends 1.
		int type = -1;
		switch (code) {
		case 10:
		case 25:
		case 27:
			type = 1;
			break;
		case 11:
			type = 11;
			break;
		case 12:
			type = 6;
			break;
		case 13:
			type = 7;
			break;
		case 14:
			type = 5;
			break;
		case 15:
			type = 2;
			break;
		case 30:
			type = 13;
			break;

		default:
			break;
		}
		return type;
	}

	private int childId = 0;
	/**
	 * Each actionSearch call increments this and captures the new value. If typing "ab" issues
	 * requests 1 and 2 and reply 1 arrives last, its 1 no longer equals 2 and it is ignored.
	 */
	private int mSearchSeq = 0;

	private void actionSearch(final boolean isLoadMore) {
		final int searchSeq = ++mSearchSeq;
		String txt = et.getText().toString();
		tvNoData.setVisibility(View.GONE);
		if (txt == null) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		} else {
			txt = txt.trim();
			// With 20 rows loaded, load-more sends offset 20 and limit 10, asking for rows 21 to
			// 30.
			final int offset = isLoadMore ? mAdapter.getCount() : 0;
			String url = "http://reading-api.example:83/Reading.svc/searchBookV3";
			JsonObject parameters = new JsonObject();
			JsonObject j = new JsonObject();
			j.addProperty("userId", MainActivity.userId);
			j.addProperty("type", getSearchType());
			// A positive childId from the launcher wins over the library's id.
			j.addProperty("groupId", childId > 0 ? childId : LibraryActivity.getPkId());
			j.addProperty("search", txt);
			j.addProperty("offset", offset);
			j.addProperty("limit", 10);
			// The request body wraps the real parameters as a JSON string under "J" with "C" set
			// to 0. The other POSTs here use the same envelope.
			parameters.addProperty("J", j.toString());
			parameters.addProperty("C", 0);
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, parameters.toString(), new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (activity == null || searchSeq != mSearchSeq)
						return;
					// Stops the refresh and loading indicators before parsing, so they stop even
					// when the body does not parse.
					endLoad(true);

					Map<String, Object> m = JsonUtil.jsonToMap(responseInfo.result);
					if (m == null)
						return;
					// Any status other than 1001 shows the not-found toast, but decoding of "J"
					// still goes on.
					if (!(m.get("M") + "").equals("1001")) {
						CustomToast.showWorningToast(activity, "未找到！");
					}
					String j = m.get("J") + "";
					// "J" holds Base64 text of gzip-compressed JSON. It is decoded and
					// decompressed here, then parsed into a list of row maps.
					j = MessageGZIP.uncompressToString(Base64.decode(j), "UTF-8");
					List<Map<String, Object>> datas = JsonUtil.jsonToList(j);
					if (!isLoadMore) {
						// Only a fresh search clears the list. Load-more keeps the existing rows
						// before adding the new ones.
						mAdapter.clear(mLoadListView);
					}
					mAdapter.setData(datas);
					if (mAdapter.getCount() == 0) {
						// An empty list after the update hides paging and shows the "no results"
						// label.
						mLoadListView.hideBottomView();
						tvNoData.setVisibility(View.VISIBLE);
					} else {
						// A full page of 10 rows means more may follow. A page of 7, or a null
						// list, turns load-more off.
						mLoadListView.hasMoreLoad(datas == null || datas.size() < 10 ? false : true);
						mLoadListView.setSelector(R.color.transparent);
					}

				}

				@Override
				public void onStart() {
					if (activity == null)
						return;
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					// Failures are stale-checked too, so an old request cannot end the loading
					// state of a newer one.
					if (activity == null || searchSeq != mSearchSeq)
						return;
					endLoad(false);
				}
			});
		}

	}

	/**
	 * Posts the user id, the row's bookId and the type. The screen closes only when the status is
	 * 1001 and "J" is exactly "1"; then the row is passed to ChooseBorrowOutBooksActivity and the
	 * result flag is set. Every other outcome shows a toast and keeps the screen open.
	 */
	public void addBookToMyStore(final Map<String, Object> json, int type) {
		JsonObject parameters = new JsonObject();
		JsonObject j = new JsonObject();
		j.addProperty("userId", MainActivity.userId);
		j.addProperty("bookId", JsonUtil.getItemInt(json, "bookId"));
		j.addProperty("type", type);
		parameters.addProperty("J", j.toString());
		parameters.addProperty("C", 0);
		String url = "http://reading-api.example:83/Reading.svc/addMyBook";
		final Dialog dialog = Const.createAnimationDailog(NewSearchBookActivity.this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, parameters.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				// Dismissed before parsing, so an unparseable reply does not leave the dialog
				// showing.
				dialog.dismiss();
				Map<String, Object> m = JsonUtil.jsonToMap(responseInfo.result);
				if (m == null)
					return;
				String isSuccess = m.get("M") + "";
				String data = m.get("J") + "";

				if (!isSuccess.equals("1001")) {
					CustomToast.show(activity, R.drawable.toast_error, "请求失败");
				} else {
					if (!"1".equals(data)) {
						CustomToast.show(activity, R.drawable.toast_error, "操作失败");
					} else {
						ChooseBorrowOutBooksActivity.addData(json);
						setRefreshDataTag();
						finish();
					}
				}
			}

			@Override
			public void onStart() {
				if (activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null)
					return;
				CustomToast.show(activity, R.drawable.toast_error, "请求失败");
				dialog.dismiss();
			}
		});
	}

	private TextView tvNoData;

	/**
	 * Asks the server whether it already knows the ISBN. A non-empty list re-runs the search so
	 * the book shows up. An empty list moves on to isIsbnInUnparsedTable, and any status other
	 * than 1001 ends the chain with a toast.
	 */
	private void parseResult(String isbn) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		// Each new ISBN lookup starts with the unparsed-report guard reset.
		isUnparsed = false;
		String url = "http://reading-api.example:83/Reading.svc/getBookInfoAsWeRead/" + isbn;
		final Dialog dialog = Const.createAnimationDailog(NewSearchBookActivity.this);
		XutilsHttpClient.sendHttpJson(NewSearchBookActivity.this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				dialog.dismiss();
				Map<String, Object> m = JsonUtil.jsonToMap(responseInfo.result);
				if (m == null)
					return;
				String isSuccess = m.get("M") + "";
				// Only a status of 1001 reaches the decoding branch.
				if (!isSuccess.equals("9999") && isSuccess.equals("1001")) {
					String data = m.get("J") + "";
					data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
					List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
					if (datas != null && datas.size() != 0) {
						onRefresh();
					} else {
						isIsbnInUnparsedTable(isbn);
					}
				} else {
					CustomToast.showWorningToast(activity, "请求失败！");
				}
			}

			@Override
			public void onStart() {
				if (activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onFailure(com.lidroid.xutils.exception.HttpException error, String msg) {
				if (activity == null)
					return;
				dialog.dismiss();
			}
		});
	}

	/**
	 * Checks whether the server has already recorded this ISBN as one it could not resolve. "J"
	 * equal to "1" ends the chain with the not-found toast. Any other value tries the Douban API.
	 */
	private void isIsbnInUnparsedTable(final String isbn) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String url = "http://reading-api.example:83/Reading.svc/isIsbnInUnparsedTable/" + isbn;
		final Dialog dialog = Const.createAnimationDailog(NewSearchBookActivity.this);
		XutilsHttpClient.sendHttpJson(NewSearchBookActivity.this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				dialog.dismiss();
				Map<String, Object> m = JsonUtil.jsonToMap(responseInfo.result);
				if (m == null)
					return;
				String isSuccess = m.get("M") + "";
				if (!isSuccess.equals("1001")) {
					CustomToast.showWorningToast(activity, "请求失败！");
				} else {
					if ((m.get("J") + "").equals("1")) {
						CustomToast.showWorningToast(activity, "抱歉，没有找到这本书");
					} else {
						parseFromDouban(isbn);
					}
				}
			}

			@Override
			public void onStart() {
				if (activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onFailure(com.lidroid.xutils.exception.HttpException error, String msg) {
				if (activity == null)
					return;
				dialog.dismiss();
			}
		});
	}

	/**
	 * Accepts the Douban reply only if it has no "code" key and its isbn13 equals the requested
	 * ISBN; the raw body is then posted as-is. A mismatch, an error body or a network failure all
	 * fall back to web scraping.
	 */
	protected void parseFromDouban(final String isbn) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String url = "https://api.douban.com/v2/book/isbn/" + isbn;
		final Dialog dialog = Const.createAnimationDailog(NewSearchBookActivity.this);
		XutilsHttpClient.sendHttpJson(NewSearchBookActivity.this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {

			@Override
			public void onStart() {
				if (activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				dialog.dismiss();
				Map<String, Object> json = JsonUtil.jsonToMap(responseInfo.result);
				if (json == null)
					return;
				if (!json.containsKey("code") && JsonUtil.getItemString(json, "isbn13").equals(isbn)) {
					addBookBydouban(responseInfo.result, isbn);
				} else {
					parseFromYamaxun(isbn);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null)
					return;
				parseFromYamaxun(isbn);
				dialog.dismiss();
			}
		});
	}

	/**
	 * Runs the scrapers off the main thread with an AsyncTask. doInBackground returns a JSON
	 * string of book fields, or null once every source fails, and onPostExecute posts it or
	 * records the ISBN as unparsed.
	 */
	protected void parseFromYamaxun(final String isbn) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		final Dialog dialog = Const.createAnimationDailog(NewSearchBookActivity.this);
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... params) {
				return realParseFromYamaxun(false);
			}

			// The flag is true when this is the fallback from the .com scraper. Trace for "9787…":
			// .cn fails, then .com(true) fails, then DangDang. For another prefix: .com(false)
			// fails, then .cn(true) fails, then DangDang. A true flag leads only to DangDang, so
			// the recursion ends.
			protected String realParseFromYamaxun(Boolean fromParseFromYamaxunCom) {
				if (isbn.startsWith("9787") || fromParseFromYamaxunCom) {
					try {
						String url = "http://www.amazon.cn/s/ref=nb_sb_noss?__mk_zh_CN=%E4%BA%9A%E9%A9%AC%E9%80%8A%E7%BD%91%E7%AB%99&url=search-alias%3Daps&field-keywords=" + isbn;
						// Each page fetch blocks for up to 10 seconds, which is allowed here
						// because this runs in doInBackground.
						Document doc = Jsoup.connect(url).timeout(10000).get();
						Elements result = doc.select("li.s-result-item");
						if (result.size() == 0) {
							return fromParseFromYamaxunCom ? parseFromDangDang() : parseFromYamaxunCom(true);
						}
						// Only the first search result is used. Its link supplies the title and
						// the product page address.
						Element info = result.select("a.s-access-detail-page").first();
						if (null == info) {
							return fromParseFromYamaxunCom ? parseFromDangDang() : parseFromYamaxunCom(true);
						}
						String title = info.attr("title");
						String href = info.attr("href");

						doc = Jsoup.connect(href).timeout(10000).get();
						// A result with no cover image is treated as a miss and passed to the next
						// source.
						String bookSrc = doc.select("img#imgBlkFront").attr("src");
						MyLog.d(TAG, "bookSrc = " + bookSrc);
						if (bookSrc == null || bookSrc == "") {
							return fromParseFromYamaxunCom ? parseFromDangDang() : parseFromYamaxunCom(true);
						}

						// 解析价格
						String bookprice = doc.select("div#buyNewSection").select("span.price3P").text().trim();
						if (bookprice.length() > 0) {
							// Drops the first character of the price text, so "￥35.00" becomes
							// "35.00".
							bookprice = bookprice.substring(1);
						}
						MyLog.d(TAG, "bookprice = " + bookprice);

						String translator = "";
						// 解析书籍作者
						String author = doc.select("div#byline").select("span.author.notFaded").select("a.a-link-normal").text();
						MyLog.d(TAG, "author = " + author);
						String press = "";
						String pressTime = "";
						result = doc.select("div#detail_bullets_id").select("div.content").select("li");
						for (int i = 0; i < result.size(); i++) {
							info = result.get(i);
							String text = info.text().trim();
							if (text.startsWith("出版社:")) {
								// Skips the four-character label. " Foo Press (1st)" gives
								// publisher "Foo Press" and pubdate "1st". Without a '(', the
								// whole rest of the line is the publisher and pubdate stays empty.
								press = text.substring(4);
								int index = press.indexOf('(');
								if (index >= 0) {
									pressTime = press.substring(index + 1);
									if (pressTime.endsWith(")")) {
										pressTime = pressTime.substring(0, pressTime.length() - 1);
									}
									press = press.substring(0, index).trim();
								}
								break;
							}
						}
						// 解析出版社
						MyLog.d(TAG, "press = " + press);

						// 解析出版时间
						MyLog.d(TAG, "pressTime = " + pressTime);
						String bookDis = "";
						result = doc.select("script");
						for (int i = 0; i < result.size(); i++) {
							info = result.get(i);
							String text = info.html();
							// The description sits in an inline script. The value after
							// "bookDescEncodedData" is cut out between the next pair of double
							// quotes, then URL-decoded.
							if (text.contains("bookDesc_iframe")) {
								bookDis = text.substring(text.indexOf("bookDescEncodedData"));
								bookDis = bookDis.substring(bookDis.indexOf('"') + 1);
								bookDis = bookDis.substring(0, bookDis.indexOf('"'));
								bookDis = URLDecoder.decode(bookDis, "UTF-8");
								break;
							}
						}
						// 解析摘要
						MyLog.d(TAG, "bookDis = " + bookDis);

						String strIsbn10 = "";
						String strIsbn13 = "";
						// The ISBN goes into the field that matches its length. Other lengths
						// leave both fields empty. This screen only starts the chain with 13
						// digits.
						switch (isbn.length()) {
						case 10:
							strIsbn10 = isbn;
							break;
						case 13:
							strIsbn13 = isbn;
							break;
						default:
							break;
						}
						MyLog.d(TAG, "strIsbn10 = " + strIsbn10);
						MyLog.d(TAG, "strIsbn13 = " + strIsbn13);

						// These keys make up the JSON that addBookBydouban posts, in place of a
						// Douban reply.
						JsonObject json = new JsonObject();
						json.addProperty("isbn10", strIsbn10);
						json.addProperty("isbn13", strIsbn13);
						json.addProperty("title", title);
						json.addProperty("amazon_link", href);
						json.addProperty("image", bookSrc);
						json.addProperty("amazon_price", bookprice);
						json.addProperty("author", author);
						json.addProperty("pubdate", pressTime);
						json.addProperty("summary", bookDis);
						json.addProperty("publisher", press);
						json.addProperty("translator", translator);
						return json.toString();
					} catch (Exception e) {
						e.printStackTrace();
						MyLog.e(TAG, "IOException");
					}
					return fromParseFromYamaxunCom ? parseFromDangDang() : parseFromYamaxunCom(true);
				} else {
					return parseFromYamaxunCom(false);
				}
			}

			// Same steps as the .cn scraper, but against the .com store, with its own selectors
			// and the English "Publisher:" label.
			protected String parseFromYamaxunCom(Boolean fromParseFromYamaxun) {
				try {
					String url = "https://www.amazon.com/s/ref=nb_sb_noss?url=search-alias%3Daps&field-keywords=" + isbn;

					MyLog.d(TAG, "url = " + url);
					Document doc = Jsoup.connect(url).timeout(10000).get();
					Elements result = doc.select("li.s-result-item");
					if (result.size() == 0) {
						return fromParseFromYamaxun ? parseFromDangDang() : realParseFromYamaxun(true);
					}
					Element info = result.select("a.s-access-detail-page").first();
					if (null == info) {
						return fromParseFromYamaxun ? parseFromDangDang() : realParseFromYamaxun(true);
					}
					String title = info.attr("title");
					String href = info.attr("href");

					MyLog.d(TAG, "title = " + title);
					MyLog.d(TAG, "href = " + href);

					doc = Jsoup.connect(href).timeout(10000).get();
					String bookSrc = doc.select("img#imgBlkFront").attr("src");
					MyLog.d(TAG, "bookSrc = " + bookSrc);
					if (bookSrc == null || bookSrc == "") {
						return fromParseFromYamaxun ? parseFromDangDang() : realParseFromYamaxun(true);
					}

					// 解析价格
					String bookprice = doc.select("div#tmmSwatches").select("span.a-color-price").text().trim();
					if (bookprice.length() > 0) {
						bookprice = bookprice.substring(1);
					}
					MyLog.d(TAG, "bookprice = " + bookprice);

					String translator = "";
					// 解析书籍作者
					String author = doc.select("div#byline").select("span.author.notFaded").select("a.a-link-normal.contributorNameID").text();
					MyLog.d(TAG, "author = " + author);
					String press = "";
					String pressTime = "";
					result = doc.select("div#detail-bullets").select("div.content").select("li");
					for (int i = 0; i < result.size(); i++) {
						info = result.get(i);
						String text = info.text().trim();
						if (text.startsWith("Publisher:")) {
							// Ten characters is the length of "Publisher:".
							press = text.substring(10);
							int index = press.indexOf('(');
							if (index >= 0) {
								pressTime = press.substring(index + 1);
								if (pressTime.endsWith(")")) {
									pressTime = pressTime.substring(0, pressTime.length() - 1);
								}
								press = press.substring(0, index).trim();
							}
							break;
						}
					}
					// 解析出版社
					MyLog.d(TAG, "press = " + press);

					// 解析出版时间
					MyLog.d(TAG, "pressTime = " + pressTime);
					String bookDis = "";
					result = doc.select("script");
					for (int i = 0; i < result.size(); i++) {
						info = result.get(i);
						String text = info.html();
						if (text.contains("bookDesc_iframe")) {
							bookDis = text.substring(text.indexOf("bookDescEncodedData"));
							bookDis = bookDis.substring(bookDis.indexOf('"') + 1);
							bookDis = bookDis.substring(0, bookDis.indexOf('"'));
							bookDis = URLDecoder.decode(bookDis, "UTF-8");
							break;
						}
					}
					// 解析摘要
					MyLog.d(TAG, "bookDis = " + bookDis);

					String strIsbn10 = "";
					String strIsbn13 = "";
					switch (isbn.length()) {
					case 10:
						strIsbn10 = isbn;
						break;
					case 13:
						strIsbn13 = isbn;
						break;
					default:
						break;
					}
					MyLog.d(TAG, "strIsbn10 = " + strIsbn10);
					MyLog.d(TAG, "strIsbn13 = " + strIsbn13);

					JsonObject json = new JsonObject();
					json.addProperty("isbn10", strIsbn10);
					json.addProperty("isbn13", strIsbn13);
					json.addProperty("title", title);
					json.addProperty("amazon_link", href);
					json.addProperty("image", bookSrc);
					json.addProperty("amazon_price", bookprice);
					json.addProperty("author", author);
					json.addProperty("pubdate", pressTime);
					json.addProperty("summary", bookDis);
					json.addProperty("publisher", press);
					json.addProperty("translator", translator);
					return json.toString();
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, "IOException");
				}
				return fromParseFromYamaxun ? parseFromDangDang() : realParseFromYamaxun(true);
			}

			// The last source, so it returns null instead of falling back. It sends a desktop
			// browser user agent and, unlike the other scrapers, accepts a page without a cover
			// image.
			protected String parseFromDangDang() {
				try {
					String url = "http://search.dangdang.com/?filter=0%7C0%7C0%7C0%7C0%7C1%7C0%7C0%7C0%7C0%7C0%7C0%7C0%7C&key=" + isbn;
					MyLog.d(TAG, "url = " + url);
					Document doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0").timeout(10000).get();
					// No list entries means no match. Returning null leads onPostExecute to treat
					// the ISBN as unresolved.
					Elements result = doc.select("ul.bigimg").select("li");
					int size = result.size();
					if (size == 0) {
						return null;
					}
					Element info = result.select("a.pic").first();
					if (info != null) {
						String title = info.attr("title").trim();
						String href = info.attr("href");

						MyLog.d(TAG, "title = " + title);
						MyLog.d(TAG, "href = " + href);

						doc = Jsoup.connect(href).userAgent("Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0").timeout(10000).get();
						String bookSrc = doc.select("div#largePicDiv").select("img#largePic").attr("src");
						MyLog.d(TAG, "bookSrc = " + bookSrc);

						// 解析价格
						String bookprice = doc.select("div.price_info").select("span.price_d").text().trim();
						if (bookprice.length() > 0) {
							bookprice = bookprice.substring(1);
						}
						MyLog.d(TAG, "bookprice = " + bookprice);

						String translator = "";

						// 解析书籍作者
						String author = "";
						String press = "";
						String pressTime = "";
						result = doc.select("div.messbox_info").select("span");
						for (int i = 0; i < result.size(); i++) {
							info = result.get(i);
							String text = info.text();
							if (text.startsWith("作者:")) {
								// The offsets 3, 4 and 5 equal the lengths of the author,
								// publisher and publish-time labels. Fields without a matching
								// label stay empty.
								author = text.substring(3).trim();
							} else if (text.startsWith("出版社:")) {
								press = text.substring(4).trim();
							} else if (text.startsWith("出版时间:")) {
								pressTime = text.substring(5).trim();
							}
						}

						MyLog.d(TAG, "author = " + author);
						MyLog.d(TAG, "press = " + press);
						MyLog.d(TAG, "pressTime = " + pressTime);
						String bookDis = doc.select("div#detail_all").select("div#content").select("div.descrip").text().trim();
						MyLog.d(TAG, "bookDis = " + bookDis);
						String strIsbn10 = "";
						String strIsbn13 = "";
						switch (isbn.length()) {
						case 10:
							strIsbn10 = isbn;
							break;
						case 13:
							strIsbn13 = isbn;
							break;
						default:
							break;
						}
						MyLog.d(TAG, "strIsbn10 = " + strIsbn10);
						MyLog.d(TAG, "strIsbn13 = " + strIsbn13);

						JsonObject json = new JsonObject();
						json.addProperty("isbn10", strIsbn10);
						json.addProperty("isbn13", strIsbn13);
						json.addProperty("title", title);
						// Uses dangdang_link and dangdang_price instead of the amazon keys. The
						// other keys are the same.
						json.addProperty("dangdang_link", href);
						json.addProperty("image", bookSrc);
						json.addProperty("dangdang_price", bookprice);
						json.addProperty("author", author);
						json.addProperty("pubdate", pressTime);
						json.addProperty("summary", bookDis);
						json.addProperty("publisher", press);
						json.addProperty("translator", translator);
						return json.toString();
					}
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, "IOException");
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				if (activity == null)
					return;
				dialog.dismiss();
				// An empty or null result means every source failed. The ISBN is recorded only
				// once per lookup, unless the guards say it was already handled.
				if (result == null || "".equals(result)) {
					CustomToast.show(NewSearchBookActivity.this, R.drawable.toast_error, "未识别");
					if (!hasResult) {
						if (!isUnparsed) {
							addUnparsedIsbn(isbn);
						}
						CustomToast.showWorningToast(NewSearchBookActivity.this, "抱歉，没有找到这本书");
					}
				} else {
					addBookBydouban(result, isbn);
				}
			}

			@Override
			protected void onPreExecute() {
				if (activity == null)
					return;
				dialog.show();
			}
		}.execute();
	}

	/**
	 * Posts the ISBN with the book JSON as a string. A 1001 status with a non-empty decoded list
	 * re-runs the search for the current text, so the added book can appear. Anything else shows
	 * the add-failed toast.
	 */
	protected void addBookBydouban(String json, String isbn) {
		JsonObject parameters = new JsonObject();
		JsonObject j = new JsonObject();
		j.addProperty("isbn", isbn);
		j.addProperty("json", json);
		parameters.addProperty("J", j.toString());
		parameters.addProperty("C", 0);
		String url = "http://reading-api.example:83/Reading.svc/addBookByDoubanJson";
		final Dialog dialog = Const.createAnimationDailog(NewSearchBookActivity.this);
		XutilsHttpClient.sendHttpJson(NewSearchBookActivity.this, HttpRequest.HttpMethod.POST, url, parameters.toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				dialog.dismiss();
				Map<String, Object> json = JsonUtil.jsonToMap(responseInfo.result);
				if (json == null)
					return;
				if (!(json.get("M") + "").equals("1001")) {
					CustomToast.showWorningToast(activity, "添加失败");
				} else {
					String data = json.get("J") + "";
					data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
					List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
					if (datas == null || datas.size() == 0) {
						CustomToast.showWorningToast(activity, "添加失败");
					} else {
						onRefresh();
					}
				}
			}

			@Override
			public void onStart() {
				if (activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onFailure(com.lidroid.xutils.exception.HttpException error, String msg) {
				if (activity == null)
					return;
				dialog.dismiss();
				CustomToast.showWorningToast(activity, "添加失败");
			}
		});
	}

	/**
	 * Records an ISBN the sources could not resolve. Success just closes the dialog. On failure it
	 * sets isUnparsed and scrapes again, and if that also fails, the set flag stops onPostExecute
	 * from calling this again.
	 */
	protected void addUnparsedIsbn(final String isbn) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String url = "http://reading-api.example:83/Reading.svc/addUnparsedIsbn/" + isbn;
		final Dialog dialog = Const.createAnimationDailog(NewSearchBookActivity.this);
		XutilsHttpClient.sendHttpJson(NewSearchBookActivity.this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {

			@Override
			public void onStart() {
				if (activity == null)
					return;
				dialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				dialog.dismiss();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null)
					return;
				isUnparsed = true;
				parseFromYamaxun(isbn);
				dialog.dismiss();
			}
		});
	}

}
