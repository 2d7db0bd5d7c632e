/*
 * Binds bookcase entries, each with an optional month heading, a cover, a name and a selected
 * flag; no click handling is attached here. The heading is shown only on entries whose "month"
 * value is non-empty, so grouping under one month depends on which entries carry that value. The
 * check image is taken from the entry's "selectedBook" flag on every bind.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class SelectedBookCaseByCreateTimeAdapter extends BaseListAdapter<Map<String, Object>> {
    
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_selected_bookcase_directory_item;
    }
    
    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }
    
    private class ViewHolder extends AbsViewHolder {
        TextView catalog;
        ImageView image;
        
        TextView title;
        Map<String, Object> map;
        ImageView imageSelected;
        
        public ViewHolder(View view) {
            image = (ImageView)view.findViewById(R.id.image);
            imageSelected = (ImageView)view.findViewById(R.id.imageSelected);
            catalog = (TextView)view.findViewById(R.id.catalog);
            title = (TextView)view.findViewById(R.id.title);
        }
        
        @Override
        public void setValue(Map<String, Object> item) {
            map = item;
            title.setText(JsonUtil.getItemString(map, "name"));
            String strcatalog = JsonUtil.getItemString(map, "month");
            catalog.setText(strcatalog);
            // GONE rather than INVISIBLE, so entries without a month take up no space for the
            // heading.
            catalog.setVisibility(TextUtils.isEmpty(strcatalog) ? View.GONE : View.VISIBLE);
            // The cover URL comes from getBookImgUrl2 with 60 and 90 as its size arguments.
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 60, 90), image, HImageLoader
                .createOptions(0, 0));
            // Only the value 1 counts as selected; any other value shows bc_unchecked, and both
            // branches set the image so recycled rows never keep a stale one.
            if (JsonUtil.getItemInt(map, "selectedBook") == 1) {
                imageSelected.setImageDrawable(imageSelected.getResources().getDrawable(R.drawable.bc_checked));
            } else {
                imageSelected.setImageDrawable(imageSelected.getResources().getDrawable(R.drawable.bc_unchecked));
            }
        }
    }
    
}
