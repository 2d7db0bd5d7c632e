/*
 * Renders a feed of followed activity, where each row is a map whose integer "type" decides which
 * sub-layouts show, what the header line says and where taps lead. ViewHolder.setValue first hides
 * every optional section and resets shared defaults, then calls one show or update method for the
 * row's type; recycled rows depend on that reset. Head and name taps go to the adapter's onClick
 * through the row map stored as a view tag, while other taps go to the holder's onClick, which
 * reads the holder's map field. A like flips the vote state in the map at once through
 * changeVoteImageNum, then vote sends the request and flips it back if the reply is not a success
 * or the request fails. Two nested adapters fill a picture grid and a horizontal book strip inside
 * the row.
 */
package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.LookPhotoActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.book.CommonReplyActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendsInfoActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.note.NoteReplyActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.activity.specialtopics.SinglePersonalColumnActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.HorizontialListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 关注-书友吧动态
 */
public class FocusBookClubDynamicAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener{

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_focus_bookclub_dynamic_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	/**
	 * Listeners are created once in the constructor but read the map field, which setValue
	 * replaces on every bind, so each tap acts on the item the row currently shows.
	 */
	private class ViewHolder extends AbsViewHolder implements View.OnClickListener{
		private TextView nameTV, addNumBooksTV, goodTV, commentTV;
		private ImageView headIV;
		public View tyUpdateBooklist;
		public View typeTalks, typeComment, typeBookList;
		private TextView txtFocusBookClubDynamic, txtfocus_bookclub_dynamictitle;
		private ImageView imgfocus_bookclub_dynamicimage, focus_note_dynamicimage;
		private TextView txtBookFriendCondition;
		private View layerBookFriendAdd;
		private LinearLayout llPicture;
		private View vBC;
		private RatingBar rbar;
		private TextView tvType;
		private View viewAll;
		GridView hlist2;
		/**
		 * Null until the first setValue call; most click branches check it before reading keys.
		 */
		Map<String, Object> map;
		ImgItemAdapter adapter2;
		private final HorizontialListView hlist;
		HItemAdapter adapter;
		
