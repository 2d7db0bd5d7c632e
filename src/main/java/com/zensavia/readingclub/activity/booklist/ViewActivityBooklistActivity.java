/*
 * Shows one activity booklist fetched from the server. onCreate reads the booklist id from the
 * launching intent, builds a header above the list and calls onRefresh, which clears the adapter
 * and sends one GET request. A successful response fills the header, stores booklistMap and gives
 * the parsed books to the adapter. The share click reads booklistMap, and the avatar and name
 * clicks read the user id that the response stored as a tag. The static instance field is set in
 * onCreate and cleared in onDestroy.
 */
package com.zensavia.readingclub.activity.booklist;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseShareActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.adapter.ViewActivityBooklistAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 查看书单		
 *
 */
public class ViewActivityBooklistActivity extends BottomLoadActivity {
	/** 查看书单ViewActivityBooklist实例（用于判定是否销毁） */
	public static ViewActivityBooklistActivity viewActivityBooklistActivity;
	/** 书单Id */
	private int mBooklistId = -1;
	/**
	 * Stays GONE until a response holds at least one booklist, so a failed or empty load shows no
	 * blank header.
	 */
	private View header; 
	private TextView tvDes;
	private ImageView ivUserHead;
	private TextView tvUserName;
	private TextView tvAge;
	private Button btnEdit;
	private ImageView ivRight;
	/**
	 * First element of the decoded response. It is null until a load succeeds, which the share
	 * click checks before building its payload.
	 */
	private Map<String, Object> booklistMap;
	// 适配器
	private ViewActivityBooklistAdapter mAdapter;
	/**
	 * Puts the id under "booklistId", the key onCreate reads. If the extra is missing, mBooklistId
	 * keeps -1.
	 */
	public static void launch(Context cxt,int booklistId){
		Intent intent = new Intent(cxt,ViewActivityBooklistActivity.class);
		intent.putExtra("booklistId", booklistId);
		cxt.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bottom_load);
		mBooklistId = getIntent().getIntExtra("booklistId", mBooklistId);
		// Non-null only while this screen exists, since onDestroy sets it back to null.
		viewActivityBooklistActivity = this;
		setTitle("");
		ivRight = (ImageView) findViewById(R.id.title_right);
		ivRight.setImageResource(R.drawable.icon_share);
		ivRight.setVisibility(View.VISIBLE);
		ivRight.setOnClickListener(this);
		header = LayoutInflater.from(this).inflate(R.layout.header_activity_booklist_view, null);
		header.setVisibility(View.GONE);
		// Added before setAdapter below, because older Android ListView versions reject header
		// views added after an adapter is set.
		mLoadListView.addHeaderView(header);
		tvDes = (TextView) header.findViewById(R.id.tvDes);
		ivUserHead = (ImageView) header.findViewById(R.id.ivUserHead);
		tvUserName = (TextView) header.findViewById(R.id.tvUserName);
		tvAge = (TextView) header.findViewById(R.id.tvAge);
		btnEdit = (Button) header.findViewById(R.id.btnEdit);
		// Both views get the booklist owner's userId as their tag in onSuccess. onClick reads that
		// tag to open the owner's page.
		ivUserHead.setOnClickListener(this);
		tvUserName.setOnClickListener(this);
		btnEdit.setOnClickListener(this);
		
