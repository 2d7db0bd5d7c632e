package com.zensavia.readingclub.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Display sizes, the cache folder, picture files made smaller before upload, and the search
 * section titles.
 */
public class SystemUtils {

	/** JPEG quality of the pictures written here. */
	private static final int JPEG_QUALITY = 90;

	/** dp in pixels, rounded. */
	public static int dipToPixel(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Pixels in dp, rounded. */
	public static int px2dip(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The app's external cache folder, or its internal one when there is no external storage. */
	public static String getExternalCachePath(Context context) {
		File dir = context.getExternalCacheDir();
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Writes the picture at srcPath to dstPath as a JPEG no larger than maxWidth x maxHeight,
	 * keeping its shape (a smaller picture keeps its size). False when the source cannot be read
	 * or the copy not written.
	 */
	public static boolean compressBitmapFile(String dstPath, String srcPath, int maxWidth, int maxHeight) {
		return compressBitmapFile(dstPath, srcPath, maxWidth, maxHeight, false);
	}

	/**
	 * As compressBitmapFile(dstPath, srcPath, maxWidth, maxHeight); with deleteSrc the source file
	 * (a scratch copy) is deleted once the copy is written.
	 */
	public static boolean compressBitmapFile(String dstPath, String srcPath, int maxWidth, int maxHeight,
			boolean deleteSrc) {
		BitmapFactory.Options bounds = readBounds(srcPath);
		if (bounds == null) {
			return false;
		}
		float scale = Math.min(1f, Math.min((float) maxWidth / bounds.outWidth, (float) maxHeight / bounds.outHeight));
		boolean written = writeScaled(dstPath, srcPath, bounds, scale);
		if (written && deleteSrc && !new File(srcPath).getAbsolutePath().equals(new File(dstPath).getAbsolutePath())) {
			new File(srcPath).delete();
		}
		return written;
	}

	/**
	 * Writes the picture at srcPath to dstPath as a JPEG for an article: within maxWidth x
	 * maxHeight, except that a long picture (taller than the box's shape) is only narrowed to
	 * maxWidth, so it stays readable. Returns dstPath, the picture's src for the article page, or
	 * "" when it could not be made.
	 */
	public static String dealLongBitmap(String dstPath, String srcPath, int maxWidth, int maxHeight) {
		BitmapFactory.Options bounds = readBounds(srcPath);
		if (bounds == null) {
			return "";
		}
		float scale;
		if ((float) bounds.outHeight / bounds.outWidth > (float) maxHeight / maxWidth) {
			scale = Math.min(1f, (float) maxWidth / bounds.outWidth);
		} else {
			scale = Math.min(1f, Math.min((float) maxWidth / bounds.outWidth, (float) maxHeight / bounds.outHeight));
		}
		return writeScaled(dstPath, srcPath, bounds, scale) ? dstPath : "";
	}

	/**
	 * Writes the middle square of the picture at srcPath to dstPath as a size x size JPEG (a
	 * picture narrower than size keeps its shorter side). False when it could not be made.
	 */
	public static boolean centerSquareScaleBitmap(String dstPath, String srcPath, int size) {
		BitmapFactory.Options bounds = readBounds(srcPath);
		if (bounds == null) {
			return false;
		}
		int side = Math.min(bounds.outWidth, bounds.outHeight);
		int target = Math.min(size, side);
		Bitmap bitmap = decode(srcPath, sampleSize((float) target / side));
		if (bitmap == null) {
			return false;
		}
		int decodedSide = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - decodedSide) / 2,
				(bitmap.getHeight() - decodedSide) / 2, decodedSide, decodedSide);
		Bitmap scaled = decodedSide == target ? square : Bitmap.createScaledBitmap(square, target, target, true);
		return writeJpeg(dstPath, scaled);
	}

	/**
	 * The size to ask for a picture of width x height shown large: narrowed to the screen width
	 * keeping its shape, or as it is when it fits. Keys "width" and "height"; 0 and 0 when the size
	 * is unknown (the picture is then asked for as stored).
	 */
	public static Map<String, Object> computeBigPictureSize(int width, int height) {
		Map<String, Object> size = new HashMap<String, Object>();
		if (width <= 0 || height <= 0) {
			width = 0;
			height = 0;
		} else {
			int maxWidth = DipUtil.getScreenWidth();
			if (width > maxWidth) {
				height = Math.round((float) height * maxWidth / width);
				width = maxWidth;
			}
		}
		size.put("width", width);
		size.put("height", height);
		return size;
	}

	/** The name of a home search result section by its type. */
	public static String getTypeTitle(int type) {
		switch (type) {
			case 1:
				return "图书";
			case 2:
				return "书单";
			case 3:
				return "书友";
			case 4:
				return "日志";
			case 5:
				return "帖子";
			case 6:
				return "专题";
			case 7:
				return "更多搜索";
			case 8:
				return "搜索历史";
			default:
				return "";
		}
	}

	/** The picture's size without decoding it; null when the file is not a readable picture. */
	private static BitmapFactory.Options readBounds(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		return options;
	}

	/** The largest power of two no greater than 1 / scale. */
	private static int sampleSize(float scale) {
		int sample = 1;
		while (sample * 2 * scale <= 1f) {
			sample *= 2;
		}
		return sample;
	}

	private static Bitmap decode(String path, int sampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Decodes srcPath near the scaled size, scales it exactly and writes it to dstPath. */
	private static boolean writeScaled(String dstPath, String srcPath, BitmapFactory.Options bounds, float scale) {
		Bitmap bitmap = decode(srcPath, sampleSize(scale));
		if (bitmap == null) {
			return false;
		}
		int width = Math.max(1, Math.round(bounds.outWidth * scale));
		int height = Math.max(1, Math.round(bounds.outHeight * scale));
		if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
			bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		}
		return writeJpeg(dstPath, bitmap);
	}

	private static boolean writeJpeg(String path, Bitmap bitmap) {
		return FileHelper.writeBitmap(path, bitmap, Bitmap.CompressFormat.JPEG, JPEG_QUALITY);
	}
}
