/*
 * Lists books a user has read, showing cover, title, author, press, the user's own star rating,
 * repeat-read count and review text. mUserId is the list's owner, and MainActivity.isLocalUser on
 * it decides whether the date-and-pencil line shows and where taps go. setValue stores each row's
 * map as the tag of the two tappable views. onClick reads that tag back to launch the matching
 * screen.
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.book.MyBookCommentActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.tabmy.ReadSignBookActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.Map;

public class ReadedItemAdapter extends BaseListAdapter<Map<String,Object>> implements View.OnClickListener {

    /**
     * Owner of the displayed list, fixed at construction and checked on every bind and tap.
     */
    private int mUserId=0;

    public ReadedItemAdapter(int otherUserId) {
        mUserId=otherUserId;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_readed_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View convertView) {
        return new ViewHolder(convertView);
    }

    private class ViewHolder extends AbsViewHolder{
        ImageView ivCover;
        TextView tvName;
        TextView tvAuthor;
        TextView tvPress;
        TextView tvCount;
        TextView tvDes;
        RatingBar rbar;
        TextView tvPencil;
        LinearLayout llComment;

        public ViewHolder(View convertView) {
            ivCover=(ImageView)convertView.findViewById(R.id.ivCover);
            tvName=(TextView)convertView.findViewById(R.id.tvName);
            tvAuthor=(TextView)convertView.findViewById(R.id.tvAuthor);
            tvPress=(TextView)convertView.findViewById(R.id.tvPress);
            tvCount=(TextView)convertView.findViewById(R.id.tvCount);
            tvDes=(TextView)convertView.findViewById(R.id.tvDes);
            rbar=(RatingBar)convertView.findViewById(R.id.rbar);
            tvPencil=(TextView)convertView.findViewById(R.id.tvPencil);
            llComment=(LinearLayout)convertView.findViewById(R.id.llComment);
            llComment.setOnClickListener(ReadedItemAdapter.this);
            tvCount.setOnClickListener(ReadedItemAdapter.this);
        }

        @Override
        public void setValue(Map<String, Object> map) {
            // The tags carry the current row's map to onClick and overwrite any earlier binding on
            // recycled views.
            llComment.setTag(map);
            tvCount.setTag(map);
            //封面
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"),160,240), ivCover, HImageLoader.createOptions(0, 0));
            //书名
            tvName.setText(JsonUtil.getItemString(map, "name"));
            //作者
            BookUtils.setTextView(tvAuthor, JsonUtil.getItemString(map, "author"));
            //出版社
            BookUtils.setTextView(tvPress, JsonUtil.getItemString(map, "press"));
            //评级
            rbar.setRating(JsonUtil.getItemInt(map,"myStar"));
            //读过次数
            int repeatCount=JsonUtil.getItemInt(map, "repeatCount");
            //评论内容
            String commentStr=JsonUtil.getItemString(map, "bookCommentContent");

            // A count of 0 or less hides the line; otherwise a count of 3 reads "读过3次".
            tvCount.setVisibility(repeatCount>0?View.VISIBLE:View.GONE);
            tvCount.setText(String.format("读过%d次", repeatCount));
            tvDes.setVisibility(TextUtils.isEmpty(commentStr)?View.GONE:View.VISIBLE);
            tvDes.setText(commentStr);

            // Only the local user's own list shows the created-date line. Its right-side pencil
            // icon appears only while the review text is empty.
            tvPencil.setVisibility(MainActivity.isLocalUser(mUserId)?View.VISIBLE:View.GONE);
            if (MainActivity.isLocalUser(mUserId)) {
                tvPencil.setText(JsonUtil.getItemString(map, "createDateDisplayString"));
                tvPencil.setCompoundDrawablesWithIntrinsicBounds(null, null, TextUtils.isEmpty(commentStr)?tvPencil.getResources().getDrawable(R.drawable.my_bookcomment_pencil):null, null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The comment area routes by content. An existing review opens SingleBookCommentActivity
        // by bookCommentId. With no review, another user's list opens the book by pk, while the
        // local user's list opens MyBookCommentActivity with the bookCommentId.
        switch (v.getId()) {
            case R.id.llComment: {
                if (v.getTag() != null) {
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    String bookCommentContent = JsonUtil.getItemString(map, "bookCommentContent");
                    if (!TextUtils.isEmpty(bookCommentContent)) {
                        SingleBookCommentActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "bookCommentId"), 0,"",0);
                        // Returning here keeps the no-review branches below from also running.
                        return;
                    }
                    if(!MainActivity.isLocalUser(mUserId)){
                        BookInfoActivity.launch(v.getContext(),JsonUtil.getItemInt(map,"pk"));
                    }else {
                        MyBookCommentActivity.launch(v.getContext(), 0, "", "", 0,JsonUtil.getItemInt(map, "bookCommentId"));
                    }
                }
            }
            break;
            case R.id.tvCount:
                // The read-history screen opens only from the local user's own list and receives
                // the book's pk, repeat count and name.
                if (MainActivity.isLocalUser(mUserId)) {
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    ReadSignBookActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), JsonUtil.getItemInt(map, "repeatCount"),
                            JsonUtil.getItemString(map, "name"));
                }
                break;
            default:
                break;
        }
    }
}
