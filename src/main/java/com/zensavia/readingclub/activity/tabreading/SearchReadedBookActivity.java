/*
 * Searches the book catalogue for a text typed into the editor and lets the user pick up to nine
 * or ten books, which are then handed to either the read-book publishing screen or the children's
 * book-list screen. Each text change calls onRefresh, which clears the results and calls
 * actionSearch; that sends a paged POST and applies only the newest response, tracked by
 * mSearchSeq. Selection state is kept in two places that each tap updates together: the result
 * adapter's id set and mListSelectedBooks, which feeds the horizontal strip of chosen books. A
 * 13-digit ISBN confirmed from the keyboard starts a lookup chain: the app server, then its
 * unparsed-ISBN table, then parseFromDouban, then the page scrapers in parseFromYamaxun. A book
 * found along that chain is registered through addBookBydouban, and the search then reruns.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.booklist.AddBookWithChildrenBooklistActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.booklist.CreateActivityBooklistActivity;
import com.zensavia.readingclub.activity.readedbook.LatestReadBookActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.adapter.SelectedBookItemAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DialogUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Also serves as the click listener for the result list; the base class supplies mLoadListView,
 * endLoad, the bottom-load hooks and the activity field checked in callbacks.
 */
public class SearchReadedBookActivity extends BottomLoadActivity implements AdapterView.OnItemClickListener {

	protected TextView tvNoData;

	protected EditText et;
	protected ImageView ivDeleteText;

	protected SelectedBookItemAdapter mAdapter;

	protected TextView tvSelectedBookCount;
	protected TextView tvOK;

	protected HorizontialListView hlist;

	private SingleChoosePopup mSingleChoosePopup;

	/**
	 * Set only when addUnparsedIsbn fails, so the repeated scrape does not record again;
	 * parseResult resets it for each new ISBN.
	 */
	private boolean isUnparsed = false;
	private boolean hasResult = false;

	/**
	 * Sent as the searchMyBook request field; it is 0 here and protected so other code can change
	 * the search scope.
	 */
	protected int mSearchMyBook = 0;
	/**
	 * Request code from the launching screen; it picks the selection limit and which confirm path
	 * tvOK takes.
	 */
	private int mCurrentCode = 0;
	/**
	 * Counter raised on every search; each request keeps its own copy and drops its response if
	 * the counter has moved on.
	 */
	private int mSearchSeq = 0;
	/**
	 * Selection limit, fixed in onCreate: 10 for the children's book list, 9 otherwise.
	 */
	private int mMaxSelectedBookCount = 0;

	/**
	 * Adapter of the horizontal strip (hlist) that shows mListSelectedBooks.
	 */
	private DiscussTypeAdapter.HImageAdapter mSelectedBooksAdapter;

	/**
	 * Full book maps of the current selection, in tap order; this is what confirm passes on, while
	 * mAdapter only tracks ids.
	 */
	private List<Map<String, Object>> mListSelectedBooks = new ArrayList<Map<String, Object>>();

	private RelativeLayout llBottom;

	/**
	 * Starts this screen with the caller's code under "currentCode"; onCreate falls back to 0 when
	 * the extra is missing.
	 */
	public static void launch(Context cxt, int currentCode) {
		Intent intent = new Intent(cxt, SearchReadedBookActivity.class);
		intent.putExtra("currentCode", currentCode);
		cxt.startActivity(intent);
	}

