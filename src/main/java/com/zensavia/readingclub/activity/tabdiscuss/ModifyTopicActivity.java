/*
 * Edits an existing discussion topic: its title, body and one kind of attachment (pictures, books,
 * a book list, a note or a post), and posts the change to the server. launch passes the topic id
 * and current values as intent extras, which onCreate reads before initAttachment loads the
 * attachment JSON into a single GridImgAdapter. The adapter's type and maxsize decide which view
 * shows the items. Picking a new kind clears the adapter and opens a picker, whose result returns
 * through onActivityResult or onPictureChoosed. modifyAction checks the text, turns the adapter
 * items into numbered fields by type, and posts them, with hasPosting blocking a second submit
 * until a reply arrives.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.NameObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.activity.base.ChoosePictureActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.FileHelper;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModifyTopicActivity extends ChoosePhotoActivity {
	/**
	 * These values serve as the adapter's type, as the attachmentType extra read in onCreate, and
	 * as the attachment_type sent by modifyAction.
	 */
	private static final int TYPE_REPLY_PICTURE = 0;
	private static final int TYPE_REPLY_BOOK = 1;
	private static final int TYPE_REPLY_LIST = 2;
	private static final int TYPE_REPLY_POST = 3;
	private static final int TYPE_REPLY_NOTE = 4;
	
	private EditText titleET;
	private EditText contentET;
	
	/**
	 * Holders the adapter switches between. emptyView is shown when there are no real items,
	 * booklistView shows one book list, and noteOrPostView shows one note or post.
	 */
	private View emptyView,booklistView,noteOrPostView;
	private GridImgAdapter mAdapter;
	private GridView mGridView;
	
	/**
	 * Output path for the picture being compressed. It is set to null after each use so the next
	 * getCameraSaveFilePath call builds a new file name.
	 */
	private String mCameraPath;
	
	/**
	 * One adapter serves every attachment kind. type picks the rendering and maxsize caps the
	 * count, which also decides whether an add tile appears. notifyDataSetChanged reads the
	 * activity's holder views, so those must be looked up before any refresh.
	 */
	public class GridImgAdapter extends BaseListAdapter<Object>{
		public int type = TYPE_REPLY_PICTURE;
		private final GridView mGridView;
		private final View.OnClickListener mListener;
		/**
		 * Until a branch sets it, maxsize is 0, so getCount adds no add tile.
		 */
		public int maxsize;
		int itemwidth;
		public GridImgAdapter(GridView gridView, View.OnClickListener listener) {
			mGridView = gridView;
			mListener = listener;
			itemwidth =SystemUtils.dipToPixel(gridView.getContext(), 120);	
			// width and height keep this 120 dp pixel value. Later changes to itemwidth in
			// notifyDataSetChanged do not update them, and the book cover size below is built from
			// them.
			width = height = itemwidth;
		}
		/**
		 * Counts only real items without the add tile. The back button uses it to decide whether
		 * anything would be lost.
		 */
		public int getSupCount(){
			return super.getCount();
		}
		
		@Override
		public int getCount() {
			// The extra slot past the real items holds no data, so getItem gives null and the view
			// shows the "add" tile. With maxsize 3 and 2 pictures the count is 3, with the last
			// cell as the add tile. At 3 pictures it stays 3 with no add tile. A book list returns 0
			// because it is drawn in booklistView, not in the grid.
			int c;
			if(type == TYPE_REPLY_LIST){
				c = 0;
			}else{
				c = super.getCount();
				if(c < maxsize){
					c++;
				}
			}
			return  c; 
		}

		/**
		 * Same count as getSupCount, read straight from mDataList and giving 0 when the list is
		 * null.
		 */
		public int getDataCount(){
			return mDataList == null ? 0 : mDataList.size();
		}
		@Override
		public List<Object> getData() {
			return mDataList;
		}

		/**
		 * Sets the grid columns (3 for pictures, 5 for books) and which holder is visible before
		 * the base refresh, so every change to items or type must be followed by this call.
		 */
		@Override
		public void notifyDataSetChanged() {
			if(type == TYPE_REPLY_PICTURE){
				itemwidth =SystemUtils.dipToPixel(mGridView.getContext(), 80);	
				mGridView.setNumColumns(3);
			}else if(type == TYPE_REPLY_BOOK){
				itemwidth =SystemUtils.dipToPixel(mGridView.getContext(), 50);	
				mGridView.setNumColumns(5);
			}
			
			// This is the real-item count, not getCount, so a grid holding only the add tile
			// counts as empty and shows emptyView.
			if(super.getCount() > 0){
				emptyView.setVisibility(View.GONE);
				if(type == TYPE_REPLY_LIST){
					//只有书单会显示排版模式
					mGridView.setVisibility(View.GONE);
					noteOrPostView.setVisibility(View.GONE);
					booklistView.setVisibility(View.VISIBLE);
					// Only the first item is drawn. Tagging the view with it lets a later click in
					// onClick find the item to delete.
					Object o = getItem(0);
					booklistView.setTag(R.id.tag_id,o);
					if(o != null && o instanceof Map){
						Map<String,Object> map = (Map<String, Object>) o;
						String picstr = JsonUtil.getItemString(map, "frontCover");
						// Fills the four cover slots of the book list view from the item's
						// frontCover value.
						BookUtils.bindBooklistImage(picstr, (ImageView)booklistView.findViewById(R.id.iv1), 
								(ImageView)booklistView.findViewById(R.id.iv2), 
								(ImageView)booklistView.findViewById(R.id.iv3), 
								(ImageView)booklistView.findViewById(R.id.iv4), 51);
						
						((TextView)booklistView.findViewById(R.id.tvName)).setText(JsonUtil.getItemString(map, "name"));
					}
				}else if(type == TYPE_REPLY_NOTE){
					mGridView.setVisibility(View.GONE);
					booklistView.setVisibility(View.GONE);
					noteOrPostView.setVisibility(View.VISIBLE);
					Object o = getItem(0);
					noteOrPostView.setTag(R.id.tag_id,o);
					if(o != null && o instanceof Map){
						Map<String,Object> map = (Map<String, Object>) o;
						((ImageView)findViewById(R.id.image2)).setBackgroundResource(R.drawable.read_topic_in_article);
						((TextView)noteOrPostView.findViewById(R.id.tvTitle2)).setText(JsonUtil.getItemString(map, "title"));
					}
				}else if(type == TYPE_REPLY_POST){
					mGridView.setVisibility(View.GONE);
					booklistView.setVisibility(View.GONE);
					noteOrPostView.setVisibility(View.VISIBLE);
					Object o = getItem(0);
					noteOrPostView.setTag(R.id.tag_id,o);
					if(o != null && o instanceof Map){
						Map<String,Object> map = (Map<String, Object>) o;
						((ImageView)findViewById(R.id.image2)).setBackgroundResource(R.drawable.read_topic_reply_have);
						((TextView)noteOrPostView.findViewById(R.id.tvTitle2)).setText(JsonUtil.getItemString(map, "title"));
					}
				}else{
					// Pictures and books are drawn as cells of the grid itself.
					mGridView.setVisibility(View.VISIBLE);
					booklistView.setVisibility(View.GONE);
					noteOrPostView.setVisibility(View.GONE);
				}
			}else{
				emptyView.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
				booklistView.setVisibility(View.GONE);
				noteOrPostView.setVisibility(View.GONE);
			}
			super.notifyDataSetChanged();
		}

		@Override
		public void removeItem(Object obj) {
			// Only removes the item. Callers must call notifyDataSetChanged afterwards, as the
			// delete popup does.
			mDataList.remove(obj);
		}

		@Override
		protected int getLayoutId() {
			return R.layout.adapter_choosepicture;
		}

		@Override
		protected AbsViewHolder setViewHolder(View convertView) {
			return new ViewHolder(convertView);
		}

		private class ViewHolder extends AbsViewHolder{
			ImageView iv;

			public ViewHolder(View view) {
				iv = (ImageView) view.findViewById(R.id.ivPic);
				// A cell click goes to the activity's onClick under the ivPic case.
				iv.setOnClickListener(mListener);
			}

			@Override
			public void setValue(Object o) {
				
				// The tag is null for the add tile. onClick uses a null tag to open the picker and
				// a non-null tag to offer deletion.
				iv.setTag(R.id.tag_id, o);
				
				if(type == TYPE_REPLY_PICTURE){
					if (o == null) {
						iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						HImageLoader.displayImage("",iv, HImageLoader.createOptions(R.drawable.ic_add_img, 0));
						
					}else if (o instanceof Map){
						Map<String,Object> itemPic = (Map<String, Object>) o;
						int serverType = JsonUtil.getItemInt(itemPic, "server");
						String fileName = JsonUtil.getItemString(itemPic, "fileName");
						iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// A server value of 1 means the picture is already uploaded and is loaded
						// by URL. Any other value treats fileName as a local file path.
						if (serverType==1) {
							HImageLoader.displayImage(HImageLoader.getSquareImgUrl(fileName, 400),iv,
									HImageLoader.createOptions(0, 0));
						}else{
							HImageLoader.setBitmapFile(fileName,iv,
									HImageLoader.createOptions(0, 0));
						}
					}
				}
				if(type == TYPE_REPLY_BOOK){
					if (o == null) {
						iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						HImageLoader.displayImage("",iv, HImageLoader.createOptions(R.drawable.lsl_add_img, 0));
					}else if (o instanceof Map){
						Map<String,Object> itemPic = (Map<String, Object>) o;
						String pic =  JsonUtil.getItemString(itemPic, "frontCover");
						iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// Asks for a cover at twice the cell size and displays it at width by
						// height.
						HImageLoader.displayImage(HImageLoader.getBookImgUrl2(pic, width*2, height*2),iv,
								HImageLoader.createOptions(0, 0),width,height);
					}
				}
			}
		}
	}
	
	private SingleChoosePopup mSingleChoosePopup;
	
	/**
	 * Static handle for other screens. It is set in onCreate and cleared in onDestroy.
	 */
	public static ModifyTopicActivity modifyTopicActivity; 
	
	/**
	 * Caps used as maxsize: 3 pictures, 60 books, and 1 for a book list, note or post.
	 */
	private final int MAXNUM = 3;
	private final int MAXNUM_BOOK = 60;
	private final int MAXNUM_SINGLE = 1;
	
	private Dialog dialog ;
	
	
	/**
	 * Starts the editor for a result under MyConfig.REQUESTCODE. onCreate reads these extras, and
	 * without topicId the screen closes at once.
	 */
	public static void launch(Activity act, int topicId, int attachmentType, String title, String content, String attachmentJson){
		Intent intent = new Intent(act, ModifyTopicActivity.class);
		intent.putExtra("topicId",topicId);
		intent.putExtra("attachmentType",attachmentType);
		intent.putExtra("attachmentJson",attachmentJson);
		intent.putExtra("title",title);
		intent.putExtra("content",content);
		
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}
	
	/**
	 * Set when a modify request is sent and cleared in both the success and failure callbacks, so
	 * repeated taps send only one request.
	 */
	private boolean hasPosting = false;
	private int mTopicId = -1;
	private int mAttachmentType = -1;
	private String mAttachmentJson = "";
	private String mTitle = "";
	private String mContent = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHaveTitleView = false;
		setContentView(R.layout.activity_modify_topic);
		modifyTopicActivity = this;
		
		mTopicId = getIntent().getIntExtra("topicId", mTopicId);
		mAttachmentType = getIntent().getIntExtra("attachmentType", mAttachmentType);
		mAttachmentJson = getIntent().getStringExtra("attachmentJson");
		mTitle = getIntent().getStringExtra("title");
		mContent = getIntent().getStringExtra("content");
		
		// -1 is the default when the topicId extra is absent. With no topic to edit, the screen
		// finishes.
		if(mTopicId == -1){
			finish();
		}else{
			emptyView = findViewById(R.id.vThree);
			booklistView = findViewById(R.id.vBl);
			noteOrPostView = findViewById(R.id.vB2);
			mGridView = (GridView) findViewById(R.id.gridview);
			
			// Starts with one column. notifyDataSetChanged switches to 3 or 5 once a type is
			// known.
			mGridView.setNumColumns(1);
			mGridView.setSelector(R.color.transparent);
			
			// The activity is the click listener for the cells, so cell clicks share onClick with
			// the buttons.
			mAdapter = new GridImgAdapter(mGridView, this);
			mGridView.setAdapter(mAdapter);
			
			mGridView.setVisibility(View.GONE);
			booklistView.setVisibility(View.GONE);
			noteOrPostView.setVisibility(View.GONE);
			
			this.titleET = (EditText) findViewById(R.id.tvTitle);
			this.contentET = (EditText) findViewById(R.id.tvIntro);		

			findViewById(R.id.title_left_tv).setOnClickListener(this);// 返回
			findViewById(R.id.title_right_tv).setOnClickListener(this);// 修改
			findViewById(R.id.picture_ll).setOnClickListener(this);// 添加图片
			findViewById(R.id.book_ll).setOnClickListener(this);// 添加图书
			findViewById(R.id.booklist_ll).setOnClickListener(this);// 添加书单
			findViewById(R.id.note_ll).setOnClickListener(this);// 添加书评
			findViewById(R.id.post_ll).setOnClickListener(this);// 添加话题
			
			//添加点击事件，用于删除附件
			booklistView.setOnClickListener(this);
			noteOrPostView.setOnClickListener(this);
			
			// Runs only after the views and adapter exist, because it fills both.
			initAttachment();
		}
	}
	
	@Override
	protected void onDestroy() {
		modifyTopicActivity = null;
		super.onDestroy();
	}
	private void initAttachment(){
		titleET.setText(mTitle);
		contentET.setText(mContent);
		// Places the cursor after the prefilled title.
		titleET.setSelection(mTitle.length());
		
		// Skipped when there is no JSON or the type is negative. The adapter then stays empty and
		// notifyDataSetChanged is never called here.
		if(!TextUtils.isEmpty(mAttachmentJson) && mAttachmentType >= 0){
			if(mAttachmentType == TYPE_REPLY_PICTURE){
				// Each branch sets type and maxsize before adding items, because getCount and
				// notifyDataSetChanged depend on both.
				mAdapter.type = TYPE_REPLY_PICTURE;
				mAdapter.clear();
				mAdapter.maxsize = MAXNUM;
				List<Map<String, Object>> listPic = JsonUtil.jsonToList(mAttachmentJson);
				for(Map<String, Object> item : listPic){
					mAdapter.addItem(item);
				}
				mAdapter.notifyDataSetChanged();
			}
			if(mAttachmentType == TYPE_REPLY_BOOK){
				mAdapter.type = TYPE_REPLY_BOOK;
				mAdapter.clear();
				mAdapter.maxsize = MAXNUM_BOOK;
				List<Map<String, Object>> listBook =JsonUtil.jsonToList(mAttachmentJson);
				for(Map<String, Object> item : listBook){
					mAdapter.addItem(item);
				}
				mAdapter.notifyDataSetChanged();
			}
			if(mAttachmentType == TYPE_REPLY_LIST){
				mAdapter.type = TYPE_REPLY_LIST;
				mAdapter.clear();
				mAdapter.maxsize = MAXNUM_SINGLE;
				List<Map<String,Object>> listResult = JsonUtil.jsonToList(mAttachmentJson);
				// Only the first book list in the JSON is kept.
				if(listResult != null && listResult.size() > 0){
					mAdapter.addItem(listResult.get(0));
					mAdapter.notifyDataSetChanged();
				}
			}
			if(mAttachmentType == TYPE_REPLY_POST){
				mAdapter.type = TYPE_REPLY_POST;
				mAdapter.clear();
				mAdapter.maxsize = MAXNUM_SINGLE;
				List<Map<String,Object>> listResult = JsonUtil.jsonToList(mAttachmentJson);
				if(listResult != null && listResult.size() > 0){
					Map<String,Object> mapPoster=listResult.get(0);
					// A post arrives with its title under "name". It is copied to "title" because
					// notifyDataSetChanged reads "title" for this view.
					String vTitle=JsonUtil.getItemString(mapPoster, "name");
					mapPoster.put("title", vTitle);
					mAdapter.addItem(mapPoster);
					mAdapter.notifyDataSetChanged();
				}
			}
			if(mAttachmentType == TYPE_REPLY_NOTE){
				mAdapter.type = TYPE_REPLY_NOTE;
				mAdapter.clear();
				mAdapter.maxsize = MAXNUM_SINGLE;
				List<Map<String,Object>> listResult = JsonUtil.jsonToList(mAttachmentJson);
				if(listResult != null && listResult.size() > 0){
					Map<String,Object> mapNote = listResult.get(0);
					// Same copy from "name" to "title" as for posts, for the same reason.
					String vTitle=JsonUtil.getItemString(mapNote, "name");
					mapNote.put("title", vTitle);
					mAdapter.addItem(mapNote);
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:// 完成
			modifyAction();
			break;
		// If the title, body and attachments are all empty, the screen closes directly. Otherwise
		// a confirm dialog appears and only its positive button closes it.
		case R.id.title_left_tv:// 返回
			hideSoftInput(titleET);
			if(TextUtils.isEmpty(titleET.getText().toString()) && TextUtils.isEmpty(contentET.getText().toString()) 
					&& mAdapter.getSupCount() <= 0){
				finish();
			}else{
				dismissPopup();
				dialog = createYesNoDialog(this, "放弃", "继续编辑", "所编辑的内容将丢失，确认放弃本次编辑？", new DialogInterface.OnClickListener(){
		
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						if(arg1 == DialogInterface.BUTTON_POSITIVE){
							finish();
						}
					}
					
				});
				dialog.show();
			}
			break;
		case R.id.picture_ll:// 添加图片
			// Each attachment button switches kind and clears existing items, so only one kind is
			// kept at a time, then opens that kind's picker.
			mAdapter.type =TYPE_REPLY_PICTURE;
			mAdapter.clear();
			mAdapter.maxsize = MAXNUM;
			
			dismissPopup();
			choosePhoto(v, false);
			break;
		case R.id.book_ll:// 添加图书
			mAdapter.type =TYPE_REPLY_BOOK;
			mAdapter.clear();
			mAdapter.maxsize = MAXNUM_BOOK;
			
			dismissPopup();
			AddSearchBookListActivity.launch(this,AddSearchBookListActivity.CODE_TOPIC);
			break;
		case R.id.booklist_ll:// 添加书单
			mAdapter.type =TYPE_REPLY_LIST;
			mAdapter.clear();
			mAdapter.maxsize = MAXNUM_SINGLE;
			
			dismissPopup();
			AddBookListActivity.launch(this);
			break;
		case R.id.note_ll://读书笔记
			mAdapter.type =TYPE_REPLY_NOTE;
			mAdapter.clear();
			mAdapter.maxsize = MAXNUM_SINGLE;
			
			dismissPopup();
			AddNotesActivity.launch(this);
			break;
		case R.id.post_ll://话题帖子
			mAdapter.type =TYPE_REPLY_POST;
			mAdapter.clear();
			mAdapter.maxsize = MAXNUM_SINGLE;
			
			dismissPopup();
			AddPostsActivity.launch(this);
			break;
		// A null tag means the add tile was tapped, which reopens the picker for the current type.
		// A tagged item instead gets a popup whose single option deletes it and refreshes.
		case R.id.vBl:
		case R.id.vB2:
		case R.id.ivPic:
			dismissPopup();
			if (v.getTag(R.id.tag_id)==null) {
				if(mAdapter.type == TYPE_REPLY_PICTURE){
					choosePhoto(v, false);
				}else if(mAdapter.type ==TYPE_REPLY_BOOK){
					AddSearchBookListActivity.launch(this,AddSearchBookListActivity.CODE_TOPIC);
				}else if(mAdapter.type ==TYPE_REPLY_LIST){
					AddBookListActivity.launch(this);
				}else if(mAdapter.type ==TYPE_REPLY_NOTE){
					AddNotesActivity.launch(this);
				}else if(mAdapter.type ==TYPE_REPLY_POST){
					AddPostsActivity.launch(this);
				}
				return;
			}
			
			if(mSingleChoosePopup != null && mSingleChoosePopup.isShowing()){
				mSingleChoosePopup.dismiss();
			}
			final Object object = v.getTag(R.id.tag_id);

			mSingleChoosePopup = new SingleChoosePopup(ModifyTopicActivity.this);
			mSingleChoosePopup.setData(
					null,
					new String[] { "<font color=\"#FF5A60\">删除</font>" },
					true, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mAdapter.removeItem(object);
							mAdapter.notifyDataSetChanged();
						}
					});
			mSingleChoosePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			break;
		}
	}
	
	
	/**
	 * Closes the delete popup and the confirm dialog, then hides the keyboard. Any exception is
	 * printed and dropped.
	 */
	private void dismissPopup(){
		try {
			if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
				mSingleChoosePopup.dismiss();
				mSingleChoosePopup = null;
			}
			
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
				dialog = null;
			}
			//立即去除软键盘
			InputMethodManager iMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			iMM.hideSoftInputFromWindow(titleET.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void launchPictureChoose(boolean bCrop) {
		//无论是否裁剪，都走另一个图片选择器
		ChoosePictureActivity.launchForResult(this, MAXNUM-mAdapter.getCount()+1, MyConfig.REQUESTCODE_CHOOSEPICTUE);
	}
	
	/**
	 * The checks run in order: trimmed title length from 8 to 50, then a non-empty body.
	 * hasPosting is tested only after these, so invalid input still shows its toast during a
	 * pending post. For example, "  abc  " trims to 3 and is rejected.
	 */
	public void modifyAction(){
		final String title = titleET.getText().toString();
		final String content = contentET.getText().toString();
		
		//判断标题，不少于8个字，不超过50个字
		if(TextUtils.isEmpty(title) || title.trim().length() < 8){
			hideSoftInput(titleET);
			CustomToast.show(this, R.drawable.toast_worning, "标题不能少于8个字");
			return;
		}
		
		if(title.trim().length() > 50){
			hideSoftInput(titleET);
			CustomToast.show(this, R.drawable.toast_worning, "标题不能超过50个字");
			return;
		}
		
		if(TextUtils.isEmpty(content)){
			hideSoftInput(contentET);
			CustomToast.show(this, R.drawable.toast_worning, "正文不能为空");
			return;
		}
		if(hasPosting){
			return;
		}
		
		hasPosting = true;
		
		
		// Millisecond timestamp used to name new local pictures, followed by the index and ".png".
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		
		
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("user_id", MainActivity.userId);
		dataObject.addProperty("id", mTopicId);
		dataObject.addProperty("title", titleET.getText().toString());
		dataObject.addProperty("content", contentET.getText().toString());
		// The server reads the attachment kind from the adapter's current type.
		dataObject.addProperty("attachment_type", mAdapter.type);
		
		// getData is the raw item list without the add tile, so each count sent is the real number
		// of items.
		List<Object> list = mAdapter.getData();
		if(list != null){
			if(mAdapter.type ==TYPE_REPLY_PICTURE){
				dataObject.addProperty("picture_count", list.size());
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight. The
				// same options object is reused for each local picture.
				opts.inJustDecodeBounds = true;
				opts.inPurgeable = true;
				
				int i=0;
				for(Object o : list){
				
					Map<String, Object> itemPic = (Map<String, Object>) o;
					int serverType = JsonUtil.getItemInt(itemPic, "server");
					String fileName = JsonUtil.getItemString(itemPic, "fileName");
					if (serverType == 1) {
						int picWidth = JsonUtil.getItemInt(itemPic, "width");
						int picHeight = JsonUtil.getItemInt(itemPic, "height");
						// Uploaded pictures send only the last path segment, so "a/b/c.jpg"
						// becomes "c.jpg", plus the stored width and height.
						String[] lastFileName= fileName.split("/");
						dataObject.addProperty("picture" + i + "_file_name", lastFileName[lastFileName.length-1]);
						dataObject.addProperty("picture" + i + "_width", picWidth);
						dataObject.addProperty("picture" + i + "_height", picHeight);
					} else {
						// Local pictures send the size read from the file and the file content
						// base64 encoded.
						BitmapFactory.decodeFile(fileName, opts);
						dataObject.addProperty("picture" + i + "_file_name", format.format(new Date()) + i + ".png");
						dataObject.addProperty("picture" + i + "_width", opts.outWidth);
						dataObject.addProperty("picture" + i + "_height", opts.outHeight);
						dataObject.addProperty("picture" + i + "_data", FileHelper.base64Encode(fileName));
					}
					// Sent for every picture so the server can tell reused uploads from new data.
					dataObject.addProperty("picture" + i + "_server", serverType);
					i++;
				}
				
			}else if(mAdapter.type ==TYPE_REPLY_BOOK){
				
				dataObject.addProperty("book_count", list.size());
				int i=0;
				for(Object o : list){
					Map<String, Object> map = (Map<String, Object>) o;
					dataObject.addProperty("book" + i + "_id", BookUtils.getBookId(map));
					i++;
				}
				
			}else if(mAdapter.type ==TYPE_REPLY_LIST){
				dataObject.addProperty("booklist_count", list.size());
				int i=0;
				for(Object o : list){
					Map<String, Object> map = (Map<String, Object>) o;
					dataObject.addProperty("booklist" + i + "_type", JsonUtil.getItemInt(map, "type"));
					dataObject.addProperty("booklist" + i + "_id", JsonUtil.getItemInt(map, "pk"));
					i++;
				}
			}else if(mAdapter.type ==TYPE_REPLY_NOTE){
				dataObject.addProperty("experience_count", list.size());
				int i=0;
				for(Object o : list){
					Map<String, Object> map = (Map<String, Object>) o;
					dataObject.addProperty("experience" + i + "_id", JsonUtil.getItemInt(map, "pk"));
					i++;
				}
			}else if(mAdapter.type ==TYPE_REPLY_POST){
				dataObject.addProperty("topic_count", list.size());
				int i=0;
				for(Object o : list){
					Map<String, Object> map = (Map<String, Object>) o;
					dataObject.addProperty("topic" + i + "_id", JsonUtil.getItemInt(map, "pk"));
					i++;
				}
			}
		}
		
		
		// The whole data object goes as a string inside "J", alongside "C" set to 0.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		
		String URL = "http://bbs.example:83/Reading.svc/modifyReadingBbsTopicV2";
		
		// A local loading dialog that hides the dialog field. It is shown in onStart and dismissed
		// in both outcome callbacks.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, URL, jsonObject.toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Reset before the activity check, so the flag clears even when the UI is gone.
				hasPosting = false;
				if(activity == null){
					return;
				}
				dialog.dismiss();
				Map<String,Object> dataMap = JsonUtil.jsonToMap(responseInfo.result);
				if(dataMap != null){
					// Success needs "M" equal to "1001" and "J" equal to 1. A missing "M" becomes
					// the text "null" and fails. On success the screen closes and an open detail
					// screen refreshes. A null parsed map shows nothing.
					if((dataMap.get("M")+"").equals("1001") && JsonUtil.getItemInt(dataMap, "J")==1){
						ModifyTopicActivity.this.finish();
						if(DiscussDetailsActivity.discussDetailsActivity != null){
							DiscussDetailsActivity.discussDetailsActivity.onRefresh();
						}
						CustomToast.showRightToast(activity, "修改成功");
					}else{
						CustomToast.showWorningToast(ModifyTopicActivity.this, "修改失败");
					}
				}
			}

			@Override
			public void onStart() {
				if(activity != null){
					dialog.show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				hasPosting = false;
				if(activity != null){
					dialog.dismiss();
				}
			}
				
		});
	}

	
	
	@Override
	protected void onPictureChoosed(String filePath, String displayName) {
		// Compresses the chosen file to at most 640 by 640 into a fresh cache path, then adds it
		// as a local picture with server 0.
		if (filePath!=null) {
			String path = getCameraSaveFilePath();
			
			// Cleared so the next picture gets a new path, while path still holds this one.
			mCameraPath = null;
			
			SystemUtils.compressBitmapFile(path, filePath, 640, 640);
			
			Map<String,Object> itemPic = new HashMap<String, Object>();
			itemPic.put("fileName", path);
			itemPic.put("server", 0);
			
			mAdapter.addItem(itemPic);
			mAdapter.notifyDataSetChanged();
		}
	}

	private int mIndex;
	
	@Override
	protected String getCameraSaveFilePath() {
		if(mCameraPath == null){
			mCameraPath = SystemUtils.getExternalCachePath(MyApplication.getApplication())+File.separator+"cameras"+File.separator+"temp"+String.valueOf(mIndex++)+".jpg";
			HImageLoader.init().removeItemFileCache(mCameraPath);
		}
		
		return mCameraPath;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are routed by request code, and only RESULT_OK is handled.
		if (resultCode == RESULT_OK) {
			// 判断是否是图片选择器
			if (requestCode == MyConfig.REQUESTCODE_CHOOSEPICTUE) {
				if (data != null) {
					// "pics" holds NameObjects whose id is the source file. Each file is
					// compressed to its own temp path and added as a local picture.
					List<NameObject> nos = (ArrayList<NameObject>) data
							.getSerializableExtra("pics");
					for (NameObject no : nos) {
						String path = getCameraSaveFilePath();
						mCameraPath = null;
						SystemUtils.compressBitmapFile(path, no.getId(), 640,
								640);
						
						Map<String,Object> itemPic = new HashMap<String, Object>();
						itemPic.put("fileName", path);
						itemPic.put("server", 0);
						mAdapter.addItem(itemPic);
								
					}
					// With maxsize 3, a getCount above 1 means at least one real picture is
					// present.
					if (mAdapter.getCount() > 1) {
						mAdapter.notifyDataSetChanged();
					}
					return;
				}
			}else if(requestCode == AddSearchBookListActivity.CODE_TOPIC){
				// The book search returns one book as a JSON string under "bookinfo".
				String bookinfo=data.getStringExtra("bookinfo");
				
				if (!TextUtils.isEmpty(bookinfo)) {
				
					mAdapter.addItem(JsonUtil.jsonToMap(bookinfo));
					mAdapter.notifyDataSetChanged();
				}
			}else if(requestCode == MyConfig.REQUESTCODE){
				// This request code carries three possible extras, and each non-empty one is
				// parsed and added.
				String blinfo = data.getStringExtra("blinfo");//书单
				String noteinfo = data.getStringExtra("noteinfo");//书评笔记
				String postinfo = data.getStringExtra("postinfo");//话题帖子
				
				if (!TextUtils.isEmpty(blinfo)){
					mAdapter.addItem(JsonUtil.jsonToMap(blinfo));
					mAdapter.notifyDataSetChanged();
				}
				if (!TextUtils.isEmpty(noteinfo)){
					mAdapter.addItem(JsonUtil.jsonToMap(noteinfo));
					mAdapter.notifyDataSetChanged();
				}
				if (!TextUtils.isEmpty(postinfo)){
					mAdapter.addItem(JsonUtil.jsonToMap(postinfo));
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		
	}

	/**
	 * Adds a book item unless 9 items are already present or an item with the same book id, as
	 * given by BookUtils.getBookId, is already there.
	 */
	public void addData(Map<String, Object> data) {
		int size = mAdapter.getDataCount();
		if(size == 9){
			return;
		}
		
		for (int i = 0; i < size; i++) {
			if (BookUtils.getBookId((Map) mAdapter.getData().get(i)) == BookUtils
					.getBookId(data)) {
				return;
			}
		}
		mAdapter.addItem(data);
		mAdapter.notifyDataSetChanged();
	}
	
}
