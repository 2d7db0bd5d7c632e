/*
 * Shows one discussion topic as a list header, with its replies paged below and a reply box
 * underneath. onRefresh reloads the topic through getReadingBbsTopic, which bindTopic renders and
 * also uses to set mOprationAuth, then reloads the replies from offset zero; onBottomLoad asks for
 * the next ten. Reply attachments live in mOptAdapter, which holds items of one kind: switching
 * kind clears it, and pickers, activity results and the book screens' addData all feed it.
 * postReply sends the text, the quoted floor and the attachments, and on success resets the box
 * and refreshes. Every request goes through get and readResult, which checks M and unpacks J.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.NameObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ChoosePictureActivity;
import com.zensavia.readingclub.activity.base.LookPhotoActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.DiscussDetailsAdapter;
import com.zensavia.readingclub.adapter.SingleGroupItemAdapter;
import com.zensavia.readingclub.adapter.SquareImgAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.fragment.DiscussFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.FileHelper;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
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

/**
 * 讨论详情: a topic with its attachments and its replies (floors), and a reply box that can quote a
 * floor and carry attachments of one kind: pictures, books, a book list, a post or a note.
 */
public class DiscussDetailsActivity extends PullToRefreshBottomLoadActivity {
	/**
	 * Attachment kinds. The values are also indexes into the five popup options, the names array
	 * in updateAttachmentView and the keys array in modifyTopic, so all of these must keep the
	 * same order.
	 */
	private static final int TYPE_REPLY_PICTURE = 0;
	private static final int TYPE_REPLY_BOOK = 1;
	private static final int TYPE_REPLY_LIST = 2;
	private static final int TYPE_REPLY_POST = 3;
	private static final int TYPE_REPLY_NOTE = 4;
	/**
	 * Caps per reply. MAX_PICTURE also limits how many pictures the chooser may return.
	 */
	private static final int MAX_PICTURE = 3;
	private static final int MAX_BOOK = 9;

	/** The open thread screen, or null; the book pickers hand their books to it. */
	public static DiscussDetailsActivity discussDetailsActivity;

	/**
	 * The attachments of a reply: their kind (TYPE_REPLY_*, -1 for none) and the items, local
	 * picture paths for pictures and maps for the rest. DiscussAttachmentActivity edits it as JSON.
	 */
	public static class OptAdapter {
		/**
		 * type can remain set while data is empty; addAttachments sends -1 whenever data is empty.
		 */
		public int type = -1;
		private List<Object> data = new ArrayList<Object>();

		public List<Object> getData() {
			return data;
		}

		public void clear() {
			data.clear();
		}

		public void addItem(Object item) {
			data.add(item);
		}
	}

	/**
	 * replyId and userName name a floor to answer at once (from a reply message), -1 and "" for
	 * none.
	 */
	public static void launch(Context cxt, Class<?> cls, int topicId, int replyId, String userName) {
		// The class is passed in, so callers can start this screen or a subclass of it.
		Intent intent = new Intent(cxt, cls);
		intent.putExtra("topicId", topicId);
		intent.putExtra("replyId", replyId);
		intent.putExtra("userName", userName);
		cxt.startActivity(intent);
	}

	/**
	 * 0 when the intent has no topicId.
	 */
	private int mTopicId;
	/**
	 * Null until the first topic response arrives; the header clicks and the menu check it before
	 * using it.
	 */
	private Map<String, Object> mTopic;
	private DiscussDetailsAdapter mAdapter;
	/**
	 * Set in bindTopic from the category. It stays false until the topic loads, so replies are
	 * refused before then.
	 */
	private boolean mOprationAuth = false;
	/**
	 * The floor being answered, sent as quote_reply_id; -1 answers the topic itself.
	 */
	private int mQuoteReplyId = -1;
	private OptAdapter mOptAdapter = new OptAdapter();
	/**
	 * True while a reply post is in flight, so repeated taps on send post only once.
	 */
	private boolean hasPosting = false;
	/**
	 * Target file for the next compressed picture. addPicture clears it so that each picture gets
	 * a new name from mIndex: reply0.jpg, then reply1.jpg.
	 */
	private String mCameraPath;
	private int mIndex;

