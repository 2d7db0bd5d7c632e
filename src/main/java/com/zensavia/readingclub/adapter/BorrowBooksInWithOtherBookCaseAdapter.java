/*
 * Shows another member's books as rows of three cells with one selection flag per book, like the
 * borrow-in list, but a canSelected switch changes what a tap does. While selectable, setValue
 * tags each cell with its book index, and onClick flips the matching flag, reports it through
 * OnSelectedChange and redraws. When not selectable, setValue puts the book map itself in the tag,
 * and onClick reads it back and opens BookInfoActivity with its bookId. The flag decides both what
 * setValue writes into a tag and how onClick reads it, so the two rely on the same value. Names
 * come from the bookNameFromServer field.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 互换借入他人书
 */
public class BorrowBooksInWithOtherBookCaseAdapter extends BaseListAdapter<Map<String, Object>>
		implements View.OnClickListener {

	/**
	 * Books per row, used by getCount and by the index arithmetic in setValue.
	 */
	private static final int GNUM = 3;
	protected List<Boolean> selectedList;
	private boolean canSelected = true;    //用以标记是否可选中（不可选中时点击只跳转到书籍详情）
	/**
	 * Receives each toggle; it is called only while canSelected is true.
	 */
	private OnSelectedChange onSelectedChange;

	/**
	 * 条目选中状态改变后
	 */
	public interface OnSelectedChange {
		void onChange(int position, boolean selected);
	}

	/**
	 * Sets the inherited width and height to 80 by 120 dp in pixels and starts with an empty flag
	 * list.
	 */
	public BorrowBooksInWithOtherBookCaseAdapter(OnSelectedChange onSelectedChange) {
		width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
		height = SystemUtils.dipToPixel(MyApplication.getApplication(), 120);
		this.onSelectedChange = onSelectedChange;
		selectedList = new ArrayList<>();
	}

	/**
	 * 设置是否可选中
	 * @param canSelected true可选中，false不能，只能简单的进行跳转
	 */
	public void setCanSelected(boolean canSelected) {
		// Read both when setValue writes the tags and when onClick chooses between toggling and
		// opening details.
		this.canSelected = canSelected;
	}

	/**
	 * Appends the books after existing ones, each with a false flag, so selectedList stays as long
	 * as the data; a null list is ignored.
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
	 * The appended book starts selected; a null item is ignored.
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
	 * Inserts the book and a true flag at the same index so later flags move with their books.
	 */
	public void addItem(int index, Map<String, Object> item) {
		if (null != item) {
			mDataList.add(index, item);
			notifyDataSetChanged();
			selectedList.add(index, true);
		}
	}

	/**
	 * In selectable mode the tag is an Integer index and is unboxed. In the other mode it is the
	 * book map written by setValue and is cast back. Cells never bound to a book have no tag and
	 * are ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v1:
		case R.id.v2:
		case R.id.v3:
			if (v.getTag() != null) {
				if (canSelected) {
					// 由tag传入数据position
					int index = (int) v.getTag();
					MyLog.v(TAG, "index = " + index);
					// 切换选择状态
					selectedList.set(index, !selectedList.get(index));
					// The flag has already been flipped, so the listener gets the new state, and
					// the redraw then shows or hides the check icon.
					onSelectedChange.onChange(index, selectedList.get(index));
					notifyDataSetChanged();
				} else {
					//跳转
					@SuppressWarnings("unchecked")
					Map<String, Object> item = (Map<String, Object>) v.getTag();
					// bookId is read as an int from the map that setValue put in the tag.
					BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(item, "bookId"));
				}

			}
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_borrow_out_books_item;
	}

	/**
	 * Rows rounded up: 7 books give (7 + 2) / 3 = 3 rows.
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
	 * Row position covers books position * 3 to position * 3 + 2; for example, row 1 covers
	 * indexes 3, 4 and 5.
	 */
	@Override
	protected void setValue(AbsViewHolder holder, int position) {

		Map<String, Object> item1 = getItem(position * GNUM);
		Map<String, Object> item2 = getItem(position * GNUM + 1);
		Map<String, Object> item3 = getItem(position * GNUM + 2);

		// In non-selectable mode only the tag is written; the icon's visibility is not touched.
		if (item1 != null) {
			if (canSelected) {
				((ViewHolder) holder).v1.setTag(position * GNUM);

				//设置选择
				if (selectedList.get(position * GNUM) == true) {
					((ViewHolder) holder).icon1.setVisibility(View.VISIBLE);
				} else {
					((ViewHolder) holder).icon1.setVisibility(View.GONE);
				}
			}else {
				((ViewHolder) holder).v1.setTag(item1);
			}
		}

		if (item2 != null) {
			if (canSelected) {
				((ViewHolder) holder).v2.setTag(position * GNUM + 1);

				//设置选择
				if (selectedList.get(position * GNUM + 1) == true) {
					((ViewHolder) holder).icon2.setVisibility(View.VISIBLE);
				} else {
					((ViewHolder) holder).icon2.setVisibility(View.GONE);
				}
			}else {
				((ViewHolder) holder).v2.setTag(item2);
			}
		}

		if (item3 != null) {
			if (canSelected) {
				((ViewHolder) holder).v3.setTag(position * GNUM + 2);

				//设置选择
				if (selectedList.get(position * GNUM + 2) == true) {
					((ViewHolder) holder).icon3.setVisibility(View.VISIBLE);
				} else {
					((ViewHolder) holder).icon3.setVisibility(View.GONE);
				}
			}else {
				((ViewHolder) holder).v3.setTag(item3);
			}
		}

		((ViewHolder) holder).setValue(item1, item2, item3);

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
		 * All three cells send clicks to the adapter's onClick, which tells them apart only by
		 * their tags.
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

			v1.setOnClickListener(BorrowBooksInWithOtherBookCaseAdapter.this);
			v2.setOnClickListener(BorrowBooksInWithOtherBookCaseAdapter.this);
			v3.setOnClickListener(BorrowBooksInWithOtherBookCaseAdapter.this);
		}

		/**
		 * Empty cells become INVISIBLE so a short last row keeps its grid spacing. Filled cells
		 * show the bookNameFromServer value and load their cover.
		 */
		public void setValue(Map<String, Object> item1, Map<String, Object> item2,
				Map<String, Object> item3) {

			//布局赋值
			if (item1 == null) {
				v1.setVisibility(View.INVISIBLE);
			} else {
				v1.setVisibility(View.VISIBLE);
				nameTV1.setText(JsonUtil.getItemString(item1, "bookNameFromServer"));
				bindingImage(item1, iv1);

			}
			if (item2 == null) {
				v2.setVisibility(View.INVISIBLE);
			} else {
				v2.setVisibility(View.VISIBLE);
				nameTV2.setText(JsonUtil.getItemString(item2, "bookNameFromServer"));
				bindingImage(item2, iv2);
			}
			if (item3 == null) {
				v3.setVisibility(View.INVISIBLE);
			} else {
				v3.setVisibility(View.VISIBLE);
				nameTV3.setText(JsonUtil.getItemString(item3, "bookNameFromServer"));
				bindingImage(item3, iv3);

			}
		}
	}

	/**
	 * 给ImageView加载图片
	 * @param iv ImageView
	 */
	private void bindingImage(Map<String, Object> item, ImageView iv) {
		// The cover is requested at width 190, with a height from BookUtils.computeImageHeight
		// using 190 and the cover's recorded width and height.
		int orgWidth = JsonUtil.getItemInt(item, "frontCoverWidth");
		int orgHeight = JsonUtil.getItemInt(item, "frontCoverHeight");

		int currentHeight = BookUtils.computeImageHeight(190, orgWidth, orgHeight);

		HImageLoader.displayImage(
				HImageLoader.getBookImgUrl2(
						JsonUtil.getItemString(item, "frontCover"), 190, currentHeight), iv,
				HImageLoader.createOptions(0, 0));
	}
}
