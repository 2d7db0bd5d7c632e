/*
 * Binds a ranked feed of user check-ins, where each row is a map with user, level code, check-in
 * time, punch-day count and child JSON. mComeFrom picks one of two row styles. A value of 1 shows
 * the check-in time and a red day count, and any other value shows a 1-based rank number and a
 * gray day count. Tapping a row opens that user's profile, using the map stored in the row's tag
 * at bind time.
 */
package com.zensavia.readingclub.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SpaceUtils;

import java.util.List;
import java.util.Map;

/**
 * 一起读，动态排行
 */
public class ReadTogetherFeedAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
    /**
     * Row mode, set by the constructor and by setData and read on every ViewHolder.setValue.
     */
    public int mComeFrom = 1;

    public ReadTogetherFeedAdapter(int comeFrom) {
        this.mComeFrom = comeFrom;
    }

    public void setData(List<Map<String, Object>> results, int comeFrom) {
        // Mode is updated before the list is handed to the base class, so mode and data change
        // together.
        this.mComeFrom = comeFrom;
        super.setData(results);
    }

    @Override
    public void onClick(View view) {
        // Launches only when ExitUtil reports the row's context as the current page; that context
        // must be a BaseActivity or the cast throws.
        if (ExitUtil.getInstance().isCurrentPage((BaseActivity) view.getContext())) {
            if (view.getTag(R.id.adapter_item) != null) {
                Map map = (Map) view.getTag(R.id.adapter_item);
                OtherPersonActivity.launch(view.getContext(), JsonUtil.getItemInt(map, "userId"));
            }
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.adapter_read_togetherfeed_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    private class ViewHolder extends AbsViewHolder {
        View view;
        TextView tvnum;
        ImageView ivHead;
        TextView tvName;
        TextView tvBookCount;
        TextView tvTime;
        TextView tvDay;
        LinearLayout llchild;

        public ViewHolder(View convertView) {
            view = convertView;
            ivHead = (ImageView) convertView.findViewById(R.id.ivHead);
            tvName = (TextView) convertView.findViewById(R.id.tvName);
            tvBookCount = (TextView) convertView.findViewById(R.id.tvBookCount);
            tvTime = (TextView) convertView.findViewById(R.id.tvTime);
            tvDay = (TextView) convertView.findViewById(R.id.tvDay);
            tvnum = (TextView) convertView.findViewById(R.id.tvnum);
            llchild = (LinearLayout) convertView.findViewById(R.id.llchild);
            // One adapter-wide listener serves every row and tells rows apart by the tag set in
            // setValue.
            view.setOnClickListener(ReadTogetherFeedAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> map) {
            // Stored under a key id so onClick reads this row's current map even after the view is
            // recycled.
            view.setTag(R.id.adapter_item, map);

            int userId = JsonUtil.getItemInt(map, "userId");
            setIcon(userId, JsonUtil.getItemString(map, "userPicture"), ivHead, 0, 0);
            tvName.setText(JsonUtil.getItemString(map, "userName"));

            String levelCode = JsonUtil.getItemString(map, "levelCode");
            String strBookCount = String.format("在学<font color=\"#333333\">＃%s＃</font>", levelCode);
            tvBookCount.setText(Html.fromHtml(strBookCount));
            // An empty level code hides the line instead of showing empty markers.
            tvBookCount.setVisibility(TextUtils.isEmpty(levelCode) ? View.GONE : View.VISIBLE);

            String strTime = String.format("%s打卡", JsonUtil.getItemString(map, "time"));
            int punchDays = JsonUtil.getItemInt(map, "punchDays");
            String strReadDay = "";
            // Both the time and rank views start hidden on each bind, so a recycled row never
            // keeps the one from its previous mode.
            tvTime.setVisibility(View.GONE);
            tvnum.setVisibility(View.GONE);

            // A zero or negative day count leaves the text empty; a count of 5 shows "5天".
            if (0 < punchDays) {
                strReadDay = punchDays + "天";
            }
            if (mComeFrom == 1) {
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(strTime);
            } else {
                tvnum.setVisibility(View.VISIBLE);
                // Rank is the index of the first equal map in mDataList plus one, so the third
                // entry shows "3".
                tvnum.setText(String.format("%d",
                        mDataList.indexOf(map) + 1));
            }

            tvDay.setTextColor(tvDay.getResources().getColor(mComeFrom == 1 ? R.color.red : R.color.text_light_gray));
            tvDay.setText(strReadDay);
            SpaceUtils.createChildData(llchild, JsonUtil.getItemString(map, "childArrayJson"), 2);
        }
    }
}
