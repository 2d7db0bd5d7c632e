/*
 * Lays out a flat list of book maps three to a row in a list view. getCount turns the book count
 * into a row count, setValue picks the three books for a row, and the ViewHolder binds each cell
 * or hides it when its item is null. A click on a cell reads the book map stored in the cell's tag
 * and opens the book's info page. The width and height fields, set in the constructor, are the
 * target size for every cover image.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabhome.HotBooksActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.Map;

/**
 * 热门书籍
 * */
public class HotBooksAdapter extends BaseListAdapter<Map<String, Object>>
		implements View.OnClickListener {
	/**
	 * Books per row. getCount and setValue both depend on it to map rows to item indices.
	 */
	private static final int GNUM = 3;

	/**
	 * Converts 80 by 120 dip to pixels once. bindData passes these as the display size of each
	 * cover.
	 */
	public HotBooksAdapter() {
		width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
		height = SystemUtils.dipToPixel(MyApplication.getApplication(), 120);
	}
	
	/**
	 * 获取总数量
	 * */
	public int getToalCount(){
		// Calls the base count directly because this class's getCount returns rows, not books.
		// With 7 books this gives 7, while getCount gives 3.
		return super.getCount();
	}

	@Override
	public void onClick(View v) {
		// Clicks act only when ExitUtil reports the view's context as the current page. The
		// context is cast to BaseActivity, so the cells must live in such an activity.
		if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
			switch (v.getId()) {
			case R.id.v1:
			case R.id.v2:
			case R.id.v3:
				if (v.getTag() != null) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = ((Map<String, Object>) v.getTag());
					// A map may carry the id under "bookId" or only under "pk". The key is chosen
					// for each map, with "bookId" taking priority when both exist.
					int vBookId = JsonUtil.getItemInt(map,
							map.containsKey("bookId") ? "bookId" : "pk");
					BookInfoActivity.launch(v.getContext(), vBookId);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_hotbook;
	}

	/**
	 * 取得所有书籍ID列表内的书籍数目
	 */
	public int getAllCount() {
		return super.getCount();
	}

	public int getCount() {
		int count = super.getCount();
		// Rounds up. With GNUM 3, 7 books give (7 + 2) / 3 = 3 rows, and the last row holds one
		// book. 0 books give 0 rows.
		return (count + GNUM - 1) / GNUM;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	@Override
	protected void setValue(AbsViewHolder holder, int position) {
		// Row p covers items 3p, 3p+1 and 3p+2. For example, row 2 reads items 6, 7 and 8.
		Map<String, Object> item1 = getItem(position * GNUM);
		Map<String, Object> item2 = getItem(position * GNUM + 1);
		Map<String, Object> item3 = getItem(position * GNUM + 2);
		setValue(holder, item1, item2, item3);
	}

	public void setValue(AbsViewHolder holder, Map<String, Object> item1,
			Map<String, Object> item2, Map<String, Object> item3) {
		((ViewHolder) holder).setValue(item1, item2, item3);
	}

	/**
	 * Key read for the title text in bindData. It is protected so a subclass can read another
	 * field.
	 */
	protected String getNameKey() {
		return "name";
	}

	public class ViewHolder extends AbsViewHolder {
		public ViewHolder(View view) {
			v1 = view.findViewById(R.id.v1);
			v2 = view.findViewById(R.id.v2);
			v3 = view.findViewById(R.id.v3);
			iv1 = (ImageView) view.findViewById(R.id.iv1);
			iv2 = (ImageView) view.findViewById(R.id.iv2);
			iv3 = (ImageView) view.findViewById(R.id.iv3);
			tv1 = (TextView) view.findViewById(R.id.tv1);
			tv2 = (TextView) view.findViewById(R.id.tv2);
			tv3 = (TextView) view.findViewById(R.id.tv3);
			tvCount1 = (TextView) view.findViewById(R.id.tvCount1);
			tvCount2 = (TextView) view.findViewById(R.id.tvCount2);
			tvCount3 = (TextView) view.findViewById(R.id.tvCount3);
			v1.setOnClickListener(HotBooksAdapter.this);
			v2.setOnClickListener(HotBooksAdapter.this);
			v3.setOnClickListener(HotBooksAdapter.this);
		}

		public View v1, v2, v3;
		public ImageView iv1, iv2, iv3;
		public TextView tv1, tv2, tv3;
		public TextView tvCount1, tvCount2, tvCount3;

		public void setValue(Map<String, Object> item1,
				Map<String, Object> item2, Map<String, Object> item3) {
			if (item1 != null) {
				v1.setTag(item1);
			}
			if (item2 != null) {
				v2.setTag(item2);
			}
			if (item3 != null) {
				v3.setTag(item3);
			}
			bindData(item1, v1, iv1, tv1, tvCount1);
			bindData(item2, v2, iv2, tv2, tvCount2);
			bindData(item3, v3, iv3, tv3, tvCount3);
		}

		private void bindData(Map<String, Object> item, View v, ImageView iv,
				TextView tv, TextView tvCount) {
			if (item == null) {
				// INVISIBLE rather than GONE keeps the empty cell's space, so the books in a short
				// last row stay in their columns.
				v.setVisibility(View.INVISIBLE);
			} else {
				v.setTag(item);
				v.setVisibility(View.VISIBLE);
				// Requests the "frontCover" image at 200 by 286 and shows it at the adapter's
				// width and height.
				HImageLoader.displayImage(
						HImageLoader.getBookImgUrl2(JsonUtil.getItemString(
								item, "frontCover"), 200, 286), iv,
						HImageLoader.createOptions(0, 0), width, height);
				tv.setText(JsonUtil.getItemString(item, getNameKey()));

				// Tolerates a layout without a count label, since findViewById then yields null.
				if (tvCount != null) {
					int bookCount = JsonUtil.getItemInt(item, "count");
					// Shows the count followed by the suffix from HotBooksActivity. A count of
					// zero or less hides the label entirely.
					String strCount = String.format("%d%s", bookCount,
							HotBooksActivity.getHotBooksStringType());
					tvCount.setText(strCount);
					tvCount.setVisibility(bookCount <= 0 ? View.GONE
							: View.VISIBLE);
				}
			}
		}
	}

}
