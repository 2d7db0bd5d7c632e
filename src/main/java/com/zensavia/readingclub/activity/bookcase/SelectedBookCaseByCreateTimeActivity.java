/*
 * Lists the user's own books ordered by when they were added, lets the user tick books, and on
 * confirm hands the chosen books to whichever calling screen is open. The source code passed at
 * launch picks the server endpoint, the selection limit and where the books go. Pages of ten are
 * fetched using the adapter's current count as the offset, so a refresh clears the adapter first.
 * Each tap flips an item's "selectedBook" flag, and the selection is then rebuilt from the
 * adapter. Confirm reaches other screens through their static instance fields, then closes the
 * chain of picker screens.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.booklist.AddBookWithChildrenBooklistActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity2;
import com.zensavia.readingclub.activity.booklist.CreateActivityBooklistActivity;
import com.zensavia.readingclub.activity.readedbook.LatestReadBookActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseBooksFromStoreActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ModifyTopicActivity;
import com.zensavia.readingclub.activity.tabdiscuss.PublishTopicActivity;
import com.zensavia.readingclub.activity.tabreading.AddSearchReadBookActivity;
import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;
import com.zensavia.readingclub.adapter.SelectedBookCaseByCreateTimeAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的藏书，按照添加时间排序
 *
 */
public class SelectedBookCaseByCreateTimeActivity extends PullToRefreshBottomLoadActivity implements AdapterView.OnItemClickListener {

	/**
	 * Read from the "code" extra, or -1 when absent; every branch in loading, tapping and
	 * confirming compares against it.
	 */
	private int mCode; // 来源页面的代码
	/**
	 * Placed in the request path for several endpoints, and sent as "childId" when books are added
	 * to reading.
	 */
	private int mPk; // 书单的id或则是活动的id,或孩子的id
	/**
	 * A value of 1 sends edit-booklist additions through
	 * AddSearchBookListActivity.addBooksToBookList instead of the open booklist screen.
	 */
	private int mSpecialTopicType;// 专题类型
	private SelectedBookCaseByCreateTimeAdapter mAdapter;
	/**
	 * Holds the adapter's own item maps whose "selectedBook" is 1; dealSelectedList rebuilds it
	 * after every change.
	 */
	private ArrayList<Map<String, Object>> mSelectedList;
	/**
	 * The started class is whatever cls the caller passes, so the extra keys must match those read
	 * in onCreate of that class.
	 */
	public static void launch(Context cxt, Class<?> cls,int code,int pk,int specialTopicType) {
		Intent intent = new Intent(cxt, cls);
		intent.putExtra("code", code);
		intent.putExtra("specialTopicType", specialTopicType);
		intent.putExtra("pk", pk);
		cxt.startActivity(intent);
	}

	
	/**
	 * Other screens reach this one through this field; it is set in onCreate and cleared in
	 * onDestroy.
	 */
	public static SelectedBookCaseByCreateTimeActivity selectedBookCaseByCreateTimeActivity = null;

