/*
 * Lets the user pick books from their bookcase, grouped by a pinyin index, and passes the picks to
 * whichever screen started the selection. On creation it reads type, code, pk and specialTopicType
 * from the intent and fetches book counts. Only when that request succeeds with a nonzero count
 * does it fetch the book list and build the list, header and side index. Each tap toggles a
 * selected flag on a book, and mSelectedList is rebuilt from those flags after every tap. Confirm
 * turns the selection into maps or a comma-joined id string, hands it through static instance
 * fields to open screens chosen by code, then closes the picker screens.
 */
package com.zensavia.readingclub.activity.bookcase;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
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
import com.zensavia.readingclub.adapter.SelectedBookCaseDirectoryAdapter;
import com.zensavia.readingclub.model.UserIdNamePicture;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SideBar;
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
 * 书架目录中选择书籍
 */
public class SelectedBookCaseDirectoryActivity extends BaseActivity implements
		SectionIndexer {

	/**
	 * Holds the live instance from onCreate until onDestroy sets it back to null.
	 */
	public static SelectedBookCaseDirectoryActivity selectedBookCaseDirectoryActivity = null;

	private SelectedBookCaseDirectoryAdapter selectedBookCaseDirectoryAdapter;
	/**
	 * Sorted book list shown by the adapter. The SectionIndexer methods below scan this same list,
	 * so it must be replaced before initViews builds the adapter.
	 */
	private ArrayList<UserIdNamePicture> mListUserIdNamePicture;
	private ListView sortListView;

	// 1：目录 2：未标记读过 3：读过
	public int mType = 1;
	/**
	 * mCode picks both the server endpoints and where confirmed books go. mPk is sent in URLs and
	 * as the child id for code 56. mSpecialTopicType only matters for CODE_EDITBOOK_LIST in
	 * confirmOther.
	 */
	private int mPk, mCode, mSpecialTopicType;
	/**
	 * Books whose selectedBook flag is set, rebuilt in full by dealSelectedList after each tap;
	 * the selection limits and the confirm button read its size.
	 */
	private ArrayList<UserIdNamePicture> mSelectedList;
	// 头部显示读过，未标记读过，创建时间
	private View headerView;

	/**
	 * Starts cls with the four values as extras, so the same helper can open this screen or a
	 * sibling picker. The extra keys must match those read in onCreate.
	 */
	public static void launch(Context cxt, Class<?> cls, int type, int code,
			int pk, int specialTopicType) {
		Intent intent = new Intent(cxt, cls);
		intent.putExtra("type", type);
		intent.putExtra("code", code);
		intent.putExtra("specialTopicType", specialTopicType);
		intent.putExtra("pk", pk);

		cxt.startActivity(intent);
	}

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookcase_directory);
		selectedBookCaseDirectoryActivity = this;
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		// Missing extras leave type at its field default of 1, code and pk at -1, and
		// specialTopicType at 0.
		mType = intent.getIntExtra("type", mType);
		mCode = intent.getIntExtra("code", -1);
		mPk = intent.getIntExtra("pk", -1);
		mSpecialTopicType = intent.getIntExtra("specialTopicType", 0);

		sortListView = (ListView) findViewById(R.id.country_lvcountry);

		headerView = getLayoutInflater().inflate(
				R.layout.header_bookcase_directory_selected, null);
		// The header is added before any adapter is set, so every adapter position sits one row
		// lower in the ListView; the click and side bar handlers allow for this.
		sortListView.addHeaderView(headerView);
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		((TextView) findViewById(R.id.title_right_tv)).setText("确认");
		// Confirm stays hidden until dealSelectedList finds at least one selected book.
		findViewById(R.id.title_right_tv).setVisibility(View.GONE);

		headerView.findViewById(R.id.title_readed).setOnClickListener(this);
		headerView.findViewById(R.id.title_noremark).setOnClickListener(this);
		headerView.findViewById(R.id.tvCreateTime).setOnClickListener(this);

		mListUserIdNamePicture = new ArrayList<UserIdNamePicture>();
		mSelectedList = new ArrayList<UserIdNamePicture>();
		// Everything after this is driven by the counts request; the book list is requested only
		// from its success callback.
		getUserBookCount();
	}

	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy so the static field does not keep pointing at a destroyed
		// instance.
		selectedBookCaseDirectoryActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			// Children-booklist selections go only to the booklist creation screen; every other
			// code goes through confirmOther.
			if (mCode == AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST) {
				confirmChildrenBooklist();
			} else {
				confirmOther();
			}
			break;

		case R.id.tvCreateTime:
			SelectedBookCaseByCreateTimeActivity.launch(v.getContext(),
					SelectedBookCaseByCreateTimeActivity.class, mCode, mPk,
					mSpecialTopicType);
			break;

		case R.id.title_readed:
			// Read and not-marked-read open a new instance of this screen with type 3 or 2. They
			// carry the same code, pk and specialTopicType, so the filtered views confirm to the
			// same targets.
			SelectedBookCaseDirectoryActivity.launch(v.getContext(),
					SelectedBookCaseDirectoryActivity.class, 3, mCode, mPk,
					mSpecialTopicType);
			break;

		case R.id.title_noremark:
			SelectedBookCaseDirectoryActivity.launch(v.getContext(),
					SelectedBookCaseDirectoryActivity.class, 2, mCode, mPk,
					mSpecialTopicType);
			break;

		default:
			break;
		}
	}

	/**
	 * 除了清单中的添加书籍
	 */
	private void confirmOther() {
		// Each selected book is sent as a map to any open topic screens, and its id is appended to
		// str. Ids 12 and 7 give "12,7,", which the trimming below turns into "12,7".
		List<Map<String, Object>> lt = toBookWeRead();
		String str = "";
		List<Map<String, Object>> ltReaded = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> map : lt) {
			int id = BookUtils.getBookId(map);
			str += id + ",";
			ltReaded.add(map);
			if (PublishTopicActivity.publishTopicActivity != null) {
				PublishTopicActivity.publishTopicActivity.addData(map);
			}
			// Modify-topic takes priority: the discussion-details screen gets the map only when no
			// modify-topic screen is open.
			if (ModifyTopicActivity.modifyTopicActivity != null) {
				ModifyTopicActivity.modifyTopicActivity.addData(map);
			} else if (DiscussDetailsActivity.discussDetailsActivity != null) {
				DiscussDetailsActivity.discussDetailsActivity.addData(map);
			}
			// When both read-book screens are open, the map goes straight to the existing publish
			// screen and the search screen is closed.
			if (AddSearchReadBookActivity.addSearchReadBookActivity != null
					&& PublishReadBookActivity.publishReadBookActivity != null) {
				PublishReadBookActivity.publishReadBookActivity.addData(map);
				if (AddSearchReadBookActivity.addSearchReadBookActivity != null) {
					AddSearchReadBookActivity.addSearchReadBookActivity
							.finish();
				}
			}
		}
		// If the search screen is open but no publish screen exists yet, all selections are sent
		// at once, as JSON, to a newly launched publish screen instead.
		if (AddSearchReadBookActivity.addSearchReadBookActivity != null
				&& PublishReadBookActivity.publishReadBookActivity == null) {
			PublishReadBookActivity.launch(this, 0,
					JsonUtil.objectToJson(ltReaded));
			if (AddSearchReadBookActivity.addSearchReadBookActivity != null) {
				AddSearchReadBookActivity.addSearchReadBookActivity.finish();
			}
			directoryFinish();
		} else {
			if (AddSearchBookListActivity.addSearchBookListActivity != null) {
				AddSearchBookListActivity.addSearchBookListActivity.finish();
			}
			if (str.length() > 0) {
				// Drops the trailing comma. With nothing selected, str stays empty and is passed
				// on as "".
				str = str.substring(0, str.length() - 1);
			}
			if (TagBooksActivity.tagBooksActivity != null) {
				TagBooksActivity.tagBooksActivity.addBooks(str);
			}
			if (BookListInfoActivity2.bookListInfoActivity2 != null
					&& mCode == AddSearchBookListActivity.CODE_BOOK_LIST) {
				BookListInfoActivity2.bookListInfoActivity2.addBooksToBookList(str);
			}
			if (mCode == AddSearchBookListActivity.CODE_EDITBOOK_LIST) {
				// For specialTopicType 1 the ids go to the static addBooksToBookList along with
				// this activity. The method then returns before directoryFinish, so no picker
				// screens are closed here.
				if (mSpecialTopicType == 1) {
					AddSearchBookListActivity.addBooksToBookList(mSpecialTopicType, mPk, str, this);
					return;
				} else {
					if (BookListInfoActivity.bookListInfoActivity != null) {
						BookListInfoActivity.bookListInfoActivity
								.addBooksToBookList(str);
					}
				}
			}
			// With code 56 and the latest-read screen open, the ids are posted to the server. On
			// this path the screen finishes only from AddBookToRead's success callback.
			if (LatestReadBookActivity.latestReadBookActivity != null
					&& mCode == 56) {
				AddBookToRead(str);
			} else {
				// Each bookstore action runs only if its code matches and the bookstore screen is
				// open.
				if (mCode == AddSearchBookListActivity.CODE_BATCH_REMOVE_BOOK) {
					if (BookStoreActivity.bookStoreActivity != null) {
						BookStoreActivity.bookStoreActivity
								.batchRemoveBooks(str);
					}
				}
				if (mCode == AddSearchBookListActivity.CODE_ADD_COLLECT_BOOK) {
					if (BookStoreActivity.bookStoreActivity != null) {
						BookStoreActivity.bookStoreActivity
								.addPossessionBooks(str);
					}
				}
				if (mCode == AddSearchBookListActivity.CODE_ADD_IDLE_BOOK) {
					if (BookStoreActivity.bookStoreActivity != null) {
						BookStoreActivity.bookStoreActivity
								.addIdleBooks(str);
					}
				}
				directoryFinish();
			}
		}
	}

	/**
	 * 清单中的添加书籍
	 */
	private void confirmChildrenBooklist() {
		// The whole selection goes as maps rather than an id string, and only if the booklist
		// creation screen is open.
		if (CreateActivityBooklistActivity.createActivityBooklistActivity !=null ) {
			CreateActivityBooklistActivity.createActivityBooklistActivity
			.addBooks(toBookWeRead()) ;
		}
		if (AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity != null) {
			AddBookWithChildrenBooklistActivity.addBookWithChildrenBooklistActivity
					.finish();
		}
		directoryFinish();
	}

	/**
	 * Closes whichever intermediate picker screens are still open, then this one.
	 */
	private void directoryFinish() {
		if (ChooseBooksFromStoreActivity.chooseBooksFromStoreActivity != null) {
			ChooseBooksFromStoreActivity.chooseBooksFromStoreActivity.finish();
		}
		if (AddCollectBooksActivity.addCollectBooksActivity != null) {
			AddCollectBooksActivity.addCollectBooksActivity.finish();
		}
		if (AddIdleBooksActivity.addIdleBooksActivity != null) {
			AddIdleBooksActivity.addIdleBooksActivity.finish();
		}
		// Type 1 is the first directory screen, while types 2 and 3 are opened from its header.
		// For those, ExitUtil's directoryLastFinish runs before this screen finishes.
		if (mType == 1) {
			finish();
		} else {
			ExitUtil.getInstance().directoryLastFinish();
			finish();
		}

	}

	/**
	 * Fetches book counts for the current code. The code chain picks an endpoint whose path holds
	 * the user id and, for most codes, mPk.
	 */
	private void getUserBookCount() {
		String Url = "http://server.example:83/Reading.svc/"
				+ "getUserBookCount/"
				+ MainActivity.userId
				+ "/" + MainActivity.userId;
		// Only the first matching code replaces the default URL, which otherwise repeats the user
		// id as its last two segments.
		if (mCode == 56) {
			Url = "http://server.example:83/Reading.svc/"
					+ "getBookCountForAddToRead/"
					+ MainActivity.userId + "/" + mPk;
		} else if (mCode == AddSearchBookListActivity.CODE_BOOK_LIST) {
			Url = String.format(
					"%s/%s/%d",
					"http://server.example:83/Reading.svc/"
							+ "getBookCountForAddUserBooklistBook",
					MainActivity.userId, mPk);
		} else if (mCode == AddSearchBookListActivity.CODE_EDITBOOK_LIST) {
			Url = String.format(
					"%s/%s/%d",
					"http://server.example:83/Reading.svc/"
					+ "getBookCountForAddBooklistBook",
					MainActivity.userId, mPk);
		} else if (mCode == AddSearchBookListActivity.CODE_CLASSIFY_ADDTAG) {
			Url = String
					.format("%s/%s/%d",
							"http://server.example:83/Reading.svc/"
									+ "getBookCountForBookClassify",
							MainActivity.userId, mPk);
		} else if (mCode == AddSearchBookListActivity.CODE_ADD_COLLECT_BOOK) {
			Url = String
					.format("%s/%s",
							"http://server.example:83/Reading.svc/"
									+ "getBookCountForAddPrivateBook",
							MainActivity.userId);
		} else if (mCode == AddSearchBookListActivity.CODE_ADD_IDLE_BOOK) {
			Url = String
					.format("%s/%s",
							"http://server.example:83/Reading.svc/"
									+ "getBookCountForAddIdleBook",
							MainActivity.userId);
		}

		// One dialog per request: shown in onStart and dismissed on success or failure.
		final Dialog dialog = Const.createAnimationDailog(this);

		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, Url,
				new JsonObject().toString(), new RequestCallBack<String>() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Callbacks do nothing when the inherited activity field is null, and the
						// dialog is then left as it is.
						if (activity == null) {
							return;
						}
						dialog.dismiss();
						Map<String, Object> result = JsonUtil
								.jsonToMap(responseInfo.result);
						if (result == null) {
							return;
						}
						// The response field M must read "1001". J is Base64 text of a
						// GZIP-compressed UTF-8 JSON array, and only its first element's counts
						// are used.
						if (!(result.get("M") + "").equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String J = result.get("J") + "";
						J = MessageGZIP.uncompressToString(Base64.decode(J),
								"UTF-8");
						List<Map<String, Object>> lt = JsonUtil
								.jsonToList(J);
						// An empty array returns after the dialog is dismissed, leaving the views
						// unchanged.
						if (lt == null || lt.size() == 0) {
							return;
						}
						Map<String, Object> map = lt.get(0);
						int mBookCount = JsonUtil.getItemInt(map, "bookCount");
						int mReaded = JsonUtil.getItemInt(map, "readedBookCount");
						int mNoReaded = JsonUtil.getItemInt(map,
								"unreadedBookCount");
						// The title follows mType; any type other than 1 or 2 is treated as read.
						if (mType == 1) {
							setTitle("目录");
						} else if (mType == 2) {
							setTitle(String.format("未标记读过(%d)", mNoReaded));
						} else {
							setTitle(String.format("读过(%d)", mReaded));
						}
						// All list views are hidden first and then shown case by case, so each
						// response sets every one of them.
						findViewById(R.id.title_no_data).setVisibility(
								View.GONE);
						findViewById(R.id.country_lvcountry).setVisibility(
								View.GONE);
						findViewById(R.id.ll_sidrbar)
								.setVisibility(View.GONE);
						headerView.findViewById(R.id.head_layout).setVisibility(
								View.GONE);
						headerView.findViewById(R.id.llCreateTime)
								.setVisibility(View.GONE);
						// Zero books shows only the no-data view and skips the book request
						// entirely.
						if (mBookCount == 0) {
							findViewById(R.id.title_no_data).setVisibility(
									View.VISIBLE);
						} else {
							findViewById(R.id.country_lvcountry)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.ll_sidrbar)
									.setVisibility(View.VISIBLE);
							// The read and not-marked-read row shows only on the type 1 screen and
							// only when both counts are positive; for example, 4 read and 0 unread
							// hides it. The create-time row always shows there, and its divider
							// vCreateTime follows the same flag.
							if (mType == 1) {
								boolean flag = false;
								if (mReaded > 0 && mNoReaded > 0) {
									headerView.findViewById(R.id.head_layout)
											.setVisibility(View.VISIBLE);
									((TextView) headerView
											.findViewById(R.id.title_readed))
											.setText(String.format("读过(%d)",
													mReaded));
									((TextView) headerView
											.findViewById(R.id.title_noremark))
											.setText(String.format(
													"未标记读过(%d)", mNoReaded));
									flag = true;
								}
								headerView.findViewById(R.id.llCreateTime)
										.setVisibility(View.VISIBLE);
								headerView.findViewById(R.id.vCreateTime)
										.setVisibility(
												(flag ? View.VISIBLE
														: View.GONE));
							}
							// Chained here so the list is fetched only after the counts confirm
							// there are books.
							getDirectoryBooks();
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

					}
				});
	}

	/**
	 * 获取目录中的书籍列表
	 */
	private void getDirectoryBooks() {
		// Picks the endpoint by the same code chain as getUserBookCount and appends mType, so the
		// request names directory, unread or read.
		String Url = "http://server.example:83/Reading.svc/"
				+ "getBookForDirectory/" + MainActivity.userId
				+ "/" + MainActivity.userId + "/" + mType;
		if (mCode == 56) {
			Url = "http://server.example:83/Reading.svc/"
					+ "getBookForDirectoryForAddToRead/"
					+ MainActivity.userId + "/" + mPk + "/" + mType;
		} else if (mCode == AddSearchBookListActivity.CODE_BOOK_LIST) {
			Url = String.format(
					"%s/%s/%d/%d",
					"http://server.example:83/Reading.svc/"
							+ "getBookForDirectoryForAddUserBooklistBook",
					MainActivity.userId, mPk, mType);
		} else if (mCode == AddSearchBookListActivity.CODE_EDITBOOK_LIST) {
			Url = String.format("%s/%s/%d/%d",
					"http://server.example:83/Reading.svc/"
							+ "getBookForDirectoryForAddBooklistBook",
					MainActivity.userId, mPk, mType);
		} else if (mCode == AddSearchBookListActivity.CODE_CLASSIFY_ADDTAG) {
			Url = String
					.format("%s/%s/%d/%d",
							"http://server.example:83/Reading.svc/"
									+ "getBookForDirectoryForBookClassify",
							MainActivity.userId, mPk, mType);
		} else if (mCode == AddSearchBookListActivity.CODE_ADD_COLLECT_BOOK) {
			Url = String
					.format("%s/%s/%d",
							"http://server.example:83/Reading.svc/"
									+ "getBookForDirectoryForAddPrivateBook",
							MainActivity.userId, mType);
		} else if (mCode == AddSearchBookListActivity.CODE_ADD_IDLE_BOOK) {
			Url = String
					.format("%s/%s/%d",
							"http://server.example:83/Reading.svc/"
									+ "getBookForDirectoryForAddIdleBook",
							MainActivity.userId, mType);
		}
		final Dialog dialog = Const.createAnimationDailog(this);

		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, Url,
				new JsonObject().toString(), new RequestCallBack<String>() {
					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) {
							return;
						}
						dialog.dismiss();
						Map<String, Object> result = JsonUtil
								.jsonToMap(responseInfo.result);
						if (result == null) {
							return;
						}
						if (!(result.get("M") + "").equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String J = result.get("J") + "";
						J = MessageGZIP.uncompressToString(Base64.decode(J),
								"UTF-8");
						// Decoding matches getUserBookCount, but J is parsed into
						// UserIdNamePicture items.
						List<UserIdNamePicture> lt = UserIdNamePicture
								.jsonToArray(J);

						if (lt == null || lt.size() == 0) {
							return;
						}
						// The sorted list feeds the adapter and the SectionIndexer, while the
						// index letters are built from the list as received.
						mListUserIdNamePicture = UserIdNamePicture
								.returnSortChineseArrar(lt);
						initViews(UserIdNamePicture.indexArray(lt));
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

					}
				});
	}

	/**
	 * Posts the selected ids for child mPk. The body's J field holds the data object as a JSON
	 * string, not as a nested object.
	 */
	private void AddBookToRead(String bookIds) {
		// When offline, it shows the network error toast and sends nothing.
		if (!XutilsHttpClient.isNetWorkAvaiable(SelectedBookCaseDirectoryActivity.this)) {
			CustomToast.show(SelectedBookCaseDirectoryActivity.this,
					R.drawable.toast_worning, getResources().getString(
							R.string.check_network_error));
			return;
		}

		String Url = "http://server.example:83/Reading.svc/"
				+ "addToReadBookV3";
		JsonObject jsonObject = new JsonObject();

		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId); // 用户PK
		dataObject.addProperty("childId", mPk); // 哪个孩子要添加到阅读
		dataObject.addProperty("bookIds", bookIds);

		jsonObject.addProperty("C", 0);
		jsonObject.addProperty("J", dataObject.toString());

		final Dialog dialog = Const.createAnimationDailog(this);

		XutilsHttpClient.sendHttpJson(
				SelectedBookCaseDirectoryActivity.this, HttpRequest.HttpMethod.POST, Url,
				jsonObject.toString(), new RequestCallBack<String>() {

					@SuppressWarnings("unchecked")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null) {
							return;
						}
						dialog.dismiss();
						Map<String, Object> result = JsonUtil
								.jsonToMap(responseInfo.result);
						if (result == null) {
							return;
						}
						if (!(result.get("M") + "").equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String J = result.get("J") + "";
						// The server must return J equal to "1"; anything else shows the
						// add-failure toast and keeps the screen open.
						if (!(J).equals("1")) {
							CustomToast.showWorningToast(activity, "添加失败！");
							return;
						}

						// Reports success to the caller through the activity result, with the
						// extra addtoreadchoosesuccess set to true.
						Intent intent = new Intent();
						intent.putExtra("addtoreadchoosesuccess", true);
						setResult(RESULT_OK, intent);
						finish();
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
					}
				});

	}

	/**
	 * 初始化拼音索引栏和书籍列表
	 */
	private void initViews(ArrayList<String> mIndexLetter) {

		// The side bar is created only when there are index letters; the list is wired up either
		// way.
		if (mIndexLetter != null && mIndexLetter.size() > 0) {
			LinearLayout ll_sidrbar = (LinearLayout) findViewById(R.id.ll_sidrbar);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			SideBar sideBar = new SideBar(this);
			sideBar.setIndexLetter(mIndexLetter);
			sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
				@Override
				public void onTouchingLetterChanged(String s) {
					// 该字母首次出现的位置
					int position = selectedBookCaseDirectoryAdapter
							.getPositionForSection(s.charAt(0));
					// Adapter positions exclude the header, so the header count is added before
					// scrolling. A result of -1 means no book starts with that letter.
					if (position != -1) {
						sortListView.setSelection(position
								+ sortListView.getHeaderViewsCount());
					}
				}
			});
			sideBar.setLayoutParams(layoutParams);
			ll_sidrbar.addView(sideBar);
		}
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Taps on the header are ignored, and the getItem call below subtracts one for the
				// single header added in onCreate.
				if (position < sortListView.getHeaderViewsCount()) {
					return;
				}
				UserIdNamePicture vUserIdNamePicture = selectedBookCaseDirectoryAdapter
						.getItem(position - 1);
				// Limits are 9 books for CODE_READED_BOOKS, CODE_TOPIC and CODE_EDITBOOK_LIST, 10
				// for CODE_CHILDREN_BOOKLIST, and none for other codes. At the limit, tapping an
				// already selected book still deselects it because containCurrentBook is true;
				// tapping a new one only shows the toast.
				if (mCode == AddSearchBookListActivity.CODE_READED_BOOKS
						&& mSelectedList != null
						&& mSelectedList.size() == 9
						&& !containCurrentBook(vUserIdNamePicture.userId)) {
					CustomToast
							.showWorningToast(activity, "最多只能选择9本书");
				} else if (mCode == AddSearchBookListActivity.CODE_TOPIC
						&& mSelectedList != null
						&& mSelectedList.size() == 9
						&& !containCurrentBook(vUserIdNamePicture.userId)) {
					CustomToast
							.showWorningToast(activity, "最多只能选择9本书");
				} else if (mCode == AddSearchBookListActivity.CODE_EDITBOOK_LIST
						&& mSelectedList != null
						&& mSelectedList.size() == 9
						&& !containCurrentBook(vUserIdNamePicture.userId)) {
					CustomToast
							.showWorningToast(activity, "最多只能选择9本书");
				} else if (mCode == AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST
						&& mSelectedList != null
						&& mSelectedList.size() == 10
						&& !containCurrentBook(vUserIdNamePicture.userId)) {
					CustomToast.showWorningToast(activity,
							"最多只能选择10本书");
				} else {
					// The item's flag is the source of truth: the adapter is redrawn and
					// mSelectedList is rebuilt from the flags.
					vUserIdNamePicture.selectedBook = !vUserIdNamePicture.selectedBook;
					selectedBookCaseDirectoryAdapter.notifyDataSetChanged();
					dealSelectedList();
				}
			}
		});
		// Built after the click listener is set, using the sorted list stored by
		// getDirectoryBooks.
		selectedBookCaseDirectoryAdapter = new SelectedBookCaseDirectoryAdapter(
				this, mListUserIdNamePicture);
		sortListView.setAdapter(selectedBookCaseDirectoryAdapter);
	}

	/**
	 * Rebuilds the selection by scanning every adapter item, so it follows list order rather than
	 * tap order. The confirm label shows the count; three picks give 确认(3).
	 */
	private void dealSelectedList() {
		mSelectedList.clear();
		for (int i = 0; i < selectedBookCaseDirectoryAdapter.getCount(); i++) {
			UserIdNamePicture vUserIdNamePicture = selectedBookCaseDirectoryAdapter
					.getItem(i);
			if (vUserIdNamePicture.selectedBook) {
				mSelectedList.add(vUserIdNamePicture);
			}
		}
		findViewById(R.id.title_right_tv).setVisibility(
				(mSelectedList.size() > 0 ? View.VISIBLE : View.GONE));
		((TextView) findViewById(R.id.title_right_tv)).setText(String.format(
				"确认(%d)", mSelectedList.size()));
	}

	/**
	 * Builds one map per selected book with the keys the receiving screens read. The item's userId
	 * is stored under both pk and bookId.
	 */
	private List<Map<String, Object>> toBookWeRead() {
		List<Map<String, Object>> lt = new ArrayList<Map<String, Object>>();
		for (UserIdNamePicture vUserIdNamePicture : mSelectedList) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("pk", vUserIdNamePicture.userId);
			map.put("bookId", vUserIdNamePicture.userId);
			map.put("name", vUserIdNamePicture.userName);
			map.put("frontCover", vUserIdNamePicture.picture);
			map.put("frontCoverWidth", vUserIdNamePicture.width);
			map.put("frontCoverHeight", vUserIdNamePicture.height);

			map.put("myStar", vUserIdNamePicture.myStar);
			map.put("star", vUserIdNamePicture.star);

			lt.add(map);
		}
		return lt;
	}

	/**
	 * Linear scan by id; returns false for a null or empty selection.
	 */
	private boolean containCurrentBook(int pk) {
		boolean result = false;
		if (mSelectedList == null || mSelectedList.size() == 0) {
			return result;
		}
		for (UserIdNamePicture vUserIdNamePicture : mSelectedList) {
			if (vUserIdNamePicture.userId == pk) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the character code of the first pinyin letter as the section number.
		return mListUserIdNamePicture.get(position).pinYin.charAt(0);
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns the first index whose upper-cased pinyin initial equals section, or -1 when none
		// matches. So section must be an upper-case character code, such as 'B' (66).
		for (int i = 0; i < mListUserIdNamePicture.size(); i++) {
			String sortStr = mListUserIdNamePicture.get(i).pinYin;
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public Object[] getSections() {
		// No section objects are supplied; only the position and section lookups are implemented.
		return null;
	}
}
