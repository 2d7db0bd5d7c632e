/*
 * Lists the user's notes with one button each, which either submits a note to or withdraws it from
 * a public column, or adds it to or removes it from a personal column, depending on the comeFrom
 * value. The holder reads each note's inColumn to choose the button text, colours and status line,
 * and stores the note map on the button. A tap sends a GET request built from the user id, the
 * column pk, the note pk and an action type. A reply with M 1001 and J 1 flips inColumn in that
 * same map and redraws, so the row shows the new state without reloading.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.specialtopics.ArticlesWithSubmissionActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

/**
 *投稿 
 */

public class AddNotes2Adapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

    /**
     * 1 公共专栏  2 个人专栏
     */
    private int mComeFrom;
    /**
     * Column key placed in every request URL after the user id.
     */
    private int pk;

    /**
     * Width and height are both 30 dp converted to pixels.
     */
    public AddNotes2Adapter(int pk,int comeFrom) {
        width = SystemUtils.dipToPixel(MyApplication.getApplication(), 30);
        height = width;
        this.pk = pk;
        this.mComeFrom =comeFrom;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvSubmission:
                // The tag holds the note map set by the holder; without it the tap does nothing.
                if (view.getTag(R.id.tag_id) != null) {
                    Map<String, Object> map = (Map<String, Object>) view.getTag(R.id.tag_id);
                    int experienceId = JsonUtil.getItemInt(map, "pk");
                    int inColumn = JsonUtil.getItemInt(map, "inColumn");
                    // For a public column only inColumn 3 or 4 sends a request, which matches the
                    // only two values for which the button is shown.
                    if (mComeFrom == 1) {
                        if (inColumn == 3 || inColumn==4) {
                            submissionAction(view, map, experienceId, inColumn);
                        }
                    } else {
                        // For a personal column, the open submission screen, if any, is told that
                        // notes changed before the request is sent, whatever the result.
                        if(ArticlesWithSubmissionActivity.articlesWithSubmissionActivity!=null){
                            ArticlesWithSubmissionActivity.articlesWithSubmissionActivity.noteDataChanged();
                        }
                        addAction(view, map, experienceId, inColumn);
                    }
                }
                break;
        }
    }

    /**
     * 公共专栏的投稿
     * @param  view            必须要传View过来
     * @param  map             直接在map 上修改inColumn值,不再重新获取
     * @param  experienceId    笔记
     * @param  inColumn        inColumn
     */
    private void submissionAction(final View view, final Map<String, Object> map, int experienceId, final int inColumn) {

        // inColumn 3 sends action 2 and inColumn 4 sends action 1; onClick lets no other value
        // reach this method.
        final int actionType = inColumn == 3 ? 2 : 1;

        String url = "http://reading.example:83/Reading.svc/publicColumnSubmission/" + MainActivity.userId + "/" + pk + "/" + experienceId + "/" + actionType;

        // The dialog is shown in onStart and dismissed in onSuccess and onFailure, and each
        // callback first checks that the view still has a context.
        final Dialog dialog = Const.createAnimationDailog(view.getContext());
        XutilsHttpClient.sendHttpJson(view.getContext(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (view.getContext() != null) {
                    dialog.dismiss();
                    // A reply that does not parse to a map only dismisses the dialog and shows no
                    // message.
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        // M other than 1001 shows the request-failed toast, and J other than 1
                        // shows the operation-failed toast; in both cases the map stays unchanged.
                        if (("" + resultMap.get("M")).equals("1001")) {//正常返回
                            if (("" + resultMap.get("J")).equals("1")) {//成功,
                                // Flips 3 to 4 or 4 to 3 in the caller's map. For example, a note
                                // at 3 shows the red withdraw button, and after success it is 4
                                // and shows the green submit button.
                                map.put("inColumn",inColumn==3?4:3);
                                notifyDataSetChanged();
                            } else {//失败
                                CustomToast.showWorningToast(view.getContext(), "操作失败！");
                            }
                        } else {
                            CustomToast.showWorningToast(view.getContext(), "请求失败！");
                        }
                    }
                }
            }

            @Override
            public void onStart() {
                if (view.getContext() != null) {
                    dialog.show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (view.getContext() != null) {
                    dialog.dismiss();
                }
            }
        });
    }


    //添加
    private void addAction(final View view,final Map<String, Object> map, int experienceId, final int inColumn) {

        // inColumn 0 sends action 1 and any other value sends action 2. On success 0 becomes 1 and
        // any other value becomes 0, so a note at 1 goes back to 0.
        final int actionType = inColumn == 0 ? 1 : 2;

        String url = "http://reading.example:83/Reading.svc/personalColumnSubmission/" + MainActivity.userId + "/" + pk + "/" + experienceId + "/" + actionType;

        final Dialog dialog = Const.createAnimationDailog(view.getContext());
        XutilsHttpClient.sendHttpJson(view.getContext(), HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                if (view.getContext() != null) {
                    dialog.dismiss();
                    Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                    if (resultMap != null) {
                        if (("" + resultMap.get("M")).equals("1001")) {//正常返回
                            if (("" + resultMap.get("J")).equals("1")) {//成功,
                                map.put("inColumn",inColumn==0?1:0);
                                notifyDataSetChanged();
                            } else {//失败
                                CustomToast.showWorningToast(view.getContext(), "操作失败！");
                            }
                        } else {
                            CustomToast.showWorningToast(view.getContext(), "请求失败！");
                        }
                    }
                }
            }

            @Override
            public void onStart() {
                if (view.getContext() != null) {
                    dialog.show();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                if (view.getContext() != null) {
                    dialog.dismiss();
                }
            }
        });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.adapter_addnote_in_column_item;
    }

    @Override
    protected AbsViewHolder setViewHolder(View view) {
        return new ViewHolder(view);
    }

    /**
     * Binds one note row. The button tag is the same map object that the request callbacks change,
     * which is why the flipped inColumn appears on the redraw.
     */
    protected class ViewHolder extends AbsViewHolder {

        TextView tvTitle, tvSubmission, tvStatus;
        public ViewHolder(View view) {
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvSubmission = (TextView) view.findViewById(R.id.tvSubmission);
            tvStatus = (TextView) view.findViewById(R.id.tvStatus);

            tvSubmission.setOnClickListener(AddNotes2Adapter.this);

        }

        @Override
        public void setValue(Map<String, Object> map) {
            if (map != null) {
                tvSubmission.setTag(R.id.tag_id, map);
                int inColumn=JsonUtil.getItemInt(map,"inColumn");
                tvTitle.setText(JsonUtil.getItemString(map, "title"));
                // For a public column the status comes from getSubmissionStatus and is hidden at
                // 4. For a personal column the status is text only at 1 and hidden at 0, so any
                // other value shows an empty but visible status.
                if (mComeFrom == 1) {
                    publicSubmission(inColumn);
                    tvStatus.setText(getSubmissionStatus(inColumn));
                    tvStatus.setVisibility(inColumn==4?View.GONE:View.VISIBLE);
                } else {//个人专栏
                    personalAdd(inColumn);
                    tvStatus.setText(inColumn==1?"已添加":"");
                    tvStatus.setVisibility(inColumn==0?View.GONE:View.VISIBLE);
                }
            }
        }


        /**
         * The button appears only for 3 and 4, with a green submit style at 4 and a red withdraw
         * style at 3; 1, 2 and all other values hide it.
         */
        private void publicSubmission(int inColumn)
        {
            if (inColumn != 4 && inColumn != 3) {
                tvSubmission.setVisibility(View.GONE);
            } else {
                tvSubmission.setVisibility(View.VISIBLE);
                tvSubmission.setText(inColumn == 4 ? "投稿" : "撤回");
                tvSubmission.setTextColor(tvSubmission.getResources().getColor(inColumn == 4 ? R.color.green : R.color.red));
                tvSubmission.setBackgroundResource(inColumn ==4 ? R.drawable.xml_green_stroke : R.drawable.xml_red_stroke);
            }
        }

        /**
         * For a personal column the button is always visible: green add at 0, and red remove for
         * any other value.
         */
        private void personalAdd(int inColumn)
        {
            tvSubmission.setVisibility(View.VISIBLE);
            tvSubmission.setText(inColumn == 0 ? "添加" : "移除");
            tvSubmission.setTextColor(tvSubmission.getResources().getColor(inColumn == 0 ? R.color.green : R.color.red));
            tvSubmission.setBackgroundResource(inColumn == 0 ? R.drawable.xml_green_stroke : R.drawable.xml_red_stroke);
        }


        
        /**
         * Gives text only for 1, 2 and 3; any other value, including 4, gives an empty string.
         */
        private String getSubmissionStatus(int inColumn)
        {
            String  str="";
            switch (inColumn)
            {
                case 1:str="管理员收录";break;
                case 2:str="审核已通过";break;
                case 3:str="已投稿，待审核";break;
            }
            return  str;
        }
    }
}
