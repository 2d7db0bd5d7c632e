/*
 * Lists books with cover, name, author, press and publish date, and tracks which books the user
 * has picked. Picks are kept in listBookIds as decimal strings of book ids. setBookId toggles an
 * id and removeBookId drops one, and each refreshes the list so rows redraw their check marks.
 * When a row is bound, it shows bc_checked if its "bookId" is in the list and bc_unchecked
 * otherwise.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SelectedBookItemAdapter extends BaseListAdapter<Map<String, Object>> {
    
    /**
     * Each picked id is stored as String.valueOf of the int, so 42 is stored as "42".
     */
    private List<String> listBookIds = new ArrayList<String>();
    
    /**
     * 获取已添加的BookIds
     */
    public List<String> getBookIds() {
        // Returns the adapter's own list, so callers see later toggles through the same reference.
        return listBookIds;
    }
    
    public void setBookId(int bookId) {
        String strBookId = String.valueOf(bookId);
        if (listBookIds == null) {
            listBookIds = new ArrayList<String>();
        }
        // Toggles the id: setBookId(42) adds "42" and a second setBookId(42) removes it, so this
        // path never adds an id twice.
        if (!listBookIds.contains(strBookId)) {
            listBookIds.add(String.valueOf(bookId));
        } else {
            // Passing a String selects List.remove(Object), so the id is removed by value and
            // never treated as an index.
            listBookIds.remove(String.valueOf(bookId));
        }
        this.notifyDataSetChanged();
    }
    
    public void removeBookId(int bookId) {
        String strBookId = String.valueOf(bookId);
        if (listBookIds != null && listBookIds.contains(strBookId)) {
            listBookIds.remove(String.valueOf(bookId));
        }
        // The refresh happens even when nothing was removed.
        this.notifyDataSetChanged();
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_selected_bookitem;
    }
    
    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHoler(view);
    }
    
    private class ViewHoler extends AbsViewHolder {
        ImageView iv;
        TextView tvName;
        TextView tvIntro;
        TextView tvIntro2;
        TextView tvPublishDate;
        ImageView imageSelected;
        
        public ViewHoler(View view) {
            iv = (ImageView)view.findViewById(R.id.iv);
            tvName = (TextView)view.findViewById(R.id.tvName);
            tvIntro = (TextView)view.findViewById(R.id.tvIntro);
            tvIntro2 = (TextView)view.findViewById(R.id.tvIntro2);
            tvPublishDate = (TextView)view.findViewById(R.id.tvPublishDate);
            imageSelected = (ImageView)view.findViewById(R.id.imageSelected);
        }
        
        @Override
        public void setValue(Map<String, Object> map) {
            if (map != null) {
                // The cover URL comes from getBookImgUrl2 with 160 and 224 as its size arguments.
                HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 160, 224), iv, HImageLoader
                    .createOptions(0, 0));
                tvName.setText(JsonUtil.getItemString(map, "name"));
                BookUtils.setTextView(tvIntro, JsonUtil.getItemString(map, "author"));
                BookUtils.setTextView(tvIntro2, JsonUtil.getItemString(map, "press"));
                BookUtils.setTextView(tvPublishDate, JsonUtil.getItemString(map, "publishDate"));
                // Matched as a string, so the id must be in the same decimal form that setBookId
                // stores.
                int iBookId = JsonUtil.getItemInt(map, "bookId");
                if (listBookIds != null && listBookIds.contains(String.valueOf(iBookId))) {
                    imageSelected.setImageDrawable(imageSelected.getResources().getDrawable(R.drawable.bc_checked));
                } else {
                    imageSelected.setImageDrawable(imageSelected.getResources().getDrawable(R.drawable.bc_unchecked));
                }
            }
        }
    }
    
}
