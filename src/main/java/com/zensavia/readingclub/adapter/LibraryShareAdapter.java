/*
 * Lists the books the user shares to one book club (pkId), showing cover, name and lend state for
 * each row map. The ViewHolder tags each row's item onto its two clickable views and sends both
 * clicks to the adapter's onClick. A tap on the row opens the book's page; a tap on the cancel
 * label asks for confirmation and then calls cancelShare. cancelShare sends a GET and, only on a
 * positive reply, removes the item and refreshes the list.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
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

/**
 * 我共享到书友会 pkId 的书：封面、书名、是否借出；可取消共享。
 */
public class LibraryShareAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

	/**
	 * Book-club id placed in the cancel request's path; fixed for the adapter's life.
	 */
	private final int pkId;
	/**
	 * The one confirmation dialog is kept so that a second tap dismisses any still showing before
	 * another is made.
	 */
	private Dialog dialog;

	public LibraryShareAdapter(int pkId) {
		this.pkId = pkId;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_libshare_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	@Override
	public void onClick(final View v) {
		// The row's data map comes from the tag set in setValue; a view bound with a null item
		// carries a null tag and the click is ignored.
		final Map<String, Object> item = (Map<String, Object>) v.getTag(R.id.tag_id);
		if (item == null) {
			return;
		}
		if (v.getId() == R.id.tvCancel) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// The view's context must be a BaseActivity for this cast to hold. Only the positive
			// button goes on to cancelShare; any other button just closes the dialog with no
			// request.
			dialog = ((BaseActivity) v.getContext()).createYesNoDialog(v.getContext(), "确定", "取消",
					String.format("不再共享《%s》吗？", JsonUtil.getItemString(item, "bookName")),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								cancelShare(v.getContext(), item);
							}
						}
					});
			dialog.show();
		} else {
			BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(item, "bookId"));
		}
	}

	/** deleteMyShareBookFromGroup/用户/书友会/书，成功后移出列表 */
	private void cancelShare(final Context cxt, final Map<String, Object> item) {
		// The path runs user, club, book: user 7, club 3 and book 42 end the URL with 7/3/42.
		String url = "http://www.readingclub.example:83/Reading.svc/deleteMyShareBookFromGroup/" + MainActivity.userId + "/"
				+ pkId + "/" + JsonUtil.getItemInt(item, "bookId");
		// The loading dialog is shown in onStart and closed on both success and failure.
		final Dialog loading = Const.createAnimationDailog(cxt);
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {

					@Override
					public void onStart() {
						loading.show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						loading.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap == null)
							return;
						// Both fields are turned into strings first, so a missing M or J becomes
						// "null" and counts as failure. Only M of 1001 with J of 1 removes the
						// row.
						if (("" + resultMap.get("M")).equals("1001") && ("" + resultMap.get("J")).equals("1")) {
							removeItem(item);
							notifyDataSetChanged();
						} else {
							CustomToast.showWorningToast(cxt, "操作失败");
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure only closes the loading dialog; the row stays and no
						// message is shown.
						loading.dismiss();
					}
				});
	}

	private class ViewHolder extends AbsViewHolder {
		View view;
		ImageView ivCover;
		TextView tvName, tvState, tvCancel;

		public ViewHolder(View view) {
			this.view = view.findViewById(R.id.view_item);
			ivCover = (ImageView) view.findViewById(R.id.ivCover);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvState = (TextView) view.findViewById(R.id.tvState);
			tvCancel = (TextView) view.findViewById(R.id.tvCancel);
			this.view.setOnClickListener(LibraryShareAdapter.this);
			tvCancel.setOnClickListener(LibraryShareAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> item) {
			// Tags are set even for a null item, so a recycled view never keeps a former row's
			// map.
			view.setTag(R.id.tag_id, item);
			tvCancel.setTag(R.id.tag_id, item);
			if (item != null) {
				HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(item, "frontCover")), ivCover,
						HImageLoader.createOptions(0, 0));
				tvName.setText(JsonUtil.getItemString(item, "bookName"));
				// Any nonzero borrowOutFlag shows 已借出; zero shows 在架.
				tvState.setText(JsonUtil.getItemInt(item, "borrowOutFlag") != 0 ? "已借出" : "在架");
			}
		}
	}
}
