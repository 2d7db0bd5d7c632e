/*
 * Swipe-back base with an empty onClick, so subclasses need not handle clicks.
 */
package com.zensavia.readingclub.activity.base;

import android.view.View;

import com.mhh.year.sb.lib.app.SwipeBackActivity;

public abstract class BaseBackActivity extends SwipeBackActivity {
    @Override
    public void onClick(View v) {

    }
}
