package com.zensavia.readingclub.utils;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reading and writing picture files.
 */
public class FileHelper {

	/**
	 * The file's bytes as Base64 text on one line, as the server's picture data fields take them;
	 * "" when the path is empty or the file cannot be read.
	 */
	public static String base64Encode(String filePath) {
		if (filePath == null || filePath.length() == 0) {
			return "";
		}
		File file = new File(filePath);
		if (!file.isFile()) {
			return "";
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream((int) file.length());
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				bytes.write(buffer, 0, n);
			}
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			return "";
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes the bitmap to path (as PNG for a ".png" path, else as JPEG), making its folder;
	 * false when it could not be written.
	 */
	public static boolean saveBitmapToFile(String path, Bitmap bitmap) {
		boolean png = path.toLowerCase().endsWith(".png");
		return writeBitmap(path, bitmap, png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100);
	}

	/** Writes bitmap to path in format, making its folder; false when it could not be written. */
	static boolean writeBitmap(String path, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			return bitmap.compress(format, quality, out);
		} catch (IOException e) {
			return false;
		}
	}
}
