/*
 * Shows a list of users with avatar, name, up to two children with a gender mark and age, book
 * counts, an optional distance and a horizontal strip of their books. Tapping the avatar or name
 * passes the user's "userId" to onIconClick. Tapping the action button toggles following through a
 * GET request while a loading dialog is shown. On success the new relation is written into the
 * tagged map, and notifyDataSetChanged redraws the button. Item "type" decides whether distance is
 * shown, and mType only chooses the label of the analytics event. All clicks are ignored unless
 * ExitUtil reports the view's activity as the current page.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

public class NearbyAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
	/**
	 * Set through setDataType. A value of 1 tags follow events as "推荐" and any other value as
	 * "附近".
	 */
	private int mType = 1;

	public void setData(List<Map<String, Object>> list, int is_album) {
		super.setData(list);
	}

	public void setDataType(int type){
		mType = type;
	}
	
	@Override
	public void onClick(final View v) {
		if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
			Map<String, Object> map = null;
			// Only ivHead, tvUserName and tvAction are registered with this listener, so the
			// default branch is never acted on. Each registered view carries the item map as its
			// tag, set in setValue.
			switch (v.getId()) {
			default:

				break;
			case R.id.ivHead:
			case R.id.tvUserName:
				if (v.getTag() != null) {
					map = (Map<String, Object>) v.getTag();
					onIconClick(v.getContext(), JsonUtil.getItemInt(map, "userId"));
				}
				break;
			case R.id.tvAction:
				if (v.getTag() != null) {
					map = (Map<String, Object>) v.getTag();
					addFollow(v.getContext(), map);
				}
				break;
			}
		}
	}

	private void addFollow(final Context cxt, final Map<String, Object> map) {
		int relation = JsonUtil.getItemInt(map, "relation");
		// A "relation" of 1 requests an unfollow (0), and any other value requests a follow (1).
		final int action = relation == 1 ? 0 : 1;// 1:关注;0:取消关注
		
		// An analytics event is recorded only when following, not when unfollowing.
		if (action == 1) {
			TCAgent.onEvent(cxt, "以书会友关注", mType == 1 ? "推荐" : "附近");
		}

		JsonObject jsonObject = new JsonObject();
		// The path ends with the current user's id, the target user's id and the action, so
		// following user 7 ends in "/7/1".
		String url = "http://api.example:83/Reading.svc/followV2/" + MainActivity.userId + "/"
				+ JsonUtil.getItemInt(map, "userId") + "/" + action;
		// A new loading dialog is made per request. It is shown in onStart and dismissed in both
		// onSuccess and onFailure.
		final Dialog dialog = Const.createAnimationDailog(cxt);

		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (cxt != null) {
							dialog.dismiss();

							@SuppressWarnings("unchecked")
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);

							if (resultMap != null) {
								String strValue = "" + resultMap.get("M");
								String j = "" + resultMap.get("J");
								
								// The change counts only when "M" is "1001" and "J" is not "-1".
								// Missing keys become "null" through concatenation and so fail.
								// Storing the action as the new "relation" makes the next bind
								// draw the matching button state.
								if (strValue.equals("1001") && !j.equals("-1")) {
									map.put("relation", action);
									
									notifyDataSetChanged();

								}else {
									CustomToast.showWorningToast(cxt, "请求失败");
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

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_nearby_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	/**
	 * Unlike the cover strip in MyReadBooksAdapter, this holder creates one strip adapter per
	 * inflated row and reuses it, so each bind only swaps the data through setData.
	 */
	private class ViewHolder extends AbsViewHolder {
		ImageView ivHead;
		TextView tvUserName;
		TextView tvCommentYear;
		TextView tvAction;
		TextView tvTypeName;
		TextView tvDistance;
		HorizontialListView hlist;
		DiscussTypeAdapter.HItemAdapter hAdapter;

		public ViewHolder(View view) {
			ivHead = (ImageView) view.findViewById(R.id.ivHead);
			tvUserName = (TextView) view.findViewById(R.id.tvUserName);
			tvCommentYear = (TextView) view.findViewById(R.id.tvCommentYear);
			tvAction = (TextView) view.findViewById(R.id.tvAction);
			tvTypeName = (TextView) view.findViewById(R.id.tvTypeName);
			tvDistance = (TextView) view.findViewById(R.id.tvDistance);

			ivHead.setOnClickListener(NearbyAdapter.this);
			tvUserName.setOnClickListener(NearbyAdapter.this);
			tvAction.setOnClickListener(NearbyAdapter.this);

			hlist = (HorizontialListView) view.findViewById(R.id.hlist);

			hAdapter = new DiscussTypeAdapter.HItemAdapter(false);
			hlist.setAdapter(hAdapter);
			hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

					try {
						@SuppressWarnings({ "rawtypes", "unchecked" })
						Map<String, Object> map = (Map) arg0.getAdapter().getItem(arg2);
						BookInfoActivity.launch(arg1.getContext(), JsonUtil.getItemInt(map, "pk"));
					} catch (Exception e) {

					}

				}
			});

			// Moving a finger stops the parent from intercepting, so horizontal scrolling stays
			// with the strip. Lifting the finger or a cancel hands interception back. Returning
			// false leaves the strip's own handling intact.
			hlist.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					switch (arg1.getAction()) {
					// 当手指离开的时候
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// 通知父布局，占用的Touch事件结束了
						arg0.getParent().requestDisallowInterceptTouchEvent(false);
						break;

					case MotionEvent.ACTION_MOVE:
						// 通知父布局，Touch事件由子控件占用
						arg0.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					}
					return false;
				}
			});
		}

		@Override
		public void setValue(Map<String, Object> item) {
			// The same item is tagged on all three clickable views because onClick reads the map
			// from whichever view was tapped.
			ivHead.setTag(item);
			tvUserName.setTag(item);
			tvAction.setTag(item);
			
			int type = JsonUtil.getItemInt(item, "type");
			
			HImageLoader.displayImage(HImageLoader.getHeadUrl(JsonUtil.getItemInt(item, "userId"),
					JsonUtil.getItemString(item, "picture")), ivHead, HImageLoader.createOptions(0, 0));

			String strUserName = JsonUtil.getItemString(item, "userName");
			strUserName = StringUtil.getLimitSubString(strUserName, 10);
			tvUserName.setText(strUserName);

			int relation = JsonUtil.getItemInt(item, "relation");
			String strText = relation == 0 ? "+ 关注" : "已关注";
			boolean isAttion = relation == 1;
			tvAction.setText(strText);
			tvAction.setTextColor(tvAction.getResources().getColor(isAttion ? R.color.text_light_gray : R.color.red));
			tvAction.setBackgroundResource(isAttion ? R.drawable.xml_cbxtext_bg : R.drawable.xml_red_stroke);

			List<Map<String, Object>> childs = JsonUtil
					.jsonToList(JsonUtil.getItemString(item, "childDataArrayJson"));
			// The loop stops once i exceeds 1, so at most two children are shown, joined by two
			// spaces. With a daughter and a son listed first, the text is "♀" and her age, two
			// spaces, then "♂" and his age, and any third child is ignored. A daughterOrSon of 1
			// gives ♀ and any other value gives ♂.
			if (childs != null && childs.size() > 0) {
				String strChilds = "";
				for (int i = 0; i < childs.size(); i++) {
					if (i > 1) {
						break;
					}

					Map<String, Object> childMap = childs.get(i);
					int daughterOrSon = JsonUtil.getItemInt(childMap, "daughterOrSon");

					if (!TextUtils.isEmpty(strChilds)) {
						strChilds += "  ";
					}

					strChilds += (daughterOrSon == 1 ? "<font color='#FFC0CB'>♀</font>" : "<font color='#10AEFF'>♂</font>");
					strChilds += DateUtils
							.calculateReadingChildAge(JsonUtil.getItemInt(childMap, "ageInMonth"));
				}

				// Html.fromHtml is needed so the font tags colour the gender marks instead of
				// appearing as text.
				tvCommentYear.setText(Html.fromHtml(strChilds));
				tvCommentYear.setVisibility(View.VISIBLE);
			} else {
				tvCommentYear.setVisibility(View.GONE);
			}
			
			// Type 1 hides the distance, and only type 2 fills it in.
			tvDistance.setVisibility(type == 1 ? View.GONE : View.VISIBLE);
			if (type == 2) {// 附近的
				int distanceValue = JsonUtil.getItemInt(item, "distance");
				String strDistance = BookUtils.getDistance(distanceValue);
				// Cleared first so that an empty result from getDistance leaves the view blank,
				// not showing a recycled row's distance.
				tvDistance.setText("");
				String strUnitName = "m";
				if (!TextUtils.isEmpty(strDistance)) {
					// The unit is split off so only the number is coloured. A string ending in
					// "km" loses those two characters, so "1.5km" becomes number "1.5" with unit
					// "km". Any other string loses only its last character and is shown with "m".
					if (strDistance.endsWith("km")) {
						strUnitName = "km";
						strDistance = strDistance.substring(0, strDistance.length() - 2);
					} else {
						strDistance = strDistance.substring(0, strDistance.length() - 1);
					}
					tvDistance.setText(Html
							.fromHtml(String.format("距离我<font color='#FF5A60'>%s</font>%s", strDistance, strUnitName)));
				}
			}

			int bookCount = JsonUtil.getItemInt(item, "bookCount");
			int readingAmount = JsonUtil.getItemInt(item, "readingAmount");
			tvTypeName.setText(Html.fromHtml(getTypeName(bookCount, readingAmount)));

			// -----------------------H list-----------------------
			List<Map<String, Object>> listBooks = JsonUtil
					.jsonToList(JsonUtil.getItemString(item, "bookArrayJson"));
			hAdapter.setData(listBooks);
		}

		/**
		 * Wraps a count in a font tag so it appears highlighted once the text passes through
		 * Html.fromHtml.
		 */
		private String getRedString(int count) {
			return String.format("<font color='#FF5A60'>%d</font>", count);
		}

		/**
		 * With both counts zero the result is empty. Otherwise only the non-zero parts appear:
		 * bookCount 3 and readingAmount 0 give "藏书3", 0 and 5 give "读过5", and 3 and 5 give "藏书3
		 * 读过5", each number wrapped by getRedString.
		 */
		private String getTypeName(int bookCount, int readingAmount) {
			String strBookCount = "";
			if (bookCount != 0 || readingAmount != 0) {
				strBookCount = String.format("藏书%s", getRedString(bookCount));
				String strReadingAmount = String.format("读过%s", getRedString(readingAmount));

				if (readingAmount != 0) {
					if (bookCount == 0) {
						strBookCount = strReadingAmount;
					} else {
						strBookCount += ("  " + strReadingAmount);
					}
				}
			}
			return strBookCount;
		}
	}
}
