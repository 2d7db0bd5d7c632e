/*
 * Shows reading rankings for each age group: every row has a title with the group's name and user
 * count, followed by three books with cover, name and count. Row state lives in view tags instead
 * of holder fields, so setValue tags the title with the whole age-group map and each book block
 * with its book pk. onClick then reads those tags to open either the book's detail page or the
 * full ranking for that age group.
 */
package com.zensavia.readingclub.adapter;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.booklist.AgeRankingActivity;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;

import java.util.List;
import java.util.Map;

/**
 * 所有年龄段的排行
 */
public class RankingAdapter extends BaseListAdapter<Map<String, Object>>
{

	@Override
	protected int getLayoutId()
	{
		return R.layout.adapter_ranking_item;
	}

	@Override
	protected BaseListAdapter<Map<String, Object>>.AbsViewHolder setViewHolder(View v)
	{
		return new ViewHolder(v);
	}

	/**
	 * One listener serves all four clickable blocks, and the view id selects the action.
	 */
	protected class ViewHolder extends AbsViewHolder implements View.OnClickListener
	{
		LinearLayout llTitle;
		LinearLayout llBook1, llBook2, llBook3;
		TextView tvTitle, tvRepeat1, tvRepeat2, tvRepeat3;
		TextView tvBookName1, tvBookName2, tvBookName3;
		ImageView ivBook1, ivBook2, ivBook3;

		public ViewHolder(View v)
		{
			super();
			llTitle = (LinearLayout) v.findViewById(R.id.llTitle);
			llBook1 = (LinearLayout) v.findViewById(R.id.llBook1);
			llBook2 = (LinearLayout) v.findViewById(R.id.llBook2);
			llBook3 = (LinearLayout) v.findViewById(R.id.llBook3);

			ivBook1 = (ImageView) v.findViewById(R.id.ivBook1);
			ivBook2 = (ImageView) v.findViewById(R.id.ivBook2);
			ivBook3 = (ImageView) v.findViewById(R.id.ivBook3);

			tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			tvBookName1 = (TextView) v.findViewById(R.id.tvBookName1);
			tvBookName2 = (TextView) v.findViewById(R.id.tvBookName2);
			tvBookName3 = (TextView) v.findViewById(R.id.tvBookName3);

			tvRepeat1 = (TextView) v.findViewById(R.id.tvRepeat1);
			tvRepeat2 = (TextView) v.findViewById(R.id.tvRepeat2);
			tvRepeat3 = (TextView) v.findViewById(R.id.tvRepeat3);

			llBook1.setOnClickListener(this);
			llBook2.setOnClickListener(this);
			llBook3.setOnClickListener(this);
			llTitle.setOnClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			Map<String, Object> item = null;
			switch (v.getId())
			{
			case R.id.llBook1:
			case R.id.llBook2:
			case R.id.llBook3:
				// The tag is the Integer pk set by bindBookInfo; toString and parseInt turn it
				// back into the int that BookInfoActivity.launch takes.
				if (v.getTag() != null)
				{
					BookInfoActivity.launch(v.getContext(),Integer.parseInt(v.getTag().toString()));
				}
				break;
			case R.id.llTitle:
				if (v.getTag() != null)
				{
					// The title's tag is the full age-group map, so the ranking page gets both
					// ageId and ageName from a single lookup.
					item = (Map<String, Object>) v.getTag();
					AgeRankingActivity.launch(v.getContext(),JsonUtil.getItemInt(item, "ageId"),JsonUtil.getItemString(item, "ageName"));
				}
				break;
			}

		}

		@Override
		public void setValue(Map<String, Object> t)
		{
			// A null map leaves the row showing whatever it was last bound to.
			if (t != null)
			{
				llTitle.setTag(t);
				// The age name is shown bold, enlarged and in dark grey, followed by the plain
				// user count; for ageName "3-6" and userCount 120 the title reads "3-6 (120人)".
				tvTitle.setText(Html.fromHtml(String.format("<strong><big><font color='#333333'>%s</font></big></strong> (%d人)",
						JsonUtil.getItemString(t, "ageName"),JsonUtil.getItemInt(t, "userCount"))));
				
				String json = JsonUtil.getItemString(t, "bookArrayJson");
				// bookArrayJson must decode to a list with at least three entries, because the
				// three blocks below are filled from indexes 0, 1 and 2 without a size check.
				List<Map<String, Object>> items = JsonUtil.jsonToList(json);
				bindBookInfo(llBook1, ivBook1, tvBookName1, tvRepeat1, items.get(0));
				bindBookInfo(llBook2, ivBook2, tvBookName2, tvRepeat2, items.get(1));
				bindBookInfo(llBook3, ivBook3, tvBookName3, tvRepeat3, items.get(2));
			}
		}

		/**
		 * Fills one book block: a 180x240 cover, the name, the count as text, and the pk stored as
		 * the block's tag for onClick.
		 */
		private void bindBookInfo(LinearLayout ll, ImageView iv, TextView tv, TextView tvRepeat, Map<String, Object> t)
		{
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(t, "frontCover"), 180, 240),
					iv, HImageLoader.createOptions(0, 0));

			tv.setText(JsonUtil.getItemString(t, "name"));
			tvRepeat.setText(JsonUtil.getItemInt(t, "count") + "");
			ll.setTag(JsonUtil.getItemInt(t, "pk"));
		}

	}

}
