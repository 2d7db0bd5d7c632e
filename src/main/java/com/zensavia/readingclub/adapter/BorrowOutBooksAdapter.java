/*
 * Lists the books the user has lent out, one row per record map, each with a tick and an optional
 * delete. setData appends records while selectedList gets one false entry per record, and setValue
 * draws each row from its record and tick state. One onClick handles cover and title taps (book
 * page), tick taps (toggle reported through OnSelectedChange) and delete taps (yes/no dialog, then
 * deleteBorrowHistory). A confirmed delete that the server accepts removes the record and its tick
 * at the same index.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabmy.MyExchangeBookActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BorrowOutBooksAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener
{
	/**
	 * The open delete-confirmation dialog, remembered so the next delete tap can close it first.
	 */
	private Dialog			dialog;
	private SimpleDateFormat	format;
	/**
	 * Local tick per record, index-aligned with mDataList; setValue reads it by position, so every
	 * add or remove must hit both lists.
	 */
	protected List<Boolean>	selectedList;
	private Drawable		licon;
	private final OnSelectedChange onSelectedChange;

	/**
	 * Nulls the field only while the dialog is showing.
	 */
	private void dismissDialog()
	{
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
			dialog = null;
		}
	}

	public BorrowOutBooksAdapter(OnSelectedChange onSelectedChange)
	{
		this.onSelectedChange = onSelectedChange;
		selectedList = new ArrayList<Boolean>();
	}

	@Override
	public void setData(List<Map<String, Object>> data)
	{
		// Appends rather than replaces, adding one false tick for each new record; a null list
		// changes nothing.
		if (data != null)
		{
			mDataList.addAll(data);
			for (int i = 0; i < data.size(); i++)
			{
				selectedList.add(false);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Gives callers the live list, not a snapshot.
	 */
	public List<Boolean> getSelectedList()
	{
		return selectedList;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.adapter_borrow_out_book_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view)
	{
		return new ViewHolder(view);
	}

	@Override
	protected void setValue(AbsViewHolder holder, int position)
	{
		// A row is ticked when registerReturnFlag is 1 or its local toggle is set, so flipping the
		// toggle has no visible effect on a server-flagged row.
		boolean isReturn = JsonUtil.getItemInt(getItem(position), "registerReturnFlag") == 1;
		// The tick's position tag is rewritten below on each bind because holders are reused.
		boolean isPositionReturn = selectedList.get(position) || isReturn;
		((ViewHolder) holder).okTV.setSelected(isPositionReturn);
		((ViewHolder) holder).okTV.setCompoundDrawablesWithIntrinsicBounds(null, null, isPositionReturn ? licon : null, null);
		((ViewHolder) holder).setValue(getItem(position));
		((ViewHolder) holder).okTV.setTag(position);
	}

	private class ViewHolder extends AbsViewHolder
	{
		ImageView	imageIV;
		TextView	nameTV, contentTV, deleteTV, okTV;

		public ViewHolder(View view)
		{
			imageIV = (ImageView) view.findViewById(R.id.image);
			nameTV = (TextView) view.findViewById(R.id.name);
			contentTV = (TextView) view.findViewById(R.id.content);
			deleteTV = (TextView) view.findViewById(R.id.delete);
			okTV = (TextView) view.findViewById(R.id.ok);
			// The tick drawable is loaded by the first holder only and then shared by every row.
			if (licon == null)
			{
				// 获取Drawable对象，原始尺寸
				licon = view.getResources().getDrawable(R.drawable.ic_choose_s);
			}
			if (format == null)
			{
				format = new SimpleDateFormat("MM-dd");
			}

			// Every clickable view routes to the adapter's onClick, which branches on view id.
			imageIV.setOnClickListener(BorrowOutBooksAdapter.this);
			nameTV.setOnClickListener(BorrowOutBooksAdapter.this);
			deleteTV.setOnClickListener(BorrowOutBooksAdapter.this);
			okTV.setOnClickListener(BorrowOutBooksAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> item)
		{
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "bookFrontCover"), 176, 232), imageIV, HImageLoader
					.createOptions(0, 0));

			nameTV.setText(JsonUtil.getItemString(item, "bookName"));

			// Only the part after the first hyphen is shown, e.g. "A-B-C" gives "B-C"; a value
			// with no hyphen is shown whole. expireFlag 1 picks the first color.
			String expireDate = JsonUtil.getItemString(item, "expireDate");
			// 去掉第一个"-"之前的部分（年份）
			expireDate = "<font color=\"" + ((JsonUtil.getItemInt(item, "expireFlag") == 1) ? "#FF5A60" : "#10aeff")
					+ "\">" + expireDate.substring(expireDate.indexOf("-") + 1, expireDate.length()) + "到期" + "</font>";
			// The borrowerName is set in grey inside a single HTML string so it can be colored
			// separately from the date and expiry text.
			contentTV.setText(Html.fromHtml(JsonUtil.getItemString(item, "borrowDate") + " 借给了 <font color=\"#808080\">"
					+ JsonUtil.getItemString(item, "borrowerName") + "</font>,  " + expireDate));
			imageIV.setTag(item);
			nameTV.setTag(item);
			deleteTV.setTag(item);
			// The delete control shows only when MainActivity.isLocalUser accepts creatorUserId.
			deleteTV.setVisibility(MainActivity.isLocalUser(JsonUtil.getItemInt(item, "creatorUserId")) ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.name:
			case R.id.image:
				if (v.getTag() != null)
				{
					BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt((Map<String, Object>) v.getTag(), "bookId"));
				}
				break;
			case R.id.delete:
				// 删除之前要先取消上一个的dialog
				dismissDialog();
				// A BaseActivity context is needed to build the dialog; otherwise the tap does
				// nothing.
				if (v.getTag() != null && v.getContext() != null && v.getContext() instanceof BaseActivity)
				{
					dialog = ((BaseActivity) v.getContext()).createYesNoDialog(v.getContext(), "确定", "取消", "你确定删除这条记录么？",
				        new DialogInterface.OnClickListener()
				        {
					        @Override
					        public void onClick(DialogInterface dialog, int which)
					        {
						        if (which == DialogInterface.BUTTON_POSITIVE)
						        {
							        deleteBorrowHistory((Map<String, Object>) v.getTag(), v);
						        }
					        }
				        });
					dialog.show();
				}
				break;
			case R.id.ok:
				if (v.getTag() != null)
				{
					// Toggles the tick at the tagged index, reports the new value, then refreshes
					// so the row repaints.
					int index = (Integer) v.getTag();
					selectedList.set(index, !selectedList.get(index));
					onSelectedChange.onChange(index, selectedList.get(index));
					notifyDataSetChanged();
				}
				break;
		}
	}

	private void deleteBorrowHistory(final Map<String, Object> map, final View v)
	{
		// With no network only a toast is shown and no request is sent.
		if (!XutilsHttpClient.isNetWorkAvaiable(v.getContext()))
		{
			CustomToast.show(v.getContext(), R.drawable.toast_worning, v.getContext().getResources().getString(R.string.check_network_error));
		}
		else
		{
			// borrowRecordId goes in the request path; the body is an empty JSON object.
			String url = "http://www.readingclub-api.example:83/Reading.svc/" + "deleteBorrowRecord/" + map.get("borrowRecordId");
			// A loading dialog local to this request, shown in onStart and dismissed on success or
			// failure.
			final Dialog dialog = Const.createAnimationDailog(v.getContext());

			XutilsHttpClient.sendHttpJson(v.getContext(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>()
			{

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo)
				{
					// Callbacks skip all work once the view has no context.
					if (v.getContext() != null)
					{
						dialog.dismiss();
						Map<String, Object> rmap = JsonUtil.jsonToMap(responseInfo.result);
						if (rmap != null)
						{
							// The record is removed only when M reads "1001" and J reads "1"; J
							// other than "1" shows the failure toast.
							if ((rmap.get("M") + "").equals("1001"))
							{

								if (!(rmap.get("J") + "").equals("1"))
								{
									CustomToast.showWorningToast(v.getContext(), "操作失败！");
								}
								else
								{
									CustomToast.showRightToast(v.getContext(), "操作成功！");
									// The record is found by map equality, and the tick at the
									// same index goes with it so the lists stay aligned; a record
									// no longer present is skipped.
									int index = mDataList.indexOf(map);
									if (index >= 0)
									{
										mDataList.remove(index);
										selectedList.remove(index);
									}
									notifyDataSetChanged();
									// When the activity's static reference is set, its borrowing
									// count is queried again.
									if (MyExchangeBookActivity.myExchangeBookActivity != null)
									{
										// 更新借阅数量
										MyExchangeBookActivity.myExchangeBookActivity.queryBorrowingCount();
									}
								}
							}
						}
					}
				}

				@Override
				public void onStart()
				{
					if (v.getContext() != null)
					{
						dialog.show();
					}
				}

				@Override
				public void onFailure(HttpException error, String msg)
				{
					if (v.getContext() != null)
					{
						dialog.dismiss();
					}
				}
			});
		}
	}

	/**
	 * Receives the row index and its new tick state after each tick tap.
	 */
	public static interface OnSelectedChange
	{
		public void onChange(int pos, boolean selected);
	}
}
