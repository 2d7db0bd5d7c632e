/*
 * Shows the books under one tag for a given user, split into two tabs whose labels carry counts.
 * On create the activity first fetches both counts. Only after that reply arrives does initData
 * load the first page of the list. Tab clicks and bottom scrolls then page through
 * queryScoreBookUnderTag ten rows at a time, using the adapter's current row count as the offset.
 * A sequence counter shared by initData and the list callback lets late replies for an earlier tab
 * be dropped, and every reply's J field is Base64 text of gzip-compressed JSON that is unpacked
 * before use.
 */
package com.zensavia.readingclub.activity.tabreading;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.adapter.FindBookTagAgeBooksAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class SingleTagActivity extends BottomLoadActivity {

	/**
	 * User whose books are listed. It is read from the launch intent and stays 0 when the extra is
	 * missing. It is also compared with the local user to choose the first tab's label.
	 */
	private int mUserId = 0;
	private TextView tv1;
	private TextView tv2;
	private TextView tvLine1;
	private TextView tvLine2;
	private TextView tvNoData;
	private FindBookTagAgeBooksAdapter mAdapter;

	/**
	 * Selected tab: 1 for tv1, 2 for tv2. It is taken from the clicked view's tag and sent as a
	 * path segment of the list query; any other value leaves both tabs unhighlighted.
	 */
	private int mSelectType = 1;

	/**
	 * Bumped by each tab reset so that list replies carrying an older number are ignored.
	 */
	private int mQuerySeq = 0;

	protected int mTagId = 0;

	/**
	 * Starts the screen; the extra keys used here must match the ones onCreate reads.
	 */
	public static void launch(Context cxt, int userId, int tagId, String tagName)
    {
        Intent intent = new Intent(cxt, SingleTagActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("tagId", tagId);
        intent.putExtra("tagName", tagName);
        cxt.startActivity(intent);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUserId = getIntent().getIntExtra("userId", mUserId);
		mTagId = getIntent().getIntExtra("tagId", mTagId);

		setContentView(R.layout.activity_single_tag);
		setTitle(getIntent().getStringExtra("tagName"));
		
		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		tvLine1 = (TextView) findViewById(R.id.tvLine1);
		tvLine2 = (TextView) findViewById(R.id.tvLine2);
		tv1.setOnClickListener(this);
		tv2.setOnClickListener(this);
		
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		tvNoData.setText("暂无记录");
		
		//init list
		mAdapter = new FindBookTagAgeBooksAdapter();
		mLoadListView.setDividerHeight(0);
		mLoadListView.setSelector(R.color.transparent);
		mLoadListView.setAdapter(mAdapter);
		
		// The tab style is drawn before any request, but the list is not loaded here.
		// getScoreBookCountUnderTag calls initData once the counts arrive, so nothing is listed if
		// that request fails or returns no rows.
		setSelectedStyle();
		getScoreBookCountUnderTag();
	}
	
	/**
	 * With no rows, shows the empty-state text and hides the list footer; otherwise hides the
	 * empty-state text.
	 */
	protected void notifyData() 
	{
		if (mAdapter != null && mAdapter.getCount() == 0) 
		{
			mLoadListView.hideBottomView();
			tvNoData.setVisibility(View.VISIBLE);
		}
		else 
		{
			tvNoData.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv1:
		case R.id.tv2:
			// Each tab view's tag must hold an integer string: a missing tag throws on toString
			// and a non-numeric one makes parseInt throw.
			mSelectType = Integer.parseInt(v.getTag().toString());
			setSelectedStyle();
			initData();
			break;
		}
	}

	/**
	 * Resets the list for a new tab. The counter bump invalidates replies still in flight, and
	 * clearing the adapter first makes the next query ask from offset 0.
	 */
	private void initData() 
	{
		mQuerySeq++;
		mAdapter.clear();
		mLoadListView.hasMoreLoad(true);
		queryScoreBookUnderTag(true, true);
	}

	/**
	 * Greys both tabs and removes both underlines, then paints only the tab matching mSelectType
	 * red, so switching tabs never leaves two highlighted.
	 */
	private void setSelectedStyle() 
	{
		int intLightGray = getResources().getColor(R.color.text_light_gray);
		int intRed = getResources().getColor(R.color.red);
		tv1.setTextColor(intLightGray);
		tv2.setTextColor(intLightGray);
		tvLine1.setBackgroundResource(0);
		tvLine2.setBackgroundResource(0);
		switch (mSelectType)
		{
		case 1:
			tv1.setTextColor(intRed);
			tvLine1.setBackgroundResource(R.color.red);
			break;
			
		case 2:
			tv2.setTextColor(intRed);
			tvLine2.setBackgroundResource(R.color.red);
			break;
			
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryScoreBookUnderTag(false, false);
	}
	
	private void getScoreBookCountUnderTag()
    {
        // Path segments are the logged-in user, the viewed user and the tag, in that order.
        String url = "http://www.app-server.example:83/Reading.svc/getScoreBookCountUnderTag"
                + "/" + MainActivity.userId
                + "/" + mUserId
                + "/" + mTagId;

        JsonObject jsonObject = new JsonObject();

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        if (activity != null)
                        {
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null)
                            {
                                String code = "" + resultMap.get("M");
                                if (code.equals("1001"))
                                {
                                    String data = "" + resultMap.get("J");
                                    if (data != null)
                                    {
                                        List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                        if (datas != null && datas.size() > 0)
                                        {
                                        	// Only the first row is read. Its two counts fill the
                                        	// tab labels, and the first label's wording depends on
                                        	// whether mUserId is the local user.
                                        	Map<String, Object> map = datas.get(0);
                                        	tv1.setText(String.format("%s的 (%d)", MainActivity.isLocalUser(mUserId) ? "我" : "TA", JsonUtil.getItemInt(map, "thisUserScoreBookCount")));
                                        	tv2.setText(String.format("大家的 (%d)", JsonUtil.getItemInt(map, "otherUserScoreBookCount")));
                                        	
                                        	// The list query starts only after the counts are
                                        	// shown.
                                        	initData();
                                        }
                                    }

                                }
                                else
                                {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                            }
                        }

                    }

                    @Override
                    public void onStart()
                    {
                        if (activity != null)
                        {
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg)
                    {
                        if (activity != null)
                        {
                        	// The list is still empty at this point, so notifyData shows the
                        	// empty-state text.
                        	notifyData();
                        }
                    }
                });
    }
	
	/**
	 * Requests one page for the selected tab. showDialog shows a loading dialog when the request
	 * starts, and goTop scrolls back to the first row once the page is set.
	 */
	private void queryScoreBookUnderTag(boolean showDialog, final boolean goTop)
    {
        // The offset is the number of rows already in the adapter and the page size is 10; for
        // example, with 20 rows shown the request asks for at most 10 rows from offset 20.
        String url = "http://www.app-server.example:83/Reading.svc/queryScoreBookUnderTag"
                + "/" + MainActivity.userId
                + "/" + mUserId
                + "/" + mTagId
                + "/" + mSelectType
                + "/"
                + mAdapter.getCount()
                + "/"
                + 10;


        JsonObject jsonObject = new JsonObject();
        final Dialog dialog = Const.createAnimationDailog(activity);
        // Captured so the callback can tell whether a tab switch happened while this request was
        // out.
        final int querySeq = mQuerySeq;

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
                new RequestCallBack<String>()
                {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo)
                    {
                        if (activity != null)
                        {
                            // The dialog is dismissed before the staleness check, so even a
                            // discarded reply closes its own dialog.
                            dialog.dismiss();
                            // A reply issued before the latest initData is dropped without
                            // touching the list or the loading state.
                            if (querySeq != mQuerySeq)
                            {
                                return;
                            }
                            endLoad(true);
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null)
                            {
                                String code = "" + resultMap.get("M");
                                if (code.equals("1001"))
                                {
                                    String data = "" + resultMap.get("J");
                                    if (data != null)
                                    {
                                        List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
                                        mAdapter.setData(datas);
                                        // A page of 10 or more rows means more may follow; 7 rows,
                                        // or a null list, stops bottom loading.
                                        mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
                                        if (goTop)
                                        {
                                        	mLoadListView.setSelection(0);
                                        }
                                        notifyData();
                                    }

                                }
                                else
                                {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                            }
                        }

                    }

                    @Override
                    public void onStart()
                    {
                        if (activity != null)
                        {
                            if (showDialog)
                            {
                                dialog.show();
                            }
                        }

                    }

                    @Override
                    public void onFailure(HttpException error, String msg)
                    {
                        if (activity != null)
                        {
                            endLoad(false);
                            dialog.dismiss();
                        	notifyData();
                        }
                    }
                });


    }
}
