/*
 * Shows the signed-in user's header (picture, name, introduction and four counts) and opens the
 * user's own pages from a fixed set of clickable views. The header is filled from
 * MyApplication.mUserInfo when the view is built. It is then refreshed from the server whenever
 * the fragment becomes visible, on resume or on being shown again. Other screens can ask for a
 * refresh through the broadcast sent by sendUserinfoChang; the receiver lives from onCreate to
 * onDestroy. Each fetched answer is also stored in MyApplication.mUserInfo, which onClick reads
 * for the reading calendar and the year report.
 */
package com.zensavia.readingclub.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zensavia.readingclub.ConversationListActivity;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendGroupsActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendRelationActivity;
import com.zensavia.readingclub.activity.readedbook.LatestReadBookActivity;
import com.zensavia.readingclub.activity.tabmy.AccountSettingsActivity;
import com.zensavia.readingclub.activity.tabmy.MyBookListActivity;
import com.zensavia.readingclub.activity.tabmy.MyChildListActivity;
import com.zensavia.readingclub.activity.tabmy.MyExchangeBookActivity;
import com.zensavia.readingclub.activity.tabmy.MyFavoriteActivity;
import com.zensavia.readingclub.activity.tabmy.MyNoteActivity;
import com.zensavia.readingclub.activity.tabmy.MyReadBooksActivity;
import com.zensavia.readingclub.activity.tabmy.MySpecialTopicsActivity;
import com.zensavia.readingclub.activity.tabmy.ScoreActivity;
import com.zensavia.readingclub.activity.tabmy.WantReadActivity;
import com.zensavia.readingclub.activity.tabreading.AllTagsActivity;
import com.zensavia.readingclub.activity.tabreading.BookCoverWallActivity;
import com.zensavia.readingclub.activity.tabreading.NewReadBooksActivity;
import com.zensavia.readingclub.activity.tabreading.ReadRecordActivity;
import com.zensavia.readingclub.activity.tabreading.ReadingReportNotificationActivity;
import com.zensavia.readingclub.activity.tabreading.ReadingTypeActivity;
import com.zensavia.readingclub.activity.tabreading.YearReportActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import java.util.List;
import java.util.Map;

/**
 * 我的：头像、名字、计数，以及进入自己各页面的入口
 */
public class MyFragment extends Fragment implements View.OnClickListener {

	/**
	 * Action of the user-info broadcast; the same string is used to send it in sendUserinfoChang
	 * and to filter it in onCreate.
	 */
	public static final String userinfoChange = "com.zensavia.readingclub.msg.my.userinfochange";

	/**
	 * Every view here gets this fragment as its click listener. The layout must contain each id,
	 * since the result of findViewById is used without a null check, and onClick needs a case for
	 * any id added.
	 */
	private static final int[] ENTRY_IDS = { R.id.vHead, R.id.llAttion, R.id.llFan, R.id.llBook, R.id.llReaded,
			R.id.vBookcase, R.id.vWantRead, R.id.vReadCalendar, R.id.vNewRead, R.id.vToRead, R.id.vReadReport, R.id.vYearReport,
			R.id.vReadingType, R.id.vCoverWall, R.id.vCommentTags, R.id.vNote, R.id.vFavorite, R.id.vBookList,
			R.id.vExchange, R.id.vBookFriend, R.id.vSpecialTopic, R.id.vChild, R.id.vMessage, R.id.vScore, R.id.vSettings };

	/**
	 * Null until onCreateView runs; showUserInfo returns early while it is null, so an answer or a
	 * broadcast that comes before the view exists changes nothing on screen.
	 */
	private View mRootView;
	/**
	 * Registered with the activity in onCreate and unregistered in onDestroy; the two calls must
	 * stay paired.
	 */
	private BroadcastReceiver receiverUserinfo;

