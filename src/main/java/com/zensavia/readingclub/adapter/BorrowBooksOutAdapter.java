/*
 * Shows the user's books as rows of three cells, always reporting at least four rows, for screens
 * that choose books. selectedList holds one flag per book; setData seeds it from the chosen-book
 * list of whichever choosing activity is held in a static reference, matching by book id. setValue
 * tags each cell with its book index and draws a selected or unselected overlay. onClick uses the
 * request code given at construction to open MyBookCommentActivity, pass the book to
 * ChooseBooksFromStoreActivity, refuse a pick beyond the 9- or 10-book limit, or toggle the flag
 * and report it. With canSelected false it opens BookInfoActivity instead.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.book.MyBookCommentActivity;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.exchangebook.ChooseBorrowOutBooksActivity;
import com.zensavia.readingclub.activity.tabdiscuss.ChooseBooksFromStoreActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 借出我的书(选择书籍通用)
 */
public class BorrowBooksOutAdapter extends BaseListAdapter<Map<String, Object>>
		implements View.OnClickListener {

	/**
	 * Books per row, shared by getCount and the index arithmetic in setValue.
	 */
	private static final int GNUM = 3;
	protected List<Boolean> selectedList;
	private boolean canSelected = true;    //用以标记是否可选中（不可选中时点击只跳转到书籍详情）
	private OnSelectedChange onSelectedChange;
	/**
	 * Fixed at construction; onClick compares it with 88 and with the AddSearchBookListActivity
	 * codes to decide what a tap does.
	 */
	private int mCode;  //用以记录请求码
	//用以存放已经选中的书籍
	private List<Map<String, Object>> mSelectedBooks = null;

	/**
	 * 条目选中状态改变后
	 */
	public interface OnSelectedChange {
		void onChange(int position, boolean selected);
	}

	/**
	 * Sets the inherited width and height to 80 by 120 dp in pixels, keeps the callback and
	 * request code, and starts with no flags.
	 */
	public BorrowBooksOutAdapter(OnSelectedChange onSelectedChange, int code) {
		width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
		height = SystemUtils.dipToPixel(MyApplication.getApplication(), 120);
		this.onSelectedChange = onSelectedChange;
		mCode = code;
		selectedList = new ArrayList<>();
	}

	/**
	 * 设置是否可选中
	 * @param canSelected true可选中，false不能，只能简单的进行跳转
	 */
	public void setCanSelected(boolean canSelected) {
		this.canSelected = canSelected;
	}

	/**
	 * Appends the books with false flags first, so selectedList covers every book before
	 * updateSelectedData overwrites the flags from the chosen list; the redraw comes last.
	 */
	@Override
	public void setData(List<Map<String, Object>> data) {
		if (null != data) {
			mDataList.addAll(data);
			// 生成选择状态列表
			for (int i = 0; i < data.size(); i++) {
				selectedList.add(false);
			}

			//根据已选中书籍判断初始化选择状态列表的值
			updateSelectedData();

			notifyDataSetChanged();
		}
	}

	/**
	 * 根据已选中的书籍判断初始化选择状态列表的值
	 */
	private void updateSelectedData() {
		//获取选中的书籍列表
		if (null != ChooseBooksFromStoreActivity.chooseBooksFromStoreActivity) {
			mSelectedBooks =
					ChooseBooksFromStoreActivity.chooseBooksFromStoreActivity.getSelectedBooksList();
		}
		// Read after the store activity's list, so when both static references are set, this
		// activity's list is the one used.
		if (null != ChooseBorrowOutBooksActivity.chooseBorrowOutBooksActivity) {
			mSelectedBooks =
					ChooseBorrowOutBooksActivity.chooseBorrowOutBooksActivity.getSelectedBooksList();
		}

		// With no chosen books, the flags keep their current values. Otherwise every flag is
		// cleared and then set true if the book's id equals any chosen book's id, so a book added
		// as selected through addItem is cleared unless its id is in the list. Example: books with
		// ids 5, 7 and 9 against chosen id 7 give false, true, false.
		if (null != mSelectedBooks && mSelectedBooks.size() != 0) {
			//遍历书籍进行判断
			for (int i = 0; i < getData().size(); i++) {
				int vBookId = BookUtils.getBookId(getData().get(i));
				selectedList.set(i, false);
				for (int j = 0; j < mSelectedBooks.size(); j++) {
					int vSelectedBookId = BookUtils.getBookId(mSelectedBooks.get(j));
					if (vBookId == vSelectedBookId) {
						selectedList.set(i, true);
					}
				}
			}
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
	 * Inserts the book and a true flag at the same index so the flags stay aligned with their
	 * books.
	 */
	public void addItem(int index, Map<String, Object> item) {
		if (null != item) {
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
			if (v.getTag() != null) {
				if (canSelected) {
					// 由tag传入数据position
					int index = (int) v.getTag();
					// The tapped book; the code-88 and single-choice branches pass it on.
					Map<String, Object> map = mDataList.get(index);

					//已选中书籍数量
					int limitCount = 0;
					// This is the size of the chosen list last fetched in updateSelectedData, or 0
					// if none was fetched; selectedList is not counted here.
					if (null != mSelectedBooks) {
						limitCount = mSelectedBooks.size();
					}
					//换一本（MyBookCommentActivity）
					if (mCode == 88) {
						// For code 88 a tap launches MyBookCommentActivity with the book's id and
						// bookNameFromServer, and the flag is left unchanged.
						MyBookCommentActivity.launch(v.getContext(),
								JsonUtil.getItemInt(map, "bookId"),
								JsonUtil.getItemString(map, "bookNameFromServer"), null);
					}//选择一本(ChooseBooksFromStoreActivity)
					else if (mCode == AddSearchBookListActivity.CODE_RECOMMEND_COMMENTS
							&& null != ChooseBooksFromStoreActivity.chooseBooksFromStoreActivity) {
						// The book, converted to JSON, goes straight to chooseBook without
						// changing any flag. This happens only while the store activity's
						// reference is set; otherwise the tap falls through to the later checks.
						ChooseBooksFromStoreActivity.chooseBooksFromStoreActivity
								.chooseBook(JsonUtil.objectToJson(map));
					}
					//选择多本时最多9本
					else if ((mCode == AddSearchBookListActivity.CODE_READED_BOOKS
							|| mCode == AddSearchBookListActivity.CODE_TOPIC
							|| mCode == AddSearchBookListActivity.CODE_EDITBOOK_LIST) && limitCount == 9
							&& selectedList.get(index) == false) {
						// For these three codes this branch blocks only picking an unselected book
						// when exactly 9 are already chosen; tapping an already selected book
						// still deselects it.
						CustomToast.show(v.getContext(), R.drawable.toast_worning, "最多只能选择9本书");
					} else if (mCode == AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST
							&& limitCount == 10
							&& selectedList.get(index) == false) {
						// The same rule with a limit of 10 for CODE_CHILDREN_BOOKLIST.
						CustomToast.show(v.getContext(), R.drawable.toast_worning, "最多只能选择10本书");
					} else {
						// 切换选择状态
						selectedList.set(index, !selectedList.get(index));
						// Reached for any other code, or when no limit applies; the listener gets
						// the new state, and the redraw swaps the overlay.
						onSelectedChange.onChange(index, selectedList.get(index));
						notifyDataSetChanged();
					}

				} else {
					// setValue writes an index tag in both modes, so the book is looked up in
					// mDataList by that index.
					Map<String, Object> book = mDataList.get((int) v.getTag());
					BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(book, "bookId"));
				}

			}
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_book_store;
	}

	/**
	 * Rows are rounded up but never fewer than 4: 5 books give (5 + 2) / 3 = 2, raised to 4, while
	 * 14 books give 5.
	 */
	@Override
	public int getCount() {
		int count = super.getCount();
		int i = (count + GNUM - 1) / GNUM;
		if (i < 4) {
			i = 4;
		}
		return i;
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
	 * Row position covers books position * 3 to position * 3 + 2. Cells without a book get no tag
	 * or overlay here, and the holder's setValue hides them.
	 */
	@Override
	protected void setValue(AbsViewHolder holder, int position) {

		Map<String, Object> item1 = getItem(position * GNUM);
		Map<String, Object> item2 = getItem(position * GNUM + 1);
		Map<String, Object> item3 = getItem(position * GNUM + 2);

		if (item1 != null) {
		
			((ViewHolder) holder).v1.setTag(position * GNUM);

			//设置选择
			boolean isSelected = selectedList.get(position * GNUM);
			setSelectedIcon(((ViewHolder) holder).icon1, isSelected);

		}

		if (item2 != null) {

			((ViewHolder) holder).v2.setTag(position * GNUM + 1);

			//设置选择
			boolean isSelected = selectedList.get(position * GNUM + 1);
			setSelectedIcon(((ViewHolder) holder).icon2, isSelected);

		}

		if (item3 != null) {
			((ViewHolder) holder).v3.setTag(position * GNUM + 2);

			//设置选择
			boolean isSelected = selectedList.get(position * GNUM + 2);
			setSelectedIcon(((ViewHolder) holder).icon3, isSelected);

		}

		((ViewHolder) holder).setValue(item1, item2, item3);

	}

	/**
	 * 设置选中效果
	 * @param iv ImageView
	 * @param isSelected true选中  false不选中
	 */
	private void setSelectedIcon(ImageView iv, boolean isSelected) {
		// The overlay is always made visible; selection shows only by swapping the background
		// between rec_overlayer and rec_unoverlayer.
		iv.setVisibility(View.VISIBLE);
		int overlayer = isSelected ? R.drawable.rec_overlayer : R.drawable.rec_unoverlayer;
		iv.setBackgroundResource(overlayer);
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

			v1.setOnClickListener(BorrowBooksOutAdapter.this);
			v2.setOnClickListener(BorrowBooksOutAdapter.this);
			v3.setOnClickListener(BorrowBooksOutAdapter.this);
		}

		public void setValue(Map<String, Object> item1, Map<String, Object> item2,
				Map<String, Object> item3) {

			//布局赋值
			bindBookItem(item1, v1, iv1);
			bindBookItem(item2, v2, iv2);
			bindBookItem(item3, v3, iv3);
		}

		/**
		 * 绑定单本书籍条目，无书籍时隐藏
		 * @param item 书籍数据
		 * @param v 条目View
		 * @param iv 封面ImageView
		 */
		private void bindBookItem(Map<String, Object> item, View v, ImageView iv) {
			//布局赋值
			if (item == null) {
				// INVISIBLE keeps the empty cell's space so the remaining cells stay in their
				// columns.
				v.setVisibility(View.INVISIBLE);

			}else {
				v.setVisibility(View.VISIBLE);
				
				bindingImage(item, iv);
				
			}
		}
		
		/**
		 * 给ImageView加载图片
		 * @param iv ImageView
		 */
		private void bindingImage(Map<String, Object> item, ImageView iv) {
			//图片宽高
			int width = JsonUtil.getItemInt(item, "frontCoverWidth");
			int height = JsonUtil.getItemInt(item, "frontCoverHeight");
			// The locals width and height hide the adapter's fields of the same name here. The
			// cover is requested at width 160, with a height computed from 160 and its recorded
			// width and height.
			int curHeight = BookUtils.computeImageHeight(160, width, height);
			//获取图片URL
			String url = JsonUtil.getItemString(item, "frontCover");
			
			//加载图片
			HImageLoader.displayImage(
					HImageLoader.getBookImgUrl2(url, 160, curHeight),
							iv, HImageLoader.createOptions(0, 0));
		}
		
	}

}
