/*
 * Shows a full-screen, swipeable pager of images, given as URLs or local file paths, with a
 * "current/total" title. Tapping a photo closes the screen, and a long press offers to save the
 * visible image to external storage. When the caller passes a total count larger than the list it
 * supplies, selecting the last loaded page fetches the next batch from the server. The batch is
 * decoded, appended to the pager and handed to the book info page if that page is open.
 * mLoadingPage is shared between onPageSelected and the request callbacks so that only one fetch
 * runs at a time.
 */
package com.zensavia.readingclub.activity.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoInsidePageActivity;
import com.zensavia.readingclub.adapter.CommonPagerAdapter;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Base64;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MessageGZIP;
import com.zensavia.readingclub.widget.CustomToast;
import com.zensavia.readingclub.widget.SingleChoosePopup;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.rong.photoview.PhotoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LookPhotoActivity extends BaseActivity implements ViewPager.OnPageChangeListener
{
	private TextView mTextViewTitle;
	
	public static final void launch(Context context, String picurl, ArrayList<String> urls)
	{
		Intent intent = new Intent(context, LookPhotoActivity.class);
		intent.putExtra("picurl", picurl);
		intent.putStringArrayListExtra("urls", urls);
		context.startActivity(intent);
	}
	
	public static final void launch(Context context, String picurl, ArrayList<String> urls, int bookId, int totalCount)
	{
		Intent intent = new Intent(context, LookPhotoActivity.class);
		intent.putExtra("picurl", picurl);
		intent.putStringArrayListExtra("urls", urls);
		intent.putExtra("bookId", bookId);
		intent.putExtra("totalCount", totalCount);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lookphoto);

		mTextViewTitle = (TextView) findViewById(R.id.title_txt);		
		
		String picurl = getIntent().getStringExtra("picurl");
		List<String> urls = getIntent().getStringArrayListExtra("urls");
		bookId = getIntent().getIntExtra("bookId", 0);
		mTotalCount = getIntent().getIntExtra("totalCount", 0);
		// Without a list extra, the pager shows just picurl, or nothing if picurl is empty too.
		if(urls==null) {
			urls = new ArrayList<String>();
			if(!TextUtils.isEmpty(picurl))urls.add(picurl);
		}
		
		mViewPager = (ViewPager) findViewById(R.id.vp);
		mAdapter = new MyAdapter();
		mAdapter.mUrls.addAll(urls);
		mViewPager.setOnPageChangeListener(this);
		mViewPager.setAdapter(mAdapter);
		if(!TextUtils.isEmpty(picurl)){
			// indexOf returns -1 when picurl is not in the list; ViewPager clamps that to the
			// first page.
			mViewPager.setCurrentItem(urls.indexOf(picurl));
		}
		// A positive mTotalCount wins over the loaded count. For example, picurl as the second of
		// 5 urls with totalCount 40 gives "2/40", and with no totalCount it gives "2/5".
		mTextViewTitle.setText((mViewPager.getCurrentItem()+1)+"/"+(mTotalCount>0?mTotalCount:mAdapter.getCount()));
	}

	/**
	 * Pages come from mUrls, which onCreate fills first and queryBookInPage later appends to; a
	 * tap on any photo finishes the activity.
	 */
	private class MyAdapter extends CommonPagerAdapter implements View.OnClickListener
	{
		private final List<String> mUrls = new ArrayList<String>();
		
		@Override
		public void onClick(View v)
		{
			finish();
		}
		
		@Override
		protected View getView(View convertView, int position)
		{
			final ViewHolder holder;
			if (convertView == null)
			{
				// A holder is built only for a freshly inflated page and stored under tag_id, so
				// recycled pages reuse its listeners instead of adding new ones.
				convertView = LayoutInflater.from(LookPhotoActivity.this).inflate(R.layout.adapter_lookphoto, null);
				holder = new ViewHolder();
				holder.photoView = (PhotoView) convertView.findViewById(R.id.photo);
				holder.photoView.setOnClickListener(this);
				holder.photoView.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View arg0) {
						mSingleChoosePopup = new SingleChoosePopup(arg0.getContext());
						String []arrData = {"<font color=\"#FF5A60\">保存到相册</font>"};
						mSingleChoosePopup.setData("提示", arrData, true, new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								// The PNG is made from the view's drawing cache, so it holds what
								// the PhotoView renders, not the source file.
								holder.photoView.buildDrawingCache();  
							    Bitmap bitmap = holder.photoView.getDrawingCache(); 
							    ByteArrayOutputStream baos = new ByteArrayOutputStream();
							    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);  
							    byte[] bytes = baos.toByteArray();  
							    File dir = new File(Environment.getExternalStorageDirectory()+"/DCIM/Camera");
							    if(!dir.isFile() ) {
							    	dir.mkdir();
							    }
							    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.SIMPLIFIED_CHINESE);
							    
							    File file = new File(dir,sdf.format(new Date())+".png");
							    try {
							        FileOutputStream fos = new FileOutputStream(file);
							        
							        // The finally block closes the stream even if the write fails;
							        // the IOException still reaches the outer catch and shows the
							        // failure toast.
							        try {
							        	fos.write(bytes,0, bytes.length);
							        	fos.flush();
							        } finally {
							        	fos.close();
							        }
							        
							        // Asks the media scanner to index the new file so gallery apps
							        // list it.
							        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);  
								    Uri uri = Uri.fromFile(file);  
								    intent.setData(uri);
								    sendBroadcast(intent);
								    
								    CustomToast.showRightToast(activity, "保存成功");
							    } catch (FileNotFoundException e) {
							        e.printStackTrace();
							        CustomToast.showWorningToast(activity, "保存失败");
							    } catch (IOException e) {
							        e.printStackTrace();
							        CustomToast.showWorningToast(activity, "保存失败");
							    }
							}
						});
						
						mSingleChoosePopup.showAtLocation(arg0, Gravity.NO_GRAVITY, 0, 0);
						return true;
					}
				});
				holder.bar = (ProgressBar) convertView.findViewById(R.id.pBar);
				convertView.setTag(R.id.tag_id, holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag(R.id.tag_id);
			}
			// The placeholder is set first so a recycled page does not keep showing its previous
			// image while the new one loads.
			holder.photoView.setImageResource(R.drawable.pic_gride1);
			final String url = mUrls.get(position);
			if(!url.startsWith("http") && !url.startsWith("file://")) {
				HImageLoader.setBitmapFile(url, holder.photoView, HImageLoader.createOptions(0, 0));
				holder.bar.setVisibility(View.GONE);
			}else{
				HImageLoader.displayImage(url, holder.photoView, HImageLoader.createOptions(0, 0), holder);
			}
			return convertView;
		}
		/**
		 * Acts as the image loader's listener for one page: the bar shows on start and hides on
		 * complete, failure or cancel.
		 */
		class ViewHolder implements ImageLoadingListener
		{
			PhotoView photoView;
			ProgressBar bar;
			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				bar.setVisibility(View.GONE);
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				bar.setVisibility(View.GONE);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				bar.setVisibility(View.GONE);
			}
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{
				bar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public int getCount()
		{
			return mUrls.size();
		}
	}

	private MyAdapter mAdapter;
	private ViewPager mViewPager;
	
	@Override
	protected void initTitle()
	{
		super.initTitle(R.drawable.icon_back, 0, "设置", null, null);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mViewPager.post(new Runnable()
		{
			@Override
			public void run()
			{
			}
		});
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onClick(View v)
	{
		v.getId();
	}
	
	
	@Override
	public void onPageScrollStateChanged(int state)
	{
		
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		
	}
	
	private SingleChoosePopup mSingleChoosePopup;
	private int bookId = 0;
	/**
	 * Zero means the caller gave no total, which turns paging off.
	 */
	private int mTotalCount = 0;
	private boolean mLoadingPage = false;
	@Override
	public void onPageSelected(int position)
	{
		// For example, with mTotalCount 40 and 18 urls loaded, selecting position 17 gives
		// currentPage 18 == currentTotal 18 and starts a fetch; position 16 does not.
		int currentPage = position+1;
		int currentTotal = mAdapter.getCount();
		if(mTotalCount>0 && mTotalCount>currentTotal && currentPage==currentTotal && !mLoadingPage) {
			//请求接口
			queryBookInPage();
		}
		mTextViewTitle.setText(currentPage+"/"+(mTotalCount>0?mTotalCount:currentTotal));
	}
	
	private void queryBookInPage() {
		if(!XutilsHttpClient.isNetWorkAvaiable(this)){
			CustomToast.show(this, R.drawable.toast_worning,
					getResources().getString(R.string.check_network_error));
		}else {
			// The path carries bookId and the count already loaded; mLoadingPage keeps a second
			// fetch of the same batch from starting before this one returns.
			String url = "http://www.app-server.example:83/Reading.svc/queryBookInPage/"+bookId+"/"+mAdapter.getCount()+"/"+18;
			mLoadingPage = true;
			// A GET whose body is an empty JSON object; the path segments are bookId, the number
			// already loaded and a fixed 18.
			XutilsHttpClient.sendHttpJson(LookPhotoActivity.this, HttpRequest.HttpMethod.GET, url, new JsonObject().toString(), new RequestCallBack<String>() {
				
				@Override
				@SuppressWarnings("unchecked")
				public void onSuccess(ResponseInfo<String> arg0) {
					// The flag is cleared on both success and failure so that the next visit to
					// the last page can request again.
					mLoadingPage = false;
					if(activity != null){
						Map<String, Object> map = JsonUtil.jsonToMap(arg0.result);
						if(map != null){
							// Concatenating with "" turns a missing M into "null", so that case
							// falls to the failure toast. J is Base64 text of GZIP-compressed
							// JSON, which is decoded into a list of maps.
							if(("" + map.get("M")).equals("1001")){	
								String base64Str = "" + map.get("J");

								byte[] bytes = Base64.decode(base64Str);
								String jsonStr = MessageGZIP.uncompressToString(bytes, "UTF-8");
								//展示信息
								List<Map<String, Object>> listData = JsonUtil.jsonToList(jsonStr);	
								if(listData != null) {
									// New urls go after the existing ones, so positions already
									// shown keep their images.
									mAdapter.mUrls.addAll(getPictureUrl(listData));
									mAdapter.notifyDataSetChanged();
									
									// The other screen is reached through its static field and
									// gets the same raw list.
									if(BookInfoInsidePageActivity.bookInfoInsidePageActivity!=null) {
										BookInfoInsidePageActivity.bookInfoInsidePageActivity.updateData(listData);
									}
								}
							}
							else{
								CustomToast.showWorningToast(activity, "请求失败！");
							}
						}
					}
										
				}
				@Override
				public void onStart() {
					if(activity == null){
					}
				}
				
				@Override
				public void onFailure(HttpException arg0, String arg1) {
					// A failed request only clears the flag; no message is shown.
					mLoadingPage = false;
					if(activity == null){
					}
					
				}
			});
		}
	}
	@SuppressWarnings("unchecked")
	private ArrayList<String> getPictureUrl(List<Map<String, Object>> listData) {
		ArrayList<String> list = new ArrayList<String>();
		for(Map<String, Object> map : listData) {
			list.add(bigPicUrl(map));
		}
		return list;
	}
	private String bigPicUrl(Map<String, Object> map){
		return HImageLoader.getImgUrl(JsonUtil.getItemString(map, "fileName"));
	}
}