	/**
	 * 通知我的页面用户信息已变：local 为 true 时 MyApplication.mUserInfo 已是新的，否则重新获取
	 */
	public static void sendUserinfoChang(Context context, boolean local) {
		Intent intent = new Intent(userinfoChange);
		intent.putExtra("local", local);
		context.sendBroadcast(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		receiverUserinfo = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// With local true but no cached info yet, the receiver falls back to getUserInfo
				// just as with local false.
				if (intent.getBooleanExtra("local", false) && MyApplication.mUserInfo != null) {
					showUserInfo(MyApplication.mUserInfo);
				} else {
					getUserInfo();
				}
			}
		};
		// Registered against the activity rather than the view, so it hears changes even while the
		// fragment's view is gone.
		getActivity().registerReceiver(receiverUserinfo, new IntentFilter(userinfoChange));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_my, container, false);
		for (int id : ENTRY_IDS) {
			mRootView.findViewById(id).setOnClickListener(this);
		}
		// Shows the cached info at once so the header is not blank while the fetch started in
		// onResume is on its way.
		if (MyApplication.mUserInfo != null) {
			showUserInfo(MyApplication.mUserInfo);
		}
		return mRootView;
	}

	/**
	 * 回到我的页面时重新获取，藏书、阅读记录等计数是当前的
	 */
	@Override
	public void onResume() {
		super.onResume();
		// A fragment hidden with a transaction still gets onResume; the check skips the fetch
		// then, and onHiddenChanged fetches when it is shown again.
		if (!isHidden())
			getUserInfo();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden)
			getUserInfo();
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiverUserinfo);
		super.onDestroy();
	}

	private void getUserInfo() {
		// No request is made without a logged-in user or a host activity; the activity is also the
		// context the request is sent with.
		if (StringUtil.isEmptyOrZero(MainActivity.userId) || getActivity() == null)
			return;
		// MainActivity.userId fills both path segments of the getUserHomeInfo request.
		String url = "http://www.readingclub.example:83/Reading.svc/getUserHomeInfo/" + MainActivity.userId + "/"
				+ MainActivity.userId;
		// A GET with an empty JSON object as body. onFailure is empty, so a failed fetch leaves
		// the header and MyApplication.mUserInfo as they were.
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The fragment may have been detached while the request ran; the answer is
						// then dropped.
						if (getActivity() == null)
							return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						// Only an M of "1001" is read. The "" + concatenation turns a missing M
						// into the text "null" instead of throwing. J then holds Base64 text of
						// GZIP-compressed UTF-8 JSON, a list whose first map is the user's info.
						if (resultMap != null && ("" + resultMap.get("M")).equals("1001")) {
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
									Base64.decode("" + resultMap.get("J")), "UTF-8"));
							// An empty or unreadable list keeps the previous info on screen and in
							// the cache.
							if (datas != null && datas.size() > 0) {
								// Stored before showing so that onClick and a later local
								// broadcast see the same map.
								MyApplication.mUserInfo = datas.get(0);
								showUserInfo(datas.get(0));
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	private void showUserInfo(Map<String, Object> map) {
		if (mRootView == null)
			return;
		// Every shown value is read from the map by its server field name; a renamed server field
		// must be renamed here too.
		HImageLoader.setHeadIcon((ImageView) mRootView.findViewById(R.id.ivHead), JsonUtil.getItemInt(map, "userId"),
				JsonUtil.getItemString(map, "userPicture"), 0, 0, 0, 0);
		((TextView) mRootView.findViewById(R.id.tvName)).setText(JsonUtil.getItemString(map, "userName"));
		// A null introduction is shown as empty text.
		String selfIntroduction = JsonUtil.getItemString(map, "selfIntroduction");
		((TextView) mRootView.findViewById(R.id.tvIntro)).setText(TextUtils.isEmpty(selfIntroduction) ? ""
				: selfIntroduction);
		((TextView) mRootView.findViewById(R.id.tvAttionCount)).setText(JsonUtil.getItemInt(map, "followCount") + "");
		((TextView) mRootView.findViewById(R.id.tvFanCount)).setText(JsonUtil.getItemInt(map, "fansCount") + "");
		((TextView) mRootView.findViewById(R.id.tvBookCount)).setText(JsonUtil.getItemInt(map, "bookCount") + "");
		((TextView) mRootView.findViewById(R.id.tvReadCount)).setText(JsonUtil.getItemInt(map, "readingRecordCount")
				+ "");
	}

	@Override
	public void onClick(View v) {
		// getActivity is null once the fragment is detached; clicks then do nothing.
		Activity act = getActivity();
		if (act == null)
			return;
		// While no user is logged in, any entry, the header included, goes to login instead.
		if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
			MainActivity.mainActivity.toLogin(act);
			return;
		}
		// Parsed only after the login check, so userId must be numeric text whenever isEmptyOrZero
		// lets it through.
		int uId = Integer.parseInt(MainActivity.userId);
		// The name as shown on screen, whatever showUserInfo last set; only the llReaded entry
		// passes it on.
		String name = ((TextView) mRootView.findViewById(R.id.tvName)).getText().toString();
		switch (v.getId()) {
		// The head and the settings entry both open account settings; llBook and vBookcase
		// likewise share the bookcase.
		case R.id.vHead:
		case R.id.vSettings:
			BaseActivity.launch(act, AccountSettingsActivity.class);
			break;
		case R.id.llAttion:
			// The fragment passes 1 for the followed list and 2 for the fans list.
			BookFriendRelationActivity.launch(act, 1, uId);
			break;
		case R.id.llFan:
			BookFriendRelationActivity.launch(act, 2, uId);
			break;
		case R.id.llBook:
		case R.id.vBookcase:
			BookStoreActivity.launch(act, uId);
			break;
		case R.id.llReaded:
			ReadRecordActivity.launch(act, uId, name);
			break;
		case R.id.vWantRead:
			WantReadActivity.launch(act, uId);
			break;
		case R.id.vReadCalendar:
			// The count comes from the cached MyApplication.mUserInfo, that is, from the last
			// successful fetch.
			MyReadBooksActivity.launch(act, uId, -1, JsonUtil.getItemInt(MyApplication.mUserInfo, "readingRecordCount"));
			break;
		case R.id.vNewRead:
			BaseActivity.launch(act, NewReadBooksActivity.class);
			break;
		case R.id.vToRead:
			LatestReadBookActivity.launch(act, 0, "");
			break;
		case R.id.vReadReport:
			BaseActivity.launch(act, ReadingReportNotificationActivity.class);
			break;
		case R.id.vYearReport:
			// The year report opens for the first child in childDataArrayJson, or 0 when there are
			// none. For example, [{"pk":7},{"pk":9}] gives 7.
			List<Map<String, Object>> children = JsonUtil.jsonToList(JsonUtil.getItemString(MyApplication.mUserInfo, "childDataArrayJson"));
			YearReportActivity.launch(act, children == null || children.isEmpty() ? 0 : JsonUtil.getItemInt(children.get(0), "pk"));
			break;
		case R.id.vReadingType:
			ReadingTypeActivity.launch(act, uId);
			break;
		case R.id.vCoverWall:
			BookCoverWallActivity.launch(act, uId);
			break;
		case R.id.vCommentTags:
			AllTagsActivity.launch(act, uId, "我");
			break;
		case R.id.vNote:
			BaseActivity.launch(act, MyNoteActivity.class);
			break;
		case R.id.vFavorite:
			BaseActivity.launch(act, MyFavoriteActivity.class);
			break;
		case R.id.vBookList:
			BaseActivity.launch(act, MyBookListActivity.class);
			break;
		case R.id.vExchange:
			BaseActivity.launch(act, MyExchangeBookActivity.class);
			break;
		case R.id.vBookFriend:
			BaseActivity.launch(act, BookFriendGroupsActivity.class);
			break;
		case R.id.vSpecialTopic:
			MySpecialTopicsActivity.launch(act, 1, uId, "我");
			break;
		case R.id.vChild:
			BaseActivity.launch(act, MyChildListActivity.class);
			break;
		case R.id.vMessage:
			BaseActivity.launch(act, ConversationListActivity.class);
			break;
		case R.id.vScore:
			BaseActivity.launch(act, ScoreActivity.class);
			break;
		}
	}
}
