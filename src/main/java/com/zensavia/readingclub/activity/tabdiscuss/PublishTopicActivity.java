/*
 * Provides the screen for writing and publishing a discussion topic: a title, a body and at most
 * one kind of attachment (pictures, books, a booklist, a note or a post). The attachment buttons
 * set the mode of the inner GridImgAdapter and open a picker screen. onActivityResult or the photo
 * callbacks feed the chosen items back into that adapter, which also decides which preview view is
 * visible. publishAction checks the fields, flattens everything into one JSON payload and posts
 * it, then handles the server's answer codes. An optional learning group level row loads its
 * categories from the server on first use and then shows a selection popup.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.NameObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.activity.base.ChoosePictureActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.togetherread.SingleGradeTopicsWithLevelActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.FileHelper;
import com.zensavia.readingclub.utils.GradeReadingSelectedPopup;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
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
import java.util.List;
import java.util.Map;

public class PublishTopicActivity extends ChoosePhotoActivity
{
	/**
	 * Cap on picture attachments. It becomes the adapter's maxsize in picture mode, and
	 * launchPictureChoose works out the remaining free slots from it.
	 */
	private final int MAXNUM = 3;
	/**
	 * Cap on book attachments, used as maxsize in book mode and when a book is passed in through
	 * the intent.
	 */
	private final int MAXNUM_BOOK = 60;
	/**
	 * Booklist, note and post modes each hold a single item, so their maxsize is 1.
	 */
	private final int MAXNUM_SINGLE = 1;
	
	private GridImgAdapter mAdapter;
	private GridView mGridView;
	private View emptyHintView;
	private View booklistCardView;
	private View singleCardView;
	
	/**
	 * Category id sent as "category_id" and later passed to TopicDetailsActivity. -110 is the
	 * fallback used when no "pkid" extra was passed.
	 */
	private int pk;
	/**
	 * Launch mode from the intent. After a successful post, a value of 1 returns RESULT_OK and
	 * closes this screen; any other value opens the topic details instead.
	 */
	private int type;
	private String bookInfo;
	/**
	 * Cached temp file path from getCameraSaveFilePath. Each consumer sets it back to null after
	 * use so the next image gets a new file.
	 */
	private String mCameraPath;
	/**
	 * Counter appended to temp image names. It grows by one each time a new path is built.
	 */
	private int mIndex;
	/**
	 * Attachment modes. The value is sent as "attachment_type" and also selects how GridImgAdapter
	 * counts, lays out and binds its items.
	 */
	private static final int TYPE_REPLY_PICTURE = 0;
	private static final int TYPE_REPLY_BOOK = 1;
	private static final int TYPE_REPLY_LIST = 2;
	private static final int TYPE_REPLY_POST = 3;
	private static final int TYPE_REPLY_NOTE = 4;
	private EditText titleET;
	private EditText contentET;
	private TextView tvRight;
	
	/**
	 * Static handle to the live screen. It is set once onCreate has a valid pk and cleared in
	 * onDestroy.
	 */
	public static PublishTopicActivity publishTopicActivity;
	
	/**
	 * Discard-confirmation dialog. dismissPopup closes it and drops the reference.
	 */
	private Dialog dialog;

	private SingleChoosePopup mSingleChoosePopup;
	private GradeReadingSelectedPopup mGradeReadingSelectedPopup;
	
	/**
	 * Every launch overload starts this screen for result with MyConfig.REQUESTCODE. This one uses
	 * no preselected book, special topic or level.
	 */
	public static void launch(Activity act, int pkid, int type)
	{
		Intent intent = new Intent(act, PublishTopicActivity.class);
		intent.putExtra("pkid", pkid);
		intent.putExtra("type", type);
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	/**
	 * bookInfo is a JSON string for one book. onCreate turns it into the first book attachment.
	 */
	public static void launch(Activity act, int pkid, int type, String bookInfo)
	{
		Intent intent = new Intent(act, PublishTopicActivity.class);
		intent.putExtra("pkid", pkid);
		intent.putExtra("type", type);
		intent.putExtra("bookInfo", bookInfo);
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	/**
	 * specialTopicId is not used for anything on this screen; it is forwarded unchanged as
	 * "specialTopicId" in the publish payload.
	 */
	public static void launch(Activity act, int pkid, int type, String bookInfo, int specialTopicId)
    {
        Intent intent = new Intent(act, PublishTopicActivity.class);
        intent.putExtra("specialTopicId", specialTopicId);
        intent.putExtra("pkid", pkid);
        intent.putExtra("type", type);
        intent.putExtra("bookInfo", bookInfo);
        act.startActivityForResult(intent, MyConfig.REQUESTCODE);
    }
	
	/**
	 * A learningGroupLevelId greater than 0 makes the level selector row visible, showing
	 * learningGroupLevelCode as its label.
	 */
	public static void launch(Activity act, int pkid, int type, int learningGroupLevelId, String learningGroupLevelCode)
	{
		Intent intent = new Intent(act, PublishTopicActivity.class);
		intent.putExtra("pkid", pkid);
		intent.putExtra("type", type);
		intent.putExtra("learningGroupLevelId", learningGroupLevelId);
		intent.putExtra("learningGroupLevelCode", learningGroupLevelCode);
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}

	/**
	 * Blocks a second publish while a request is in flight. Both the success and failure callbacks
	 * clear it.
	 */
	private boolean hasPosting = false;

	private int specialTopicId;
	/**
	 * 0 means no level is chosen. In that case the level row is never bound and tvSelectedTag
	 * stays null.
	 */
	private int mLearningGroupLevelId = 0;
	private String mLearningGroupLevelCode = "";
	private LinearLayout llLearningGroupLevel;
	private TextView tvSelectedTag;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mHaveTitleView = false;
		specialTopicId = getIntent().getIntExtra("specialTopicId", 0);
		// A missing "pkid" leaves -110, and the screen then finishes without setting a layout.
		pk = getIntent().getIntExtra("pkid", -110);
		type = getIntent().getIntExtra("type", TYPE_REPLY_BOOK);
		bookInfo = getIntent().getStringExtra("bookInfo");
		mLearningGroupLevelId = getIntent().getIntExtra("learningGroupLevelId", mLearningGroupLevelId);
		mLearningGroupLevelCode = getIntent().getStringExtra("learningGroupLevelCode");
		
		if (pk == -110)
		{
			finish();
		}
		else
		{
			setContentView(R.layout.activity_publish_topic);
			publishTopicActivity = this;

			// The level row is looked up and wired only in this branch. Code that touches
			// tvSelectedTag later must allow for it being null.
			if(mLearningGroupLevelId > 0){
				llLearningGroupLevel = (LinearLayout) findViewById(R.id.llLearningGroupLevel);
				llLearningGroupLevel.setVisibility(View.VISIBLE);
				llLearningGroupLevel.setOnClickListener(this);

				tvSelectedTag = (TextView) findViewById(R.id.tvSelectedTag);
				tvSelectedTag.setText(mLearningGroupLevelCode);
			}

			emptyHintView = findViewById(R.id.vThree);
			booklistCardView = findViewById(R.id.vBl);
			singleCardView = findViewById(R.id.vB2);

			mGridView = (GridView) findViewById(R.id.gridview);
			// Starts with one column. notifyDataSetChanged switches to 3 columns in picture mode
			// or 5 in book mode.
			mGridView.setNumColumns(1);
			mGridView.setSelector(R.color.transparent);
			mAdapter = new GridImgAdapter(mGridView, this);
			mGridView.setAdapter(mAdapter);

			// All attachment previews start hidden. notifyDataSetChanged chooses which one to show
			// once items exist.
			mGridView.setVisibility(View.GONE);
			booklistCardView.setVisibility(View.GONE);
			singleCardView.setVisibility(View.GONE);
			
			titleET = (EditText) findViewById(R.id.tvTitle);
			contentET = (EditText) findViewById(R.id.tvIntro);
			tvRight = (TextView) findViewById(R.id.title_right_tv);

			findViewById(R.id.title_left_tv).setOnClickListener(this);
			tvRight.setOnClickListener(this);

			findViewById(R.id.picture_ll).setOnClickListener(this);
			findViewById(R.id.book_ll).setOnClickListener(this);
			findViewById(R.id.booklist_ll).setOnClickListener(this);
			findViewById(R.id.note_ll).setOnClickListener(this);
			findViewById(R.id.post_ll).setOnClickListener(this);
			
			booklistCardView.setOnClickListener(this);
			singleCardView.setOnClickListener(this);

			// A preselected book puts the adapter in book mode and prefills the body with the book
			// name wrapped in hashes. For example, the name Dune gives "#Dune# " as the starting
			// text.
			if (!TextUtils.isEmpty(bookInfo))
			{
				mAdapter.type = TYPE_REPLY_BOOK;
				mAdapter.clear();
				mAdapter.maxsize = MAXNUM_BOOK;
				Map<String, Object> mapBook = JsonUtil.jsonToMap(bookInfo);
				String StrTitle = JsonUtil.getItemString(mapBook, "name");
				contentET.setText(String.format("#%s# ", StrTitle));
				mAdapter.addItem(mapBook);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
		
	@Override
	protected void onDestroy()
	{
		publishTopicActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.title_right_tv:
				publishAction();
				break;

			// The back button closes straight away only when the title, body and attachment list
			// are all empty. getSupCount counts real items, without the extra add cell. Otherwise
			// a discard confirmation is shown.
			case R.id.title_left_tv:
				hideSoftInput(titleET);
				if (TextUtils.isEmpty(titleET.getText().toString()) && TextUtils.isEmpty(contentET.getText().toString())
						&& mAdapter.getSupCount() <= 0)
				{
					finish();
				}
				else
				{
					dismissPopup();
					dialog = createYesNoDialog(this, "放弃", "继续编辑", "所编辑的内容将丢失，确认放弃本次编辑？",
							new DialogInterface.OnClickListener()
							{
								
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									// Only the BUTTON1 choice finishes the screen. The other
									// choice just closes the dialog and keeps the draft.
									if (arg1 == DialogInterface.BUTTON1)
									{
										finish();
									}
								}
							});
					dialog.show();
				}
				break;

			// Each attachment button switches the mode and clears earlier items, so one post never
			// mixes attachment kinds. maxsize is set before the picker returns any items.
			case R.id.picture_ll:
				mAdapter.type = TYPE_REPLY_PICTURE;
				mAdapter.clear();
				mAdapter.maxsize = MAXNUM;
				dismissPopup();
				choosePhoto(v, false);
				break;

			case R.id.book_ll:
				mAdapter.type = TYPE_REPLY_BOOK;
				mAdapter.clear();
				mAdapter.maxsize = MAXNUM_BOOK;
				dismissPopup();
				AddSearchBookListActivity.launch(this, AddSearchBookListActivity.CODE_TOPIC);
				break;

			case R.id.booklist_ll:
				mAdapter.type = TYPE_REPLY_LIST;
				mAdapter.clear();
				mAdapter.maxsize = MAXNUM_SINGLE;
				dismissPopup();
				AddBookListActivity.launch(this);
				break;

			case R.id.note_ll:
				mAdapter.type = TYPE_REPLY_NOTE;
				mAdapter.clear();
				mAdapter.maxsize = MAXNUM_SINGLE;
				dismissPopup();
				AddNotesActivity.launch(this);
				break;

			case R.id.post_ll:
				mAdapter.type = TYPE_REPLY_POST;
				mAdapter.clear();
				mAdapter.maxsize = MAXNUM_SINGLE;
				dismissPopup();
				AddPostsActivity.launch(this);
				break;
				
			// The booklist card, the single card and every grid cell share this handler. The
			// R.id.tag_id tag holds the bound item: a null tag means an add cell, which reopens
			// the picker for the current mode, and a non-null tag offers deletion of that item.
			case R.id.vBl:
			case R.id.vB2:
			case R.id.ivPic:
				dismissPopup();
				if (v.getTag(R.id.tag_id) == null)
				{
					if (mAdapter.type == TYPE_REPLY_PICTURE)
					{
						choosePhoto(v, false);
					}
					else if (mAdapter.type == TYPE_REPLY_BOOK)
					{
						AddSearchBookListActivity.launch(this, AddSearchBookListActivity.CODE_TOPIC);
					}
					else if (mAdapter.type == TYPE_REPLY_LIST)
					{
						AddBookListActivity.launch(this);
					}
					else if (mAdapter.type == TYPE_REPLY_NOTE)
					{
						AddNotesActivity.launch(this);
					}
					else if (mAdapter.type == TYPE_REPLY_POST)
					{
						AddPostsActivity.launch(this);
					}
				}
				else
				{
					if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing())
					{
						mSingleChoosePopup.dismiss();
					}
					// The tagged item is captured for the delete action. removeItem matches it by
					// equality in the backing list and does not refresh, so notifyDataSetChanged
					// follows it.
					final Object path = v.getTag(R.id.tag_id);
					mSingleChoosePopup = new SingleChoosePopup(this);
					mSingleChoosePopup.setData(null, new String[] { "<font color=\"#FF5A60\">删除</font>" }, true,
							new View.OnClickListener()
					{
						
						@Override
						public void onClick(View view)
						{
							mAdapter.removeItem(path);
							mAdapter.notifyDataSetChanged();
						}
					});
					mSingleChoosePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
				}
				break;
			case R.id.llLearningGroupLevel:
				selectedCategory(v);
				break;
		}
	}

	/**
	 * Closes the delete popup and the confirmation dialog and hides the keyboard. Any exception is
	 * printed and ignored so the calling click handler still goes on.
	 */
	private void dismissPopup()
	{
		try 
		{
			if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing())
			{
				mSingleChoosePopup.dismiss();
				mSingleChoosePopup = null;
			}
			
			if (dialog != null && dialog.isShowing())
			{
				dialog.dismiss();
				dialog = null;
			}
			
			InputMethodManager iMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			iMM.hideSoftInputFromWindow(titleET.getWindowToken(), 0);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * The limit passed to the picker is MAXNUM minus getCount plus 1. getCount includes the add
	 * cell while under the cap, so with 1 picture it returns 2 and the limit is 3 - 2 + 1 = 2;
	 * with none it returns 1 and the limit is 3.
	 */
	@Override
	protected void launchPictureChoose(boolean bCrop)
	{
		ChoosePictureActivity.launchForResult(this, MAXNUM - mAdapter.getCount() + 1,
				MyConfig.REQUESTCODE_CHOOSEPICTUE);
	}

	/**
	 * Locks or unlocks the title, the body and the publish button together while a request is
	 * pending.
	 */
	private void setInputEnabled(boolean enabled)
	{
		titleET.setEnabled(enabled);
		contentET.setEnabled(enabled);
		tvRight.setEnabled(enabled);
	}
	
	
	/**
	 * Disables the publish button first so repeated taps are ignored. Each failed check enables it
	 * again before returning.
	 */
	public void publishAction()
	{
		tvRight.setEnabled(false);

		String title = titleET.getText().toString();
		String content = contentET.getText().toString();

		// The title length is measured after trimming and must be 8 to 50 characters, while the
		// untrimmed text is what gets sent. The body only has to be non-empty.
		if (TextUtils.isEmpty(title) || title.trim().length() < 8)
		{
			hideSoftInput(titleET);
			CustomToast.show(this, R.drawable.toast_worning, "标题不能少于8个字");
			tvRight.setEnabled(true);
			return;
		}
		if (title.trim().length() > 50)
		{
			hideSoftInput(titleET);
			CustomToast.show(this, R.drawable.toast_worning, "标题不能超过50个字");
			tvRight.setEnabled(true);
			return;
		}

		if (TextUtils.isEmpty(content))
		{
			hideSoftInput(contentET);
			CustomToast.show(this, R.drawable.toast_worning, "正文不能为空");
			tvRight.setEnabled(true);
			return;
		}

		// If a post is already in flight, the button is enabled again and this call does nothing
		// more.
		if (hasPosting)
		{
			tvRight.setEnabled(true);
			return;
		}
		hasPosting = true;
		setInputEnabled(false);

		// Builds unique picture file names: a timestamp down to milliseconds, then the picture
		// index, then ".png".
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");

		com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();

		// The payload is flat: a count field plus indexed keys for each attachment. For example,
		// two pictures give picture_count 2 and picture0_* and picture1_* fields.
		com.google.gson.JsonObject dataObject = new com.google.gson.JsonObject();
		dataObject.addProperty("user_id", MainActivity.userId);
		dataObject.addProperty("category_id", pk);
		dataObject.addProperty("title", titleET.getText().toString());
		dataObject.addProperty("content", contentET.getText().toString());
		dataObject.addProperty("attachment_type", mAdapter.type);
		dataObject.addProperty("specialTopicId", specialTopicId);
		dataObject.addProperty("learningGroupLevelId", mLearningGroupLevelId);

		// If the adapter has no list, only the base fields are sent.
		List<Object> list = mAdapter.getData();
		if (list != null)
		{
			if (mAdapter.type == TYPE_REPLY_PICTURE)
			{
				dataObject.addProperty("picture_count", list.size());
				// inJustDecodeBounds reads only the image size into outWidth and outHeight without
				// loading pixels. The same options object is reused for each file.
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				opts.inPurgeable = true;
				int i = 0;
				for (Object o : list)
				{
					String filePath = String.valueOf(o);
					BitmapFactory.decodeFile(filePath, opts);
					dataObject.addProperty("picture" + i + "_file_name", format.format(new Date()) + i + ".png");
					dataObject.addProperty("picture" + i + "_width", opts.outWidth);
					dataObject.addProperty("picture" + i + "_height", opts.outHeight);
					// Each picture's file content is inlined through FileHelper.base64Encode, so
					// the request size grows with every attached picture.
					dataObject.addProperty("picture" + i + "_data", FileHelper.base64Encode(filePath));
					i++;
				}
			}
			else if (mAdapter.type == TYPE_REPLY_BOOK)
			{
				dataObject.addProperty("book_count", list.size());
				int i = 0;
				for (Object o : list)
				{
					// In book, booklist, note and post modes the items are maps built by
					// JsonUtil.jsonToMap from the pickers' JSON.
					Map<String, Object> map = (Map<String, Object>) o;
					dataObject.addProperty("book" + i + "_id", BookUtils.getBookId(map));
					i++;
				}
			}
			else if (mAdapter.type == TYPE_REPLY_LIST)
			{
				dataObject.addProperty("booklist_count", list.size());
				int i = 0;
				for (Object o : list)
				{
					Map<String, Object> map = (Map<String, Object>) o;
					dataObject.addProperty("booklist" + i + "_type", JsonUtil.getItemInt(map, "type"));
					dataObject.addProperty("booklist" + i + "_id", JsonUtil.getItemInt(map, "pk"));
					i++;
				}
			} else if (mAdapter.type == TYPE_REPLY_NOTE) {
				dataObject.addProperty("experience_count", list.size());
				int i = 0;
				for (Object o : list)
				{
					Map<String, Object> map = (Map<String, Object>) o;
					dataObject.addProperty("experience" + i + "_id", JsonUtil.getItemInt(map, "pk"));
					i++;
				}
			}else if (mAdapter.type == TYPE_REPLY_POST) {
				dataObject.addProperty("topic_count", list.size());
				int i = 0;
				for (Object o : list)
				{
					Map<String, Object> map = (Map<String, Object>) o;
					dataObject.addProperty("topic" + i + "_id", JsonUtil.getItemInt(map, "pk"));
					i++;
				}
			}
		}

		// The data object is sent as a string value inside the outer object, not as a nested JSON
		// object.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);

		String url = "http://www.bbs-service.example:83/Reading.svc/postReadingBbsTopic4";
		// This local dialog hides the field of the same name. It is shown in onStart and dismissed
		// in the callbacks.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
				new RequestCallBack<String>()
		{
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				// The guard is cleared for every response. The inputs, however, stay disabled on
				// the success path, which leaves or hands off the screen.
				hasPosting = false;
				// When activity is null, no dialog or toast is touched; the inputs are only
				// enabled again.
				if (activity == null)
				{
					setInputEnabled(true);
				}
				else
				{
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap == null)
					{
						setInputEnabled(true);
					}
					else if (("" + resultMap.get("M")).equals("1001"))
					{
						// -2 and -3 are rejections for posting too often and for a duplicate post,
						// and both unlock the inputs. Any other value counts as success: a
						// positive value is shown as points (for example 5 shows "发帖 +5分"), and 0
						// or any other negative shows the plain success toast.
						int intScore = JsonUtil.getItemInt(resultMap, "J");
						if (intScore == -2)
						{
							CustomToast.showWorningToast(activity, "发帖太频繁了");
							setInputEnabled(true);
						}
						else if (intScore == -3)
						{
							CustomToast.showWorningToast(activity, "你要发的帖子已经存在，不可以重复发帖哦");
							setInputEnabled(true);
						}
						else
						{
							// Mode 1 returns RESULT_OK and closes this screen. Other modes open
							// the topic details for pk on top, and this screen stays open.
							if(type == 1){
								setResult(Activity.RESULT_OK);
								PublishTopicActivity.this.finish();
							}else{
							    TopicDetailsActivity.launch3(activity, TopicDetailsActivity.class, pk, 1);
							}
							// Other screens are refreshed through their static handles, and only
							// when those screens are alive.
							if (DiscussionActivity.discussionActivity != null)
							{
								DiscussionActivity.discussionActivity.refreshAllDiscussion();
							}
							if (mLearningGroupLevelId > 0 && SingleGradeTopicsWithLevelActivity.singleGradeTopicsWithLevelActivity != null) {
								SingleGradeTopicsWithLevelActivity.singleGradeTopicsWithLevelActivity.modifyCategory(mLearningGroupLevelId, mLearningGroupLevelCode);
							}
							CustomToast.showRightToast(activity, intScore > 0 ? String.format("发帖 +%d分", intScore) : "发布成功");
						}
					}
					else
					{
						CustomToast.showWorningToast(activity, "发布失败");
						setInputEnabled(true);
					}
				}
			}
			
			@Override
			public void onStart()
			{
				if (activity != null)
				{
					dialog.show();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg)
			{
				// A failed request unlocks everything so the user can retry.
				hasPosting = false;
				setInputEnabled(true);

				if (activity != null)
				{
					dialog.dismiss();
				}
			}

		});

	}

	/**
	 * Passes a fresh cache path and the chosen file to SystemUtils.compressBitmapFile with 640 by
	 * 640 bounds, then adds the cache path as a picture item. mCameraPath is cleared so the next
	 * capture gets its own file.
	 */
	@Override
	protected void onPictureChoosed(String filePath, String displayName)
	{
		if (filePath != null)
		{
			String path = getCameraSaveFilePath();
			mCameraPath = null;
			SystemUtils.compressBitmapFile(path, filePath, 640, 640);
			mAdapter.addItem(path);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Builds the path lazily as cameras/tempN.jpg under the external cache and keeps it until a
	 * caller clears mCameraPath. The loader's file cache entry for that path is removed because
	 * names repeat: mIndex restarts at 0 for each new screen.
	 */
	@Override
	protected String getCameraSaveFilePath()
	{
		if (mCameraPath == null)
		{
			mCameraPath = SystemUtils.getExternalCachePath(MyApplication.getApplication()) + File.separator + "cameras"
					+ File.separator + "temp" + String.valueOf(mIndex++) + ".jpg";
			HImageLoader.init().removeItemFileCache(mCameraPath);
		}
		return mCameraPath;
	}
	
	/**
	 * Only RESULT_OK results are handled. The request code tells the picture picker, the book
	 * search and the shared MyConfig.REQUESTCODE pickers apart.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == MyConfig.REQUESTCODE_CHOOSEPICTUE)
			{
				if (data != null)
				{
					@SuppressWarnings("unchecked")
					List<NameObject> nos = (ArrayList<NameObject>) data.getSerializableExtra("pics");
					// Each chosen picture is compressed into its own temp file, with mCameraPath
					// cleared between them so the paths differ.
					for (NameObject no : nos)
					{
						String path = getCameraSaveFilePath();
						mCameraPath = null;
						SystemUtils.compressBitmapFile(path, no.getId(), 640, 640);
						mAdapter.addItem(path);
					}
					// The refresh runs only when getCount is above 1.
					if (mAdapter.getCount() > 1)
					{
						mAdapter.notifyDataSetChanged();
					}
				}
			}
			else if (requestCode == AddSearchBookListActivity.CODE_TOPIC)
			{
				String bookinfo = data.getStringExtra("bookinfo");
				if (!TextUtils.isEmpty(bookinfo))
				{
					mAdapter.addItem(JsonUtil.jsonToMap(bookinfo));
					mAdapter.notifyDataSetChanged();
				}
			}
			else if (requestCode == MyConfig.REQUESTCODE)
			{
				String blinfo = data.getStringExtra("blinfo");
				String noteinfo = data.getStringExtra("noteinfo");
				String postinfo = data.getStringExtra("postinfo");
				if (!TextUtils.isEmpty(blinfo))
				{
					mAdapter.addItem(JsonUtil.jsonToMap(blinfo));
					mAdapter.notifyDataSetChanged();
				}
				if (!TextUtils.isEmpty(noteinfo))
				{
					mAdapter.addItem(JsonUtil.jsonToMap(noteinfo));
					mAdapter.notifyDataSetChanged();
				}
				if (!TextUtils.isEmpty(postinfo))
				{
					mAdapter.addItem(JsonUtil.jsonToMap(postinfo));
					mAdapter.notifyDataSetChanged();
				}
				// A picker that reports "isaddtopic" makes this screen pass RESULT_OK with the
				// same flag to its caller and close.
				boolean isaddtopic = data.getBooleanExtra("isaddtopic", false);
				if(isaddtopic){
					Intent intent = new Intent();
					intent.putExtra("isaddtopic", true);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		}
	}
	
	/**
	 * Adds a book map unless 9 items are already stored or one with the same BookUtils.getBookId
	 * value is present. In both of those cases the list is left unchanged.
	 */
	public void addData(Map<String, Object> data)
	{
		int size = mAdapter.getDataCount();
		if (size == 9)
		{
			return;
		}
		for (int i = 0; i < size; i++)
		{
			if (BookUtils.getBookId((Map<String, Object>) mAdapter.getData().get(i)) == BookUtils.getBookId(data))
			{
				return;
			}
		}
		mAdapter.addItem(data);
		mAdapter.notifyDataSetChanged();
	}
	/************************* 图片Adapter***************************** */
	public class GridImgAdapter extends BaseListAdapter<Object>
	{
		private final GridView mGridView;
		private final View.OnClickListener mListener;
		/**
		 * Recomputed in notifyDataSetChanged: 80 dp in picture mode, 50 dp in book mode.
		 */
		int itemwidth;
		public int maxsize;
		public int type = TYPE_REPLY_PICTURE;
		
		public GridImgAdapter(GridView gridView, View.OnClickListener listener)
		{
			mGridView = gridView;
			mListener = listener;
			itemwidth = SystemUtils.dipToPixel(gridView.getContext(), 120);
			// Both inherited width and height start at 120 dp. Cover requests in setValue ask for
			// twice that size.
			width = height = itemwidth;
		}
		
		/**
		 * Real item count, without the extra cell added by getCount.
		 */
		public int getSupCount()
		{
			return super.getCount();
		}
		
		/**
		 * Booklist mode returns 0 because it shows the card instead of the grid. In other modes
		 * the count is the item count plus one while under maxsize: 2 pictures with a maxsize of 3
		 * give 3 cells, and 3 pictures give 3.
		 */
		@Override
		public int getCount()
		{
			int count;
			if (type == TYPE_REPLY_LIST)
			{
				count = 0;
			}
			else
			{
				count = super.getCount();
				if (count < maxsize)
				{
					count += 1;
				}
			}
			return count;
		}
		
		public int getDataCount()
		{
			return mDataList == null ? 0 : mDataList.size();
		}
		
		@Override
		public List<Object> getData()
		{
			return mDataList;
		}
		
		/**
		 * Sets the columns for the mode, then uses the real item count to show exactly one of the
		 * empty hint, the grid, the booklist card or the single card. super runs last so the grid
		 * redraws with these settings.
		 */
		@Override
		public void notifyDataSetChanged()
		{
			if (type == TYPE_REPLY_PICTURE)
			{
				itemwidth = SystemUtils.dipToPixel(mGridView.getContext(), 80);
				mGridView.setNumColumns(3);
			}
			else if (type == TYPE_REPLY_BOOK)
			{
				itemwidth = SystemUtils.dipToPixel(mGridView.getContext(), 50);
				mGridView.setNumColumns(5);
			}
			
			if (super.getCount() > 0)
			{
				emptyHintView.setVisibility(View.GONE);
				if (type == TYPE_REPLY_LIST)
				{
					mGridView.setVisibility(View.GONE);
					singleCardView.setVisibility(View.GONE);
					booklistCardView.setVisibility(View.VISIBLE);

					// Only the first item is shown, which fits the maxsize of 1 in this mode. The
					// card's tag carries it so a tap can offer deletion.
					Object o = getItem(0);
					booklistCardView.setTag(R.id.tag_id, o);
					if (o != null && o instanceof Map)
					{
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) o;
						String picstr = JsonUtil.getItemString(map, "frontCover");
						BookUtils.bindBooklistImage(picstr, (ImageView) booklistCardView.findViewById(R.id.iv1),
								(ImageView) booklistCardView.findViewById(R.id.iv2), (ImageView) booklistCardView
								.findViewById(R.id.iv3), (ImageView) booklistCardView.findViewById(R.id.iv4), 51);
						((TextView) booklistCardView.findViewById(R.id.tvName)).setText(JsonUtil.getItemString(map,
								"name"));
					}
				}
				else if (type == TYPE_REPLY_NOTE)
				{
					// Notes and posts share singleCardView and differ only in the icon set on
					// image2.
					mGridView.setVisibility(View.GONE);
					booklistCardView.setVisibility(View.GONE);
					singleCardView.setVisibility(View.VISIBLE);

					Object o = getItem(0);
					singleCardView.setTag(R.id.tag_id, o);
					if (o != null && o instanceof Map)
					{
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) o;
						((ImageView) PublishTopicActivity.this.findViewById(R.id.image2)).setBackgroundResource(R.drawable.read_topic_in_article);
						((TextView) singleCardView.findViewById(R.id.tvTitle2)).setText(JsonUtil.getItemString(map,
								"title"));
					}
				}
				else if (type == TYPE_REPLY_POST)
				{
					mGridView.setVisibility(View.GONE);
					booklistCardView.setVisibility(View.GONE);
					singleCardView.setVisibility(View.VISIBLE);

					Object o = getItem(0);
					singleCardView.setTag(R.id.tag_id, o);
					if (o != null && o instanceof Map)
					{
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) o;
						((ImageView) PublishTopicActivity.this.findViewById(R.id.image2)).setBackgroundResource(R.drawable.read_topic_reply_have);
						((TextView) singleCardView.findViewById(R.id.tvTitle2)).setText(JsonUtil.getItemString(map,
								"title"));
					}
				}
				else
				{
					// Picture and book modes use the grid, where each cell is bound by ViewHolder.
					mGridView.setVisibility(View.VISIBLE);
					booklistCardView.setVisibility(View.GONE);
					singleCardView.setVisibility(View.GONE);
				}
			}
			else
			{
				emptyHintView.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
				booklistCardView.setVisibility(View.GONE);
				singleCardView.setVisibility(View.GONE);
			}
			super.notifyDataSetChanged();
		}
		
		@Override
		protected int getLayoutId()
		{
			return R.layout.adapter_choosepicture;
		}
		
		@Override
		protected BaseListAdapter<Object>.AbsViewHolder setViewHolder(View view)
		{
			return new ViewHolder(view);
		}
		
		/**
		 * Removes by equality from the backing list without refreshing. Callers then call
		 * notifyDataSetChanged.
		 */
		@Override
		public void removeItem(Object e)
		{
			mDataList.remove(e);
		}
		/**
		 * Each cell's image forwards clicks to the activity's onClick under R.id.ivPic.
		 */
		private class ViewHolder extends BaseListAdapter<Object>.AbsViewHolder
		{
			ImageView iv;
			
			public ViewHolder(View view)
			{
				super();
				iv = (ImageView) view.findViewById(R.id.ivPic);
				iv.setOnClickListener(GridImgAdapter.this.mListener);
			}
			
			@Override
			public void setValue(Object o)
			{
				// The tag lets onClick tell an add cell (null) apart from a stored item.
				iv.setTag(R.id.tag_id, o);
				if (GridImgAdapter.this.type == TYPE_REPLY_PICTURE)
				{
					// A null item is drawn as the add icon for the mode, centered inside. A stored
					// item is drawn cropped to fill the cell.
					if (o == null)
					{
						iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						HImageLoader.displayImage("", iv, HImageLoader.createOptions(R.drawable.ic_add_img, 0));
						
					}
					else if (o instanceof String)
					{
						String pic = String.valueOf(o);
						iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						HImageLoader.setBitmapFile(pic, iv, HImageLoader.createOptions(0, 0));
					}
				}
				else if (GridImgAdapter.this.type == TYPE_REPLY_BOOK)
				{
					if (o == null)
					{
						iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						HImageLoader.displayImage("", iv, HImageLoader.createOptions(R.drawable.lsl_add_img, 0));
					}
					else if (o instanceof Map)
					{
						String pic = JsonUtil.getItemString((Map<String, Object>) o, "frontCover");
						iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// The cover URL asks for twice the cell size, and the image is displayed
						// at the cell size.
						HImageLoader.displayImage(HImageLoader.getBookImgUrl2(pic, GridImgAdapter.this.width * 2,
								GridImgAdapter.this.height * 2), iv,
								HImageLoader.createOptions(0, 0), GridImgAdapter.this.width, GridImgAdapter.this.height);
					}
				}
			}
		}
	}

	/**
	 * Replaces any open level popup with a new one, seeded with the cached categories and the
	 * current level id.
	 */
	private void showPopup(View v)
	{
		dismissReadingPopup();
		mGradeReadingSelectedPopup = new GradeReadingSelectedPopup(this);
		mGradeReadingSelectedPopup.init(mCategorys,"",mLearningGroupLevelId,6,0);
		mGradeReadingSelectedPopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
	}

	/**
	 * Cached category list. selectedCategory fetches it from the server only while it is null or
	 * empty.
	 */
	private List<Map<String, Object>> mCategorys;
	public void selectedCategory(View v)
	{
		if (mCategorys == null || mCategorys.size() == 0)
		{
			getLearningGroupLevel1And3(v);
		}
		else
		{
			showPopup(v);
		}
	}

	/**
	 * Updates the chosen level and its label, then closes the popup. tvSelectedTag is checked for
	 * null because the row is only bound when a level id was passed at launch.
	 */
	public void modifyCategory(int categoryId, String categoryName) {
		mLearningGroupLevelId = categoryId;
		mLearningGroupLevelCode = categoryName;
		if(tvSelectedTag != null){
			tvSelectedTag.setText(mLearningGroupLevelCode);
		}
		dismissReadingPopup();
	}

	/**
	 * Clears the reference only when the popup was showing.
	 */
	public void dismissReadingPopup()
	{
		if (mGradeReadingSelectedPopup != null && mGradeReadingSelectedPopup.isShowing())
		{
			mGradeReadingSelectedPopup.dismiss();
			mGradeReadingSelectedPopup = null;
		}
	}

	/**
	 * GETs the categories using the user id and the current level id in the path. On success, the
	 * list is stored and the popup opens on the tapped view.
	 */
	private void getLearningGroupLevel1And3(final View v) {
		final Dialog dialog = Const.createAnimationDailog(activity);
		String url = "http://www.bbs-service.example:83/Reading.svc/getLearningGroupLevel1And3/" + MainActivity.userId + "/" + mLearningGroupLevelId;
		com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>()
				{

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						if(activity != null){
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
							if(resultMap != null){
								if (("" + resultMap.get("M")).equals("1001"))
								{
									// The "J" value is Base64-decoded, gzip-decompressed as UTF-8
									// text, then parsed as a JSON list. A null parse result leaves
									// the cache empty and shows no popup.
									String data = "" + resultMap.get("J");
									List<Map<String, Object>> datas = JsonUtil.jsonToList(
											MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
									if (datas != null)
									{
										mCategorys = datas;
										showPopup(v);
									}
								}else{
									CustomToast.showWorningToast(activity, "请求失败！");
								}
							}
						}
					}

					@Override
					public void onStart()
					{
						if(activity != null){
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg)
					{
						// On failure the loading dialog is closed and no popup is shown, so
						// tapping the row again retries the request.
						if(activity != null){
							dialog.dismiss();
						}
					}
				});
	}
}
