/*
 * Popup window that lists the user's friends in pages of ten and lets several be picked.
 * Pull-to-refresh and reaching the list bottom both go through getFriends, which replaces or
 * appends rows. Users passed to show go into mChooseMap and render as disabled rows. Tapping an
 * enabled row toggles its user in the adapter's mMaps and updates the confirm button's count.
 * Confirming joins the selected ids with commas for the listener. show must be called first: it
 * sets the listener, positions the content and triggers the first load.
 */
package com.zensavia.readingclub.activity.base;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.BottomLoadListView;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SwipeRefreshLayout;
import com.zensavia.readingclub.widget.TPopupWindow;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 添加好友view
 *
 */
public class ViewAddFriend extends TPopupWindow implements View.OnClickListener,
BottomLoadListView.OnScrollBottomListener, SwipeRefreshLayout.OnRefreshListener
{

	/**
	 * Vertical container holding, in order, a spacer view, the title bar and the pull-to-refresh
	 * list; it is the popup's content and the source of the Context.
	 */
	private final LinearLayout root;
	/**
	 * Spacer whose height is set in show to the anchor's on-screen top, so content starts at that
	 * point while the popup itself sits at 0,0.
	 */
	private final View top;
	protected BottomLoadListView mLoadListView;
	protected SwipeRefreshLayout mSwipeRefreshLayout;
	private final ChooseFriendAdapter mAdapter;
	/**
	 * Confirm button; hidden until at least one row is selected, then shows the count.
	 */
	private final TextView tvRight;
	/**
	 * Users passed to show, keyed by userId; their rows get a disabled checkbox so they cannot be
	 * selected again.
	 */
	private final Map<Integer, Map<String, Object>> mChooseMap;
	private OnSelectListener mSelectListener;
	private final String TAG = "ViewAddFriend";

	public ViewAddFriend(Context context)
	{
		super(context);
		setAnimationStyle(R.style.popup_slide);

		root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		setContentView(root);

		top = new View(context);
		root.addView(top);

		LayoutInflater.from(context).inflate(R.layout.layout_title2, root);
		LayoutInflater.from(context).inflate(R.layout.ly_pulltorefresh_listview, root);

		TextView tvTitle = (TextView) root.findViewById(R.id.title_txt);
		tvTitle.setText("添加小花生好友");

		tvRight = (TextView) root.findViewById(R.id.title_right_tv);
		tvRight.setVisibility(View.GONE);

		mLoadListView = (BottomLoadListView) root.findViewById(R.id.lv_listview);
		// 懒加载监听
		mLoadListView.setOnScrollBottomListener(this);
		mLoadListView.setIsAutoLoad(true);

		mLoadListView.setDividerHeight(SystemUtils.dipToPixel(root.getContext(), 1));
		mLoadListView.setDivider(root.getResources().getDrawable(
				R.drawable.button_line));

		mSwipeRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.lv_pulltorefreshview);
		if (mSwipeRefreshLayout != null)
		{
			mSwipeRefreshLayout.setOnRefreshListener(this);
		}

		TextView headerTxt = new TextView(context);
		headerTxt.setTextColor(context.getResources().getColor(R.color.gray));
		int padding = SystemUtils.dipToPixel(context, 12);
		headerTxt.setPadding(padding, padding, padding, padding);
		headerTxt.setText("如果不确定朋友是否愿意加入这个书友会，请先和对方沟通一下");

		// The header is added before setAdapter, which older Android versions require for ListView
		// headers.
		mLoadListView.addHeaderView(headerTxt);

		mAdapter = new ChooseFriendAdapter();
		mLoadListView.setAdapter(mAdapter);

		mChooseMap = new HashMap<Integer, Map<String, Object>>();

		root.findViewById(R.id.title_left_tv).setOnClickListener(this);
		tvRight.setOnClickListener(this);
	}

	private Context getContext()
	{
		if (root != null)
			return root.getContext();
		else
			throw new NullPointerException("roor view null!");
	}

	public interface OnSelectListener
	{
		void onselect(String ids);
	}

	/**
	 * Stores the listener, shows the popup, records already-chosen users and starts a first load;
	 * if reading a row's userId throws, the trace is printed and that row is skipped.
	 */
	public void show(View parent, List<Map<String, Object>> mslist,
			OnSelectListener listener)
	{
		mSelectListener = listener;
		int[] loc = new int[2];
		parent.getLocationOnScreen(loc);

		// Example: an anchor whose top is at y=200 px gives a 200 px spacer, set before
		// showAtLocation so the first layout uses it.
		top.getLayoutParams().height = loc[1];
		showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);

		if (mslist != null && mslist.size() > 0)
		{
			for (Map<String, Object> m : mslist)
			{
				try
				{
					mChooseMap.put(JsonUtil.getItemInt(m, "userId"), m);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		onRefresh();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{

			case R.id.title_right_tv:
				// 确定选择
				if (mSelectListener != null
						&& mAdapter.mMaps != null
						&& mAdapter.mMaps.size() > 0)
				{
					// Builds a comma-separated id list, e.g. keys 5 and 9 give "5,9" in HashMap
					// order, not screen order; the trailing comma is then dropped.
					Iterator<Integer> it = mAdapter.mMaps.keySet().iterator();
					StringBuilder sBuilder = new StringBuilder();

					while (it.hasNext())
					{
						int key = it.next();
						sBuilder.append(key + "").append(",");
					}

					if (sBuilder.length() > 0)
					{
						sBuilder.deleteCharAt(sBuilder.length() - 1);
						mSelectListener.onselect(sBuilder.toString());
					}
				}
				break;

			case R.id.title_left_tv:
				// 取消
				dismiss();
				break;
		}

	}

	/**
	 * 加载好友
	 */
	private void getFriends(final boolean isLoadMore)
	{
		// Requests one page of ten: a refresh starts at offset 0, a load-more at the adapter's
		// current count; with 20 rows loaded, a load-more asks for offset 20.
		int from = 0;

		// 加载更多时从已有数量处开始
		if (isLoadMore)
		{
			from = mAdapter.getCount();
		}

		String url = "http://api.readingclub.example:83/Reading.svc/queryBookFriend2/" + MainActivity.userId + "/1/"
				+ from + "/10";

		// The loading dialog is shown in onStart and dismissed on both success and failure.
		final Dialog dialog = Const.createAnimationDailog(getContext());

		XutilsHttpClient.sendHttpJson(getContext(), HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(), new RequestCallBack<String>()
				{
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						MyLog.v(TAG, responseInfo.result);
						Context context = getContext();
						if (context != null)
						{
							endLoad(true);
							dialog.dismiss();

							Map<String, Object> m = JsonUtil
									.jsonToMap(responseInfo.result);
							if (m != null)
							{
								// An M of "1001" is treated as success; J then holds Base64 text
								// of GZIP-compressed UTF-8 JSON for the page, and any other M only
								// shows a failure toast.
								if ((m.get("M") + "").equals("1001"))
								{
									// 获取数据完成
									String data = m.get("J") + "";

									List<Map<String, Object>> mslist = JsonUtil
											.jsonToList(MessageGZIP
													.uncompressToString(
															Base64.decode(data),
															"UTF-8"));

									// Only a refresh clears existing rows, so a load-more appends
									// to them.
									if (!isLoadMore)
									{
										mAdapter.clear(mLoadListView);
									}

									mAdapter.setData(mslist);
									// A full page of ten means more may exist; fewer rows, or a
									// list that failed to parse, turns off further bottom loading.
									mLoadListView.hasMoreLoad(mslist != null
											&& mslist.size() >= 10);
								}
								else
								{
									CustomToast.showWorningToast(getContext(), "请求失败！");
								}
							}
						}
					}

					@Override
					public void onStart()
					{
						MyLog.v(TAG, "onStart()");
						Context context = getContext();
						if (context != null)
						{
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error,
							String msg)
					{
						MyLog.v(TAG, "onFailure() : msg = " + msg);
						Context context = getContext();
						if (context != null)
						{
							endLoad(false);
							dialog.dismiss();
						}
					}

				});
	}

	/**
	 * Ends both loading indicators; on failure the list is also flagged so its bottom shows the
	 * failed state.
	 */
	protected void endLoad(boolean success)
	{
		onfinish();
		mLoadListView.endLoad();
		if (!success)
		{
			mLoadListView.setLoadFail();
		}
	}

	@Override
	public void onRefresh()
	{
		getFriends(false);
	}

	/**
	 * Stops the pull-to-refresh spinner 400 ms later by posting to the layout itself.
	 */
	protected void onfinish()
	{
		if (mSwipeRefreshLayout != null)
		{
			mSwipeRefreshLayout.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (mSwipeRefreshLayout != null)
					{
						mSwipeRefreshLayout.setRefreshing(false);
					}
				}
			}, 400);
		}
	}

	/**
	 * Called by the list when scrolled to the bottom with auto-load on; fetches the next page.
	 */
	@Override
	public void onBottomLoad(ListView view)
	{
		getFriends(true);
	}

	/**
	 * Renders friend rows and holds the current selection in mMaps, keyed by userId; the base
	 * class's clear cannot reach this subclass field, so selections survive a refresh.
	 */
	private class ChooseFriendAdapter extends BaseListAdapter<Map<String, Object>>
	{

		public final Map<Integer, Map<String, Object>> mMaps;

		@Override
		protected int getLayoutId()
		{
			return R.layout.adapter_choosefriend_item;
		}

		public ChooseFriendAdapter()
		{
			super();
			mMaps = new HashMap<Integer, Map<String, Object>>();
		}

		@Override
		protected AbsViewHolder setViewHolder(View view)
		{
			return new ViewHolder(view);
		}

		private class ViewHolder extends AbsViewHolder implements View.OnClickListener
		{
			View view;
			CheckBox cbx;
			ImageView iv;
			TextView tv;
			Map<String, Object> map;

			public ViewHolder(View view)
			{
				this.view = view.findViewById(R.id.view_item);
				cbx = (CheckBox) view.findViewById(R.id.cbx);
				iv = (ImageView) view.findViewById(R.id.iv);
				tv = (TextView) view.findViewById(R.id.tv);

				this.view.setOnClickListener(this);
			}

			@Override
			public void setValue(Map<String, Object> data)
			{
				map = data;

				if (data != null)
				{
					// The disabled state comes from mChooseMap and the checked state from mMaps,
					// so a recycled row view always shows its own user's state.
					cbx.setEnabled(!mChooseMap.containsKey(JsonUtil.getItemInt(data, "userId")));
					cbx.setChecked(mMaps.containsKey(JsonUtil.getItemInt(data, "userId")));

					setIcon(JsonUtil.getItemInt(data, "userId"), JsonUtil.getItemString(data, "picture"), iv,
							R.drawable.icon_head_default, 0);

					tv.setText(JsonUtil.getItemString(data, "userName"));
				}
			}

			@Override
			public void onClick(View v)
			{
				switch (v.getId())
				{
					case R.id.view_item:
						// Clicks on disabled rows are ignored, so pre-chosen users never enter
						// mMaps.
						if (cbx.isEnabled() && map != null)
						{
							// Toggles the row: a selected user is removed and unchecked, any other
							// is added and checked.
							if (mMaps.containsKey(JsonUtil.getItemInt(
									map, "userId")))
							{
								mMaps.remove(Integer.valueOf(JsonUtil.getItemInt(map, "userId")));
								cbx.setChecked(false);
							}
							else
							{
								mMaps.put(JsonUtil.getItemInt(map, "userId"),
										map);
								cbx.setChecked(true);
							}

							// Example: selecting two rows shows 确定(2); deselecting both hides the
							// button again.
							if (mMaps != null && mMaps.size() > 0)
							{
								tvRight.setVisibility(
										View.VISIBLE);
								tvRight.setText(String.format("确定(%1$d)",
										mMaps.size()));
							}
							else
							{
								tvRight.setVisibility(
										View.GONE);
							}
						}
						break;
				}
			}

		}
	}
}
