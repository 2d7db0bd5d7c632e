/*
 * Shows a grid of books, three per list row, and lets the user mark books as selected, with a cap
 * that depends on the calling screen's code. The adapter's row count is the book count divided by
 * three and rounded up, and setValue maps row r to book indexes 3r, 3r+1 and 3r+2. A parallel
 * selectedList holds one flag per book in the same order as mDataList. Each slot view's tag stores
 * its book index, so onClick can flip the matching flag and report the new state to the selecting
 * activity.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.booklist.AddSearchBookListActivity;
import com.zensavia.readingclub.activity.booklist.UBLSelectBookWithWriteActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectBookWithWritesAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    /**
     * setValue and the holder handle exactly three fixed slots, so this value must match them.
     */
    private static final int GNUM = 3;

    /**
     * One flag per book, kept at the same index as the book in mDataList; every method here that
     * adds books also adds flags.
     */
    protected List<Boolean> selectedList;

    public SelectBookWithWritesAdapter() {
        // Inherited size fields, set to 80 by 120 dp converted to pixels.
        width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
        height = SystemUtils.dipToPixel(MyApplication.getApplication(), 120);
        selectedList = new ArrayList<Boolean>();
    }

    @Override
    public void setData(List<Map<String, Object>> data) {
        // Appends rather than replaces: new books go after existing ones and each starts
        // unselected, while null data is ignored.
        if (data != null) {
            mDataList.addAll(data);
            for (int i = 0; i < data.size(); i++) {
                selectedList.add(false);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void addItem(Map<String, Object> item) {
        if (item != null) {
            // Books added one at a time start selected, unlike those from setData.
            mDataList.add(item);
            notifyDataSetChanged();
            selectedList.add(true);
        }
    }

    /**
     * Inserts a flag at the same index as the book, shifting later flags with it so books and
     * flags stay aligned.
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
            case R.id.v3: {
                if (v.getTag() != null) {
                    int position = (Integer) v.getTag();
                    // Clicks are ignored while the selecting activity's static instance is null,
                    // since the result is reported to it.
                    if (UBLSelectBookWithWriteActivity.uBLSelectBookWithWriteActivity != null) {
                        int code = UBLSelectBookWithWriteActivity.uBLSelectBookWithWriteActivity.code;
                        // The cap only blocks a new selection: with exactly 9 selected (10 for the
                        // children's book list code), tapping an unselected book warns and
                        // returns, while tapping a selected one still clears it. Codes other than
                        // the three listed have no cap.
                        if (code == AddSearchBookListActivity.CODE_TOPIC || code == AddSearchBookListActivity.CODE_EDITBOOK_LIST) {
                            // 最多只能选9本
                            if (getSelectedBookCount() == 9 && !selectedList.get(position)) {
                                CustomToast.show(v.getContext(), R.drawable.toast_worning, "最多只能选择9本书");
                                return;
                            }
                        } else if (code == AddSearchBookListActivity.CODE_CHILDREN_BOOKLIST) {
                            // 最多只能选10本
                            if (getSelectedBookCount() == 10 && !selectedList.get(position)) {
                                CustomToast.show(v.getContext(), R.drawable.toast_worning, "最多只能选择10本书");
                                return;
                            }
                        }
                        // Flips the flag, redraws the grid and passes the new value, true when now
                        // selected, to the activity.
                        selectedList.set(position, !selectedList.get(position));
                        notifyDataSetChanged();
                        UBLSelectBookWithWriteActivity.uBLSelectBookWithWriteActivity.selected(selectedList
                                .get(position));
                    }
                }
            }
                break;
        }
    }

    /**
     * Counts true flags with a full pass over selectedList, so each click costs time in proportion
     * to the number of books.
     */
    private int getSelectedBookCount() {
        int count = 0;
        for (int i = 0; i < selectedList.size(); i++) {
            if (selectedList.get(i)) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_choosereadedbooks_item;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // Rounds up to whole rows: 7 books give (7 + 2) / 3 = 3 rows, and the last row holds one
        // book.
        return (count + GNUM - 1) / GNUM;
    }

    /**
     * Real number of books, whereas getCount returns rows.
     */
    public int getCounts() {
        return super.getCount();
    }

    /**
     * Returns the adapter's own list, so callers see and can change its flags.
     */
    public List<Boolean> getSelectedList() {
        return selectedList;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setValue(AbsViewHolder holder, int index) {
        // For row 2 this reads books 6, 7 and 8; a null result is treated as an empty slot, as on
        // the last row when the book count isn't a multiple of three.
        Map<String, Object> book1 = getItem(index * GNUM);
        Map<String, Object> book2 = getItem(index * GNUM + 1);
        Map<String, Object> book3 = getItem(index * GNUM + 2);

        // Each filled slot gets its absolute book index as its tag and its overlay icon; empty
        // slots get no new tag here and are hidden by bindData.
        if (book1 != null) {
            ((ViewHolder) holder).v1.setTag(index * GNUM);
            boolean isSelected = selectedList.get(index * GNUM);
            setSelectedIcon(((ViewHolder) holder).icon1, isSelected);
        }

        if (book2 != null) {
            ((ViewHolder) holder).v2.setTag(index * GNUM + 1);
            boolean isSelected = selectedList.get(index * GNUM + 1);
            setSelectedIcon(((ViewHolder) holder).icon2, isSelected);
        }

        if (book3 != null) {
            ((ViewHolder) holder).v3.setTag(index * GNUM + 2);
            boolean isSelected = selectedList.get(index * GNUM + 2);
            setSelectedIcon(((ViewHolder) holder).icon3, isSelected);
        }

        ((ViewHolder) holder).setValue(book1, book2, book3);
    }

    /**
     * Makes the overlay visible and picks the selected or unselected background.
     */
    private void setSelectedIcon(ImageView iv, boolean isSelected) {
        iv.setVisibility(View.VISIBLE);
        iv.setBackgroundResource(isSelected ? R.drawable.rec_overlayer : R.drawable.rec_unoverlayer);
    }

    protected class ViewHolder extends AbsViewHolder {
        View v1, v2, v3;
        ImageView iv1, iv2, iv3;

        ImageView icon1, icon2, icon3;
        TextView nameTV1, nameTV2, nameTV3;
        RatingBar rbar1, rbar2, rbar3;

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

            rbar1 = (RatingBar) view.findViewById(R.id.rbar1);
            rbar2 = (RatingBar) view.findViewById(R.id.rbar2);
            rbar3 = (RatingBar) view.findViewById(R.id.rbar3);

            v1.setOnClickListener(SelectBookWithWritesAdapter.this);
            v2.setOnClickListener(SelectBookWithWritesAdapter.this);
            v3.setOnClickListener(SelectBookWithWritesAdapter.this);

        }

        public void setValue(Map<String, Object> book1, Map<String, Object> book2, Map<String, Object> book3) {
            bindData(book1, v1, iv1, nameTV1, rbar1);
            bindData(book2, v2, iv2, nameTV2, rbar2);
            bindData(book3, v3, iv3, nameTV3, rbar3);
        }

        /**
         * A null item hides the slot with INVISIBLE, which keeps its space so the row's other
         * slots don't shift; otherwise the name, myStar rating and cover image are filled.
         */
        private void bindData(Map<String, Object> item, View v, ImageView iv, TextView nameTV, RatingBar rbar) {
            if (item == null) {
                v.setVisibility(View.INVISIBLE);
            } else {
                v.setVisibility(View.VISIBLE);
                nameTV.setText(JsonUtil.getItemString(item, "name"));
                rbar.setRating(JsonUtil.getItemInt(item, "myStar"));
                HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"),
                        200, 286), iv, HImageLoader.createOptions(0, 0));
            }
        }
    }

}
