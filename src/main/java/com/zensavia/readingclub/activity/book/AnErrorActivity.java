/*
 * Collects a book error report: a grid of fixed category labels the user toggles, plus a free-text
 * description, which are posted to a reading-service endpoint. onCreate needs the "id" extra and
 * parses the "bookInfo" JSON given to launch. The adapter's mSelectList holds the current
 * selection and is read by onClick and addError when the title-bar button is tapped. addError
 * builds a JSON request, shows a loading dialog while it runs, and finishes the screen only when
 * the server reports success. A second button hands the same book JSON to PerfectBookActivity
 * instead.
 */
package com.zensavia.readingclub.activity.book;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnErrorActivity extends ChoosePhotoActivity{
	/**
	 * Set in onCreate and cleared in onDestroy, so it refers to the live report screen and is null
	 * when none is open.
	 */
	public static AnErrorActivity anErrorActivity;
	/**
	 * -1 marks a missing "id" extra; onCreate finishes at once in that case.
	 */
	private int bookId = -1;
	private String mBookInfo = "";
	private GridView mGridView;
	private AnErrorAdapter mAdapter;
	private SingleChoosePopup mSingleChoosePopup;
	/**
	 * The extra keys "id" and "bookInfo" must match what onCreate reads; bookInfo is the book's
	 * JSON, parsed for isEnglish and passed unchanged to PerfectBookActivity.
	 */
	public static void launch(Context cxt, int bookId, String bookInfo) {
		Intent intent = new Intent(cxt, AnErrorActivity.class);
		intent.putExtra("id", bookId);
		intent.putExtra("bookInfo", bookInfo);
		cxt.startActivity(intent);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anerror);
		bookId = getIntent().getIntExtra("id", bookId);
		if(bookId == -1){
			finish();
			return;
		}
		// Assigned only after the id check, so an instance that finishes at once is never
		// published.
		anErrorActivity = this;
		mBookInfo = getIntent().getStringExtra("bookInfo");
		Map<String, Object> bookMap = JsonUtil.jsonToMap(mBookInfo);
		setTitle("图书报错");
		TextView tvRight = (TextView)findViewById(R.id.title_right_tv);
		tvRight.setVisibility(View.VISIBLE);
		tvRight.setText("提交");
		mGridView = (GridView)findViewById(R.id.gridview);
		mAdapter = new AnErrorAdapter(JsonUtil.getItemInt(bookMap, "isEnglish"));
		mGridView.setAdapter(mAdapter);
		findViewById(R.id.tvEdit).setOnClickListener(this);
		tvRight.setOnClickListener(this);
	}
	
	/**
	 * Adapter over 13 fixed category labels; selection lives in mSelectList rather than in the
	 * views, so recycled cells restore their state in setValue.
	 */
	private class AnErrorAdapter extends BaseListAdapter<String>{
		public AnErrorAdapter(int isEnglish){
			addItem("书名");
			addItem("封面");
			addItem("作者/译者");
			addItem("出版社");
			addItem("出版时间");
			addItem("丛书名");
			addItem("开本");
			addItem("页数");
			addItem("字数");
			addItem("图书介绍");
			addItem("目录");
			addItem("装帧");
			addItem("语言");
			// Holds labels in the order they were tapped, and addError joins them in that same
			// order.
			mSelectList = new ArrayList<String>();
		}
		public final List<String> mSelectList;

		
		private class ViewHolder extends AbsViewHolder implements View.OnClickListener{
			TextView cbx;
			String item;
			public ViewHolder(View view) {
				super();
				cbx = (TextView) view.findViewById(R.id.cbx);
				cbx.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// item stays null until setValue binds a label; after the toggle,
				// notifyDataSetChanged rebinds visible cells so each selected flag follows
				// mSelectList.
				if(item != null){
					if(mSelectList.contains(item)){
						mSelectList.remove(item);
					}else{
						mSelectList.add(item);
					}
					notifyDataSetChanged();
				}
			}

			@Override
			public void setValue(String item) {
				this.item = item;
				cbx.setText(item);
				cbx.setSelected(item != null&&mSelectList.contains(item));
			}
			
		}

		@Override
		protected int getLayoutId() {
			return R.layout.adapter_anerror_item;
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new ViewHolder(view);
		}
		
	}

	@Override
	protected void onDestroy() {
		anErrorActivity = null;
		super.onDestroy();
	}



	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_right_tv:
			dismissPopup();
			// At least one category is required; the description field may be left empty.
			if(mAdapter.mSelectList != null && mAdapter.mSelectList.size() != 0){
				addError();
			}else{
				CustomToast.showWorningToast(this, "请选择错误类型");
			}
			break;
		case R.id.tvEdit:
			PerfectBookActivity.launch(activity,mBookInfo);
			break;
		}
	}


	private void dismissPopup(){
		if(mSingleChoosePopup != null&&mSingleChoosePopup.isShowing()){
				mSingleChoosePopup.dismiss();
				mSingleChoosePopup = null;
		}
	}

	private void addError() {
		List<String> el = mAdapter.mSelectList;
		int len = el == null?0:el.size();
		String error = "";
		// Comma-joins the labels, e.g. tapping 书名 then 页数 gives "书名,页数"; a single label gets no
		// comma.
		for(int i =0;i < len;i++){
			String e = el.get(i);
			error += e;
			if(i<len-1){
				error += ",";
			}
		}
		String content = ((EditText)findViewById(R.id.et)).getText().toString();
		JsonObject jsonObject = new JsonObject();
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("user_id", MainActivity.userId);
		dataObject.addProperty("book_id", bookId);
		dataObject.addProperty("error", error);
		dataObject.addProperty("description", content);
		// The data object is sent as a JSON string in field "J" of the outer object, not as a
		// nested object, alongside "C" set to 0.
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://reading.example:83/Reading.svc/reportBookError";
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,jsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Each callback returns early when the activity reference is null, so it does no
				// dialog or toast work in that state.
				if (AnErrorActivity.this.activity == null) {
					return;
				}
				dialog.dismiss();
				//M:结果编码，J:返回结果
				Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				// If the response does not parse into a map, the dialog is closed but no message
				// is shown.
				if(resultMap != null){
					// Appending "" turns a missing key into "null", which fails the check; success
					// needs M "1001" and J "1" together.
					String resultCode = resultMap.get("M")+"";
					String j = resultMap.get("J")+"";
					if(resultCode.equals("1001")&&j.equals("1")){
						CustomToast.showRightToast(activity, "谢谢你的反馈，我们会尽快处理");
						finish();
					}else{
						CustomToast.showWorningToast(activity, "提交失败");
					}
				}
			}

			@Override
			public void onStart() {
				if (AnErrorActivity.this.activity == null) {
					return;
				}
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (AnErrorActivity.this.activity == null) {
					return;
				}
				// A network failure only closes the dialog, leaving the screen open with its
				// selection intact.
				dialog.dismiss();
			}
		});
	}



}
