package com.zensavia.readingclub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.tabmy.OtherPersonActivity;
import com.zensavia.readingclub.utils.HImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's list adapter: a list of items of type T, one row layout (getLayoutId) and one holder
 * per row view (setViewHolder). getView inflates the layout only for a new row, keeps the holder
 * in the row's tag and binds the item through setValue(holder, position), which by default hands
 * the item to the holder's setValue(T). Adapters that show several items per row, or need the
 * position, override setValue(holder, position) and getCount.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected static final String TAG = BaseListAdapter.class.getSimpleName();

	/** The items; subclasses read and change it directly. */
	protected List<T> mDataList = new ArrayList<T>();

	/** Image size in pixels that a subclass may set for its pictures; 0 leaves it to the view. */
	protected int width;
	protected int height;

	@Override
	public int getCount() {
		return mDataList.size();
	}

	/**
	 * The item at position, or null past the end (adapters showing several items per row ask for
	 * positions beyond the last item).
	 */
	@Override
	public T getItem(int position) {
		if (position < 0 || position >= mDataList.size()) {
			return null;
		}
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AbsViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
			holder = setViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (AbsViewHolder) convertView.getTag();
		}
		setValue(holder, position);
		return convertView;
	}

	/** The row layout. */
	protected abstract int getLayoutId();

	/** A holder for a newly inflated row view. */
	protected abstract AbsViewHolder setViewHolder(View view);

	/** Binds the item at position to the row's holder. */
	protected void setValue(AbsViewHolder holder, int position) {
		holder.setValue(getItem(position));
	}

	/** Appends a page of items (null adds nothing) and refreshes the list. */
	public void setData(List<T> data) {
		if (data != null) {
			mDataList.addAll(data);
		}
		notifyDataSetChanged();
	}

	public List<T> getData() {
		return mDataList;
	}

	/** Appends one item (null is ignored) and refreshes the list. */
	public void addItem(T item) {
		if (item != null) {
			mDataList.add(item);
			notifyDataSetChanged();
		}
	}

	/** Removes the item; the caller refreshes the list. */
	public void removeItem(T item) {
		mDataList.remove(item);
	}

	/** Removes the item at index; the caller refreshes the list. */
	public void deleteItem(int index) {
		mDataList.remove(index);
	}

	/** Removes every item and refreshes the list. */
	public void clear() {
		mDataList.clear();
		notifyDataSetChanged();
	}

	/**
	 * Removes every item before a first page is loaded into listView, the list showing this
	 * adapter, and refreshes it.
	 */
	public void clear(AbsListView listView) {
		clear();
	}

	/**
	 * Shows a user's head picture in iv. defRecId is shown while loading and when there is none
	 * (0: the default head); duration is the fade-in time in ms (0: none).
	 */
	public void setIcon(int userId, String uri, ImageView iv, int defRecId, int duration) {
		if (defRecId == 0) {
			defRecId = R.drawable.childadd_default;
		}
		HImageLoader.displayImage(HImageLoader.getHeadUrl(userId, uri), iv,
				HImageLoader.createOptions(defRecId, duration));
	}

	/** A tap on a user's head picture or name: opens that user's page. */
	public void onIconClick(Context context, int userId) {
		OtherPersonActivity.launch(context, userId);
	}

	/**
	 * Holds one row's views. Subclasses find the views in their constructor and show an item in
	 * setValue(T).
	 */
	public abstract class AbsViewHolder {

		/** Shows item in the row; item is null past the end of the list. */
		public void setValue(T item) {
		}
	}
}
