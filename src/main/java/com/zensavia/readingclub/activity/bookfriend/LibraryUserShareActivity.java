/*
 * Lists the books one user has shared to a group, split into two tabs (type 1 and type 2), and
 * lets another user tick books and open a private chat asking to borrow them. onRefresh starts two
 * requests: queryBorrowCount updates the tab labels and queryBooks loads the first page, while
 * onBottomLoad pages on through queryBooks. Ticked books live in ShareBookAdapter.mChooseBooks,
 * which both the grid tick icons and the confirm button tvRight read. Confirming first records the
 * book ids with updateBookChatTime, then getShareToGroupCanBorrowBookName adds the current user's
 * own books to the message, and doExchange sends it over RongIM and finishes.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.adapter.HotBooksAdapter;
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
import com.lidroid.xutils.http.client.HttpRequest;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 书友分享的书列表
 */
public class LibraryUserShareActivity extends PullToRefreshBottomLoadActivity {
	/**
	 * A pkId of -1 makes onCreate finish; a bookId above 0 names a book to tick from the first
	 * page, and bookId is also sent as the last path segment of queryBooks.
	 */
	private int pkId = -1, userId = -1, bookId = 0;
	private String userName;
	private TextView tvRight, tvItem1, tvItem2;
	private ShareBookAdapter mAdapter;
	/**
	 * The first initSelectBook call with bookId above 0 clears this, so preselection is tried at
	 * most once.
	 */
	private boolean isBegin = true; //第一次显示
	/**
	 * Set from MainActivity.isLocalUser(userId); while it is true, tapping books ticks nothing.
	 */
	private boolean isMyself = false; //自己
	/**
	 * Sent in the queryBooks path and checked by the adapter to allow ticks; only onClick changes
	 * it.
	 */
	private int type = 1; //1 可借, 2 已借出


	public static void launch(Context cxt, int pkId, int userId, String userName,int bookId) {
		Intent intent = new Intent(cxt, LibraryUserShareActivity.class);
		intent.putExtra("pkId", pkId);
		intent.putExtra("userId", userId);
		intent.putExtra("userName", userName);
		intent.putExtra("bookId", bookId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pkId = this.getIntent().getIntExtra("pkId", pkId);
		userId = this.getIntent().getIntExtra("userId", userId);
		userName = this.getIntent().getStringExtra("userName");
		bookId = this.getIntent().getIntExtra("bookId", bookId);
		// Only a missing pkId ends the activity; userId and bookId keep their defaults when their
		// extras are absent.
		if (pkId == -1) {
			finish();
		} else {
			setContentView(R.layout.activity_library);

			isMyself = MainActivity.isLocalUser(userId);
			setTitle(isMyself ? "我分享的书" : userName + "分享的书");
			
			tvRight = (TextView) findViewById(R.id.title_right_tv);
			// The confirm button stays hidden until a book is ticked.
			tvRight.setVisibility(View.GONE);
			findViewById(R.id.page2).setVisibility(View.GONE);
			tvItem1 = (TextView) findViewById(R.id.tvItem1);
			tvItem2 = (TextView) findViewById(R.id.tvItem2);
			tvItem1.setText("可借");
			tvItem2.setText("已借出");

			mAdapter = new ShareBookAdapter();
			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);
			mLoadListView.setSelector(R.color.transparent);
			
			// Tab 1 starts selected to match the initial type of 1.
			tvItem1.setSelected(true);
			tvRight.setOnClickListener(this);
			tvItem1.setOnClickListener(this);
			tvItem2.setOnClickListener(this);
			onRefresh();
		}
	}