	@Override
	@SuppressLint("InflateParams")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookcase_by_createtime);
		selectedBookCaseByCreateTimeActivity = this;
		setTitle("添加时间");
		Intent vIntent = getIntent();
		// Finishing here and returning keeps the extras from being read when there is no intent.
		if (vIntent == null) {
			finish();
			return;
		}
		this.mCode = vIntent.getIntExtra("code", -1);
		this.mPk = vIntent.getIntExtra("pk", -1);
		this.mSpecialTopicType=vIntent.getIntExtra("specialTopicType", 0);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		((TextView) findViewById(R.id.title_right_tv)).setText("确认");
		// The confirm button stays hidden until dealSelectedList finds at least one selected book.
		findViewById(R.id.title_right_tv).setVisibility(View.GONE);
		mSelectedList = new ArrayList<Map<String, Object>>();
		mAdapter = new SelectedBookCaseByCreateTimeAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setOnItemClickListener(this);
		// The first page is loaded through the same path as pull-to-refresh.
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		selectedBookCaseByCreateTimeActivity = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		Map<String, Object> vItem = mAdapter.getItem(arg2);
		int pk = JsonUtil.getItemInt(vItem, "pk");// 被点击这本书籍的ID
		// A limit only blocks adding a new book; tapping an already selected book still clears it.
		// Example: with 9 selected under CODE_READED_BOOKS, tapping a tenth shows the toast, while
		// tapping one of the nine drops the count to 8.
		if (this.mCode == AddSearchBookListActivity.CODE_READED_BOOKS && this.mSelectedList != null && this.mSelectedList.size() == 9 && !containCurrentBook(pk)) {
			CustomToast.showWorningToast(activity, "最多只能选择9本书");
		} else if (this.mCode == AddSearchBookListActivity.CODE_TOPIC && this.mSelectedList != null && this.mSelectedList.size() == 9 && !containCurrentBook(pk)) {
			CustomToast.showWorningToast(activity, "最多只能选择9本书");
		} else if(this.mCode == AddSearchBookListActivity.CODE_EDITBOOK_LIST
					&& this.mSelectedList != null
					&& this.mSelectedList.size() == 9
					&& !containCurrentBook(pk)) {
			CustomToast.showWorningToast(activity, "最多只能选择9本书");
		}else if (this.mCode == AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST && this.mSelectedList != null && this.mSelectedList.size() == 10 && !containCurrentBook(pk)) {
			CustomToast.showWorningToast(activity, "最多只能选择10本书");
		} else {
			// A flag of 1 becomes 0, and any other value becomes 1.
			vItem.put("selectedBook", (JsonUtil.getItemInt(vItem, "selectedBook") == 1) ? 0 : 1);
			mAdapter.notifyDataSetChanged();
			// Rebuilding after the flip keeps the limit checks and the confirm count in step with
			// the adapter.
			dealSelectedList();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			// Children booklists take their own confirm path; every other code goes through
			// confirmOther.
			if(this.mCode==AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST){
				confirmChildrenBooklist();
			}else{
				confirmOther();
			}
			break;
		default:
			break;
		}
	}

	private void confirmOther(){
		// Works on fresh maps built from the selection, not on the adapter's items.
		List<Map<String, Object>> listBookWeRead=toBookWeRead();
		String vBookIds = "";
		List<Map<String,Object>>readbooklistMap=new ArrayList<Map<String, Object>>();
		for (Map<String, Object> mapBookWeRead : listBookWeRead) {
			int vBookId = BookUtils.getBookId(mapBookWeRead);
			// Each id is followed by a comma, trimmed below. Example: ids 12 and 34 give "12,34,"
			// here.
			vBookIds += vBookId + ",";
			readbooklistMap.add(mapBookWeRead);
			
			//发布和修改话题
			if(PublishTopicActivity.publishTopicActivity != null){
				// Each selected book is pushed one at a time into any open topic or reading
				// screen.
				PublishTopicActivity.publishTopicActivity.addData(mapBookWeRead);
			}
			// The discussion details screen receives books only when no modify-topic screen is
			// open.
			if(ModifyTopicActivity.modifyTopicActivity != null){
				ModifyTopicActivity.modifyTopicActivity.addData(mapBookWeRead);
			}else{
				if(DiscussDetailsActivity.discussDetailsActivity != null){
					DiscussDetailsActivity.discussDetailsActivity.addData(mapBookWeRead);
				}
			}
			//发布和修改阅读
			if(AddSearchReadBookActivity.addSearchReadBookActivity != null && PublishReadBookActivity.publishReadBookActivity != null){
				// When both the reading search and the publish screens are open, books go straight
				// to the publish screen and the search screen is closed.
				PublishReadBookActivity.publishReadBookActivity.addData(mapBookWeRead);
				if(AddSearchReadBookActivity.addSearchReadBookActivity != null){
					AddSearchReadBookActivity.addSearchReadBookActivity.finish();
				}
			}
			
		}				
		// With a reading search screen open but no publish screen, a new publish screen is started
		// carrying all selected books as JSON, and the pickers are closed.
		if(AddSearchReadBookActivity.addSearchReadBookActivity != null && PublishReadBookActivity.publishReadBookActivity == null){
			PublishReadBookActivity.launch(SelectedBookCaseByCreateTimeActivity.this, 0, JsonUtil.objectToJson(readbooklistMap));
			if(AddSearchReadBookActivity.addSearchReadBookActivity != null){
				AddSearchReadBookActivity.addSearchReadBookActivity.finish();
			}
			directoryFinish();
		}else{
			if(AddSearchBookListActivity.addSearchBookListActivity!=null){
				AddSearchBookListActivity.addSearchBookListActivity.finish();
			}
			if (vBookIds.length() > 0) {
				// Drops the trailing comma, turning "12,34," into "12,34"; an empty string is left
				// as is.
				vBookIds = vBookIds.substring(0, vBookIds.length() - 1);
			}
			if (TagBooksActivity.tagBooksActivity != null) {
				TagBooksActivity.tagBooksActivity.addBooks(vBookIds);
			}
			// The second booklist info screen only takes books when the source is CODE_BOOK_LIST.
			if (BookListInfoActivity2.bookListInfoActivity2 != null && mCode == AddSearchBookListActivity.CODE_BOOK_LIST) {
				BookListInfoActivity2.bookListInfoActivity2.addBooksToBookList(vBookIds); // 书单添加书籍
			}
			if(mCode==AddSearchBookListActivity.CODE_EDITBOOK_LIST){
				if(mSpecialTopicType==1){//添加书籍到书单
					// Returns without calling directoryFinish, so this screen is not closed on
					// this path.
					AddSearchBookListActivity.addBooksToBookList(mSpecialTopicType,mPk, vBookIds, this);
					return;
				}else{
					if(BookListInfoActivity.bookListInfoActivity != null){//添加书籍到书单
						BookListInfoActivity.bookListInfoActivity.addBooksToBookList(vBookIds);
					}
				}
			}
			// For code 56 with the latest-read screen open, the ids go to the server, and the
			// screens close only after that request reports success.
			if(LatestReadBookActivity.latestReadBookActivity!=null && mCode==56){
				AddBookToRead(vBookIds);
			}else{
				if (mCode == AddSearchBookListActivity.CODE_BATCH_REMOVE_BOOK && BookStoreActivity.bookStoreActivity != null) {
					BookStoreActivity.bookStoreActivity.batchRemoveBooks(vBookIds);
				}
				if (mCode == AddSearchBookListActivity.CODE_ADD_COLLECT_BOOK && BookStoreActivity.bookStoreActivity != null) {
					BookStoreActivity.bookStoreActivity.addPossessionBooks(vBookIds);
				}
				if (mCode == AddSearchBookListActivity.CODE_ADD_IDLE_BOOK && BookStoreActivity.bookStoreActivity != null) {
					BookStoreActivity.bookStoreActivity.addIdleBooks(vBookIds);
				}
				// Every other code closes the picker screens right after handing over the ids.
				directoryFinish();
			}
		}		
		
	}
	
	/**
	 * Passes the converted selection to the activity booklist screen, closes the add-book screen,
	 * then the pickers.
	 */
	private void confirmChildrenBooklist(){
		if(CreateActivityBooklistActivity.createActivityBooklistActivity != null){
			CreateActivityBooklistActivity.createActivityBooklistActivity.addBooks(toBookWeRead());
		}
		if(AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity!=null){
			AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity.finish();
		}
		directoryFinish();
	}
	
	@Override
	public void onRefresh() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		// Clearing the adapter resets the count to 0, so the next request starts at offset 0;
		// dealSelectedList then empties the selection and hides confirm.
		mAdapter.clear();
		dealSelectedList();
		getBookCaseByCreateTime();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		// Loads the next page, using the number of items already in the adapter as the offset.
		getBookCaseByCreateTime();
	}

	private void getBookCaseByCreateTime() {
		// 格式：已加载数量/每页数量/1
		String vCountSize = "" + mAdapter.getCount() + "/" + 10 + "/1";
		String vUrl = "";
		// The endpoint depends on mCode. Collect and idle requests omit mPk, and the default
		// passes userId twice.
		if (mCode == 56) {
			 vUrl = String.format("%s/%s/%d/%s", "http://www.app-server.example:83/Reading.svc/queryMyBookByAddTimeForAddToRead", MainActivity.userId, this.mPk,vCountSize);
		} else if (mCode == AddSearchBookListActivity.CODE_BOOK_LIST) {
			vUrl = String.format("%s/%s/%d/%s", "http://www.app-server.example:83/Reading.svc/queryMyBookByAddTimeAddUserBooklistBook", MainActivity.userId, this.mPk, vCountSize);
		} else if(mCode == AddSearchBookListActivity.CODE_EDITBOOK_LIST){
			vUrl = String.format("%s/%s/%d/%s", "http://www.app-server.example:83/Reading.svc/queryMyBookByAddTimeForAddBooklistBook", MainActivity.userId, this.mPk, vCountSize);
		}else if (mCode == AddSearchBookListActivity.CODE_CLASSIFY_ADDTAG) {
			vUrl = String.format("%s/%s/%d/%s", "http://www.app-server.example:83/Reading.svc/queryMyBookByAddTimeForBookClassify", MainActivity.userId, this.mPk, vCountSize);
		} else if (mCode == AddSearchBookListActivity.CODE_ADD_COLLECT_BOOK) {
			vUrl = String.format("%s/%s/%s", "http://www.app-server.example:83/Reading.svc/queryMyBookByAddTimeForAddPrivateBook", MainActivity.userId, vCountSize);
		} else if (mCode == AddSearchBookListActivity.CODE_ADD_IDLE_BOOK) {
			vUrl = String.format("%s/%s/%s", "http://www.app-server.example:83/Reading.svc/queryMyBookByAddTimeForAddIdleBook", MainActivity.userId, vCountSize);
		} else {
			vUrl = String.format("%s/%s/%s/%s", "http://www.app-server.example:83/Reading.svc/queryUserBookByAddTime", MainActivity.userId, MainActivity.userId, vCountSize);
		}
		JsonObject vJsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, vUrl, vJsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				if (activity == null)
					return;
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				// Ends the loading state before parsing, so a bad body still stops the spinner.
				endLoad(true);
				Map<String, Object> mapData = JsonUtil.jsonToMap(responseInfo.result);
				if (mapData == null) {
					return;
				}
				String vM = "" + mapData.get("M");
				// Only status "1001" is handled as success. Its "J" value is Base64-decoded,
				// gzip-decompressed as UTF-8 and parsed as a list of maps.
				if (vM.equals("1001")) {
					String vJ = "" + mapData.get("J");
					List<Map<String, Object>> listData = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(vJ), "UTF-8"));
					if (listData != null) {
						mAdapter.setData(listData);
						// A page shorter than ten means no more pages. For example, 7 items turns
						// off bottom loading.
						mLoadListView.hasMoreLoad(listData != null && listData.size() >= 10);
					}
				} else {
					CustomToast.showWorningToast(activity, "请求失败！");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity == null)
					return;
				// A failed request only ends loading; no toast is shown.
				endLoad(false);
			}
		});
	}

	/**
	 * Matches on "pk" by linear scan; an empty selection returns false.
	 */
	private boolean containCurrentBook(int pk) {
		if (this.mSelectedList == null || this.mSelectedList.size() == 0)
			return false;
		for (Map<String, Object> temp : this.mSelectedList) {
			int vBookId = JsonUtil.getItemInt(temp, "pk");
			if (vBookId == pk)
				return true;
		}
		return false;
	}

	private void dealSelectedList() {
		mSelectedList.clear();
		// Scans every loaded item, so the selection covers all loaded pages.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			Map<String, Object> vItem = mAdapter.getItem(i);
			int selectedBook = JsonUtil.getItemInt(vItem, "selectedBook");
			if (selectedBook == 1) {
				mSelectedList.add(vItem);
			}
		}
		// Confirm is shown only with at least one book, and its label carries the count.
		findViewById(R.id.title_right_tv).setVisibility(mSelectedList.size() > 0 ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.title_right_tv)).setText(String.format("确认(%d)", mSelectedList.size()));
	}

	/**
	 * Builds new maps holding a fixed set of fields, with the list's "pk" stored under both "pk"
	 * and "bookId".
	 */
	private List<Map<String, Object>> toBookWeRead() {
		List<Map<String, Object>> listBookWeRead = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> vItem : this.mSelectedList) {
			Map<String, Object> mapBookWeRead = new HashMap<String, Object>();
			mapBookWeRead.put("pk", JsonUtil.getItemInt(vItem, "pk"));
			mapBookWeRead.put("bookId", JsonUtil.getItemInt(vItem, "pk"));
			mapBookWeRead.put("name", JsonUtil.getItemString(vItem, "name"));
			mapBookWeRead.put("frontCover", JsonUtil.getItemString(vItem, "frontCover"));
			mapBookWeRead.put("frontCoverWidth", JsonUtil.getItemInt(vItem, "frontCoverWidth"));
			mapBookWeRead.put("frontCoverHeight", JsonUtil.getItemInt(vItem, "frontCoverHeight"));
			mapBookWeRead.put("myStar", JsonUtil.getItemInt(vItem, "myStar"));
			mapBookWeRead.put("star", JsonUtil.getItemDouble(vItem, "star"));
			listBookWeRead.add(mapBookWeRead);
		}
		return listBookWeRead;
	}
	/**
	 * Finishes each picker screen that is open, then this one.
	 */
	private void directoryFinish(){
		if(ChooseBooksFromStoreActivity.chooseBooksFromStoreActivity!=null){
			ChooseBooksFromStoreActivity.chooseBooksFromStoreActivity.finish();
		}
		if(SelectedBookCaseDirectoryActivity.selectedBookCaseDirectoryActivity!=null){
			SelectedBookCaseDirectoryActivity.selectedBookCaseDirectoryActivity.finish();
		}
		if(AddCollectBooksActivity.addCollectBooksActivity!=null){
			AddCollectBooksActivity.addCollectBooksActivity.finish();
		}	
		if(AddIdleBooksActivity.addIdleBooksActivity!=null){
			AddIdleBooksActivity.addIdleBooksActivity.finish();
		}
		finish();
	}

	/**
	 * 将选择的书添加到阅读
	 */
	
	private void AddBookToRead(final String vBookIds) {
		// With no network a toast is shown and no request is sent.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
			return;
		}
		String vUrl = "http://www.app-server.example:83/Reading.svc/addToReadBookV3";
		JsonObject vJsonData = new JsonObject();
		vJsonData.addProperty("userId", MainActivity.userId);
		vJsonData.addProperty("childId", this.mPk);
		vJsonData.addProperty("bookIds", vBookIds);
		
		JsonObject vJsonObject = new JsonObject();
		// The inner JSON is sent as a string under "J", next to "C" set to 0.
		vJsonObject.addProperty("C", 0);
		vJsonObject.addProperty("J", vJsonData.toString());

		// The dialog is shown when the request starts and dismissed on success or failure.
		final Dialog dialog = Const.createAnimationDailog(this);
        XutilsHttpClient.sendHttpJson(
                this,HttpRequest.HttpMethod.POST,vUrl,vJsonObject.toString(),new RequestCallBack<String>(){

			@Override
			public void onStart() {
				if(activity==null) return;
                dialog.show();
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity==null) return;
				dialog.dismiss();
				Map<String, Object> mapData = JsonUtil.jsonToMap(responseInfo.result);
				if (mapData == null) {
					return;
				}
				String vM = "" + mapData.get("M");
				if (vM.equals("1001")) {
					String vJ = "" + mapData.get("J");
					// Only a "J" of "1" counts as added. It then returns RESULT_OK with
					// "addtoreadchoosesuccess" set to true before closing the pickers.
					if(!vJ.equals("1")){
						CustomToast.showWorningToast(activity, "添加失败！");
					} else{
						Intent intnetBack=new Intent();
						intnetBack.putExtra("addtoreadchoosesuccess", true);
						setResult(RESULT_OK, intnetBack);						
						directoryFinish();
					}
				} else {
					CustomToast.showWorningToast(activity, "请求失败！");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(activity==null) return;
				// Failure only dismisses the dialog and leaves this screen open.
				dialog.dismiss();
			}
			
		});
	}

}
