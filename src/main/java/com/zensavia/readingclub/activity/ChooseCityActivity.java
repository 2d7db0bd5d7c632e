/*
 * Runs a two-level picker in one list. It first loads provinces from getLevelOneCity. Tapping a
 * province stores it in mProvince, retitles the screen and reloads the list with that province's
 * cities. Tapping a city returns the province and city names and their pk ids, then finishes.
 * mProvince alone tells which level is showing, and Back at city level reloads the provinces
 * instead of closing. Replies carry the list in J as Base64 of gzip-compressed JSON.
 */
package com.zensavia.readingclub.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 选择城市：先选省，再选市，返回 sheng、shengid、shi、shiid
 */
public class ChooseCityActivity extends BaseBackActivity {

	/**
	 * One adapter serves both levels, and queryCity clears it before each load.
	 */
	private CityAdapter mAdapter;
	/** 已选的省，未选时为 null */
	private Map<String, Object> mProvince;

	public static void launchActivityForResult(Activity act, int requestCode) {
		act.startActivityForResult(new Intent(act, ChooseCityActivity.class), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choosecity);
		setTitle("选择省份");
		ListView listView = (ListView) findViewById(R.id.lv_listview);
		mAdapter = new CityAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> item = mAdapter.getItem(position);
				// A null mProvince means the list holds provinces. The province's pk goes into the
				// URL path, so pk 11 requests getLevelTwoCity/11.
				if (mProvince == null) {
					mProvince = item;
					setTitle(JsonUtil.getItemString(item, "name"));
					queryCity("getLevelTwoCity/" + JsonUtil.getItemInt(item, "pk"));
				} else {
					Intent intent = new Intent();
					intent.putExtra("sheng", JsonUtil.getItemString(mProvince, "name"));
					// The returned ids are the items' "pk" values read as ints, and the names are
					// their "name" values.
					intent.putExtra("shengid", JsonUtil.getItemInt(mProvince, "pk"));
					intent.putExtra("shi", JsonUtil.getItemString(item, "name"));
					intent.putExtra("shiid", JsonUtil.getItemInt(item, "pk"));
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		queryCity("getLevelOneCity");
	}

	@Override
	public void onBackPressed() {
		// At city level, Back clears the province and reloads the province list rather than
		// leaving the screen.
		if (mProvince != null) {
			mProvince = null;
			setTitle("选择省份");
			queryCity("getLevelOneCity");
		} else {
			super.onBackPressed();
		}
	}

	private void queryCity(String method) {
		// Clearing first keeps the list empty while the request runs, so no item from the previous
		// level can be tapped as if it belonged to the new one.
		mAdapter.clear();
		String url = "http://www.readingclub.example:83/Reading.svc/" + method;
		final Dialog dialog = Const.createAnimationDailog(this);
		// Sent as a GET with an empty JSON object "{}" as the body.
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						if (activity != null)
							dialog.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null && ("" + resultMap.get("M")).equals("1001")) {
							// Decoding goes in this order: J as text, Base64 decode, gunzip to a
							// UTF-8 string, then parse into a list of maps.
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
									Base64.decode("" + resultMap.get("J")), "UTF-8"));
							mAdapter.setData(datas);
						} else {
							// Any status other than 1001, or an unparsable reply, leaves the
							// already cleared list empty.
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure only closes the dialog, and the list stays empty.
						if (activity != null)
							dialog.dismiss();
					}
				});
	}

	/**
	 * Each row shows only the item's "name".
	 */
	private class CityAdapter extends BaseListAdapter<Map<String, Object>> {
		@Override
		protected int getLayoutId() {
			return R.layout.adapter_choosecity_item;
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new ViewHolder(view);
		}

		private class ViewHolder extends AbsViewHolder {
			TextView tvName;

			ViewHolder(View view) {
				tvName = (TextView) view.findViewById(R.id.tvName);
			}

			@Override
			public void setValue(Map<String, Object> item) {
				tvName.setText(JsonUtil.getItemString(item, "name"));
			}
		}
	}
}
