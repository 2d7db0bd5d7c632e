/*
 * Shows nearby reading groups as list rows built from maps, and opens a group's detail screen when
 * its row is tapped. The constructor sets the inherited width and height fields to 30dp in pixels
 * before any row is bound. Each ViewHolder keeps the map it was last bound with, so its click
 * handler launches BookFriendsInfoActivity with that map's pk. setValue builds three optional text
 * lines, each hidden when empty, and shows up to four member icons from iconMembersJson.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.bookfriend.BookFriendsInfoActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.List;
import java.util.Map;

public class NearbyBookFriendGroupAdapter extends BaseListAdapter<Map<String, Object>> {

    /**
     * The conversion uses the application context, so the constructor needs no activity.
     */
    public NearbyBookFriendGroupAdapter() {
        int wh = SystemUtils.dipToPixel(MyApplication.getApplication(), 30);
        width = wh;
        height = wh;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_nearby_bookfriend_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Unlike NearbyBookFriendAdapter, the holder is its own click listener and reads the map field
     * set by the last setValue.
     */
    private class ViewHolder extends AbsViewHolder implements View.OnClickListener {
        ImageView iv1, iv2, iv3, iv4;
        TextView tvName;
        TextView tvInfo;
        TextView tvInfo2;
        TextView tvInfo3;
        TextView tvDistance;
        /**
         * Null until the first setValue, so taps before that are ignored.
         */
        Map<String, Object> map;

        public ViewHolder(View view) {
            iv1 = (ImageView) view.findViewById(R.id.iv1);
            iv2 = (ImageView) view.findViewById(R.id.iv2);
            iv3 = (ImageView) view.findViewById(R.id.iv3);
            iv4 = (ImageView) view.findViewById(R.id.iv4);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvInfo = (TextView) view.findViewById(R.id.tvInfo);
            tvInfo2 = (TextView) view.findViewById(R.id.tvInfo2);
            tvInfo3 = (TextView) view.findViewById(R.id.tvInfo3);
            tvDistance = (TextView) view.findViewById(R.id.tvDistance);
            // Only the view_item child gets this listener, so the default case in onClick is not
            // reached through this wiring.
            view.findViewById(R.id.view_item).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.view_item:
                    if (map != null) {
                        // Opens the group identified by its pk key.
                        BookFriendsInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public void setValue(Map<String, Object> map) {
            this.map = map;
            tvName.setText(JsonUtil.getItemString(map, "name"));
            int num = JsonUtil.getItemInt(map, "distance");
            // A distance of zero or less hides the label but keeps its space (INVISIBLE).
            if (num > 0) {
                tvDistance.setVisibility(View.VISIBLE);
                tvDistance.setText(BookUtils.getDistance(num));
            } else {
                tvDistance.setVisibility(View.INVISIBLE);
            }
            // Counts are joined with two spaces, each added only when positive. For example,
            // memberCount 8, bookCount 0 and borrowCount 12 give "成员8  借阅12本".
            String strDes = "";
            num = JsonUtil.getItemInt(map, "memberCount");
            if (num > 0) {
                strDes = ("成员" + num);
            }
            num = JsonUtil.getItemInt(map, "bookCount");
            if (num > 0) {
                if (!TextUtils.isEmpty(strDes)) {
                    strDes += "  ";
                }
                strDes += ("藏书" + num);
            }
            num = JsonUtil.getItemInt(map, "borrowCount");
            if (num > 0) {
                if (!TextUtils.isEmpty(strDes)) {
                    strDes += "  ";
                }
                strDes += ("借阅" + num + "本");
            }
            // When all three counts are zero or less, the line is removed (GONE).
            if (TextUtils.isEmpty(strDes)) {
                tvInfo.setVisibility(View.GONE);
            } else {
                tvInfo.setVisibility(View.VISIBLE);
                tvInfo.setText(strDes);
            }
            // The second line joins ageIds, whatBook, howMany and memberRequirement with "/",
            // skipping parts that are empty. For example, an empty ageIds, whatBook "X", howMany
            // "2" and an empty memberRequirement give "X/每人2本起".
            String strInfo2 = JsonUtil.getItemString(map, "ageIds");
            String strPart = JsonUtil.getItemString(map, "whatBook");
            if (!TextUtils.isEmpty(strPart)) {
                if (!TextUtils.isEmpty(strInfo2)) {
                    strInfo2 += "/";
                }
                strInfo2 += strPart;
            }
            strPart = JsonUtil.getItemString(map, "howMany");
            if (!TextUtils.isEmpty(strPart)) {
                if (!TextUtils.isEmpty(strInfo2)) {
                    strInfo2 += "/";
                }
                // howMany is wrapped in fixed text before it is joined, unlike the other parts.
                strPart = "每人" + strPart + "本起";
                strInfo2 += strPart;
            }
            strPart = JsonUtil.getItemString(map, "memberRequirement");
            if (!TextUtils.isEmpty(strPart)) {
                if (!TextUtils.isEmpty(strInfo2)) {
                    strInfo2 += "/";
                }
                strInfo2 += strPart;
            }
            if (TextUtils.isEmpty(strInfo2)) {
                tvInfo2.setVisibility(View.GONE);
            } else {
                tvInfo2.setVisibility(View.VISIBLE);
                tvInfo2.setText(strInfo2);
            }
            String info3 = JsonUtil.getItemString(map, "description");
            // The description line is removed when that field is empty.
            if (TextUtils.isEmpty(info3)) {
                tvInfo3.setVisibility(View.GONE);
            } else {
                tvInfo3.setVisibility(View.VISIBLE);
                tvInfo3.setText(info3);
            }
            List<Map<String, Object>> icons = JsonUtil.jsonToList(JsonUtil.getItemString(map, "iconMembersJson"));
            int sizeIcon;
            // A null list is treated as zero icons.
            if (icons == null) {
                sizeIcon = 0;
            } else {
                sizeIcon = icons.size();
            }
            // Icon slots are shown by count. For example, two members show iv1 and iv2 and remove
            // iv3 and iv4; entries beyond the fourth are never shown.
            iv1.setVisibility(sizeIcon > 0 ? View.VISIBLE : View.GONE);
            iv2.setVisibility(sizeIcon > 1 ? View.VISIBLE : View.GONE);
            iv3.setVisibility(sizeIcon > 2 ? View.VISIBLE : View.GONE);
            iv4.setVisibility(sizeIcon > 3 ? View.VISIBLE : View.GONE);
            // The nested checks fill the slots in order, so slot n is set only when the list has
            // at least n entries. Each call passes light_gray and 0 as its extra setIcon
            // arguments.
            if (sizeIcon > 0) {
                setIcon(JsonUtil.getItemInt(icons.get(0), "userId"),
                        JsonUtil.getItemString(icons.get(0), "picture"), iv1, R.color.light_gray, 0);
                if (sizeIcon > 1) {
                    setIcon(JsonUtil.getItemInt(icons.get(1), "userId"),
                            JsonUtil.getItemString(icons.get(1), "picture"), iv2, R.color.light_gray, 0);
                    if (sizeIcon > 2) {
                        setIcon(JsonUtil.getItemInt(icons.get(2), "userId"),
                                JsonUtil.getItemString(icons.get(2), "picture"), iv3, R.color.light_gray, 0);
                        if (sizeIcon > 3) {
                            setIcon(JsonUtil.getItemInt(icons.get(3), "userId"),
                                    JsonUtil.getItemString(icons.get(3), "picture"), iv4, R.color.light_gray, 0);
                        }
                    }
                }
            }
        }
    }
}
