/*
 * Shows square thumbnails in a horizontal strip using a separate row layout, with no click
 * handling. The adapter overrides the base setValue so the holder also gets the row position. The
 * holder uses that position to pad the first and last items differently from the ones between.
 * setData replaces the list rather than appending.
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
public class SquareImgHAdapter extends BaseListAdapter<Map<String, Object>> {
    public SquareImgHAdapter() {
        super();
        // The 80dp thumbnail size is converted to pixels once and kept in the inherited width and
        // height.
        width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
        height = width;
    }

    @Override
    public void setData(List<Map<String, Object>> list) {
        clear();
        super.setData(list);
    }

    @Override
    public List<Map<String, Object>> getData() {
        return mDataList;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_squareimg_item1;
    }

    @Override
    protected AbsViewHolder setViewHolder(View v) {
        return new HViewHolde(v);
    }

    @Override
    protected void setValue(AbsViewHolder holder, int position) {
        ((HViewHolde) holder).setValue(getItem(position), position);
    }

    private class HViewHolde extends AbsViewHolder {
        View view;
        ImageView iv;

        public HViewHolde(View v) {
            view = v;
            iv = (ImageView) v.findViewById(R.id.iv);
        }

        public void setValue(Map<String, Object> item, int position) {
            // wider padding on the outer edges of the first and last items
            int first = position == 0 ? 20 : 3;
            // With a single item, position 0 is also the last, so it gets 20dp on both sides.
            int last = position == getCount() - 1 ? 20 : 3;
            // With five items, position 0 gets 20dp left and 3dp right, positions 1 to 3 get 3dp
            // on each side, and position 4 gets 3dp left and 20dp right.
            view.setPadding(SystemUtils.dipToPixel(view.getContext(), first), 0, SystemUtils.dipToPixel(view.getContext(), last), 0);
            if (item != null) {
                String strFileName = JsonUtil.getItemString(item, "fileName");
                strFileName = HImageLoader.getSquareImgUrl(strFileName, 160);
                HImageLoader.displayImage(strFileName, iv, HImageLoader.createOptions(0, 0), width, height);
            }
        }

    }
}
