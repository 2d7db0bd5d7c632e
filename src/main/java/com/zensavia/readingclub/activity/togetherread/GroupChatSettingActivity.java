/*
 * Shows and edits the settings of one reading-group chat room. onCreate reads the group and
 * chat-room ids from the intent, binds views and calls getLearningGroupChatRoomInfo. Its reply is
 * decoded, stored in mSettingInfo and drawn by setChatRoomInfo: picture, title, member count, up
 * to five admins, the announcement and the join/exit state. mSettingInfo also carries UI state:
 * the "isall" and "txtline" keys are read and written by the run Runnable and the expand/collapse
 * click. onClick sends taps to setNotDisturbFlag, joinLearningGroupChatRoom or
 * exitLearningGroupChatRoom. Each is a GET whose success requires M equal to "1001" and J equal to
 * "1".
 */
package com.zensavia.readingclub.activity.togetherread;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zcw.togglebutton.ToggleButton;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.List;
import java.util.Map;

/**
 * 群聊设置
 */
public class GroupChatSettingActivity extends BaseBackActivity{
	/**
	 * -1 means no id was passed; onCreate finishes the screen when the group id is still -1.
	 */
	private int mGroupId=-1;
	/**
	 * Unlike mGroupId, a -1 here is not rejected and is sent as is in request paths.
	 */
	private int mChatRoomId=-1;
	private ImageView ivGroupPicture;
	private TextView tvGroupChineseTitle;
	private TextView tvCount;
	private ImageView ivHead1;
	private ImageView ivHead2;
	private ImageView ivHead3;
	private ImageView ivHead4;
	private ImageView ivHead5;
	private TextView tvUser1;
	private TextView tvUser2;
	private TextView tvUser3;
	private TextView tvUser4;
	private TextView tvUser5;
	private TextView tvContent;
	private TextView tvOpen;
	private LinearLayout llUser1;
	private LinearLayout llUser2;
	private LinearLayout llUser3;
	private LinearLayout llUser4;
	private LinearLayout llUser5;
	private LinearLayout llNotDisturb;
	private View vLine;
	private ToggleButton tgb1;
	private TextView tvJoinOrExit;
	/**
	 * First record of the server reply, plus the UI keys "isall" (0 collapsed, 1 expanded) and
	 * "txtline" (measured line count) that this class adds.
	 */
	private Map<String, Object> mSettingInfo;
	/**
	 * Full announcement text, restored when the text is expanded again.
	 */
	private String mDes;
	/**
	 * Measures the announcement after layout and decides whether the expand/collapse label is
	 * shown; posted on tvContent so the line count is known.
	 */
	private Runnable run;
	/**
	 * Announcement lines shown while collapsed.
	 */
	private int limitLines=3;
	/**
	 * Exit confirmation dialog built in onClick.
	 */
	private Dialog dialog;
	
