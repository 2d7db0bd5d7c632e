/*
 * Screen for entering a book by hand, or for editing one when book JSON arrives in the launch
 * intent. onCreate reads the intent extras and then either fills the form from the parsed book map
 * or resets it to blanks. onClick handles the title bar, cover, ISBN row and help link. Saving
 * checks the name and cover, then posts a modify request or a manual-add request. A successful add
 * leads, according to the launch code, to a wishlist request or to addMyBook, which then runs the
 * collection, idle, share, borrow or scan follow-ups.
 */
package com.zensavia.readingclub.activity.book;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BarcodeScannerActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.activity.base.SweepCodeActivity;
import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
import com.zensavia.readingclub.activity.bookfriend.LibraryActivity;
import com.zensavia.readingclub.activity.exchangebook.ChooseBorrowInBooksActivity;
import com.zensavia.readingclub.activity.exchangebook.ChooseBorrowOutBooksActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.activity.tabmy.WantReadActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.FileHelper;
import com.zensavia.readingclub.utils.FilePaths;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.wsh.base.lib.zxing.camera.CameraManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 手动录入图书
 */
public class AddBookByHandActivity extends ChoosePhotoActivity {

	/**
	 * Public static handle to the open instance, set in onCreate and reset to null in onDestroy;
	 * any class can call into the screen through it while it exists.
	 */
	public static AddBookByHandActivity addBookByHandActivity;

	/**
	 * Launch code from the intent; after a successful add it picks the follow-up branch in
	 * addBookByHand, addCollectionAndIdleData and dealOthrerFunction. It stays 0 when the extra is
	 * missing, because its own value is the default passed to getIntExtra.
	 */
	private int code;
	/**
	 * When true, the back button records the OK refresh result before leaving.
	 */
	private boolean isUpdate = false;

	/**
	 * Latest yes/no dialog; dismisDialog closes it and clears the reference.
	 */
	private Dialog dialog;
	/**
	 * Local path of the picked cover. Empty means no cover, which blocks saving and lets back
	 * close without asking. Its image-cache entry is removed before a new pick, on reset and on
	 * destroy.
	 */
	private String filePath;
	private ImageView ivCover;
	private EditText etBookName;
	private EditText etSeries;
	private EditText etForeign;
	private EditText etLanguage;
	private EditText etPage;
	private EditText etWord;
	private EditText etBookSize;
	private EditText etBookIntro;
	private EditText etAuthor;
	private EditText etPublisher;
	private EditText etPublisherTime;
	private EditText etEdition;
	private EditText etBinding;
	private TextView tvRight;
	/**
	 * Pixel size of the picked cover, read by a bounds-only decode, sent with the upload and reset
	 * to 0 by initPara.
	 */
	private int mCoverWidth = 0;
	private int mCoverHeight = 0;
	private TextView tvIsbn;
	/**
	 * ISBN passed in the intent; it is shown in tvIsbn only when non-empty.
	 */
	private String mIsbn;
	private TextView tvHelp;
	/**
	 * Placeholder label for tvIsbn when there is no barcode. Both save requests compare the label
	 * with it and send an empty ISBN when they match, so the prompt text is never uploaded.
	 */
	private String mScanGet = "请扫描条形码，获取ISBN >";
	/**
	 * JSON of the book being edited; a non-empty value switches the title, the initial form data
	 * and the save request to edit mode.
	 */
	private String mBookInfo;
	private String mBookIntroduce = "";
	/**
	 * Parsed form of mBookInfo; its pk value is the book id sent by modifyNoIsbnBook. Null in add
	 * mode.
	 */
	private Map<String, Object> mBookMap;

	/**
	 * Starts the screen for a result with the launch code, optional book JSON and ISBN, using
	 * MyConfig.ADDBOOKBYHANDCODE_CHOOSEPICTURE as the request code.
	 */
	public static void launch(Activity aActivity, int hereCode, String aBookInfo,
			String aISBN) {
		Intent intent = new Intent(aActivity, AddBookByHandActivity.class);
		intent.putExtra("code", hereCode);
		intent.putExtra("bookInfo", aBookInfo);
		intent.putExtra("isbn", aISBN);
		aActivity.startActivityForResult(intent,
				MyConfig.ADDBOOKBYHANDCODE_CHOOSEPICTURE);
	}

