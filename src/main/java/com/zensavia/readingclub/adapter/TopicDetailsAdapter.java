/*
 * Lists discussion topics, binding each map to a row with the reply count, a title carrying sticky
 * and featured markers, the author name and avatar, time text and an optional thumbnail. The
 * holder keeps the bound map in item. A row click opens the discussion details for its pk, and a
 * tap on the name or avatar opens the author through onIconClick. Both click paths first ask
 * ExitUtil whether the row's host activity is the current page. They also cast the view's context
 * to BaseActivity, so the list must be hosted by such an activity.
 */
package com.zensavia.readingclub.adapter;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

/**
 * 话题adapter
 */
public class TopicDetailsAdapter extends BaseListAdapter<Map<String, Object>> {

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_topic_detail_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    public class ViewHolder extends AbsViewHolder implements View.OnClickListener {

        ImageView replyIV;
        ImageView imageIV;
        ImageView headIV;
        TextView replyTV;
        public TextView titleTV;
        TextView nameTV;
        TextView dateTV;

        Map<String, Object> item;

        public ViewHolder(View view) {
            replyIV = (ImageView) view.findViewById(R.id.icon_reply);
            imageIV = (ImageView) view.findViewById(R.id.image);
            headIV = (ImageView) view.findViewById(R.id.head);
            replyTV = (TextView) view.findViewById(R.id.reply_num);
            titleTV = (TextView) view.findViewById(R.id.title);
            nameTV = (TextView) view.findViewById(R.id.name);
            dateTV = (TextView) view.findViewById(R.id.date);

            // The anonymous listener reads item at click time, so it uses the map from the latest
            // setValue on this holder.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The details screen is opened with the topic pk, -1 and an empty string as
                    // its remaining arguments.
                    if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext()))
                        DiscussDetailsActivity
                                .launch(view.getContext(), DiscussDetailsActivity.class, JsonUtil.getItemInt(item, "pk"), -1, "");
                }
            });

            nameTV.setOnClickListener(this);
            headIV.setOnClickListener(this);
        }

        @Override
        public void setValue(Map<String, Object> item) {
            this.item = item;
            if (item != null) {
                // A positive replyCount switches to the filled reply icon, and zero or below uses
                // the plain one.
                replyIV.setBackgroundResource(JsonUtil.getItemInt(item, "replyCount") > 0 ? R.drawable.read_topic_reply_have
                        : R.drawable.read_topic_reply);
                replyTV.setText(JsonUtil.getItemInt(item, "replyCount") + "");
                // The title is parsed as HTML, so markup inside the title text is rendered too.
                // Example: title Hi with topFlag 1 and recommendFlag 0 shows Hi followed by " [顶]"
                // in color #FF5A60. With neither flag set, the font element is empty and only the
                // title shows.
                titleTV.setText(Html.fromHtml(JsonUtil.getItemString(item, "title") + "<font color=\"#FF5A60\">"
                        + (JsonUtil.getItemInt(item, "topFlag") == 1 ? " [顶]" : "")
                        + (JsonUtil.getItemInt(item, "recommendFlag") == 1 ? " [精]" : "") + "</font>"));
                nameTV.setText(JsonUtil.getItemString(item, "userName"));
                dateTV.setText(JsonUtil.getItemString(item, "sortTimeDisplayString"));
                setIcon(JsonUtil.getItemInt(item, "userId"), JsonUtil.getItemString(item, "userPicture"), headIV, 0, 0);

                // Only the first parsed picture is shown, as a square image of size 80. A null or
                // empty list hides the thumbnail, so a reused row does not keep an old image
                // visible.
                List<Map<String, Object>> imageList = JsonUtil
                        .jsonToList(JsonUtil.getItemString(item, "pictureInfoArrayJson"));
                if (imageList != null && imageList.size() > 0) {
                    imageIV.setVisibility(View.VISIBLE);
                    HImageLoader.displayImage(
                            HImageLoader.getSquareImgUrl(JsonUtil.getItemString(imageList.get(0), "fileName"), 80), imageIV,
                            HImageLoader.createOptions(0, 0));
                } else
                    imageIV.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            if (ExitUtil.getInstance().isCurrentPage((BaseActivity) view.getContext())) {
                // Name and avatar share one case, and any other id passes through the switch
                // without effect.
                switch (view.getId()) {
                case R.id.name:
                case R.id.head:
                    if (item != null)
                        onIconClick(view.getContext(), JsonUtil.getItemInt(item, "userId"));
                    break;
                }
            }
        }

    }
}
