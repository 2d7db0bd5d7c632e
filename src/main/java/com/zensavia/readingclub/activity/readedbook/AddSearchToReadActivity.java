/*
 * A search screen for marking books as wanted for one child. It reuses the parent search activity
 * but adds two entry points: scanning a code, and choosing from a store list. launch packs the
 * request code, child id and child name into extras and starts the screen for a result, using that
 * same code as the request code. onCreate reads these extras into the inherited fields before
 * super.onCreate runs, so they are set for the parent's own setup. A successful pick from a child
 * screen refreshes the latest-read list, if one is open, and closes this screen.
 */
package com.zensavia.readingclub.activity.readedbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseBooksFromStoreActivity;
import com.zensavia.readingclub.activity.tabmy.SearchBookWithToReadActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.utils.DialogUtil;

public class AddSearchToReadActivity extends SearchBookWithToReadActivity{

	public static final int CODE_MARK_TO_READ=56;//添加想读
	public static AddSearchToReadActivity addSearchToReadActivity;
	
	private String childName;
	private TextView tvItem1,tvItem2;
	
	public static void launch(Activity activity,int code,int childId,String childName){
		Intent intent=new Intent(activity,AddSearchToReadActivity.class);
		intent.putExtra("code", code);
		intent.putExtra("childId", childId);
		intent.putExtra("childName", childName);
		activity.startActivityForResult(intent, code);
	}
	
	/**
	 * Ignores the requested layout id, so any setContentView call, including the parent's, loads
	 * this screen's layout.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.activity_addsearchtoread);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent=getIntent();
		if(intent==null){
			finish();
		}else{
			// Missing extras fall back to -1 for both code and childId.
			code=intent.getIntExtra("code", -1);
			childId=intent.getIntExtra("childId", -1);
			childName=intent.getStringExtra("childName");
			super.onCreate(savedInstanceState);
			// et comes from the parent and exists only after super.onCreate has run, hence this
			// order.
			et.setHint("书名、作者或ISBN");
			
			tvItem1=(TextView) findViewById(R.id.tvItem1);
			tvItem2=(TextView) findViewById(R.id.tvItem2);
	
			// Cleared again in onDestroy, so the static field is null whenever no instance is
			// alive.
			addSearchToReadActivity = this;
	
			tvItem1.setOnClickListener(this);
			tvItem2.setOnClickListener(this);
			findViewById(R.id.iv_back).setOnClickListener(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		addSearchToReadActivity = null;
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		// Returns RESULT_OK with isCancel set to true to the caller, then closes.
		case R.id.title_right_tv:
        {
			Intent intent = new Intent();
			intent.putExtra("isCancel", true);
			setResult(RESULT_OK, intent);
			finish();
			break;
        }
		case R.id.tvItem1:
			SweepCodeActivity.launch(activity,26,"添加图书",childId,childName);
			break;
		case R.id.tvItem2:
			// Forwards this screen's own request code and child details, so the store screen's
			// result comes back to onActivityResult here.
			ChooseBooksFromStoreActivity.launch(this,code,childId,childName);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			// The success flag is checked first. The camera check runs only for the scan request
			// code and only when no success flag was returned.
			if(data != null && data.getBooleanExtra("addtoreadchoosesuccess", false)){
				if (LatestReadBookActivity.latestReadBookActivity!=null) {
					LatestReadBookActivity.latestReadBookActivity.onDataChangeRefresh();
				}
				finish();
			}else if (requestCode == MyConfig.REQUEST_SWEEPCODE) {//相机权限禁用
				// A DisallowedCamera extra of 1 shows the alert dialog; any other value, or a
				// missing extra (default 0), does nothing.
				if (data != null && data.getIntExtra("DisallowedCamera", 0) == 1) {
					DialogUtil.showAlertDialog(activity);
				}
			}
		}
	}
}
