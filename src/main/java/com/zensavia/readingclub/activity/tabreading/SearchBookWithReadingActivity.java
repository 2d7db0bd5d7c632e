/*
 * Runs a book search screen that refills a paged list from the reading server on every edit of the
 * search field, and runs a chain of lookups when a 13-digit ISBN is submitted from the keyboard.
 * The lookup first asks the server whether it knows the ISBN, then whether the ISBN is already
 * recorded as unparsed, then queries the douban book API, then scrapes amazon.cn, amazon.com and
 * dangdang with jsoup on a background task. Any book data found is posted back to the server as
 * JSON and the list is refreshed, while a complete miss is recorded on the server as an unparsed
 * ISBN. Each step starts the next one from its HTTP callback, so the order is fixed by the
 * callbacks rather than by a caller. State shared between steps includes mSearchSeq, which drops
 * stale search responses, and isUnparsed, which limits how often a miss is recorded and retried.
 */
package com.zensavia.readingclub.activity.tabreading;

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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.book.MyBookCommentActivity;
import com.zensavia.readingclub.adapter.BookItemWithReadingAdapter;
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
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.net.URLDecoder;
import java.util.List;
import java.util.Map;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Search screen that shows server results in the pull-to-refresh list and handles item taps
 * itself.
 */
public class SearchBookWithReadingActivity extends PullToRefreshBottomLoadActivity implements OnItemClickListener{
	/**
	 * Holds the live instance from onCreate until onDestroy and is null otherwise.
	 */
	public static SearchBookWithReadingActivity searchBookWithReadingActivity;
	protected EditText et;
	protected BookItemWithReadingAdapter mAdapter;
	/**
	 * Incremented by every search request; each callback keeps its own copy, and only the one
	 * matching the current value may touch the list.
	 */
	private int mSearchSeq = 0;
	public int code;
	/**
	 * Reset to false by parseResult at the start of each lookup and set to true only when the
	 * addUnparsedIsbn request fails.
	 */
	private boolean isUnparsed = false; // in BookUnparsed table in server, whether added or not
	private boolean hasResult = false; // whether parsed successfully

