/*
 * Lists books the user has read so that they can be rated. A row with no star shows an editable
 * RatingBar, and a row that has a star shows a read-only bar with a modify link. Each row's map is
 * kept as the tag on the views that take input, so the listeners shared by all rows know which
 * book was touched. A user rating goes through scoreToBook, which sends a GET request; on success
 * it writes the star into the row's map and refreshes the list, and that refresh moves the row
 * into its rated state.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.activity.book.MyBookCommentActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.ExitUtil;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

/**
 * 评价已读的书籍
 */
public class RatingForReadedAdapter extends BaseListAdapter<Map<String, Object>>implements View.OnClickListener
{

	@Override
	protected int getLayoutId()
	{
		return R.layout.adapter_latest_read_book_item;
	}

	@Override
	protected BaseListAdapter<Map<String, Object>>.AbsViewHolder setViewHolder(View v)
	{
		return new ViewHolder(v);
	}

	@Override
	public void onClick(View v)
	{

		// Taps are handled only while ExitUtil reports the hosting activity as the current page;
		// the context must be a BaseActivity or the cast fails.
		if (ExitUtil.getInstance().isCurrentPage((BaseActivity) v.getContext()))
		{
			if (v.getTag() == null)
				return;

			switch (v.getId())
			{
			// Only the modify link is wired to this listener, so it is the only id handled.
			case R.id.tvModify:// 不显示评分，修改与我说
			{
				Map<String, Object> item = (Map<String, Object>) v.getTag();
				int id = JsonUtil.getItemInt(item, "bookCommentId");
				MyBookCommentActivity.launch(v.getContext(), JsonUtil.getItemInt(item, "bookId"),
						JsonUtil.getItemString(item, "name"), "", id == 0 ? JsonUtil.getItemInt(item, "star") : 0, id);
				break;
			}

			}
		}
	}

	/**
	 * item, score and v are captured by the callback, so they must stay effectively final; v is
	 * the RatingBar the user touched and supplies the context.
	 */
	private void scoreToBook(Map<String, Object> item, int score, View v)
	{

		String url = "http://www.bookclub.example:83/Reading.svc/scoreToBook/" + MainActivity.userId + "/"
				+ BookUtils.getBookId(item) + "/" + score;

		// The request body is an empty JSON object ("{}"); the user, book and score all travel in
		// the URL path.
		JsonObject json = new JsonObject();

		XutilsHttpClient.sendHttpJson(v.getContext(), HttpRequest.HttpMethod.GET, url, json.toString(),
				new RequestCallBack<String>()
				{
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo)
					{
						if (v.getContext() == null)
							return;

						Map<String, Object> result = JsonUtil.jsonToMap(responseInfo.result);
						// Appending "" lets the check match whether "M" arrives as a number or a
						// string; a missing key becomes "null" and fails the match.
						if (result != null && (result.get("M") + "").equals("1001"))
						{
							// Storing the star in the row's own map means the next setValue pass
							// sees a non-zero star and shows the read-only bar with the modify
							// link.
							item.put("star", score);
							RatingForReadedAdapter.this.notifyDataSetChanged();
						}
					}

					@Override
					public void onStart()
					{
						if (v.getContext() == null)
							return;
					}

					@Override
					public void onFailure(HttpException error, String msg)
					{
						if (v.getContext() == null)
							return;
						// The map is left unchanged, so the refresh rebinds the row with star 0
						// and resets the editable bar that the user just moved, and a "rating
						// failed" toast is shown.
						RatingForReadedAdapter.this.notifyDataSetChanged();
						CustomToast.showWorningToast(v.getContext(), "评分失败");
					}
				});
	}

	private class ViewHolder extends AbsViewHolder
	{
		ImageView ivCover;
		TextView tvName;
		// 待评分
		/**
		 * 评分和修改评分
		 */
		RatingBar rbScore, rbar;

		/**
		 * 修改评分和修改与我说
		 */
		TextView tvModify, tvFinish;

		// baseInfo
		TextView tvTime, tvDelete;

		public ViewHolder(View v)
		{
			super();
			ivCover = (ImageView) v.findViewById(R.id.ivCover);
			tvName = (TextView) v.findViewById(R.id.tvName);

			tvModify = (TextView) v.findViewById(R.id.tvModify);
			tvFinish = (TextView) v.findViewById(R.id.tvFinish);
			tvTime = (TextView) v.findViewById(R.id.tvTime);
			tvDelete = (TextView) v.findViewById(R.id.tvDelete);

			rbScore = (RatingBar) v.findViewById(R.id.rbScore);
			rbar = (RatingBar) v.findViewById(R.id.rbar);
			tvModify.setOnClickListener(RatingForReadedAdapter.this);
			// Every holder creates its own listener instance, but that listener finds the book
			// through the bar's tag, not through holder fields.
			rbScore.setOnRatingBarChangeListener(new RatingBarChangeListenerImpl());
		}

		@Override
		public void setValue(Map<String, Object> t)
		{
			// The tags are set before setRating below, so any listener call during binding already
			// sees this row's map.
			tvModify.setTag(t);
			rbScore.setTag(t);
			HImageLoader.displayImage(HImageLoader.getBookImgUrl2(JsonUtil.getItemString(t, "frontCover"), 150, 200),
					ivCover, HImageLoader.createOptions(0, 0));
			tvName.setText(JsonUtil.getItemString(t, "name"));

			// Time, delete and finish views belong to the shared layout but are always hidden in
			// this list.
			tvTime.setVisibility(View.GONE);
			tvDelete.setVisibility(View.GONE);
			tvFinish.setVisibility(View.GONE);
			int score = JsonUtil.getItemInt(t, "star");
			if (score == 0)
			{
				rbScore.setVisibility(View.VISIBLE);
				// Resetting to 0 clears a rating left over from a recycled row; this call reports
				// fromUser as false, so it never sends a request.
				rbScore.setRating(0);
				rbar.setVisibility(View.GONE);
				tvModify.setVisibility(View.GONE);
			} else
			{
				rbScore.setVisibility(View.GONE);
				rbar.setVisibility(View.VISIBLE);
				tvModify.setVisibility(View.VISIBLE);
				rbar.setRating(score);
			}
		}

		private class RatingBarChangeListenerImpl implements RatingBar.OnRatingBarChangeListener
		{

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
				// Only a positive rating made by the user's own touch is sent; the float is cast
				// to int, so 3.5 becomes a score of 3.
				if (rating > 0 && fromUser && ratingBar.getTag() != null)
				{
					Map<String, Object> item = (Map<String, Object>) ratingBar.getTag();
					scoreToBook(item, (int) rating, ratingBar);
				}

			}

		}

	}
}
