/*
 * Shows one book list: a header with the list's details and creator, title-bar counters and
 * actions, and a paged list of its books fetched from a web service. onRefresh calls
 * queryBookListInfo, which decodes the details into mBookListInfo, fills the header through
 * onSetInfo and then loads the first page of books with queryBookListBooks. Scrolling to the
 * bottom appends further pages of 10. Vote, favorite, wishlist and delete requests change the
 * local maps only after a positive reply, then redraw. A change broadcast keyed by list id reloads
 * this screen from elsewhere, and mIsUpdateUserAndRecommend records changes so the title back
 * button can tell other screens to refresh this list before it finishes.
 */
package com.zensavia.readingclub.activity.booklist;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.BaseShareActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.book.CommonReplyActivity;
import com.zensavia.readingclub.activity.book.MyBookCommentActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.activity.tabmy.SortBookListActivity;
import com.zensavia.readingclub.activity.tabreading.OtherPersonReadedBooksActivity;
import com.zensavia.readingclub.activity.tabreading.UserReadingDynamicsActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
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
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookListInfoActivity2 extends PullToRefreshBottomLoadActivity {

	/**
	 * Set to this instance in onCreate and cleared in onDestroy, so it is null once the screen is
	 * gone and callers must check for null.
	 */
	public static BookListInfoActivity2 bookListInfoActivity2;

	protected View vHead;

	/**
	 * Id of the list shown, read from the "pkId" extra. -1 means no id was passed, and onCreate
	 * then finishes at once. It goes into the request URLs and is the key that change broadcasts
	 * are matched against.
	 */
	protected int pkId = -1;

	/**
	 * Value of the "type" extra, -1 if absent. The share text uses the "title"/"introduction" keys
	 * only when it is 1, the reply screen uses "name" and kind 3 only when it is 2, and the
	 * favorite URL carries it unchanged.
	 */
	protected int type = -1;

	/**
	 * Share button in the title bar. It stays hidden until details arrive, and onSetInfo then
	 * shows it only when the list holds at least 3 books.
	 */
	protected View vRight;

	/**
	 * Menu button for edit, sort and remove, visible only when the current user created the list.
	 */
	protected ImageView ivRight3;

	/**
	 * Rows of the list, one decoded map per book. setListHeaderView creates it, so that method
	 * must run before the adapter is attached.
	 */
	protected BaseListAdapter<Map<String, Object>> mAdapter;

	/**
	 * Title-bar counters for votes, replies and favorites, redrawn by onSetBottom. Each shows
	 * empty text when its count is 0.
	 */
	private TextView tvVote;
	private TextView tvReply;
	private TextView tvFavorite;

	private View vUInfo;

	/**
	 * Holds only the delete-confirmation dialog built by the adapter. The progress dialogs in the
	 * request methods are locals with the same name that shadow this field.
	 */
	protected Dialog dialog;

	/* 操作栏 */
	private SingleChoosePopup mSingleChoosePopup;

	/**
	 * Listens for list-change broadcasts. It is created and registered only when onCreate gets a
	 * valid id, and is unregistered in onDestroy only if it was set.
	 */
	private BroadcastReceiver receiver;

	/**
	 * True when the creator id in mBookListInfo matches the logged-in user id. It controls the
	 * owner menu, the owner options in the header, and which row controls the adapter shows.
	 */
	private boolean mIsMyBooklist = false;

	/**“更新书单”是否更改了用户的书单或推荐书单*/
	private boolean mIsUpdateUserAndRecommend = false;

	/**
	 * Without a valid id the screen finishes before any view lookup or registration. Otherwise the
	 * order matters: setListHeaderView must create mAdapter before it is attached, the receiver is
	 * registered before the first load, and onRefresh starts the details-then-books chain.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bookListInfoActivity2 = this;

		setContentView(R.layout.activity_booklistinfo);

		pkId = getIntent().getIntExtra("pkId", pkId);
		type = getIntent().getIntExtra("type", -1);
		if (pkId == -1) {
			finish();
		} else {
			// 统计个人书单页面
			TCAgent.onPageStart(activity,"个人书单");

			if (receiver == null) {
				receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context arg0, Intent intent) {
						// Missing extras give -1 and false, so a broadcast without an id never
						// matches a valid list.
						final int blid = intent.getIntExtra("blid", -1);
						final boolean rlist = intent.getBooleanExtra("rlist", false);

						// 发送到主线程
						MyApplication.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								// The work is posted to the main handler because it touches views.
								// Broadcasts for other lists are ignored. Both branches reload the
								// details and, through queryBookListInfo, the first page of books.
								// The rlist branch also shows the pull-to-refresh spinner, and the
								// other branch marks the list as changed for the back button.
								if(pkId == blid){
									if(rlist){
										onRefresh();
									} else {
										// 刷新个人书单的信息
										queryBookListInfo();

										mIsUpdateUserAndRecommend = true;
									}
								}
							}
						});
					}
				};
			}

			findViewById(R.id.title_left).setOnClickListener(this);
			tvVote = (TextView) findViewById(R.id.title_zan);
			tvReply = (TextView) findViewById(R.id.title_reply);
			tvFavorite = (TextView) findViewById(R.id.title_favorite);
			vRight = findViewById(R.id.title_right);
			ivRight3 = (ImageView) findViewById(R.id.title_right3);
			// Both title actions stay hidden until onSetInfo knows the book count and whether the
			// user owns the list.
			vRight.setVisibility(View.GONE);
			ivRight3.setVisibility(View.GONE);

			setListHeaderView();

			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);
			mLoadListView.setSelector(R.color.transparent);
			tvVote.setOnClickListener(this);
			tvReply.setOnClickListener(this);
			tvFavorite.setOnClickListener(this);
			vRight.setOnClickListener(this);
			ivRight3.setOnClickListener(this);
			// 注册广播，用于当前界面数据的更新
			IntentFilter filter = new IntentFilter("com.zensavia.readingclub.msg.booklist.modify");
			registerReceiver(receiver, filter);

			onRefresh();
		}
	}

	/**
	 * Ends the page statistic and drops the static reference. The receiver is unregistered only if
	 * onCreate created it, which does not happen when it finished for lack of an id.
	 */
	@Override
	public void onDestroy() {
		// 统计个人书单页面
		TCAgent.onPageEnd(activity,"个人书单");

		bookListInfoActivity2 = null;
		super.onDestroy();
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	/**
	 * 根据book_id更新其中的一项书单书籍(仅网络数据)
	 */
	public void refreshOneBooklistBook(int bookId){
		// Finds the first row whose "bookId" matches, takes that row's "pk", fetches just that row
		// again and puts the reply in its place. If no row matches, no request is sent. For
		// example, with rows for books 7, 9 and 12, refreshing book 9 requests that row's pk and
		// replaces index 1.
		int index = -1;
		int vPk = -1;
		for(int i = 0; i < mAdapter.getData().size(); i++){
			Map<String, Object> vItem = mAdapter.getData().get(i);
			int vBookId = JsonUtil.getItemInt(vItem, "bookId");
			if(vBookId == bookId){
				vPk = JsonUtil.getItemInt(vItem, "pk");
				index = i;
				break;
			}
		}

		if(index != -1){
			// The index is fixed when the request starts, and the reply goes back into that
			// position.
			final int currentIndex = index;
			String url = "http://www.booklist.example:83/Reading.svc/getUserBooklistBook/" + MainActivity.userId + "/" + vPk;

			HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;
			JsonObject jsonObject = new JsonObject();
			XutilsHttpClient.sendHttpJson(activity, method, url, jsonObject.toString(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (activity != null) {
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);

						if (resultMap != null) {
							String code = resultMap.get("M") + "";
							// Only M "1001" leads on to decoding; any other value shows a failure
							// toast. J holds Base64 text of GZIP-compressed UTF-8 JSON, which is
							// decoded into a list whose first entry is the new row. The other
							// requests in this class decode J the same way.
							if (code.equals("1001")) {
								String data = resultMap.get("J") + "";
								List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
								// An empty or unparsable list leaves the row unchanged.
								if (datas != null && datas.size() > 0) {
									/*替换*/
									mAdapter.getData().remove(currentIndex);
									mAdapter.getData().add(currentIndex, datas.get(0));
									mAdapter.notifyDataSetChanged();
								}
							} else {
								CustomToast.showWorningToast(activity, "请求失败！");
							}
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
					if (activity != null) {
						endLoad(false);
					}
				}
			});
		}
	}

	/**
	 * Returns -1 only on an instance that finished in onCreate for lack of an id.
	 */
	public int getBooklistId(){
		return pkId;
	}

	/**
	 * Inflates the header, adds it to the list and creates the adapter. It must run before
	 * setAdapter, because mAdapter is null until this point, and before onSetInfo, which reads the
	 * header views.
	 */
	protected void setListHeaderView(){
		vHead = LayoutInflater.from(this).inflate(R.layout.adapter_booklistinfo_index, null);
		mLoadListView.addHeaderView(vHead);

		mAdapter = new UserBookListInfoAdapter();

		vUInfo = vHead.findViewById(R.id.vUInfo);
		vUInfo.setVisibility(View.VISIBLE);
		vHead.findViewById(R.id.tvAddBL).setOnClickListener(this);
	}

	/**
	 * @param cxt
	 * @param blid 需要更新的书单id
	 * @param rlist 是否刷新整个页面（false 只刷新书单信息）
	 */
	public static void sendChangeBroadcast(Context cxt,int blid, boolean rlist){
		// Every registered instance of this screen receives this broadcast, but only the one
		// showing list blid reacts. rlist true reloads the page with the refresh spinner; false
		// reloads the details and marks the list as changed.
		Intent intent = new Intent("com.zensavia.readingclub.msg.booklist.modify");
		intent.putExtra("blid", blid);
		intent.putExtra("rlist", rlist);
		cxt.sendBroadcast(intent);
	}

	/**
	 * Handles clicks from the title bar and header. Actions that need list details do nothing
	 * until mBookListInfo has loaded.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.ivHead:
			case R.id.tvPerson: {
				// The creator's avatar and name get this listener only when the creator is someone
				// else (see onSetInfo).
				if (mBookListInfo != null) {
					OtherPersonActivity.launch(activity, JsonUtil.getItemInt(mBookListInfo, "userId"));
				}
			}
			break;
			case R.id.title_left:
				// If a vote, favorite or update broadcast changed this list,
				// UserAndRecommendBooklistsActivity (if alive), UserReadingDynamicsActivity and
				// OtherPersonReadedBooksActivity are told to refresh this one entry before
				// finishing. The flag is cleared first so the notification happens once.
				if(mIsUpdateUserAndRecommend){
					mIsUpdateUserAndRecommend = false;
					// 告知“我的书单”刷新单个数据("更新书单"后，部分数据的显示会更新)
					if(UserAndRecommendBooklistsActivity.userAndRecommendBooklistsActivity != null){
						UserAndRecommendBooklistsActivity.userAndRecommendBooklistsActivity.refreshSingleBookList(pkId,2);
					}
					// 告知推荐更新页面刷新推荐（UserReadingDynamicsActivity）
					UserReadingDynamicsActivity.sendSingleRefReadingDynamicChange(activity, 3, pkId);
					// 通知其他人书单页面刷新单个数据
					OtherPersonReadedBooksActivity.sendSingleReadingRecordChange(activity, 3, pkId);
				}
				finish();
				break;
			case R.id.title_right: {
				if (mBookListInfo != null) {
					// The share payload holds a prefixed title, the description text, and a web
					// page for this list whose path depends on type. When a book row is loaded, it
					// also includes the first book's cover at the size computeBigPictureSize
					// derives from the stored width and height.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("title", "书单：" + JsonUtil.getItemString(mBookListInfo, type == 1 ? "title" : "name"));
					map.put("share_content", JsonUtil.getItemString(mBookListInfo, type == 1 ? "introduction" : "description"));
					map.put("url", "http://www.booklist.example:83" + (type == 1 ? "/web/booklistreview.aspx?bookListId=" : "/web/booklistreviewwithuser.aspx?userBookListId=") + pkId);

					// 大图路径
					if (mAdapter != null && mAdapter.getCount() > 0) {
						int frontCoverWidth = JsonUtil.getItemInt(mAdapter.getItem(0), "frontCoverWidth");
						int frontCoverHeight = JsonUtil.getItemInt(mAdapter.getItem(0), "frontCoverHeight");
						Map<String, Object> mapBookSize = SystemUtils.computeBigPictureSize(frontCoverWidth, frontCoverHeight);
						map.put("imagePath", HImageLoader.getBookImgUrl2(JsonUtil.getItemString(mAdapter.getItem(0), "frontCover"), JsonUtil.getItemInt(mapBookSize, "width"), JsonUtil.getItemInt(mapBookSize, "height")));
					}

					// 统计书单分享
					TCAgent.onEvent(activity,"书单分享","个人书单");
					BaseShareActivity.launch(this, map);
				}
			}
			break;
			case R.id.title_right2:
			case R.id.tvAddBL:
				// Opens the book search screen in book-list mode for this list id.
				AddSearchBookListActivity.launch(this, AddSearchBookListActivity.CODE_BOOK_LIST, pkId);
				break;
			case R.id.title_home:
				ExitUtil.getInstance().launchMain();
				break;
			case R.id.title_zan:
				if (mBookListInfo != null) {
					addVote(mBookListInfo);
				}
				break;
			case R.id.title_reply:
				if(mBookListInfo != null){
					// The reply screen kind is 3 for type 2 and 5 otherwise. The current comment
					// count and the list title are passed along.
					String strTitle = JsonUtil.getItemString(mBookListInfo, type == 2 ? "name" : "title");
					CommonReplyActivity.launch((BaseActivity) v.getContext(), type == 2 ? 3 : 5, 0, pkId, JsonUtil.getItemInt(mBookListInfo, "commentCount"), strTitle, 0, "");
				}
				break;
			case R.id.title_favorite:
				if (mBookListInfo != null) {
					// Passes the current favorite flag; addFavorite sends its opposite.
					addFavorite(JsonUtil.getItemInt(mBookListInfo, "favoriteFlag"));
				}
				break;
			case R.id.title_right3:
				selectAction();
				break;
			case R.id.page2:
				// The tag, when set, is expected to be a map with "bookId" and "name". It opens
				// the comment screen for that book with no prior comments.
				if (v.getTag() != null) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					MyBookCommentActivity.launch(this, JsonUtil.getItemInt(map, "bookId"), JsonUtil.getItemString(map, "name"), "");
				}
				break;
		}
	}

	/**
	 * Builds a new popup on each tap and anchors it to the menu button. Each entry carries its
	 * position as an Integer under R.id.tag_id. 0 edits the list's name, description, gender,
	 * language and age ids; 1 opens sorting; 2 opens book removal. Editing does nothing before
	 * details have loaded.
	 */
	private void selectAction() {
		mSingleChoosePopup = new SingleChoosePopup(this);
		String[] arrData = { "编辑", "图书排序", "移除图书" };
		mSingleChoosePopup.setData(null, arrData, true, new View.OnClickListener() {
			@Override
			public void onClick(View cv) {
				Object o = cv.getTag(R.id.tag_id);
				if (o != null && o instanceof Integer) {
					int index = Integer.parseInt(o.toString());
					if (index == 0) {
						if (mBookListInfo != null) {
							CreateBookListActivity.launch(activity, JsonUtil.getItemInt(mBookListInfo, "pk"), 
									JsonUtil.getItemInt(mBookListInfo, "gender"), 
									JsonUtil.getItemInt(mBookListInfo, "language"), 
									JsonUtil.getItemString(mBookListInfo, "ownedAgesIds"), 
									JsonUtil.getItemString(mBookListInfo, "name"), 
									JsonUtil.getItemString(mBookListInfo, "description"));
						}
					} else if (index == 1) {
						SortBookListActivity.launch(activity, pkId);
					} else if(index == 2){
						DeleteUserBooklistBooksActivity.launch(activity, pkId);
					}
				}
			}
		});
		mSingleChoosePopup.showAtLocation(ivRight3, Gravity.NO_GRAVITY, 0, 0);
	}

	/**
	 * Closes the confirmation dialog if it is showing, so repeated delete taps never stack
	 * dialogs.
	 */
	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Redraws the title-bar counters and icons from mBookListInfo; a count of 0 shows no text. It
	 * also sets the share button from "status" equal to 1. When onSetInfo runs afterwards, it
	 * resets that button by book count. When this runs alone after a vote or favorite, the status
	 * rule stays in effect.
	 */
	private void onSetBottom() {
		if (mBookListInfo != null) {
			int status = JsonUtil.getItemInt(mBookListInfo, "status");
			vRight.setVisibility(status == 1 ? View.VISIBLE : View.GONE);

			int favoriteCount = JsonUtil.getItemInt(mBookListInfo, "favoriteCount");
			int voteCount = JsonUtil.getItemInt(mBookListInfo, "voteCount");
			int commentCount = JsonUtil.getItemInt(mBookListInfo, "commentCount");
			
			int vote = JsonUtil.getItemInt(mBookListInfo, "vote");
			int favorite = JsonUtil.getItemInt(mBookListInfo, "favoriteFlag");
			
			tvVote.setText(voteCount > 0 ? voteCount + "" : "");
			modifyZanImage(vote);
			tvReply.setText(commentCount > 0 ? commentCount + "" : "");
			tvFavorite.setText(favoriteCount > 0 ? favoriteCount + "" : "");
			modifyFavoriteImage(favorite);
		}
	}

	/**
	 * Uses the selected icon only when vote is exactly 1, drawn at its own size to the left of the
	 * count. modifyFavoriteImage does the same for the favorite flag.
	 */
	private void modifyZanImage(int vote){
		Drawable drawable1 = tvVote.getResources().getDrawable(vote==1 ? R.drawable.article_zan_selected : R.drawable.article_zan);
		drawable1.setBounds(0, 0, drawable1.getIntrinsicWidth(), drawable1.getIntrinsicHeight());
		tvVote.setCompoundDrawablesWithIntrinsicBounds(drawable1, null, null, null);
	}

	private void modifyFavoriteImage(int favorite){
		Drawable drawable2 = tvFavorite.getResources().getDrawable(favorite==1 ? R.drawable.article_favorite_selected : R.drawable.article_favorite);
		drawable2.setBounds(0, 0, drawable2.getIntrinsicWidth(), drawable2.getIntrinsicHeight());
		tvFavorite.setCompoundDrawablesWithIntrinsicBounds(drawable2, null, null, null);
	}

	/**
	 * Fills the header from mBookListInfo. It is skipped until details exist and the header has
	 * been added.
	 */
	protected void onSetInfo() {
		if (mBookListInfo != null && mLoadListView.getHeaderViewsCount() > 0) {
			onSetBottom();
			Map<String, Object> map = mBookListInfo;
			((TextView) vHead.findViewById(R.id.tvTitle)).setText(JsonUtil.getItemString(map, "name") + "");

			// The summary line joins the age tags and the book count with " / ". With tags A and
			// 12 books it reads "A / 12本". With no tags it reads just "12本". With 0 books it shows
			// only the tags, or nothing.
			String intr1 = "";
			String ages = BookUtils.getAgeTagByIds(JsonUtil.getItemString(map, "ownedAgesIds"));
			if (!TextUtils.isEmpty(ages)) {
				intr1 += ages;
			}

			int bookCount = JsonUtil.getItemInt(map, "bookCount");
			if (bookCount > 0) {
				if (!TextUtils.isEmpty(intr1)) {
					intr1 += " / ";
				}
				intr1 += bookCount + "本";
			}
			((TextView) vHead.findViewById(R.id.tv1)).setText(intr1);

			String strDes = JsonUtil.getItemString(map, "description");
			TextView txtDes = ((TextView) vHead.findViewById(R.id.tv2));
			// The description row collapses when the text is empty.
			txtDes.setVisibility(TextUtils.isEmpty(strDes) ? View.GONE : View.VISIBLE);
			txtDes.setText(strDes);

			ImageView imgUser = (ImageView) vHead.findViewById(R.id.ivHead);
			TextView tvUserName = (TextView) vHead.findViewById(R.id.tvPerson);

			int createUserId = JsonUtil.getItemInt(map, "userId");
			// Only another user's profile can be opened. On your own list the avatar and name stay
			// unclickable.
			if (!MainActivity.isLocalUser(createUserId)) {
				imgUser.setOnClickListener(this);
				tvUserName.setOnClickListener(this);
			}

			HImageLoader.setHeadIcon(imgUser, JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "userPicture"), 0, 0, 0, 0);
			String strUserName = JsonUtil.getItemString(map, "userName");
			tvUserName.setText(strUserName);

			// Compared with the creator id as a string. This must be set before rows bind, and it
			// is, because queryBookListInfo loads the books only after calling onSetInfo.
			mIsMyBooklist = MainActivity.userId.equals(String.valueOf(createUserId));

			int intMyBooklist = mIsMyBooklist ? View.VISIBLE : View.GONE;

			LinearLayout llOpts = (LinearLayout) vHead.findViewById(R.id.vMyOpts);
			View vLine = vHead.findViewById(R.id.vLine);
			View vSpace = vHead.findViewById(R.id.vSView);

			// Null checks let this run on header layouts that lack these views.
			if (llOpts != null) {
				llOpts.setVisibility(intMyBooklist);
			}

			if (vLine != null) {
				vLine.setVisibility(View.VISIBLE);
			}

			if (vSpace != null) {
				vSpace.setVisibility(View.VISIBLE);
			}

			ivRight3.setVisibility(intMyBooklist);

			// Any exception while showing the creation time is swallowed, so the share-button line
			// below still runs.
			try {
				String displayCreateTime = JsonUtil.getItemString(map, "displayCreateTime");
				((TextView) vHead.findViewById(R.id.tvCreateTime)).setText(displayCreateTime + "创建");
			} catch (Exception e) {
			}
			// Runs after onSetBottom, so here the book count decides the share button instead of
			// "status": it shows from 3 books up.
			vRight.setVisibility(bookCount >= 3 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The list's details as decoded from the service, null until the first successful load. Vote
	 * and favorite changes are written into it in place.
	 */
	protected Map<String, Object> mBookListInfo;

	/**
	 * Fetches the details under a progress dialog and ends the pull-to-refresh state on success or
	 * failure. On M "1001" it stores the first decoded entry and fills the header. It then reloads
	 * the first page of books even when the decoded list is empty. Other codes show a failure
	 * toast and leave the books as they are.
	 */
	protected void queryBookListInfo() {
		String url = "http://www.booklist.example:83/Reading.svc/getUserBooklistBasicInfo/" + MainActivity.userId + "/" + pkId;
		final Dialog dialog = Const.createAnimationDailog(this);
		HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, method, url, jsonObject.toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					endLoad(true);
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);

					if (resultMap != null) {
						String code = resultMap.get("M") + "";
						if (code.equals("1001")) {
							String data = resultMap.get("J") + "";
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));

							if (datas != null && datas.size() > 0) {
								mBookListInfo = datas.get(0);
								onSetInfo();
							}
							// Books load only now, so mIsMyBooklist is already known when the rows
							// bind.
							queryBookListBooks(false);
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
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
					endLoad(false);
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Loads one page of 10 books. A fresh load starts at offset 0 and clears the adapter first. A
	 * bottom load starts at the current row count, so with 20 rows loaded it asks for rows from
	 * offset 20.
	 */
	protected void queryBookListBooks(final boolean isLoadMore) {
		int offset = isLoadMore ? mAdapter.getCount() : 0;
		String url = "http://www.booklist.example:83/Reading.svc/queryUserBooklistBook2/" + MainActivity.userId + "/" + pkId + "/" + offset + "/10";

		HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, method, url, jsonObject.toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					endLoad(true);
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);

					if (resultMap != null) {
						String code = resultMap.get("M") + "";
						if (code.equals("1001")) {
							String data = resultMap.get("J") + "";
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));

							if (!isLoadMore) {
								mAdapter.clear(mLoadListView);
							}
							mAdapter.setData(datas);
							// More pages are offered only when a full page came back. 10 rows keep
							// bottom loading on; 7 rows or a failed decode turn it off.
							mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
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
				if (activity != null) {
					endLoad(false);
				}
			}
		});
	}

	/**
	 * 添加图书到书单中
	 * 
	 * @param bookIds
	 *            "1001,1002"
	 */
	public void addBooksToBookList(String bookIds) {
		// Adds comma-separated book ids to this list. Without a network connection only a toast is
		// shown. The request body nests the list id and book ids as JSON text under "J", next to
		// "C" set to 0.
		if (!XutilsHttpClient.isNetWorkAvaiable(this)) {
			CustomToast.show(this, R.drawable.toast_worning, getResources().getString(R.string.check_network_error));
		} else {
			String url = "http://www.booklist.example:83/Reading.svc/batchAddUserBooklistBook2";

			JsonObject jsonObject = new JsonObject();
			JsonObject dataObject = new JsonObject();
			dataObject.addProperty("booklistId", pkId);
			dataObject.addProperty("bookIds", bookIds);
			jsonObject.addProperty("J", dataObject.toString());
			jsonObject.addProperty("C", 0);

			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (activity != null) {
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);

						if (resultMap != null) {
							String code = resultMap.get("M") + "";
							if (code.equals("1001")) {
								String d = resultMap.get("J") + "";
								// J "1" counts as added and reloads the whole page. Any other J
								// shows a failed-add toast.
								if (d.equals("1")) {
									CustomToast.showWorningToast(BookListInfoActivity2.this, "添加成功！");
									onRefresh();
								} else {
									CustomToast.showWorningToast(BookListInfoActivity2.this, "添加失败！");
								}
							} else {
								CustomToast.showWorningToast(BookListInfoActivity2.this, "请求失败！");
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
						CustomToast.showWorningToast(BookListInfoActivity2.this, "请求失败！");
					}
				}
			});
		}
	}

	/**
	 * Toggles the user's vote: a stored vote of 0 sends 1, anything else sends 0. The map changes
	 * only after the reply, so a failed call leaves the counters unchanged.
	 */
	private void addVote(final Map<String, Object> map) {

		int vote = JsonUtil.getItemInt(map, "vote");
		if (vote == 0) {
			vote = 1;
		} else {
			vote = 0;
		}
		String url = "http://www.booklist.example:83/Reading.svc/vote/" + MainActivity.userId + "/3/" + JsonUtil.getItemInt(map, "pk") + "/" + vote;

		final Dialog dialog = Const.createAnimationDailog(this);
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						String code = resultMap.get("M") + "";
						if (code.equals("1001")) {
							String data = resultMap.get("J") + "";
							// Unless J is "-1", the flag is flipped again from the map and the
							// count moves by one. Vote 0 with 5 votes becomes vote 1 with 6; vote
							// 1 with 6 becomes 0 with 5. The counters are then redrawn and the
							// list is marked changed for the back button.
							if (!"-1".equals(data)) {
								int v = JsonUtil.getItemInt(map, "vote");
								if (v == 0) {
									v = 1;
								} else {
									v = 0;
								}
								map.put("vote", v);
								int voteCount = JsonUtil.getItemInt(map, "voteCount");
								map.put("voteCount", voteCount + (v == 1 ? 1 : -1));
								
								onSetBottom();
								
								mIsUpdateUserAndRecommend = true;
							}
						} else {
							CustomToast.showWorningToast(activity, "请求失败！");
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

	/**
	 * Sends the opposite of the current flag: 1 sends 0, anything else sends 1.
	 */
	private void addFavorite(final int isfavorite) {
		int fav = 1;
		if (isfavorite == 1) {
			fav = 0;
		}
		String url = "http://www.booklist.example:83/Reading.svc/favoriteBooklist/" + MainActivity.userId + "/" + type + "/" + pkId + "/" + fav;

		final int favState = fav;
		final Dialog dialog = Const.createAnimationDailog(this);
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity != null) {
					dialog.dismiss();
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						String code = resultMap.get("M") + "";
						if (code.equals("1001")) {
							String data = resultMap.get("J") + "";
							// Unless J is "-1", J is read as the new favorite count and stored
							// with the new flag. For example, adding when J is "8" sets flag 1 and
							// shows 8. Only adding shows the confirmation toast. A non-"1001" M,
							// or J of "-1", falls through to the failure toast, whose text depends
							// on the direction.
							if (!"-1".equals(data)) {
								if (isfavorite == 0) {
									CustomToast.showRightToast(activity, "已收藏");
								}

								mBookListInfo.put("favoriteFlag", favState);
								mBookListInfo.put("favoriteCount", Integer.parseInt(data));

								onSetBottom();
								
								mIsUpdateUserAndRecommend = true;
								return;
							}
						}

						CustomToast.showWorningToast(activity, isfavorite == 1 ? "取消失败！" : "收藏失败！");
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

	/**
	 * Reloads everything after a login, since the detail and book requests carry the user id.
	 */
	public void successLoginRefresh() {
		onRefresh();
	}

	@Override
	public void onRefresh() {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(true);
		}
		queryBookListInfo();
	}

	/**
	 * Appends the next page, offset by the rows already loaded.
	 */
	@Override
	public void onBottomLoad(ListView listView) {
		queryBookListBooks(true);
	}

	/**
	 * Reacts only to a successful login result whose "successLogin" extra is true.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (MyConfig.REQUEST_LOGIN == requestCode) {
				boolean hadLogin = data.getBooleanExtra("successLogin", false);
				if (hadLogin) {
					successLoginRefresh();
				}
			}
		}
	}

	/**
	 * Binds one book row per map and handles the row buttons. It reads mIsMyBooklist from the
	 * activity, so owners see delete and comment prompts while others see read and wishlist
	 * controls. Changes to a row map appear after notifyDataSetChanged.
	 */
	private class UserBookListInfoAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			// Clicks are ignored unless the row's activity is the current page.
			if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
				switch (v.getId()) {
					case R.id.tvName:
					case R.id.ivCover:
					case R.id.tvAuthor:
					case R.id.tvSummary:
					case R.id.tvPress: {
						// Each clickable view carries its row map under R.id.tag_id, set in
						// setValue.
						if (v.getTag(R.id.tag_id) != null) {
							@SuppressWarnings("unchecked")
							Map<String, Object> item = (Map<String, Object>) v.getTag(R.id.tag_id);
							BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(item, "bookId"));
						}
					}
					break;

				case R.id.tvDelete:
					if (v.getTag(R.id.tag_id) != null) {
						// Any earlier confirmation is closed before the new one is stored in the
						// activity's dialog field.
						dismissDialog();

						dialog = createYesNoDialog(v.getContext(), "确定", "取消", "确定把这本书从当前书单中删除么？", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int witch) {
								// BUTTON_POSITIVE is the "确定" button. Any
								// other button just closes the dialog.
								if (witch == DialogInterface.BUTTON_POSITIVE) {
									@SuppressWarnings("unchecked")
									Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
									doDel(map);
								}
							}
						});
						dialog.show();
					}
					break;
				case R.id.llReaded:
				case R.id.tvWriteComment:
				case R.id.tvBookListBookWriteComment:
					if (v.getTag(R.id.tag_id) != null) {
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);

						// 统计个人书单(读过和加心愿单的操作)
						TCAgent.onEvent(activity, "读过收藏操作", "个人书单");

						// Passes the user's own comments on the book, as JSON text, to the comment
						// screen.
						String myBookCommentArrayJson = JsonUtil.getItemString(map, "myBookCommentArrayJson");
						MyBookCommentActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "bookId"), JsonUtil.getItemString(map, "name"), myBookCommentArrayJson);
					}
					break;
				case R.id.llWishlist:
					if (v.getTag(R.id.tag_id) != null) {

						// 统计个人书单(读过和加心愿单的操作)
						TCAgent.onEvent(activity, "读过收藏操作", "个人书单");

						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
						collectionBookListBook(v.getContext(), map);
					}
					break;
				case R.id.tvRecLanguage:
					if (v.getTag(R.id.tag_id) != null) {

						// 统计点击推荐语
						TCAgent.onEvent(activity, "查看单个书评", "个人书单");

						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
						SingleBookCommentActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "bookCommentId"), 0, "", 0);
					}
					break;
				}
			}
		}

		/**
		 * Toggles the book's wishlist state: flag 1 sends 0, anything else sends 1. Only M "1001"
		 * with J "1" flips the flag in the row map and redraws. A J other than "1" shows a toast,
		 * and other M values show nothing.
		 */
		private void collectionBookListBook(final Context cxt, final Map<String, Object> map) {
			int bookId = JsonUtil.getItemInt(map, "bookId");
			final int wishlistFlag = JsonUtil.getItemInt(map, "wishlistFlag");
			String url = "http://www.booklist.example:83/Reading.svc/wishlistToBook/" + MainActivity.userId + "/" + bookId + "/" + (wishlistFlag == 1 ? 0 : 1);
			HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;

			final Dialog dialog = Const.createAnimationDailog(cxt);
			JsonObject jsonObject = new JsonObject();
			XutilsHttpClient.sendHttpJson(cxt, method, url, jsonObject.toString(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (cxt != null) {
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String code = resultMap.get("M") + "";
							if (code.equals("1001")) {
								String data = resultMap.get("J") + "";
								if (!data.equals("1")) {
									CustomToast.showWorningToast(cxt, "请求失败");
								} else {
									map.put("wishlistFlag", wishlistFlag == 1 ? 0 : 1);
									notifyDataSetChanged();
								}
							}
						}
					}
				}

				@Override
				public void onStart() {
					if (cxt != null) {
						dialog.show();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (cxt != null) {
						dialog.dismiss();
					}
				}
			});
		}

		/**
		 * Deletes the book entry by its "pk". It needs both M "1001" and J "1"; the map is then
		 * removed from the adapter and the list redrawn. Otherwise a failure toast is shown.
		 */
		private void doDel(final Map<String, Object> map) {
			JsonObject jsonObject = new JsonObject();
			String url = "http://www.booklist.example:83/Reading.svc/deleteUserBooklistBook/" + JsonUtil.getItemInt(map, "pk");
			HttpRequest.HttpMethod method = HttpRequest.HttpMethod.GET;

			final Dialog dialog = Const.createAnimationDailog(BookListInfoActivity2.this);
			XutilsHttpClient.sendHttpJson(BookListInfoActivity2.this, method, url, jsonObject.toString(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (activity != null) {
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String code = resultMap.get("M") + "";
							String data = resultMap.get("J") + "";
							if (code.equals("1001") && data.equals("1")) {
								CustomToast.showRightToast(activity, "已删除");
								removeItem(map);
								notifyDataSetChanged();
							} else {
								CustomToast.showWorningToast(activity, "删除失败");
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

		@Override
		protected int getLayoutId() {
			return R.layout.adapter_userbooklistinfo_item;
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new ViewHolder(view);
		}

		/**
		 * Caches a row's views. The constructor wires the clickable views to the adapter once, and
		 * setValue rebinds data and tags each time the row is shown.
		 */
		private class ViewHolder extends AbsViewHolder {

			ImageView ivCover;
			TextView tvName;
			TextView tvSummary;
			TextView tvAuthor;
			TextView tvPress;
			TextView tvTime;
			TextView tvDelete;
			TextView tvWriteComment;
			TextView tvBookListBookRead;
			TextView tvBookListBookCommentShow;
			TextView tvBookListBookWriteComment;
			TextView tvRecLanguage;
			TextView tvBookListBookCollection;
			LinearLayout llRecLanguage;
			LinearLayout llBookListBookAction;
			LinearLayout llReaded;
			LinearLayout llWishlist;

			public ViewHolder(View view) {
				super();
				ivCover = (ImageView) view.findViewById(R.id.ivCover);
				tvName = (TextView) view.findViewById(R.id.tvName);
				tvSummary = (TextView) view.findViewById(R.id.tvSummary);
				tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
				tvPress = (TextView) view.findViewById(R.id.tvPress);
				tvTime = (TextView) view.findViewById(R.id.tvTime);
				tvDelete = (TextView) view.findViewById(R.id.tvDelete);
				tvWriteComment = (TextView) view.findViewById(R.id.tvWriteComment);

				tvBookListBookRead = (TextView) view.findViewById(R.id.tvBookListBookRead);
				tvBookListBookCommentShow = (TextView) view.findViewById(R.id.tvBookListBookCommentShow);
				tvBookListBookWriteComment = (TextView) view.findViewById(R.id.tvBookListBookWriteComment);
				tvRecLanguage = (TextView) view.findViewById(R.id.tvRecLanguage);
				tvBookListBookCollection = (TextView) view.findViewById(R.id.tvBookListBookCollection);
				llRecLanguage = (LinearLayout) view.findViewById(R.id.llRecLanguage);
				llBookListBookAction = (LinearLayout) view.findViewById(R.id.llBookListBookAction);
				llReaded = (LinearLayout) view.findViewById(R.id.llReaded);
				llWishlist = (LinearLayout) view.findViewById(R.id.llWishlist);

				ivCover.setOnClickListener(UserBookListInfoAdapter.this);
				tvName.setOnClickListener(UserBookListInfoAdapter.this);
				tvAuthor.setOnClickListener(UserBookListInfoAdapter.this);
				tvSummary.setOnClickListener(UserBookListInfoAdapter.this);
				tvPress.setOnClickListener(UserBookListInfoAdapter.this);
				tvDelete.setOnClickListener(UserBookListInfoAdapter.this);

				tvRecLanguage.setOnClickListener(UserBookListInfoAdapter.this);
				llReaded.setOnClickListener(UserBookListInfoAdapter.this);
				llWishlist.setOnClickListener(UserBookListInfoAdapter.this);
				tvBookListBookWriteComment.setOnClickListener(UserBookListInfoAdapter.this);
				tvWriteComment.setOnClickListener(UserBookListInfoAdapter.this);

			}

			/**
			 * Every clickable view is tagged with the current map first, so a reused row never
			 * hands onClick the previous book. Controls are set to GONE and then turned on case by
			 * case, so nothing shown for an earlier book stays visible.
			 */
			@Override
			public void setValue(Map<String, Object> map) {
				ivCover.setTag(R.id.tag_id, map);
				tvName.setTag(R.id.tag_id, map);
				tvAuthor.setTag(R.id.tag_id, map);
				tvSummary.setTag(R.id.tag_id, map);
				tvPress.setTag(R.id.tag_id, map);
				tvDelete.setTag(R.id.tag_id, map);

				tvRecLanguage.setTag(R.id.tag_id, map);
				llReaded.setTag(R.id.tag_id, map);
				llWishlist.setTag(R.id.tag_id, map);
				tvBookListBookWriteComment.setTag(R.id.tag_id, map);
				tvWriteComment.setTag(R.id.tag_id, map);

				if (map != null) {
					// Requests the cover image at 160 by 240.
					HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 160, 240), ivCover, HImageLoader.createOptions(0, 0));
					tvName.setText(JsonUtil.getItemString(map, "name"));

					int hasThisBookUserCount = JsonUtil.getItemInt(map, "hasThisBookUserCount");
					int scoreCount = JsonUtil.getItemInt(map, "scoreCount");
					// The summary is built with a favorite count of 0. It is hidden when the
					// owner, score and comment counts are all 0.
					int favoriteCount = 0;
					int commentCount = JsonUtil.getItemInt(map, "commentCount");

					tvSummary.setVisibility(hasThisBookUserCount > 0 || scoreCount > 0 || commentCount > 0 ? View.VISIBLE : View.GONE);
					tvSummary.setText(BookUtils.getBookSummary(hasThisBookUserCount, scoreCount, commentCount, favoriteCount));
					tvDelete.setVisibility(mIsMyBooklist ? View.VISIBLE : View.GONE);

					BookUtils.setTextView(tvAuthor, JsonUtil.getItemString(map, "author"));
					BookUtils.setTextView(tvPress, JsonUtil.getItemString(map, "press"));
					tvTime.setText(String.format("%s添加", JsonUtil.getItemString(map, "time")));
					tvTime.setVisibility(View.VISIBLE);

					String strRemark = JsonUtil.getItemString(map, "remark");
					llRecLanguage.setVisibility(TextUtils.isEmpty(strRemark) ? View.GONE : View.VISIBLE);

					String strStar = BookUtils.getStarRemark(JsonUtil.getItemInt(map, "star"), "");
					// Shows the star label followed by the remark. The whole panel is hidden when
					// the remark is empty.
					tvRecLanguage.setText(String.format("%s：%s", strStar, strRemark));

					llBookListBookAction.setVisibility(View.GONE);
					llWishlist.setVisibility(View.GONE);

					tvBookListBookCommentShow.setVisibility(View.GONE);
					tvBookListBookWriteComment.setVisibility(View.GONE);

					// On your own list, the write-comment prompt appears only for books without a
					// remark.
					tvWriteComment.setVisibility(mIsMyBooklist && TextUtils.isEmpty(strRemark) ? View.VISIBLE : View.GONE);

					/*自己的书单图书不显示这些*/
					if (!mIsMyBooklist) {
						llBookListBookAction.setVisibility(View.VISIBLE);
						String myBookCommentArrayJson = JsonUtil.getItemString(map, "myBookCommentArrayJson");

						List<Map<String, Object>> myBookCommentArray = JsonUtil.jsonToList(myBookCommentArrayJson);
						boolean isReaded = false;
						// The book counts as read when the user's comment JSON parses to a
						// non-empty list.
						if (myBookCommentArray != null && myBookCommentArray.size() > 0) {/* 这本书，我读过么？ */
							isReaded = true;
						}

						llReaded.setBackgroundResource(isReaded ? R.drawable.xml_cbxtext_bg : R.drawable.xml_border_read_book);
						tvBookListBookRead.setTextColor(tvBookListBookRead.getResources().getColor(isReaded ? R.color.text_light_gray : R.color.red));

						Drawable drawable1 = null;
						if (isReaded) {
							drawable1 = tvBookListBookRead.getResources().getDrawable(R.drawable.home_readed);
							drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());

							tvBookListBookRead.setCompoundDrawablePadding(0);
							tvBookListBookRead.setCompoundDrawables(drawable1, null, null, null);
							tvBookListBookRead.setText("已读");
						} else {
							drawable1 = tvBookListBookRead.getResources().getDrawable(R.drawable.book_unread_init);
							drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());

							// Unread style puts the icon on the right with small padding; read
							// style puts it on the left with none.
							tvBookListBookRead.setCompoundDrawablePadding(SystemUtils.px2dip(tvBookListBookRead.getContext(), 4.0F));
							tvBookListBookRead.setCompoundDrawables(null, null, drawable1, null);
							tvBookListBookRead.setText("读过");
						}

						// Read books show the user's star label when the first comment has a star
						// above 0, and the write-comment prompt otherwise. Unread books show the
						// wishlist toggle with its current state.
						if (isReaded) {
							Map<String, Object> readMap = myBookCommentArray.get(0);

							int myStar = JsonUtil.getItemInt(readMap, "star");
							if (myStar > 0) {
								String strMyStarDes = BookUtils.getStarRemark(myStar, "");
								tvBookListBookCommentShow.setVisibility(View.VISIBLE);
								tvBookListBookCommentShow.setText(String.format("我的评价: %s", strMyStarDes));
							} else {
								tvBookListBookWriteComment.setVisibility(View.VISIBLE);
							}
						} else {
							llWishlist.setVisibility(View.VISIBLE);
							int wishlistFlag = JsonUtil.getItemInt(map, "wishlistFlag");
							tvBookListBookCollection.setText(wishlistFlag == 1 ? "已加心愿单" : "加心愿单");

							drawable1 = tvBookListBookCollection.getResources().getDrawable(wishlistFlag == 1 ? R.drawable.sin_read_want_read_select : R.drawable.sin_read_want_read);
							drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
							tvBookListBookCollection.setCompoundDrawables(drawable1, null, null, null);
						}
					}
				}
			}
		}
	}
}
