/*
 * Lists picture sets with a poster and a bold name followed by the picture count, and opens the
 * picture viewer for the tapped set. In setValue, each row's root view stores its map under the
 * adapter_item tag key. The adapter is registered as every row's click listener, reads that map in
 * onClick, and launches ShowPicturesActivity with the set's pk.
 */
package com.zensavia.readingclub.adapter;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.showpicture.ShowPicturesActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

public class ShowPicturesListAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    
    /**
     * Passes the rows to the base adapter's setData.
     */
    public void setData(List<Map<String, Object>> data, int type) {
        super.setData(data);
    }
    
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                // Rows not yet bound carry no tag and ignore clicks; the row's context must be a
                // BaseActivity for the launch cast.
                if (v.getTag(R.id.adapter_item) != null) {
                    Map<String, Object> map = (Map<String, Object>)v.getTag(R.id.adapter_item);
                    ShowPicturesActivity.launch((BaseActivity)v.getContext(), JsonUtil.getItemInt(map, "pk"));
                }
                break;
        }
    }
    
    
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_show_pictures_list_item;
    }
    
    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }
    
    private class ViewHolder extends AbsViewHolder {
        private ImageView ivPoster;
        TextView tvName;
        
        View view;
        
        public ViewHolder(View view) {
            this.view = view;
            ivPoster = (ImageView)view.findViewById(R.id.ivPoster);
            tvName = (TextView)view.findViewById(R.id.tvName);
            this.view.setOnClickListener(ShowPicturesListAdapter.this);
        }
        
        @Override
        public void setValue(Map<String, Object> item) {
            // The poster uses getBookImgUrl2 with 0, 0 as its size arguments, and
            // R.color.light_gray is passed to createOptions.
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "poster"), 0, 0), ivPoster, HImageLoader
                .createOptions(R.color.light_gray, 0));
            // The name is wrapped in bold, enlarged, dark-grey markup that Html.fromHtml later
            // renders.
            String strName = String.format("<strong><big><font color='#333333'>%s</font></big></strong>", JsonUtil.getItemString(item,
                "name"));
            int nPictureCount = JsonUtil.getItemInt(item, "pictureCount");
            // A positive count is appended after the markup, so "Trip" with 8 pictures shows as
            // "Trip(8)" with only the name styled; a count of 0 shows the name alone.
            if (nPictureCount > 0) {
                strName = String.format("%s(%d)", strName, nPictureCount);
            }
            tvName.setText(Html.fromHtml(strName));
            
            // Re-tagged on every bind so a click always reads the map of the item the row
            // currently shows.
            view.setTag(R.id.adapter_item, item);
            
        }
    }
    
}
