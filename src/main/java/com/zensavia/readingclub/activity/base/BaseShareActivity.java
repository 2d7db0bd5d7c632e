/*
 * Share sheet screen. launch serializes a map of share fields to JSON in the intent, and onCreate
 * reads them over built-in defaults into one ShareSDK ShareParams. A three-column grid of
 * platforms then shares those params on tap. For webpage shares the image loads asynchronously, is
 * saved and compressed to a file, and that file is attached to the params once ready. Cancel,
 * back, the top area and a platform tap all run the out animation before finishing. The activity
 * is the action listener for its platforms, reporting cancel and error by toast, and exposes
 * itself through a static field while alive.
 */
package com.zensavia.readingclub.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.ShareBookCardActivity;
import com.zensavia.readingclub.activity.bookcase.RecommendBooksActivity;
import com.zensavia.readingclub.activity.tabreading.ShareReadingActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.utils.FileHelper;
import com.zensavia.readingclub.utils.FilePaths;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;
import com.zensavia.readingclub.widget.CustomToast;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

public class BaseShareActivity extends BaseActivity implements
		PlatformActionListener {
	/**
	 * Set in onCreate and cleared in onDestroy so other screens can reach the live instance.
	 */
	public static BaseShareActivity baseShareActivity;
	private ShareGridAdapter mAdapter;
	private GridView mGridView;
	private Button btnCancel;
	private String title = "书友会分享";
	private String titleUrl;
	private String share_content = "书友会分享内容";
	private String imagePath;
	private String url;
	private ShareAnim mShareAnim;
	private View mShareConview, mShareView;
	private String filePath;
	private String comment = "分享";
	private String site = "示例";
	private String siteUrl = "www.app-host.example";
	private String venueName = "vename";
	private String venueDescription = "vedescrip";
	private Platform.ShareParams mShareParams;
	/**
	 * A value of 1, read from the map's onlyShareImage, switches to an image-only share.
	 */
	private int onlyShareImage=0;
	/**
	 * Card flag from the isCard extra; 1 makes a successful share log a TCAgent event.
	 */
	private int mIsCard=0;
	public static void launch(Activity activity, Map<String, Object> shareinfo) {
		Intent intent = new Intent(activity, BaseShareActivity.class);
		intent.putExtra("shareinfo", JsonUtil.objectToJson(shareinfo));
		activity.startActivity(intent);
	}
	/**
	 * Same as the two-argument launch, plus the isCard extra read in onCreate.
	 */
	public static void launch(Activity activity, Map<String, Object> shareinfo,int isCard) {
		Intent intent = new Intent(activity, BaseShareActivity.class);
		intent.putExtra("shareinfo", JsonUtil.objectToJson(shareinfo));
		intent.putExtra("isCard", isCard);
		activity.startActivity(intent);
	}

	/**
	 * Returns the map's value for key, or def when it is missing or empty, so absent fields keep
	 * their defaults.
	 */
	private String getItemString(Map<String, Object> map, String key, String def) {
		String result = JsonUtil.getItemString(map, key);
		return !TextUtils.isEmpty(result) ? result : def;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cleared before setContentView so BaseActivity skips the title bar lookup for this
		// layout.
		mHaveTitleView = false;
		setContentView(R.layout.activity_baseshare);
		baseShareActivity = this;
		Map<String, Object> map = JsonUtil.jsonToMap(getIntent()
				.getStringExtra("shareinfo"));
		// Defaults to 0 when the extra is absent.
		mIsCard = getIntent().getIntExtra("isCard", mIsCard);
		// With no shareinfo map the field defaults stay and onlyShareImage stays 0, so a webpage
		// share is built.
		if (map != null) {
			title = getItemString(map, "title", title);
			titleUrl = getItemString(map, "titleUrl", titleUrl);
			share_content = getItemString(map, "share_content", share_content);
			imagePath = getItemString(map, "imagePath", imagePath);
			url = getItemString(map, "url", url);
			filePath=getItemString(map, "filePath", filePath);
			comment=getItemString(map,"comment",comment);
			site=getItemString(map,"site",site);
			siteUrl=getItemString(map,"siteUrl",siteUrl);
			venueName=getItemString(map,"venueName",venueName);
			venueDescription=getItemString(map,"venueDescription",venueDescription);
			onlyShareImage=JsonUtil.getItemInt(map, "onlyShareImage");
		}
		mShareParams = new Platform.ShareParams();
		// Image-only mode sets just the image path and types; title, text and url are left unset.
		if(onlyShareImage==1){
			mShareParams.setImagePath(imagePath);
			mShareParams.setShareType(Platform.SHARE_IMAGE);
			mShareParams.setContentType(Platform.SHARE_IMAGE);
		}else{
			mShareParams.setTitle(title);
			mShareParams.setSite(site);
			mShareParams.setTitleUrl(url);// 标题的超链接
			mShareParams.setText(share_content);
			mShareParams.setUrl(url);
			mShareParams.setComment(comment);
			mShareParams.setSiteUrl(url);
			mShareParams.setVenueName(venueName);
			mShareParams.setVenueDescription(venueDescription);
			mShareParams.setShareType(Platform.SHARE_WEBPAGE);
			mShareParams.setContentType(Platform.SHARE_WEBPAGE);
			// The image loads asynchronously, so a share started before it completes goes out
			// without it.
			HImageLoader.loadImge(imagePath, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					Log.v(TAG, "share start loadimg");
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					Log.w(TAG, "share failed loadimg");
				}
				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap bmp) {
					Log.i(TAG, "share complete loadimg");
					// The bitmap is written to the camera save path and compressed with
					// SystemUtils into the share path, and that file becomes the image path, file
					// path and image data.
					if (bmp != null) {
						String srcPath = FilePaths.getCameraSaveFilePath();
						String dstPath = FilePaths.getShareFilePath();
						FileHelper.saveBitmapToFile(srcPath, bmp);
						SystemUtils.compressBitmapFile(dstPath, srcPath, 120,
								120, true);
						mShareParams.setImagePath(dstPath);
						mShareParams.setFilePath(dstPath);
						mShareParams.setImageData(BitmapFactory.decodeFile(dstPath));
					}
				}
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					Log.w(TAG, "share cancelled loadimg");
				}
			});
		}
		mGridView = (GridView) findViewById(R.id.gridview);
		// With the adapter's five platforms this gives a row of three and a row of two.
		mGridView.setNumColumns(3);
		mAdapter = new ShareGridAdapter();
		mGridView.setAdapter(mAdapter);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		// Tapping the top area closes the sheet the same way Cancel does.
		findViewById(R.id.top).setOnClickListener(this);
		inShare();
	}

	private void inShare() {
		mShareConview = findViewById(R.id.shareconview);
		mShareView = findViewById(R.id.shareview);
		// Both views start invisible until ShareAnim.inAnim runs 10 ms later from the view's
		// queue.
		mShareConview.setVisibility(View.INVISIBLE);
		mShareView.setVisibility(View.INVISIBLE);
		// Consumes every touch on the sheet container so none is passed on.
		mShareConview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		mShareAnim = new ShareAnim(mShareConview, mShareView);
		mShareConview.postDelayed(new Runnable() {
			@Override
			public void run() {
				mShareAnim.inAnim();
			}
		}, 10);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tells the card and reading share screens, when alive, to show their close buttons again.
		if(ShareBookCardActivity.shareBookCardActivity!=null){
			ShareBookCardActivity.shareBookCardActivity.showCloseBtn();
		}
		if(ShareReadingActivity.shareReadingActivity!=null){
			ShareReadingActivity.shareReadingActivity.showCloseBtn();
		}
		baseShareActivity=null;
	}

	// 退出
	private void stop() {
		// Plays the out animation and finishes 500 ms later, hiding top just before finish.
		mShareAnim.outAnim();
		mShareConview.postDelayed(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.top).setVisibility(View.GONE);
				finish();
			}
		}, 500);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top:
		case R.id.btnCancel:
			stop();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * Shows a toast naming the platform whose share was cancelled; a null platform is ignored.
	 */
	@Override
	public void onCancel(Platform platform, int action) {
		if (this == null || platform == null)
			return;
		CustomToast.showWorningToast(this, platform.getName() + "分享已取消");
	}

	/**
	 * On success, logs a TCAgent event for card shares and finishes the recommend-books screen if
	 * it is open; no toast is shown.
	 */
	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> result) {
		if (this == null || platform == null)
			return;
		if(mIsCard == 1){
			TCAgent.onEvent(this, "书评卡片分享成功", platform.getName());
		}
		if(RecommendBooksActivity.recommendBooksActivity!=null){
			RecommendBooksActivity.recommendBooksActivity.finish();
		}
	}

	/**
	 * Shows a failure toast naming the platform.
	 */
	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		if (this == null || platform == null)
			return;
		CustomToast.showWorningToast(this, platform.getName() + "分享失败");
	}

	/**
	 * Holds five ShareSDK platforms in fixed order, each with this activity as its action
	 * listener, so results arrive in onCancel, onComplete and onError.
	 */
	private class ShareGridAdapter extends BaseListAdapter<Platform> {
		public ShareGridAdapter() {
			addItem(ShareSDK.getPlatform(BaseShareActivity.this, "Wechat"));
			addItem(ShareSDK.getPlatform(BaseShareActivity.this,
					"WechatMoments"));
			addItem(ShareSDK.getPlatform(BaseShareActivity.this, "SinaWeibo"));
			addItem(ShareSDK.getPlatform(BaseShareActivity.this, "QQ"));
			addItem(ShareSDK.getPlatform(BaseShareActivity.this, "QZone"));
			for (Platform platform : mDataList) {
				platform.setPlatformActionListener(BaseShareActivity.this);
			}
		}
		@Override
		protected int getLayoutId() {
			return R.layout.adapter_grideshare_item;
		}
		@Override
		protected BaseListAdapter<Platform>.AbsViewHolder setViewHolder(
				View view) {
			return new ViewHolder(view);
		}

		/**
		 * Looks up the drawable named logo_ plus the lower-cased platform name, so Wechat gives
		 * logo_wechat; a null platform or name returns null, leaving no top icon.
		 */
		private Drawable getIcon(Platform plat) {
			Drawable icon = null;
			if (plat == null)
				return icon;
			String platName = plat.getName();
			if (platName == null)
				return icon;
			String icName = "logo_" + plat.getName();
			int icId = com.mob.tools.utils.R
					.getBitmapRes(BaseShareActivity.this, icName
							.toLowerCase());
			icon = BaseShareActivity.this.getResources().getDrawable(icId);
			return icon;
		}

		/**
		 * Resolves the string resource ssdk_ plus the platform name, such as ssdk_QQ, for the
		 * label; a null platform or name gives an empty string.
		 */
		private String getName(Platform plat) {
			String platName = "";
			if (plat == null)
				return platName;
			platName = plat.getName();
			if (platName == null)
				return platName = "";
			int rId = com.mob.tools.utils.R.getStringRes(BaseShareActivity.this,
					String.format("ssdk_%s", plat.getName()));
			platName = BaseShareActivity.this.getString(rId);
			return platName;
		}

		/**
		 * Binds one platform to a button; a tap shares mShareParams on that platform and closes
		 * the sheet without waiting for the result.
		 */
		private class ViewHolder extends BaseListAdapter<Platform>.AbsViewHolder
				implements View.OnClickListener {
			Button btn;
			Platform platform;
			@Override
			public void onClick(View v) {
				// Does nothing until setValue has bound a platform.
				if (platform != null) {
					platform.share(mShareParams);
					stop();
				}
			}
			public ViewHolder(View view) {
				super();
				btn = (Button) view.findViewById(R.id.btn);
				btn.setOnClickListener(this);
			}
			@Override
			public void setValue(Platform item) {
				platform = item;
				if (item != null) {
					btn.setText(getName(item));
					btn.setCompoundDrawablesWithIntrinsicBounds(null, getIcon(item), null, null);
				}
			}
		}
	}
	/**
	 * Back closes the sheet with the out animation instead of finishing at once.
	 */
	@Override
	public void onBackPressed() {
		stop();
	}
}
