/*
 * Groups the app's list adapters for discussion and book screens as classes nested in an
 * interface, which makes each one implicitly public and static so callers can create them without
 * an outer object. Each adapter extends BaseListAdapter, names a row layout in getLayoutId and
 * creates a view holder in setViewHolder. The holder looks up its views once in its constructor,
 * then in setValue reads fields from a Map row through JsonUtil and pushes them into those views.
 * Clickable rows listen on view_item and launch a detail activity keyed by a row field such as pk
 * or userId. Several adapters set padding by position so the first and last items get wider edges
 * than the gaps between neighbours, while VImageAdapter builds its cells in getView instead.
 */
package com.zensavia.readingclub.activity.tabdiscuss;

import android.annotation.SuppressLint;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.activity.showpicture.ShowPicturesActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.HScaleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Declares no methods of its own and holds only nested adapter classes, so it works purely as a
 * namespace: callers write DiscussTypeAdapter.VTopicsAdapter and so on.
 */
public interface DiscussTypeAdapter
{

    /**
     * Shows topic rows: each row gets the fixed topic icon and the row's name, and a tap opens
     * DiscussDetailsActivity for the row's pk. It shares adapter_discussnote with VNotesAdapter;
     * the two differ only in the icon and the click target.
     */
    class VTopicsAdapter extends BaseListAdapter<Map<String, Object>>
    {

        @Override
        protected int getLayoutId()
        {
            return R.layout.adapter_discussnote;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            // Called with the inflated row view; the returned holder keeps its view references so
            // later binds skip findViewById.
            return new ViewHolder(view);

        }

        /**
         * The holder is its own click listener and keeps the bound row in map, so the click
         * handler, which runs later, knows which pk to open.
         */
        private class ViewHolder extends AbsViewHolder implements View.OnClickListener
        {
            ImageView icon1;
            TextView tvTitle;
            Map<String, Object> map;

            public ViewHolder(View view)
            {
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                icon1 = (ImageView) view.findViewById(R.id.icon1);

                // Registers the listener on view_item, the only id the switch in onClick handles;
                // the other views in the row get no listener here.
                view.findViewById(R.id.view_item).setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.view_item:
                        // map is null before the first bind and after a bind with a null row; in
                        // both cases the tap is ignored instead of launching without a pk.
                        if (map != null)
                        {
                            DiscussDetailsActivity.launch(v.getContext(), DiscussDetailsActivity.class, JsonUtil.getItemInt(map, "pk"), -1, "");
                        }
                        break;
                }
            }