	/**
	 * Starts AddSearchReadingActivity for a result, using code as the request code that the
	 * caller's onActivityResult will receive.
	 */
	public static void launch(Activity activity,int code) {
		Intent intent = new Intent(activity, AddSearchReadingActivity.class);
		activity.startActivityForResult(intent, code);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before the null-intent check, so it is set even when the screen finishes at
		// once; onDestroy clears it either way.
		searchBookWithReadingActivity = this;
		setContentView(R.layout.activity_searchbook);
		Intent data = getIntent();
		if (data == null) {
			finish();
			return;
		}

		et = (EditText) findViewById(R.id.et);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search and done keyboard actions are acted on; other actions return
                // false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                    String search = et.getText().toString();
                    if (search != null) {
                        search = search.trim();
                        // only a 13-digit ISBN triggers a lookup
                        if (!"".equals(search) && search.matches("[0-9]+")) {
                            // For example, " 9787111111111 " trims to 13 digits and starts a
                            // lookup, while "1234567890" matches the digit pattern but has length
                            // 10, so nothing happens.
                            if (search.length() == 13) {
                                parseResult(search);
                            }
                        }
                    }
                    // The action counts as handled even when no lookup ran, so the keyboard does
                    // not also apply its default behaviour.
                    handled = true;
                }
                return handled;
            }
        });
		et.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit clears the list and searches again from offset 0; responses to
				// earlier keystrokes are discarded by the sequence check in actionSearch.
				onRefresh();
			}
			
		});

		// The adapter starts empty and is filled only by the search callbacks.
		mAdapter = new BookItemWithReadingAdapter();

		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		try {

		    // Rows are the maps produced by JsonUtil.jsonToList; any exception from this cast or
		    // the lookups ends the tap with no feedback.
		    Map<String, Object> map = (Map<String, Object>) arg0.getAdapter().getItem(position);
		    final int status = JsonUtil.getItemInt(map, "status");
		    // Status 1 means the book is already in the read list, so a warning is shown instead
		    // of opening the comment screen with the book's id and name.
		    if (status == 1) {
				CustomToast.showWorningToast(activity, "这本书已经放入你的“读过”列表");
		    } else {
				MyBookCommentActivity.launch(arg1.getContext(), JsonUtil.getItemInt(map,"bookId"),JsonUtil.getItemString(map, "name"),null);
			}
		} catch (Exception e) {
		}
		
	}
	/**
	 * Marks every row whose bookId matches as status 1, duplicates included, so later taps on it
	 * show the warning; does nothing when the list is empty.
	 */
	public void onOneItemRefresh(int bookId){
		if(mAdapter.getCount()==0){
			return;
		}
		for (Map<String, Object> map : mAdapter.getData()) {
			int vBookId=JsonUtil.getItemInt(map, "bookId");
			if(vBookId==bookId){
				map.put("status", 1);
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy so the static field no longer points at a destroyed
		// screen.
		searchBookWithReadingActivity = null;
		super.onDestroy();
	}
	@Override
	public void onRefresh() {
		// Clearing first makes the adapter count, and so the request offset, zero, which fetches
		// the first page.
		mAdapter.clear();
		actionSearch();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// Does not clear, so the offset is the current row count and the next page is fetched.
		actionSearch();
	}
	
	private void actionSearch() {
		final int searchSeq = ++mSearchSeq;
		String txt = et.getText().toString();
		if (txt == null) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		} else {
			txt = txt.trim();
			
			// The body nests the query as a serialized JSON string under "J" with "C" set to 0;
			// the response format is decoded in onSuccess below.
			String url = "http://app-server.example:83/Reading.svc/searchBookV3";
			JsonObject jsonObject = new JsonObject(); 
			JsonObject dataObject = new JsonObject();
			dataObject.addProperty("userId", MainActivity.userId);
			dataObject.addProperty("type", 10);
			dataObject.addProperty("groupId", 0);
			dataObject.addProperty("search", txt);
			// Paging is driven by the adapter: with 20 rows shown, offset 20 and limit 10 request
			// the next ten results.
			dataObject.addProperty("offset", mAdapter.getCount());
			dataObject.addProperty("limit", 10);
			jsonObject.addProperty("J", dataObject.toString());
			jsonObject.addProperty("C", 0);
			XutilsHttpClient.sendHttpJson(this, HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					// If the user typed again before this reply arrived, mSearchSeq has moved on
					// and the reply is ignored, so only the newest search fills the list.
					if(activity!=null&&searchSeq==mSearchSeq){
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(arg0.result);
						if(resultMap!=null){
							// A missing "M" key turns into the string "null" and takes the
							// not-found branch.
							String result = resultMap.get("M") + "";
						    if (result.equals("1001")) {
						    	String data = resultMap.get("J") + "";
								// On code 1001, "J" holds Base64 text of a gzip-compressed UTF-8
								// JSON array of book rows.
								byte[] bData = Base64.decode(data);
								data = MessageGZIP.uncompressToString(bData, "UTF-8");
						    	List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
								mAdapter.setData(datas);
								// More pages are expected only when a full page came back; for
								// example, 7 rows turn bottom loading off.
								mLoadListView.hasMoreLoad(datas!=null&&datas.size()>=10);
						    } else {
						        CustomToast.showWorningToast(activity,"未找到！");
						    }
						}
					}
				}
				@Override
				public void onStart() {
					if(activity==null){
					}
				}
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					// A failure ends the loading state only for the newest search; older failures
					// are ignored like older successes.
					if(activity!=null&&searchSeq==mSearchSeq){
						endLoad(false);
					}
				}
			});
		}
	}
	
	/**
	 * Looks the ISBN up in the server database; if the book is found the list is refreshed,
	 * otherwise the BookUnparsed table is checked
	 * @param isbn
	 */
	private void parseResult(final String isbn) {
		// Each new lookup starts with isUnparsed false, so an earlier failed attempt to record a
		// miss does not affect this one.
		isUnparsed = false;
		// Without a network the chain stops here with a toast.
		if(!XutilsHttpClient.isNetWorkAvaiable(this)){
			CustomToast.show(this, R.drawable.toast_worning,getResources().getString(R.string.check_network_error));
		}else{
			String url = "http://app-server.example:83/Reading.svc/getBookInfoAsWeRead/" + isbn;
			// The dialog is shown in onStart and dismissed on success or failure, which is the
			// same pattern every request in this class follows.
			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					if(activity!=null){
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(arg0.result);
						if(resultMap!=null){
							String resultCode = resultMap.get("M") + "";
						    if (resultCode.equals("1001")) {
						    	String data = resultMap.get("J") + "";
								byte[] bData = Base64.decode(data);
								data = MessageGZIP.uncompressToString(bData, "UTF-8");
						    	List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
								// An empty list means the server has no book for this ISBN, so the
								// chain goes on to the unparsed check; otherwise the list is
								// refreshed, and it searches with the field text, which is this
								// ISBN.
								if (datas == null || datas.size() == 0) {
			            			isIsbnInUnparsedTable(isbn);
								}
								else {
									onRefresh();
								}
						    } else if (resultCode.equals("9999")) {
						        CustomToast.showWorningToast(activity,"请求失败！");
						    }else {
						        CustomToast.showWorningToast(activity, "请求失败！");
						    }
						}
					}

				}

				@Override
				public void onStart() {
					if(activity!=null){
						dialog.show();
					}

				}

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					// A transport failure only dismisses the dialog; the lookup ends with no
					// message.
					if(activity!=null){
						dialog.dismiss();
					}
				}
				
			});
		}
	}

	/**
	 * Asks the server whether the isbn is in the BookUnparsed table;
	 * if it is ("1"), the book is reported as not found,
	 * otherwise it is looked up on douban
	 * @param isbn
	 */
    private void isIsbnInUnparsedTable(final String isbn)
    {
		if(!XutilsHttpClient.isNetWorkAvaiable(this)){
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
		}else{
			String url = "http://app-server.example:83/Reading.svc/isIsbnInUnparsedTable/" + isbn;
			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					if(activity!=null){
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(arg0.result);
						if(resultMap!=null){
							String result = resultMap.get("M") + "";
						    // Here "J" is a plain value, not Base64 gzip data like the other
						    // replies.
						    if (result.equals("1001")) {
						        String data = resultMap.get("J") + "";
						        // "1" means the ISBN was recorded as unparsed before, so it is
						        // reported as not found with no external lookup; any other value
						        // goes on to douban.
						        if (data.equals("1")) {
									CustomToast.showWorningToast(activity, "抱歉，没有找到这本书");
						        } else {
						        	parseFromDouban(isbn);
								}
						    } else if (result.equals("9999")) {
						        CustomToast.showWorningToast(activity,"请求失败！");
						    }else {
						        CustomToast.showWorningToast(activity, "请求失败！");
						    }
						}
					}

				}

				@Override
				public void onStart() {
					if(activity!=null){
						dialog.show();
					}

				}

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					if(activity!=null){
						dialog.dismiss();
					}
				}
				
			});
		}
    }
	/**
	 * parse from douban
	 * if douban returns the book with this isbn13, it is added to the server,
	 * otherwise (or on failure) it is parsed from amazon
	 * @param isbn
	 */
    protected void parseFromDouban(final String isbn) {
		if(!XutilsHttpClient.isNetWorkAvaiable(this)){
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
		}else{
			String url = "https://api.douban.com/v2/book/isbn/" + isbn;
			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					if(activity!=null){
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(arg0.result);
						if(resultMap!=null){
						    // A reply carrying a "code" key is treated as an error, and a reply
						    // whose isbn13 differs from the requested one is rejected too; both
						    // fall through to scraping.
						    if (resultMap.containsKey("code") || (!JsonUtil.getItemString(resultMap, "isbn13").equals(isbn))) {
								parseFromYamaxun(isbn);
							} else {
								// The douban reply is forwarded to the server unchanged as the
								// book JSON.
								addBookBydouban(arg0.result, isbn);
							}
						}

					}

				}

				@Override
				public void onStart() {
					if(activity!=null){
						dialog.show();
					}

				}

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					if(activity!=null){
						// A transport failure also falls through to scraping; the new request
						// creates its own dialog, so dismissing this one afterwards does not
						// affect it.
						parseFromYamaxun(isbn);
						dialog.dismiss();
					}
				}
				
			});
		}
	}

	/**
	 * code for parsing from www.amazon.cn, www.amazon.com and dangdang
	 * using jsoup
	 * @param isbn
	 */
 	protected void parseFromYamaxun(final String isbn) {
 		
		if(!XutilsHttpClient.isNetWorkAvaiable(this)){
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
		}else{
			// The dialog is created on the UI thread, shown in onPreExecute and dismissed in
			// onPostExecute.
			final Dialog dialog = Const.createAnimationDailog(this);
	 		new AsyncTask<String, String, String>(){
	 			@Override
	 			protected String doInBackground(String... params) {
	 				// The jsoup calls below block on the network, so the whole scraping chain runs
	 				// in doInBackground and returns a book JSON string, or null when every source
	 				// fails.
	 				return realParseFromYamaxun(false);
	 			}
	 		
	 			@Override
	 			protected void onPreExecute() {
		 			if(activity!=null){
		 				dialog.show();
		 			}
	 				
	 			}
	 		
	 			/**
	 			 * code for parsing from www.amazon.cn;
	 			 * non-Chinese isbns go to www.amazon.com first
	 			 */
	 			protected String realParseFromYamaxun(Boolean fromParseFromYamaxun) {
	 				String strJson = null;
	 				// The flag marks a second attempt, so each site is tried at most once. An ISBN
	 				// starting with "9780" goes to amazon.com, then amazon.cn, then dangdang; one
	 				// starting with "9787" goes to amazon.cn, then amazon.com, then dangdang.
	 				if (!isbn.startsWith("9787") && !fromParseFromYamaxun) {
	 					strJson = parseFromYamaxunCom(false);
	 	 				return strJson;
					}
	 				try {
	 					String url = "http://www.amazon.cn/s/ref=nb_sb_noss?__mk_zh_CN=%E4%BA%9A%E9%A9%AC%E9%80%8A%E7%BD%91%E7%AB%99&url=search-alias%3Daps&field-keywords=" + isbn;
	 					Connection connect = Jsoup.connect(url).timeout(10000);
	 					Document doc = connect.get();
	 					// With no search results, the next source in the order above is tried.
	 					Elements elements = doc.select("li.s-result-item");
	 					if (elements.size() == 0) {
							if (fromParseFromYamaxun) {
								strJson = parseFromDangDang();
							} else {
								strJson = parseFromYamaxunCom(true);
							}
							return strJson;
						}
	 					// Takes the first detail-page link among all result items; its title
	 					// attribute is the book title and its href is the detail page fetched
	 					// next.
	 					Element element = elements.select("a.s-access-detail-page").first();
	 					if (element == null) {
							if (fromParseFromYamaxun) {
								strJson = parseFromDangDang();
							} else {
								strJson = parseFromYamaxunCom(true);
							}
	 						return strJson;
						}
	 					String title = element.attr("title");
	 					String href = element.attr("href");
	 					
	 					doc = Jsoup.connect(href).timeout(10000).get();
	 					// jsoup returns an empty string when nothing matches, so a detail page
	 					// without a front cover image counts as a miss and moves on to the next
	 					// source.
	 					String bookSrc = doc.select("img#imgBlkFront").attr("src");
	 					MyLog.d(TAG, "bookSrc = " + bookSrc);
	 					if (bookSrc == null || "".equals(bookSrc)) {
							if (fromParseFromYamaxun) {
								strJson = parseFromDangDang();
							} else {
								strJson = parseFromYamaxunCom(true);
							}
	 						return strJson;
						}
	 					String bookprice = doc.select("div#buyNewSection").select("span.price3P").text().trim();
	 					if (bookprice.length() > 0) {
	 						// Drops the leading character, for example "¥35.00" becomes "35.00".
	 						bookprice = bookprice.substring(1);
						}
	 					MyLog.d(TAG, "bookprice = " + bookprice);
	 					// No source in this chain fills the translator, so it is always sent
	 					// empty.
	 					String translator = "";
	 					String author = doc.select("div#byline").select("span.author.notFaded").select("a.a-link-normal").text();
	 					MyLog.d(TAG, "author = " + author);
	 					String pressTime = "";
	 					String press = "";
	 					elements = doc.select("div#detail_bullets_id").select("div.content").select("li");
	 					for (int i = 0; i < elements.size(); i++) {
	 						element = elements.get(i);
		 					String temp = element.text().trim();
		 					// The prefix is four characters, hence substring(4). For example, "Pub
		 					// X (Y)" after the prefix gives press "Pub X" and pressTime "Y";
		 					// without a '(' the whole remainder stays in press, untrimmed.
		 					if (temp.startsWith("出版社:")) {
		 						press = temp.substring(4);
		 						int find = press.indexOf('(');
		 						if (find >= 0) {
		 							pressTime = press.substring(find + 1);
		 							if (pressTime.endsWith(")")) {
		 								pressTime = pressTime.substring(0, pressTime.length() - 1);
									}
		 							press = press.substring(0, find).trim();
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
		 					String temp = element.html();
		 					// The description sits URL-encoded in the first quoted string after
		 					// bookDescEncodedData, for example "a%20b" decodes to "a b". If that
		 					// marker is absent, indexOf gives -1, substring throws, and the catch
		 					// moves on to the next source.
		 					if (temp.contains("bookDesc_iframe")) {
		 						bookDis = temp.substring(temp.indexOf("bookDescEncodedData"));
		 						bookDis = bookDis.substring(bookDis.indexOf('"') + 1);
		 						bookDis = bookDis.substring(0, bookDis.indexOf('"'));
		 						bookDis = URLDecoder.decode(bookDis,"UTF-8");
		 						break;
							}
	 					}
	 					MyLog.d(TAG, "bookDis = " + bookDis);

						String strIsbn10 = "";
						String strIsbn13 = "";
						// The input length decides which ISBN field is filled; any length other
						// than 10 or 13 leaves both empty.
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
	 					// The scraped fields are packed into one JSON object and handed to
	 					// addBookBydouban, the same call used for a douban reply.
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
	 					if (fromParseFromYamaxun) {
	 						strJson = parseFromDangDang();
	 					} else {
	 						strJson = parseFromYamaxunCom(true);
	 					}
	 				}
	 				// Reached only after the catch, so strJson holds whatever the fallback
	 				// returned.
	 				MyLog.e(TAG,"IOException");
	 				return strJson;
	 			}
	 			
	 			/**
	 			 * code for parsing from www.amazon.com
	 			 * using jsoup
	 			 */
	 			protected String parseFromYamaxunCom(Boolean fromParseFromYamaxun) {
	 				String strJson = null;
	 				try {
	 					// Same extraction as the amazon.cn version, with the selectors and the
	 					// English field prefix used by amazon.com.
	 					String url = "https://www.amazon.com/s/ref=nb_sb_noss?url=search-alias%3Daps&field-keywords=" + isbn;
	 					MyLog.d(TAG, "url = " + url);
	 					Connection connect = Jsoup.connect(url).timeout(10000);
	 					Document doc = connect.get();
	 					Elements elements = doc.select("li.s-result-item");
	 					if (elements.size() == 0) {
							if (fromParseFromYamaxun) {
								strJson = parseFromDangDang();
							} else {
								// On a first attempt the fallback is amazon.cn marked as a second
								// attempt, so that it goes on to dangdang rather than back here.
								strJson = realParseFromYamaxun(true);
							}
	 						return strJson;
						}
	 					Element element = elements.select("a.s-access-detail-page").first();
	 					if (element == null) {
							if (fromParseFromYamaxun) {
								strJson = parseFromDangDang();
							} else {
								strJson = realParseFromYamaxun(true);
							}
	 						return strJson;
						}
	 					String title = element.attr("title");
	 					String href = element.attr("href");
	 					MyLog.d(TAG, "title = " + title);
	 					MyLog.d(TAG, "href = " + href);
	 					
	 					doc = Jsoup.connect(href).timeout(10000).get();
	 					String bookSrc = doc.select("img#imgBlkFront").attr("src");
	 					MyLog.d(TAG, "bookSrc = " + bookSrc);
	 					if (bookSrc == null || "".equals(bookSrc)) {
							if (fromParseFromYamaxun) {
								strJson = parseFromDangDang();
							} else {
								strJson = realParseFromYamaxun(true);
							}
	 						return strJson;
						}
	 					// The price is read from the format swatches, and its leading character is
	 					// dropped as above.
	 					String bookprice = doc.select("div#tmmSwatches").select("span.a-color-price").text().trim();
	 					if (bookprice.length() > 0) {
	 						bookprice = bookprice.substring(1);
						}
	 					MyLog.d(TAG, "bookprice = " + bookprice);
	 					String translator = "";
	 					String author = doc.select("div#byline").select("span.author.notFaded").select("a.a-link-normal.contributorNameID").text();
	 					MyLog.d(TAG, "author = " + author);
	 					String pressTime = "";
	 					String press = "";
	 					elements = doc.select("div#detail-bullets").select("div.content").select("li");
	 					for (int i = 0; i < elements.size(); i++) {
	 						element = elements.get(i);
		 					String temp = element.text().trim();
		 					if (temp.startsWith("Publisher:")) {
		 						// "Publisher:" is ten characters, hence substring(10); the
		 						// parenthesis split works as in the amazon.cn version.
		 						press = temp.substring(10);
		 						int find = press.indexOf('(');
		 						if (find >= 0) {
		 							pressTime = press.substring(find + 1);
		 							if (pressTime.endsWith(")")) {
		 								pressTime = pressTime.substring(0, pressTime.length() - 1);
									}
		 							press = press.substring(0, find).trim();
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
		 					String temp = element.html();
		 					if (temp.contains("bookDesc_iframe")) {
		 						bookDis = temp.substring(temp.indexOf("bookDescEncodedData"));
		 						bookDis = bookDis.substring(bookDis.indexOf('"') + 1);
		 						bookDis = bookDis.substring(0, bookDis.indexOf('"'));
		 						bookDis = URLDecoder.decode(bookDis,"UTF-8");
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
	 					if (fromParseFromYamaxun) {
	 						strJson = parseFromDangDang();
	 					} else {
	 						strJson = realParseFromYamaxun(true);
	 					}
	 				}
	 				MyLog.e(TAG,"IOException");
	 				return strJson;
	 			}
	 			/**
	 			 * code for parsing from www.dangdang.com
	 			 * using jsoup
	 			 */
	 			protected String parseFromDangDang() {
	 				// Dangdang is the last source, so every miss or error here returns null, and
	 				// onPostExecute treats the ISBN as not found.
	 				String strJson = null;
	 				try {
	 					String url = "http://search.dangdang.com/?filter=0%7C0%7C0%7C0%7C0%7C1%7C0%7C0%7C0%7C0%7C0%7C0%7C0%7C&key=" + isbn;
	 					MyLog.d(TAG, "url = " + url);
	 					// Both dangdang requests send a desktop browser user agent string, while
	 					// the amazon requests use jsoup's default.
	 					Connection connect = Jsoup.connect(url).userAgent("Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0").timeout(10000);
	 					Document doc = connect.get();
	 					Elements elements = doc.select("ul.bigimg").select("li");
	 					Element element = null;
	 					if (elements.size() == 0) {
	 						return strJson;
						}
	 					element = elements.select("a.pic").first();
	 					if (element == null) {
	 						return strJson;
						}
	 					String title = element.attr("title").trim();
	 					String href = element.attr("href");
	 					MyLog.d(TAG, "title = " + title);
	 					MyLog.d(TAG, "href = " + href);
	 					
	 					doc = Jsoup.connect(href).userAgent("Mozilla/5.0 (Windows NT 6.1; rv:36.0) Gecko/20100101 Firefox/36.0").timeout(10000).get();
	 					// Unlike the amazon paths, a missing cover image here does not reject the
	 					// result; image is sent as an empty string.
	 					String bookSrc = doc.select("div#largePicDiv").select("img#largePic").attr("src");
	 					MyLog.d(TAG, "bookSrc = " + bookSrc);
	 					String bookprice = doc.select("div.price_info").select("span.price_d").text().trim();
	 					if (bookprice.length() > 0) {
	 						bookprice = bookprice.substring(1);
						}
	 					MyLog.d(TAG, "bookprice = " + bookprice);
	 					String translator = "";
	 					String author = "";
	 					String pressTime = "";
	 					String press = "";
	 					elements = doc.select("div.messbox_info").select("span");
	 					String temp = "";
	 					// Each info span is matched by prefix of three, four or five characters,
	 					// and the text after the prefix is kept trimmed; a later matching span
	 					// overwrites an earlier one.
	 					for (int i = 0; i < elements.size(); i++) {
	 						element = elements.get(i);
		 					temp = element.text();
		 					if (temp.startsWith("作者:")) {
		 						author = temp.substring(3).trim();
							}
		 					else if (temp.startsWith("出版社:")) {
		 						press = temp.substring(4).trim();
							}
		 					else if (temp.startsWith("出版时间:")) {
		 						pressTime = temp.substring(5).trim();
							}
	 					}
	 					MyLog.d(TAG, "author = " + author);
	 					MyLog.d(TAG, "press = " + press);
	 					MyLog.d(TAG, "pressTime = " + pressTime);
	 					
	 					String bookDis = "";
	 					bookDis = doc.select("div#detail_all").select("div#content").select("div.descrip").text().trim();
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
	 					JsonObject dataObject = new JsonObject();
	 					dataObject.addProperty("isbn10", strIsbn10);
	 					dataObject.addProperty("isbn13", strIsbn13);
	 					dataObject.addProperty("title", title);
	 					// Dangdang results use dangdang_link and dangdang_price instead of the
	 					// amazon fields.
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
	 				}
	 				MyLog.e(TAG,"IOException");
	 				return strJson;
	 			}
	 		
	 			@Override
	 			protected void onPostExecute(String result) {
		 			if(activity!=null){
		 				dialog.dismiss();
		 				// An empty result means every source failed; while hasResult and
		 				// isUnparsed are both false, the ISBN is recorded as unparsed before the
		 				// not-found warning.
		 				if (result == null || "".equals(result)) {
							CustomToast.show(SearchBookWithReadingActivity.this, R.drawable.toast_error,"未识别");
							if (!hasResult) {
	    			        	if (!isUnparsed) {
	    							addUnparsedIsbn(isbn);
								}
								CustomToast.showWorningToast(SearchBookWithReadingActivity.this, "抱歉，没有找到这本书");
			        		}
						} else {
							// A non-empty result is sent to the server the same way as a douban
							// reply.
							addBookBydouban(result, isbn);
						}
		 			}
	 				
	 			}
	 		
	 		}.execute();
		}
    }
    
    /**
     * Sends the ISBN and the book JSON string to the server; a non-empty decoded list in the reply
     * refreshes the search so the new book appears, and anything else shows an add-failed warning.
     */
    protected void addBookBydouban(String json,final String isbn) {
    	JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
    	// The book JSON travels as a string inside the inner object, which is serialized again
    	// under "J".
    	dataObject.addProperty("isbn", isbn);
    	dataObject.addProperty("json", json);
    	jsonObject.addProperty("J", dataObject.toString());
    	jsonObject.addProperty("C", 0);
    	String url = "http://app-server.example:83/Reading.svc/addBookByDoubanJson";
		final Dialog dialog = Const.createAnimationDailog(this);
    	XutilsHttpClient.sendHttpJson(this, HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				if(activity!=null){
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(arg0.result);
					if(resultMap!=null){
						String result = resultMap.get("M") + "";
					    if (result.equals("1001")) {
					    	String data = resultMap.get("J") + "";
							byte[] bData = Base64.decode(data);
							data = MessageGZIP.uncompressToString(bData, "UTF-8");
					    	List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
							if (datas == null || datas.size() == 0) {
						        CustomToast.showWorningToast(activity, "添加失败");
							}
							else {
								onRefresh();
							}
					    } else {
					        CustomToast.showWorningToast(activity, "添加失败");
					    }
					}
				}

			}

			@Override
			public void onStart() {
				if(activity!=null){
					dialog.show();
				}

			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				if(activity!=null){
					dialog.dismiss();
					 CustomToast.showWorningToast(SearchBookWithReadingActivity.this, "添加失败");
				}
			}
    	});
    }
    
    /**
     * Records the ISBN on the server as unparsed; on success only the dialog is dismissed.
     */
    protected void addUnparsedIsbn(final String isbn){
		if(!XutilsHttpClient.isNetWorkAvaiable(this)){
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
		}else{
			String url = "http://app-server.example:83/Reading.svc/addUnparsedIsbn/" + isbn;
			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> arg0) {
					if(activity!=null){
						dialog.dismiss();
					}

				}

				@Override
				public void onStart() {
					if(activity!=null){
						dialog.show();
					}

				}

				@Override
				public void onFailure(HttpException arg0, String arg1) {
					if(activity!=null){
						// On failure, isUnparsed becomes true and scraping runs once more; if that
						// also finds nothing, onPostExecute skips addUnparsedIsbn, so this retry
						// happens at most once per lookup.
						isUnparsed = true;
						parseFromYamaxun(isbn);
						dialog.dismiss();
					}
				}
				
			});
		}
    }
}
