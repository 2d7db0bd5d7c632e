/*
 * Binds each exchange-intent map to one row: time, trade-mode label, text, price line, vote icon
 * and count, a horizontal strip of book covers and an embedded comment list. Every clickable view
 * in a row carries that row's map as its tag, so the shared onClick reads the tag to know which
 * entry to act on. Delete and close go through a confirmation dialog, then a loading dialog, then
 * a GET request. The request's success callback changes the adapter's data (removeItem or a new
 * "status") and calls notifyDataSetChanged so rows rebind. The dialog field is shared by these
 * flows and is cleared through dismisDialog.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.exchangebook.ExchangeBookPublishActivity;
import com.zensavia.readingclub.activity.exchangebook.SingleExchangeBookActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class MyExchangeBookAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
	/**
	 * Tracks the one dialog currently shown by this adapter, either a confirmation or a loading
	 * dialog; each step overwrites it, and dismisDialog clears it.
	 */
	private Dialog dialog;

	@Override
	public void onClick(View v) {
		// Views are routed by id, and each case depends on setValue having put the row's map into
		// the view's tag; a view with a null tag does nothing.
		switch (v.getId()) {
		case R.id.tvAddReply:
		case R.id.tvBookContent:
		case R.id.tvTotal:
			if (v.getTag() != null) {
				Map<String, Object> item = (Map<String, Object>) v.getTag();
				if (item != null) {
					// Opens the entry by its "pk" with zero and empty values for the remaining
					// arguments, unlike a comment tap, which fills them from the tapped comment.
					SingleExchangeBookActivity.launch((BaseActivity) v.getContext(), JsonUtil.getItemInt(item, "pk"), 0,
							"", 0);
				}
			}
			break;
		case R.id.good:
			if (v.getTag() != null) {
				Map<String, Object> item = (Map<String, Object>) v.getTag();
				vote(v.getContext(), 11, item);
			}
			break;
		case R.id.tvDelete:
			if (v.getTag() != null) {
				final Map<String, Object> item = (Map<String, Object>) v.getTag();
				dialog = ((BaseActivity) v.getContext()).createYesNoDialog(v.getContext(), "", "确定", "取消", "确定要删除这条换书意向吗？",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only the positive button proceeds: the confirmation is dismissed
								// first, then the loading dialog is stored in the field so the
								// delayed task's dismisDialog can close it.
								if (which == DialogInterface.BUTTON_POSITIVE) {
									dismisDialog();
									MyExchangeBookAdapter.this.dialog = Const.createAnimationDailog(v.getContext());
									MyExchangeBookAdapter.this.dialog.show();
									new Thread(new Runnable() {
										public void run() {
											// The thread only schedules work back on the main
											// handler after 300 ms, so delBookTransfer runs on the
											// main thread; the loading dialog closes as soon as
											// the request is issued, and delBookTransfer shows its
											// own dialog while the request runs.
											MyApplication.getMainHandler().postDelayed(new Runnable() {
												public void run() {
													delBookTransfer(v.getContext(), item);
													dismisDialog();
												}
											}, 300);
										}
									}).start();
								}
							}
						});
				dialog.show();
			}
			break;

		case R.id.tvClose:
			if (v.getTag() != null) {
				final Map<String, Object> item = (Map<String, Object>) v.getTag();
				// Status is read when the view is tapped: 0 makes the prompt ask to close the
				// entry, and any other value makes it ask to publish it again.
				final int status = JsonUtil.getItemInt(item, "status");
				dialog = ((BaseActivity) v.getContext()).createYesNoDialog(v.getContext(), "", "确定", "取消",
						String.format("确定要%s这条换书意向吗？", (status == 0 ? "关闭" : "再次发布")),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									dismisDialog();
									MyExchangeBookAdapter.this.dialog = Const.createAnimationDailog(v.getContext());
									MyExchangeBookAdapter.this.dialog.show();
									new Thread(new Runnable() {
										public void run() {
											MyApplication.getMainHandler().postDelayed(new Runnable() {
												public void run() {
													// Same delayed main-thread hand-off as delete;
													// closeBookTransfer works out the target status from
													// the same map.
													closeBookTransfer(v.getContext(), item);
													dismisDialog();
												}
											}, 300);
										}
									}).start();
								}
							}
						});
				dialog.show();
			}
			break;
		case R.id.tvModify:
			if (v.getTag() != null) {
				Map<String, Object> item = (Map<String, Object>) v.getTag();
				// The whole map is serialized to JSON and handed to the publish screen, which
				// receives the entry's current values.
				ExchangeBookPublishActivity.launch((BaseActivity) v.getContext(), JsonUtil.objectToJson(item));
			}
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_my_exchange_book_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	/**
	 * Finds the row's views and wires their listeners once, when the row is created; setValue then
	 * rebinds data, and because actions read tags, a recycled row always acts on the item it
	 * currently shows.
	 */
	private class ViewHolder extends AbsViewHolder {

		ListView vlist;
		TextView timeTV, attributeTV, bookContentTV, totalTV, deleteTV, priceTV, goodTV, addReplyTV, modifyTV, closeTV;
		HItemAdapter adapter;
		DiscussTypeAdapter.VItemAdapter mItemAdapter;
		private final HorizontialListView hlist;

		public ViewHolder(View view) {
			timeTV = (TextView) view.findViewById(R.id.tvtime);
			attributeTV = (TextView) view.findViewById(R.id.tvattribute);
			bookContentTV = (TextView) view.findViewById(R.id.tvBookContent);
			priceTV = (TextView) view.findViewById(R.id.tvPrice);
			addReplyTV = (TextView) view.findViewById(R.id.tvAddReply);
			deleteTV = (TextView) view.findViewById(R.id.tvDelete);
			modifyTV = (TextView) view.findViewById(R.id.tvModify);
			closeTV = (TextView) view.findViewById(R.id.tvClose);
			goodTV = (TextView) view.findViewById(R.id.good);
			totalTV = (TextView) view.findViewById(R.id.tvTotal);
			hlist = (HorizontialListView) view.findViewById(R.id.hlist);
			adapter = new HItemAdapter();
			hlist.setAdapter(adapter);
			// Keep the parent list from stealing horizontal scroll gestures
			hlist.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_MOVE:
						// During a move the parent may not intercept, so horizontal drags stay in
						// the strip; up or cancel gives control back, and returning false leaves
						// normal handling to hlist.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					}
					return false;
				}
			});
			hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						// A cover tap opens book info using that cover's own "pk"; any exception
						// from the lookup is swallowed, so the tap does nothing.
						Map<String, Object> item = adapter.getItem(position);
						if (item != null) {
							BookInfoActivity.launch(parent.getContext(), JsonUtil.getItemInt(item, "pk"));
						}
					} catch (Exception e) {
					}
				}
			});
			vlist = (ListView) view.findViewById(R.id.vlist);
			mItemAdapter = new DiscussTypeAdapter.VItemAdapter();
			vlist.setAdapter(mItemAdapter);
			vlist.setVisibility(View.VISIBLE);
			vlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A comment tap takes the entry "pk" from vlist's tag plus the tapped
					// comment's "userId" and "userName".
					List<Map<String, Object>> datas = mItemAdapter.getData();
					if (datas != null && datas.size() > 0) {
						Map<String, Object> item = (Map<String, Object>) vlist.getTag();
						if (item != null) {
							SingleExchangeBookActivity.launch((BaseActivity) vlist.getContext(),
									JsonUtil.getItemInt(item, "pk"), JsonUtil.getItemInt(datas.get(position), "userId"),
									JsonUtil.getItemString(datas.get(position), "userName"), 0);
						}
					}
				}
			});
			bookContentTV.setOnClickListener(MyExchangeBookAdapter.this);
			goodTV.setOnClickListener(MyExchangeBookAdapter.this);
			totalTV.setOnClickListener(MyExchangeBookAdapter.this);
			addReplyTV.setOnClickListener(MyExchangeBookAdapter.this);
			deleteTV.setOnClickListener(MyExchangeBookAdapter.this);
			modifyTV.setOnClickListener(MyExchangeBookAdapter.this);
			closeTV.setOnClickListener(MyExchangeBookAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> item) {
			if (item != null) {
				goodTV.setTag(item);
				totalTV.setTag(item);
				bookContentTV.setTag(item);
				addReplyTV.setTag(item);
				deleteTV.setTag(item);
				modifyTV.setTag(item);
				closeTV.setTag(item);
				vlist.setTag(item);
				// The default label covers every transactionMode other than 1 and 2.
				String attribute = "转让";
				int transactionMode = JsonUtil.getItemInt(item, "transactionMode");
				int status = JsonUtil.getItemInt(item, "status");
				if (transactionMode == 1) {
					attribute = "交换";
				}
				if (transactionMode == 2) {
					attribute = "转让或交换";
				}

				// Keeps the first 16 characters of "time"; the value must be at least that long,
				// or substring throws.
				timeTV.setText(JsonUtil.getItemString(item, "time").substring(0, 16));
				attributeTV.setText(attribute + (status == 1 ? "(已关闭)" : ""));
				closeTV.setText(status == 0 ? "关闭" : "发布");

				String content = JsonUtil.getItemString(item, "content");
				bookContentTV.setText(content);
				bookContentTV.setVisibility((TextUtils.isEmpty(content)) ? View.GONE : View.VISIBLE);

				String price = StringUtil.double2String(JsonUtil.getItemString(item, "price"));
				String shipment = StringUtil.double2String(JsonUtil.getItemString(item, "shipment"));
				String recency = JsonUtil.getItemString(item, "recency");
				int priceVisibility = View.GONE;
				String priceHtml = "";
				// The price line is shown when at least one of price, shipment or recency is
				// non-empty.
				if (!(TextUtils.isEmpty(price) && TextUtils.isEmpty(shipment) && TextUtils.isEmpty(recency))) {
					priceVisibility = View.VISIBLE;
				}
				// The parts are joined with "/" in the order price, recency, shipment, with the
				// price in a colored font; for example, price "12", no recency and shipment "5"
				// give "12元/运费5元".
				if (!TextUtils.isEmpty(price)) {
					priceHtml += "<font color='#FF5A60'>" + price + "</font>元";
				}
				if (!TextUtils.isEmpty(recency)) {
					priceHtml += (TextUtils.isEmpty(priceHtml) ? "" : "/") + recency;
				}
				if (!TextUtils.isEmpty(shipment)) {
					priceHtml += (TextUtils.isEmpty(priceHtml) ? "" : "/") + "运费" + shipment + "元";
				}
				priceTV.setText(Html.fromHtml(priceHtml));
				priceTV.setVisibility(priceVisibility);
				int count = JsonUtil.getItemInt(item, "voteCount");
				// An empty label rather than "0" is shown when there are no votes.
				goodTV.setText(count > 0 ? String.valueOf(count) : "");
				// A "vote" of 0 shows the good_d icon; any other value shows the good icon.
				if (JsonUtil.getItemInt(item, "vote") == 0) {
					goodTV.setCompoundDrawablesWithIntrinsicBounds(goodTV.getResources().getDrawable(R.drawable.good_d),
							null, null, null);
				} else {
					Drawable d = goodTV.getResources().getDrawable(R.drawable.good);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					goodTV.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				}
				List<Map<String, Object>> pictures = JsonUtil
						.jsonToList(JsonUtil.getItemString(item, "bookArrayJson"));
				hlist.setVisibility(View.VISIBLE);
				// HItemAdapter.setData clears first, so the strip holds only this entry's covers;
				// setSelection(0) scrolls a recycled strip back to its start.
				adapter.setData(pictures);
				hlist.setSelection(0);
				int num = JsonUtil.getItemInt(item, "commentCount");
				// The "view N discussions" link appears only when commentCount is above 6; 6 or
				// fewer hides it.
				if (num > 6) {
					totalTV.setText("查看" + num + "条讨论");
					totalTV.setVisibility(View.VISIBLE);
				} else {
					totalTV.setVisibility(View.GONE);
				}

				List<Map<String, Object>> listComment = JsonUtil
						.jsonToList(JsonUtil.getItemString(item, "commentArrayJson"));
				mItemAdapter.setData(listComment);
				// The embedded comment list is hidden when the entry has no comments.
				vlist.setVisibility(listComment.size() > 0 ? View.VISIBLE : View.GONE);
				// Only the owner of the entry may delete, modify or close it
				int vActionVisible = View.GONE;
				// The entry's numeric userId is turned into a string so it can be compared with
				// MainActivity.userId.
				if (MainActivity.userId.equals(JsonUtil.getItemInt(item, "userId") + "")) {
					vActionVisible = View.VISIBLE;
				}
				deleteTV.setVisibility(vActionVisible);
				modifyTV.setVisibility(vActionVisible);
				closeTV.setVisibility(vActionVisible);
			}
		}
	}

	/**
	 * Feeds the horizontal cover strip; its setData clears old items before loading new ones.
	 */
	private class HItemAdapter extends BaseListAdapter<Map<String, Object>> {
		@Override
		protected int getLayoutId() {
			return R.layout.book_item;
		}

		public void setData(List<Map<String, Object>> data) {
			clear();
			super.setData(data);
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new HViewHolde(view);
		}

		@Override
		protected void setValue(AbsViewHolder holder, int position) {
			((HViewHolde) holder).setValue(getItem(position), position);
		}

		private class HViewHolde extends AbsViewHolder {
			View view;
			ImageView iv;
			TextView tvName;

			public HViewHolde(View view) {
				this.view = view;
				iv = (ImageView) view.findViewById(R.id.image);
				tvName = (TextView) view.findViewById(R.id.name);
			}

			public void setValue(Map<String, Object> map, int position) {
				// Wider padding at both ends of the horizontal list
				int padleft = position == 0 ? 10 : 3;
				int padright = position == getCount() - 1 ? 10 : 3;
				view.setPadding(SystemUtils.dipToPixel(view.getContext(), padleft), 0,
						SystemUtils.dipToPixel(view.getContext(), padright), 0);
				if (map != null) {
					tvName.setText(
							JsonUtil.getItemString(map, "name"));
					HImageLoader.displayImage(
							HImageLoader.getBookImgUrl(JsonUtil.getItemString(map, "frontCover")), iv,
							HImageLoader.createOptions(R.color.light_gray, 0));
				}
			}
		}
	}

	/**
	 * Dismisses and forgets the tracked dialog only while it is showing; a dialog that is not
	 * showing stays in the field.
	 */
	private void dismisDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Sends a GET with the entry's "pk" in the path and an empty JSON body, showing its own
	 * loading dialog from onStart until onSuccess or onFailure. The entry leaves the list only
	 * when the response has M equal to "1001" and J equal to "1"; otherwise a warning toast
	 * appears, and a null parsed result shows nothing.
	 */
	private void delBookTransfer(final Context cxt, final Map<String, Object> map) {
		String url = "http://www.bookclub.example:83/Reading.svc/deleteBookTransfer/"
				+ JsonUtil.getItemInt(map, "pk");
		final Dialog dialog = Const.createAnimationDailog(cxt);
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (cxt != null) {
							dialog.dismiss();
							Map<String, Object> result = JsonUtil.jsonToMap(responseInfo.result);
							if (result != null) {
								// Prefixing "" turns a missing value into the string "null", so
								// these comparisons fail without throwing.
								if (("" + result.get("M")).equals("1001")) {
									String res = "" + result.get("J");
									if ("1".equals(res)) {
										removeItem(map);
										notifyDataSetChanged();
									} else {
										CustomToast.showWorningToast(cxt, "删除失败！");
									}
								} else {
									CustomToast.showWorningToast(cxt, "删除失败！");
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (cxt != null) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (cxt != null) {
							dialog.dismiss();
						}
					}
				});
	}

	private void closeBookTransfer(final Context cxt, final Map<String, Object> map) {
		int status = JsonUtil.getItemInt(map, "status");
		// Flips the status: 0 becomes 1, and any other value becomes 0. The target is sent in the
		// path, and on success it is written back into the map so setValue relabels the row.
		final int transferStatus = status == 0 ? 1 : 0;
		String url = "http://www.bookclub.example:83/Reading.svc/setBookTransferStatus/"
				+ JsonUtil.getItemInt(map, "pk") + "/" + transferStatus;
		final Dialog dialog = Const.createAnimationDailog(cxt);
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (cxt != null) {
							dialog.dismiss();
							Map<String, Object> result = JsonUtil.jsonToMap(responseInfo.result);
							if (result != null) {
								if (("" + result.get("M")).equals("1001")) {
									String res = "" + result.get("J");
									if ("1".equals(res)) {
										map.put("status", transferStatus);
										notifyDataSetChanged();
									} else {
										// The failure text follows the target status: publish when
										// reopening to 0, close otherwise.
										CustomToast.showWorningToast(cxt,
												transferStatus == 0 ? "发布失败" : "关闭失败");
									}
								} else {
									CustomToast.showWorningToast(cxt, transferStatus == 0 ? "发布失败" : "关闭失败");
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (cxt != null) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (cxt != null) {
							dialog.dismiss();
						}
					}
				});
	}

	private void vote(final Context cxt, final int type, final Map<String, Object> map) {
		// Toggle the current vote state: 1 becomes 0, 0 becomes 1
		int vote = JsonUtil.getItemInt(map, "vote") - 1;
		vote = vote < 0 ? 1 : vote;

		String url = "http://www.bookclub.example:83/Reading.svc/vote/" + MainActivity.userId + "/" + type + "/"
				+ JsonUtil.getItemInt(map, "pk") + "/" + vote;
		JsonObject jsonObject = new JsonObject();
		// The type argument passed in from onClick is sent unchanged as a path segment.
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (cxt != null) {
					Map<String, Object> result = JsonUtil.jsonToMap(responseInfo.result);
					if (result != null) {
						if (("" + result.get("M")).equals("1001")) {
							// The toggle is recomputed from the map on success and then applied.
							// voteCount rises by one when the new vote is 1 and falls by one
							// otherwise; for example, vote 0 and voteCount 3 become 1 and 4.
							// Failure leaves the map unchanged.
							int vote = JsonUtil.getItemInt(map, "vote") - 1;
							vote = vote < 0 ? 1 : vote;
							map.put("vote", vote);
							map.put("voteCount", (vote == 1 ? 1 : -1) + JsonUtil.getItemInt(map, "voteCount"));
							notifyDataSetChanged();
						}
					}
				}
			}

			@Override
			public void onStart() {
				if (cxt != null) {
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (cxt != null) {
				}
			}
		});
	}

}
