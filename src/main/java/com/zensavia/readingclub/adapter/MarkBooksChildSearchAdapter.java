/*
 * Lists children for a book and lets each one be marked as to-read or read by posting the request
 * itself rather than through an activity. setValue tags both buttons with the child's map and
 * shows each as done or still on offer from isToRead/isReaded. A click calls addToReadBook, which
 * posts one entry with child, book and action code. Only when the response has the expected M code
 * and J equal to "1" does the button switch to its done label and the flag get set in the map, so
 * later rebinds keep it.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.HashMap;
import java.util.Map;

public class MarkBooksChildSearchAdapter extends BaseListAdapter<Map<String,Object>> {

    /**
     * 获取布局id
     */
    @Override
    protected int getLayoutId() {
        return R.layout.adapter_mark_books_child_item;
    }

    /**
     * 重写该方法，返回子类的ViewHolder实例
     */
    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Action code 1 is the to-read button and 2 the read button, matching the keys isToRead and
     * isReaded set after a confirmed request.
     */
    private class ViewHolder extends AbsViewHolder implements View.OnClickListener {
        TextView tvUserName;
        TextView cbx1,cbx2;

        public ViewHolder(View view) {
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            cbx1 = (TextView) view.findViewById(R.id.cbx1);
            cbx2 = (TextView) view.findViewById(R.id.cbx2);
            cbx1.setOnClickListener(this);
            cbx2.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.cbx1:{
                    Map<String,Object> data=(Map<String,Object>)v.getTag();
                    addToReadBook((TextView)v,data,1);
                }break;
                case R.id.cbx2:{
                    Map<String,Object> data=(Map<String,Object>)v.getTag();
                    addToReadBook((TextView)v,data,2);
                }break;
            }
        }

        @Override
        public void setValue(Map<String, Object> map) {
            if (map != null) {
                cbx1.setTag(map);
                cbx2.setTag(map);
                tvUserName.setText(JsonUtil.getItemString(map, "childName"));
                int isToRead=JsonUtil.getItemInt(map,"isToRead");
                int isReaded=JsonUtil.getItemInt(map,"isReaded");
                // A stored mark makes the button unclickable; otherwise initAction restores the
                // clickable offer look, which a recycled row needs because its view may still show
                // another child's done state.
                if(isToRead==1){
                    selectedAction(cbx1,1);
                }else{
                    initAction(cbx1,1);
                }
                if(isReaded==1){
                    selectedAction(cbx2,2);
                }else{
                    initAction(cbx2,2);
                }
            }
        }

        private void initAction(TextView view,int action){
            view.setClickable(true);
            view.setBackgroundResource(R.drawable.xml_cbxtext_bg);
            view.setText(action==1?"最近要读":"读过");
        }

    }

    /**
     * Done state: unclickable, no background, finished label; used when binding and after a
     * confirmed request.
     */
    private void selectedAction(TextView view,int action){
        view.setClickable(false);
        view.setBackgroundResource(0);
        view.setText(action==1?"已入要读":"已读");
    }

    /**
     * 最近要读、读过
     */
    private void addToReadBook(final TextView tv, final Map<String,Object> data, final int action){
        final Context cxt=tv.getContext();
        int childId=JsonUtil.getItemInt(data,"childId");
        int bookId=JsonUtil.getItemInt(data,"bookId");
        // Entries use index-based keys under a count; here the count is 1 and only index 0 is
        // filled: addToReadBook_0_childId, addToReadBook_0_bookId and addToReadBook_0_action.
        Map<String,Object> map=new HashMap<>();
        map.put("userId",MainActivity.userId);
        map.put("addToReadBookCount",1);
        map.put("addToReadBook_"+0+"_childId",childId);
        map.put("addToReadBook_"+0+"_bookId",bookId);
        map.put("addToReadBook_"+0+"_action",action);

        JsonObject jsonObject = new JsonObject();
        JsonObject jo=new JsonObject();
        jo.addProperty("userId",MainActivity.userId);
        // The parameter map is sent as a JSON string under "J", beside "C" set to 0.
        jsonObject.addProperty("J", JsonUtil.objectToJson(map));
        jsonObject.addProperty("C",0);

        String url = "http://www.bookclub-api.example:83/Reading.svc/addToReadBook";
        // Shown in onStart and dismissed on success or failure.
        final Dialog dialog= Const.createAnimationDailog(cxt);
        RequestCallBack<String> cb= new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if(cxt==null){
                    return;
                }
                dialog.dismiss();
                Map<String, Object> map = JsonUtil.jsonToMap(responseInfo.result);
                if (map != null) {
                    // A missing M turns into the string "null" and, like any code other than
                    // "1001", shows the request-failed toast; an unparsable body leaves the row
                    // unchanged.
                    String M = map.get("M") + "";
                    String responseCode = "1001";
                    if (!(M.equals(responseCode))) {
                        CustomToast.showWorningToast(cxt, "请求失败");
                        return;
                    }
                    String result = map.get("J") + "";
                    // Only J equal to "1" counts as done; any other J leaves the button on offer
                    // without a message.
                    if("1".equals(result)){
                        selectedAction(tv,action);
                        data.put(action==1?"isToRead":"isReaded",1);
                    }
                }
            }

            @Override
            public void onStart() {
                if(cxt==null){
                    return;
                }
                dialog.show();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                if(cxt==null){
                    return;
                }
                dialog.dismiss();
            }
        };
        XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), cb);
    }
}