		public ViewHolder(View view) {
			viewAll = view;
			headIV = (ImageView) view.findViewById(R.id.head);
			nameTV = (TextView)view.findViewById(R.id.name);
			addNumBooksTV = (TextView)view.findViewById(R.id.add_num_books);
			goodTV = (TextView)view.findViewById(R.id.good);
			commentTV = (TextView)view.findViewById(R.id.comment);
			tyUpdateBooklist = view.findViewById(R.id.type_update_booklist);
			typeTalks = view.findViewById(R.id.type_talks);
			typeComment = view.findViewById(R.id.type_comment);
			typeBookList = view.findViewById(R.id.type_book_list);
			txtFocusBookClubDynamic = (TextView)view.findViewById(R.id.focus_bookclub_dynamictime);
			txtfocus_bookclub_dynamictitle = (TextView)view.findViewById(R.id.focus_bookclub_dynamictitle);
			imgfocus_bookclub_dynamicimage = (ImageView)view.findViewById(R.id.focus_bookclub_dynamicimage);
			focus_note_dynamicimage = (ImageView)view.findViewById(R.id.focus_note_dynamicimage);
			txtBookFriendCondition = (TextView)view.findViewById(R.id.txtBookFriendCondition);
			layerBookFriendAdd = view.findViewById(R.id.layerBookFriendAdd);
			llPicture = (LinearLayout) view.findViewById(R.id.llPicture);
			vBC = view.findViewById(R.id.vBC); 
			rbar = (RatingBar)view.findViewById(R.id.rbar);
			tvType = (TextView)view.findViewById(R.id.tvType);
			// Hidden here and again on every bind; only the book review and note branches make it
			// visible.
			vBC.setVisibility(View.GONE);

			hlist2 = (GridView) view.findViewById(R.id.hlist2);
			adapter2 = new ImgItemAdapter();
			hlist2.setAdapter(adapter2);
			// Only type 2 rows open the photo viewer, with the tapped picture's URL and the full
			// list from pictureInfoArrayJson. For example, tapping the second of three pictures
			// opens the viewer on that URL with all three URLs. Any exception, such as from
			// malformed JSON, is swallowed, so the tap does nothing.
			hlist2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					try {
						int type = JsonUtil.getItemInt(map, "type");
						Map<String, Object> map2 = adapter2.getItem(position);
						if(type == 2){
							List<Map<String, Object>> pictures = JsonUtil.jsonToList(JsonUtil.getItemString(map,"pictureInfoArrayJson"));
							ArrayList<String> pics = new ArrayList<String>();
							// Inside this loop, map is each picture entry, not the row map,
							// because the loop variable shadows the holder field.
							for (Map<String, Object> map : pictures) {
								pics.add(HImageLoader.getImgUrl(JsonUtil.getItemString(map, "fileName")));
							}
							LookPhotoActivity.launch(parent.getContext(),
									HImageLoader.getImgUrl(JsonUtil.getItemString(map2,"fileName")), pics);
						}
					} catch (Exception e) {}
				}
			});

			hlist = (HorizontialListView) view.findViewById(R.id.hUpdateBooklist);
			adapter = new HItemAdapter();
			hlist.setAdapter(adapter);
			// Each strip item is a book map, and its "pk" is the id passed to the book page.
			hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					try {
						Map<String, Object> map = adapter.getItem(position);
						if(map != null){
							BookInfoActivity.launch(parent.getContext(), JsonUtil.getItemInt(map, "pk"));
						}
					} catch (Exception e) {}
				}
			});

			// Head and name use the adapter-level listener, which reads the row map from the tag
			// set in setValue; the other views use this holder's listener.
			headIV.setOnClickListener(FocusBookClubDynamicAdapter.this);
			nameTV.setOnClickListener(FocusBookClubDynamicAdapter.this);
			goodTV.setOnClickListener(this);
			commentTV.setOnClickListener(this);
			txtfocus_bookclub_dynamictitle.setOnClickListener(this);
			view.findViewById(R.id.content).setOnClickListener(this);
			view.findViewById(R.id.content_c).setOnClickListener(this);
			view.findViewById(R.id.txtBookFriendAdd).setOnClickListener(this);
			view.findViewById(R.id.image_bls).setOnClickListener(this);
			imgfocus_bookclub_dynamicimage.setOnClickListener(this);
			focus_note_dynamicimage.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Comment icon taps branch on type: 2 opens the review, 3 opens the reply screen with
			// the current comment count and title, 4 logs an analytics event and opens the
			// discussion, and 7 opens note replies; any other type does nothing.
			case R.id.comment:
				//评论
				if(map != null){
					int pk = JsonUtil.getItemInt(map, "pk");
					int type = JsonUtil.getItemInt(map, "type");
					if(type == 2){
						SingleBookCommentActivity.launch(v.getContext(), pk, 0,"",0);
					}
					if(type == 3){
						CommonReplyActivity.launch((BaseActivity)v.getContext(), 3, 0, pk, JsonUtil.getItemInt(map, "commentCount"), JsonUtil.getItemString(map, "title"),0,"");
					}
					if(type == 4){
						TCAgent.onEvent(v.getContext(),"查看话题","关注动态");
						DiscussDetailsActivity.launch(v.getContext(), DiscussDetailsActivity.class, pk, -1, "");
					}
					if(type == 7){
						NoteReplyActivity.launch(v.getContext(), pk);
					}
				}
				break;
			case R.id.txtBookFriendAdd:
				BookFriendsInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
				break;
			// These body and image views share one handler, so the destination depends on the type
			// and, for type 2, on which view was tapped.
			case R.id.content:
			case R.id.focus_bookclub_dynamictitle:
			case R.id.focus_note_dynamicimage:
			case R.id.focus_bookclub_dynamicimage:
			case R.id.image_bls:
			case R.id.content_c:
				if(map != null){
					int type = JsonUtil.getItemInt(map, "type");
					if(type == 2){
						// Tapping a type 2 review's text opens the review itself, while its title
						// or cover opens the reviewed book through "bookId".
						if(v.getId() == R.id.content_c){
							SingleBookCommentActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 0,"",0);
						}else{
							//查看书评对应的图书页面
							BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "bookId"));
						}
					}
					if(type == 3 || type == 14){
						//查看书单详情
						BookListInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 2);
					}
					if(type == 4 || type == 13 || type == 16){
						//查看话题
						TCAgent.onEvent(v.getContext(),"查看话题","关注动态");
						DiscussDetailsActivity.launch(v.getContext(), DiscussDetailsActivity.class, JsonUtil.getItemInt(map, "pk"), -1, "");
					}
					//查看书友会
					if(type == 6){
						BookFriendsInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
					}
					//查看日志
					if(type == 7 || type == 12 || type == 17 || type == 18){
						WebNoteActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
					}
					//查看更新的书单
					if(type == 8 || type == 9){
						// Types 8 and 9 use "booklistId" instead of "pk"; type 9 passes mode 1 and
						// type 8 passes mode 2.
						BookListInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "booklistId"), (type == 9 ? 1 : 2));
					}
				}
				break;
			// Because the local toggle runs before vote, the request carries the new state. For
			// example, a map with vote 0 becomes vote 1, and the URL is built with 1.
			case R.id.good:
				//点赞
				if(map != null){
					int type = JsonUtil.getItemInt(map, "type");
					changeVoteImageNum(map, (TextView) v, true);
					vote(v.getContext(), type, map, (TextView) v);
				}
				break;
			default:
				break;
			}
		}
		@Override
		public void setValue(Map<String, Object> map) {
			this.map = map;
			int type = JsonUtil.getItemInt(map, "type");
			// These tags let the shared adapter listener and changeVoteImageNum find this row's
			// map from a view alone.
			nameTV.setTag(R.id.tag_id, map);
			headIV.setTag(R.id.tag_id, map);
			goodTV.setTag(R.id.tag_id, map);
			// These types show a fixed icon and a title instead of a user avatar and name. The
			// special topic icon is the default; type 9 switches to the booklist icon and type 18
			// to the personal column icon.
			if(type == 9 || type == 16 || type == 17 || type == 18){
				//默认头像
				int drawableId = R.drawable.attention_special_topic;
				if(type == 9){
					drawableId = R.drawable.attention_common_booklist;
				}
				if(type == 18){
					drawableId = R.drawable.attention_personal_column;
				}
				headIV.setImageDrawable(headIV.getResources().getDrawable(drawableId));				

				// Type 9 takes its name from "title", and the others from "specialTopicName"; the
				// result is cut with maxChineseString at 12.
				String strTitle =  JsonUtil.getItemString(map, type == 9 ? "title" : "specialTopicName");
				nameTV.setText(StringUtil.maxChineseString(strTitle, 12));
			}else{
				setIcon(JsonUtil.getItemInt(map, "userId"), 
						JsonUtil.getItemString(map, "userPicture"), 
						headIV, 0,0);
				nameTV.setText(JsonUtil.getItemString(map, "userName"));
			}
			txtFocusBookClubDynamic.setText(JsonUtil.getItemString(map, "time"));
			txtfocus_bookclub_dynamictitle.setText(JsonUtil.getItemString(map, "title"));
			txtfocus_bookclub_dynamictitle.setVisibility(View.VISIBLE);
			//赞
			int count = JsonUtil.getItemInt(map, "voteCount");
			// Counts of zero or less show empty text rather than "0".
			goodTV.setText(count > 0 ? count + "":"");
			//评论
			count = JsonUtil.getItemInt(map, "commentCount");
			commentTV.setText(count > 0 ? count + "" : "");
			int padding = SystemUtils.dipToPixel(commentTV.getContext(), 5);
			// With no count text, the icon padding is dropped so the icon does not carry a
			// trailing gap.
			commentTV.setCompoundDrawablePadding(count <=0 ? 0 : padding);
			Drawable drawable;
			// A vote of 0 shows the good_d icon; any other value shows the good icon.
			if(JsonUtil.getItemInt(map, "vote") == 0){
				drawable = goodTV.getResources().getDrawable(R.drawable.good_d);
				goodTV.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			}
			else{
				drawable = goodTV.getResources().getDrawable(R.drawable.good);
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				goodTV.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
			}

			goodTV.setVisibility(View.VISIBLE);
			commentTV.setVisibility(View.VISIBLE);
			// Overrides the line above for type 4; INVISIBLE hides the like button but keeps its
			// space.
			goodTV.setVisibility(type == 4 ? View.INVISIBLE : View.VISIBLE);
			// Every optional section is hidden before dispatch because rows are reused; each show
			// method turns on only what its type needs.
			vBC.setVisibility(View.GONE);
			tyUpdateBooklist.setVisibility(View.GONE);
			typeTalks.setVisibility(View.GONE);
			typeBookList.setVisibility(View.GONE);
			typeComment.setVisibility(View.GONE);
			viewAll.findViewById(R.id.image_bls).setVisibility(View.GONE);
			hlist2.setVisibility(View.GONE);
			vBC.findViewById(R.id.rbar).setVisibility(View.GONE);
			tvType.setVisibility(View.GONE);
			llPicture.setVisibility(View.GONE);

			imgfocus_bookclub_dynamicimage.setVisibility(View.GONE);
			focus_note_dynamicimage.setVisibility(View.GONE);
			txtBookFriendCondition.setVisibility(View.GONE);
			layerBookFriendAdd.setVisibility(View.GONE);
			viewAll.findViewById(R.id.focus_bookclub_dynamic_action).setVisibility(View.VISIBLE);
			viewAll.findViewById(R.id.layerBookFriendAddSplit).setVisibility(View.GONE);
			int ten = SystemUtils.dipToPixel(viewAll.getContext(), 10);
			// The listed types get 10dp of space under the title as well as above it; the others
			// get only the top padding.
			txtfocus_bookclub_dynamictitle.setPadding(0, ten, 0, (type == 7 || type == 14 || type == 15
					|| type == 12 || type == 13 || type == 16 || type == 17 || type == 18) ? ten : 0);
			// These types show no like or comment bar.
			if(type == 14 || type == 15 || type == 12 || type == 13 || type == 16 || type == 17 || type == 18){
				viewAll.findViewById(R.id.focus_bookclub_dynamic_action).setVisibility(View.GONE);
			}
			// Exactly one branch below runs for each known type; the order does not matter because
			// the conditions do not overlap.
			if(type == 2){
				showBookComment(map);
			}
			if(type == 3 || type == 14 || type == 15){
				showBooklist(map, type);
			}
			if(type == 4 || type == 13){
				showTopic(map, type);
			}
			if(type == 6){
				showCreateClub(map);
			}
			if(type == 7 || type == 12){
				showNote(map, type);
			}
			if(type == 8){
				showUserBooklistUpdate(map);
			}
			if(type == 9){
				showBooklistUpdate(map);
			}
			if(type == 16){
				updateTopic(map);
			}
			if(type == 17){
				updateNote(map);
			}
			if(type == 18){
				updatePersonalNote(map);
			}
		}
		
		//显示书评
		private void showBookComment(Map<String, Object> map){
			// Shows the book cover at 150x225, the star rating, up to three lines of review text,
			// and the picture grid only when the review has pictures.
			typeComment.setVisibility(View.VISIBLE);
			hlist2.setVisibility(View.VISIBLE);
			addNumBooksTV.setText("分享了书评");
			llPicture.setVisibility(View.VISIBLE);
			imgfocus_bookclub_dynamicimage.setVisibility(View.VISIBLE);
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map,"frontCover"),150,225),imgfocus_bookclub_dynamicimage,HImageLoader.createOptions(0,0));
			vBC.setVisibility(View.VISIBLE);
			vBC.findViewById(R.id.rbar).setVisibility(View.VISIBLE);
			rbar.setRating(JsonUtil.getItemInt(map, "star"));
			
			showContent((TextView)viewAll.findViewById(R.id.content_c), JsonUtil.getItemString(map, "content"), 3, false);
			List<Map<String, Object>> pictures = JsonUtil.jsonToList(JsonUtil.getItemString(map,"pictureInfoArrayJson"));
			adapter2.setData(pictures);
			hlist2.setVisibility(adapter2.getCount() > 0 ? View.VISIBLE : View.GONE);

			String readingWay = BookUtils.getReadingWay(JsonUtil.getItemString(map, "readingWay"));
			String versionFeatures = BookUtils.getVFeatures(JsonUtil.getItemString(map, "versionFeatures"));
			// The slash appears only when both parts are non-empty: "A" and "B" give "A/B", "A"
			// and empty give "A", and two empty parts hide the tag.
			String strSplit = !TextUtils.isEmpty(readingWay) && !TextUtils.isEmpty(versionFeatures) ? "/" : "";
			readingWay = String.format("%s%s%s", readingWay, strSplit, versionFeatures);
			tvType.setVisibility(TextUtils.isEmpty(readingWay) ? View.GONE : View.VISIBLE);
			tvType.setText(readingWay);
		}
		//显示书单
		private void showBooklist(Map<String, Object> map, int type){
			typeComment.setVisibility(View.VISIBLE);
			// Type 3 reads as written; types 14 and 15 read as collected.
			addNumBooksTV.setText(type == 3 ? "编写了书单" : "收藏了书单");

			String bcover = JsonUtil.getItemString(map, "booklistFrontCover");
			// The cover value holds '|'-separated parts, which bindBooklistImage spreads over four
			// image views at size 51.
			if(!TextUtils.isEmpty(bcover) && bcover.split("\\|").length > 0){
				llPicture.setVisibility(View.VISIBLE);
				viewAll.findViewById(R.id.image_bls).setVisibility(View.VISIBLE);
				BookUtils.bindBooklistImage(bcover, (ImageView)viewAll.findViewById(R.id.iv1),
						(ImageView)viewAll.findViewById(R.id.iv2), (ImageView)viewAll.findViewById(R.id.iv3),
						(ImageView)viewAll.findViewById(R.id.iv4), 51); 
			}else{
				//隐藏书单封面
				viewAll.findViewById(R.id.image_bls).setVisibility(View.GONE);
			}

			// A type 3 list shows three lines of text, and collected types show two lines with
			// 15dp of bottom padding.
			showContent((TextView)viewAll.findViewById(R.id.content_c), JsonUtil.getItemString(map, "content"), type == 3 ? 3 : 2, type == 14 || type == 15);
		}
		//发起书友会
		private void showCreateClub(Map<String, Object> map){
			// Club rows hide the like and comment controls and the action bar, and show a split
			// line instead.
			typeTalks.setVisibility(View.VISIBLE);
			goodTV.setVisibility(View.GONE);
			commentTV.setVisibility(View.GONE);
			viewAll.findViewById(R.id.layerBookFriendAddSplit).setVisibility(View.VISIBLE);
			viewAll.findViewById(R.id.focus_bookclub_dynamic_action).setVisibility(View.GONE);
			addNumBooksTV.setText("发起了书友会");
			
			// Joins the non-empty conditions with " / ". For example, ages "A", no book text, 5
			// books and requirement "R" give "A / 5本以上 / R"; a book count of zero or less is left
			// out.
			String ttxt = JsonUtil.getItemString(map, "groupAgeIds");
			String txt = JsonUtil.getItemString(map, "groupWhatBook");
			if(!TextUtils.isEmpty(txt))
			{
				ttxt = (!TextUtils.isEmpty(ttxt) ? ttxt + " / " : ttxt) + txt;
			}
			int cnum = JsonUtil.getItemInt(map, "groupHowMany");
			if(cnum > 0){
				ttxt = (!TextUtils.isEmpty(ttxt) ? ttxt + " / " : ttxt) + cnum + "本以上";
			}
			txt = JsonUtil.getItemString(map, "groupMemberRequirement");
			if(!TextUtils.isEmpty(txt)){
				ttxt = (!TextUtils.isEmpty(ttxt) ? ttxt + " / " : ttxt) + txt;
			}
			txtBookFriendCondition.setVisibility(!TextUtils.isEmpty(ttxt) ? View.VISIBLE : View.GONE);
			txtBookFriendCondition.setText(ttxt);
			String strContent = JsonUtil.getItemString(map, "content");
			typeTalks.findViewById(R.id.content).setVisibility(!TextUtils.isEmpty(strContent) ? View.VISIBLE : View.GONE);
			((TextView)typeTalks.findViewById(R.id.content)).setText(strContent);
			((TextView)viewAll.findViewById(R.id.content)).setMaxLines(3);
			
			// The join control appears only when canRequestJoinGroup is exactly 1.
			int canRequestJoinGroup = JsonUtil.getItemInt(map, "canRequestJoinGroup");
			layerBookFriendAdd.setVisibility(canRequestJoinGroup == 1 ? View.VISIBLE : View.GONE);
		}

		/**
		 * Applies visibility, text, line limit and bottom padding on every call, so a recycled
		 * view never keeps an earlier row's settings.
		 */
		private void showContent(TextView tvContent, String aContent, int maxLine, boolean isSetPadding) {
			tvContent.setVisibility(TextUtils.isEmpty(aContent) ? View.GONE : View.VISIBLE);
			tvContent.setText(aContent);
			tvContent.setMaxLines(maxLine);
			tvContent.setPadding(0, 0, 0, SystemUtils.dipToPixel(tvContent.getContext(), isSetPadding ? 15 : 0));
		}
		//发布日志 //收藏日志
		private void showNote(Map<String, Object> map, int type){
			typeTalks.setVisibility(View.VISIBLE);
			// Type 7 is a published note with three lines of text; type 12 is collected, with two
			// lines and bottom padding.
			addNumBooksTV.setText(type == 7 ? "发布了日志" : "收藏了日志");
			vBC.setVisibility(View.VISIBLE);

			// The note's first picture is shown at 150x150 only when "firstPictureUrl" is
			// non-empty.
			String vTopicImage = JsonUtil.getItemString(map, "firstPictureUrl");
			if(!TextUtils.isEmpty(vTopicImage)){
				llPicture.setVisibility(View.VISIBLE);
				focus_note_dynamicimage.setVisibility(View.VISIBLE);
				HImageLoader.displayImage(HImageLoader.getNoteImgUrl(vTopicImage, 150, 150), focus_note_dynamicimage, HImageLoader.createOptions(0,0));
			}
			showContent((TextView) viewAll.findViewById(R.id.content), JsonUtil.getItemString(map,"content"), type == 7 ? 3 : 2, type == 12? true : false);
		}
		//更新日志
		private void updateNote(Map<String, Object> map){
			typeTalks.setVisibility(View.VISIBLE);
			addNumBooksTV.setText("更新了日志");

			showContent((TextView) viewAll.findViewById(R.id.content), JsonUtil.getItemString(map,"content"), 3, true);
		}
		//更新个人专栏
		private void updatePersonalNote(Map<String, Object> map){
			typeTalks.setVisibility(View.VISIBLE);
			addNumBooksTV.setText("更新");

			showContent((TextView) viewAll.findViewById(R.id.content), JsonUtil.getItemString(map,"content"), 3, true);
		}
		//更新书单	
		private void showUserBooklistUpdate(Map<String, Object> map){
			addNumBooksTV.setText("更新了书单");
			tyUpdateBooklist.setVisibility(View.VISIBLE);
			viewAll.findViewById(R.id.focus_bookclub_dynamic_action).setVisibility(View.GONE);
			TextView tvUpdateBooklistDes = (TextView) tyUpdateBooklist.findViewById(R.id.tvUpdateBooklistDes);
			// The description takes its number from "bookCount", not from the size of the parsed
			// book list.
			tvUpdateBooklistDes.setText(String.format("新增%d本书：", JsonUtil.getItemInt(map, "bookCount")));
			List<Map<String, Object>> books = JsonUtil.jsonToList(JsonUtil.getItemString(map, "bookArrayJson"));
			// A missing or empty bookArrayJson hides the strip; otherwise the strip gets the new
			// books and is moved back to its first item.
			boolean hasBooks = books != null && books.size() > 0;
			if(hasBooks){
				hlist.setVisibility(View.VISIBLE);
				adapter.setData(books);
				hlist.setSelection(0);
			}else{
				hlist.setVisibility(View.GONE);
			}
		}
		//书单更新
		private void showBooklistUpdate(Map<String, Object> map) {
			// For this type, the count goes into the header line, and both the title and the strip
			// description are hidden.
			addNumBooksTV.setText(String.format("新增%d本书", JsonUtil.getItemInt(map, "bookCount")));
			txtfocus_bookclub_dynamictitle.setVisibility(View.GONE);
			tyUpdateBooklist.setVisibility(View.VISIBLE);
			viewAll.findViewById(R.id.focus_bookclub_dynamic_action).setVisibility(View.GONE);
			TextView tvUpdateBooklistDes = (TextView) tyUpdateBooklist.findViewById(R.id.tvUpdateBooklistDes);
			tvUpdateBooklistDes.setVisibility(View.GONE);
			List<Map<String, Object>> books = JsonUtil.jsonToList(JsonUtil.getItemString(map, "bookArrayJson"));
			boolean hasBooks = books != null && books.size() > 0;
			if(hasBooks){
				hlist.setVisibility(View.VISIBLE);
				adapter.setData(books);
				hlist.setSelection(0);
			}else{
				hlist.setVisibility(View.GONE);
			}
		}

		//发起话题 // 收藏话题
		private void showTopic(Map<String, Object> map, int type){
			typeTalks.setVisibility(View.VISIBLE);
			// Repeats the type 4 rule from setValue and also applies it to type 13.
			goodTV.setVisibility(View.INVISIBLE);
			addNumBooksTV.setText(type == 4 ? "发起了话题" : "收藏了话题");

			String vTopicImage = JsonUtil.getItemString(map, "firstPictureUrl");
			if(!TextUtils.isEmpty(vTopicImage)){
				llPicture.setVisibility(View.VISIBLE);
				imgfocus_bookclub_dynamicimage.setVisibility(View.VISIBLE);
				// The topic picture is loaded at 150x150 from the same "firstPictureUrl" that was
				// checked above.
				HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "firstPictureUrl"),150,150), imgfocus_bookclub_dynamicimage, HImageLoader.createOptions(0,0));
			}
			showContent((TextView) viewAll.findViewById(R.id.content), JsonUtil.getItemString(map,"content"), type == 4 ? 3 : 2, type == 13? true : false);
		}
		//更新话题
		private void updateTopic(Map<String, Object> map) {
			typeTalks.setVisibility(View.VISIBLE);
			addNumBooksTV.setText("更新了话题");
			showContent((TextView) viewAll.findViewById(R.id.content), JsonUtil.getItemString(map,"content"), 3, true);
		}		
	}
	/**
	 * One listener is shared by all rows, so the row map comes from the view tag and not from a
	 * holder field.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head:
		case R.id.name:
			if(v.getTag(R.id.tag_id) != null){
				Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
				int type = JsonUtil.getItemInt(map, "type");
				// Type 9 opens the booklist in mode 1, types 16 and 17 open the special topic,
				// type 18 opens the personal column, and all other types open the user's profile
				// through onIconClick.
				if(type == 9){
					BookListInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "booklistId"), 1);
				}else if(type == 16 || type == 17){
					SingleSpecialTopicActivity.launch(v.getContext(), SingleSpecialTopicActivity.class,
							JsonUtil.getItemInt(map, "specialTopicId"));
				}else if(type == 18){
					SinglePersonalColumnActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "specialTopicId"));
				}
				else{
					onIconClick(v.getContext(), JsonUtil.getItemInt(map, "userId"));					
				}
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Backs the horizontal book strip; setData calls clear before super.setData, so each bind
	 * starts from the new list.
	 */
	private class HItemAdapter extends BaseListAdapter<Map<String, Object>>{

		@Override
		protected int getLayoutId() {
			return R.layout.book_item;
		}

		@Override
		public void setData(List<Map<String, Object>> data) {
			clear();
			super.setData(data);
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new HViewHolde(view);
		}

		@Override
		protected void setValue(AbsViewHolder holder, int position) {
			HViewHolde holde = (HViewHolde) holder;
			holde.setValue(getItem(position), position);
		}

		private class HViewHolde  extends AbsViewHolder{
			View view;
			ImageView iv;
			TextView tvName; 
			public HViewHolde(View view) {
				this.view = view;
				iv = (ImageView) view.findViewById(R.id.image);
				tvName  = (TextView) view.findViewById(R.id.name);
			}

			/**
			 * The first item gets 10dp on the left and the last item 10dp on the right, with 3dp
			 * otherwise; a single item gets 10dp on both sides.
			 */
			public void setValue(Map<String, Object> map, int position){
				int start =SystemUtils.dipToPixel(view.getContext(),
						position == 0? 10:3);
				int end = SystemUtils.dipToPixel(view.getContext(),
						position == getCount() - 1? 10:3);
				view.setPadding(start, 0, end, 0);
				if(map != null){
					tvName.setText(JsonUtil.getItemString(map, "name"));
					HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(map, "frontCover")), 
							iv, HImageLoader.createOptions(R.color.light_gray, 0));
				}
			}
		}
	}

	/**
	 * Toggles the vote and moves the count by one, with a floor of zero. For example, vote 0 and
	 * count 4 become vote 1 and count 5, and vote 1 and count 0 become vote 0 and count 0.
	 */
	private void changeVoteImageNum(Map<String, Object> map, TextView v, boolean isAnim){
		int vote = JsonUtil.getItemInt(map, "vote");
		int voteCount = JsonUtil.getItemInt(map, "voteCount");

		vote = vote == 0 ? 1 : 0;
		voteCount += vote == 1? 1 : -1;
		if(voteCount < 0){
			voteCount = 0;
		}
		map.put("vote", vote);
		map.put("voteCount", voteCount);
		// The map is always updated, but the view is redrawn only if its tag is still this same
		// map object; a row reused for another item keeps its own display.
		if(v.getTag(R.id.tag_id) == map){
			v.setText(voteCount == 0 ? "":voteCount + "");
			Drawable voteIcon= v.getResources().getDrawable(vote == 1 ? R.drawable.good : R.drawable.good_d); 
			v.setCompoundDrawablesWithIntrinsicBounds(voteIcon, null, null, null);
		}
		if(isAnim)
			BookUtils.changeAnimation(v);
	}

	/**
	 * Backs the review picture grid and shows each entry's "fileName" image cropped to fill its
	 * cell.
	 */
	private class ImgItemAdapter extends BaseListAdapter<Map<String, Object>>{
		@Override
		protected int getLayoutId() {
			return R.layout.adapter_itemimg;
		}

		@Override
		public void setData(List<Map<String, Object>> data) {
			clear();
			super.setData(data);
		}

		@Override
		protected AbsViewHolder setViewHolder(final View view) {
			return new HViewHolde(view);
		}

		private class HViewHolde  extends AbsViewHolder{
			ImageView iv;

			public HViewHolde(final View view) {
				iv = (ImageView) view.findViewById(R.id.image);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}

			@Override
			public void setValue(Map<String, Object> map) {
				if(map != null){
					HImageLoader.displayImage(HImageLoader.getImgUrl(JsonUtil.getItemString(map, "fileName")), iv, HImageLoader.createOptions(0,0),width,width);
				}
			}
		}
	}

	/**
	 * Reads "vote" after the caller's toggle, so the URL carries the requested new state. Only
	 * types 2, 3 and 7 build a URL; the type 3 path also includes the type number.
	 */
	private void vote(Context cxt, final int type, final Map<String, Object> map, final TextView v){
		int vote = JsonUtil.getItemInt(map, "vote");
		// 书评
		String url = "";
		if (type == 2) {
			url = String.format("http://www.readingclub.example:83/Reading.svc/voteBookComment2/%s/%s/%s",
							MainActivity.userId, JsonUtil.getItemInt(map, "pk"), vote);
		}
		// 书单
		if (type == 3) {
			url = String.format("http://www.readingclub.example:83/Reading.svc/vote/%s/%s/%s/%s",
					MainActivity.userId, type, JsonUtil.getItemInt(map, "pk"), vote);
		}
		// 日志
		if (type == 7) {
			url = String.format("http://www.readingclub.example:83/Reading.svc/voteExperience/%s/%s/%s",
					MainActivity.userId, JsonUtil.getItemInt(map, "pk"), vote);
		}
		// An empty JSON object is passed as the body even though the request is a GET.
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if(cxt == null){
							return;
						}
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if(resultMap == null){
							return;
						}
						// 非1001 表示投票失败，此时撤销本地已切换的点赞状态
						if(!("" + resultMap.get("M")).equals("1001")){
							changeVoteImageNum(map, v, false);
						}
					}

					@Override
					public void onStart() {
						if(cxt == null){
							return;
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if(cxt == null){
							return;
						}
						// A network failure reverts the local toggle without animation, just as a
						// non-success reply does.
						changeVoteImageNum(map, v, false);
					}

				});
	}

}
