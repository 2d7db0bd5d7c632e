/*
 * Renders a message list where each row is a map, and the integer "type" in the map picks the
 * layout. Type 24 shows an approval notice, types 19 and 20 show a horizontal book strip, and
 * every other type shows avatar, name plus an action phrase, content, a link line and optional
 * buttons. setValue stores the row map as tags on clickable views, and onClick reads those tags
 * back to open the screen that matches the type. Clicks on tvBtn1 and tvBtn2 go to the listener
 * passed to the constructor, not to this adapter.
 */
package com.zensavia.readingclub.adapter;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.book.CommonReplyActivity;
import com.zensavia.readingclub.activity.bookcomment.SingleBookCommentActivity;
import com.zensavia.readingclub.activity.bookfriend.BookFriendsInfoActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.exchangebook.SingleExchangeBookActivity;
import com.zensavia.readingclub.activity.note.NoteReplyActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.activity.showpicture.SingleShowPictureActivity;
import com.zensavia.readingclub.activity.specialtopics.SinglePersonalColumnActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.activity.tabreading.SingleReadingActivity;
import com.zensavia.readingclub.activity.togetherread.SingleExperienceActivity;
import com.zensavia.readingclub.activity.togetherread.SingleNotesActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.HorizontialListView;

import java.util.List;
import java.util.Map;

