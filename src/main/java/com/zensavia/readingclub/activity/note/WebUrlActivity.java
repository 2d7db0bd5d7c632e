/*
 * Opens one of two fixed help articles in the shared web view screen, chosen by a type code.
 * launch puts the title and URL into the Intent, and onCreate reads the title back and hides the
 * second right-hand title control.
 */
package com.zensavia.readingclub.activity.note;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.WebViewActivity;

public class WebUrlActivity extends WebViewActivity {

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.activity_readguideinfo);
	}

	/**
	 * Static, so each launch overwrites it before putting it into the Intent.
	 */
	private static String mTitle;

	/**
	 * @param type 1：怎么写日志。2：怎么玩儿
	 * */
	public static void launch(Context cxt, int type) {
		// Types other than 1 or 2 leave both title and URL empty.
		String strUrl = "";
		mTitle = "";
		if (type == 1) {
			mTitle = "怎样在小花生写日志";
			strUrl = "http://mp.weixin.qq.com/s?__biz=MjM5MTgzNDM0MA==&mid=401823844&idx=1&sn=54c687f470b8f49aa7e9e27940f70791#rd";
		}
		if (type == 2) {
			mTitle = "怎样玩转小花生本地书友会";
			strUrl = "http://mp.weixin.qq.com/s?__biz=MjM5MTgzNDM0MA==&mid=401823844&idx=2&sn=6780d2086455b25de624ceb02934f265#rd";
		}

		Intent intent = new Intent(cxt, WebUrlActivity.class);
		intent.putExtra("title", mTitle);
		intent.putExtra("url", strUrl);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		findViewById(R.id.title_right2).setVisibility(View.GONE);
	}

	@Override
	protected void initTitle() {
		// Only the back icon is configured, with this activity as the click listener.
		initTitle(R.drawable.icon_back, 0, null, null, this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		v.getId();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
