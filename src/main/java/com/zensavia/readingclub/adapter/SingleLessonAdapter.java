/*
 * Lists reading-club members, showing each one's avatar, name, level code, punch days and child
 * entries. mComeFrom selects between two row styles. Value 1 shows the check-in time with a red
 * day count. Any other value shows the row's rank with a larger gray day count. The adapter itself
 * handles every row's clicks: it reads the item stored under the R.id.adapter_item tag and opens
 * OtherPersonActivity for that member's userId.
 */
package com.zensavia.readingclub.adapter;

import android.text.Html;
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

/*
* 简介: 一起阅读成员信息适配器
*/
public class SingleLessonAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    /**
     * Row style switch: 1 gives the time-based layout, and any other value gives the ranked
     * layout.
     */
    public int mComeFrom = 1;

    public SingleLessonAdapter(int comeFrom) {
        mComeFrom = comeFrom;
    }

    /**
     * Delegates to the base setData with the list alone.
     */
    public void setData(List<Map<String, Object>> list, int type) {
        super.setData(list);
    }

    @Override
    public void onClick(View v) {
        // The context is cast to BaseActivity, and the tap is dropped unless ExitUtil reports that
        // activity as the current page.
        if (!ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext()))
            return;
        switch (v.getId()) {
            default:
                break;
        }
        // The item sits under the R.id.adapter_item key rather than the plain tag, and rows not
        // yet bound are ignored.
        if (v.getTag(R.id.adapter_item) != null) {
            Map<String, Object> item = (Map<String, Object>) v.getTag(R.id.adapter_item);
            int userId = JsonUtil.getItemInt(item, "userId");
            OtherPersonActivity.launch(v.getContext(), userId);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_read_togetherfeed_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View v) {
        return new ViewHolder(v);
    }

    private class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder {
        View view;
        ImageView ivHead;
        TextView tvName, tvBookCount, tvTime, tvDay, tvnum;
        LinearLayout llchild;

        public ViewHolder(View v) {
            view = v;
            ivHead = (ImageView) v.findViewById(R.id.ivHead);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvBookCount = (TextView) v.findViewById(R.id.tvBookCount);
            tvTime = (TextView) v.findViewById(R.id.tvTime);
            tvDay = (TextView) v.findViewById(R.id.tvDay);
            tvnum = (TextView) v.findViewById(R.id.tvnum);
            llchild = (LinearLayout) v.findViewById(R.id.llchild);
            view.setOnClickListener(SingleLessonAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            // Storing the item here is what lets the shared onClick know which member was tapped.
            view.setTag(R.id.adapter_item, item);
            int userId = JsonUtil.getItemInt(item, "userId");
            setIcon(userId,
                    JsonUtil.getItemString(item, "userPicture"), ivHead,
                    0, 0);
            tvName.setText(JsonUtil.getItemString(item, "userName"));
            // The level code is wrapped in # marks and coloured #333333 through an HTML font tag,
            // e.g. "A3" shows as #A3#.
            tvBookCount.setText(Html.fromHtml(String.format("坚持阅读  <font color='#333333'>#%s#</font>", JsonUtil.getItemString(item, "levelCode"))));
            String strTime = JsonUtil.getItemString(item, "time");
            // Negative or missing punch days count as 0, so the day label below comes out empty
            // rather than showing "0天".
            int rundays = JsonUtil.getItemInt(item, "punchDays") > 0 ? JsonUtil.getItemInt(item, "punchDays") : 0;
            // Both optional views are hidden first because rows are recycled, and only the one
            // matching mComeFrom is shown again.
            tvnum.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
            String rununit = rundays > 0 ? (rundays + "天") : "";
            if (mComeFrom == 1) {
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(String.format("%s打卡", strTime));
            } else {
                tvnum.setVisibility(View.VISIBLE);
                // The rank is the item's first position in mDataList plus one, e.g. the third item
                // shows "3", so items equal as maps share the first one's number.
                tvnum.setText(String.format("%d", mDataList.indexOf(item) + 1));
            }
            // In mode 1 the day count is red at 14sp, and otherwise it is light gray at 17sp.
            tvDay.setTextColor(tvDay.getResources().getColor(mComeFrom == 1 ? R.color.red
                    : R.color.text_light_gray));
            tvDay.setTextSize(mComeFrom == 1 ? 14 : 17);
            tvDay.setText(rununit);
            // Child entries are built into llchild from the item's "childArrayJson" string.
            SpaceUtils.createChildData(llchild, JsonUtil.getItemString(item, "childArrayJson"), 2);
        }
    }

}