		mAdapter=new ViewActivityBooklistAdapter();
		mLoadListView.setAdapter(mAdapter);
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		// onBottomLoad is empty, so this list has no paging. Every book arrives in one response.
		mLoadListView.hideBottomView();
		mLoadListView.setBackgroundColor(getResources().getColor(R.color.white));
		onRefresh();
	}
	/**
	 * Clears the old rows first so a refresh replaces the earlier result instead of adding to it.
	 */
	public void onRefresh() {
		mAdapter.clear();
		view2017BookRecommendBooklist();
	}
	
	@Override
	public void onBottomLoad(ListView listView) {
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		viewActivityBooklistActivity = null;
	}
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_right:
			if(booklistMap == null) return;
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", "2017我们读过最棒的10本书");
			map.put("share_content", JsonUtil.getItemString(booklistMap, "description"));
			map.put("url", "http://www.booksite.example:83/web/activitybooklist.aspx?booklistId="+mBooklistId);
			// The share image is the cover of the first book parsed from bookArrayJson.
			List<Map<String, Object>> booklist = JsonUtil.jsonToList(JsonUtil.getItemString(booklistMap, "bookArrayJson"));
			map.put("imagePath", HImageLoader.getBookImgUrl(JsonUtil.getItemString(booklist.get(0), "frontCover")));
			BaseShareActivity.launch(this, map);
			break;
		case R.id.tvUserName:
		case R.id.ivUserHead:
			// The tag is null until a load succeeds, so taps before that do nothing.
			if(v.getTag() != null)
				OtherPersonActivity.launch(activity,Integer.parseInt(v.getTag().toString()));
			break;
		case R.id.btnEdit:
			// The button is visible only when the booklist's userId belongs to the local user, as
			// set in onSuccess.
			CreateActivityBooklistActivity.launch(activity, mBooklistId);
			break;
		default:
			break;
		}
	}

	
	/**
	 * Sends a GET with an empty JSON body. The dialog is shown in onStart and dismissed on both
	 * success and failure, and each callback runs only while activity is non-null.
	 */
	private void view2017BookRecommendBooklist(){
		String url = "http://www.booksite.example:83/Reading.svc/view2017BookRecommendBooklist/"+mBooklistId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET,url, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(activity != null){
					dialog.dismiss();
					endLoad(true);
					Map<String, Object> resultMap=JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						// Appending "" turns a missing M into the string "null", so a response
						// without M also counts as a failure.
						if(!(resultMap.get("M")+"").equals("1001")){
							CustomToast.showWorningToast(activity, "请求失败！");
							return;
						}
						// J is Base64-decoded, gunzipped as UTF-8 and parsed as a JSON list. Only
						// its first element is used.
						String data = resultMap.get("J")+"";
						List<Map<String, Object>> datas=JsonUtil.jsonToList(
								MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
						if(datas != null && datas.size() > 0){
							header.setVisibility(View.VISIBLE);
							booklistMap = datas.get(0);
							String bookJson = JsonUtil.getItemString(booklistMap, "bookArrayJson");
							String strDes = JsonUtil.getItemString(booklistMap, "description");
							tvDes.setVisibility(StringUtil.isNullOrEmpty(strDes) ? View.GONE : View.VISIBLE);
							tvDes.setText(strDes);
							int userId = JsonUtil.getItemInt(booklistMap, "userId");
							ivUserHead.setTag(userId);
							tvUserName.setTag(userId);
							HImageLoader.displayImage(HImageLoader.getHeadUrl(userId,
								JsonUtil.getItemString(booklistMap, "userPicture")), ivUserHead, HImageLoader.createOptions(0, 0), 80, 80);
							tvUserName.setText(JsonUtil.getItemString(booklistMap, "userName"));
							tvAge.setText(JsonUtil.getItemString(booklistMap, "childAge"));
							btnEdit.setVisibility(MainActivity.isLocalUser(userId) ?  View.VISIBLE : View.GONE);
							// The books are a JSON string nested inside the booklist entry, so
							// they need a second parse.
							List<Map<String, Object>> listBooks = JsonUtil.jsonToList(bookJson);
							mAdapter.setData(listBooks);
						}

					}
				}

			}
			
			@Override
			public void onStart() {
				if(activity != null){
					dialog.show();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				// A failure only closes the dialog and ends the load. No toast is shown.
				if(activity != null){
					dialog.dismiss();
					endLoad(false);
				}
			}
		});
	}
}
