/*
 * Lists the children of one book inside a marking row, each with a to-read and a read button.
 * setValue stores the child's map as the tag of both buttons and derives their look from the
 * stored isToRead/isReaded flags and the pending addToRead/addReaded flags. A click flips the
 * pending flag in that map, rebinds the list with notifyDataSetChanged and reports the new state
 * through MarkBooksActivity.markData.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.readedbook.MarkBooksActivity;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class MarkBooksChildAdapter extends BaseListAdapter<Map<String,Object>> {
    /**
     * Receives markData calls; supplied by MarkBooksAdapter when it builds this nested list.
     */
    private MarkBooksActivity mActivity;

    public MarkBooksChildAdapter(MarkBooksActivity activity) {
        this.mActivity = activity;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_mark_books_child_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Each holder listens to its own two buttons; the tag set in setValue tells which child a
     * click belongs to.
     */
    private class ViewHolder extends AbsViewHolder implements View.OnClickListener {
        TextView tvUserName;
        TextView cbx1,cbx2;

        public ViewHolder(View view) {
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            cbx1 = (TextView) view.findViewById(R.id.cbx1);
            cbx2 = (TextView) view.findViewById(R.id.cbx2);
            cbx1.setOnClickListener(this);
            cbx2.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cbx1:{
                    Map<String,Object> data=(Map<String,Object>)v.getTag();
                    // 0 becomes 1 and any non-zero value becomes 0; notifyDataSetChanged then
                    // rebinds the rows so setValue redraws the button from the flag, and markData
                    // gets action 1 for to-read.
                    int oldValue=JsonUtil.getItemInt(data,"addToRead");
                    int newValue=oldValue==0?1:0;
                    data.put("addToRead",newValue);
                    notifyDataSetChanged();
                    mActivity.markData(JsonUtil.getItemInt(data,"childId"),JsonUtil.getItemInt(data,"bookId"),1,newValue==1);
                }break;
                case R.id.cbx2:{
                    Map<String,Object> data=(Map<String,Object>)v.getTag();
                    // Same toggle for the read mark, reported with action 2.
                    int oldValue=JsonUtil.getItemInt(data,"addReaded");
                    int newValue=oldValue==0?1:0;
                    data.put("addReaded",newValue);
                    notifyDataSetChanged();
                    mActivity.markData(JsonUtil.getItemInt(data,"childId"),JsonUtil.getItemInt(data,"bookId"),2,newValue==1);
                }break;
            }
        }

        @Override
        public void setValue(Map<String, Object> map) {
            if (map != null) {
                cbx1.setTag(map);
                cbx2.setTag(map);
                tvUserName.setText(JsonUtil.getItemString(map, "childName"));
                int isToRead=JsonUtil.getItemInt(map,"isToRead");
                int isReaded=JsonUtil.getItemInt(map,"isReaded");
                int addToRead=JsonUtil.getItemInt(map,"addToRead");
                int addReaded=JsonUtil.getItemInt(map,"addReaded");
                // A stored mark disables the button and skips the highlight; only a button still
                // on offer shows the pending flag, e.g. isToRead 0 with addToRead 1 gives a red
                // "最近要读".
                if(isToRead==1){
                    cbx1.setClickable(false);
                    cbx1.setBackgroundResource(0);
                    cbx1.setText("已入要读");
                }else{
                    cbx1.setClickable(true);
                    cbx1.setBackgroundResource(R.drawable.xml_cbxtext_bg);
                    cbx1.setText("最近要读");
                    selectedAction(cbx1,addToRead==1);
                }
                if(isReaded==1){
                    cbx2.setClickable(false);
                    cbx2.setBackgroundResource(0);
                    cbx2.setText("已读");
                }else{
                    cbx2.setClickable(true);
                    cbx2.setBackgroundResource(R.drawable.xml_cbxtext_bg);
                    cbx2.setText("读过");
                    selectedAction(cbx2,addReaded==1);
                }
            }
        }

        /**
         * Changes only selected state and text color: red when selected, light gray otherwise.
         */
        private void selectedAction(TextView view,boolean isSelected){
            view.setSelected(isSelected);
            view.setTextColor(view.getResources().getColor(isSelected?R.color.red:R.color.text_light_gray));
        }

    }

}
