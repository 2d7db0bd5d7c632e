package com.zensavia.readingclub.activity.base;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zensavia.readingclub.R;

/**
 * The comment bar at the bottom of a screen: an input and a send button, built inside the given
 * container. The screen (an ActivityEvent) gets the send as onCommentBtnClick(input, atUserId as
 * Long, text).
 */
public class CommentView implements View.OnClickListener {
	private final EditText mEt;
	private long mAtUserId;

	public CommentView(View root) {
		if (((ViewGroup) root).getChildCount() == 0) {
			LayoutInflater.from(root.getContext()).inflate(R.layout.layout_comment, (ViewGroup) root, true);
		}
		mEt = (EditText) root.findViewById(R.id.etContent);
		root.findViewById(R.id.btnComment).setOnClickListener(this);
	}

	public EditText getEt() {
		return mEt;
	}

	/**
	 * Fills the input with txt and addresses the comment: with a user name the hint reads as a
	 * reply to that user, whose id is sent with the comment; without one it is a plain comment.
	 */
	public void setTxt(String txt, int atUserId, String atUserName) {
		mAtUserId = atUserId;
		mEt.setText(txt);
		mEt.setSelection(mEt.length());
		mEt.setHint(TextUtils.isEmpty(atUserName) ? "写评论..." : "回复 " + atUserName + "：");
	}

	@Override
	public void onClick(View v) {
		((ActivityEvent) v.getContext()).onCommentBtnClick(mEt, mAtUserId, mEt.getText().toString().trim());
	}
}