	/**
	 * Wires the editor, result list, bottom bar and selected-books strip, then runs a first
	 * search; with empty text that search only clears the list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searchbook_withreading);
		Intent intent = getIntent();
		// Without an intent there is no request code to act on, so the screen closes at once.
		if (intent == null) {
			finish();
		} else {
			mCurrentCode = getIntent().getIntExtra("currentCode", mCurrentCode);
			// Example: CODE_CHILDREN_BOOKLIST gives a limit of 10; any other code, including the
			// default 0, gives 9.
			mMaxSelectedBookCount = mCurrentCode == AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST ? 10
					: 9;
			et = (EditText) findViewById(R.id.et);
			et.setHint("书名、作者或ISBN");
			showSoftInput(et);

			tvNoData = (TextView) findViewById(R.id.tvNoData);

			tvNoData.setText("无搜索结果");
			tvNoData.setVisibility(View.GONE);

			ivDeleteText = (ImageView) findViewById(R.id.ivDeleteText);
			ivDeleteText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					et.setText("");
				}
			});

			// The keyboard's search or done key is always consumed; only a 13-digit number also
			// starts an ISBN lookup, since plain text is already searched on every change.
			et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH
							|| actionId == EditorInfo.IME_ACTION_DONE) {
						String search = et.getText().toString();
						if (search != null) {
							search = search.trim();
							// Example: "9787000000000" matches [0-9]+ and has length 13, so
							// parseResult runs; "12345" or "abc" do nothing here.
							if (!"".equals(search) && search.matches("[0-9]+")) {
								if (search.length() == 13) {
									parseResult(search);
								}
							}
						}
						handled = true;
					}
					return handled;
				}
			});

			// Each edit toggles the clear button and reruns the search from offset 0, so typing
			// sends one request per change and mSearchSeq keeps only the last one's result.
			et.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					ivDeleteText.setVisibility(s.length() == 0 ? View.GONE
							: View.VISIBLE);
					onRefresh();
				}
			});

			mAdapter = new SelectedBookItemAdapter();

			// mLoadListView comes from BottomLoadActivity and calls onBottomLoad when scrolled to
			// the end.
			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);
			mLoadListView
					.setSelector(R.drawable.xml_listview_no_selector);
			mLoadListView.setBackgroundColor(getResources().getColor(
					R.color.white));
			mLoadListView.setOnItemClickListener(this);

			findViewById(R.id.title_right_tv).setOnClickListener(this);

			findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
			findViewById(R.id.iv_back).setOnClickListener(this);

			tvSelectedBookCount = (TextView) findViewById(R.id.tvSelectedBookCount);
			tvOK = (TextView) findViewById(R.id.tvOK);
			tvOK.setOnClickListener(this);

			llBottom = (RelativeLayout) findViewById(R.id.llBottom);

			mSelectedBooksAdapter = new DiscussTypeAdapter.HImageAdapter();
			hlist = (HorizontialListView) findViewById(R.id.hlist);
			hlist.setAdapter(mSelectedBooksAdapter);

			// Must follow the hlist lookup above, as the listeners attach to that view.
			bindBooksListener();

			onRefresh(); // 第一次
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * iv_back closes the screen; tvOK confirms only when at least one id is selected, and the
	 * request code decides which screen receives the books.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_back: {
			finish();
		}
			break;
		case R.id.tvOK: {
			if (mAdapter.getBookIds() != null
					&& mAdapter.getBookIds().size() != 0) {
				if (mCurrentCode == AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST) {
					confirmChildrenBooklist();
				} else {
					confirmReadedBook();
				}
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * If the publishing screen has no live static instance, it is launched with the selection as
	 * JSON; otherwise each map is added to the running instance. In both cases this screen and any
	 * open AddSearchReadBookActivity are closed so the user returns to the publisher.
	 */
	private void confirmReadedBook() {
		if (PublishReadBookActivity.publishReadBookActivity == null) {
			PublishReadBookActivity.launch(this, 0,
					JsonUtil.objectToJson(mListSelectedBooks));
		} else {
			for (Map<String, Object> map : mListSelectedBooks) {
				PublishReadBookActivity.publishReadBookActivity.addData(map);
			}
		}
		finish();
		if (AddSearchReadBookActivity.addSearchReadBookActivity != null) {
			AddSearchReadBookActivity.addSearchReadBookActivity.finish();
		}
	}

	/**
	 * Hands the selection to the live CreateActivityBooklistActivity instance, if there is one,
	 * then closes the intermediate add-book screen and this one.
	 */
	private void confirmChildrenBooklist() {
		if (CreateActivityBooklistActivity.createActivityBooklistActivity != null) {
			CreateActivityBooklistActivity.createActivityBooklistActivity
					.addBooks(mListSelectedBooks);
		}
		if (AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity != null) {
			AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity
					.finish();
		}
		finish();
	}

	/**
	 * Tapping a thumbnail in the strip opens a one-item popup whose option removes that book from
	 * both selection stores; the touch listener keeps horizontal drags inside the strip.
	 */
	private void bindBooksListener() {
		hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
					int position, long id) {
				try {

					hideSoftInput(et);

					final Map<String, Object> map = (Map<String, Object>) parent
							.getAdapter().getItem(position);
					// Only one popup is kept; an open one is dismissed before a new one replaces
					// the field.
					if (mSingleChoosePopup != null
							&& mSingleChoosePopup.isShowing()) {
						mSingleChoosePopup.dismiss();
					}
					mSingleChoosePopup = new SingleChoosePopup(
							SearchReadedBookActivity.this);

					mSingleChoosePopup
							.setData(
									null,
									new String[] { "<font color=\"#FF5A60\">删除</font>" },
									true, new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											int intBookId = JsonUtil
													.getItemInt(map, "bookId");
											mAdapter.removeBookId(intBookId);
											// The adapter id is removed unconditionally; the map
											// is removed only if a map with this bookId is in the
											// list.
											if (judgeHasListSelectedBooks(intBookId)) {
												mListSelectedBooks.remove(map);
											}
											mSelectedBooksAdapter
													.setData(mListSelectedBooks);
											// The adapter may report null ids; that counts as
											// zero, which hides the bottom bar and shows "0/9" or
											// "0/10".
											int intSelectedBookCount = mAdapter
													.getBookIds() == null ? 0
													: mAdapter.getBookIds()
															.size();
											llBottom.setVisibility(intSelectedBookCount > 0 ? View.VISIBLE
													: View.GONE);
											tvSelectedBookCount
													.setText(String
															.format("%d/%d",
																	intSelectedBookCount,
																	mMaxSelectedBookCount));
										}
									});

