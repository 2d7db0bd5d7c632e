/*
 * Final step of writing or editing an article: it offers an original/reprint toggle, draft and
 * publish buttons, and a paged list of the user's personal columns to attach the article to.
 * onCreate parses the JSON-serialized ExperienceSaveObject from the intent, may preselect the
 * special-topic column, and loads the first page through queryMyColumn, which marks rows whose pk
 * is in listColumn. Draft and publish both clear the stored draft and normalize the HTML content
 * before saving, then close this screen and the writing screen through backMyArticle. The static
 * webWriteArticleFinishActivity field exposes the live instance to other classes and is cleared in
 * onDestroy.
 */
package com.zensavia.readingclub.activity.note;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BottomLoadActivity;
import com.zensavia.readingclub.activity.specialtopics.AddPersonalColumnActivity;
import com.zensavia.readingclub.activity.specialtopics.ArticlesWithSpecialTopicActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.activity.tabmy.MyNoteActivity;
import com.zensavia.readingclub.adapter.SelectColumnAdapter;
import com.zensavia.readingclub.model.ExperienceSaveObject;
import com.zensavia.readingclub.model.ModelExperience;
import com.zensavia.readingclub.model.SaveExperienceCallback;
import com.zensavia.readingclub.model.UploadExperienceImagesInHtmlResult;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.zcw.togglebutton.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebWriteArticleFinishActivity extends BottomLoadActivity {

	private SelectColumnAdapter mAdapter;
	private View header;
	private TextView tvDraft;
	private TextView tvPublish;
	protected ExperienceSaveObject objExperienceSaveObject;
	private ToggleButton tbOriginal;
	protected int Published;
	/**
	 * Ids of the chosen columns as strings; publishing joins them with commas into
	 * personalColumnIds, and dealData compares each row's pk against them.
	 */
	public List<String> listColumn = new ArrayList<String>();
	protected int spetialTopicId;
	protected int comeFrom;

	/**
	 * Without a topic id, onCreate reads spetialTopicId as 0, so no column is preselected and
	 * backMyArticle skips opening MyNoteActivity.
	 */
	public static void launch(Context cxt,int comeFrom,int Published,String aExperienceSaveObject) {
		Intent intent = new Intent(cxt, WebWriteArticleFinishActivity.class);
		intent.putExtra("comeFrom", comeFrom);
		intent.putExtra("Published", Published);
		intent.putExtra("aExperienceSaveObject", aExperienceSaveObject);
		cxt.startActivity(intent);
	}

	public static void launch(Context cxt,int spetialTopicId,int comeFrom,int Published,String aExperienceSaveObject) {
		Intent intent = new Intent(cxt, WebWriteArticleFinishActivity.class);
		intent.putExtra("spetialTopicId", spetialTopicId);
		intent.putExtra("comeFrom", comeFrom);
		intent.putExtra("Published", Published);
		intent.putExtra("aExperienceSaveObject", aExperienceSaveObject);
		cxt.startActivity(intent);
	}

	public static WebWriteArticleFinishActivity webWriteArticleFinishActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_article_finish);
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {
			webWriteArticleFinishActivity=WebWriteArticleFinishActivity.this;
			spetialTopicId=intent.getIntExtra("spetialTopicId",0);
			// A missing comeFrom counts as 1, a new article; any other value gets the edit title.
			comeFrom = intent.getIntExtra("comeFrom", 1);
			Published = intent.getIntExtra("Published", 0);
			setTitle(comeFrom==1?"写日志":"编辑日志");
			// A topic column is preselected only when editing with a nonzero id, e.g. comeFrom 2
			// and id 7 leave listColumn as ["7"].
			if (comeFrom==2 && spetialTopicId!=0) {
				listColumn.add(spetialTopicId+"");
			}
			objExperienceSaveObject = (ExperienceSaveObject) JsonUtil
					.jsonToBean(getIntent().getStringExtra("aExperienceSaveObject"),
							ExperienceSaveObject.class);
			// Overwrites the parsed object's topic id with the intent value, which is 0 for the
			// shorter launch.
			objExperienceSaveObject.setSpecialTopicId(spetialTopicId);
			tbOriginal = (ToggleButton) this
					.findViewById(R.id.tbOriginal);
			tvDraft = (TextView) findViewById(R.id.tvDraft);
			tvPublish = (TextView) findViewById(R.id.tvPublish);
			// The draft button is offered only for articles not yet published.
			tvDraft.setVisibility(Published==0?View.VISIBLE:View.GONE);
			// Toggle on means original: reprintedFlag 0 shows on, and the click handlers map a
			// checked toggle back to 0 and unchecked to 1.
			setToggle(tbOriginal,
					objExperienceSaveObject.getReprintedFlag() == 0);

			tbOriginal.setOnClickListener(this);
			tvDraft.setOnClickListener(this);
			tvPublish.setOnClickListener(this);

			header = LayoutInflater.from(this).inflate(
					R.layout.header_add_to_column, null);
			mLoadListView.addHeaderView(header);

			header.findViewById(R.id.tvCreateColumn).setOnClickListener(this);

			mAdapter = new SelectColumnAdapter(this);
			mLoadListView.setAdapter(mAdapter);
			mLoadListView.setDividerHeight(0);
			onRefresh();
		}
	}

	private void setToggle(ToggleButton tgb, boolean on) {
		if (tgb != null) {
			if (on)
				tgb.setToggleOn();
			else
				tgb.setToggleOff();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tbOriginal:
			if (tbOriginal.isChecked()) {
				tbOriginal.setToggleOff();
			} else {
				tbOriginal.setToggleOn();
			}
			break;
		case R.id.tvDraft:
			MyApplication.getApplication().sp.edit().remove("sp_save_article_draft").commit();
			objExperienceSaveObject.setReprintedFlag(tbOriginal.isChecked()?0:1);
			objExperienceSaveObject.setContent(replaceDivsAndSpaces(objExperienceSaveObject.getContent()));
			// Saved with flag 0 as a draft and without personalColumnIds; the screen closes at
			// once, without waiting for the save.
			ModelExperience.saveExperience(objExperienceSaveObject, 0);
			backMyArticle();
			break;
		case R.id.tvPublish:
			MyApplication.getApplication().sp.edit().remove("sp_save_article_draft").commit();
			objExperienceSaveObject.setReprintedFlag(tbOriginal.isChecked()?0:1);
			objExperienceSaveObject.setPersonalColumnIds(StringUtil.arrayJoinedByString(listColumn, ","));
			objExperienceSaveObject.setContent(replaceDivsAndSpaces(objExperienceSaveObject.getContent()));
			// Already published articles go through modifyExperience, and the screen closes only
			// in its callback, after refreshing whichever other screens still have a live
			// instance.
			if (Published==1) {
				final Dialog dialog = Const.createAnimationDailog(this);
				dialog.show();
				ModelExperience.modifyExperience(objExperienceSaveObject, 1, new SaveExperienceCallback() {
					@Override
					public void onResult(UploadExperienceImagesInHtmlResult result) {
						dialog.dismiss();
						CustomToast.showRightToast(WebWriteArticleFinishActivity.this, "保存成功" );
						if (WebNoteActivity.webNoteActivity!=null) {
							WebNoteActivity.webNoteActivity.refreshWebNote();
						}
						if (MyNoteActivity.myNoteActivity!=null) {
							MyNoteActivity.myNoteActivity.onRefresh();
						}
						if (ArticlesWithSpecialTopicActivity.articlesWithSpecialTopicActivity!=null) {
							ArticlesWithSpecialTopicActivity.articlesWithSpecialTopicActivity.onRefresh();
						}
						if (SingleSpecialTopicActivity.singleSpecialTopicActivity!=null) {
							SingleSpecialTopicActivity.singleSpecialTopicActivity.onRefresh();
						}
						backMyArticle();
					}
				});
			}else {
				ModelExperience.saveExperience(objExperienceSaveObject, 1);
				backMyArticle();
			}
			break;
		case R.id.tvCreateColumn:
			AddPersonalColumnActivity.launch(activity,1,"");
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		webWriteArticleFinishActivity=null;
		super.onDestroy();
	}
	
	/**
	 * Appends the new id so the row comes back marked selected, then reloads from offset 0.
	 */
	public void addColumnSuccess(String columnId){
		listColumn.add(columnId);
		onRefresh();
	}

	public void onRefresh() {
		mAdapter.clear();
		queryMyColumn(false);
	}

	@Override
	public void onBottomLoad(ListView listView) {
		queryMyColumn(true);
	}

	private void queryMyColumn(final boolean isLoadMore) {
		// Load-more continues from the rows already shown, e.g. 20 loaded rows request offset 20
		// with page size 10.
		int offSet = isLoadMore ? mAdapter.getCount() : 0;
		String url = "http://service.example:83/Reading.svc/queryUserPersonalColumn/"+MainActivity.userId+"/"+MainActivity.userId+"/"+offSet+"/" + 10;
		// The dialog is shown in onStart only for a first-page load, and both onSuccess and
		// onFailure dismiss it.
		final Dialog dialog = Const.createAnimationDailog(activity);
		XutilsHttpClient.sendHttpJson(activity, HttpRequest.HttpMethod.GET, url,
				new JsonObject().toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (activity != null) {
							endLoad(true);
							dialog.dismiss();
							Map<String,Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								// Any code other than "1001" gets a warning toast; a null map
								// shows nothing beyond ending the load.
								if (!(resultMap.get("M") + "").equals("1001")) {
									CustomToast.showWorningToast(activity, "请求失败！");
								} else {
									// the column list arrives Base64-encoded and gzip-compressed
									String data = (resultMap.get("J")+"");
									List<Map<String, Object>> datas = JsonUtil
											.jsonToList(MessageGZIP
													.uncompressToString(
															Base64.decode(data),"UTF-8"));
									// A refresh replaces the list, while load-more appends to it.
									if (!isLoadMore) {
										mAdapter.clear(mLoadListView);
									}
									// Marking runs before setData so the adapter receives rows
									// that already carry isSelected.
									dealData(datas);
									mAdapter.setData(datas);
									// More pages are expected only after a full page, e.g. 7 rows
									// returned stop further bottom loads.
									mLoadListView.hasMoreLoad(datas != null && datas.size() >= 10);
								}
							}
						}
					}

					@Override
					public void onStart() {
						if (activity != null && !isLoadMore) {
							dialog.show();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (activity != null) {
							endLoad(false);
							dialog.dismiss();
						}
					}
				});
	}

	/**
	 * Sets isSelected to 1 on each row whose integer pk, written as a string, appears in
	 * listColumn; rows are changed in place and a null list is ignored.
	 */
	private void dealData(List<Map<String, Object>> datas) {
		if (datas == null) {
			return;
		}
		for (Map<String, Object> data : datas) {
			if (listColumn.contains(JsonUtil.getItemInt(data, "pk")+"")) {
				data.put("isSelected",1);
			}
		}
	}
	private void backMyArticle(){
		// Only a positive topic id opens MyNoteActivity; the writing screen is finished too if its
		// instance is still alive.
		if (spetialTopicId>0) {
			MyNoteActivity.launch(activity, MyNoteActivity.class);
		}
		if (WebWriteArticleActivity.webWriteArticleActivity!=null) {
			WebWriteArticleActivity.webWriteArticleActivity.finish();
		}
		finish();
	}
	// turns divs into paragraphs and drops empty or whitespace-only paragraphs
	private String replaceDivsAndSpaces(String html) {
		// Null or empty content is returned unchanged.
		if (!TextUtils.isEmpty(html)) {
			// The marker div is dropped whole first, because after conversion it would become
			// <p><br></p>, which the blank-paragraph pattern does not match.
			html=html.replaceAll("(?i)(<div class=\"clear_useless_Target\"><br></div>)", "");
			html=html.replaceAll("(?i)(<div)", "<p");
			html=html.replaceAll("(?i)(</div>)", "</p>");
			// Paragraphs holding only &nbsp;, ideographic spaces or plain spaces are removed
			// entirely.
			html=html.replaceAll("<p[^>]*?>(&nbsp;|　| )*</p>", "");
			// Remaining opening tags lose their attributes and leading spaces, e.g. <div
			// style="x">&nbsp;Hi</div> ends as <p>Hi</p>.
			html=html.replaceAll("<p[^>]*?>(&nbsp;|　| )*", "<p>");
		}
		return html;
	}
}