            @Override
            public void setValue(Map<String, Object> map)
            {
                // Stored before the null check, so a recycled holder bound to a null row drops the
                // previous row and its tap turns into a no-op.
                this.map = map;
                if (map != null)
                {
                    // The icon is the same for every topic row; VNotesAdapter sets
                    // read_topic_in_article at the same spot, and this is the only difference in
                    // their binding.
                    icon1.setBackgroundResource(R.drawable.read_topic_in_topic);
                    tvTitle.setText(JsonUtil.getItemString(map, "name"));
                }
            }
        }
    }

    /**
     * Same row layout and binding as VTopicsAdapter, but with the article icon and a tap that
     * opens WebNoteActivity for the row's pk.
     */
    class VNotesAdapter extends BaseListAdapter<Map<String, Object>>
    {

        @Override
        protected int getLayoutId()
        {
            return R.layout.adapter_discussnote;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new ViewHolder(view);
        }

        private class ViewHolder extends AbsViewHolder implements View.OnClickListener
        {
            ImageView icon1;
            TextView tvTitle;
            Map<String, Object> map;

            public ViewHolder(View view)
            {
                tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                icon1 = (ImageView) view.findViewById(R.id.icon1);

                view.findViewById(R.id.view_item).setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.view_item:
                        if (map != null)
                        {
                            // Only the context and pk are passed, unlike the topic row, which also
                            // hands DiscussDetailsActivity two extra arguments.
                            WebNoteActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
                        }
                        break;
                }
            }

            @Override
            public void setValue(Map<String, Object> map)
            {
                // Assigned before the null check for the same reason as in the topic holder: a
                // null row must clear the previous tap target.
                this.map = map;
                if (map != null)
                {
                    icon1.setBackgroundResource(R.drawable.read_topic_in_article);
                    tvTitle.setText(JsonUtil.getItemString(map, "name"));
                }
            }
        }
    }

    /**
     * Renders a poster thumbnail with a name; the type given to the constructor decides which
     * screen a tap opens, so one layout serves two kinds of content.
     */
    class VShowPictureAdapter extends BaseListAdapter<Map<String, Object>>
    {
        /**
         * 1 opens ShowPicturesActivity and 2 opens SingleSpecialTopicActivity; any other value
         * leaves taps without effect. There is no setter, so the value is fixed once the adapter
         * is built.
         */
        private int mType = 0;

        public VShowPictureAdapter(int type)
        {
            mType = type;
        }

        @Override
        protected int getLayoutId()
        {
            return R.layout.adapter_discuss_showpicture;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new ViewHolder(view);
        }

        private class ViewHolder extends AbsViewHolder implements View.OnClickListener
        {
            ImageView ivPoster;
            TextView tvName;
            Map<String, Object> map;

            public ViewHolder(View view)
            {
                ivPoster = (ImageView) view.findViewById(R.id.ivPoster);
                tvName = (TextView) view.findViewById(R.id.tvName);

                view.findViewById(R.id.view_item).setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.view_item:
                        if (map != null)
                        {
                            // With mType 2 and a row whose pk is 15, the tap starts
                            // SingleSpecialTopicActivity with 15; with mType 3 neither branch
                            // matches and nothing starts.
                            if (mType == 1)
                            {
                                ShowPicturesActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
                            }
                            else if (mType == 2)
                            {
                                SingleSpecialTopicActivity.launch(v.getContext(), SingleSpecialTopicActivity.class, JsonUtil.getItemInt(map, "pk"));
                            }
                        }
                        break;
                }
            }

            @Override
            public void setValue(Map<String, Object> map)
            {
                this.map = map;
                if (map != null)
                {
                    String strPoster = JsonUtil.getItemString(map, "poster");
                    // The poster field is turned into a URL for a 120 by 120 image by
                    // getBookImgUrl2, with light_gray as the first createOptions argument, as in
                    // the other cover adapters here.
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl2(strPoster, 120, 120),
                            ivPoster,
                            HImageLoader.createOptions(R.color.light_gray, 0),
                            0,
                            0);
                    tvName.setText(JsonUtil.getItemString(map, "name"));
                }
            }
        }
    }

    /**
     * Shows a book list as its name plus four cover image views that BookUtils.bindBooklistImage
     * fills from the row's frontCover value; a tap opens BookListInfoActivity.
     */
    class VBookListAdapter extends BaseListAdapter<Map<String, Object>>
    {

        @Override
        protected int getLayoutId()
        {
            return R.layout.adapter_discussbooklist;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new ViewHolder(view);
        }

        private class ViewHolder extends AbsViewHolder implements View.OnClickListener
        {
            ImageView iv1;
            ImageView iv2;
            ImageView iv3;
            ImageView iv4;
            TextView tvName;
            Map<String, Object> map;

            public ViewHolder(View view)
            {
                iv1 = (ImageView) view.findViewById(R.id.iv1);
                iv2 = (ImageView) view.findViewById(R.id.iv2);
                iv3 = (ImageView) view.findViewById(R.id.iv3);
                iv4 = (ImageView) view.findViewById(R.id.iv4);
                tvName = (TextView) view.findViewById(R.id.tvName);

                view.findViewById(R.id.view_item).setOnClickListener(this);

            }

            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.view_item:
                        if (map != null)
                        {
                            // Passes both pk and the row's type field, so BookListInfoActivity
                            // receives the list's kind along with its id.
                            BookListInfoActivity.launch(v.getContext(),  JsonUtil.getItemInt(map, "pk"),JsonUtil.getItemInt(map, "type"));
                        }
                        break;
                }
            }

            @Override
            public void setValue(Map<String, Object> map)
            {
                this.map = map;
                if (map != null)
                {
                    String picstr = JsonUtil.getItemString(map, "frontCover");

                    // The whole frontCover string goes to the helper together with all four views;
                    // how it is divided among them is decided inside bindBooklistImage.
                    BookUtils.bindBooklistImage(picstr, iv1, iv2, iv3, iv4, 51);
                    tvName.setText(JsonUtil.getItemString(map, "name"));
                }
            }
        }
    }

    /**
     * Lists book comments as a title and a star rating read from the row; a tap opens
     * SingleBookCommentActivity for the comment's pk.
     */
    class VBookCommentAdapter extends BaseListAdapter<Map<String, Object>>
    {

        @Override
        protected int getLayoutId()
        {
            return R.layout.adapter_discuss_bookcomment;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new ViewHolder(view);
        }

        private class ViewHolder extends AbsViewHolder implements View.OnClickListener
        {
            TextView tvTitle;
            RatingBar rbar;
            Map<String, Object> map;

            public ViewHolder(View view)
            {
                // Looked up by the id title from adapter_discuss_bookcomment, not tvTitle as in
                // the topic and note rows.
                tvTitle = (TextView) view.findViewById(R.id.title);
                rbar = (RatingBar) view.findViewById(R.id.rbar);

                view.findViewById(R.id.view_item).setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.view_item:
                        if (map != null)
                        {
                            // Only the pk comes from the row; the other three arguments are fixed
                            // values.
                            SingleBookCommentActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 0, "", 0);
                        }
                        break;
                }
            }

            @Override
            public void setValue(Map<String, Object> map)
            {
                this.map = map;
                if (map != null)
                {
                    // star is read as an int here, so the bar receives a whole number of stars;
                    // HBookCoverNameRatingAdapter reads star as a string and parses it as a float
                    // instead.
                    rbar.setRating(JsonUtil.getItemInt(map, "star"));
                    tvTitle.setText(JsonUtil.getItemString(map, "name"));
                }

            }
        }
    }

    /**
     * 九宫格图片
     */
    class SquareImageAdapter extends BaseListAdapter<String>
    {
        /**
         * Upper bound on grid cells; while the stored paths are fewer, getCount reports one extra
         * cell beyond them.
         */
        private int mMaxCount = 0;

        public SquareImageAdapter(int aMaxCount)
        {
            mMaxCount = aMaxCount;
        }

        /**
         * With mMaxCount 9 and 4 stored paths the count is 5, the fifth cell having no path of its
         * own; with 9 paths it stays 9, so the extra cell goes away once the grid is full. With a
         * maximum of 0 no cell is ever added.
         */
        @Override
        public int getCount()
        {
            int count = super.getCount();
            if (count < mMaxCount)
                count++;
            return count;
        }

        public List<String> getLocalFile()
        {
            List<String> file = new ArrayList<String>();
            if (mDataList != null)
            {
                for (String path : mDataList)
                {
                    // The prefix must match exactly, so getLocalFile and setValue both treat any
                    // path without it, including a URL on another host, as a local file.
                    if (!path.startsWith("http://images.example/"))
                    {
                        file.add(path);
                    }
                }
            }
            return file;
        }

        @Override
        protected int getLayoutId()
        {
            return R.layout.adapter_itemimg;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new ViewHolder(view);
        }

        private class ViewHolder extends AbsViewHolder
        {

            ImageView iv;

            public ViewHolder(View view)
            {
                iv = (ImageView) view.findViewById(R.id.image);
            }

            /**
             * A null picture draws the add cell: an empty URL is loaded with ic_add_img as the
             * first createOptions argument. Otherwise the same prefix used in getLocalFile picks
             * the loader: remote URLs go through displayImage and local paths through
             * setBitmapFile.
             */
            public void setValue(String picture)
            {
                if (picture != null)
                {
                    // The scale type is set in both branches because a recycled cell may arrive
                    // from the other case: photos fill the cell with CENTER_CROP, while the add
                    // icon uses CENTER_INSIDE so it keeps its own size.
                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    if (picture.startsWith("http://images.example/"))
                    {
                        HImageLoader.displayImage(picture, iv, HImageLoader.createOptions(0, 0));
                    }
                    else
                    {
                        HImageLoader.setBitmapFile(picture, iv, HImageLoader.createOptions(0, 0));
                    }
                }
                else
                {
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    HImageLoader.displayImage("", iv, HImageLoader.createOptions(R.drawable.ic_add_img, 0));
                }
            }
        }
    }

    class VItemAdapter extends BaseListAdapter<Map<String, Object>>
    {

        @Override
        protected int getLayoutId()
        {
            return R.layout.reply_item;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new VViewHolde(view);
        }

        /**
         * Calls the base clear() before super.setData; the order matters, because clearing
         * afterwards would act on the list that was just set.
         */
        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        /**
         * Overrides the base binding hook so the holder also gets the row position along with the
         * item from getItem.
         */
        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((VViewHolde) holder).setValue(getItem(position), position);
        }

        private class VViewHolde extends AbsViewHolder
        {
            private TextView tvContent;

            public VViewHolde(View view)
            {
                tvContent = (TextView) view.findViewById(R.id.tvContent);
            }

            public void setValue(Map<String, Object> map, int position)
            {
                if (map != null)
                {
                    String userName = JsonUtil.getItemString(map, "userName");
                    String atUserName = JsonUtil.getItemString(map, "atUserName");
                    String content = JsonUtil.getItemString(map, "content");
                    // Each user-supplied part goes through TextUtils.htmlEncode, so characters
                    // such as less-than and ampersand show as text instead of becoming markup for
                    // Html.fromHtml. For userName Ann, atUserName Bob and content hi, Ann is
                    // wrapped in a font element coloured #21639a, then a space, @Bob, a space and
                    // hi follow; only the name is coloured.
                    String strShow = "<font color='#21639a'>" + TextUtils.htmlEncode(String.valueOf(userName)) + "</font>";
                    // isEmpty is true for both null and an empty string, so the @ part appears
                    // only when a mention name is present.
                    if (!TextUtils.isEmpty(atUserName))
                    {
                        strShow += " @" + TextUtils.htmlEncode(atUserName);
                    }
                    // String.valueOf turns a null content into the text null rather than throwing,
                    // so the line is still built.
                    strShow += " " + TextUtils.htmlEncode(String.valueOf(content));
                    tvContent.setText(Html.fromHtml(strShow));
                }
            }
        }
    }

    /**
     * Same binding as VItemAdapter over the reply_item2 layout; a change to the reply format has
     * to be made in both adapters.
     */
    class VItemAdapter2 extends BaseListAdapter<Map<String, Object>>
    {

        @Override
        protected int getLayoutId()
        {
            return R.layout.reply_item2;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new VViewHolde(view);
        }

        /**
         * Same clear-then-set order as in VItemAdapter.setData.
         */
        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((VViewHolde) holder).setValue(getItem(position), position);
        }

        private class VViewHolde extends AbsViewHolder
        {
            private TextView tvContent;

            public VViewHolde(View view)
            {
                tvContent = (TextView) view.findViewById(R.id.tvContent);
            }

            public void setValue(Map<String, Object> map, int position)
            {
                if (map != null)
                {
                    String userName = JsonUtil.getItemString(map, "userName");
                    String atUserName = JsonUtil.getItemString(map, "atUserName");
                    String content = JsonUtil.getItemString(map, "content");
                    // Encoded and coloured exactly as in VItemAdapter; see there for a worked
                    // example.
                    String strShow = "<font color='#21639a'>" + TextUtils.htmlEncode(String.valueOf(userName)) + "</font>";
                    if (!TextUtils.isEmpty(atUserName))
                    {
                        strShow += " @" + TextUtils.htmlEncode(atUserName);
                    }
                    strShow += " " + TextUtils.htmlEncode(String.valueOf(content));
                    tvContent.setText(Html.fromHtml(strShow));
                }
            }
        }
    }

    /**
     * Builds each cell in code as an HScaleImageView instead of inflating a layout, which is why
     * getLayoutId returns 0 and setViewHolder returns null; the getView here calls neither of
     * them.
     */
    class VImageAdapter extends BaseListAdapter<Map<String, Object>>
    {

        @Override
        protected int getLayoutId()
        {
            return 0;
        }

        @SuppressLint("ViewTag")
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses convertView when one is given: the holder is stored under the key R.id.tag_id
            // and read back with the same key, so the two uses must stay in step. The SuppressLint
            // annotation silences lint's ViewTag check for keyed setTag calls.
            ViewHolder holder;
            if (convertView == null)
            {
                holder = new ViewHolder(new HScaleImageView(parent.getContext()));

                // The image view itself is the whole cell, with no wrapper layout, so the recycled
                // convertView is the HScaleImageView.
                convertView = holder.iv;
                convertView.setTag(R.id.tag_id, holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag(R.id.tag_id);
            }

            Map<String, Object> map = getItem(position);
            if (map != null)
            {
                // The scale is height divided by width plus one: a 300 by 399 image gives 300 /
                // 400 = 0.75. The +1 keeps the divisor above zero when width reads as 0, where the
                // float division would otherwise give Infinity or NaN; for small widths it also
                // shifts the ratio slightly.
                holder.iv.setScale((float) JsonUtil.getItemInt(map, "height") / (float) (JsonUtil.getItemInt(map, "width") + 1));
                // Loads from the row's fileName through getSquareImgUrl rather than from a cover
                // URL, with light_gray_bg as the first createOptions argument.
                HImageLoader.displayImage(HImageLoader.getSquareImgUrl(JsonUtil.getItemString(map, "fileName"), 50),
                        holder.iv,
                        HImageLoader.createOptions(R.color.light_gray_bg, 0));
            }

            return convertView;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return null;
        }

        /**
         * A plain holder, not an AbsViewHolder, since this adapter's getView does its own binding.
         */
        private class ViewHolder
        {
            HScaleImageView iv;

            public ViewHolder(HScaleImageView iv)
            {
                this.iv = iv;
            }
        }
    }

    /**
     * Shows only an 80 by 80 cover for each row, built from frontCover with getBookImgUrl2; it has
     * no click handling.
     */
    class HImageAdapter extends BaseListAdapter<Map<String, Object>>
    {

        @Override
        protected int getLayoutId()
        {
            return R.layout.h_image_item;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new HViewHolde(view);
        }

        /**
         * Same clear-then-set order as in VItemAdapter.setData.
         */
        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder
        {
            ImageView iv;

            public HViewHolde(View view)
            {
                iv = (ImageView) view.findViewById(R.id.image);
            }

            public void setValue(Map<String, Object> map, int position)
            {
                if (map != null)
                {
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 80, 80),
                            iv,
                            HImageLoader.createOptions(R.color.light_gray, 0));
                }
            }
        }
    }

    /**
     * User avatar strip whose spacing depends on a screen width given at construction; the padding
     * spreads six 40 dp avatars evenly across that width. A tap opens OtherPersonActivity for the
     * row's userId.
     */
    class HTalentUserItemAdapter extends BaseListAdapter<Map<String, Object>>
    {
        /**
         * Public and not final, so it can be changed after construction; a new value affects only
         * rows bound afterwards.
         */
        public int screenWidth = 0;

        public HTalentUserItemAdapter(int aScreenWidth)
        {
            screenWidth = aScreenWidth;
        }

        @Override
        protected int getLayoutId()
        {
            return R.layout.user_item;
        }

        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new HViewHolde(view);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder implements View.OnClickListener
        {
            View view;
            ImageView iv;
            TextView tvName;
            /**
             * Set in setValue only for non-null rows and read by onClick to find the userId.
             */
            Map<String, Object> item;

            public HViewHolde(View view)
            {
                this.view = view;
                iv = (ImageView) view.findViewById(R.id.ivHeadItem);
                tvName = (TextView) view.findViewById(R.id.tvUserNameItem);

                view.findViewById(R.id.view_item).setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.view_item:
                        if (item != null)
                        {
                            OtherPersonActivity.launch(v.getContext(), JsonUtil.getItemInt(item, "userId"));
                        }
                        break;
                }
            }

            public void setValue(Map<String, Object> map, int position)
            {
                if (map != null)
                {
                    item = map;
                    // Splits the width left over by six 40 dp avatars into seven gaps. If the
                    // width is 1080 px and 40 dp converts to 120 px, that is (1080 - 720) / 7 = 51
                    // px after integer truncation. Only left padding is set, so each item carries
                    // the gap before it and the seventh gap stays free after the last avatar.
                    int left = (screenWidth - 6 * SystemUtils.dipToPixel(view.getContext(), 40)) / 7;
                    view.setPadding(left, 0, 0, 0);
                    // The text colour is set again on each bind; HUserItemAdapter uses the same
                    // user_item layout but leaves the colour as the layout gives it.
                    tvName.setTextColor(tvName.getResources().getColor(R.color.text_light_gray));
                    tvName.setText(JsonUtil.getItemString(map, "userName"));
                    HImageLoader.displayImage(HImageLoader.getHeadUrl(JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "picture")),
                            iv,
                            HImageLoader.createOptions(R.color.light_gray, 0));
                }
            }
        }
    }

    /**
     * Same row and click behaviour as HTalentUserItemAdapter, but with fixed dp padding by
     * position instead of spacing derived from the screen width.
     */
    class HUserItemAdapter extends BaseListAdapter<Map<String, Object>>
    {

        @Override
        protected int getLayoutId()
        {
            return R.layout.user_item;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new HViewHolde(view);
        }

        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder implements View.OnClickListener
        {
            View view;
            ImageView iv;
            TextView tvName;
            Map<String, Object> item;

            public HViewHolde(View view)
            {
                this.view = view;
                iv = (ImageView) view.findViewById(R.id.ivHeadItem);
                tvName = (TextView) view.findViewById(R.id.tvUserNameItem);

                view.findViewById(R.id.view_item).setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.view_item:
                        if (item != null)
                        {
                            OtherPersonActivity.launch(v.getContext(), JsonUtil.getItemInt(item, "userId"));
                        }
                        break;
                }
            }

            public void setValue(Map<String, Object> map, int position)
            {
                if (map != null)
                {
                    item = map;
                    // The first item gets 10 dp on the left and the last 10 dp on the right; inner
                    // edges use 3 dp, so neighbours sit 6 dp apart. With a single row, position 0
                    // is also getCount() - 1, so both sides get 10 dp.
                    int left = SystemUtils.dipToPixel(view.getContext(), position == 0 ? 10 : 3);
                    int right = SystemUtils.dipToPixel(view.getContext(), position == getCount() - 1 ? 10 : 3);
                    view.setPadding(left, 0, right, 0);
                    tvName.setText(JsonUtil.getItemString(map, "userName"));
                    HImageLoader.displayImage(HImageLoader.getHeadUrl(JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "picture")),
                            iv,
                            HImageLoader.createOptions(R.color.light_gray, 0));
                }
            }
        }
    }

    /**
     * Avatar-only strip with no name, padding or click handling; the head URL comes from userId
     * and picture as in the other user adapters.
     */
    class HUserHeadAdapter extends BaseListAdapter<Map<String, Object>>
    {
        @Override
        protected int getLayoutId()
        {
            return R.layout.user_head_item;
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new HViewHolde(view);
        }

        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder
        {
            ImageView iv;

            public HViewHolde(View view)
            {
                iv = (ImageView) view.findViewById(R.id.ivHeadItem);
            }

            public void setValue(Map<String, Object> map, int position)
            {
                if (map != null)
                {
                    HImageLoader.displayImage(HImageLoader.getHeadUrl(JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "picture")),
                            iv,
                            HImageLoader.createOptions(R.color.light_gray, 0));
                }
            }
        }
    }

    /**
     * Book strip with a cover and a name; the constructor flag widens the outer edges of the
     * strip.
     */
    class HItemAdapter extends BaseListAdapter<Map<String, Object>>
    {
        /**
         * true makes the first item's left padding and the last item's right padding 20 dp instead
         * of 10; inner padding stays 3 dp either way.
         */
        private boolean mIsPadding20 = false;

        public HItemAdapter(boolean isPadding20)
        {
            mIsPadding20 = isPadding20;
        }

        @Override
        protected int getLayoutId()
        {
            return R.layout.book_item;
        }

        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new HViewHolde(view);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder
        {
            View view;

            ImageView iv;
            TextView tvName;

            public HViewHolde(View view)
            {
                this.view = view;
                iv = (ImageView) view.findViewById(R.id.image);
                tvName = (TextView) view.findViewById(R.id.name);
            }

            public void setValue(Map<String, Object> map, int position)
            {
                // The padding is applied before the null check, so a null row still takes its
                // place in the spacing.
                int padding = mIsPadding20 ? 20 : 10;
                int left = SystemUtils.dipToPixel(view.getContext(), position == 0 ? padding : 3);
                int right = SystemUtils.dipToPixel(view.getContext(), position == getCount() - 1 ? padding : 3);
                view.setPadding(left, 0, right, 0);
                if (map != null)
                {
                    tvName.setText(JsonUtil.getItemString(map, "name"));
                    // getBookImgUrl takes only the frontCover value, unlike the sized
                    // getBookImgUrl2 calls in other adapters here.
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(map, "frontCover")),
                            iv,
                            HImageLoader.createOptions(R.color.light_gray, 0));
                }
            }
        }
    }

    /**
     * Ranking list in which the row's no field, not its position, drives the styling: ranks 1 to 3
     * get a medal image and the highlight colour, later ranks show their number as text.
     */
    class BookRankingAdapter extends BaseListAdapter<Map<String, Object>>
    {

        @Override
        protected int getLayoutId()
        {
            return R.layout.book_ranking_item;
        }

        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new HViewHolde(view);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder
        {
            ImageView ivRanking;
            TextView tvRanking;
            TextView tvBookName;
            TextView tvCount;
            LinearLayout llBg;

            public HViewHolde(View view)
            {
                ivRanking = (ImageView) view.findViewById(R.id.ivRanking);
                tvRanking = (TextView) view.findViewById(R.id.tvRanking);
                tvBookName = (TextView) view.findViewById(R.id.tvBookName);
                tvCount = (TextView) view.findViewById(R.id.tvCount);
                llBg = (LinearLayout) view.findViewById(R.id.llBg);
            }

            public void setValue(Map<String, Object> map, int position)
            {
                if (map != null)
                {
                    // Because the rank comes from the data, a row shows its own rank even if the
                    // list is not in rank order.
                    int no = JsonUtil.getItemInt(map, "no");
                    // Every view state is set on both branches because rows are recycled: a row
                    // reused from rank 2 for rank 7 must hide the medal and show the number again.
                    ivRanking.setVisibility(no < 4 ? View.VISIBLE : View.GONE);
                    // Odd ranks get the striped background and even ranks get 0, which removes any
                    // background a recycled row had. Java's remainder keeps the sign, so a
                    // negative no gives -1 and also gets no background.
                    llBg.setBackgroundResource(no % 2 == 1 ? R.drawable.xml_ranking_bg : 0);
                    int rankingColor = tvBookName.getResources().getColor(R.color.reporting_deep_green);
                    int color = tvBookName.getResources().getColor(R.color.text_light_black);
                    tvBookName.setTextColor(no < 4 ? rankingColor : color);
                    tvCount.setTextColor(no < 4 ? rankingColor : color);
                    // Rank 2 shows yr_ranking_2 and hides the number; rank 12 hides the image and
                    // shows the text 12. A no of 0 or below still takes the image branch, where
                    // getRanking gives 0.
                    if (no < 4)
                    {
                        ivRanking.setImageResource(getRanking(no));
                    }
                    else
                    {
                        tvRanking.setText(no + "");
                    }
                    tvRanking.setVisibility(no < 4 ? View.GONE : View.VISIBLE);
                    tvBookName.setText(JsonUtil.getItemString(map, "bookName"));
                    // The owner count is shown as a plain integer string with nothing added.
                    tvCount.setText(JsonUtil.getItemInt(map, "hasThisBookUserCount") + "");
                }
            }

            /**
             * Maps 1, 2 and 3 to their medal drawables; any other value returns 0.
             */
            private int getRanking(int no)
            {
                int resId = 0;
                switch (no)
                {
                    case 1:
                        resId = R.drawable.yr_ranking_1;
                        break;
                    case 2:
                        resId = R.drawable.yr_ranking_2;
                        break;
                    case 3:
                        resId = R.drawable.yr_ranking_3;
                        break;
                }
                return resId;
            }
        }
    }

    /**
     * Cover-only strip with 10 dp outer and 3 dp inner padding and no click handling.
     */
    class HBookSmallCoverAdapter extends BaseListAdapter<Map<String, Object>>
    {
        @Override
        protected int getLayoutId()
        {
            return R.layout.book_small_cover_item;
        }

        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new HViewHolde(view);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder
        {
            View view;

            ImageView iv;

            public HViewHolde(View view)
            {
                this.view = view;
                iv = (ImageView) view.findViewById(R.id.image);
            }

            public void setValue(Map<String, Object> map, int position)
            {
                // Set before the null check, so a null row still keeps the strip's spacing.
                int left = SystemUtils.dipToPixel(view.getContext(), position == 0 ? 10 : 3);
                int right = SystemUtils.dipToPixel(view.getContext(), position == getCount() - 1 ? 10 : 3);
                view.setPadding(left, 0, right, 0);
                if (map != null)
                {
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(map, "frontCover")),
                            iv,
                            HImageLoader.createOptions(R.color.light_gray, 0));
                }
            }
        }

    }

    /**
     * Small cover strip with a repeat-read badge; covers are requested at 100 by 150.
     */
    class HBookSmallCoverAdapter1 extends BaseListAdapter<Map<String, Object>>
    {
        @Override
        protected int getLayoutId()
        {
            return R.layout.book_small_cover_item1;
        }

        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new HViewHolde(view);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder
        {
            View view;

            ImageView iv;
            TextView tvRepeatRead;

            public HViewHolde(View view)
            {
                this.view = view;
                iv = (ImageView) view.findViewById(R.id.image);
                tvRepeatRead = (TextView) view.findViewById(R.id.tvRepeatRead);
            }

            public void setValue(Map<String, Object> map, int position)
            {
                int left = SystemUtils.dipToPixel(view.getContext(), position == 0 ? 10 : 3);
                int right = SystemUtils.dipToPixel(view.getContext(), position == getCount() - 1 ? 10 : 3);

                // When the strip holds exactly five items the last one gets 23 dp on the right
                // instead of 10; any other count keeps 10. HBookCoverNameRepeatAdapter and
                // HBookCoverNameRepeatStarAdapter apply the same rule, so they need to change
                // together.
                if (position == getCount() - 1 && getCount() == 5)
                {
                    right = SystemUtils.dipToPixel(view.getContext(), 23);
                }

                view.setPadding(left, 0, right, 0);
                if (map != null)
                {
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 100, 150),
                            iv,
                            HImageLoader.createOptions(R.color.light_gray, 0));
                }
                // The badge shows only for counts above 1: with 3 it reads 3次, while with 1 or 0
                // it is hidden, though its text is still set.
                int repeatCount = JsonUtil.getItemInt(map, "repeatCount");
                tvRepeatRead.setVisibility(repeatCount > 1 ? View.VISIBLE : View.GONE);
                // String.format uses the default locale for the %d conversion.
                tvRepeatRead.setText(String.format("%d次", repeatCount));
            }
        }
    }

    /**
     * Reuses book_item from HItemAdapter but hides the name, leaving covers only, with fixed 10 dp
     * outer edges.
     */
    class HBookCoverAdapter extends BaseListAdapter<Map<String, Object>>
    {
        @Override
        protected int getLayoutId()
        {
            return R.layout.book_item;
        }

        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new HViewHolde(view);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder
        {
            View view;

            ImageView iv;
            TextView tvName;

            public HViewHolde(View view)
            {
                this.view = view;
                iv = (ImageView) view.findViewById(R.id.image);
                tvName = (TextView) view.findViewById(R.id.name);
            }

            public void setValue(Map<String, Object> map, int position)
            {
                int left = SystemUtils.dipToPixel(view.getContext(), position == 0 ? 10 : 3);
                int right = SystemUtils.dipToPixel(view.getContext(), position == getCount() - 1 ? 10 : 3);
                view.setPadding(left, 0, right, 0);
                // Hidden on each bind, so the name stays off even when the layout shows it by
                // default.
                tvName.setVisibility(View.GONE);
                if (map != null)
                {
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(map, "frontCover")),
                            iv,
                            HImageLoader.createOptions(R.color.light_gray, 0));
                }
            }
        }

    }

    /**
     * Strip of covers with the book name and a rating bar; only the last item gets extra right
     * padding.
     */
    class HBookCoverNameRatingAdapter extends BaseListAdapter<Map<String, Object>>
    {
        @Override
        protected int getLayoutId()
        {
            return R.layout.book_cover_name_rating_item;
        }

        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new HViewHolde(view);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder
        {
            View view;

            ImageView ivCover;
            TextView tvName;
            RatingBar rbar;

            public HViewHolde(View view)
            {
                this.view = view;
                ivCover = (ImageView) view.findViewById(R.id.ivCover);
                tvName = (TextView) view.findViewById(R.id.tvName);
                rbar = (RatingBar) view.findViewById(R.id.rbar);
            }

            public void setValue(Map<String, Object> map, int position)
            {
                if (map != null)
                {
                    // Both branches give 0, so the left padding is 0 at every position and only
                    // the last item gets 10 dp on the right. Unlike the other strips, padding here
                    // is set only for non-null rows.
                    int left = SystemUtils.dipToPixel(view.getContext(), position == 0 ? 0 : 0);
                    int right = SystemUtils.dipToPixel(view.getContext(), position == getCount() - 1 ? 10 : 0);
                    view.setPadding(left, 0, right, 0);
                    String strStar = JsonUtil.getItemString(map, "star");
                    // star is read as a string and parsed as a float, so a value such as 3.5 keeps
                    // its half star, and an empty or null string gives 0. Any other value must
                    // parse as a number, since Float.parseFloat throws NumberFormatException
                    // otherwise.
                    float f = TextUtils.isEmpty(strStar) ? 0 : Float.parseFloat(strStar);
                    tvName.setText(JsonUtil.getItemString(map, "name"));
                    rbar.setRating(f);
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(map, "frontCover")),
                            ivCover,
                            HImageLoader.createOptions(R.color.light_gray, 0));
                }
            }
        }
    }

    /**
     * Like HBookSmallCoverAdapter1 but with a 180 by 270 cover and the book name under it, over
     * the book_cover_name_repeat_item layout.
     */
    class HBookCoverNameRepeatAdapter extends BaseListAdapter<Map<String, Object>>
    {
        @Override
        protected int getLayoutId()
        {
            return R.layout.book_cover_name_repeat_item;
        }

        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new HViewHolde(view);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder
        {
            View view;

            ImageView iv;
            TextView tvName;
            TextView tvRepeatRead;

            public HViewHolde(View view)
            {
                this.view = view;
                iv = (ImageView) view.findViewById(R.id.image);
                tvName = (TextView) view.findViewById(R.id.name);
                tvRepeatRead = (TextView) view.findViewById(R.id.tvRepeatRead);
            }

            public void setValue(Map<String, Object> map, int position)
            {
                int left = SystemUtils.dipToPixel(view.getContext(), position == 0 ? 10 : 3);
                int right = SystemUtils.dipToPixel(view.getContext(), position == getCount() - 1 ? 10 : 3);

                if (position == getCount() - 1 && getCount() == 5)
                {
                    right = SystemUtils.dipToPixel(view.getContext(), 23);
                }

                view.setPadding(left, 0, right, 0);
                if (map != null)
                {
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 180, 270),
                            iv,
                            HImageLoader.createOptions(R.color.light_gray, 0));
                }
                int repeatCount = JsonUtil.getItemInt(map, "repeatCount");
                tvRepeatRead.setVisibility(repeatCount > 1 ? View.VISIBLE : View.GONE);
                // Same badge rule as HBookSmallCoverAdapter1: shown only for counts above 1, with
                // the text set either way.
                tvRepeatRead.setText(String.format("%d次", repeatCount));
                tvName.setText(JsonUtil.getItemString(map, "name"));
            }
        }
    }

    /**
     * Same binding as HBookCoverNameRepeatAdapter but with 20 dp outer padding and no special case
     * for a five-item strip.
     */
    class HBookCoverNameRepeatAdapter2 extends BaseListAdapter<Map<String, Object>>
    {
        @Override
        protected int getLayoutId()
        {
            return R.layout.book_cover_name_repeat_item;
        }

        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new HViewHolde(view);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder
        {
            View view;

            ImageView iv;
            TextView tvName;
            TextView tvRepeatRead;

            public HViewHolde(View view)
            {
                this.view = view;
                iv = (ImageView) view.findViewById(R.id.image);
                tvName = (TextView) view.findViewById(R.id.name);
                tvRepeatRead = (TextView) view.findViewById(R.id.tvRepeatRead);
            }

            public void setValue(Map<String, Object> map, int position)
            {
                // For three items, position 0 gets 20 dp left and 3 dp right, position 1 gets 3
                // and 3, and position 2 gets 3 dp left and 20 dp right.
                int left = SystemUtils.dipToPixel(view.getContext(), position == 0 ? 20 : 3);
                int right = SystemUtils.dipToPixel(view.getContext(), position == getCount() - 1 ? 20 : 3);
                view.setPadding(left, 0, right, 0);
                if (map != null)
                {
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 180, 270),
                            iv,
                            HImageLoader.createOptions(R.color.light_gray, 0));
                }
                int repeatCount = JsonUtil.getItemInt(map, "repeatCount");
                tvRepeatRead.setVisibility(repeatCount > 1 ? View.VISIBLE : View.GONE);
                tvRepeatRead.setText(String.format("%d次", repeatCount));
                tvName.setText(JsonUtil.getItemString(map, "name"));
            }
        }
    }

    /**
     * Cover-name-repeat strip that can also show the user's own rating, controlled by a type set
     * after construction instead of in a constructor.
     */
    class HBookCoverNameRepeatStarAdapter extends BaseListAdapter<Map<String, Object>>
    {
        /**
         * 1 shows the myStar rating and any other value hides the bar. A change applies only when
         * rows are bound again.
         */
        private int mType = 0;

        public void setBookCoverNameRepeatStarType(int type)
        {
            mType = type;
        }

        @Override
        protected int getLayoutId()
        {
            return R.layout.book_cover_name_repeat_item;
        }

        @Override
        public void setData(List<Map<String, Object>> data)
        {
            clear();
            super.setData(data);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view)
        {
            return new HViewHolde(view);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position)
        {
            ((HViewHolde) holder).setValue(getItem(position), position);
        }

        private class HViewHolde extends AbsViewHolder
        {
            View view;

            ImageView iv;
            TextView tvName;
            TextView tvRepeatRead;
            RatingBar rBar;

            public HViewHolde(View view)
            {
                this.view = view;
                iv = (ImageView) view.findViewById(R.id.image);
                tvName = (TextView) view.findViewById(R.id.name);
                tvRepeatRead = (TextView) view.findViewById(R.id.tvRepeatRead);
                rBar = (RatingBar) view.findViewById(R.id.rBar);
            }

            public void setValue(Map<String, Object> map, int position)
            {
                int left = SystemUtils.dipToPixel(view.getContext(), position == 0 ? 10 : 3);
                int right = SystemUtils.dipToPixel(view.getContext(), position == getCount() - 1 ? 10 : 3);
                // Same five-item rule as HBookSmallCoverAdapter1: the last of exactly five items
                // gets 23 dp on the right.
                if (position == getCount() - 1 && getCount() == 5)
                {
                    right = SystemUtils.dipToPixel(view.getContext(), 23);
                }
                view.setPadding(left, 0, right, 0);
                if (map != null)
                {
                    HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 180, 270),
                            iv,
                            HImageLoader.createOptions(R.color.light_gray, 0));

                }

                int repeatCount = JsonUtil.getItemInt(map, "repeatCount");
                tvRepeatRead.setVisibility(repeatCount > 1 ? View.VISIBLE : View.GONE);
                tvRepeatRead.setText(String.format("%d次", repeatCount));
                tvName.setText(JsonUtil.getItemString(map, "name"));

                // Hidden first and shown only for type 1, so a recycled row never keeps a bar from
                // an earlier bind or setting.
                rBar.setVisibility(View.GONE);
                if (mType == 1)
                {
                    String strMyStar = JsonUtil.getItemString(map, "myStar");
                    // myStar follows the same rule as star in HBookCoverNameRatingAdapter: an
                    // empty or null string gives 0, and anything else must parse as a float.
                    float f = TextUtils.isEmpty(strMyStar) ? 0 : Float.parseFloat(strMyStar);
                    rBar.setRating(f);
                    rBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
