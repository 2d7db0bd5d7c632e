/*
 * Lets the user search the server's book list from a text field and add a book by submitting a
 * 13-digit numeric code. Each edit calls onRefresh, which clears the list and calls actionSearch
 * to post a paged search. Scrolling to the bottom calls actionSearch again, using the row count as
 * the offset, and mSearchSeq makes sure only the newest reply is applied. A submitted ISBN runs
 * through a chain: parseResult, then isIsbnInUnparsedTable, then Douban, then an AsyncTask that
 * scrapes Amazon and Dangdang pages; any book data found goes to addBookBydouban, and its success
 * reloads the list. Server replies share one envelope, where M "1001" means success and J holds
 * Base64 of gzipped UTF-8 JSON.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BookItemWithToReadAdapter;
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

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Builds on the pull-to-refresh base class, which supplies mLoadListView, endLoad, TAG and the
 * activity field used below, and overrides its onRefresh and onBottomLoad hooks.
 */
public class SearchBookWithToReadActivity extends PullToRefreshBottomLoadActivity {

	public int code, childId;
	protected EditText et;
	protected BookItemWithToReadAdapter mAdapter;
	/**
	 * Raised by one on every search request. Each reply compares the value it captured with the
	 * current one. For example, if request 3 is still pending when request 4 is sent, reply 3 is
	 * dropped.
	 */
	private int mSearchSeq = 0;

