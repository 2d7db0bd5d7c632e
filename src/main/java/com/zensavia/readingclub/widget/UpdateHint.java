/*
 * Shows a dialog asking the user to update, with a notice text and two buttons whose captions
 * depend on the update type. The constructor stores the notice and whether touching outside
 * cancels; onCreate inflates the layout and wires both buttons to onClick. Show picks the
 * captions, shows the dialog and then fills in the texts. Subclasses decide what the confirm
 * button (refresh) and the cancel button (pricancel) do.
 */
package com.zensavia.readingclub.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.MyLog;

public abstract class UpdateHint extends Dialog implements android.view.View.OnClickListener{
	/**
	 * Type codes for Show: the first pairs the update caption with a later choice, the second with
	 * an exit choice.
	 */
	public static final int SOFTWAREUPADATE = 6;
	public static final int FORSESOFTWAREUPDATE = 7;
	private Context context;
	private boolean isTouchCancel = true;
	private String notice;
	private TextView noticeText;
	private TextView okBtnText;
	private TextView cancelBtnText;
	public UpdateHint(Context context, boolean istouchCancel, String notice) {
		super(context,R.style.FunctionDialog);
		MyLog.v("Errorhint", "Errorhint()");
		this.context = context;
		this.isTouchCancel = istouchCancel;
		this.notice = notice;
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MyLog.v("Errorhint", "----onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_hint);	
		setCanceledOnTouchOutside(isTouchCancel);
		noticeText = ((TextView) findViewById(R.id.dialog_notice_text));
		okBtnText = (TextView) findViewById(R.id.ok_btn_text);
		cancelBtnText = (TextView) findViewById(R.id.cancel_btn_text);
		findViewById(R.id.dialog_hint_cancel).setOnClickListener(this);
		findViewById(R.id.dialog_hint_refresh).setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.dialog_hint_refresh:
			refresh();
			break;
		// The dialog is dismissed before pricancel runs.
		case R.id.dialog_hint_cancel:
			dismiss();
			pricancel();
			break;
		}

	}
	/**
	 * show() comes before the texts are set because the views are looked up in onCreate, which a
	 * dialog runs on its first show; any other type keeps the layout's own button captions.
	 */
	public void Show(int type) {
		MyLog.v("Errorhint", "----type = " + type);
		if(context==null){
			return;
		}
		String okText=null;
		String cancelText=null;
		
		switch (type) {
		
		case SOFTWAREUPADATE:
			okText = context.getResources().getString(R.string.soft_update_updatebtn);
			cancelText = context.getResources().getString(R.string.soft_update_later);			
			break;
			
		case FORSESOFTWAREUPDATE:
			okText = context.getResources().getString(R.string.soft_update_updatebtn);
			cancelText = context.getResources().getString(R.string.update_exit);		
			break;
		}
		
		if(this!=null)
		show();
		MyLog.v("Errorhint", "----str = " + notice + ",noticeText = " + noticeText + ", str1 = " + okText);
		noticeText.setText(notice);
		if (okText != null) {
			okBtnText.setText(okText);
		}
		if (cancelText != null) {
			cancelBtnText.setText(cancelText);
		}
		
	}
	
	protected abstract void refresh();	 
	protected abstract void pricancel();
	
}
