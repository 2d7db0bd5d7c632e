/*
 * Shows the user's own notes (a published tab and a drafts tab) or their favorite notes, loaded
 * ten per request from the reading-club server, above a banner that tracks a note being saved in
 * the background. onCreate registers a receiver for "SaveExperienceProgress" broadcasts, which
 * drive the banner's progress bar, completion and failure states. In own-notes mode, initTabBar
 * fetches the publish and draft counts, labels the tabs, sets tagId and then calls onRefresh,
 * which calls queryNotes. The shared tagId picks the endpoint and the tab highlight, and it is
 * snapshotted per request so that late replies for another tab are dropped. Tapping a failed-save
 * banner offers to delete the failed save or to keep editing it in WebWriteArticleActivity.
 */
package com.zensavia.readingclub.activity.tabmy;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.PullToRefreshBottomLoadActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.activity.note.WebWriteArticleActivity;
import com.zensavia.readingclub.adapter.NoteDetails2Adapter;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.model.ExperienceSaveObject;
import com.zensavia.readingclub.model.ModelExperience;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**  
 * 我的日志页
 */
public class MyNoteActivity extends PullToRefreshBottomLoadActivity {
    /**
     * Tab labels: tv1 is the published tab (tag 2) and tv3 is the drafts tab (tag 4). initTabBar
     * and setDreffNum write counts into them, and setSelectedStyle colors them.
     */
    private TextView tv1, tv3;
    private LinearLayout llToolBar;
    private TextView tvLine1, tvLine3;
    private TextView tvNoData;

    private NoteDetails2Adapter mAdapter;
    /**
     * Selects the list being shown: 2 is published, 3 is favorites, 4 is drafts. queryNotes maps
     * it to an endpoint, setSelectedStyle to a highlighted tab, and each successful load copies it
     * into the adapter.
     */
    private int tagId = 2;
    /**
     * Created and registered once in onCreate and unregistered in onDestroy. It is nulled
     * afterwards so that a second unregister cannot happen.
     */
    private BroadcastReceiver receiverWriteArticle;
    private TextView tvProgress, tvProgressTitle, tvProgressStatus;
    private SingleChoosePopup mSingleChoosePopup;

    /**
     * Shared by the delete confirmation, the sync prompt and the spinner that replaces them.
     * dismisDialog closes it and clears it so the next dialog can take its place.
     */
    private Dialog dialog;
    
    /**
     * Points at the live instance from onCreate until onDestroy sets it back to null, so outside
     * callers must check it for null.
     */
    public static MyNoteActivity myNoteActivity;

    private int mComeFrom = 0; // 0:我的 1:收藏

    /**
     * The comeFrom extra is read back in onCreate. Any value other than 0 opens the favorites
     * mode.
     */
    public static void launch(Context cxt, int comeFrom) {
        Intent intent = new Intent(cxt, MyNoteActivity.class);
        intent.putExtra("comeFrom", comeFrom);
        cxt.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_note);

        // If the extra is missing, the field's own default of 0 is kept, which opens the own-notes
        // mode.
        mComeFrom = getIntent().getIntExtra("comeFrom", mComeFrom);
        tvProgress = (TextView) findViewById(R.id.tvProgress);
        tvProgressTitle = (TextView) findViewById(R.id.tvProgressTitle);
        tvProgressStatus = (TextView) findViewById(R.id.tvProgressStatus);
        findViewById(R.id.llProgressView).setOnClickListener(this);

