/*
 * Screen for posting a new reading record or editing an existing one: it lists the chosen books
 * with per-book star ratings, records who did the reading and how many books were read, and posts
 * everything to a remote service. Launch extras choose the mode, since a readBookInfo JSON means
 * edit mode and a bare pkid means a new post. onCreate loads any passed books into GridImgAdapter,
 * then getAllChild fetches the user's children so the who-read tags can be built. The mCType,
 * mStars and mReadingCount fields are shared by onClick, addData, the rating popup and
 * postReadingRead, which reads them all when it builds the request.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.activity.togetherread.SingleGradeReadingsSelectedBookActivity;
import com.zensavia.readingclub.activity.togetherread.SingleGradeReadingsWithLevelActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.fragment.ReadingFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.GradeReadingSelectedPopup;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PublishReadBookActivity extends ChoosePhotoActivity{
	/**
	 * Largest number of books the grid holds; addData ignores new books once this many are
	 * present, and it is also used as the adapter's maxsize.
	 */
	private final int MAXNUM_1 = 9;
	private LinearLayout llWhoRead,llWho;
	private GridView mGridView;
	private GridImgAdapter mAdapter ;
	/**
	 * Holds the live instance so other classes can reach it; set in onCreate only after the pk
	 * check passes, and cleared in onDestroy.
	 */
	public static PublishReadBookActivity publishReadBookActivity;
	/**
	 * Edit-mode entry: the JSON record supplies pk, books, content, reading amount and readers,
	 * and onCreate parses it.
	 */
	public static void launch(Activity act, String readBookInfo){
		Intent intent = new Intent(act, PublishReadBookActivity.class);
		intent.putExtra("readBookInfo", readBookInfo); //该变量是要携带的数据
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);		
	}
	/**
	 * @param pkid 阅读Id
	 * @param bookInfoList 多本书
	 */
	public static void launch(Activity act, int pkid, String bookInfoList){
		Intent intent = new Intent(act, PublishReadBookActivity.class);
		intent.putExtra("pkid", pkid); //该变量是要携带的数据
		intent.putExtra("bookInfoList", bookInfoList); //一本或多本书
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);		
	}
	
	/**
	 * New-post entry tied to a learning-group level; a level id above zero makes onCreate show the
	 * level selector set to this code.
	 */
	public static void launch(Activity act, int pkid,int learningGroupLevelId, String learningGroupLevelCode, String bookInfoList){
		Intent intent = new Intent(act, PublishReadBookActivity.class);
		intent.putExtra("pkid", pkid); //该变量是要携带的数据
		intent.putExtra("learningGroupLevelId", learningGroupLevelId);
		intent.putExtra("learningGroupLevelCode", learningGroupLevelCode);
		intent.putExtra("bookInfoList", bookInfoList); //一本或多本书
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);		
	}


	private TextView tvRight;
	private final String rWhoRead = "我自己";
	private final String rMyselfGuid = "0";
	/**
	 * Guids of the readers picked under who-read, with "0" standing for the user; posted joined by
	 * commas as childIds.
	 */
	private ArrayList<String> mCType = new ArrayList<String>();
	private String readBookContent = "";
	private LinearLayout llReadingCount;
	private TextView tvReadingAmount,tvModifyAmount;
	private EditText contentET;
	private SingleChoosePopup mSingleChoosePopup;
	private Dialog dialog;
	private int pk;
	private String readBookInfo, childArrayJson="", bookInfoList;
	/**
	 * Number of books reported as read; it can go above the number of books in the grid through
	 * modifyCount and is posted as readingAmount.
	 */
	private int mReadingCount = 0;
	private int mLearningGroupLevelId = 0;
	private TextView tvSelectedTag;
	private LinearLayout llLearningGroupLevel;
	private String mLearningGroupLevelCode = "";
	private GradeReadingSelectedPopup mGradeReadingSelectedPopup;
	private List<Map<String,Object>> mCategorys;
	/**
	 * One map per rated book holding bookId and star (1–5), posted as the JSON score field;
	 * removeSelectedBook keeps at most one entry for each book.
	 */
	private List<Map<String,Object>> mStars = new ArrayList<Map<String,Object>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared before setContentView so the base class does not add its own title bar, since
		// this layout has its own left and right title views.
		mHaveTitleView = false;
		// The default of -1 marks "no record"; an edit payload below replaces it, and if it is
		// still -1 the screen closes at once.
		pk = getIntent().getIntExtra("pkid", -1);
		readBookInfo = getIntent().getStringExtra("readBookInfo");
		bookInfoList = getIntent().getStringExtra("bookInfoList");
		mLearningGroupLevelId = getIntent().getIntExtra("learningGroupLevelId", mLearningGroupLevelId);
		mLearningGroupLevelCode = getIntent().getStringExtra("learningGroupLevelCode");
		// Edit mode: every field comes from the saved record, and readers are restored either as
		// the user alone (parentsFlag 1) or as the guid of each child in childDataArrayJson.
		if (!TextUtils.isEmpty(readBookInfo)){
			Map<String,Object> objReadBook = JsonUtil.jsonToMap(readBookInfo);
			if (objReadBook!=null){
				pk = JsonUtil.getItemInt(objReadBook, "pk");
				mReadingCount = JsonUtil.getItemInt(objReadBook, "readingAmount");
				bookInfoList = JsonUtil.getItemString(objReadBook, "bookArrayJson");
				readBookContent = JsonUtil.getItemString(objReadBook, "content");
				childArrayJson = JsonUtil.getItemString(objReadBook, "childDataArrayJson");
				// Because parentsFlag is checked first, a record flagged for the user alone
				// ignores any child list it also carries.
				if (JsonUtil.getItemInt(objReadBook, "parentsFlag")==1){
					mCType.add("0");
				}else if (!TextUtils.isEmpty(childArrayJson)){
					List<Map<String, Object>> datas = JsonUtil.jsonToList(childArrayJson);
					for(int i=0;i<datas.size();i++){
						mCType.add(JsonUtil.getItemString(datas.get(i),"guid"));
					}
				}
			}
		}
		// Returning before setContentView means none of the views exist, so nothing below may run
		// in this case.
		if (pk==-1){ finish();return;}
		setContentView(R.layout.activity_publish_readbook);
		publishReadBookActivity = this;
		// The level selector stays hidden unless a level id above zero was passed, and
		// tvSelectedTag and llLearningGroupLevel stay null in that case; modifyCategory checks for
		// this.
		if (mLearningGroupLevelId>0){
			llLearningGroupLevel = (LinearLayout) findViewById(R.id.llLearningGroupLevel);
			llLearningGroupLevel.setVisibility(View.VISIBLE);
			llLearningGroupLevel.setOnClickListener(this);
			tvSelectedTag = (TextView) findViewById(R.id.tvSelectedTag);
			tvSelectedTag.setText(mLearningGroupLevelCode);
		}
		llWhoRead = (LinearLayout) findViewById(R.id.llWhoRead);
		llWho = (LinearLayout) findViewById(R.id.llWho);
		mGridView = (GridView) findViewById(R.id.gridview);
		// One column only until the first notifyDataSetChanged, which switches the adapter to
		// three columns.
		mGridView.setNumColumns(1);
		mGridView.setSelector(R.color.transparent);
		mAdapter = new GridImgAdapter(mGridView,this);
		mGridView.setAdapter(mAdapter);
		mGridView.setVisibility(View.GONE);
		tvReadingAmount = (TextView) findViewById(R.id.tvReadingAmount);
		tvModifyAmount = (TextView) findViewById(R.id.tvModifyAmount);
		llReadingCount = (LinearLayout) findViewById(R.id.llReadingCount);
		contentET = (EditText) findViewById(R.id.tvIntro);
		tvRight = (TextView) findViewById(R.id.title_right_tv);
		findViewById(R.id.title_left_tv).setOnClickListener(this);
		tvRight.setOnClickListener(this);
		findViewById(R.id.book_ll).setOnClickListener(this);
		tvModifyAmount.setOnClickListener(this);
		contentET.setText(readBookContent);
		contentET.setSelection(contentET.getText().length());
		// Books passed in are loaded before getAllChild is called. In new-post mode each one adds
		// one to the count (e.g. 3 books give 3), while edit mode keeps the saved readingAmount.
		if (!TextUtils.isEmpty(bookInfoList)){
			mAdapter.clear();
			// maxsize stays at its default of zero until this point or a tap on book_ll, so no add
			// placeholder is shown before then.
			mAdapter.maxsize = MAXNUM_1;
			List<Map<String,Object>> bookList =  JsonUtil.jsonToList(bookInfoList);
			for(int i=0;i<bookList.size();i++){
				if (TextUtils.isEmpty(readBookInfo)){
					mReadingCount ++;
				}
				mAdapter.addItem(bookList.get(i));
			}
			mAdapter.notifyDataSetChanged();
			changeReadingCount();
		}
		// The who-read tags depend on this async request, so until it returns mCType may still be
		// empty.
		getAllChild(); 
	}
	@Override
	protected void onDestroy() {
		publishReadBookActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Asks for confirmation first; only the positive button calls delReadBook.
		case R.id.tvDelete: //删除读后记录
			dialog = ((BaseActivity)(v.getContext())).createYesNoDialog(v.getContext(), "确定", "取消", "确认要删除这条阅读记录么？", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == Dialog.BUTTON_POSITIVE) { //确定返回的状态，其中int which代表按钮的代码。
						delReadBook();
					}
				}

			});
			dialog.show();
			break;
		// Closes popups and the keyboard before validating and posting.
		case R.id.title_right_tv://发表
			dismissPopup();
			postReadingRead();
			break;
		case R.id.title_left_tv:
			hideSoftInput(contentET);
			dismissPopup();
			finish();
			break;
		// Picking books again starts from nothing: grid, count and ratings are all cleared, and
		// books chosen in the search screen must be added back, for example through addData.
		case R.id.book_ll://添加书籍
			mAdapter.clear();
			mReadingCount = 0; mStars.clear();
			// Setting maxsize here brings back the add placeholder cell after the clear.
			mAdapter.maxsize = MAXNUM_1;
			dismissPopup();
			AddSearchReadBookActivity.launch(this, AddSearchReadBookActivity.class);
			break;
		case R.id.llLearningGroupLevel:
			selectedCategory(v);
			break;
		case R.id.tvModifyAmount:
			modifyCount(activity, mReadingCount);
			break;
		// A cell with no book tag is the add placeholder and opens the book search; a book cell
		// opens a one-item delete popup.
		case R.id.ivPic://书籍
			dismissPopup();
			if (v.getTag(R.id.tag_id)==null)
				AddSearchReadBookActivity.launch(this, AddSearchReadBookActivity.class);
			else{
				if (mSingleChoosePopup!=null&&mSingleChoosePopup.isShowing()) mSingleChoosePopup.dismiss();
				final Object objBook = v.getTag(R.id.tag_id);
				mSingleChoosePopup = new SingleChoosePopup(this);
				mSingleChoosePopup.setData(null, new String[]{"<font color=\"#FF5A60\">删除</font>"}, true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int itemBookId = BookUtils.getBookId((Map<String, Object>) objBook);
						mAdapter.removeItem(objBook);
						mAdapter.notifyDataSetChanged();
						removeSelectedBook(itemBookId);
						// getCount includes the placeholder, so a result of 1 means the grid has
						// no books left and the count returns to 0; otherwise it drops by one.
						// Example: removing the second of 2 books gives getCount 1 and a count of
						// 0.
						if (mAdapter.getCount()==1){
							mReadingCount = 0;
						}else{
							mReadingCount --;	
						}
						changeReadingCount();
					}
				});
				mSingleChoosePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
			break;
		// Both the rating bar and the "add score" label open a five-choice star popup for the book
		// stored in the tag.
		case R.id.llbar://书本打分
		case R.id.tvAddScore://书本打分
			dismissPopup();
			if (v.getTag(R.id.tag_id)!=null){
				final Map<String, Object> mapBook = (Map<String, Object>) v.getTag(R.id.tag_id);
				String bookName = JsonUtil.getItemString(mapBook, "name");
				final int bookId = BookUtils.getBookId(mapBook);
				if (mSingleChoosePopup!=null&&mSingleChoosePopup.isShowing()) mSingleChoosePopup.dismiss();
				mSingleChoosePopup = new SingleChoosePopup(this);
				mSingleChoosePopup.setData(bookName, new String[]{"★ 1 星","★★ 2 星","★★★ 3 星","★★★★ 4 星","★★★★★ 5 星"}, true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Object o = v.getTag(R.id.tag_id);
						// The option's tag is its zero-based index, so the third option (index 2)
						// stores 3 stars. The old entry for the book is removed first, and myStar
						// is written into the book map so getScoreTitle and the cell's RatingBar
						// see the rating.
						if (o!=null&&o instanceof Integer){
							int selectedIndex = Integer.parseInt(o.toString());
							Map<String, Object> mapStar = new HashMap<String, Object>();
							mapStar.put("bookId", bookId);mapStar.put("star", selectedIndex+1);
							removeSelectedBook(bookId);
							mStars.add(mapStar);
							mapBook.put("myStar", selectedIndex+1); mAdapter.notifyDataSetChanged();
						}
					}
				});
				mSingleChoosePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Deletes the record with pk as a URL path segment through a GET request, after the
	 * confirmation in onClick.
	 */
	private void delReadBook(){//删除读后记录
		String url = "http://server.example:83/Reading.svc/deleteReadingRecordV2/"+pk;
		final Dialog dialog = Const.createAnimationDailog(activity);
		XutilsHttpClient.sendHttpJson(activity, com.lidroid.xutils.http.client.HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				dialog.dismiss();
				@SuppressWarnings("unchecked")
				Map<String, Object> resultMap = JsonUtil
				.jsonToMap(responseInfo.result);
				if (resultMap != null) {
					// The code only goes on when M is "1001" and J is "1"; it then tells the
					// reading list, the open record screen and the grade screen to drop or reload
					// the record before closing.
					if (("" + resultMap.get("M")).equals("1001")) {
						String data = "" + resultMap.get("J");
						if (!"1".equals(data)){
							CustomToast.showWorningToast(activity, "删除失败！");
							return;
						}
						ReadingFragment.sendRefreshRemoveData(activity,1,pk);
						if (ReadRecordActivity.readRecordActivity!=null){
							ReadRecordActivity.readRecordActivity.removeDataRefresh(pk);
						}
						if (SingleGradeReadingsWithLevelActivity.singleGradeReadingsWithLevelActivity!=null){
							SingleGradeReadingsWithLevelActivity.singleGradeReadingsWithLevelActivity.notifyData();
						}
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
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Removes the first star entry whose bookId matches. Returning at once after the remove means
	 * the loop never goes on over the changed list.
	 */
	private void removeSelectedBook(int bookId) {
		if (mStars==null||mStars.size()==0) return;
		for (Map<String, Object> itemBook : mStars) {
			int itemBookId = BookUtils.getBookId(itemBook);
			if (bookId == itemBookId){
				mStars.remove(itemBook);
				return;
			}
		}
		
	}
	
	/**
	 * Shows the count row only for a positive count; for example 3 renders as "读了 3 本" with the
	 * number large and red.
	 */
	private void changeReadingCount(){
		if (mReadingCount>0){
			llReadingCount.setVisibility(View.VISIBLE);
			tvReadingAmount.setText(Html.fromHtml(String.format("读了<big><font color='#FF5A60'> %d </font></big>本", mReadingCount)));
		}else{
			llReadingCount.setVisibility(View.GONE);	
		}			 
	}
	
	/**
	 * Preference key for the last chosen readers, scoped by user id so each account keeps its own
	 * default.
	 */
	private String getDefaultGuidKey(){
		return MainActivity.userId+"_"+"sp_pre_who_read";
	}
	
	/**
	 * Counts books whose myStar is 0 (unrated) and returns a prompt such as "还有2本书没评价，请打个分哦" for 2
	 * of them, or "" when all are rated or the grid is empty.
	 */
	private String getScoreTitle(){
		if (mAdapter.getDataCount() == 0) return "";
		int count = 0;
		for (int i=0;i<mAdapter.getDataCount();i++){
			Map<String, Object> vMapBook = (Map<String, Object>) mAdapter.getItem(i);
			int myStar = getMyStar(vMapBook);
			if (myStar == 0){
				count ++;
			}
		}
		return count>0?String.format("还有%d本书没评价，请打个分哦", count):"";
	}
	
	private int getMyStar(Map<String,Object> map){
		return JsonUtil.getItemInt(map, "myStar");
	}
	
	/**
	 * Disables the text box and the publish button together; each early return and failure path in
	 * postReadingRead turns them back on.
	 */
	private void setInputEnabled(boolean bEnabled){
		contentET.setEnabled(bEnabled);
		tvRight.setEnabled(bEnabled);
	}
	/**
	 * Checks run in a fixed order: network, at least one reader, every book rated, then at least
	 * one book. Only after all pass does it pick the modify or post endpoint by whether a
	 * readBookInfo was given.
	 */
	private void postReadingRead(){		
		setInputEnabled(false);
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error));
			setInputEnabled(true);
			return;
		}
		String strContent = contentET.getText().toString();
		String strBookIds = "";
		String strChildGUIDs = getReadChildren();
		boolean isModify = TextUtils.isEmpty(readBookInfo)?false:true;
		String strScoreTitle = getScoreTitle();
		if (TextUtils.isEmpty(strChildGUIDs)){
			CustomToast.showWorningToast(this, "请选择谁在读");
			setInputEnabled(true);
			return;
		}else if (!TextUtils.isEmpty(strScoreTitle)){ //未打分 
			CustomToast.showWorningToast(this, strScoreTitle);
			setInputEnabled(true);
			return;
		}else{
			// Builds "id1,id2," from the grid's books in order; trimEnd is applied before the
			// empty check.
			if (mAdapter.getDataCount()>0){
				for(int i=0;i<mAdapter.getDataCount();i++){
					Map<String,Object> vMapBook = (Map<String,Object>)mAdapter.getItem(i);
					int currentBookId = BookUtils.getBookId(vMapBook);
					strBookIds = String.format("%s%d,",strBookIds,currentBookId);
				}
			}
			strBookIds = StringUtil.trimEnd(strBookIds);
			if (TextUtils.isEmpty(strBookIds)){
				CustomToast.showWorningToast(this, "请选择读过的书");
				setInputEnabled(true);
				return;
			}else{
				String url = isModify?"http://server.example:83/Reading.svc/modifyReadingRecordV2_2" :"http://server.example:83/Reading.svc/postReadingRecordV2_2";
				JsonObject jsonObject = new JsonObject();
				JsonObject dataObject = new JsonObject();
				dataObject.addProperty("userId", MainActivity.userId);
				// pk is sent only when editing, and the record fields are serialized into a string
				// placed under J next to U (user id) and C.
				if (isModify) dataObject.addProperty("pk", pk);				
				dataObject.addProperty("childIds", strChildGUIDs);
				dataObject.addProperty("bookIds",strBookIds);
				dataObject.addProperty("content", strContent);
				dataObject.addProperty("private",0); 
				dataObject.addProperty("learningGroupLevelId", mLearningGroupLevelId); 
				dataObject.addProperty("readingAmount", mReadingCount); 
				dataObject.addProperty("score", JsonUtil.objectToJson(mStars));
				jsonObject.addProperty("J", dataObject.toString());
				jsonObject.addProperty("U", MainActivity.userId);
				jsonObject.addProperty("C", 0);
				final Dialog dialog = Const.createAnimationDailog(this);
				final boolean modified = isModify;
				XutilsHttpClient.sendHttpJson(this, com.lidroid.xutils.http.client.HttpRequest.HttpMethod.POST, url,
						jsonObject.toString(), new RequestCallBack<String>() {

							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) {
								if (activity == null)
									return;
								dialog.dismiss();

								// 返回的是一个JSON串，M表示消息码
								Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									if (("" + resultMap.get("M")).equals("1001")) {
										// In edit mode J is Base64 text of a gzip-compressed JSON
										// list; the refresh notices to the other screens are sent
										// only if that list parses.
										if (modified){
											String data = "" + resultMap.get("J");
											List<Map<String,Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
											if (datas!=null){
												ReadingFragment.sendOneRefreshCommentChange(activity,1,pk);
												UserReadingDynamicsActivity.sendSingleRefReadingDynamicChange(activity,1,pk);
												OtherPersonReadedBooksActivity.sendSingleReadingRecordChange(activity,1,pk);
												SingleGradeReadingsWithLevelActivity.sendOneGradeReadingLevel(activity,pk);
												if (ReadRecordActivity.readRecordActivity!=null){
													ReadRecordActivity.readRecordActivity.getSingleReading(pk);
												}
											}
										}else{ //发表
											// A new post needs J to be "1". On success the chosen
											// readers are saved under the per-user key, and
											// initWhoRead uses them as the default next time.
											if (!"1".equals("" + resultMap.get("J"))){
												CustomToast.showWorningToast(activity, "读过记录失败");
												setInputEnabled(true);
												return;
											}
											CustomToast.showRightToast(activity, "添加成功！坚持读书，真棒！");
											MyApplication.getApplication().sp.edit().putString(getDefaultGuidKey(), strChildGUIDs).commit();
											ReadingFragment.sendDataChange(activity);
											if (ReadRecordActivity.readRecordActivity!=null){
												ReadRecordActivity.readRecordActivity.onRefresh();
											}
											if (mLearningGroupLevelId>0&&SingleGradeReadingsWithLevelActivity.singleGradeReadingsWithLevelActivity!=null){
												SingleGradeReadingsWithLevelActivity.singleGradeReadingsWithLevelActivity.modifyCategory(mLearningGroupLevelId, mLearningGroupLevelCode);
											}
										}
										// In both modes, a level-linked post also closes the grade
										// book selection screen if it is open, before this screen
										// finishes.
										if (mLearningGroupLevelId>0&&SingleGradeReadingsSelectedBookActivity.singleGradeReadingsSelectedBookActivity!=null){
											SingleGradeReadingsSelectedBookActivity.singleGradeReadingsSelectedBookActivity.finish();
										}
										finish();
									} else {
										CustomToast.showWorningToast(activity, "读过记录失败");
										setInputEnabled(true);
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
								dialog.dismiss();
								setInputEnabled(true);
							}
						});
			}
		}
	}

	/**
	 * Closes the option popup and the delete dialog, clearing both fields, then hides the
	 * keyboard; any exception is only printed so callers in onClick go on.
	 */
	private void dismissPopup(){
		try{
			if (mSingleChoosePopup!=null&&mSingleChoosePopup.isShowing()) {
				mSingleChoosePopup.dismiss();mSingleChoosePopup = null;}
			if (dialog!=null&&dialog.isShowing()){dialog.dismiss();dialog = null;}
			//收起键盘
			InputMethodManager iMM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			iMM.hideSoftInputFromWindow(contentET.getWindowToken(),0);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lets the user set the count above the number of books in the grid. Input is accepted when it
	 * is at least the grid's book count and at most 20: with 3 books, 2 and 21 are rejected and 5
	 * is stored.
	 */
	private void modifyCount(final Context cxt, int readingCount){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(cxt);
		View alertDialogView = View.inflate(cxt, R.layout.custom_modify_count_dialog, null);
		final EditText etInput = (EditText) alertDialogView.findViewById(R.id.etInput);
		TextView tvTitle = (TextView) alertDialogView.findViewById(R.id.title);
		TextView tvMessage = (TextView) alertDialogView.findViewById(R.id.message);
		tvTitle.setText("修改数量");
		tvMessage.setText("今天的好几本书只有一个ISBN号，不要紧，请输入实际阅读本数。");
		String strReadingCount = String.valueOf(readingCount);
		etInput.setText(strReadingCount);etInput.setSelection(strReadingCount.length());
		final AlertDialog tempDialog = alertDialog.create();
		tempDialog.setView(alertDialogView, 0, 0, 0, 0);
		TextView btnAdd = (TextView) alertDialogView.findViewById(R.id.btn_add);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strInput = etInput.getText().toString().trim();
				if (TextUtils.isEmpty(strInput)){
					CustomToast.showWorningToast(cxt, "输入实际阅读量");
				}else{
					int vReadingCount = Integer.parseInt(strInput);
					if (vReadingCount<mAdapter.getDataCount()){
						CustomToast.showWorningToast(cxt, "阅读量不能少于图书数量");
					}else if (vReadingCount>20){
						CustomToast.showWorningToast(cxt, "单次阅读量最多20本");
					}else{
						mReadingCount = vReadingCount;
						Const.hideSoftInputFromWindow((BaseActivity)cxt, etInput);
						tempDialog.dismiss();
						changeReadingCount();
					}					
				}
			}
		});
		TextView btnCancel = (TextView) alertDialogView.findViewById(R.id.btn_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Const.hideSoftInputFromWindow((BaseActivity)cxt, etInput);
				tempDialog.dismiss();
			}
		});
		// The keyboard is shown from the show listener because the input field is part of the
		// dialog view shown here.
		tempDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Const.showSoftInputWindow(etInput);
			}
		});
		tempDialog.show();
	}
	

	/**
	 * Joins the reader guids in insertion order, e.g. ["a","b"] becomes "a,b," before trimEnd; an
	 * empty list gives "", which postReadingRead rejects.
	 */
	private String getReadChildren(){
		if (mCType.size()==0) return "";
		String strChild = "";
		for(String str:mCType){
			strChild = String.format("%s%s,", strChild, str);
		}
		strChild = StringUtil.trimEnd(strChild);
		return strChild;
	}

	/**
	 * With no children the row is hidden and the user ("0") is always chosen. Otherwise, when
	 * nothing is chosen yet (a new post), children whose guid appears in the saved preference
	 * string are chosen, and failing that the first child.
	 */
	private void initWhoRead(List<Map<String,Object>> listMap){
		if (listMap==null||listMap.size()==0){
			llWhoRead.setVisibility(View.GONE);
			if (!mCType.contains("0")) mCType.add("0");
		}else{
			llWhoRead.setVisibility(View.VISIBLE);
			if (mCType.size()==0){
				String strWhoRead = MyApplication.getApplication().sp.getString(getDefaultGuidKey(), "");
				if (!TextUtils.isEmpty(strWhoRead)){ 
					for(Map<String,Object> map:listMap){
						String strGuid = JsonUtil.getItemString(map, "guid");
						if (strWhoRead.contains(strGuid)){
							mCType.add(strGuid);
						}
					}
				}
				if (mCType.size()==0){
					mCType.add(JsonUtil.getItemString(listMap.get(0), "guid"));
				}
			}
			initWhos(listMap);
		}
	}

	/**
	 * Adds a "我自己" tag with guid "0" after the children and lays the tags out in rows that wrap by
	 * measured width. The tags already in mCType are drawn red.
	 */
	private void initWhos(List<Map<String,Object>> datas) {
		llWho.removeAllViews();
		List<Map<String,Object>> listAll = new ArrayList<Map<String,Object>>();
		for (int i = 0; i < datas.size(); i++) {
			listAll.add( datas.get(i));
		}
		Map<String,Object> myMap = new HashMap<String, Object>();
		myMap.put("nickname","我自己");
		myMap.put("guid","0");
		listAll.add(myMap);
		int size = listAll.size();
		int screenW = DipUtil.getScreenWidth() - DipUtil.getIntDip(83);
		int w = 0;
		LinearLayout rowLL = null;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = DipUtil.getIntDip(5);
		params.bottomMargin = DipUtil.getIntDip(1);
		for (int i = 0; i < size; i++) {
			if (rowLL==null) rowLL = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
			final Map<String,Object> whoMap = listAll.get(i);
			String nickname = JsonUtil.getItemString(whoMap, "nickname");
			String strId = JsonUtil.getItemString(whoMap, "guid");
			final TextView whoItem = (TextView) LayoutInflater.from(this).inflate(R.layout.tag_item, null);
			whoItem.setTag(strId);
			whoItem.setText(nickname);
			whoItem.setTextColor(getResources().getColor(R.color.black));
			if (mCType.contains(strId)) {
				whoItem.setBackgroundResource(R.xml.text_tag_round_bg_r);
				whoItem.setTextColor(getResources().getColor(R.color.title_red));
			}
			whoItem.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TextView viwWho = (TextView)v;
					// Choosing the user makes the user the only reader, so every tag is reset to
					// the normal style before the tapped one is drawn red.
					if ("0".equals(viwWho.getTag().toString())){ //谁在读我自己
						mCType.clear();mCType.add("0");
						int count = llWho.getChildCount();
						for (int i = 0; i < count; i++) {
							LinearLayout lvUser =(LinearLayout)llWho.getChildAt(i); 
							for(int j=0;j<lvUser.getChildCount();j++){
								lvUser.getChildAt(j).setSelected(false); ((TextView)(lvUser.getChildAt(j))).setTextColor(getResources().getColor(R.color.black));
								((TextView)(lvUser.getChildAt(j))).setBackgroundResource(R.xml.text_tag_round_bg_n);
							}						
						}
						viwWho.setBackgroundResource(R.xml.text_tag_round_bg_r);viwWho.setTextColor(getResources().getColor(R.color.title_red));
						return;
					}
					// Choosing a child drops the user from the set and un-styles the user's tag,
					// then toggles the tapped child on or off.
					if (mCType.contains("0")){ mCType.remove("0");} //谁在读我自己
					int count = llWho.getChildCount();
					for (int i = 0; i < count; i++) {
						LinearLayout lvUser =(LinearLayout)llWho.getChildAt(i); 
						for(int j=0;j<lvUser.getChildCount();j++){
							TextView tvUser = (TextView) lvUser.getChildAt(j);
							if ("0".equals(tvUser.getTag().toString())){ //谁在读我自己
								tvUser.setSelected(false); tvUser.setTextColor(getResources().getColor(R.color.black));
								tvUser.setBackgroundResource(R.xml.text_tag_round_bg_n);
							}
						}						
					}
					String whoId = viwWho.getTag().toString();
					if (mCType.contains(whoId)){
						mCType.remove(whoId);
						viwWho.setBackgroundResource(R.xml.text_tag_round_bg_n);viwWho.setTextColor(getResources().getColor(R.color.black));
					}else{
						mCType.add(whoId);
						viwWho.setBackgroundResource(R.xml.text_tag_round_bg_r);viwWho.setTextColor(getResources().getColor(R.color.title_red));
					}
				}
			});
			TextPaint paint = whoItem.getPaint();
			int width = (int) Layout.getDesiredWidth(nickname, 0,
					nickname.length(), paint); 
			// Each tag costs 25dp plus its text width against the screen width less 83dp. Example:
			// if 260 of 277 are used and a tag costs 25+40, the total is 325 > 277, so the row is
			// flushed and w restarts at 65. The child-count check keeps one very wide tag from
			// leaving an empty row.
			w += DipUtil.getIntDip(25) + width;
			if (w > screenW && rowLL.getChildCount() > 0) { // 如果当前的宽度w大于屏幕宽度
				w = DipUtil.getIntDip(25) + width;
				llWho.addView(rowLL, params);
				rowLL =(LinearLayout) LayoutInflater.from(this).inflate(R.layout.tag_ll, null);
			}
			rowLL.addView(whoItem, params);
		}
		// The last, partly filled row is added after the loop; there is always at least the user's
		// tag, so rowLL is never null here.
		llWho.addView(rowLL, params);
	}

	/**
	 * Fetches the user's children; J is Base64 of gzip JSON and is decoded before initWhoRead
	 * builds the who-read row.
	 */
	private void getAllChild() {
		String url = "http://server.example:83/ChildInfo.svc/getAllChild/"+MainActivity.userId;
		XutilsHttpClient.sendHttpJson(activity, com.lidroid.xutils.http.client.HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				@SuppressWarnings("unchecked")
				Map<String, Object> resultMap = JsonUtil
				.jsonToMap(responseInfo.result);
				if (resultMap != null) {
					if (("" + resultMap.get("M")).equals("1001")) {
						String data = "" + resultMap.get("J");
						List<Map<String,Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
						initWhoRead(datas);
					} else {
						CustomToast.showWorningToast(activity, "请求失败！");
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
				if (activity == null)
					return;
			}
		});		
	}
	
	/**
	 * Ignores the book when the grid already holds 9 or when a book with the same id is present.
	 * The count grows by one but stops at 20, the same cap modifyCount uses.
	 */
	public void addData(Map<String,Object> data){
		int size = mAdapter.getDataCount();
		if (size==MAXNUM_1) return;
		for(int i=0;i<size;i++){
			if(BookUtils.getBookId((Map<String, Object>) mAdapter.getData().get(i)) == BookUtils.getBookId(data))
				return;
		}
		if (mReadingCount<20) mReadingCount++;
		mAdapter.addItem(data);
		mAdapter.notifyDataSetChanged();
		changeReadingCount();
	}
	
	
	/**
	 * Book grid with one extra placeholder cell while fewer than maxsize books are held; clicks on
	 * the image, score label and rating bar go to the given listener, which is the activity.
	 */
	public class GridImgAdapter extends BaseListAdapter<Object> {

		int itemwidth;
		private final GridView mGridView;
		private final View.OnClickListener mListener;
		public int maxsize;

		/**
		 * The width and height fields (80 by 120 dp in pixels) set the image size; covers are
		 * requested at twice that size.
		 */
		public GridImgAdapter(GridView gridView, View.OnClickListener listener) {
			this.mGridView = gridView;
			this.mListener = listener;
			width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
			height = SystemUtils.dipToPixel(MyApplication.getApplication(),
					120);
			itemwidth = width;
		}
		/**
		 * 获取实际的数据数量
		 */
		public int getSupCount() {
			return super.getCount();
		}

		@Override
		public int getCount() {
			int count = super.getCount();
			if (count < maxsize) {
				++count;
			}
			return count;
		}

		/**
		 * Only the real books, without the placeholder; the counts, validation and request
		 * building all use this.
		 */
		public int getDataCount() {
			return getData() == null ? 0 : getData().size();
		}

		@Override
		public List<Object> getData() {
			return mDataList;
		}

		@Override
		public void notifyDataSetChanged() {
			itemwidth = width;
			mGridView.setNumColumns(3);
			mGridView.setVisibility(super.getCount()>0?View.VISIBLE:View.GONE);
			super.notifyDataSetChanged();
		}

		@Override
		public void removeItem(Object e) {

			getData().remove(e);

		}

		@Override
		protected int getLayoutId() {

			return R.layout.adapter_choosepicture2;
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {

			return new ViewHolder(view);
		}

		private class ViewHolder extends AbsViewHolder {
			ImageView iv;
			LinearLayout llbar;
			TextView tvAddScore,tvBookName;
			RatingBar rbar;

			public ViewHolder(View view) {
				super();
				iv = (ImageView) view.findViewById(R.id.ivPic);
				llbar = (LinearLayout) view.findViewById(R.id.llbar);
				rbar  = (RatingBar)view.findViewById(R.id.rbar);
				tvAddScore = (TextView)view.findViewById(R.id.tvAddScore);
				tvBookName = (TextView) view.findViewById(R.id.tvBookName);
				iv.setOnClickListener(mListener);		
				tvAddScore.setOnClickListener(mListener);
				llbar.setOnClickListener(mListener);
			}

			/**
			 * Every book cell stores its map as a tag on the image, score label and rating bar,
			 * which onClick reads back. A null value draws the add button, and for a book only one
			 * of rating bar or "add score" shows, chosen by whether myStar is above 0.
			 */
			@Override
			public void setValue(Object o) {
				iv.setTag(R.id.tag_id, o);
				tvAddScore.setTag(R.id.tag_id,o);
				llbar.setTag(R.id.tag_id,o);
				tvBookName.setVisibility(View.GONE);
				tvAddScore.setVisibility(View.GONE);llbar.setVisibility(View.GONE);
				if (o == null) {
					iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					HImageLoader.displayImage("", iv, HImageLoader.createOptions(R.drawable.add_groupmember_btn, 0));				

				} else 	if (o instanceof Map){
					@SuppressWarnings("unchecked")
					Map<String,Object> map = (Map<String,Object>)o;
					int myStar = getMyStar(map);
					rbar.setRating(myStar); llbar.setVisibility(myStar>0?View.VISIBLE:View.GONE);tvAddScore.setVisibility(llbar.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
					String strBookName = JsonUtil.getItemString(map, "name");
					tvBookName.setText(strBookName);
					tvBookName.setVisibility(!TextUtils.isEmpty(strBookName)?View.VISIBLE:View.GONE);
					String pic = JsonUtil.getItemString(map, "frontCover");
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					HImageLoader.displayImage(HImageLoader.getBookImgUrl2(pic, width*2, height*2), iv, HImageLoader.createOptions(0,0), width, height);
				}
			}
		}
	}
	
	/**
	 * Closes the level popup and drops the reference so showPopup always starts from a new one.
	 */
	public void dismissReadingPopup(){
		if (mGradeReadingSelectedPopup!=null&&mGradeReadingSelectedPopup.isShowing()){
			mGradeReadingSelectedPopup.dismiss(); mGradeReadingSelectedPopup = null;
		}
	}
	
	private void showPopup(View v){
		dismissReadingPopup();
		mGradeReadingSelectedPopup = new GradeReadingSelectedPopup(this);
		mGradeReadingSelectedPopup.init(mCategorys, "", mLearningGroupLevelId,3,0);
		mGradeReadingSelectedPopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}
	
	/**
	 * Levels are fetched once and kept in mCategorys; later taps open the popup from that cache.
	 */
	public void selectedCategory(View v){
		if (mCategorys==null||mCategorys.size()==0){
			getLearningGroupLevel1And3(v);
		}else{
			showPopup(v);
		}
	}
	
	/**
	 * Stores the chosen level id and code for the next post and updates the label, which is null
	 * when the selector was never shown.
	 */
	public void modifyCategory(int categoryId , String categoryName){
		mLearningGroupLevelId = categoryId; mLearningGroupLevelCode = categoryName;
		if (tvSelectedTag!=null){ tvSelectedTag.setText(mLearningGroupLevelCode); }
		 dismissReadingPopup();
	}
	/**
	 * Asks for the user's levels near the current level id; a list that fails to parse leaves the
	 * cache empty, so the next tap asks again.
	 */
	private void getLearningGroupLevel1And3(final View v) {
		final Dialog dialog = Const.createAnimationDailog(activity);
		String url = "http://server.example:83/Reading.svc/getLearningGroupLevel1And3/"+MainActivity.userId+"/"+mLearningGroupLevelId;
		XutilsHttpClient.sendHttpJson(activity, com.lidroid.xutils.http.client.HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				dialog.dismiss();
				@SuppressWarnings("unchecked")
				Map<String, Object> resultMap = JsonUtil
				.jsonToMap(responseInfo.result);
				if (resultMap != null) {
					if (("" + resultMap.get("M")).equals("1001")) {
						String data = "" + resultMap.get("J");
						List<Map<String,Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
						if (datas==null ) return;
						mCategorys = datas;
						showPopup(v);
					} else {
						CustomToast.showWorningToast(activity, "请求失败！");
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
				if (activity == null){					
					return;}
				dialog.dismiss();
			}
		});		
	}

}
