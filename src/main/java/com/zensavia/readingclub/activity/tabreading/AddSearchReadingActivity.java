/*
 * Reuses the reading-book search screen, setting the search hint and making the back arrow close
 * it. onClick handles only the back arrow and replaces the parent's click handling.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.os.Bundle;
import android.view.View;

import com.zensavia.readingclub.R;

/**
 * 搜索添加在读的书
 */
public class AddSearchReadingActivity extends SearchBookWithReadingActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (et != null) {
			et.setHint("书名、作者或ISBN");
			findViewById(R.id.iv_back).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		}
	}
}
