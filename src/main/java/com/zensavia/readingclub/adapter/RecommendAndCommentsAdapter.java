/*
 * Binds a list of recommendation and comment rows, each a map parsed from JSON, to a layout with
 * the author's avatar and name, the time, a vote count, optional text and a horizontal strip of
 * books. ViewHolder tags every clickable view with its row's map, so the one onClick shared by the
 * whole adapter can read the row back from the view that was clicked. Tapping the vote view calls
 * voteBook, which sends the toggled vote over HTTP. On success it writes the new vote and count
 * into that same map and calls notifyDataSetChanged so the row redraws. Each ViewHolder owns its
 * own HItemAdapter for the book strip.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabmy.RecommendAndCommentsActivity;
import com.zensavia.readingclub.activity.tabreading.EditRecommendAndCommentsActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class RecommendAndCommentsAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener
{


	@Override
	public void onClick(View v)
	{
		// Every view wired to this listener has its row's map as tag once setValue has run, so a
		// null tag means the view is not bound yet and the click is ignored.
		switch (v.getId())
		{
		case R.id.tvName:
		case R.id.ivHead:
			if (v.getTag() == null)
			{
				return;
			}
			@SuppressWarnings("unchecked")
			int userId = JsonUtil.getItemInt((Map<String, Object>) v.getTag(), "userId");
			onIconClick(v.getContext(), userId);
			break;
		case R.id.tvModify:
		{
			if (v.getTag() == null)
			{
				return;
			}
			// Opens the editor with the pkId read from the static RecommendAndCommentsActivity
			// instance, a mode value of 2 and the row map turned back into JSON.
			EditRecommendAndCommentsActivity.launch(v.getContext(), RecommendAndCommentsActivity.recommendAndCommentsActivity.pkId, 2, JsonUtil.objectToJson(v.getTag()));
		}
			break;
		case R.id.good:
		{ // 点赞
			if (v.getTag() == null)
			{
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) v.getTag();
			voteBook(v.getContext(), map);
		}
			break;
		}
	}

	/**
	 * 对推荐语点赞
	 */
	private void voteBook(final Context cxt, final Map<String, Object> map)
	{
		// Toggles against the row's current vote: a row with vote 1 sends 0, and any other value
		// sends 1.
		final int vote = JsonUtil.getItemInt(map, "vote") == 1 ? 0 : 1; // 赞或踩(0反对；1赞同)
		String url = "http://api.example:83/Reading.svc/vote/" + MainActivity.userId + "/6/" + JsonUtil.getItemInt(map, "pk") + "/" + vote;
		// The dialog is shown in onStart and dismissed in both onSuccess and onFailure before any
		// parsing, so it closes even when the reply cannot be parsed.
		final Dialog dialog = Const.createAnimationDailog(cxt);
		JsonObject jo = new JsonObject();

		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jo.toString(), new RequestCallBack<String>()
		{
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo)
			{
				if (cxt != null)
				{
					dialog.dismiss();
					String jsonstr = responseInfo.result;
					@SuppressWarnings("unchecked")
					Map<String, Object> jsonobj = JsonUtil.jsonToMap(jsonstr);
					String m;
					// A null parse result ends the callback with no toast.
					if (jsonobj != null)
					{
						m = "" + jsonobj.get("M");
						// Only an M of "1001" counts as a success reply. Within it, a J of "-1"
						// still means the vote failed; any other J is stored as the new count.
						if (m.equals("1001"))
						{
							String count = ""+jsonobj.get("J");
							if (count.equals("-1")) {
								CustomToast.showWorningToast(cxt, "操作失败！");
							} else {
								// This map is the same object the row's views hold as tags, so
								// updating it in place and calling notifyDataSetChanged makes
								// setValue redraw the selected state and the count. For example,
								// vote 0 with J "4" becomes vote 1 showing "4".
								map.put("vote", vote);
								map.put("voteCount", count);
								notifyDataSetChanged();
							}
						}
						else
						{
							CustomToast.showWorningToast(cxt, "请求失败！");
						}
					}
				}
			}

			@Override
			public void onStart()
			{
				if (cxt != null)
				{
					dialog.show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg)
			{
				MyLog.v(TAG, "onFailure() : msg = " + msg);
				if (cxt != null)
				{
					dialog.dismiss();
				}
			}
		});
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.adapter_recommend_andcomment_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View convertView)
	{
		return new ViewHolder(convertView);
	}

	/**
	 * The constructor wires listeners once, while setValue re-tags and refills the views on every
	 * bind, since one holder is reused for different rows.
	 */
	private class ViewHolder extends AbsViewHolder
	{
		ImageView headIV;
		TextView nameTV;
		TextView tvTime;
		TextView goodTV;
		TextView tvCommentContent;
		TextView tvModify;
		TextView tvDelete;
		private final HorizontialListView hlist;
		HItemAdapter adapter;
		public ViewHolder(View view)
		{
			super();
			headIV = (ImageView) view.findViewById(R.id.ivHead);
			nameTV = (TextView) view.findViewById(R.id.tvName);
			tvTime=(TextView)view.findViewById(R.id.tvTime);
			goodTV = (TextView) view.findViewById(R.id.good);
			tvCommentContent=(TextView)view.findViewById(R.id.tvCommentContent);
			tvModify = (TextView) view.findViewById(R.id.tvModify);
			tvDelete = (TextView) view.findViewById(R.id.tvDelete);
			hlist = (HorizontialListView) view.findViewById(R.id.hlist);
			// Each holder gets its own strip adapter, so rows never share book data.
			adapter = new HItemAdapter();
			hlist.setAdapter(adapter);
			hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						@SuppressWarnings("unchecked")
						Map<String, Object> map = adapter.getItem(position);
						if(map != null){
							// Opens book details using the tapped book's pk.
							BookInfoActivity.launch(parent.getContext(), JsonUtil.getItemInt(map, "pk"));
						}
					} catch (Exception e) {

					}

				}
			});
			headIV.setOnClickListener(RecommendAndCommentsAdapter.this);
			nameTV.setOnClickListener(RecommendAndCommentsAdapter.this);
			goodTV.setOnClickListener(RecommendAndCommentsAdapter.this);
			tvModify.setOnClickListener(RecommendAndCommentsAdapter.this);
			tvDelete.setOnClickListener(RecommendAndCommentsAdapter.this);

		}

		@Override
		public void setValue(Map<String, Object> item)
		{
			// These tags let onClick recover this row's map from whichever view was clicked.
			headIV.setTag(item);
			nameTV.setTag(item);
			goodTV.setTag(item);
			tvModify.setTag(item);
			tvDelete.setTag(item);
			setIcon(JsonUtil.getItemInt(item, "userId"), JsonUtil.getItemString(item, "userPicture"), headIV, 0, 0);
			nameTV.setText(JsonUtil.getItemString(item, "userName"));
			tvTime.setText(JsonUtil.getItemString(item, "createTime"));
			goodTV.setSelected(JsonUtil.getItemInt(item, "vote") == 1);
			int voteCount = JsonUtil.getItemInt(item, "voteCount");
			// A count of 0 shows empty text rather than "0"; a count of 12 shows "12".
			goodTV.setText(voteCount==0?"":(voteCount+""));
			// Edit and delete appear only when the signed-in user's id equals the row's userId,
			// and delete always copies edit's visibility.
			tvModify.setVisibility(Integer.parseInt(MainActivity.userId) == JsonUtil.getItemInt(item, "userId") ? View.VISIBLE : View.GONE);
			tvDelete.setVisibility(tvModify.getVisibility());

			String content=JsonUtil.getItemString(item, "content");
			tvCommentContent.setVisibility(TextUtils.isEmpty(content)?View.GONE:View.VISIBLE);
			tvCommentContent.setText(content);
			List<Map<String,Object>> list;
			boolean hasBooks = false;
			// The book strip is shown only when bookArrayJson parses to a non-empty list.
			if((list=JsonUtil.jsonToList(JsonUtil.getItemString(item, "bookArrayJson"))) !=null && list.size()>0){
				hasBooks = true;
			}
			if(hasBooks){
				hlist.setVisibility(View.VISIBLE);
				adapter.setData(list);
				hlist.setSelection(0);
			}else{
				hlist.setVisibility(View.GONE);
			}

		}
		
	}
	/**
	 * Feeds the horizontal book strip; each item shows a cover image and a book name.
	 */
	private class HItemAdapter extends BaseListAdapter<Map<String, Object>>{

		@Override
		protected int getLayoutId() {
			return R.layout.book_item;
		}

		@Override
		public void setData(List<Map<String, Object>> data) {
			// Clears first so the strip holds only the current row's books, whatever the base
			// setData does with items already there.
			this.clear();
			super.setData(data);
		}

		@Override
		protected AbsViewHolder setViewHolder(View convertView) {
			return new HViewHolde(convertView);
		}

		/**
		 * Overridden to pass the position along, which HViewHolde needs to choose its padding.
		 */
		@Override
		protected void setValue(AbsViewHolder viewHolder, int position) {
			((HViewHolde)viewHolder).setValue(getItem(position),position);
		}
		private class HViewHolde extends AbsViewHolder{
			ImageView iv;
			TextView tvName;
			View view;
			public HViewHolde(View v) {
				super();
				view = v;
				iv = (ImageView)view.findViewById(R.id.image);
				tvName = (TextView)view.findViewById(R.id.name);
			}

			public void setValue(Map<String, Object> item,int position) {
				// Padding is set on every bind because recycled views keep their old padding. The
				// first item gets 10dp left and 3dp right, the last gets 3dp and 10dp, and the
				// others get 3dp on each side. A one-item strip matches the first branch, so it
				// gets 10dp and 3dp.
				if(position ==0){
					view.setPadding(SystemUtils.dipToPixel(view.getContext(),10), 0, SystemUtils.dipToPixel(view.getContext(),3), 0);
				}else if(position==getCount()-1){
					view.setPadding(SystemUtils.dipToPixel(view.getContext(),3), 0, SystemUtils.dipToPixel(view.getContext(),10), 0);
				}else {
					view.setPadding(SystemUtils.dipToPixel(view.getContext(),3), 0, SystemUtils.dipToPixel(view.getContext(),3), 0);
				}
				if(item !=null){
					tvName.setText(JsonUtil.getItemString(item, "name"));
					// The cover URL is built from frontCover, and a light grey colour is passed to
					// the loader options.
					HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(item, "frontCover")), iv, HImageLoader.createOptions(R.color.light_gray, 0));
				}
			}
			
			
		}
		
	}

}