					mSingleChoosePopup.showAtLocation(view, Gravity.BOTTOM, 0,
							0);
				} catch (Exception e) {
				}
			}
		});

		// On a move the parent is told not to steal the gesture, so a sideways drag scrolls the
		// strip; up or cancel gives control back.
		hlist.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_MOVE:
					// 滑动时不让父 View 拦截触摸事件
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
				default:
					break;
				}
				// Returning false leaves the strip's own scrolling and item clicks working.
				return false;
			}
		});
	}

	/**
	 * Toggles a search result in or out of the selection, unless the limit is reached and the book
	 * is new.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String, Object> mapBook = (Map<String, Object>) parent.getAdapter()
				.getItem(position);
		int intBookId = JsonUtil.getItemInt(mapBook, "bookId");
		// Adapter ids are compared as strings, hence intBookId + "". Example with limit 9: nine
		// ids held and a tenth book tapped gives the warning; tapping one of the nine still
		// deselects it.
		if (mAdapter.getBookIds() != null
				&& mAdapter.getBookIds().size() == mMaxSelectedBookCount
				&& !mAdapter.getBookIds().contains(intBookId + "")) {
			CustomToast.showWorningToast(activity,
					String.format("最多只能选择%d本书", mMaxSelectedBookCount));
		} else {
			// A bookId already in the list means this tap deselects; the map is removed by
			// equality with the tapped result map.
			if (!judgeHasListSelectedBooks(intBookId)) {
				mListSelectedBooks.add(mapBook);
			} else {
				mListSelectedBooks.remove(mapBook);
			}
			// After setBookId the adapter's id count drives the "n/max" label and the bottom bar.
			mAdapter.setBookId(intBookId);
			tvSelectedBookCount.setText(String.format("%d/%d", mAdapter
					.getBookIds().size(), mMaxSelectedBookCount));
			mSelectedBooksAdapter.setData(mListSelectedBooks);
			llBottom.setVisibility(mAdapter.getBookIds().size() > 0 ? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * 判断已选书籍列表中是否包含该书
	 */
	private boolean judgeHasListSelectedBooks(int bookId) {
		// This local shadows the hasResult field; it is true if any map in the list has the same
		// bookId.
		boolean hasResult = false;
		for (Map<String, Object> map : mListSelectedBooks) {
			int itemBookId = JsonUtil.getItemInt(map, "bookId");
			if (itemBookId == bookId) {
				hasResult = true;
			}
		}
		return hasResult;
	}

	/**
	 * Clearing first makes actionSearch send offset 0, so a new text starts from the first page.
	 */
	public void onRefresh() {
		mAdapter.clear();
		actionSearch();
	}

	/**
	 * Loads the next page without clearing, so the offset is the number of rows already shown.
	 */
	@Override
	public void onBottomLoad(ListView listView) {
		actionSearch();
	}

	/**
	 * Builds a POST whose "J" holds the query as a JSON string and whose "C" is 0; the reply's "M"
	 * must be "1001" and its "J" is decoded with Base64 and MessageGZIP into a list of book maps.
	 */
	private void actionSearch() {

		// The sequence number is taken before the empty-text branch too, so clearing the editor
		// also discards any search still in flight. Example: typing "a" then "ab" sends searches 1
		// and 2; a late reply for 1 sees mSearchSeq 2 and is ignored.
		final int searchSeq = ++mSearchSeq;
		String txt = et.getText().toString();

		mLoadListView.showBottomView();

		// Empty text sends no request: the list is cleared, loading ends as successful and the
		// no-data text stays hidden.
		if (TextUtils.isEmpty(txt)) {

			mAdapter.clear();
			mAdapter.notifyDataSetChanged();

			endLoad(true);

			mLoadListView.hideBottomView();

			tvNoData.setVisibility(View.GONE);

		} else {

			txt = txt.trim();

			// 请求书籍搜索信息
			com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
			com.google.gson.JsonObject dataObject = new com.google.gson.JsonObject();
			dataObject.addProperty("userId", MainActivity.userId);
			dataObject.addProperty("searchMyBook", mSearchMyBook);
			dataObject.addProperty("search", txt);
			// Paging works by offset and a page size of 10. Example: with 20 rows shown the next
			// page asks for offset 20 and limit 10.
			dataObject.addProperty("offset", mAdapter.getCount());
			dataObject.addProperty("limit", 10);
			jsonObject.addProperty("J", dataObject.toString());
			jsonObject.addProperty("C", 0);
			String url = "http://api.readingclub.example:83/Reading.svc/searchBookNew";
			HttpRequest.HttpMethod httpMethod = HttpRequest.HttpMethod.POST;
			XutilsHttpClient.sendHttpJson(this, httpMethod, url,
					jsonObject.toString(), new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {

							// Callbacks may arrive after the screen is gone. Work is skipped when
							// activity is null or a newer search has been sent.
							if (activity != null && searchSeq == mSearchSeq) {
								// Loading is ended before parsing, so a reply with a null map or
								// any code other than "1001" still clears the loading state.
								endLoad(true);
								Map<String, Object> resultMap = JsonUtil
										.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									// A missing "M" becomes the string "null", which takes the
									// not-found branch.
									String resultCode = resultMap.get("M") + "";
									if (resultCode.equals("1001")) {
										String data = resultMap.get("J") + "";
										String result = MessageGZIP
												.uncompressToString(Base64.decode(data),
														"UTF-8");
										List<Map<String, Object>> datas = JsonUtil
												.jsonToList(result);
										mAdapter.setData(datas);
										// An empty adapter after this page shows the no-data text
										// and hides the footer.
										if (mAdapter.getCount() == 0) {
											mLoadListView.hideBottomView();
											tvNoData.setVisibility(View.VISIBLE);
										} else {
											tvNoData.setVisibility(View.GONE);
											// A full page of 10 rows means more may follow; fewer
											// stops bottom loading. Example: 7 rows gives false.
											mLoadListView.hasMoreLoad(datas != null
													&& datas.size() >= 10);

										}
									} else {
										CustomToast.showWorningToast(activity,
												"未找到！");
									}
								}
							}
						}

						@Override
						public void onStart() {
							if (activity != null) {

							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (activity != null && searchSeq == mSearchSeq) {
								endLoad(false);
							}
						}
					});
		}
	}

	/**
	 * 按ISBN查询书籍
	 */
	private void parseResult(final String isbn) {
		// Each new ISBN lookup may record the ISBN as unparsed again.
		isUnparsed = false;
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error)); // 客官请检查网络
		} else {

			String url = "http://api.readingclub.example:83/Reading.svc/getBookInfoAsWeRead/" + isbn;
			HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;
			com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();

			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, method, url, jsonObject.toString(),
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (activity != null) {
								dialog.dismiss();
								Map<String, Object> resultMap = JsonUtil
										.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									String resultCode = resultMap.get("M") + "";
									if (resultCode.equals("1001")) {
										// 服务器返回成功
										String data = resultMap.get("J") + "";
										String resule = MessageGZIP
												.uncompressToString(Base64.decode(data),
														"UTF-8");
										List<Map<String, Object>> datas = JsonUtil
												.jsonToList(resule);

										// The app server has no entry for this ISBN, so its
										// unparsed table is checked before any outside source is
										// tried.
										if (datas == null || datas.size() == 0) {
											isIsbnInUnparsedTable(isbn);
											return;
										}
										// The book exists on the server, so the text search is
										// simply rerun to show it.
										onRefresh();
									} else if (resultCode.equals("9999")) {
										CustomToast.showWorningToast(activity,
												"请求失败！");
									} else {
										CustomToast.showWorningToast(activity,
												"请求失败！");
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
							}
						}
					});
		}
	}

	/* 查询ISBN是否在未解析表中 */
	private void isIsbnInUnparsedTable(final String isbn) {
		// Asks the server whether this ISBN is already recorded as unparsed; "J" equal to "1" ends
		// the lookup with a not-found toast, and any other value goes on to parseFromDouban.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error)); // 客官请检查网络
		} else {

			String url = "http://api.readingclub.example:83/Reading.svc/isIsbnInUnparsedTable/" + isbn;
			HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;
			com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();

			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, method, url, jsonObject.toString(),
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (activity != null) {
								dialog.dismiss();
								Map<String, Object> resultMap = JsonUtil
										.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									String resultCode = resultMap.get("M") + "";
									if (resultCode.equals("1001")) {
										String data = resultMap.get("J") + "";
										if (data.equals("1")) {
											CustomToast.showWorningToast(
													SearchReadedBookActivity.this,
													"抱歉，没有找到这本书");
										} else {
											parseFromDouban(isbn);
										}
									} else {
										CustomToast.showWorningToast(activity,
												"请求失败！");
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
							}
						}
					});
		}
	}

	/**
	 * Looks the ISBN up in the public Douban book API; a usable reply is sent to the server as-is,
	 * and anything else falls through to the scrapers.
	 */
	protected void parseFromDouban(final String isbn) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error)); // 客官请检查网络
		} else {
			// 请求书籍搜索信息

			String url = "https://api.douban.com/v2/book/isbn/" + isbn;
			HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;

			com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();

			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, method, url, jsonObject.toString(),
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (activity != null) {
								dialog.dismiss();
								Map<String, Object> resultMap = JsonUtil
										.jsonToMap(responseInfo.result);

								if (resultMap != null) {

									// A "code" key marks an error reply rather than a book, so the
									// scraper chain takes over.
									if (resultMap.containsKey("code")) {
										parseFromYamaxun(isbn);
									} else {
										String isbn13 = JsonUtil.getItemString(
												resultMap, "isbn13");

										// The reply is used only if its isbn13 equals the ISBN
										// asked for.
										if (isbn13.equals(isbn)) {
											addBookBydouban(responseInfo.result,
													isbn);
										} else {
											parseFromYamaxun(isbn);
										}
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
							// A network failure also falls back to scraping; the dialog is
							// dismissed after that call only starts the next step.
							if (activity != null) {
								parseFromYamaxun(isbn);
								dialog.dismiss();
							}
						}
					});
		}
	}

	/**
	 * Scrapes store pages on a background thread, using up to two store searches and then a third
	 * site; the first non-empty JSON is registered through addBookBydouban, and an empty result
	 * leads to the unparsed-ISBN path.
	 */
	protected void parseFromYamaxun(final String isbn) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error)); // 客官请检查网络
		} else {

			final Dialog dialog = Const.createAnimationDailog(this);

			new AsyncTask<String, String, String>() {

				// Shared by all three scraping methods; each one reassigns them before use, and
				// they are touched only on the background thread.
				Document doc;
				Elements elements;
				Element element;

				@Override
				protected String doInBackground(String... params) {

					// Example chain for an ISBN starting "9787": realParseFromYamaxun(false), then
					// on a miss parseFromYamaxunCom(true), then parseFromDangDang. For another
					// prefix: realParseFromYamaxun(false) skips to parseFromYamaxunCom(false),
					// then realParseFromYamaxun(true), then parseFromDangDang.
					return realParseFromYamaxun(false);
				}

				// The flag means the other store search has already been tried; it both forces
				// this search for non-"9787" ISBNs and sends a miss to parseFromDangDang instead
				// of back, so the two methods call each other at most once.
				protected String realParseFromYamaxun(
						Boolean fromParseFromYamaxunCom) {
					String strJson = "";
					if (isbn.startsWith("9787") || fromParseFromYamaxunCom) {
						try {
							String url = "http://www.amazon.cn/s/ref=nb_sb_noss?__mk_zh_CN=%E4%BA%9A%E9%A9%AC%E9%80%8A%E7%BD%91%E7%AB%99&url=search-alias%3Daps&field-keywords="
									+ isbn;
							doc = Jsoup.connect(url).timeout(10000).get();
							elements = doc.select("li.s-result-item");
							// No result items, no detail-page link, no cover image or any
							// exception all count as a miss and go to the next source.
							if (elements.size() == 0) {
								if (fromParseFromYamaxunCom == true) {
									strJson = parseFromDangDang();
								} else {
									strJson = parseFromYamaxunCom(true);
								}
							} else {
								element = elements.select(
										"a.s-access-detail-page").first();
								if (element == null) {
									if (fromParseFromYamaxunCom == true) {
										strJson = parseFromDangDang();
									} else {
										strJson = parseFromYamaxunCom(true);
									}
								} else {
									// Title and link come from the first result; the link's detail
									// page supplies every other field.
									String title = element.attr("title");
									String href = element.attr("href");

									// This reuses doc, so the search page is no longer reachable
									// after this line.
									doc = Jsoup.connect(href).timeout(10000)
											.get();
									String bookSrc = doc
											.select("img#imgBlkFront").attr(
													"src");
									MyLog.d(TAG, "bookSrc = " + bookSrc);

									if (bookSrc == null || bookSrc == "") {
										if (fromParseFromYamaxunCom == true) {
											strJson = parseFromDangDang();
										} else {
											strJson = parseFromYamaxunCom(true);
										}
									} else {
										// The first character is dropped as the currency sign.
										// Example: "$12.50" becomes "12.50"; an empty price stays
										// empty.
										String bookprice = doc
												.select("div#buyNewSection")
												.select("span.price3P").text()
												.trim();
										if (bookprice.length() > 0) {
											bookprice = bookprice.substring(1);
										}

										MyLog.d(TAG, "bookprice = "
												+ bookprice);

										String translator = "";

										String author = doc
												.select("div#byline")
												.select("span.author.notFaded")
												.select("a.a-link-normal")
												.text();
										MyLog.d(TAG, "author = " + author);

										String press = "";
										String pressTime = "";

										// Only the first publisher line is used; the loop breaks
										// once it is found.
										elements = doc
												.select("div#detail_bullets_id")
												.select("div.content")
												.select("li");
										for (int i = 0; i < elements.size(); i++) {
											element = elements.get(i);
											String text = element.text().trim();
											if (text.startsWith("出版社:")) {
												press = text.substring(4);
												// Text inside the parentheses becomes pubdate and
												// the part before it the trimmed publisher. Example:
												// "X Press (2nd edition)" gives press "X Press" and
												// pressTime "2nd edition"; without "(" the remainder
												// is kept as is, leading space included.
												int index = press.indexOf('(');
												if (index >= 0) {
													pressTime = press
															.substring(index + 1);
													if (pressTime
															.endsWith(")")) {
														pressTime = pressTime
																.substring(
																		0,
																		pressTime
																				.length() - 1);
													}
													press = press
															.substring(
																	0,
																	index)
															.trim();
												}
												break;
											}
										}

										MyLog.d(TAG, "press = " + press);
										MyLog.d(TAG, "pressTime = "
												+ pressTime);

										String bookDis = "";
										elements = doc.select("script");
										for (int i = 0; i < elements.size(); i++) {
											element = elements.get(i);
											String text = element.html();
											// The description sits URL-encoded inside an inline
											// script. The code finds "bookDescEncodedData", takes
											// the text between the next two double quotes and
											// URL-decodes it. Example: ... "A%20b" ... gives "A
											// b".
											if (text.contains("bookDesc_iframe")) {
												bookDis = text
														.substring(text
																.indexOf("bookDescEncodedData"));
												bookDis = bookDis
														.substring(bookDis
																.indexOf('"') + 1);
												bookDis = bookDis
														.substring(
																0,
																bookDis.indexOf('"'));
												bookDis = URLDecoder.decode(
														bookDis, "UTF-8");
												break;
											}
										}

										MyLog.d(TAG, "bookDis = " + bookDis);

										String strIsbn10 = "";
										String strIsbn13 = "";

										// When reached from parseResult the ISBN has 13 digits, so
										// isbn10 stays empty; a length other than 10 or 13 leaves
										// both empty.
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

										MyLog.d(TAG, "strIsbn10 = "
												+ strIsbn10);
										MyLog.d(TAG, "strIsbn13 = "
												+ strIsbn13);

										// The field names follow the book JSON that
										// addBookBydouban sends to the server, with the store link
										// and price under their own keys.
										com.google.gson.JsonObject dataObject = new com.google.gson.JsonObject();

										dataObject.addProperty("isbn10",
												strIsbn10);
										dataObject.addProperty("isbn13",
												strIsbn13);
										dataObject.addProperty("title", title);
										dataObject.addProperty("amazon_link",
												href);
										dataObject.addProperty("image",
												bookSrc);
										dataObject.addProperty(
												"amazon_price", bookprice);
										dataObject.addProperty("author", author);
										dataObject.addProperty("pubdate",
												pressTime);
										dataObject.addProperty("summary",
												bookDis);
										dataObject.addProperty("publisher",
												press);
										dataObject.addProperty("translator",
												translator);

										strJson = dataObject.toString();
									}
								}
							}
						} catch (Exception e) {
							// Any failure, such as a timeout after 10000 ms or a missing quote in
							// the script text, moves on to the next source just like a miss.
							e.printStackTrace();
							MyLog.e(TAG, "IOException");
							if (fromParseFromYamaxunCom == true) {
								strJson = parseFromDangDang();
							} else {
								strJson = parseFromYamaxunCom(true);
							}
						}
					} else {
						// ISBNs without the "9787" prefix start at the other store search.
						strJson = parseFromYamaxunCom(false);
					}

					return strJson;
				}

				// Same scrape as realParseFromYamaxun against the second store's layout; here the
				// flag means the first store search has already run.
				protected String parseFromYamaxunCom(
						Boolean fromParseFromYamaxun) {
					String strJson = "";
					try {
						String url = "https://www.amazon.com/s/ref=nb_sb_noss?url=search-alias%3Daps&field-keywords="
								+ isbn;

						MyLog.d(TAG, "url = " + url);

						doc = Jsoup.connect(url).timeout(10000).get();
						elements = doc.select("li.s-result-item");
						if (elements.size() == 0) {
							if (fromParseFromYamaxun == true) {
								strJson = parseFromDangDang();
							} else {
								strJson = realParseFromYamaxun(true);
							}

						} else {
							element = elements.select(
									"a.s-access-detail-page").first();
							if (element == null) {
								if (fromParseFromYamaxun == true) {
									strJson = parseFromDangDang();
								} else {
									strJson = realParseFromYamaxun(true);
								}
							} else {
								String title = element.attr("title");
								String href = element.attr("href");

								MyLog.d(TAG, "title = " + title);
								MyLog.d(TAG, "href = " + href);

								// Each fetch has its own 10-second timeout, so a full chain can
								// wait on up to six page loads.
								doc = Jsoup.connect(href).timeout(10000).get();
								String bookSrc = doc.select("img#imgBlkFront")
										.attr("src");
								MyLog.d(TAG, "bookSrc = " + bookSrc);

								if (bookSrc == null || bookSrc == "") {
									if (fromParseFromYamaxun == true) {
										strJson = parseFromDangDang();
									} else {
										strJson = realParseFromYamaxun(true);
									}
								} else {

									// Price is read from the format swatches, again dropping one
									// leading character.
									String bookprice = doc
											.select("div#tmmSwatches")
											.select("span.a-color-price")
											.text().trim();
									if (bookprice.length() > 0) {
										bookprice = bookprice.substring(1);
									}

									MyLog.d(TAG, "bookprice = "
											+ bookprice);

									String translator = "";

									String author = doc
											.select("div#byline")
											.select("span.author.notFaded")
											.select(
													"a.a-link-normal.contributorNameID")
											.text();
									MyLog.d(TAG, "author = " + author);

									String press = "";
									String pressTime = "";

									elements = doc
											.select("div#detail-bullets")
											.select("div.content").select("li");
									for (int i = 0; i < elements.size(); i++) {
										element = elements.get(i);
										String text = element.text().trim();
										if (text.startsWith("Publisher:")) {
											// "Publisher:" is 10 characters long, so substring(10)
											// keeps the rest of the line.
											press = text.substring(10);
											int index = press.indexOf('(');
											if (index >= 0) {
												pressTime = press
														.substring(index + 1);
												if (pressTime.endsWith(")")) {
													pressTime = pressTime
															.substring(
																	0,
																	pressTime
																			.length() - 1);
												}
												press = press.substring(0,
														index).trim();
											}
											break;
										}
									}

									MyLog.d(TAG, "press = " + press);
									MyLog.d(TAG, "pressTime = " + pressTime);

									String bookDis = "";
									elements = doc.select("script");
									for (int i = 0; i < elements.size(); i++) {
										element = elements.get(i);
										String text = element.html();
										if (text.contains("bookDesc_iframe")) {
											bookDis = text.substring(text
													.indexOf("bookDescEncodedData"));
											bookDis = bookDis
													.substring(bookDis
															.indexOf('"') + 1);
											bookDis = bookDis.substring(0,
													bookDis.indexOf('"'));
											bookDis = URLDecoder.decode(bookDis,
													"UTF-8");
											break;
										}
									}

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
									dataObject
											.addProperty("publisher", press);
									dataObject.addProperty("translator",
											translator);

									strJson = dataObject.toString();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						MyLog.e(TAG, "IOException");
						if (fromParseFromYamaxun == true) {
							strJson = parseFromDangDang();
						} else {
							strJson = realParseFromYamaxun(true);
						}
					}
					return strJson;
				}

				// Final source, with no further fallback: null or an empty string reaches
				// onPostExecute and leads to the not-found path.
				protected String parseFromDangDang() {
					String strJson = "";
					try {

						String url = "http://search.dangdang.com/?filter=0%7C0%7C0%7C0%7C0%7C1%7C0%7C0%7C0%7C0%7C0%7C0%7C0%7C&key="
								+ isbn;
						MyLog.d(TAG, "url = " + url);

						// The request sends a desktop browser user agent with the page load.
						doc = Jsoup.connect(url).timeout(10000).userAgent("Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0").get();
						elements = doc.select("ul.bigimg").select("li");
						if (elements.size() == 0) {
							// Returning null here and setting strJson to null below end the chain
							// the same way.
							return null;
						} else {
							element = elements.select("a.pic").first();
							if (element == null) {
								strJson = null;
							} else {
								// Unlike the store scrapers, a missing cover image does not reject
								// the result here.
								String title = element.attr("title").trim();
								String href = element.attr("href");

								MyLog.d(TAG, "title = " + title);
								MyLog.d(TAG, "href = " + href);

								doc = Jsoup.connect(href).timeout(10000).userAgent("Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0").get();
								String bookSrc = doc.select("div#largePicDiv")
										.select("img#largePic").attr("src");
								MyLog.d(TAG, "bookSrc = " + bookSrc);

								String bookprice = doc.select("div.price_info")
										.select("span.price_d").text().trim();
								if (bookprice.length() > 0) {
									bookprice = bookprice.substring(1);
								}

								MyLog.d(TAG, "bookprice = " + bookprice);

								String translator = "";

								String author = "";
								String press = "";
								String pressTime = "";

								// Each info span is matched by its label prefix; the prefix
								// lengths 3, 4 and 5 match the three labels, and a later span with
								// the same label overwrites an earlier one.
								elements = doc.select("div.messbox_info")
										.select("span");
								for (int i = 0; i < elements.size(); i++) {
									element = elements.get(i);
									String text = element.text();

									if (text.startsWith("作者:")) {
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

								// The description is plain page text here, not URL-encoded script
								// data.
								String bookDis = doc
										.select("div#detail_all")
										.select("div#content")
										.select("div.descrip").text().trim();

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

								// Stored under dangdang_link and dangdang_price instead of the
								// store keys used by the other two scrapers.
								com.google.gson.JsonObject dataObject = new com.google.gson.JsonObject();

								dataObject.addProperty("isbn10", strIsbn10);
								dataObject.addProperty("isbn13", strIsbn13);
								dataObject.addProperty("title", title);
								dataObject.addProperty("dangdang_link", href);
								dataObject.addProperty("image", bookSrc);
								dataObject.addProperty("dangdang_price", bookprice);
								dataObject.addProperty("author", author);
								dataObject.addProperty("pubdate", pressTime);
								dataObject.addProperty("summary", bookDis);
								dataObject
										.addProperty("publisher", press);
								dataObject.addProperty("translator",
										translator);

								strJson = dataObject.toString();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						MyLog.e(TAG, "IOException");
						strJson = null;
					}
					return strJson;
				}

				@Override
				protected void onPostExecute(String result) {
					// Runs on the main thread; the guard skips all UI work once the screen is
					// gone.
					if (activity != null) {
						dialog.dismiss();
						if (result == null || "".equals(result)) {
							CustomToast.show(SearchReadedBookActivity.this,
									R.drawable.toast_error, "未识别");

							// hasResult is never set, so the not-found toast always shows. isUnparsed
							// is set only after recording failed, so a repeated scrape does not
							// record again.
							if (!hasResult) {
								if (!isUnparsed) {
									addUnparsedIsbn(isbn);
								}
								CustomToast.showWorningToast(
										SearchReadedBookActivity.this,
										"抱歉，没有找到这本书");
							}
						} else {
							// Any non-empty JSON from the chain is sent to the server just like an
							// API reply.
							addBookBydouban(result, isbn);
						}
					}
				}

				@Override
				protected void onPreExecute() {
					if (activity != null) {
						dialog.show();
					}
				}
			}.execute();
		}
	}

	/**
	 * Posts the ISBN and the raw book JSON inside "J"; a "1001" reply with at least one decoded
	 * row means the book was added, and the search reruns to show it. Every other outcome shows an
	 * add-failed toast.
	 */
	protected void addBookBydouban(final String json, final String isbn) {

		com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();

		com.google.gson.JsonObject dataObject = new com.google.gson.JsonObject();

		dataObject.addProperty("isbn", isbn);
		dataObject.addProperty("json", json);

		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);

		String url = "http://api.readingclub.example:83/Reading.svc/addBookByDoubanJson";
		HttpRequest.HttpMethod httpMethod = HttpRequest.HttpMethod.POST;

		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, httpMethod, url, jsonObject.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								String resultCode = resultMap.get("M") + "";
								if (resultCode.equals("1001")) {
									String data = resultMap.get("J") + "";
									String result = MessageGZIP
											.uncompressToString(Base64.decode(data),
													"UTF-8");
									List<Map<String, Object>> datas = JsonUtil
											.jsonToList(result);

									// An empty row list counts as failure even when "M" is "1001".
									if (datas == null || datas.size() == 0) {
										CustomToast.showWorningToast(activity,
												"添加失败");
										return;
									}

									onRefresh();
								} else {
									CustomToast.showWorningToast(activity,
											"添加失败");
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

					// Unlike the lookup calls above, a network failure here is reported to the
					// user.
					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null) {
							dialog.dismiss();
							CustomToast.showWorningToast(
									SearchReadedBookActivity.this, "添加失败");
						}
					}
				});
	}

	/**
	 * Records the ISBN in the server's unparsed table by GET; success only closes the dialog.
	 */
	protected void addUnparsedIsbn(final String isbn) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error)); // 客官请检查网络
		} else {

			String url = "http://api.readingclub.example:83/Reading.svc/addUnparsedIsbn/" + isbn;
			HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;
			com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();

			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, method, url, jsonObject.toString(),
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (activity != null) {
								dialog.dismiss();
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
							// If recording fails, the scrape chain is started once more for the
							// same ISBN.
							if (activity != null) {
								isUnparsed = true;
								parseFromYamaxun(isbn);
								dialog.dismiss();
							}
						}
					});
		}
	}

	/**
	 * Handles results from screens started from here: a success flag refreshes the latest-read
	 * list and closes this screen, while a scan request whose camera was refused shows an alert.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch requires RESULT_OK, so a cancelled child screen changes nothing.
		if (resultCode == RESULT_OK) {
			// The success flag is checked first and applies to any request code.
			if (data != null && data.getBooleanExtra("addtoreadchoosesuccess", false)) {
				if (LatestReadBookActivity.latestReadBookActivity != null) {
					LatestReadBookActivity.latestReadBookActivity
							.onDataChangeRefresh();
				}
				finish();
			} else if (requestCode == MyConfig.REQUEST_SWEEPCODE
					&& data != null
					&& data.getIntExtra(
							"DisallowedCamera", 0) == 1) {
				DialogUtil.showAlertDialog(activity);
			}
		}
	}
}
