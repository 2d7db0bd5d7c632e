/*
 * Lists other users who own books the current user wants, one row per user. Each row shows an
 * avatar, a name, the count of wanted books, the relation and a horizontal strip of those books.
 * Each row's ViewHolder owns a nested HItemAdapter that is refilled from the row's booksJson on
 * every bind. Head, name and exchange views carry the row's user map as their tag and send clicks
 * to this adapter's onClick. That handler opens the user, or an exchange suggestion unless
 * relation is 3, while strip items open the book detail by pk.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.exchangebook.SuggestExchangeBooksActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;

import java.util.List;
import java.util.Map;

public class WhoHasIwantBooksAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_who_has_want_books_item;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Head and name both open the user through the inherited onIconClick, keyed by userId.
		case R.id.ivHead:
		case R.id.name:
			if (v.getTag()!=null) {
				Map<String, Object> temp= (Map<String, Object>) v.getTag();
				onIconClick(v.getContext(), JsonUtil.getItemInt(temp, "userId"));
			}
			break;
		case R.id.exchange_books:
			if (v.getTag()!=null) {
				Map<String, Object> temp= (Map<String, Object>) v.getTag();
				// Relation 3 may not propose an exchange, and the toast asks the user to become
				// friends first, starting by following.
				if (JsonUtil.getItemInt(temp, "relation")==3) {
					CustomToast.showWorningToast(v.getContext(), "你要先和他结为好友才能发起\n换书提议，从关注TA开始吧 …");
				}else {
				SuggestExchangeBooksActivity.launch(v.getContext(),
						JsonUtil.getItemInt(temp, "userId"),
						JsonUtil.getItemString(temp, "userName"));
				}
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected AbsViewHolder setViewHolder(View convertView) {
		return new ViewHolder(convertView);
	}

	@Override
	protected void setValue(AbsViewHolder holder, int position) {
		Map<String, Object> item = getItem(position);
		((ViewHolder)holder).setValue(item);
	}
	
	
	private class ViewHolder extends AbsViewHolder{
		ImageView headIV;
		TextView nameTV;
		TextView actionTV;
		TextView distanceTV;
		TextView exchangeTV;
		/**
		 * Each row keeps its own strip adapter, so a reused row keeps the adapter and setValue
		 * only swaps its data.
		 */
		HItemAdapter adapter;
		private final HorizontialListView hlist;
		public ViewHolder(View convertView) {
			super();
			headIV=(ImageView) convertView.findViewById(R.id.ivHead);
			nameTV=(TextView) convertView.findViewById(R.id.name);
			actionTV=(TextView) convertView.findViewById(R.id.action);
			distanceTV=(TextView) convertView.findViewById(R.id.distance);
			exchangeTV=(TextView) convertView.findViewById(R.id.exchange_books);
			hlist=(HorizontialListView) convertView.findViewById(R.id.hlist);
			adapter=new HItemAdapter();
			hlist.setAdapter(adapter);
			hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					Map<String, Object> item;
					// The cast is unchecked, so any exception from getItem or the cast is
					// swallowed and the click does nothing.
					try {
						item= (Map<String, Object>) adapterView.getAdapter().getItem(position);
						if (item!=null) {
							BookInfoActivity.launch(hlist.getContext(), JsonUtil.getItemInt(item, "pk"));
						}
					} catch (Exception e) {
					}
				}
			});
			
			headIV.setOnClickListener(WhoHasIwantBooksAdapter.this);
			nameTV.setOnClickListener(WhoHasIwantBooksAdapter.this);
			exchangeTV.setOnClickListener(WhoHasIwantBooksAdapter.this);
		}
		
		@Override
		public void setValue(Map<String, Object> item){
			// The same map is tagged on all three clickable views, so onClick can read userId,
			// userName and relation from whichever one was tapped.
			headIV.setTag(item);
			nameTV.setTag(item);
			exchangeTV.setTag(item);
			nameTV.setText(JsonUtil.getItemString(item, "userName"));
			setIcon(JsonUtil.getItemInt(item, "userId"), 
					JsonUtil.getItemString(item, "userPicture"), headIV, 0, 0);
			
			actionTV.setText(String.format("有%d本我想读的书", JsonUtil.getItemInt(item, "bookCount")));
			
			String strDistance;
			// Relation 1 shows friend and 2 shows reading-club member; any other value, including
			// 3, shows neighbour within 5 km.
			switch (JsonUtil.getItemInt(item, "relation")) {
			case 1:
				strDistance="好友";
				break;
			case 2:
				strDistance="书友会成员";
				break;
			default:
				strDistance="5公里内邻居";
				break;
			}
			
			distanceTV.setText(strDistance);
			List<Map<String, Object>> pictures= JsonUtil.jsonToList(JsonUtil.getItemString(item, "booksJson"));
			// A null or empty list hides the strip. Otherwise the strip is refilled and
			// scrollTo(0) is called, because the strip view carries over from the row's previous
			// user.
			if (pictures==null||pictures.size()==0) {
				hlist.setVisibility(View.GONE);
			}else {
				hlist.setVisibility(View.VISIBLE);
				adapter.setData(pictures);
				hlist.scrollTo(0);
			}
		}
	}
	
	private class HItemAdapter extends BaseListAdapter<Map<String, Object>>{

		@Override
		protected int getLayoutId() {
			return R.layout.book_item;
		}
		
		@Override
		public void setData(List<Map<String, Object>> data) {
			// clear() runs first, so the previous user's books are dropped before the new list is
			// set.
			clear();
			super.setData(data);
		}
		
		@Override
		protected AbsViewHolder setViewHolder(View convertView) {
			return new HViewHolde(convertView);
		}

		@Override
		protected void setValue(AbsViewHolder holder, int position) {
			Map<String, Object> item = getItem(position);
			((HViewHolde)holder).setValue(item,position);
		}
		
		private class HViewHolde extends AbsViewHolder{
			ImageView iv;
			TextView tvName;
			View view;
			public HViewHolde(View view) {
				super();
				this.view=view;
				iv=(ImageView) view.findViewById(R.id.image);
				tvName=(TextView) view.findViewById(R.id.name);
			}
			
			public void setValue(Map<String, Object> item,int position){
				// Outer edges get 10 dp and inner sides 3 dp, so neighbours sit 6 dp apart. A lone
				// item is position 0, so the first branch gives it 10 dp left and 3 dp right.
				if (position==0) {
					view.setPadding(SystemUtils.dipToPixel(view.getContext(), 10), 0, SystemUtils.dipToPixel(view.getContext(), 3), 0);
				}else if (position==getCount()-1) {
					view.setPadding(SystemUtils.dipToPixel(view.getContext(), 3), 0, SystemUtils.dipToPixel(view.getContext(), 10), 0);
				}else {
					view.setPadding(SystemUtils.dipToPixel(view.getContext(), 3), 0, SystemUtils.dipToPixel(view.getContext(), 3), 0);
				}
				
				// Text and cover are set only for a non-null item; padding is applied either way.
				if (item!=null) {
					tvName.setText(JsonUtil.getItemString(item, "name"));
					HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(item, "frontCover")),
							iv, HImageLoader.createOptions(0, 0));
				}
			}
		}
		
	}
}
