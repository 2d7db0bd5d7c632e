/*
 * Binds each reply in a discussion thread: author, date, a floor label, the reply text, an
 * optional quote, and attachments parsed from JSON string fields of the item. Pictures go in a
 * grid and books in a horizontal list. Book comments, book lists, notes, special topics, groups
 * and topics share one vertical list. Reply clicks and long presses are forwarded to the
 * discussion screen held in DiscussDetailsActivity.discussDetailsActivity, after a login check and
 * a permission check. The avatar, the name and the quote open user profiles.
 */
package com.zensavia.readingclub.adapter;

import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.base.LookPhotoActivity;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.HorizontialListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiscussDetailsAdapter extends BaseListAdapter<Map<String, Object>> {

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_discuss_details_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	/**
	 * Holds one reply row's views; the listeners are attached once here and act on the item field
	 * set by the latest setValue call.
	 */
	private class ViewHolder extends AbsViewHolder implements View.OnClickListener {
		Map<String, Object> item;
		ImageView headIV;
		TextView floorTV, replyTV, quoteTV, nameTV, dateTV, tvBookCommentTitle;
		ListView vlist;
		GridView mGridView;
		HorizontialListView hlist;

		public ViewHolder(View view) {
			headIV = (ImageView) view.findViewById(R.id.head);
			floorTV = (TextView) view.findViewById(R.id.floor);
			replyTV = (TextView) view.findViewById(R.id.replyContent);
			quoteTV = (TextView) view.findViewById(R.id.quoteContent);
			nameTV = (TextView) view.findViewById(R.id.name);
			dateTV = (TextView) view.findViewById(R.id.date);
			vlist = (ListView) view.findViewById(R.id.vlist);
			tvBookCommentTitle = (TextView) view
					.findViewById(R.id.tvBookCommentTitle);
			hlist = (HorizontialListView) view.findViewById(R.id.hlist);
			mGridView = (GridView) view.findViewById(R.id.gridview);

			view.findViewById(R.id.view_item).setOnClickListener(this);
			view.findViewById(R.id.tvReply).setOnClickListener(this);
			replyTV.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// A long press forwards the reply text to the open discussion screen.
					// Returning true consumes the press so no click follows; false is returned
					// when there is no item or no screen to handle it.
					if (item != null
							&& DiscussDetailsActivity.discussDetailsActivity != null) {
						DiscussDetailsActivity.discussDetailsActivity
								.itemLongClickAction(JsonUtil.getItemString(
										item, "content"), true);
						return true;
					}
					return false;
				}
			});
			headIV.setOnClickListener(this);
			nameTV.setOnClickListener(this);
			quoteTV.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.view_item:
			case R.id.tvReply:
				// Replying needs the discussion screen to exist. Login is checked before
				// permission, so a signed-out user goes to login and a signed-in user without
				// permission sees a warning toast.
				if (DiscussDetailsActivity.discussDetailsActivity != null) {
					if (StringUtil.isEmptyOrZero(MainActivity.userId)) {
						MainActivity.mainActivity
								.toLogin((BaseActivity) v.getContext());
						return;
					}
					if (!DiscussDetailsActivity.discussDetailsActivity
							.getOprationAuth()) {
						CustomToast.showWorningToast(
								DiscussDetailsActivity.discussDetailsActivity,
								"只有成员才能发言");
						return;
					}
					if (item != null) {
						// The flag is true only for the reply button, and false when the row body
						// was tapped.
						DiscussDetailsActivity.discussDetailsActivity
								.itemClickAction(item, v.getId() == R.id.tvReply);
					}
				}
				break;
			case R.id.name:
			case R.id.head:
				if (item != null) {
					OtherPersonActivity.launch(v.getContext(),
							JsonUtil.getItemInt(item, "userId"));
				}
				break;
			case R.id.quoteContent:
				// Tapping the quote opens the profile of the quoted user, not of the reply's
				// author.
				if (item != null) {
					OtherPersonActivity.launch(v.getContext(),
							JsonUtil.getItemInt(item, "quoteUserId"));
				}
				break;
			}
		}

		private String getFloorName(int floor) {
			// Floors 1 and 2 get fixed labels; any other floor becomes its number followed by a
			// floor suffix, e.g. 5 gives "5楼".
			if (floor == 1) {
				return "沙发";
			} else if (floor == 2) {
				return "板凳";
			} else {
				return new StringBuilder().append(floor).append("楼").toString();
			}
		}

		@Override
		public void setValue(Map<String, Object> item) {
			if (item != null) {
				this.item = item;
				nameTV.setText(JsonUtil.getItemString(item, "userName"));
				dateTV.setText(JsonUtil.getItemString(item,
						"createTimeDisplayString"));
				// Hidden at the start of every bind and reshown below only when book comments
				// exist, so a reused row never keeps it.
				tvBookCommentTitle.setVisibility(View.GONE);

				int floorNo = JsonUtil.getItemInt(item, "floorNo");
				floorTV.setText(getFloorName(floorNo));

				// Trimmed so that whitespace-only content counts as empty and hides the text view.
				String content = JsonUtil.getItemString(item, "content").trim();
				replyTV.setText(content);
				replyTV.setVisibility(TextUtils.isEmpty(content) ? View.GONE
						: View.VISIBLE);

				String quoteContent = JsonUtil.getItemString(item,
						"quoteContent");
				if (TextUtils.isEmpty(quoteContent)) {
					quoteTV.setVisibility(View.GONE);
				} else {
					quoteTV.setVisibility(View.VISIBLE);
					// The quoted user's name is colored by the font tag, followed by a space and
					// then the quote text.
					quoteTV.setText(Html.fromHtml("<font color=\"#10aeff\">"
							+ JsonUtil.getItemString(item, "quoteUserName")
							+ "</font> " + quoteContent));
				}

				setIcon(JsonUtil.getItemInt(item, "userId"),
						JsonUtil.getItemString(item, "userPicture"), headIV, 0,
						0);

				// Each attachment kind arrives as a JSON string field and is parsed into a list of
				// maps; the checks below treat a null or empty list as absent.
				List<Map<String, Object>> pictureInfoArrayJson = JsonUtil
						.jsonToList(JsonUtil.getItemString(item,
								"pictureInfoArrayJson"));
				List<Map<String, Object>> bookArrayJson = JsonUtil
						.jsonToList(JsonUtil.getItemString(item,
								"bookArrayJson"));
				List<Map<String, Object>> booklistArrayJson = JsonUtil
						.jsonToList(JsonUtil.getItemString(item, "booklistArrayJson"));
				List<Map<String, Object>> notesArrayJson = JsonUtil
						.jsonToList(JsonUtil.getItemString(item, "experienceArrayJson"));
				List<Map<String, Object>> topicsArrayJson = JsonUtil
						.jsonToList(JsonUtil.getItemString(item, "topicArrayJson"));
				List<Map<String, Object>> specialTopicArrayJson = JsonUtil
						.jsonToList(JsonUtil.getItemString(item, "specialTopicArrayJson"));
				List<Map<String, Object>> groupArrayJson = JsonUtil
						.jsonToList(JsonUtil.getItemString(item, "learningGroupArrayJson"));

				// All three containers are reset because the view is reused; each branch below
				// shows only what this reply carries.
				hlist.setVisibility(View.GONE);
				vlist.setVisibility(View.GONE);
				mGridView.setVisibility(View.GONE);

				if (pictureInfoArrayJson != null
						&& pictureInfoArrayJson.size() > 0) {
					mGridView.setVisibility(View.VISIBLE);
					// A fresh adapter is created on each bind; the final local is captured by the
					// click listener below.
					final SquareImgAdapter adapter = new SquareImgAdapter();
					mGridView.setAdapter(adapter);
					adapter.setData(pictureInfoArrayJson);
					mGridView
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(
										AdapterView<?> parent,
										View view,
										int position,
										long id) {
									// Builds the URL list from every picture so the viewer can
									// page through them, opening at the tapped picture's URL.
									List<Map<String, Object>> list = adapter
											.getData();
									if (list != null && list.size() > 0) {
										String url = HImageLoader
												.getImgUrl(JsonUtil
														.getItemString(
																list.get(position),
																"fileName"));
										ArrayList<String> urlList = new ArrayList<String>();
										for (Map<String, Object> map : list) {
											urlList.add(HImageLoader
													.getImgUrl(JsonUtil
															.getItemString(
																	map,
																	"fileName")));
										}
										LookPhotoActivity.launch(
												view.getContext(), url, urlList);
									}
								}
							});
				}

				if (bookArrayJson != null && bookArrayJson.size() > 0) {
					hlist.setVisibility(View.VISIBLE);
					List<Map<String, Object>> mBookCommentArray = JsonUtil
							.jsonToList(JsonUtil.getItemString(item,
									"bookCommentArrayJson"));
					// Book comments, if any, go in the vertical list under the title; later
					// branches can still replace that list's adapter.
					if (mBookCommentArray != null
							&& mBookCommentArray.size() > 0) {
						vlist.setVisibility(View.VISIBLE);
						tvBookCommentTitle.setVisibility(View.VISIBLE);
						DiscussTypeAdapter.VBookCommentAdapter adapter = new DiscussTypeAdapter.VBookCommentAdapter();
						vlist.setAdapter(adapter);
						adapter.setData(mBookCommentArray);
					}
					DiscussTypeAdapter.HItemAdapter adapter = new DiscussTypeAdapter.HItemAdapter(false);
					hlist.setAdapter(adapter);
					adapter.setData(bookArrayJson);
					// Keep the parent from intercepting horizontal swipes
					hlist.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// The list claims the gesture while moving and releases it on UP or
							// CANCEL; returning false lets the list still process the event
							// itself.
							switch (event.getAction()) {
							case MotionEvent.ACTION_MOVE:
								v.getParent()
										.requestDisallowInterceptTouchEvent(
												true);
								break;

							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_CANCEL:
								v.getParent()
										.requestDisallowInterceptTouchEvent(
												false);
								break;
							}
							return false;
						}
					});
					hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(
								AdapterView<?> parent,
								View view,
								int position,
								long id) {
							try {
								Adapter adapter = parent.getAdapter();
								// Any exception in the lookup, cast or launch is caught, and the
								// tap then does nothing.
								Map<String, Object> map = (Map<String, Object>) adapter
										.getItem(position);
								BookInfoActivity.launch(hlist.getContext(),
										JsonUtil.getItemInt(map, "pk"));
							} catch (Exception e) {
							}
						}
					});
				}

				// The remaining kinds all share vlist and each one replaces its adapter. When
				// several are present, the last non-empty one in this order wins: book lists,
				// notes, special topics, groups, topics.
				if (booklistArrayJson != null && booklistArrayJson.size() > 0) {
					vlist.setVisibility(View.VISIBLE);
					DiscussTypeAdapter.VBookListAdapter adapter = new DiscussTypeAdapter.VBookListAdapter();
					vlist.setAdapter(adapter);
					adapter.setData(booklistArrayJson);
				}

				if (notesArrayJson != null && notesArrayJson.size() > 0) {
					vlist.setVisibility(View.VISIBLE);
					DiscussTypeAdapter.VNotesAdapter adapter = new DiscussTypeAdapter.VNotesAdapter();
					vlist.setAdapter(adapter);
					adapter.setData(notesArrayJson);
				}

				if (specialTopicArrayJson != null
						&& specialTopicArrayJson.size() > 0) {
					vlist.setVisibility(View.VISIBLE);
					DiscussTypeAdapter.VShowPictureAdapter adapter = new DiscussTypeAdapter.VShowPictureAdapter(2);
					vlist.setAdapter(adapter);
					adapter.setData(specialTopicArrayJson);
				}

				if (groupArrayJson != null && groupArrayJson.size() > 0) {
					vlist.setVisibility(View.VISIBLE);
					SingleGroupItemAdapter adapter = new SingleGroupItemAdapter();
					vlist.setAdapter(adapter);
					adapter.setData(groupArrayJson);
				}

				if (topicsArrayJson != null && topicsArrayJson.size() > 0) {
					vlist.setVisibility(View.VISIBLE);
					DiscussTypeAdapter.VTopicsAdapter adapter = new DiscussTypeAdapter.VTopicsAdapter();
					vlist.setAdapter(adapter);
					adapter.setData(topicsArrayJson);
				}
			}
		}
	}
}
