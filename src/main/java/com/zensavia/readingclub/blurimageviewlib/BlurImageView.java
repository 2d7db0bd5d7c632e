package com.zensavia.readingclub.blurimageviewlib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.utils.HImageLoader;

/**
 * 模糊背景: holds an ImageView (full_blur_image_view_image) filling it, that shows a picture
 * loaded from a URL blurred. The picture is shrunk by the blur factor and drawn stretched back,
 * so a larger factor gives a stronger blur.
 */
public class BlurImageView extends RelativeLayout {

	private final ImageView mImageView;
	private int mBlurFactor = 10;

	public BlurImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mImageView = new ImageView(context);
		mImageView.setId(R.id.full_blur_image_view_image);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		addView(mImageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBlurFactor(int blurFactor) {
		mBlurFactor = Math.max(1, blurFactor);
	}

	public void setBlurImageByUrl(String url) {
		HImageLoader.loadImge(url, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage == null) {
					return;
				}
				// Each side shrinks to 4/factor of its size, e.g. a 300 px wide cover to 24 px at
				// factor 50.
				int width = Math.max(1, Math.min(loadedImage.getWidth(), loadedImage.getWidth() * 4 / mBlurFactor));
				int height = Math.max(1, Math.min(loadedImage.getHeight(), loadedImage.getHeight() * 4 / mBlurFactor));
				mImageView.setImageBitmap(Bitmap.createScaledBitmap(loadedImage, width, height, true));
			}
		});
	}
}