	public static void launch(Activity act,int groupId,int chatRoomId){
		Intent intent=new Intent(act, GroupChatSettingActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("chatRoomId", chatRoomId);
		// The ids go in as extras under the keys that onCreate reads back.
		act.startActivityForResult(intent, MyConfig.REQUESTCODE);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra, the field keeps its -1 default, which is then caught just below.
		mGroupId=getIntent().getIntExtra("groupId", this.mGroupId);
		mChatRoomId=getIntent().getIntExtra("chatRoomId", this.mChatRoomId);
		if (mGroupId==-1) {
			// Finishes before setContentView, so no view is bound and no request is sent.
			finish();
			return;
		}
		setContentView(R.layout.activity_group_chat_setting);
		setTitle("群资料");
		ivGroupPicture=(ImageView) findViewById(R.id.ivGroupPicture);
		tvGroupChineseTitle=(TextView) findViewById(R.id.tvGroupChineseTitle);
		tvCount=(TextView) findViewById(R.id.tvCount);
		ivHead1=(ImageView) findViewById(R.id.ivHead1);
		ivHead2=(ImageView) findViewById(R.id.ivHead2);
		ivHead3=(ImageView) findViewById(R.id.ivHead3);
		ivHead4=(ImageView) findViewById(R.id.ivHead4);
		ivHead5=(ImageView) findViewById(R.id.ivHead5);
		tvUser1=(TextView) findViewById(R.id.tvUser1);
		tvUser2=(TextView) findViewById(R.id.tvUser2);
		tvUser3=(TextView) findViewById(R.id.tvUser3);
		tvUser4=(TextView) findViewById(R.id.tvUser4);
		tvUser5=(TextView) findViewById(R.id.tvUser5);
		tvContent=(TextView) findViewById(R.id.tvContent);
		tvOpen=(TextView) findViewById(R.id.tvOpen);
		llUser1=(LinearLayout) findViewById(R.id.llUser1);
		llUser2=(LinearLayout) findViewById(R.id.llUser2);
		llUser3=(LinearLayout) findViewById(R.id.llUser3);
		llUser4=(LinearLayout) findViewById(R.id.llUser4);
		llUser5=(LinearLayout) findViewById(R.id.llUser5);
		llUser1.setOnClickListener(this);
		llUser2.setOnClickListener(this);
		llUser3.setOnClickListener(this);
		llUser4.setOnClickListener(this);
		llUser5.setOnClickListener(this);
		llNotDisturb=(LinearLayout) findViewById(R.id.llNotDisturb);
		vLine=findViewById(R.id.vLine);
		tgb1=(ToggleButton) findViewById(R.id.togglebtn1);
		tgb1.setOnClickListener(this);
		tvJoinOrExit=(TextView) findViewById(R.id.tvJoinOrExit);
		tvJoinOrExit.setOnClickListener(this);
		// The reply fills mSettingInfo; until then the expand/collapse click below does nothing.
		getLearningGroupChatRoomInfo();
		tvOpen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mSettingInfo!=null){
					// Flips isall between 0 and 1. From 1, the decrement gives 0, which collapses.
					// From 0, it gives -1, which is clamped back to 1, which expands. The post
					// then redraws through run.
					int isall=JsonUtil.getItemInt(mSettingInfo, "isall");
					isall--;
					if (isall<0) {
						isall=1;
					}
					mSettingInfo.put("isall", isall);
					tvContent.post(run);
				}
			}
		});
		run=new Runnable() {
			
			@Override
			public void run() {
				if (tvContent!=null&& mSettingInfo!=null) {
					int txtline;
					// txtline is written only when more than three lines are measured. A later
					// pass that measures three or fewer lines does not overwrite it, so the label
					// stays while the text is collapsed.
					if (tvContent.getLineCount()>limitLines) {
						mSettingInfo.put("txtline", tvContent.getLineCount());
					}
					txtline=JsonUtil.getItemInt(mSettingInfo, "txtline");
					// Example: 5 lines measured gives txtline 5, which is above 3, so the label
					// shows. With isall 0, maxLines becomes 3 and the label reads expand;
					// otherwise the full mDes is shown without a limit.
					if (txtline>limitLines) {
						tvOpen.setVisibility(View.VISIBLE);
						if (JsonUtil.getItemInt(mSettingInfo, "isall")==0) {
							tvContent.setMaxLines(limitLines);
							tvOpen.setText("展开");
						}else{
							tvContent.setText(mDes);
							tvContent.setMaxLines(Integer.MAX_VALUE);
							tvOpen.setText("收起");
						}
					}else{
						// Short announcements hide the label entirely.
						tvOpen.setVisibility(View.GONE);
						tvOpen.setText("");
					}
				}
				
			}
		};
	}

	/**
	 * Draws a server record on the screen; called only from the info request's success path.
	 */
	private void setChatRoomInfo(Map<String, Object> map){
		HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "groupPicture"), 50, 50), ivGroupPicture,HImageLoader.createOptions(0, 0));
		tvGroupChineseTitle.setText(JsonUtil.getItemString(map, "groupChineseTitle"));
		tvCount.setText(String.format("成员%d", JsonUtil.getItemInt(map, "memberCount")));
		String administratorArrayJson=JsonUtil.getItemString(map, "administratorArrayJson");
		List<Map<String, Object>> listAdmin=JsonUtil.jsonToList(administratorArrayJson);
		// Admins fill five fixed slots in order. For example, two admins fill slots 1 and 2 and
		// leave slots 3 to 5 empty, and any admins past the fifth are not shown.
		int size=listAdmin.size();
		bindAdminUser(llUser1,ivHead1,tvUser1, size>0 ? listAdmin.get(0):null);
		bindAdminUser(llUser2,ivHead2,tvUser2, size>1 ? listAdmin.get(1):null);
		bindAdminUser(llUser3,ivHead3,tvUser3, size>2 ? listAdmin.get(2):null);
		bindAdminUser(llUser4,ivHead4,tvUser4, size>3 ? listAdmin.get(3):null);
		bindAdminUser(llUser5,ivHead5,tvUser5, size>4 ? listAdmin.get(4):null);
		mDes=JsonUtil.getItemString(map, "announcement");
		// The text is reset to unlimited lines before run is posted, so the measurement sees the
		// whole announcement.
		tvContent.setText(mDes);
		tvContent.setMaxLines(Integer.MAX_VALUE);
		tvContent.post(run);
		int joinFlag=JsonUtil.getItemInt(map, "joinFlag");
		// The do-not-disturb row and its divider appear only when joinFlag is 1, meaning the user
		// is a member.
		llNotDisturb.setVisibility(joinFlag==1 ? View.VISIBLE: View.GONE);
		vLine.setVisibility(llNotDisturb.getVisibility());
		if (joinFlag==1) {
			setToggle(tgb1, JsonUtil.getItemInt(map, "messageDoNotDisturbFlag")==1);
		}
		// onClick reads joinFlag back from this tag to choose between joining and exiting.
		tvJoinOrExit.setTag(map);
		tvJoinOrExit.setText(joinFlag==1 ? "退出群聊" : "加入群聊");
	}
	
	/**
	 * An empty slot gets INVISIBLE rather than GONE, so the remaining slots keep their positions.
	 * A filled slot stores the user map as its tag so onClick can open that profile.
	 */
	private void bindAdminUser(LinearLayout ll, ImageView iv,TextView tv, Map<String, Object> userMap){
		if (userMap==null) {
			ll.setVisibility(View.INVISIBLE);
		} else {
			ll.setVisibility(View.VISIBLE);
			ll.setTag(userMap);
			HImageLoader.displayImage(HImageLoader.getHeadUrl(JsonUtil.getItemInt(userMap, "userId"), JsonUtil.getItemString(userMap, "picture")), iv,HImageLoader.createOptions(0, 0));
			tv.setText(JsonUtil.getItemString(userMap, "userName"));
		}
	}
	
	/**
	 * Null-safe, and drives the toggle's state directly from a boolean.
	 */
	private void setToggle(ToggleButton tgb, boolean on){
		if (tgb!=null) {
			if (on) {
				tgb.setToggleOn();
			}else{
				tgb.setToggleOff();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.togglebtn1://勿扰
			// Sends 0 when the toggle reports checked and 1 otherwise. The toggle is only redrawn
			// later, in setNotDisturbFlag's success path.
			setNotDisturbFlag(tgb1.isChecked()?0:1);
			break;
		case R.id.llUser1://管理员1
		case R.id.llUser2://管理员2
		case R.id.llUser3://管理员3
		case R.id.llUser4://管理员4
		case R.id.llUser5://管理员5
			// The tag is set only on filled slots, so a slot that was never filled ignores the
			// tap.
			if (v.getTag()!=null) {
				Map<String, Object> map=(Map<String, Object>) v.getTag();
				OtherPersonActivity.launch(v.getContext(), JsonUtil.getItemInt(map, "userId"));
			}
			break;
		case R.id.tvJoinOrExit://退出或加入群聊
			if (v.getTag() !=null) {
				Map<String, Object> map=(Map<String, Object>) v.getTag();
				int joinFlag=JsonUtil.getItemInt(map, "joinFlag");
				// joinFlag 0 joins at once; any other value asks for confirmation before exiting.
				if (joinFlag==0) {
					joinLearningGroupChatRoom();
				}else{
					dialog=createYesNoDialog(this,"退出","取消", "确认退出群聊吗？", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Only the positive button exits; cancel just closes the dialog.
							if (arg1==DialogInterface.BUTTON_POSITIVE) {
								exitLearningGroupChatRoom();
							}
						}
					});
					dialog.show();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/****
	 * 获取当前共读群内群聊信息
	 */
	private void getLearningGroupChatRoomInfo(){
		// Both the user, group and chat-room ids travel in the URL path; the JSON body below is
		// empty.
		String url="http://www.app-server.example:83/Reading.svc/getLearningGroupChatRoomInfo2/"+MainActivity.userId+"/"+mGroupId+"/"+mChatRoomId;
		final Dialog dialog=Const.createAnimationDailog(this);
		JsonObject jObj=new JsonObject();
		RequestCallBack<String> callback=new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// Every callback in this file returns early when the base-class activity field is
				// null.
				if (activity==null) {
					return;
				}
				dialog.dismiss();
				Map<String, Object> resultMap=JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap==null) return;
				// M "1001" marks success. J carries Base64 text that is decoded, gunzipped as
				// UTF-8 and parsed as a JSON list of records.
				if (("" + resultMap.get("M")).equals("1001")) {
					String data= "" + resultMap.get("J");
					//解压
					List<Map<String, Object>> datas=JsonUtil.jsonToList(MessageGZIP.uncompressToString(Base64.decode(data), "UTF-8"));
					// An empty or unparsable list leaves the screen blank, with no toast.
					if (datas!=null && datas.size()>0) {
						mSettingInfo=datas.get(0);
						setChatRoomInfo(mSettingInfo);
					}
				} else {
					CustomToast.showWorningToast(activity,"请求失败！");
				}
			}

			@Override
			public void onStart() {
				if (activity==null) {
					return;
				}
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity==null) {
					return;
				}
				// A network failure only closes the loading dialog, with no message to the user.
				dialog.dismiss();
			}
		};
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jObj.toString(),callback);
	}
	
	/*****
	 * 设置群聊消息勿扰
	 * @param flag 	1:勿扰   0:取消勿扰
	 */
	private void setNotDisturbFlag(final int flag){
		// Only the chat-room id is sent, and flag 1 means mute.
		String url="http://www.app-server.example:83/Reading.svc/setLearningGroupChatRoomMessageDoNotDisturbFlag/"+MainActivity.userId+"/"+mChatRoomId+"/"+flag;
		JsonObject jObj=new JsonObject();
		RequestCallBack<String> callback=new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity==null) {
					return;
				}
				Map<String, Object> resultMap=JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap==null) return;
				if (("" + resultMap.get("M")).equals("1001")) {
					String data= "" + resultMap.get("J");
					// The toggle and the RongIM notification status change only when the server
					// answers J "1". The conversation target id is built from both the group and
					// chat-room ids.
					if ("1".equals(data)) {
						setToggle(tgb1, flag==1);
						//勿扰 、取消勿扰
						RongIMClient.getInstance().setConversationNotificationStatus(Conversation.ConversationType.GROUP, BookUtils.geneLearningGroupTargetId(mGroupId, mChatRoomId), flag==1?Conversation.ConversationNotificationStatus.DO_NOT_DISTURB:Conversation.ConversationNotificationStatus.NOTIFY,null);
					}
				} else {
					CustomToast.showWorningToast(activity,"请求失败！");
				}
			}

			@Override
			public void onStart() {
				if (activity==null) {
					return;
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity==null) {
					return;
				}
			}
		};
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jObj.toString(),callback);
	}
	
	/*****
	 * 加入群聊
	 */
	private void joinLearningGroupChatRoom(){
		// Same URL shape as the info request, with user, group and chat-room ids in the path.
		String url="http://www.app-server.example:83/Reading.svc/joinLearningGroupChatRoom/"+MainActivity.userId+"/"+mGroupId+"/"+mChatRoomId;
		final Dialog dialog=Const.createAnimationDailog(this);
		JsonObject jObj=new JsonObject();
		RequestCallBack<String> callback=new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity==null) {
					return;
				}
				dialog.dismiss();
				Map<String, Object> resultMap=JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap==null) return;
				if (("" + resultMap.get("M")).equals("1001")) {
					String data= "" + resultMap.get("J");
					if ("1".equals(data)) {
						// The chat is opened using the title stored in mSettingInfo.
						RongIM.getInstance().startGroupChat(activity, BookUtils.geneLearningGroupTargetId(mGroupId, mChatRoomId),JsonUtil.getItemString(mSettingInfo, "groupChineseTitle"));
						// The talks screen is refreshed through its static instance only if that
						// instance is still set.
						if (LearningGroupTalksActivity.learningGroupTalksActivity!=null) {
							LearningGroupTalksActivity.learningGroupTalksActivity.refresh();
						}
						finish();
					}
				} else {
					CustomToast.showWorningToast(activity,"请求失败！");
				}
			}

			@Override
			public void onStart() {
				if (activity==null) {
					return;
				}
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity==null) {
					return;
				}
				dialog.dismiss();
			}
		};
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jObj.toString(),callback);
	}
	
	/*****
	 * 退出群聊
	 */
	private void exitLearningGroupChatRoom(){
		// Unlike joining, only the chat-room id is sent.
		String url="http://www.app-server.example:83/Reading.svc/exitLearningGroupChatRoom/"+MainActivity.userId+"/"+mChatRoomId;
		final Dialog dialog=Const.createAnimationDailog(this);
		JsonObject jObj=new JsonObject();
		RequestCallBack<String> callback=new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (activity==null) {
					return;
				}
				dialog.dismiss();
				Map<String, Object> resultMap=JsonUtil.jsonToMap(responseInfo.result);
				if (resultMap==null) return;
				if (("" + resultMap.get("M")).equals("1001")) {
					String data= "" + resultMap.get("J");
					if ("1".equals(data)) {
						//取消勿扰
						RongIMClient.getInstance().setConversationNotificationStatus(Conversation.ConversationType.GROUP, BookUtils.geneLearningGroupTargetId(mGroupId, mChatRoomId), Conversation.ConversationNotificationStatus.NOTIFY,null);
						if (LearningGroupTalksActivity.learningGroupTalksActivity!=null) {
							LearningGroupTalksActivity.learningGroupTalksActivity.refresh();
						}
						ExitUtil.getInstance().finishLastConversation();
						finish();
					}
				} else {
					CustomToast.showWorningToast(activity,"请求失败！");
				}
			}

			@Override
			public void onStart() {
				if (activity==null) {
					return;
				}
				dialog.show();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				if (activity==null) {
					return;
				}
				dialog.dismiss();
			}
		};
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jObj.toString(),callback);
	}
	
}