	/**
	 * 设置可借和已借出图书数量
	 * @param map
	 */
	private void setBookCount(Map<String, Object> map) {
		if (map != null) {
			// A count of zero or less keeps the plain label; e.g. a canBorrowCount of 3 appends
			// (3) to it.
			int can = JsonUtil.getItemInt(map, "canBorrowCount");
			tvItem1.setText(can > 0 ? String.format("可借(%1$d)", can) : "可借");
			int out = JsonUtil.getItemInt(map, "borrowOutCount");
			tvItem2.setText(out > 0 ? String.format("已借出(%1$d)", out) : "已借出");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvItem1:
			// Tapping the tab already shown is ignored, so it causes no extra refresh.
			if (type == 1 && v.isSelected()) 
				return;
			
			// The code does not clear mChooseBooks when tabs switch, so returning to tab 1 shows
			// the confirm button again if ticks remain.
			if (mAdapter.mChooseBooks.size() > 0) {
				tvRight.setVisibility(View.VISIBLE);
			}
			type = 1;
			
			tvItem1.setSelected(true);
			tvItem2.setSelected(false);
			onRefresh();
			break;
		case R.id.tvItem2:
			if (type == 2 && v.isSelected()) 
				return;
			
			// Tab 2 hides the confirm button, and ShareBookAdapter hides ticks and ignores taps
			// while type is 2.
			tvRight.setVisibility(View.GONE);
			type = 2;
			
			tvItem1.setSelected(false);
			tvItem2.setSelected(true);
			onRefresh();
			break;
		case R.id.title_right_tv:
			if (mAdapter.mChooseBooks.size() > 0) {
				StringBuilder sbBookIds = new StringBuilder();
				StringBuilder ssb = new StringBuilder("亲，想跟你借书：");
				for (Map<String, Object> mm : mAdapter.mChooseBooks) {
					// Collects each ticked book's pk into a comma list and each name, wrapped in
					// 《》, into the message; e.g. pks 5 and 9 give "5,9" once the trailing comma is
					// dropped.
					sbBookIds.append(JsonUtil.getItemInt(mm, "pk") + ",");
					ssb.append("《" + JsonUtil.getItemString(mm, "name") + "》");
				}
				ssb.append("不知道方便么？");
				if (sbBookIds.length() > 0)
					sbBookIds.deleteCharAt(sbBookIds.length() - 1);

				// The ids are recorded first and the message is then extended and sent; nothing
				// waits for the result of updateBookChatTime.
				updateBookChatTime(userId, sbBookIds.toString());
				getShareToGroupCanBorrowBookName(ssb);
			} else {
				CustomToast.showWorningToast(this, "请选择要借的图书");
			}
			break;
		}
	}

	private void doExchange(StringBuilder ssb) {
		// Sends the text as a private message to userId and reports only errors, with a toast; the
		// chat screen opens and the activity finishes without waiting for the send result.
		RongIM.getInstance().getRongIMClient().sendMessage(Conversation.ConversationType.PRIVATE, userId + "", TextMessage.obtain(ssb.toString()), "", "", new RongIMClient.SendMessageCallback() {
			@Override
			public void onSuccess(Integer messageId) {}

			@Override
			public void onError(Integer messageId, RongIMClient.ErrorCode errorCode) {
				CustomToast.showWorningToast(LibraryUserShareActivity.this, "发送失败");
			}
		});

		// The chat title reads the userName extra again from the intent.
		RongIM.getInstance().startPrivateChat(this, userId + "", "对话-" + this.getIntent().getStringExtra("userName"));
		finish();
	}

