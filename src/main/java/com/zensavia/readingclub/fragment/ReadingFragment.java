/*
 * Shows the signed-in user's reading feed in a pull-to-refresh list that loads ten more items each
 * time it reaches the bottom. A header above the list holds a pager of per-child reading counts
 * and up to three recommended users to follow. A full refresh starts three independent GET
 * requests: child amounts, follow recommendations and the first feed page. Each response is a map
 * whose "M" entry must equal "1001" and whose "J" entry, for data calls, is Base64 text of
 * GZIP-compressed JSON. Other screens use the static send helpers to broadcast actions that the
 * receivers registered in onCreate turn into a full refresh, a single-item reload or removal, or a
 * follow-flag update.
 */
package com.zensavia.readingclub.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.activity.tabreading.AddSearchReadBookActivity;
import com.zensavia.readingclub.activity.tabreading.SingleTagActivity;
import com.zensavia.readingclub.adapter.ReadingRecordItemAdapter;
import com.zensavia.readingclub.fragment.base.PullToRefreshBottomLoadFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.BottomLoadListView;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SwipeRefreshLayout;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReadingFragment extends PullToRefreshBottomLoadFragment {

	private BottomLoadListView mMarkReadLoadListView;
	/**
	 * Broadcast action for a full refresh; sendDataChange sends it and receiverRefresh handles it.
	 */
	public static final String readingRefresh = "com.zensavia.readingclub.msg.reading.refresh";
	/**
	 * Broadcast action for a changed comment; its receiver calls onRefresh directly, without
	 * posting to the main handler first.
	 */
	public static final String modifyComment = "com.zensavia.readingclub.msg.reading.modifycomment";
	/**
	 * Broadcast action carrying "type" and "pk", which identify the one feed item to fetch again
	 * through getSingleReading.
	 */
	public static final String oneRefreshComment = "com.zensavia.readingclub.msg.reading.oneRefreshComment";

	private LinearLayout llTags;
	/**
	 * Recommended users from the last recommendFollow2 response. The follow receiver edits these
	 * maps in place and binds them again, so the header and this list always share the same map
	 * objects.
	 */
	private List<Map<String, Object>> listFollowFriends;
	private BroadcastReceiver receiverFollowFriend;
	/**
	 * Broadcast action carrying "userId" and "followFlag", used to update one recommended user's
	 * follow button.
	 */
	public static final String refreshFollowFriend = "com.zensavia.readingclub.reading.refreshFollowFriend";
	private ReadingRecordItemAdapter mAdapter;

	private BroadcastReceiver receiverRefresh;
	private BroadcastReceiver receiverOneRefresh;
	private BroadcastReceiver receiverComment;

	/**
	 * Broadcast action carrying "type" and "pk" of a feed item to remove locally, with no network
	 * call.
	 */
	public static final String deleteDataRefresh = "com.zensavia.readingclub.msg.reading.deleteData";
	private BroadcastReceiver receiverRemoveData;

	private View header1;

	private LinearLayout llLeftChild, llRightChild;
	private RelativeLayout rlChildInfo;
	private TextView tvChildName;
	private TextView tvTotal;
	private TextView tvThisMonth;
	private TextView tvSameAge;

	/**
	 * Index into listChilds of the child whose counts the header shows. getChildReadingAmount
	 * resets it to 0 when a new list is shorter than the index.
	 */
	private int currentChildIndex = 0;
	/**
	 * Child reading-amount maps from the last getChildReadingAmount response. bindChildInfo and
	 * onChangeChild read its size to bound paging.
	 */
	private List<Map<String, Object>> listChilds;
	private TextView tvRecentlyReaded;
	
	private TextView tvUserName1, tvUserName2, tvUserName3;
	private TextView tvChild1, tvChild2, tvChild3;
	private LinearLayout llClose;
	private Button btnFollow1, btnFollow2, btnFollow3;

	private ImageView ivUser1, ivUser2, ivUser3;
	private LinearLayout llFollowFriend;
	private RelativeLayout rlFollowUser1, rlFollowUser2, rlFollowUser3;
	private View vHeadSplit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registration happens here and is undone in onDestroy. Each receiver is created only if
		// its field is still null. Most receivers post their work to the main handler and read the
		// intent extras first, with 0 as the default for a missing extra.
		super.onCreate(savedInstanceState);
		if (receiverRemoveData == null) {
			receiverRemoveData = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					final int type = intent.getIntExtra("type", 0);
					final int pk = intent.getIntExtra("pk", 0);
					MyApplication.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							// Removes the matching item from the adapter's data and reloads the
							// child counts.
							refreshDeleteSuccess(type, pk);
						}
					});
				}
			};
		}
		IntentFilter filterRemove = new IntentFilter(deleteDataRefresh);
		getActivity().registerReceiver(receiverRemoveData, filterRemove);

		if (receiverRefresh == null) {
			receiverRefresh = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					MyApplication.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							// onRefresh does nothing until onCreateView has created mAdapter, so a
							// broadcast that arrives earlier is dropped.
							onRefresh();
						}
					});
				}
			};
		}
		IntentFilter filter = new IntentFilter(readingRefresh);
		getActivity().registerReceiver(receiverRefresh, filter);

		if (receiverOneRefresh == null) {
			receiverOneRefresh = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					final int type = intent.getIntExtra("type", 0);
					final int pk = intent.getIntExtra("pk", 0);
					MyApplication.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							// Fetches the single item again and swaps its contents into the list.
							getSingleReading(type, pk);
						}
					});
				}
			};
		}
		IntentFilter filterOneRefresh = new IntentFilter(oneRefreshComment);
		getActivity().registerReceiver(receiverOneRefresh, filterOneRefresh);

		if (receiverComment == null) {
			receiverComment = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					onRefresh();
				}
			};
		}
		IntentFilter filterComment = new IntentFilter(modifyComment);
		getActivity().registerReceiver(receiverComment, filterComment);
		
		if (receiverFollowFriend == null) {
			receiverFollowFriend = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					final int intUserId = intent.getIntExtra("userId", 0);
					final int intFollowFlag = intent.getIntExtra("followFlag", 0);
					MyApplication.getMainHandler().post(new Runnable() {
						@Override
						public void run() {
							// A missing or non-positive userId is ignored. Otherwise only the
							// first recommended user with that id gets the new flag, and then all
							// three header slots are bound again.
							if(intUserId <= 0)
								return;
							if(listFollowFriends == null ||listFollowFriends.size() == 0)
								return;
							for(int i=0; i<listFollowFriends.size(); i++){
								Map<String, Object> followMap = listFollowFriends.get(i);
								if(JsonUtil.getItemInt(followMap, "userId") == intUserId){
									followMap.put("followFlag", intFollowFlag);
									break;
								}
							}
							bindFollowFriend(listFollowFriends);
						}
					});
				}
			};
		}
		IntentFilter filterFollowFriend = new IntentFilter(refreshFollowFriend);
		getActivity().registerReceiver(receiverFollowFriend, filterFollowFriend);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is cached, so the header lookups, adapter creation and first onRefresh
		// happen only the first time the view is created. Later calls return the same view, with
		// its list contents kept.
		if (mRootView == null) {
			mRootView = inflater.inflate(R.layout.activity_reading, null);
			mSwipeRefreshLayout = (SwipeRefreshLayout) mRootView
					.findViewById(R.id.lv_pulltorefreshview);
			mSwipeRefreshLayout.setOnRefreshListener(this);

			mLoadListView = (BottomLoadListView) mRootView
					.findViewById(R.id.lv_listview);
			mLoadListView.setOnScrollBottomListener(this);
			// Auto-load makes the list call onBottomLoad when scrolled to the end, which fetches
			// the next page.
			mLoadListView.setIsAutoLoad(true);

			header1 = inflater.inflate(R.layout.header_reading_motto, null);
			mLoadListView.addHeaderView(header1);

			llLeftChild = (LinearLayout) header1.findViewById(R.id.llLeftChild);
			llRightChild = (LinearLayout) header1
					.findViewById(R.id.llRightChild);

			rlChildInfo = (RelativeLayout) header1
					.findViewById(R.id.rlChildInfo);
			tvChildName = (TextView) header1.findViewById(R.id.tvChildName);
			tvTotal = (TextView) header1.findViewById(R.id.tvTotal);
			tvThisMonth = (TextView) header1.findViewById(R.id.tvThisMonth);
			tvSameAge = (TextView) header1.findViewById(R.id.tvSameAge);

			// Both arrows share one handler. bindChildInfo stores the target child index in each
			// arrow's tag.
			llLeftChild.setOnClickListener(this);
			llRightChild.setOnClickListener(this);

			tvRecentlyReaded = (TextView) header1
					.findViewById(R.id.tvRecentlyReaded);
			tvRecentlyReaded.setOnClickListener(this);
			
			vHeadSplit = header1.findViewById(R.id.vHeadSplit);
			tvUserName1 = (TextView) header1.findViewById(R.id.tvUserName1);
			tvUserName2 = (TextView) header1.findViewById(R.id.tvUserName2);
			tvUserName3 = (TextView) header1.findViewById(R.id.tvUserName3);
			tvChild1 = (TextView) header1.findViewById(R.id.tvChild1);
			tvChild2 = (TextView) header1.findViewById(R.id.tvChild2);
			tvChild3 = (TextView) header1.findViewById(R.id.tvChild3);
			llClose = (LinearLayout) header1.findViewById(R.id.llClose);
			
			ivUser1 = (ImageView) header1.findViewById(R.id.ivUser1);
			ivUser2 = (ImageView) header1.findViewById(R.id.ivUser2);
			ivUser3 = (ImageView) header1.findViewById(R.id.ivUser3);
			llFollowFriend = (LinearLayout) header1.findViewById(R.id.llFollowFriend);
			rlFollowUser1 = (RelativeLayout) header1.findViewById(R.id.rlFollowUser1);
			rlFollowUser2 = (RelativeLayout) header1.findViewById(R.id.rlFollowUser2);
			rlFollowUser3 = (RelativeLayout) header1.findViewById(R.id.rlFollowUser3);
			btnFollow1 = (Button) header1.findViewById(R.id.btnFollow1);
			btnFollow2 = (Button) header1.findViewById(R.id.btnFollow2);
			btnFollow3 = (Button) header1.findViewById(R.id.btnFollow3);
			
			llClose.setOnClickListener(this);
			rlFollowUser1.setOnClickListener(this);
			rlFollowUser2.setOnClickListener(this);
			rlFollowUser3.setOnClickListener(this);
			btnFollow1.setOnClickListener(this);
			btnFollow2.setOnClickListener(this);
			btnFollow3.setOnClickListener(this);
			
			// mAdapter is set only here. onAddMarkReadedRefresh checks it to tell whether the view
			// exists yet.
			mAdapter = new ReadingRecordItemAdapter(getActivity(), 0);
			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);
			onRefresh();
		}
		return mRootView;
	}

	@Override
	public void onDestroy() {
		if (receiverRemoveData != null) {
			getActivity().unregisterReceiver(receiverRemoveData);
		}
		if (receiverRefresh != null) {
			getActivity().unregisterReceiver(receiverRefresh);
		}
		if (receiverComment != null) {
			getActivity().unregisterReceiver(receiverComment);
		}
		if (receiverOneRefresh != null) {
			getActivity().unregisterReceiver(receiverOneRefresh);
		}
		if (receiverFollowFriend != null){
			getActivity().unregisterReceiver(receiverFollowFriend);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llLeftChild:
		case R.id.llRightChild:
			// The tag is the index set by bindChildInfo: the current index minus one for the left
			// arrow, plus one for the right. onChangeChild rejects indexes outside the list.
			onChangeChild(Integer.parseInt(String.valueOf(v.getTag())));
			break;
		case R.id.tvRecentlyReaded:
			AddSearchReadBookActivity.launch(getActivity(),
					AddSearchReadBookActivity.class);
			break;
		case R.id.llClose:
			closeUserRecommend();
			break;
		case R.id.rlFollowUser1:
		case R.id.rlFollowUser2:
		case R.id.rlFollowUser3:
			// A slot's tag is set only when bindSingleFriend gives it a user map, so clicks on a
			// slot that was never bound do nothing.
			if(v.getTag() == null)
				break;
			Map<String, Object> map = (Map<String, Object>)v.getTag();
			OtherPersonActivity.launch(getActivity(), JsonUtil.getItemInt(map, "userId"));
			break;
		case R.id.btnFollow1:
		case R.id.btnFollow2:
		case R.id.btnFollow3:
			if(v.getTag() == null)
				break;
			map = (Map<String, Object>)v.getTag();
			// The same map is the tag of both the slot and its button, so a flag changed by
			// addFollow shows the next time either is used.
			addFollow(getActivity(), map, (Button)v);
			break;
		}
	}

	/**
	 * Starts three requests that do not depend on each other: child reading counts, follow
	 * recommendations and the first feed page. Their responses may arrive in any order.
	 */
	public void onAddMarkReadedRefresh() {
		if (mAdapter != null) {
			getChildReadingAmount();
			recommendFollow2();
			queryReadings(false);
		}
	}
	
	@Override
	public void onRefresh() {
		onAddMarkReadedRefresh();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryReadings(true);
	}

	private void queryReadings(final boolean isLoadMore) {
		// Paging works by count. A load-more uses the number of items already in the adapter as
		// the offset, and a refresh starts at 0, with a fixed page size of 10. With 20 items
		// loaded, the next request asks for offset 20, limit 10.
		int offset = isLoadMore ? mAdapter.getCount() : 0;
		String url = String.format("%s/%s/%d/%d", "http://www.readingclub.example:83/Reading.svc/queryReadedFeedV3_4",
				MainActivity.userId, offset, 10);
		// The loading dialog is shown only for a refresh, not for a bottom load, yet it is
		// dismissed on every success or failure.
		final Dialog dialog = Const.createAnimationDailog(getActivity());
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url,
				new JSONObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The callback can fire after the fragment has left its activity. Every
						// request in this class returns early in that case.
						if (getActivity() == null)
							return;
						// endLoad and the dialog dismissal run before the result is parsed, so the
						// spinners stop even when the body is empty or has a bad code.
						endLoad(true);
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null) {

						} else {
							String resultCode = ""+resultMap.get("M");
							if (!resultCode.equals("1001")) {
								CustomToast.showWorningToast(getActivity(), "请求失败！");
								return;
							}
							String data = ""+resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil
									.jsonToList(MessageGZIP
											.uncompressToString(
													Base64.decode(data),
													"UTF-8"));
							// A refresh clears the old items first, so the rows from this response
							// replace the old ones instead of following them.
							if (!isLoadMore) {
								mAdapter.clear(mLoadListView);
							}
							mAdapter.setData(datas);
							// The "no data" text in the header shows only when the adapter is
							// empty after this response.
							boolean hasDatas = mAdapter.getCount() > 0;
							TextView tvNoReadedData = (TextView)header1.findViewById(R.id.tvNoReadedData);
							tvNoReadedData.setVisibility(hasDatas ? View.GONE : View.VISIBLE);
							if (!hasDatas) {
								mLoadListView.hideBottomView();
							} else {
								// A full page of 10 means more may exist. Fewer than 10, or a null
								// list, stops further bottom loads. For example, 7 rows returned
								// gives hasMoreLoad(false).
								mLoadListView
										.hasMoreLoad(datas == null
												|| datas.size() < 10 ? false
												: true);
							}
						}
					}

					@Override
					public void onStart() {
						if (getActivity() == null)
							return;
						if (!isLoadMore)
							dialog.show();
					}

					@Override
					public void onFailure(HttpException error,
							String msg) {
						if (getActivity() == null)
							return;
						endLoad(false);
						dialog.dismiss();
					}
				});
	}
	
	/**
	 * Loads the recommended users into listFollowFriends and binds them into the header. Failures
	 * here are silent, apart from the code check.
	 */
	private void recommendFollow2(){
		String url = String.format("%s/%s", "http://www.readingclub.example:83/Reading.svc/recommendFollow2",
				MainActivity.userId);
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url,
				new JSONObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (getActivity() == null)
							return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null) {

						} else {
							String resultCode = ""+resultMap.get("M");
							if (!resultCode.equals("1001")) {
								CustomToast.showWorningToast(getActivity(), "请求失败！");
								return;
							}
							String data = ""+resultMap.get("J");
							data =  MessageGZIP
									.uncompressToString(Base64.decode(data),
											"UTF-8");
							listFollowFriends = JsonUtil.jsonToList(data);
							bindFollowFriend(listFollowFriends);
						}
					}

					@Override
					public void onStart() {
						if (getActivity() == null)
							return;
					}

					@Override
					public void onFailure(HttpException error,
							String msg) {
						if (getActivity() == null)
							return;
					}
				});
	}
	
	/**
	 * Up to three users are shown. Extra entries are ignored, and slots with no user become
	 * INVISIBLE so the row keeps its layout. With two users, slot three is hidden. An empty or
	 * null list hides the whole panel and shows the split line instead.
	 */
	private void bindFollowFriend(List<Map<String, Object>> listFriends){
		if(listFriends != null && listFriends.size() > 0){
			llFollowFriend.setVisibility(View.VISIBLE);
			vHeadSplit.setVisibility(View.GONE);
			bindSingleFriend(listFriends.get(0), rlFollowUser1, tvUserName1, tvChild1, btnFollow1, ivUser1);
			bindSingleFriend(listFriends.size() > 1 ? listFriends.get(1) : null, rlFollowUser2, tvUserName2, tvChild2, btnFollow2, ivUser2);
			bindSingleFriend(listFriends.size() > 2 ? listFriends.get(2) : null, rlFollowUser3, tvUserName3, tvChild3, btnFollow3, ivUser3);			
		}
		else{
			llFollowFriend.setVisibility(View.GONE);
			vHeadSplit.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Fills one recommended-user slot: name, first child's sex mark and age, head image, and
	 * follow button. The map is set as the tag of both the slot and the button so onClick can
	 * reach the user.
	 */
	private void bindSingleFriend(Map<String, Object> map, RelativeLayout rl, TextView txtUserName, TextView txtChild, Button btnFollow, ImageView iv){
		if(map == null){
			rl.setVisibility(View.INVISIBLE);
		}
		else{
			rl.setVisibility(View.VISIBLE);
			txtUserName.setText(JsonUtil.getItemString(map, "userName"));
			List<Map<String, Object>> listChilds = JsonUtil.jsonToList(JsonUtil.getItemString(map, "childDataArrayJson"));
			// Only the first child is described. A daughterOrSon of 1 gives a pink ♀ mark and any
			// other value a blue ♂ mark, followed by an age text from ageInMonth. Html.fromHtml
			// turns the font tags into colored spans.
			if(listChilds != null && listChilds.size() > 0){
				int daughterOrSon = JsonUtil.getItemInt(listChilds.get(0), "daughterOrSon");
				String strChild = String.format("%s%s", daughterOrSon == 1 ? "<font color='#FFC0CB'>♀</font>" : "<font color='#10AEFF'>♂</font>", DateUtils.calculateReadingChildAge(JsonUtil.getItemInt(listChilds.get(0), "ageInMonth")));
				txtChild.setText(Html.fromHtml(strChild));
			}
			else{
				txtChild.setText("");
			}
			String strHeadUrl = HImageLoader.getHeadUrl(JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "picture"));
			HImageLoader.displayImage(strHeadUrl, iv, HImageLoader.createOptions(R.drawable.childadd_default, 0), 0, 0);
			bindFollow(map, btnFollow);
			btnFollow.setTag(map);
			btnFollow.setOnClickListener(this);
			rl.setTag(map);
			rl.setOnClickListener(this);
		}
	}
	
	/**
	 * A followFlag of 0 gives the red "follow" style; any other value gives the gray "following"
	 * style.
	 */
	private void bindFollow(Map<String, Object> map, Button btnFollow) {
		if(JsonUtil.getItemInt(map, "followFlag") == 0){
			btnFollow.setBackgroundResource(R.drawable.xml_border_bg8);
			btnFollow.setText("+关注");
			btnFollow.setTextColor(btnFollow.getResources().getColor(R.color.red));
		}
		else{
			btnFollow.setBackgroundResource(R.drawable.xml_border_bg9);
			btnFollow.setText("已关注");
			btnFollow.setTextColor(btnFollow.getResources().getColor(R.color.text_light_gray));
		}
	}
	
	/**
	 * Asks the server to stop recommending users. The panel is hidden only when the "J" payload is
	 * exactly "1"; other payloads leave it as it is.
	 */
	private void closeUserRecommend(){
		String url = String.format("%s/%s", "http://www.readingclub.example:83/Reading.svc/closeUserRecommend",
				MainActivity.userId);
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url,
				new JSONObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (getActivity() == null)
							return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null) {

						} else {
							String resultCode = ""+resultMap.get("M");
							if (!resultCode.equals("1001")) {
								CustomToast.showWorningToast(getActivity(), "请求失败！");
								return;
							}
							String data = ""+resultMap.get("J");
							if ("1".equals(data)) {
								llFollowFriend.setVisibility(View.GONE);
								vHeadSplit.setVisibility(View.VISIBLE);
							}
						}
					}

					@Override
					public void onStart() {
						if (getActivity() == null)
							return;
					}

					@Override
					public void onFailure(HttpException error,
							String msg) {
						if (getActivity() == null)
							return;
					}
				});		
	}
	
	/**
	 * Toggles following for the given user. A current flag of 1 sends action 0, and any other flag
	 * sends action 1. On success the new action value becomes the map's followFlag and the button
	 * is restyled. For example, a flag of 0 sends action 1 and then shows "following".
	 */
	private void addFollow(final Context cxt, final Map<String, Object> map, final Button btnFollow){
		int followFlag = JsonUtil.getItemInt(map, "followFlag");
		int action = 1;
		if(followFlag == 1){
			action = 0;
		}
		JsonObject jsonObject = new JsonObject();
		
		String url = "http://www.readingclub.example:83/Reading.svc/followV2/" + MainActivity.userId + "/" + JsonUtil.getItemInt(map, "userId") + "/" + action;
		final Dialog dialog = Const.createAnimationDailog(cxt);
		final int newFlag = action;
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (cxt == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null) {

						} else {
							String resultCode = ""+resultMap.get("M");
							String j = ""+resultMap.get("J");
							// Besides the "1001" code check, a "J" payload of "-1" also counts as
							// failure, and the flag is left unchanged.
							if (resultCode.equals("1001") && !j.equals("-1")) {
								// The map is edited in place. It is the same object stored in
								// listFollowFriends and in the view tags, so later rebinds show
								// the new flag.
								map.put("followFlag", newFlag);
								bindFollow(map, btnFollow);
							} else {
								CustomToast.showWorningToast(cxt, "请求失败");
								return;
							}
						}
					}

					@Override
					public void onStart() {
						if (cxt == null)
							return;
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error,
							String msg) {
						if (cxt == null)
							return;
						dialog.dismiss();
					}
				});
	}

	@SuppressLint("InflateParams")
	private void showTags(List<Map<String, Object>> listTags) {
		llTags.removeAllViews();
		if (listTags.size() == 0)
			return;
		int size = listTags.size();
		int screenW = DipUtil.getScreenWidth()
				- SystemUtils.dipToPixel(getActivity(), 20);
		int w = 0;
		LinearLayout rowLL = null;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = SystemUtils.dipToPixel(getActivity(), 5);
		params.bottomMargin = SystemUtils.dipToPixel(getActivity(), 1);
		for (int i = 0; i < size; i++) {
			if (rowLL == null) {
				rowLL = (LinearLayout) LayoutInflater.from(llTags.getContext())
						.inflate(R.layout.tag_ll, null);
			}
			Map<String, Object> tagMap = listTags.get(i);
			int tagId = JsonUtil.getItemInt(tagMap, "pk");
			String tagName = JsonUtil.getItemString(tagMap, "name");
			TextView tagItem = (TextView) LayoutInflater.from(
					llTags.getContext()).inflate(R.layout.tag_item1, null);
			tagItem.setTag(new StringBuilder().append(tagId).toString());
			tagItem.setText(tagName);
			tagItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView viwTag = (TextView) v;
					String strTag = viwTag.getTag().toString();
					String tagName = viwTag.getText().toString();
					SingleTagActivity.launch(v.getContext(), Integer
							.parseInt(MainActivity.userId), Integer
							.parseInt(strTag), tagName);
				}
			});
			TextPaint paint = tagItem.getPaint();
			int width = (int) Layout.getDesiredWidth(tagName, 0, tagName
					.length(), paint);

			// Start a new row once the accumulated tag width exceeds the available width
			w += (width + SystemUtils.dipToPixel(getActivity(), 35));
			if (w > screenW && rowLL.getChildCount() > 0) {
				w = width + SystemUtils.dipToPixel(getActivity(), 35);
				llTags.addView(rowLL, params);
				rowLL = (LinearLayout) LayoutInflater.from(getActivity())
						.inflate(R.layout.tag_ll, null);
			}
			rowLL.addView(tagItem, params);
		}
		llTags.addView(rowLL, params);
	}

	/**
	 * Makes the registered fragment remove the item with this type and pk from its list.
	 */
	public static void sendRefreshRemoveData(Context context, int type, int pk) {
		Intent intent = new Intent(deleteDataRefresh);
		intent.putExtra("type", type);
		intent.putExtra("pk", pk);
		context.sendBroadcast(intent);
	}

	/**
	 * Makes the registered fragment run a full refresh.
	 */
	public static void sendDataChange(Context context) {
		Intent intent = new Intent(readingRefresh);
		context.sendBroadcast(intent);
	}
	
	public static void sendModifyCommentChange(Context context) {
		Intent intent = new Intent(modifyComment);
		context.sendBroadcast(intent);
	}

	/**
	 * Makes the registered fragment fetch the one item with this type and pk again and replace it
	 * in the list.
	 */
	public static void sendOneRefreshCommentChange(Context context, int type,
			int pk) {
		Intent intent = new Intent(oneRefreshComment);
		intent.putExtra("type", type);
		intent.putExtra("pk", pk);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Makes the registered fragment set this user's followFlag in the recommendation panel.
	 */
	public static void sendFollowFriendChange(Context context, int userId, int followFlag) {
		Intent intent = new Intent(refreshFollowFriend);
		intent.putExtra("userId", userId);
		intent.putExtra("followFlag", followFlag);
		context.sendBroadcast(intent);
	}

	/**
	 * Every item whose type and pk both match is cleared and filled from aData. The map object
	 * itself stays in the adapter, so any other reference to it sees the new contents. The child
	 * counts are then reloaded, since the change may affect them.
	 */
	private void replaceObjectWithMap(ReadingRecordItemAdapter aAdapter,
			int type, int pk, Map<String, Object> aData) {
		for (Object obj : aAdapter.getData()) {
			Map<String, Object> currentReadBook = (Map<String, Object>) obj;
			int currentType = JsonUtil.getItemInt(currentReadBook, "type");
			int currentPk = JsonUtil.getItemInt(currentReadBook, "pk");
			if (currentType == type && currentPk == pk) {
				currentReadBook.clear();
				currentReadBook.putAll(aData);
			}
		}
		getChildReadingAmount();
		aAdapter.notifyDataSetChanged();
	}

	/**
	 * Only the first item matching both type and pk is removed. Breaking right after the removal
	 * stops the for-each loop before its iterator can detect the change. The child counts are then
	 * reloaded and the list redrawn.
	 */
	private void refreshDeleteSuccess(int type, int pk) {
		if (mAdapter != null) {
			for (Map<String, Object> item : mAdapter.getData()) {
				int currentPk = JsonUtil.getItemInt(item, "pk");
				int currentType = JsonUtil.getItemInt(item, "type");
				if (currentType == type && currentPk == pk) {
					mAdapter.getData().remove(item);
					break;
				}
			}
			getChildReadingAmount();
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onfinish() {
		// The base class calls this when a load ends. Hiding the refresh spinner is delayed
		// through setRefreshView.
		setRefreshView(mSwipeRefreshLayout);
	}
	
	protected void endMarkReadLoad(boolean success){
		onfinish();
		mMarkReadLoadListView.endLoad();
		if (!success) {
			mMarkReadLoadListView.setLoadFail();
		}
	}

	private void setRefreshView(final SwipeRefreshLayout swipeRefreshLayout) {
		// Waits 400 ms before clearing the refreshing state, so the spinner stays visible for at
		// least that long after a fast response.
		swipeRefreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
		}, 400);
	}

	/**
	 * Fetches one feed entry by type and pk. When the decoded list has at least one row, the first
	 * row replaces the matching entry in the adapter. An empty or null list leaves the entry as it
	 * was.
	 */
	public void getSingleReading(final int type, final int pk) {
		String url = "http://www.readingclub.example:83/Reading.svc/getReadedFeedV3/"
				+ MainActivity.userId + "/" + type + "/" + pk;
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (getActivity() == null)
							return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null) {

						} else {
							String resultCode = ""+resultMap.get("M");
							if (!resultCode.equals("1001")) {
								CustomToast.showWorningToast(getActivity(), "请求失败！");
								return;
							}
							String data = ""+resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil
									.jsonToList(MessageGZIP
											.uncompressToString(
													Base64.decode(data),
													"UTF-8"));
							if (datas == null || datas.size() == 0) {
								return;
							}							
							replaceObjectWithMap(mAdapter, type, pk, datas.get(0));
						}
					}

					@Override
					public void onStart() {
						if (getActivity() == null)
							return;
					}

					@Override
					public void onFailure(HttpException error,
							String msg) {
						if (getActivity() == null)
							return;
					}
				});
	}
	
	/**
	 * Loads each child's reading amounts into listChilds and shows the current child's counts in
	 * the header. The header block is hidden when the list is empty or null.
	 */
	private void getChildReadingAmount(){
		String strUrl = String.format("%s/%s", "http://www.readingclub.example:83/Reading.svc/getChildReadingAmount",
				MainActivity.userId);
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, strUrl, new JsonObject().toString(),
				 new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (getActivity() == null)
							return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null) {

						} else {
							String resultCode = ""+resultMap.get("M");
							if (!resultCode.equals("1001")) {
								CustomToast.showWorningToast(getActivity(), "请求失败！");
								return;
							}
							String data = ""+resultMap.get("J");
							List<Map<String, Object>> datas = JsonUtil
									.jsonToList(MessageGZIP
											.uncompressToString(
													Base64.decode(data),
													"UTF-8"));
							listChilds = datas;
							// An index left over from a longer list would be out of range. For
							// example, index 2 with a new list of 2 children resets to 0.
							if(datas == null || currentChildIndex >= datas.size())
								currentChildIndex = 0;
							rlChildInfo.setVisibility(datas != null && datas.size() > 0 ? View.VISIBLE : View.GONE);
							if(datas != null && datas.size() > 0)
								bindChildInfo(datas.get(currentChildIndex));
						}
					}

					@Override
					public void onStart() {
						if (getActivity() == null)
							return;
					}

					@Override
					public void onFailure(HttpException error,
							String msg) {
						if (getActivity() == null)
							return;
					}

				});
	}
	
	/**
	 * Shows the child's name and three counts. The left arrow is hidden on the first child and the
	 * right arrow on the last. The arrows' tags hold the neighbor indexes: with 3 children at
	 * index 0, left is hidden with tag -1 and right is shown with tag 1.
	 */
	private void bindChildInfo(Map<String, Object> map){
		tvChildName.setText(JsonUtil.getItemString(map, "childName") + "阅读量");
		tvTotal.setText(geneBoldColor(map, "totalReadingAmount"));
		tvThisMonth.setText(geneBoldColor(map, "thisMonthReadingAmount"));
		tvSameAge.setText(geneBoldColor(map, "sameAgeThisMonthAvgReadingAmount"));
		llLeftChild.setVisibility(currentChildIndex == 0 ? View.GONE : View.VISIBLE);
		llRightChild.setVisibility(currentChildIndex == listChilds.size() - 1 ? View.GONE : View.VISIBLE);
		llLeftChild.setTag(currentChildIndex - 1);
		llRightChild.setTag(currentChildIndex + 1);
	}
	
	/**
	 * Formats a count as large dark text followed by a unit character. For example, 12 becomes
	 * "<big><big><font color='#333333'>12</font></big></big>" with the unit appended. A missing
	 * key gives whatever getItemInt returns for it.
	 */
	private Spanned geneBoldColor(Map<String, Object> map, String jsonName){
		return Html.fromHtml(String.format("<big><big><font color='#333333'>%d</font></big></big>本", 
				JsonUtil.getItemInt(map, jsonName)));
	}
	
	/**
	 * Out-of-range indexes, such as the -1 tag on the first child's left arrow, are ignored.
	 */
	private void onChangeChild(int changeIndex){
		if(changeIndex < 0 || changeIndex >= listChilds.size())
			return;
		currentChildIndex = changeIndex;
		bindChildInfo(listChilds.get(changeIndex));
	}
}
