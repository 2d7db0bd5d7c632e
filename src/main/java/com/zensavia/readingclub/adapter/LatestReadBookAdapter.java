/*
 * Lists the books planned for reading this month and lets the user open, finish or drop each one.
 * Every clickable view carries its row's map as a tag. onClick acts only while
 * LatestReadBookActivity is the current page. Finishing opens the reading-record publisher with
 * that single book. Deleting asks for confirmation, then posts the removal with a loading dialog
 * during the request, and asks the activity to reload on success.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.readedbook.LatestReadBookActivity;
import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Collections;
import java.util.Map;

/**
 * 本月要读的书：读完了记一笔阅读记录，或从要读里删除
 */
public class LatestReadBookAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
	/**
	 * The owning screen, used for dialogs, the selected child and reloading after a delete.
	 */
	private LatestReadBookActivity mActivity;

	public LatestReadBookAdapter(LatestReadBookActivity activity) {
		mActivity = activity;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_latest_read_book_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	@Override
	public void onClick(View v) {
		// Taps that arrive after another page has come to the front are ignored.
		if (v.getTag() == null || !ExitUtil.getInstance().isCurrentPage(mActivity)) {
			return;
		}
		final Map<String, Object> item = (Map<String, Object>) v.getTag();
		switch (v.getId()) {
		case R.id.ivCover:
		case R.id.tvName:
			BookInfoActivity.launch(v.getContext(), BookUtils.getBookId(item));
			break;
		case R.id.tvFinish:
			// The book is wrapped in a one-element list and sent as JSON, the same shape used for
			// several books.
			PublishReadBookActivity.launch(mActivity, 0, JsonUtil.objectToJson(Collections.singletonList(item)));
			break;
		case R.id.tvDelete:
			mActivity.createYesNoDialog(mActivity, "确定", "取消", "确定不读这本书了吗？", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button deletes; cancel just closes the dialog.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						deleteToReadBook(item);
					}
				}
			}).show();
			break;
		}
	}

	/**
	 * Builds a JSON body whose J holds the inner object as a string and whose C is 0. The inner
	 * object names the user and the selected child, and puts the book id as a string in bookIds.
	 */
	private void deleteToReadBook(final Map<String, Object> item) {
		JsonObject dataObject = new JsonObject();
		dataObject.addProperty("userId", MainActivity.userId);
		dataObject.addProperty("childId", mActivity.selectChildId);
		dataObject.addProperty("bookIds", BookUtils.getBookId(item) + "");
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("J", dataObject.toString());
		jsonObject.addProperty("C", 0);
		String url = "http://www.readingclub.example:83/Reading.svc/deleteToReadBook";
		// Shown in onStart and dismissed on success or failure, each only while the activity's
		// static handle is non-null.
		final Dialog dialog = Const.createAnimationDailog(mActivity);
		XutilsHttpClient.sendHttpJson(mActivity, HttpRequest.HttpMethod.POST, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// A reply that arrives after the screen is gone is dropped, so no dialog
						// or refresh touches it.
						if (LatestReadBookActivity.latestReadBookActivity == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							// On M "1001" the activity reloads its data. Other codes show a
							// failure toast, and an unparseable reply does nothing further.
							if (("" + resultMap.get("M")).equals("1001")) {
								mActivity.onDataChangeRefresh();
							} else {
								CustomToast.showWorningToast(mActivity, "操作失败");
							}
						}
					}

					@Override
					public void onStart() {
						if (LatestReadBookActivity.latestReadBookActivity != null) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (LatestReadBookActivity.latestReadBookActivity != null) {
							dialog.dismiss();
						}
					}
				});
	}

	private class ViewHolder extends AbsViewHolder {
		ImageView ivCover;
		TextView tvName, tvTime, tvFinish, tvDelete;

		public ViewHolder(View view) {
			ivCover = (ImageView) view.findViewById(R.id.ivCover);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvTime = (TextView) view.findViewById(R.id.tvTime);
			tvFinish = (TextView) view.findViewById(R.id.tvFinish);
			tvDelete = (TextView) view.findViewById(R.id.tvDelete);
			// The shared item layout has more controls. This list relabels two buttons and hides
			// the modify button and both rating bars.
			tvFinish.setText("读完了");
			tvDelete.setText("删除");
			view.findViewById(R.id.tvModify).setVisibility(View.GONE);
			view.findViewById(R.id.rbScore).setVisibility(View.GONE);
			view.findViewById(R.id.rbar).setVisibility(View.GONE);
			ivCover.setOnClickListener(LatestReadBookAdapter.this);
			tvName.setOnClickListener(LatestReadBookAdapter.this);
			tvFinish.setOnClickListener(LatestReadBookAdapter.this);
			tvDelete.setOnClickListener(LatestReadBookAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> item) {
			// Tags are reset on every bind, so recycled views always point at the current row's
			// map.
			ivCover.setTag(item);
			tvName.setTag(item);
			tvFinish.setTag(item);
			tvDelete.setTag(item);
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"), 150, 200),
					ivCover, HImageLoader.createOptions(0, 0));
			tvName.setText(JsonUtil.getItemString(item, "name"));
			// Shows the join time with 加入 appended.
			tvTime.setText(JsonUtil.getItemString(item, "joinTime") + "加入");
		}
	}
}