	/**
	 * 拼装我可借的书后发起交换对话
	 * @param ssb
	 */
	private void getShareToGroupCanBorrowBookName(final StringBuilder ssb) {
		// Asks for the current user's books (MainActivity.userId) in this group so their names can
		// be offered in the message.
		String url = "http://www.readingclub-api.example:83/Reading.svc/getShareToGroupCanBorrowBookName/" + MainActivity.userId
				+ "/" + pkId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (LibraryUserShareActivity.this.activity == null)
					return;


				Map<String, Object> maps = JsonUtil.jsonToMap(responseInfo.result);
				if (maps != null) {
					String M = maps.get("M") + "";
					if (M.equals("1001")) {
						String J = maps.get("J") + "";
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(J), "UTF-8"));
						if (datas != null && datas.size() > 0) {
							for (Map<String, Object> mm : datas) {
								// One line is added per returned book, so two books add two lines.
								ssb.append("\n我手里现在有这些：" + JsonUtil.getItemString(mm, "name") + "，有兴趣可以和我换一换");
							}
						}
					} 
				}
				//不管成功失败都继续走下去
				doExchange(ssb);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				MyLog.v(TAG, "onFailure() : msg = " + msg);
				if (LibraryUserShareActivity.this.activity == null)
					return;

				// A failed lookup still sends the message, only without the extra lines.
				doExchange(ssb);
			}

			@Override
			public void onStart() {
				MyLog.v(TAG, "onStart()");
				if (LibraryUserShareActivity.this.activity == null)
					return;

			}
		});

	}

	@Override
	public void onRefresh() {
		// Both requests start back to back and are handled independently, so the labels and the
		// list can update in either order.
		queryBorrowCount();
		queryBooks(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryBooks(true);
	}

	/** 获取书友借书数量  */
	private void queryBorrowCount() {
		// Uses the viewed user's id, not the current user's, together with the group id.
		String url = "http://www.readingclub-api.example:83/Reading.svc/getTaShareBookCanBorrowAndBorrowOutCount/" + userId
				+ "/" + pkId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (LibraryUserShareActivity.this.activity == null)
					return ;

				Map<String, Object> maps = JsonUtil.jsonToMap(responseInfo.result);
				if (maps != null) {
					String M = maps.get("M") + "";
					if (M.equals("1001")) {
						String J = maps.get("J") + "";
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(J), "UTF-8"));
						if (datas != null && datas.size() > 0) {
							// setBookCount reads the counts from the first row of the list only.
							setBookCount(datas.get(0));
						}
					} else {
						CustomToast.showWorningToast(LibraryUserShareActivity.this.activity, "请求失败！");
					}
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				MyLog.v(TAG, "onFailure() : msg = " + msg);
				if (LibraryUserShareActivity.this.activity == null)
					return ;
			}

			@Override
			public void onStart() {
				MyLog.v(TAG, "onStart()");
				if (LibraryUserShareActivity.this.activity == null)
					return ;
			}
		});
	}

	/**
	 * The userId parameter shadows the field; the path is current user id / other user id /
	 * comma-separated book ids, and the callbacks only log.
	 */
	private void updateBookChatTime(int userId, String bookIds) {
		String url = "http://www.readingclub-api.example:83/Reading.svc/updateBookChatTime/" + MainActivity.userId + "/"
				+ userId + "/" + bookIds;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (LibraryUserShareActivity.this.activity == null)
					return;

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				MyLog.v(TAG, "onFailure() : msg = " + msg);
				if (LibraryUserShareActivity.this.activity == null)
					return;
			}

			@Override
			public void onStart() {
				MyLog.v(TAG, "onStart()");
				if (LibraryUserShareActivity.this.activity == null)
					return;

			}
		});
	}

	/**
	 * 初始化要借的图书
	 * @param map
	 */
	private void initSelectBook(Map<String, Object> map) {
		// Runs on the first successful page when bookId is above 0: the book is ticked only if it
		// is that page's first row, matched by pk, but isBegin is cleared either way.
		if (bookId > 0 && isBegin) {
			isBegin = false;
			if (!mAdapter.mChooseBooks.contains(map)) {
				if (JsonUtil.getItemInt(map, "pk") == bookId) {
					mAdapter.mChooseBooks.add(map);
				}
			}
			createRightNavigation();
		}
	}

	private void createRightNavigation() {
		// e.g. two ticked books show the button with (2); with none it is hidden and its text
		// emptied.
		if (mAdapter.mChooseBooks.size() > 0) {
			tvRight.setVisibility(View.VISIBLE);
			tvRight.setText(String.format("确认(%1$d)", mAdapter.mChooseBooks.size()));
		} else {
			tvRight.setVisibility(View.GONE);
			tvRight.setText("");
		}
	}

	/**
	 * 获取小组中用户分享图书
	 * @param isLoadMore
	 */
	private void queryBooks(final boolean isLoadMore) {
		int offset = 0;
		if (isLoadMore) {
			// Load more uses the adapter's getToalCount() as the offset and a refresh starts at 0.
			offset = mAdapter.getToalCount();
		}
		// Path: viewed userId / pkId / type / offset / 10 / bookId.
		String url = "http://www.readingclub-api.example:83/Reading.svc/queryTaShareToGroupBook2/" + userId + "/" + pkId + "/"
				+ type + "/" + offset + "/10/" + bookId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JSONObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (LibraryUserShareActivity.this.activity == null)
					return;

				endLoad(true);
				dialog.dismiss();

				Map<String, Object> maps = JsonUtil.jsonToMap(responseInfo.result);
				if (maps != null) {
					String M = maps.get("M") + "";
					if (M.equals("1001")) {
						String J = maps.get("J") + "";
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(J), "UTF-8"));
						if (datas != null && datas.size() > 0) {
							// Preselection looks at the first row of each successful page, but
							// only until isBegin is cleared.
							initSelectBook(datas.get(0));
						}
						if (!isLoadMore) {
							mAdapter.clear(mLoadListView);
						}
						mAdapter.setData(datas);
						// A page of 10 rows keeps bottom loading on; fewer rows or a null list
						// turn it off.
						mLoadListView.hasMoreLoad(datas == null ? false : datas.size() >= 10);
					} else {
						CustomToast.showWorningToast(LibraryUserShareActivity.this.activity, "请求失败！");
					}
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				MyLog.v(TAG, "onFailure() : msg = " + msg);
				if (LibraryUserShareActivity.this.activity == null)
					return;

				endLoad(false);
				dialog.dismiss();
			}

			@Override
			public void onStart() {
				MyLog.v(TAG, "onStart()");
				if (LibraryUserShareActivity.this.activity == null)
					return;

				dialog.show();
			}

		});
	}

	private class ShareBookAdapter extends HotBooksAdapter {
		/**
		 * Ticked book rows are matched with List.contains, so ticks follow map equality; this
		 * adapter's code does not empty the list on refresh.
		 */
		public List<Map<String, Object>> mChooseBooks = new ArrayList<Map<String, Object>>(); //勾选要借的图书

		public ShareBookAdapter() {
		}

		@Override
		protected int getLayoutId() {
			return R.layout.adapter_threebook_choose_item;
		}

		@Override
		protected BaseListAdapter<Map<String, Object>>.AbsViewHolder setViewHolder(View view) {
			return new ViewHolder2(view);
		}

		private class ViewHolder2 extends ViewHolder {
			/**
			 * Tick icons for a row's three cells, each being the id_img view inside v1, v2 or v3
			 * from the parent holder.
			 */
			ImageView ivc1, ivc2, ivc3;

			public ViewHolder2(View view) {
				super(view);
				ivc1 = (ImageView) v1.findViewById(R.id.id_img);
				ivc2 = (ImageView) v2.findViewById(R.id.id_img);
				ivc3 = (ImageView) v3.findViewById(R.id.id_img);
			}

			@Override
			public void setValue(Map<String, Object> item1, Map<String, Object> item2, Map<String, Object> item3) {
				super.setValue(item1, item2, item3);
				// A tick is visible only when the cell has an item, type is not 2 and the item is
				// in mChooseBooks; in every other case it is set INVISIBLE, so reused rows do not
				// keep old ticks.
				if (item1 != null && type != 2) {
					ivc1.setVisibility(mChooseBooks.contains(item1) ? View.VISIBLE : View.INVISIBLE);
				} else {
					ivc1.setVisibility(View.INVISIBLE);
				}
				if (item2 != null && type != 2) {
					ivc2.setVisibility(mChooseBooks.contains(item2) ? View.VISIBLE : View.INVISIBLE);
				} else {
					ivc2.setVisibility(View.INVISIBLE);
				}
				if (item3 != null && type != 2) {
					ivc3.setVisibility(mChooseBooks.contains(item3) ? View.VISIBLE : View.INVISIBLE);
				} else {
					ivc3.setVisibility(View.INVISIBLE);
				}
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.v1:
			case R.id.v2:
			case R.id.v3:
				// A cell with no tag ignores the tap; otherwise the tag is read as the book map.
				if (v.getTag() != null) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					// Ticking works only on type 1 and for another user's books: a tap toggles the
					// book in mChooseBooks, flips its tick directly and refreshes the confirm
					// button count.
					if (type == 1 && !isMyself) {
						if (mChooseBooks.contains(map)) {
							mChooseBooks.remove(map);
							v.findViewById(R.id.id_img).setVisibility(View.INVISIBLE);
						} else {
							mChooseBooks.add(map);
							v.findViewById(R.id.id_img).setVisibility(View.VISIBLE);
						}
						createRightNavigation();
					}
				}
				break;
			}
		}
	}
}
