/*
 * Lets the user propose corrections to an existing book record. The book arrives as a JSON string
 * in the launch intent and is parsed once into mBookMap, which serves as the baseline for every
 * comparison. Text watchers compare each form field with that baseline: a changed label turns red,
 * and a cleared field gets its original value back. On submit, only the changed fields are posted,
 * together with any new cover image, an introduction edited in a separate screen and a newly
 * scanned ISBN. A success code refreshes the book page and returns RESULT_OK.
 */
package com.zensavia.readingclub.activity.book;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BarcodeScannerActivity;
import com.zensavia.readingclub.activity.base.ChoosePhotoActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.config.MyConfig;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.FileHelper;
import com.zensavia.readingclub.utils.FilePaths;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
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

public class PerfectBookActivity extends ChoosePhotoActivity
{
	/**
	 * Holds the live instance so other screens can reach it; set in onCreate and cleared in
	 * onDestroy, so it is null whenever no instance exists.
	 */
	public static PerfectBookActivity perfectBookActivity;
	
	private EditText etBookIntro,etBookName,etSeries,etForeign,etAuthor,etPublisher,etPublisherTime,etEdition,etBinding,etLanguage,etPage,etWord,etBookSize;
	private TextView tvBarcode,tvBooks,tvCover,tvBookName,tvSeries,tvForeign,tvAuthor,tvIsbn,tvBinding,tvLanguage,tvPublisher,tvPublisherTime,tvRight;
	private ImageView ivCover;
	private String mBookInfo;
	private RelativeLayout rlBarcode;
	/**
	 * Pixel size of the newly chosen cover file; it is sent only when filePath is set.
	 */
	private int mCoverWidth = 0,mCoverHeight = 0;
	/**
	 * Baseline parsed from the intent JSON; isSameField, isSameIsbn and isSameToOld all compare
	 * against it.
	 */
	private Map<String, Object> mBookMap;
	/**
	 * mScanGet is both the empty-barcode label and the prompt passed to the scanner.
	 * mBookIntroduce keeps the original introduction, while mEditBookIntroduce keeps the current
	 * edited one. mIsbn is the ISBN now shown.
	 */
	private String filePath,mScanGet = "扫描获取",mBookIntroduce = "",mEditBookIntroduce = "",mIsbn;
	
	public static void launch(Activity activity, String aBookInfo)
	{
		Intent intent = new Intent(activity, PerfectBookActivity.class);
		intent.putExtra("bookInfo", aBookInfo);
		// The caller receives this screen's RESULT_OK, carrying the "perfectionBook" extra, under
		// this request code.
		activity.startActivityForResult(intent, MyConfig.ADDBOOKBYHANDCODE_CHOOSEPICTURE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_perfect_book);
		mBookInfo = getIntent().getStringExtra("bookInfo");
		this.setTitle(geneTitle());
		
		perfectBookActivity = this;
		
		tvRight = (TextView)findViewById(R.id.title_right_tv);
		findViewById(R.id.title_left_tv).setOnClickListener(this);
		tvRight.setOnClickListener(this);
		
		ivCover = (ImageView)findViewById(R.id.ivCover);
		etBookName = (EditText)findViewById(R.id.etBookName);
		etSeries = (EditText)findViewById(R.id.etSeries);
		etForeign = (EditText)findViewById(R.id.etForeign);
		etAuthor = (EditText)findViewById(R.id.etAuthor);
		etPublisher = (EditText)findViewById(R.id.etPublisher);
		etPublisherTime = (EditText)findViewById(R.id.etPublisherTime);
		etEdition = (EditText)findViewById(R.id.etEdition);
		etBinding = (EditText)findViewById(R.id.etBinding);
		etLanguage = (EditText)findViewById(R.id.etLanguage);
		etPage = (EditText)findViewById(R.id.etPage);
		etWord = (EditText)findViewById(R.id.etWord);
		etBookSize = (EditText)findViewById(R.id.etBookSize);
		etBookIntro = (EditText)findViewById(R.id.etBookIntro);
		tvBarcode = (TextView)findViewById(R.id.tvBarcode);
		tvBooks = (TextView)findViewById(R.id.tvBooks);
		rlBarcode = (RelativeLayout)findViewById(R.id.rlBarcode);
		
		findViewById(R.id.tvPerfect).setOnClickListener(this);
		ivCover.setOnClickListener(this);
		findViewById(R.id.rlBooks).setOnClickListener(this);
		
		etBookName.addTextChangedListener(new TxtWatcher1());
		etSeries.addTextChangedListener(new TxtWatcher2());
		etForeign.addTextChangedListener(new TxtWatcher3());
		etAuthor.addTextChangedListener(new TxtWatcher4());
		etBinding.addTextChangedListener(new TxtWatcher5());
		etPublisher.addTextChangedListener(new TxtWatcher6());
		etPublisherTime.addTextChangedListener(new TxtWatcher7());
		etEdition.addTextChangedListener(new TxtWatcher7());
		etLanguage.addTextChangedListener(new TxtWatcher8());
		
		tvCover = (TextView)findViewById(R.id.tvCover);
		tvBookName = (TextView)findViewById(R.id.tvBookName);
		tvSeries = (TextView)findViewById(R.id.tvSeries);
		tvForeign = (TextView)findViewById(R.id.tvForeign);
		tvAuthor = (TextView)findViewById(R.id.tvAuthor);
		tvIsbn = (TextView)findViewById(R.id.tvIsbn);
		tvBinding = (TextView)findViewById(R.id.tvBinding);
		tvLanguage = (TextView)findViewById(R.id.tvLanguage);
		tvPublisher = (TextView)findViewById(R.id.tvPublisher);
		tvPublisherTime = (TextView)findViewById(R.id.tvPublisherTime);
		
		// This must run after the watchers and every label lookup. The setText calls in
		// bindInitData fire the watchers, which read mBookMap and the tv labels, so an earlier
		// call would find them null.
		mBookMap = JsonUtil.jsonToMap(mBookInfo);
		bindInitData(mBookMap);
	}

