/*
 * Shows the new-user task package. On every resume it fetches the user's completion flags for six
 * tasks from a GET endpoint keyed by MainActivity.userId, with a loading dialog shown while the
 * request runs. When the response's M field is "1001", it decodes the J field (Base64, then gzip,
 * then a JSON list) and binds the first entry into the views. bindData turns each flag into a
 * status text and a badge visibility. Only the first task's row is made clickable, opening the
 * book store while that task is unfinished.
 */
package com.zensavia.readingclub.activity.freebook;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseBackActivity;
import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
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

public class NewUserTaskActivity extends BaseBackActivity {

    private TextView tvAllFinish;

    private TextView tv1,tv2,tv3,tv4,tv5,tv6;

    /**
     * tvFlag11 belongs to the first task and is shown in the opposite state to tvFlag1; every
     * other badge follows its own task alone.
     */
    private TextView tvFlag1,tvFlag11,tvFlag2,tvFlag3,tvFlag4,tvFlag5,tvFlag6;

    private RelativeLayout rlScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user_task);
        setTitle("任务包");

        findViewById(R.id.title_right_tv).setVisibility(View.GONE);

        tvAllFinish = (TextView)findViewById(R.id.tvAllFinish);

        tv1 = (TextView)findViewById(R.id.tv1);
        tv2 = (TextView)findViewById(R.id.tv2);
        tv3 = (TextView)findViewById(R.id.tv3);
        tv4 = (TextView)findViewById(R.id.tv4);
        tv5 = (TextView)findViewById(R.id.tv5);
        tv6 = (TextView)findViewById(R.id.tv6);

        tvFlag1 = (TextView)findViewById(R.id.tvFlag1);
        tvFlag11 = (TextView)findViewById(R.id.tvFlag11);
        tvFlag2 = (TextView)findViewById(R.id.tvFlag2);
        tvFlag3 = (TextView)findViewById(R.id.tvFlag3);
        tvFlag4 = (TextView)findViewById(R.id.tvFlag4);
        tvFlag5 = (TextView)findViewById(R.id.tvFlag5);
        tvFlag6 = (TextView)findViewById(R.id.tvFlag6);

        rlScan = (RelativeLayout)findViewById(R.id.rlScan);

        // Only the back button is wired here; rlScan gets this listener later in bindData, once
        // the first task's state is known.
        findViewById(R.id.title_left).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_left:
                finish();
                break;

            case R.id.rlScan:
                // userId is kept as a string, so it is parsed to an int for the launch call.
                BookStoreActivity.launch(activity, Integer.parseInt(MainActivity.userId));
                break;

            default:
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The state is reloaded each time the screen comes back to the front, so badges reflect
        // tasks finished on other screens.
        getNewbieTaskPackageFinishState();
    }

    private void bindData(Map<String,Object>jo){
        // The caption is fixed HTML with the bonus number shown in red, and it is set on every
        // bind whatever the flags are.
        tvAllFinish.setText(Html.fromHtml("全部完成, +<font weight='' size='14' color='#ff5a60'>50</font>分"));

        // A value of 1 means done; anything other than 1 counts as not done for the texts and the
        // badges.
        int addMyBook = JsonUtil.getItemInt(jo, "addMyBook");
        int addReadedBook = JsonUtil.getItemInt(jo, "addReadedBook");
        int addBookToWishlist = JsonUtil.getItemInt(jo, "addBookToWishlist");
        int voteBookComment = JsonUtil.getItemInt(jo, "voteBookComment");
        int writeCompleteBookComment = JsonUtil.getItemInt(jo, "writeCompleteBookComment");
        int followBookFriend = JsonUtil.getItemInt(jo, "followBookFriend");

        // Passing null clears the listener, so once addMyBook is 1 the row no longer opens the
        // store; with 0 a tap reaches onClick's rlScan case.
        rlScan.setOnClickListener(addMyBook==0?this:null);
        // The first task offers a "go" label instead of the "pending" text that showState gives
        // the other tasks.
        tv1.setText(addMyBook==1?"已完成":"前往");
        tvFlag1.setVisibility(showVisible(addMyBook));
        tvFlag11.setVisibility(addMyBook==0?View.VISIBLE:View.GONE);

        tv2.setText(showState(addReadedBook));
        tvFlag2.setVisibility(showVisible(addReadedBook));

        tv3.setText(showState(addBookToWishlist));
        tvFlag3.setVisibility(showVisible(addBookToWishlist));

        tv4.setText(showState(voteBookComment));
        tvFlag4.setVisibility(showVisible(voteBookComment));

        tv5.setText(showState(writeCompleteBookComment));
        tvFlag5.setVisibility(showVisible(writeCompleteBookComment));

        tv6.setText(showState(followBookFriend));
        tvFlag6.setVisibility(showVisible(followBookFriend));
    }

    /**
     * Maps 1 to the "completed" text and any other value to the "to be completed" text.
     */
    private String showState(int state){
        return state==1?"已完成":"待完成";
    }

    /**
     * INVISIBLE rather than GONE keeps the badge's space in the layout, so rows do not shift when
     * tasks finish.
     */
    private int showVisible(int state){
        return state==1?View.VISIBLE:View.INVISIBLE;
    }

    // 初始化礼包完成情况
    private void  getNewbieTaskPackageFinishState(){
        // The user id is appended as the last path segment, and an empty JSON object "{}" is sent
        // as the body of the GET.
        String url = "http://api.readingapp.example:83/Reading.svc/getNewbieTaskPackageFinishState/" + MainActivity.userId;
        JsonObject jo = new JsonObject();

        // A new dialog is made for each request; onStart shows it, and onSuccess or onFailure
        // dismiss it.
        final Dialog dialog = Const.createAnimationDailog(this);

        XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url, jo.toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                // Callbacks that arrive when activity is null return without touching the dialog
                // or the views.
                if (activity==null)
                    return;
                dialog.dismiss();

                Map<String,Object> data = JsonUtil.jsonToMap(objectResponseInfo.result);
                if (data==null)
                    return;
                // Concatenating with "" turns a null M into the text "null", so equals cannot
                // throw; any code other than "1001" shows the failure toast.
                String M = data.get("M")+"";
                if (!M.equals("1001")) {
                    CustomToast.showWorningToast(activity, "请求失败！");
                    return;
                }
                // J carries the payload as Base64 of gzip-compressed UTF-8 JSON, so it is decoded
                // in that order and then parsed as a list.
                String J = data.get("J")+"";
                List<Map<String,Object>> list = JsonUtil.jsonToList(MessageGZIP
                        .uncompressToString(Base64.decode(J), "UTF-8"));
                // An empty or unparsed list leaves the views as they were from the last bind.
                if (list==null || list.size()==0)
                    return;
                bindData(list.get(0));
            }

            @Override
            public void onStart() {
                if (activity==null)
                    return;
                dialog.show();
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (activity==null)
                    return;
                dialog.dismiss();
            }
        });
    }

}
