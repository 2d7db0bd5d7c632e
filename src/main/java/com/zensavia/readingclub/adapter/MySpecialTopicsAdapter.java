/*
 * Lists columns with an avatar, name, article summary and an optional follow button. Type 1 items
 * are public special topics and every other type is a personal column. Tapping a row opens
 * SingleSpecialTopicActivity or SinglePersonalColumnActivity by the item's "pk". Tapping the
 * follow button sends a GET that requests the opposite follow state. On a successful reply it
 * flips "follow" in the tagged map and calls notifyDataSetChanged so setValue redraws the button.
 * Clicks act only when ExitUtil reports the view's activity as the current page. The row and the
 * button carry the same item map under two different tags.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.specialtopics.SinglePersonalColumnActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class MySpecialTopicsAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
	/**
	 * Read in setValue to show or hide the follow button. It defaults to false, which hides it.
	 * setShowFollow does not refresh anything, so a change appears only when rows are next bound.
	 */
	private boolean mIsShow = false;

	public void setData(List<Map<String, Object>> list, int is_album) {
		super.setData(list);
	}

	public void setShowFollow(boolean isShow){
		mIsShow = isShow;
	}

	@Override
	public void onClick(final View v) {
		// The view's context is cast to BaseActivity, so this adapter expects its views to live
		// inside a BaseActivity.
		if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
			switch (v.getId()) {
			default:
				// The default branch handles the whole row view, which is registered in the
				// ViewHolder. Its map sits under the keyed tag R.id.adapter_item, separate from
				// the plain tag that tvFollow uses, so the two never overwrite each other.
				if (v.getTag(R.id.adapter_item) != null) {
					
					Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.adapter_item);
					// Only type 1 opens the special-topic screen, and every other type value opens
					// the personal-column screen.
					if( JsonUtil.getItemInt(map, "type") == 1){
						SingleSpecialTopicActivity.launch((BaseActivity) v.getContext(),
								SingleSpecialTopicActivity.class, JsonUtil.getItemInt(map, "pk"));
					}else{
						SinglePersonalColumnActivity.launch((BaseActivity) v.getContext(), JsonUtil.getItemInt(map, "pk"));
					}
				}
				break;
			case R.id.tvFollow:
				if (v.getTag() != null) {
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					followAction(map, v);
				}
				break;
			}
		}
	}

	private void followAction(final Map<String, Object> columnMap, final View v) {
		// A current "follow" of 0 requests 1, and any other value requests 0. The URL path is
		// base/userId/pk/newState, so for pk 42 with follow 0 it ends in "/42/1".
		final int followed = JsonUtil.getItemInt(columnMap, "follow");
		int pk = JsonUtil.getItemInt(columnMap, "pk");
		int type = JsonUtil.getItemInt(columnMap, "type");
		
		String preUrl = "";
		// The same type split as the row click selects the endpoint: public column for type 1,
		// personal column otherwise.
		if ( type == 1) {
			preUrl = "http://api.example:83/Reading.svc/followPublicColumn";
		} else {
			preUrl = "http://api.example:83/Reading.svc/followPersonalColumn";
		}
		
		String url = new StringBuilder(preUrl).append("/").append(MainActivity.userId)
				.append("/").append(pk).append("/").append((followed == 0 ? 1 : 0)).toString();
		
		JsonObject jsonObject = new JsonObject();
		// The request is a GET that carries an empty JSON object as its body.
		XutilsHttpClient.sendHttpJson(v.getContext(), HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (v.getContext() != null) {
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								// Concatenating with "" turns a missing key into the text "null",
								// so a reply without "M" or "J" cannot equal the expected codes.
								String strValue = "" + resultMap.get("M");
								// "M" equal to "1001" counts as an answered request, and a "J" of
								// "-1" inside it counts as a rejected operation. Any other "M"
								// shows the request-failed toast.
								if (strValue.equals("1001")) {
									strValue = "" + resultMap.get("J");
									if (strValue.equals("-1")) {
										CustomToast.showWorningToast(v.getContext(), "操作失败！");
									} else {
										// Flips the value in the same map that was tagged on the
										// button, so the redraw triggered by notifyDataSetChanged
										// shows the new follow style without refetching.
										columnMap.put("follow", (0 == followed ? 1 : 0));
										notifyDataSetChanged();
									}
								} else {
									CustomToast.showWorningToast(v.getContext(), "请求失败！");
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (v.getContext() == null) {
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (v.getContext() == null) {
						}
					}
				});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_my_special_topics_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	/**
	 * Keeps the row's root view so setValue can tag it for the row-level click.
	 */
	private class ViewHolder extends AbsViewHolder {
		ImageView headIV;
		TextView tvName;
		TextView tvNoteCount;
		TextView tvFollow;
		
		View view;

		public ViewHolder(View view) {
			this.view = view;
			headIV = (ImageView) view.findViewById(R.id.ivHead);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvNoteCount = (TextView) view.findViewById(R.id.tvNoteCount);
			tvFollow = (TextView) view.findViewById(R.id.tvFollow);
			
			this.view.setOnClickListener(MySpecialTopicsAdapter.this);
			tvFollow.setOnClickListener(MySpecialTopicsAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> item) {
			
			String strPicture = JsonUtil.getItemString(item, "picture");
			// An empty picture shows the bundled column drawable. Otherwise the image is loaded
			// from a URL built for an 84 by 84 size.
			if(TextUtils.isEmpty(strPicture)){
				headIV.setImageDrawable(headIV.getResources().getDrawable(R.drawable.attention_personal_column));
			}else{
				HImageLoader.displayImage(HImageLoader.getBookImgUrl2(strPicture, 84, 84), headIV,
						HImageLoader.createOptions(0, 0));
			}
						
			tvName.setText(JsonUtil.getItemString(item, "name"));

			int type = JsonUtil.getItemInt(item, "type");
			int articleCount = JsonUtil.getItemInt(item, "articleCount");
			
			// Public columns show the article count before the latest article title. Other columns
			// show the owner's name, cut by StringUtil to a limit of 8, before the count.
			if (type == 1) {
				tvNoteCount.setText(String.format("日志%d · %s", articleCount,
						JsonUtil.getItemString(item, "articleTitle")));
			} else {
				String strUserName = JsonUtil.getItemString(item, "userName");
				strUserName = StringUtil.getLimitSubString(strUserName,  8);
				tvNoteCount.setText(String.format("%s · 日志%d", strUserName, articleCount));
			}
			
			tvFollow.setVisibility(mIsShow ? View.VISIBLE : View.GONE);
			
			// Only a "follow" of exactly 1 is treated as followed. Any other value, including 0,
			// gets the red "+ 关注" style.
			boolean isFollow = (JsonUtil.getItemInt(item, "follow") == 1);
			tvFollow.setText(isFollow ? "已关注" : "+ 关注");
			tvFollow.setTextColor(tvFollow.getResources().getColor(isFollow ? R.color.text_light_gray : R.color.red));
			tvFollow.setBackgroundResource(isFollow ? R.drawable.xml_cbxtext_bg : R.drawable.xml_red_stroke);
			tvFollow.setTag(item);
			view.setTag(R.id.adapter_item, item);
		}
	}



}
