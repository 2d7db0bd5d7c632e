package com.zensavia.readingclub.activity.base;

import android.app.Dialog;

import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.Map;

/**
 * The reply to a request sent from owner with a waiting dialog: the dialog shows while the
 * request runs; a reply of M 1001 (and J 1 when needsJOne) calls onDone with J, any other reply
 * shows failText. Nothing happens once owner is destroyed.
 */
public abstract class DialogRequestCallBack extends RequestCallBack<String> {
	private final BaseActivity owner;
	private final Dialog dialog;
	private final String failText;
	private final boolean needsJOne;

	public DialogRequestCallBack(BaseActivity owner, String failText, boolean needsJOne) {
		this.owner = owner;
		this.dialog = Const.createAnimationDailog(owner);
		this.failText = failText;
		this.needsJOne = needsJOne;
	}

	/** The request succeeded; data is the reply's J. */
	protected abstract void onDone(String data);

	@Override
	public void onStart() {
		if (owner.activity != null)
			dialog.show();
	}

	@Override
	public void onSuccess(ResponseInfo<String> responseInfo) {
		if (owner.activity == null)
			return;
		dialog.dismiss();
		Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
		if (resultMap == null)
			return;
		if (!("" + resultMap.get("M")).equals("1001") || (needsJOne && !("" + resultMap.get("J")).equals("1"))) {
			CustomToast.showWorningToast(owner.activity, failText);
			return;
		}
		onDone("" + resultMap.get("J"));
	}

	@Override
	public void onFailure(HttpException error, String msg) {
		if (owner.activity != null)
			dialog.dismiss();
	}
}
