/*
 * Shows books in rows of three cells and lets the user tick or untick them, keeping a parallel
 * list of Boolean flags where entry i marks whether book i is selected. getCount turns the book
 * count into a row count, and setValue maps row p to books 3p, 3p+1 and 3p+2, storing each
 * absolute index as the cell's tag so onClick can find the book. setData and both addItem methods
 * grow the flag list in step with the data. setData also reloads the selection from the static
 * ChooseReadedBooksActivity instance, when it is set, and marks books whose ids match. onClick
 * uses the mode code to decide whether a tap hands the book to that activity, toggles it under a
 * limit of 9 or 10, or toggles it freely, and it reports each toggle through OnSelectedChange.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseReadedBooksActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChooseReadedBooksAdapter extends
		BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

	private static final int GNUM = 3;
	private OnSelectedChange onSelectedChange;
	private int mCode;
	/**
	 * Selection list last fetched by updateSelectedData; it stays null while the activity instance
	 * is null, and onClick then counts it as 0.
	 */
	private List<Map<String, Object>> mSelectedBooks = null;
	/**
	 * One flag per entry of mDataList, in the same order; setData appends false and addItem
	 * inserts true, so both lists must grow together for get(index) to match the book.
	 */
	protected List<Boolean> selectedList;

	public ChooseReadedBooksAdapter(OnSelectedChange onSelectedChange, int code) {
		super();
		this.width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
		this.height = SystemUtils.dipToPixel(MyApplication.getApplication(),
                120);
		this.onSelectedChange = onSelectedChange;
		mCode = code;
		selectedList = new ArrayList<Boolean>();
	}

	@Override
	public void setData(List<Map<String, Object>> data) {
		if (data != null) {
			this.mDataList.addAll(data);
			for (int i = 0; i < data.size(); i++) {
				selectedList.add(false);
			}
			updateSelectedData();
			notifyDataSetChanged();
		}
	}

	/**
	 * Book i is marked when its BookUtils.getBookId equals the id of any selected book, and
	 * cleared otherwise; data ids [4, 7, 9] against selected [9, 4] give flags [true, false,
	 * true].
	 */
	private void updateSelectedData() {
		if (ChooseReadedBooksActivity.chooseReadedBooksActivity != null)
			mSelectedBooks = ChooseReadedBooksActivity.chooseReadedBooksActivity
					.getSelectedBooksList();

		// With no selected books it returns before the loop, so earlier flags are left as they
		// were rather than cleared.
		if (mSelectedBooks == null || mSelectedBooks.size() == 0)
			return;

		for (int i = 0; i < getData().size(); i++) {
			Map<String, Object> vMap = getData().get(i);
			int vBookId = BookUtils.getBookId(vMap);
			selectedList.set(i, false);
			for (int j = 0; j < mSelectedBooks.size(); j++) {
				Map<String, Object> vSelectedMap = mSelectedBooks.get(j);
				int vSelectedBookId = BookUtils.getBookId(vSelectedMap);

				if (vBookId == vSelectedBookId) {
					selectedList.set(i, true);
				}
			}
		}
	}

	@Override
	public void addItem(Map<String, Object> item) {
		if (item != null) {
			mDataList.add(item);
			notifyDataSetChanged();
			selectedList.add(true);
		}
	}

	/**
	 * Add item to the position
	 * 
	 * @param item 
	 */
	public void addItem(int index, Map<String, Object> item) {
		if (item != null) {
			mDataList.add(index, item);
			notifyDataSetChanged();
			selectedList.add(index, true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v1:
		case R.id.v2:
		case R.id.v3:
			// The tag is the absolute book index set in setValue; a cell that was never bound has
			// no tag, and the tap does nothing.
			if (v.getTag() != null) {
				int index = (Integer) v.getTag();
				Map<String, Object> map = this.mDataList.get(index);

				// The limit is measured by the size of the fetched list, not by the count of true
				// flags in selectedList.
				int limitCount = 0;
				if (mSelectedBooks != null)
					limitCount = mSelectedBooks.size();

				// In recommend-comments mode nothing is toggled; the book map is turned into JSON
				// and passed to the activity. If the activity is gone, the code falls through to
				// the later branches.
				if (mCode == AddSearchBookListActivity.CODE_RECOMMEND_COMMENTS
						&& ChooseReadedBooksActivity.chooseReadedBooksActivity != null) {
					ChooseReadedBooksActivity.chooseReadedBooksActivity
							.chooseBook(JsonUtil.objectToJson(map));
				} else if (mCode == AddSearchBookListActivity.CODE_TOPIC
						|| mCode == AddSearchBookListActivity.CODE_HAS_READED
						|| mCode == AddSearchBookListActivity.CODE_EDITBOOK_LIST) {
					// The cap only blocks additions: with 9 already selected, tapping a ticked
					// book still unticks it, while tapping an unticked book shows the warning
					// toast.
					if (limitCount == 9 && !selectedList.get(index)) {
						CustomToast.show(v.getContext(),
								R.drawable.toast_worning, "最多只能选择9本书");
					} else {
						selectedList.set(index, !selectedList.get(index));
						onSelectedChange.onChange(index, selectedList.get(index));
						notifyDataSetChanged();
					}
				} else if (mCode == AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST
						&& limitCount == 10 && !selectedList.get(index)) {
					// 最多只能选择10本书籍
					CustomToast.show(v.getContext(), R.drawable.toast_worning,
							"最多只能选择10本书");
				} else {
					selectedList.set(index, !selectedList.get(index));
					onSelectedChange.onChange(index, selectedList.get(index));
					notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_choose_readedbooks_item2;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	@Override
	protected void setValue(AbsViewHolder holder, int position) {
		// For 7 books the third row (p = 2) asks for indices 6, 7 and 8, and only 6 exists.
		Map<String, Object> item1 = this.getItem(position * GNUM);
		Map<String, Object> item2 = this.getItem(position * GNUM + 1);
		Map<String, Object> item3 = this.getItem(position * GNUM + 2);

		boolean isSelected = false;
		if (item1 != null) {
			((ViewHolder) holder).v1.setTag(position * GNUM);
			isSelected = selectedList.get(position * GNUM);
			setSelectedIcon(((ViewHolder) holder).icon1, isSelected);
		}
		if (item2 != null) {
			((ViewHolder) holder).v2.setTag(position * GNUM + 1);
			isSelected = selectedList.get(position * GNUM + 1);
			setSelectedIcon(((ViewHolder) holder).icon2, isSelected);
		}
		if (item3 != null) {
			((ViewHolder) holder).v3.setTag(position * GNUM + 2);
			isSelected = selectedList.get(position * GNUM + 2);
			setSelectedIcon(((ViewHolder) holder).icon3, isSelected);
		}

		((ViewHolder) holder).setValue(item1, item2, item3);
	}

	private void setSelectedIcon(ImageView iv, boolean isSelected) {
		iv.setVisibility(View.VISIBLE);
		iv.setBackgroundResource((isSelected ? R.drawable.rec_overlayer
				: R.drawable.rec_unoverlayer));
	}

	protected class ViewHolder extends AbsViewHolder {
		View v1, v2, v3;
		TextView nameTV1, nameTV2, nameTV3;
		ImageView iv1, iv2, iv3, icon1, icon2, icon3;

		public ViewHolder(View view) {
			super();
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

			v1.setOnClickListener(ChooseReadedBooksAdapter.this);
			v2.setOnClickListener(ChooseReadedBooksAdapter.this);
			v3.setOnClickListener(ChooseReadedBooksAdapter.this);
		}

		public void setValue(Map<String, Object> item1,
				Map<String, Object> item2, Map<String, Object> item3) {
			bindData(item1, v1, nameTV1, iv1);
			bindData(item2, v2, nameTV2, iv2);
			bindData(item3, v3, nameTV3, iv3);
		}

		private void bindData(Map<String, Object> item, View v, TextView tvName,
				ImageView iv) {

			if (item == null)
				v.setVisibility(View.INVISIBLE);
			else {
				v.setVisibility(View.VISIBLE);
				tvName.setText(JsonUtil.getItemString(item, "name"));
				HImageLoader
						.displayImage(
								HImageLoader.getBookImgUrl2(
										JsonUtil.getItemString(item, "frontCover"),
										200,
										286), iv,
								HImageLoader.createOptions(0, 0));
			}
		}
	}

	/**
	 * 选中相应的item时的回调接口
	 * 
	 */
	public interface OnSelectedChange {
		void onChange(int index, boolean isSelected);
	}

	@Override
	public int getCount() {
		int count = super.getCount();

		// Rounds up to whole rows: 7 books give (7 + 2) / 3 = 3 rows, 6 books give 2, and 0 books
		// give 0.
		return (count + GNUM - 1) / GNUM;
	}

	public int getCounts() {
		return super.getCount();
	}

	/**
	 * Returns the live list, so a caller's changes alter what the adapter shows.
	 */
	public List<Boolean> getSelectedList() {
		return selectedList;
	}
}
