/*
 * Binds book-review rows for a list: each row shows the book cover and title, the reviewer, the
 * rating, reading-way text, feature tags, the review text, pictures, nested comments, and vote and
 * comment counts. The nested ViewHolder finds its views once and sends most taps to the adapter's
 * shared onClick. In setValue it stores the row's map as each clickable view's tag, so the handler
 * can read ids from that map. A vote tap changes the map and the counter at once, then sends the
 * new state to the server and reverses the change if the request fails or the reply is rejected.
 * Taps are acted on only when ExitUtil reports the tapped view's activity as the current page.
 */
package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.LookPhotoActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.book.ShareBookCardActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SpaceUtils;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RecommentBookAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
	Context context;
	public RecommentBookAdapter(int id, Context context) {
		this.context = context;
	}
	/**
	 * Number of review lines shown before the text is cut and the expand button tvOpen appears;
	 * every holder shares this value.
	 */
	private static int wordLineNum=5;

	@Override
	public void onClick(View v) {
		// The view's context is cast to BaseActivity, so every view wired to this listener must
		// sit in a BaseActivity; taps are dropped unless that activity is the current page.
		if(ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext())){
			switch(v.getId()){
			case R.id.tvName:
			case R.id.ivHead:
				// Head, name, title and cover carry the row map under R.id.tag_id, while the other
				// views carry it as the plain tag; a view with no tag is ignored.
				if (v.getTag(R.id.tag_id) != null) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>)v.getTag(R.id.tag_id);
					onIconClick(v.getContext(),JsonUtil.getItemInt(map, "userId"));
				}
				break;
				
			case R.id.ivCover:
			case R.id.tvTitle:
				if (v.getTag(R.id.tag_id) != null) {
					@SuppressWarnings("unchecked")
					Map<String, Object> map = (Map<String, Object>)v.getTag(R.id.tag_id);
					BookInfoActivity.launch(v.getContext(),JsonUtil.getItemInt(map, "bookId"));
				}
				break;
			case R.id.tvShare:
				if (v.getTag() != null&&v.getContext()!= null&&v.getContext() instanceof BaseActivity) {
					Map<String, Object> item = (Map<String, Object>)v.getTag();
					ShareBookCardActivity.launch(v.getContext(),JsonUtil.getItemInt(item, "pk"),1);
				}
				break;
			// Tapping the text, the comment count or the total opens the single-review page for
			// the row's pk with no target user (0 and an empty name), the same call that tvOpen
			// makes below.
			case R.id.tvContent:
			case R.id.tvComment:
			case R.id.tvTotal:
				if (v.getTag() != null) {
					TCAgent.onEvent(v.getContext(), "查看单个书评", "更多书评列表");
					Map<String, Object> map = (Map<String, Object>)v.getTag();
					SingleBookCommentActivity.launch(v.getContext(),JsonUtil.getItemInt(map, "pk"),0,"",0);
				}
				break;
			case R.id.tvOpen:
				if (v.getTag() != null) {
					Map<String, Object> map = (Map<String, Object>)v.getTag();
					SingleBookCommentActivity.launch(v.getContext(),JsonUtil.getItemInt(map, "pk"),0,"",0);
				}
				break;
			case R.id.tvPraiseNum:
				if(v.getTag()!=null){
					// Voting needs a login: an empty or zero userId sends the user to the login
					// page instead and leaves the count untouched.
					if(StringUtil.isEmptyOrZero(MainActivity.userId)){
						MainActivity.mainActivity.toLogin((BaseActivity)v.getContext());
					}else{
						TCAgent.onEvent(v.getContext(), "书评点赞label", "个人主页书评列表");
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) v.getTag();
						// The toggle runs before the request so the label changes at once, and so
						// that voteBookComment reads the already flipped vote as the state to
						// send.
						changeVoteImageNum(map,(TextView) v,true);
						voteBookComment(v.getContext(), map,(TextView) v);
					}
				}
				break;
			}
		}
	}
	/**
	 * Flips the map's vote between 1 and 0 (any value other than 0 becomes 0) and moves voteCount
	 * by one in the same direction, never below 0. For example, vote 0 with count 4 becomes vote 1
	 * with count 5, and a second call restores 0 and 4. Writing the values back into the map keeps
	 * the state for when the row is bound again.
	 */
	private void changeVoteImageNum(Map<String, Object> map,TextView v,boolean showAnimation){
		int vote = JsonUtil.getItemInt(map,"vote");
		int voteCount = JsonUtil.getItemInt(map, "voteCount");
		vote = vote==0?1:0;
		voteCount+=(vote==1?1:-1);
		if(voteCount<0){
			voteCount=0;
		}
		map.put("vote", vote);
		map.put("voteCount", voteCount);
		// Views are recycled, so the label is redrawn only if it still shows this map; otherwise
		// only the map changes and the label now showing another row is left alone.
		if(v.getTag()==map){
			BookUtils.bindVoteNum(v, vote==1?true:false, voteCount);
		}
		// Rollback calls pass false, so a reversal is not animated.
		if(showAnimation){
			BookUtils.changeAnimation(v);
		}
	}
	/**
	 * Sends the map's current vote, already flipped by the caller, with the user id and the review
	 * pk in the URL path; an empty JSON object is the body.
	 */
	private void voteBookComment(final Context cxt, final Map<String, Object> map, final TextView v) {
		int vote = JsonUtil.getItemInt(map,"vote");
		String url = "http://www.app-host.example:83/Reading.svc/voteBookComment2/"+MainActivity.userId+"/"+JsonUtil.getItemInt(map, "pk")+"/"+vote;
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url,jsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(cxt==null){
					return;
				}
				// If jsonToMap returns null, the optimistic change stays as it is; only a parsed
				// reply whose M is not 1001 reverts it.
				Map<String,Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
				if(resultMap!=null){
					// Undo the optimistic vote change when the server rejects it
					if(!(resultMap.get("M")+"").equals("1001")){
						CustomToast.showWorningToast(cxt, "请求失败！");
						changeVoteImageNum(map,v,false);
						return;
					}
				}
			}

			@Override
			public void onStart() {
				if (cxt == null) {
					return;
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (cxt == null) {
					return;
				}
				// A network failure reverts the toggle without animation, so the label and the map
				// return to their state before the tap.
				changeVoteImageNum(map,v,false);
			}
		});
	}
	  
	@Override
	protected int getLayoutId() {
		return R.layout.adapter_recommentbook_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	/**
	 * Holds one row's views and the two inner adapters for pictures and comments; it is created
	 * once per inflated row and then bound again through setValue.
	 */
	public class ViewHolder extends AbsViewHolder {
		ImageView ivHead;
		ImageView ivCover;
		TextView tvTitle;
		TextView tvName;
		public LinearLayout llTags;
		public LinearLayout llYears;
		TextView tvType;
		TextView tvContent;
		TextView tvTime;
		TextView tvPraiseNum;
		TextView tvFeature;
		TextView tvComment;
		TextView tvShare;
		View vVerticalLine;
		private String commentContent;
		RatingBar rbar;
		TextView tvOpen;
		public View viewRecommendBookSplit;
		ImageView ivGoodComment;
	    GridView mGridView;
	    SquareImgAdapter mImgAdapter;
	    
	    ListView vlist;
	    DiscussTypeAdapter.VItemAdapter2 mItemAdapter;

		public ViewHolder(View view) {
			ivHead = (ImageView) view.findViewById(R.id.ivHead);
			ivCover = (ImageView) view.findViewById(R.id.ivCover);
			tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			tvName = (TextView) view.findViewById(R.id.tvName);
			
			llTags = (LinearLayout) view.findViewById(R.id.llTags);
			llYears = (LinearLayout) view.findViewById(R.id.llYears);
			tvType = (TextView) view.findViewById(R.id.tvType);
			tvContent = (TextView) view.findViewById(R.id.tvContent);
			tvTime = (TextView) view.findViewById(R.id.tvTime);
			tvPraiseNum = (TextView) view.findViewById(R.id.tvPraiseNum);
			tvFeature = (TextView) view.findViewById(R.id.tvFeature);
			tvComment = (TextView) view.findViewById(R.id.tvComment);
			tvShare = (TextView) view.findViewById(R.id.tvShare);
			vVerticalLine = view.findViewById(R.id.vVerticalLine);
			rbar = (RatingBar) view.findViewById(R.id.rbar);
			tvOpen = (TextView) view.findViewById(R.id.tvOpen);
			viewRecommendBookSplit = view.findViewById(R.id.viewRecommendBookSplit);
			ivGoodComment = (ImageView) view.findViewById(R.id.ivGoodComment);
			mGridView = (GridView) view.findViewById(R.id.gridview);
	        mImgAdapter = new SquareImgAdapter();
	        mGridView.setAdapter(mImgAdapter);
	        
	        vlist = (ListView) view.findViewById(R.id.vlist);
	        mItemAdapter = new DiscussTypeAdapter.VItemAdapter2();
	        vlist.setAdapter(mItemAdapter);
	        
	        vlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// arg2 is the tapped comment's position; the page opens for this row's review
					// pk, read from singleMap as set in setValue, and is aimed at that comment's
					// user.
					List<Map<String, Object>> datas = mItemAdapter.getData();
					if(datas!=null&&datas.size()>0){
						if(StringUtil.isEmptyOrZero(MainActivity.userId)){
							MainActivity.mainActivity.toLogin((BaseActivity)arg1.getContext());
						}else{
							TCAgent.onEvent(arg1.getContext(), "查看单个书评", "更多书评列表");
							SingleBookCommentActivity.launch(arg1.getContext(),JsonUtil.getItemInt(singleMap, "pk"),
									JsonUtil.getItemInt(datas.get(arg2), "userId"),
									JsonUtil.getItemString(datas.get(arg2), "userName"),
									0
									);
						}
					}
				}
			});
	        
	        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	            	// Builds the full URL list of every picture in the row and opens the viewer at
	            	// the tapped one, so the viewer can page through all of them.
	            	List<Map<String, Object>> datas = mImgAdapter.getData();
		        	if(datas!=null&&datas.size()>0){
		        		String pic = HImageLoader.getImgUrl(JsonUtil.getItemString(datas.get(arg2), "fileName"));
		        		ArrayList<String> pics = new ArrayList<String>();
		        		for(Map<String, Object> map:datas){
		        			pics.add(HImageLoader.getImgUrl(JsonUtil.getItemString(map, "fileName")));
		        		}
		        		LookPhotoActivity.launch(arg1.getContext(), pic, pics);
		        	}
	            }
	        });
	        tvTitle.setOnClickListener(RecommentBookAdapter.this);
			ivHead.setOnClickListener(RecommentBookAdapter.this);
			tvName.setOnClickListener(RecommentBookAdapter.this);
			tvContent.setOnClickListener(RecommentBookAdapter.this);
			tvPraiseNum.setOnClickListener(RecommentBookAdapter.this);
			tvComment.setOnClickListener(RecommentBookAdapter.this);
			tvShare.setOnClickListener(RecommentBookAdapter.this);
			ivCover.setOnClickListener(RecommentBookAdapter.this);
			tvOpen.setOnClickListener(RecommentBookAdapter.this);
		}
		// Shows the expand button when the content exceeds the line limit, then truncates it
		private final Runnable run = 
				new Runnable() {
					@Override
					public void run() {
						if(tvContent!=null){
							// This runs after the text view has laid out the full text, so
							// getLineCount is the real count: with 7 lines tvOpen shows and the
							// text is cut to 5, and with 4 lines tvOpen is hidden.
							tvOpen.setVisibility(tvContent.getLineCount()>wordLineNum?View.VISIBLE:View.GONE);
							tvContent.setMaxLines(wordLineNum);
						}
					}
        };
        /**
         * The row's map from the last non-null setValue, read by the comment list's click handler.
         */
        Map<String, Object> singleMap;
		@Override
		public void setValue(Map<String, Object> item) {
			// Tags are set even for a null item, which clears them, so taps on that row find no
			// map and are ignored.
			tvPraiseNum.setTag(item);
			tvComment.setTag(item);
			tvShare.setTag(item);;
			tvContent.setTag(item);
			tvTime.setTag(item);
			ivHead.setTag(R.id.tag_id, item);
			tvName.setTag(R.id.tag_id, item);
			tvTitle.setTag(R.id.tag_id, item);
			ivCover.setTag(R.id.tag_id, item);
			tvOpen.setTag(item);
			// With a null item the remaining views keep whatever they last showed.
			if(item!=null){
				singleMap = item;
				vVerticalLine.setVisibility(View.VISIBLE);
				tvShare.setVisibility(View.VISIBLE);
				HImageLoader.displayImage(HImageLoader.getImgUrl(JsonUtil.getItemString(item, "frontCover")), ivCover, HImageLoader.createOptions(0, 0),width,height);
				setIcon(JsonUtil.parseInt(item.get("userId")),JsonUtil.getItemString(item, "userPicture"), ivHead, 0, 0);
				tvTitle.setText(JsonUtil.getItemString(item, "bookName"));
				tvName.setText(JsonUtil.getItemString(item, "userName"));
				String strChildJson  = JsonUtil.getItemString(item, "childDataArrayJson");
				// An empty string or the empty JSON array "[]" hides the years row; any other
				// value is drawn into llYears.
				if(!TextUtils.isEmpty(strChildJson)&&!strChildJson.equals("[]")){
					llYears.setVisibility(View.VISIBLE);
					SpaceUtils.createChildData(llYears, strChildJson,2);
				}else{
					llYears.setVisibility(View.GONE);
				}
				// A missing or non-numeric "star" throws inside parseFloat and is caught, clearing
				// the bar.
				try {
					rbar.setRating(Float.parseFloat(JsonUtil.getItemString(item, "star")));
				} catch (Exception e) {
					e.printStackTrace();
					rbar.setRating(0);
				}
				ivGoodComment.setVisibility(JsonUtil.getItemInt(item, "recommendFlag")==1?View.VISIBLE:View.GONE);
				String readingWay=BookUtils.getReadingWay(JsonUtil.getItemString(item, "readingWay"));
				String versionFeatures=BookUtils.getVFeatures(JsonUtil.getItemString(item, "versionFeatures"));
				// The slash joins the two parts only when both are non-empty: "A" and "B" give
				// "A/B", while an empty versionFeatures leaves readingWay alone. An empty result
				// hides tvType.
				if(!TextUtils.isEmpty(readingWay)&&!TextUtils.isEmpty(versionFeatures)){
					readingWay+="/"+versionFeatures;
				}
				tvType.setText(readingWay);
				tvType.setVisibility(TextUtils.isEmpty(readingWay)?View.GONE:View.VISIBLE);
				String strFeatures = JsonUtil.getItemString(item, "bookFeaturesArrayJson");
				BookUtils.bindBookFeature(tvFeature,strFeatures);
				commentContent = JsonUtil.getItemString(item, "content");
				// The line cap is lifted before the text is set, so a recycled view that was cut
				// to five lines measures the full review; posting run defers the line check until
				// after layout.
				tvContent.setMaxLines(Integer.MAX_VALUE);
				tvContent.setText(commentContent);
				tvContent.post(run);
				String strTime = JsonUtil.getItemString(item, "createTimeDisplayString");
				tvTime.setText(strTime);
				int vote = JsonUtil.getItemInt(item,"vote");
				int voteCount = JsonUtil.getItemInt(item, "voteCount");
				BookUtils.bindVoteNum(tvPraiseNum,vote==1?true:false,voteCount);
				int commentCount = JsonUtil.getItemInt(item, "commentCount");
				BookUtils.bindCommentNum(tvComment, commentCount);
				llTags.setVisibility(View.GONE);
				mImgAdapter.setData(JsonUtil.jsonToList(JsonUtil.getItemString(item, "pictureInfoArrayJson")));
				List<Map<String, Object>> listComment= JsonUtil.jsonToList(JsonUtil.getItemString(item, "commentArrayJson"));
				// The comment list is hidden when it is empty or null, but its adapter still
				// receives the list, so no comments from an earlier row remain.
				vlist.setVisibility((listComment!=null&&listComment.size()>0)?View.VISIBLE:View.GONE);
				mItemAdapter.setData(listComment);
			}
		}
	}
}
