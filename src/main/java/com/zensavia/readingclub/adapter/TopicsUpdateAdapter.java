/*
 * Binds each updated-topic map to a row showing the reply count, a plain title, the author, a
 * "#"-prefixed category name, time text and an optional thumbnail. The holder keeps the last bound
 * map. A row tap records an event through TCAgent and then opens the discussion details for the
 * topic pk. A tap on the name or avatar opens the author through onIconClick with the userId.
 * Neither click path checks which page is current before launching.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

/**
 * 话题adapter
 */
public class TopicsUpdateAdapter extends BaseListAdapter<Map<String, Object>> {

    @Override
    protected int getLayoutId() {
        return R.layout.adapter_topics_update_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    protected class ViewHolder extends AbsViewHolder implements View.OnClickListener {

        ImageView replyIV;
        ImageView imageIV;
        ImageView headIV;
        TextView replyTV;
        public TextView titleTV;
        TextView nameTV;
        TextView categoryTV;
        TextView dateTV;

        Map<String, Object> item;

        public ViewHolder(View view) {
            replyIV = (ImageView) view.findViewById(R.id.icon_reply);
            imageIV = (ImageView) view.findViewById(R.id.image);
            headIV = (ImageView) view.findViewById(R.id.head);
            replyTV = (TextView) view.findViewById(R.id.reply_num);
            titleTV = (TextView) view.findViewById(R.id.title);
            nameTV = (TextView) view.findViewById(R.id.name);
            categoryTV = (TextView) view.findViewById(R.id.category);
            dateTV = (TextView) view.findViewById(R.id.date);

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // 讨论详情：打开讨论详情
                    TCAgent.onEvent(view.getContext(), "查看话题", "论坛列表");

                    // Passes the pk, -1 and an empty string. The pk is read from item at click
                    // time, so it comes from the latest bind.
                    DiscussDetailsActivity
                            .launch(view.getContext(), DiscussDetailsActivity.class, JsonUtil.getItemInt(item, "pk"), -1, "");
                }
            });

            // Name and avatar route to the holder's own onClick, which ignores any other id.
            nameTV.setOnClickListener(this);
            headIV.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
            case R.id.name:
            case R.id.head:
                if (item != null)
                    onIconClick(view.getContext(), JsonUtil.getItemInt(item, "userId"));
                break;
            }
        }

        @Override
        public void setValue(Map<String, Object> item) {
            this.item = item;
            if (item != null) {
                // A positive replyCount picks the filled reply icon, and any other count picks the
                // plain one.
                if (JsonUtil.getItemInt(item, "replyCount") > 0)
                    replyIV.setBackgroundResource(R.drawable.read_topic_reply_have);
                else
                    replyIV.setBackgroundResource(R.drawable.read_topic_reply);
                replyTV.setText(JsonUtil.getItemInt(item, "replyCount") + "");
                titleTV.setText(JsonUtil.getItemString(item, "title"));
                nameTV.setText(JsonUtil.getItemString(item, "userName"));
                // Example: a categoryName of Books shows as "#Books".
                categoryTV.setText(String.format("#%s", JsonUtil.getItemString(item, "categoryName")));
                dateTV.setText(JsonUtil.getItemString(item, "sortTimeDisplayString"));

                // Avatar drawing is handed to setIcon from the base adapter, together with the
                // user id and the picture value.
                setIcon(JsonUtil.getItemInt(item, "userId"), JsonUtil.getItemString(item, "userPicture"), headIV, 0, 0);

                List<Map<String, Object>> imageList = JsonUtil
                        .jsonToList(JsonUtil.getItemString(item, "pictureInfoArrayJson"));
                // Only the first picture entry is shown, requested through getBookImgUrl2 at 80 by
                // 80. A null or empty list hides the image view.
                if (imageList != null && imageList.size() > 0) {
                    imageIV.setVisibility(View.VISIBLE);
                    HImageLoader.displayImage(
                            HImageLoader.getBookImgUrl2(JsonUtil.getItemString(imageList.get(0), "fileName"), 80, 80), imageIV,
                            HImageLoader.createOptions(0, 0));
                } else
                    imageIV.setVisibility(View.GONE);
            }
        }

    }
}
