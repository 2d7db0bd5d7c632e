/*
 * Binds each study-group entry, a map of loosely typed values, to one list row and opens that
 * group's page when the row is tapped. The adapter supplies the row layout and creates one
 * ViewHolder per row view. The holder looks up its child views once, then setValue fills them on
 * every bind and keeps the bound map so the click handler can read its pk. The section header, the
 * titles and cover, and the member/check-in summary each come from separate keys of the same map.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.togetherread.LearningGroupActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;

import java.util.Map;

public class TogetherReadAdapter extends BaseListAdapter<Map<String, Object>> {
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_together_read_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Holds the bound map in item. It is written only when setValue gets a non-null map, and
     * onClick reads it later.
     */
    protected class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder implements View.OnClickListener {
        TextView tvSection;
        ImageView ivCover;
        TextView tvEnglishTitle;
        TextView tvChineseTitle;
        TextView tvSummary;

        Map<String, Object> item;

        public ViewHolder(View view) {
            super();
            tvSection = (TextView) view.findViewById(R.id.tvSection);
            ivCover = (ImageView) view.findViewById(R.id.ivCover);
            tvEnglishTitle = (TextView) view.findViewById(R.id.tvEnglishTitle);
            tvChineseTitle = (TextView) view.findViewById(R.id.tvChineseTitle);
            tvSummary = (TextView) view.findViewById(R.id.tvSummary);

            // Only the child with id view_item gets the listener, so taps elsewhere in the row are
            // not handled here.
            view.findViewById(R.id.view_item).setOnClickListener(this);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            if (item != null) {
                this.item = item;

                int pk = JsonUtil.getItemInt(item, "pk");

                int sectionType = JsonUtil.getItemInt(item, "sectionType"); // 1全部学习小组、2我参加的、3其它学习小组
                // A sectionType of 0 hides the header. Any other value shows it, and a value
                // outside 1 to 3 shows it with the empty text from getSectionTitle.
                tvSection.setVisibility(sectionType == 0 ? View.GONE : View.VISIBLE);
                tvSection.setText(getSectionTitle(sectionType));

                String strEnglishTitle = JsonUtil.getItemString(item, "englishTitle");
                String strChineseTitle = JsonUtil.getItemString(item, "chineseTitle");
                // A pk of -1 takes this branch: the default cover drawable is used, the Chinese
                // title goes into the English-title view, and the second title view is hidden.
                tvChineseTitle.setVisibility(pk == -1 ? View.GONE : View.VISIBLE);
                if (pk == -1) {
                    tvEnglishTitle.setText(strChineseTitle);
                    ivCover.setImageResource(R.drawable.together_read_default);
                } else {
                    // Any other pk loads a square version of the picture value at size 80 and
                    // fills both title views.
                    HImageLoader.displayImage(HImageLoader.getSquareImgUrl(JsonUtil.getItemString(item, "picture"), 80), ivCover,
                            HImageLoader.createOptions(0, 0));
                    tvEnglishTitle.setText(strEnglishTitle);
                    tvChineseTitle.setText(strChineseTitle);
                }

                int userCount = JsonUtil.getItemInt(item, "userCount");
                int punchDays = JsonUtil.getItemInt(item, "punchDays");
                String strSummary = getSummary(userCount, punchDays);
                tvSummary.setText(strSummary);
                tvSummary.setVisibility(StringUtil.isNullOrEmpty(strSummary) ? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Returns the header text for types 1, 2 and 3, and the empty string for every other
         * value.
         */
        private String getSectionTitle(int sectionType) {
            String strTitle = "";
            switch (sectionType) {
            case 1: // 全部学习小组
                strTitle = "全部学习小组";
                break;
            case 2: // 我参加的
                strTitle = "我参加的";
                break;
            case 3: // 别的学习小组
                strTitle = "其它学习小组";
                break;
            }
            return strTitle;
        }

        /**
         * Example: 12 members and 0 days gives "12人参加", and 12 and 5 gives "12人参加，我坚持打卡5天". A
         * count of 0 with 3 days still takes the last branch, giving "0人参加，我坚持打卡3天". Only both
         * zero yields the empty string, which hides the summary view.
         */
        private String getSummary(int userCount, int punchDays) {
            if (userCount == 0 && punchDays == 0) {
                return "";
            } else if (punchDays == 0) {
                return String.format("%d人参加", userCount);
            } else {
                return String.format("%d人参加，我坚持打卡%d天", userCount, punchDays);
            }
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.view_item:
                if (item != null) {
                    int pk = JsonUtil.getItemInt(item, "pk");
                    // The pk is read again from the stored map, so an entry with pk -1 launches
                    // the group page with -1.
                    LearningGroupActivity.launch(view.getContext(), pk);
                }
                break;
            }
        }
    }
}