	private ImageView ivHead;
	private TextView tvTitle, tvName, tvDate, tvCategory, tvContent, tvReplyCount;
	private GridView mGridView;
	private HorizontialListView hlist;
	private ListView vlist;
	private EditText etReply;
	private TextView tvAttachment;
	private SingleChoosePopup mPopup;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discuss_details);
		discussDetailsActivity = this;
		mTopicId = getIntent().getIntExtra("topicId", 0);
		setTitle("讨论详情");

		// The topic body is a header of the reply list, so it scrolls together with the floors.
		View header = LayoutInflater.from(this).inflate(R.layout.header_discuss_detail, null);
		ivHead = (ImageView) header.findViewById(R.id.ivHead);
		tvTitle = (TextView) header.findViewById(R.id.tvTitle);
		tvName = (TextView) header.findViewById(R.id.tvName);
		tvDate = (TextView) header.findViewById(R.id.tvDate);
		tvCategory = (TextView) header.findViewById(R.id.tvCategory);
		tvContent = (TextView) header.findViewById(R.id.tvContent);
		tvReplyCount = (TextView) header.findViewById(R.id.tvReplyCount);
		mGridView = (GridView) header.findViewById(R.id.gridview);
		hlist = (HorizontialListView) header.findViewById(R.id.hlist);
		vlist = (ListView) header.findViewById(R.id.vlist);
		ivHead.setOnClickListener(this);
		tvName.setOnClickListener(this);
		tvCategory.setOnClickListener(this);
		mLoadListView.addHeaderView(header);

		mAdapter = new DiscussDetailsAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);

		etReply = (EditText) findViewById(R.id.etReply);
		tvAttachment = (TextView) findViewById(R.id.tvAttachment);
		tvAttachment.setOnClickListener(this);
		findViewById(R.id.ivAttach).setOnClickListener(this);
		findViewById(R.id.tvSend).setOnClickListener(this);
		findViewById(R.id.title_right).setOnClickListener(this);

		// A positive reply id from the intent quotes that floor before loading, so the box is
		// ready to answer it.
		int replyId = getIntent().getIntExtra("replyId", -1);
		if (replyId > 0) {
			quote(replyId, getIntent().getStringExtra("userName"));
		}
		onRefresh();
	}

	@Override
	protected void onDestroy() {
		discussDetailsActivity = null;
		dismissPopup();
		super.onDestroy();
	}

	/** Reloads the topic and its replies from the first floor. */
	@Override
	public void onRefresh() {
		// The topic and the replies load in parallel. Clearing the adapter first makes
		// queryReplies ask from offset 0.
		getReadingBbsTopic();
		mAdapter.clear();
		queryReplies();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryReplies();
	}

	/** Whether the user may reply: anyone in a public board, members in a group's or library's. */
	public boolean getOprationAuth() {
		return mOprationAuth;
	}

	/**
	 * A floor or its reply button was tapped: answers that floor; a tap on one of the user's own
	 * floors offers to delete it instead.
	 */
	public void itemClickAction(final Map<String, Object> item, boolean isReplyButton) {
		// The reply button, or a tap on another user's floor, quotes that floor at once. Only a
		// tap on the user's own floor opens the reply/delete menu.
		if (isReplyButton || !MainActivity.isLocalUser(JsonUtil.getItemInt(item, "userId"))) {
			quote(JsonUtil.getItemInt(item, "pk"), JsonUtil.getItemString(item, "userName"));
			showSoftInput(etReply);
			return;
		}
		showPopup(etReply, new String[] { "回复", "<font color=\"#FF5A60\">删除</font>" }, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// index reads the option position from the tapped view's tag.
				if (index(v) == 0) {
					quote(JsonUtil.getItemInt(item, "pk"), JsonUtil.getItemString(item, "userName"));
					showSoftInput(etReply);
				} else if (index(v) == 1) {
					deleteReply(item);
				}
			}
		});
	}

	/** A floor's text was long-pressed: offers to copy it. */
	public void itemLongClickAction(final String content, boolean isReply) {
		showPopup(etReply, new String[] { "复制" }, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookUtils.copyToClipboard(DiscussDetailsActivity.this, content, true);
			}
		});
	}

	/** A book picked in the bookcase or by scanning, added to the reply's books. */
	public void addData(Map<String, Object> book) {
		// Switching to books drops any pictures, list, post or note already attached.
		setAttachmentType(TYPE_REPLY_BOOK);
		List<Object> list = mOptAdapter.getData();
		// With nine books, or a book already attached by id, the call returns; the kind switch
		// above has still taken place.
		if (list.size() >= MAX_BOOK) {
			return;
		}
		for (Object o : list) {
			if (BookUtils.getBookId((Map<String, Object>) o) == BookUtils.getBookId(book)) {
				return;
			}
		}
		mOptAdapter.addItem(book);
		updateAttachmentView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right:
			if (mTopic != null) {
				showTopicMenu(v);
			}
			break;
		case R.id.ivHead:
		case R.id.tvName:
			if (mTopic != null) {
				OtherPersonActivity.launch(this, JsonUtil.getItemInt(mTopic, "userId"));
			}
			break;
		case R.id.tvCategory:
			if (mTopic != null) {
				TopicDetailsActivity.launch(this, TopicDetailsActivity.class, JsonUtil.getItemInt(mTopic, "categoryId"));
			}
			break;
		case R.id.ivAttach:
			if (checkCanReply()) {
				hideSoftInput(etReply);
				showPopup(v, new String[] { "图片", "图书", "书单", "帖子", "日志" }, new View.OnClickListener() {
					@Override
					public void onClick(View cv) {
						chooseAttachment(cv, index(cv));
					}
				});
			}
			break;
		case R.id.tvAttachment:
			// The attachments travel to DiscussAttachmentActivity as JSON. The edited copy comes
			// back in onActivityResult under REQUEST_REMOVE_ATTACHMENT.
			DiscussAttachmentActivity.launch(this, JsonUtil.objectToJson(mOptAdapter));
			break;
		case R.id.tvSend:
			if (checkCanReply()) {
				postReply();
			}
			break;
		}
	}

	private boolean checkCanReply() {
		// A user who is not signed in goes to login first; after that, the permission set in
		// bindTopic decides.
		if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
			MainActivity.mainActivity.toLogin(this);
			return false;
		}
		if (!mOprationAuth) {
			CustomToast.showWorningToast(this, "只有成员才能发言");
			return false;
		}
		return true;
	}

	private void quote(int replyId, String userName) {
		mQuoteReplyId = replyId;
		// A null userName gives the bare hint 回复.
		etReply.setHint("回复" + (userName == null ? "" : userName));
	}

	private static int index(View v) {
		Object o = v.getTag(R.id.tag_id);
		// Returns -1 when the tag is missing or is not an Integer, and -1 matches no option.
		return o instanceof Integer ? (Integer) o : -1;
	}

	private void showPopup(View anchor, String[] options, View.OnClickListener listener) {
		// Only one popup exists at a time: the old one is dismissed before the new one is built.
		dismissPopup();
		mPopup = new SingleChoosePopup(this);
		mPopup.setData(null, options, true, listener);
		mPopup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	private void dismissPopup() {
		if (mPopup != null && mPopup.isShowing()) {
			mPopup.dismiss();
		}
		mPopup = null;
	}

	/** The topic's own menu: edit and delete for its author, collect for everyone. */
	private void showTopicMenu(View v) {
		// The options are 0 to toggle the favorite, 1 to edit and 2 to delete. Only the author
		// sees 1 and 2, so those indexes exist only then.
		final boolean isMine = MainActivity.isLocalUser(JsonUtil.getItemInt(mTopic, "userId"));
		final int favorite = JsonUtil.getItemInt(mTopic, "favorite");
		List<String> options = new ArrayList<String>();
		options.add(favorite == 1 ? "取消收藏" : "收藏");
		if (isMine) {
			options.add("编辑");
			options.add("<font color=\"#FF5A60\">删除</font>");
		}
		showPopup(v, options.toArray(new String[options.size()]), new View.OnClickListener() {
			@Override
			public void onClick(View cv) {
				int i = index(cv);
				if (i == 0) {
					if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
						MainActivity.mainActivity.toLogin(DiscussDetailsActivity.this);
					} else {
						// Sends the opposite of the current flag. favoriteTopic writes it back to
						// mTopic on success, so the menu label flips next time.
						favoriteTopic(favorite == 1 ? 0 : 1);
					}
				} else if (i == 1) {
					modifyTopic();
				} else if (i == 2) {
					dialog = createYesNoDialog(DiscussDetailsActivity.this, "删除", "取消", "确定要删除这个帖子么？",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										deleteTopic();
									}
								}
							});
					dialog.show();
				}
			}
		});
	}

	/** Opens the topic in ModifyTopicActivity with its attachments of one kind. */
	private void modifyTopic() {
		// The keys follow TYPE_REPLY_* order, so the index of the first non-empty key is the type.
		// A topic with no pictures but two books gives type 1 and the book list.
		String[] keys = { "pictureInfoArrayJson", "bookArrayJson", "booklistArrayJson", "topicArrayJson",
				"experienceArrayJson" };
		int type = -1;
		List<Map<String, Object>> attachments = null;
		// The loop stops at the first kind found; any later kinds are not passed on.
		for (int i = 0; i < keys.length && type < 0; i++) {
			attachments = JsonUtil.jsonToList(JsonUtil.getItemString(mTopic, keys[i]));
			if (attachments != null && attachments.size() > 0) {
				type = i;
			}
		}
		if (type == TYPE_REPLY_PICTURE) {
			for (Map<String, Object> picture : attachments) {
				picture.put("server", 1);
			}
		}
		// With no attachment, type stays -1 and an empty string is sent.
		ModifyTopicActivity.launch(this, mTopicId, type, JsonUtil.getItemString(mTopic, "title"),
				JsonUtil.getItemString(mTopic, "content"), type < 0 ? "" : JsonUtil.objectToJson(attachments));
	}

	// ---------------------------------------------------------------- attachments of the reply

	private void setAttachmentType(int type) {
		// Changing the kind empties the list, which keeps every item of one kind. The same kind
		// leaves the items alone.
		if (mOptAdapter.type != type) {
			mOptAdapter.clear();
			mOptAdapter.type = type;
		}
	}

	private void chooseAttachment(View v, int type) {
		// -1 comes from a tap that carried no option index.
		if (type < 0) {
			return;
		}
		setAttachmentType(type);
		updateAttachmentView();
		switch (type) {
		case TYPE_REPLY_PICTURE:
			// When the picture list is full, nothing is opened.
			if (mOptAdapter.getData().size() < MAX_PICTURE) {
				choosePhoto(v, false);
			}
			break;
		case TYPE_REPLY_BOOK:
			// Books come back either through onActivityResult with CODE_TOPIC or through addData,
			// called from a picker screen.
			AddSearchBookListActivity.launch(this, AddSearchBookListActivity.CODE_TOPIC);
			break;
		case TYPE_REPLY_LIST:
			AddBookListActivity.launch(this);
			break;
		case TYPE_REPLY_POST:
			AddPostsActivity.launch(this);
			break;
		case TYPE_REPLY_NOTE:
			AddNotesActivity.launch(this);
			break;
		}
	}

	/** One book list, post or note at a time: a new one replaces the old. */
	private void setSingleAttachment(int type, String json) {
		// An empty or missing extra is ignored, so onActivityResult can try all three keys on one
		// result.
		if (!TextUtils.isEmpty(json)) {
			setAttachmentType(type);
			mOptAdapter.clear();
			mOptAdapter.addItem(JsonUtil.jsonToMap(json));
		}
	}

	private void updateAttachmentView() {
		int count = mOptAdapter.getData().size();
		if (count == 0) {
			tvAttachment.setVisibility(View.GONE);
			return;
		}
		String[] names = { "图片", "图书", "书单", "帖子", "日志" };
		// Gives a label such as 附件：图片 2. The type indexes names, so it must lie between 0 and 4
		// whenever data is not empty.
		tvAttachment.setText(String.format("附件：%s %d", names[mOptAdapter.type], count));
		tvAttachment.setVisibility(View.VISIBLE);
	}

	@Override
	protected void launchPictureChoose(boolean bCrop) {
		// Asks only for the free slots: one attached picture leaves 2.
		ChoosePictureActivity.launchForResult(this, MAX_PICTURE - mOptAdapter.getData().size(),
				MyConfig.REQUESTCODE_CHOOSEPICTUE);
	}

	@Override
	protected void onPictureChoosed(String filePath, String displayName) {
		if (filePath != null) {
			addPicture(filePath);
			updateAttachmentView();
		}
	}

	private void addPicture(String filePath) {
		if (mOptAdapter.getData().size() < MAX_PICTURE) {
			// compressBitmapFile is given the new camera path and the chosen file, and the new
			// path is attached. Clearing mCameraPath makes the next picture take a fresh name.
			String path = getCameraSaveFilePath();
			mCameraPath = null;
			SystemUtils.compressBitmapFile(path, filePath, 640, 640);
			mOptAdapter.addItem(path);
		}
	}

	@Override
	protected String getCameraSaveFilePath() {
		if (mCameraPath == null) {
			// Built under the external cache's cameras folder and named from the rising mIndex.
			// Any image cache entry for that path is removed.
			mCameraPath = SystemUtils.getExternalCachePath(MyApplication.getApplication()) + File.separator + "cameras"
					+ File.separator + "reply" + String.valueOf(mIndex++) + ".jpg";
			HImageLoader.init().removeItemFileCache(mCameraPath);
		}
		return mCameraPath;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Canceled results and results without data stop here, login results included.
		if (resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		if (requestCode == MyConfig.REQUESTCODE_CHOOSEPICTUE) {
			// Each chosen picture's path is in its NameObject id.
			List<NameObject> nos = (ArrayList<NameObject>) data.getSerializableExtra("pics");
			if (nos != null) {
				// Switching to pictures drops other kinds, and addPicture stops at three.
				setAttachmentType(TYPE_REPLY_PICTURE);
				for (NameObject no : nos) {
					addPicture(no.getId());
				}
			}
		} else if (requestCode == AddSearchBookListActivity.CODE_TOPIC) {
			String bookinfo = data.getStringExtra("bookinfo");
			if (!TextUtils.isEmpty(bookinfo)) {
				addData(JsonUtil.jsonToMap(bookinfo));
			}
		} else if (requestCode == MyConfig.REQUESTCODE) {
			// All three extras are tried; setSingleAttachment skips each one that is missing.
			setSingleAttachment(TYPE_REPLY_LIST, data.getStringExtra("blinfo"));
			setSingleAttachment(TYPE_REPLY_NOTE, data.getStringExtra("noteinfo"));
			setSingleAttachment(TYPE_REPLY_POST, data.getStringExtra("postinfo"));
		} else if (requestCode == MyConfig.REQUEST_REMOVE_ATTACHMENT) {
			// The edited copy replaces the current list, and a type of -1 in it also empties the
			// items.
			OptAdapter result = (OptAdapter) JsonUtil.jsonToBean(data.getStringExtra("attachment_result"), OptAdapter.class);
			if (result != null) {
				mOptAdapter = result;
				if (mOptAdapter.type == -1) {
					mOptAdapter.clear();
				}
			}
		} else if (requestCode == MyConfig.REQUEST_LOGIN && data.getBooleanExtra("successLogin", false)) {
			onRefresh();
		}
		// Refreshes the attachment label for every result that reaches this point.
		updateAttachmentView();
	}

	// ---------------------------------------------------------------- the topic

	private void bindTopic() {
		int userId = JsonUtil.getItemInt(mTopic, "userId");
		HImageLoader.displayImage(HImageLoader.getHeadUrl(userId, JsonUtil.getItemString(mTopic, "userPicture")), ivHead,
				HImageLoader.createOptions(R.drawable.childadd_default, 0));
		tvTitle.setText(JsonUtil.getItemString(mTopic, "title"));
		tvName.setText(JsonUtil.getItemString(mTopic, "userName"));
		tvDate.setText(JsonUtil.getItemString(mTopic, "createTimeDisplayString"));
		tvCategory.setText(String.format("#%s", JsonUtil.getItemString(mTopic, "categoryName")));
		tvContent.setText(JsonUtil.getItemString(mTopic, "content"));
		tvReplyCount.setText(String.format("回复 %d", JsonUtil.getItemInt(mTopic, "replyCount")));

		// Categories 0 and 3 let anyone reply. Category 1 needs group membership, and category 2
		// needs a room administrator or member.
		int categoryType = JsonUtil.getItemInt(mTopic, "categoryType");
		mOprationAuth = categoryType == 0 || categoryType == 3
				|| (categoryType == 1 && JsonUtil.getItemInt(mTopic, "isBookFriendGroupMember") == 1)
				|| (categoryType == 2 && (JsonUtil.getItemInt(mTopic, "isBookRoomAdministrator") == 1
						|| JsonUtil.getItemInt(mTopic, "isBookRoomMember") == 1));

		// Tapping the picture grid opens the viewer on the tapped picture, with the whole list as
		// the gallery.
		final List<Map<String, Object>> pictures = JsonUtil.jsonToList(JsonUtil.getItemString(mTopic, "pictureInfoArrayJson"));
		mGridView.setVisibility(pictures != null && pictures.size() > 0 ? View.VISIBLE : View.GONE);
		if (pictures != null && pictures.size() > 0) {
			SquareImgAdapter adapter = new SquareImgAdapter();
			mGridView.setAdapter(adapter);
			adapter.setData(pictures);
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					ArrayList<String> urls = new ArrayList<String>();
					for (Map<String, Object> map : pictures) {
						urls.add(HImageLoader.getImgUrl(JsonUtil.getItemString(map, "fileName")));
					}
					LookPhotoActivity.launch(view.getContext(), urls.get(position), urls);
				}
			});
		}

		final List<Map<String, Object>> books = JsonUtil.jsonToList(JsonUtil.getItemString(mTopic, "bookArrayJson"));
		hlist.setVisibility(books != null && books.size() > 0 ? View.VISIBLE : View.GONE);
		if (books != null && books.size() > 0) {
			DiscussTypeAdapter.HItemAdapter adapter = new DiscussTypeAdapter.HItemAdapter(false);
			hlist.setAdapter(adapter);
			adapter.setData(books);
			hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					BookInfoActivity.launch(view.getContext(), JsonUtil.getItemInt(books.get(position), "pk"));
				}
			});
		}

		// Reset first, then bindList shows only the first key that has items, in this order: book
		// lists, notes, posts, special topics, learning groups.
		vlist.setVisibility(View.GONE);
		bindList("booklistArrayJson", new DiscussTypeAdapter.VBookListAdapter());
		bindList("experienceArrayJson", new DiscussTypeAdapter.VNotesAdapter());
		bindList("topicArrayJson", new DiscussTypeAdapter.VTopicsAdapter());
		bindList("specialTopicArrayJson", new DiscussTypeAdapter.VShowPictureAdapter(2));
		bindList("learningGroupArrayJson", new SingleGroupItemAdapter());
	}

	/** Shows the topic's list attachment of this key, when it has one and none is shown yet. */
	private void bindList(String key, BaseListAdapter<Map<String, Object>> adapter) {
		List<Map<String, Object>> list = JsonUtil.jsonToList(JsonUtil.getItemString(mTopic, key));
		// Within one bind, visibility doubles as the flag that a list is already shown.
		if (vlist.getVisibility() != View.VISIBLE && list != null && list.size() > 0) {
			vlist.setVisibility(View.VISIBLE);
			vlist.setAdapter(adapter);
			adapter.setData(list);
		}
	}

	// ---------------------------------------------------------------- requests

	private void get(String method, RequestCallBack<String> callback) {
		// Every call is a GET with an empty JSON body; the parameters travel in the path.
		String url = "http://www.bbs-service.example:83/Reading.svc/" + method;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), callback);
	}

	/** The reply's J, or null after a failure toast; with list true, J is a gzipped list. */
	private Object readResult(ResponseInfo<String> responseInfo, boolean list) {
		// Unreadable JSON returns null with no toast, an M other than "1001" returns null after a
		// toast, and otherwise J is returned. With list true, J is Base64 of gzipped UTF-8 JSON
		// and the parsed list is returned; otherwise J comes back as a string, which is "null"
		// when J is absent.
		Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
		if (resultMap == null) {
			return null;
		}
		if (!("" + resultMap.get("M")).equals("1001")) {
			CustomToast.showWorningToast(this, "请求失败！");
			return null;
		}
		return list ? JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode("" + resultMap.get("J")), "UTF-8"))
				: "" + resultMap.get("J");
	}

	private void getReadingBbsTopic() {
		get("getReadingBbsTopic/" + MainActivity.userId + "/" + mTopicId, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				// Only the first element is used as the topic.
				List<Map<String, Object>> datas = (List<Map<String, Object>>) readResult(responseInfo, true);
				if (datas != null && datas.size() > 0) {
					mTopic = datas.get(0);
					bindTopic();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	private void queryReplies() {
		get("queryReadingBbsReply2/" + MainActivity.userId + "/" + mTopicId + "/" + mAdapter.getCount() + "/10",
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						endLoad(true);
						List<Map<String, Object>> datas = (List<Map<String, Object>>) readResult(responseInfo, true);
						if (datas != null) {
							mAdapter.setData(datas);
							// A full page of ten means more may follow.
							mLoadListView.hasMoreLoad(datas.size() >= 10);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null)
							endLoad(false);
					}
				});
	}

	private void postReply() {
		String content = etReply.getText().toString().trim();
		// A reply needs text or at least one attachment.
		if (TextUtils.isEmpty(content) && mOptAdapter.getData().size() == 0) {
			CustomToast.showWorningToast(this, "回复内容不能为空");
			return;
		}
		if (hasPosting) {
			return;
		}
		hasPosting = true;
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("user_id", MainActivity.userId);
		dataObject.addProperty("topic_id", mTopicId);
		dataObject.addProperty("content", content);
		// -1 when replying to the topic itself.
		dataObject.addProperty("quote_reply_id", mQuoteReplyId);
		addAttachments(dataObject);
		JsonObject jsonObject = new JsonObject();
		// The reply data is nested as a JSON string under J, with C set to 0.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		final Dialog loading = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST,
				"http://www.bbs-service.example:83/Reading.svc/postReadingBbsReply2", jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						if (activity != null)
							loading.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Cleared before the activity check, so a late response still releases the
						// flag.
						hasPosting = false;
						if (activity == null)
							return;
						loading.dismiss();
						String result = (String) readResult(responseInfo, false);
						// J is the score the reply earned; below 0 it was refused.
						if (result != null && JsonUtil.parseInt(result) < 0) {
							CustomToast.showWorningToast(activity, "回复失败");
						} else if (result != null) {
							CustomToast.showRightToast(activity, "回复成功");
							hideSoftInput(etReply);
							etReply.setText("");
							// Resets the target to the topic: quote id -1 and the hint 回复楼主.
							quote(-1, "楼主");
							// A new empty attachment holder with type -1.
							mOptAdapter = new OptAdapter();
							updateAttachmentView();
							onRefresh();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						hasPosting = false;
						if (activity != null)
							loading.dismiss();
					}
				});
	}

	/** The attachments in the fields postReadingBbsTopic4 reads, as PublishTopicActivity sends them. */
	private void addAttachments(JsonObject dataObject) {
		List<Object> list = mOptAdapter.getData();
		// An empty list sends -1 whatever the type, so a kind left over after removals has no
		// effect.
		dataObject.addProperty("attachment_type", list.size() == 0 ? -1 : mOptAdapter.type);
		int i = 0;
		switch (list.size() == 0 ? -1 : mOptAdapter.type) {
		case TYPE_REPLY_PICTURE:
			// File names come from the current time to the millisecond plus the index, so picture
			// 1 gets the timestamp followed by 1.png.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Decoding bounds only fills outWidth and outHeight without loading pixels. opts is
			// reused, so each call overwrites the previous size.
			opts.inJustDecodeBounds = true;
			dataObject.addProperty("picture_count", list.size());
			for (Object o : list) {
				String filePath = String.valueOf(o);
				BitmapFactory.decodeFile(filePath, opts);
				dataObject.addProperty("picture" + i + "_file_name", format.format(new Date()) + i + ".png");
				dataObject.addProperty("picture" + i + "_width", opts.outWidth);
				dataObject.addProperty("picture" + i + "_height", opts.outHeight);
				// The picture data is sent inline as Base64.
				dataObject.addProperty("picture" + i + "_data", FileHelper.base64Encode(filePath));
				i++;
			}
			break;
		case TYPE_REPLY_BOOK:
			dataObject.addProperty("book_count", list.size());
			for (Object o : list) {
				// Fields are numbered from 0: two books give book0_id and book1_id, with
				// book_count 2.
				dataObject.addProperty("book" + i++ + "_id", BookUtils.getBookId((Map<String, Object>) o));
			}
			break;
		case TYPE_REPLY_LIST:
			dataObject.addProperty("booklist_count", list.size());
			for (Object o : list) {
				dataObject.addProperty("booklist" + i + "_type", JsonUtil.getItemInt((Map<String, Object>) o, "type"));
				dataObject.addProperty("booklist" + i++ + "_id", JsonUtil.getItemInt((Map<String, Object>) o, "pk"));
			}
			break;
		case TYPE_REPLY_POST:
		case TYPE_REPLY_NOTE:
			// Posts and notes share one layout and differ only in prefix, giving topic0_id or
			// experience0_id.
			String name = mOptAdapter.type == TYPE_REPLY_POST ? "topic" : "experience";
			dataObject.addProperty(name + "_count", list.size());
			for (Object o : list) {
				dataObject.addProperty(name + i++ + "_id", JsonUtil.getItemInt((Map<String, Object>) o, "pk"));
			}
			break;
		}
	}

	private void deleteReply(final Map<String, Object> item) {
		get("deleteReadingBbsReply/" + MainActivity.userId + "/" + JsonUtil.getItemInt(item, "pk"),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						String result = (String) readResult(responseInfo, false);
						// Only "1" in J counts as done, and the floor is then removed locally
						// without a reload.
						if ("1".equals(result)) {
							mAdapter.removeItem(item);
							mAdapter.notifyDataSetChanged();
						} else if (result != null) {
							CustomToast.showWorningToast(activity, "操作失败！");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	private void deleteTopic() {
		get("deleteReadingBbsTopic/" + MainActivity.userId + "/" + mTopicId, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				String result = (String) readResult(responseInfo, false);
				if ("1".equals(result)) {
					CustomToast.showRightToast(activity, "删除成功");
					// After deletion, the category screen and the discuss tab are refreshed when
					// they are open, and this screen closes.
					if (TopicDetailsActivity.topicDetailsActivity != null) {
						TopicDetailsActivity.topicDetailsActivity.onRefresh();
					}
					if (DiscussFragment.discussFragment != null) {
						DiscussFragment.discussFragment.refreshAllDiscussion();
					}
					finish();
				} else if (result != null) {
					CustomToast.showWorningToast(activity, "操作失败！");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}

	private void favoriteTopic(final int favorite) {
		get("favoriteReadingBbsTopic/" + MainActivity.userId + "/" + mTopicId + "/" + favorite, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity == null)
					return;
				String result = (String) readResult(responseInfo, false);
				if ("1".equals(result)) {
					// Stored so the next menu shows the opposite option.
					mTopic.put("favorite", favorite);
					CustomToast.showRightToast(activity, favorite == 1 ? "已收藏" : "已取消收藏");
				} else if (result != null) {
					CustomToast.showWorningToast(activity, "操作失败！");
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
			}
		});
	}
}
