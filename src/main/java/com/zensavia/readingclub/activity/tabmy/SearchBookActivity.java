/*
 * Lets the user search the reading-club server for books by text and act on a tapped result, or
 * type a 13-digit ISBN to have an unknown book looked up and added. Each text change restarts a
 * paged search, and a sequence counter keeps replies to older searches from touching the list.
 * Tapping a row dispatches on the launch code to add the book to the user's store, mark it owned,
 * or hand it to a borrow screen, and some codes chain a second request after the add succeeds. The
 * ISBN path asks the server first, then checks a server table of unparseable ISBNs, then the
 * douban API, then scrapes amazon.cn, amazon.com and dangdang on a background thread, and finally
 * posts the found book JSON to the server and re-runs the search. Server replies share one
 * envelope: M is "1001" on success and J carries the payload, which for list results is Base64
 * text of GZIP-compressed UTF-8 JSON.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
import com.zensavia.readingclub.activity.bookfriend.LibraryActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.exchangebook.ChooseBorrowInBooksActivity;
import com.zensavia.readingclub.activity.exchangebook.ChooseBorrowOutBooksActivity;
import com.zensavia.readingclub.activity.readedbook.AddSearchToReadActivity;
import com.zensavia.readingclub.adapter.BookItemAdapter;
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

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 搜索图书并添加，共用，注意添加参数。<br/>
 * 另外：支持输入13位isbn码添加图书。<br/>
 * 注意：<br/>
 * 1。由于调用豆瓣和亚马逊比较费时，这个过程会让用户等待。<br/>
 * 2。操作比较长，注意异常处理<br/>
 */
public class SearchBookActivity extends BottomLoadActivity implements AdapterView.OnItemClickListener {
	/**
	 * Holds the result rows; its count is also sent as the offset of the next page, so it must be
	 * cleared before a fresh search.
	 */
	protected BookItemAdapter mAdapter;
	protected EditText et;
	protected TextView tvNoData;
	protected ImageView ivDeleteText;
	
	/**
	 * Launch code from the "code" extra, -1 when absent; it picks the search endpoint in
	 * actionSearch, the action in onItemClick and the follow-up after addBookToMyStore succeeds.
	 */
	private int code;
	/**
	 * Read from the "pk" extra and -1 when absent, as it is after launch(), which sets only
	 * "code"; sent as userBooklistId, booklistId, childId or categoryId depending on code.
	 */
	private int pk;
	
	/**
	 * Becomes true once addUnparsedIsbn fails and re-runs the scrape, so a second empty scrape
	 * does not report the ISBN again; parseResult resets it for each new ISBN.
	 */
	private boolean isUnparsed = false;
	/**
	 * 是否搜索到结果
	 */
	private boolean hasResult = false;
	/**
	 * Sent unchanged as searchMyBook in every search request.
	 */
	protected int mSearchMyBook = 0;
	/**
	 * Incremented by each actionSearch call; callbacks compare their captured copy with it so only
	 * the newest request may change the list.
	 */
	private int mSearchSeq = 0;
	
