/*
 * Shows the discussion tab's DiscussFragment in a FrameLayout built in code. While it is alive, a
 * static field points to this screen so other screens can ask it to refresh. Each public method
 * passes its refresh on to the fragment.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.fragment.DiscussFragment;

/**
 * 讨论 as a page of its own: the discussion tab's DiscussFragment, with a way back.
 */
public class DiscussionActivity extends BaseBackActivity {

	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive.
	 */
	public static DiscussionActivity discussionActivity;
	private DiscussFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		discussionActivity = this;
		FrameLayout content = new FrameLayout(this);
		content.setId(R.id.content);
		setContentView(content);
		mFragment = (DiscussFragment) getSupportFragmentManager().findFragmentById(R.id.content);
		// Reusing a fragment already in R.id.content stops a restored fragment from being added a
		// second time when the activity is recreated.
		if (mFragment == null) {
			mFragment = new DiscussFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.content, mFragment).commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared before the base teardown, so callers that check this field for null stop
		// reaching a screen that is closing.
		discussionActivity = null;
		super.onDestroy();
	}

	/** A topic was posted. */
	public void refreshAllDiscussion() {
		mFragment.refreshAllDiscussion();
	}

	/** The followed boards changed. */
	public void refreshTopics() {
		mFragment.refreshTopics();
	}

	public void successLoginRefresh() {
		mFragment.onRefresh();
	}
}
