/*
 * Shows candidate books in a selectable list and keeps the picked ones in mMaps, keyed by each
 * book's "pk". setValue draws a row's cover, name, author, press and publish date, then ticks the
 * checkbox only when that row's pk is already in mMaps. Tapping a row toggles its pk in mMaps and
 * flips the checkbox to match. The new selection count is then pushed to the static
 * SingleGradeReadingsSelectedBookActivity instance. All view holders share one mMaps, so the
 * selection survives scrolling and row recycling.
 */
package com.zensavia.readingclub.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.togetherread.SingleGradeReadingsSelectedBookActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class SingleGradeReadingsSelectedBookItemAdapter extends BaseListAdapter<Map<String, Object>> {

    /**
     * Selected books keyed by pk, each mapped to its full item; callers can read this public map
     * to get the chosen books, and a repeated pk replaces rather than duplicates.
     */
    public final Map<Integer, Map<String, Object>> mMaps;

    @SuppressLint("UseSparseArrays")
    public SingleGradeReadingsSelectedBookItemAdapter() {
        super();
        mMaps = new HashMap<Integer, Map<String, Object>>();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_singlegradereadings_selectedbookitem;
    }

    @Override
    protected AbsViewHolder setViewHolder(View v) {
        return new ViewHolder(v);
    }

    private class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder implements View.OnClickListener {
        View vCell;
        CheckBox cbx;
        ImageView ivCover;
        TextView tvName, tvAuthor, tvPress, tvJoinTime;

        public ViewHolder(View v) {
            vCell = v.findViewById(R.id.vCell);
            cbx = (CheckBox) v.findViewById(R.id.cbx);
            ivCover = (ImageView) v.findViewById(R.id.ivCover);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvAuthor = (TextView) v.findViewById(R.id.tvAuthor);
            tvPress = (TextView) v.findViewById(R.id.tvPress);
            tvJoinTime = (TextView) v.findViewById(R.id.tvJoinTime);
            vCell.setOnClickListener(this);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            // The tag is the only link from a tapped row back to its item, so onClick ignores taps
            // that come before the first bind.
            vCell.setTag(item);
            String strFrontCover = JsonUtil.getItemString(item, "frontCover");
            // The stored cover name is turned into a URL sized 150 by 200 before loading.
            strFrontCover = HImageLoader.getBookImgUrl2(strFrontCover, 150, 200);
            HImageLoader.displayImage(strFrontCover, ivCover, HImageLoader.createOptions(0, 0));
            String name = JsonUtil.getItemString(item, "name");
            tvName.setText(name);
            String strAuthor = JsonUtil.getItemString(item, "author");
            tvAuthor.setText(strAuthor);
            // Author and press rows collapse when empty, so a book without a press takes no blank
            // line.
            tvAuthor.setVisibility(TextUtils.isEmpty(strAuthor) ? View.GONE : View.VISIBLE);
            String strPress = JsonUtil.getItemString(item, "press");
            tvPress.setText(strPress);
            tvPress.setVisibility(TextUtils.isEmpty(strPress) ? View.GONE : View.VISIBLE);
            String strPublishDate = JsonUtil.getItemString(item, "publishDate");
            tvJoinTime.setText(strPublishDate);

            int pk = JsonUtil.getItemInt(item, "pk");
            // The tick is recomputed on every bind because rows are recycled; for example, a view
            // reused for pk 7 is ticked only if 7 was selected earlier.
            cbx.setChecked(mMaps != null && mMaps.containsKey(pk));
        }

        @Override
        public void onClick(View v) {
            // The context is cast to BaseActivity, so this list must sit in one; taps are dropped
            // unless ExitUtil reports that activity as the current page.
            if (!ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext()))
                return;
            if (v.getTag() == null)
                return;
            switch (v.getId()) {
                case R.id.vCell:
                    if (v.getTag() != null) {
                        Map<String, Object> item = (Map<String, Object>) v.getTag();
                        int pk = JsonUtil.getItemInt(item, "pk");
                        // A disabled checkbox blocks toggling, so mMaps and the count stay
                        // unchanged for that row.
                        if (cbx.isEnabled()) {
                            if (mMaps.containsKey(pk)) {
                                mMaps.remove(pk);
                                cbx.setChecked(false);
                            } else {
                                mMaps.put(pk, item);
                                cbx.setChecked(true);
                            }
                            // The count is reported after every toggle, e.g. 2 after picking two
                            // books and 1 after unpicking one of them.
                            if (SingleGradeReadingsSelectedBookActivity.singleGradeReadingsSelectedBookActivity != null) {
                                SingleGradeReadingsSelectedBookActivity.singleGradeReadingsSelectedBookActivity.setRigthNav(mMaps != null && mMaps.size() > 0 ? mMaps.size() : 0);
                            }
                        }
                    }
                    break;
            }

        }
    }
}
