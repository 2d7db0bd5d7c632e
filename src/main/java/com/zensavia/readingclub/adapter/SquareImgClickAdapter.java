/*
 * Shows square thumbnails that open a full-screen viewer when tapped. Each thumbnail's item is
 * stored as the ImageView's tag. On a tap, the tapped image's URL is built from its item, while
 * the viewer's gallery is rebuilt from the JSON string given to the constructor. Both go to
 * LookPhotoActivity. So the gallery comes from mJsonImages, not from the list held by the adapter.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.LookPhotoActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 方形图片适配器
 */
public class SquareImgClickAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    /**
     * JSON array of image entries with "fileName", "width" and "height"; it is parsed again on
     * every tap to build the viewer's image list.
     */
    private String mJsonImages = "";

    public SquareImgClickAdapter(String images) {
        super();
        width = SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
        height = width;
        mJsonImages = images;
    }

    @Override
    public void onClick(View v) {
        // The context is cast to BaseActivity, and taps are dropped unless ExitUtil reports that
        // activity as the current page.
        if (!ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext()))
            return;
        switch (v.getId()) {
            case R.id.iv:
                if (v.getTag() != null) {
                    Map<String, Object> item = (Map<String, Object>) v.getTag();
                    // The tapped image's stored width and height are passed to
                    // computeBigPictureSize, and the returned width and height size its URL for
                    // the viewer.
                    Map<String, Object> tempItem = SystemUtils.computeBigPictureSize(JsonUtil.getItemInt(item,
                            "width"), JsonUtil.getItemInt(item, "height"));
                    String src = HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "fileName"),
                            JsonUtil.getItemInt(tempItem, "width"), JsonUtil.getItemInt(tempItem, "height"));
                    ArrayList<String> images = new ArrayList<String>();
                    // Each entry is sized the same way as the tapped one, so the URLs in the list
                    // match src in form, and their order follows the JSON array.
                    List<Map<String, Object>> imagesMap = JsonUtil.jsonToList(mJsonImages);
                    for (Map<String, Object> _item : imagesMap) {
                        tempItem = SystemUtils.computeBigPictureSize(JsonUtil.getItemInt(_item, "width"),
                                JsonUtil.getItemInt(_item, "height"));
                        String imageUrl = HImageLoader.getBookImgUrl2(JsonUtil.getItemString(_item, "fileName"),
                                JsonUtil.getItemInt(tempItem, "width"), JsonUtil.getItemInt(tempItem, "height"));
                        images.add(imageUrl);
                    }
                    // The viewer receives the tapped URL together with the full list.
                    LookPhotoActivity.launch(v.getContext(), src, images);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void setData(List<Map<String, Object>> list) {
        // clear() runs first so a new list replaces the old one.
        clear();
        super.setData(list);
    }

    @Override
    public List<Map<String, Object>> getData() {
        // Returns the backing list itself, not a copy.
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
            // Every thumbnail shares the adapter's onClick, which relies on the tag set during
            // binding.
            iv.setOnClickListener(SquareImgClickAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            if (item != null) {
                // Tagging the ImageView with its item is what lets onClick find the tapped image.
                iv.setTag(item);
                String strFileName = JsonUtil.getItemString(item, "fileName");
                strFileName = HImageLoader.getSquareImgUrl(strFileName, 160);
                HImageLoader.displayImage(strFileName, iv, HImageLoader.createOptions(0, 0), width, height);
            }
        }

    }
}
