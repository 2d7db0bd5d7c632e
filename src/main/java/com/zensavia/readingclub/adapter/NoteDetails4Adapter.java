/*
 * Binds note maps into list rows showing title, summary, vote and reply counters and an optional
 * picture taken from firstPictureUrl. The ViewHolder keeps the bound map in item, so the row click
 * can open the note reader for its pk even after the view is recycled. The isFirst and isLast
 * flags hide the top spacer and the bottom divider at the two ends of the list.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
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

public class NoteDetails4Adapter extends BaseListAdapter<Map<String, Object>> {
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_note_detail_item4;
    }

    @Override
    protected AbsViewHolder setViewHolder(View root) {
        return new ViewHolder(root);
    }

    /**
     * Holder created once per inflated row and reused across positions by the base adapter, so
     * every handler works from item.
     */
    protected class ViewHolder extends AbsViewHolder implements OnClickListener{
        ImageView imageIV;
        TextView goodTV;
        TextView commentTV;
        public TextView titleTV;
        View typeTalks;
        /**
         * Last map passed to setValue; the row click reads its pk at click time rather than when
         * the holder was built.
         */
        Map<String, Object> item;
        View vLine;
        View vTopSpace;
        public TextView content;

        public ViewHolder(View view){
            super();
            this.imageIV = (ImageView) view.findViewById(R.id.image);
            this.goodTV = (TextView) view.findViewById(R.id.good);
            this.commentTV = (TextView) view.findViewById(R.id.comment);

            this.titleTV = (TextView) view.findViewById(R.id.title);
            this.typeTalks = view.findViewById(R.id.type_talks);
            this.vLine = view.findViewById(R.id.vLine);
            this.vTopSpace = view.findViewById(R.id.vTopSpace);
            this.content = (TextView) view.findViewById(R.id.content);
            // The row click casts the context to BaseActivity and opens the reader only when
            // ExitUtil reports that activity as the current page.
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
                        WebNoteActivity.launch(view.getContext(), JsonUtil.getItemInt(item, "pk"));
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            if(ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())) {
                switch (v.getId()) {
                    case R.id.tvUserName:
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
                content.setText(JsonUtil.getItemString(item, "summary"));
                int voteCount = JsonUtil.getItemInt(item, "voteCount");
                int commentCount = JsonUtil.getItemInt(item, "replyCount");
                bindIcon(voteCount, goodTV);
                bindIcon(commentCount, commentTV);
                // The strip hides only when both counts are exactly zero; e.g. votes -1 and
                // replies 0 keep it visible even though bindIcon hides the vote counter.
                typeTalks.setVisibility(voteCount == 0 && commentCount == 0 ? View.GONE : View.VISIBLE);
                String strPicture = JsonUtil.getItemString(item,
                        "firstPictureUrl");
                // TextUtils.isEmpty treats null and an empty string alike, so either collapses the
                // image view; this adapter reads firstPictureUrl rather than the square variant.
                if (!TextUtils.isEmpty(strPicture)) {
                    imageIV.setVisibility(View.VISIBLE);
                    HImageLoader.displayImage(strPicture, imageIV,
                            HImageLoader.createOptions(0, 0));
                } else {
                    imageIV.setVisibility(View.GONE);
                }
                // Each flag is compared to 1, and any other value keeps its view visible; e.g.
                // isFirst 1 and isLast 0 hides the top spacer but keeps the divider.
                int isFirst = JsonUtil.getItemInt(item, "isFirst");
                int isLast = JsonUtil.getItemInt(item, "isLast");

                // 是否列表顶部
                vTopSpace.setVisibility(isFirst == 1? View.GONE : View.VISIBLE);
                // 是否列表底部
                vLine.setVisibility(isLast == 1? View.GONE : View.VISIBLE);
            }
        }

        /**
         * Positive counts become their text; zero or negative counts clear the text and hide the
         * view.
         */
        private void bindIcon(int count, TextView tv) {
            tv.setText(count > 0 ? count + "" : "");
            tv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