	/**
	 * Overload that passes an empty ISBN, so tvIsbn keeps its layout text.
	 */
	public static void launch(Activity aActivity, int hereCode, String aBookInfo) {
		launch(aActivity, hereCode, aBookInfo, "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addbookbyhand);
		// The extras must be read before setTitle, because geneTitle decides the title from
		// mBookInfo.
		Intent intent = getIntent();
		mBookInfo = intent.getStringExtra("bookInfo");
		code = intent.getIntExtra("code", code);
		mIsbn = intent.getStringExtra("isbn");
		setTitle(geneTitle());
		addBookByHandActivity = this;
		tvRight = (TextView) findViewById(R.id.title_right_tv);
		findViewById(R.id.title_left_tv).setOnClickListener(this);
		tvRight.setOnClickListener(this);
		ivCover = (ImageView) findViewById(R.id.ivCover);
		etBookName = (EditText) findViewById(R.id.etBookName);
		etSeries = (EditText) findViewById(R.id.etSeries);
		etForeign = (EditText) findViewById(R.id.etForeign);
		etAuthor = (EditText) findViewById(R.id.etAuthor);
		etPublisher = (EditText) findViewById(R.id.etPublisher);
		etPublisherTime = (EditText) findViewById(R.id.etPublisherTime);
		etEdition = (EditText) findViewById(R.id.etEdition);
		etBinding = (EditText) findViewById(R.id.etBinding);
		etLanguage = (EditText) findViewById(R.id.etLanguage);
		etPage = (EditText) findViewById(R.id.etPage);
		etWord = (EditText) findViewById(R.id.etWord);
		etBookSize = (EditText) findViewById(R.id.etBookSize);
		etBookIntro = (EditText) findViewById(R.id.etBookIntro);
		tvIsbn = (TextView) findViewById(R.id.tvIsbn);
		tvHelp = (TextView) findViewById(R.id.tvHelp);

		// An intent ISBN is shown first; in edit mode bindInitData later replaces the label
		// through setBarcode with the stored isbn13 value.
		if (!TextUtils.isEmpty(mIsbn)) {
			tvIsbn.setText(mIsbn);
		}

		ivCover.setOnClickListener(this);
		tvHelp.setOnClickListener(this);
		findViewById(R.id.llIsbn).setOnClickListener(this);

		// Edit mode parses the JSON and fills the form; add mode clears every field and shows the
		// default cover drawable.
		if (!TextUtils.isEmpty(mBookInfo)) {
			mBookMap = JsonUtil.jsonToMap(mBookInfo);
			bindInitData(mBookMap);
		} else {
			initPara();
		}

	}

	/**
	 * Edit title when book JSON is present, add title otherwise.
	 */
	private String geneTitle() {
		return !TextUtils.isEmpty(mBookInfo) ? "修改图书" : "添加图书";
	}

	/**
	 * Fills the form from a book map. The cover loads from the URL that getBookImgUrl builds from
	 * frontCover, with 0 as the placeholder resource. filePath is not set here, so saving an
	 * edited book still needs a newly picked cover.
	 */
	@SuppressWarnings("deprecation")
	private void bindInitData(Map<String, Object> aItem) {
		int noBookCover = 0;
		HImageLoader.displayImage(
				HImageLoader.getBookImgUrl(JsonUtil.getItemString(aItem,
						"frontCover")), ivCover,
				HImageLoader.createOptions(noBookCover, 0));
		String strName = JsonUtil.getItemString(aItem, "name");
		mBookIntroduce = JsonUtil.getItemString(aItem, "introduction");
		etSeries.setText(JsonUtil.getItemString(aItem, "seriesTitle"));
		etForeign.setText(JsonUtil.getItemString(aItem,
				"chineseOrForeignLanguageBookName"));
		etAuthor.setText(JsonUtil.getItemString(aItem, "author"));
		etPublisher.setText(JsonUtil.getItemString(aItem, "press"));
		etPublisherTime.setText(JsonUtil.getItemString(aItem, "publishDate"));
		etEdition.setText(JsonUtil.getItemString(aItem, "edition"));
		etBinding.setText(JsonUtil.getItemString(aItem, "binding"));
		etLanguage.setText(JsonUtil.getItemString(aItem, "language"));
		etPage.setText(JsonUtil.getItemString(aItem, "pages"));
		etWord.setText(JsonUtil.getItemString(aItem, "wordCount"));
		etBookSize.setText(JsonUtil.getItemString(aItem, "sizeOfTheBook"));
		etBookIntro.setText(mBookIntroduce);
		etBookIntro.setHint("图书介绍");
		// An empty isbn13 leaves the scan prompt in the label.
		setBarcode(JsonUtil.getItemString(aItem, "isbn13"));

		// The name is set last and the cursor is placed after its final character.
		etBookName.setText(strName);
		etBookName.setSelection(strName.length());
	}

	/**
	 * Hides the soft keyboard for every EditText before the scanner or photo picker opens.
	 */
	private void hideKeyBoardInput() {
		hideSoftInput(etBookName);
		hideSoftInput(etSeries);
		hideSoftInput(etForeign);
		hideSoftInput(etAuthor);
		hideSoftInput(etPublisher);
		hideSoftInput(etPublisherTime);
		hideSoftInput(etEdition);
		hideSoftInput(etBinding);
		hideSoftInput(etLanguage);
		hideSoftInput(etPage);
		hideSoftInput(etWord);
		hideSoftInput(etBookSize);
		hideSoftInput(etBookIntro);
	}

	/**
	 * Resets to a blank add form: empties each field, removes any previous cover from the image
	 * cache, clears the path and size, and shows the default cover drawable.
	 */
	private void initPara() {
		etBookName.setText("");
		etSeries.setText("");
		etForeign.setText("");
		etAuthor.setText("");
		etPublisher.setText("");
		etPublisherTime.setText("");
		etEdition.setText("");
		etBinding.setText("");
		etLanguage.setText("");
		etPage.setText("");
		etWord.setText("");
		etBookSize.setText("");
		etBookIntro.setText("");
		if (!TextUtils.isEmpty(filePath)) {
			HImageLoader.init().removeItemFileCache(filePath);
		}
		filePath = "";
		mCoverWidth = 0;
		mCoverHeight = 0;
		HImageLoader.displayImage("", ivCover,
				HImageLoader.createOptions(R.drawable.createbook_cover, 0));
	}

	/**
	 * Shows the barcode, or the scan prompt when it is empty.
	 */
	public void setBarcode(String aBarcode) {
		tvIsbn.setText(TextUtils.isEmpty(aBarcode) ? mScanGet : aBarcode);
	}

	/**
	 * Confirmation after a duplicate ISBN. On the positive button the dialog is dismissed, then a
	 * background thread posts a runnable to the main handler that runs 300 ms later, dismisses
	 * again and finishes the screen. The listener ignores other buttons.
	 */
	public void showConfirm() {
		dialog = createYesNoDialog(AddBookByHandActivity.this, "", "退出",
				"继续添加", "和已有书的ISBN号重复，你还想继续添加么？", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							dismisDialog();
							new Thread(new Runnable() {
								public void run() {
									MyApplication.getMainHandler()
											.postDelayed(new Runnable() {
												@Override
												public void run() {
													dismisDialog();
													AddBookByHandActivity.this
															.finish();
												}
											}, 300);
								}
							}).start();
						}
					}
				});
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Clears the static handle and removes the picked cover from the image cache.
	 */
	protected void onDestroy() {
		addBookByHandActivity = null;
		if (null != filePath && !"".equals(filePath)) {
			HImageLoader.init().removeItemFileCache(filePath);
		}
		super.onDestroy();
	};

	/**
	 * Taps are handled only when ExitUtil reports this screen as the current page; otherwise they
	 * are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (ExitUtil.getInstance().isCurrentPage(this)) {
			switch (v.getId()) {
			// Save requires a trimmed, non-empty name and then a picked cover. The first one
			// missing produces a warning toast and nothing is sent.
			case R.id.title_right_tv:
				if (TextUtils.isEmpty(getEditText(etBookName))) {
					CustomToast.show(this, R.drawable.toast_worning, "请输入图书名称！");
				} else if (TextUtils.isEmpty(filePath)) {
					CustomToast.show(this, R.drawable.toast_worning, "请添加封面！");
				} else {
					addBookByHand();
				}
				break;
			case R.id.title_left_tv: // 返回
				if (isUpdate) {
					setRefreshDataTag();
				}

				// With no cover and a blank name the screen closes at once. Otherwise a discard
				// confirmation appears, and its positive button uses the same 300 ms delayed
				// dismiss-and-finish as showConfirm.
				if (TextUtils.isEmpty(filePath)
						&& TextUtils.isEmpty(getEditText(etBookName))) {
					finish();
				} else {
					dialog = createYesNoDialog(AddBookByHandActivity.this, "",
							"放弃", "继续编辑", "添加的图书还没有保存，确认放弃吗？",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										dismisDialog();
										new Thread(new Runnable() {
											public void run() {
												MyApplication
														.getMainHandler()
														.postDelayed(
																new Runnable() {
																	@Override
																	public void run() {
																		dismisDialog();
																		AddBookByHandActivity.this
																				.finish();
																	}
																}, 300);
											}
										}).start();
									}
								}
							});
					dialog.show();
				}
				break;
			case R.id.llIsbn:
				// Opens the barcode scanner with 1 as its last argument, after hiding the
				// keyboard.
				hideKeyBoardInput();
				BarcodeScannerActivity.launch(AddBookByHandActivity.this,
						"扫描条形码", 1);
				break;
			case R.id.tvHelp:
				// Opens a web note page with a fixed id.
				WebNoteActivity.launch(activity,53868);
				break;
			case R.id.ivCover:
				hideKeyBoardInput();
				// The old cover's cache entry is dropped before the picker runs, so an image later
				// shown from that path is not served from cache.
				if (null != filePath && !"".equals(filePath)) {
					HImageLoader.init().removeItemFileCache(filePath);
				}

				choosePhoto(v, true);
			}
		}
	}

	/**
	 * Dismisses and nulls the dialog only while it is showing. The delayed-finish paths call it
	 * twice, and the second call finds null and does nothing.
	 */
	private void dismisDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Trimmed field text; whitespace-only input counts as empty for the save checks.
	 */
	private String getEditText(EditText aEditText) {
		return aEditText.getText().toString().trim();
	}

	@Override
	protected void onPictureChoosed(String filePath, String displayName) {
		if (!TextUtils.isEmpty(filePath)) {
			HImageLoader.displayImage("file://" + filePath, ivCover,
					HImageLoader.createOptions(0, 0));
			this.filePath = filePath;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			this.mCoverWidth = options.outWidth;
			this.mCoverHeight = options.outHeight;
		} else {
			HImageLoader.displayImage("", ivCover,
					HImageLoader.createOptions(R.drawable.createbook_cover, 0));
		}

		if (CameraManager.get() != null) {
			CameraManager.get().closeDriver();
		}
	}

	@Override
	protected void onSetCropExtra(Intent intent) {
		// Crop settings: the cropped result is written as JPEG to the file from
		// FilePaths.getPictureChooseFilePath rather than returned inline, and face detection is
		// off.
		intent.putExtra("crop", "true");// 设置截剪裁功能
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		File file = new File(FilePaths.getPictureChooseFilePath());
		intent.putExtra("output", Uri.fromFile(file));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	}

	/**
	 * File name made of fourteen digits, from year down to second, followed by .jpg; two saves in
	 * the same second produce the same name.
	 */
	private String genePicName() {
		Date date = new Date();
		SimpleDateFormat simpleDataFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		String time = simpleDataFormat.format(date);
		return time + ".jpg";
	}

	/**
	 * Cover path userId/Book/name used in the local book map; an empty name gives an empty string.
	 */
	private String geneFrontCover(String aName) {
		return TextUtils.isEmpty(aName) ? "" : MainActivity.userId
				+ File.separator + "Book" + File.separator + aName;
	}

	/**
	 * Sends the edited fields for the book whose pk came from mBookMap. The outer body holds the
	 * inner object serialized as a string under J, plus C set to 0. The cover travels
	 * base64-encoded from filePath, with a fresh timestamp name and the measured size.
	 */
	private void modifyNoIsbnBook() {
		String url = "http://www.readingclub.example:83/Reading.svc/modifyNoIsbnBook";
		JsonObject maps = new JsonObject();
		JsonObject jObject = new JsonObject();
		jObject.addProperty("userId", MainActivity.userId);
		jObject.addProperty("bookId", JsonUtil.getItemString(mBookMap, "pk"));
		if (filePath != null) {
			String fileName = genePicName();
			jObject.addProperty("frontCoverFileName", fileName);
			jObject.addProperty("frontCoverWidth", mCoverWidth);
			jObject.addProperty("frontCoverHeight", mCoverHeight);
			jObject.addProperty("frontCoverBase64Data",
					FileHelper.base64Encode(filePath));
		}

		jObject.addProperty("name", getEditText(etBookName));
		jObject.addProperty("author", getEditText(etAuthor));
		String isbn = tvIsbn.getText().toString();
		if (isbn.equals(mScanGet)) {
			isbn = "";
		}
		jObject.addProperty("isbn", isbn);
		jObject.addProperty("press", getEditText(etPublisher));
		jObject.addProperty("seriesTitle", getEditText(etSeries));
		jObject.addProperty("chineseOrForeignLanguageBookName",
				getEditText(etForeign));
		jObject.addProperty("publishDate", getEditText(etPublisherTime));
		jObject.addProperty("edition", getEditText(etEdition));
		jObject.addProperty("binding", getEditText(etBinding));
		jObject.addProperty("language", getEditText(etLanguage));
		jObject.addProperty("pages", getEditText(etPage));
		jObject.addProperty("wordCount", getEditText(etWord));
		jObject.addProperty("sizeOfTheBook", getEditText(etBookSize));
		jObject.addProperty("introduction", getEditText(etBookIntro));

		// The inner object is nested as a string, not as a JSON object, so it is escaped inside
		// the outer body.
		maps.addProperty("J", jObject.toString());
		maps.addProperty("C", 0);
		// Loading dialog, shown in onStart and dismissed on success or failure; each callback
		// touches UI only when activity is non-null.
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
				maps.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (null != activity) {
							dialog.dismiss();
							Map<String, Object> resultMap = JsonUtil
									.jsonToMap(responseInfo.result);
							if (resultMap != null) {
								// J is read only when M is 1001; any other M gives a
								// request-failed toast. Missing keys concatenate to the text null
								// and so match no status.
								String code = resultMap.get("M") + "";
								if (code.equals("1001")) {
									String j = resultMap.get("J") + "";
									// J values -4 to -1 each map to their own toast; any other
									// value refreshes an open BookInfoActivity and the screen
									// stays open.
									if ("-4".equals(j)) {
										CustomToast.showRightToast(activity,
												"图片无法上传！");
									} else if ("-3".equals(j)) {
										CustomToast.showRightToast(activity,
												"ISBN编号已存在！");
									} else if ("-2".equals(j)) {
										CustomToast.showRightToast(activity,
												"书不存在！");
									} else if ("-1".equals(j)) {
										CustomToast.showWorningToast(activity,
												"其他错误！");
									} else {
										if (BookInfoActivity.bookInfoActivity != null) {
											BookInfoActivity.bookInfoActivity
													.onRefresh();
										}
									}
								} else {
									CustomToast.showWorningToast(activity,
											"请求失败！");
								}
							}

						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (null != activity) {
							dialog.dismiss();
						}
					}

					@Override
					public void onStart() {
						if (null != activity) {
							dialog.show();
						}
					}
				});
	}

	/**
	 * Edit mode delegates to modifyNoIsbnBook. Otherwise it builds the same J/C body for the
	 * manual-add endpoint and, on success, treats J as the new book id.
	 */
	private void addBookByHand() {
		if (!TextUtils.isEmpty(mBookInfo)) {
			modifyNoIsbnBook();
		} else {
			String url = "http://www.readingclub.example:83/Reading.svc/manuallyAddMyBook";
			JsonObject maps = new JsonObject();
			JsonObject jObject = new JsonObject();
			jObject.addProperty("userId", MainActivity.userId);
			String frontCoverFileName = "";
			if (filePath != null) {
				frontCoverFileName = genePicName();
				jObject.addProperty("frontCoverFileName", frontCoverFileName);
				jObject.addProperty("frontCoverWidth", mCoverWidth);
				jObject.addProperty("frontCoverHeight", mCoverHeight);
				jObject.addProperty("frontCoverBase64Data",
						FileHelper.base64Encode(filePath));
			}
			// Computed before the request because the success callback builds the book map from
			// it.
			final String frontCover = geneFrontCover(frontCoverFileName);
			jObject.addProperty("name", getEditText(etBookName));
			jObject.addProperty("author", getEditText(etAuthor));
			String isbn = tvIsbn.getText().toString();
			if (isbn.equals(mScanGet)) {
				isbn = "";
			}
			jObject.addProperty("isbn", isbn);
			jObject.addProperty("press", getEditText(etPublisher));
			jObject.addProperty("seriesTitle", getEditText(etSeries));
			jObject.addProperty("chineseOrForeignLanguageBookName",
					getEditText(etForeign));
			jObject.addProperty("publishDate", getEditText(etPublisherTime));
			jObject.addProperty("edition", getEditText(etEdition));
			jObject.addProperty("pages", getEditText(etPage));
			jObject.addProperty("edition", getEditText(etEdition));
			jObject.addProperty("binding", getEditText(etBinding));
			jObject.addProperty("language", getEditText(etLanguage));
			jObject.addProperty("wordCount", getEditText(etWord));
			jObject.addProperty("sizeOfTheBook", getEditText(etBookSize));
			jObject.addProperty("introduction", getEditText(etBookIntro));

			maps.addProperty("J", jObject.toString());
			maps.addProperty("C", 0);
			final Dialog dialog = Const.createAnimationDailog(this);
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
					maps.toString(), new RequestCallBack<String>() {
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							if (null != activity) {
								dialog.dismiss();
								Map<String, Object> resultMap = JsonUtil
										.jsonToMap(responseInfo.result);
								if (resultMap != null) {
									String code = resultMap.get("M") + "";
									if (code.equals("1001")) {
										String j = resultMap.get("J") + "";
										// This endpoint uses -2 for a duplicate ISBN and -1 for a
										// failed add; any other J is taken as the new id.
										if ("-2".equals(j)) {
											CustomToast.showRightToast(
													activity, "ISBN编号已存在！");
										} else if ("-1".equals(j)) {
											CustomToast.showWorningToast(
													activity, "添加图书失败！");
										} else {
											// Launch code 11 adds the new id to the wishlist.
											// Integer.parseInt throws if J is not numeric.
											if (AddBookByHandActivity.this.code == 11) {// 心愿单
												addWishingAction(Integer.parseInt(j));
											} else {
												// Minimal book map for the follow-ups: pk and bookId
												// both hold the new id, plus the name and cover
												// path.
												final Map<String, Object> book = new HashMap<String, Object>();
												book.put("pk", j);
												book.put("bookId", j);
												book.put("name",
														getEditText(etBookName));
												book.put("frontCover",
														frontCover);

												// Codes 14 and 30 pass functionType 1, which leads
												// to addCollectionAndIdleData; other codes pass 2,
												// which leads to dealOthrerFunction. Both register
												// the book with type 2.
												if (AddBookByHandActivity.this.code == 14
														|| AddBookByHandActivity.this.code == 30) {
													addBookToMyStore(j, 2,
															book, 1);
												} else {
													// When the scan screen is open, the new id and the
													// book JSON are recorded there and finish is called.
													// addBookToMyStore still runs afterwards, and its
													// callbacks check activity before touching UI.
													if (SweepCodeActivity.sweepCodeActivity != null) {
														SweepCodeActivity.sweepCodeActivity
																.recordBookIds(
																		Integer.parseInt(j),
																		JsonUtil.objectToJson(book));
														finish();
													}
													addBookToMyStore(j, 2,
															book, 2);
												}
											}
										}
									} else {
										CustomToast
												.showWorningToast(activity, "请求失败！");
									}
								}

							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							if (null != activity) {
								dialog.dismiss();
							}
						}

						@Override
						public void onStart() {
							if (null != activity) {
								dialog.show();
							}
						}
					});
		}
	}

	/**
	 * GET with userId, bookId and a trailing 1 in the path. A J of 1 shows the wishlist toast,
	 * refreshes an open WantReadActivity and finishes. No loading dialog is used, and failure
	 * shows nothing.
	 */
	private void addWishingAction(int bookId) {
		String url = "http://www.readingclub.example:83/Reading.svc/wishlistToBook/"
				+ MainActivity.userId + "/" + bookId + "/1";
		JsonObject json = new JsonObject();
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				json.toString(), new RequestCallBack<String>() {

					@SuppressWarnings("deprecation")
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (null == activity) {
							return;
						}
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String code = resultMap.get("M") + "";
							if (code.equals("1001")) {
								String j = resultMap.get("J") + "";
								// Only M 1001 with J 1 counts as success; M 1001 with any other J
								// shows a failure toast, and any other M shows nothing.
								if (j.equals("1")) {
									CustomToast.showWorningToast(activity,
											"成功加入心愿单");
									if (WantReadActivity.wantReadActivity != null) {
										WantReadActivity.wantReadActivity
												.changeDataRefresh();
									}
									finish();
								} else {
									CustomToast
											.showWorningToast(activity, "请求失败");
								}

							}
						}
					}

					@Override
					public void onStart() {
						if (null == activity) {
							return;
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (null == activity) {
							return;
						}
					}
				});
	}

	/**
	 * Runs after functionType 1: 14 leads to addCollectionAction and 30 to addIdleAction. Any
	 * other code does nothing here.
	 */
	private void addCollectionAndIdleData(String bookId) {
		if (code == 14) {// 私藏
			addCollectionAction(bookId);
		}
		if (code == 30) {// 闲置
			addIdleAction(bookId);
		}

	}

	/**
	 * Follow-up for functionType 2. It shows a success toast with special text for code 10. Code
	 * 10 also closes an open scan screen, refreshes an open BookStoreActivity and finishes. Code
	 * 27 returns with the refresh result.
	 */
	private void dealOthrerFunction(String bookId, Map<String, Object> book) {
		CustomToast.showRightToast(activity,
				code == 10 ? "添加成功，感谢你让书友会多认识一本书" : "添加成功！");
		if (code == 10) {
			if (SweepCodeActivity.sweepCodeActivity != null) {
				SweepCodeActivity.sweepCodeActivity.finish();
			}

			if (BookStoreActivity.bookStoreActivity != null) {
				BookStoreActivity.bookStoreActivity.refreshAll();
			}
			finish();
		}

		if (code == 27) {
			refreshAndBack();
		} else {
			// Code 12 shares the book to the group and returns from the share callback. Codes 13
			// and 15 add the map to the borrow-in or borrow-out chooser and return. Code 26
			// records the id on an open scan screen and finishes.
			if (code == 12) {// 图书分享
				shareMyBookAction(Integer.parseInt(bookId));
			}
			if (code == 13) {// 借他书
				ChooseBorrowInBooksActivity.addData(book);
				refreshAndBack();
			} else if (code == 15) {// 被借
				ChooseBorrowOutBooksActivity.addData(book);
				refreshAndBack();
			} else if (code == 26) {
				if (SweepCodeActivity.sweepCodeActivity != null) {
					SweepCodeActivity.sweepCodeActivity.recordBookIds(Integer.parseInt(bookId));
					finish();
				}
			}

		}
	}

	/**
	 * Posts userId, bookId and type to addMyBook. Success needs M 1001 together with J 1. Then
	 * functionType 1 goes to addCollectionAndIdleData and any other value goes to
	 * dealOthrerFunction. Any other response shows an error toast.
	 */
	public void addBookToMyStore(final String bookId, int type,
			final Map<String, Object> book, final int functionType) {
		String url = "http://www.readingclub.example:83/Reading.svc/addMyBook";
		JsonObject maps = new JsonObject();
		JsonObject jObject = new JsonObject();
		jObject.addProperty("userId", MainActivity.userId);
		jObject.addProperty("bookId", bookId);
		jObject.addProperty("type", type);
		maps.addProperty("J", jObject.toString());
		maps.addProperty("C", 0);
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url,
				maps.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (null == activity) {
							return;
						}
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String code = resultMap.get("M") + "";
							String j = resultMap.get("J") + "";
							if (code.equals("1001") && "1".equals(j)) {
								if (functionType == 1) {
									addCollectionAndIdleData(bookId);
								} else {
									dealOthrerFunction(bookId, book);
								}

							} else {
								CustomToast.show(activity,
										R.drawable.toast_error, "操作失败");
							}
						}
					}

					@Override
					public void onStart() {
						if (null == activity) {
							return;
						}
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (null == activity) {
							return;
						}
						// On failure onResume runs, which here only calls super, and then the
						// dialog is dismissed.
						onResume();
						dialog.dismiss();
					}
				});
	}

	/**
	 * Records RESULT_OK with isHandAddSuccess true for the launching screen; the caller receives
	 * it when this screen finishes.
	 */
	private void setRefreshDataTag() {
		Intent intent = new Intent();
		intent.putExtra("isHandAddSuccess", true);
		setResult(RESULT_OK, intent);
	}

	private void refreshAndBack() {
		setRefreshDataTag();
		finish();
	}

	/**
	 * GET with userId and bookId in the path. An M of 1001 returns with the refresh result without
	 * checking J; any other M shows a warning.
	 */
	private void addCollectionAction(String bookId) {
		String url = "http://www.readingclub.example:83/Reading.svc/addNotBorrowBooks/"
				+ MainActivity.userId + "/" + bookId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JSONObject().toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (null == activity) {
							return;
						}
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String code = resultMap.get("M") + "";
							if (code.equals("1001")) {

								refreshAndBack();
							} else {
								CustomToast.showWorningToast(activity, "私藏失败！");
							}
						}
					}

					@Override
					public void onStart() {
						if (null == activity) {
							return;
						}
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (null == activity) {
							return;
						}
						dialog.dismiss();
					}
				});
	}

	/**
	 * GET with userId and bookId in the path. An M of 1001 shows a toast and returns with the
	 * refresh result; any other M shows a failure toast.
	 */
	private void addIdleAction(String bookId) {
		String url = "http://www.readingclub.example:83/Reading.svc/addIdleBooks/"
				+ MainActivity.userId + "/" + bookId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JSONObject().toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (null == activity) {
							return;
						}
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String code = resultMap.get("M") + "";
							if (code.equals("1001")) {// 私藏成功
								CustomToast.showWorningToast(activity, "私藏成功！");
								refreshAndBack();
							} else {
								CustomToast.showWorningToast(activity, "添加失败！");
							}
						}
					}

					@Override
					public void onStart() {
						if (null == activity) {
							return;
						}
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (null == activity) {
							return;
						}
						dialog.dismiss();
					}
				});
	}

	/**
	 * Shares the book to the group whose id comes from LibraryActivity.getPkId. It needs M 1001
	 * and J 1, then returns with the refresh result; otherwise it shows a failure toast.
	 */
	protected void shareMyBookAction(int bookId) {
		String url = "http://www.readingclub.example:83/Reading.svc/shareBookToGroup";
		url = url + "/" + MainActivity.userId + "/"
				+ LibraryActivity.getPkId() + "/" + bookId;
		final Dialog dialog = Const.createAnimationDailog(this);
		XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.GET, url,
				new JSONObject().toString(), new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (null == activity) {
							return;
						}
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String code = resultMap.get("M") + "";
							String j = resultMap.get("J") + "";
							if (code.equals("1001") && "1".equals(j)) {
								refreshAndBack();
							} else {
								CustomToast
										.showWorningToast(activity, "操作失败");
							}
						}
					}

					@Override
					public void onStart() {
						if (null == activity) {
							return;
						}
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (null == activity) {
							return;
						}
						dialog.dismiss();
					}
				});
	}
}
