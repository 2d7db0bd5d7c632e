/*
 * Lists columns the user can save a written article into, and toggles each one on a row click. The
 * chosen column ids live in the hosting activity's listColumn as strings, while each item map
 * carries an isSelected flag that drives the row's checkbox. onClick updates both and redraws, so
 * the two stay in step.
 */
package com.zensavia.readingclub.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.note.WebWriteArticleFinishActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

/**
 * 选择保存至专题
 *
 */
public class SelectColumnAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    /**
     * The constructor casts the given activity to this type, so passing any other activity throws
     * ClassCastException.
     */
    private WebWriteArticleFinishActivity mActivity;

    public SelectColumnAdapter(Activity act) {
        super();
        mActivity = (WebWriteArticleFinishActivity) act;
    }

    public void setData(List<Map<String, Object>> data, int hasMore) {
        super.setData(data);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_select_column_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    private class ViewHolder extends AbsViewHolder {
        View view;
        ImageView ivHead;
        TextView tvName, tvNoteCount;
        CheckBox cbx;

        public ViewHolder(View view) {
            this.view = view;
            ivHead = (ImageView) view.findViewById(R.id.ivHead);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvNoteCount = (TextView) view.findViewById(R.id.tvNoteCount);
            cbx = (CheckBox) view.findViewById(R.id.cbx);
            this.view.setOnClickListener(SelectColumnAdapter.this);
        }

        @Override
        public void setValue(final Map<String, Object> map) {
            // The map is stored under the adapter_item key so onClick can read the row's item.
            view.setTag(R.id.adapter_item, map);

            /**
             * 头像
             */
            String strPicture = JsonUtil.getItemString(map, "picture");
            // An empty picture value falls back to a local drawable instead of loading a URL.
            if (TextUtils.isEmpty(strPicture)) {
                ivHead.setImageDrawable(ivHead.getResources().getDrawable(R.drawable.attention_personal_column));
            } else {
                HImageLoader.displayImage(HImageLoader.getBookImgUrl2(strPicture, 84, 84), ivHead,
                        HImageLoader.createOptions(0, 0));
            }

            /**
             * 名称
             */
            tvName.setText(JsonUtil.getItemString(map, "name"));

            /**
             * 日志数
             */
            int articleCount = JsonUtil.getItemInt(map, "articleCount");
            // For example, articleCount 3 shows 日志3.
            tvNoteCount.setText(Html.fromHtml(String.format("日志%d", articleCount)));

            /**
             * 是否已经添加
             */
            int isSelected = JsonUtil.getItemInt(map, "isSelected");
            // Only isSelected equal to 1 checks the box; 0 or any other value leaves it unchecked.
            if (isSelected == 1) {
                cbx.setChecked(true);
            } else {
                cbx.setChecked(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are handled only when the view's activity is the current page according to
        // ExitUtil; the context must be a BaseActivity or the cast throws.
        if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
            switch (v.getId()) {
                default: {
                    if (v.getTag(R.id.adapter_item) != null) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.adapter_item);
                        // The column id is the integer pk as text, for example pk 12 becomes "12",
                        // matching the strings kept in listColumn.
                        String strColumnId = String.valueOf(JsonUtil.getItemInt(map, "pk"));
                        // Toggle: an id already in the list is removed and the row unchecked,
                        // otherwise it is added and the row checked.
                        if (mActivity.listColumn.contains(strColumnId)) {
                            mActivity.listColumn.remove(strColumnId);
                            map.put("isSelected", 0);
                        } else {
                            mActivity.listColumn.add(strColumnId);
                            map.put("isSelected", 1);
                        }
                        notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    }

}
