/*
 * A score screen with two tabs: each radio change builds a new ScoreFragment with type 1 or 2 and
 * replaces the container with it. The title button opens FreeGetBookActivity.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RadioGroup;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.freebook.FreeGetBookActivity;
import com.zensavia.readingclub.fragment.ScoreFragment;

/**
 * 我的积分：积分明细（type 1）与兑换记录（type 2）；右上角去兑换赠书
 */
public class ScoreActivity extends BaseBackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_score);
		setTitle("我的积分");
		findViewById(R.id.title_right_tv).setOnClickListener(this);
		RadioGroup rgScore = (RadioGroup) findViewById(R.id.rgScore);
		rgScore.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than rbScoreExchange maps to type 1.
				showType(checkedId == R.id.rbScoreExchange ? 2 : 1);
			}
		});
		// The first tab is shown directly, since the listener fires only on later changes.
		showType(1);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_right_tv) {
			FreeGetBookActivity.launch(this);
		}
	}

	private void showType(int type) {
		Fragment fragment = new ScoreFragment();
		Bundle args = new Bundle();
		args.putInt("type", type);
		fragment.setArguments(args);
		// Each switch builds a new fragment, so the previous tab's state is lost;
		// commitAllowingStateLoss lets the switch go through even after the activity state has
		// been saved.
		getSupportFragmentManager().beginTransaction().replace(R.id.score_content, fragment).commitAllowingStateLoss();
	}
}
