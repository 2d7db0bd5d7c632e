/*
 * Shows one row per friend: avatar, name, an exchange button and a horizontal strip of that
 * friend's books. Each outer holder owns its own inner adapter for the strip and refills it with
 * the friend's decoded book list on every bind. Taps on the avatar or name open the friend through
 * onIconClick, and the exchange button opens book-exchange suggestions; both read the friend map
 * that setValue stores as each view's tag. A tap on a book opens its detail page.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.exchangebook.SuggestExchangeBooksActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.HorizontialListView;

import java.util.List;
import java.util.Map;

public class FriendBooksAdapter extends BaseListAdapter<Map<String, Object>>
		implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivHead:
		case R.id.name:
			if (v.getTag() != null) {
				onIconClick(
						v.getContext(),
						JsonUtil.getItemInt((Map<String, Object>) v.getTag(),
								"userId"));
			}
			break;
		case R.id.exchange_books:
			if (v.getTag() != null) {
				SuggestExchangeBooksActivity.launch(v.getContext(), JsonUtil.
						getItemInt((Map<String, Object>) v.getTag(), "userId"),
						JsonUtil.getItemString((Map<String, Object>) v.getTag(), "userName"));
			}
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_friend_books;
	}

	@Override
	protected AbsViewHolder setViewHolder(View inflateView) {
		return new ViewHolder(inflateView);
	}

	private class HItemAdapter extends BaseListAdapter<Map<String, Object>> {

		@Override
		protected int getLayoutId() {
			return R.layout.book_item;
		}

		/**
		 * Clears before loading, so a recycled strip shows only the new friend's books.
		 */
		public void setData(List<Map<String, Object>> datas) {
			clear();
			super.setData(datas);
		}

		@Override
		protected AbsViewHolder setViewHolder(View inflateView) {
			return new HViewHolde(inflateView);
		}

		@Override
		protected void setValue(AbsViewHolder holder, int position) {
			Map<String, Object> map = getItem(position);
			HViewHolde hvh = (HViewHolde) holder;
			hvh.setValue(map, position);
		}

		private class HViewHolde extends AbsViewHolder {
			View view;
			public ImageView iv;
			public TextView tvName;

			public HViewHolde(View view) {
				super();
				this.view = view;
				iv = (ImageView) view.findViewById(R.id.image);
				tvName = (TextView) view.findViewById(R.id.name);
			}

			public void setValue(Map<String, Object> map, int position) {
				// Padding gives 10dip at the strip's outer edges and 3dip per side elsewhere, so
				// neighbouring books sit 6dip apart. With a single book the first branch wins,
				// giving 10dip on the left and 3dip on the right.
				if (position == 0) {
					view.setPadding(
							SystemUtils.dipToPixel(view.getContext(), 10), 0,
							SystemUtils.dipToPixel(view.getContext(), 3), 0);
				} else if (position == HItemAdapter.this.getCount() - 1) {
					view.setPadding(
							SystemUtils.dipToPixel(view.getContext(), 3), 0,
							SystemUtils.dipToPixel(view.getContext(), 10), 0);
				} else {
					view.setPadding(
							SystemUtils.dipToPixel(view.getContext(), 3), 0,
							SystemUtils.dipToPixel(view.getContext(), 3), 0);
				}
				if (map != null) {
					tvName.setText(JsonUtil.getItemString(map, "name"));
					HImageLoader.displayImage(
							HImageLoader.getBookImgUrl(JsonUtil.getItemString(
									map, "frontCover")), iv,
							HImageLoader.createOptions(0, 0));
				}
			}
		}
	};

	private class ViewHolder extends AbsViewHolder {
		ImageView headIV;
		TextView nameTV, exchangeTV;
		HorizontialListView hlist;
		HItemAdapter adapter;

		public ViewHolder(View view) {
			super();
			headIV = (ImageView) view.findViewById(R.id.ivHead);
			nameTV = (TextView) view.findViewById(R.id.name);
			exchangeTV = (TextView) view.findViewById(R.id.exchange_books);
			hlist = (HorizontialListView) view.findViewById(R.id.hlist);
			// The inner adapter is created once per holder and reused whenever the row is
			// recycled.
			adapter = new HItemAdapter();
			hlist.setAdapter(adapter);
			hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// The book map comes from the strip's adapter at the tapped position, and
						// its "pk" is passed as the book id. Any exception here is caught, and the
						// tap then does nothing.
						Map<String, Object> map = (Map<String, Object>) parent
								.getAdapter().getItem(position);
						if (map != null) {
							BookInfoActivity.launch(hlist.getContext(),
									JsonUtil.getItemInt(map, "pk"));
						}
					} catch (Exception e) {
					}
				}
			});
			headIV.setOnClickListener(FriendBooksAdapter.this);
			nameTV.setOnClickListener(FriendBooksAdapter.this);
			exchangeTV.setOnClickListener(FriendBooksAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> map) {
			headIV.setTag(map);
			nameTV.setTag(map);
			exchangeTV.setTag(map);
			nameTV.setText(JsonUtil.getItemString(map, "userName"));
			setIcon(JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(
					map, "userPicture"), headIV, 0, 0);
			// The exchange button is hidden when MainActivity.isLocalUser reports this userId;
			// INVISIBLE keeps its space in the row.
			exchangeTV
					.setVisibility(MainActivity.isLocalUser(JsonUtil
							.getItemInt(map, "userId")) ? View.INVISIBLE
							: View.VISIBLE);
			List<Map<String, Object>> books = JsonUtil
					.jsonToList(JsonUtil.getItemString(map, "bookArrayJson"));
			// With no books the strip is removed from the layout and its adapter is not touched,
			// so the old contents stay but are not shown.
			if (books == null || books.size() == 0) {
				hlist.setVisibility(View.GONE);
				return;
			}
			hlist.setVisibility(View.VISIBLE);
			adapter.setData(books);
			// Scrolls the strip back to its start after the new books are set, so the row begins
			// at the first book.
			hlist.scrollTo(0);
		}

	}
}
