/*
 * Turns JPush broadcasts into app behaviour: it logs registration ids, rich-push callbacks and
 * connection changes, and turns custom messages, received notifications and opened notifications
 * into screens the user can reach. The JSON payload's "Type" field picks the target activity and
 * title. For the operator type "Push", the fields ObjectType and ObjectId pick them instead,
 * through getTitle and the jump* intent builders. Whether the static MainActivity.mainActivity is
 * set decides the route: with it, custom messages become an in-app XDialog and opened
 * notifications start their target directly; without it, received notifications become a single
 * system notification and opened ones go through LauncherActivity. Views of operator pushes are
 * reported to the server through increasePushViewCount.
 */
package com.zensavia.readingclub.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.zensavia.readingclub.ConversationListActivity;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.XDialog;
import com.zensavia.readingclub.activity.LauncherActivity;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity2;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.activity.punchcard.TogetherReadBookActivity;
import com.zensavia.readingclub.activity.showpicture.ShowPicturesActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.activity.tabreading.ReadingReportNotificationActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.JsonUtil;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	/**
	 * Values of the payload's "Type" field, each compared with equals in the dialog,
	 * opened-notification and system-notification paths; a Type that matches no branch there gets
	 * no destination screen.
	 */
	private static final String TYPE_PUBLISHBOOKLIST="PublishBooklist";//刚发布的书单推荐成功
	private static final String TYPE_SETUSERBOOLISTRECOMMENDFLAG="SetUserBooklistRecommendFlag";//刚发布的个人书单被设为精选
	private static final String TYPE_RECOMMENDEXPERIENCE="RecommendExperience";//被精选阅读日志
	private static final String TYPE_RECOMMENDREADINGBBSTOPIC="RecommendReadingBbsTopic";//被推荐阅读帖子
	private static final String TYPE_PUSH="Push";//运营人员推送数据
	private static final String TYPE_RETURNBOOKNOTIFICATION="ReturnBookNotification";//借书到期未归还提醒
	private static final String TYPE_ADDBOOKFRIENDGROUPREQUEST="AddBookFriendGroupRequest";//书友会加入请求
	private static final String TYPE_INVITEJOINGROUP="InviteJoinGroup";//书友会加入邀请
	private static final String TYPE_SHOWPICTUREACTIVITY="ShowPictureActivity";//晒图活动
	private static final String TYPE_READINGREPORT="ReadingReport";//阅读报告
	private static final String TYPE_READING_RECORD_NO_LOGIN="HasReadingRecord15daysNoLogin";//有阅读记录但超过15天未登录提醒
	/**
	 * Handled only by openNotification, which sends it to MainActivity; the system-notification
	 * path returns early for it and the dialog path has no branch for it.
	 */
	private static final String TYPE_LEARNING_GROUP_CHAT_PUSH="LearningGroupChatPush";
	private static final String TYPE_REGISTER_OVER_ONE_MONTH_NOBOOK = "RegisterOverOneMonthNoBook";//注册时间超过一个月未晒书消息
	private static final String TYPE_REGISTER_7_DAY_NOBOOK = "Register7daysNoBook";//注册时间7天未晒书消息
	private static final String TYPE_SEVEN_DAYS_NO_PUNCH="SevenDaysNoPunch";//七天未打卡提醒
	private static final String TYPE_FIRST_PUBLISH_ARTICLE="FirstPublishArticle";//首次发布内容
	private static final String TYPE_PUBLISHREADINGTIPS="PublishReadingTips";
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every branch below reads its data from these extras, and printBundle walks them for the
		// log before the action is dispatched.
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			processCustomMessage(context, bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			// This id is only logged; the system notification built later uses its own fixed id.
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
			processNotificationMessage(context,bundle);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

			//打开自定义的Activity
			if(MainActivity.mainActivity!= null){
				openNotification(context,bundle);
			}else{
				Intent i = new Intent(context, LauncherActivity.class);
				i.putExtras(bundle);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);

				context.startActivity(i);
			}
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			// Defaults to false when the extra is absent.
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		// The notification id is read as an int and the connection flag as a boolean because those
		// keys hold non-string values; every other key is read with getString, which yields null
		// for a non-string value.
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	/**
	 * Custom messages are shown only while MainActivity.mainActivity exists, because the dialog
	 * needs that activity as its window owner; otherwise the message is dropped.
	 */
	private void processCustomMessage(Context context, Bundle bundle) {
		//应用打开时以对话框显示自定义消息
		if(MainActivity.mainActivity != null){
			showNotification(context, bundle.getString(JPushInterface.EXTRA_MESSAGE));
		}
	}

	/**
	 * The inverse of processCustomMessage: the app's own system notification is built only when no
	 * MainActivity instance is registered.
	 */
	private void processNotificationMessage(Context context, Bundle bundle) {
		//发送通知消息
		if(MainActivity.mainActivity == null){
			showNotification(context,bundle);
		}
	}

	/*
		以对话框形式显示推送消息
	*/
	private void showNotification(final Context context,String msg){

		// msg is the raw custom-message JSON; every field below is looked up in this map.
		Map<String, Object> map =  JsonUtil.jsonToMap(msg);
		String type=JsonUtil.getItemString(map, "Type");

		// Owned by the live MainActivity, so this path needs MainActivity.mainActivity to be
		// non-null, which processCustomMessage checks before calling.
		final XDialog dialg = new XDialog(MainActivity.mainActivity);

		/*
				要跳转的Intent
			 */
		final Intent intent = new Intent();

		/*
			消息id，用于告诉服务器该消息被浏览，非运营推送时为0
		 */
		final int notificationId = type.equals(TYPE_PUSH) ? JsonUtil.getItemInt(map, "Id") : 0;

		if( type.equals(TYPE_PUSH) ){
			final int objectType = JsonUtil.getItemInt(map, "ObjectType");//跳转类型，
			final int objectId = JsonUtil.getItemInt(map, "ObjectId");//对应的跳转参数

			dialg.setTitle(getTitle(objectType));

			// Example: ObjectType 3 with ObjectId 17 opens DiscussDetailsActivity with topicId 17
			// under the title from getTitle(3).
			switch (objectType) {
				case 2:
					/*
					objectType=2，一起来荐书
					*/
					intent.setClass(MainActivity.mainActivity, BookListInfoActivity.class);
					intent.putExtra("pkId", objectId);
					// The "type" extra, 1 here and 2 for personal lists, tells the two book-list
					// screens apart, matching jumpBooklist and jumpUserBooklist.
					intent.putExtra("type", 1);
					break;

				case 3:
					/*
					objectType=3，推荐帖子
					*/
					intent.setClass(context, DiscussDetailsActivity.class);
					intent.putExtra("topicId", objectId);
					break;
				case 4:
					/*
					objectType=4，个人书单
					*/
					intent.setClass(MainActivity.mainActivity, BookListInfoActivity2.class);

					intent.putExtra("pkId", objectId);
					intent.putExtra("type", 2);
					break;
				case 5:
					/*
					objectType=5，精选日志
					*/
					intent.setClass(MainActivity.mainActivity, WebNoteActivity.class);
					// The note page address embeds objectId, and the same id is also passed
					// separately as experienceId.
					String strUrl="http://www.readingclub.example/mblog_"+objectId+"/come_1";
					intent.putExtra("url", strUrl);
					intent.putExtra("experienceId",objectId);
					break;
				case 6:
					/*
						objectType=6 ，晒图活动
					 */
					intent.setClass(context, ShowPicturesActivity.class);
					intent.putExtra("activityId", objectId);
					break;
				case 7:
					/*
					objectType=7，教育专题
					*/
					intent.setClass(context, SingleSpecialTopicActivity.class);
					intent.putExtra("pk", objectId);
					break;
				default:
					break;
			}
		}else if(type.equals(TYPE_RETURNBOOKNOTIFICATION)){
		/*
			借的书到期了
		 */
			dialg.setTitle("借的书到期了");
			intent.setClass(MainActivity.mainActivity, ConversationListActivity.class);

		}else if( type.equals(TYPE_ADDBOOKFRIENDGROUPREQUEST) ){
		/*
			有人请求加入书友会
		 */
			dialg.setTitle("有人请求加入书友会");
			intent.setClass(MainActivity.mainActivity, ConversationListActivity.class);

		}else if( type.equals(TYPE_INVITEJOINGROUP) ){

		/*
			有人邀请加入书友会
		 */
			dialg.setTitle("有人邀请你加入书友会");
			intent.setClass(MainActivity.mainActivity, ConversationListActivity.class);

		}else if( type.equals(TYPE_PUBLISHBOOKLIST)  ){
			/*
			推荐书单
			 */
			dialg.setTitle("推荐书单");
			intent.setClass(MainActivity.mainActivity, BookListInfoActivity.class);
			intent.putExtra("pkId", JsonUtil.getItemInt(map, "Id"));
			intent.putExtra("type", 1);

		}else if( type.equals(TYPE_SETUSERBOOLISTRECOMMENDFLAG) ){

			dialg.setTitle("精选书单");
			intent.setClass(MainActivity.mainActivity, BookListInfoActivity2.class);
			intent.putExtra("pkId", JsonUtil.getItemInt(map, "Id"));
			intent.putExtra("type", 2);

		}else if( type.equals(TYPE_RECOMMENDEXPERIENCE)	){

			dialg.setTitle("精选日志");
			intent.setClass(MainActivity.mainActivity, WebNoteActivity.class);
			int experienceId=JsonUtil.getItemInt(map, "ExperienceId");
			String  strUrl="http://www.readingclub.example/mblog_"+experienceId+"/come_1";
			intent.putExtra("url",strUrl);
			intent.putExtra("experienceId", experienceId);

		}else if(type.equals(TYPE_RECOMMENDREADINGBBSTOPIC)){

			dialg.setTitle("推荐帖子");
			intent.setClass(context, DiscussDetailsActivity.class);
			int pkId = JsonUtil.getItemInt(map, "TopicId");
			intent.putExtra("topicId", pkId);

		}else if(type.equals(TYPE_SHOWPICTUREACTIVITY)){

			dialg.setTitle("晒图活动");
			intent.setClass(context, ShowPicturesActivity.class);
			int pkId = JsonUtil.getItemInt(map, "ActivityId");
			intent.putExtra("activityId", pkId);

		}
		else if(type.equals(TYPE_READINGREPORT)){
			dialg.setTitle("阅读报告");
			intent.setClass(context, ReadingReportNotificationActivity.class);
		}
		else if(type.equals(TYPE_READING_RECORD_NO_LOGIN))
		{
			dialg.setTitle("阅读栏目");
			intent.setClass(context, MainActivity.class);
		}
		else if(type.equals(TYPE_REGISTER_OVER_ONE_MONTH_NOBOOK)||type.equals(TYPE_REGISTER_7_DAY_NOBOOK)){
			dialg.setTitle("晒书房");
			intent.setClass(context, BookStoreActivity.class);
			// Requires MainActivity.userId to hold a decimal integer string; Integer.parseInt
			// throws NumberFormatException otherwise.
			int vUserId = Integer.parseInt(MainActivity.userId);
			intent.putExtra("userId", vUserId);
		}
		else if(type.equals(TYPE_SEVEN_DAYS_NO_PUNCH)){
			dialg.setTitle("阅读打卡");
			intent.setClass(context, TogetherReadBookActivity.class);
		}else if(type.equals(TYPE_FIRST_PUBLISH_ARTICLE)){
			dialg.setTitle("写作计划");
			intent.setClass(MainActivity.mainActivity, WebNoteActivity.class);
			// The write-plan note always uses the fixed MyConfig.NOTE_POSTER_ID rather than an id
			// from the payload.
			int experienceId=MyConfig.NOTE_POSTER_ID;
			String  strUrl="http://www.readingclub.example/mblog_"+experienceId+"/come_1";
			intent.putExtra("url",strUrl);
			intent.putExtra("experienceId", experienceId);
		}
		// For every Type, the dialog body is the payload's "Name" field.
		dialg.setMessage(JsonUtil.getItemString(map, "Name"));
		dialg.setPositiveButton("查看", new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only operator pushes carry a nonzero id, so only they report a view.
				if(notificationId != 0){
					increasePushViewCount(context, notificationId);
				}

				if(intent.getComponent() != null){
					// Started from the activity rather than the receiver context, so no NEW_TASK
					// flag is added on this path.
					MainActivity.mainActivity.startActivity(intent);
				}
			}
		});
		dialg.setNegativeButton("忽略", new android.content.DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialg.dismiss();
			}
		});

		dialg.show();
	}

	//ObjectType 1=系统活动，2=一起来荐书，3=推荐帖子，4=个人书单，5=精选日志，6=晒图活动，7=教育专题
	private String getTitle(int objectType){
		String title;
		switch (objectType) {
			case 1:
				title = "";
				break;
			case 2:
				title = "一起来荐书";
				break;
			case 3:
				title = "推荐帖子";
				break;
			case 4:
				title = "个人书单";
				break;
			case 5:
				title = "精选日志";
				break;
			case 6:
				title = "晒图活动";
				break;
			case 7:
				title = "教育专题";
				break;
			default:
				title = "";
				break;
		}
		return title;
	}

	/**
	 * Each jump* builder returns an explicit intent without flags; openNotification and
	 * showNotification(Context, Bundle) add NEW_TASK and SINGLE_TOP before starting or wrapping
	 * it.
	 */
	private Intent jumpBooklist(Context context,int objectId){
		Intent intent = new Intent();
		intent.setClass(context, BookListInfoActivity.class);
		intent.putExtra("pkId", objectId);
		intent.putExtra("type", 1);
		return intent;
	}

	private Intent jumpUserBooklist(Context context,int objectId){
		Intent intent = new Intent();
		intent.setClass(context, BookListInfoActivity2.class);
		intent.putExtra("pkId", objectId);
		intent.putExtra("type", 2);
		return intent;
	}

	private Intent jumpDiscuss(Context context,int objectId){
		Intent intent = new Intent();
		intent.setClass(context, DiscussDetailsActivity.class);
		intent.putExtra("topicId", objectId);
		return intent;
	}

	/**
	 * Builds the same note intent as the dialog path: the page address contains objectId, and
	 * experienceId carries it too.
	 */
	private Intent jumpNote(Context context,int objectId){
		Intent intent = new Intent();
		intent.setClass(context, WebNoteActivity.class);
		String  strUrl = "http://www.readingclub.example/mblog_" + objectId + "/come_1";
		intent.putExtra("url", strUrl);
		intent.putExtra("experienceId", objectId);
		return intent;
	}

	/**
	 * Opens the note with the fixed MyConfig.NOTE_POSTER_ID.
	 */
	private Intent jumpWritePlan(Context context){
		return jumpNote(context, MyConfig.NOTE_POSTER_ID);
	}

	private Intent jumpShowPictures(Context context,int objectId){
		Intent intent = new Intent();
		intent.setClass(context, ShowPicturesActivity.class);
		intent.putExtra("activityId", objectId);
		return intent;
	}

	private Intent jumpReadingReport(Context context){
		Intent intent = new Intent();
		intent.setClass(context, ReadingReportNotificationActivity.class);
		return intent;
	}

	private Intent jumpMain(Context context){
		Intent intent = new Intent();
		intent.setClass(context, MainActivity.class);
		return intent;
	}
	private Intent jumpSpecialTopic(Context context,int objectId){
		Intent intent = new Intent();
		intent.setClass(context, SingleSpecialTopicActivity.class);
		intent.putExtra("pk", objectId);
		return intent;
	}

	/**
	 * Reads the static MainActivity.userId, which the system-notification path uses even while
	 * MainActivity.mainActivity is null; parseInt throws if the value is not a decimal integer.
	 */
	private Intent jumpBookStore(Context context){
		Intent intent = new Intent();
		intent.setClass(context, BookStoreActivity.class);
		int vUserId = Integer.parseInt(MainActivity.userId);
		intent.putExtra("userId", vUserId);
		return intent;
	}

	private Intent jumpReadingPunch(Context context){
		Intent intent = new Intent();
		intent.setClass(context, TogetherReadBookActivity.class);
		return intent;
	}

	/**
	 * Reads the notification's extra JSON, chooses a target the same way as the
	 * system-notification path, and starts it directly from the receiver context.
	 */
	private void openNotification(Context context, Bundle bundle){
		String msg = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Map<String, Object> dataItem = JsonUtil.jsonToMap(msg);
		String type = JsonUtil.getItemString(dataItem, "Type");
		Intent intent = null;
		if( type.equals(TYPE_PUSH) ){
			int jpushId = JsonUtil.getItemInt(dataItem, "Id");//消息id，用于告诉服务器该消息被浏览
			int jumpType = JsonUtil.getItemInt(dataItem, "ObjectType");//跳转类型，
			int jumpId = JsonUtil.getItemInt(dataItem, "ObjectId");//对应的跳转参数
			// Sent before a target is chosen and without the nonzero check the dialog path uses,
			// so even ObjectType 1 or an Id of 0 produces a request.
			increasePushViewCount(context,jpushId);

			switch (jumpType) {
				case 1://系统活动
					break;
				case 2://一起来荐书
					intent = jumpBooklist(context, jumpId);
					break;
				case 3://推荐帖子
					intent = jumpDiscuss(context, jumpId);
					break;
				case 4://个人书单
					intent = jumpUserBooklist(context, jumpId);
					break;
				case 5://精选日志
					intent = jumpNote(context, jumpId);
					break;
				case 6://晒图活动
					intent = jumpShowPictures(context, jumpId);
					break;
				case 7://教育专题
					intent = jumpSpecialTopic(context, jumpId);
					break;
				default:
					break;
			}

		}else if( type.equals(TYPE_RECOMMENDREADINGBBSTOPIC) ){
			int jumpId = JsonUtil.getItemInt(dataItem, "TopicId");
			intent = jumpDiscuss(context,jumpId);

		}else if( type.equals(TYPE_RECOMMENDEXPERIENCE) ){
			int jumpId = JsonUtil.getItemInt(dataItem, "ExperienceId");
			intent = jumpNote(context,jumpId);

		}else if( type.equals(TYPE_PUBLISHBOOKLIST) ){
			int jumpId = JsonUtil.getItemInt(dataItem, "Id");
			intent = jumpBooklist(context,jumpId);

		}else if( type.equals(TYPE_SETUSERBOOLISTRECOMMENDFLAG) ){
			int jumpId = JsonUtil.getItemInt(dataItem, "Id");
			intent = jumpUserBooklist(context,jumpId);

		}else if( type.equals(TYPE_SHOWPICTUREACTIVITY) ){
			int jumpId = JsonUtil.getItemInt(dataItem, "ActivityId");
			intent = jumpShowPictures(context,jumpId);

		}else if( type.equals(TYPE_READINGREPORT) ){
			intent = jumpReadingReport(context);
		}
		else if( type.equals(TYPE_READING_RECORD_NO_LOGIN))
		{
			intent = jumpMain(context);
		}
		else if( type.equals(TYPE_LEARNING_GROUP_CHAT_PUSH))
		{
			intent = jumpMain(context);
		}
		else if( type.equals(TYPE_REGISTER_OVER_ONE_MONTH_NOBOOK))
		{
			intent = jumpBookStore(context);
		}
		else if( type.equals(TYPE_REGISTER_7_DAY_NOBOOK))
		{
			intent = jumpBookStore(context);
		}
		else if(type.equals(TYPE_SEVEN_DAYS_NO_PUNCH)){
			intent = jumpReadingPunch(context);
		}else if( type.equals(TYPE_FIRST_PUBLISH_ARTICLE) ){
			intent = jumpWritePlan(context);
		}

		// 未知类型或无跳转目标时不打开页面
		if(intent == null){
			return;
		}
		// NEW_TASK is needed to start from a receiver context; SINGLE_TOP reuses the target when
		// it is already on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/**
	 * Builds one system notification from the payload; its tap opens the target chosen by Type, or
	 * by ObjectType for operator pushes.
	 */
	private void showNotification(Context context,Bundle bundle){
		String msg = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Map<String, Object> dataItem = JsonUtil.jsonToMap(msg);

		String type=JsonUtil.getItemString(dataItem, "Type");
		NotificationManager NM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The same fixed id is used by notify below, so each new notification replaces the
		// previous one and at most one is shown.
		NM.cancel(525462539);

		Notification noti = null;

		// Push with ObjectType 1 or unknown keeps this componentless intent, which is then wrapped
		// in the PendingIntent.
		Intent intent = new Intent();

		String strName = JsonUtil.getItemString(dataItem, "Name");

		if( type.equals(TYPE_PUSH) ){
			int jumpType = JsonUtil.getItemInt(dataItem, "ObjectType");//跳转类型，
			int jumpId = JsonUtil.getItemInt(dataItem, "ObjectId");//对应的跳转参数


			String strTitle = getTitle(jumpType);

			switch (jumpType) {
				case 1://系统活动
					break;
				case 2://一起来荐书
					intent = jumpBooklist(context, jumpId);
					break;
				case 3://推荐帖子
					intent = jumpDiscuss(context, jumpId);
					break;
				case 4://个人书单
					intent = jumpUserBooklist(context, jumpId);
					break;
				case 5://精选日志
					intent = jumpNote(context, jumpId);
					break;
				case 6://晒图活动
					intent = jumpShowPictures(context, jumpId);
					break;
				case 7://教育专题
					intent = jumpSpecialTopic(context, jumpId);
					break;
				default:
					break;
			}

			// The ticker text comes from getTitle and is empty for ObjectType 1.
			noti = new Notification(R.drawable.app_logo,
					strTitle, System.currentTimeMillis());

		}
		else if( type.equals(TYPE_RETURNBOOKNOTIFICATION) ){

			intent.setClass(context, ConversationListActivity.class);
			noti = new Notification(R.drawable.app_logo,
					"借的书到期了", System.currentTimeMillis());
		}else if( type.equals(TYPE_ADDBOOKFRIENDGROUPREQUEST) ){

			intent.setClass(context, ConversationListActivity.class);
			noti = new Notification(R.drawable.app_logo,
					"有人请求加入书友会", System.currentTimeMillis());
		}else if( type.equals(TYPE_INVITEJOINGROUP) ){

			intent.setClass(context, ConversationListActivity.class);
			noti = new Notification(R.drawable.app_logo,
					"有人邀请你加入书友会", System.currentTimeMillis());
		}else if( type.equals(TYPE_PUBLISHBOOKLIST) ){

			int jumpId = JsonUtil.getItemInt(dataItem, "Id");
			intent = jumpBooklist(context,jumpId);

			noti = new Notification(R.drawable.app_logo,
					"推荐书单", System.currentTimeMillis());
		}
		else if(type.equals(TYPE_SETUSERBOOLISTRECOMMENDFLAG))
		{
			int jumpId = JsonUtil.getItemInt(dataItem, "Id");
			intent = jumpUserBooklist(context,jumpId);

			noti = new Notification(R.drawable.app_logo,
					"精选书单", System.currentTimeMillis());
		}
		else if( type.equals(TYPE_RECOMMENDEXPERIENCE) ){
			int jumpId = JsonUtil.getItemInt(dataItem, "ExperienceId");
			intent = jumpNote(context,jumpId);

			noti = new Notification(R.drawable.app_logo,
					"精选日志", System.currentTimeMillis());
		}
		else if(type.equals(TYPE_RECOMMENDREADINGBBSTOPIC))
		{
			int jumpId = JsonUtil.getItemInt(dataItem, "TopicId");
			intent = jumpDiscuss(context,jumpId);

			noti = new Notification(R.drawable.app_logo,
					"推荐帖子", System.currentTimeMillis());
		}else if(type.equals(TYPE_SHOWPICTUREACTIVITY)){

			int jumpId = JsonUtil.getItemInt(dataItem, "ActivityId");
			intent = jumpShowPictures(context,jumpId);

			noti = new Notification(R.drawable.app_logo,
					"晒图活动", System.currentTimeMillis());
		}
		else if(type.equals(TYPE_READINGREPORT)){
			intent = jumpReadingReport(context);
			noti = new Notification(R.drawable.app_logo,
					"阅读报告", System.currentTimeMillis());
		}
		else if(type.equals(TYPE_READING_RECORD_NO_LOGIN))
		{
			intent.setClass(context, MainActivity.class);

			noti = new Notification(R.drawable.app_logo,
					"阅读记录", System.currentTimeMillis());
		}
		else if(type.equals(TYPE_REGISTER_OVER_ONE_MONTH_NOBOOK)){
			intent = jumpBookStore(context);
			noti = new Notification(R.drawable.app_logo,
                    "晒书房", System.currentTimeMillis());
		}
		else if(type.equals(TYPE_REGISTER_7_DAY_NOBOOK)){
			intent = jumpBookStore(context);
			noti = new Notification(R.drawable.app_logo,
                    "晒书房", System.currentTimeMillis());
		}
		else if(type.equals(TYPE_SEVEN_DAYS_NO_PUNCH)){
			intent = jumpReadingPunch(context);
			noti = new Notification(R.drawable.app_logo,
					"阅读打卡", System.currentTimeMillis());
		}else if( type.equals(TYPE_FIRST_PUBLISH_ARTICLE) ){
			intent = jumpWritePlan(context);
			noti = new Notification(R.drawable.app_logo,
					"写作计划", System.currentTimeMillis());
		}else{
			// An unknown Type shows nothing, which also keeps noti non-null below.
			return;
		}

		// PendingIntent 需在确定跳转目标后创建
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT: when a new intent matches an existing
		// PendingIntent by Intent.filterEquals, such as the same target class, the old one's
		// extras are replaced with the new ones.
		PendingIntent pdIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The content title is the app name and the text is the payload "Name", while the
		// type-specific label serves only as the ticker.
		noti.setLatestEventInfo(context, context.getText(R.string.app_name),strName, pdIntent);
		// Removes the notification once the user taps it.
		noti.flags|=Notification.FLAG_AUTO_CANCEL;

		NM.notify(525462539, noti);
	}

	/**
	 * Fire-and-forget GET with jpushId appended to the path; the callbacks do nothing, so a
	 * failure is neither retried nor reported.
	 */
	private void increasePushViewCount(final Context context,final int jpushId){

		String strUrl="http://www.readingclub.example:83/Reading.svc/increasePushViewCount/"+jpushId;

		// An empty JSON object is passed as the body argument.
		JSONObject httpjson = new JSONObject();
		XutilsHttpClient.sendHttpJson(context, HttpRequest.HttpMethod.GET, strUrl, httpjson.toString(), new RequestCallBack<String>(){
			@Override
			public void onStart() {
				if(context!= null)
				{
				}
			}
			@Override
			public void onFailure(HttpException error, String msg) {
				if(context!= null)
				{
				}
			}
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if(context!= null)
				{
				}
			}
		});
	}

}
