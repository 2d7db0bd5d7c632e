/*
 * Binds a list of book maps, here the "guess you like" recommendations, into rows and handles
 * every tap on those rows. The adapter is the click listener for most row views, and each of those
 * views carries its row's map as a tag, so onClick can get the book back from the view alone. The
 * wishlist and not-interested actions send GET requests. On success they change the map or the
 * list and call notifyDataSetChanged, which rebinds every visible row through ViewHolder.setValue.
 * One PopupWindow is built on the first "more" tap, reused for later taps, and retagged with the
 * tapped book each time.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.book.MyBookCommentActivity;
import com.zensavia.readingclub.activity.tabhome.HotBooksNewActivity;
import com.zensavia.readingclub.activity.tabhome.MoreRecommendBooksActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

/**
 * 首页猜你喜欢
 */
public class HomeRecommendBookAdapter extends
        BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    
    /**
     * Only compared with 0: when 0, each row shows the more button and the last row shows the
     * hot-books footer; any other value hides both.
     */
    private int mComeFrom = 0;//来自哪里，0：表示来自首页，1：表示来自更多推荐书籍页

    /**
     * The popup's two entries, assigned once when the popup is first built and retagged on every
     * show.
     */
    private TextView rb1, rb2;
    public HomeRecommendBookAdapter(int type) {
    	this.mComeFrom = type;
	}

    @Override
    public void onClick(View v) {
        // Each row view that opens a book, acts on it or opens the popup was tagged with its row
        // map in showBookInfo or showActionResult, so the cast below recovers the book of the
        // tapped row.
        switch (v.getId()) {
        case R.id.tvName:
        case R.id.ivCover:
        case R.id.tvAuthor:
        case R.id.tvDes:
        case R.id.tvSummary:
        case R.id.tvPress: {
            @SuppressWarnings("unchecked")
            Map<String, Object> bookMap = (Map<String, Object>) v.getTag();
            BookInfoActivity.launch(v.getContext(), BookUtils.getBookId(bookMap));
            break;
        }
        case R.id.tvMore:
            if (v.getTag() != null) {
                showIndexPopup(v,(Map<String, Object>)v.getTag());
            }
            break;
        case R.id.llWishlist:
            if (v.getTag() != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> bookMap = (Map<String, Object>) v.getTag();
                // Flips the current flag: 0 sends action 1 to add the book, and any other value
                // sends 0 to remove it.
                int wishlistFlag = JsonUtil.getItemInt(bookMap, "wishlistFlag");
                TCAgent.onEvent(v.getContext(), "读过收藏操作", "猜你喜欢列表");
                wishlistToBook(v.getContext(), bookMap, wishlistFlag == 0 ? 1 : 0);
            }
            break;
        case R.id.llRead:
            if (v.getTag() != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> bookMap = (Map<String, Object>) v.getTag();
                String strMyComment = JsonUtil.getItemString(bookMap, "myBookCommentArrayJson");
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> datas = JsonUtil.jsonToList(strMyComment);
                int bookId = JsonUtil.getItemInt(bookMap, "bookId");
                String bookName = JsonUtil.getItemString(bookMap, "name");
                TCAgent.onEvent(v.getContext(), "读过收藏操作", "猜你喜欢列表");
                // If the user has comments, the first one is passed on. Its star is read only when
                // its pk is 0, so a comment with a real id is opened with myStar 0 and that id.
                if (datas != null && datas.size() > 0) {
                    Map<String, Object> commentMap = datas.get(0);
                    int myStar = 0;
                    int bookCommentId = JsonUtil.getItemInt(commentMap, "pk");
                    if (bookCommentId == 0) {
                        myStar = JsonUtil.getItemInt(commentMap, "star");
                    }
                    MyBookCommentActivity.launch(v.getContext(), bookId, bookName, "", myStar, bookCommentId);
                } else {
                    MyBookCommentActivity.launch(v.getContext(), bookId, bookName, "");
                }
            }
            break;
        case R.id.tvNotInterest:
            if (v.getTag() != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> bookMap = (Map<String, Object>) v.getTag();
                notInterested(v.getContext(), bookMap);
            }
        	break;
        // This listener is attached only to the last row's footer in home mode, in setValue.
        case R.id.tvHotBook:
        	HotBooksNewActivity.launch(v.getContext(), HotBooksNewActivity.class);
        	break;
        case R.id.rb1://更多好书推荐
        	// The popup is dismissed before the tag check, so it closes even when nothing is
        	// launched.
        	dismissWindow();
        	if (v.getTag()!=null) {
        		// The tag is set on each showIndexPopup, so this passes after any popup show; the
        		// book itself is not passed on.
        		MoreRecommendBooksActivity.launch(v.getContext(), MoreRecommendBooksActivity.class);
			}
        	break;
        case R.id.rb2://不感兴趣
        	// Same request as tvNotInterest; rb2's label tells the user whether this will mark or
        	// unmark the book.
        	dismissWindow();
        	if (v.getTag()!=null) {
        		@SuppressWarnings("unchecked")
        		Map<String, Object> bookMap = (Map<String, Object>) v.getTag();
        		notInterested(v.getContext(), bookMap);
			}
        	break;
        }
    }
    
    /**
     * 不感兴趣或取消不感兴趣
     */
    private void notInterested(final Context cxt, final Map<String, Object> map) {
        int bookId = JsonUtil.getItemInt(map, "bookId");
        JsonObject jsonObject = new JsonObject();
        // The current flag picks the endpoint: 0 marks the book as not interesting, any other
        // value cancels that. The user id and book id follow as path segments, e.g. bookId 42
        // gives ".../notInterested/<userId>/42".
        int intNotInterested = JsonUtil.getItemInt(map, "notInterested");
        String url = new StringBuilder(intNotInterested == 0 ? 
        		"http://api.bookclub.example:83/Reading.svc/notInterested" 
        		:"http://api.bookclub.example:83/Reading.svc/cancelNotInterested")
                   .append("/").append(MainActivity.userId)
                   .append("/").append(bookId).toString();
        // The loading dialog is shown in onStart and dismissed in both onSuccess and onFailure.
        final Dialog dialog = Const.createAnimationDailog(cxt);
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (cxt != null) {
                    dialog.dismiss();
                    @SuppressWarnings("unchecked")
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    // If the body does not parse, the dialog is already gone and nothing else
                    // happens.
                    if (resultMap != null) {
                        String resultCode = "" + resultMap.get("M");
                        String j = "" + resultMap.get("J");
                        // Success needs both M equal to "1001" and J equal to "1"; anything else
                        // shows a failure toast.
                        if (resultCode.equals("1001") && j.equals("1")) {
                            // On success the row is removed for either endpoint, not just redrawn.
                            // List.remove drops the first element equal to this map.
                            mDataList.remove(map);
                            notifyDataSetChanged();
                        } else {
                            CustomToast.showWorningToast(cxt, "请求失败");
                        }
                    }
                }
            }
            @Override
            public void onStart() {
                if (cxt != null) {
                    dialog.show();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if (cxt != null) {
                    dialog.dismiss();
                    CustomToast.showWorningToast(cxt, "请求失败");
                }
            }
        });
    }

    /**
     * 书籍加心愿单或取消加心愿单
     */
    private void wishlistToBook(final Context cxt, final Map<String, Object> map, final int action) {
        int bookId = JsonUtil.getItemInt(map, "bookId");

        // action is the last path segment, e.g. bookId 42 with action 1 gives
        // ".../wishlistToBook/<userId>/42/1".
        String url = "http://api.bookclub.example:83/Reading.svc/wishlistToBook/" + MainActivity.userId + "/" + bookId + "/" + action;

        JsonObject jsonObject = new JsonObject();
        final Dialog dialog = Const.createAnimationDailog(cxt);
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (cxt != null) {
                    dialog.dismiss();
                    @SuppressWarnings("unchecked")
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        String resultCode = "" + resultMap.get("M");
                        String j = "" + resultMap.get("J");
                        if (resultCode.equals("1001") && j.equals("1")) {
                            // Writes the new flag into the same map that the row is bound to, so
                            // the rebind in showActionResult shows the new label and icon.
                            map.put("wishlistFlag", action);
                            notifyDataSetChanged();
                        } else {
                            CustomToast.showWorningToast(cxt, "请求失败");
                        }
                    }
                }
            }
            @Override
            public void onStart() {
                if (cxt != null) {
                    dialog.show();
                }
            }
            @Override
            public void onFailure(HttpException error, String msg) {
                if (cxt != null) {
                    dialog.dismiss();
                    CustomToast.showWorningToast(cxt, "请求失败");
                }
            }
        });
    }
    
    /**
     * Does nothing if the popup was never built or is already hidden.
     */
    private void dismissWindow() {
		if (mPopupWindow!=null && mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
		}
	}
    /**
     * Created on the first tvMore tap and kept for the adapter's life, along with rb1 and rb2.
     */
    private PopupWindow mPopupWindow;
	private void showIndexPopup(View v,Map<String, Object> bookMap) {
		
		// Closes a popup still open for another row before reshowing it for this one.
		dismissWindow();
		// Built only once, inflated with the context of the first tapped view; later calls only
		// retag and reposition it.
		if (mPopupWindow==null) {
			mPopupWindow = new PopupWindow();
			View contentView= LayoutInflater.from(v.getContext()).inflate(R.layout.popup_more, null);
			rb1 = ((TextView)contentView.findViewById(R.id.rb1));			
			rb2 = ((TextView)contentView.findViewById(R.id.rb2));
			rb1.setOnClickListener(this);
			rb2.setOnClickListener(this);
			
			mPopupWindow.setAnimationStyle(R.style.tabdown_anim_style1);
			mPopupWindow.setFocusable(true);
			mPopupWindow.update();
			mPopupWindow.setOutsideTouchable(true);
			// The popup gets a background so that, with outside touches allowed, a tap outside it
			// dismisses it.
			mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mPopupWindow.setContentView(contentView);
			// The fixed size of 120 by 80 dp holds the two entries.
			mPopupWindow.setWidth(SystemUtils.dipToPixel(v.getContext(), 120));
			mPopupWindow.setHeight(SystemUtils.dipToPixel(v.getContext(), 80));
		}
		// Retagging on every show makes rb1 and rb2 act on the book whose more button was tapped
		// last.
		rb1.setTag(bookMap);
		rb2.setTag(bookMap);	
		// The label follows the current flag, so the same entry reads as marking or unmarking.
		rb2.setText(JsonUtil.getItemInt(bookMap, "notInterested")==0?"不感兴趣":"取消不感兴趣");
		// showAsDropDown puts the popup's left edge at the anchor's left plus the offset. With
		// -107 dp and a width of 120 dp, the right edge sits 13 dp right of the more button's left
		// edge.
		int x = SystemUtils.dipToPixel(v.getContext(), 107);
		mPopupWindow.showAsDropDown(v,-x,0);
	}	

    @Override
    protected int getLayoutId() {
        // Row layout whose view ids are looked up in ViewHolder.
        return R.layout.adapter_home_recommend_book_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Casts the holder and binds the map at this position.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void setValue(AbsViewHolder holder, int position) {
        ((ViewHolder) holder).setValue(getItem(position), position);
    }

    /**
     * Holds one row's views plus the map currently bound to it. The expand toggle and the
     * line-count runnable read that map instead of capturing an item, so they act on the current
     * row after the view is recycled.
     */
    private class ViewHolder extends AbsViewHolder {
        
        // 封面图片
        ImageView ivCover;
        // 作品名称
        TextView tvName;
        // 简述，多少人读过，XXX人评论过，
        TextView tvSummary;
        //评分
        RatingBar rbar;
        /**
         * Holds the rating bar and is hidden when the book's star is 0 or missing.
         */
        LinearLayout llRating;
        // 作者：
        TextView tvAuthor;
        // 出版社：
        TextView tvPress;
        // 内容简介
        TextView tvDes;
        
        /**
         * Shown in place of the action bar when the book is marked as not interesting.
         */
        TextView tvNotInterest;
        
        LinearLayout llRead;
        LinearLayout llWishlist;
        TextView tvRead;
        TextView tvWishlist;
        /**
         * Shows the user's own star remark, and only when that star is above 0.
         */
        TextView tvBookCommentShow;
        //底部操作布局，是显示不感兴趣，还是显示读过和心愿单
        LinearLayout llBookAction;

        /**
         * Its visibility mirrors tvDes.
         */
        LinearLayout llDes;
        
        View vLine;//最后一条数据显示此条线
        TextView tvHotBook;//跳转到最近好书页面
        
        /**
         * Separator hidden on the last home row, where vLine and tvHotBook take its place.
         */
        View vSplit;
        //更多按钮
        TextView tvMore;
        /**
         * Expand or collapse toggle for the introduction, shown only when the text runs past
         * limitSize lines.
         */
        TextView tvOpen;
        
        /**
         * Set in setValue; tvOpen and run both depend on it.
         */
        Map<String, Object> currentItem;

        public ViewHolder(View view) {
            ivCover = (ImageView) view.findViewById(R.id.ivCover);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvSummary = (TextView) view.findViewById(R.id.tvSummary);
            rbar=(RatingBar) view.findViewById(R.id.rbar);
            llRating=(LinearLayout) view.findViewById(R.id.llRating);
            tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
            tvPress = (TextView) view.findViewById(R.id.tvPress);
            tvDes = (TextView) view.findViewById(R.id.tvDes);
            tvNotInterest = (TextView) view.findViewById(R.id.tvNotInterest);
            llRead = (LinearLayout) view.findViewById(R.id.llRead);
            llWishlist = (LinearLayout) view.findViewById(R.id.llWishlist);
            tvRead = (TextView) view.findViewById(R.id.tvRead);
            tvWishlist = (TextView) view.findViewById(R.id.tvWishlist);
            tvBookCommentShow = (TextView) view.findViewById(R.id.tvBookCommentShow);
            llBookAction = (LinearLayout) view.findViewById(R.id.llBookAction);

            llDes = (LinearLayout)view.findViewById(R.id.llDes);
            vLine = view.findViewById(R.id.vLine);
            tvHotBook = (TextView) view.findViewById(R.id.tvHotBook);
            vSplit = view.findViewById(R.id.vSplit);
            tvMore = (TextView) view.findViewById(R.id.tvMore);
            tvOpen = (TextView) view.findViewById(R.id.tvOpen);
            
            // Every book-info view opens the book's detail page through the adapter's onClick.
            ivCover.setOnClickListener(HomeRecommendBookAdapter.this);
            tvName.setOnClickListener(HomeRecommendBookAdapter.this);
            tvSummary.setOnClickListener(HomeRecommendBookAdapter.this);
            tvAuthor.setOnClickListener(HomeRecommendBookAdapter.this);
            tvPress.setOnClickListener(HomeRecommendBookAdapter.this);
            tvDes.setOnClickListener(HomeRecommendBookAdapter.this);
            
            llRead.setOnClickListener(HomeRecommendBookAdapter.this);
            llWishlist.setOnClickListener(HomeRecommendBookAdapter.this);
            tvMore.setOnClickListener(HomeRecommendBookAdapter.this);
            tvOpen.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentItem!=null) {
						// 在展开(1)和收起(0)之间切换
						int itemBool = JsonUtil.getItemInt(currentItem, "isall");
						// 1 becomes 0 (collapse) and 0 becomes -1, then 1 (expand). The value is
						// stored in the map so the state survives rebinding, and
						// notifyDataSetChanged reposts run to apply it.
						itemBool--;
						if (itemBool<0) {
							itemBool =1;
						}
						currentItem.put("isall", itemBool);
						
						notifyDataSetChanged();
					}
				}
			});
        }
        // 简介排版完成后，根据行数决定是否显示展开/收起按钮
        private final Runnable run = new Runnable() {
            @Override
            public void run() {
                // Posted to tvDes after setText, so it runs after layout when getLineCount
                // reflects the full text.
                if (tvDes == null) {
                    return;
                }

                int lineCount = tvDes.getLineCount();
                // The full count is saved in the map because a collapsed TextView reports at most
                // limitSize lines. Without this, a collapsed row would lose its toggle on its next
                // bind.
                if (lineCount > limitSize) {
                    currentItem.put("txtline", lineCount);
                }
                int itemlineCount = JsonUtil.getItemInt(currentItem, "txtline");

                // E.g. an 8-line introduction stores txtline 8. With isall 0 it shows 5 lines and
                // "expand"; after the toggle it shows all 8 lines and "collapse".
                if (itemlineCount>limitSize) {
					 tvOpen.setVisibility(View.VISIBLE);     	                
					 if (JsonUtil.getItemInt(currentItem, "isall")==0) {
						 tvDes.setMaxLines(limitSize);
						 tvOpen.setText("展开");
					 }else {
						 // The expanded text is set again as HTML, while showBookInfo sets the
						 // plain string.
						 tvDes.setText(Html.fromHtml(introduction));
						 tvDes.setMaxLines(Integer.MAX_VALUE);
						 tvOpen.setText("收起");
					 }
				}else {
					// Short texts hide the toggle and clear its label, so a recycled row keeps no
					// old label.
					tvOpen.setVisibility(View.GONE);	
					tvOpen.setText("");	
				}
            }

        };
        /**
         * The introduction line count above which a row gets the toggle and is collapsed to this
         * many lines.
         */
        private int limitSize = 5;
        /**
         * Introduction of the row bound last, read later by run.
         */
        private String introduction;
        
        public void setValue(Map<String, Object> item, int position) {
            // currentItem is assigned after showBookInfo posts run. This still works because run
            // executes later on the main thread, after setValue returns.
            showBookInfo(item);
            showActionResult(item);   
            
            currentItem = item;
            // Defaults are reset on every bind because row views are recycled.
            vSplit.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.GONE);
            tvHotBook.setVisibility(View.GONE);
            tvMore.setVisibility(mComeFrom==0?View.VISIBLE:View.GONE);
            // Only in home mode, and only for the last list element, does the row show vLine and
            // the hot-books link instead of vSplit. E.g. with 10 items, only the tenth row does.
            if (mComeFrom ==0 && mDataList.get(mDataList.size()-1).equals(item)) {
                vSplit.setVisibility(View.GONE);
                vLine.setVisibility(View.VISIBLE);
                tvHotBook.setVisibility(View.VISIBLE);
                tvHotBook.setOnClickListener(HomeRecommendBookAdapter.this);
            }
        }

        private void showActionResult(Map<String, Object> item) {
            // Everything is hidden first so that a recycled row does not keep the previous book's
            // actions.
            tvNotInterest.setVisibility(View.GONE);
            llBookAction.setVisibility(View.GONE);
            llRead.setVisibility(View.GONE);
            llWishlist.setVisibility(View.GONE);
            tvBookCommentShow.setVisibility(View.GONE);

            // Tags let onClick recover this book from the read and wishlist buttons.
            llRead.setTag(item);
            llWishlist.setTag(item);

            // Only the value 1 counts as not interested. Then only the notice text is shown, with
            // no read or wishlist buttons.
            boolean isNotInterested = JsonUtil.getItemInt(item, "notInterested") == 1 ? true : false;
            if (isNotInterested) {
                tvNotInterest.setText("这本书以后将不再推荐");
                tvNotInterest.setVisibility(View.VISIBLE);
            } else {
                llBookAction.setVisibility(View.VISIBLE);
                llRead.setVisibility(View.VISIBLE);
                String myBookCommentArrayJson = JsonUtil.getItemString(item, "myBookCommentArrayJson");
                // The book counts as read when the comment array string is neither empty nor "[]".
                boolean isReaded = !TextUtils.isEmpty(myBookCommentArrayJson) && !myBookCommentArrayJson.equals("[]") ? true : false;
                // Read rows get a gray label, a left icon and no padding; unread rows get a red
                // label, a right icon and small padding.
                llRead.setBackgroundResource(isReaded ? R.drawable.xml_cbxtext_bg : R.drawable.xml_border_read_book);
                
                tvRead.setTextColor(tvRead.getResources().getColor(isReaded ? R.color.text_light_gray : R.color.red));
                
                Drawable drawable;
                if (isReaded) {
                	drawable = tvRead.getResources().getDrawable(R.drawable.home_readed);
                	drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                	tvRead.setCompoundDrawablePadding(0);
                    tvRead.setCompoundDrawables(drawable, null, null, null);
                	tvRead.setText("已读");
				}else {
					drawable = tvRead.getResources().getDrawable(R.drawable.book_unread_init);
                	drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                	tvRead.setCompoundDrawablePadding(SystemUtils.px2dip(
                                tvRead.getContext(), 4.0F));
                    tvRead.setCompoundDrawables(null, null, drawable, null);
                	tvRead.setText("读过");
				}
                
                // For read books, the first comment's star is turned into a remark by BookUtils,
                // and only when it is above 0.
                if (isReaded) {
                    @SuppressWarnings("unchecked")
                    List<Map<String, Object>> myComments = JsonUtil.jsonToList(myBookCommentArrayJson);
                    Map<String, Object> commentMap = myComments.get(0);
                    int myStar = JsonUtil.getItemInt(commentMap, "star");
                    if (myStar > 0) {
                        String strMyStarDes = BookUtils.getStarRemark(myStar, "");
                        tvBookCommentShow.setVisibility(View.VISIBLE);
                        tvBookCommentShow.setText(String.format("我的评价: %s", strMyStarDes));
                    }
                } else {
                	// The wishlist button appears only for unread books. Flag 1 shows the added
                	// label and the selected icon; any other value shows the add label.
                	llWishlist.setVisibility(View.VISIBLE);
                	int wishlistFlag = JsonUtil.getItemInt(item, "wishlistFlag");
                	tvWishlist.setText(wishlistFlag == 1 ? "已加心愿单" : "加心愿单");
                	drawable = tvWishlist.getResources().getDrawable(
                            wishlistFlag == 1 ? R.drawable.sin_read_want_read_select : R.drawable.sin_read_want_read);
                	drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                            drawable.getMinimumHeight());
                    tvWishlist.setCompoundDrawables(drawable, null, null, null);
                }
            }
        }

        private void showBookInfo(Map<String, Object> item) {
            // Every clickable view gets the row map as its tag, which onClick casts back.
            ivCover.setTag(item);
            tvName.setTag(item);
            tvSummary.setTag(item);
            tvAuthor.setTag(item);
            tvPress.setTag(item);
            tvDes.setTag(item);
            
            tvMore.setTag(item);
            
            // The cover is requested at 160 by 240 through the image loader.
            HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"), 160, 240), ivCover,
                    HImageLoader.createOptions(0, 0));
            tvName.setText(JsonUtil.getItemString(item, "name"));
            
            //图书已评星
            String strStar= JsonUtil.getItemString(item, "star");
            final float star;
            // An empty star string counts as 0 and hides the rating; otherwise it is parsed, e.g.
            // "3.5" shows 3.5 stars.
            if (TextUtils.isEmpty(strStar)) {
            	star =0;
			}else{
				star = Float.parseFloat(strStar);
			}    
            if (star == 0) {
            	llRating.setVisibility(View.GONE);
            }else{
            	llRating.setVisibility(View.VISIBLE);
                rbar.setRating(star);     
            }
            final int hasThisBookUserCount = JsonUtil.getItemInt(item, "hasThisBookUserCount");
            final int scoreCount = JsonUtil.getItemInt(item, "scoreCount");
            final int favoriteCount = JsonUtil.getItemInt(item, "favoriteCount");
            final int commentCount = JsonUtil.getItemInt(item, "commentCount");
            // The summary shows when the owner, score or comment count is above 0. favoriteCount
            // goes into the text but does not affect visibility.
            tvSummary.setVisibility(hasThisBookUserCount > 0 || scoreCount > 0 || commentCount > 0 ? View.VISIBLE : View.GONE);
            tvSummary.setText(BookUtils.getBookSummary(hasThisBookUserCount, scoreCount, commentCount, favoriteCount));

            String strAuthor = JsonUtil.getItemString(item, "author");
            String strPress = JsonUtil.getItemString(item, "press");

            // Author and press rows are hidden when their strings are empty.
            tvAuthor.setVisibility(TextUtils.isEmpty(strAuthor) ? View.GONE : View.VISIBLE);
            tvAuthor.setText(strAuthor);
            tvPress.setVisibility(TextUtils.isEmpty(strPress) ? View.GONE : View.VISIBLE);
            tvPress.setText(strPress);

            introduction = JsonUtil.getItemString(item, "introduction");
            
            if (!TextUtils.isEmpty(introduction)) {
                tvDes.setVisibility(View.VISIBLE);
				// maxLines is reset before setText so the line count that run measures is the full
				// one, not one capped by a previous row's collapse.
				tvDes.setMaxLines(Integer.MAX_VALUE);
				tvDes.setText(introduction);
                tvDes.post(run);
            } else {
                tvDes.setVisibility(View.GONE);
            }
            // The description container follows tvDes, so an empty introduction hides the whole
            // block.
            llDes.setVisibility(tvDes.getVisibility());
        }
    }

}
