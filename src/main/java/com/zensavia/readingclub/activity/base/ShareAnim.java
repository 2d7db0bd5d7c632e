/*
 * Plays paired slide animations on two views. Entering slides the second view up from below the
 * parent while the first view gives a short upward nudge near the end. Leaving nudges the first
 * view, then slides the second down and hides it. The three animations are built once and reused,
 * so each call only resets start offsets before starting them.
 */
package com.zensavia.readingclub.activity.base;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 分享时两个视图的进入/退出平移动画
 */
public class ShareAnim {

	private final TranslateAnimation mTranslateAnimation2;
	private final TranslateAnimation mTranslateAnimation;
	private final View mView1;
	private final View mView2;
	private final Animation mTranslateAnimation3;

	public  ShareAnim(final View v1, final View v2) {
		mView1 = v1;
		mView2 = v2;
		// Vertical only: starts one parent height below its resting place and ends there, over 400
		// ms.
		mTranslateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		mTranslateAnimation.setDuration(400);

		// Moves down by the view's own height; the listener hides the second view once it has
		// moved out.
		mTranslateAnimation2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		mTranslateAnimation2.setDuration(400);
		mTranslateAnimation2
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation arg0) {

					}

					@Override
					public void onAnimationRepeat(Animation arg0) {

					}

					@Override
					public void onAnimationEnd(Animation arg0) {
						mView2.setVisibility(View.INVISIBLE);
					}
				});
		// A 100 ms nudge up by a tenth of the view's own height; with no fill-after set, the view
		// returns to place when it ends.
		mTranslateAnimation3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_SELF, -0.1f);
		mTranslateAnimation3.setDuration(100);

	}

	/**
	 * 进入
	 */
	public void inAnim() {
		mView1.clearAnimation();
		mView2.clearAnimation();
		// Both views are made visible because a previous exit left the second view invisible.
		mView1.setVisibility(View.VISIBLE);
		mView2.setVisibility(View.VISIBLE);
		// A 350 ms delay runs the nudge during the last 50 ms of the 400 ms slide-in, finishing at
		// 450 ms.
		mTranslateAnimation3.setStartOffset(350);
		mTranslateAnimation.setStartOffset(0);
		mView1.startAnimation(mTranslateAnimation3);
		mView2.startAnimation(mTranslateAnimation);
	}

	/**
	 * 退出
	 */
	public void outAnim() {
		mView1.clearAnimation();
		mView2.clearAnimation();
		mView1.setVisibility(View.VISIBLE);
		mView2.setVisibility(View.VISIBLE);
		mTranslateAnimation3.setStartOffset(0);
		// The slide-out starts 90 ms in, just before the 100 ms nudge of the first view ends.
		mTranslateAnimation2.setStartOffset(90);
		mView1.startAnimation(mTranslateAnimation3);
		mView2.startAnimation(mTranslateAnimation2);
	}

}
