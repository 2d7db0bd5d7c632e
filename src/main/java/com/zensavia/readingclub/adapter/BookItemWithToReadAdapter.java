/*
 * Lists books with a button to add each book to a reading list. On a row with "status" 1 the
 * button shows a grey joined label; on any other status it shows a red bordered add label. One
 * adapter-level click handler reads the row map from the button's tag and passes it to joinToRead.
 * That method posts to the server only when status is not 1. On a success reply it sets the map's
 * status to 1, asks the adapter to redraw, and refreshes the open LatestReadBookActivity if there
 * is one. A loading dialog is shown from the request's start until it succeeds or fails.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.readedbook.LatestReadBookActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

public class BookItemWithToReadAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener{
	/**
	 * The child id sent in every add request made by this adapter.
	 */
	private int childId = 0;
	public BookItemWithToReadAdapter(int childId){
		this.childId = childId;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_book_toreaditem;
	}

	
	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHoler(view);
	}

	
	
	private class ViewHoler extends AbsViewHolder{
		ImageView iv;
		TextView tvName,tvIntro,tvIntro2,tvToReaded;
		
		public ViewHoler(View view) {
			iv=(ImageView) view.findViewById(R.id.iv);
			tvName=(TextView) view.findViewById(R.id.tvName);
			tvIntro=(TextView) view.findViewById(R.id.tvIntro);
			tvIntro2=(TextView) view.findViewById(R.id.tvIntro2);
			tvToReaded=(TextView) view.findViewById(R.id.tvToReaded);
			// All rows share this adapter as their listener, and the row is told apart by the tag
			// set in setValue.
			tvToReaded.setOnClickListener(BookItemWithToReadAdapter.this);
		}

		

		@Override
		public void setValue(Map<String, Object> data) {
			// The tag is set before the null check, so a null row replaces a stale map on the
			// button instead of keeping the old one.
			tvToReaded.setTag(data);
			if(data!=null){
				HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(data, "frontCover"), 160, 224), iv, HImageLoader.createOptions(0,0));
				tvName.setText(JsonUtil.getItemString(data, "name"));
				String author=JsonUtil.getItemString(data, "author");
				String translator=JsonUtil.getItemString(data, "translator");
				// Both names present gives "author,translator"; otherwise the non-empty one is
				// shown.
				if(!TextUtils.isEmpty(author)&&!TextUtils.isEmpty(translator)){
					author+=","+translator;
					tvIntro.setText(author);
				}else{
					tvIntro.setText(TextUtils.isEmpty(author)?translator:author);
				}
				tvIntro2.setText(JsonUtil.getItemString(data, "press"));
				int status = JsonUtil.getItemInt(data, "status");
				// Status 1 shows a plain grey joined label, and any other value shows the red
				// bordered add button.
				if(status==1){
					// Resource 0 removes the border that a reused view may have kept from an
					// unjoined row.
					tvToReaded.setBackgroundResource(0);
					tvToReaded.setText("已入要读");
					tvToReaded.setTextColor(tvToReaded.getResources().getColor(R.color.text_light_gray));
				}else{
					tvToReaded.setBackgroundResource(R.drawable.xml_border_bg8);//判断时把文字要颜色也改了
					tvToReaded.setText("放入要读");
					tvToReaded.setTextColor(tvToReaded.getResources().getColor(R.color.red));
				}
			}
		}
		
	}


	



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// The map comes from the tag set in setValue, so a click acts on the row last bound to
		// this button.
		case R.id.tvToReaded:
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) v.getTag();
			
			joinToRead(v.getContext(), map);
			break;

		default:
			break;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void joinToRead(final Context cxt,final Map<String, Object> map) {
		
		// The id is read from "bookId", not from the "pk" key that the cover adapters use.
		final int bookId = JsonUtil.getItemInt(map, "bookId");
		int status = JsonUtil.getItemInt(map, "status");
		// A row already at status 1 sends nothing, so taps after a successful add do nothing.
		if(status!=1){
			
			// The inner object is turned into a string and stored under "J" with "C" set to 0. For
			// book 42 that gives {"J":"{\"userId\":…,\"childId\":…,\"bookIds\":\"42\"}","C":0},
			// with bookIds sent as a string.
			JsonObject json=new JsonObject();
			JsonObject js=new JsonObject();
			
			js.addProperty("userId", MainActivity.userId);
			js.addProperty("childId", childId);
			js.addProperty("bookIds", bookId+"");
			
			json.addProperty("J", js.toString());
			json.addProperty("C", 0);
			String url="http://www.app-server.example:83/Reading.svc/addToReadBookV3";
			// A new dialog is made for each request; onStart shows it and both onSuccess and
			// onFailure dismiss it.
			final Dialog dialog=Const.createAnimationDailog(cxt);
			XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.POST, url, json.toString(), new RequestCallBack<String>() {

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if (cxt!=null) {
						dialog.dismiss();
						// If the reply does not parse to a map, the dialog is still dismissed but
						// no message is shown and the row stays as it was.
						Map<String, Object> bookmap=JsonUtil.jsonToMap(responseInfo.result);
						if(bookmap!=null){
							// String concatenation turns a missing key into "null", so a reply
							// without M or J fails the checks below.
							String m=""+bookmap.get("M");
							String j=""+bookmap.get("J");
							if(!m.equals("1001")){
								CustomToast.show(cxt, R.drawable.toast_error, "请求失败");
								return;
							}
							if(!"1".equals(j)){
								CustomToast.show(cxt, R.drawable.toast_error, "操作失败");
								return;
							}
							// The status is changed on the tagged map, and notifyDataSetChanged
							// then rebinds the rows so this one shows the joined label.
							map.put("status", 1);
							BookItemWithToReadAdapter.this.notifyDataSetChanged();
							// The static activity reference is refreshed only when it is set.
							if(LatestReadBookActivity.latestReadBookActivity!=null){
								LatestReadBookActivity.latestReadBookActivity.onDataChangeRefresh();
							}
						}
					}
						
				}


				@Override
				public void onStart() {
					if (cxt!=null) {
						dialog.show();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					if (cxt!=null) {
						dialog.dismiss();
					}
				}

			});
		}
	}
}