        if (receiverWriteArticle == null) {
            receiverWriteArticle = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // progress is used as a fraction of the screen width. status 1 completes the
                    // upload, status 2 reports a failure, and status 0 is only acted on while a
                    // save is still running.
                    final double progress = intent.getDoubleExtra("progress", 0);
                    final int status = intent.getIntExtra("status", 0);

                    // By Java precedence this reads (status 0 and a save is running) or status 1.
                    // A status-0 broadcast that arrives after the save has ended leaves the banner
                    // untouched.
                    if (status == 0 && ModelExperience.isSavingExperience() || status == 1) {
                        findViewById(R.id.llProgressView).setVisibility(View.VISIBLE);
                        tvProgressTitle.setText(ModelExperience.getSavingExperienceTitle());
                        tvProgressStatus.setText("上传中");
                        tvProgressStatus.setCompoundDrawables(null, null, null, null);
                        tvProgressStatus.setCompoundDrawablePadding(0);
                        tvProgress.setVisibility(View.VISIBLE);

                        // Waits 200 ms on a worker thread and then posts to the main handler,
                        // because the layout changes below must run on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(200);
                                    MyApplication.getMainHandler().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tvProgress.getLayoutParams();
                                            // Bar width is the screen width times progress. For
                                            // example, 0.4 on a 1080 px screen gives a 432 px bar,
                                            // 3 dp high.
                                            lp.width = (int) (MyApplication.getScreenWidth() * progress);
                                            lp.height = SystemUtils.dipToPixel(tvProgress.getContext(), 3);
                                            tvProgress.setLayoutParams(lp);

                                            // When the upload finishes, the banner is hidden and
                                            // the counts are fetched again. A nonzero save
                                            // operation opens tab index 0 (published); zero opens
                                            // index 1 (drafts).
                                            if (status == 1) {
                                                findViewById(R.id.llProgressView).setVisibility(View.GONE);
                                                int published = ModelExperience.getSaveExperienceOperation();
                                                initTabBar(published != 0 ? 0 : 1);
                                            }
                                        }

                                    });
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }

                    // Failure is rendered by showError, which reads the failed save object stored
                    // in ModelExperience.
                    if (status == 2) {
                        showError();
                    }

                }
            };
        }

        // The receiver is registered before the progress broadcast is requested, so any broadcast
        // that call sends already reaches this screen.
        IntentFilter filter = new IntentFilter("SaveExperienceProgress");
        registerReceiver(receiverWriteArticle, filter);
        ModelExperience.sendSaveExperienceProgressBroadcast();
        
        myNoteActivity = this;
        
        // The title and both right-hand title actions (new note and the note poster) appear only
        // in own-notes mode.
        setTitle(mComeFrom == 0 ? "我的日志" : "收藏的日志");
        int visibile = mComeFrom == 0 ? View.VISIBLE : View.GONE;
        findViewById(R.id.tvRight).setVisibility(visibile);
        findViewById(R.id.tvRight).setOnClickListener(this);
        findViewById(R.id.title_right).setOnClickListener(this);
        findViewById(R.id.title_right).setVisibility(visibile);

        tv1 = (TextView) findViewById(R.id.tv1);
        tv3 = (TextView) findViewById(R.id.tv3);
        tvLine1 = (TextView) findViewById(R.id.tvLine1);
        tvLine3 = (TextView) findViewById(R.id.tvLine3);
        tv1.setOnClickListener(this);
        tv3.setOnClickListener(this);
        llToolBar = (LinearLayout) findViewById(R.id.llToolBar);
        // The tab bar stays hidden until initTabBar's count request succeeds. In favorites mode it
        // is never shown.
        llToolBar.setVisibility(View.GONE);
        
        tvNoData = (TextView) findViewById(R.id.tvNoData);
        tvNoData.setText("暂无记录");
        tvNoData.setVisibility(View.GONE);

        // The adapter starts with the published tag. queryNotes overwrites adapter.tagId on every
        // successful load, so a later change of tagId still reaches it.
        mAdapter = new NoteDetails2Adapter(tagId);
        mLoadListView.setAdapter(mAdapter);
        mLoadListView.setSelector(R.color.transparent);
        mLoadListView.setDividerHeight(0);

        // Own notes: any earlier failed save is shown first, then the counts request selects the
        // published tab and loads it. Favorites: tagId becomes 3 and loads at once, and
        // setSelectedStyle leaves both tabs unhighlighted for that tag.
        if (mComeFrom == 0) {
            showError();
            initTabBar(0);
        } else {
            tagId = 3;
            onRefresh();
        }
    }

    /**
     * Uses the same label format as initTabBar: 0 gives plain "草稿" and 3 gives "草稿(3)". The null
     * check covers calls made before onCreate has found the view.
     */
    public void setDreffNum(int draftCount) {
        if (tv3 != null) {
            tv3.setText("草稿" + (draftCount == 0 ? "" : "(" + draftCount + ")"));
        }
    }
    
    /**
     * The banner is hidden first and shown again only if a failed save exists. In that case the
     * progress bar is hidden and the status shows an error icon and the failure text.
     */
    private void showError() {
        boolean error = ModelExperience.hasSaveFailedExperienceObject();
        findViewById(R.id.llProgressView).setVisibility(View.GONE);
        if(error) {
            ExperienceSaveObject vExperienceSaveObject = ModelExperience.getSaveFailedExperienceObject();
            findViewById(R.id.llProgressView).setVisibility(View.VISIBLE);
            tvProgressTitle.setText(vExperienceSaveObject.getTitle());
            tvProgress.setVisibility(View.GONE);
            Drawable drawable= getResources().getDrawable(R.drawable.read_topic_tiperror);
            // Bounds must be set here because setCompoundDrawables draws with the drawable's own
            // bounds, unlike the intrinsic-bounds variant.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            tvProgressStatus.setCompoundDrawables(drawable, null, null, null);
            tvProgressStatus.setCompoundDrawablePadding(SystemUtils.dipToPixel(tvProgress.getContext(), 2));
            tvProgressStatus.setText("上传失败");
        }
    }
    
    /**
     * Clears the static reference and the receiver before the base class tears down the activity.
     */
    @Override
    protected void onDestroy() {
    	myNoteActivity = null;
        if (receiverWriteArticle != null) {
            unregisterReceiver(receiverWriteArticle);
            receiverWriteArticle = null;
        }
        super.onDestroy();
    }

    /**
     * Highlights the current tab, then reloads the first page with a loading dialog and scrolls
     * back to the top.
     */
    @Override
    public void onRefresh() {
        setSelectedStyle();
        queryNotes(true, true, false);
    }

    /**
     * Loads the next page without a dialog or scrolling. The offset is the number of rows already
     * in the adapter.
     */
    @Override
    public void onBottomLoad(ListView listView) {
        queryNotes(false, false, true);
    }

    /**
     * Both tabs are reset to gray with no underline first, so only the tab matching tagId is red.
     * Tag 3 (favorites) falls to default and leaves both gray.
     */
    private void setSelectedStyle() {
        final int intLightGray = getResources().getColor(R.color.text_light_gray);
        final int intRed = getResources().getColor(R.color.red);

        tv1.setTextColor(intLightGray);
        tv3.setTextColor(intLightGray);

        tvLine1.setBackgroundResource(0);
        tvLine3.setBackgroundResource(0);

        switch (tagId) {
            case 2:
                tv1.setTextColor(intRed);
                tvLine1.setBackgroundResource(R.color.red);
                break;

            case 4:
                tv3.setTextColor(intRed);
                tvLine3.setBackgroundResource(R.color.red);
                break;

            default:
                break;
        }
    }

    /**
     * Shows the empty label only when the adapter exists and holds no rows.
     */
    protected void notifyData() {
        if (mAdapter != null && mAdapter.getCount() == 0) {
            tvNoData.setVisibility(View.VISIBLE);
        } else {
            tvNoData.setVisibility(View.GONE);
        }
    }

    /**
     * position is an index into the two-entry list built from the response: 0 selects pk 2
     * (published) and 1 selects pk 4 (drafts). Any other index fails at datas.get. A reply with M
     * equal to "1001" is handled as success. J holds Base64 text that is decoded, gunzipped as
     * UTF-8 and parsed into a list of maps.
     */
    public void initTabBar(final int position) {
        String url = "http://readingclub.example:83/Reading.svc/getMyExperienceRelatedCount/" + MainActivity .userId;
        XutilsHttpClient.sendHttpJson(MyNoteActivity.this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                if (("" + resultMap.get("M")).equals("1001")) {
                                    String data = "" + resultMap.get("J");
                                    List<Map<String, Object>> vdatas = JsonUtil.jsonToList(MessageGZIP
                                            .uncompressToString(Base64.decode(data), "UTF-8"));
                                    // Both counts are read from the first element of the decoded
                                    // list.
                                    int publishCount = JsonUtil.getItemInt(vdatas.get(0), "publishCount");
                                    int draftCount = JsonUtil.getItemInt(vdatas.get(0), "draftCount");
                                    List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
                                    Map<String, Object> top = new HashMap<String, Object>();
                                    top.put("pk", 2);
                                    tv1.setText("发布" + (publishCount == 0 ? "" : "(" + publishCount + ")"));
                                    top.put("name", tv1.getText());
                                    datas.add(top);

                                    Map<String, Object> top1 = new HashMap<String, Object>();
                                    top1.put("pk", 4);
                                    tv3.setText("草稿" + (draftCount == 0 ? "" : "(" + draftCount + ")"));
                                    top1.put("name", tv3.getText());
                                    datas.add(top1);
                                    llToolBar.setVisibility(View.VISIBLE);
                                    // For example, after a draft save, position 1 yields pk 4, so
                                    // onRefresh highlights the drafts tab and queries the draft
                                    // endpoint.
                                    tagId = JsonUtil.getItemInt(datas.get(position), "pk");
                                    onRefresh();

                                } else {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity == null)
                            return;
                    }

                    // A failed count request is silent: the tab bar stays hidden and no list is
                    // loaded.
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null)
                            return;
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv1:
            case R.id.tv3:
                // Each tab view carries its tag id as a view tag, parsed here into tagId, so the
                // layout's tag values must be 2 or 4.
                tagId = Integer.parseInt(v.getTag().toString());
                onRefresh();
                break;
            
            case R.id.title_right:
                WebNoteActivity.launch(v.getContext(), MyConfig.NOTE_POSTER_ID);
                break;

            // A new note is started only when no failed save is pending and no save is running.
            // Otherwise the tap does nothing, and the banner is the way to deal with the pending
            // save.
            case R.id.tvRight:
            	ExperienceSaveObject vExperienceSaveObject = ModelExperience.getSaveFailedExperienceObject();
            	if(vExperienceSaveObject == null && !ModelExperience.isSavingExperience()) {
            		WebWriteArticleActivity.launch(v.getContext(), 1, "");
            	}
                break;
                
            // The banner's click leads to the delete or continue-editing popup, which only opens
            // when no save is running.
            case R.id.llProgressView:
                eiditErrorArticle(v);
                break;
        }

    }

    /**
     * Builds base/userId/offset/10, where 10 is the page size. For example, loading more on the
     * drafts tab with 20 rows requests queryMyDraftExperience/uid/20/10. A tagId outside 2, 3 and
     * 4 leaves the base URL empty.
     */
    private void queryNotes(boolean showDialog, final boolean goTop, boolean isLoadMore) {
        String strServerUrl = "";
        if (tagId == 2) {
            strServerUrl = "http://readingclub.example:83/Reading.svc/queryMyPublishExperience";
        }

        if (tagId == 3) {
            strServerUrl = "http://readingclub.example:83/Reading.svc/queryMyFavoriteExperience";
        }

        if (tagId == 4) {
            strServerUrl = "http://readingclub.example:83/Reading.svc/queryMyDraftExperience";
        }

        int offset = isLoadMore ? mAdapter.getCount() : 0;
        String url = strServerUrl + "/" + MainActivity .userId + "/" + offset + "/" + 10;

        // The tab in force when the request was sent. A reply that arrives after the user switched
        // tabs is discarded, so it never overwrites the new tab's rows.
        final int requestTagId = tagId;
        // This local spinner shadows the dialog field. It is shown in onStart only when showDialog
        // is set, and dismissed on both success and failure.
        final Dialog dialog = Const.createAnimationDailog(activity);
        XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            // The pull or load state is ended and the spinner dismissed before the
                            // stale-tab check, so even a discarded reply resets the list's loading
                            // UI.
                            endLoad(true);
                            dialog.dismiss();
                            if (requestTagId != tagId)
                                return;
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                if (("" + resultMap.get("M")).equals("1001")) {
                                    String data = "" + resultMap.get("J");
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
                                            .uncompressToString(Base64.decode(data), "UTF-8"));

                                    if (datas != null) {
                                        // A refresh clears the old rows before the new page is
                                        // set. Load-more keeps them.
                                        if (!isLoadMore)
                                            mAdapter.clear(mLoadListView);
                                        mAdapter.tagId = tagId;
                                        mAdapter.setData(datas);
                                        // More pages are offered only when a full page came back.
                                        // For example, 10 rows leaves load-more on and 7 rows
                                        // turns it off.
                                        mLoadListView.hasMoreLoad(datas == null ? false
                                                : (datas.size() >= 10 ? true : false));
                                        // Only onRefresh asks to go to the top, so load-more keeps
                                        // the scroll position.
                                        if (goTop) {
                                            mLoadListView.setSelection(0);
                                        }
                                        notifyData();
                                    }

                                } else {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity == null)
                            return;
                        if (showDialog) {
                            dialog.show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null)
                            return;
                        endLoad(false);
                        dialog.dismiss();
                        notifyData();
                    }
                });
    }

    /**
     * Builds a two-row popup whose clicked row index arrives through the R.id.tag_id view tag: 0
     * deletes and 1 continues editing.
     */
    private void eiditErrorArticle(final View v) {
    	if(!ModelExperience.isSavingExperience()) {
	        mSingleChoosePopup = new SingleChoosePopup(this);
	        ArrayList<String> arrOptions = new ArrayList<String>();
	        arrOptions.add("<font color=\"#FF5A60\">删除</font>");
	        arrOptions.add("继续编辑");
	
	        String[] arrData = new String[arrOptions.size()];
	        for (int i = 0; i < arrOptions.size(); i++) {
	            arrData[i] = arrOptions.get(i);
	        }
	
	        mSingleChoosePopup.setData(null, arrData, true, new View.OnClickListener() {
	
	            @Override
	            public void onClick(View cv) {
	                Object o = cv.getTag(R.id.tag_id);
	                if (o != null && o instanceof Integer) {
	                    final int type = Integer.parseInt(o.toString());
	
	                    if (type == 0) {
	                        dismissPopup();
	                        // Confirming the delete swaps the confirmation for a spinner, clears
	                        // the image loader cache on a worker thread, and 300 ms later on the
	                        // UI thread removes the failed save and hides the banner.
	                        dialog = createYesNoDialog(MyNoteActivity.this, "", "删除", "取消", "你确定要删除这篇日志么？", new DialogInterface.OnClickListener() {
	
	                            @Override
	                            public void onClick(DialogInterface dialogInterface, int which) {
	                                if (which == DialogInterface.BUTTON_POSITIVE) {
	                                    dismisDialog();
	                                    dialog = Const.createAnimationDailog(MyNoteActivity.this);
	                                    dialog.show();
	
	                                    // 删除本地缓存资源
	                                    new Thread(new Runnable() {
	                                        @Override
	                                        public void run() {
	                                            HImageLoader.init().clearCache();
	
	                                            MyApplication.getMainHandler().postDelayed(new Runnable() {
	
	                                                @Override
	                                                public void run() {
	                                                    dismisDialog();
	                                                    // The failed save is looked up again at this point,
	                                                    // and removal happens only if it still exists.
	                                                    ExperienceSaveObject vExperienceSaveObject = ModelExperience.getSaveFailedExperienceObject();
	                                                    if(vExperienceSaveObject != null) {
	                                                        ModelExperience.deleteSaveFailedExperienceObject();
	                                                        findViewById(R.id.llProgressView).setVisibility(View.GONE);
	                                                    }
	                                                }
	                                            }, 300);
	                                        }
	                                    }).start();
	                                }
	
	                            }
	                        });
	                        dialog.show();
	                    }
	
	                    // A failed save whose status is 1 is reopened from its local title and
	                    // content alone. Any other status first fetches the server copy so its
	                    // state can be compared.
	                    if (type == 1) {
	                        ExperienceSaveObject vExperienceSaveObject = ModelExperience.getSaveFailedExperienceObject();
	                        if(vExperienceSaveObject != null) {
	                            if(vExperienceSaveObject.getStatus() == 1) {
	                                geneExperienceInfo(1, v, vExperienceSaveObject);
	                            } else {
	                                getSingleArticle(v, vExperienceSaveObject);
	                            }
	                        }
	                    }
	                }
	            }
	        });
	        mSingleChoosePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
    	}

    }
    
    /**
     * Fetches the article by userId and pk. If the server reports it published, the editor opens
     * in mode 2 with the server's data. If the server's updateTime equals the local one, the
     * editor opens in mode 2 with the local data. Otherwise the user is asked whether to sync.
     */
    private void getSingleArticle(final View v, final ExperienceSaveObject aExperienceSaveObject) {
        String url = "http://readingclub.example:83/Reading.svc/getExperience2" + "/" + MainActivity .userId + "/" + aExperienceSaveObject.getPk();
        XutilsHttpClient.sendHttpJson(MyNoteActivity.this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(),
                new RequestCallBack<String>() {

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        if (activity != null) {
                            Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
                            if (resultMap != null) {
                                if (("" + resultMap.get("M")).equals("1001")) {
                                    String data = "" + resultMap.get("J");
                                    List<Map<String, Object>> datas = JsonUtil.jsonToList(MessageGZIP
                                            .uncompressToString(Base64.decode(data), "UTF-8"));

                                    if (datas != null && datas.size() > 0) {
                                        Map<String, Object> map = datas.get(0);
                                        final int isPublished = JsonUtil.getItemInt(map, "isPublished");
                                        final String severUpdateTime = JsonUtil.getItemString(map, "updateTime");
                                        if(isPublished == 1) {
                                            WebWriteArticleActivity.launch(v.getContext(), aExperienceSaveObject.getSpecialTopicId(), 2, JsonUtil.objectToJson(map));
                                        } else if (severUpdateTime.equals(aExperienceSaveObject.getUpdateTime())){
                                            geneExperienceInfo(2, v, aExperienceSaveObject);
                                        } else {
	                                        // Yes only swaps in a spinner, clears the image loader
	                                        // cache on a worker thread and closes the spinner 300
	                                        // ms later. No simply closes the prompt.
	                                        dialog = createYesNoDialog(MyNoteActivity.this, "", "是", "否", "服务器检测到该文章有更新，是否同步", new DialogInterface.OnClickListener() {
	                                            @Override
	                                            public void onClick(DialogInterface dialogInterface, int which) {
	                                                if (which == DialogInterface.BUTTON_POSITIVE) {
	                                                    dismisDialog();
	                                                    dialog = Const.createAnimationDailog(MyNoteActivity.this);
	                                                    dialog.show();
	                                                    // 删除本地缓存资源
	                                                    new Thread(new Runnable() {
	                                                        @Override
	                                                        public void run() {
	                                                            HImageLoader.init().clearCache();
	                                                            MyApplication.getMainHandler().postDelayed(new Runnable() {
	                                                                @Override
	                                                                public void run() {
	                                                                    dismisDialog();
	                                                                }
	                                                            }, 300);
	                                                        }
	                                                    }).start();
	                                                }
	                                            }
	                                        });
	                                        dialog.show();
                                        }
                                    }
                                } else {
                                    CustomToast.showWorningToast(activity, "请求失败！");
                                }
                            }
                        }
                    }

                    @Override
                    public void onStart() {
                        if (activity == null)
                            return;
                    }

                    // Unlike the count request, a failure here shows a warning toast.
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        if (activity == null)
                            return;
                        CustomToast.showWorningToast(activity, "请求失败！");
                    }
                });
    }
    
    /**
     * Mode 1 sends only the title and content. Mode 2 also sends the pk, isPublished forced to 0,
     * both publishing flags and the local updateTime. The map is serialized to JSON for the
     * editor.
     */
    private void geneExperienceInfo(int comeFrom, final View v, ExperienceSaveObject aExperienceSaveObject) {
        Map<String, Object> mapArticle = new HashMap<String, Object>();
        mapArticle.put("title", aExperienceSaveObject.getTitle());
        mapArticle.put("content", aExperienceSaveObject.getContent());
        if(comeFrom == 2) {
            mapArticle.put("pk", aExperienceSaveObject.getPk());
            mapArticle.put("isPublished", 0);
            mapArticle.put("reprintedFlag", aExperienceSaveObject.getReprintedFlag());
            mapArticle.put("disagreePublishInWxgzh", aExperienceSaveObject.getDisagreePublishInWxgzh());
            mapArticle.put("updateTime", aExperienceSaveObject.getUpdateTime());
        }
        WebWriteArticleActivity.launch(v.getContext(), aExperienceSaveObject.getSpecialTopicId(), comeFrom, JsonUtil.objectToJson(mapArticle));
    }
    
    /**
     * Closes the popup and drops it only if it is showing. A hidden popup stays referenced until
     * it is replaced.
     */
    private void dismissPopup() {
        if (mSingleChoosePopup != null && mSingleChoosePopup.isShowing()) {
            mSingleChoosePopup.dismiss();
            mSingleChoosePopup = null;
        }
    }

    /**
     * Clears the dialog field only if the dialog is showing. The next dialog overwrites the field
     * either way.
     */
    private void dismisDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
