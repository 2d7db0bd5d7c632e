/*
 * A two-tab screen for the user's book lists: two fragments share one container and are toggled
 * with show and hide, not replaced. Each fragment gets a type argument of its index plus one. When
 * the screen is recreated, the fragments already held by the manager under the tags page0 and
 * page1 are reused instead of adding new ones. The title button opens CreateBookListActivity.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.booklist.CreateBookListActivity;
import com.zensavia.readingclub.fragment.BookListMyCreateFragment;
import com.zensavia.readingclub.fragment.BookListMyFavoriteFragment;

/**
 * 我的书单：第 0 页是我创建的书单，第 1 页是我关注的书单。
 */
public class MyBookListActivity extends BaseBackActivity {

	private TextView tvItem1, tvItem2;
	/**
	 * Exactly two pages: index 0 is the lists created by the user and index 1 the followed lists;
	 * showPage depends on there being two.
	 */
	private Fragment[] mFragments;

	/** index 为打开时显示的页 */
	public static void launch(Context cxt, int index) {
		Intent intent = new Intent(cxt, MyBookListActivity.class);
		intent.putExtra("index", index);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mybooklist);
		setTitle("我的书单");
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		tvItem1 = (TextView) findViewById(R.id.tvItem1);
		tvItem2 = (TextView) findViewById(R.id.tvItem2);
		tvItem1.setOnClickListener(this);
		tvItem2.setOnClickListener(this);

		// 书单片段按 type 取数据：1 我创建的，2 我关注的
		mFragments = new Fragment[] { new BookListMyCreateFragment(), new BookListMyFavoriteFragment() };
		for (int i = 0; i < mFragments.length; i++) {
			Bundle args = new Bundle();
			// The first fragment gets type 1 and the second type 2.
			args.putInt("type", i + 1);
			mFragments[i].setArguments(args);
		}
		// After recreation the manager already holds the tagged fragments; reusing them prevents a
		// second pair from being added on top, and the newly built pair is then dropped.
		Fragment restored0 = getSupportFragmentManager().findFragmentByTag("page0");
		Fragment restored1 = getSupportFragmentManager().findFragmentByTag("page1");
		if (restored0 != null && restored1 != null) {
			mFragments[0] = restored0;
			mFragments[1] = restored1;
		} else {
			getSupportFragmentManager().beginTransaction().add(R.id.flContent, mFragments[0], "page0")
					.add(R.id.flContent, mFragments[1], "page1").commit();
		}
		// The index must be 0 or 1, because showPage uses both index and 1 - index.
		showPage(getIntent().getIntExtra("index", 0));
	}

	private void showPage(int index) {
		// For example, index 1 shows mFragments[1] and hides mFragments[0].
		getSupportFragmentManager().beginTransaction().show(mFragments[index]).hide(mFragments[1 - index]).commit();
		int red = getResources().getColor(R.color.red);
		int gray = getResources().getColor(R.color.text_light_gray);
		tvItem1.setTextColor(index == 0 ? red : gray);
		tvItem2.setTextColor(index == 1 ? red : gray);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tvItem1:
			showPage(0);
			break;
		case R.id.tvItem2:
			showPage(1);
			break;
		case R.id.title_right_tv:
			CreateBookListActivity.launch(this, 0);
			break;
		default:
			break;
		}
	}
}
