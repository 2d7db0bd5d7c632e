package com.zensavia.readingclub;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zensavia.readingclub.activity.bookcase.BookStoreActivity;
import com.zensavia.readingclub.adapter.BaseListAdapter;

import java.util.Arrays;

/**
 * The drop-down menu under the bookcase title. Its rows are the bookcase views; the chosen row is
 * shown in red, and choosing one switches the bookcase to that view (its position is the view
 * type). Closing it turns the title arrow back.
 */
public class PopMenu extends PopupWindow implements AdapterView.OnItemClickListener {
	private final Context mContext;
	private final MenuAdapter mAdapter = new MenuAdapter();
	private int mSelected;
	private View mArrow;

	public PopMenu(Context context, int selected) {
		super(LayoutInflater.from(context).inflate(R.layout.popmenu, null),
				context.getResources().getDimensionPixelSize(R.dimen.popmenu_width),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mContext = context;
		mSelected = selected;
		ListView listView = (ListView) getContentView().findViewById(R.id.listview);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0x00000000));
	}

	/** Sets the rows; each bookcase refresh hands the whole list again, so it replaces the old rows. */
	public void addItems(String[] items) {
		mAdapter.clear();
		mAdapter.setData(Arrays.asList(items));
	}

	/** Shows the menu below parent, xoff pixels from its left; arrow is turned back on closing. */
	public void showAsDropDown(View parent, int xoff, View arrow) {
		mArrow = arrow;
		showAsDropDown(parent, xoff, 0);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (mArrow != null) {
			RotateAnimation anim = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			anim.setDuration(500);
			anim.setFillAfter(true);
			mArrow.startAnimation(anim);
			mArrow = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mSelected = position;
		mAdapter.notifyDataSetChanged();
		dismiss();
		if (mContext instanceof BookStoreActivity) {
			((BookStoreActivity) mContext).setTypeAndRefresh(position);
		}
	}

	private class MenuAdapter extends BaseListAdapter<String> {

		@Override
		protected int getLayoutId() {
			return R.layout.pomenu_item;
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new ViewHolder(view);
		}

		@Override
		protected void setValue(AbsViewHolder holder, int position) {
			TextView tv = ((ViewHolder) holder).tv;
			tv.setText(getItem(position));
			tv.setTextColor(tv.getResources().getColor(position == mSelected ? R.color.red : R.color.text_light_black));
		}

		private class ViewHolder extends AbsViewHolder {
			final TextView tv;

			ViewHolder(View view) {
				tv = (TextView) view.findViewById(R.id.tv);
			}
		}
	}
}
