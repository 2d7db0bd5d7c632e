/*
 * Lists friends who can be lent a book, showing an avatar and a name for each one. Clicks go to
 * the listener given to the constructor. That listener gets the inner item view, whose R.id.tag_id
 * tag holds the row's data map.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class BorrowOutFriendsAdapter extends BaseListAdapter<Map<String, Object>> {

    private final View.OnClickListener mListener;
    public BorrowOutFriendsAdapter(View.OnClickListener listener){
        mListener = listener;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_borrow_friends_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View rowView) {
        return new ViewHolder(rowView);
    }


    protected class ViewHolder extends AbsViewHolder {
        View view;
        ImageView headIV;
        TextView nameTV;

        public ViewHolder(View rowView) {
            super();
            view = rowView.findViewById(R.id.view_item);
            headIV = (ImageView) rowView.findViewById(R.id.head);
            nameTV = (TextView) rowView.findViewById(R.id.name);
            // The listener is set on the inner view_item child rather than on the whole row.
            view.setOnClickListener(mListener);
        }

        @Override
        public void setValue(Map<String, Object> data) {
            // The tag is set on every bind, so the shared listener always reads the map of the row
            // it was clicked on.
            view.setTag(R.id.tag_id, data);
            int userId = JsonUtil.getItemInt(data, "userId");
            String picture = JsonUtil.getItemString(data, "picture");
            // The userId and the picture value are passed to the base holder's setIcon, which
            // fills the avatar view.
            setIcon(userId, picture, headIV, 0, 0);
            // String concatenation shows a missing userName as the text "null".
            nameTV.setText("" + data.get("userName"));
        }
    }

}
