/*
 * Shows one personal topic column: a header with the column's picture, name, owner, note count,
 * description and follow state, followed by a paged list of the notes filed in it. onCreate reads
 * the column id, adds two list headers, then requests the column record (bound by bindHead) and
 * the first page of notes. Both requests run independently. The shared columnMap feeds the header,
 * the follow toggle and the owner menu. The sort tabs exist twice: once in the scrolling header
 * and once in a pinned bar. Both call the same reload path with a new sort mode. A static
 * reference lets other screens refresh this screen while it is alive.
 */
package com.zensavia.readingclub.activity.specialtopics;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.note.WebWriteArticleActivity;
import com.zensavia.readingclub.activity.tabmy.MySpecialTopicsActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.adapter.NoteDetails4Adapter;
import com.zensavia.readingclub.model.ExperienceSaveObject;
import com.zensavia.readingclub.model.ModelExperience;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

/**
 * 个人专栏
 */
public class SinglePersonalColumnActivity extends BottomLoadActivity {

	private ImageView ivHead;// 头像
	private TextView tvName;// 名称
	private TextView tvNoteCount;// 日志数量
	private TextView tvFollow;// 关注与否
	private TextView tvPostNote;// 投稿
	private TextView tvSpetialTopicContent;//专题内容
	private TextView tvOpen;// 文本展开与否

	private ImageView ivRight;// 右边图片

	/**
	 * Column record: the first element of the list returned by getPersonalColumnInfo. The expand
	 * toggle also stores the UI-only keys "isall" and "txtline" here. It stays null until the
	 * first successful load, so the follow and expand handlers check it first.
	 */
	Map<String, Object> columnMap;

	/**
	 * header holds the column details. header1 holds the scrolling copy of the sort tabs and the
	 * no-data text.
	 */
	private View header;
	private View header1;

	/**
	 * These tabs and underlines belong to header1 and scroll with the list.
	 */
	private TextView tv1;
	private TextView tv2;
	private TextView tv3;
	private TextView tvLine1;
	private TextView tvLine2;
	private TextView tvLine3;

	/**
	 * The same three tabs, found in the activity layout inside invisLayout rather than in a list
	 * header. setSelectedStyle keeps both copies highlighted alike.
	 */
	private TextView tv11;
	private TextView tv12;
	private TextView tv13;
	private TextView tvLine11;
	private TextView tvLine12;
	private TextView tvLine13;

	/**
	 * Pinned tab bar, shown only while header1's position has scrolled to the top or past it.
	 */
	private LinearLayout invisLayout;
	private TextView tvNoData;

	private NoteDetails4Adapter noteDetails4Adapter;

	/**
	 * Column id from the launching intent, or -1 when the extra is absent. It is part of every
	 * request path.
	 */
	private int pk;
	/**
	 * Owner id taken from columnMap in bindHead. It stays -1 until then, so tapping the owner line
	 * before loading finishes passes -1.
	 */
	private int mUserId = -1;
	/**
	 * Sort mode sent as a path segment. Per the cases in setSelectedStyle, 1 is likes, 2 is time
	 * and 3 is reads. Time is the default.
	 */
	private int mType = 2;
	/**
	 * Number of description lines shown while collapsed.
	 */
	private int limitLines = 3;

	/**
	 * Delete confirmation dialog. It is kept so a new menu tap can dismiss it first.
	 */
	private Dialog dialog;

	/**
	 * 启动
	 * @param cxt
	 * @param pk
	 */
	public static void launch(Context cxt, int pk) {
		Intent intent = new Intent(cxt, SinglePersonalColumnActivity.class);
		intent.putExtra("pk", pk);
		cxt.startActivity(intent);
	}

