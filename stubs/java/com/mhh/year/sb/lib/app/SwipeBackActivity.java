/*
 * Stand-in for the SwipeBack library's SwipeBackActivity (com.mhh.year.sb.lib.app), the base of
 * BaseBackActivity. No caller uses the swipe-to-close gesture, so this is a plain activity on top
 * of the app's BaseActivity, whose members (activity, setTitle, initTitle, hideSoftInput,
 * createYesNoDialog, mHaveTitleView) its subclasses use.
 */
package com.mhh.year.sb.lib.app;

import com.zensavia.readingclub.activity.base.BaseActivity;

public abstract class SwipeBackActivity extends BaseActivity {
}
