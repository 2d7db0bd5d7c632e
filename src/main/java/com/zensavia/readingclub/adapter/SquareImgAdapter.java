/*
 * Shows a grid or list of square thumbnails, each drawn at 80dp per side from the item's
 * "fileName". Rows have no click handling, and setData replaces the whole list instead of adding
 * to it.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.List;
import java.util.Map;

/**
 * 方形图片适配器
 */
public class SquareImgAdapter extends BaseListAdapter<Map<String, Object>> {
    public SquareImgAdapter() {
        super();
        // The 80dp size is converted once to pixels through the application context and stored in
        // the inherited width and height, which every bind reuses.
        width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
        height = width;
    }

    @Override
    public void setData(List<Map<String, Object>> list) {
        // clear() runs first so a new list replaces the old one.
        clear();
        super.setData(list);
    }

    @Override
    public List<Map<String, Object>> getData() {
        // Returns the backing list itself, so changes made through it change what the adapter
        // holds.
        return mDataList;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_squareimg_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View v) {
        return new ViewHolder(v);
    }

    private class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder {
        ImageView iv;

        public ViewHolder(View v) {
            iv = (ImageView) v.findViewById(R.id.iv);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            if (item != null) {
                String strFileName = JsonUtil.getItemString(item, "fileName");
                // The image is requested through getSquareImgUrl with 160 but shown at the 80dp
                // width and height.
                strFileName = HImageLoader.getSquareImgUrl(strFileName, 160);
                HImageLoader.displayImage(strFileName, iv, HImageLoader.createOptions(0, 0), width, height);
            }
        }

    }
}
