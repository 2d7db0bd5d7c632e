/*
 * Shows one learning group: its header, the user's current level with progress, lessons and update
 * badges, and entry points to members, books, chat, topics, notes and punch-in. The
 * `learningGroupId` extra and a grade id saved in shared preferences feed `getLearningGroup`,
 * whose decoded first record becomes `singleGroupMap` and is drawn by `bindView`. Every click
 * handler, the join toggle, the grade switch and punch-in read that map, and the last three also
 * write back into it. The map must be loaded before handlers that dereference it run, and picking
 * a grade fetches only the level list, which is merged into the existing map.
 */
package com.zensavia.readingclub.activity.togetherread;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.XDialogLearning;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.tabdiscuss.TopicDetailsActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.adapter.SingleGradeAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.GroupGradeSelectedPopup;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.ObservableScrollView;
import com.zensavia.readingclub.utils.ScrollViewListener;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

public class LearningGroupActivity extends BaseBackActivity {
	/**
	 * Join prompt built by `twiceConfirm`; any prompt still showing is dismissed before a new one
	 * replaces it.
	 */
	private Dialog dialogAlert;
	private ImageView ivGroupPicture;
	private TextView tvGroupEnglishTitle;
	private TextView tvGroupChineseTitle;
	@SuppressWarnings("unused")
	private TextView tvGroupBrief, tvGroupUseBooks, tvGroupMember, tvJoin;
	private RelativeLayout rlTalk;
	private LinearLayout llTopic;
	
	private ImageView ivLevelImage;
	private TextView tvLevelCode, tvLevelTitle,tvLevelSlelect;
	private RelativeLayout rlExp, rlNote;
	private LinearLayout llExpNum, llNoteNum;
	private TextView tvExpNum, tvNoteNum;

	private View vProgress;

	/**
	 * Group id from the launch intent; it also keys the saved grade preference and is part of
	 * every request URL.
	 */
	private int mLearningGroupId = 0;
	/**
	 * Record for the group, set on a successful load. Grade, join and punch responses update keys
	 * in it, and the click handlers and `bindView` read their flags and counts from it.
	 */
	Map<String, Object> singleGroupMap;
	/**
	 * True while a punch-in request is in flight, so repeated taps on the punch button send only
	 * one request.
	 */
	private boolean isDoing = false;
	
	private TextView tvNavRight;
	private LinearLayout bottom_ll;
	
	/**
	 * Group description kept from `bindView`, shown later by the introduction dialog.
	 */
	private String mContent;
	/**
	 * Shared slot for the introduction dialog and the quit confirmation.
	 */
	private Dialog dialog;
	private ListView vlist;

	// 活动作用域内通用 (没有摧毁之前都是这个实例)
	public static LearningGroupActivity learningGroupActivity;
	/**
	 * Grade chooser popup; `dismissPopup` nulls it so at most one is open.
	 */
	private GroupGradeSelectedPopup mGroupGradeSelectedPopupp;
	private ObservableScrollView svGrade;
	/**
	 * Grade id sent to both load requests. It is restored from preferences on create and saved on
	 * the title back button.
	 */
	private int mGroupIdGradeId = 0;

	/**
	 * Starts this screen for a group; the id travels as the `learningGroupId` extra that
	 * `onCreate` reads.
	 */
	public static void launch(Context cxt, int learningGroupId) {
		Intent intent = new Intent(cxt, LearningGroupActivity.class);
		intent.putExtra("learningGroupId", learningGroupId);
		cxt.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.header_learning_group);

		// The current field value 0 is the fallback when the extra is absent.
		this.mLearningGroupId = getIntent().getIntExtra("learningGroupId", mLearningGroupId);
		learningGroupActivity = this;

		// 恢复已经选过的年级
		{
			// Must run after the group id is read, because the preference key embeds it, so each
			// group remembers its own grade; 0 when nothing was saved.
			this.mGroupIdGradeId = MyApplication.getApplication().sp.getInt(getSelectedGradeTag(), 0);
		}
		
		ivGroupPicture = (ImageView) findViewById(R.id.ivGroupPicture);
		tvGroupEnglishTitle = (TextView) findViewById(R.id.tvGroupEnglishTitle);
		tvGroupChineseTitle = (TextView) findViewById(R.id.tvGroupChineseTitle);
		tvGroupBrief = (TextView) findViewById(R.id.tvGroupBrief);
		tvGroupUseBooks = (TextView) findViewById(R.id.tvGroupUseBooks);
		tvGroupMember = (TextView) findViewById(R.id.tvGroupMember);
		tvJoin = (TextView) findViewById(R.id.tvJoin);

