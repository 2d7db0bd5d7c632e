/*
 * Renders on-screen views into bitmaps, writes the result as a PNG to one fixed path on external
 * storage, and opens BaseShareActivity with that path so the image can be shared.
 * shareSingleReading and shareSingleBookComment draw on the calling thread, write the file on a
 * background thread, and post the dialog dismissal, toast or launch back through the main handler.
 * shareSingleBook, shareBookComment, shareReadingReport and shareBookRoom compose a header, body
 * and footer with toConformBitmap and then write and launch synchronously through getBitmapByView.
 * The share methods overwrite the same pathfile, and the views must already be laid out with
 * nonzero sizes, because Bitmap.createBitmap throws on a zero width or height.
 */
package com.zensavia.readingclub.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseShareActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 截屏工具类
 */
public class ScreenshotUtil {
	static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * This is public and mutable, and each share overwrites this one file, so a later share
	 * replaces the image an earlier share screen points at.
	 */
	public static String pathfile = FILE_SAVEPATH + "/ScreenshotUtil.png";

	/**
	 * 分享当个阅读日志
	 * 
	 * @param activity
	 */
	public static void shareSingleReading(final Activity activity, final LinearLayout ll) {
		// Every background branch below posts a dismiss, so the dialog closes on success and on
		// both failure paths.
		final Dialog dialogImage = Const.createAnimationDailog(activity);
		dialogImage.show();
		// Drawing happens here on the caller's thread, before the worker starts, because views are
		// drawn from the UI thread; only the finished bitmap is handed to the worker.
		final Bitmap bitmap = Bitmap.createBitmap(ll.getWidth(), ll.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		ll.draw(canvas);
		new Thread(new Runnable() {
			@Override
			public void run() {
				File savedir = new File(FILE_SAVEPATH);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}
				FileOutputStream out;
				try {
					out = new FileOutputStream(pathfile);
				} catch (FileNotFoundException e) {
					// The toast and the dialog are touched only on the main thread, hence the post
					// from the worker.
					MyApplication.getMainHandler().post(new Runnable() {
						
						@Override
						public void run() {
							dialogImage.dismiss();
							Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
					// A null stream marks the open failure so the write block below is skipped.
					out = null;
				}
				if (out != null) {
					try {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						// The stream is closed in finally even if flush throws, and an IOException
						// from compress, flush or close lands in the catch below.
						try {
							out.flush();
						} finally {
							out.close();
						}
						MyApplication.getMainHandler().post(new Runnable() {
							
							@Override
							public void run() {
								dialogImage.dismiss();
								Map<String,Object> map = new HashMap<String, Object>();
								map.put("imagePath", pathfile);
								map.put("onlyShareImage", 1);
								BaseShareActivity.launch(activity, map, 1);
							}
						});
						
					} catch (IOException e) {
						MyApplication.getMainHandler().post(new Runnable() {
							
							@Override
							public void run() {
								dialogImage.dismiss();
								Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				
			}
		}).start();
	}
	
	/**
	 * This follows the same flow as shareSingleReading, but the bitmap height comes from the
	 * caller's contentHeight, so it can exceed the ScrollView's own visible height.
	 */
	public static void shareSingleBookComment(final Activity activity, final ScrollView scrollView, final int contentHeight) {
		final Dialog dialogImage = Const.createAnimationDailog(activity);
		dialogImage.show();
		final Bitmap bitmap = Bitmap.createBitmap(scrollView.getWidth(), contentHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		scrollView.draw(canvas);
		new Thread(new Runnable() {
			@Override
			public void run() {
				File savedir = new File(FILE_SAVEPATH);
				if (!savedir.exists()) {
					savedir.mkdirs();
				}
				FileOutputStream out;
				try {
					out = new FileOutputStream(pathfile);
				} catch (FileNotFoundException e) {
					MyApplication.getMainHandler().post(new Runnable() {
						
						@Override
						public void run() {
							dialogImage.dismiss();
							Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
						}
					});
					e.printStackTrace();
					out = null;
				}
				if (out != null) {
					try {
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						try {
							out.flush();
						} finally {
							out.close();
						}
						MyApplication.getMainHandler().post(new Runnable() {
							
							@Override
							public void run() {
								dialogImage.dismiss();
								Map<String,Object> map = new HashMap<String, Object>();
								map.put("imagePath", pathfile);
								map.put("onlyShareImage", 1);
								BaseShareActivity.launch(activity, map, 1);
							}
						});
						
					} catch (IOException e) {
						MyApplication.getMainHandler().post(new Runnable() {
							
							@Override
							public void run() {
								dialogImage.dismiss();
								Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				
			}
		}).start();
	}

	/**
	 * This is shared scratch for shareSingleBook and shareReadingReport, and each resets it to 0
	 * before summing.
	 */
	public static int contentTotalHeight = 0;
	public static void shareSingleBook(Activity activity, ListView listView, RelativeLayout rlNav) {
		contentTotalHeight = 0;
		// ListView children are only the rows currently attached, so rows scrolled off screen are
		// not counted; three visible 200px rows give a 600px bitmap.
		for(int i=0;i<listView.getChildCount();i++){
			contentTotalHeight+=listView.getChildAt(i).getHeight();
			// Rows get a white background before being drawn, and the change stays on the rows
			// after the capture.
			listView.getChildAt(i).setBackgroundResource(android.R.color.white);
		}
		Bitmap bitmapHead = Bitmap.createBitmap(rlNav.getWidth(), rlNav.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvasHead = new Canvas(bitmapHead);
		rlNav.draw(canvasHead);
		Bitmap bitmap = Bitmap.createBitmap(listView.getWidth(), contentTotalHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		listView.draw(canvas);
		// toConformBitmap recycles the header, body and footer, so none of them may be used after
		// the call.
		Bitmap foot = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_readingclub_big);
		Bitmap v = toConformBitmap(bitmapHead, bitmap, foot);
		getBitmapByView(activity, v);
	}
	
	public static void shareBookComment(Activity activity, View view, RelativeLayout rlNav) {
		Bitmap bitmapHead = Bitmap.createBitmap(rlNav.getWidth(), rlNav.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvasHead = new Canvas(bitmapHead);
		rlNav.draw(canvasHead);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		Bitmap foot = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_readingclub);
		Bitmap v = toConformBitmap(bitmapHead, bitmap, foot);
		getBitmapByView(activity, v);
	}
	
	/**
	 * Summing the children's heights sizes the bitmap to the scrolled content rather than the
	 * visible viewport.
	 */
	public static void shareReadingReport(Activity activity, ScrollView scrollView) {
		contentTotalHeight = 0;
		for(int i=0;i<scrollView.getChildCount();i++){
			contentTotalHeight+=scrollView.getChildAt(i).getHeight();
		}
		Bitmap bitmap = Bitmap.createBitmap(scrollView.getWidth(), contentTotalHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		scrollView.draw(canvas);
		getBitmapByView(activity, bitmap);
	}
	
	/**
	 * Captures the whole window through the drawing cache, then crops off the status bar area.
	 */
	public static void shareBookRoom(Activity activity) {
		View viewScreen = activity.getWindow().getDecorView();
		viewScreen.setDrawingCacheEnabled(true);
		viewScreen.buildDrawingCache();
		Bitmap BitmapScreen = viewScreen.getDrawingCache();   
		Rect frame = new Rect();  
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);  
		// The top of the visible frame is taken as the status bar height.
		int statusBarHeight = frame.top;
		int width = activity.getWindowManager().getDefaultDisplay().getWidth();   
		int height = activity.getWindowManager().getDefaultDisplay().getHeight();
		// On a 1080x1920 display with a 72px status bar, this copies 1080x1848 starting at y=72;
		// createBitmap throws if the region runs past the cache bitmap.
		Bitmap BitmapBookRoom = Bitmap.createBitmap(BitmapScreen, 0, statusBarHeight, width, height-statusBarHeight);
		viewScreen.destroyDrawingCache();
		Bitmap foot = BitmapFactory.decodeResource(activity.getResources(), R.drawable.share_readingclub);
		// A null header makes toConformBitmap start the body at the top.
		Bitmap v = toConformBitmap(null, BitmapBookRoom, foot);
		getBitmapByView(activity, v);
	}

	/**
	 * Unlike the two background variants, this writes the file and launches the share screen on
	 * the calling thread, with no progress dialog.
	 */
	public static void getBitmapByView(Activity activity, Bitmap bitmap) {
		File savedir = new File(FILE_SAVEPATH);
		if (!savedir.exists()) {
			savedir.mkdirs();
		}
		// The stream stays null when opening fails, so the write block is skipped and only the
		// toast appears.
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(pathfile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
		}
		if (out != null) {
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				try {
					out.flush();
				} finally {
					out.close();
				}
				Map<String,Object> map = new HashMap<String, Object>();
				map.put("imagePath", pathfile);
				map.put("onlyShareImage", 1);
				// This uses the two-argument launch, whereas the background paths pass an extra 1.
				BaseShareActivity.launch(activity, map);
			} catch (IOException e) {
				Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * java重新绘制Bitmap 
	 * 
	 * @param head
	 * @param shareContent
	 * @param footer
	 * @return
	 */
	public static Bitmap toConformBitmap(Bitmap head, Bitmap shareContent, Bitmap footer) {
		// The header height is the body's y offset and is 0 when there is no header.
		int height = 0;//头
		if(head!=null){
			height = head.getHeight();
		}
		int shareContentWidth = shareContent.getWidth();//主体
		int shareContentHeight = shareContent.getHeight();
		int footerWidth = footer.getWidth();//尾
		int footerheight = footer.getHeight();
		//创建空白bitmap
		// Room for the footer as it is drawn: stretched to the content width.
		Bitmap newbmp = Bitmap.createBitmap(shareContentWidth, height + shareContentHeight + shareContentWidth * footerheight / footerWidth, Bitmap.Config.ARGB_8888);
		//创建画板对象
		Canvas cv = new Canvas(newbmp);
		if(head!=null){
			cv.drawBitmap(head, 0, 0, null);
		}
		// The body is drawn at full size, and its width sets the width of the whole output.
		cv.drawBitmap(shareContent, 0, height, null);

		//调整尾的大小
		Matrix matrix = new Matrix();
		// Both factors scale the footer to the height reserved above: with a 1080 body and a
		// 540x100 footer, 1080*100/540 = 200 rows, w = 2.0 and h = 200/100 = 2.0; integer division
		// truncates, so a 720x101 footer gets 151 rows and h ≈ 1.495.
		float w = (float) (shareContentWidth / (footerWidth * 1.0));
		float h = (float) (shareContentWidth * footerheight / footerWidth / (footerheight * 1.0));
		matrix.postScale(w, h); //长和宽放大缩小的比例
		Bitmap footerNew = Bitmap.createBitmap(footer, 0, 0, footerWidth, footerheight, matrix, true);

		// The footer sits directly under the body, filling the rows reserved for it.
		cv.drawBitmap(footerNew, 0, height + shareContentHeight, null);

		// 保存
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();

		// Every input is recycled here, and only newbmp survives, so callers must not reuse head,
		// shareContent or footer.
		if(head!=null){
			head.recycle();
		}
		shareContent.recycle();
		footer.recycle();
		footerNew.recycle();

		return newbmp;
	}
	
	/**
	 * java重新绘制Bitmap 
	 * 
	 * @param head
	 * @param shareContent
	 * @return
	 */
	public static Bitmap toConformBitmapNoFoot(Bitmap head, Bitmap shareContent) {
		// With no footer, the height is the header plus the body, and the width comes from the
		// body alone, so a wider header is clipped.
		int height = head.getHeight();//头
		int shareContentWidth = shareContent.getWidth();//主体
		int shareContentHeight = shareContent.getHeight();
		
		//创建空白bitmap
		Bitmap newbmp = Bitmap.createBitmap(shareContentWidth, height + shareContentHeight, Bitmap.Config.ARGB_8888);
		//创建画板对象
		Canvas cv = new Canvas(newbmp);
		if(head!=null){
			cv.drawBitmap(head, 0, 0, null);
		}
		cv.drawBitmap(shareContent, 0, height, null);

		// 保存
		cv.save(Canvas.ALL_SAVE_FLAG);
		cv.restore();
		// Both inputs are recycled, and only the returned bitmap stays valid.
		head.recycle();
		shareContent.recycle();

		return newbmp;
	}

}
