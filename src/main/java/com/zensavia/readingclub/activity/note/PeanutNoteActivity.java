/*
 * Loads the user's note categories, then builds a tab bar from them with one shared MyNoteFragment
 * beneath. The first category's pk becomes the fragment's starting tagId. Switching tabs does not
 * swap fragments; it changes the fragment's tag and refreshes it. Nothing is built until the
 * category request returns at least one row.
 */
package com.zensavia.readingclub.activity.note;

import android.os.Bundle;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.adapter.TabActionBarAdapter;
import com.zensavia.readingclub.fragment.MyNoteFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.TabActionBar;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 日志: a tab for each note category (latest and hot included) over one list of that category's
 * notes.
 */
public class PeanutNoteActivity extends BaseBackActivity {

	private TabActionBar mActionBar;
	private MyNoteFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_peanut_note);
		setTitle("日志");
		mActionBar = (TabActionBar) findViewById(R.id.tabbar);
		getAllExperienceCategory();
	}

	private void initTabBar(final List<Map<String, Object>> datas) {
		TabActionBarAdapter adapter = new TabActionBarAdapter(this);
		adapter.setData(datas);
		mActionBar.setAdapter(adapter, null, 60);
		mActionBar.setOnIdexChangeListener(new TabActionBar.OnIndexChangeListener() {
			@Override
			public void onIndexChange(int index) {
				// The fragment only exists after the setup below, and the index check keeps a tab
				// without a matching row from reading past the list.
				if (mFragment != null && index < datas.size()) {
					mFragment.changeTagId(JsonUtil.getItemInt(datas.get(index), "pk"));
					mFragment.onRefresh();
				}
			}
		});
		Bundle args = new Bundle();
		// The caller only gets here with a non-empty list, so row 0 exists.
		args.putInt("tagId", JsonUtil.getItemInt(datas.get(0), "pk"));
		args.putInt("comeFrom", 2);
		// Reuses a fragment the FragmentManager already holds, for example after recreation,
		// instead of adding a second one. A reused fragment does not receive these new arguments.
		mFragment = (MyNoteFragment) getSupportFragmentManager().findFragmentById(R.id.flContent);
		if (mFragment == null) {
			mFragment = new MyNoteFragment();
			mFragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.flContent, mFragment).commit();
		}
	}

	private void getAllExperienceCategory() {
		String url = "http://www.app-server.example:83/Reading.svc/getAllExperienceCategoryIncludeLatestAndHot/"
				+ MainActivity.userId;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						if (!("" + resultMap.get("M")).equals("1001")) {
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(
								Base64.decode("" + resultMap.get("J")), "UTF-8"));
						// A null or empty category list leaves the screen without tabs or a list.
						if (datas != null && datas.size() > 0) {
							initTabBar(datas);
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}
}
