/*
 * Feeds a poster ViewPager that appears to loop without end over a list of poster maps. getCount
 * reports Integer.MAX_VALUE pages for any non-empty list, and getPosition folds each pager
 * position back to a list index with a modulo. Views are cached by pager position in a SparseArray
 * and dropped when the pager destroys that page. Page selection updates the optional title and
 * focus indicator, and clicks dispatch on the poster's "type" to the matching screen. setData
 * replaces the list and, through notifyDataSetChanged, resizes the indicator.
 */
package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.booklist.ActivityBooklistActivity;
import com.zensavia.readingclub.activity.booklist.BookListInfoActivity;
import com.zensavia.readingclub.activity.note.WebNoteActivity;
import com.zensavia.readingclub.activity.showpicture.ShowPicturesActivity;
import com.zensavia.readingclub.activity.specialtopics.SinglePersonalColumnActivity;
import com.zensavia.readingclub.activity.specialtopics.SingleSpecialTopicActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussDetailsActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.MyLog;
import com.zensavia.readingclub.widget.autoscrollview.ViewPagerFocusView;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;
import java.util.Map;

/**
 * 首页Viewpage adapter
 */
public class ImageViewAdapter extends PagerAdapter implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Page indicator. It may be null, in which case count and index updates are skipped.
	 */
	private final ViewPagerFocusView mFocusView;

	/**
	 * Constant true, so getCount always takes the looping branch.
	 */
	private final boolean isloop = true;// 是否为无线循环

	/**
	 * 海报标题标题
	 */
	private final TextView mPosterTitle;

	/**
	 * 缓存图片
	 */
	private final SparseArray<View> mSparseArray = new SparseArray<View>();

	/**
	 * 用于驱动viewpage海报的容器
	 */
	private List<Map<String, Object>> mList;

	/**
	 * @param mFocusView
	 *            焦点View（如果为null则不使用改功能）
	 * */
	public ImageViewAdapter(ViewPagerFocusView mFocusView,
			TextView tvPosterTitle) {
		this.mFocusView = mFocusView;
		this.mPosterTitle = tvPosterTitle;
	}

	@Override
	public void onClick(View v) {

		// getView stores the poster map under R.id.tag_id. A view without that tag ignores the
		// click.
		if (v.getTag(R.id.tag_id) != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) v
					.getTag(R.id.tag_id);
			// "type" selects the screen and "contentId" the record to open. An unlisted type logs
			// the analytics event and does nothing else.
			int type = JsonUtil.getItemInt(map, "type");
			int contentId = JsonUtil.getItemInt(map, "contentId");
			TCAgent.onEvent(v.getContext(), "首页海报点击");
			switch (type) {
			case 2:// 星级推荐
				// Types 2 and 4 open the same book list screen and differ only in the last
				// argument, 1 or 2.
				BookListInfoActivity.launch(v.getContext(), contentId, 1);

				break;
			case 3:// 话题海报的点击
				TCAgent.onEvent(v.getContext(), "查看话题", "首页海报");
				DiscussDetailsActivity.launch(v.getContext(),
						DiscussDetailsActivity.class, contentId, -1, "");
				break;
			case 4:// 编辑推荐
				BookListInfoActivity.launch(v.getContext(), contentId, 2);
				break;
			case 5:// 笔记
				WebNoteActivity.launch(v.getContext(), contentId);
				break;
			case 6:// 图片
				ShowPicturesActivity.launch(v.getContext(), contentId);
				break;
			case 7:// 专题
				// 普通专题
				SingleSpecialTopicActivity.launch(v.getContext(),
						SingleSpecialTopicActivity.class, contentId);

				break;
			case 8:// 个性专栏
				SinglePersonalColumnActivity.launch(v.getContext(), contentId);
				break;
			case 9:
				ActivityBooklistActivity.launch(v.getContext(),
						ActivityBooklistActivity.class);
				break;
			default:
				break;
			}
		}
	}

	/**
	 *
	 * @param list
	 *            用于驱动viewpage海报的容器
	 */
	public void setData(List<Map<String, Object>> list) {
		// A null list is ignored. The previous data stays and no change is announced.
		if (list != null) {
			this.mList = list;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		if (isloop) {
			// A null or empty list yields 0 pages, so the pager requests no page while there is
			// nothing to show.
			return (mList != null && mList.size() > 0) ? Integer.MAX_VALUE : 0;
		} else {
			return mList == null ? 0 : mList.size();
		}
	}

	/**
	 * 取得真实的count
	 */
	public int getRealCount() {
		// Count of actual posters. It is used as the modulo divisor and as the indicator's dot
		// count.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public void notifyDataSetChanged() {
		// After the base notification, the indicator is resynced to the real poster count.
		super.notifyDataSetChanged();
		if (mFocusView != null) {
			mFocusView.setCount(getRealCount());
		}
	}

	private int getPosition(int position) {
		// Requires a non-empty list. With 3 posters, pager position 7 maps to 7 % 3 = 1.
		return position % getRealCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	protected Map<String, Object> getItem(int position) {
		// A missing list or an index past its end yields null instead of throwing.
		return (mList != null && position < mList.size()) ? mList.get(position)
				: null;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
		// Views are cached by pager position, so each page owns its own view.
		mSparseArray.remove(position);
	}

	/**
	 * Reuses the view cached for this pager position, or creates a center-cropped ImageView that
	 * reports clicks to this adapter. Either way, it retags the view with the folded item and
	 * reloads its "poster" image.
	 */
	private View getView(int position, Context context) {
		View view = mSparseArray.get(position);
		if (view == null) {
			view = new ImageView(context);
			((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setOnClickListener(this);
			mSparseArray.put(position, view);
		}
		Map<String, Object> item = getItem(getPosition(position));
		view.setTag(R.id.tag_id, item);
		HImageLoader.displayImage(
				HImageLoader.getImgUrl(JsonUtil.getItemString(item, "poster")),
				(ImageView) view, HImageLoader.createOptions(0, 0));
		return view;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		int index = getPosition(position);
		MyLog.v("ImageViewAdapter", "position" + position);
		MyLog.v("ImageViewAdapter", "getPosition(position)" + index);
		// The title is set from the first poster only when page 0 is created. Later titles come
		// from onPageSelected.
		if (mPosterTitle != null && position == 0) {
			mPosterTitle.setText(JsonUtil.getItemString(getItem(0), "name"));
		}
		View view = getView(position, container.getContext());
		// A View can have only one parent.
		if (view != null && view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		((ViewPager) container).addView(view);
		// The view itself is the page key, which isViewFromObject compares by identity.
		return view;
	}

	/**
	 * Scroll state and offsets need no handling. Only onPageSelected does work.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Folds the position before use. With 2 posters, pager page 5 shows the title and dot for
		// index 1.
		position = getPosition(position);
		if (mPosterTitle != null) {
			mPosterTitle.setText(JsonUtil.getItemString(getItem(position),
					"name"));
		}
		if (mFocusView != null) {
			mFocusView.setCurrentIndex(position);
		}
	}

}
