/*
 * Callbacks for showing a comment view and for its back and send buttons.
 */
package com.zensavia.readingclub.activity.base;

public interface ActivityEvent {
	void onShowCommentView(Object... objs);

	void onCommentBackBtnClick();

	void onCommentBtnClick(Object... objs);
}