	/**
	 * 添加最近在读
	 * @param activity
	 * @param code
	 */
	public static void launch(Activity activity,int code){
		// Only the code extra is set here, so pk stays at its -1 default.
		Intent intent = new Intent(activity,SearchBookActivity.class);
		intent.putExtra("code", code);
		activity.startActivity(intent);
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
		// Both extras default to -1, which matches none of the dispatch codes in onItemClick.
		code = intent.getIntExtra("code", -1);
		pk = intent.getIntExtra("pk", -1);
		
		et = (EditText) findViewById(R.id.et);
		et.setHint("添加最近在读的图书的名称");
		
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
		
		// Only a trimmed, all-digit, 13-character entry starts the ISBN lookup, e.g.
		// "9787111111111 " trims to 13 digits and goes to parseResult, while "978711" does
		// nothing. The search and done actions are consumed either way; other actions are left to
		// the default handling.
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					String isbn = et.getText().toString();
					if (isbn != null) {
						isbn = isbn.trim();
						if (!"".equals(isbn) && isbn.matches("[0-9]+") && isbn.length() == 13) {
							parseResult(isbn);
							return true;
						}
					}
					return true;
				}
				return false;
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
				// Each edit toggles the clear button and restarts the search from offset 0, so
				// typing an ISBN also runs a plain text search for it.
				ivDeleteText.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
				onRefresh();
			}
		});
		
		mAdapter = new BookItemAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.drawable.xml_listview_no_selector);
		mLoadListView.setBackgroundColor(getResources().getColor(R.color.white));
		// Row taps are handled by onItemClick below.
		mLoadListView.setOnItemClickListener(this);
		
		// The right title button closes the screen through onClick.
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		// First search; with empty text actionSearch only clears the list and hides the footer.
		onRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Codes 10, 12, 14 and 15 add the book with type 2 and continue in addBookToMyStore's
		// success branch; 11 marks the book as owned through BookInfoActivity; 13 passes the row
		// straight to ChooseBorrowInBooksActivity and closes. Other codes ignore taps.
		if (code == 10) {
			addBookToMyStore(mAdapter.getItem(position),2);
		} else if (code == 11) {
			int bookId = JsonUtil.getItemInt(mAdapter.getItem(position), "bookId");
			addMyHaveAction(bookId);
		}else if (code == 12) {
			addBookToMyStore(mAdapter.getItem(position),2);
		}else if (code == 13) {
			ChooseBorrowInBooksActivity.addData(mAdapter.getItem(position));
			finish();
		}else if (code == 14) {
			addBookToMyStore(mAdapter.getItem(position),2);
		}else if (code == 15) {
			addBookToMyStore(mAdapter.getItem(position),2);
		}
		
	}
	
	/**
	 * 刷新数据
	 */
	public void onRefresh(){
		// Clearing first makes the next request's offset 0.
		mAdapter.clear();
		actionSearch();
	}
	
	@Override
	public void onBottomLoad(ListView listView) {
		// Fetches the page after the rows already shown, since the offset is the adapter's current
		// count.
		actionSearch();
	}
	
	/**
	 * 查图书
	 */
	private void actionSearch() {
		// The captured number lets replies from earlier searches be dropped: typing "ab" fires
		// requests 1 and 2, and a late reply to request 1 no longer matches mSearchSeq.
		final int seq = ++mSearchSeq;
		String txt = et.getText().toString();
		mLoadListView.showBottomView();
		// Empty text sends no request; the list is emptied and the load is ended as successful.
		if (TextUtils.isEmpty(txt)) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			endLoad(true);
			mLoadListView.hideBottomView();
			tvNoData.setVisibility(View.GONE);
		} else {
			txt = txt.trim();
			
			JsonObject jsonObject = new JsonObject();
			JsonObject dataObject = new JsonObject();
			dataObject.addProperty("userId", MainActivity.userId);
			dataObject.addProperty("searchMyBook", mSearchMyBook);
			// Default endpoint; the checks below replace it for specific codes and add the
			// pk-based field the replacement needs.
			String url="http://www.readingclub.example:83/Reading.svc/searchBookNew";
			if (code==AddSearchBookListActivity.CODE_BOOK_LIST) {
				url="http://www.readingclub.example:83/Reading.svc/searchBookForAddUserBooklistBook";
				dataObject.addProperty("userBooklistId", pk);
			}
			if (code==AddSearchBookListActivity.CODE_EDITBOOK_LIST) {
				url="http://www.readingclub.example:83/Reading.svc/searchBookForAddBooklistBook";
				dataObject.addProperty("booklistId", pk);
			}
			if(code == AddSearchToReadActivity.CODE_MARK_TO_READ){
				url="http://www.readingclub.example:83/Reading.svc/searchBookForAddToRead";
				dataObject.addProperty("childId", pk);
			}
			
			if(code == AddSearchBookListActivity.CODE_CLASSIFY_ADDTAG){
				url="http://www.readingclub.example:83/Reading.svc/searchBookForBookClassify";
				dataObject.addProperty("categoryId", pk);
			}
			
			// These two endpoints take no pk field.
			if(code == AddSearchBookListActivity.CODE_ADD_COLLECT_BOOK){
				url="http://www.readingclub.example:83/Reading.svc/searchBookForAddPrivateBook";
			}
			if(code == AddSearchBookListActivity.CODE_ADD_IDLE_BOOK){
				url="http://www.readingclub.example:83/Reading.svc/searchBookForAddIdleBook";
			}
			
			// The inner object is serialized to a string under J, with C set to 0; limit 10 pairs
			// with the page-full check in onSuccess.
			dataObject.addProperty("search", txt);
			dataObject.addProperty("offset", mAdapter.getCount());  
			dataObject.addProperty("limit", 10);
			jsonObject.addProperty("J", dataObject.toString());
			jsonObject.addProperty("C", 0);
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Callbacks return early when the inherited activity reference is null,
						// and stale sequence numbers are ignored before any UI change.
						if(activity == null) return;
						if (seq != mSearchSeq) return;
						endLoad(true);
						Map<String, Object> map = JsonUtil
								.jsonToMap(responseInfo.result);
						if (map == null)
							return;
						// Concatenating with "" turns a missing M into "null", which fails the
						// 1001 test instead of throwing.
						String M = map.get("M") + "";
						if (!M.equals("1001")) {
							CustomToast.showWorningToast(activity, "未找到！");
							return;
						}

						String J = map.get("J") + "";
						List<Map<String, Object>> list = null;
						String dataStr = null;
						
						// J is Base64 of a GZIP stream; decoding and then inflating as UTF-8
						// yields the JSON array of book maps.
						dataStr = MessageGZIP.uncompressToString(Base64.decode(J), "UTF-8");
						list = JsonUtil
								.jsonToList(dataStr);

						mAdapter.setData(list);
						// An empty adapter shows the no-result label; otherwise more pages are
						// offered only when this page came back full, e.g. 10 rows keep paging, 7
						// rows stop it.
						if (mAdapter.getCount() == 0) {
							mLoadListView.hideBottomView();
							tvNoData.setVisibility(View.VISIBLE);
						} else {
							tvNoData.setVisibility(View.GONE);
							mLoadListView.hasMoreLoad(list != null && list.size() >= 10);
						}
						
					}

					@Override
					public void onStart() {
						if(activity == null) return;
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if(activity == null) return;
						if (seq != mSearchSeq) return;
						// A failed stale request is ignored; a current one ends the load as
						// failed.
						endLoad(false);
					}
				});
		}
	}
	
	/**
	 * @param book 
	 * @param type 
	 */
	public void addBookToMyStore(final Map<String, Object> book, int type) {
		// Posts userId, the row's bookId and the type to addMyBook; success needs M "1001" and J
		// exactly "1".
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();

		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("bookId", JsonUtil.getItemInt(book, "bookId"));		
		dataObject.addProperty("type", type);
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://www.readingclub.example:83/Reading.svc/addMyBook";
		// One loading dialog per request, shown in onStart and dismissed in the success and
		// failure callbacks.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
					    if(activity == null) return;
						dialog.dismiss();
						Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
						if (map == null)
							return;
						final String M = map.get("M") + "";
						if (M.equals("1001")) {
							String J = map.get("J") + "";
							if("1".equals(J)){
								CustomToast.show(SearchBookActivity.this,R.drawable.toast_right,"操作成功");
								// Follow-ups by code: 10 opens the book store, 14 chains
								// addCollectionAction, 12 chains shareMyBookAction, 15 hands the
								// book to ChooseBorrowOutBooksActivity and closes; other codes
								// stay here after the toast.
								if (code==10) {
									BookStoreActivity.launch(SearchBookActivity.this,0);
								}
								if (code == 14) {
									addCollectionAction(String.valueOf(JsonUtil.getItemInt(book, "bookId")));
								}
								if(code == 12){
									shareMyBookAction(JsonUtil.getItemInt(book, "bookId"));
								}
								if(code == 15){
									ChooseBorrowOutBooksActivity.addData(book);
									finish();
								}
							}else{
								CustomToast.show(activity,R.drawable.toast_error,"操作失败");
							}
						}else{
							CustomToast.show(activity, R.drawable.toast_error,"请求失败");
						}
						
					}

					@Override
					public void onStart() {
						if(activity == null) return;
						dialog.show();

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if(activity == null) return;
						onResume();
						dialog.dismiss();
						

					}
				});
	
		
	}
	
	private void addCollectionAction(String ids) {
		// The user id and book id go in the URL path of a GET with an empty JSON body; M "1001"
		// alone counts as success, which opens the book store and closes this screen.
		String url = "http://www.readingclub.example:83/Reading.svc/addNotBorrowBooks/" + MainActivity.userId + "/" + ids;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this,HttpRequest.HttpMethod.GET,url,new JSONObject().toString(),new RequestCallBack<String>() {

					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(activity == null) return;
						dialog.dismiss();
						Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);

						if (map != null) {
							String M = map.get("M")+"";
							if (!M.equals("1001")) {
								CustomToast.showWorningToast(activity, "收藏失败！");
								return;
							} else {
								CustomToast.showWorningToast(activity, "收藏成功！");
								BookStoreActivity.launch(activity,0);
								finish();
							}
						}
					}

					@Override
					public void onStart() {
						if(activity == null) return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if(activity == null) return;
						dialog.dismiss();
					}
				});
	}
	
	private void addMyHaveAction(int bookId) {
		// The listener closes this screen when the owned mark succeeds; a failure leaves the
		// screen open with no message from here.
		BookInfoActivity.doIHave(this, true, bookId,0,new BookInfoActivity.onOtsListener() {

			@Override
			public void onSuccess() {
				finish();
			}

			@Override
			public void onFailure() {

			}
		});
	}
	
	/**
	 * 分享我的图书
	 * @param bookId
	 */
	protected void shareMyBookAction(int bookId) {
		// The user id, LibraryActivity.getPkId() and the book id are path segments; J "1" means
		// added, after which the library screen is refreshed and this one closes.
		String url = "http://www.readingclub.example:83/Reading.svc/shareBookToGroup/"+MainActivity.userId+"/"+LibraryActivity.getPkId()+"/"+bookId;				
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET,
				url, new JSONObject().toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(activity == null) return;
						dialog.dismiss();
						Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
						if (map != null) {
							String M = map.get("M")+"";
							if (!M.equals("1001")) {
								CustomToast.showWorningToast(activity, "操作失败");
							} else {
								String J = map.get("J")+"";
								if("1".equals(J)){
									CustomToast.showRightToast(activity, "已添加");
									LibraryActivity.refresh();
									finish();
								}else{
									CustomToast.showWorningToast(activity, "操作失败");
								}
							}
						}
						
					}

					@Override
					public void onStart() {
						if(activity == null) return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if(activity == null) return;
						dialog.dismiss();
					}
		});
	}
	
	/**
	 * 处理isbn码，添加进去
	 * @param isbn 输入的isbn码
	 */
	private void parseResult(final String isbn) {
		// Each step of the ISBN chain checks connectivity first and stops with a toast when there
		// is none.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		// Resets the retry marker so this ISBN may be reported once to addUnparsedIsbn.
		isUnparsed = false;
		// First step of the ISBN chain: asks the server whether it already has the book.
		String url = "http://www.readingclub.example:83/Reading.svc/getBookInfoAsWeRead/" + isbn;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity == null) return;
				dialog.dismiss();
				Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);

				if (map != null) {
				    String M = map.get("M")+"";
					if (M.equals("1001")) {
						String J = map.get("J")+"";
						List<Map<String, Object>> list = JsonUtil
								.jsonToList(MessageGZIP.uncompressToString(Base64.decode(J), "UTF-8"));
						// An empty list means the server does not know the ISBN, so the chain
						// moves to the unparsed table; a non-empty list triggers onRefresh, which
						// searches again with the current text, the ISBN.
						if(list == null || list.size() == 0){
							isIsbnInUnparsedTable(isbn);
						}else{
							onRefresh();
						}
					}else if(M.equals("9999")){
						CustomToast.showWorningToast(activity, "请求失败！");
					}else {
						CustomToast.showWorningToast(activity,"请求失败！");
					}
				}
			}
			
			@Override
			public void onStart() {
				if(activity == null) return;
				dialog.show();
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity == null) return;
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * 判断isbn是否在无法解析的isbn表中，防止多次不必要的联网
	 * @param isbn
	 */
	private void isIsbnInUnparsedTable(final String isbn) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		
		// The server answers J "1" when the ISBN is already listed as unparseable, which ends the
		// chain with a not-found toast; any other J moves on to douban.
		String url = "http://www.readingclub.example:83/Reading.svc/isIsbnInUnparsedTable/" + isbn;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(activity == null) return;
						dialog.dismiss();
						Map<String, Object> map = JsonUtil
								.jsonToMap(responseInfo.result);

						if (map != null) {
						    String M = map.get("M")+"";
							if (M.equals("1001")) {
								String J = map.get("J")+"";
								if(J.equals("1")){
									CustomToast.showWorningToast(SearchBookActivity.this, "抱歉，没有找到这本书");
								}else{
									parseFromDouban(isbn);
								}
							}else{
								CustomToast.showWorningToast(activity, "请求失败！");
							}
						}
					}

					@Override
					public void onStart() {
						if(activity == null) return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if(activity == null) return;
						dialog.dismiss();
					}
				});
	}
	
	protected void parseFromDouban(final String isbn) {
		if(!XutilsHttpClient.isNetWorkAvaiable(this)){
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		
		// The douban reply is parsed as one JSON object with book fields.
		String url = "https://api.douban.com/v2/book/isbn/"+isbn;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(activity == null) return;
						dialog.dismiss();
						Map<String, Object> map = JsonUtil
								.jsonToMap(responseInfo.result);
						
						if (map != null) {
							// A "code" key or an isbn13 that differs from the query counts as a
							// miss and falls to scraping; a match sends the raw response body on
							// as the book JSON.
							if (map.containsKey("code") 
									|| !JsonUtil.getItemString(map, "isbn13").equals(isbn)) {
								parseFromYamaxun(isbn);
							}else{
								addBookBydouban(responseInfo.result,isbn);
							}
						}
					}
					
					@Override
					public void onStart() {
						if(activity == null) return;
						dialog.show();
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						if(activity == null) return;
						// A network failure also falls through to scraping.
						parseFromYamaxun(isbn);
						dialog.dismiss();
					}
		});
	}
	
	protected void parseFromYamaxun(final String isbn) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error));
			return;
		}
		
		final Dialog dialog = Const.createAnimationDailog(this);

		/**
		 * 从亚马逊和当当网获取图书信息
		 */
		AsyncTask<String, String, String> task = new AsyncTask<String, String, String>() {
			Document doc;
			Element element;
			Elements elements;
			
			@Override
			protected String doInBackground(String... params) {
				// The Boolean flag on each Amazon parser means the other one already ran, so each
				// site is tried at most once: a 9787 ISBN tries amazon.cn, amazon.com, dangdang;
				// any other prefix tries amazon.com, amazon.cn, dangdang.
				return realParseFromYamaxun(false);
			}
			

			protected String realParseFromYamaxun(Boolean fromParseFromYamaxunCom) {
				String url = "";
				
				String bookSrc = "";
				String bookprice = "";
				String author = "";
				String press = "";
				String pressTime = "";
				String bookDis = "";
				
				String translator = "";
				
				String strIsbn10 = "";
				String strIsbn13 = "";
				
				try {
					// Runs the amazon.cn search for a 9787 prefix or when amazon.com has already
					// been tried.
					if (isbn.startsWith("9787") || fromParseFromYamaxunCom) {
						url = "http://www.amazon.cn/s/ref=nb_sb_noss?__mk_zh_CN=%E4%BA%9A%E9%A9%AC%E9%80%8A%E7%BD%91%E7%AB%99&url=search-alias%3Daps&field-keywords="+ isbn;				
						doc = Jsoup.connect(url).timeout(10000).get();
						// The first result's detail link supplies title and href; no results or no
						// link counts as a miss.
						elements = doc.select("li.s-result-item");
						if(elements.size() == 0){
							if(fromParseFromYamaxunCom){
								return parseFromDangDang();
							}
							return parseFromYamaxunCom(true);
						}
						
						element = elements.select("a.s-access-detail-page").first();
						if(element == null){
							if(fromParseFromYamaxunCom){
								return parseFromDangDang();
							}
							return parseFromYamaxunCom(true);
						}
						
						String title = element.attr("title");
						String href = element.attr("href");
						
						// Loads the product page found in the search results.
						doc = Jsoup.connect(href).timeout(10000).get();
						
						bookSrc = doc.select("img#imgBlkFront").attr("src");
						MyLog.d(TAG, "bookSrc = " + bookSrc);
						// A missing cover image also counts as a miss and moves to the next site.
						if (bookSrc == null || bookSrc == ""){
							if(fromParseFromYamaxunCom){
								return parseFromDangDang();
							}
							return parseFromYamaxunCom(true);
						} 
						
						// Drops the first character of the price text, e.g. "￥25.00" becomes
						// "25.00"; an empty price stays empty.
						bookprice = doc.select("div#buyNewSection").select("span.price3P").text().trim();
						if(bookprice.length() > 0){
							bookprice = bookprice.substring(1);
						}
						MyLog.d(TAG, "bookprice = " + bookprice);
						translator = "";

						author = doc.select("div#byline").select("span.author.notFaded").select("a.a-link-normal").text();
						MyLog.d(TAG, "author = " + author);

						press = "";
						pressTime = "";
						// The publisher entry is split at the first '(': "出版社:ABC (2012)" gives
						// press "ABC" and pressTime "2012"; the 4 in substring(4) is the label
						// length including the colon.
						elements = doc.select("div#detail_bullets_id").select("div.content").select("li");
						for(int i = 0; i < elements.size(); i++){
							element = elements.get(i);
							String s = element.text().trim();
							if(s.startsWith("出版社:")){
								press = s.substring(4);
								int index = press.indexOf('(');
								if(index >= 0){
									pressTime = press.substring(index + 1);
									if(pressTime.endsWith(")")){
										pressTime = pressTime.substring(0, pressTime.length() -1);
									}
									press = press.substring(0, index).trim();
								}
								break;
							}
						}
						MyLog.d(TAG, "press = " + press);
						MyLog.d(TAG, "pressTime = " + pressTime);
						
						bookDis = "";
						// The description is the quoted value after bookDescEncodedData in the
						// script that mentions bookDesc_iframe, URL-decoded, e.g. "a%20b" becomes
						// "a b".
						elements = doc.select("script");
						for(int i = 0; i < elements.size(); i++){
							element = elements.get(i);
							String s = element.html();
							if(s.contains("bookDesc_iframe")){
								s = s.substring(s.indexOf("bookDescEncodedData"));
								s = s.substring(s.indexOf('"') + 1);
								s = s.substring(0, s.indexOf('"'));
								bookDis = URLDecoder.decode(s, "UTF-8");
								break;
							}
						}
						MyLog.d(TAG, "bookDis = " + bookDis);
						
						strIsbn10 = "";
						strIsbn13 = "";
						// From the editor path the ISBN has 13 digits, so only isbn13 is filled; a
						// 10-character value would fill isbn10, and other lengths leave both
						// empty.
						switch(isbn.length()){
						case 10:
							strIsbn10 = isbn;
							break;
						case 13:
							strIsbn13 = isbn;
							break;
						}
						MyLog.d(TAG, "strIsbn10 = " + strIsbn10);
						MyLog.d(TAG, "strIsbn13 = " + strIsbn13);
						// The object is returned as a string and later posted as the json field by
						// addBookBydouban; translator is always empty from this parser.
						JsonObject dataObject = new JsonObject();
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
						dataObject.addProperty("translator", translator);
						return dataObject.toString();
					}
					// A first call with a non-9787 prefix goes to amazon.com.
					return parseFromYamaxunCom(false);
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, "IOException");
					if(fromParseFromYamaxunCom){
						return parseFromDangDang();
					}
					return parseFromYamaxunCom(true);
				}
			}
			
			protected String parseFromYamaxunCom(Boolean fromParseFromYamaxun) {
				String url = "";
				
				String bookSrc = "";
				String bookprice = "";
				String author = "";
				String press = "";
				String pressTime = "";
				String bookDis = "";
				
				String translator = "";
				
				String strIsbn10 = "";
				String strIsbn13 = "";
				
				try {
					// amazon.com search, using the same result and link selectors as the amazon.cn
					// branch.
					url = "https://www.amazon.com/s/ref=nb_sb_noss?url=search-alias%3Daps&field-keywords="+ isbn;	
					MyLog.d(TAG, "url = " + url);
					doc = Jsoup.connect(url).timeout(10000).get();
					elements = doc.select("li.s-result-item");
					if(elements.size() == 0){
						if(fromParseFromYamaxun){
							return parseFromDangDang();
						}
						return realParseFromYamaxun(true);
					}
					
					element = elements.select("a.s-access-detail-page").first();
					if(element == null){
						if(fromParseFromYamaxun){
							return parseFromDangDang();
						}
						return realParseFromYamaxun(true);
					}
					
					String title = element.attr("title");
					String href = element.attr("href");
					MyLog.d(TAG, "title = " + title);
					MyLog.d(TAG, "href = " + href);
					
					doc = Jsoup.connect(href).timeout(10000).get();
					
					bookSrc = doc.select("img#imgBlkFront").attr("src");
					MyLog.d(TAG, "bookSrc = " + bookSrc);
					if (bookSrc == null || bookSrc == ""){
						if(fromParseFromYamaxun){
							return parseFromDangDang();
						}
						return realParseFromYamaxun(true);
					} 
					
					// The price comes from the format swatches with its first character dropped,
					// e.g. "$12.99" becomes "12.99".
					bookprice = doc.select("div#tmmSwatches").select("span.a-color-price").text().trim();
					if(bookprice.length() > 0){
						bookprice = bookprice.substring(1);
					}
					MyLog.d(TAG, "bookprice = " + bookprice);
					translator = "";

					author = doc.select("div#byline").select("span.author.notFaded").select("a.a-link-normal.contributorNameID").text();
					MyLog.d(TAG, "author = " + author);

					press = "";
					pressTime = "";
					// "Publisher: Acme (March 1, 2010)" gives press "Acme" and pressTime "March 1,
					// 2010"; substring(10) drops the 10-character label.
					elements = doc.select("div#detail-bullets").select("div.content").select("li");
					for(int i = 0; i < elements.size(); i++){
						element = elements.get(i);
						String s = element.text().trim();
						if(s.startsWith("Publisher:")){
							press = s.substring(10);
							int index = press.indexOf('(');
							if(index >= 0){
								pressTime = press.substring(index + 1);
								if(pressTime.endsWith(")")){
									pressTime = pressTime.substring(0, pressTime.length() -1);
								}
								press = press.substring(0, index).trim();
							}
							break;
						}
					}
					MyLog.d(TAG, "press = " + press);
					MyLog.d(TAG, "pressTime = " + pressTime);
					
					bookDis = "";
					elements = doc.select("script");
					for(int i = 0; i < elements.size(); i++){
						element = elements.get(i);
						String s = element.html();
						if(s.contains("bookDesc_iframe")){
							s = s.substring(s.indexOf("bookDescEncodedData"));
							s = s.substring(s.indexOf('"') + 1);
							s = s.substring(0, s.indexOf('"'));
							bookDis = URLDecoder.decode(s, "UTF-8");
							break;
						}
					}
					MyLog.d(TAG, "bookDis = " + bookDis);
					
					strIsbn10 = "";
					strIsbn13 = "";
					switch(isbn.length()){
					case 10:
						strIsbn10 = isbn;
						break;
					case 13:
						strIsbn13 = isbn;
						break;
					}
					MyLog.d(TAG, "strIsbn10 = " + strIsbn10);
					MyLog.d(TAG, "strIsbn13 = " + strIsbn13);
					JsonObject dataObject = new JsonObject();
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
					dataObject.addProperty("translator", translator);
					return dataObject.toString();
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, "IOException");
					if(fromParseFromYamaxun){
						return parseFromDangDang();
					}
					// An exception goes to dangdang when amazon.cn has already run, otherwise to
					// amazon.cn.
					return realParseFromYamaxun(true);
				}
			}
			
			/**
			 * 从当当网获取图书信息
			 */
			protected String parseFromDangDang() {
				String url = "";
				
				String bookSrc = "";
				String bookprice = "";
				String author = "";
				String press = "";
				String pressTime = "";
				String bookDis = "";
				
				String translator = "";
				
				String strIsbn10 = "";
				String strIsbn13 = "";
				
				try {
					// Last source; both dangdang requests send a fixed desktop user agent, and any
					// miss here ends the chain with null.
					url = "http://search.dangdang.com/?filter=0%7C0%7C0%7C0%7C0%7C1%7C0%7C0%7C0%7C0%7C0%7C0%7C0%7C&key="+ isbn;	
					MyLog.d(TAG, "url = " + url);
					doc = Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0").timeout(10000).get();
					elements = doc.select("ul.bigimg").select("li");
					if(elements.size() == 0){
						// Null reaches onPostExecute as a not-found result.
						return null;
					}
					
					element = elements.select("a.pic").first();
					if(element == null){
						return null;
					}
					
					String title = element.attr("title").trim();
					String href = element.attr("href");
					MyLog.d(TAG, "title = " + title);
					MyLog.d(TAG, "href = " + href);
					
					doc = Jsoup.connect(href).userAgent("Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0").timeout(10000).get();
					
					// Unlike the Amazon parsers, an empty cover is not treated as a miss here.
					bookSrc = doc.select("div#largePicDiv").select("img#largePic").attr("src");
					MyLog.d(TAG, "bookSrc = " + bookSrc);
					
					bookprice = doc.select("div.price_info").select("span.price_d").text().trim();
					if(bookprice.length() > 0){
						bookprice = bookprice.substring(1);
					}
					MyLog.d(TAG, "bookprice = " + bookprice);
					
					translator = "";
					
					author = "";
					press = "";
					pressTime = "";
					// Each info span starts with a label; the substring lengths 3, 4 and 5 equal
					// the label lengths including the colon, and later matching spans overwrite
					// earlier ones.
					elements = doc.select("div.messbox_info").select("span");
					for(int i = 0; i < elements.size(); i++){
						element = elements.get(i);
						String s = element.text();
						if(s.startsWith("作者:")){
							author = s.substring(3).trim();
						}else if(s.startsWith("出版社:")){
							press = s.substring(4).trim();
						}else if(s.startsWith("出版时间:")){
							pressTime = s.substring(5).trim();
						}
					}
					MyLog.d(TAG, "author = " + author);
					MyLog.d(TAG, "press = " + press);
					MyLog.d(TAG, "pressTime = " + pressTime);
				
					// Description text is taken from the descrip block of the detail page.
					bookDis = doc.select("div#detail_all").select("div#content").select("div.descrip").text().trim();
					MyLog.d(TAG, "bookDis = " + bookDis);
					
					strIsbn10 = "";
					strIsbn13 = "";
					switch(isbn.length()){
					case 10:
						strIsbn10 = isbn;
						break;
					case 13:
						strIsbn13 = isbn;
						break;
					}
					MyLog.d(TAG, "strIsbn10 = " + strIsbn10);
					MyLog.d(TAG, "strIsbn13 = " + strIsbn13);
					JsonObject dataObject = new JsonObject();
					dataObject.addProperty("isbn10", strIsbn10);
					dataObject.addProperty("isbn13", strIsbn13);
					dataObject.addProperty("title", title);
					// Link and price are stored under dangdang keys instead of the amazon ones.
					dataObject.addProperty("dangdang_link", href);
					dataObject.addProperty("image", bookSrc);
					dataObject.addProperty("dangdang_price", bookprice);
					dataObject.addProperty("author", author);
					dataObject.addProperty("pubdate", pressTime);
					dataObject.addProperty("summary", bookDis);
					dataObject.addProperty("publisher", press);
					dataObject.addProperty("translator", translator);
					return dataObject.toString();
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.e(TAG, "IOException");
				}
				// Reached only after an exception, so the caller sees a not-found result.
				return null;
			}
			
			@Override
			protected void onPreExecute() {
				// onPreExecute and onPostExecute run on the UI thread, so the dialog and toasts
				// are touched only there.
				if(activity == null) return;
				dialog.show();
			}
			
			@Override
			protected void onPostExecute(String result) {
				if(activity == null) return;
				dialog.dismiss();
				// Null or empty means no site found the book; unless hasResult is set or a retry
				// already happened, the ISBN is reported to addUnparsedIsbn.
				if (result == null || "".equals(result)) {
					CustomToast.show(SearchBookActivity.this, R.drawable.toast_error, "未识别");
					if (!hasResult) {
                        if (!isUnparsed) {
                            addUnparsedIsbn(isbn);
                        }
                        CustomToast.showWorningToast(SearchBookActivity.this, "抱歉，没有找到这本书");
                    }
					return;
				}
				// A found book is posted to the server together with the ISBN.
				addBookBydouban(result,isbn);
			}
		};
		// No parameters are passed; the task reads the captured isbn directly.
		task.execute();
	}
	
	/**
	 * 添加isbn到亚马逊和豆瓣经常不能解析isbn码表，可以防止多次不必要的联网。
	 * @param isbn isbn码
	 */
	protected void addUnparsedIsbn(final String isbn) {
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		
		// Reports the ISBN in the URL path; a success only dismisses the dialog.
		String url = "http://www.readingclub.example:83/Reading.svc/addUnparsedIsbn/" + isbn;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET,
				url, new JsonObject().toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) {
							return;
						}
						dialog.dismiss();
					}
					
					@Override
					public void onStart() {
						if(activity == null) return;
						dialog.show();
					}
					
					@Override
					public void onFailure(HttpException error, String msg) {
						if(activity == null) return;
						// On failure the scrape runs once more; if that second run also finds
						// nothing, onPostExecute skips this call because isUnparsed is now true.
						isUnparsed = true;
						parseFromYamaxun(isbn);
						dialog.dismiss();
					}
				});
	}
	
	/**
	 * 添加到图书库 
	 * @param result 图书信息json
	 * @param isbn isbn码
	 */
	protected void addBookBydouban(String result,String isbn) {
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();

		// The book JSON, either the raw douban body or a scraped object, is sent as a string
		// beside the ISBN.
		dataObject.addProperty("isbn", isbn);
		dataObject.addProperty("json", result);
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://www.readingclub.example:83/Reading.svc/addBookByDoubanJson";
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
				jsonObject.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) {
							return;
						}
						dialog.dismiss();
						Map<String, Object> map = JsonUtil
								.jsonToMap(responseInfo.result);

						if (map != null) {
						    String M = map.get("M")+"";
							if (M.equals("1001")) {
								String J = map.get("J") + "";
								List<Map<String, Object>> list = JsonUtil
										.jsonToList(MessageGZIP.uncompressToString(Base64.decode(J), "UTF-8"));
								// The reply's J decodes like search results; an empty list is a
								// failure, otherwise onRefresh searches again so the new book
								// appears.
								if(list == null || list.size() == 0){
									CustomToast.showWorningToast(activity, "添加失败");
									return;
								}
								
								onRefresh();
							}else{
								CustomToast.showWorningToast(activity, "添加失败");
							}
						}
					}

					@Override
					public void onStart() {
						if (activity == null) {
							return;
						}
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null) {
							return;
						}
						dialog.dismiss();
						// A network failure shows the same add-failed toast as a rejected reply.
						CustomToast.showWorningToast(SearchBookActivity.this, "添加失败");
					}
				});
	}
	
	
	
}
