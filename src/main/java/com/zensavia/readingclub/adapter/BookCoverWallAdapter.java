/*
 * Shows book covers six per row as a wall. Each bind stores the item map as the ImageView's tag,
 * and one adapter-wide click handler reads that tag to open the book's detail screen by its pk.
 * Taps are acted on only while ExitUtil reports the hosting activity as the current page.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class BookCoverWallAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    /**
     * Covers per row; getCount and setValue both depend on it.
     */
    private static final int GNUM = 6;

    @Override
    protected int getLayoutId() {
        return R.layout.book_cover_wall_item;
    }

    @Override
    public int getCount() {
        int g = super.getCount();
        // Ceiling division with no minimum: 13 items give (13+5)/6 = 3 rows, 0 items give 0 rows.
        g = (g + GNUM - 1) / GNUM;
        return g;
    }

    public int getCounts() {
        return super.getCount();
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void setValue(AbsViewHolder holder, int position) {
        // Row position p covers items 6p through 6p+5.
        Map<String, Object> map1 = getItem(position * GNUM);
        Map<String, Object> map2 = getItem(position * GNUM + 1);
        Map<String, Object> map3 = getItem(position * GNUM + 2);
        Map<String, Object> map4 = getItem(position * GNUM + 3);
        Map<String, Object> map5 = getItem(position * GNUM + 4);
        Map<String, Object> map6 = getItem(position * GNUM + 5);
        ((ViewHolder) holder).setValue(map1, map2, map3, map4, map5, map6);
    }

    @Override
    public void onClick(View v) {
        // Assumes the view's context is a BaseActivity.
        BaseActivity baseActivity = (BaseActivity) v.getContext();
        // Taps are ignored unless ExitUtil says this activity is the current page.
        if (ExitUtil.getInstance().isCurrentPage(baseActivity)) {
            switch (v.getId()) {
                case R.id.iv1:
                case R.id.iv2:
                case R.id.iv3:
                case R.id.iv4:
                case R.id.iv5:
                case R.id.iv6:
                    // The tag is the item map set in showSingleBookCoverWall.
                    if (v.getTag() != null) {
                        BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt((Map<String, Object>) v.getTag(), "pk"));
                    }
                    break;
            }
        }
    }

    private class ViewHolder extends AbsViewHolder {
        ImageView iv1, iv2, iv3, iv4, iv5, iv6;

        public ViewHolder(View view) {
            super();
            iv1 = (ImageView) view.findViewById(R.id.iv1);
            iv2 = (ImageView) view.findViewById(R.id.iv2);
            iv3 = (ImageView) view.findViewById(R.id.iv3);
            iv4 = (ImageView) view.findViewById(R.id.iv4);
            iv5 = (ImageView) view.findViewById(R.id.iv5);
            iv6 = (ImageView) view.findViewById(R.id.iv6);

            iv1.setOnClickListener(BookCoverWallAdapter.this);
            iv2.setOnClickListener(BookCoverWallAdapter.this);
            iv3.setOnClickListener(BookCoverWallAdapter.this);
            iv4.setOnClickListener(BookCoverWallAdapter.this);
            iv5.setOnClickListener(BookCoverWallAdapter.this);
            iv6.setOnClickListener(BookCoverWallAdapter.this);
        }

        public void setValue(Map<String, Object> item1, Map<String, Object> item2, Map<String, Object> item3, Map<String, Object> item4,
                             Map<String, Object> item5, Map<String, Object> item6) {
            showSingleBookCoverWall(iv1, item1);
            showSingleBookCoverWall(iv2, item2);
            showSingleBookCoverWall(iv3, item3);
            showSingleBookCoverWall(iv4, item4);
            showSingleBookCoverWall(iv5, item5);
            showSingleBookCoverWall(iv6, item6);
        }
    }

    private void showSingleBookCoverWall(ImageView iv, Map<String, Object> item) {
        // Setting the tag on every bind replaces the map left by the previous item on a recycled
        // view, so a tap reads the current book.
        iv.setTag(item);
        // Requests the cover at 160 by 240.
        String imageUrl = HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"), 160, 240);
        HImageLoader.displayImage(imageUrl, iv, HImageLoader.createOptions(0, 0));
    }
}
