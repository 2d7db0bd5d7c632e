/*
 * Shows a flat list of book entries as rows of three covers with names, and lets the user toggle
 * each entry on or off. setData appends entries and adds one false flag per entry to selectedList,
 * so flags and entries share the same indices. getCount folds the flat count into rows, and
 * setValue maps row r to entries 3r, 3r+1 and 3r+2. Each cell stores its flat index as a tag, and
 * onClick flips the flag at that index, reports it through OnSelectedChange and redraws.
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

public class AddBookTagAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    /**
     * One flag per entry, at the same index as the entry; setValue and onClick read it by flat
     * index, so a list shorter than the data makes get throw.
     */
    protected List<Boolean> selectedList;
    /**
     * Entries per row; every index calculation in this adapter multiplies or divides by it.
     */
    private final static int GNUM = 3;

    private final OnSelectedChange onSelectedChange;

    public AddBookTagAdapter(OnSelectedChange onSelectedChange) {
        // 80 by 120 dp converted to pixels for the base adapter's width and height fields.
        width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
        height = SystemUtils.dipToPixel(MyApplication.getApplication(), 120);
        this.onSelectedChange = onSelectedChange;
        selectedList = new ArrayList<>();
    }

    @Override
    public void setData(List<Map<String, Object>> datas) {
        if (datas != null) {
            // New entries go after any existing ones, and exactly one unselected flag is added per
            // new entry, so both lists grow by the same amount.
            mDataList.addAll(datas);
            //初始化selectedList
            for (int i = 0; i < datas.size(); i++) {
                selectedList.add(false);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        // Rounds up so a partial last row still counts: 7 entries give (7 + 2) / 3 = 3 rows, and 6
        // entries give 8 / 3 = 2 rows.
        return (count + GNUM - 1) / GNUM;
    }

    /**
     * Number of entries rather than rows, taken from the base count before the grouping that
     * getCount applies.
     */
    public int getCounts(){
        return super.getCount();
    }

    /**
     * Replaces the flags with an empty list but keeps the entries; until flags are added again,
     * selectedList.get in setValue or onClick throws for any index.
     */
    public void clearSelectedList(){
        selectedList = new ArrayList<>();
    }


    public List<Boolean> getSelectedList(){
        return selectedList;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_book_store_no_bg;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void setValue(final AbsViewHolder holder, int position) {

        // Row 2 draws entries 6, 7 and 8. A slot whose entry is null gets no tag or icon here and
        // is hidden by the holder.
        Map<String, Object> tag1 = getItem(position * GNUM);

        Map<String, Object> tag2 = getItem(position * GNUM + 1);

        Map<String, Object> tag3 = getItem(position * GNUM + 2);

        if (tag1 != null) {
            ((ViewHolder) holder).v1.setTag(position * GNUM);
            boolean isSelected = selectedList.get(position * GNUM);
            setSelectedIcon(((ViewHolder) holder).icon1, isSelected);
        }
        if (tag2 != null) {
            ((ViewHolder) holder).v2.setTag(position * GNUM + 1);
            boolean isSelected = selectedList.get(position * GNUM + 1);
            setSelectedIcon(((ViewHolder) holder).icon2, isSelected);
        }
        if (tag3 != null) {
            ((ViewHolder) holder).v3.setTag(position * GNUM + 2);
            boolean isSelected = selectedList.get(position * GNUM + 2);
            setSelectedIcon(((ViewHolder) holder).icon3, isSelected);
        }

        ((ViewHolder) holder).setValue(tag1, tag2, tag3);
    }

    /**
     * Always makes the overlay icon visible, then picks the selected or unselected background from
     * the flag.
     */
    private void setSelectedIcon(ImageView iv, boolean isSelected) {
        iv.setVisibility(View.VISIBLE);
        iv.setBackgroundResource(isSelected ? R.drawable.rec_overlayer : R.drawable.rec_unoverlayer);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.v1:
            case R.id.v2:
            case R.id.v3:
                // A cell never bound to an entry has no tag, so the tap is ignored.
                if (view.getTag() != null) {
                    int index = (int) view.getTag();
                    // Flips the flag, passes the new value to the listener, then redraws so the
                    // overlay icon changes.
                    selectedList.set(index, !selectedList.get(index));
                    onSelectedChange.onChange(index, selectedList.get(index));
                    notifyDataSetChanged();
                }
                break;
        }
    }



    /**
     * Holds the three cells of one row; every cell uses the adapter itself as its click listener.
     */
    protected class ViewHolder extends AbsViewHolder {

        View v1, v2, v3;
        ImageView iv1, iv2, iv3;
        ImageView icon1,icon2,icon3;
        TextView nameTV1,nameTV2,nameTV3;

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

            v1.setOnClickListener(AddBookTagAdapter.this);
            v2.setOnClickListener(AddBookTagAdapter.this);
            v3.setOnClickListener(AddBookTagAdapter.this);


        }

        public void setValue(Map<String, Object> tag1, Map<String, Object> tag2, Map<String, Object> tag3) {
            bindData(tag1, v1, nameTV1,iv1);
            bindData(tag2, v2, nameTV2, iv2);
            bindData(tag3, v3, nameTV3, iv3);
        }

        /**
         * A null entry hides the cell with INVISIBLE, which keeps its space so the row stays
         * aligned; otherwise the book name is shown and the cover URL is requested with 200 and
         * 286 as arguments.
         */
        private void bindData(Map<String, Object> data, View v, TextView tv,ImageView iv) {
            if (data == null) {
                v.setVisibility(View.INVISIBLE);
            } else {
                v.setVisibility(View.VISIBLE);
                tv.setText(JsonUtil.getItemString(data, "bookNameFromServer"));
                HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(data, "frontCover"),200,286), iv,
                        HImageLoader.createOptions(0, 0));
            }
        }

    }


    /**
     * Receives the flat index and the new state each time a cell is tapped.
     */
    public interface OnSelectedChange{
        void onChange(int index, boolean isSelected);
    }

}