	/**
	 * Uses startActivityForResult, so the caller's onActivityResult later receives the given code
	 * as the request code.
	 */
	public static void launch(Activity context, int code) {
		Intent intent = new Intent(context, SearchBookWithToReadActivity.class);
		context.startActivityForResult(intent, code);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchbook);

		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}

		et = (EditText) findViewById(R.id.et);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// Only the search and done actions are handled here; any other action id returns
				// false and is left to default handling.
				boolean handledAction = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					String search = et.getText().toString();
					if (search != null) {
						search = search.trim();
						// Only a trimmed string of exactly 13 digits starts the add chain.
						// "9787111213826" qualifies, while "978-7-111-21382-6" or a 10-digit code
						// does not. Plain text needs no work here because the TextWatcher has
						// already started a search.
						if (!"".equals(search) && search.matches("[0-9]+")
								&& search.length() == 13) {
							parseResult(search);
						}
					}
					// Returns true even when the text is not an ISBN, so search and done always
					// count as consumed.
					handledAction = true;
				}

				return handledAction;
			}
		});

		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs after every edit, deletions included, so each keystroke clears the list and
				// sends a new search.
				onRefresh();
			}
		});

		// childId is read once here and again as groupId in each search request.
		mAdapter = new BookItemWithToReadAdapter(childId);
		mLoadListView.setAdapter(mAdapter);

		// A transparent selector means tapped rows show no highlight.
		mLoadListView.setSelector(R.color.transparent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// Clearing first resets the offset, because actionSearch takes the offset from the
		// adapter's count.
		mAdapter.clear();
		actionSearch();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// Continues the same query from the current count. This also raises mSearchSeq, so any
		// refresh reply still pending at that moment is discarded.
		actionSearch();
	}

	private void actionSearch() {
		// Captured as a final copy so that the callbacks can later tell whether a newer request
		// has replaced this one.
		final int searchSeq = ++mSearchSeq;
		String txt = et.getText().toString();
		if (txt == null) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		} else {
			txt = txt.trim();

			String url = "http://books.example:83/Reading.svc/searchBookV3";
			com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
			com.google.gson.JsonObject dataObject = new com.google.gson.JsonObject();
			dataObject.addProperty("userId", MainActivity.userId);
			dataObject.addProperty("type", 9);
			dataObject.addProperty("groupId", childId);
			dataObject.addProperty("search", txt);
			// offset is the number of rows already listed and limit is the page size: with 20 rows
			// shown, the request asks for rows 20 to 29.
			dataObject.addProperty("offset", mAdapter.getCount());
			dataObject.addProperty("limit", 10);
			// The inner object is serialized to a string and sent as the J property beside C 0,
			// the same J key the replies use for their payload.
			jsonObject.addProperty("J", dataObject.toString());
			jsonObject.addProperty("C", 0);

			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
					jsonObject.toString(), new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// Returns early for stale sequence numbers and when the base class's
							// activity field is null.
							if (activity == null || searchSeq != mSearchSeq)
								return;
							// Called before parsing, so the base class is told about the load even
							// when the body cannot be parsed.
							endLoad(true);

							Map<String, Object> m = JsonUtil
									.jsonToMap(responseInfo.result);
							if (m == null) {
								return;
							}
							// The string concatenation turns a missing M into "null", which leads
							// to the not-found toast instead of an exception.
							String code = m.get("M") + "";
							if (!code.equals("1001")) {
								CustomToast.showWorningToast(activity, "未找到！");
							} else {
								String data = m.get("J") + "";
								// J is decoded from Base64, gunzipped as UTF-8 and parsed into a
								// list of row maps.
								List<Map<String, Object>> list = JsonUtil
										.jsonToList(MessageGZIP
												.uncompressToString(
														Base64.decode(data),
														"UTF-8"));
								mAdapter.setData(list);
								// A page shorter than 10 rows stops further bottom loading. With
								// 23 matches, pages of 10, 10 and 3 arrive, and the third one sets
								// hasMoreLoad to false. A null list also stops it.
								if (list == null || list.size() < 10) {
									mLoadListView.hasMoreLoad(false);
								} else {
									mLoadListView.hasMoreLoad(true);
								}
							}
						}

						@Override
						public void onStart() {
							if (activity == null)
								return;
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (activity == null || searchSeq != mSearchSeq)
								return;
							// Reports the failure to the base class; the list contents stay
							// unchanged.
							endLoad(false);
						}
					});
		}
	}

	// 扫描到的ISBN：先查服务器，再依次从豆瓣、亚马逊、当当获取图书信息
	private void parseResult(final String isbn) {

		// Every step of the chain repeats this offline check and shows a toast instead of sending
		// a request.
		if (!XutilsHttpClient.isNetWorkAvaiable(SearchBookWithToReadActivity.this)) {
			CustomToast.show(SearchBookWithToReadActivity.this,
					R.drawable.toast_worning, getResources()
							.getString(R.string.check_network_error));
			return;
		}

		// 搜索是否添加过
		String url = "http://books.example:83/Reading.svc/getBookInfoAsWeRead/" + isbn;
		// Each request creates its own dialog, shows it in onStart and dismisses it on either
		// outcome.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new com.google.gson.JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> entity) {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.dismiss();

						Map<String, Object> m = JsonUtil.jsonToMap(entity.result);
						if (m == null) {
							return;
						}
						String M = m.get("M") + "";
						if (M.equals("1001")) {
							String book = m.get("J") + "";
							List<Map<String, Object>> list = JsonUtil
									.jsonToList(MessageGZIP.uncompressToString(
											Base64.decode(book), "UTF-8"));
							// An empty list means the server does not know this ISBN, so the chain
							// continues. A non-empty list triggers a refresh, which finds the book
							// because the search text is that same ISBN.
							if (list == null || list.size() == 0) {
								isIsbnInUnparsedTable(isbn);
							} else {
								onRefresh();
							}

						} else if (M.equals("9999")) {
							// 9999 and every other code show the same failure toast and end the
							// chain.
							CustomToast.showWorningToast(activity, "请求失败！");
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				});
	}

	/**
	 * Read only by onPostExecute. When both flags are false, a failed scrape records the ISBN as
	 * unparsed and shows the not-found toast.
	 */
	private boolean isUnparsed = false;
	private boolean hasResult = false;

	/**
	 * Asks the server whether this ISBN is already in its unparsed list before any outside lookup
	 * is made.
	 */
	private void isIsbnInUnparsedTable(final String isbn) {

		if (!XutilsHttpClient.isNetWorkAvaiable(SearchBookWithToReadActivity.this)) {
			CustomToast.show(SearchBookWithToReadActivity.this,
					R.drawable.toast_worning, getResources()
							.getString(R.string.check_network_error));
			return;
		}

		String url = "http://books.example:83/Reading.svc/isIsbnInUnparsedTable/" + isbn;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new com.google.gson.JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> entity) {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.dismiss();

						Map<String, Object> m = JsonUtil.jsonToMap(entity.result);
						if (m == null) {
							return;
						}
						String M = m.get("M") + "";
						if (M.equals("1001")) {
							String data = m.get("J") + "";
							// A J of "1" ends the chain with the not-found toast. Any other J,
							// including "null" from a missing key, moves on to Douban.
							if (data.equals("1")) {
								CustomToast.showWorningToast(activity, "抱歉，没有找到这本书");
							} else {
								parseFromDouban(isbn);
							}
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}
				});
	}

	protected void parseFromDouban(final String isbn) {

		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources()
					.getString(R.string.check_network_error));
			return;
		}

		// The Douban ISBN lookup comes first because its raw reply can be passed on unchanged.
		String url = "https://api.douban.com/v2/book/isbn/" + isbn;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new com.google.gson.JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						// A network failure also falls through to scraping; the scrape shows its
						// own dialog.
						parseFromYamaxun(isbn);
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> entity) {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.dismiss();

						Map<String, Object> m = JsonUtil
								.jsonToMap(entity.result);
						// An unparseable body ends the chain silently, with no fallback.
						if (m == null) {
							return;
						}
						// An error reply contains a code key, and a reply for another edition
						// fails the isbn13 comparison; both cases go on to scraping. Only an exact
						// match is sent on, as the raw response text.
						if (m.containsKey("code")
								|| !JsonUtil.getItemString(m, "isbn13").equals(
										isbn)) {
							parseFromYamaxun(isbn);
						} else {
							addBookBydouban(entity.result, isbn);
						}
					}
				});
	}

	protected void parseFromYamaxun(final String isbn) {

		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources()
					.getString(R.string.check_network_error));
			return;
		}
		final android.app.Dialog dialog = Const.createAnimationDailog(this);
		// Scraping is blocking network I/O, so it runs in doInBackground on a worker thread.
		// onPreExecute and onPostExecute run on the main thread and handle the dialog and the
		// result.
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPreExecute() {
				if (SearchBookWithToReadActivity.this.activity == null)
					return;
				dialog.show();
			}

			@Override
			protected String doInBackground(String... params) {
				return realParseFromYamaxun(false);
			}

			// 非9787开头的ISBN先查amazon.com；未找到时再回退到amazon.cn或当当网
			protected String realParseFromYamaxun(boolean fromParseFromYamaxunCom) {
				String url, title, href, bookprice, author, press, pressTime, bookSrc, bookDis, strIsbn10, strIsbn13;
				url = title = href = bookprice = author = press = pressTime = bookSrc = bookDis = strIsbn10 = strIsbn13 = "";
				Document doc;
				Elements elements;
				Element element;

				try {
					// The flag stops the two Amazon parsers from calling each other endlessly. For
					// a 9787 ISBN, the .cn search runs here with false; a miss calls
					// parseFromYamaxunCom(true), and its miss goes to Dangdang. For other ISBNs,
					// parseFromYamaxunCom(false) runs first, its miss returns here with true, and
					// a miss after that goes to Dangdang. Each store is fetched at most once.
					if (isbn.startsWith("9787") || fromParseFromYamaxunCom) {
						// 亚马逊
						url = "http://www.amazon.cn/s/ref=nb_sb_noss?__mk_zh_CN=%E4%BA%9A%E9%A9%AC%E9%80%8A%E7%BD%91%E7%AB%99&url=search-alias%3Daps&field-keywords="
								+ isbn;
						// Each fetch gets a 10000 ms timeout. A timeout or HTTP error lands in the
						// catch below and moves on to the next store, as a miss does.
						doc = Jsoup.connect(url).timeout(10000).get();
						elements = doc.select("li.s-result-item");
						// A search page with no result items counts as a miss.
						if (elements.size() == 0) {
							return fromParseFromYamaxunCom ? parseFromDangDang()
									: parseFromYamaxunCom(true);
						} else {
							element = elements.select("a.s-access-detail-page")
									.first();
							if (element == null) {
								return fromParseFromYamaxunCom ? parseFromDangDang()
										: parseFromYamaxunCom(true);
							} else {
								title = element.attr("title");
								href = element.attr("href");
								// The first result's link is opened as the product page, and every
								// remaining field is read from it.
								doc = Jsoup.connect(href).timeout(10000).get();
								bookSrc = doc.select("img#imgBlkFront").attr(
										"src");
								MyLog.d(TAG, "bookSrc = " + bookSrc);
								// A product page without a front-cover image counts as a miss, so
								// every Amazon hit carries an image.
								if (bookSrc == null || "".equals(bookSrc)) {
									return fromParseFromYamaxunCom ? parseFromDangDang()
											: parseFromYamaxunCom(true);
								}
								bookprice = doc
										.select("div#buyNewSection")
										.select("span.price3P").text().trim();
								if (bookprice.length() > 0) {
									// Drops the leading character, such as a currency sign, so
									// "¥45.00" becomes "45.00".
									bookprice = bookprice.substring(1);
								}
								MyLog.d(TAG, "bookprice = " + bookprice);
								author = doc.select("div#byline")
										.select("span.author.notFaded")
										.select("a.a-link-normal").text();
								MyLog.d(TAG, "author = " + author);
								elements = doc.select("div#detail_bullets_id")
										.select("div.content").select("li");
								for (int i = 0; i < elements.size(); i++) {
									element = elements.get(i);
									String textString = element.text().trim();
									if (!textString.startsWith("出版社:")) {
										continue;
									}
									// The label "出版社:" is 4 characters long. "出版社: Foo Press
									// (2010)" becomes press "Foo Press" and pressTime "2010".
									// Without a '(' the loop stops, press keeps the untrimmed
									// remainder and pressTime stays empty.
									press = textString.substring(4);
									int tmpIndex = press.indexOf('(');
									if (tmpIndex < 0) {
										break;
									}
									pressTime = press.substring(tmpIndex + 1);
									if (pressTime.endsWith(")")) {
										pressTime = pressTime.substring(0,
												pressTime.length() - 1);
									}
									press = press.substring(0, tmpIndex).trim();
									break;
								}
								MyLog.d(TAG, "press = " + press);
								MyLog.d(TAG, "pressTime = " + pressTime);
								elements = doc.select("script");
								for (int i = 0; i < elements.size(); i++) {
									element = elements.get(i);
									String textString = element.html();
									// Only the first script that mentions bookDesc_iframe is read.
									if (!textString.contains("bookDesc_iframe")) {
										continue;
									}
									// Takes the first quoted value after bookDescEncodedData and
									// URL-decodes it as UTF-8, so "A%20B" becomes "A B". If the
									// marker is absent, indexOf returns -1 and substring throws,
									// which moves on to the next store.
									bookDis = textString
											.substring(textString
													.indexOf("bookDescEncodedData"));
									bookDis = bookDis
											.substring(bookDis.indexOf('"') + 1);
									bookDis = bookDis.substring(0,
											bookDis.indexOf('"'));
									bookDis = URLDecoder.decode(bookDis,
											"UTF-8");
									break;
								}
								MyLog.d(TAG, "bookDis = " + bookDis);
								// Fills whichever ISBN field matches the code's length. The editor
								// only passes 13 digits, so isbn13 is the field filled on this
								// path.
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
								// The keys follow Douban's field names, so addBookBydouban can
								// send this text the same way. The store link and price go under
								// amazon_ keys, and translator is always empty.
								com.google.gson.JsonObject dataObject = new com.google.gson.JsonObject();
								dataObject.addProperty("isbn10", strIsbn10);
								dataObject.addProperty("isbn13", strIsbn13);
								dataObject.addProperty("title", title);
								dataObject.addProperty("amazon_link", href);
								dataObject.addProperty("image", bookSrc);
								dataObject.addProperty("amazon_price",
										bookprice);
								dataObject.addProperty("author", author);
								dataObject.addProperty("pubdate", pressTime);
								dataObject.addProperty("summary", bookDis);
								dataObject.addProperty("publisher", press);
								dataObject.addProperty("translator", "");
								return dataObject.toString();
							}
						}
					} else {
						// ISBNs that do not start with 9787 try the US store first.
						return parseFromYamaxunCom(false);
					}

				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, "IOException");
					// Any exception, not only I/O, is treated like a miss and moves on to the next
					// store.
					return fromParseFromYamaxunCom ? parseFromDangDang()
							: parseFromYamaxunCom(true);
				}
			}

			// Runs the same scrape as realParseFromYamaxun against the US store, with its own
			// selectors. Its flag plays the mirror role: true means the .cn store has already been
			// tried.
			protected String parseFromYamaxunCom(boolean fromParseFromYamaxun) {
				String url, title, href, bookprice, author, press, pressTime, bookSrc, bookDis, strIsbn10, strIsbn13;
				url = title = href = bookprice = author = press = pressTime = bookSrc = bookDis = strIsbn10 = strIsbn13 = "";
				Document doc;
				Elements elements;
				Element element;

				try {
					// 亚马逊
					url = "https://www.amazon.com/s/ref=nb_sb_noss?url=search-alias%3Daps&field-keywords="
							+ isbn;
					MyLog.d(TAG, "url = " + url);
					doc = Jsoup.connect(url).timeout(10000).get();
					elements = doc.select("li.s-result-item");
					if (elements.size() == 0) {
						return fromParseFromYamaxun ? parseFromDangDang()
								: realParseFromYamaxun(true);
					} else {
						element = elements.select("a.s-access-detail-page")
								.first();
						if (element == null) {
							return fromParseFromYamaxun ? parseFromDangDang()
									: realParseFromYamaxun(true);
						} else {
							title = element.attr("title");
							href = element.attr("href");
							MyLog.d(TAG, "title = " + title);
							MyLog.d(TAG, "href = " + href);
							doc = Jsoup.connect(href).timeout(10000).get();
							bookSrc = doc.select("img#imgBlkFront")
									.attr("src");
							MyLog.d(TAG, "bookSrc = " + bookSrc);
							if (bookSrc == null || "".equals(bookSrc)) {
								return fromParseFromYamaxun ? parseFromDangDang()
										: realParseFromYamaxun(true);
							}
							bookprice = doc.select("div#tmmSwatches")
									.select("span.a-color-price").text().trim();
							if (bookprice.length() > 0) {
								// Also drops the first character, so "$12.99" becomes "12.99".
								bookprice = bookprice.substring(1);
							}
							MyLog.d(TAG, "bookprice = " + bookprice);
							author = doc
									.select("div#byline")
									.select("span.author.notFaded")
									.select(
											"a.a-link-normal.contributorNameID")
									.text();
							MyLog.d(TAG, "author = " + author);
							elements = doc
									.select("div#detail-bullets")
									.select("div.content").select("li");
							for (int i = 0; i < elements.size(); i++) {
								element = elements.get(i);
								String textString = element.text().trim();
								if (!textString.startsWith("Publisher:")) {
									continue;
								}
								// "Publisher:" is 10 characters long. "Publisher: Foo Books (May
								// 1, 2010)" becomes press "Foo Books" and pressTime "May 1, 2010".
								press = textString.substring(10);
								int tmpIndex = press.indexOf('(');
								if (tmpIndex < 0) {
									break;
								}
								pressTime = press.substring(tmpIndex + 1);
								if (pressTime.endsWith(")")) {
									pressTime = pressTime.substring(0,
											pressTime.length() - 1);
								}
								press = press.substring(0, tmpIndex).trim();
								break;
							}
							MyLog.d(TAG, "press = " + press);
							MyLog.d(TAG, "pressTime = " + pressTime);
							elements = doc.select("script");
							for (int i = 0; i < elements.size(); i++) {
								element = elements.get(i);
								// Decodes the description the same way as the .cn parser. If the
								// marker is missing, the substring call throws and the catch moves
								// on.
								String textString = element.html();
								if (!textString.contains("bookDesc_iframe")) {
									continue;
								}
								bookDis = textString.substring(textString
										.indexOf("bookDescEncodedData"));
								bookDis = bookDis.substring(bookDis.indexOf('"') + 1);
								bookDis = bookDis.substring(0,
										bookDis.indexOf('"'));
								bookDis = URLDecoder.decode(bookDis,
										"UTF-8");
								break;
							}
							MyLog.d(TAG, "bookDis = " + bookDis);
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
							com.google.gson.JsonObject dataObject = new com.google.gson.JsonObject();
							dataObject.addProperty("isbn10", strIsbn10);
							dataObject.addProperty("isbn13", strIsbn13);
							dataObject.addProperty("title", title);
							dataObject.addProperty("amazon_link", href);
							dataObject.addProperty("image", bookSrc);
							dataObject.addProperty("amazon_price", bookprice);
							dataObject.addProperty("author", author);
							dataObject.addProperty("pubdate", pressTime);
							dataObject.addProperty("summary", bookDis);
							dataObject.addProperty("publisher", press);
							dataObject.addProperty("translator", "");
							return dataObject.toString();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, "IOException");
					// Timeouts and parse failures lead to the same fallback as a miss.
					return fromParseFromYamaxun ? parseFromDangDang()
							: realParseFromYamaxun(true);
				}
			}

			// The last store in the chain: a miss or any error returns null, which onPostExecute
			// reports as unrecognized.
			protected String parseFromDangDang() {
				String url, title, href, bookprice, author, press, pressTime, bookSrc, bookDis, strIsbn10, strIsbn13;
				url = title = href = bookprice = author = press = pressTime = bookSrc = bookDis = strIsbn10 = strIsbn13 = "";
				Document doc;
				Elements elements;
				Element element;

				try {
					// 当当网
					url = "http://search.dangdang.com/?filter=0%7C0%7C0%7C0%7C0%7C1%7C0%7C0%7C0%7C0%7C0%7C0%7C0%7C&key="
							+ isbn;
					MyLog.d(TAG, "url = " + url);
					// A desktop browser user agent is sent with both the search and the product
					// page requests.
					doc = Jsoup
							.connect(url)
							.userAgent(
									"Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0")
							.timeout(10000).get();
					elements = doc.select("ul.bigimg").select("li");
					if (elements.size() == 0) {
						return null;
					} else {
						element = elements.select("a.pic").first();
						if (element == null) {
							return null;
						} else {
							title = element.attr("title").trim();
							href = element.attr("href");
							MyLog.d(TAG, "title = " + title);
							MyLog.d(TAG, "href = " + href);
							doc = Jsoup
									.connect(href)
									.userAgent(
											"Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0")
									.timeout(10000).get();
							// Unlike the Amazon parsers, an empty image does not reject the result
							// here.
							bookSrc = doc.select("div#largePicDiv")
									.select("img#largePic").attr("src");
							MyLog.d(TAG, "bookSrc = " + bookSrc);
							bookprice = doc.select("div.price_info")
									.select("span.price_d").text().trim();
							if (bookprice.length() > 0) {
								bookprice = bookprice.substring(1);
							}
							MyLog.d(TAG, "bookprice = " + bookprice);
							elements = doc.select("div.messbox_info").select(
									"span");
							// Spans are matched by label prefix; "作者:", "出版社:" and "出版时间:" are 3,
							// 4 and 5 characters long. "出版时间:2010-01-01" gives "2010-01-01". A
							// later matching span overwrites an earlier one.
							for (int i = 0; i < elements.size(); i++) {
								element = elements.get(i);
								String textString = element.text();
								if (textString.startsWith("作者:")) {
									author = textString.substring(3).trim();
								} else if (textString.startsWith("出版社:")) {
									press = textString.substring(4).trim();
								} else if (textString.startsWith("出版时间:")) {
									pressTime = textString.substring(5).trim();
								}
							}
							MyLog.d(TAG, "author = " + author);
							MyLog.d(TAG, "press = " + press);
							MyLog.d(TAG, "pressTime = " + pressTime);
							bookDis = doc.select("div#detail_all")
									.select("div#content")
									.select("div.descrip").text().trim();
							MyLog.d(TAG, "bookDis = " + bookDis);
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
							com.google.gson.JsonObject dataObject = new com.google.gson.JsonObject();
							dataObject.addProperty("isbn10", strIsbn10);
							dataObject.addProperty("isbn13", strIsbn13);
							dataObject.addProperty("title", title);
							// Dangdang results use dangdang_ keys for the link and price instead
							// of the amazon_ ones.
							dataObject.addProperty("dangdang_link", href);
							dataObject.addProperty("image", bookSrc);
							dataObject.addProperty("dangdang_price", bookprice);
							dataObject.addProperty("author", author);
							dataObject.addProperty("pubdate", pressTime);
							dataObject.addProperty("summary", bookDis);
							dataObject.addProperty("publisher", press);
							dataObject.addProperty("translator", "");
							return dataObject.toString();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, "IOException");
				}
				return null;
			}

			@Override
			protected void onPostExecute(String s) {
				if (SearchBookWithToReadActivity.this.activity == null)
					return;
				dialog.dismiss();

				// A null or empty result shows "未识别". It also records the ISBN as unparsed and
				// shows the not-found toast, but only while hasResult and isUnparsed are both
				// false.
				if (s == null || "".equals(s)) {
					CustomToast.show(SearchBookWithToReadActivity.this,
							R.drawable.toast_error, "未识别");
					if (!hasResult) {
						if (!isUnparsed) {
							addUnparsedIsbn(isbn);
						}
						CustomToast.showWorningToast(SearchBookWithToReadActivity.this, "抱歉，没有找到这本书");
					}
					return;
				}
				// Scraped JSON goes to the same endpoint as a Douban reply.
				addBookBydouban(s, isbn);
			}
		}.execute();
	}

	/**
	 * Records the ISBN on the server. The callbacks only manage the dialog and show no toast on
	 * either outcome.
	 */
	protected void addUnparsedIsbn(final String isbn) {

		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources()
					.getString(R.string.check_network_error));
			return;
		}

		String url = "http://books.example:83/Reading.svc/addUnparsedIsbn/" + isbn;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new com.google.gson.JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.dismiss();
					}

					@Override
					public void onSuccess(ResponseInfo<String> entity) {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.dismiss();
					}
				});
	}

	/**
	 * Packs the ISBN and the book JSON text into an inner object and sends it as a string under J,
	 * with C 0, using the same envelope as the search.
	 */
	protected void addBookBydouban(final String json, final String isbn) {
		com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
		com.google.gson.JsonObject dataObject = new com.google.gson.JsonObject();
		dataObject.addProperty("isbn", isbn);
		dataObject.addProperty("json", json);
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);

		String url = "http://books.example:83/Reading.svc/addBookByDoubanJson";
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@Override
					public void onStart() {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.dismiss();
						CustomToast.showWorningToast(SearchBookWithToReadActivity.this, "添加失败");
					}

					@Override
					public void onSuccess(ResponseInfo<String> entity) {
						if (SearchBookWithToReadActivity.this.activity == null)
							return;
						dialog.dismiss();

						Map<String, Object> m = JsonUtil
								.jsonToMap(entity.result);
						if (m == null) {
							return;
						}
						String M = m.get("M") + "";
						if (M.equals("1001")) {
							String book = m.get("J") + "";
							List<Map<String, Object>> list = JsonUtil
									.jsonToList(MessageGZIP.uncompressToString(
											Base64.decode(book), "UTF-8"));

							// An empty list shows the add-failed toast. A non-empty one refreshes
							// the list, which then finds the book through the ISBN still in the
							// search field.
							if (list == null || list.size() == 0) {
								CustomToast.showWorningToast(activity, "添加失败");
							} else {
								onRefresh();
							}

						} else {
							CustomToast.showWorningToast(activity, "添加失败");
						}
					}
				});
	}
}
