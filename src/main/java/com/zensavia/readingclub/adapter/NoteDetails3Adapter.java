/*
 * Binds rows of note maps into a compact list item with title, author name, vote and reply
 * counters and an optional square picture. The ViewHolder stores the bound map in item. A row
 * click logs a TCAgent event and opens the note reader for the map's pk, while tapping the author
 * name passes its userId to onIconClick. The isFirst and isLast flags in each map hide the top
 * spacer on the first row and the divider on the last.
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
import com.tendcloud.tenddata.TCAgent;

import java.util.Map;

/**
 * 首页阅读心得
 */
public class NoteDetails3Adapter extends BaseListAdapter<Map<String, Object>> {
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_note_detail_item3;
    }

    @Override
    protected AbsViewHolder setViewHolder(View root) {
        return new ViewHolder(root);
    }

    /**
     * Holder created once per inflated row and reused across positions by the base adapter, so all
     * per-row data lives in item rather than in captured locals.
     */
    protected class ViewHolder extends AbsViewHolder implements OnClickListener{
        ImageView imageIV;
        TextView goodTV;
        TextView commentTV;

        TextView nameTV;
        public TextView titleTV;
        View typeTalks;
        /**
         * Last map given to setValue; the click listeners read it at click time, so a recycled
         * view acts on the row it currently shows.
         */
        Map<String, Object> item;
        View vLine;
        View vTopSpace;

        public ViewHolder(View view){
            super();
            this.imageIV = (ImageView) view.findViewById(R.id.image);
            this.goodTV = (TextView) view.findViewById(R.id.good);
            this.commentTV = (TextView) view.findViewById(R.id.comment);

            this.nameTV = (TextView) view.findViewById(R.id.tvUserName);
            this.titleTV = (TextView) view.findViewById(R.id.title);
            this.typeTalks = view.findViewById(R.id.type_talks);
            this.vLine = view.findViewById(R.id.vLine);
            this.vTopSpace = view.findViewById(R.id.vTopSpace);

            // The context is cast to BaseActivity, and ExitUtil must report it as the current page
            // before the event is logged and the reader opened.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
                        TCAgent.onEvent(view.getContext(), "首页陪读心得");
                        WebNoteActivity.launch(view.getContext(), JsonUtil.getItemInt(item, "pk"));
                    }
                }
            });
            // Only the name view is routed to the holder's onClick, whose switch handles
            // tvUserName alone.
            this.nameTV.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
                switch (v.getId()) {
                    case R.id.tvUserName:
                        // item is null until setValue has run, so a name click before binding is
                        // ignored.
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
            // A null map leaves the views showing whatever a previous row bound into them.
            if (item != null) {
                titleTV.setText(JsonUtil.getItemString(item, "title"));
                nameTV.setText(JsonUtil.getItemString(item, "userName"));

                int voteCount = JsonUtil.getItemInt(item, "voteCount");
                int commentCount = JsonUtil.getItemInt(item, "replyCount");
                bindIcon(voteCount, goodTV);
                bindIcon(commentCount, commentTV);
                // The counter strip is always shown here, even when both counts are zero and their
                // individual views are hidden.
                typeTalks.setVisibility(View.VISIBLE);
                String strPicture = JsonUtil.getItemString(item,
                        "firstSquarePictureUrl");
                // A null or empty picture URL collapses the image view so a recycled row does not
                // keep the previous picture.
                if (strPicture != null && strPicture.length() > 0) {
                    imageIV.setVisibility(View.VISIBLE);
                    HImageLoader.displayImage(strPicture, imageIV,
                            HImageLoader.createOptions(0, 0));
                } else {
                    imageIV.setVisibility(View.GONE);
                }
                // Both flags are compared to 1 and any other value keeps the view visible; e.g.
                // isFirst 0 and isLast 1 shows the top spacer and hides the divider.
                int isFirst = JsonUtil.getItemInt(item, "isFirst");
                int isLast = JsonUtil.getItemInt(item, "isLast");

                // 是否列表顶部
                vTopSpace.setVisibility(isFirst == 1? View.GONE : View.VISIBLE);
                // 是否列表底部
                vLine.setVisibility(isLast == 1? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Positive counts are shown as their text; zero or negative counts clear the text and hide
         * the view.
         */
        private void bindIcon(int count, TextView tv) {
            tv.setText(count > 0 ? count + "" : "");
            tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
