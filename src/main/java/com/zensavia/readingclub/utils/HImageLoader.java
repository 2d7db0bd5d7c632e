package com.zensavia.readingclub.utils;

import android.text.TextUtils;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.config.MyConfig;

/**
 * Loads and shows pictures with the image loader, and forms their URLs.
 * <p>
 * URLs, as the media server serves them:
 * <ul>
 * <li>A picture name from the server is a path under the media root ("12/Book/20150301.jpg",
 * "share_icon.png") and is served at {@link MyConfig#MEDIA_SERVER_PORT} + name, e.g.
 * http://media.bookserver.example/12/Book/20150301.jpg.</li>
 * <li>Head and space pictures: a bare file name (no '/') lies in the user's folder,
 * MEDIA_SERVER_PORT + userId + "/" + name; a name with a '/' is a path under the root as above.</li>
 * <li>A size is asked with the query "?w=W&amp;h=H" (both above 0): the picture scaled, keeping its
 * shape, to cover W x H and cropped to exactly W x H around its centre. Without the query the
 * picture comes as stored. Square pictures ask for w = h.</li>
 * <li>A name that is already a URL (holds "://": http, https, file...) is used as it is, with no
 * size added; a name starting with '/' is a local file and becomes "file://" + name; a null or
 * empty name gives "" (the loader then shows the options' default picture).</li>
 * </ul>
 */
public class HImageLoader {
	private static HImageLoader mInstance;

	private HImageLoader() {
	}

	/**
	 * Configures the image loader from the application once; later calls return the same object.
	 * The display methods call it themselves.
	 */
	public static synchronized HImageLoader init() {
		if (mInstance == null) {
			ImageLoader loader = ImageLoader.getInstance();
			if (!loader.isInited()) {
				ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(MyApplication.getApplication())
						.threadPriority(Thread.NORM_PRIORITY - 2)
						.tasksProcessingOrder(QueueProcessingType.LIFO)
						.diskCacheFileNameGenerator(new Md5FileNameGenerator())
						.diskCacheSize(50 * 1024 * 1024)
						.defaultDisplayImageOptions(createOptions(0, 0))
						.build();
				loader.init(config);
			}
			mInstance = new HImageLoader();
		}
		return mInstance;
	}

	public static ImageLoader getImageLoader() {
		init();
		return ImageLoader.getInstance();
	}

	/** Empties the memory and disk caches (call off the main thread). */
	public void clearCache() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
	}

	/**
	 * Forgets what is cached for a picture (a local file path or a URL), so a file written again
	 * at the same path is read anew.
	 */
	public void removeItemFileCache(String path) {
		String uri = toUrl(path);
		if (uri.length() == 0) {
			return;
		}
		MemoryCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getMemoryCache());
		DiskCacheUtils.removeFromCache(uri, ImageLoader.getInstance().getDiskCache());
	}

	/**
	 * Display options: defRecId (a drawable or colour resource) is shown while loading, for an
	 * empty URL and on failure, 0 for none; duration is a fade-in time in ms, 0 for none.
	 */
	public static DisplayImageOptions createOptions(int defRecId, int duration) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true);
		if (defRecId != 0) {
			builder.showImageOnLoading(defRecId).showImageForEmptyUri(defRecId).showImageOnFail(defRecId);
		}
		if (duration > 0) {
			builder.displayer(new FadeInBitmapDisplayer(duration));
		}
		return builder.build();
	}

	public static void displayImage(String uri, ImageView iv, DisplayImageOptions options) {
		getImageLoader().displayImage(toUrl(uri), iv, options);
	}

	public static void displayImage(String uri, ImageView iv, DisplayImageOptions options,
			ImageLoadingListener listener) {
		getImageLoader().displayImage(toUrl(uri), iv, options, listener);
	}

	/** Decodes the picture for a width x height pixel view; 0 takes the view's own size. */
	public static void displayImage(String uri, ImageView iv, DisplayImageOptions options, int width, int height) {
		if (width > 0 && height > 0) {
			getImageLoader().displayImage(toUrl(uri), new ImageViewAware(iv), options,
					new ImageSize(width, height), null, null);
		} else {
			displayImage(uri, iv, options);
		}
	}

	/** Shows a local picture file. */
	public static void setBitmapFile(String path, ImageView iv, DisplayImageOptions options) {
		displayImage(path, iv, options);
	}

	/**
	 * Shows a user's head picture: defRecId as in createOptions (0: the default head), duration
	 * the fade-in time, width and height the view size in pixels (0: the view's own).
	 */
	public static void setHeadIcon(ImageView iv, int userId, String picture, int defRecId, int duration,
			int width, int height) {
		if (defRecId == 0) {
			defRecId = R.drawable.childadd_default;
		}
		displayImage(getHeadUrl(userId, picture), iv, createOptions(defRecId, duration), width, height);
	}

	/** Loads a picture as a bitmap for the listener, without a view. */
	public static void loadImge(String uri, ImageLoadingListener listener) {
		getImageLoader().loadImage(toUrl(uri), listener);
	}

	/** A picture as stored. */
	public static String getImgUrl(String name) {
		return toUrl(name);
	}

	/** A book cover as stored. */
	public static String getBookImgUrl(String pic) {
		return toUrl(pic);
	}

	/** A picture at width x height pixels. */
	public static String getBookImgUrl2(String pic, int width, int height) {
		return sizedUrl(pic, width, height);
	}

	/** A picture of a note at width x height pixels. */
	public static String getNoteImgUrl(String name, int width, int height) {
		return sizedUrl(name, width, height);
	}

	/** A square picture of size x size pixels. */
	public static String getSquareImgUrl(String name, int size) {
		return sizedUrl(name, size, size);
	}

	/** A user's head picture. */
	public static String getHeadUrl(int userId, String picture) {
		return userUrl(userId, picture);
	}

	/** The cover picture of a user's space. */
	public static String getSpaceUrl(int userId, String picture) {
		return userUrl(userId, picture);
	}

	private static String userUrl(int userId, String name) {
		if (TextUtils.isEmpty(name) || name.contains("/")) {
			return toUrl(name);
		}
		return MyConfig.MEDIA_SERVER_PORT + userId + "/" + name;
	}

	private static String sizedUrl(String name, int width, int height) {
		String url = toUrl(name);
		if (url.startsWith(MyConfig.MEDIA_SERVER_PORT) && !isUrl(name) && width > 0 && height > 0) {
			url += "?w=" + width + "&h=" + height;
		}
		return url;
	}

	private static boolean isUrl(String name) {
		return name.contains("://");
	}

	private static String toUrl(String name) {
		if (TextUtils.isEmpty(name)) {
			return "";
		}
		if (isUrl(name)) {
			return name;
		}
		if (name.startsWith("/")) {
			return "file://" + name;
		}
		return MyConfig.MEDIA_SERVER_PORT + name;
	}
}
