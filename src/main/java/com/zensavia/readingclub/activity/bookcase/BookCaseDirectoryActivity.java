/*
 * Shows the user's bookcase as a letter-indexed directory in one of three modes taken from the
 * "type" extra: 1 for the full directory, 2 for books not marked read, and any other value for
 * read books. Loading is chained. getUserBookCount fetches counts, sets the title and visibility
 * of the header and list, and only when books exist calls getDirectoryBooks. getDirectoryBooks
 * fetches the list for the current mode, sorts it by pinyin, and hands the index letters to
 * initViews, which builds the side bar and the adapter. The SectionIndexer methods read the same
 * sorted list that the adapter shows.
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
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.adapter.BookCaseDirectoryAdapter;
import com.zensavia.readingclub.model.UserIdNamePicture;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SideBar;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookCaseDirectoryActivity extends BaseActivity implements
		SectionIndexer {
	/**
	 * Set in onCreate and cleared in onDestroy; null when no instance is alive.
	 */
	public static BookCaseDirectoryActivity bookCaseDirectoryActivity;

	/**
	 * The mode is passed in the "type" extra, which onCreate reads back.
	 */
	public static void launch(Context cxt, Class<?> cls, int type) {
		Intent intent = new Intent(cxt, cls);
		intent.putExtra("type", type);
		cxt.startActivity(intent);
	}

	private View headerView;
	private ListView sortListView;

	// 书籍数据适配器
	private BookCaseDirectoryAdapter bookCaseDirectoryAdapter;
	/**
	 * Starts empty and is replaced by the sorted list once it loads, so getPositionForSection
	 * returns -1 before then.
	 */
	private ArrayList<UserIdNamePicture> mListUserIdNamePicture;

	// 1 目录，2 未标记读过，其他 读过
	private int mType = 1;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bookcase_directory);
		bookCaseDirectoryActivity = this;
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		// Without the extra, the mode keeps its default of 1.
		mType = intent.getIntExtra("type", mType);

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		headerView = getLayoutInflater().inflate(
				R.layout.header_bookcase_directory, null);
		// The header is added here, before initViews sets the adapter, which is the order older
		// ListView versions require.
		sortListView.addHeaderView(headerView);

		findViewById(R.id.title_right_tv).setOnClickListener(this);
		headerView.findViewById(R.id.search_layout).setOnClickListener(this);
		headerView.findViewById(R.id.title_readed).setOnClickListener(this);
		headerView.findViewById(R.id.title_noremark).setOnClickListener(this);
		headerView.findViewById(R.id.tvCreateTime).setOnClickListener(this);

		mListUserIdNamePicture = new ArrayList<UserIdNamePicture>();
		// Only the count request starts here; the book list is requested from that request's
		// success callback.
		getUserBookCount();
	}

	@Override
	protected void onDestroy() {
		bookCaseDirectoryActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right_tv:
			TCAgent.onEvent(activity, "目录操作", "导出目录");
			ExportBooksListActivity.launch(BookCaseDirectoryActivity.this,
					ExportBooksListActivity.class);
			break;
		case R.id.tvCreateTime:
			TCAgent.onEvent(activity, "目录操作", "目录添加时间");
			BookCaseByCreateTimeActivity.launch(v.getContext(),
					BookCaseByCreateTimeActivity.class);
			break;
		case R.id.search_layout:
			SearchMyBooksActivity.launch(BookCaseDirectoryActivity.this,
					SearchMyBooksActivity.class);
			break;
		case R.id.title_readed:
			TCAgent.onEvent(activity, "目录操作", "目录读过");
			// Opens a new instance of this screen in mode 3, which falls into the read-books
			// branch; the next case uses mode 2.
			launch(v.getContext(), BookCaseDirectoryActivity.class, 3);
			break;
		case R.id.title_noremark:
			TCAgent.onEvent(activity, "目录操作", "目录未标记读过");
			launch(v.getContext(), BookCaseDirectoryActivity.class, 2);
			break;
		default:
			break;
		}
	}

	private void getUserBookCount() {
		String url = "http://reading-api.example:83" + "/Reading.svc/getUserBookCount/"
				+ MainActivity.userId + "/" + MainActivity.userId;
		// One dialog per request: it is shown in onStart and dismissed on both success and
		// failure.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();

						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);

						if (resultMap == null) {
							return;
						}
						String mStr = "" + resultMap.get("M");
						if (!mStr.equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String data = "" + resultMap.get("J");
						List<Map<String, Object>> datas = JsonUtil
								.jsonToList(MessageGZIP.uncompressToString(
										Base64.decode(data), "UTF-8"));

						// Only the first element of the list carries the counts that are used.
						if (datas != null && datas.size() > 0) {
							Map<String, Object> objUserBookCount = datas.get(0);
							int bookCount = JsonUtil.getItemInt(
									objUserBookCount, "bookCount");

							int readedBookCount = JsonUtil.getItemInt(
									objUserBookCount, "readedBookCount");
							int unreadedBookCount = JsonUtil.getItemInt(
									objUserBookCount, "unreadedBookCount");
							if (mType == 1)
								setTitle("目录");
							else if (mType == 2) {
								setTitle(String.format("未标记读过(%d)",
										unreadedBookCount));
							} else {
								setTitle(String.format("读过(%d)",
										readedBookCount));
							}

							// Everything is hidden first and then revealed according to the
							// counts, so the layout depends only on this reply and not on earlier
							// state.
							findViewById(R.id.title_no_data).setVisibility(
									View.GONE);
							findViewById(R.id.country_lvcountry).setVisibility(
									View.GONE);
							findViewById(R.id.ll_sidrbar).setVisibility(
									View.GONE);

							headerView.findViewById(R.id.search_layout)
									.setVisibility(View.GONE);
							headerView.findViewById(R.id.head_layout)
									.setVisibility(View.GONE);
							headerView.findViewById(R.id.llCreateTime)
									.setVisibility(View.GONE);

							// With zero books, only the no-data label shows and the book list is
							// never requested.
							if (bookCount == 0) {
								findViewById(R.id.title_no_data).setVisibility(
										View.VISIBLE);
							} else {
								findViewById(R.id.country_lvcountry)
										.setVisibility(View.VISIBLE);
								findViewById(R.id.ll_sidrbar).setVisibility(
										View.VISIBLE);

								headerView.findViewById(R.id.search_layout)
										.setVisibility(View.VISIBLE);
								findViewById(R.id.title_right_tv)
										.setVisibility(View.VISIBLE);

								// In mode 1, the read and unread shortcuts appear only when both
								// counts are positive; for example, 5 read and 0 unread keeps them
								// hidden. The vCreateTime view follows the same condition.
								if (mType == 1) {
									boolean isReadedAndUnreadedShow = false;
									if (readedBookCount > 0
											&& unreadedBookCount > 0) {
										isReadedAndUnreadedShow = true;
										headerView.findViewById(R.id.head_layout)
												.setVisibility(View.VISIBLE);
										((TextView) headerView
												.findViewById(R.id.title_readed))
												.setText(String.format(
														"读过(%d)",
														readedBookCount));
										((TextView) headerView
												.findViewById(R.id.title_noremark))
												.setText(String.format(
														"未标记读过(%d)",
														unreadedBookCount));
									}
									headerView
											.findViewById(R.id.llCreateTime)
											.setVisibility(View.VISIBLE);
									headerView
											.findViewById(R.id.vCreateTime)
											.setVisibility(
													isReadedAndUnreadedShow ? View.VISIBLE
															: View.GONE);
								}
								// The list is fetched only after the counts show that at least one
								// book exists.
								getDirectoryBooks();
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

	private void getDirectoryBooks() {
		// The mode is the last path segment, so each mode asks for its own subset of books.
		String url = "http://reading-api.example:83" + "/Reading.svc/getBookForDirectory/"
				+ MainActivity.userId + "/" + MainActivity.userId + "/" + mType;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();

						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);

						if (resultMap == null) {
							return;
						}
						String mStr = "" + resultMap.get("M");
						if (!mStr.equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						String data = "" + resultMap.get("J");
						List<UserIdNamePicture> datas = UserIdNamePicture
								.jsonToArray(MessageGZIP.uncompressToString(
										Base64.decode(data), "UTF-8"));

						// An empty or unparsable list returns early, leaving the previous list in
						// place and no adapter set.
						if (datas == null || datas.size() == 0) {
							return;
						}

						// The sorted result replaces the field that both the adapter and the
						// indexer read, and the side-bar letters are built from the same reply.
						mListUserIdNamePicture = UserIdNamePicture
								.returnSortChineseArrar(datas);
						ArrayList<String> mIndexLetter = UserIdNamePicture
								.indexArray(datas);
						initViews(mIndexLetter);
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
	 * 初始化中英文索引列表
	 */
	private void initViews(ArrayList<String> mIndexLetter) {
		// 设置右侧快速导航栏触摸监听
		if (mIndexLetter != null && mIndexLetter.size() > 0) {
			// The side bar is created in code and added into the ll_sidrbar container, filling it.
			LinearLayout ll_sidrbar = (LinearLayout) findViewById(R.id.ll_sidrbar);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			SideBar sideBar = new SideBar(this);
			sideBar.setIndexLetter(mIndexLetter);
			sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
				@Override
				public void onTouchingLetterChanged(String s) {
					// 该字母首次出现的位置
					int position = bookCaseDirectoryAdapter
							.getPositionForSection(s.charAt(0));
					// -1 means no entry starts with that letter. Otherwise the header count is
					// added because ListView positions include the header; for example, a first
					// 'B' entry at adapter index 4 with one header gives setSelection(5).
					if (position != -1) {
						sortListView.setSelection(position
								+ sortListView.getHeaderViewsCount());
					}
				}
			});
			sideBar.setLayoutParams(layoutParams);
			ll_sidrbar.addView(sideBar);
		}
		// 点击事件
		sortListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// 列表带有头部视图，位置需减一
						if (position < sortListView.getHeaderViewsCount())
							return;
						BookInfoActivity.launch(
								activity,
								bookCaseDirectoryAdapter
										.getItem(position - 1).userId);
					}
				});

		// The adapter wraps the sorted list, so its indices match those used by the indexer
		// methods.
		bookCaseDirectoryAdapter = new BookCaseDirectoryAdapter(this,
				mListUserIdNamePicture);
		sortListView.setAdapter(bookCaseDirectoryAdapter);
	}

	@Override
	public int getSectionForPosition(int position) {
		// The section is the character code of the first pinyin character of the entry at that
		// position.
		return mListUserIdNamePicture.get(position).pinYin.charAt(0);
	}

	@Override
	public int getPositionForSection(int section) {
		// A linear scan returns the first entry whose upper-cased first pinyin character equals
		// the section code; for example, section 'L' (76) matches an entry starting with "liu".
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
		return null;
	}

}
