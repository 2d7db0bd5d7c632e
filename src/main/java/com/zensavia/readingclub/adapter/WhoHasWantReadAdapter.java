/*
 * Lists users who want to read a book. Each row shows an avatar, a name, the distance, the book
 * count, a relation label, and the birth years of the user's children with zodiac icons. Tapping
 * the relation label sends a follow or unfollow request; on a success code it flips followFlag in
 * the item map and refreshes the list. Tapping anywhere else on the row opens that user's profile.
 * onClick finds the row map under the adapter_item tag key on the row, or as the label's plain
 * tag.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WhoHasWantReadAdapter extends BaseListAdapter<Map<String, Object>>
implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvStatus:
			if (v.getTag() != null) {
				Map<String, Object> item = (Map<String, Object>) v.getTag();
				addFollow(v.getContext(), item);
			}
			break;

		default:
			// Every other view lands here, including the row root. Its map is stored under
			// adapter_item so it does not clash with the plain tag.
			if (v.getTag(R.id.adapter_item) != null) {
				Map<String, Object> item = (Map<String, Object>) v
						.getTag(R.id.adapter_item);
				OtherPersonActivity.launch(v.getContext(),
						JsonUtil.getItemInt(item, "userId"));
			}
			break;
		}
	}

	// toggles following the user of the given item
	private void addFollow(final Context cxt, final Map<String, Object> map) {
		// The request asks for the opposite of the current flag: 0 asks for 1, and any other value
		// asks for 0. The flag is captured now, so the later flip is relative to the state before
		// the request.
		final int followFlag = JsonUtil.getItemInt(map, "followFlag");
		// An empty JSON object is sent as the body; the path carries the current userId, the
		// target userId and the new flag.
		JsonObject jObject = new JsonObject();
		String url = "http://api.example:83/Reading.svc/follow/" + MainActivity.userId + "/"
				+ JsonUtil.getItemInt(map, "userId") + "/"
				+ (followFlag == 0 ? 1 : 0);
		// One loading dialog per request, shown in onStart and dismissed on success or failure.
		final Dialog dialog=Const.createAnimationDailog(cxt);

		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url,
				jObject.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (cxt != null) {
							dialog.dismiss();
							Map<String, Object> result = JsonUtil.jsonToMap(responseInfo.result);
							if (result!=null) {
								// Concatenating with an empty string turns a missing key into the
								// text null, so it fails the check instead of throwing.
								String m = "" + result.get("M");
								String j = "" + result.get("J");
								// Only M equal to 1001 together with J equal to 1 counts as
								// success. Other codes show a failure toast, and a null parsed
								// result shows nothing.
								if (m.equals("1001") && j.equals("1")) {
									map.put("followFlag", followFlag == 0 ? 1 : 0);
									notifyDataSetChanged();
								} else {
									CustomToast.showWorningToast(cxt, "失败");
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
		return R.layout.adapter_whohswant_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View convertView) {
		return new ViewHolder(convertView);
	}

	protected class ViewHolder extends AbsViewHolder {
		View view;
		ImageView headIV;
		TextView nameTV;
		TextView tvDistance;
		TextView tvStatus;
		TextView tvBookNum;
		LinearLayout llYears;

		public ViewHolder(View convertView) {
			view = convertView;
			headIV = (ImageView) convertView.findViewById(R.id.ivHead);
			tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
			// The label is always shown and clickable, and getStatus sets its text on each bind.
			tvStatus.setVisibility(View.VISIBLE);
			tvStatus.setOnClickListener(WhoHasWantReadAdapter.this);
			nameTV = (TextView) convertView.findViewById(R.id.tvName);
			tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
			tvBookNum = (TextView) convertView.findViewById(R.id.tvBookNum);
			llYears = (LinearLayout) convertView.findViewById(R.id.llYears);
			view.setOnClickListener(WhoHasWantReadAdapter.this);
		}

		@Override
		public void setValue(final Map<String, Object> item) {
			view.setTag(R.id.adapter_item, item);
			tvStatus.setTag(item);

			setIcon(JsonUtil.getItemInt(item, "userId"),
					JsonUtil.getItemString(item, "picture"), headIV, 0, 0);
			nameTV.setText(JsonUtil.getItemString(item, "userName"));
			// Distance is labelled in metres: 850 shows as 850 followed by m. Values of 1000 or
			// more go through BookUtils.getDistanceNum and get km, and zero or less hides the
			// line.
			int num = JsonUtil.getItemInt(item, "distance");
			if (num > 0) {
				tvDistance.setVisibility(View.VISIBLE);
				String dis = num + "";
				if (num >= 1000) {
					dis = BookUtils.getDistanceNum(num);
				}
				tvDistance
						.setText(Html.fromHtml("距离我<font color=\"#FF5A60\">" + dis
								+ "</font>" + (num >= 1000 ? "km" : "m")));
			} else {
				tvDistance.setVisibility(View.GONE);
			}
			num = JsonUtil.getItemInt(item, "bookCount");
			// A book count of zero or less hides the collection line.
			if (num > 0) {
				tvBookNum.setText(Html.fromHtml("藏书<font color=\"#FF5A60\">" + num
						+ "</font>"));
				tvBookNum.setVisibility(View.VISIBLE);
			} else {
				tvBookNum.setVisibility(View.GONE);
			}

			tvStatus.setText(getStatus(JsonUtil.getItemInt(item, "relation"),
					JsonUtil.getItemString(item, "groupName")));
			try {
				// Children added for the item this holder last showed are removed before the new
				// ones are built.
				llYears.removeAllViews();

				String caj = JsonUtil.getItemString(item, "childDataArrayJson");
				// A bad or missing JSON string throws here and is caught below, leaving the area
				// empty; a failure later in the loop keeps the children already added.
				JSONArray jsonArray = new JSONArray(caj);
				if (jsonArray != null) {
					if (jsonArray.length() > 0) {
						int len = jsonArray.length();
						int i = 0;
						for (i = 0; i < len; i++) {
							JSONObject jobj = jsonArray.getJSONObject(i);
							TextView tv = new TextView(llYears.getContext());
							tv.setSingleLine(true);
							tv.setPadding(SystemUtils.dipToPixel(llYears.getContext(), 5), 0, 0, 0);
							tv.setTextColor(llYears.getResources().getColor(
									R.color.gray));
							llYears.addView(tv);
							// The year is the text before the first dash of birthday, so a
							// year-month-day value shows only its year.
							tv.setText(jobj.optString("birthday").split("-")[0]);
							// The icon resource comes from JsonUtil.getZodiac, keyed by the
							// child's daughterOrSon and zodiac values.
							Drawable drawable = llYears
									.getResources().getDrawable(
											JsonUtil.getZodiac(
													jobj.optInt("daughterOrSon"),
													jobj.optInt("zodiac")));
							drawable.setBounds(0, 0,
									drawable.getIntrinsicWidth(),
									drawable.getIntrinsicHeight());
							tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
							// show at most four children, the last one marked as truncated
							if (i >= 3 && len > 4) {
								// With six children, the fourth (i = 3) gets the dots and the loop
								// stops. With exactly four, len > 4 fails, so all four show
								// without dots.
								tv.setText(jobj.optString("birthday").split(
										"-")[0] + "...");
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Relation 1 gives friend, 2 and 3 give the group name, and any other value gives an empty
	 * label.
	 */
	private String getStatus(int relation, String gname) {

		String status = "";
		switch (relation) {
		case 1:
			status = "好友";
			break;
		case 2:
		case 3:
			status = gname;
			break;
		}
		return status;
	}
}
