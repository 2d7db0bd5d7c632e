/*
 * Shows a ranked book list. Each row gets a numbered badge from its list position, plus a cover
 * and the book name, while the author and recommendation reason are hidden when empty. The adapter
 * overrides the per-row bind so the holder receives the position along with the item, and the
 * position is what picks the badge. The book pk is stored as the row's tag, and the holder's
 * onClick parses it back to open the book information page.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;

import java.util.Map;

public class ViewActivityBooklistAdapter extends BaseListAdapter<Map<String, Object>> {
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_view_activity_booklist_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new HViewHolde(view);
    }

    /**
     * Passes getItem(position) together with position to the two-argument setValue, which uses the
     * position for the rank badge.
     */
    @Override
    protected void setValue(AbsViewHolder viewHolder, int position) {
        ((HViewHolde) viewHolder).setValue(getItem(position), position);
    }

    /**
     * Holds the row's child views. No listener is set in the constructor, because llView gets it
     * in setValue.
     */
    protected class HViewHolde extends BaseListAdapter<Map<String, Object>>.AbsViewHolder implements View.OnClickListener {
        LinearLayout llView;
        ImageView ivNo;
        ImageView ivBook;
        TextView tvBookName;
        TextView tvAuthor;
        LinearLayout llReason;
        TextView tvReason;

        public HViewHolde(View view) {
            super();

            llView = (LinearLayout) view.findViewById(R.id.llView);
            ivNo = (ImageView) view.findViewById(R.id.ivNo);
            ivBook = (ImageView) view.findViewById(R.id.ivBook);
            tvBookName = (TextView) view.findViewById(R.id.tvBookName);
            tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
            llReason = (LinearLayout) view.findViewById(R.id.llReason);
            tvReason = (TextView) view.findViewById(R.id.tvReason);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.llView:
                if (view.getTag() != null)
                    BookInfoActivity.launch(view.getContext(), Integer.parseInt(view.getTag().toString()));
                break;
            }
        }

        public void setValue(Map<String, Object> item, int position) {
            if (item != null) {

                int intNo = 0;
                // Positions 0 through 9 map to the badges book_1 to book_10, so position 3 shows
                // book_4. From position 10 on, intNo stays 0, and setImageResource(0) leaves the
                // badge without a drawable.
                switch (position) {
                case 0:
                    intNo = R.drawable.book_1;
                    break;
                case 1:
                    intNo = R.drawable.book_2;
                    break;
                case 2:
                    intNo = R.drawable.book_3;
                    break;
                case 3:
                    intNo = R.drawable.book_4;
                    break;
                case 4:
                    intNo = R.drawable.book_5;
                    break;
                case 5:
                    intNo = R.drawable.book_6;
                    break;
                case 6:
                    intNo = R.drawable.book_7;
                    break;
                case 7:
                    intNo = R.drawable.book_8;
                    break;
                case 8:
                    intNo = R.drawable.book_9;
                    break;
                case 9:
                    intNo = R.drawable.book_10;
                    break;

                default:
                    break;
                }
                ivNo.setImageResource(intNo);
                // 图书id
                llView.setTag(JsonUtil.getItemInt(item, "pk"));
                // The listener is set again on every bind, and the holder itself serves as the
                // listener each time.
                llView.setOnClickListener(this);

                // The cover is requested at 360 by 480 through getBookImgUrl2.
                HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"), 360, 480), ivBook,
                        HImageLoader.createOptions(0, 0));

                tvBookName.setText(JsonUtil.getItemString(item, "name"));

                // 作者
                String strAuthor = JsonUtil.getItemString(item, "author");

                // Hiding the author first and showing it only when non-empty keeps a reused row
                // from showing the previous book's author.
                tvAuthor.setVisibility(View.GONE);
                if (!StringUtil.isNullOrEmpty(strAuthor)) {
                    tvAuthor.setVisibility(View.VISIBLE);
                    tvAuthor.setText(strAuthor);
                }

                // 推荐理由
                String strReason = JsonUtil.getItemString(item, "recommendReason");
                // The reason block follows the same pattern: it stays hidden unless
                // recommendReason is non-empty, so a recycled row drops the old reason.
                llReason.setVisibility(View.GONE);
                if (!StringUtil.isNullOrEmpty(strReason)) {
                    llReason.setVisibility(View.VISIBLE);
                    tvReason.setText(strReason);
                }
            }
        }
    }

}
