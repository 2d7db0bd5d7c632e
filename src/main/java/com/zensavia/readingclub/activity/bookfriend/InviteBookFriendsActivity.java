/*
 * Builds an invitation sentence from the book-club name passed in through launch and shows it on
 * screen. Tapping the invite button sends a title, that sentence and the download address to the
 * share screen as one map.
 */
package com.zensavia.readingclub.activity.bookfriend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.base.BaseShareActivity;
import com.zensavia.readingclub.config.MyConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 邀请 App 外的书友加入书友会：把邀请语和下载地址分享出去。
 */
public class InviteBookFriendsActivity extends BaseBackActivity {

	/**
	 * Set once in onCreate, before any click can reach onClick, and reused as the text that gets
	 * shared.
	 */
	private String mInviteText;

	public static void launch(Activity act, String bfname) {
		Intent intent = new Intent(act, InviteBookFriendsActivity.class);
		intent.putExtra("bfname", bfname);
		act.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invitebookfriend);
		setTitle("邀请书友");
		String bfname = getIntent().getStringExtra("bfname");
		// A missing extra becomes an empty string, because String.format would otherwise print the
		// word null inside the 「」 brackets.
		mInviteText = String.format("我在示例App的书友会「%s」，一起来读书、换书、借书吧！", bfname == null ? "" : bfname);
		((TextView) findViewById(R.id.tvContent)).setText(mInviteText);
		findViewById(R.id.tvInvite).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tvInvite) {
			// The shared text is the same string the user sees in tvContent, so the shared message
			// and the screen always match.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", "邀请你加入书友会");
			map.put("share_content", mInviteText);
			map.put("url", MyConfig.ANDROID_UPDATE_URL);
			BaseShareActivity.launch(this, map);
		}
	}
}
