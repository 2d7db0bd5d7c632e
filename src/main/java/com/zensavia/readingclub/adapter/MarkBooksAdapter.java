/*
 * Binds each book row of a marking list: cover, name, star rating, a count summary and per-child
 * buttons for marking the book as to-read or read. setValue parses the child status JSON and picks
 * a layout. With exactly one child, the row's own cbx1/cbx2 carry that child's map as their tag
 * and this adapter handles their clicks. With more children, a nested ListView uses a
 * MarkBooksChildAdapter. A click flips the addToRead or addReaded flag in the child map and
 * reports it through MarkBooksActivity.markData.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.readedbook.MarkBooksActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for the single-child buttons of every row, so onClick tells rows
 * apart only by the clicked view's tag.
 */
public class MarkBooksAdapter extends BaseListAdapter<Map<String,Object>>implements View.OnClickListener {
    private MarkBooksActivity mActivity;

    public MarkBooksAdapter(MarkBooksActivity activity) {
        this.mActivity = activity;
    }

    /**
     * 获取布局id
     */
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_mark_books_item;
    }

    /**
     * 重写该方法，返回子类的ViewHolder实例
     */
    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Caches the row's views; the constructor registers the outer adapter on both buttons once per
     * inflated row, and setValue rebinds them for each item.
     */
    private class ViewHolder extends AbsViewHolder {

        ImageView ivCover;//图书封面
        TextView tvName;//图书名称
        TextView tvScore;//评分
        TextView tvSummary;//简介（多少人读过，多少人点评）
        TextView cbx1, cbx2;//多功能按钮,最近要读，已读
        RatingBar rbar;
        LinearLayout llRating, llSingleMark;
        ListView vlist;

        public ViewHolder(View view) {
            ivCover = (ImageView) view.findViewById(R.id.ivCover);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvScore = (TextView) view.findViewById(R.id.tvScore);
            tvSummary = (TextView) view.findViewById(R.id.tvSummary);
            cbx1 = (TextView) view.findViewById(R.id.cbx1);
            cbx2 = (TextView) view.findViewById(R.id.cbx2);
            rbar = (RatingBar) view.findViewById(R.id.rbar);
            llRating = (LinearLayout) view.findViewById(R.id.llRating);
            llSingleMark = (LinearLayout) view.findViewById(R.id.llSingleMark);
            vlist = (ListView) view.findViewById(R.id.vlist);
            cbx1.setOnClickListener(MarkBooksAdapter.this);
            cbx2.setOnClickListener(MarkBooksAdapter.this);
        }

        @Override
        public void setValue(Map<String,Object> map) {
            float mScore;
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map,"frontCover"),150,200),ivCover,HImageLoader.createOptions(0,0));
            tvName.setText(JsonUtil.getItemString(map,"name"));
            // An empty or missing star value counts as 0 and hides the rating block; otherwise it
            // is parsed as a float, e.g. "4.5" sets the bar to 4.5 and shows the raw text "4.5". A
            // non-numeric string makes Float.parseFloat throw NumberFormatException.
            String strScore=JsonUtil.getItemString(map,"star");
            if(TextUtils.isEmpty(strScore)){
                mScore=0;
            }else{
                mScore=Float.parseFloat(strScore);
            }
            if (mScore==0){
                llRating.setVisibility(View.GONE);
            }else{
                llRating.setVisibility(View.VISIBLE);
                rbar.setRating(mScore);
                tvScore.setText(strScore);
            }
            int hasThisBookUserCount = JsonUtil.getItemInt(map, "hasThisBookUserCount");
            int scoreCount = JsonUtil.getItemInt(map, "scoreCount");
            int favoriteCount = JsonUtil.getItemInt(map, "favoriteCount");
            int commentCount = JsonUtil.getItemInt(map, "commentCount");
            String summary = BookUtils.getBookSummary(hasThisBookUserCount, scoreCount, commentCount, favoriteCount);
            BookUtils.setTextView(tvSummary, summary);
            int bookId=JsonUtil.getItemInt(map,"bookId");
            //小孩信息
            String cjo=JsonUtil.getItemString(map,"childReadStatusArrayJson");
            // Child read states arrive as a JSON string inside the item; the parsed list's size
            // picks the layout: 1 shows llSingleMark, 2 or more shows vlist, and 0 hides both.
            List<Map<String,Object>> childList= JsonUtil.jsonToList(cjo);
            final boolean isSigleChild=childList.size()==1;
            llSingleMark.setVisibility(isSigleChild?View.VISIBLE:View.GONE);//单孩
            if(isSigleChild){
                Map<String,Object> childMap=childList.get(0);
                // bookId is stored in the child map itself because onClick only receives the tag
                // and needs both childId and bookId for markData.
                childMap.put("bookId",bookId);
                cbx1.setTag(childMap);
                cbx2.setTag(childMap);
                int isToRead=JsonUtil.getItemInt(childMap,"isToRead");
                int isReaded=JsonUtil.getItemInt(childMap,"isReaded");
                // isToRead/isReaded describe marks already stored: the button becomes unclickable,
                // loses its background and shows the finished label; otherwise it shows the offer
                // label with the clickable background.
                if(isToRead==1){
                    cbx1.setClickable(false);
                    cbx1.setBackgroundResource(0);
                    cbx1.setText("已入要读");
                }else{
                    cbx1.setClickable(true);
                    cbx1.setBackgroundResource(R.drawable.xml_cbxtext_bg);
                    cbx1.setText("最近要读");
                }
                if(isReaded==1){
                    cbx2.setClickable(false);
                    cbx2.setBackgroundResource(0);
                    cbx2.setText("已读");
                }else{
                    cbx2.setClickable(true);
                    cbx2.setBackgroundResource(R.drawable.xml_cbxtext_bg);
                    cbx2.setText("读过");
                }
                // Highlighting follows the addToRead/addReaded flags that onClick flips, so a row
                // rebound after a click shows the flipped state.
                selectedAction(cbx1,JsonUtil.getItemInt(childMap,"addToRead")==1);
                selectedAction(cbx2,JsonUtil.getItemInt(childMap,"addReaded")==1);
            }
            final boolean isMoreChild=childList.size()>1;
            vlist.setVisibility(isMoreChild?View.VISIBLE:View.GONE);//多孩
            if(isMoreChild){
                // Every child map gets the bookId here too, for the nested adapter's click
                // handler.
                for(Map<String,Object> childMap:childList){
                    childMap.put("bookId",bookId);
                }
                // A new child adapter is set on every bind, so a recycled row does not keep
                // another book's children.
                MarkBooksChildAdapter mAdaper=new MarkBooksChildAdapter(mActivity);
                vlist.setAdapter(mAdaper);
                vlist.setDividerHeight(0);
                vlist.setSelector(R.color.transparent);
                mAdaper.setData(childList);
            }
        }
    }

    /**
     * Changes only the look: the selected flag with red text, or light gray text when unselected;
     * the stored flags are untouched.
     */
    private void selectedAction(TextView view,boolean isSelected){
        view.setSelected(isSelected);
        view.setTextColor(view.getResources().getColor(isSelected?R.color.red:R.color.text_light_gray));
    }

    @Override
    public void onClick(View v) {
        // Assumes the button's context is a BaseActivity; clicks are ignored unless ExitUtil
        // reports that activity as the current page.
        BaseActivity activity=(BaseActivity)v.getContext();
        if(!ExitUtil.getInstance().isCurrentPage(activity)){
            return;
        }
        // Tags are only set in the single-child case, so a button without one does nothing.
        if(v.getTag()==null){
            return;
        }
        switch (v.getId()) {
            case R.id.cbx1:{
                Map<String, Object> data = (Map<String, Object>) v.getTag();
                // Toggle: 0 becomes 1 and any non-zero value becomes 0, e.g. addToRead 0 → 1 turns
                // the button red and calls markData with action 1 and true.
                int oldValue=JsonUtil.getItemInt(data,"addToRead");
                int newValue=oldValue==0?1:0;
                data.put("addToRead",newValue);
                selectedAction((TextView)v,newValue==1);
                mActivity.markData(JsonUtil.getItemInt(data,"childId"),JsonUtil.getItemInt(data,"bookId"),1,newValue==1);
            }break;
            case R.id.cbx2:{
                Map<String, Object> data = (Map<String, Object>) v.getTag();
                // Same toggle for the read flag; action code 2 tells markData it concerns the read
                // mark.
                int oldValue=JsonUtil.getItemInt(data,"addReaded");
                int newValue=oldValue==0?1:0;
                data.put("addReaded",newValue);
                selectedAction((TextView)v,newValue==1);
                mActivity.markData(JsonUtil.getItemInt(data,"childId"),JsonUtil.getItemInt(data,"bookId"),2,newValue==1);
            }break;
        }
    }

}
