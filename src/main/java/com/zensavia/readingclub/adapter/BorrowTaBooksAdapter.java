/*
 * A multi-select book list. selectedList runs parallel to the data list and holds one flag per
 * item. setData appends items and adds a matching false flag for each. Tapping a row toggles its
 * flag, reports the change to the OnSelectedChange callback and redraws so the selection overlay
 * follows. Tapping the cover opens the book's detail page instead, using the "pk" value of the map
 * tagged on the cover. getSelectedList hands callers the live flag list, so it also serves as the
 * source of the selection.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BorrowTaBooksAdapter extends BaseListAdapter<Map<String, Object>> implements
        View.OnClickListener {

    private OnSelectedChange onSelectedChange;

    /**
     * 书的选择状态列表,也同时作为多选的数据来源
     */
    protected List<Boolean> selectedList;

    /**
     * New items are added after the existing ones. A null list is ignored, with no flag change and
     * no redraw.
     */
    @Override
    public void setData(List<Map<String, Object>> data) {
        if (data != null) {
            mDataList.addAll(data);
        } else {
            return;
        }

        // Adding one false flag per new item keeps selectedList the same size as the data, so
        // selectedList.get(position) in setValue stays in range.
        for (int i = 0; i < data.size(); i++) {
            selectedList.add(false);
        }
        notifyDataSetChanged();
    }

    public interface OnSelectedChange {
        void onChange(int index, boolean isSelected);
    }

    /**
     * The callback must not be null, because onClick calls it without a check.
     */
    public BorrowTaBooksAdapter(OnSelectedChange onSelectedChange) {
        super();
        this.onSelectedChange = onSelectedChange;
        selectedList = new ArrayList<Boolean>();
    }

    /**
     * Returns the field itself rather than a copy, so any change a caller makes shows up on the
     * next redraw.
     */
    public List<Boolean> getSelectedList() {
        return selectedList;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_borrow_tabooks_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View rowView) {
        return new ViewHolder(rowView);
    }

    @Override
    protected void setValue(AbsViewHolder absHolder, int position) {
        ViewHolder holder = (ViewHolder) absHolder;
        holder.setValue(getItem(position));
        // The row position is stored as an Integer tag so that onClick knows which flag to toggle.
        holder.view.setTag(R.id.adapter_item, position);
        holder.selectedView.setVisibility(selectedList.get(position) ? View.VISIBLE
                : View.GONE);
    }

    private class ViewHolder extends AbsViewHolder {
        View view;

        ImageView imageIV;
        TextView nameTV;
        TextView authorTV;
        View selectedView;

        public ViewHolder(View view) {
            super();
            this.view = view;
            imageIV = (ImageView) view.findViewById(R.id.book_cover);
            nameTV = (TextView) view.findViewById(R.id.book_name);
            authorTV = (TextView) view.findViewById(R.id.author);
            selectedView = view.findViewById(R.id.selected);

            // The cover and the row share this listener. onClick tells them apart by view id: the
            // cover carries its map as a plain tag, and the row carries its position under
            // R.id.adapter_item.
            imageIV.setOnClickListener(BorrowTaBooksAdapter.this);
            this.view.setOnClickListener(BorrowTaBooksAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> dataMap) {
            String imageUrl = HImageLoader.getBookImgUrl(JsonUtil.getItemString(dataMap,
                    "frontCover"));
            HImageLoader.displayImage(imageUrl, imageIV, HImageLoader.createOptions(
                    0, 0));

            nameTV.setText(JsonUtil.getItemString(dataMap, "name"));
            authorTV.setText(JsonUtil.getItemString(dataMap, "author"));
            imageIV.setTag(dataMap);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.book_cover:
                if (v.getTag() != null) {
                    BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt((Map<String, Object>) v.getTag(), "pk"));
                }
                break;
            default:
                if (v.getTag(R.id.adapter_item) != null) {
                    int index = (Integer) v.getTag(R.id.adapter_item);
                    // If the flag at index 2 is false, it becomes true, and the callback then gets
                    // (2, true).
                    selectedList.set(index, !selectedList.get(index));
                    onSelectedChange.onChange(index, selectedList.get(index));
                    // Redrawing rebinds every row, so the selected overlay matches the new flag.
                    notifyDataSetChanged();
                }
                break;
        }
    }
}
