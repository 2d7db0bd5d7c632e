/*
 * Shows a list of book maps as rows of three cover cells and keeps selectedList, one Boolean per
 * book at the same index. setData and both addItem methods add to the data list and to
 * selectedList together, so flag i always belongs to book i. setValue tags each filled cell with
 * its absolute book index and shows or hides its check icon. A tap on a cell reaches onClick,
 * which reads the tag, flips the flag, reports the new state through OnSelectedChange and redraws.
 * getCount reports rows, while getCounts reports books.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 借入我的书
 */
public class BorrowBooksInAdapter extends BaseListAdapter<Map<String, Object>>
		implements View.OnClickListener {

	/**
	 * Books per row; getCount and the index arithmetic in setValue both depend on it, matching the
	 * three cells of the layout.
	 */
	private static final int GNUM = 3;

	/**
	 * Entry i is true when book i is selected; getSelectedList hands out this same list.
	 */
	protected List<Boolean> selectedList;

	/**
	 * Called on every toggle in onClick without a null check, so the constructor argument must not
	 * be null.
	 */
	private final OnSelectedChange onSelectedChange;

	/**
	 * 条目选中状态改变后
	 */
	public interface OnSelectedChange {
		void onChange(int position, boolean selected);
	}

	/**
	 * Stores 80 by 120 dp, converted to pixels, in the inherited width and height fields, and
	 * starts with no selection flags.
	 */
	public BorrowBooksInAdapter(OnSelectedChange onSelectedChange) {
		width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
		height = SystemUtils.dipToPixel(MyApplication.getApplication(), 120);
		this.onSelectedChange = onSelectedChange;
		selectedList = new ArrayList<>();
	}

	/**
	 * Appends rather than replaces: new books follow the existing ones and each gets a false flag,
	 * so earlier selections are kept; a null list is ignored.
	 */
	@Override
	public void setData(List<Map<String, Object>> data) {
		if (null != data) {
			mDataList.addAll(data);
			// 生成选择状态列表
			for (Map<String, Object> map : data) {
				selectedList.add(false);
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Unlike setData, the appended book starts selected; a null item is ignored.
	 */
	@Override
	public void addItem(Map<String, Object> item) {
		if (null != item) {
			mDataList.add(item);
			notifyDataSetChanged();
			// 新添加的条目标记为选中状态
			selectedList.add(true);
		}
	}
    
	/**
	 * Inserts the book and a true flag at the same index so later flags shift along with their
	 * books.
	 */
	public void addItem(int index, Map<String, Object> item) {
		if (null != item) {
			mDataList.add(index, item);
			notifyDataSetChanged();
			selectedList.add(index, true);
		}
	}

	protected class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder {

		View v1;
		View v2;
		View v3;
		ImageView iv1;
		ImageView iv2;
		ImageView iv3;
		ImageView icon1;
		ImageView icon2;
		ImageView icon3;
		TextView nameTV1;
		TextView nameTV2;
		TextView nameTV3;

		/**
		 * The adapter is the click listener for all three cells; each cell's tag, written by the
		 * adapter's setValue, tells onClick which book was tapped.
		 */
		public ViewHolder(View view) {
			v1 = view.findViewById(R.id.v1);
			v2 = view.findViewById(R.id.v2);
			v3 = view.findViewById(R.id.v3);

			iv1 = (ImageView) view.findViewById(R.id.iv1);
			iv2 = (ImageView) view.findViewById(R.id.iv2);
			iv3 = (ImageView) view.findViewById(R.id.iv3);

			icon1 = (ImageView) view.findViewById(R.id.icon1);
			icon2 = (ImageView) view.findViewById(R.id.icon2);
			icon3 = (ImageView) view.findViewById(R.id.icon3);

			nameTV1 = (TextView) view.findViewById(R.id.name1);
			nameTV2 = (TextView) view.findViewById(R.id.name2);
			nameTV3 = (TextView) view.findViewById(R.id.name3);

			v1.setOnClickListener(BorrowBooksInAdapter.this);
			v2.setOnClickListener(BorrowBooksInAdapter.this);
			v3.setOnClickListener(BorrowBooksInAdapter.this);
		}

		public void setValue(Map<String, Object> item1, Map<String, Object> item2,
				Map<String, Object> item3) {

			bindData(item1, v1, nameTV1, iv1);
			bindData(item2, v2, nameTV2, iv2);
			bindData(item3, v3, nameTV3, iv3);
		}

		/**
		 * A null item means the row has fewer than three books, so the cell becomes INVISIBLE and
		 * keeps its space. Otherwise the name is shown and the cover is requested at width 190,
		 * with a height computed from 190 and the cover's recorded width and height.
		 */
		private void bindData(Map<String, Object> item, View v, TextView tv, ImageView iv) {
			if (item == null) {
				v.setVisibility(View.INVISIBLE);
			} else {
				v.setVisibility(View.VISIBLE);

				tv.setText(JsonUtil.getItemString(item, "name"));

				int orgWidth = JsonUtil.getItemInt(item, "frontCoverWidth");
				int orgHeight = JsonUtil.getItemInt(item, "frontCoverHeight");

				int currentHeight = BookUtils.computeImageHeight(190, orgWidth, orgHeight);

				HImageLoader.displayImage(
						HImageLoader.getBookImgUrl2(
								JsonUtil.getItemString(item, "frontCover"), 190, currentHeight), iv,
                        HImageLoader.createOptions(0, 0));
			}
		}

	}

	/**
	 * The tag is the absolute book index: the third cell of row 2 carries 2 * 3 + 2 = 8. The flag
	 * is flipped before the callback so the listener receives the new state, and the redraw then
	 * updates the icon. Cells without a tag are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v1:
		case R.id.v2:
		case R.id.v3:
			if (v.getTag() != null) {
				// 由tag传入数据position
				int index = (int) v.getTag();
				MyLog.v(TAG, "index = " + index);
				// 切换选择状态
				selectedList.set(index, !selectedList.get(index));
				onSelectedChange.onChange(index, selectedList.get(index));
				notifyDataSetChanged();
			}
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_borrow_out_books_item;
	}

	/**
	 * Rows are the book count divided by three, rounded up: 7 books give (7 + 2) / 3 = 3 rows, the
	 * last one holding a single book.
	 */
	@Override
	public int getCount() {
		int count = super.getCount();
		return (count + GNUM - 1) / GNUM;
	}

	/**
	 * @return 数据条目总数
	 */
	public int getCounts() {
		return super.getCount();
	}

	public List<Boolean> getSelectedList() {
		return selectedList;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	/**
	 * Row position holds books position * 3 to position * 3 + 2. The tag and icon are set only for
	 * cells that have a book; empty cells are hidden by the holder's setValue.
	 */
	@Override
	protected void setValue(AbsViewHolder holder, int position) {

		Map<String, Object> item1 = getItem(position * GNUM);
		Map<String, Object> item2 = getItem(position * GNUM + 1);
		Map<String, Object> item3 = getItem(position * GNUM + 2);

		if (item1 != null) {
			((ViewHolder) holder).v1.setTag(position * GNUM);

			//设置选择
			if (selectedList.get(position * GNUM) == true) {
				((ViewHolder) holder).icon1.setVisibility(View.VISIBLE);
			} else {
				((ViewHolder) holder).icon1.setVisibility(View.GONE);
			}
		}

		if (item2 != null) {
			((ViewHolder) holder).v2.setTag(position * GNUM + 1);
			
			//设置选择
			if (selectedList.get(position * GNUM + 1) == true) {
				((ViewHolder) holder).icon2.setVisibility(View.VISIBLE);
			} else {
				((ViewHolder) holder).icon2.setVisibility(View.GONE);
			}
		}

		if (item3 != null) {
			((ViewHolder) holder).v3.setTag(position * GNUM + 2);
			
			//设置选择
			if (selectedList.get(position * GNUM + 2) == true) {
				((ViewHolder) holder).icon3.setVisibility(View.VISIBLE);
			} else {
				((ViewHolder) holder).icon3.setVisibility(View.GONE);
			}
		}

		((ViewHolder) holder).setValue(item1, item2, item3);

	}

}
