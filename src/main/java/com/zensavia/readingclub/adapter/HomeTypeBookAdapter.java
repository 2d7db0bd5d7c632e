/*
 * Binds home-feed rows, each a Map whose integer type picks which parts of one shared row layout
 * appear: topic banner (9), header link, booklist pair (4), horizontal book strip (2, 5, 10),
 * comment card (3), hot-books entry (6), quote (7) or article list (8). Each bind first hides
 * every part, then reveals the ones for the type, so a recycled row drops what its earlier type
 * showed. Clickable views all use the outer adapter as their listener and carry their data as view
 * tags; onClick switches on the view id, reads the tag and opens the matching screen. A nested
 * adapter fills the strip.
 */
package com.zensavia.readingclub.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.bookcomment.ChosenBookCommentsActivity;
import com.zensavia.readingclub.activity.bookcomment.HomeChosenBookCommentsActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.booklist.UserAndRecommendBooklistsActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.activity.tabhome.HotBooksNewActivity;
import com.zensavia.readingclub.activity.tabhome.MoreRecommendBooksActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.zensavia.readingclub.widget.ListViewEx;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

/**
 * Acts as the one click listener for the clickable views of both the rows and the strip cells, so
 * each handler takes its data from view tags, not from list positions.
 */
public class HomeTypeBookAdapter extends BaseListAdapter<Map<String, Object>> implements
        View.OnClickListener {
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_home_type_book_item;
    }
    @Override
    protected  AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Feeds the horizontal book strip; each element is a book map, or a map with pk -1 that stands
     * for a cell showing a count instead of a cover.
     */
    public class HItemAdapter extends BaseListAdapter<Map<String, Object>>{
        @Override
        protected int getLayoutId() {
            return R.layout.book_item;
        }

        @Override
        public void setData(List<Map<String, Object>> data) {
             // Empties the list before handing the new one to the base, so the strip holds only
             // this bind's books.
             clear();
            super.setData(data);
        }

        @Override
        protected AbsViewHolder setViewHolder(View view) {
            return new HViewHolde(view);
        }

        @Override
        protected void setValue(AbsViewHolder holder, int position) {
            ((HViewHolde) holder).setValue(getItem(position),position);
        }

        /**
         * Holds one strip cell; its click goes to the outer adapter, which reads the book from the
         * tag on the cover image view.
         */
        private class HViewHolde extends AbsViewHolder {
            View view;
            ImageView iv;
            TextView tvName,tvAllCount,tvIRecommendTitle;
            RelativeLayout rlBook;

            public HViewHolde(View view) {
                super();
                this.view = view;
                iv =  (ImageView) view.findViewById(R.id.image);
                tvName = (TextView) view.findViewById(R.id.name);
                tvAllCount =  (TextView) view.findViewById(R.id.tvAllCount);
                tvIRecommendTitle = (TextView) view.findViewById(R.id.tvIRecommendTitle);
                rlBook = (RelativeLayout) view.findViewById(R.id.rlBook);
            }

            public void setValue(Map<String, Object> map,int position){
                // Both tags are set before the null check, so a null map leaves them null and the
                // outer click handler ignores the cell.
                iv.setTag(map);
                tvName.setTag(map);
                rlBook.setOnClickListener(HomeTypeBookAdapter.this);
                // End cells get 20 dp on their outer side and 3 dp elsewhere: in a five-item
                // strip, position 0 gets left 20 and right 3, position 4 gets left 3 and right 20,
                // and a lone item gets 20 on both sides.
                int left = position ==0 ? 20 : 3;
                int right = position == (getCount()-1) ? 20 : 3;
                view.setPadding(SystemUtils.dipToPixel(view.getContext(),left), 0, SystemUtils.dipToPixel(view.getContext(),right), 0);

                // Padding is applied before this return, so even a cell with no data keeps the
                // strip spacing.
                if(map ==null) return;

                int pk = JsonUtil.getItemInt(map, "pk");
                // pk -1 marks the count cell: it hides the cover and shows the count and title
                // views; any other pk shows the cover and hides those two.
                iv.setVisibility(pk==-1 ? View.GONE : View.VISIBLE);
                tvAllCount.setVisibility(pk==-1 ? View.VISIBLE : View.GONE);
                tvIRecommendTitle.setVisibility(tvAllCount.getVisibility());

                if(pk==-1){
                    // Only the count cell tags its frame; its name is cleared because a recycled
                    // cell may still show a book title.
                    rlBook.setTag(map);
                    tvName.setText("");
                    tvAllCount.setText(JsonUtil.getItemInt(map, "count")+"本");
                }else {
                    tvName.setText(JsonUtil.getItemString(map, "name"));
                    HImageLoader.displayImage(
                            HImageLoader.getBookImgUrl(JsonUtil.getItemString(map, "frontCover")), iv,
                            HImageLoader.createOptions(R.color.light_gray, 0));
                }

            }
        }
    }
    /**
     * Holds every section of the row layout; views are looked up once in the constructor, while
     * tags, texts and visibility are rewritten on each setValue call.
     */
    private class ViewHolder extends AbsViewHolder{
        RelativeLayout rlSubject;
        ImageView ivSubjectPoster;
        TextView tvSubjectName,tvSubjectDes;
        View vSubjectSplit;

        FrameLayout flBooklist;
        ImageView iv1,iv2,iv3,iv4;
        TextView tvBooklistName,tvBooklistCount;
        View vBooklistSplit;

        LinearLayout llUserBooklist;
        TextView tvUserBooklistName;
        ImageView ivBooklistUserHead;
        TextView tvBooklistUserName,tvBooklistSummary;
        View vSpace;
        ImageView ivCommentUserHead;
        TextView tvCommentUserName,tvCommentVote,tvCommentYear,tvCategory;

        TextView tvHeadTitle,tvHeadCount,tvHeadDes;
        TextView tvMotto,tvAuthor;

        ImageView ivCover;
        TextView tvName,tvSummary,tvBookComment,tvOpen;
        RatingBar rbar;
        LinearLayout llBookInfo,llRating,llHead,llHotBook,llMotto,llGuessYouLikeBook,llBookDetails;
        HorizontialListView hlGuessYouLikeBook;
        TextView tvPress,tvDes;

        View vCommentLine,vCommentSplit;
        ListViewEx lvArticle;

        /**
         * The map bound last; the comment-folding runnable reads and writes it after layout, so it
         * must be the item now shown.
         */
        Map<String, Object> currentItem;

        public ViewHolder(View view) {
            super();
            rlSubject = (RelativeLayout) view.findViewById(R.id.rlSubject);
            ivSubjectPoster = (ImageView) view.findViewById(R.id.ivSubjectPoster);
            tvSubjectName= (TextView) view.findViewById(R.id.tvSubjectName);
            tvSubjectDes = (TextView) view.findViewById(R.id.tvSubjectDes);
            vSubjectSplit= view.findViewById(R.id.vSubjectSplit);

            flBooklist = (FrameLayout) view.findViewById(R.id.flBooklist);
            iv1 = (ImageView) view.findViewById(R.id.iv1);
            iv2 = (ImageView) view.findViewById(R.id.iv2);
            iv3 = (ImageView) view.findViewById(R.id.iv3);
            iv4 = (ImageView) view.findViewById(R.id.iv4);
            tvBooklistName= (TextView) view.findViewById(R.id.tvBooklistName);
            tvBooklistCount= (TextView) view.findViewById(R.id.tvBooklistCount);
            vBooklistSplit= view.findViewById(R.id.vBooklistSplit);

            llUserBooklist= (LinearLayout) view.findViewById(R.id.llUserBooklist);
            tvUserBooklistName = (TextView) view.findViewById(R.id.tvUserBooklistName);
            ivBooklistUserHead= (ImageView) view.findViewById(R.id.ivBooklistUserHead);
            tvBooklistUserName= (TextView) view.findViewById(R.id.tvBooklistUserName);
            tvBooklistSummary= (TextView) view.findViewById(R.id.tvBooklistSummary);
            vSpace = view.findViewById(R.id.vSpace);
            ivCommentUserHead= (ImageView) view.findViewById(R.id.ivCommentUserHead);
            tvCommentUserName= (TextView) view.findViewById(R.id.tvCommentUserName);
            tvCommentVote= (TextView) view.findViewById(R.id.tvCommentVote);
            tvCommentYear= (TextView) view.findViewById(R.id.tvCommentYear);
            tvCategory= (TextView) view.findViewById(R.id.tvCategory);

            tvHeadTitle = (TextView) view.findViewById(R.id.tvHeadTitle);
            tvHeadCount = (TextView) view.findViewById(R.id.tvHeadCount);
            tvHeadDes = (TextView) view.findViewById(R.id.tvHeadDes);

            tvMotto = (TextView) view.findViewById(R.id.tvMotto);
            tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);

            ivCover = (ImageView) view.findViewById(R.id.ivCover);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvSummary = (TextView) view.findViewById(R.id.tvSummary);
            tvBookComment = (TextView) view.findViewById(R.id.tvBookComment);
            tvOpen= (TextView) view.findViewById(R.id.tvOpen);
            rbar= (RatingBar) view.findViewById(R.id.rbar);
            llBookInfo = (LinearLayout) view.findViewById(R.id.llBookInfo);
            llRating = (LinearLayout) view.findViewById(R.id.llRating);
            llHead = (LinearLayout) view.findViewById(R.id.llHead);
            llHotBook = (LinearLayout) view.findViewById(R.id.llHotBook);
            llMotto = (LinearLayout) view.findViewById(R.id.llMotto);
            llGuessYouLikeBook = (LinearLayout) view.findViewById(R.id.llGuessYouLikeBook);
            llBookDetails = (LinearLayout) view.findViewById(R.id.llBookDetails);
            hlGuessYouLikeBook = (HorizontialListView) view.findViewById(R.id.hlGuessYouLikeBook);

            tvPress= (TextView) view.findViewById(R.id.tvPress);
            tvDes= (TextView) view.findViewById(R.id.tvDes);

            vCommentLine = view.findViewById(R.id.vCommentLine);
            vCommentSplit = view.findViewById(R.id.vCommentSplit);
            lvArticle=(ListViewEx) view.findViewById(R.id.lvArticle);

            // Listeners are attached once per holder; what a click acts on depends only on the
            // tags written by the latest bind.
            rlSubject.setOnClickListener(HomeTypeBookAdapter.this);
            flBooklist.setOnClickListener(HomeTypeBookAdapter.this);
            llUserBooklist.setOnClickListener(HomeTypeBookAdapter.this);
            ivBooklistUserHead.setOnClickListener(HomeTypeBookAdapter.this);
            tvBooklistUserName.setOnClickListener(HomeTypeBookAdapter.this);
            ivCover.setOnClickListener(HomeTypeBookAdapter.this);
            tvName.setOnClickListener(HomeTypeBookAdapter.this);
            llHotBook.setOnClickListener(HomeTypeBookAdapter.this);
            llBookDetails.setOnClickListener(HomeTypeBookAdapter.this);
            tvBookComment.setOnClickListener(HomeTypeBookAdapter.this);
            tvHeadCount.setOnClickListener(HomeTypeBookAdapter.this);
            tvHeadDes.setOnClickListener(HomeTypeBookAdapter.this);
            tvOpen.setOnClickListener(HomeTypeBookAdapter.this);

            ivCommentUserHead.setOnClickListener(HomeTypeBookAdapter.this);
            tvCommentUserName.setOnClickListener(HomeTypeBookAdapter.this);
            tvCategory.setOnClickListener(HomeTypeBookAdapter.this);
        }

        /**
         * Resets each section to hidden, then shows the ones the type needs; every section relies
         * on that reset to clear what an earlier type left visible.
         */
        @SuppressWarnings("unchecked")
        @Override
        public void setValue(Map<String, Object> item) {

            // The whole item goes on the header link so onClick can choose the target from its
            // type and objectId.
            tvHeadCount.setTag(item);
            currentItem = item;
            String headTitle = JsonUtil.getItemString(item, "title");
            String headDes = JsonUtil.getItemString(item, "remark");

            int type = JsonUtil.getItemInt(item,"type");
            // isFirstRecord and isLastRecord mark a card's place in a run of type 3 cards; they
            // decide the header, spacer and divider lines below.
            int isFirstRecord = JsonUtil.getItemInt(item,"isFirstRecord");
            int isLastRecord = JsonUtil.getItemInt(item,"isLastRecord");

            /*SUBJECT*/
            rlSubject.setVisibility(View.GONE);
            vSubjectSplit.setVisibility(View.GONE);
            // Type 9 is the topic banner; the row itself is tagged, and its click opens the topic
            // by objectId.
            if(type==9){
                rlSubject.setTag(item);
                rlSubject.setVisibility(View.VISIBLE);
                vSubjectSplit.setVisibility(View.VISIBLE);
                HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "subjectPicture"),70,70),
                        ivSubjectPoster, HImageLoader.createOptions(0, 0));
                tvSubjectName.setText(JsonUtil.getItemString(item,"title"));
                tvSubjectDes.setText(JsonUtil.getItemString(item,"remark"));
            }

            /*HEAD*/
            llHead.setVisibility((type==6 ||
                    type==7 ||
                    type==9 ||
                    (type==3 && isFirstRecord==0)) ?
                    View.GONE : View.VISIBLE);
            // The header hidden above for types 6, 7 and 9, and for type 3 cards with
            // isFirstRecord 0, lets a run of comment cards share one header: the first card
            // (isFirstRecord 1) shows it, the following ones hide it.
            llGuessYouLikeBook.setVisibility(View.GONE);
            llBookInfo.setVisibility(View.GONE);
            llHotBook.setVisibility(View.GONE);
            llMotto.setVisibility(View.GONE);
            // The article list is set straight from the type here, visible for type 8 only.
            lvArticle.setVisibility(type==8  ? View.VISIBLE :View.GONE );
            vSpace.setVisibility(View.GONE);

            vCommentLine.setVisibility(View.GONE);
            vCommentSplit.setVisibility(View.GONE);

            // Reads llHead's visibility just set above instead of repeating the type test.
            if(llHead.getVisibility()==View.VISIBLE){
               String strHeadTitle =headTitle;
                String strHeadCount ="查看更多";


                // Types 3 and 10 swap in fixed labels for both title and link, type 4 only for the
                // link; every other type keeps the item's title and the default link text.
                if(type==3){strHeadTitle="花友推荐";strHeadCount ="精选书评";}
                if(type==4){strHeadCount ="全部书单";}
                if(type==10){strHeadTitle ="同龄孩子在读";strHeadCount ="更多";}

                tvHeadTitle.setText(strHeadTitle);
                tvHeadCount.setText(strHeadCount);
                tvHeadDes.setVisibility(View.GONE);
                // Type 8 gets a header without a link, matching onClick, which has no header
                // target for that type.
                tvHeadCount.setVisibility(type==8 ? View.GONE : View.VISIBLE);

                // The description line only appears when remark is non-empty; clicking it opens a
                // booklist by the item's objectId.
                if(!TextUtils.isEmpty(headDes)){
                    tvHeadDes.setTag(item);
                    tvHeadDes.setText(headDes);
                    tvHeadDes.setVisibility(View.VISIBLE);
                }

            }

            /*书单*/
            flBooklist.setVisibility(View.GONE);
            vBooklistSplit.setVisibility(View.GONE);
            llUserBooklist.setVisibility(View.GONE);
            // Type 4 shows two booklists: one parsed from the nested booklistData JSON and tagged
            // on its frame, and a user booklist whose fields sit flat in the item, tagged on its
            // row, avatar and name.
            if(type==4){
                flBooklist.setVisibility(View.VISIBLE);
                vBooklistSplit.setVisibility(View.VISIBLE);
                llUserBooklist.setVisibility(View.VISIBLE);
                String booklistData = JsonUtil.getItemString(item, "booklistData");
                Map<String, Object> booklistMap = JsonUtil
                        .jsonToMap(booklistData);

                flBooklist.setTag(booklistMap);
                llUserBooklist.setTag(item);
                ivBooklistUserHead.setTag(item);
                tvBooklistUserName.setTag(item);

                String picstr= JsonUtil.getItemString(booklistMap, "frontCover");
                BookUtils.bindBooklistImage(picstr,iv1,iv2,iv3,iv4,51);


                tvBooklistName.setText(JsonUtil.getItemString(booklistMap, "name"));
                // The two %d slots take recommendUserCount then bookCount, e.g. 12 and 30 give the
                // 12 and 30 in that order.
                tvBooklistCount.setText(String.format("%d人推荐了%d本书",
                        JsonUtil.getItemInt(booklistMap,"recommendUserCount"),
                        JsonUtil.getItemInt(booklistMap,"bookCount")));


                tvUserBooklistName.setText(JsonUtil.getItemString(item, "userBooklistName"));
                setIcon(JsonUtil.getItemInt(item,"userBooklistUserId"),
                        JsonUtil.getItemString(item, "userBooklistUserPicture"),ivBooklistUserHead, 0,0);

                tvBooklistUserName.setText(String.format("%s",JsonUtil.getItemString(item, "userBooklistUserName")));
                tvBooklistSummary.setText(String.format("%d本书 · %d条书评",
                        JsonUtil.getItemInt(item,"userBooklistBookCount"),
                        JsonUtil.getItemInt(item,"userBooklistBookCommentCount")));
            }

            /*GUESS_YOU_LIKE*/
            if(type==2 ||
                    type==5 ||
                    type==10){
                // Types 2, 5 and 10 get the book strip; a fresh HItemAdapter is built on every
                // bind, so no strip data carries over from a recycled row.
                llGuessYouLikeBook.setVisibility(View.VISIBLE);
                String bookArrayJson = JsonUtil.getItemString(item, "bookArrayJson");
                HItemAdapter adapter = new HItemAdapter();
                hlGuessYouLikeBook.setAdapter(adapter);
                List<Map<String, Object>> listMap = JsonUtil
                        .jsonToList(bookArrayJson);
                adapter.setData(listMap);
                // The clicked book is read from the strip's own adapter by position; any
                // exception, such as a failed cast, is caught and nothing opens.
                hlGuessYouLikeBook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        try {
                            TCAgent.onEvent(view.getContext(),"查看单本书","首页");
                            Map<String, Object> map = (Map<String, Object>) parent.getAdapter().getItem(position);
                            BookInfoActivity.launch(view.getContext(),JsonUtil.getItemInt(map,"pk"));
                        }catch (Exception eee){}
                    }
                });
                // While a finger moves across the strip the parent is asked not to intercept, so
                // the vertical list does not take over a horizontal swipe; up or cancel hands
                // interception back. Returning false keeps the strip's own touch handling.
                hlGuessYouLikeBook.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                            case MotionEvent.ACTION_MOVE:
                                v.getParent().requestDisallowInterceptTouchEvent(true);
                                break;
                        }
                        return false;
                    }
                });
            }

            /*BOOK_INFO*/
            if(type==3){
                // Type 3 carries its book and comment as a nested JSON string, parsed here and
                // bound by showBookInfo.
                String BookCommentDataJson = JsonUtil.getItemString(item, "bookCommentDataJson");
                Map<String,Object> vBookCommentData = JsonUtil.jsonToMap(BookCommentDataJson);
                showBookInfo(vBookCommentData);
                llBookInfo.setVisibility(View.VISIBLE);

                // In a run of comment cards the spacer shows on every card but the first, the thin
                // line on every card but the last, and the split only on the last; a run of one
                // card gets neither spacer nor line, only the split.
                vSpace.setVisibility(isFirstRecord ==1 ? View.GONE : View.VISIBLE);
                vCommentLine.setVisibility(isLastRecord==1 ? View.GONE : View.VISIBLE);
                vCommentSplit.setVisibility(isLastRecord==0 ? View.GONE : View.VISIBLE);
            }

            /*HOT*/
            if(type==6){
                // Type 6 only reveals a fixed entry; its click opens the hot books screen without
                // reading any tag.
                llHotBook.setVisibility(View.VISIBLE);
            }
            /*experience*/
            if(type==8){
                String experienceArrayJson = JsonUtil.getItemString(item, "experienceArrayJson");
                List<Map<String,Object>> listExperience = JsonUtil.jsonToList(experienceArrayJson);
                // Each experience map gets isFirst and isLast flags so its row can tell its place:
                // three entries get 1/0, 0/0 and 0/1, a single entry gets 1/1. The flags go into
                // the parsed maps, not into item.
                for (int i =0;i<listExperience.size();i++){
                    Map<String,Object> vExp = listExperience.get(i);
                    vExp.put("isFirst",i==0 ? 1:0);
                    vExp.put("isLast",i==(listExperience.size()-1) ? 1:0);
                }

                NoteDetails3Adapter mPAdapter = new NoteDetails3Adapter();
                lvArticle.setAdapter(mPAdapter);
                lvArticle.setDividerHeight(0);
                mPAdapter.setData(listExperience);
            }

            // Type 7 shows a quote, with its author prefixed by a dash.
            if(type==7){
                llMotto.setVisibility(View.VISIBLE);
                tvMotto.setText(JsonUtil.getItemString(item,"motto"));
                tvAuthor.setText("——"+JsonUtil.getItemString(item,"mottoAuthor"));
            }
        }


        /**
         * Binds the type 3 card from the nested comment map; that one map is tagged on every
         * clickable part, and onClick reads the book id, pk, userId or categoryId from it
         * depending on which part was tapped.
         */
        private void showBookInfo(Map<String, Object> item) {
            ivCover.setTag(item);
            tvName.setTag(item);
            llBookDetails.setTag(item);
            tvBookComment.setTag(item);
            tvOpen.setTag(item);
            ivCommentUserHead.setTag(item);
            tvCommentUserName.setTag(item);
            tvCategory.setTag(item);

            setIcon(JsonUtil.getItemInt(item, "userId"),
                    JsonUtil.getItemString(item, "userPicture"), ivCommentUserHead,0,0);
            tvCommentUserName.setText(StringUtil.maxChineseString(
                    JsonUtil.getItemString(item, "userName"),8));

            tvCommentVote.setText(BookUtils.getStarRemark(JsonUtil.getItemInt(item, "star"), "推荐"));
            tvCategory.setText(JsonUtil.getItemString(item, "categoryName"));

            List<Map<String,Object>> childs = JsonUtil
                    .jsonToList(JsonUtil.getItemString(item, "childDataArrayJson"));
            // At most three children are shown; each adds a colored gender sign chosen by
            // daughterOrSon (1 gives the first, any other value the second) and an age from
            // ageInMonth, joined by two spaces. With four children only indices 0 to 2 appear.
            // Html.fromHtml applies the font colors.
            if(childs!=null && childs.size()>0){
                String strChilds ="";
                for (int i=0 ;i<childs.size();i++){
                    if(i<=2){
                        Map<String,Object> childMap = childs.get(i);
                        int daughterOrSon = JsonUtil.getItemInt(childMap,"daughterOrSon");
                        if(!TextUtils.isEmpty(strChilds)){strChilds+="  ";}
                        strChilds += daughterOrSon==1? "<font color='#FFC0CB'>♀</font>" : "<font color='#10AEFF'>♂</font>";
                        strChilds += DateUtils.calculateReadingChildAge(JsonUtil.getItemInt(childMap,"ageInMonth"));
                    }
                }
                tvCommentYear.setText(Html.fromHtml(strChilds));
                tvCommentYear.setVisibility(View.VISIBLE);
            }else {
                // With no children the age line is hidden instead of keeping a recycled value.
                tvCommentYear.setVisibility(View.GONE);
            }



            HImageLoader.displayImage(
                    HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"),160,240),
                    ivCover, HImageLoader.createOptions(0, 0));
            tvName.setText(JsonUtil.getItemString(item, "bookName"));

            // An empty bookAvgStar counts as 0 and hides the rating row; "4.5" shows it with 4.5
            // stars. A non-numeric value makes Float.parseFloat throw NumberFormatException.
            String strStar = JsonUtil.getItemString(item, "bookAvgStar");
            float star =0;
            if(TextUtils.isEmpty(strStar)){ star = 0; }
            else {  star = Float.parseFloat(strStar);   }

            if(star==0){
                llRating.setVisibility(View.GONE);
            }else {
                llRating.setVisibility(View.VISIBLE);
                rbar.setRating(star);
            }
            // getBookSummary receives these counts in the order owners, scores, comments,
            // favorites, so the comment count goes third.
            int hasThisBookUserCount = JsonUtil.getItemInt(item, "hasThisBookUserCount2");
            int scoreCount = JsonUtil.getItemInt(item, "scoreCount");
            int favoriteCount = JsonUtil.getItemInt(item, "favoriteCount");
            int commentCount = JsonUtil.getItemInt(item, "bookCommentCount");
            String strSummary = BookUtils.getBookSummary(hasThisBookUserCount,scoreCount,commentCount,favoriteCount);
            BookUtils.setTextView(tvSummary, strSummary);
            BookUtils.setTextView(tvDes, JsonUtil.getItemString(item, "author"));
            BookUtils.setTextView(tvPress, JsonUtil.getItemString(item, "press"));

                // The comment is kept in a field so the posted runnable can put it back after
                // layout.
                commentContent = JsonUtil.getItemString(item, "displayContent");
                if (!TextUtils.isEmpty(commentContent)) {
                    tvBookComment.setVisibility(View.VISIBLE);
                    // Lifting the line limit before setting the text makes the later line count
                    // reflect the whole comment, not a limit left by a recycled row.
                    tvBookComment.setMaxLines(Integer.MAX_VALUE);
                    tvBookComment.setText(commentContent);
                    // Folding is posted because the line count is only known once the TextView is
                    // laid out; before layout getLineCount returns 0.
                    tvBookComment.post(run);
                } else {
                    tvBookComment.setVisibility(View.GONE);
                }


        }

        /**
         * Threshold in lines: longer comments are cut to this many lines and get the expand link.
         */
        private int limitSize = 5;
        private String commentContent;
        /**
         * One runnable per holder, posted on each bind; it uses currentItem and commentContent as
         * they stand when it runs, not when it was posted.
         */
        private final Runnable run = new Runnable() {

            @Override
            public void run() {
                if (ViewHolder.this.tvBookComment != null) {
                    // A measured count above the limit is cached in the item as txtline, so the
                    // fold decision outlives later binds of that item. Example: an 8-line comment
                    // stores 8; 8 > 5 shows the expand link and, while isall is 0, cuts the text
                    // to 5 lines; with isall non-zero the full text stays and the link hides.
                    if (ViewHolder.this.tvBookComment.getLineCount() > limitSize) {
                        currentItem.put("txtline",
                                ViewHolder.this.tvBookComment.getLineCount());
                    }
                    int count = JsonUtil.getItemInt(currentItem,"txtline");
                    if (count > limitSize) {
                        ViewHolder.this.tvOpen.setVisibility(View.VISIBLE);
                        if (JsonUtil.getItemInt(currentItem,"isall") == 0) {
                            ViewHolder.this.tvBookComment
                                    .setMaxLines(limitSize);
                        } else {
                            ViewHolder.this.tvBookComment
                                    .setText(commentContent);
                            ViewHolder.this.tvBookComment
                                    .setMaxLines(Integer.MAX_VALUE);
                            ViewHolder.this.tvOpen.setVisibility(View.GONE);
                        }
                    } else {
                        // With a count of 5 or less the expand link is hidden.
                        ViewHolder.this.tvOpen.setVisibility(View.GONE);
                    }
                }
            }
        };

    }
    /**
     * Routes each click by view id; most cases read their data from the view's tag and do nothing
     * when it is null, while the hot-books entry needs no tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlSubject:
                if(v.getTag()!=null){
                    TCAgent.onEvent(v.getContext(), "首页专题");
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    int objectId = JsonUtil.getItemInt(map, "objectId");
                    // Requires the row's context to be a BaseActivity; any other context makes
                    // this cast throw.
                    SingleSpecialTopicActivity.launch(
                            (BaseActivity) v.getContext(), SingleSpecialTopicActivity.class,objectId);
                }
                break;
            case R.id.llHotBook:
                HotBooksNewActivity.launch(v.getContext(),HotBooksNewActivity.class);
                break;
            case R.id.llBookDetails:
            case R.id.tvName:
            case R.id.ivCover:
                if(v.getTag()!=null){
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    TCAgent.onEvent(v.getContext(),"查看单本书","首页");
                    // Book parts of a comment card get their id through BookUtils.getBookId, while
                    // strip cells use pk directly.
                    BookInfoActivity.launch(v.getContext(), BookUtils.getBookId(map));
                }
                break;
            case R.id.rlBook:
                // A cell of the book strip: its cover holds its book. The count cell (pk -1) is
                // no book.
                Map<String, Object> book = (Map<String, Object>) v.findViewById(R.id.image).getTag();
                // A null tag on the cover also opens nothing.
                if (book != null && JsonUtil.getItemInt(book, "pk") != -1) {
                    TCAgent.onEvent(v.getContext(), "查看单本书", "首页");
                    BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(book, "pk"));
                }
                break;
            case R.id.tvBookComment:
            case R.id.tvOpen:
                if(v.getTag()!=null){TCAgent.onEvent(v.getContext(),"查看单个书评","首页");
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    // The comment's pk opens that single comment; the other arguments are fixed.
                    SingleBookCommentActivity.launch(v.getContext(),JsonUtil.getItemInt(map,"pk"), 0,"",0);
                }
                break;
            case R.id.tvHeadDes:
                if(v.getTag()!=null){
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    int objectId = JsonUtil.getItemInt(map, "objectId");
                    BookListInfoActivity.launch(v.getContext(), objectId, 1);
                }
                break;
            case R.id.tvHeadCount:
                if(v.getTag()!=null){
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    // The link's target depends on the row type: 2 and 10 open more
                    // recommendations, 3 the chosen comments, 4 all booklists, 5 the booklist with
                    // objectId; any other type does nothing.
                    int type = JsonUtil.getItemInt(map,"type");
                    int objectId = JsonUtil.getItemInt(map, "objectId");

                    if(type == 2 || type == 10){
                        MoreRecommendBooksActivity.launch(v.getContext(), MoreRecommendBooksActivity.class);
                    }else if(type==3){
                        TCAgent.onEvent(v.getContext(), "精选书评栏目");
                        HomeChosenBookCommentsActivity.launch(v.getContext(), HomeChosenBookCommentsActivity.class);
                    }else if(type==4){
                        TCAgent.onEvent(v.getContext(), "首页书单来啦");
                        UserAndRecommendBooklistsActivity.launch(v.getContext(),UserAndRecommendBooklistsActivity.class);
                    }else if(type==5){
                        TCAgent.onEvent(v.getContext(),"个人书单","首页");
                        BookListInfoActivity.launch(v.getContext(), objectId, 2);
                    }
                }
                break;
            case R.id.flBooklist:
                if(v.getTag()!=null){
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    // The frame is tagged with the nested booklist map, so its id is that map's
                    // pk, whereas the user booklist row is tagged with the outer item and reads
                    // userBooklistId.
                    int objectId = JsonUtil.getItemInt(map, "pk");
                    BookListInfoActivity.launch(v.getContext(), objectId, 1);
                }
                break;
            case R.id.llUserBooklist:
                if(v.getTag()!=null){
                Map<String, Object> map = (Map<String, Object>) v.getTag();
                int objectId = JsonUtil.getItemInt(map, "userBooklistId");
                BookListInfoActivity.launch(v.getContext(), objectId, 2);
            }
                break;
            case R.id.ivBooklistUserHead:
            case R.id.tvBooklistUserName:
                if(v.getTag()!=null){
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    // The booklist owner's avatar and name both pass userBooklistUserId to
                    // onIconClick.
                    onIconClick(v.getContext(), JsonUtil.getItemInt(map,"userBooklistUserId"));
                }
                break;
            case R.id.ivCommentUserHead:
            case R.id.tvCommentUserName:
                if(v.getTag()!=null){
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    // On the comment card the user id is the comment map's userId.
                    onIconClick(v.getContext(), JsonUtil.getItemInt(map,"userId"));
                }
                break;
            case R.id.tvCategory:
                if(v.getTag()!=null){
                    Map<String, Object> map = (Map<String, Object>) v.getTag();
                    // Category clicks pass both the id and the name from the comment map.
                    ChosenBookCommentsActivity.launch(v.getContext(),
                            JsonUtil.getItemInt(map,"categoryId"),JsonUtil.getItemString(map, "categoryName"));
                }
                break;
        }
    }
}
