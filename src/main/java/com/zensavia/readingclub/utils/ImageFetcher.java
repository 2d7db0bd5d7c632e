package com.zensavia.readingclub.utils;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads the pictures of a picture wall through HImageLoader: each picture is decoded for about
 * imageSize pixels, with the loading image shown until it arrives.
 */
public class ImageFetcher {

	private final int mImageSize;
	private int mLoadingImage = 0;

	public ImageFetcher(Context context, int imageSize) {
		mImageSize = imageSize;
	}

	/** The drawable shown while a picture loads and when it fails. */
	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	/** true pauses the loading (the screen is leaving), false lets it go on. */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		if (exitTasksEarly) {
			HImageLoader.getImageLoader().pause();
		} else {
			HImageLoader.getImageLoader().resume();
		}
	}

	public void loadImage(String url, ImageView imageView) {
		HImageLoader.displayImage(url, imageView, HImageLoader.createOptions(mLoadingImage, 0), mImageSize, mImageSize);
	}
}
