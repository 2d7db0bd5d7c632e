/*
 * Binds each book-exchange record, a map parsed from JSON, into a list row that shows the poster,
 * a transaction-mode label, price text, a horizontal strip of books and, when the adapter is built
 * with 0, the embedded comments. Every clickable view in a row gets that row's map as its tag in
 * setValue, and the adapter itself is their single click listener, so onClick recovers the record
 * from the clicked view. Delete and close go through a yes/no dialog, then a loading dialog, then
 * a server call 300 ms later. The dialog field is shared by these flows, and dismisDialog clears
 * it.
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

public class ExchangeBookDynamicAdapter extends BaseListAdapter<Map<String,Object>> implements View.OnClickListener {

	/**
	 * Holds whichever dialog is current: first the yes/no confirmation, then the loading dialog
	 * that replaces it once the user confirms.
	 */
	private Dialog dialog;
	/**
	 * 0 turns on the comment section (count link and comment list) in setValue; any other value
	 * hides both.
	 */
	private int comeFrom = 0;
	public ExchangeBookDynamicAdapter(int _comeFrom){
		comeFrom = _comeFrom;
	}

	@Override
	public void onClick(View v) {
		// Every case reads the record from the view's tag, which setValue sets on each row bind,
		// so a click always acts on the row currently shown.
		switch (v.getId()) {
		case R.id.tvBookContent:
		case R.id.tvTotal:  //查看更多讨论
		case R.id.tvAddReply:  //参与讨论
			// Content, total and reply clicks all open the single exchange page for this record's
			// pk, with the remaining launch arguments fixed at 0 and an empty string.
			Map<String, Object> dataMap = (Map<String, Object>) v.getTag();
			if(dataMap != null){
				SingleExchangeBookActivity.launch((BaseActivity) v.getContext(),
						JsonUtil.getItemInt(dataMap, "pk"),
						0,
						"",
						0);
			}
			break;
		case R.id.ivHead:
		case R.id.name:
		case R.id.tvname:
			if(v.getTag() != null){
				Map<String, Object> map = (Map<String, Object>) v.getTag();
				int userId = JsonUtil.getItemInt(map, "userId");
				onIconClick(v.getContext(), userId);
			}
			break;
		// Tapping the like view sends vote type 11 and the tagged record; vote() flips the
		// record's own vote flag after the server accepts.
		case R.id.good:
			if(v.getTag() != null){
				vote(v.getContext(), 11, (Map<String, Object>) v.getTag());
			}
			break;
		case R.id.tvDelete: //删除
			if(v.getTag() != null){
				final Map<String, Object> item = (Map<String, Object>) v.getTag();
				// The listener's own dialog parameter shadows the field, which is why the field is
				// reached through the qualified ExchangeBookDynamicAdapter.this below.
				dialog = ((BaseActivity) v.getContext()).createYesNoDialog(v.getContext(), "", "确定", "取消", "确定要删除这条换书意向吗？",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(which == Dialog.BUTTON_POSITIVE){
									// Dismisses and nulls the confirmation dialog held in the
									// field, freeing it for the loading dialog assigned next.
									dismisDialog();
									//直接删除
									ExchangeBookDynamicAdapter.this.dialog = Const.createAnimationDailog(v.getContext());
									ExchangeBookDynamicAdapter.this.dialog.show();
									// The worker thread only posts to the main handler, so the
									// request and the dialog dismissal run on the main thread 300
									// ms after the loading dialog appears.
									new Thread(new Runnable() {
										@Override
										public void run() {
											MyApplication
												.getMainHandler()
												.postDelayed(new Runnable() {
													@Override
													public void run() {
														// The request is asynchronous, so the dismisDialog
														// call right after it closes the shared loading
														// dialog before any reply; delBookTransfer shows its
														// own local dialog for the request itself.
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
		// Mirrors the delete flow but calls closeBookTransfer, which removes the row from this
		// list on success just as delete does.
		case R.id.tvClose:  //意向成功，关闭意向
			if(v.getTag() != null){
				final Map<String, Object> item = (Map<String, Object>) v.getTag();
				dialog = ((BaseActivity) v.getContext()).createYesNoDialog(v.getContext(), "", "确定", "取消", "确定要关闭这条换书意向吗？",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(which == Dialog.BUTTON_POSITIVE){
									dismisDialog();
									//直接关闭
									ExchangeBookDynamicAdapter.this.dialog = Const.createAnimationDailog(v.getContext());
									ExchangeBookDynamicAdapter.this.dialog.show();
									new Thread(new Runnable() {
										@Override
										public void run() {
											MyApplication
												.getMainHandler()
												.postDelayed(new Runnable() {
													@Override
													public void run() {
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
		case R.id.tvModify: //编辑
			if(v.getTag() != null){
				// The whole tagged record is serialised back to JSON and handed to the publish
				// screen for editing.
				ExchangeBookPublishActivity.launch((BaseActivity) v.getContext(), JsonUtil.objectToJson(v.getTag()));
			}
		default:
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_exchange_book_dynamic_item;
	}
	
	/**
	 * Safe to call when no dialog is open; nulling the field lets the next flow assign a new
	 * dialog.
	 */
	private void dismisDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}
	
	/**
	 * Sends a GET to the delete endpoint with the record's pk and an empty JSON body; the local
	 * loading dialog is shown in onStart and dismissed on success or failure.
	 */
	private void delBookTransfer(final Context cxt,
			final Map<String, Object> map) {
		String uri = "http://api.example:83/Reading.svc/deleteBookTransfer/" + JsonUtil.getItemInt(map, "pk");
		final Dialog dialog = Const.createAnimationDailog(cxt);
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, uri, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (cxt != null) {
					dialog.dismiss();
					Map<String, Object> result = JsonUtil
							.jsonToMap(responseInfo.result);
					if (result != null) {
						// Success needs both M equal to "1001" and J equal to "1"; the values are
						// string-concatenated first, so a missing key becomes "null" and counts as
						// failure.
						if (("" + result.get("M")).equals("1001")) {
							String s = "" + result.get("J");
							if ("1".equals(s)) {
								// Removing the same map object the row was tagged with, then
								// notifying, makes the row disappear without reloading the list.
								removeItem(map);
								ExchangeBookDynamicAdapter.this.notifyDataSetChanged();
								return;
							}
						}
						// Reached when M or J does not match; a null parse result shows no toast
						// at all.
						CustomToast.showWorningToast(cxt, "删除失败！");
					}
				}
			}

			@Override
			public void onStart() {
				if (cxt != null){
					dialog.show();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if (cxt != null){
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Same request and response handling as delBookTransfer, but hits the status endpoint with pk
	 * followed by 1, and also removes the record from this adapter on success.
	 */
	private void closeBookTransfer(final Context cxt,
			final Map<String, Object> map) {
		String uri = "http://api.example:83/Reading.svc/setBookTransferStatus/" + JsonUtil.getItemInt(map, "pk")+"/1";
		final Dialog dialog = Const.createAnimationDailog(cxt);
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, uri, new JsonObject().toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (cxt != null) {
					dialog.dismiss();
					Map<String, Object> result = JsonUtil
							.jsonToMap(responseInfo.result);
					if (result != null) {
						if (("" + result.get("M")).equals("1001")) {
							String s = "" + result.get("J");
							if ("1".equals(s)) {
								removeItem(map);
								ExchangeBookDynamicAdapter.this.notifyDataSetChanged();
								return;
							}
						}
						CustomToast.showWorningToast(cxt, "删除失败！");
					}
				}
			}

			@Override
			public void onStart() {
				if (cxt != null){
					dialog.show();
				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if (cxt != null){
					dialog.dismiss();
				}
			}
		});
	}
	
	//点赞
	private void vote(final Context cxt, int type,
			final Map<String, Object> map) {
		//userId/moduleType/objectId/voteType
		int vote = JsonUtil.getItemInt(map, "vote")-1;
		// Toggles the stored flag: vote 1 gives 0, vote 0 gives -1, which is clamped to 1. So a
		// liked record sends 0 and an unliked one sends 1.
		if(vote<0)
			vote = 1;
		// The path is built from the current user id, the module type passed in, the record's pk
		// and the new vote value.
		String uri = "http://api.example:83/Reading.svc/vote/" + MainActivity.userId +"/"+ type +"/"+JsonUtil.getItemInt(map, "pk")+"/"+vote;
		JsonObject params = new JsonObject();
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, uri, params.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (cxt != null) {
					Map<String, Object> result = JsonUtil
							.jsonToMap(responseInfo.result);
					if (result != null) {
						if (("" + result.get("M")).equals("1001")) {
							// Recomputes the toggled value from the map, which has not changed
							// since the request was built, so it matches what was sent.
							int vote = JsonUtil.getItemInt(map, "vote")-1;
							if(vote<0)
								vote = 1;
							map.put("vote", vote);
							// Adjusts the count locally: for example vote 0 and voteCount 4
							// becomes vote 1 and voteCount 5, and unliking goes back from 5 to 4.
							map.put("voteCount",JsonUtil.getItemInt(map, "voteCount")+(vote==1?1:-1));
							ExchangeBookDynamicAdapter.this.notifyDataSetChanged();
						}
					}
				}
			}

			@Override
			public void onStart() {
				if (cxt == null){

				}
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				if (cxt == null){

				}
			}
		});
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	/**
	 * Holds one row's views. The inner adapters and all listeners are created once per row view,
	 * and only setValue runs again on each rebind.
	 */
	private class ViewHolder extends AbsViewHolder{
		ImageView headIV;
		TextView nameTV;
		TextView timeTV;
		TextView attributeTV;
		TextView bookContentTV;  //书名，内容
		TextView priceTV;  //价格，运费
        TextView totalTV;  //共多少条讨论
        TextView goodTV;  //点赞
        TextView addReplyTV;  //参与讨论
        TextView deleteTV;  //删除
        TextView closeTV;  //交换成功，关闭
        TextView modifyTV;  //修改
        ListView vlist;
        DiscussTypeAdapter.VItemAdapter mItemAdapter;
        HItemAdapter adapter;
        private final HorizontialListView hlist;
		public ViewHolder(View view){
			headIV = (ImageView) view.findViewById(R.id.ivHead);
			nameTV = (TextView) view.findViewById(R.id.tvname);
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
	        // While a finger moves across the horizontal book strip, the parent is asked not to
	        // intercept, so it does not take over the gesture; the request is released on UP or
	        // CANCEL.
	        hlist.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_MOVE:
						v.getParent().requestDisallowInterceptTouchEvent(true);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;
					default:
						break;
					}
					// Returning false leaves the event unconsumed, so the strip still scrolls and
					// receives item clicks.
					return false;
				}
			});
	        hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int i,
						long id) {
					// Any exception from lookup or launch is swallowed, so a bad book entry just
					// does nothing on tap.
					try {
						Map<String, Object> map = adapter.getItem(i);
						if (map != null) {
							BookInfoActivity.launch(parent.getContext(),
									JsonUtil.getItemInt(map, "pk"));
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
			@Override
					public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
						List<Map<String, Object>> datas = mItemAdapter.getData();
						// Opens the exchange page for the row's record (from vlist's tag) together
						// with the tapped comment's user id and name; nothing happens if the
						// comment list is empty or the row was never bound.
						if(datas!=null&&datas.size()>0&&vlist.getTag()!=null){
							SingleExchangeBookActivity.launch((BaseActivity) vlist.getContext(),
									JsonUtil.getItemInt((Map<String, Object>) vlist.getTag(), "pk"),
									JsonUtil.getItemInt(datas.get(i), "userId"),
									JsonUtil.getItemString(datas.get(i), "userName"), 0);
						}
					}
				});
			// All nine clickable views share the adapter as their listener, so onClick tells them
			// apart only by view id.
			headIV.setOnClickListener(ExchangeBookDynamicAdapter.this);
			nameTV.setOnClickListener(ExchangeBookDynamicAdapter.this);
			bookContentTV.setOnClickListener(ExchangeBookDynamicAdapter.this);
			goodTV.setOnClickListener(ExchangeBookDynamicAdapter.this);
			totalTV.setOnClickListener(ExchangeBookDynamicAdapter.this);
			addReplyTV.setOnClickListener(ExchangeBookDynamicAdapter.this);
			deleteTV.setOnClickListener(ExchangeBookDynamicAdapter.this);
			modifyTV.setOnClickListener(ExchangeBookDynamicAdapter.this);
			closeTV.setOnClickListener(ExchangeBookDynamicAdapter.this);
		}
		
		@Override
		public void setValue(Map<String, Object> item) {
			if(item != null){
				// Tags must be refreshed on every bind because row views are reused for different
				// records.
				headIV.setTag(item);
				nameTV.setTag(item);
				goodTV.setTag(item);
				totalTV.setTag(item);
				
				bookContentTV.setTag(item);
				addReplyTV.setTag(item);
				deleteTV.setTag(item);
				modifyTV.setTag(item);
				closeTV.setTag(item);
				vlist.setTag(item);
				
				// transactionMode 1 gives "交换" and 2 gives "转让或交换"; any other value, including a
				// missing one, keeps the default "转让".
				String attr = "转让";
				if(JsonUtil.getItemInt(item,"transactionMode")==1)
					attr = "交换";
				if(JsonUtil.getItemInt(item,"transactionMode")==2)
					attr = "转让或交换";
				setIcon(JsonUtil.getItemInt(item, "userId"), JsonUtil.getItemString(item, "userPicture"),
						headIV, 0, 0);
				nameTV.setText(JsonUtil.getItemString(item, "userName"));
				timeTV.setText(JsonUtil.getItemString(item,"timeDisplayString"));
				attributeTV.setText(attr);
				//书名，内容
				String strBookContent = JsonUtil.getItemString(item, "content");
				bookContentTV.setText(strBookContent);
				bookContentTV.setVisibility(TextUtils.isEmpty(strBookContent) ? View.GONE : View.VISIBLE);
				//价格，运费
				String vPriceShow = "";
				// Price and shipment pass through StringUtil.double2String, while recency is shown
				// as stored.
				String strPrice = StringUtil.double2String(JsonUtil.getItemString(item,"price"));
				String strShipment = StringUtil.double2String(JsonUtil.getItemString(item,"shipment"));
				String strRecency = JsonUtil.getItemString(item,"recency");
				
				// The price line is visible if any of the three parts is non-empty, and the parts
				// are joined with "/" only between present ones.
				boolean isShowPriceShipping = !TextUtils.isEmpty(strPrice) || !TextUtils.isEmpty(strShipment) || !TextUtils.isEmpty(strRecency);
				if (!TextUtils.isEmpty(strPrice)) {
					vPriceShow = "<font color='#FF5A60'>" + strPrice + "</font>元";
				}
				if(!TextUtils.isEmpty(strRecency)){
					vPriceShow = vPriceShow + (TextUtils.isEmpty(vPriceShow) ? "" : "/") + strRecency;
				}
				if (!TextUtils.isEmpty(strShipment)) {
					vPriceShow = vPriceShow + (TextUtils.isEmpty(vPriceShow) ? "" : "/") + "运费" + strShipment + "元";
				}
				// For example price 12 and shipment 5 with no recency renders as "12元/运费5元", with
				// 12 in red; Html.fromHtml is needed for the font tag.
				priceTV.setText(Html.fromHtml(vPriceShow));
				priceTV.setVisibility(isShowPriceShipping ? View.VISIBLE : View.GONE);
				
				//点赞等
				int voteCount=JsonUtil.getItemInt(item, "voteCount");
				// A count of zero or below shows no number, only the icon.
				goodTV.setText(voteCount>0?(voteCount+""):"");
				// vote 0 shows the good_d icon and any other value shows the good icon.
				if(JsonUtil.getItemInt(item, "vote")==0){
					Drawable d = goodTV.getResources().getDrawable(R.drawable.good_d);
					goodTV.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				}else{
					Drawable d = goodTV.getResources().getDrawable(R.drawable.good);
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					goodTV.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
				}
				
				//加载图书列表
				String vJson = JsonUtil.getItemString(item,"bookArrayJson");
				// The book strip is always made visible and refilled from bookArrayJson, then
				// scrolled back to its first item, since a reused row may have been scrolled for
				// another record.
				List<Map<String, Object>> books = JsonUtil
						.jsonToList(vJson);
				hlist.setVisibility(View.VISIBLE);
				adapter.setData(books);
				hlist.setSelection(0);
				//讨论
				if(comeFrom == 0){
					//讨论超过6条时显示查看更多
					int num = JsonUtil.getItemInt(item, "commentCount");
					// The "view all" link appears only for more than 6 comments, e.g. 9 gives
					// "查看9条讨论"; 6 or fewer hides it.
					if(num > 6){
						   totalTV.setText("查看"+num+"条讨论");
						   totalTV.setVisibility(View.VISIBLE);
					}else{
						   totalTV.setVisibility(View.GONE);
					}
					String vJsonComment = JsonUtil.getItemString(item,"commentArrayJson");
					List<Map<String, Object>> listComment = JsonUtil.jsonToList(vJsonComment);
					mItemAdapter.setData(listComment);
					// The comment list hides when the parsed list is empty.
					vlist.setVisibility(listComment.size()>0?View.VISIBLE:View.GONE);
				}else{
					   totalTV.setVisibility(View.GONE);
					   vlist.setVisibility(View.GONE);
				}
				//判断是否是当前用户发布的
				boolean isMine = MainActivity.userId.equals(JsonUtil.getItemInt(item,"userId")+"");
				deleteTV.setVisibility(isMine?View.VISIBLE:View.GONE);
				modifyTV.setVisibility(isMine?View.VISIBLE:View.GONE);
				closeTV.setVisibility(isMine?View.VISIBLE:View.GONE);
			}
		}
		
	}
	
	/**
	 * Feeds the horizontal book strip of one row; each item shows a cover image and a name, and
	 * tapping an item opens that book's info page by pk.
	 */
	private class HItemAdapter extends BaseListAdapter<Map<String, Object>>{
		@Override
		protected int getLayoutId() {
			return R.layout.book_item;
		}
		
		@Override
		public void setData(List<Map<String,Object>> mData) {
			// Clears the current contents before passing the new list to the base class.
			clear();
			super.setData(mData);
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
			ImageView iv;
			TextView tvName;
			View view;

			public HViewHolde(View v) {
				view = v;
				iv = (ImageView) v.findViewById(R.id.image);
				tvName = (TextView) v.findViewById(R.id.name);
			}

			/**
			 * Edge padding makes the strip's ends wider: the first item gets 10 dp on the left and
			 * the last 10 dp on the right, with 3 dp elsewhere; a single item gets 10 dp on both
			 * sides.
			 */
			public void setValue(Map<String, Object> map, int position){
				int p_left = 3;
				int p_right = 3;
				if(position == 0)
					p_left = 10;
				if(position == getCount()-1)
					p_right = 10;
				view.setPadding(SystemUtils.dipToPixel(view.getContext(), p_left), 0, SystemUtils.dipToPixel(view.getContext(), p_right), 0);
				if(map != null){
					tvName.setText(JsonUtil.getItemString(map, "name"));
					HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(map,"frontCover")), iv,
							HImageLoader.createOptions(R.color.light_gray, 0));
				}
			}
		}

	}
}
