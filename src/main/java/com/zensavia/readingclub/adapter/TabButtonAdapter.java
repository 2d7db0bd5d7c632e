/*
 * Supplies tab views from a list of maps, each labelled only by its "name" value and inflated from
 * tabbar_item1. The data is copied into an internal list in the same way as the action-bar
 * variant, without any count suffix.
 */
package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.TabAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TabButtonAdapter implements TabAdapter<Map<String, Object>> {
    private final Context context;
    private final List<Map<String, Object>> mListData;

    public TabButtonAdapter(Context context) {
        this.context = context;
        mListData = new ArrayList<Map<String, Object>>();
    }

    public void setData(List<Map<String, Object>> data) {
        // The internal list is cleared and refilled. A null argument leaves no tabs.
        mListData.clear();
        if (data != null) {
            mListData.addAll(data);
        }
    }

    public void clear() {
        if (mListData != null)
            mListData.clear();
    }

    @Override
    public Map<String, Object> getItem(int location) {
        // An index at or past the end returns null rather than throwing.
        if (mListData == null || location >= mListData.size()) {
            return null;
        }
        return mListData.get(location);
    }

    @Override
    public int getCount() {
        return mListData != null ? mListData.size() : 0;
    }

    @Override
    public View getView(int location) {
        View convertView = LayoutInflater.from(context).inflate(R.layout.tabbar_item1, null);
        TextView tabText = (TextView) convertView.findViewById(R.id.tab_text);
        Map<String, Object> map = getItem(location);
        String name = JsonUtil.getItemString(map, "name");

        tabText.setText(name);
        return convertView;
    }
}
