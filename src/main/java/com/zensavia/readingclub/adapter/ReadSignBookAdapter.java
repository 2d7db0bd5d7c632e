/*
 * Binds each row of a list of maps into one item view with a date, a star rating and a nested list
 * of child entries parsed from JSON. It also sets a background picked by row position from seven
 * bordered drawables. The per-position hook casts the holder and delegates to ViewHolder.setValue,
 * which calls setValue1 with the row's map and then applies the background.
 */
package com.zensavia.readingclub.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.List;
import java.util.Map;

public class ReadSignBookAdapter extends BaseListAdapter<Map<String,Object>> {

    /**
     * Seven backgrounds used in rotation; the modulo in ViewHolder.setValue is hard-coded to 7, so
     * it must match this array's length.
     */
    int[] recbgs={R.drawable.xml_border_bg1,R.drawable.xml_border_bg2,
            R.drawable.xml_border_bg3,R.drawable.xml_border_bg4,
            R.drawable.xml_border_bg5,R.drawable.xml_border_bg6,
            R.drawable.xml_border_bg7};
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_readsignbook2;
    }

    @Override
    protected AbsViewHolder setViewHolder(View convertView) {
        return new ViewHolder(convertView);
    }

    @Override
    protected void setValue(AbsViewHolder holder, int position) {
        ViewHolder viewHolder= (ViewHolder) holder;
        viewHolder.setValue(position);
    }

    /**
     * A null map hides the view with INVISIBLE, so the row keeps its space. Any exception while
     * filling is printed and leaves the view partly filled.
     */
    protected void setValue1(View v,Map<String,Object> map){
        if(map!=null){
            v.setVisibility(View.VISIBLE);
            try {
                String date = JsonUtil.getItemString(map, "date");
                TextView tv = ((TextView) v.findViewById(R.id.item_tvid3));
                tv.setText(date);
                RatingBar rbar = (RatingBar) v.findViewById(R.id.rbar);
                rbar.setRating(JsonUtil.parseInt(map.get("star")));
                List<Map<String, Object>> list = JsonUtil.jsonToList(JsonUtil.getItemString(map, "childDataArrayJson"));
                LinearLayout llist = (LinearLayout) v.findViewById(R.id.llist);
                // Clears children left from an earlier binding of a recycled view, and does so
                // before the empty-list check so a row with no children shows none.
                llist.removeAllViews();
                if (list == null || list.size() <= 0) {
                    return;
                }

                LayoutInflater layoutInflate = LayoutInflater.from(v.getContext());
                for (Map<String, Object> item : list) {
                    View cv = layoutInflate.inflate(R.layout.adapter_readsignbook_listitem, null);
                    // Each child row is added at full width and a fixed 30dp height, converted to
                    // pixels.
                    llist.addView(cv, LinearLayout.LayoutParams.MATCH_PARENT, SystemUtils.dipToPixel(v.getContext(), 30));

                    ((TextView) cv.findViewById(R.id.item_tvid1)).setText(JsonUtil.getItemString(item, "nickname"));
                    TextView tv2 = (TextView) cv.findViewById(R.id.item_tvid2);
                    // Shows only the text before the first hyphen of the birthday.
                    tv2.setText(JsonUtil.getItemString(item, "birthday").split("-")[0]);
                    // The icon resource id comes from JsonUtil.getZodiac fed the child's
                    // daughterOrSon and zodiac integers; it is drawn left of the text.
                    Drawable drawable = tv2.getResources().getDrawable(JsonUtil.getZodiac(JsonUtil.getItemInt(item, "daughterOrSon"), JsonUtil.getItemInt(item, "zodiac")));
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    tv2.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }else{
            v.setVisibility(View.INVISIBLE);
        }
    }

    private class ViewHolder extends AbsViewHolder {
        View itemView;
        public ViewHolder(View convertView) {
            itemView=convertView.findViewById(R.id.vItem1);
        }

        public void setValue(int position) {
            setValue1(itemView, getItem(position));
            // Example: position 9 gives 9 % 7 = 2, which selects the third drawable,
            // xml_border_bg3.
            itemView.setBackgroundResource(recbgs[(position*1)%7]);
        }
    }
}