		rlTalk = (RelativeLayout) findViewById(R.id.rlTalk);
		llTopic = (LinearLayout) findViewById(R.id.llTopic);

		ivLevelImage = (ImageView) findViewById(R.id.ivLevelImage);
		tvLevelCode = (TextView) findViewById(R.id.tvLevelCode);
		tvLevelTitle = (TextView) findViewById(R.id.tvLevelTitle);
		tvLevelSlelect = (TextView) findViewById(R.id.tvLevelSlelect);
		rlExp = (RelativeLayout) findViewById(R.id.rlExp);
		rlNote = (RelativeLayout) findViewById(R.id.rlNote);

		llExpNum = (LinearLayout) findViewById(R.id.llExpNum);
		llNoteNum = (LinearLayout) findViewById(R.id.llNoteNum);
		tvExpNum = (TextView) findViewById(R.id.tvExpNum);
		tvNoteNum = (TextView) findViewById(R.id.tvNoteNum);

		vProgress = findViewById(R.id.vProgress);
		vlist = (ListView) findViewById(R.id.vlist);
		svGrade = (ObservableScrollView) findViewById(R.id.svGrade);
		tvNavRight = (TextView) findViewById(R.id.title_right_tv);
		bottom_ll = (LinearLayout) findViewById(R.id.bottom_ll);
                           
		tvGroupBrief.setOnClickListener(this);
		tvGroupUseBooks.setOnClickListener(this);
		tvGroupMember.setOnClickListener(this);
		tvJoin.setOnClickListener(this);
		rlTalk.setOnClickListener(this);
		llTopic.setOnClickListener(this);
		rlExp.setOnClickListener(this);
		rlNote.setOnClickListener(this);
		findViewById(R.id.rlReading).setOnClickListener(this);
		findViewById(R.id.rlTopic).setOnClickListener(this);
		
		findViewById(R.id.ivProgressHead).setOnClickListener(this);
		findViewById(R.id.rlLevelSelect).setOnClickListener(this);
		tvNavRight.setOnClickListener(this);
		findViewById(R.id.title_left).setOnClickListener(this);
		bottom_ll.setOnClickListener(this);
		
		// Hides the bottom bar while the content scrolls down and shows it again on any other
		// scroll change.
		svGrade.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				if (y>oldy) {
					bottom_ll.setVisibility(View.GONE);
				}else {
					bottom_ll.setVisibility(View.VISIBLE);
				}
			}
		});

		// 请求数据
		this.getLearningGroup();
	}

	@Override
	protected void onDestroy() {
		// Clears the static instance so other screens stop reaching this destroyed activity.
		learningGroupActivity = null;

		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Read once per click because most cases branch on it; 1 means joined and 0 means not
		// joined.
		final int joinFlag = JsonUtil.getItemInt(this.singleGroupMap, "joinFlag");
		switch (v.getId()) {
		case R.id.title_right_tv:
			// Already punched today (flag 1) opens the statistics; otherwise a non-member gets the
			// join prompt and only a member punches.
			int punchFlag = JsonUtil.getItemInt(singleGroupMap, "punchFlag");
			if (punchFlag==1) {
				LearningStatisticsActivity.launch(v.getContext(), mLearningGroupId);
			}else {
				if(!this.twiceConfirm(v)) {	
					this.doPunchCard();			
				}
			}

			break;
		case R.id.title_left:
			// Persists the chosen grade under this group's key so the next `onCreate` for the same
			// group reloads that grade.
			MyApplication.getApplication().sp.edit().putInt(this.getSelectedGradeTag(), mGroupIdGradeId).commit();
			finish();
			break;
		case R.id.bottom_ll:
			// For non-members `twiceConfirm` only shows the join prompt; members go straight to
			// writing an experience entry.
			if (joinFlag == 0) {
				this.twiceConfirm(v);
			}else {
				AddLearningGroupExperienceActivity.launch(this.activity, mLearningGroupId);	
			}
			break;

// 用户头像点击事件
case R.id.ivProgressHead:
{
	// The avatar belongs to the first level's record, so its `userId` picks the profile to open.
	Map<String, Object> map = this.getFirstLevel();
	if(map != null){
		OtherPersonActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "userId"));
	}
}
	break;

