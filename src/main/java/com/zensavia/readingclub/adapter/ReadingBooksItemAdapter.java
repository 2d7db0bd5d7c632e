/*
 * Binds each reading-record map into one list row: the poster's avatar and name, up to two
 * children with sex and age, the count of new and repeat books, a nested book grid, vote and
 * comment counts, and a nested list of replies. The adapter itself is the click listener for every
 * clickable row view. Each of those views carries the row's map as its tag, so onClick reads the
 * tag to find the record it acts on. Voting and deleting send HTTP GET requests whose callbacks
 * update or remove the map, then call notifyDataSetChanged to rebind the rows. The popup and
 * dialog fields are shared by all rows.
 */
package com.zensavia.readingclub.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.activity.tabreading.PublishReadBookActivity;
import com.zensavia.readingclub.activity.tabreading.SingleReadingActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DateUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReadingBooksItemAdapter extends  BaseListAdapter<Map<String, Object>> implements View.OnClickListener{
	/**
	 * Books per grid row, used by setShowComment and getReadingCount.
	 */
	private final static int GNUM = 3;
	private SingleChoosePopup mSingleChoosePopup;
	/**
	 * Holds whichever dialog is showing at the moment: first the delete confirmation, then the
	 * loading animation. dismisDialog closes it and clears the field.
	 */
	private Dialog dialogAlert;
	/**
	 * Activity used to launch the edit screen from the more-action popup.
	 */
	private Activity fActivity;

	public ReadingBooksItemAdapter(Activity act){
		fActivity = act;
	}
	@Override
	protected int getLayoutId() {
		return R.layout.adapter_readingitem;
	}

	@Override
	protected com.zensavia.readingclub.adapter.BaseListAdapter<Map<String, Object>>.AbsViewHolder setViewHolder(
			View view) {
		return new ViewHolder(view);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setValue(com.zensavia.readingclub.adapter.BaseListAdapter<Map<String, Object>>.AbsViewHolder holder,
			int position) {
		ViewHolder vHolder = (ViewHolder) holder;
		vHolder.setValue(getItem(position),position);
	}

	/**
	 * Built once per row view. singleMap is replaced on every bind, so the reply-click listener
	 * always sees the record currently bound to this view.
	 */
	private class ViewHolder extends BaseListAdapter<Map<String,Object>>.AbsViewHolder{
		ImageView ivHead;
		TextView tvName;
		TextView tvCommentYear;
		View  vHeadLine;
		View  vHeadBoldLine;
		TextView tvDescrption;
		TextView tvMore;
		ImageView ivMoreAction;
		ListView vlist;
		TextView tvContent;
		TextView tvTime;
		TextView tvGood;
		TextView tvComment;
		ListView lvReplys;
		Map<String,Object> singleMap;
		DiscussTypeAdapter.VItemAdapter mItemAdapter;

		public ViewHolder(View view) {
			super();
			ivHead = (ImageView) view.findViewById(R.id.ivHead);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvCommentYear = (TextView) view.findViewById(R.id.tvCommentYear);
			vHeadLine=view.findViewById(R.id.vHeadLine);
			vHeadBoldLine=view.findViewById(R.id.vHeadBoldLine);
			tvDescrption = (TextView) view.findViewById(R.id.tvDescrption);
			tvMore = (TextView) view.findViewById(R.id.tvMore);
			ivMoreAction = (ImageView) view.findViewById(R.id.ivMoreAction);
			vlist = (ListView) view.findViewById(R.id.vlist);
			tvContent = (TextView) view.findViewById(R.id.tvContent);
			tvTime  = (TextView) view.findViewById(R.id.tvTime);
			tvGood  = (TextView) view.findViewById(R.id.good);
			tvComment  = (TextView) view.findViewById(R.id.comment);
			lvReplys	= (ListView) view.findViewById(R.id.lvReplys);
			// One listener (the adapter) serves every row. The row's map, set as each view's tag
			// in setValue, tells onClick which record was tapped.
			ivHead.setOnClickListener(ReadingBooksItemAdapter.this);
			tvName.setOnClickListener(ReadingBooksItemAdapter.this);
			tvMore.setOnClickListener(ReadingBooksItemAdapter.this);
			ivMoreAction.setOnClickListener(ReadingBooksItemAdapter.this);
			tvGood.setOnClickListener(ReadingBooksItemAdapter.this);
			tvComment.setOnClickListener(ReadingBooksItemAdapter.this);
			mItemAdapter = new DiscussTypeAdapter.VItemAdapter();

			lvReplys.setAdapter(mItemAdapter);
			// Tapping a reply opens the single-reading screen for this row's record pk, with the
			// replier's userId and userName and a last argument of 1. The comment button passes 0
			// there instead.
			lvReplys.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					List<Map<String, Object>> datas = mItemAdapter.getData();
					if ( datas != null && datas.size() > 0) {
						SingleReadingActivity.launch(view.getContext(),
								JsonUtil.getItemInt(singleMap, "pk"),
								JsonUtil.getItemInt(datas.get(position), "userId"),
								JsonUtil.getItemString(datas.get(position), "userName"),
								1
						);
					}
				}
			});

		}
		public void setValue(Map<String,Object> item,int position){
			// Tags are set before the null check, so a view bound to a null item carries a null
			// tag, and onClick then ignores taps on it.
			ivHead.setTag(item);
			tvName.setTag(item);
			tvMore.setTag(item);
			ivMoreAction.setTag(item);
			tvGood.setTag(item);
			tvComment.setTag(item);
			singleMap = item;
			if(item ==null ) {
				return;
			}
			// The top divider is hidden on the first row only.
			vHeadLine.setVisibility( position==0  ? View.GONE : View.VISIBLE);
			int newBookCount =JsonUtil.getItemInt(item, "newBookCount");
			int repeatBookCount =JsonUtil.getItemInt(item, "repeatBookCount");
			String strDescrption ="";
			if(newBookCount >0){
				// For example, newBookCount 2 and repeatBookCount 3 give "2本新读 · 3本再读". The " · "
				// separator is added only when the first part is non-empty, so 0 new and 3 repeat
				// gives just "3本再读".
				strDescrption =  String.format("%d本新读", newBookCount);
			}
			if(repeatBookCount>0){
				strDescrption = String.format("%s%s%d本再读",strDescrption,!TextUtils.isEmpty(strDescrption) ?" · ":"", repeatBookCount);
			}
			tvDescrption.setText(strDescrption);
			int userId = JsonUtil.getItemInt(item, "userId");
			// The more-action button appears only on records whose userId equals the logged-in
			// user's id, parsed from the string MainActivity.userId.
			ivMoreAction.setVisibility(Integer.parseInt(MainActivity.userId)==userId ?View.VISIBLE :View.GONE );
			String content = JsonUtil.getItemString(item, "content");
			tvContent.setText(content);
			tvContent.setVisibility(TextUtils.isEmpty(content) ? View.GONE :View.VISIBLE);
			setIcon(JsonUtil.parseInt(item.get("userId")),JsonUtil.getItemString(item, "userPicture"), ivHead, 0, 0);
			tvName.setText(JsonUtil.getItemString(item,"userName" ));


			List<Map<String, Object>> childs = JsonUtil
					.jsonToList(JsonUtil.getItemString(item,
							"childDataArrayJson"));
			if (childs != null && childs.size() > 0) {


				String strChilds = "";
				// At most two children are shown (i is 0 or 1), separated by two spaces. Each
				// child is a coloured symbol (♀ in pink when daughterOrSon is 1, otherwise ♂ in
				// blue) followed by the age text computed from ageInMonth.
				for (int i = 0; i < childs.size() && i<=1; i++) {
					Map<String, Object> childMap = childs.get(i);
					int daughterOrSon = JsonUtil.getItemInt(childMap, "daughterOrSon");
					if (!TextUtils.isEmpty(strChilds)) {
						strChilds += "  ";
					}
					strChilds +=  daughterOrSon == 1 ? "<font color='#FFC0CB'>♀</font>" : "<font color='#10AEFF'>♂</font>";
					strChilds += DateUtils
							.calculateReadingChildAge(JsonUtil.getItemInt(childMap,"ageInMonth"));
				}
				// Html.fromHtml is needed so the font colour tags render instead of showing as
				// text.
				tvCommentYear.setText(Html.fromHtml(strChilds));
				tvCommentYear.setVisibility(View.VISIBLE);
				}else{
				tvCommentYear.setVisibility(View.GONE);
			}
			List<Map<String,Object>> bookArray = JsonUtil.jsonToList(JsonUtil.getItemString(item, "bookArrayJson"));
			int isAllBook =  JsonUtil.getItemInt(item, "isAllBook");
			boolean hasBooks = bookArray !=null && bookArray.size()>0 ;
			// "More" shows only when there are more than three books and the record is not yet
			// expanded (isAllBook 0). For example, with 5 books and isAllBook 0 it is visible and
			// the grid gets the first three books. After a tap on it sets isAllBook to 1, the grid
			// shows all five.
			tvMore.setVisibility(  hasBooks ? (bookArray.size() > 3 && isAllBook == 0  ? View.VISIBLE : View.GONE) : View.GONE);
			if(hasBooks){
				// The book maps are flagged in place before the list is cut down, so the three
				// books kept still carry their showComment flags.
				setShowComment(bookArray);
				List<Map<String,Object>> tempBookArray = new ArrayList<Map<String, Object>>();
				// The truncation decision reads the visibility set just above, so the two stay in
				// step.
				if(tvMore.getVisibility() == View.VISIBLE){
					tempBookArray.add(bookArray.get(0));
					tempBookArray.add(bookArray.get(1));
					tempBookArray.add(bookArray.get(2));
				}else{
					tempBookArray = bookArray;
				}
				// A new grid adapter is created on every bind, given the poster's userId and the
				// whole record map.
				readingBookCommentItemAdapter  bookCommentItemAdapter = new readingBookCommentItemAdapter(userId,item);
				vlist.setAdapter(bookCommentItemAdapter);
				bookCommentItemAdapter.setData(tempBookArray);
			}
			tvTime.setText(JsonUtil.getItemString(item, "createTimeDisplayString"));
			// A vote of 0 gets the good_d icon; any other value gets the good icon.
			int vote =  JsonUtil.getItemInt(item,"vote" );
			int voteCount =  JsonUtil.getItemInt(item,"voteCount" );
			// A count of zero shows empty text rather than "0"; the same applies to the comment
			// count below.
			tvGood.setText( voteCount  > 0 ? voteCount+"" :"");
			if( vote == 0){
				tvGood.setCompoundDrawablesWithIntrinsicBounds(tvGood.getResources().getDrawable(R.drawable.good_d),null,null, null);
			}else {
				Drawable drawable = tvGood.getResources().getDrawable(R.drawable.good);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				tvGood.setCompoundDrawablesWithIntrinsicBounds(drawable,null,null, null);
			}

			int commentCount =  JsonUtil.getItemInt(item,"commentCount" );
			tvComment.setText( commentCount  > 0 ? commentCount+"" :"");

			List<Map<String,Object>> listComment = JsonUtil.jsonToList(JsonUtil.getItemString(item, "commentArrayJson"));
			// setData is called even when the list is null or empty, so the reply adapter never
			// keeps replies from a record previously bound to this recycled view.
			lvReplys.setVisibility(listComment!=null && listComment.size()>0 ? View.VISIBLE: View.GONE);
			mItemAdapter.setData(listComment);

		}

		// Marks every complete row of GNUM books as showing comments when any book in it has one.
		private void setShowComment(List<Map<String, Object>> bookArray) {
			int booksSize = bookArray.size();
			// Only full rows are checked. For example, with 7 books the loop bound is 3: rows 0
			// and 1 cover indices 0–5, and row 2 breaks because index 7 ≥ 7. The lone seventh book
			// is never flagged.
			for(int i=0; i < getReadingCount(booksSize) ;i++){
				int itemIndex1 = i*GNUM;
				int itemIndex2 = i*GNUM+1;
				int itemIndex3 = i*GNUM+2;
				if(itemIndex1 >= booksSize || itemIndex2 >= booksSize || itemIndex3 >= booksSize){
					break;
				}
				Map<String,Object> vMap1 = bookArray.get(itemIndex1);
				Map<String,Object> vMap2 = bookArray.get(itemIndex2);
				Map<String,Object> vMap3 = bookArray.get(itemIndex3);
				int bookCommentId1 = JsonUtil.getItemInt(vMap1,"bookCommentId");
				int bookCommentId2 = JsonUtil.getItemInt(vMap2,"bookCommentId");
				int bookCommentId3 = JsonUtil.getItemInt(vMap3,"bookCommentId");
				// A bookCommentId above 0 on any of the three books flags all three. Flags are
				// never reset, so a flagged map stays flagged on later binds.
				if(bookCommentId1 >0 || bookCommentId2 >0 || bookCommentId3 >0){
					vMap1.put("showComment", 1);
					vMap2.put("showComment", 1);
					vMap3.put("showComment", 1);
				}
			}
		}

	}
	@Override
	public void onClick(View v) {
		// Taps are ignored unless ExitUtil reports the hosting activity as the current page. The
		// view's context is cast to BaseActivity here.
		if (!ExitUtil.getInstance().isCurrentPage((BaseActivity)v.getContext())){
			return;
		}
		switch (v.getId()) {
		case R.id.tvName:
		case R.id.ivHead:
			if(v.getTag() !=null){
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String, Object>) v.getTag();
				onIconClick(v.getContext(), JsonUtil.getItemInt(map, "userId"));
			}
			break;
		case R.id.tvMore:
			if(v.getTag()!=null){
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String, Object>) v.getTag();
				// The expand state lives in the record map rather than the view, so it survives
				// view recycling and rebinding.
				map.put("isAllBook", 1);
				notifyDataSetChanged();
			}
			break;
		case R.id.good:
			if(v.getTag()!=null){
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String, Object>) v.getTag();
				// vote flips the record's current vote and updates the map from the server's
				// reply.
				vote(map,v);
			}
			break;
		case R.id.comment:{
			if(v.getTag() !=null){
				@SuppressWarnings("unchecked")
				Map<String,Object> map = (Map<String, Object>) v.getTag();
				// Opens the record with no focused replier (userId 0, empty name, 0).
				SingleReadingActivity.launch(v.getContext(),
						 JsonUtil.getItemInt(map, "pk"),0, "", 0
				);
			}
		}
			break;
		case R.id.ivMoreAction:{
			if(v.getTag()!=null){
				@SuppressWarnings("unchecked")
				final Map<String,Object> vMap = (Map<String, Object>) v.getTag();
				// Only one popup exists at a time; any open popup is dismissed before a new one is
				// built.
				if(mSingleChoosePopup !=null && mSingleChoosePopup.isShowing()){
					mSingleChoosePopup.dismiss();
				}
				mSingleChoosePopup = new SingleChoosePopup(v.getContext());
				// Option index 0 is delete and 1 is edit. The popup reports the chosen index
				// through the tapped view's R.id.tag_id tag, which must be an Integer.
				mSingleChoosePopup.setData(null, new String[]{"<font color=\"#FF5A60\">删除</font>","修改"},
						true,new View.OnClickListener() {
							@Override
							public void onClick(View mv) {
								Object obj = mv.getTag(R.id.tag_id);
								if(obj == null || !(obj instanceof Integer)){
									return;
								}
								int which = Integer.parseInt(obj.toString());
								if(which ==0 ){
									// Deleting asks for confirmation first. On the positive
									// button, the prompt is closed, the loading animation is
									// shown, and delReadBook runs 300 ms later. The background
									// thread only posts to the main handler, so the request and
									// dismisDialog both run on the main thread.
									dialogAlert = ((BaseActivity)v.getContext()).createYesNoDialog(v.getContext(), "", "确定", "取消","确定要删除这条阅读记录吗？",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface    dialog, int which) {
											if(which == DialogInterface.BUTTON_POSITIVE){
												dismisDialog();
												dialogAlert = Const.createAnimationDailog(v.getContext());
												dialogAlert.show();
												new Thread(new Runnable() {
													@Override
													public void run() {
														MyApplication.getMainHandler().postDelayed(new Runnable() {
															@Override
															public void run() {
																delReadBook(v,vMap);
																dismisDialog();
															}
														}, 300L);
													}
												}).start();
											}
										}
									});
									dialogAlert.show();
								}else if(which == 1 ){
									// Editing passes the whole record, serialized to JSON, to the
									// publish screen.
									PublishReadBookActivity.launch(  fActivity , JsonUtil.objectToJson(vMap));

								}
							}
						});
				mSingleChoosePopup.showAtLocation(v, Gravity.BOTTOM, 0, 0);

			}
		}
			break;
		default:
			break;
		}
	}
	/**
	 * newVote is the opposite of the record's current vote (0 becomes 1; anything else becomes 0).
	 * It goes into the path as /vote/{userId}/10/{pk}/{newVote}, with an empty JSON object as
	 * body.
	 */
	private void vote(final Map<String,Object> item, final View v){
		final int objectType = 10;
		final int newVote = JsonUtil.getItemInt(item, "vote") == 0 ? 1 : 0;
		final int pk = JsonUtil.getItemInt(item, "pk");
		String url =   "http://www.host.example:83/Reading.svc/vote/" + MainActivity.userId+ "/"+ objectType +"/"+ pk + "/" + newVote;
		JsonObject jsonObject =  new JsonObject();
		XutilsHttpClient.sendHttpJson(v.getContext(),  HttpRequest.HttpMethod.GET, url, jsonObject.toString(),new RequestCallBack<String>() {
			@Override
			public void onStart() {
				Context context = v.getContext();
				if(context == null){
					return;
				}
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Context context = v.getContext();
				if(context == null){
					return;
				}
				@SuppressWarnings("unchecked")
				Map<String,Object> map = JsonUtil.jsonToMap(responseInfo.result);
				// Success requires "M" to equal "1001". "J" then holds "-1", which shows a warning
				// toast, or the new vote total, which is stored with newVote before a rebind. Any
				// other M is ignored silently.
				if(map!=null && (map.get("M")+"").equals("1001")){
					String data = map.get("J")+"";
					if(data.equals("-1")){
						CustomToast.showWorningToast(v.getContext(), "删除失败！");
					}else{
						int voteCount =   Integer.parseInt(data);
						item.put("vote", newVote);
						item.put("voteCount", voteCount);
						notifyDataSetChanged();
					}
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				Context context = v.getContext();
				if(context == null){
					return;
				}
			}
		});
	}
	/**
	 * The field is cleared only when the dialog is showing; a dialog that is not showing stays
	 * referenced.
	 */
	private void dismisDialog(){
		if ( dialogAlert!=null && dialogAlert.isShowing()) {
			dialogAlert.dismiss();
			dialogAlert =null;
		}
	}
	/**
	 * Sends GET deleteReadingRecordV2/{pk}, with its own loading dialog shown on start and
	 * dismissed on success or failure. The row is removed only when M is "1001" and J is "1". Any
	 * other parsed reply shows a toast, and an unparsable reply (null map) is ignored.
	 */
	private void delReadBook(final View v,final  Map<String,Object> vMap){
		int pk =   JsonUtil.getItemInt(vMap,"pk");
		String url = "http://www.host.example:83/Reading.svc/deleteReadingRecordV2/" + pk;
		JsonObject jsonObject =  new JsonObject();
		final Dialog dialog = Const.createAnimationDailog(v.getContext());
		XutilsHttpClient.sendHttpJson(v.getContext(),  HttpRequest.HttpMethod.GET, url, jsonObject.toString(),new RequestCallBack<String>() {
			@Override
			public void onStart() {
				dialog.show();
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				dialog.dismiss();

				@SuppressWarnings("unchecked")
				Map<String,Object> map = JsonUtil.jsonToMap(responseInfo.result);
				if(map!=null){
					if((map.get("M")+"").equals("1001")){
						String data = map.get("J")+"";
						if("1".equals(data)){
							removeItem(vMap);
							notifyDataSetChanged();
							return;
						}
					}
					CustomToast.showWorningToast(v.getContext(), "删除失败！");
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				dialog.dismiss();
			}
		});
	}
	// Number of rows of GNUM books, rounded up.
	public int getReadingCount(int initCount){
		// For example, 7 gives (7+2)/3 = 3, 6 gives 2, and 0 gives 0.
		return  (initCount+GNUM-1)/GNUM;
	}
}
