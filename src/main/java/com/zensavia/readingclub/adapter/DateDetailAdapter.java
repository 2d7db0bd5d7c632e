/*
 * Lays out a flat list of book maps three to a row, each slot showing a cover, name and star
 * rating. getCount reports rows rather than items. The row-level setValue picks the items at index
 * row*3, row*3+1 and row*3+2 and hands them to the holder, which fills or hides each slot. Each
 * cover carries its book map as a tag, and the adapter's onClick uses it to open the book's info
 * screen, but only while the hosting activity is the current page.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

/**
 * 每行显示三本书的适配器
 */
public class DateDetailAdapter extends BaseListAdapter<Map<String, Object>>
		implements View.OnClickListener {

	/**
	 * Books per row; getCount, the index maths in setValue and the three slots in the holder all
	 * depend on it.
	 */
	private static final int GNUM = 3;

	private class ViewHolder extends AbsViewHolder {
		View v1;
		View v2;
		View v3;
		ImageView iv1;
		ImageView iv2;
		ImageView iv3;
		TextView tvName1;
		TextView tvName2;
		TextView tvName3;
		RatingBar rbar1;
		RatingBar rbar2;
		RatingBar rbar3;

		public ViewHolder(View view) {
			v1 = view.findViewById(R.id.v1);
			v2 = view.findViewById(R.id.v2);
			v3 = view.findViewById(R.id.v3);
			iv1 = (ImageView) view.findViewById(R.id.iv1);
			iv2 = (ImageView) view.findViewById(R.id.iv2);
			iv3 = (ImageView) view.findViewById(R.id.iv3);
			tvName1 = (TextView) view.findViewById(R.id.tvName1);
			tvName2 = (TextView) view.findViewById(R.id.tvName2);
			tvName3 = (TextView) view.findViewById(R.id.tvName3);

			rbar1 = (RatingBar) view.findViewById(R.id.rbar1);
			rbar2 = (RatingBar) view.findViewById(R.id.rbar2);
			rbar3 = (RatingBar) view.findViewById(R.id.rbar3);
			iv1.setOnClickListener(DateDetailAdapter.this);
			iv2.setOnClickListener(DateDetailAdapter.this);
			iv3.setOnClickListener(DateDetailAdapter.this);
		}

		public void setValue(Map<String, Object> object1,
				Map<String, Object> object2, Map<String, Object> object3) {
			bindBookItem(object1, v1, iv1, tvName1, rbar1);
			bindBookItem(object2, v2, iv2, tvName2, rbar2);
			bindBookItem(object3, v3, iv3, tvName3, rbar3);
		}

		private void bindBookItem(Map<String, Object> object, View v,
				ImageView iv, TextView tv, RatingBar rb) {
			if (object == null) {
				// INVISIBLE rather than GONE keeps the empty slot's space, so the books in a short
				// last row stay in their columns.
				v.setVisibility(View.INVISIBLE);
			} else {
				iv.setTag(object);
				v.setVisibility(View.VISIBLE);
				tv.setText(JsonUtil.getItemString(object, "name"));
				// The rating bar takes the whole-number myStar value.
				rb.setRating(JsonUtil.getItemInt(object, "myStar"));
				HImageLoader
						.displayImage(
								HImageLoader.getBookImgUrl2(
										JsonUtil.getItemString(object,
												"frontCover"), 190, 270), iv,
								HImageLoader.createOptions(0, 0));
			}
		}
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	@Override
	public void onClick(View v) {
		// Taps are ignored unless ExitUtil reports the hosting activity as the current page; the
		// context must be a BaseActivity for the cast.
		if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
			switch (v.getId()) {
			case R.id.iv1:
			case R.id.iv2:
			case R.id.iv3:
				if (v.getTag() != null) {
					Map<String, Object> object = (Map<String, Object>) v
							.getTag();
					BookInfoActivity.launch(v.getContext(),
							BookUtils.getBookId(object));
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_mark_read_books;
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		// Rounds up to whole rows: 7 items give (7 + 2) / 3 = 3 rows, the last holding one book,
		// and 0 items give 0 rows.
		count = (count + GNUM - 1) / GNUM;
		return count;
	}

	@Override
	protected void setValue(AbsViewHolder holder, int position) {
		// Row 2 asks for items 6, 7 and 8, so on the last row the later indices can go past the
		// data.
		Map<String, Object> object1 = getItem(position
				* GNUM);
		Map<String, Object> object2 = getItem(position
				* GNUM + 1);
		Map<String, Object> object3 = getItem(position
				* GNUM + 2);
		setValue(holder, object1, object2, object3);
	}

	public void setValue(AbsViewHolder holder, Map<String, Object> object1,
			Map<String, Object> object2, Map<String, Object> object3) {
		((ViewHolder) holder).setValue(object1, object2, object3);
	}

	/** 源数据数量 **/
	public int getToalCount() {
		// Returns the item count before grouping, since getCount here returns rows.
		return super.getCount();
	}
}