// 查看介绍
case R.id.tvGroupBrief:
	// Shows the creation date and the description saved by `bindView`; the button handler
	// dismisses the dialog and clears the field.
	this.dialog = XDialogLearning.newInstance(this.activity, JsonUtil.getItemString(this.singleGroupMap, "createDate"), this.mContent, new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			if (dialog!=null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		}
	});
	dialog.setCanceledOnTouchOutside(true);
	dialog.show();
	break;

// 查看书目列表
case R.id.tvGroupUseBooks:
{
	int vBookCount = JsonUtil.getItemInt(this.singleGroupMap, "bookCount");
	int vLessonPlanId = JsonUtil.getItemInt(this.singleGroupMap, "lessonPlanId");
	// Passes -1 in the second id slot, alongside the plan id and book count taken from the group
	// record.
	GroupBooksActivity.launch(this.activity, this.mLearningGroupId, -1, vLessonPlanId, vBookCount);
}
	break;
	
// 查看成员列表
case R.id.tvGroupMember:
	JoinGroupUserActivity.launch(this.activity, this.mLearningGroupId, JsonUtil.getItemInt(this.singleGroupMap, "joinUserCount"));
	break;  

// 加入学习小组
case R.id.tvJoin:
	// Leaving needs a confirmation and only the positive button acts; joining toggles at once.
	// Both paths run `joinLearningGroup`, which flips the current flag.
	if(joinFlag == 1){
		this.dialog = createYesNoDialog(this, "退出", "取消", "确定要退出该学习小组吗？", new DialogInterface.OnClickListener() {   
		    @Override    
		    public void onClick(DialogInterface dialog, int which) {    
		        if(which==DialogInterface.BUTTON_POSITIVE){
		        	LearningGroupActivity.this.joinLearningGroup();
		        }
		    }
		}); 
		this.dialog.show();
	}else{
		this.joinLearningGroup();
	}
	break;

// 群聊
case R.id.rlTalk:
{
// `twiceConfirm` returns true when it showed the join prompt, so only members log the event and
// enter the chat.
if( !this.twiceConfirm(v) ){
	TCAgent.onEvent(this.activity, "学习小组入口", "群聊");
	LearningGroupTalksActivity.launch(this.activity, this.mLearningGroupId);
}
}
	break;

// 讨论区
case R.id.llTopic:
	// The discussion board opens for members and non-members alike, using the group's board
	// category id.
	TCAgent.onEvent(this.activity, "学习小组入口", "讨论区");
	TopicDetailsActivity.launch(this.activity, TopicDetailsActivity.class, JsonUtil.getItemInt(this.singleGroupMap, "bbsCategoryId"));
	break;
	
//级别 选择年级
case R.id.rlLevelSelect:
{
	// The popup lists every level in `levelArrayJson` and marks the current first level's `pk` as
	// selected; nothing opens if either is missing.
	String levelArrayJson = JsonUtil.getItemString(this.singleGroupMap, "levelArrayJson");
	if(!StringUtil.arrayJsonIsEmpty(levelArrayJson)){
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> levelArray = JsonUtil.jsonToList(levelArrayJson);
		
		Map<String, Object> map = this.getFirstLevel();
		if(map != null){
			int gid = JsonUtil.getItemInt(map, "pk");
			this.showPopup(v, gid, levelArray);
		}
	}
}
	break;

// 心得
case R.id.rlExp:
	TCAgent.onEvent(this.activity, "学习小组入口", "学习小结");
	// Hides the experience badge at once, before the list screen opens.
	this.clearNodulusViewBadges();
	Map<String, Object> levelMap =  this.getFirstLevel();
	MoreExperienceActivity.launch(v.getContext(), this.mLearningGroupId,
			JsonUtil.getItemInt(levelMap, "pk"), JsonUtil.getItemInt(this.singleGroupMap, "joinFlag"));
	break;

// 课堂笔记
case R.id.rlNote:
{
	TCAgent.onEvent(this.activity, "学习小组入口", "学习笔记");
	this.clearNoteViewBadges();
	Map<String, Object> map = this.getFirstLevel();
	if(map != null){
		// Passes -1 in the fourth slot, plus the level code and the group's unit-or-book value.
		MoreNotesActivity.launch(v.getContext(), this.mLearningGroupId, JsonUtil.getItemInt(map, "pk"), -1,
				JsonUtil.getItemInt(this.singleGroupMap, "joinFlag"),JsonUtil.getItemString(map, "code"), JsonUtil.getItemString(this.singleGroupMap, "unitOrBook"));
	}
}
	break;

