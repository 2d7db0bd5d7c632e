/*
 * Renders one list row per age group: a title plus that group's tags, laid out as wrapped rows of
 * clickable labels. setValue reads the group id, the group name and a JSON-encoded tag array from
 * the row map, then decodes the array and hands it to showTags. showTags rebuilds the tag area
 * from scratch on every bind. Tapping a tag opens the book list for that tag within the row's age
 * group.
 */
package com.zensavia.readingclub.adapter;

import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.bookcase.FindBookTagAgeBooksActivity;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

public class FindBookTagsAdapter extends BaseListAdapter<Map<String, Object>> {

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_find_book_tags_item;
    }

    @Override
    protected BaseListAdapter<Map<String, Object>>.AbsViewHolder setViewHolder(View inflateView) {
        return new ViewHolder(inflateView);
    }

    protected class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder{
        TextView tvAgesName;
        LinearLayout llTags;
        public ViewHolder(View view) {
            tvAgesName = (TextView) view.findViewById(R.id.tvAgesName);
            llTags = (LinearLayout) view.findViewById(R.id.llTags);
        }

        @Override
        public void setValue(Map<String, Object> map) {
            if(map!=null){
                final int agesId = JsonUtil.getItemInt(map,"agesId");
                tvAgesName.setText(JsonUtil.getItemString(map,"agesName"));
                String tagArrayJson = JsonUtil.getItemString(map, "tagArrayJson");
                List<Map<String, Object>> listTags = JsonUtil.jsonToList(tagArrayJson);
                showTags(listTags,agesId);
            }
        }

        /**
         * show tags, wrapping them into rows that fit the screen width
         */
        private void showTags(List<Map<String, Object>> listTags,final int agesId) {
            // A recycled holder still shows the previous group's tags, so they are removed first;
            // an empty list then returns, so no empty row is added.
            llTags.removeAllViews();
            if(listTags.size()==0) return;
            final int size = listTags.size();
            final int margin = DipUtil.getIntDip(5);
            final int bottomMargin = DipUtil.getIntDip(1);
            final int padding = DipUtil.getIntDip(20);
            // A row may use the screen width less 20dip, and each tag costs its measured text
            // width plus 25dip.
            int screenW = DipUtil.getScreenWidth()-padding;
            int w = 0;
            LinearLayout tagLL = null;
            // One LayoutParams instance serves every tag and every row, giving each a 5dip right
            // margin and a 1dip bottom margin.
            LinearLayout.LayoutParams tagLL_LP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tagLL_LP.rightMargin = margin;
            tagLL_LP.bottomMargin = bottomMargin;
            for (int i = 0; i < size; i++) {
                if(tagLL==null) {
                    tagLL = (LinearLayout) LayoutInflater.from(llTags.getContext()).inflate(R.layout.tag_ll,null);
                }
                Map<String, Object> tagMap = listTags.get(i);
                final int tagId = JsonUtil.getItemInt(tagMap, "pk");
                final String tagName = JsonUtil.getItemString(tagMap, "name");
                TextView viwTag = (TextView) LayoutInflater.from(llTags.getContext()).inflate(R.layout.tag_item, null);
                // The id travels as a string tag and is parsed back on click, while the name and
                // age id are captured by the listener. The cast in onClick needs the view's
                // context to be a BaseActivity.
                viwTag.setTag(tagId + "");
                viwTag.setText(tagName);
                viwTag.setTextColor(llTags.getResources().getColor(R.color.red));
                viwTag.setBackgroundResource(R.xml.text_tag_round_bg_r);
                viwTag.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView viwTag  = (TextView) v;
                        FindBookTagAgeBooksActivity.launch((BaseActivity) v.getContext(),Integer.parseInt(viwTag.getTag().toString()),tagName,agesId);
                    }
                });
                TextPaint paint = viwTag.getPaint();
                int width = (int) Layout.getDesiredWidth(tagName, 0, tagName.length(),paint);
                w += DipUtil.getIntDip(25) + width;
                // When the running width passes the limit, the full row is attached and a new one
                // begun, with w restarted at this tag's cost. Example: with a limit of 1000 px and
                // each tag costing 375 px, the third tag brings w to 1125, so the first two go out
                // as a row and the third starts the next with w = 375. The child-count check keeps
                // a single over-wide tag in its row rather than flushing an empty row.
                if (w > screenW && tagLL.getChildCount() > 0) {
                    w = width + DipUtil.getIntDip(25);
                    llTags.addView(tagLL, tagLL_LP);
                    tagLL = (LinearLayout) LayoutInflater.from(llTags.getContext()).inflate(R.layout.tag_ll,null);
                }

                tagLL.addView(viwTag, tagLL_LP);
            }
            // The loop never attaches the last row, so it is attached here; it is non-null because
            // the list holds at least one tag.
            llTags.addView(tagLL, tagLL_LP);
        }
    }
}
