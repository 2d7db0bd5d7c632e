/*
 * Shows the history of books lent out, one row per data map with a cover, the book name, the
 * borrower and the lending date. setValue first decides whether the row's date header is hidden,
 * then lets the holder fill the views. The holder stores the row map as a tag on the row view, and
 * the adapter's onClick reads that tag back to open the book's detail page by its bookId.
 */
package com.zensavia.readingclub.adapter;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class BorrowOutBooksHistoryAdapter extends BaseListAdapter<Map<String, Object>> implements
        View.OnClickListener {

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_borrow_books_history_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View rowView) {
        return new ViewHolder(rowView);
    }

    @Override
    protected void setValue(AbsViewHolder absHolder, int position) {
        // Only adjacent rows are compared, so the header appears on the first row of each run of
        // equal dates: dates A, A, B show headers on rows 0 and 2. The "" + prefix turns both
        // values into strings, so two missing dates both become "null" and count as equal.
        boolean needHide = (position > 0 && ("" + getItem(position).get("borrowDate")).equals("" + getItem(position - 1).get("borrowDate")));

        ViewHolder holder = (ViewHolder) absHolder;
        holder.dateTV.setVisibility(needHide ? View.GONE : View.VISIBLE);
        holder.setValue(getItem(position));
    }

    private class ViewHolder extends AbsViewHolder {
        View view;
        ImageView imageIV;
        TextView nameTV;
        TextView borrowTV;
        TextView dateTV;

        public ViewHolder(View view) {
            super();
            this.view = view;
            imageIV = (ImageView) view.findViewById(R.id.image);
            nameTV = (TextView) view.findViewById(R.id.name);
            borrowTV = (TextView) view.findViewById(R.id.borrowto);
            dateTV = (TextView) view.findViewById(R.id.date);

            // Every row click goes to the adapter's onClick, which relies on the tag that setValue
            // stores.
            view.setOnClickListener(BorrowOutBooksHistoryAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> dataMap) {
            String imageUrl = HImageLoader.getBookImgUrl2(JsonUtil.getItemString(dataMap, "bookFrontCover"), 88, 116);
            HImageLoader.displayImage(imageUrl, imageIV, HImageLoader.createOptions(0, 0));

            nameTV.setText(JsonUtil.getItemString(dataMap, "bookName"));
            // Html.fromHtml renders the borrower name in grey after the fixed prefix.
            borrowTV.setText(Html.fromHtml("借给了 <font color=\"#808080\">" + JsonUtil.getItemString(dataMap, "borrowerName") + "</font>"));
            dateTV.setText(JsonUtil.getItemString(dataMap, "borrowDate"));
            // The tag is rewritten on every bind, so a recycled row always points at the map it
            // currently shows.
            view.setTag(R.id.adapter_item, dataMap);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image:
                break;
            default:
                // A row clicked before it has been bound has no tag and is ignored.
                if (v.getTag(R.id.adapter_item) != null) {
                    BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt((Map<String, Object>) v.getTag(R.id.adapter_item), "bookId"));
                }
                break;
        }
    }

}