	private String geneTitle()
	{
		return "修改图书信息";
	}
	
	private void bindInitData(Map<String, Object> map)
	{
		int frontCoverWidth = JsonUtil.getItemInt(map, "frontCoverWidth");
		int frontCoverHeight = JsonUtil.getItemInt(map, "frontCoverHeight");
		// Turns the stored cover dimensions into the width and height requested in the cover image
		// URL.
		Map<String, Object> mapBookSize = SystemUtils.computeBigPictureSize(frontCoverWidth, frontCoverHeight);
		HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(map, "frontCover"), 
				JsonUtil.getItemInt(mapBookSize, "width"), JsonUtil.getItemInt(mapBookSize, "height")), 
				ivCover, HImageLoader.createOptions(0,0));
		String strName = JsonUtil.getItemString(map, "name");
		mBookIntroduce = JsonUtil.getItemString(map, "introduction");
		// The two start out equal, so the introduction counts as unchanged until onActivityResult
		// stores an edited text.
		mEditBookIntroduce = mBookIntroduce;
		
		etSeries.setText(JsonUtil.getItemString(map, "seriesTitle"));
		etForeign.setText(JsonUtil.getItemString(map, "chineseOrForeignLanguageBookName"));
		etAuthor.setText(JsonUtil.getItemString(map, "author"));
		etPublisher.setText(JsonUtil.getItemString(map, "press"));
		etPublisherTime.setText(JsonUtil.getItemString(map, "publishDate"));
		etEdition.setText(JsonUtil.getItemString(map, "edition"));
		etBinding.setText(JsonUtil.getItemString(map, "binding"));
		etLanguage.setText(JsonUtil.getItemString(map, "language"));
		etPage.setText(JsonUtil.getItemString(map, "pages"));
		etWord.setText(JsonUtil.getItemString(map, "wordCount"));
		etBookSize.setText(JsonUtil.getItemString(map, "sizeOfTheBook"));
		// The description box starts empty. perfectionBook compares its text with the baseline key
		// "abc" and sends it as "Description".
		etBookIntro.setHint("还有哪些需要完善的地方，请在这里输入相关说明或相关信息，管理员会尽快纠正错误");
		
		
		String strIsbn = JsonUtil.getItemString(map, "isbn13");
		// This relies on tvIsbn being bound already, because setBarcode calls isSameIsbn, which
		// recolors that label.
		setBarcode(strIsbn);
		// Only the local creator of a book without ISBN may scan one
		boolean canScanIsbn = TextUtils.isEmpty(strIsbn) && MainActivity.isLocalUser(JsonUtil.getItemInt(mBookMap, "creator"));
		// With a null listener, taps on the barcode row do nothing. The label is also blanked and
		// its icon removed, so the row does not invite a scan.
		rlBarcode.setOnClickListener(canScanIsbn ? this : null);
		if(!canScanIsbn)
		{
			tvBarcode.setText("");
			tvBarcode.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
		}
		
		etBookName.setText(strName);
		// The name is filled last and the cursor is placed after its final character.
		etBookName.setSelection(strName.length());
	}
	
	public void setBarcode(String barcode)
	{
		mIsbn = barcode;
		// An empty barcode shows the "scan to get" placeholder instead of blank text. isSameIsbn
		// then recolors the ISBN label against the baseline.
		tvBarcode.setText(TextUtils.isEmpty(barcode) ? mScanGet : barcode);
		isSameIsbn();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onDestroy()
	{
		perfectBookActivity = null;
		// Evicts the chosen cover from the image loader's file cache so the next load of that path
		// is read fresh.
		if(filePath != null && !"".equals(filePath)){
			HImageLoader.init().removeItemFileCache(filePath);
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		// Clicks are ignored unless ExitUtil reports this screen as the current page.
		if (!ExitUtil.getInstance().isCurrentPage(this)) return;
		
		switch (v.getId())
		{
			case R.id.title_right_tv:
				// The name is the only required field. A name that is empty after trimming shows a
				// toast and sends nothing.
				if(!TextUtils.isEmpty(getEditText(etBookName)))
					perfectionBook();
				else 
					CustomToast.show(this, R.drawable.toast_worning, "请输入图书名称！");
				break;
			case R.id.title_left_tv:
				this.finish();
                break;
			case R.id.ivCover:
				// The crop output goes to the path from FilePaths.getPictureChooseFilePath(), so a
				// new pick can land on the same path as the last one. Evicting the cache first
				// stops the old image from being shown.
				if(filePath != null && !"".equals(filePath)){
					HImageLoader.init().removeItemFileCache(filePath);
				}
				choosePhoto(v, true);
				break;
			case R.id.tvPerfect:
				WebNoteActivity.launch(activity, 48955);
				break;
			case R.id.rlBarcode:
				BarcodeScannerActivity.launch(this, mScanGet, 0);
				break;
			case R.id.rlBooks:
				// The current edited introduction is handed over, not the original. The editor's
				// result is read in onActivityResult under MyConfig.REQUESTCODE.
				EditBookIntroduceActivity.launch(activity, mEditBookIntroduce);
				break;
			default:
                break;
		}
	}
	
	private String getEditText(EditText et)
	{
		// Trimming makes whitespace-only input count as empty in every check that uses this.
		return et.getText().toString().trim();
	}
	
	@Override
	protected void onPictureChoosed(String filePath,String displayName)
	{
		// An empty path shows the add-image placeholder but leaves filePath alone, so a cover
		// chosen earlier is still sent.
		if (!TextUtils.isEmpty(filePath))
		{
			HImageLoader.displayImage("file://"+filePath,
							ivCover, HImageLoader.createOptions(0,0));
			
			this.filePath = filePath;
			
			// Read only the image dimensions
			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeFile allocates no pixels and only fills outWidth
			// and outHeight. For example, a 600x800 JPEG yields 600 and 800. Android sets both to
			// -1 when the file cannot be decoded.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filePath, options);
			
			mCoverWidth = options.outWidth;
			mCoverHeight = options.outHeight;
			
			// A red cover label marks the cover as changed, in the same way the text fields mark
			// theirs.
			tvCover.setTextColor(tvCover.getResources().getColor(R.color.red));
		}
		else
		{
			HImageLoader.displayImage("", ivCover, HImageLoader.createOptions(R.drawable.ic_add_img,0));
		}
		
		// Releases the camera driver if CameraManager still holds one.
		if(CameraManager.get() != null){
			CameraManager.get().closeDriver();
		}
	}
	
	@Override
	protected void onSetCropExtra(Intent intent)
	{
		intent.putExtra("crop", "true");// 设置裁剪功能
		// With return-data false, the crop app writes the result to the "output" URI below instead
		// of returning a bitmap, and onPictureChoosed then reads it from that path.
		intent.putExtra("return-data", false);// 设置返回bitmap
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("output", Uri.fromFile(new File(FilePaths.getPictureChooseFilePath())));
		intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
	}
	
	// Puts the value under aNewKey only when it differs from the original book value
	private void isSameField(Map<String, Object> aMap, String aKey,String aNewKey, String aCurrentText)
	{
		// The comparison is exact. Form text is trimmed but the baseline is not, so a stored "
		// Tom" counts as changed even when the user typed nothing.
		if(!JsonUtil.getItemString(mBookMap, aKey).equals(aCurrentText))
			aMap.put(aNewKey, aCurrentText);
	}
	
	/**
	 * Builds a map holding only the changed fields under the server's capitalized keys, adds the
	 * cover, introduction and ISBN changes, and posts it. Nothing is sent when no changes were
	 * found.
	 */
	private void perfectionBook()
	{
		final String strBookName = getEditText(etBookName);
		final String strSeries = getEditText(etSeries);
		final String strForeign = getEditText(etForeign);
		final String strAuthor = getEditText(etAuthor);
		// The translator has no input box, so it is compared with its own baseline value.
		final String strTranslator = JsonUtil.getItemString(mBookMap, "translator");
		final String strPublisher = getEditText(etPublisher);
		final String strPublishDate = getEditText(etPublisherTime);
		final String strEdition = getEditText(etEdition);
		final String strBinding = getEditText(etBinding);
		final String strLanguage = getEditText(etLanguage);
		final String strPage = getEditText(etPage);
		final String strWord = getEditText(etWord);
		final String strBookSize = getEditText(etBookSize);
		final String strBookIntro = getEditText(etBookIntro);
		
		Map<String, Object> map = new HashMap<String, Object>();
		isSameField(map, "name", "Name", strBookName);
		isSameField(map, "seriesTitle", "SeriesTitle", strSeries);
		isSameField(map, "chineseOrForeignLanguageBookName", "ChineseOrForeignLanguageBookName", strForeign);
		isSameField(map, "author", "Author", strAuthor);
		isSameField(map, "translator", "Translator", strTranslator);
		isSameField(map, "publishDate", "PublishDate", strPublishDate);
		isSameField(map, "press", "Press", strPublisher);
		isSameField(map, "edition", "Edition", strEdition);
		isSameField(map, "binding", "Binding", strBinding);
		isSameField(map, "language", "Language", strLanguage);
		isSameField(map, "pages", "Pages", strPage);
		isSameField(map, "wordCount", "WordCount", strWord);
		isSameField(map, "sizeOfTheBook", "SizeOfTheBook", strBookSize);
		isSameField(map, "abc", "Description", strBookIntro);
		// The introduction is edited elsewhere and is sent whole when it differs from the
		// original.
		if(!mEditBookIntroduce.equals(mBookIntroduce))
			map.put("Introduction", mEditBookIntroduce);
		// isSameIsbn treats an empty ISBN as unchanged, so clearing it never sends an empty
		// Isbn13.
		if(!isSameIsbn())
			map.put("Isbn13", mIsbn);
		
		// Writing the trimmed text back fires the watchers, which recolor each label against the
		// baseline.
		etSeries.setText(strSeries);
		etForeign.setText(strForeign);
		etAuthor.setText(strAuthor);
		etPublisher.setText(strPublisher);
		etPublisherTime.setText(strPublishDate);
		etEdition.setText(strEdition);
		etBinding.setText(strBinding);
		etLanguage.setText(strLanguage);
		etPage.setText(strPage);
		etWord.setText(strWord);
		etBookSize.setText(strBookSize);
		etBookIntro.setText(strBookIntro);
		
		// Cover fields are added only after a picture was chosen, and the file itself travels
		// base64-encoded inside the request.
		if (!TextUtils.isEmpty(filePath)){
			String strFileName = genePicName();
			map.put("FrontCoverFileName", strFileName);
			map.put("FrontCover", geneFrontCover(strFileName));
			map.put("FrontCoverWidth", mCoverWidth);
			map.put("FrontCoverHeight", mCoverHeight);
			map.put("FrontCoverBase64Data", FileHelper.base64Encode(filePath));
		}

		// The emptiness check runs before UserId and BookId are added, so those two keys never
		// count as a change.
		if(map.isEmpty())
			CustomToast.showWorningToast(activity, "请填写需要完善信息");
		else{
			map.put("UserId", MainActivity.userId);
			map.put("BookId", JsonUtil.getItemInt(mBookMap, "pk"));
			final JsonObject jsonObject = new JsonObject();
			// The field map is serialized to a JSON string and stored under "J", so the body
			// carries JSON nested as a string. "C" is always 0.
			jsonObject.addProperty("J", JsonUtil.objectToJson(map));
			jsonObject.addProperty("C", 0);
			
			final String url = "http://server.example:83/Reading.svc/perfectionBook";
			final Dialog dialog = Const.createAnimationDailog(this);
			
			XutilsHttpClient.sendHttpJson(this, HttpRequest.HttpMethod.POST, url, jsonObject.toString(), new RequestCallBack<String>(){

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					if(!(activity == null)){
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil.jsonToMap(responseInfo.result);
						if (resultMap != null){
							// A missing "M" becomes the string "null" through the concatenation,
							// so it counts as a failure like any code other than "1001".
							if(!(resultMap.get("M")+"").equals("1001"))
								CustomToast.showWorningToast(activity, "请求失败！");
							else{
								final String data = resultMap.get("J")+"";
								// "J" holds the outcome: -3, -2 and -1 map to the error toasts,
								// and any other value counts as success.
								if("-3".equals(data))
									CustomToast.showRightToast(activity, "图片无法上传！");
								else if("-2".equals(data))
									CustomToast.showRightToast(activity, "图书不存在！");
								else if("-1".equals(data))
									CustomToast.showWorningToast(activity, "完善图书失败！");
								else{
									CustomToast.showRightToast(activity, "谢谢你的反馈，你的信息经审核无误后，将会被采用！");
									// The open book page and error page are reached through their
									// static instances, and each is skipped when null.
									if(BookInfoActivity.bookInfoActivity != null)
										BookInfoActivity.bookInfoActivity.onRefresh();
									if(AnErrorActivity.anErrorActivity != null)
										AnErrorActivity.anErrorActivity.finish();
									Intent intent = new Intent();
									intent.putExtra("perfectionBook", true);
									// This is the result the launch caller receives under
									// ADDBOOKBYHANDCODE_CHOOSEPICTURE.
									setResult(RESULT_OK, intent);
									finish();
								}
							}
						}
					}
				}
				
				@Override
				public void onStart() {
					// The dialog shown here is dismissed in onFailure and onSuccess. When the
					// response body does not parse to a map, onSuccess dismisses it without any
					// toast.
					if(!(activity == null))
						dialog.show();
				}
				
				@Override
				public void onFailure(HttpException error, String msg) {
					if(!(activity == null)){
						dialog.dismiss();
						CustomToast.showWorningToast(activity, "请求失败！");
					}
				}
			});
		}
	}
	
	/**
	 * The name has 14 time digits plus ".jpg" and only second resolution, so two uploads in the
	 * same second get the same name.
	 */
	private String genePicName()
	{
		Date date = new Date();
		SimpleDateFormat simpleDataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String time = simpleDataFormat.format(date);
		return new StringBuilder().append(time).append(".jpg").toString();
	}
	
	private String geneFrontCover(String aName)
	{
		// The path is userId, then "Book", then the file name, joined with File.separator, which
		// is "/" on Android. An empty name yields "".
		return TextUtils.isEmpty(aName) ? "" : new StringBuilder().append(MainActivity.userId).append(File.separator).
				append("Book").append(File.separator).append(aName).toString();
	}
	
	private boolean isSameIsbn()
	{
		boolean isSame = false;
		final String strIsbn = JsonUtil.getItemString(mBookMap, "isbn13");
		// An empty current ISBN counts as unchanged, just like one equal to the stored isbn13.
		if(TextUtils.isEmpty(mIsbn) || mIsbn.equals(strIsbn)){
			tvIsbn.setTextColor(tvIsbn.getResources().getColor(R.color.text_deep_gray));
			isSame = true;
		}
		else
			tvIsbn.setTextColor(tvIsbn.getResources().getColor(R.color.red));
		return isSame;
	}
	
	// Restores the original value when the field is cleared, otherwise marks the label red on change
	private void isSameToOld(String aKey, EditText et, TextView tv)
	{
		final String strValue = JsonUtil.getItemString(mBookMap, aKey);
		final String strText = getEditText(et);
		
		// The label is reset to gray first, so it stays red only while the field holds a non-empty
		// value that differs from the baseline.
		tv.setTextColor(tv.getResources().getColor(R.color.text_deep_gray));
		if(!strValue.equals(strText)){
			if(TextUtils.isEmpty(strText)){
				// This setText re-enters the watcher. The second pass ends because the text now
				// equals the baseline, or, with padded baselines, is non-empty and only turns the
				// label red.
				et.setText(strValue);
				et.setSelection(strValue.length());
			}
			else
				tv.setTextColor(tv.getResources().getColor(R.color.red));
		}
	}
	
	/**
	 * A single label covers both publish date and edition. Each field is restored on its own when
	 * cleared, and the label turns red if either holds a different non-empty value.
	 */
	private void isSameToOld(String aKey,String aKey1,EditText et,EditText et1,TextView tv)
	{
		final String strValue = JsonUtil.getItemString(mBookMap, aKey),strValue1 = JsonUtil.getItemString(mBookMap, aKey1);
		final String strText = getEditText(et),strText1 = getEditText(et1);
		
		tv.setTextColor(tv.getResources().getColor(R.color.text_deep_gray));
		if(!strValue.equals(strText)){
			if(TextUtils.isEmpty(strText)){
				et.setText(strValue);
				et.setSelection(strValue.length());
			}
		}
		if(!strValue1.equals(strText1)){
			if(TextUtils.isEmpty(strText1)){
				et1.setText(strValue1);
				et1.setSelection(strValue1.length());
			}
		}
		// && binds tighter than ||, so each field's "differs and non-empty" pair is grouped before
		// the two are OR-ed.
		if(!strValue.equals(strText) && !TextUtils.isEmpty(strText) || !strValue1.equals(strText1) && !TextUtils.isEmpty(strText1))
			tv.setTextColor(tv.getResources().getColor(R.color.red));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			if(requestCode == MyConfig.REQUESTCODE)
			{
				mEditBookIntroduce = data.getStringExtra("content");
				// The introduction label is red only while the edited text differs from the
				// original.
				tvBooks.setTextColor(tvBooks.getResources().getColor(mEditBookIntroduce.equals(mBookIntroduce) ? R.color.text_deep_gray : R.color.red));
			}
		}
	}
	
	/**
	 * A no-op base class, so each subclass only has to override afterTextChanged.
	 */
	private class TxtWatcher implements TextWatcher{
		@Override
		public void beforeTextChanged(CharSequence s,
				int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start,
				int before, int count) {}
		@Override
		public void afterTextChanged(Editable s) {}
	}
	
	private class TxtWatcher1 extends TxtWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			isSameToOld("name", etBookName, tvBookName);
		}
	}
	
	private class TxtWatcher2 extends TxtWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			isSameToOld("seriesTitle", etSeries, tvSeries);
		}
	}
	
	private class TxtWatcher3 extends TxtWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			isSameToOld("chineseOrForeignLanguageBookName", etForeign, tvForeign);
		}
	}
	
	private class TxtWatcher4 extends TxtWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			isSameToOld("author", etAuthor, tvAuthor);
		}
	}
	
	private class TxtWatcher5 extends TxtWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			isSameToOld("binding", etBinding, tvBinding);
		}
	}
	
	private class TxtWatcher6 extends TxtWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			isSameToOld("press", etPublisher, tvPublisher);
		}
	}
	
	/**
	 * One instance each is attached to both the publish-date and edition fields, so editing either
	 * one rechecks both.
	 */
	private class TxtWatcher7 extends TxtWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			isSameToOld("publishDate", "edition", etPublisherTime, etEdition, tvPublisherTime);
		}
	}
	
	private class TxtWatcher8 extends TxtWatcher{
		@Override
		public void afterTextChanged(Editable s) {
			isSameToOld("language", etLanguage, tvLanguage);
		}
	}
}