// 阅读心得, 讨论 of the level
case R.id.rlReading:
case R.id.rlTopic:
{
	Map<String, Object> map = this.getFirstLevel();
	if(map != null){
		String code = JsonUtil.getItemString(map, "code");
		// One case serves both rows; the clicked view id picks the screen, and the level code is
		// passed in two parameters.
		if (v.getId() == R.id.rlReading)
			SingleGradeReadingsWithLevelActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), code, code, joinFlag);
		else
			SingleGradeTopicsWithLevelActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "pk"), code, code, joinFlag);
	}
}
	break;

		default:
			break;
		}
	}
	
	// ///////////////////////////////////////////////////

	public void selectedGradeByGroup(int vGradeId) {
		// Entry point for a grade pick. It stores the new grade id, then reloads only the level
		// data for that grade, not the whole group.
		this.mGroupIdGradeId = vGradeId;
		this.getLearningGroupLevel1Data();
	}

	public void dismissPopup() {
		// Dismisses and forgets the popup only while it is showing.
		if (this.mGroupGradeSelectedPopupp != null
				&& this.mGroupGradeSelectedPopupp.isShowing()) {
			this.mGroupGradeSelectedPopupp.dismiss();
			this.mGroupGradeSelectedPopupp = null;
		}
	}

	private void showPopup(View view, int gradeId,
			List<Map<String, Object>> aLevelArray) {
		// Closing any earlier popup first keeps a single chooser on screen.
		this.dismissPopup();

		this.mGroupGradeSelectedPopupp = new GroupGradeSelectedPopup(this);
		this.mGroupGradeSelectedPopupp.init(aLevelArray, gradeId);
		this.mGroupGradeSelectedPopupp.showAtLocation(view, Gravity.NO_GRAVITY, 0, 0);
	}

	/**
	 * Gate for member-only actions. It returns false for members; for non-members it shows a join
	 * prompt whose positive button calls `joinLearningGroup`, and returns true so the caller
	 * stops.
	 */
	public boolean twiceConfirm(View v) {
		boolean blockEnd=false;
		// 检查是否已经加入小组
		int joinFlag = JsonUtil.getItemInt(this.singleGroupMap, "joinFlag");
		if (joinFlag == 0) {
			// Replaces a prompt left open by an earlier tap, so prompts do not stack.
			if (this.dialogAlert != null && this.dialogAlert.isShowing()) {
				this.dialogAlert.dismiss();
				this.dialogAlert = null;
			}
			this.dialogAlert = createYesNoDialog(v.getContext(), "",
					"加入", "取消", String.format("需要加入该小组后，才可以参与。请问要加入吗？"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								LearningGroupActivity.this.joinLearningGroup();
							}
						}
					});
			this.dialogAlert.show();
			blockEnd = true;
		}
		return blockEnd;
	}

	public void refresh() {
		// Public hook that reloads the whole group with the current group and grade ids.
		this.getLearningGroup();
	}

	// ----------------------------------------------------

	private void bindView(Map<String, Object> map) {
		// Renders a loaded group record into the header, punch button, join button, level card,
		// lesson list and level counter, then reveals the scroll area and bottom bar that stay
		// hidden until data arrives.
		HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "picture"), 120, 120), ivGroupPicture, HImageLoader.createOptions(0, 0));
		tvGroupEnglishTitle.setText(JsonUtil.getItemString(map, "englishTitle"));
		tvGroupChineseTitle.setText(JsonUtil.getItemString(map, "chineseTitle"));
		// Punch flag 1 shows the day count on the title button, for example 5 days gives "打卡5天";
		// any other value shows the prompt to punch.
		int punchFlag=JsonUtil.getItemInt(map, "punchFlag");
		int punchDays=JsonUtil.getItemInt(map, "punchDays");
		boolean isPunch=punchFlag==1;
		tvNavRight.setVisibility(View.VISIBLE);
		tvNavRight.setText(isPunch ? String.format("打卡%d天", punchDays) : "点击打卡");
		Drawable drawable=getResources().getDrawable(isPunch ? R.drawable.group_right_punched : R.drawable.group_right_punch);
		drawable.setBounds(3, 0, 0, 0);
		tvNavRight.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		
		this.mContent = JsonUtil.getItemString(map, "description");
		tvGroupUseBooks.setText(String.format("用书%d", JsonUtil.getItemInt(map, "bookCount")));
		tvGroupMember.setText(String.format("成员%d", JsonUtil.getItemInt(map, "joinUserCount")));
		// Join state is read from the stored record, the same map every caller passes in.
		setJoinGroupStyle(JsonUtil.getItemInt(this.singleGroupMap, "joinFlag") == 1);

		// The whole level section is skipped when the record carries no first level.
		Map<String, Object> firstLevelMap = this.getFirstLevel(); // 一级
		if(null != firstLevelMap){
			//设置级别图片 到年级
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(firstLevelMap, "picture"), 120, 120), ivLevelImage, HImageLoader.createOptions(0, 0));
			tvLevelCode.setText(JsonUtil.getItemString(firstLevelMap, "code"));
			tvLevelTitle.setText(JsonUtil.getItemString(firstLevelMap, "title"));

			// Each badge appears only for a positive count; 0 or a missing value hides it.
			int expUpdateCount = JsonUtil.getItemInt(firstLevelMap, "experienceUpdateCount");
			int notesUpdateCount = JsonUtil.getItemInt(firstLevelMap, "notesUpdateCount");

			// 心得、笔记的更新数提示
			llExpNum.setVisibility(expUpdateCount > 0 ? View.VISIBLE : View.GONE);
			tvExpNum.setText(expUpdateCount + "");
			llNoteNum.setVisibility(notesUpdateCount > 0 ? View.VISIBLE : View.GONE);
			tvNoteNum.setText(notesUpdateCount + "");

			// Drawn before the lesson list from the same level record.
			this.refreshProgressUI(firstLevelMap);
            
			String lessonArrayJson = JsonUtil.getItemString(firstLevelMap, "lessonArrayJson");
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> listLesson = JsonUtil.jsonToList(lessonArrayJson);

			// A new adapter is built on every bind, so a grade switch replaces the lesson list
			// instead of appending to it.
			SingleGradeAdapter adapter = new SingleGradeAdapter(this.mLearningGroupId, JsonUtil.getItemInt(firstLevelMap, "pk"), 
					JsonUtil.getItemInt(this.singleGroupMap, "joinFlag"), JsonUtil.getItemString(firstLevelMap, "code"), JsonUtil.getItemString(this.singleGroupMap, "unitOrBook"));
			vlist.setAdapter(adapter);
			vlist.setDividerHeight(0);
			vlist.setFocusable(false);
			adapter.setData(listLesson);
		}
		
		// Counts the levels for the selector label, for example three entries give "全部级别(3)"; an
		// empty or missing array gives 0.
		String levelArrayJson = JsonUtil.getItemString(this.singleGroupMap, "levelArrayJson");
		int cateCount=0;
		if (!StringUtil.arrayJsonIsEmpty(levelArrayJson)) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> levelArray=JsonUtil.jsonToList(levelArrayJson);
			cateCount=levelArray.size();
		}
		this.tvLevelSlelect.setText(String.format("全部级别(%d)", cateCount));
		// Revealed only once data is bound.
		this.svGrade.setVisibility(View.VISIBLE);
		this.bottom_ll.setVisibility(View.VISIBLE);
	}



	// 刷新我的进度
	private void refreshProgressUI(Map<String, Object> firstLevelMap){
		// Avatar and progress come from the level record, so the same user-level data drives the
		// head image and the bar.
		HImageLoader.displayImage(HImageLoader.getHeadUrl(JsonUtil.getItemInt(firstLevelMap, "userId"),
						JsonUtil.getItemString(firstLevelMap, "userPicture")),
						(ImageView) findViewById(R.id.ivProgressHead), HImageLoader.createOptions(0, 0));

		// 更新进度
		int finishUnitCount = JsonUtil.getItemInt(firstLevelMap, "finishUnitCount");
		// A zero count shows the not-started text; 3 shows "已完成3单元/本".
		String strFinishUnitCount = finishUnitCount > 0 ? String.format("已完成%d单元/本", finishUnitCount) : "尚未开始";
		((TextView) findViewById(R.id.tvFinishBenTitle)).setText(strFinishUnitCount);
		int finishRate = JsonUtil.getItemInt(firstLevelMap, "finishRate");
		// A zero rate leaves the percentage label empty; 45 shows "45%".
		String finishRateText = finishRate > 0 ? String.format("%d%%", finishRate) : "";
		((TextView) findViewById(R.id.tvFinishRateTitle)).setText(finishRateText);

		int vTotalWidth = SystemUtils.dipToPixel(this.vProgress.getContext(), 200);
		FrameLayout.LayoutParams Params = (FrameLayout.LayoutParams) this.vProgress.getLayoutParams();
		// The bar width is the rate's share of a 200dp track. The double cast avoids integer
		// division: with a 400px track and rate 45, 45/100.0 gives 180px, while int math would
		// give 0.
		Params.width = (int) (vTotalWidth * ((double) finishRate / 100));
		this.vProgress.setLayoutParams(Params);
	}

	// ----------------------------------------------------
	private Map<String, Object> getFirstLevel(){
		// Parses `firstLevelArrayJson` on each call and returns its first element, or null when
		// the array is empty or absent. Callers must check for null.
		String firstLevelArrayJson = JsonUtil.getItemString(this.singleGroupMap, "firstLevelArrayJson"); 
		if(!StringUtil.arrayJsonIsEmpty(firstLevelArrayJson)){
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> firstLevelArray=JsonUtil.jsonToList(firstLevelArrayJson);
			// Only the first element is used; any later entries are ignored.
			return firstLevelArray.get(0);
		}
		return null; 
	}
	
	private void clearNodulusViewBadges() {
		// Hides the experience badge locally; the counts in the level record are left unchanged.
		this.llExpNum.setVisibility(View.GONE);
		this.tvExpNum.setText("");
	}

	private void clearNoteViewBadges() {
		// Same as the experience badge, for the notes count.
		this.llNoteNum.setVisibility(View.GONE);
		this.tvNoteNum.setText("");
	}

	// ----------------------------------------------------

	private void setJoinStyle(boolean isJoin, int userCount) {
		// Sets the member count text and the join button look together, so an optimistic change or
		// its rollback updates both at once.
		this.tvGroupMember.setText(String.format("成员%d", userCount));
		this.setJoinGroupStyle(isJoin);
	}

	private void setJoinGroupStyle(boolean selected) {
		// Joined removes the button background and shows the joined icon and text; not joined
		// restores the add style.
		this.tvJoin.setBackgroundResource(selected ? 0 : R.drawable.xml_bladdbtn_menu_bg);
		Drawable drawable=getResources().getDrawable(selected ? R.drawable.group_focused : R.drawable.group_focus);
		drawable.setBounds(5, 0, 0, 0);
		this.tvJoin.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		this.tvJoin.setText(selected ? "已加入" : "加入");
	}

	// -------------------------------------------------------------------
	
	//1、取学习小组信息
	private void getLearningGroup() {
		// 参数: int userId/int groupId/int gradeId
		String url = "http://reading-service.example:83/Reading.svc/getLearningGroup3/" + MainActivity.userId + "/" + this.mLearningGroupId + "/" + this.mGroupIdGradeId;
		// The request sends an empty JSON object body; the parameters travel in the URL path as
		// user id, group id and grade id.
		JsonObject jsonObject=new JsonObject(); 
		// The loading dialog opens in `onStart` and closes on success or failure, but only while
		// the activity field is set.
		final Dialog curDialog = Const.createAnimationDailog(this.activity);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Callbacks can arrive after the screen is gone, so each one checks the activity
				// field first.
				if(LearningGroupActivity.this.activity != null){
					curDialog.dismiss();
					@SuppressWarnings("unchecked")
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						// The envelope's `M` must be "1001" for success; any other value,
						// including a missing one that becomes "null", shows the failure toast.
						String errorId =  "" + resultMap.get("M");
						if (!errorId.equals("1001")) {
							CustomToast.showWorningToast(LearningGroupActivity.this.activity, "请求失败！");
						} else {
							// `J` holds Base64 of gzip-compressed JSON. The decoded list's first
							// entry becomes the group record, and an empty list leaves the screen
							// unbound.
							String data = "" + resultMap.get("J");
							@SuppressWarnings("unchecked")
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							if (datas != null && datas.size() > 0) {
								// Replacing the map discards any earlier local edits from join,
								// punch or grade changes.
								LearningGroupActivity.this.singleGroupMap = datas.get(0);
								LearningGroupActivity.this.bindView(LearningGroupActivity.this.singleGroupMap);
							}
						}
					}
				}
			}

			@Override
			public void onStart() {
				if(LearningGroupActivity.this.activity != null){
					curDialog.show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(LearningGroupActivity.this.activity != null){
					curDialog.dismiss();
				}
			}
			
		});
	}
	
	//2、取选中年级的一级数据
	private void getLearningGroupLevel1Data() {
		// 参数: int userId/int gradeId
		String url = "http://reading-service.example:83/Reading.svc/getLearningGroupLevel1_2/" + MainActivity.userId + "/" + this.mGroupIdGradeId;
		// This request is keyed only by user and grade, not by group.
		JsonObject jsonObject=new JsonObject(); 
		final Dialog curDialog = Const.createAnimationDailog(this.activity);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(LearningGroupActivity.this.activity != null){
					curDialog.dismiss();
					@SuppressWarnings("unchecked")
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					if (resultMap != null) {
						String errorId =  "" + resultMap.get("M");
						if (!errorId.equals("1001")) {
							CustomToast.showWorningToast(LearningGroupActivity.this.activity, "请求失败！");
						} else {
							String data = "" + resultMap.get("J");
							// Decoded the same way as the group load, but kept as a raw JSON
							// string because it is stored back as text.
							data = MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8");
							
							// An empty payload leaves the current level data and view unchanged.
							if(!StringUtil.isNullOrEmpty(data)){
								// Requires the group to be loaded already. It overwrites the level
								// array in the existing record, so `getFirstLevel` and the full
								// re-render in `bindView` use the new grade.
								LearningGroupActivity.this.singleGroupMap.put("firstLevelArrayJson", data);
								LearningGroupActivity.this.bindView(LearningGroupActivity.this.singleGroupMap); 
							}
						}
					}
				}
			}

			@Override
			public void onStart() {
				if(LearningGroupActivity.this.activity != null){
					curDialog.show();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(LearningGroupActivity.this.activity != null){
					curDialog.dismiss();
				}
			}
			
		});
	}
	
	//3-1、加入学习小组
	private void joinLearningGroup(){
		// Flips the current membership: joined (1) sends 0 to leave, and anything else sends 1 to
		// join.
		final int vJoinAction = 1 == JsonUtil.getItemInt(this.singleGroupMap, "joinFlag") ? 0 : 1;
		final int vUserCount = JsonUtil.getItemInt(this.singleGroupMap, "joinUserCount");
		// Optimistic update before the request. With 20 members, joining shows 21 and the joined
		// style; leaving would show 19.
		setJoinStyle(vJoinAction == 1, vUserCount + (vJoinAction == 1 ? 1 : -1));
		String url = "http://reading-service.example:83/Reading.svc/joinLearningGroup/" + MainActivity.userId +
				"/" + this.mLearningGroupId + "/" + vJoinAction;
		JsonObject jsonObject=new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jsonObject.toString(), new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(LearningGroupActivity.this.activity != null){
					@SuppressWarnings("unchecked")
					Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
					// A reply that cannot be parsed, a non-success code or a network failure
					// restores the original style and count; `vJoinAction == 0` means the user had
					// been joined.
					if (resultMap == null) {
						setJoinStyle(vJoinAction == 0, vUserCount);
					}else{
						String errorId =  "" + resultMap.get("M");
						if (!errorId.equals("1001")) {
							CustomToast.showWorningToast(LearningGroupActivity.this.activity, "请求失败！");
							setJoinStyle(vJoinAction == 0, vUserCount);
						} else {
							String data = "" + resultMap.get("J");
							@SuppressWarnings("unchecked")
							List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
							if (datas != null && datas.size()>0) {
								Map<String, Object> vResultDataMap = datas.get(0);
								int userCount = JsonUtil.getItemInt(vResultDataMap, "userCount");
								// The record changes only after a successful reply, so a second
								// tap before the reply still sees the old flag.
								LearningGroupActivity.this.singleGroupMap.put("joinFlag", vJoinAction);
								LearningGroupActivity.this.singleGroupMap.put("joinUserCount", userCount);
								setJoinStyle(vJoinAction == 1, userCount);
								if(vJoinAction == 1){
									CustomToast.showRightToast(LearningGroupActivity.this.activity, "加入成功");
								}
								// Refreshes the group overview screen when its static instance
								// exists, so it reflects the new membership.
								if(TogetherReadActivity.togetherReadActivity != null){
									TogetherReadActivity.togetherReadActivity.refresh();	
								} 
							}
						}
					}
				}
			}

			@Override
			public void onStart() {
				if(LearningGroupActivity.this.activity == null){
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if(LearningGroupActivity.this.activity != null){
					setJoinStyle(vJoinAction == 0, vUserCount);
				}
			}
			
		});
	}

