/*
 * Binds note maps into full list rows with author avatar and name, title, summary, view, vote and
 * reply counters and an optional square picture. Each ViewHolder stores its bound map in item. A
 * row click opens the note reader for the map's pk, and clicking the avatar or name passes the
 * map's userId to onIconClick. setValue hides each non-positive counter and hides the whole
 * counter strip when none is positive.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class NoteDetailsAdapter extends BaseListAdapter<Map<String, Object>> {
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_note_detail_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View root) {
        return new ViewHolder(root);
    }

    /**
     * Holder created once per inflated row and reused across positions, so click handlers read
     * item instead of a map captured at construction.
     */
    protected class ViewHolder extends AbsViewHolder implements OnClickListener{
        ImageView imageIV;
        ImageView headIV;
        TextView goodTV;
        TextView commentTV;
        TextView tvView;

        TextView nameTV;
        TextView contentTV;
        public TextView titleTV;
        View typeTalks;
        /**
         * Last map given to setValue; read at click time so a recycled row acts on the data it
         * currently shows.
         */
        Map<String, Object> item;

        public ViewHolder(View view){
            super();
            this.imageIV = (ImageView) view.findViewById(R.id.image);
            this.headIV = (ImageView) view.findViewById(R.id.head);
            this.goodTV = (TextView) view.findViewById(R.id.good);
            this.commentTV = (TextView) view.findViewById(R.id.comment);
            this.tvView= (TextView) view.findViewById(R.id.tvView);

            this.nameTV = (TextView) view.findViewById(R.id.name);
            this.contentTV = (TextView) view.findViewById(R.id.content);
            this.titleTV = (TextView) view.findViewById(R.id.title);
            this.typeTalks = view.findViewById(R.id.type_talks);

            // The context is cast to BaseActivity, and the reader opens only when ExitUtil reports
            // that activity as the current page.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
                        WebNoteActivity.launch(view.getContext(), JsonUtil.getItemInt(item, "pk"));
                    }
                }
            });
            // Name and avatar share the holder's onClick, which switches on view id.
            this.nameTV.setOnClickListener(this);
            this.headIV.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
                switch (v.getId()) {
                    case R.id.head:
                    case R.id.name:
                        // item is null until setValue has run, so avatar or name clicks before
                        // binding are ignored.
                        if (item != null) {
                            onIconClick(v.getContext(), JsonUtil
                                    .getItemInt(item, "userId"));
                        }
                        break;
                }
            }
        }

        @Override
        public void setValue(Map<String, Object> item) {
            this.item = item;
            // A null map leaves every view with contents bound for a previous row.
            if (item != null) {
                titleTV.setText(JsonUtil.getItemString(item, "title"));
                contentTV.setText(JsonUtil.getItemString(item, "summary"));
                nameTV.setText(JsonUtil.getItemString(item, "userName"));

                int viewCount = JsonUtil.getItemInt(item, "viewCount");
                int voteCount = JsonUtil.getItemInt(item, "voteCount");
                int commentCount = JsonUtil.getItemInt(item, "replyCount");
                bindIcon(viewCount, tvView);
                bindIcon(voteCount, goodTV);
                bindIcon(commentCount, commentTV);
                // The strip hides only when all three counts are zero or below; e.g. views 3,
                // votes 0, replies 0 keeps it visible with only the view counter shown.
                typeTalks.setVisibility(viewCount <= 0 && voteCount <= 0 && commentCount <= 0 ? View.GONE : View.VISIBLE);
                setIcon(JsonUtil.getItemInt(item, "userId"), JsonUtil
                        .getItemString(item, "userPicture"), headIV, 0, 0);
                String strPicture = JsonUtil.getItemString(item,
                        "firstSquarePictureUrl");
                // A null or empty firstSquarePictureUrl collapses the image view, so no picture
                // from a recycled row stays visible.
                if (strPicture != null && strPicture.length() > 0) {
                    imageIV.setVisibility(View.VISIBLE);
                    HImageLoader.displayImage(strPicture, imageIV,
                            HImageLoader.createOptions(0, 0));
                } else {
                    imageIV.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Positive counts become their decimal text; zero or negative counts clear the text and
         * hide the view, e.g. 12 shows "12" and 0 shows nothing.
         */
        private void bindIcon(int count, TextView tv) {
            tv.setText(count > 0 ? count + "" : "");
            tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