	/**
	 * Set in onCreate and cleared in onDestroy, so other screens can reach the live instance. It
	 * is null whenever no instance exists.
	 */
	public static SinglePersonalColumnActivity singlePersonalColumnActivity;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_personal_column);
		singlePersonalColumnActivity = this;
		invisLayout = (LinearLayout) findViewById(R.id.invis_layout);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {

			pk = intent.getIntExtra("pk", -1);
			header = LayoutInflater.from(this).inflate(R.layout.header_single_personal_column, null);
			// The column header is added before header1, so header1 sits at list position 1. The
			// onScroll check relies on this.
			mLoadListView.addHeaderView(header);
			header1 = View.inflate(this, R.layout.header_spetialtopic_invis_layout, null);
			mLoadListView.addHeaderView(header1);
			tvNoData = (TextView) header1.findViewById(R.id.tvNoData);
			ivRight = (ImageView) findViewById(R.id.title_right);
			ivHead = (ImageView) header.findViewById(R.id.ivHead);
			tvName = (TextView) header.findViewById(R.id.tvName);
			tvNoteCount = (TextView) header.findViewById(R.id.tvNoteCount);
			tvFollow = (TextView) header.findViewById(R.id.tvFollow);
			tvPostNote = (TextView) header.findViewById(R.id.tvPostNote);
			tvSpetialTopicContent = (TextView) header.findViewById(R.id.tvSpetialTopicContent);
			tvOpen = (TextView) header.findViewById(R.id.tvOpen);

			// The right title icon opens the owner menu. Tapping the note count line opens the
			// owner's profile.
			ivRight.setOnClickListener(this);
			tvFollow.setOnClickListener(this);
			tvPostNote.setOnClickListener(this);
			tvNoteCount.setOnClickListener(this);

			tv11 = (TextView) findViewById(R.id.tv11);
			tv12 = (TextView) findViewById(R.id.tv12);
			tv13 = (TextView) findViewById(R.id.tv13);
			tvLine11 = (TextView) findViewById(R.id.tvLine11);
			tvLine12 = (TextView) findViewById(R.id.tvLine12);
			tvLine13 = (TextView) findViewById(R.id.tvLine13);

			tv11.setOnClickListener(this);
			tv12.setOnClickListener(this);
			tv13.setOnClickListener(this);

			tv1 = (TextView) header1.findViewById(R.id.tv1);
			tv2 = (TextView) header1.findViewById(R.id.tv2);
			tv3 = (TextView) header1.findViewById(R.id.tv3);
			tvLine1 = (TextView) header1.findViewById(R.id.tvLine1);
			tvLine2 = (TextView) header1.findViewById(R.id.tvLine2);
			tvLine3 = (TextView) header1.findViewById(R.id.tvLine3);
			tv1.setOnClickListener(this);
			tv2.setOnClickListener(this);
			tv3.setOnClickListener(this);

			// Flips "isall" between 0 and 1. A value of 1 drops to 0; a value of 0 drops to -1,
			// which is reset to 1. The runnable is then posted so the new limit applies after
			// layout.
			tvOpen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (columnMap != null) {
						int key = JsonUtil.getItemInt(columnMap, "isall");
						key--;
						if (key < 0) {
							key = 1;
						}
						columnMap.put("isall", key);
						tvSpetialTopicContent.post(run);
					}
				}
			});

			// Measures the description after layout and decides whether the toggle is needed.
			// "txtline" is written only when the current line count exceeds limitLines. Once the
			// text is collapsed to 3 lines, the stored full count is not overwritten, which is why
			// the stored value is read instead of getLineCount. Example: a 5-line description
			// stores 5. With isall 0 it is cut to 3 lines and the toggle reads "展开". After a tap,
			// isall is 1 and all 5 lines show with "收起".
			run = new Runnable() {
				@Override
				public void run() {
					if (tvSpetialTopicContent != null && columnMap != null) {
						if (tvSpetialTopicContent.getLineCount() > limitLines) {
							columnMap.put("txtline", tvSpetialTopicContent.getLineCount());
						}

						int count = JsonUtil.getItemInt(columnMap, "txtline");
						if (count > limitLines) {
							tvOpen.setVisibility(View.VISIBLE);
							if (JsonUtil.getItemInt(columnMap, "isall") == 0) {
								tvSpetialTopicContent.setMaxLines(limitLines);
								tvOpen.setText("展开");
							} else {
								// Restores the full description text before lifting the line
								// limit.
								tvSpetialTopicContent.setText(mDes);
								tvSpetialTopicContent.setMaxLines(Integer.MAX_VALUE);
								tvOpen.setText("收起");
							}
						} else {
							// A description within the limit needs no toggle, so the toggle is
							// hidden and its text cleared.
							tvOpen.setVisibility(View.GONE);
							tvOpen.setText("");
						}
					}
				}
			};

			noteDetails4Adapter = new NoteDetails4Adapter();
			mLoadListView.setAdapter(noteDetails4Adapter);
			mLoadListView.setDividerHeight(0);

			findViewById(R.id.title_left).setOnClickListener(this);

			mLoadListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Position 0 is the column header. Once the first visible item index reaches
					// 1, the scrolling tabs are at the top and the pinned copy takes over.
					invisLayout.setVisibility(firstVisibleItem >= 1 ? View.VISIBLE : View.GONE);
				}
			});

			// Highlights the default tab, then loads the column record and the first note page.
			// Neither request waits for the other.
			setSelectedStyle();
			getPersonalColumnInfo();
			onRefresh();
		}

	}

	@Override
	protected void onDestroy() {
		// Clears the static reference before the base teardown so other screens stop calling into
		// this instance.
		singlePersonalColumnActivity = null;
		super.onDestroy();
	}

	/**
	 * 刷新
	 * 
	 */
	public void onRefreshOne() {
		// Full reload: resets sorting to time, refetches the column record and restarts the list
		// from offset 0.
		mType = 2;
		setSelectedStyle();
		getPersonalColumnInfo();
		onRefresh();
	}

	public void onRefresh() {
		// Clearing first makes getCount() return 0, which the query uses as the offset of the
		// first page.
		noteDetails4Adapter.clear();
		queryExperienceInPersonalColumn(false);
	}

	/**
	 * 加载下一页
	 */
	@Override
	public void onBottomLoad(ListView lv) {
		// The next page starts at the current adapter count.
		queryExperienceInPersonalColumn(true);
	}

	/**
	 * 关闭提示框
	 */
	private void dismissDialog() {
		// The reference is cleared after dismissal so the next check sees no open dialog.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private SingleChoosePopup mSingleChoosePopup;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_left:
			finish();
			break;
		// The icon is visible only for the owner (see bindHead). Each menu item's R.id.tag_id
		// holds its index: 0 edits the column (passing columnMap as JSON), 1 asks to confirm
		// deletion and 2 opens note removal for this column.
		case R.id.title_right: {
			dismissDialog();

			// Closes any popup still showing before a new one replaces it.
			if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
				mSingleChoosePopup.dismiss();
				mSingleChoosePopup = null;
			}

			mSingleChoosePopup = new SingleChoosePopup(this);
			String[] dt = { "编辑专题", "删除专题", "移除日志" };

			mSingleChoosePopup.setData(null, dt, true, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Object o = v.getTag(R.id.tag_id);
					if (o != null && o instanceof Integer) {
						if (Integer.parseInt(o.toString()) == 0) {
							AddPersonalColumnActivity.launch(activity, 2, JsonUtil.objectToJson(columnMap));
						} else if (Integer.parseInt(o.toString()) == 1) {
							dialog = createYesNoDialog(activity, "删除", "取消", "确定要删除该专题么？", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only the positive button deletes; cancel does nothing.
									if (which == DialogInterface.BUTTON_POSITIVE) {
										deletePersonalColumn();
									}
								}
							});
							dialog.show();
						} else if (Integer.parseInt(o.toString()) == 2) {
							DeleteNoteForColumnActivity.launch(activity, pk);
						}
					}
				}
			});
			mSingleChoosePopup.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
		}
			break;
		case R.id.tv11:
		case R.id.tv12:
		case R.id.tv13:
		case R.id.tv1:
		case R.id.tv2:
		case R.id.tv3:
			// Each tab's view tag holds its sort mode number. Both tab copies map to the same
			// modes, so either bar triggers the same reload.
			mType = Integer.parseInt(view.getTag().toString());
			setSelectedStyle();
			onRefresh();
			break;
		case R.id.tvFollow:
			followAction();
			break;
		case R.id.tvNoteCount://别人主页
			OtherPersonActivity.launch(this, mUserId);
			break;
		case R.id.tvPostNote:
			hasMyExperienceForSubmission(view);
			break;
		default:
			break;
		}
	}

	/**
	 * 删除专栏
	 */
	private void deletePersonalColumn() {
		// Deletes the column. The request succeeds only when M is "1001" and J is "1". In that
		// case the square list and the "my topics" list are refreshed if those screens are alive,
		// and this screen closes.
		String url = "http://api.example:83/Reading.svc/deletePersonalColumn/" + MainActivity.userId + "/" + pk;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// Skips all UI work once the activity field is null.
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							// "1001" in M marks a successful call; J carries the payload.
							if (!("" + resultMap.get("M")).equals("1001")) {
								CustomToast.showWorningToast(activity, "请求失败！");
							} else {
								String data = "" + resultMap.get("J");
								if (!data.equals("1")) {
									CustomToast.showWorningToast(activity, "删除失败！");
								} else {
									// 删除后刷新广场
									if (AllSpecialTopicsActivity.allSpecialTopicsActivity != null) {
										AllSpecialTopicsActivity.allSpecialTopicsActivity.onRefresh();
									}
									// 删除后刷新我的专题
									if (MySpecialTopicsActivity.mySpecialTopicsActivity != null) {
										MySpecialTopicsActivity.mySpecialTopicsActivity.onRefresh();
									}
									// 结束当前页面
									finish();
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (activity != null) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						dialog.dismiss();
					}
				});
	}

	/**
	 * 设置选中后的文字样式
	 */
	private void setSelectedStyle() {
		// Resets all six tabs and underlines to gray with no background, then highlights the pair
		// matching mType in both bars. Any mType outside 1 to 3 leaves everything gray.
		int gray = getResources().getColor(R.color.text_light_gray);
		int red = getResources().getColor(R.color.red);

		tv1.setTextColor(gray);
		tv2.setTextColor(gray);
		tv3.setTextColor(gray);
		tvLine1.setBackgroundResource(0);
		tvLine2.setBackgroundResource(0);
		tvLine3.setBackgroundResource(0);

		tv11.setTextColor(gray);
		tv12.setTextColor(gray);
		tv13.setTextColor(gray);
		tvLine11.setBackgroundResource(0);
		tvLine12.setBackgroundResource(0);
		tvLine13.setBackgroundResource(0);

		switch (mType) {
		case 1:// 点赞选中
			tv3.setTextColor(red);
			tvLine3.setBackgroundResource(R.color.red);

			tv13.setTextColor(red);
			tvLine13.setBackgroundResource(R.color.red);
			break;
		case 2:// 时间选中
			tv1.setTextColor(red);
			tvLine1.setBackgroundResource(R.color.red);

			tv11.setTextColor(red);
			tvLine11.setBackgroundResource(R.color.red);
			break;
		case 3:// 阅读选中
			tv2.setTextColor(red);
			tvLine2.setBackgroundResource(R.color.red);

			tv12.setTextColor(red);
			tvLine12.setBackgroundResource(R.color.red);
			break;
		default:
			break;
		}
	}

	private Runnable run;
	/**
	 * Full description text, kept so expanding can restore it.
	 */
	private String mDes;

	/**
	 * 绑定数据
	 */
	private void bindHead() {
		// Ownership decides the title, the menu icon and the submit button. A non-owner sees
		// "<userName>的专题" with neither control.
		mUserId = JsonUtil.getItemInt(columnMap, "userId");
		boolean isMyself = MainActivity.isLocalUser(mUserId);
		this.setTitle(isMyself ? "我的专题" : JsonUtil.getItemString(columnMap, "userName") + "的专题");
		this.ivRight.setVisibility(isMyself ? View.VISIBLE : View.GONE);
		// 专题图片
		String pic = JsonUtil.getItemString(columnMap, "picture");
		if (TextUtils.isEmpty(pic)) {
			ivHead.setImageDrawable(ivHead.getResources().getDrawable(R.drawable.attention_personal_column));
		} else {
			// Requests an 84 by 84 version of the column picture. Without a picture, a built-in
			// drawable is shown instead.
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2(pic, 84, 84), ivHead,
					HImageLoader.createOptions(0, 0));
		}

		tvName.setText(JsonUtil.getItemString(columnMap, "name"));

		// The owner name is shortened with a limit of 8, then shown in blue ahead of the note
		// count. Example: name "abc" with articleCount 12 renders "abc · 日志12", with "abc" colored
		// by the font tag.
		String userName = StringUtil.getLimitSubString(JsonUtil.getItemString(columnMap, "userName"), 8);

		tvNoteCount.setText(Html.fromHtml(String.format("<font color='#21639a'>%s</font> · 日志%d", userName,
				JsonUtil.getItemInt(columnMap, "articleCount"))));
		mDes = JsonUtil.getItemString(columnMap, "description");
		tvSpetialTopicContent.setText(mDes);
		// Lifts the limit before posting the runnable, so the runnable measures the full
		// description. Posting defers the measurement until layout has produced a line count.
		tvSpetialTopicContent.setMaxLines(Integer.MAX_VALUE);
		tvSpetialTopicContent.post(run);
		tvPostNote.setVisibility(isMyself ? View.VISIBLE : View.GONE);
		// A "follow" value of 1 means the current user follows this column; any other value shows
		// the follow button.
		setFollowStyle(JsonUtil.getItemInt(columnMap, "follow") == 1);
	}

	/**
	 * 设置关注按钮样式
	 */
	private void setFollowStyle(boolean isFollow) {
		// Followed shows gray text on the checkbox-style background. Not followed shows red text
		// with a red outline.
		tvFollow.setText(isFollow ? "已关注" : "+ 关注");
		tvFollow.setTextColor(tvFollow.getResources().getColor(isFollow ? R.color.text_light_gray : R.color.red));
		tvFollow.setBackgroundResource(isFollow ? R.drawable.xml_cbxtext_bg : R.drawable.xml_red_stroke);
	}

	/**
	 * 获取特定个人专栏信息
	 */
	public void getPersonalColumnInfo() {
		// Fetches the column record. J is Base64 text of GZIP-compressed UTF-8 JSON; it is
		// decoded, decompressed and parsed as a list. Only the first element is used. An empty
		// list leaves the header unchanged, and network failures are silent.
		String url = "http://api.example:83/Reading.svc/getPersonalColumnInfo/" + MainActivity.userId + "/" + pk;
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if (!("" + resultMap.get("M")).equals("1001")) {
								CustomToast.showWorningToast(activity, "请求失败！");
							} else {
								String data = "" + resultMap.get("J");
								data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");

								List<Map<String, Object>> listColumn = JsonUtil
										.jsonToList(data);
								if (listColumn != null && listColumn.size() > 0) {
									columnMap = listColumn.get(0);
									bindHead();
								}
							}
						}
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	/**
	 * 查询个人专栏里的心得
	 * @param isMore 是否为加载更多
	 */
	private void queryExperienceInPersonalColumn(final boolean isMore) {
		// Path segments: current user, column id, sort mode, offset and page size 10. Example:
		// after a first page of 10 notes, the next request uses offset 10.
		String url = "http://api.example:83/Reading.svc/queryExperienceInPersonalColumn/" + MainActivity.userId + "/" + pk + "/"
				+ mType + "/" + noteDetails4Adapter.getCount() + "/10";
		// The spinner is shown only for a first-page load (isMore false) but is dismissed on every
		// outcome.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						// Ends the bottom-load state as soon as any response arrives, before
						// parsing.
						endLoad(true);
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if (!("" + resultMap.get("M")).equals("1001")) {
								CustomToast.showWorningToast(activity, "请求失败！");
							} else {
								String data = "" + resultMap.get("J");
								data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");

								List<Map<String, Object>> datas = JsonUtil
										.jsonToList(data);
								if (datas != null) {// 以通知适配器适配新数据
									noteDetails4Adapter.setData(datas);
									// An empty list hides the footer. Otherwise more pages are
									// expected only when a full page of 10 arrived. Example: 7
									// notes returned means no further load.
									if (noteDetails4Adapter.getCount() == 0) {
										mLoadListView.hideBottomView();
									} else {
										mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
									}
									// The no-data text in header1 shows only when the adapter is
									// empty.
									tvNoData.setVisibility(noteDetails4Adapter.getCount() != 0 ? View.GONE
											: View.VISIBLE);
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (activity != null) {
							if (!isMore) {
								dialog.show();
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						dialog.dismiss();
						endLoad(false);
					}
				});
	}

	/**
	 * 关注个人专栏
	 */
	private void followAction() {
		if (columnMap == null) {
			return;
		}
		// Requests the opposite of the stored state: 1 to follow when "follow" is 0, otherwise 0.
		// Any J other than "-1" counts as success. On success, columnMap and the button are
		// updated, a hint toast appears only after following, and the new state is pushed to the
		// square list if that screen is alive.
		int followed = JsonUtil.getItemInt(columnMap, "follow");
		String url = "http://api.example:83/Reading.svc/followPersonalColumn/" + MainActivity.userId + "/" + pk + "/"
				+ (followed == 0 ? 1 : 0);
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							if (!("" + resultMap.get("M")).equals("1001")) {
								CustomToast.showWorningToast(activity, "请求失败！");
							} else {
								String data = "" + resultMap.get("J");
								if (data.equals("-1")) {
									CustomToast.showWorningToast(activity, "操作失败！");
								} else {
									columnMap.put("follow", followed == 0 ? 1 : 0);
									setFollowStyle(followed == 0);
									if (followed == 0) {
										CustomToast.showRightToast(activity, "专题有更新，会在关注动态里看到");
									}
									if (AllSpecialTopicsActivity.allSpecialTopicsActivity != null) {
										AllSpecialTopicsActivity.allSpecialTopicsActivity.refreshOneData(2, pk,
												followed == 0 ? 1 : 0);
									}
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (activity != null) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						dialog.dismiss();
					}
				});
	}

	/**
	 * 隐藏弹出框
	 */
	private void dismissPopup() {
		if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
			mSingleChoosePopup.dismiss();
			mSingleChoosePopup = null;
		}
	}

	/**
	 * 跳转到上传心得
	 * @param v
	 */
	private void writeArticle(View v) {
		// Writing is blocked while a failed save is pending or a save is still in progress.
		ExperienceSaveObject vExperienceSaveObject = ModelExperience.getSaveFailedExperienceObject();
		if (vExperienceSaveObject == null && !ModelExperience.isSavingExperience()) {
			WebWriteArticleActivity.launch(v.getContext(), pk, 2, "");
		} else {
			CustomToast.showWorningToast(activity, "还有日志在上传中，请处理后再操作");
		}
	}

	/**
	 * 是否有我的心得可以提交到专栏中
	 * @param v
	 */
	public void hasMyExperienceForSubmission(final View v) {
		// Asks whether the user has notes that could be submitted. J is parsed as an integer: -1
		// shows a failure, 0 opens the writer directly, and any other value offers a popup to
		// write or to pick an existing note. A response with M other than "1001" warns, and a null
		// map is ignored.
		String url = "http://api.example:83/Reading.svc/existsExperienceForPersonalColumnSubmission/" + MainActivity.userId;
		JsonObject jsonObject = new JsonObject();
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity == null)
							return;

						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null && ("" + resultMap.get("M")).equals("1001")) {
							String data = "" + resultMap.get("J");
							int result = Integer.parseInt(data);
							if (result == -1) {
								CustomToast.showWorningToast(activity, "操作失败！");
							} else if (result == 0) {// 没有文章
								writeArticle(v);
							} else {
								dismissPopup();
								mSingleChoosePopup = new SingleChoosePopup(SinglePersonalColumnActivity.this);
								String[] datas = { "写日志", "从我的日志中选择" };
								// Inside this listener, v is the tapped popup item, not the submit
								// button, so writeArticle and the picker get the item's context.
								mSingleChoosePopup.setData(null, datas, true, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										if (v.getTag(R.id.tag_id) != null) {
											int index = Integer.parseInt(v.getTag(R.id.tag_id).toString());
											if (index == 0) {
												writeArticle(v);
											} else if (index == 1) {
												ArticlesWithSubmissionActivity.launch(v.getContext(), pk, 2);
											}
										}
									}
								});
								// The popup is anchored to the submit button passed in by onClick.
								mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
							}
						} else if (resultMap != null) {
							CustomToast.showWorningToast(activity, "请求失败！");
						}
					}

					@Override
					public void onStart() {
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity == null)
							return;
						// Network failure shows the same generic request-failed warning.
						CustomToast.showWorningToast(activity, "请求失败！");
					}
				});
	}

}
