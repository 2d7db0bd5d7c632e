package com.zensavia.readingclub.activity.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.DialogUtil;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.FilePaths;
import com.zensavia.readingclub.utils.QrcodeUtil;
import com.zensavia.readingclub.widget.TPopupWindow;

import java.io.File;

/**
 * A screen that takes one picture from the camera or the gallery, optionally cropped, and hands
 * its file path to onPictureChoosed. choosePhoto offers both; subclasses may replace the gallery
 * (launchPictureChoose), the camera's file (getCameraSaveFilePath) and the crop settings
 * (onSetCropExtra).
 */
public abstract class ChoosePhotoActivity extends BaseBackActivity {
	private static final int REQUEST_CAMERA = 3101;
	private static final int REQUEST_PICTURE = 3102;
	private static final int REQUEST_CROP = 3103;

	private boolean mCrop;
	/** Where the camera writes the picture it takes. */
	private String mCameraFilePath;
	/** Where the crop screen writes the cropped picture. */
	private String mCropFilePath;

	/** Offers the camera and the gallery in a popup at the bottom; bCrop crops the chosen picture. */
	protected void choosePhoto(View v, final boolean bCrop) {
		View view = LayoutInflater.from(this).inflate(R.layout.popup_choosephoto, null);
		final TPopupWindow popup = new TPopupWindow(this);
		popup.setContentView(view);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View item) {
				popup.dismiss();
				if (item.getId() == R.id.tvCamera) {
					launchCamera(bCrop, true);
				} else if (item.getId() == R.id.tvAlbum) {
					launchPictureChoose(bCrop);
				}
			}
		};
		view.findViewById(R.id.tvCamera).setOnClickListener(listener);
		view.findViewById(R.id.tvAlbum).setOnClickListener(listener);
		view.findViewById(R.id.tvCancel).setOnClickListener(listener);
		view.findViewById(R.id.popup_topview).setOnClickListener(listener);
		popup.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Takes a picture into getCameraSaveFilePath(). With bCheckCamera a camera that cannot be
	 * opened gets a notice instead.
	 */
	protected void launchCamera(boolean bCrop, boolean bCheckCamera) {
		if (bCheckCamera && !ExitUtil.isCameraCanUse()) {
			DialogUtil.showAlertDialog(this);
			return;
		}
		mCrop = bCrop;
		mCameraFilePath = getCameraSaveFilePath();
		File file = new File(mCameraFilePath);
		file.getParentFile().mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	/** Picks one picture from the gallery. */
	protected void launchPictureChoose(boolean bCrop) {
		mCrop = bCrop;
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, REQUEST_PICTURE);
	}

	protected String getCameraSaveFilePath() {
		return FilePaths.getCameraSaveFilePath();
	}

	/** Receives the chosen picture's file path and its file name. */
	protected void onPictureChoosed(String filePath, String displayName) {
	}

	/** Sets up the crop screen: it writes a JPEG to the "output" file. */
	protected void onSetCropExtra(Intent intent) {
		intent.putExtra("crop", "true");
		intent.putExtra("return-data", false);
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("output", Uri.fromFile(new File(FilePaths.getPictureChooseFilePath())));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("choosePhotoCrop", mCrop);
		outState.putString("choosePhotoCameraFilePath", mCameraFilePath);
		outState.putString("choosePhotoCropFilePath", mCropFilePath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCrop = savedInstanceState.getBoolean("choosePhotoCrop", mCrop);
		mCameraFilePath = savedInstanceState.getString("choosePhotoCameraFilePath", mCameraFilePath);
		mCropFilePath = savedInstanceState.getString("choosePhotoCropFilePath", mCropFilePath);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case REQUEST_CAMERA:
			choosed(Uri.fromFile(new File(mCameraFilePath)), mCameraFilePath);
			break;
		case REQUEST_PICTURE:
			if (data != null && data.getData() != null) {
				choosed(data.getData(), QrcodeUtil.getPath(this, data.getData()));
			}
			break;
		case REQUEST_CROP:
			onPictureChoosed(mCropFilePath, new File(mCropFilePath).getName());
			break;
		}
	}

	private void choosed(Uri uri, String path) {
		if (path == null) {
			return;
		}
		if (mCrop) {
			Intent intent = new Intent("com.android.camera.action.CROP");
			intent.setDataAndType(uri, "image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			onSetCropExtra(intent);
			Uri output = intent.getParcelableExtra("output");
			mCropFilePath = output.getPath();
			try {
				startActivityForResult(intent, REQUEST_CROP);
				return;
			} catch (ActivityNotFoundException e) {
				// No crop screen on this device: the picture is taken uncropped.
			}
		}
		onPictureChoosed(path, new File(path).getName());
	}
}
