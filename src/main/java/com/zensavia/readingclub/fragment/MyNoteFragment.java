/*
 * Shows a paged list of notes from a web service, ten rows per request, either by category (when
 * comeFrom is 2) or from one of the user's own lists chosen by tagId. onViewCreate reads both
 * values from the arguments and then calls onRefresh to load the first page. The base class's
 * bottom-load hook fetches further pages. Both query methods handle responses the same way: the
 * "J" field is Base64-decoded, gunzipped as UTF-8 and parsed into a list of maps for the adapter.
 * The adapter's current row count serves as the next request's offset.
 */
package com.zensavia.readingclub.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.adapter.NoteDetailsAdapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.fragment.base.PullToRefreshBottomLoadFragment;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class MyNoteFragment extends PullToRefreshBottomLoadFragment {
	private NoteDetailsAdapter mAdapter;
	/**
	 * -1 adds the poster header, and queryNotes maps 2, 3 and 4 to its three lists; when the
	 * arguments lack the key it becomes 2.
	 */
	private int tagId;
	private int comeFrom;
	
	@Override
	protected void onViewCreate(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without arguments both fields keep their int default of 0, so the header is skipped and
		// queryNotes runs.
		if(getArguments()!=null){
			this.tagId=getArguments().getInt("tagId", 2);
			this.comeFrom=getArguments().getInt("comeFrom", 0);
		}
		mAdapter=new NoteDetailsAdapter();
		mLoadListView.setAdapter(mAdapter);
		if (tagId == -1) {
			View header = LayoutInflater.from(getActivity()).inflate(
					R.layout.header_note, null);
			ImageView ivPoster = (ImageView) header.findViewById(R.id.ivPoster);
			ivPoster.setImageDrawable(ivPoster.getResources().getDrawable(
					R.drawable.log_poster));
			ivPoster.setOnClickListener(this);
			mLoadListView.addHeaderView(header);
		}
		onRefresh();
	}

	/**
	 * Only stores the new value; no request is made here, so the list changes on the next refresh
	 * or bottom load.
	 */
	public void changeTagId(int tagId){
		if(this.tagId==tagId)
			return;
		this.tagId=tagId;
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivPoster:
			WebNoteActivity.launch(v.getContext(), MyConfig.NOTE_POSTER_ID);
			break;
		}
	}

	@Override
	public void onRefresh() {
		if(mSwipeRefreshLayout!=null)
			mSwipeRefreshLayout.setRefreshing(true);
		// Refresh and bottom load share this branch, so every page of one list comes from the same
		// endpoint.
		if(comeFrom==2)
			queryExperienceByCategory(false);
		else
			queryNotes(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		if(comeFrom==2)
			queryExperienceByCategory(true);
		else
			queryNotes(true);
		
	}
	
	private void queryExperienceByCategory(final boolean isLoadMore){
		// With 10 rows already loaded, the next request ends in "/10/10".
		int offset = isLoadMore ? mAdapter.getCount() : 0;
		String url="http://api.readingclub.example:83/Reading.svc/queryExperienceByCategoryV2/"+MainActivity.userId+"/"+tagId+"/"+offset+"/"+10;
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The response can arrive after the fragment is detached; getActivity() is then
				// null and all UI work is skipped.
				if(getActivity()==null)
					return;
				// The loading state ends before parsing, so it also stops when the status check
				// below rejects the reply.
				endLoad(true);
				Map<String,Object> resultMap = JsonUtil.jsonToMap(responseInfo.result); 
				if(resultMap!=null){
					// A missing "M" concatenates to "null", so it fails this check like any other
					// code and the list is left unchanged.
					if(!(resultMap.get("M") + "").equals("1001")){
						CustomToast.showWorningToast(getActivity(), "请求失败！");
						return;
					}
					String data = resultMap.get("J") + "";
					List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
							.uncompressToString(Base64.decode(data), "UTF-8"));
					// A null list from parsing leaves both the rows and the load-more state as
					// they were.
					if(datas!=null){
						if(!isLoadMore)
							mAdapter.clear(mLoadListView);
						mAdapter.setData(datas);
						// A full page of 10 keeps bottom loading on; a reply with 7 rows turns it
						// off.
						mLoadListView.hasMoreLoad(datas != null&& datas.size() >= 10);
					}
				}
			}

			@Override
			public void onStart() {
				if(getActivity()==null)
					return;
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if(getActivity()==null)
					return;
				endLoad(false);
			}
		});
	}
	
	
	/**
	 * Per the inline comments, tagId 2 queries published notes, 3 favourites and 4 drafts.
	 */
	private void queryNotes(final boolean isLoadMore){
		String strServerUrl="";
		if (tagId == 2) {
			strServerUrl = "http://api.readingclub.example:83/Reading.svc/queryMyPublishExperience";//我发表的
		}
		if (tagId == 3) {
			strServerUrl = "http://api.readingclub.example:83/Reading.svc/queryMyFavoriteExperience";//我收藏的
		}
		if (tagId == 4) {
			strServerUrl = "http://api.readingclub.example:83/Reading.svc/queryMyDraftExperience";//草稿箱
		}
		
		// 根据标签取数据
		int offset = isLoadMore ? mAdapter.getCount() : 0;
		String url=strServerUrl+"/"+MainActivity.userId+"/"+offset+"/"+10; 
		XutilsHttpClient.sendHttpJson(getActivity(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(getActivity()==null)
					return;
				endLoad(true);
				Map<String,Object> resultMap = JsonUtil.jsonToMap(responseInfo.result); 
				if(resultMap!=null){
					if(!(resultMap.get("M") + "").equals("1001")){
						CustomToast.showWorningToast(getActivity(), "请求失败！");
						return;
					}
					String data = resultMap.get("J") + "";
					List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
							.uncompressToString(Base64.decode(data), "UTF-8"));
					if(datas!=null){
						if(!isLoadMore)
							mAdapter.clear(mLoadListView);
						mAdapter.setData(datas);
						mLoadListView.hasMoreLoad(datas != null&& datas.size() >= 10);
					}
				}
			}

			@Override
			public void onStart() {
				if(getActivity()==null)
					return;
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				// On failure the rows stay, and endLoad receives false instead of true.
				if(getActivity()==null)
					return;
				endLoad(false);
			}
		});
	}
}
