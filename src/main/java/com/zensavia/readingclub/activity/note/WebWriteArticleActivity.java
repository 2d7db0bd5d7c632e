/*
 * Hosts a rich-text editor page loaded from the app's assets in a WebView, and exchanges title,
 * content and images with it through JavaScript calls in both directions. onCreate reads the
 * launch extras and loads the page. onPageFinished then fills the editor either from the passed
 * note JSON or from a draft kept in shared preferences. The toolbar buttons ask the page to call
 * back setHTMLToTitleContent, which leaves, saves a draft, or validates and either updates a
 * published note directly or hands a new or unpublished one to WebWriteArticleFinishActivity.
 * Chosen or captured pictures are processed into cache files whose paths are inserted back into
 * the page, but only while the page has enabled the picture buttons through
 * setKeyBoardPictrueEnable.
 */
package com.zensavia.readingclub.activity.note;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.NameObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.activity.base.ChoosePictureActivity;
import com.zensavia.readingclub.activity.specialtopics.ArticlesWithSpecialTopicActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.activity.tabmy.MyNoteActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.model.ExperienceSaveObject;
import com.zensavia.readingclub.model.ModelExperience;
import com.zensavia.readingclub.model.SaveExperienceCallback;
import com.zensavia.readingclub.model.UploadExperienceImagesInHtmlResult;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.DialogUtil;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.StringUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class WebWriteArticleActivity extends ChoosePhotoActivity implements View.OnClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no editor is alive.
	 */
	public static WebWriteArticleActivity webWriteArticleActivity;// 日志编辑器
	protected int spetialTopicId;
	/**
	 * Read with a default of 1, which selects the "写日志" title; any other value selects "编辑日志".
	 */
	protected int comeFrom;
	private Dialog dialog;
	/**
	 * JSON of an existing note; when it is empty, a locally stored draft is used and kept instead.
	 */
	protected String experienceInfoJson;
	private String htmlTitle;
	private String htmlContent;

	/**
	 * Leaves out the topic id, so onCreate reads spetialTopicId as 0.
	 */
	public static void launch(Context cxt, int comeFrom, String experienceInfoJson) {
		Intent intent = new Intent(cxt, WebWriteArticleActivity.class);
		intent.putExtra("comeFrom", comeFrom);
		intent.putExtra("experienceInfoJson", experienceInfoJson);
		cxt.startActivity(intent);
	}

	public static void launch(Context cxt, int spetialTopicId, int comeFrom, String experienceInfoJson) {
		Intent intent = new Intent(cxt, WebWriteArticleActivity.class);
		intent.putExtra("spetialTopicId", spetialTopicId);
		intent.putExtra("comeFrom", comeFrom);
		intent.putExtra("experienceInfoJson", experienceInfoJson);
		cxt.startActivity(intent);
	}

	protected WebView mWebView;
	private ImageView ivBatchAddPhotos;
	private ImageView ivCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_article);
		webWriteArticleActivity = this;
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {
			spetialTopicId = intent.getIntExtra("spetialTopicId", 0);
			comeFrom = intent.getIntExtra("comeFrom", 1);
			experienceInfoJson = intent.getStringExtra("experienceInfoJson");
			setTitle(comeFrom == 1 ? "写日志" : "编辑日志");
			String strRightTitle = "继续";
			// The right button reads "发布" only for an existing note whose isPublished is 1, the
			// same case in which setHTMLToTitleContent saves at once instead of opening the finish
			// screen.
			if (!TextUtils.isEmpty(experienceInfoJson)) {
				Map<String, Object> dataMap = JsonUtil.jsonToMap(experienceInfoJson);
				int vPublished = JsonUtil.getItemInt(dataMap, "isPublished");
				if (vPublished == 1) {
					strRightTitle = "发布";
				}
			}
			((TextView) findViewById(R.id.title_right_tv)).setText(strRightTitle);
			((TextView) findViewById(R.id.title_right_tv)).setVisibility(View.VISIBLE);
			mWebView = (WebView) findViewById(R.id.webView);
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			mWebView.getSettings().setJavaScriptEnabled(true); // 支持js
			mWebView.setWebViewClient(mWebViewClient);
			mWebView.setWebChromeClient(new WebChromeClient());
			// Assigned before loadUrl because the WebViewClient callbacks show and hide this view.
			mViewLoad = findViewById(R.id.viewLoad);
			mViewLoad.setVisibility(View.GONE);
			// Exposes this activity's @JavascriptInterface methods to the page's script as
			// "addArticle". It is registered before the page loads so the page can call them.
			mWebView.addJavascriptInterface(this, "addArticle");
			mWebView.loadUrl("file:///android_asset/richTextEditor.html");
			findViewById(R.id.title_left_tv).setOnClickListener(this);
			findViewById(R.id.title_right_tv).setOnClickListener(this);
			ivBatchAddPhotos = (ImageView) findViewById(R.id.ivBatchAddPhotos);
			ivBatchAddPhotos.setOnClickListener(this);
			ivCamera = (ImageView) findViewById(R.id.ivCamera);
			ivCamera.setOnClickListener(this);
			findViewById(R.id.ivCloseKeyBoard).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// The title buttons do not save or close by themselves. They make the page call
		// setHTMLToTitleContent with 2 (continue or publish) or 1 (leave).
		switch (v.getId()) {
		case R.id.title_right_tv:// 添加或修改日志
			mWebView.loadUrl("javascript:window.getHTMLToTitleContent(2)");
			break;
		case R.id.title_left_tv:
			mWebView.loadUrl("javascript:window.getHTMLToTitleContent(1)");
			break;
		case R.id.ivBatchAddPhotos:
			// enableKeyBoardPictrue starts at 0, so the picture buttons do nothing until the page
			// reports a nonzero value.
			if (enableKeyBoardPictrue != 0) {
				launchPictureChoose(false);
			}
			break;
		case R.id.ivCamera:
			if (enableKeyBoardPictrue != 0) {
				if (ExitUtil.isCameraCanUse()) {
					launchCamera(false, false);
				} else {
					DialogUtil.showAlertDialog(activity);
				}
			}
			break;
		case R.id.ivCloseKeyBoard:
			// Removing focus from the focused element lets the soft keyboard close.
			mWebView.loadUrl("javascript:document.activeElement.blur()");
			break;
		}
	}

	@Override
	protected void onDestroy() {
		webWriteArticleActivity = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Steps back through the WebView's history first, and only closes the activity when there
		// is no page to return to.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void launchPictureChoose(boolean bCrop) {
		ChoosePictureActivity.launchForResult(this, 9, MyConfig.REQUESTCODE_CHOOSEPICTUE);
	}

	/**
	 * Clears the field only when the dialog is still showing, so a second call finds null and does
	 * nothing.
	 */
	private void dismisDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private final WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView webview, String url) {
			// Returning null lets the WebView fetch every resource normally; onInterceptRequest
			// only observes the URL.
			onInterceptRequest(url);
			return null;
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return onOverrideUrlLoading(url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mViewLoad.setVisibility(View.GONE);
			// With no note passed in, a draft left under "sp_save_article_draft" by an earlier
			// toWhere 3 callback is restored.
			if (StringUtil.arrayJsonIsEmpty(experienceInfoJson)) {// 检查是否有离开时输入但未保存的草稿
				String strArticleDraft = MyApplication.getApplication().sp.getString("sp_save_article_draft", "");
				if (!StringUtil.arrayJsonIsEmpty(strArticleDraft)) {
					Map<String, Object> mapArticleDraft = JsonUtil.jsonToMap(strArticleDraft);
					String strTitle = JsonUtil.getItemString(mapArticleDraft, "title");
					String strContent = JsonUtil.getItemString(mapArticleDraft, "content");
					// The content is wrapped in a one-element list and serialized, so it reaches
					// the script as a JSON string literal that [0] picks out. This avoids escaping
					// its quotes and newlines by hand, whereas the title goes through
					// escapeJsString into single quotes.
					List<String> list = new ArrayList<String>();
					list.add(replaceExperienceToDiv(strContent));
					String contentJson = JsonUtil.objectToJson(list);
					mWebView.loadUrl(String.format("javascript:window.placeHTMLToTitle('%s')", escapeJsString(strTitle)));
					mWebView.loadUrl(String.format("javascript:window.placeHTMLToEditor(%s[0])", contentJson));
				}
			} else {
				Map<String, Object> dataMap = JsonUtil.jsonToMap(experienceInfoJson);
				List<String> list = new ArrayList<String>();
				list.add(replaceExperienceToDiv(JsonUtil.getItemString(dataMap, "content")));
				String contentJson = JsonUtil.objectToJson(list);
				mWebView.loadUrl(String.format("javascript:window.placeHTMLToTitle('%s')", escapeJsString(JsonUtil.getItemString(dataMap, "title"))));
				mWebView.loadUrl(String.format("javascript:window.placeHTMLToEditor(%s[0])", contentJson));
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mViewLoad.setVisibility(View.VISIBLE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

	};
	protected View mViewLoad;

	// 转义单引号字符串中的特殊字符，避免标题破坏js语句
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes must be doubled first, or the backslashes added before quotes and newlines
		// would be doubled again. For example, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	protected void onBackPressedWeb() {
		finish();
	}

	/**
	 * Asset pages keep loading inside the WebView, and any other URL is offered to an external
	 * app. Returning true stops the WebView from navigating on its own in both cases. If no app
	 * can open the link, it is ignored.
	 */
	protected boolean onOverrideUrlLoading(String url) {
		if (url != null && url.startsWith("file:///android_asset/")) {
			mWebView.loadUrl(url);
		} else if (url != null) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				// 没有可以打开该链接的应用
			}
		}
		return true;
	}

	/**
	 * Called for every resource request, and does nothing here.
	 */
	protected void onInterceptRequest(String url) {

	}

	@Override
	protected void onPictureChoosed(String filePath, String displayName) {
		if (null != filePath) {
			String path = getPictureChooseFilePath();
			String strResultSrc = SystemUtils.dealLongBitmap(path, filePath, 640, 640);
			if (!TextUtils.isEmpty(strResultSrc)) {
				mWebView.loadUrl(String.format("javascript:window.insertImage('%s')", strResultSrc));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Multi-picture results are processed on a worker thread behind a progress dialog, so the
		// UI thread stays free while the images are handled.
		if (resultCode == RESULT_OK && requestCode == MyConfig.REQUESTCODE_CHOOSEPICTUE) {
			if (null != data) {
				final Dialog dialogImage = Const.createAnimationDailog(this);
				dialogImage.setTitle("图片处理中...");
				dialogImage.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Each NameObject's id is used as the source file path of a chosen
						// picture.
						List<NameObject> nos = (ArrayList<NameObject>) data.getSerializableExtra("pics");
						String imagePaths = "";
						for (NameObject no : nos) {
							String path = getPictureChooseFilePath();
							String strResultSrc = SystemUtils.dealLongBitmap(path, no.getId(), 640, 640);
							if (!TextUtils.isEmpty(strResultSrc)) {
								// Each successful result adds its path followed by "|", for
								// example "a.jpg|b.jpg|". Failed images are skipped, and the whole
								// string then goes through StringUtil.trimEnd.
								imagePaths = String.format("%s%s|", imagePaths, strResultSrc);
							}
						}
						if (!TextUtils.isEmpty(imagePaths)) {
							imagePaths = StringUtil.trimEnd(imagePaths);
						}
						executeCallback(imagePaths);
					}

					private void executeCallback(final String imagePaths) {
						// The WebView and the dialog must be touched on the main thread, so both
						// steps are posted there. The dialog is dismissed even when no image
						// produced a path.
						MyApplication.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								if (!TextUtils.isEmpty(imagePaths)) {
									mWebView.loadUrl(String.format("javascript:window.insertImageList('%s')", imagePaths));
								}
								dialogImage.dismiss();
							}
						});
					}
				}).start();
			}
		}
	}

	protected String getPictureChooseFilePath() {
		// The random number in the file name gives each processed picture its own cache file, so
		// images in one batch don't overwrite each other.
		return String.format("%s%schoose%s.jpg", SystemUtils.getExternalCachePath(MyApplication.getApplication()), File.separator, Math.random());
	}

	/**
	 * Written from the JavaScript bridge and read by onClick.
	 */
	private int enableKeyBoardPictrue = 0;

	@JavascriptInterface
	public void setKeyBoardPictrueEnable(int enable) {
		enableKeyBoardPictrue = enable;
		MyApplication.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				if (enableKeyBoardPictrue == 1) {
					ivBatchAddPhotos.setImageResource(R.drawable.webview_keyboard_image);
					ivCamera.setImageResource(R.drawable.webview_keyboard_camera);
				} else {
					ivBatchAddPhotos.setImageResource(R.drawable.webview_keyboard_image_n);
					ivCamera.setImageResource(R.drawable.webview_keyboard_camera_n);
				}
			}
		});
	}

	@JavascriptInterface
	public void setHTMLToTitleContent(String title, String content, int toWhere) {
		htmlTitle = title;
		htmlContent = content;
		if (htmlContent.equals("<br>")) {
			htmlContent = "";
		}
		if (toWhere == 1) {
			if (TextUtils.isEmpty(htmlTitle) && TextUtils.isEmpty(htmlContent)) {
				finish();
			} else {
				dialog = createYesNoDialog(this, "", "放弃", "继续编辑", "所编辑的内容将丢失，确认放弃本次编辑？", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface diaog, int which) {
						if (which == Dialog.BUTTON_POSITIVE) {
							dismisDialog();
							new Thread(new Runnable() {
								@Override
								public void run() {
									HImageLoader.init().clearCache();
									MyApplication.getMainHandler().postDelayed(new Runnable() {
										@Override
										public void run() {
											dismisDialog();
											MyApplication.getApplication().sp.edit().remove("sp_save_article_draft").commit();
											finish();
										}
									}, 300);
								}
							}).start();
						}
					}
				});
				dialog.show();
			}
		} else if (toWhere == 2) {// 添加或修改日志
			// 检验参数
			if (TextUtils.isEmpty(htmlTitle)) {
				CustomToast.showWorningToast(this, "请输入标题");
			} else if (htmlTitle.length() > 64) {
				CustomToast.showWorningToast(this, "标题不能超过64个字");
			} else if (TextUtils.isEmpty(htmlContent)) {
				CustomToast.showWorningToast(this, "请输入内容");
			} else {
				ExperienceSaveObject vExperienceSaveObject = new ExperienceSaveObject();
				vExperienceSaveObject.setTitle(htmlTitle);// 日志标题
				vExperienceSaveObject.setContent(htmlContent);// 日志内容（HTML格式）
				int vPublished = 0;
				if (!TextUtils.isEmpty(experienceInfoJson)) {
					Map<String, Object> dataMap = JsonUtil.jsonToMap(experienceInfoJson);
					vPublished = JsonUtil.getItemInt(dataMap, "isPublished");
					// For an existing note, its pk, reprintedFlag and updateTime are carried over,
					// and status is set to 3 if it was published or 2 if not.
					vExperienceSaveObject.setPk(JsonUtil.getItemInt(dataMap, "pk"));
					vExperienceSaveObject.setReprintedFlag(JsonUtil.getItemInt(dataMap, "reprintedFlag"));
					vExperienceSaveObject.setUpdateTime(JsonUtil.getItemString(dataMap, "updateTime"));
					vExperienceSaveObject.setStatus(vPublished == 1 ? 3 : 2);
					if (vPublished == 1) {
						modifyExperience(vExperienceSaveObject);
						return;
					}
				}
				// New or unpublished notes go on to the finish screen with the save object as
				// JSON. vPublished is 0 there for a new note.
				WebWriteArticleFinishActivity.launch(this, spetialTopicId, comeFrom, vPublished, vExperienceSaveObject == null ? "" : JsonUtil.objectToJson(vExperienceSaveObject));
			}
		} else if (toWhere == 3) {
			if (StringUtil.arrayJsonIsEmpty(experienceInfoJson)) {// 离开时如果不为空则保存
				if (TextUtils.isEmpty(htmlTitle) && TextUtils.isEmpty(htmlContent)) {
					MyApplication.getApplication().sp.edit().remove("sp_save_article_draft").commit();// 如果是空则删除
				} else {
					Map<String, Object> mapArticle = new HashMap<String, Object>();
					mapArticle.put("title", htmlTitle);
					mapArticle.put("content", htmlContent);
					MyApplication.getApplication().sp.edit().putString("sp_save_article_draft", JsonUtil.objectToJson(mapArticle)).commit();
				}
			}
		}
	}

	/**
	 * Converts the editor HTML to stored form and shows a progress dialog, then sends the update.
	 * On the result, it refreshes whichever note and topic list screens are open through their
	 * static references, then closes the editor.
	 */
	private void modifyExperience(ExperienceSaveObject aExperienceSaveObject) {
		aExperienceSaveObject.setContent(replaceDivsAndSpaces(aExperienceSaveObject.getContent()));
		final Dialog dialog = Const.createAnimationDailog(this);
		dialog.show();
		ModelExperience.modifyExperience(aExperienceSaveObject, 1, new SaveExperienceCallback() {

			@Override
			public void onResult(UploadExperienceImagesInHtmlResult result) {
				dialog.dismiss();
				CustomToast.showRightToast(WebWriteArticleActivity.this, "保存成功");
				if (WebNoteActivity.webNoteActivity != null) {
					WebNoteActivity.webNoteActivity.refreshWebNote();
				}
				if (MyNoteActivity.myNoteActivity != null) {
					MyNoteActivity.myNoteActivity.onRefresh();
				}
				if (ArticlesWithSpecialTopicActivity.articlesWithSpecialTopicActivity != null) {
					ArticlesWithSpecialTopicActivity.articlesWithSpecialTopicActivity.onRefresh();
				}
				if (SingleSpecialTopicActivity.singleSpecialTopicActivity != null) {
					SingleSpecialTopicActivity.singleSpecialTopicActivity.onRefresh();
				}
				finish();
			}
		});
	}

	private String replaceDivsAndSpaces(String html) {
		if (!TextUtils.isEmpty(html)) {
			// First the placeholder divs are dropped and div is turned into p. Then paragraphs
			// holding only &nbsp;, full-width or plain spaces are removed, and leading such spaces
			// are stripped. This also removes attributes. For example, <div>&nbsp;</div>
			// disappears and <div class="x">&nbsp;hi</div> becomes <p>hi</p>.
			html = html.replaceAll("(?i)(<div class=\"clear_useless_Target\"><br></div>)", "");
			html = html.replaceAll("(?i)(<div)", "<p");
			html = html.replaceAll("(?i)(</div>)", "</p>");
			html = html.replaceAll("<p[^>]*?>(&nbsp;|　| )*</p>", "");
			html = html.replaceAll("<p[^>]*?>(&nbsp;|　| )*", "<p>");
		}
		return html;
	}

	/**
	 * Reverses the storage form for loading into the editor: p tags become divs, and divs holding
	 * only spaces are dropped. Unlike replaceDivsAndSpaces it keeps attributes and leading spaces.
	 * For example, <p>a</p><p>&nbsp;</p> becomes <div>a</div>.
	 */
	private String replaceExperienceToDiv(String html) {
		if (!TextUtils.isEmpty(html)) {
			html = html.replaceAll("(?i)(<p)", "<div");
			html = html.replaceAll("(?i)(</p>)", "</div>");
			html = html.replaceAll("<div[^>]*?>(&nbsp;|　| )*</div>", "");
		}
		return html;
	}
}