//	3-2、小组打卡
	private void doPunchCard(){
		// Skips the call when the group is not loaded or a punch-in is already running; the flag
		// is set before the request goes out.
		if(null != this.singleGroupMap && !this.isDoing){
			this.isDoing = true;
			String url="http://reading-service.example:83/Reading.svc/learningGroupPunchV2/"+MainActivity.userId+"/"+mLearningGroupId;
			final Dialog dialog=Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,new JsonObject().toString(), new RequestCallBack<String>() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					// Cleared on any success reply, even one whose code or payload signals
					// failure, so the button can be used again.
					isDoing = false;
					if(LearningGroupActivity.this.activity != null){
						dialog.dismiss();
						@SuppressWarnings("unchecked")
						Map<String, Object> resultMap=JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap!=null) {
							String errorId=""+resultMap.get("M");
							if (!errorId.equals("1001")) {
								CustomToast.showWorningToast(LearningGroupActivity.this.activity, "请求失败！");
							}else {
								String data = "" + resultMap.get("J");
								@SuppressWarnings("unchecked")
								List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
								// A reply with an empty list counts as a failed punch-in and
								// leaves the record unchanged.
								if (datas != null && datas.size()!=0) {
									Map<String, Object> vPunchV2Result = datas.get(0);
									LearningGroupActivity.this.singleGroupMap.put("punchFlag", JsonUtil.getItemInt(vPunchV2Result, "punchFlag"));
									LearningGroupActivity.this.singleGroupMap.put("punchDays", JsonUtil.getItemInt(vPunchV2Result, "punchDays"));
									LearningGroupActivity.this.singleGroupMap.put("todayPunchUserCount", JsonUtil.getItemInt(vPunchV2Result, "todayPunchUserCount"));
									// The reply's `userCount` is stored under `learnUserCount`, a
									// different key from the member count used by the join button.
									LearningGroupActivity.this.singleGroupMap.put("learnUserCount", JsonUtil.getItemInt(vPunchV2Result, "userCount"));
									int punchFlag=JsonUtil.getItemInt(vPunchV2Result, "punchFlag");
									int punchDays=JsonUtil.getItemInt(vPunchV2Result, "punchDays");
									if (punchFlag==1) {
										CustomToast.showRightToast(LearningGroupActivity.this.activity, "今日打卡成功");
									}
									// Only the title button is redrawn; the rest of the screen
									// keeps its current data.
									refreshNavRight(punchFlag, punchDays);
								}else {
									CustomToast.showWorningToast(LearningGroupActivity.this.activity, "操作失败");
								}
							}
						}
					}				
				}
				@Override
				public void onStart() {
					if(LearningGroupActivity.this.activity != null){
						dialog.show();
					}
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					if(LearningGroupActivity.this.activity != null){
						// On failure the in-flight flag is reset only while the activity field is
						// set.
						isDoing = false;
						dialog.dismiss();
					}
				}
			});
		}
	}
	
	private void refreshNavRight(int punchFlag, int punchDays){
		// Same label and icon rule as the punch part of `bindView`, for example flag 1 with 12
		// days shows "打卡12天".
		boolean isPunch=punchFlag==1;
		tvNavRight.setText(isPunch ? String.format("打卡%d天", punchDays) : "点击打卡");
		Drawable drawable=getResources().getDrawable(isPunch ? R.drawable.group_right_punched : R.drawable.group_right_punch);
		drawable.setBounds(3, 0, 0, 0);
		tvNavRight.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}
  
	// ===============================================================
	
	public void refreshProgressView( int finishRate, int finishUnitCount ){
		// Public hook that writes new progress values into the first-level map from
		// `getFirstLevel` and redraws only the progress area; it does nothing when there is no
		// first level.
		Map<String, Object> firstLevelMap = this.getFirstLevel(); // 一级
		if(null != firstLevelMap){
			firstLevelMap.put("finishRate", finishRate);
			firstLevelMap.put("finishUnitCount", finishUnitCount);
			this.refreshProgressUI(firstLevelMap);
		}
	}
	
	//拿到保存的选中年级的Tag
	private String getSelectedGradeTag(){
		// Preference key per group, for example group 12 gives "sp_selected_grade_base_12", so
		// saved grades never collide between groups.
		return String.format("%s_%d", "sp_selected_grade_base", this.mLearningGroupId);
	}
	
}
