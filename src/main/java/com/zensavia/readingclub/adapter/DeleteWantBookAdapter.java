/*
 * Lets the user toggle a selection on each book in a grid of rows, three books to a row, and keeps
 * one checked flag per book in selectedList, parallel to the data list. getCount turns the book
 * count into a row count. setValue maps a row position to three absolute book indexes and tags
 * each slot view with its index. onClick reads that tag back, flips the flag, reports it through
 * OnSelectedChange and redraws. selectedList has to grow together with the data, which setData
 * does, so that flag indexes stay aligned with book indexes.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeleteWantBookAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    /**
     * Books per row; every index calculation below multiplies the row position by this value.
     */
    private static final int GNUM = 3;

    private OnSelectedChange onSelectedChange;

    /**
     * One flag per book, at the same index as in the data list; true shows that slot's check icon.
     * getSelectedList returns this same list object.
     */
    protected List<Boolean> selectedList;

    public DeleteWantBookAdapter(OnSelectedChange onSelectedChange) {
        super();
        // Slot size in pixels, converted from 80 by 120 dp for the current screen density.
        width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
        height = SystemUtils.dipToPixel(MyApplication.getApplication(), 120);
        this.onSelectedChange = onSelectedChange;
        selectedList = new ArrayList<>();
    }

    @Override
    public void setData(List<Map<String, Object>> data) {
        if (data != null) {
            // Appends rather than replaces, and adds one false flag per new book, so new books
            // start unselected and flags keep matching data indexes.
            mDataList.addAll(data);
            for(int i=0;i<data.size();i++){
                selectedList.add(false);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v3:
            case R.id.v2:
            case R.id.v1:
                if (v.getTag() != null) {
                    // The tag is the absolute book index set in setValue, not the row position; a
                    // slot that was never bound has no tag and is ignored.
                    int index = (int) v.getTag();
                    selectedList.set(index, !selectedList.get(index));
                    onSelectedChange.onChange(index, selectedList.get(index));
                    notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_book_imgname_new;
    }

    // Each row shows three books
    @Override
    public int getCount() {
        int count = super.getCount();
        // Ceiling division so a partly filled last row still counts, e.g. 7 books give (7 + 2) / 3
        // = 3 rows.
        return (count + GNUM - 1) / GNUM;
    }

    /**
     * Raw number of books, whereas getCount returns rows.
     */
    public int getCounts() {
        return super.getCount();
    }

    public List<Boolean> getSelectedList() {
        return selectedList;
    }

    protected String getNameKey(Map<String, Object> bookMap) {
        // Uses the server-supplied name key when the map has it, otherwise falls back to "name".
        return bookMap.containsKey("bookNameFromServer") ? "bookNameFromServer" : "name";
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void setValue(AbsViewHolder holder, int position) {
        // Row position p covers books 3p to 3p + 2, e.g. row 2 holds books 6, 7 and 8.
        Map<String, Object> item1 = getItem(position * GNUM);
        Map<String, Object> item2 = getItem(position * GNUM + 1);
        Map<String, Object> item3 = getItem(position * GNUM + 2);
        // A slot gets its index tag and check icon updated only when getItem returned an item; the
        // icon follows selectedList at that index.
        if (item1 != null) {
            ((ViewHolder) holder).v1.setTag(position * GNUM);
            ((ViewHolder) holder).icon1.setVisibility(selectedList.get(position * GNUM) ? View.VISIBLE : View.GONE);
        }
        if (item2 != null) {
            ((ViewHolder) holder).v2.setTag(position * GNUM + 1);
            ((ViewHolder) holder).icon2.setVisibility(selectedList.get(position * GNUM + 1) ? View.VISIBLE : View.GONE);
        }
        if (item3 != null) {
            ((ViewHolder) holder).v3.setTag(position * GNUM + 2);
            ((ViewHolder) holder).icon3.setVisibility(selectedList.get(position * GNUM + 2) ? View.VISIBLE : View.GONE);
        }
        ((ViewHolder) holder).setValue(item1, item2, item3);
    }

    protected class ViewHolder extends AbsViewHolder {
        ImageView icon1, iv1, icon2, iv2, icon3, iv3;
        TextView tvName1, tvName2, tvName3;
        View v1, v2, v3;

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
            tvName1 = (TextView) view.findViewById(R.id.tvName1);
            tvName2 = (TextView) view.findViewById(R.id.tvName2);
            tvName3 = (TextView) view.findViewById(R.id.tvName3);
            v1.setOnClickListener(DeleteWantBookAdapter.this);
            v2.setOnClickListener(DeleteWantBookAdapter.this);
            v3.setOnClickListener(DeleteWantBookAdapter.this);
        }

        public void setValue(Map<String, Object> item1, Map<String, Object> item2, Map<String, Object> item3) {
            bindBookItem(item1, v1, iv1, tvName1);
            bindBookItem(item2, v2, iv2, tvName2);
            bindBookItem(item3, v3, iv3, tvName3);
        }

        private void bindBookItem(Map<String, Object> item, View v, ImageView iv, TextView tv) {
            if (item == null) {
                // INVISIBLE rather than GONE keeps the empty slot's space, so the remaining covers
                // stay in their columns.
                v.setVisibility(View.INVISIBLE);
            } else {
                v.setVisibility(View.VISIBLE);
                tv.setText(JsonUtil.getItemString(item, getNameKey(item)));
                // Loads the cover from the frontCover field, with the URL built for 190 by 270,
                // into this slot's image view.
                HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover")
                        , 190, 270), iv, HImageLoader.createOptions(0,0));
            }
        }
    }

    /**
     * Called on every toggle with the book index and its new selected state.
     */
    public interface OnSelectedChange{
        public void onChange(int position, boolean status);
    }
}
