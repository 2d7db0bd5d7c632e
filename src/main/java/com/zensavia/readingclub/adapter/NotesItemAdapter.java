/*
 * Lists notes, each with its author, a summary of the author's children, a date, foldable content,
 * a picture grid, a nested comment list, and vote and comment counters. The adapter itself is the
 * click listener for the header and counter views. setValue tags each view with the row map: the
 * avatar and name under R.id.tag_id, the others in the plain tag. onClick reads the map back from
 * the tapped view to open a profile, open the note or toggle a vote. A vote is applied
 * optimistically: changeVoteImageNum flips "vote" and "voteCount" in the shared map and redraws,
 * then vote sends the request and flips the values back if it fails. Row maps are changed in
 * place, so this state outlives view recycling.
 */
package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.LookPhotoActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.activity.togetherread.SingleNotesActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**笔记列表的 adapter*/
public class NotesItemAdapter extends BaseListAdapter<Map<String,Object>> implements View.OnClickListener{
	
	/**
	 * Controls the llMoreHead block in every row, which is visible only when this is 1.
	 */
	private int mComeFrom = 1;
	public NotesItemAdapter(int comeFrom){
		this.mComeFrom = comeFrom;
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ivHead:
		case R.id.tvName:  //头像，名字跳到个人主页
			// The avatar and name carry the map under R.id.tag_id, and the other views use the
			// untagged slot, which is why the two groups read different tags.
			if(v.getTag(R.id.tag_id)!=null){
				Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
				onIconClick(v.getContext(), JsonUtil.getItemInt(map, "userId"));
			}
				break;
		case R.id.tvContent:
		case R.id.tvOpen:
        case R.id.tvTitle:
		case R.id.tvComment:  //跳到笔记详情
			if(v.getTag()!=null){
				Map<String, Object> map = (Map<String, Object>) v.getTag();
				// Opens the note by "pk" with 0, "" and 0 as the other arguments, whereas taps in
				// the comment list pass the commenter's id and name.
				SingleNotesActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"),0,"",0);
			}
				break;

		case R.id.tvPraiseNum: //赞
			if(v.getTag()!=null){
				Map<String, Object> map = (Map<String, Object>) v.getTag();
				// The map is toggled before the request, so vote() reads the new state and sends
				// it as the last path segment.
				changeVoteImageNum(map, (TextView)v,true);
				vote(v.getContext(),map,(TextView)v);
			}
			break;
		default:
		        break;
		}		
	}
	
	/**
	 * Flips "vote" between 0 and 1 and moves "voteCount" by one with a floor of zero. For example,
	 * vote 0 and count 5 become 1 and 6, and vote 1 and count 0 become 0 and 0. Any stored value
	 * other than 0 counts as voted.
	 */
	private void changeVoteImageNum(Map<String, Object> map,TextView v,boolean isAnim) {
		int vote = JsonUtil.getItemInt(map, "vote");
		int voteCount = JsonUtil.getItemInt(map, "voteCount");
		if (vote == 0) {
			vote = 1;
		} else {
			vote = 0;
		}
		voteCount += (vote == 1 ? 1 : -1);
		if(voteCount<0)voteCount=0;
		map.put("vote", vote);
		map.put("voteCount", voteCount);
		
		// Redraws only if the view still shows this map. If the row was recycled for another note,
		// the map is still updated but that view keeps its own numbers.
		if(v.getTag()==map){
			BookUtils.bindVoteNum(v, vote == 1, voteCount);
		}
		if(isAnim){
			 BookUtils.changeAnimation(v);
		}
	}
	
	/**
	 * Sends a GET whose path holds the current user id, a fixed segment, the note's "pk" and the
	 * new vote state. The JSON body is always an empty object.
	 */
	private void vote(final Context cxt,final Map<String, Object> map,final TextView v){
		int vote = JsonUtil.getItemInt(map, "vote");
		String url = "http://www.reading.example:83/Reading.svc/vote/"
				+ MainActivity.userId
				+ "/18"
				+ "/" + JsonUtil.getItemInt(map, "pk")
				+ "/" + vote;
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(cxt==null) return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						// Any parsed reply whose M is not "1001" toggles again without animation
						// to undo the optimistic change. An unparseable reply leaves the toggled
						// state in place; onFailure undoes it as well.
						if(resultMap!=null && !(resultMap.get("M")+"").equals("1001")){
							CustomToast.showWorningToast(cxt, "请求失败！");
							changeVoteImageNum(map,v,false);
						}										
					}

					@Override
					public void onStart() {
						if(cxt==null) return;
					}
					@Override
					public void onFailure(HttpException error, String msg) {
						if(cxt==null) return;
						CustomToast.showWorningToast(cxt, "请求失败！");
						// Undoes the optimistic toggle without animation. The same map and view
						// are passed, so the redraw is again skipped if the view has been rebound.
						changeVoteImageNum(map,v,false);
					}
				});
	}

	

	
	@Override
	protected int getLayoutId() {
		return R.layout.adapter_notes_item;
	}
	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}
	/**笔记条目的ViewHolder */
	protected class ViewHolder extends AbsViewHolder {
		/**
		 * The number of content lines shown while the text is folded.
		 */
		private int limitSize = 3;
		/**
		 * The map bound to this row. The comment-list click reads its "pk", and the fold runnable
		 * caches "txtline" in it.
		 */
		Map<String, Object> singleMap;
		LinearLayout llMoreHead;
		TextView tvTitle;
		ImageView ivHead;
		GridView mGridView;
		SquareImgAdapter mImgAdapter;
		TextView tvName,tvContent,tvDate,tvPraiseNum,tvComment,tvOpen,tvCommentYear;
		ListView vlist;
		DiscussTypeAdapter.VItemAdapter mItemAdapter;
		public ViewHolder(View view) {
			llMoreHead = (LinearLayout)view.findViewById(R.id.llMoreHead);
			tvTitle = (TextView)view.findViewById(R.id.tvTitle);
			ivHead = (ImageView)view.findViewById(R.id.ivHead);
			tvName = (TextView)view.findViewById(R.id.tvName);
			tvCommentYear = (TextView)view.findViewById(R.id.tvCommentYear);
			tvDate = (TextView)view.findViewById(R.id.tvDate);
			tvContent = (TextView)view.findViewById(R.id.tvContent);
			tvPraiseNum = (TextView)view.findViewById(R.id.tvPraiseNum);
			tvComment = (TextView)view.findViewById(R.id.tvComment);
			tvOpen = (TextView)view.findViewById(R.id.tvOpen);
			mGridView = (GridView)view.findViewById(R.id.gridview);
			mImgAdapter = new SquareImgAdapter();
			mGridView.setAdapter(mImgAdapter);
			vlist = (ListView)view.findViewById(R.id.vlist);
			mItemAdapter = new DiscussTypeAdapter.VItemAdapter();
			vlist.setAdapter(mItemAdapter);
			
			vlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Ignores taps while the nested adapter has no data. Otherwise it opens the
					// note with the tapped comment's author id and name.
					List<Map<String, Object>> datas = mItemAdapter.getData();
					if(datas!=null && datas.size()>0){
						Map<String, Object> itemMap = mItemAdapter.getItem(position);
						SingleNotesActivity.launch(view.getContext(), JsonUtil.getItemInt(singleMap, "pk"), 
								JsonUtil.getItemInt(itemMap, "userId"), JsonUtil.getItemString(itemMap, "userName"), 0);
					}
				}
			});
			
			mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Builds the URL list from every "fileName", so the viewer can page through
					// all pictures, starting at the tapped one.
					List<Map<String, Object>> datas = mImgAdapter.getData();
					if(datas!=null && datas.size()>0){
						String pic = HImageLoader.getImgUrl(JsonUtil.getItemString(datas.get(position), "fileName"));
						ArrayList<String> pics = new ArrayList<String>();
						for(Map<String, Object> map:datas){
							pics.add(HImageLoader.getImgUrl(JsonUtil.getItemString(map, "fileName")));
						}
						LookPhotoActivity.launch(view.getContext(), pic, pics);
					}
				}
			});
	        llMoreHead.setVisibility(mComeFrom ==1?View.VISIBLE:View.GONE);
	        
			ivHead.setOnClickListener(NotesItemAdapter.this);
			tvName.setOnClickListener(NotesItemAdapter.this);
			tvContent.setOnClickListener(NotesItemAdapter.this);
			tvTitle.setOnClickListener(NotesItemAdapter.this);
			tvComment.setOnClickListener(NotesItemAdapter.this);
			tvOpen.setOnClickListener(NotesItemAdapter.this);
			tvPraiseNum.setOnClickListener(NotesItemAdapter.this);
			//内容超过limitSize行时折叠，并显示展开按钮
			run = new Runnable() {
				@Override
				public void run() {
					// This runs after layout, via post, so getLineCount is measured. setValue
					// lifts the line limit before posting, so the count is the full one; it is
					// also cached as "txtline" in the row map.
					if(tvContent!=null){
						// Only a count above limitSize is cached. With limitSize 3, a 5-line text
						// stores 5, shows tvOpen and is clamped to 3 lines. A 2-line text hides
						// tvOpen unless the map already holds a larger "txtline".
						if(tvContent.getLineCount() > limitSize){
							singleMap.put("txtline", tvContent.getLineCount());
						}
						int line = JsonUtil.getItemInt(singleMap, "txtline");
						if(line>limitSize){
							tvOpen.setVisibility(View.VISIBLE);
							tvContent.setMaxLines(limitSize);
						}else{
							tvOpen.setVisibility(View.GONE);
						}
					}
				}
			};
		}
		
		@Override
		public void setValue(Map<String, Object> item) {
			// Tags are set before the null check, so a null row clears them and onClick then skips
			// taps on these views.
			ivHead.setTag(R.id.tag_id, item);
			tvName.setTag(R.id.tag_id, item);
			singleMap = item;
			tvPraiseNum.setTag(item);
			tvComment.setTag(item);
			tvContent.setTag(item);
			tvOpen.setTag(item);
            tvTitle.setTag(item);

			if (item != null) {
                String strTitle = String.format("%s: %s",
                        JsonUtil.getItemString(item, "learningGroupLevelCode"),
                        JsonUtil.getItemString(item, "learningGroupLevelTitle"));
                tvTitle.setText(strTitle);

				setIcon(JsonUtil.parseInt(item.get("userId")),
						JsonUtil.getItemString(item, "userPicture"), ivHead, 0,
						0);
				tvName.setText(JsonUtil.getItemString(item, "userName"));
				
				// Shows at most the first two children, since the loop stops at index 2. Each
				// appears as a colored gender symbol and an age string, separated by two spaces.
				// daughterOrSon 1 gives the pink symbol, and any other value gives the blue one.
				List<Map<String, Object>> childs = JsonUtil.jsonToList(JsonUtil.getItemString(item, "userChildArrayJson"));
				if(childs!=null && childs.size()>0){
					String strChilds = "";
					for(int i=0;i<childs.size();i++){
						if(i>1) break;
						Map<String, Object> childMap = childs.get(i);
						int daughterOrSon = JsonUtil.getItemInt(childMap, "daughterOrSon");
						if(!TextUtils.isEmpty(strChilds)){
							strChilds+="  ";
						}
						strChilds+= (daughterOrSon==1?"<font color='#FFC0CB'>&#9792;</font>":"<font color='#10AEFF'>&#9794;</font>");
						strChilds+= DateUtils.calculateReadingChildAge(JsonUtil.getItemInt(childMap, "ageInMonth"));
					}
					tvCommentYear.setText(Html.fromHtml(strChilds));
					tvCommentYear.setVisibility(View.VISIBLE);
				}else{
					tvCommentYear.setVisibility(View.GONE);
				}

				tvDate.setText(JsonUtil.getItemString(item,"createDate"));
                String strContent = JsonUtil.getItemString(item, "content");
                if (!TextUtils.isEmpty(strContent)) {
                    tvContent.setText(strContent);
                    // Lifts any clamp left by a recycled row so the posted runnable measures the
                    // full text and reapplies the clamp when needed.
                    tvContent.setMaxLines(Integer.MAX_VALUE);
                    tvContent.setVisibility(View.VISIBLE);
                    tvContent.post(run);
                } else {
                    // With no content, both the text and the expand button are hidden and no
                    // measurement is posted.
                    tvContent.setVisibility(View.GONE);
                    tvOpen.setVisibility(View.GONE);
                }
				int vote = JsonUtil.getItemInt(item, "vote");
				int voteCount = JsonUtil.getItemInt(item, "voteCount");
				BookUtils.bindVoteNum(tvPraiseNum, vote == 1, voteCount);
				
				int commentCount = JsonUtil.getItemInt(item, "commentCount");
				BookUtils.bindCommentNum(tvComment, commentCount);
				
				// The grid adapter gets the parsed list as it is, possibly null or empty, and the
				// grid is hidden in that case.
				List<Map<String, Object>> listPicture = JsonUtil.jsonToList(JsonUtil.getItemString(item,"pictureInfoArrayJson"));
				mImgAdapter.setData(listPicture);
				mGridView.setVisibility(listPicture!=null && listPicture.size()>0?View.VISIBLE:View.GONE);
				
				List<Map<String, Object>> listComment = JsonUtil.jsonToList(JsonUtil.getItemString(item,"commentArrayJson"));
				// The nested comment list is hidden when the parsed comment array is missing or
				// empty.
				vlist.setVisibility(listComment!=null &&listComment.size()>0 ?View.VISIBLE:View.GONE);
				mItemAdapter.setData(listComment);
			}
		}
		
		/**
		 * Created once per holder in the constructor and posted again on each bind with non-empty
		 * content.
		 */
		private final Runnable run;
		
		
	}

}
