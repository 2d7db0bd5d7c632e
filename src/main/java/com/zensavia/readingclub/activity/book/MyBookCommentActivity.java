/*
 * Screen for writing a new book review or editing an existing one, with a star rating, body text,
 * up to MAXNUM pictures, feature tags and a choice of who read the book (the user or selected
 * children). onCreate either builds the UI at once or first fetches the comment by id and builds
 * it from the reply. initActivity wires the views, applies edit data through
 * initModifyCommentInfo, fetches children and tags, and later offers to restore a per-book draft
 * that every text change saves to shared preferences. The title-bar done button validates and
 * calls postBookComment, which sends one JSON payload with base64 pictures, refreshes other open
 * screens through their static instances, sets a result and finishes. mSelectedTags, mCType,
 * parents_flag and mPictures drive both the UI and the payload.
 */
package com.zensavia.readingclub.activity.book;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.NameObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.activity.base.ChoosePictureActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity2;
import com.zensavia.readingclub.activity.readedbook.LatestReadBookActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseBooksFromStoreActivity;
import com.zensavia.readingclub.activity.tabhome.MoreRecommendBooksActivity;
import com.zensavia.readingclub.activity.tabmy.MyBookCommentsActivity;
import com.zensavia.readingclub.activity.tabmy.MyReadBooksActivity;
import com.zensavia.readingclub.activity.tabreading.SearchBookWithReadingActivity;
import com.zensavia.readingclub.activity.tabreading.SingleReadingActivity;
import com.zensavia.readingclub.activity.tabreading.UserReadingDynamicsActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.fragment.HomeFragment;
import com.zensavia.readingclub.fragment.ReadingFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.ArrayUtils;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.FileHelper;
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
import com.lidroid.xutils.http.client.HttpRequest.HttpMethod;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyBookCommentActivity extends ChoosePhotoActivity implements AdapterView.OnItemClickListener,
		RatingBar.OnRatingBarChangeListener, View.OnTouchListener {

	/**
	 * isedit becomes true only in initModifyCommentInfo when existing comment data is found; it
	 * switches the payload to comment_id and picks the modify endpoint. isPosting blocks a second
	 * submit while one is in flight and is reset in both network callbacks.
	 */
	private boolean isedit = false, isPosting = false;
	/**
	 * bid comes from the intent, and -1 means none was given, so onCreate finishes. cid holds the
	 * comment pk in edit mode or the pk returned after posting, and stays -1 in the tag request
	 * path for a new comment.
	 */
	private int bid = -1, cid = -1;
	private GridView mGridView4;
	private ImageAdapter mAdapter;
	/**
	 * Upper bound on pictures; ImageAdapter shows the extra add slot only while it holds fewer
	 * items than this.
	 */
	private final int MAXNUM = 6;
	/**
	 * Doubled before it is passed to StringUtil.getLimitSubString, which trims the custom tag
	 * input in showAllTags.
	 */
	int mMaxLenth = 12;
	/**
	 * Cap on mSelectedTags, checked by the tag click handlers and by the add-new-tag entry.
	 */
	int mMaxTagCount = 8;
	private SingleChoosePopup mSingleChoosePopup;
	/**
	 * Cached temp target so repeated getCameraSaveFilePath calls return one path; callers set it
	 * to null after each use to get a fresh one.
	 */
	private String mCameraPath;
	/**
	 * Increments on each new temp path, giving temp0.jpg, temp1.jpg and so on within this
	 * instance.
	 */
	private int mIndex;
	private RatingBar rbar;
	/**
	 * myStar is a preset rating from the intent. mCommentId above zero makes onCreate load that
	 * comment from the server before building the layout.
	 */
	private int myStar = 0, mCommentId = 0;
	private TextView tvSelectStar, tvDel;
	private Dialog dialog;
	/**
	 * mAllTags is the server tag list, with a trailing pk -1 entry added by dealAddTag.
	 * mServerPictures keeps the pictures the comment had on load; mPictures is the same list minus
	 * any the user deletes.
	 */
	private List<Map<String, Object>> mAllTags, mServerPictures, mPictures;
	private List<Map<String, Object>> mChildList;
	/**
	 * Read-time type taken from edit data and sent as read_time_type; stays 0 for a new comment.
	 */
	private int mReadTime = 0;
	/**
	 * True while llTags shows every tag and the arrow is rotated; false while it shows only the
	 * selected ones.
	 */
	private boolean tagIsOpen = false;
	/**
	 * Selected tags by name, not id; joined with commas into book_features on submit.
	 */
	private final ArrayList<String> mSelectedTags = new ArrayList<String>();
	private LinearLayout llTags, page1;
	private ImageView ivTagArrow;
	private RelativeLayout rlSelectTag;
	private EditText etContent;
	private TextView tvWhoRead;
	/**
	 * mCType holds the guids of the selected children; mRType holds the String tags of the tvr2
	 * and tvr3 toggles.
	 */
	private final ArrayList<String> mCType = new ArrayList<String>(), mRType = new ArrayList<String>();
	private TextView tvNum;
	/**
	 * Created only for new comments in initModifyCommentInfo and sent as guid.
	 */
	private String GUID;
	/**
	 * Label of the chip for the user, also set as that chip's view tag so findViewWithTag can find
	 * it.
	 */
	private String whoReadPerson = "我自己";
	/**
	 * -1 means nobody chosen, 0 means children listed in mCType, 1 means the user. Submit is
	 * refused for -1, or for 0 with an empty mCType.
	 */
	private int parents_flag = -1;
	private Map<String, Object> mModifyMap;
	/**
	 * Original text of an edited comment; cancelAddAndSaveBookComment compares the current text
	 * with it to decide whether to warn.
	 */
	private String serverContent;
	/**
	 * Set just before server text is loaded into etContent so the watcher skips saving that one
	 * change as a draft.
	 */
	private boolean isFirstLoadContent = false;

	/**
	 * Shorthand for a launch with no preset rating and no comment id.
	 */
	public static void launch(Context cxt, int bid, String bname, String cInfo) {
		MyBookCommentActivity.launch(cxt, bid, bname, cInfo, 0);
	}

	public static void launch(Context cxt, int bid, String bname, String cInfo, int myStar) {
		MyBookCommentActivity.launch(cxt, bid, bname, cInfo, myStar, 0);
	}

	/**
	 * A commentId above zero makes the screen load that comment from the server. From an Activity
	 * context it starts for result, so the caller gets the bid, star and content set on success;
	 * any other context starts it with no result.
	 */
	public static void launch(Context cxt, int bid, String bname, String cInfo, int myStar, int commentId) {
		Intent intent = new Intent(cxt, MyBookCommentActivity.class);
		intent.putExtra("bid", bid);
		intent.putExtra("bname", bname);
		intent.putExtra("myStar", myStar);
		intent.putExtra("commentId", commentId);
		if (cInfo != null) {
			intent.putExtra("info", cInfo);
		}
		if (cxt instanceof Activity) {
			((Activity) cxt).startActivityForResult(intent, MyConfig.REQUESTCODE);
		} else {
			cxt.startActivity(intent);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// bid falls back to its -1 field value when the extra is missing, which leads to finish()
		// below without any layout.
		bid = getIntent().getIntExtra("bid", bid);
		mCommentId = getIntent().getIntExtra("commentId", mCommentId);
		if (bid == -1) {
			finish();
		} else {
			// For a known comment id the layout waits for getBookComment, which stores mModifyMap
			// and then calls initActivity; otherwise the UI is built at once.
			if (mCommentId > 0) {
				getBookComment();
			} else {
				initActivity();
			}
		}
	}
	/**
	 * Builds the whole UI. It runs once, either from onCreate or after getBookComment succeeds,
	 * and expects mModifyMap to be set already in the second case.
	 */
	private void initActivity() {
		setContentView(R.layout.activity_mybookcomment);
		setTitle(getIntent().getStringExtra("bname"));
		TextView tvRight=(TextView)findViewById(R.id.title_right_tv);
		tvRight.setText("完成");
		tvRight.setVisibility(View.VISIBLE);
		myStar = getIntent().getIntExtra("myStar", myStar);
		((TextView) findViewById(R.id.tvName)).setText(getIntent().getStringExtra("bname"));
		rbar = (RatingBar) findViewById(R.id.rbar);
		tvWhoRead = (TextView) this.findViewById(R.id.tvWhoRead);
		tvNum = (TextView) this.findViewById(R.id.tvNum);
		tvDel = (TextView) findViewById(R.id.tvDel);
		tvSelectStar = (TextView) this.findViewById(R.id.tvSelectStar);
		mGridView4 = (GridView) findViewById(R.id.gridview4);
		// Three columns; the grid holds the chosen pictures plus one add slot while below MAXNUM.
		mGridView4.setNumColumns(3);
		mAdapter = new ImageAdapter();
		mGridView4.setAdapter(mAdapter);
		mGridView4.setOnItemClickListener(this);
		llTags = (LinearLayout) findViewById(R.id.llTags);
		rlSelectTag = (RelativeLayout) findViewById(R.id.rlSelectTag);
		ivTagArrow = (ImageView) findViewById(R.id.ivTagArrow);
		page1 = (LinearLayout) findViewById(R.id.vpage1);
		// The who-read chip panel starts hidden and is toggled by the vWhoRead row.
		page1.setVisibility(View.GONE);
		etContent = (EditText) findViewById(R.id.etContent);
		tvNum.setText("");
		rbar.setOnRatingBarChangeListener(this);
		etContent.setOnTouchListener(this);
		this.findViewById(R.id.vShowPopup).setOnClickListener(this);
		// The text watcher is attached before initModifyCommentInfo loads server text, so
		// isFirstLoadContent can make it skip that first change.
		initCommentContent();
		initModifyCommentInfo();
		// In edit mode initModifyCommentInfo already set the rating, preferring myStar over the
		// stored star.
		if (!isedit) {
			rbar.setRating(myStar);
		}
		findViewById(R.id.tvDel).setVisibility(isedit ? View.VISIBLE : View.GONE);
		this.setViewSelect();
		findViewById(R.id.title_left_tv).setOnClickListener(this);
		tvRight.setOnClickListener(this);
		findViewById(R.id.vWhoRead).setOnClickListener(this);
		findViewById(R.id.tvr2).setOnClickListener(this);
		findViewById(R.id.tvr3).setOnClickListener(this);
		rlSelectTag.setOnClickListener(this);
		tvDel.setOnClickListener(this);
		// Both requests are asynchronous, so mAllTags stays null until the tag reply arrives;
		// dealAddTag creates the list if the user opens tags first.
		queryAllChild();
		getBookCommentTag();
		// After 500 ms this posts a click on vShowPopup, which runs loadBookCommentDraft and
		// anchors the draft popup to that view.
		popupHandler.sendEmptyMessageDelayed(0, 500);
	}
	/**
	 * Message 0 is the only case; it forwards a click on vShowPopup to the application main
	 * handler.
	 */
	private Handler popupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				MyApplication.getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						MyBookCommentActivity.this.findViewById(R.id.vShowPopup).performClick();
					}
				});
				break;
			}
		}
	};
	@Override
	protected void onDestroy() {
		// Drops the pending delayed message so the draft popup click cannot run after the activity
		// is destroyed.
		popupHandler.removeCallbacksAndMessages(null);
		popupHandler = null;
		super.onDestroy();
	}
	/**
	 * Reads the draft stored under the per-book key. An empty or missing draft shows nothing;
	 * otherwise a two-option popup either copies the draft into etContent (which fires the watcher
	 * and saves it again) or removes the stored draft.
	 */
	private void loadBookCommentDraft(final View v) {
		String strSaveBookCommentDraft = MyApplication.getApplication().sp.getString(getSaveBookCommentDraftById(), "");
		if (!TextUtils.isEmpty(strSaveBookCommentDraft)) {
			dismissPopup();
			mSingleChoosePopup = new SingleChoosePopup(MyBookCommentActivity.this);
			String[] data = { "加载草稿", "新增书评" };
			mSingleChoosePopup.setData("发现未完成的草稿，是否加载？", data, true, new View.OnClickListener() {
				@Override
				public void onClick(View cv) {
					// SingleChoosePopup stores the tapped option index under R.id.tag_id; 0 is the
					// first option and 1 the second.
					Object tag = cv.getTag(R.id.tag_id);
					if (tag != null && (tag instanceof Integer)) {
						final int index = Integer.parseInt(tag.toString());
						if (index == 0) {
							if (etContent != null) {
								etContent.setText(strSaveBookCommentDraft);
							}
						}
						if (index == 1) {
							MyApplication.getApplication().sp.edit()
									.remove(MyBookCommentActivity.this.getSaveBookCommentDraftById()).commit();
						}
					}
				}
			});
			mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
		}
	}
	/**
	 * Closes the popup only if it is showing and clears the reference so a new one can be created.
	 */
	private void dismissPopup() {
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left_tv:
			cancelAddAndSaveBookComment();
			break;
		case R.id.title_right_tv:
			hideSoftInput(etContent);
			// Checks run in order: who read, rating, text when pictures exist, then minimum
			// length. A flag of 0 with no guids counts as nobody chosen.
			if (parents_flag == -1 || (parents_flag == 0 && mCType.size() == 0)) {
				CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "请选择谁在读");
				break;
			}
			if (rbar.getRating() == 0) {
				CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "请评分");
				break;
			}
			String content = etContent.getText().toString().trim();
			// True when mPictures still has server pictures or the adapter has any item besides
			// the add slot. With one local picture getCount is 2, so this is true.
			boolean hasPictrue = !(ArrayUtils.arrayIsNullOrEmpty(mPictures)
					&& mAdapter.getCount() <= 1);
			if (hasPictrue&& TextUtils.isEmpty(content)) {
				CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "请填写书评内容");
				break;
			}
			// Text may be empty when there are no pictures, but any text must be at least 20
			// characters after trimming; 15 characters stops here with a warning.
			if (!TextUtils.isEmpty(content) && content.length() < 20) {
				CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "太短了哎 …");
				break;
			}
			postBookComment(content);
			break;
		case R.id.tvDel:
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
			// Any earlier dialog is closed first; delComment runs only on the positive button.
			dialog = ((BaseActivity) v.getContext()).createYesNoDialog(v.getContext(), "确定", "取消", "确定删除这条书评么？",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								delComment(v.getContext());
							}
						}
					});
			dialog.show();
			break;
		case R.id.vShowPopup:
			loadBookCommentDraft(v);
			break;
		case R.id.vWhoRead:
			// Toggles the child chip panel between shown and gone.
			page1.setVisibility(page1.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.tvr2:
		case R.id.tvr3:
			// Each of tvr2 and tvr3 carries a String tag that is added to or removed from mRType,
			// then setViewSelect refreshes their selected state.
			Object tag = v.getTag();
			if (tag != null && (tag instanceof String)) {
				if (mRType.contains(String.valueOf(tag))) {
					mRType.remove(String.valueOf(tag));
				} else {
					mRType.add(String.valueOf(tag));
				}
				this.setViewSelect();
			}
			break;
		case R.id.rlSelectTag:
			// Collapses to the selected tags when open and expands to all tags when closed.
			if (tagIsOpen) {
				showSelectedTags(false);
			} else {
				showAllTags(false);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Decides whether leaving loses work. A new comment differs if it has any picture or text. An
	 * edit differs if the picture count or text changed: with 2 server pictures kept and getCount
	 * 3 (two plus the slot) nothing changed, while adding one makes getCount 4 > 3.
	 */
	private void cancelAddAndSaveBookComment() {
		boolean isDifferent;
		String strRemark = etContent.getText().toString().trim();
		if (!isedit) {
			isDifferent = !(mAdapter.getCount() <= 1 && TextUtils.isEmpty(strRemark));
		} else {
			int vPicturesCount;
			int vServerPicturesCount = getArrayListCount(mServerPictures);
			vPicturesCount = getArrayListCount(mPictures);
			boolean isModifyPic = !((vServerPicturesCount == vPicturesCount)
					&& (mAdapter.getCount() <= vServerPicturesCount + 1));
			isDifferent = !(!isModifyPic && serverContent.equals(strRemark));
		}
		if (isDifferent) {
			// On the positive button the image loader cache is cleared on a background thread; 300
			// ms later, on the main thread, the draft key is removed and the screen finishes, so
			// confirming exit also discards the draft.
			dialog = createYesNoDialog(this, "", "退出", "继续编辑", "退出后，书评不会被保存", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						MyBookCommentActivity.this.dismisDialog();
						new Thread(new Runnable() {
							@Override
							public void run() {
								HImageLoader.init().clearCache();
								MyApplication.getMainHandler().postDelayed(new Runnable() {
									@Override
									public void run() {
										MyBookCommentActivity.this.dismisDialog();
										MyApplication.getApplication().sp.edit()
												.remove(MyBookCommentActivity.this.getSaveBookCommentDraftById())
												.commit();
										finish();
									}
								}, 300);
							}
						}).start();
					}
				}
			});
			dialog.show();
		} else {
			finish();
		}
	}
	/**
	 * Null counts as an empty list.
	 */
	private int getArrayListCount(final List<Map<String, Object>> list) {
		return list == null ? 0 : list.size();
	}
	private void dismisDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}
	/**
	 * Compresses the chosen image to within 512x512 into a new temp file. mCameraPath is cleared
	 * so the next picture gets its own path, and the add-picture hint is hidden because one now
	 * exists.
	 */
	@Override
	protected void onPictureChoosed(String filePath, String displayName) {
		if (filePath != null) {
			String path = getCameraSaveFilePath();
			mCameraPath = null;
			SystemUtils.compressBitmapFile(path, filePath, 512, 512);
			showAddPicture(false);
			mAdapter.addItem(path);
			mAdapter.notifyDataSetChanged();

		}
	}

	/**
	 * A null item is the add slot and opens the photo chooser; any other item opens a one-option
	 * popup that deletes that picture. Tapping the grid also collapses the tag panel.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			showSelectedTags(false);
			final String path = (String) parent.getAdapter().getItem(position);
			if (path == null) {
				choosePhoto(view, false);
			} else {
				if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
					mSingleChoosePopup.dismiss();
					mSingleChoosePopup = null;
				}
				mSingleChoosePopup = new SingleChoosePopup(MyBookCommentActivity.this);
				String[] strArr = new String[] { "<font color=\"#FF5A60\">删除</font>" };
				mSingleChoosePopup.setData(null, strArr, true, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Object tag = v.getTag(R.id.tag_id);
						// An option without an index tag is ignored.
						if (tag == null) {
							return;
						}
						if (mPictures != null && mPictures.size() > 0) {
							for (Map<String, Object> picture : mPictures) {
								// Server pictures sit in the adapter as full URLs, so the stored
								// file name is turned into a URL before it is compared with the
								// tapped path.
								if (HImageLoader.getImgUrl(JsonUtil.getItemString(picture, "fileName")).equals(path)) {
									mPictures.remove(picture);
									break;
								}
							}
						}
						mAdapter.removeItem(path);
						// The add-picture hint returns when only the add slot is left.
						showAddPicture(mAdapter.getCount() == 1);
						mAdapter.notifyDataSetChanged();
						judgeInputContent();
					}
				});
				mSingleChoosePopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Allowed picks equal the free places: with 2 pictures getCount is 3, so 6 - 3 + 1 = 4 more.
	 */
	@Override
	protected void launchPictureChoose(boolean bCrop) {
		ChoosePictureActivity.launchForResult(this, MAXNUM - mAdapter.getCount() + 1,
				MyConfig.ADDCOMMENTCODE_CHOOSEPICTURE);
	}

	/**
	 * Holds picture paths, either server URLs that start with MyConfig.MEDIA_SERVER_PORT or local
	 * compressed temp files.
	 */
	private class ImageAdapter extends BaseListAdapter<String> {
		@Override
		protected int getLayoutId() {
			return R.layout.adapter_itemimg;
		}
		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new ViewHolder(view);
		}
		/**
		 * Reports one extra position for the add slot while below MAXNUM. Five pictures give 6
		 * positions, and six pictures also give 6, with no add slot.
		 */
		@Override
		public int getCount() {
			int count = super.getCount();
			if (count < MAXNUM) {
				count++;
			}
			return count;
		}
		/**
		 * Returns only local paths, in adapter order, as a new list that is empty when there is no
		 * data; postBookComment uploads these after the server pictures.
		 */
		public List<String> getLocalFile() {
			List<String> file = new ArrayList<String>();
			if (mDataList != null) {
				for (String path : mDataList) {
					if (!path.startsWith(MyConfig.MEDIA_SERVER_PORT)) {
						file.add(path);
					}
				}
				return file;
			} else {
				return file;
			}
		}
		private class ViewHolder extends AbsViewHolder {
			ImageView iv;
			public ViewHolder(View view) {
				iv = (ImageView) view.findViewById(R.id.image);
			}
			@Override
			public void setValue(String picture) {
				if (picture != null) {
					iv.setScaleType(ScaleType.CENTER_CROP);
					if (picture.startsWith(MyConfig.MEDIA_SERVER_PORT)) {
						HImageLoader.displayImage(picture, iv, HImageLoader.createOptions(0, 0));
					} else {
						HImageLoader.setBitmapFile(picture, iv, HImageLoader.createOptions(0, 0));
					}
				} else {
					iv.setScaleType(ScaleType.CENTER_INSIDE);
					HImageLoader.displayImage("", iv, HImageLoader.createOptions(R.drawable.ic_add_img, 0));
				}
			}
		}
	}
	/**
	 * Builds an entry with the same pk and name keys as server tags, so JsonUtil reads both the
	 * same way.
	 */
	private Map<String, Object> addTagMap(int aPk, String aTagName) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pk", aPk);
		map.put("name", aTagName);
		return map;
	}
	/**
	 * Collapses the panel to only the selected tags. isInit skips the open-state check and the
	 * arrow animation for the first render in edit mode. Rows wrap by measured text width plus 25
	 * dp against the screen width less 30 dp.
	 */
	private void showSelectedTags(boolean isInit) {
		if (!tagIsOpen && !isInit)
			return;
		if (!isInit) {
			RotateAnimation anim = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(500);
			anim.setFillAfter(true);
			ivTagArrow.startAnimation(anim);
		}
		tagIsOpen = false;
		llTags.removeAllViews();
		final int size = mSelectedTags.size();
		// With nothing selected the panel stays empty.
		if (size == 0)
			return;
		final int screenW = DipUtil.getScreenWidth() - DipUtil.getIntDip(30);
		int w = 0;
		LinearLayout rowLL = null;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.rightMargin = DipUtil.getIntDip(5);
		params.bottomMargin = DipUtil.getIntDip(1);
		for (int i = 0; i < size; i++) {
			if (rowLL == null) {
				rowLL = (LinearLayout) LayoutInflater.from(MyBookCommentActivity.this).inflate(R.layout.tag_ll, null);
			}
			final String tagName = mSelectedTags.get(i);
			final TextView tagItem = (TextView) LayoutInflater.from(MyBookCommentActivity.this).inflate(
					R.layout.tag_item, null);
			tagItem.setText(tagName);
			tagItem.setTextColor(getResources().getColor(R.color.text_deep_gray));
			tagItem.setBackgroundResource(R.drawable.xml_pink_bg);
			// Every tag listed here is selected, so the red style is always applied.
			if (mSelectedTags.contains(tagName)) {
				tagItem.setBackgroundResource(R.drawable.xml_red_bg_feature);
				tagItem.setTextColor(getResources().getColor(R.color.white));
			}
			// Tapping toggles selection and restyles the chip but does not rebuild the list, so a
			// deselected chip stays visible until the next rebuild.
			tagItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView viwTag = (TextView) v;
					String tagName = viwTag.getText().toString();
					if (mSelectedTags.contains(tagName)) {
						mSelectedTags.remove(tagName);
						viwTag.setBackgroundResource(R.drawable.xml_pink_bg);
						viwTag.setTextColor(getResources().getColor(R.color.text_deep_gray));
					} else {
						mSelectedTags.add(tagName);
						viwTag.setBackgroundResource(R.drawable.xml_red_bg_feature);
						viwTag.setTextColor(getResources().getColor(R.color.white));
					}
				}
			});
			TextPaint paint = tagItem.getPaint();
			// Example: if a tag measures 80 px and the running width plus 80 + 25 dp passes the
			// limit, the current row is added and the tag starts a new row. A row is closed only
			// if it already has a child, so an over-wide tag still gets placed.
			int width = (int) Layout.getDesiredWidth(tagName, 0, tagName.length(), paint);
			w += width + DipUtil.getIntDip(25);
			if (w > screenW && rowLL.getChildCount() > 0) {
				w = width + DipUtil.getIntDip(25);
				llTags.addView(rowLL, params);
				rowLL = (LinearLayout) LayoutInflater.from(MyBookCommentActivity.this).inflate(R.layout.tag_ll, null);
			}
			rowLL.addView(tagItem, params);
		}
		llTags.addView(rowLL, params);
	}
	/**
	 * Expands the panel to every tag. isAddNewTag forces a rebuild while already open, which
	 * addTag needs after adding a name. dealAddTag runs first so the list ends with the add-new
	 * entry.
	 */
	private void showAllTags(boolean isAddNewTag) {
		hideSoftInput(etContent);
		if (tagIsOpen && !isAddNewTag)
			return;
		if (!tagIsOpen) {
			RotateAnimation anim = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(500);
			anim.setFillAfter(true);
			ivTagArrow.startAnimation(anim);
		}
		tagIsOpen = true;
		llTags.removeAllViews();
		dealAddTag();
		final List<Map<String, Object>> temAllTags = new ArrayList<Map<String, Object>>();
		final List<Map<String, Object>> listTags = mAllTags;
		final int size = listTags.size();
		final int screenW = DipUtil.getScreenWidth() - DipUtil.getIntDip(30);
		int w = 0;
		LinearLayout rowLL = null;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.rightMargin = DipUtil.getIntDip(5);
		params.bottomMargin = DipUtil.getIntDip(1);
		for (int i = 0; i < size; i++) {
			if (rowLL == null) {
				rowLL = (LinearLayout) LayoutInflater.from(MyBookCommentActivity.this).inflate(R.layout.tag_ll, null);
			}
			Map<String, Object> tagMap = listTags.get(i);
			final int tagId = JsonUtil.getItemInt(tagMap, "pk");
			final String tagName = JsonUtil.getItemString(tagMap, "name");
			final TextView tagItem = (TextView) LayoutInflater.from(MyBookCommentActivity.this).inflate(
					R.layout.tag_item, null);
			// The pk is stored as text on the chip; "-1" marks the add-new entry in the click
			// handler.
			tagItem.setTag(new StringBuilder().append(tagId).toString());
			tagItem.setText(tagName);
			tagItem.setBackgroundResource(R.drawable.xml_pink_bg);
			tagItem.setTextColor(getResources().getColor(R.color.text_deep_gray));
			if (mSelectedTags.contains(tagName)) {
				tagItem.setBackgroundResource(R.drawable.xml_red_bg_feature);
				tagItem.setTextColor(getResources().getColor(R.color.white));
			}
			tagItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView viwTag = (TextView) v;
					String strTag = viwTag.getTag().toString();
					// The add-new entry is blocked once mMaxTagCount tags are selected; otherwise
					// it opens an input dialog.
					if ("-1".equals(strTag)) {
						if (mSelectedTags.size() >= mMaxTagCount) {
							CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "最多只能添加"
									+ mMaxTagCount + "个类别");
							return;
						}
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(MyBookCommentActivity.this.activity);
						View alertDialogView = View.inflate(MyBookCommentActivity.this.activity,
								R.layout.custom_alert_dialog, null);
						final EditText etInput = (EditText) alertDialogView.findViewById(R.id.etInput);
						// orignValue is captured on each change and trimmed after it with
						// getLimitSubString at twice mMaxLenth. Setting the trimmed text fires the
						// watcher again, but the value then matches and nothing more changes.
						TextWatcher mInputTextWatcher = new TextWatcher() {
							private String orignValue;
							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
								orignValue = s.toString();
							}
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							}
							@Override
							public void afterTextChanged(Editable s) {
								if (!TextUtils.isEmpty(orignValue)) {
									String dealValue = StringUtil.getLimitSubString(orignValue, mMaxLenth * 2);
									if (!TextUtils.isEmpty(dealValue) && !dealValue.equals(orignValue)) {
										etInput.setText(dealValue);
										etInput.setSelection(dealValue.length());
									}
								}
							}
						};
						// Blocks the listed punctuation characters from being typed in a tag name.
						StringUtil.setEditTextInhibitInputSpeChat(etInput, "[~!^&*%,;@#，；]");
						etInput.addTextChangedListener(mInputTextWatcher);
						final AlertDialog tempDialog = alertDialog.create();
						// The custom view is set with zero spacing on every side.
						tempDialog.setView(alertDialogView, 0, 0, 0, 0);
						TextView btnAdd = (TextView) alertDialogView.findViewById(R.id.btn_add);
						btnAdd.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								String strInput = etInput.getText().toString().trim();
								// A blank name keeps the dialog open with a warning.
								if (TextUtils.isEmpty(strInput)) {
									CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "输入标签名");
								} else {
									addTag(strInput);
									hideSoftInput(etInput);
									tempDialog.dismiss();
								}
							}
						});
						TextView btnCancel = (TextView) alertDialogView.findViewById(R.id.btn_cancel);
						btnCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								hideSoftInput(etInput);
								tempDialog.dismiss();
							}
						});
						// The keyboard is requested only after the dialog is shown, when the input
						// field can take focus.
						tempDialog.setOnShowListener(new DialogInterface.OnShowListener() {
							@Override
							public void onShow(DialogInterface dialog) {
								showSoftInput(etInput);
							}
						});
						tempDialog.show();
					} else {
						// Ordinary tags toggle by name; adding one past mMaxTagCount is refused
						// with a warning.
						String tagName = viwTag.getText().toString();
						if (mSelectedTags.contains(tagName)) {
							mSelectedTags.remove(tagName);
							viwTag.setBackgroundResource(R.drawable.xml_pink_bg);
							viwTag.setTextColor(getResources().getColor(R.color.text_deep_gray));
						} else {
							if (mSelectedTags.size() < mMaxTagCount) {
								mSelectedTags.add(tagName);
								viwTag.setBackgroundResource(R.drawable.xml_red_bg_feature);
								viwTag.setTextColor(getResources().getColor(R.color.white));
							} else {
								CustomToast.showWorningToast(MyBookCommentActivity.this.activity,
										"最多只能添加" + mMaxTagCount + "个类别");
							}
						}
					}
				}
			});
			TextPaint paint = tagItem.getPaint();
			int width = (int) Layout.getDesiredWidth(tagName, 0, tagName.length(), paint);
			w += width + DipUtil.getIntDip(25);
			if (w > screenW && rowLL.getChildCount() > 0) {
				w = width + DipUtil.getIntDip(25);
				llTags.addView(rowLL, params);
				rowLL = (LinearLayout) LayoutInflater.from(MyBookCommentActivity.this).inflate(R.layout.tag_ll, null);
			}
			rowLL.addView(tagItem, params);
		}
		llTags.addView(rowLL, params);
	}
	/**
	 * Names already selected are ignored. A new name is inserted before the last element, the
	 * add-new entry, with pk -2 so it is not taken for that entry, and the panel is rebuilt.
	 */
	private void addTag(final String newTag) {
		if (!mSelectedTags.contains(newTag)) {
			mSelectedTags.add(newTag);
			boolean isContain = false;
			for (Map<String, Object> map : mAllTags) {
				if (JsonUtil.getItemString(map, "name").equals(newTag)) {
					isContain = true;
					break;
				}
			}
			if (!isContain) {
				// mAllTags is non-null here because showAllTags ran dealAddTag before the dialog
				// could open.
				mAllTags.add(mAllTags.size() - 1, addTagMap(-2, newTag));
			}
			showAllTags(true);
		}
	}
	/**
	 * Only the last element is checked, so repeated calls add the entry once; a null or empty list
	 * is replaced by a list holding only that entry.
	 */
	private void dealAddTag() {
		// Make sure the tag list ends with the "+ new tag" entry (pk -1)
		if (mAllTags != null && mAllTags.size() > 0) {
			int pk = JsonUtil.getItemInt(mAllTags.get(mAllTags.size() - 1), "pk");
			if (pk != -1) {
				mAllTags.add(addTagMap(-1, "+ 新标签"));
			}
		} else {
			mAllTags = new ArrayList<Map<String, Object>>();
			mAllTags.add(addTagMap(-1, "+ 新标签"));
		}
	}
	/**
	 * Shows or hides the read-way row and its divider together.
	 */
	private void showReadWay(boolean isShow) {
		int visible = isShow ? View.VISIBLE : View.GONE;
		findViewById(R.id.rlReadWay).setVisibility(visible);
		findViewById(R.id.vReadWayLine).setVisibility(visible);
	}
	/**
	 * The hint beside the grid is shown only while there are no pictures.
	 */
	private void showAddPicture(boolean isShow) {
		int visible = isShow ? View.VISIBLE : View.GONE;
		findViewById(R.id.tvAddPicture).setVisibility(visible);
	}
	/**
	 * Brings the selected state of the tvr2 and tvr3 toggles in line with mRType.
	 */
	private void setViewSelect() {
		this.setView(this.findViewById(R.id.tvr2), mRType);
		this.setView(this.findViewById(R.id.tvr3), mRType);
		StringBuilder builder = new StringBuilder();
		for (String key : mRType) {
			builder.append(key).append("/");
		}
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
		}
	}
	/**
	 * A view is selected only when its tag is a String found in keys; a null or empty key list
	 * clears selection.
	 */
	private void setView(View view, ArrayList<String> keys) {
		if (view != null && keys != null && keys.size() != 0) {
			Object tag = view.getTag();
			if (tag != null && tag instanceof String) {
				view.setSelected(keys.contains(String.valueOf(tag)));
			} else {
				view.setSelected(false);
			}
		} else {
			if (view != null) {
				view.setSelected(false);
			}
		}
	}
	/**
	 * Lays out one chip per child nickname and then the chip for the user, wrapping rows against
	 * the screen width less 20 dp. Child chips start selected when their guid is in mCType and the
	 * flag is not 1, and tvWhoRead gets their comma-joined names.
	 */
	private void setChildData(final List<Map<String, Object>> childs) {
		page1.removeAllViews();
		final int len = childs != null ? childs.size() : 0;
		final int screenW = DipUtil.getScreenWidth() - DipUtil.getIntDip(20);
		int w = 0;
		LinearLayout rowLL = null;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = DipUtil.getIntDip(5);
		params.bottomMargin = DipUtil.getIntDip(1);
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < len; i++) {
			if (rowLL == null) {
				rowLL = (LinearLayout) LayoutInflater.from(MyBookCommentActivity.this).inflate(R.layout.tag_ll, null);
			}
			final Map<String, Object> map = childs.get(i);
			final TextView tagItem = (TextView) LayoutInflater.from(MyBookCommentActivity.this).inflate(
					R.layout.tag_item, null);
			tagItem.setTextColor(getResources().getColor(R.color.black));
			final String nickname = JsonUtil.getItemString(map, "nickname");
			final String id = JsonUtil.getItemString(map, "guid");
			if (mCType.contains(id) && parents_flag != 1) {
				tagItem.setSelected(true);
				tagItem.setBackgroundResource(R.xml.text_tag_round_bg_r);
				tagItem.setTextColor(getResources().getColor(R.color.title_red));
				builder.append(nickname).append(",");
			}
			tagItem.setText(nickname);
			tagItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping any child switches to children mode, toggles that guid, updates the
					// label and clears the user chip found by its tag.
					parents_flag = 0;
					// id + "" yields the same string as id, so lookups match the guids added by
					// queryAllChild and initModifyCommentInfo.
					if (mCType.contains(id + "")) {
						mCType.remove(id + "");
						(v).setSelected(false);
						((TextView) v).setBackgroundResource(R.xml.text_tag_round_bg_n);
						((TextView) v).setTextColor(getResources().getColor(R.color.black));
					} else {
						mCType.add(id + "");
						(v).setSelected(true);
						((TextView) v).setBackgroundResource(R.xml.text_tag_round_bg_r);
						((TextView) v).setTextColor(getResources().getColor(R.color.title_red));
					}
					setChildTxt(childs);
					if (page1.findViewWithTag(whoReadPerson) != null) {
						page1.findViewWithTag(whoReadPerson).setSelected(false);
						((TextView) page1.findViewWithTag(whoReadPerson))
								.setBackgroundResource(R.xml.text_tag_round_bg_n);
						((TextView) page1.findViewWithTag(whoReadPerson)).setTextColor(getResources().getColor(
								R.color.black));
					}
				}
			});
			TextPaint paint = tagItem.getPaint();
			int width = (int) Layout.getDesiredWidth(nickname, 0, nickname.length(), paint);
			w += width + DipUtil.getIntDip(25);
			if (w > screenW && rowLL.getChildCount() > 0) {
				w = width + DipUtil.getIntDip(25);
				page1.addView(rowLL, params);
				rowLL = (LinearLayout) LayoutInflater.from(MyBookCommentActivity.this).inflate(R.layout.tag_ll, null);
			}
			rowLL.addView(tagItem, params);
		}
		// Without selected children the label shows the user only when the flag is 1; otherwise it
		// stays blank.
		if (builder.length() > 0) {
			builder.deleteCharAt(builder.length() - 1);
			tvWhoRead.setText(builder.toString());
		} else {
			if (parents_flag == 1) {
				tvWhoRead.setText(whoReadPerson);
			} else {
				tvWhoRead.setText("");
			}
		}
		// The user chip is always placed last, after every child.
		final TextView tagItem = (TextView) LayoutInflater.from(MyBookCommentActivity.this).inflate(R.layout.tag_item,
				null);
		tagItem.setTextColor(getResources().getColor(R.color.black));
		tagItem.setText(whoReadPerson);
		if (parents_flag == 1) {
			tagItem.setSelected(true);
			tagItem.setBackgroundResource(R.xml.text_tag_round_bg_r);
			tagItem.setTextColor(getResources().getColor(R.color.title_red));
		}
		tagItem.setTag(whoReadPerson);
		// Clears every chip in every row, then flips the flag: 1 becomes 0, anything else becomes
		// 1 and this chip turns red. mCType is emptied, so going from 1 to 0 leaves no children
		// and setChildTxt sets the flag to -1.
		tagItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int count = page1.getChildCount();
				for (int i = 0; i < count; i++) {
					LinearLayout lvUser = (LinearLayout) page1.getChildAt(i);
					for (int j = 0; j < lvUser.getChildCount(); j++) {
						lvUser.getChildAt(j).setSelected(false);
						((TextView) lvUser.getChildAt(j)).setTextColor(getResources().getColor(R.color.black));
						((TextView) lvUser.getChildAt(j)).setBackgroundResource(R.xml.text_tag_round_bg_n);
					}
				}
				if (parents_flag == 1) {
					parents_flag = 0;
				} else {
					parents_flag = 1;
					((TextView) v).setTextColor(getResources().getColor(R.color.title_red));
					((TextView) v).setBackgroundResource(R.xml.text_tag_round_bg_r);
				}
				mCType.clear();
				setChildTxt(childs);
			}
		});
		TextPaint paint = tagItem.getPaint();
		int width = (int) Layout.getDesiredWidth(whoReadPerson, 0, whoReadPerson.length(), paint);
		w += width + DipUtil.getIntDip(25);
		// setChildData is only called with a non-empty list, so the loop has already created
		// rowLL; this chip wraps to a new row when the width passes the limit.
		if (w > screenW) {
			w = width + DipUtil.getIntDip(25);
			page1.addView(rowLL, params);
			rowLL = (LinearLayout) LayoutInflater.from(MyBookCommentActivity.this).inflate(R.layout.tag_ll, null);
		}
		rowLL.addView(tagItem, params);
		page1.addView(rowLL, params);
	}
	/**
	 * In children mode the label is the comma-joined nicknames of selected children in list order;
	 * with none selected the flag drops to -1, so submit asks again. Any other flag, including -1,
	 * shows the user label.
	 */
	private void setChildTxt(final List<Map<String, Object>> childs) {
		if (parents_flag == 0) {
			final int len = childs != null ? childs.size() : 0;
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < len; i++) {
				final Map<String, Object> map = childs.get(i);
				String id = JsonUtil.getItemString(map, "guid");
				if (mCType.contains(id)) {
					builder.append(JsonUtil.getItemString(map, "nickname")).append(",");
				}
			}
			if (builder.length() > 0) {
				builder.deleteCharAt(builder.length() - 1);
				tvWhoRead.setText(builder.toString());
			} else {
				tvWhoRead.setText("");
				parents_flag = -1;
			}
		} else {
			tvWhoRead.setText(whoReadPerson);
		}
	}
	/**
	 * Builds a path in the external cache cameras folder only when none is cached, and evicts the
	 * loader cache for it. mIndex restarts with each instance, so a name such as temp0.jpg can
	 * repeat across visits and would otherwise show a stale image.
	 */
	@Override
	protected String getCameraSaveFilePath() {
		if (mCameraPath == null) {
			mCameraPath = SystemUtils.getExternalCachePath(MyApplication.getApplication()) + File.separator + "cameras"
					+ File.separator + "temp" + (mIndex++) + ".jpg";
			HImageLoader.init().removeItemFileCache(mCameraPath);
		}
		return mCameraPath;
	}
	/**
	 * Submits once per in-flight request. The data object carries rating, text, tags, who read and
	 * pictures; it is serialized into the J field of an outer object with the user id and C set to
	 * 0.
	 */
	private void postBookComment(final String content) {
		if (isPosting)
			return;
		isPosting = true;
		// Pattern for generated picture file names, down to milliseconds.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		StringBuilder strType = new StringBuilder();
		StringBuilder strTags = new StringBuilder();
		for (String tag : mSelectedTags) {
			strTags.append(tag).append(",");
		}
		if (strTags.length() > 0) {
			strTags.deleteCharAt(strTags.length() - 1);
		}
		String tags = strTags.toString();
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		int myRating = (int) rbar.getRating();
		// Edits name the comment by comment_id; new comments send user id, GUID and book id.
		if (isedit) {
			dataObject.addProperty("comment_id", cid);
		} else {
			dataObject.addProperty("user_id", MainActivity.userId);
			dataObject.addProperty("guid", GUID);
			dataObject.addProperty("book_id", bid);
		}
		dataObject.addProperty("parents_flag", parents_flag);
		dataObject.addProperty("star", myRating);
		dataObject.addProperty("content", content);
		dataObject.addProperty("book_features", tags);
		dataObject.addProperty("read_time_type", mReadTime);
		// Children are sent as child_count plus child0 to childN-1 holding guids in mCType order;
		// the user mode sends none.
		if (parents_flag == 0) {
			final int size = mCType != null ? mCType.size() : 0;
			dataObject.addProperty("child_count", size);
			for (int i = 0; i < size; i++) {
				dataObject.addProperty("child" + i, mCType.get(i));
			}
		}
		// Server pictures take indices 0 to k-1 and local files follow. With 2 server and 1 local
		// picture, picture_count is 3 and picture2 comes from files.get(0).
		List<String> files = mAdapter.getLocalFile();
		int files_size = files != null ? files.size() : 0;
		if (mPictures != null && mPictures.size() > 0) {
			files_size += mPictures.size();
		}
		dataObject.addProperty("picture_count", files_size);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Only bounds are decoded, so outWidth and outHeight are filled without loading the
		// bitmap.
		opts.inJustDecodeBounds = true;
		opts.inPurgeable = true;
		for (int j = 0; j < files_size; j++) {
			if (mPictures != null && j < mPictures.size()) {
				Map<String, Object> picture = mPictures.get(j);
				String strFileName = JsonUtil.getItemString(picture, "fileName");
				String[] fileName = strFileName.split("/");
				// Server pictures are sent by the last segment of their stored name, with _server
				// set to 1 instead of data.
				dataObject.addProperty("picture" + j + "_file_name", fileName[fileName.length - 1]);
				dataObject.addProperty("picture" + j + "_width", JsonUtil.getItemInt(picture, "width"));
				dataObject.addProperty("picture" + j + "_height", JsonUtil.getItemInt(picture, "height"));
				dataObject.addProperty("picture" + j + "_server", 1);
			} else {
				int offSetIndex = (mPictures != null ? mPictures.size() : 0);
				String filePath = files.get(j - offSetIndex);
				BitmapFactory.decodeFile(filePath, opts);
				// Each local picture is named from the current time plus j seconds, so pictures in
				// one request differ: j = 2 gives a stamp two seconds later than j = 0.
				dataObject.addProperty("picture" + j + "_file_name", format.format(new Date(System.currentTimeMillis()
						+ j * 1000))
						+ ".jpg");
				dataObject.addProperty("picture" + j + "_width", opts.outWidth);
				dataObject.addProperty("picture" + j + "_height", opts.outHeight);
				dataObject.addProperty("picture" + j + "_data", FileHelper.base64Encode(filePath));
			}
		}
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("U", MainActivity.userId);
		jsonObject.addProperty("C", 0);
		// The modify endpoint is used for edits and the post endpoint for new comments.
		String url = isedit ? "http://api.bookapp.example:83/Reading.svc/modifyBookComment5"
				: "http://api.bookapp.example:83/Reading.svc/postBookComment6";
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// isPosting is cleared before the activity check so a later retry is allowed.
				isPosting = false;
				if (activity == null)
					return;
				dialog.dismiss();
				@SuppressWarnings("unchecked")
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap != null) {
					// M equal to "1001" means success; J is base64 of gzip-compressed JSON, whose
					// first element supplies the score and the comment pk.
					String resultCode = "" + resultMap.get("M");
					if (resultCode.equals("1001")) {
						String data = "" + resultMap.get("J");
						data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
						List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
						if (datas == null || datas.size() == 0) {
							CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "评论失败");
							return;
						}
						int intScore = JsonUtil.getItemInt(datas.get(0), "score");
						cid = JsonUtil.getItemInt(datas.get(0), "pk");
						// After a successful post the stored draft for this book is removed.
						MyApplication.getApplication().sp.edit().remove(getSaveBookCommentDraftById()).commit();
						StringBuilder builder = new StringBuilder();
						// The children selection and flag are remembered in preferences;
						// queryAllChild reads them as the default for the next new comment.
						if (parents_flag == 0) {
							for (String guid : mCType) {
								builder.append(guid).append(",");
							}
							if (builder.length() > 0) {
								builder.deleteCharAt(builder.length() - 1);
							}
							SharedPreferences mySharedPreferences = getSharedPreferences(
									"MyBookCommentActivity", Activity.MODE_PRIVATE);
							SharedPreferences.Editor editor = mySharedPreferences.edit();
							editor.putString("selectedchild", builder.toString());
							editor.putInt("parents_flag", parents_flag);
							editor.commit();
						}
						// A negative score skips the refreshes and leaves the screen open; 0 or
						// more counts as done.
						if (intScore >= 0) {
							if (MyReadBooksActivity.myReadBooksActivity != null) {
								MyReadBooksActivity.myReadBooksActivity.refreshAll();
							}
							if (MyBookCommentsActivity.myBookCommentsActivity != null) {
								MyBookCommentsActivity.myBookCommentsActivity.getSingleBookComment(cid);
							}
							if (MoreRecommendBooksActivity.moreRecommendBooksActivity != null) {
								MoreRecommendBooksActivity.moreRecommendBooksActivity.refreshSingleBook(bid);
							}
							String strTip = "";
							// A positive score shows a points tip; a new comment with no points
							// gets a plain success tip, and an edit with no points shows nothing.
							if (intScore > 0) {
								strTip = String.format("分享书评 +%d分", intScore);
							}
							if (isedit) {
								if (SingleBookCommentActivity.singleBookCommentActivity != null) {
									SingleBookCommentActivity.singleBookCommentActivity.getBookComment();
								}
							} else {
								if (TextUtils.isEmpty(strTip)) {
									strTip = "评论成功";
								}
							}
							if (!TextUtils.isEmpty(strTip)) {
								CustomToast.showRightToast(MyBookCommentActivity.this.activity, strTip);
							}
							// Book detail, home and reading lists are told about the change; the
							// reading list gets a single-item refresh for edits and a general one
							// for new comments.
							BookInfoActivity.sendDataChange(activity, bid);
							HomeFragment.sendDataChange(activity, bid, true);
							if (isedit) {
								ReadingFragment.sendOneRefreshCommentChange(activity, 2, cid);
							} else {
								ReadingFragment.sendModifyCommentChange(activity);
							}
							if (BookListInfoActivity.bookListInfoActivity != null) {
								BookListInfoActivity.bookListInfoActivity.refreshOneBooklistBook(bid);
							}
							if (BookListInfoActivity2.bookListInfoActivity2 != null) {
								BookListInfoActivity2.bookListInfoActivity2.refreshOneBooklistBook(bid);
							}
							if (LatestReadBookActivity.latestReadBookActivity != null) {
								LatestReadBookActivity.latestReadBookActivity.onDataChangeRefresh();
							}
							if (SearchBookWithReadingActivity.searchBookWithReadingActivity != null) {
								SearchBookWithReadingActivity.searchBookWithReadingActivity.onOneItemRefresh(bid);
							}
							if (ChooseBooksFromStoreActivity.chooseBooksFromStoreActivity != null) {
								ChooseBooksFromStoreActivity.chooseBooksFromStoreActivity.onRefresh();
							}
							if (SingleReadingActivity.singleReadingActivity != null) {
								SingleReadingActivity.singleReadingActivity.onRefresh();
							}
							if (UserReadingDynamicsActivity.userReadingDynamicsActivity != null) {
								UserReadingDynamicsActivity.userReadingDynamicsActivity.getSingleReadingDynamic(2, cid);
							}
							// The caller started for result receives the book id, rating and text.
							Intent data1 = new Intent();
							data1.putExtra("bid", bid);
							data1.putExtra("star", myRating);
							data1.putExtra("content", content);
							setResult(RESULT_OK, data1);
							// Navigation happens before finish so the next page opens from this
							// activity.
							jumpBookComment(cid);
							finish();

						}
					} else {
						CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "评论失败");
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
				isPosting = false;
				if (activity == null)
					return;
				dialog.dismiss();
				CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "评论失败");
			}
		});
	}
	/**
	 * With empty text, ExitUtil.finishLastBookComment is called; with text, the single comment
	 * page opens unless ExitUtil reports the last page is already one.
	 */
	private void jumpBookComment(int commentId) {
		String content = etContent.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			ExitUtil.getInstance().finishLastBookComment();
		} else {
			if (ExitUtil.getInstance().judgeLastPageIsBookComment()) {
			} else {
				SingleBookCommentActivity.launch(activity, commentId, 0, "", 0);
			}
		}
	}
	/**
	 * Loads the comment by user id and mCommentId. A non-empty reply is kept in mModifyMap and
	 * builds the UI; an empty list or a network failure finishes the screen.
	 */
	private void getBookComment() {
		String url = "http://api.bookapp.example:83/Reading.svc/getBookComment/" + MainActivity.userId + "/"
				+ mCommentId;
		JsonObject jo = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpMethod.GET, url, jo.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				@SuppressWarnings("unchecked")
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap != null) {
					String resultCode = "" + resultMap.get("M");
					if (resultCode.equals("1001")) {
						String data = "" + resultMap.get("J");
						data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
						List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
						if (datas == null || datas.size() == 0) {
							CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "这条书评已删除，请返回刷新");
							MyBookCommentActivity.this.finish();
						} else {
							mModifyMap = datas.get(0);
							initActivity();
						}
					} else {
						CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "请求失败！");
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
				CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "请求失败！");
				MyBookCommentActivity.this.finish();
			}
		});
	}
	/**
	 * Path parts are user, book and comment; a new comment sends cid -1. The reply list becomes
	 * mAllTags as is, and dealAddTag copes if it is null.
	 */
	private void getBookCommentTag() {
		String url = "http://api.bookapp.example:83/Reading.svc/getBookFeatures/" + MainActivity.userId + "/" + bid
				+ "/" + cid;
		final Dialog dialog = Const.createAnimationDailog(activity);
		JsonObject jo = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpMethod.GET, url, jo.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				dialog.dismiss();
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap != null) {
					String resultCode = "" + resultMap.get("M");
					if (resultCode.equals("1001")) {
						String data = "" + resultMap.get("J");
						data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
						List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
						mAllTags = datas;
					} else {
						CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "请求失败！");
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
	 * Fetches the user's children and shows the who-read row only if there are any. For a new
	 * comment, or an edit in children mode with no guids, it picks a default. It is called again
	 * when a child-edit screen returns OK.
	 */
	private void queryAllChild() {
		String url = "http://api.bookapp.example:83/ChildInfo.svc/getAllChild/" + MainActivity.userId;
		JsonObject jo = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpMethod.GET, url, jo.toString(), new RequestCallBack<String>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap != null) {
					String resultCode = "" + resultMap.get("M");
					if (resultCode.equals("1001")) {
						String data = "" + resultMap.get("J");
						data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
						List<Map<String, Object>> datas = JsonUtil.jsonToList(data);
						findViewById(R.id.vWhoRead).setVisibility(
								(datas == null || datas.size() == 0) ? View.GONE : View.VISIBLE);
						findViewById(R.id.tvWhoReadLine).setVisibility(
								(datas == null || datas.size() == 0) ? View.GONE : View.VISIBLE);
						// True for an edit saved in children mode whose data had no children, so a
						// default is still chosen.
						final boolean isModifyInitChild = (mCType == null || mCType.size() == 0) && parents_flag == 0;
						if (!isedit || (isedit && isModifyInitChild)) {
							// With no children the user is the only reader, so the flag is 1 and
							// the read-way row is hidden.
							if (datas == null || datas.size() == 0) {
								parents_flag = 1;
								MyBookCommentActivity.this.showReadWay(false);
							} else {
								SharedPreferences sharedPreferences = getSharedPreferences(
										"MyBookCommentActivity", Activity.MODE_PRIVATE);
								String defaultChild = sharedPreferences.getString("selectedchild", "");
								// The saved flag defaults to 0. Saved guids are kept only if they
								// still match a current child; with nothing saved, the first child
								// is chosen.
								parents_flag = sharedPreferences.getInt("parents_flag", 0);
								if (parents_flag == 0) {
									if (!TextUtils.isEmpty(defaultChild)) {
										String[] arrGUID = defaultChild.split(",");
										List<String> guidList = new ArrayList<String>();
										for (String item : arrGUID) {
											guidList.add(item);
										}
										for (Map<String, Object> mapChild : datas) {
											String itemguid = JsonUtil.getItemString(mapChild, "guid");
											if (guidList.contains(itemguid)) {
												mCType.add(itemguid);
											}
										}
									} else {
										Map<String, Object> map = datas.get(0);
										String childGuid = JsonUtil.getItemString(map, "guid");
										mCType.add(childGuid);
									}
								}
							}
						}
						// Chips are built only for a non-empty list, which setChildData relies on;
						// the label is refreshed in every success case.
						if (datas != null && datas.size() > 0) {
							setChildData(datas);
						}
						setChildTxt(datas);
					} else {
						CustomToast.showWorningToast(MyBookCommentActivity.this.activity, "请求失败！");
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
	 * Deletes comment cid; success requires M "1001" and J equal to "1". It then removes the
	 * draft, refreshes the open screens, closes the previous comment page through ExitUtil and
	 * finishes; any other reply shows a failure toast.
	 */
	private void delComment(final Context cxt) {
		String url = "http://api.bookapp.example:83/Reading.svc/deleteBookComment/" + cid;
		final Dialog dialog = Const.createAnimationDailog(cxt);
		JsonObject jo = new JsonObject();
		XutilsHttpClient.sendHttpJson(cxt, HttpMethod.GET, url, jo.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (cxt == null)
					return;
				dialog.dismiss();
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap != null) {
					String resultCode = "" + resultMap.get("M");
					if (resultCode.equals("1001")) {
						String data = "" + resultMap.get("J");
						if ("1".equals(data)) {
							MyApplication.getApplication().sp.edit()
									.remove(MyBookCommentActivity.this.getSaveBookCommentDraftById()).commit();
							if (MyReadBooksActivity.myReadBooksActivity != null) {
								MyReadBooksActivity.myReadBooksActivity.refreshAll();
							}
							if (MyBookCommentsActivity.myBookCommentsActivity != null) {
								MyBookCommentsActivity.myBookCommentsActivity.deleteSingleBookComment(cid);
							}
							CustomToast.showRightToast(cxt, "已删除");
							BookInfoActivity.sendDataChange(cxt, bid);
							ReadingFragment.sendRefreshRemoveData(activity, 2, cid);
							if (BookListInfoActivity.bookListInfoActivity != null) {
								BookListInfoActivity.bookListInfoActivity.refreshOneBooklistBook(bid);
							}
							if (BookListInfoActivity2.bookListInfoActivity2 != null) {
								BookListInfoActivity2.bookListInfoActivity2.refreshOneBooklistBook(bid);
							}
							if (MoreRecommendBooksActivity.moreRecommendBooksActivity != null) {
								MoreRecommendBooksActivity.moreRecommendBooksActivity.refreshSingleBook(bid);
							}
							if (LatestReadBookActivity.latestReadBookActivity != null) {
								LatestReadBookActivity.latestReadBookActivity.onDataChangeRefresh();
							}
							if (SingleReadingActivity.singleReadingActivity != null) {
								SingleReadingActivity.singleReadingActivity.onRefresh();
							}
							if (UserReadingDynamicsActivity.userReadingDynamicsActivity != null) {
								UserReadingDynamicsActivity.userReadingDynamicsActivity.refresh();
							}
							HomeFragment.sendDataChange(activity, bid, true);
							ExitUtil.getInstance().finishLastBookComment();
							finish();
							return;
						}
					}
					CustomToast.showWorningToast(cxt, "删除失败！");
				}
			}
			@Override
			public void onStart() {
				if (cxt == null)
					return;
				dialog.show();
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if (cxt == null)
					return;
				dialog.dismiss();
			}
		});
	}
	/**
	 * Each text change updates the hint and saves the trimmed text under the per-book draft key,
	 * or removes the key when it is empty. The change made by loading server text is skipped once.
	 */
	private void initCommentContent() {
		etContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				judgeInputContent();
				if (isFirstLoadContent) {
					isFirstLoadContent = false;
				} else {
					String strContent = etContent.getText().toString().trim();
					if (!TextUtils.isEmpty(strContent)) {
						MyApplication.getApplication().sp.edit()
								.putString(getSaveBookCommentDraftById(), strContent).commit();
					} else {
						MyApplication.getApplication().sp.edit().remove(getSaveBookCommentDraftById()).commit();
					}
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	/**
	 * Counts pictures as getCount less the add slot, except that a count equal to MAXNUM is taken
	 * as MAXNUM pictures. With no text and no pictures the hint is hidden.
	 */
	private void judgeInputContent() {
		String content = etContent.getText().toString().trim();
		int pictureCount = mAdapter.getCount() != MAXNUM ? mAdapter.getCount() - 1 : MAXNUM;
		boolean noContent = StringUtil.isNullOrEmpty(content) && (pictureCount == 0);
		tvNum.setVisibility(noContent ? View.GONE : View.VISIBLE);
		if (noContent) {
			return;
		}
		int num = content.length();
		// Thresholds: 20 characters to pass, then 100 characters and 3 pictures for the featured
		// hint. Example: 50 characters and 1 picture asks for 50 more characters and 2 more
		// pictures.
		int wordLimit = 20, jingXuanLimit = 100, pictureLimit = 3;
		String strText = "";
		if (num < wordLimit) {
			strText = String.format("加油，还差<font color='#ff5050'>%d</font>字", wordLimit - num);
		}
		if (num >= wordLimit && num < jingXuanLimit) {
			String s = "";
			if (pictureCount < pictureLimit) {
				s = String.format("，<font color='#ff5050'>%d</font>张图", pictureLimit - pictureCount);
			}
			strText = String.format("再加<font color='#ff5050'>%d</font>字%s有机会获得<font color='#ff5050'>精选</font>奖励",
					jingXuanLimit - num, s);
		}
		// At 100 characters or more, the hint praises the count once 3 pictures exist, or else
		// asks for the missing pictures.
		if (num >= jingXuanLimit) {
			if (pictureCount >= pictureLimit) {
				strText = String.format("不错哦，已完成<font color='#ff5050'>%d</font>个字", num);
			} else {
				strText = String.format("再加<font color='#ff5050'>%d</font>张图有机会获得<font color='#ff5050'>精选</font>奖励",
						pictureLimit - pictureCount);
			}
		}
		tvNum.setText(Html.fromHtml(strText));
	}
	private void initModifyCommentInfo() {
		// list为空，说明是新增
		String info = getIntent().getStringExtra("info");
		// mModifyMap from getBookComment is preferred; otherwise the intent info list counts as an
		// edit only if its first entry has a pk other than -1.
		if (!TextUtils.isEmpty(info) || mModifyMap != null) {
			List<Map<String, Object>> list = JsonUtil.jsonToList(info);
			if ((list != null && list.size() > 0 && JsonUtil.getItemInt(list.get(0), "pk") != -1)
					|| mModifyMap != null) {
				isedit = true;
				Map<String, Object> map;
				if (mModifyMap != null) {
					map = mModifyMap;
				} else {
					map = list.get(0);
				}
				cid = JsonUtil.getItemInt(map, "pk");
				String strContent = JsonUtil.getItemString(map, "content");
				serverContent = strContent;
				// Set before setText so the watcher does not save the server text as a draft.
				isFirstLoadContent = true;
				etContent.setText(strContent);
				etContent.setSelection(strContent.length());
				parents_flag = JsonUtil.getItemInt(map, "parents_flag");
				mReadTime = JsonUtil.getItemInt(map, "readTimeType");
				int star = JsonUtil.getItemInt(map, "star");
				// A preset myStar above zero wins over the stored star.
				this.rbar.setRating((myStar > 0) ? myStar : star);
				tvSelectStar.setText(BookUtils.getStarRemark((int) this.rbar.getRating(), "点击星星评分"));
				// Parsed twice into two lists, so deleting from mPictures leaves mServerPictures
				// at the original count for the change check.
				mPictures = JsonUtil.jsonToList(JsonUtil.getItemString(map, "pictureInfoArrayJson"));
				mServerPictures = JsonUtil.jsonToList(JsonUtil.getItemString(map, "pictureInfoArrayJson"));
				if (mPictures != null && mPictures.size() > 0) {
					for (Map<String, Object> map1 : mPictures) {
						String strPic = HImageLoader.getImgUrl(JsonUtil.getItemString(map1, "fileName"));
						// Server pictures go into the adapter as full URLs, matching what
						// onItemClick and ImageAdapter expect.
						mAdapter.addItem(strPic);
					}
					mAdapter.notifyDataSetChanged();
				}
				this.showAddPicture((mPictures == null || mPictures.size() == 0));
				// This read of parentsFlag replaces the value taken from parents_flag earlier in
				// this method.
				parents_flag = JsonUtil.getItemInt(map, "parentsFlag");
				mChildList = JsonUtil.jsonToList(JsonUtil.getItemString(map, "childDataArrayJson"));
				if (mChildList != null && mChildList.size() > 0) {
					for (Map<String, Object> cMap : mChildList) {
						mCType.add(JsonUtil.getItemString(cMap, "guid"));
					}
				}
				List<Map<String, Object>> listTags = JsonUtil.jsonToList(JsonUtil.getItemString(map,
						"bookFeaturesArrayJson"));
				if (listTags != null && listTags.size() > 0) {
					for (Map<String, Object> cMap : listTags) {
						// Only tags with a positive pk are preselected.
						if (JsonUtil.getItemInt(cMap, "pk") > 0) {
							mSelectedTags.add(JsonUtil.getItemString(cMap, "name"));
						}
					}
				}
				// First render of the selected tags, with no animation and no open-state check.
				showSelectedTags(true);
				judgeInputContent();
			}
		}

		// New comments get a GUID here; edits are named by cid instead.
		if (!isedit) {
			GUID = Const.getGUId(this);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// A returning child editor triggers a fresh children query.
			if (requestCode == MyConfig.REQUEST_ADDEDITCHILD) {
				queryAllChild();
			}
			if (requestCode == MyConfig.ADDCOMMENTCODE_CHOOSEPICTURE) {
				if (data != null) {
					List<NameObject> nos = (ArrayList<NameObject>) data.getSerializableExtra("pics");
					// Each pick's id is a source path that is compressed into its own new temp
					// file before it joins the grid.
					for (NameObject no : nos) {
						String path = getCameraSaveFilePath();
						mCameraPath = null;
						SystemUtils.compressBitmapFile(path, no.getId(), 512, 512);
						mAdapter.addItem(path);
					}
					showAddPicture(mAdapter.getCount() == 1);
					judgeInputContent();
					// The grid is refreshed only when at least one picture exists besides the add
					// slot.
					if (mAdapter.getCount() > 1) {
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	/**
	 * Updates the star remark text; a rating set by touch also expands the tag list.
	 */
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromTouch) {
		this.tvSelectStar.setText(BookUtils.getStarRemark((int) rating, "点击星星评分"));
		if(fromTouch){
			showAllTags(false);
		}
	}
	/**
	 * When the text can scroll, the parent is kept from taking the gesture so the text scrolls
	 * inside the outer container, and is released on ACTION_UP. ACTION_DOWN collapses the tag
	 * panel. It returns false so the EditText still handles the event.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (view.getId() == R.id.etContent) {
			if (canVerticalScroll(etContent)) {
				view.getParent().requestDisallowInterceptTouchEvent(true);
				if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					view.getParent().requestDisallowInterceptTouchEvent(false);
				}
			}
			if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
				showSelectedTags(false);
			}
		}
		return false;
	}
	/**
	 * Example: content 500 px high in a 300 px view gives a difference of 200, so scrollY 0
	 * returns true because 0 < 199. Content shorter than the view gives a negative difference, and
	 * scrollY 0 returns false.
	 */
	private boolean canVerticalScroll(EditText editText) {
		//滚动的距离
		int scrollY = editText.getScrollY();
		//控件内容的总高度
		int scrollRange = editText.getLayout().getHeight();
		//控件实际显示的高度
		int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
		//控件内容总高度与实际显示高度的差值
		int scrollDifference = scrollRange - scrollExtent;
		if(scrollDifference == 0) {
			return false;
		}
		return (scrollY > 0) || (scrollY < scrollDifference - 1);
	}
	/**
	 * One draft key per book, shared by new and edited comments: bid 42 gives
	 * sp_save_bookcommentdraft_42.
	 */
	private String getSaveBookCommentDraftById() {
		return String.format("%s_%d", "sp_save_bookcommentdraft", bid);
	}
}
