/*
 * Lists the entries of a user's booklist for deletion, where tapping a row toggles it in a
 * selection shared by all rows. setValue binds the cover, name, author and press, and checks the
 * box when the entry's pk is in mMaps. onClick adds or removes that pk and then passes the
 * selection size to the static DeleteUserBooklistBooksActivity instance. Because the selection
 * lives in mMaps rather than in the views, recycled rows redraw with the correct check.
 */
package com.zensavia.readingclub.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.booklist.DeleteUserBooklistBooksActivity;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class SingleDeleteUserBooklistBookAdapter extends BaseListAdapter<Map<String, Object>>
{
	/**
	 * Selected entries keyed by pk, each mapped to its full item; it is public so code outside the
	 * holder can read the selection.
	 */
	public final Map<Integer, Map<String, Object>> mMaps = new HashMap<>();

	@Override
	protected int getLayoutId()
	{
		return R.layout.adapter_singlebookclassify_withdeletebook_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view)
	{
		return new ViewHolder(view);
	}

	private class ViewHolder extends AbsViewHolder implements View.OnClickListener
	{

		View vCell;
		CheckBox cbx;
		ImageView ivCover;
		TextView tvName,tvAuthor,tvPress;
		public ViewHolder(View view)
		{
			vCell = view.findViewById(R.id.vCell);
			cbx = (CheckBox)view.findViewById(R.id.cbx);
			ivCover = (ImageView)view.findViewById(R.id.ivCover);
			tvName = (TextView)view.findViewById(R.id.tvName);
			tvAuthor = (TextView)view.findViewById(R.id.tvAuthor);
			tvPress = (TextView)view.findViewById(R.id.tvPress);
			vCell.setOnClickListener(this);
		}

		@Override
		public void setValue(Map<String, Object> item)
		{
			// The tag carries the item to onClick, which reads its pk.
			vCell.setTag(item);
			HImageLoader.displayImage(
					HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"),150,200), ivCover, HImageLoader.createOptions(0,0));
			tvName.setText(JsonUtil.getItemString(item, "name"));
			String strAuthor = JsonUtil.getItemString(item, "author");
			tvAuthor.setText(strAuthor);
			// Blank author or press lines are hidden instead of shown empty.
			tvAuthor.setVisibility(TextUtils.isEmpty(strAuthor) ? View.GONE : View.VISIBLE);

			String strPress = JsonUtil.getItemString(item, "press");
			tvPress.setText(strPress);
			tvPress.setVisibility(TextUtils.isEmpty(strPress) ? View.GONE : View.VISIBLE);
			int intPK = JsonUtil.getItemInt(item, "pk");
			// Keyed by pk rather than bookId, so two entries with the same bookId but different pk
			// are selected independently.
			cbx.setChecked(mMaps != null && mMaps.containsKey(intPK));
		}

		@Override
		public void onClick(View v)
		{
			// Taps count only when ExitUtil reports the row's BaseActivity as the current page.
			if(
					ExitUtil.getInstance().isCurrentPage((BaseActivity)v.getContext()) &&
					v.getTag() != null)
			{
				switch(v.getId()){

					case R.id.vCell:
						
						if(v.getTag() != null)
						{
							Map<String, Object> map = (Map<String, Object>)v.getTag();
							int intPK = JsonUtil.getItemInt(map, "pk");
							// With the checkbox disabled the tap changes nothing.
							if(cbx.isEnabled())
							{
								if(mMaps.containsKey(intPK))
								{
									mMaps.remove(intPK);
									cbx.setChecked(false);
								}
								else
								{
									mMaps.put(intPK, map);
									cbx.setChecked(true);
								}
								// For example, deselecting the last selected entry leaves size 0,
								// so setRigthNav(0); this is skipped while the activity instance
								// is null.
								if(DeleteUserBooklistBooksActivity.deleteUserBooklistBooksActivity != null)
								{
									DeleteUserBooklistBooksActivity.deleteUserBooklistBooksActivity
											.setRigthNav(mMaps != null && mMaps.size() > 0 ? mMaps.size() : 0);
								}
							}
						}
						break;
				}
			}
		}
	}

}
