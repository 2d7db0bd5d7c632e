/*
 * Shows a book's inside-page pictures as thumbnails, three to a row, in a list view. The row
 * arithmetic matches the hot book grid: getCount rounds the picture count up to rows, and setValue
 * takes items 3p to 3p+2. Each cell's tag holds its picture map. A click opens the full-size
 * viewer with that picture's URL, every picture URL supplied by the host activity, the book id and
 * the total count given at construction.
 */
package com.zensavia.readingclub.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.LookPhotoActivity;
import com.zensavia.readingclub.activity.book.BookInfoInsidePageActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.Map;

/**
 * 提供内页的图片
 */
public class InsidePageAdapter extends
        BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    /**
     * Pictures per row, shared by getCount and setValue.
     */
    private static final int GNUM = 3;
    /**
     * Asked for the full URL list on each click. The constructor casts to this type, so any other
     * Activity passed in throws a ClassCastException.
     */
    private BookInfoInsidePageActivity mActivity = null;
    private int mBookId=0;
    /**
     * Passed unchanged to LookPhotoActivity. It is kept apart from the size of the loaded list.
     */
    private int mTotalCount=0;

    /**
     * Converts 100 by 100 dip to pixels once, the display size of every thumbnail.
     */
    public InsidePageAdapter(Activity act, int bookId, int totalCount) {
        this.width = SystemUtils.dipToPixel(MyApplication.getApplication(),
                100);
        this.height = SystemUtils.dipToPixel(MyApplication.getApplication(),
                100);
        this.mActivity = (BookInfoInsidePageActivity) act;
        this.mBookId = bookId;
        this.mTotalCount = totalCount;
    }

    /**
     * 获取总数量
     */
    public int getToalCount() {
        // Base count, which is the number of pictures rather than rows.
        return super.getCount();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.v1:

            case R.id.v2:

            case R.id.v3:
                if (v.getTag() != null) {
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    // Opens the viewer on the clicked picture's full-size URL. The viewer also
                    // gets the host's full URL list, the book id and the total count.
                    LookPhotoActivity.launch(v.getContext(), bigPicUrl(map), mActivity.getAllPictureUrl(), mBookId, mTotalCount);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Full-size URL built from "fileName" with getImgUrl. Thumbnails instead use getBookImgUrl2 at
     * 200 by 200.
     */
    private String bigPicUrl(Map<String, Object> map) {
        return HImageLoader.getImgUrl(JsonUtil.getItemString(map, "fileName"));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_inside_page;
    }

    public int getCount() {
        int count = super.getCount();
        // Rounds up. For example, 4 pictures give (4 + 2) / 3 = 2 rows.
        return (count + GNUM - 1) / GNUM;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    protected void setValue(AbsViewHolder holder, int position) {
        // Row p reads items 3p, 3p+1 and 3p+2.
        Map<String, Object> item1 = getItem(position * GNUM);
        Map<String, Object> item2 = getItem(position * GNUM + 1);
        Map<String, Object> item3 = getItem(position * GNUM + 2);
        setValue(holder, item1, item2, item3);
    }

    public void setValue(AbsViewHolder holder, Map<String, Object> item1,
                         Map<String, Object> item2, Map<String, Object> item3) {
        ((ViewHolder) holder).setValue(item1, item2, item3);
    }

    protected String getNameKey() {
        return "fileName";
    }

    protected class ViewHolder extends AbsViewHolder {
        public ViewHolder(View view) {
            v1 = view.findViewById(R.id.v1);
            v2 = view.findViewById(R.id.v2);
            v3 = view.findViewById(R.id.v3);
            iv1 = (ImageView) view.findViewById(R.id.iv1);
            iv2 = (ImageView) view.findViewById(R.id.iv2);
            iv3 = (ImageView) view.findViewById(R.id.iv3);
            v1.setOnClickListener(InsidePageAdapter.this);
            v2.setOnClickListener(InsidePageAdapter.this);
            v3.setOnClickListener(InsidePageAdapter.this);
        }

        public View v1, v2, v3;
        public ImageView iv1, iv2, iv3;

        public void setValue(Map<String, Object> item1,
                             Map<String, Object> item2, Map<String, Object> item3) {
            // Tags are set even when null, so a cell left empty in a short row carries no picture
            // map and onClick ignores it.
            v1.setTag(item1);
            v2.setTag(item2);
            v3.setTag(item3);
            // INVISIBLE keeps empty cells' space, so the remaining thumbnails stay in their
            // columns.
            v1.setVisibility(item1 == null ? View.INVISIBLE : View.VISIBLE);
            v2.setVisibility(item2 == null ? View.INVISIBLE : View.VISIBLE);
            v3.setVisibility(item3 == null ? View.INVISIBLE : View.VISIBLE);

            // Loads a thumbnail only for a present item.
            if (item1 != null)
                HImageLoader.displayImage(getPicUrl(item1), iv1, HImageLoader.createOptions(0, 0),
                        width, height);
            if (item2 != null)
                HImageLoader.displayImage(getPicUrl(item2), iv2, HImageLoader.createOptions(0, 0),
                        width, height);
            if (item3 != null)
                HImageLoader.displayImage(getPicUrl(item3), iv3, HImageLoader.createOptions(0, 0),
                        width, height);
        }

        private String getPicUrl(Map<String, Object> map) {
            // Thumbnail URL requested at 200 by 200 from the "fileName" field.
            return HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "fileName"), 200, 200);
        }
    }
}
