// Stands in for the zxing scanner library's CaptureActivity: the camera is a device, so frames come from picture files held up to CameraManager, and each is decoded with zxing core and handed to handleResult.
package com.wsh.base.lib.zxing;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.wsh.base.lib.zxing.camera.CameraManager;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.utils.ExitUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.EnumMap;
import java.util.Map;

/**
 * The scanning screen. When the device refuses the camera it closes at once with the result
 * extra DisallowedCamera = 1. While it shows, the camera is open and one frame at a time is
 * decoded; a frame without a code is skipped and the next one is taken. After a code is read the screen
 * waits for restartPreview, unless setMoreActivityOpen(true) keeps it reading one code after
 * another. Subclasses pick their layout by overriding setContentView(int).
 */
public abstract class CaptureActivity extends BaseActivity implements CameraManager.FrameCallback {

	/** The request code of the picture chooser that showFileChooser opens. */
	private static final int REQUEST_CHOOSE_FILE = 888;

	/** Longest side, in pixels, a picture is scaled down to before decoding. */
	private static final int MAX_DECODE_SIZE = 1200;

	private boolean moreActivityOpen;

	/** Called on the main thread with the text of each code read. */
	public abstract void handleResult(String result);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sweepcode);
		CameraManager.init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!ExitUtil.isCameraCanUse()) {
			// The device refuses the camera: the calling screen reads this and tells the user.
			Intent data = new Intent();
			data.putExtra("DisallowedCamera", 1);
			setResult(RESULT_OK, data);
			finish();
			return;
		}
		CameraManager.get().openDriver();
		restartPreview();
	}

	@Override
	protected void onPause() {
		CameraManager.get().closeDriver();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
	}

	/** True keeps reading codes after each result without waiting for restartPreview. */
	public void setMoreActivityOpen(boolean open) {
		moreActivityOpen = open;
	}

	/** Takes the next frame for decoding. */
	public void restartPreview() {
		CameraManager.get().requestPreviewFrame(this);
	}

	@Override
	public void onFrame(String picturePath) {
		final Result result = scanningImage(picturePath);
		if (result == null) {
			restartPreview();
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity == null) {
					return;
				}
				handleResult(result.getText());
				if (moreActivityOpen) {
					restartPreview();
				}
			}
		});
	}

	/** Opens a picture chooser; the chosen picture comes back to onActivityResult as request 888. */
	public void showFileChooser() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(Intent.createChooser(intent, "选择二维码图片"), REQUEST_CHOOSE_FILE);
	}

	/** Reads a bar code or QR code from the picture file at path; null when there is none. */
	public Result scanningImage(String path) {
		if (path == null) {
			return null;
		}
		byte[] data;
		try {
			data = Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_DECODE_SIZE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(
					new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
		} catch (ReaderException e) {
			return null;
		}
	}
}
