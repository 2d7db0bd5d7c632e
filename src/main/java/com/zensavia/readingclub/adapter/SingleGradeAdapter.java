/*
 * Lists the units of a learning-group level, showing a section or lesson header, a notes link, an
 * add-note button and a finish toggle on each row. The five constructor values stay fixed and are
 * passed on when WriteNotesActivity or MoreNotesActivity is launched. Tapping the finish toggle
 * runs markFinish, which sends a GET request, decodes the compressed reply, flips the status
 * inside the row's own item map, rebinds the list and then pushes the returned progress to the
 * static LearningGroupActivity instance. Adding a note and finishing both do nothing while that
 * instance is null or its twiceConfirm returns true.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.togetherread.LearningGroupActivity;
import com.zensavia.readingclub.activity.togetherread.MoreNotesActivity;
import com.zensavia.readingclub.activity.togetherread.WriteNotesActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.List;
import java.util.Map;

public class SingleGradeAdapter extends BaseListAdapter<Map<String, Object>>
{
	
	/**
	 * Level context supplied once by the constructor and used only to build launches and requests.
	 */
	private int mLearningGroupId = 0;
	private int mLevelId = 0;
	private int mJoinFlag = 0;
	private String mLevelCode = "";
	private String mMinimumUnit = "";
	
	public SingleGradeAdapter(int learningGroupId, int levelId, int joinFlag, String levelCode, String minimumUnit)
	{
		mLearningGroupId = learningGroupId;
		mLevelId = levelId;
		mJoinFlag = joinFlag;
		mLevelCode = levelCode;
		mMinimumUnit = minimumUnit;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.adapter_single_grade_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view)
	{
		return new ViewHolder(view);
	}
	
	protected class ViewHolder extends AbsViewHolder implements View.OnClickListener
	{
		
		TextView tvSection,
		 		 tvLesson,
		 		 tvNoteInfo,
		 		 tvAddNote,
		 		 tvMarkFinish;
		LinearLayout llSection,llLesson;
		
		public ViewHolder(View view)
		{
			tvSection = (TextView)view.findViewById(R.id.tvSection);
			tvLesson = (TextView)view.findViewById(R.id.tvLesson);
			tvNoteInfo = (TextView)view.findViewById(R.id.tvNoteInfo);
			tvAddNote = (TextView)view.findViewById(R.id.tvAddNote);
			tvMarkFinish = (TextView)view.findViewById(R.id.tvMarkFinish);
			llSection = (LinearLayout)view.findViewById(R.id.llSection);
			llLesson = (LinearLayout)view.findViewById(R.id.llLesson);
			tvNoteInfo.setOnClickListener(this);
			tvAddNote.setOnClickListener(this);
			tvMarkFinish.setOnClickListener(this);
		}

		@Override
		public void setValue(Map<String, Object> map)
		{
			if(map != null)
			{
				// All three buttons carry the same item as their tag, so onClick and markFinish
				// read and change that same map.
				tvNoteInfo.setTag(map);
				tvAddNote.setTag(map);
				tvMarkFinish.setTag(map);
				//判断是否为子节点
				int isEmptyLevel = JsonUtil.getItemInt(map, "isEmptyLevel");
				int depth = JsonUtil.getItemInt(map, "depth");
				String code = JsonUtil.getItemString(map, "code");
				String title = JsonUtil.getItemString(map, "title");
				String strTitle = String.format("%s：%s", code, title);
				// Both headers are hidden first. isEmptyLevel 1 keeps them hidden, depth 2 shows
				// the section header, and any other depth shows the lesson header; for example,
				// code "2" and title "Intro" at depth 2 give the section "2：Intro".
				llLesson.setVisibility(View.GONE);
				llSection.setVisibility(View.GONE);
				if(isEmptyLevel != 1)
				{
					if(depth == 2)
					{
						llSection.setVisibility(View.VISIBLE);
						tvSection.setText(strTitle);
					}
					else
					{
						llLesson.setVisibility(View.VISIBLE);
						tvLesson.setText(strTitle);
					}
				}
				//赋值
				int notesCount = JsonUtil.getItemInt(map, "notesCount");
				// For example, a notesCount of 3 shows "3条笔记>", while 0 hides the link.
				tvNoteInfo.setText(String.format("%d条笔记>", notesCount));
				tvNoteInfo.setVisibility(notesCount > 0 ? View.VISIBLE : View.GONE);
				int status = JsonUtil.getItemInt(map, "status");
				// Only status 2 draws the done state (selected, white text, done label); any other
				// status draws the not-done state.
				tvMarkFinish.setSelected(status == 2);
				tvMarkFinish.setTextColor(tvMarkFinish.getResources().getColor(status == 2 ? R.color.white : R.color.text_light_gray));
				tvMarkFinish.setText(status == 2 ? "已完成" : "完成了");
			}
		}

		@Override
		public void onClick(View v)
		{
			switch(v.getId()){
			case R.id.tvAddNote:
				if(v.getTag() != null)
				{
					Map<String, Object> map = (Map<String, Object>)v.getTag();
					if(LearningGroupActivity.learningGroupActivity != null)
					{
						// When twiceConfirm returns true the tap stops here and no note screen
						// opens.
						if(LearningGroupActivity.learningGroupActivity.twiceConfirm(v)) return;
						int unitId = JsonUtil.getItemInt(map, "pk");
						// The unit id comes from the row's pk, and the level values come from the
						// constructor.
						WriteNotesActivity.launch(v.getContext(), 1, 0, mLevelId, unitId, mLevelCode, mMinimumUnit);
					}
				}
				break;
			case R.id.tvMarkFinish:
				if(v.getTag() != null)
				{
					Map<String, Object> map = (Map<String, Object>)v.getTag();
					markFinish(v, map);
				}
				break;
			case R.id.tvNoteInfo:
				if(v.getTag() != null)
				{
					Map<String, Object> map = (Map<String, Object>)v.getTag();
					int notesCount = JsonUtil.getItemInt(map, "notesCount");
					// The list of notes opens only when the row has at least one note.
					if(notesCount > 0)
						MoreNotesActivity.launch(
							v.getContext(), 
							mLearningGroupId, 
							mLevelId, 
							JsonUtil.getItemInt(map, "pk"),
							mJoinFlag,
							mLevelCode,
							mMinimumUnit);
				}
				break;
			}
		}
	}


	/**
	 * 切换完成状态
	 */
	private void markFinish(final View v, final Map<String, Object> map)
	{
		if(LearningGroupActivity.learningGroupActivity != null)
		{
			if(LearningGroupActivity.learningGroupActivity.twiceConfirm(v)) return;
			// The flag sent is 0 when the unit is already done (status 2) and 1 otherwise.
			int i = JsonUtil.getItemInt(map, "status") == 2 ? 0 : 1;
			final String url = "http://service.example:83/Reading.svc/finishLearningGroupLesson2/" + MainActivity.userId + "/" + JsonUtil.getItemInt(map, "pk") + "/" + i;
			// The loading dialog opens in onStart and closes in onSuccess or onFailure.
			final Dialog dialog = Const.createAnimationDailog(v.getContext());
			XutilsHttpClient.sendHttpJson(v.getContext(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>()
			{
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo)
				{
					// UI work is skipped when the view has no context, which also leaves the
					// dialog open.
					if(v.getContext() != null)
					{
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if(resultMap != null)
						{
							// Only an M value of "1001" counts as success; any other value,
							// including a missing M, which becomes "null", shows a failure toast,
							// and a reply that does not parse shows nothing.
							if(!("" + resultMap.get("M")).equals("1001"))
							{
								CustomToast.showWorningToast(v.getContext(), "请求失败！");
							}
							else
							{
								String data = ""+resultMap.get("J");
								// J holds Base64 text, which is decoded, gunzipped as UTF-8 and
								// parsed into a list, in that order.
								List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
								if(datas == null || datas.size() == 0)
								{
									CustomToast.showWorningToast(v.getContext(), "操作失败");
								}
								else
								{
									Map<String, Object> vResult = datas.get(0);
									// The status flips 2 to 1 and anything else to 2. Because the
									// map is the adapter's own item, notifyDataSetChanged redraws
									// the row; for example, status 1 sends 1 and then becomes 2.
									map.put("status", JsonUtil.getItemInt(map, "status") == 2 ? 1 : 2);
									notifyDataSetChanged();
									//更新进度状态
									int finishRate = JsonUtil.getItemInt(vResult, "finishRate");
									int finishUnitCount = JsonUtil.getItemInt(vResult, "finishUnitCount");
									if(LearningGroupActivity.learningGroupActivity != null)
										LearningGroupActivity.learningGroupActivity.refreshProgressView(finishRate, finishUnitCount);
								}
							}
						}
					}
				}
				
				@Override
				public void onStart()
				{
					if(v.getContext() != null)
					{
						dialog.show();
					}
				}
				
				@Override
				public void onFailure(HttpException error, String msg)
				{
					if(v.getContext() != null)
					{
						// On failure only the dialog closes, and no message is shown.
						dialog.dismiss();
					}
				}
			});
		}
	}

}
