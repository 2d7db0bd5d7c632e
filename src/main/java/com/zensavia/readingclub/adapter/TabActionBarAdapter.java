/*
 * Supplies tab views from a list of maps, each tab labelled by "name" plus a count in brackets
 * when the map holds a positive value under BookUtils.rTagCountKey. setData replaces its own
 * internal list, and getView inflates a fresh tabbar_item view every time it is called.
 */
package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.TabAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TabActionBarAdapter implements TabAdapter<Map<String, Object>> {
    private final Context context;
    /**
     * The adapter owns this list: setData copies entries into it instead of keeping the caller's
     * list.
     */
    private final List<Map<String, Object>> mListData;

    public TabActionBarAdapter(Context context) {
        this.context = context;
        mListData = new ArrayList<Map<String, Object>>();
    }

    /**
     * A null argument leaves the tabs empty rather than keeping the old entries.
     */
    public void setData(List<Map<String, Object>> data) {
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
        // An index at or past the end yields null instead of throwing.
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
        View convertView = LayoutInflater.from(context).inflate(R.layout.tabbar_item, null);
        TextView tabText = (TextView) convertView.findViewById(R.id.tab_text);
        Map<String, Object> map = getItem(location);
        int count = 0;
        // The count is read only when the key is present, so maps without it show the bare name.
        if (map.containsKey(BookUtils.rTagCountKey)) {
            count = JsonUtil.getItemInt(map, BookUtils.rTagCountKey);
        }
        String name = JsonUtil.getItemString(map, "name");
        // For example, a name of "Novels" with a count of 4 becomes "Novels(4)". A count of 0 adds
        // nothing.
        if (count > 0) {
            name = String.format("%s(%d)", name, count);
        }
        tabText.setText(name);
        return convertView;
    }
}