public class MyMsgAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

	/**
	 * With this constructor mListener stays null, so no listener receives clicks on tvBtn1 or
	 * tvBtn2.
	 */
	public MyMsgAdapter() {

	}

	/**
	 * The listener handles the two action buttons. It gets the row map from the button's tag,
	 * which setValue sets on every bind.
	 */
	public MyMsgAdapter(View.OnClickListener l) {
		this.mListener = l;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_mymsg_item;
	}

	/**
	 * Read only when a ViewHolder is built, so each holder keeps the listener it saw at
	 * construction.
	 */
	private View.OnClickListener mListener;

	@Override
	public void onClick(View v) {
		// Clicks are dropped unless ExitUtil reports the hosting activity as the current page. The
		// cast means the list must live inside a BaseActivity.
		if (!ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext()))
			return;
		switch (v.getId()) {
		// tvReply is visible only when isreplay(type) is true. Types 14, 16, 21, 22, 27, 39 and 40
		// get their own screens. Of the visible cases, only 9, 10, 11, 12 and 15 reach the final
		// else, and getReType turns those into 5, 5, 3, 3 and 1.
		case R.id.tvReply:
			if (v.getTag() != null) {
				Map<String, Object> map = (Map<String, Object>) v.getTag();
				int type = JsonUtil.getItemInt(map, "type");
				if (type == 14) {
					SingleBookCommentActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"),
							JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "userName"), 1);
				} else if (type == 16) {
					DiscussDetailsActivity.launch(v.getContext(), DiscussDetailsActivity.class,
							JsonUtil.getItemInt(map, "pk"), JsonUtil.getItemInt(map, "replyId"),
							JsonUtil.getItemString(map, "userName"));
				} else if (type == 21) {
					SingleReadingActivity.launch((BaseActivity) v.getContext(), JsonUtil.getItemInt(map, "pk"),
							JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "userName"), 1);
				} else if (type == 22) {
					SingleExchangeBookActivity.launch((BaseActivity) v.getContext(), JsonUtil.getItemInt(map, "pk"),
							JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "userName"), 1);
				} else if (type == 27) {
					NoteReplyActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"),
							JsonUtil.getItemInt(map, "replyId"), JsonUtil.getItemString(map, "userName"));
				} else if (type == 39) {
					SingleExperienceActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"),
							JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "userName"), 1);
				} else if (type == 40) {
					SingleNotesActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"),
							JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "userName"), 0);
				} else {
						CommonReplyActivity.launch((BaseActivity) v.getContext(), getReType(type), -1,
								JsonUtil.getItemInt(map, "pk"), JsonUtil.getItemInt(map, "commentCount"),
								JsonUtil.getItemString(map, "name"), JsonUtil.getItemInt(map, "userId"),
								JsonUtil.getItemString(map, "userName"));

				}
			}
			break;
		case R.id.tvIntro:
			// The plain tag is the link flag that setValue resets to false on each bind and sets
			// to true only for type 17. toString() plus Boolean.valueOf reads the stored Boolean.
			if (v.getTag() != null && Boolean.valueOf(v.getTag().toString())) {
				if (v.getTag(R.id.tag_id) != null) {
					Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);
					if (JsonUtil.getItemInt(map, "type") == 17) {
						// For type 17 the group to open is identified by the row's replyId, not
						// its pk.
						BookFriendsInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "replyId"));
					}
				}
			}
			break;
		case R.id.iv:
			if (v.getTag(R.id.tag_id) != null) {
				// The avatar opens the profile of the message's userId through onIconClick.
				onIconClick(v.getContext(), JsonUtil.getItemInt((Map<String, Object>) v.getTag(R.id.tag_id), "userId"));
			}
			break;
		case R.id.tvIntro2:
			// setValue sets this flag to true only for the type list it checks before writing the
			// quoted link text, so other types never navigate.
			if (v.getTag() != null && Boolean.valueOf(v.getTag().toString())) {
				if (v.getTag(R.id.tag_id) != null) {
					Map<String, Object> map = (Map<String, Object>) v.getTag(R.id.tag_id);

					int type = JsonUtil.getItemInt(map, "type");

					// Book-list types open BookListInfoActivity. For example, type 9 passes
					// comeFrom 1 and type 32 passes comeFrom 2. None of these types appear in the
					// chain below, so only one screen opens.
					if (type == 9 || type == 10 || type == 11 || type == 12 || type == 32 || type == 34) {
						int comeFrom = 1;
						if (type == 11 || type == 12 || type == 32 || type == 34) {
							comeFrom = 2;
						}
						BookListInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), comeFrom);
					}

					// Here the target screens are opened without a reply target, so they get zeros
					// and empty strings instead of the sender's userId and userName.
					if (type == 14 || type == 29 || type == 41) {
						SingleBookCommentActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 0, "", 0);
					} else if (type == 15) {
						CommonReplyActivity.launch((BaseActivity) v.getContext(), getReType(type), -1,
								JsonUtil.getItemInt(map, "pk"), JsonUtil.getItemInt(map, "commentCount"),
								JsonUtil.getItemString(map, "name"), 0, "");
					} else if (type == 16 || type == 18 || type == 35) {
						DiscussDetailsActivity.launch(v.getContext(), DiscussDetailsActivity.class,
								JsonUtil.getItemInt(map, "pk"), -1, "");
					} else if (type == 21 || type == 30) {
						SingleReadingActivity.launch((BaseActivity) v.getContext(), JsonUtil.getItemInt(map, "pk"), 0,
								"", 0);
					} else if (type == 26) {
						SingleShowPictureActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 0, "");
					} else if (type == 27 || type == 31 || type == 33) {
						WebNoteActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
					} else if (type == 36) {
						SinglePersonalColumnActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"));
					} else if (type == 37 || type == 39 || type == 42) {
						SingleExperienceActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 0, "", 0);
					} else if (type == 38 || type == 40) {
						SingleNotesActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), 0, "", 0);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected BaseListAdapter<Map<String, Object>>.AbsViewHolder setViewHolder(View convertView) {
		return new ViewHolder(convertView);
	}

	/**
	 * Holders are reused across rows, so listeners are attached once here and all per-row data
	 * travels through tags written in setValue.
	 */
	protected class ViewHolder extends BaseListAdapter<Map<String, Object>>.AbsViewHolder {
		ImageView iv;
		TextView tvName, tvIntro, tvIntro2, quoteContent, tvTime, tvReply, tvBtn1, tvBtn2;

		View ivMessage;
		TextView tvName1;
		private final HorizontialListView hlist1;
		HItemAdapter adapter1;

		public ViewHolder(View view) {
			super();

			iv = (ImageView) view.findViewById(R.id.iv);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvIntro = (TextView) view.findViewById(R.id.tvIntro);
			tvIntro2 = (TextView) view.findViewById(R.id.tvIntro2);
			quoteContent = (TextView) view.findViewById(R.id.quoteContent);
			tvTime = (TextView) view.findViewById(R.id.tvTime);
			tvReply = (TextView) view.findViewById(R.id.tvReply);
			tvBtn1 = (TextView) view.findViewById(R.id.tvBtn1);
			tvBtn2 = (TextView) view.findViewById(R.id.tvBtn2);
			ivMessage = view.findViewById(R.id.ivMessage);
			tvName1 = (TextView) view.findViewById(R.id.tvName1);

			hlist1 = (HorizontialListView) view.findViewById(R.id.hlist1);
			// Buttons start hidden; setValue shows them only for types 13, 17 and 23.
			tvBtn1.setVisibility(View.GONE);
			tvBtn2.setVisibility(View.GONE);

			tvName1.setOnClickListener(MyMsgAdapter.this);
			tvReply.setOnClickListener(MyMsgAdapter.this);
			iv.setOnClickListener(MyMsgAdapter.this);
			tvIntro.setOnClickListener(MyMsgAdapter.this);
			tvIntro2.setOnClickListener(MyMsgAdapter.this);
			// These two buttons bypass onClick and go straight to the external listener.
			tvBtn1.setOnClickListener(mListener);
			tvBtn2.setOnClickListener(mListener);

			adapter1 = new HItemAdapter();
			hlist1.setAdapter(adapter1);
			// keep the parent list from stealing horizontal scroll gestures
			hlist1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A move blocks the parent from intercepting, so the strip scrolls
					// horizontally. Up or cancel gives control back. Returning false lets the
					// strip still handle the event itself.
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

			hlist1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> v, View arg1, int position, long arg3) {
					// A tap on a strip item opens that book by its pk. Any exception here, such as
					// a bad position, is swallowed so the tap does nothing.
					try {
						final Map<String, Object> lmap = adapter1.getItem(position);
						if (lmap != null) {
							BookInfoActivity.launch(v.getContext(), JsonUtil.getItemInt(lmap, "pk"));
						}
					} catch (Exception e) {
					}
				}
			});
		}

		@Override
		public void setValue(Map<String, Object> map) {
			// Tags are written before the null check. A null map therefore leaves null tags, and
			// onClick's null checks then ignore taps on that row.
			tvReply.setTag(map);

			iv.setTag(R.id.tag_id, map);

			// Both link flags are reset to false on every bind, so a recycled view never keeps a
			// previous row's link.
			tvIntro.setTag(false);
			tvIntro.setTag(R.id.tag_id, map);

			tvIntro2.setTag(false);
			tvIntro2.setTag(R.id.tag_id, map);

			tvBtn1.setTag(map);
			tvBtn2.setTag(map);

			if (map != null) {
				int type = JsonUtil.getItemInt(map, "type");
				String atUserName = JsonUtil.getItemString(map, "atUserName");
				String atContent = JsonUtil.getItemString(map, "atContent");

				// The quote line stays hidden unless the type is 16 or 27 and atContent is
				// non-empty.
				quoteContent.setVisibility(View.GONE);

				if (type == 16 || type == 27) {
					if (!TextUtils.isEmpty(atContent)) {
						quoteContent.setVisibility(View.VISIBLE);
						quoteContent.setText(String.format("@我 %s", atContent));
					}
				}

				// Type 24 is a status notice in tvName1. An approveResult of 1 picks the approval
				// text, and any other value picks the rejection text with the row's content
				// appended as the reason. The arrow icon is added on the right.
				if (type == 24) {
					tvName1.setTag(map);
					int approveResult = JsonUtil.getItemInt(map, "approveResult");
					String strContent = JsonUtil.getItemString(map, "content");
					tvName1.setText(approveResult == 1 ? "你的图书室申请已经通过，已在“附近”展示" : "对不起，你的图书室申请没有通过，理由：" + strContent);

					tvName1.setVisibility(View.VISIBLE);

					Drawable img = tvName1.getResources().getDrawable(R.drawable.home_arrow);
					tvName1.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
					hlist1.setVisibility(View.GONE);

					ivMessage.setVisibility(View.GONE);
					iv.setVisibility(View.GONE);
					tvTime.setVisibility(View.GONE);
				} else if (type == 19 || type == 20) {
					// bookArrayJson is parsed into the strip's items. scrollTo(0) resets any
					// scroll offset left over from the row this view showed before.
					List<Map<String, Object>> pictures = JsonUtil.jsonToList(JsonUtil
							.getItemString(map, "bookArrayJson"));
					adapter1.setData(pictures);
					hlist1.scrollTo(0);
					// Types 19 and 20 have fixed tip texts, so an empty name is passed.
					tvName1.setText(getTip(type, "", atUserName, atContent));
					tvName1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

					tvName1.setVisibility(View.VISIBLE);

					hlist1.setVisibility(View.VISIBLE);

					ivMessage.setVisibility(View.GONE);
					iv.setVisibility(View.GONE);
					tvTime.setVisibility(View.GONE);
				} else {
					// setIcon receives the sender's userId and userPicture for the avatar.
					setIcon(JsonUtil.getItemInt(map, "userId"), JsonUtil.getItemString(map, "userPicture"), iv, 0, 0);
					iv.setVisibility(View.VISIBLE);
					ivMessage.setVisibility(View.VISIBLE);
					tvTime.setVisibility(View.VISIBLE);
					tvName1.setVisibility(View.GONE);
					hlist1.setVisibility(View.GONE);
					// The header is userName followed by the action phrase. For type 14 with an
					// empty atUserName the phrase ends in "书评"; otherwise it ends in "评论".
					tvName.setText(JsonUtil.getItemString(map, "userName") + getTip(type,
							JsonUtil.getItemString(map, "name"), atUserName, atContent));

					tvIntro.setText(JsonUtil.getItemString(map, "content"));
					tvReply.setVisibility(isreplay(type) ? View.VISIBLE : View.GONE);

					tvBtn1.setVisibility(View.GONE);
					tvBtn2.setVisibility(View.GONE);
					tvIntro2.setVisibility(View.VISIBLE);
					// Type 18 hides the content line. Type 17 replaces it with an HTML invitation
					// addressed to the current user's name from MyApplication.mUserInfo, and marks
					// it as a link.
					if (type == 18) {
						tvIntro.setVisibility(View.GONE);
					} else if (type == 17) {
						tvIntro.setTag(true);
						tvIntro.setText(Html.fromHtml(JsonUtil.getItemString(MyApplication.mUserInfo, "userName")
								+ "，你好，我发起了一个书友会，成员之间可以帮孩子换书看。来看看我们这个书友会吧，欢迎加入！<font color=\"#21639a\">（点击进入）</font>"));
						tvIntro.setVisibility(View.VISIBLE);
					} else {
						tvIntro.setVisibility(View.VISIBLE);
					}
					// These types get a clickable link line naming the target. They match the
					// types onClick handles for tvIntro2, except 10 and 12, which have no branch
					// there.
					if (type == 9 || type == 10 || type == 11 || type == 12 || type == 14 || type == 15 || type == 16
							|| type == 18 || type == 21 || type == 26 || type == 27 || type == 29 || type == 30
							|| type == 31 || type == 32 || type == 33 || type == 34 || type == 35 || type == 36
							|| type == 37 || type == 38 || type == 39 || type == 40 || type == 41 || type == 42) {
						String strName = JsonUtil.getItemString(map, "name");
						String strType = "";
						// Review types 14, 29 and 41 append "书评" after the quoted name.
						if (type == 14 || type == 29 || type == 41) {
							strType = "书评";
						}
						// Pictures have no name, so type 26 shows the picture text cut by
						// maxChineseString with the limit 60.
						if (type == 26) {
							strName = StringUtil.maxChineseString(JsonUtil.getItemString(map, "showPictureContentOrReply"),
									60);
						}
						tvIntro2.setTag(true);
						tvIntro2.setText(Html.fromHtml(String.format("<font color=\"#21639a\">\"%s\"%s</font>", strName,
								strType)));
					} else {
						tvIntro2.setVisibility(View.GONE);
					}
					// Types 13 and 23 label the buttons for agree and refuse, and type 17 for join
					// and ignore. The choice itself is handled by mListener.
					if (type == 13 || type == 17 || type == 23) {
						tvBtn1.setVisibility(View.VISIBLE);
						tvBtn2.setVisibility(View.VISIBLE);

						if (type == 13 || type == 23) {
							tvBtn1.setText("同意");
							tvBtn2.setText("拒绝");
						}
						if (type == 17) {
							tvBtn1.setText("加入");
							tvBtn2.setText("忽略");
						}
					}

					try {
						// Types 28 to 38 and 41 to 43 hide the content line even though it was
						// shown above. For example, 37 hides it but 39 keeps it. If formatting the
						// time throws, tvTime keeps its previous text.
						if ((type > 27 && type < 39) || type == 41 || type == 42 || type == 43) {
							tvIntro.setVisibility(View.GONE);
						}
						tvTime.setText(BookUtils.getDate(JsonUtil.getItemString(map, "createTimeDisplayString")));
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * Returns the action phrase appended to the sender's name. Types 14, 15, 16, 21, 26 and 27
	 * switch wording on whether atUserName or atContent is empty, and types 13 and 23 append the
	 * given name. Types 24, 25 and any unlisted type give an empty string.
	 */
	private String getTip(int type, String name, String atUserName, String atContent) {
		switch (type) {

		case 5:
			return "登记借阅了";
		case 6:
			return "登记归还了";
		case 7:
			return "借给你的书，已有两周了";
		case 8:
			return "确认收到了";
		case 9:
			return "回应了你的书单";
		case 10:
			return "回应了你的评论";
		case 11:
			return "回应了你的书单";
		case 12:
			return "回应了你的评论";
		case 13:
			return "申请加入" + name;

		case 14:
			return String.format("回应了你的%s", TextUtils.isEmpty(atUserName) ? "书评" : "评论");
		case 15:
			return String.format("回应了你%s", TextUtils.isEmpty(atUserName) ? "添加的书" : "的评论");
		case 16:
			return String.format("回应了你的%s", TextUtils.isEmpty(atContent) ? "发帖" : "回帖");
		case 17:// 书友会
			return "给你发了一个邀请";
		case 18:
			return "邀请你在这个话题下分享你的经验和看法 … ";
		case 19:
			return "这些书还没有人评价过，欢迎有空和大家分享心得，书友们很期待，还有积分哦！";
		case 20:
			return "你有的书，书友们评价了一下，去看看，也欢迎发表你的看法";
		case 21:
			return String.format("回应了你的%s", TextUtils.isEmpty(atUserName) ? "阅读记录" : "评论");
		case 22:// 换书意向
			return "回复了你的换书意向";
		case 23:
			return "申请加入" + name;
		case 24:// 图书室
			return "";
		case 25:
			return "";
		case 26:// 晒图
			return String.format("回应了你的%s", TextUtils.isEmpty(atUserName) ? "晒图" : "评论");
		case 27:// 日志
			return String.format("回应了你的%s", TextUtils.isEmpty(atContent) ? "日志" : "评论");
		case 28:// 书房
			return "赞了你的书房";

		case 29:// 书评
			return "赞了你的书评";
		case 30:
			return "赞了你的阅读记录";
		case 31:// 日志
			return "赞了你的日志";
		case 32:// 书单
			return "赞了你的书单";

		case 33:// 日志
			return "收藏了你的日志";
		case 34:// 书单
			return "收藏了你的书单";
		case 35:// 话题
			return "收藏了你的话题";
		case 36:// 专题
			return "关注了你的专题";
		case 37:// 小结
			return "赞了你的学习小结";
		case 38:// 笔记
			return "赞了你的学习笔记";
		case 39:// 小结
			return "评论了你的学习小结";
		case 40:// 笔记
			return "评论了你的学习笔记";
		case 41:// 书评
			return "收藏了你的书评";
		case 42:// 小结
			return "收藏了你的学习小结";
		case 43:
			return "关注了你";
		}
		return "";
	}

	/**
	 * Backs the horizontal book strip inside a row. Each item map supplies the book's name, its
	 * cover, and the pk used to open it.
	 */
	private class HItemAdapter extends BaseListAdapter<Map<String, Object>> {

		@Override
		protected int getLayoutId() {
			return R.layout.book_item;
		}

		@Override
		public void setData(List<Map<String, Object>> data) {
			// Clears first so a recycled row's previous books never mix with the new list.
			clear();
			super.setData(data);
		}

		@Override
		protected BaseListAdapter<Map<String, Object>>.AbsViewHolder setViewHolder(View convertView) {
			return new HViewHolde(convertView);
		}

		@Override
		protected void setValue(BaseListAdapter<Map<String, Object>>.AbsViewHolder holder, int position) {
			((HViewHolde) holder).setValue(getItem(position), position);
		}

		/**
		 * Holds one strip item's cover and title and spaces the items inside the strip.
		 */
		private class HViewHolde extends AbsViewHolder {
			ImageView iv;
			TextView tvName;
			View view;

			public HViewHolde(View view) {
				this.view = view;
				iv = (ImageView) view.findViewById(R.id.image);
				tvName = (TextView) view.findViewById(R.id.name);
			}

			public void setValue(Map<String, Object> map, int position) {
				int leftPadding;
				int rightPadding;
				// The first item gets 12dp on the left and the last gets 12dp on the right; all
				// other edges get 3dp. With three items that gives 12/3, 3/3, 3/12, and a single
				// item gets 12/12.
				if (position == 0)
					leftPadding = 12;
				else
					leftPadding = 3;
				rightPadding = position == getCount() - 1 ? 12 : 3;
				view.setPadding(SystemUtils.dipToPixel(view.getContext(), leftPadding), 0,
						SystemUtils.dipToPixel(view.getContext(), rightPadding), 0);
				// A null item keeps whatever name and cover the recycled view last showed, though
				// its padding is still updated.
				if (map != null) {
					tvName.setText(JsonUtil.getItemString(map, "name"));
					HImageLoader.displayImage(HImageLoader.getBookImgUrl(JsonUtil.getItemString(map, "frontCover")), iv,
							HImageLoader.createOptions(0, 0));
				}
			}
		}
	}

	/**
	 * Maps a message type to the reply category CommonReplyActivity expects: 15 gives 1, 9 and 10
	 * give 5, 11 and 12 give 3. Any other type gives -1, which the reply path never reaches
	 * because tvReply is hidden for those types.
	 */
	private int getReType(int type) {
		switch (type) {
		case 15:// 加书
			return 1;
		case 9:
		case 10:
			return 5;
		case 11:
		case 12:
			return 3;
		default:
			return -1;
		}
	}

	/**
	 * Lists the types whose rows show the reply button. Every type here has a branch in onClick's
	 * tvReply case or a getReType mapping.
	 */
	private boolean isreplay(int type) {
		switch (type) {
		case 9:
		case 10:
		case 11:
		case 12:
		case 14:
		case 15:
		case 16:
		case 21:
		case 22:
		case 27:
		case 39:
		case 40:
			return true;
		default:
			return false;
		}
	}
}
