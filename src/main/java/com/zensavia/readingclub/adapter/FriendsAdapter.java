/*
 * Lists users with a follow toggle. Tapping a row opens that user's profile. Tapping the status
 * icon sends a follow-state request; on a confirmed result it flips the row map's "followFlag" in
 * place and rebinds, which swaps the icon. Clicks are ignored unless ExitUtil reports the view's
 * activity as the current page.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class FriendsAdapter extends BaseListAdapter<Map<String, Object>>
		implements View.OnClickListener {

	public void setData(List<Map<String, Object>> datas, int flag) {
		super.setData(datas);
	}

	@Override
	public void onClick(View v) {
		if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
			switch (v.getId()) {
			case R.id.tvStatus:
				if (v.getTag() != null) {
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					addFollow(v.getContext(), map);
				}
				break;
			default:
				// The row view's map is stored under the adapter_item key, while the status view
				// uses the plain tag. The default branch covers the row view because it is the
				// only other view given this listener.
				if (v.getTag(R.id.adapter_item) != null) {
					Map<String, Object> map = (Map<String, Object>) v
							.getTag(R.id.adapter_item);
					OtherPersonActivity.launch(v.getContext(),
							JsonUtil.getItemInt(map, "userId"));
				}
				break;
			}
		}
	}

	private void addFollow(final Context cxt, final Map<String, Object> map) {
		final int followFlag = JsonUtil.getItemInt(map, "followFlag");
		// The request path carries the local user id, the target userId and the requested state:
		// "1" when followFlag is 0, "0" otherwise.
		StringBuilder paramsUrl = new StringBuilder(
				"http://service.example:83/Reading.svc/follow/")
		.append(MainActivity.userId).append("/")
		.append(JsonUtil.getItemInt(map, "userId")).append("/")
		.append(followFlag == 0 ? "1" : "0");
		// The progress dialog is shown in onStart and dismissed on success or failure; the request
		// body is an empty JSON object.
		final Dialog dialog = Const.createAnimationDailog(cxt);
		String body = new JsonObject().toString();
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET,
				paramsUrl.toString(), body, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> arg0) {
				if (cxt != null) {
					dialog.dismiss();
					Map<String, Object> result = JsonUtil
							.jsonToMap(arg0.result);
					if (result != null) {
						String M = result.get("M") + "";
						String J = result.get("J") + "";
						// The flag changes only when both fields match these values. For a
						// followFlag of 0 the map gets 1, and the rebind shows lsl_addfriend_s. A
						// null parsed result changes nothing and shows no message.
						if (M.equals("1001") && J.equals("1")) {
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
			public void onFailure(HttpException arg0, String arg1) {
				if (cxt != null) {
					dialog.dismiss();
				}
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_friend_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View inflateView) {
		return new ViewHolder(inflateView);
	}

	private class ViewHolder extends AbsViewHolder {
		View view;
		ImageView headIV;
		TextView nameTV, tvStatus;

		public ViewHolder(View view) {
			super();
			this.view = view;
			headIV = (ImageView) view.findViewById(R.id.ivHead);
			nameTV = (TextView) view.findViewById(R.id.name);
			tvStatus = (TextView) view.findViewById(R.id.tvStatus);
			tvStatus.setVisibility(View.VISIBLE);
			this.view.setOnClickListener(FriendsAdapter.this);
			tvStatus.setOnClickListener(FriendsAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> map) {
			setIcon(JsonUtil.getItemInt(map, "userId"),
					JsonUtil.getItemString(map, "picture"), headIV, 0, 0);
			nameTV.setText(JsonUtil.getItemString(map, "userName"));
			// A followFlag of 0 picks lsl_addfriend_n, and any other value picks lsl_addfriend_s.
			int statusIcon = JsonUtil.getItemInt(map, "followFlag") == 0 ? R.drawable.lsl_addfriend_n
					: R.drawable.lsl_addfriend_s;
			// Tags are refreshed on every bind, so a recycled row's clicks act on its current
			// user's map.
			tvStatus.setTag(map);
			view.setTag(R.id.adapter_item, map);
			tvStatus.setBackgroundResource(statusIcon);
		}

	}
}
