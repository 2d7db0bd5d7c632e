/*
 * Shows a list of books, each a map, with one button for the wishlist and one for the study (书房),
 * and both toggle through the server. setValue in the row holder tags both buttons with the row's
 * own map and draws each button's state from the keys "isMyBook" and "wishlistFlag". onClick reads
 * that map back from the tag and sends a request with XutilsHttpClient. On a reply whose "M" is
 * "1001", the callback writes new values into the same map and calls notifyDataSetChanged, so the
 * rows are drawn again from the changed data.
 */
package com.zensavia.readingclub.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.MainActivity;
import com.zensavia.readingclub.network.XutilsHttpClient;
import com.zensavia.readingclub.utils.Const;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.CustomToast;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Map;

public class MarkWantAdapter extends BaseListAdapter<Map<String, Object>> implements
		View.OnClickListener {

	public boolean isUpdate;

	public MarkWantAdapter() {
		isUpdate = false;
	}

	@Override
	public void onClick(View v) {
		// The tag is set in setValue, so a button whose row has never been bound to a non-null map
		// has no tag and the click is ignored.
		switch (v.getId()) {
		case R.id.tvWishlist:
			if (v.getTag() != null) {
				// The tag is the adapter's own row map, not a copy, so the writes made later in
				// the callbacks change the list data directly.
				Map<String, Object> map = (Map<String, Object>) v.getTag();
				wishlistToBook(v.getContext(), map);
			}
			break;
		case R.id.tvIHave:
			if (v.getTag() != null) {
				Map<String, Object> map = (Map<String, Object>) v.getTag();
				addMyBook(v.getContext(), map);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 切换心愿单状态
	 * 
	 * @param map
	 */
	private void wishlistToBook(final Context cxt, final Map<String, Object> map) {
		int bookId = JsonUtil.getItemInt(map, "bookId");
		final int wishlistFlag = JsonUtil.getItemInt(map, "wishlistFlag");
		// Flips the flag: 0 sends action 1, and any other value, such as 1, sends action 0.
		final int action = wishlistFlag == 0 ? 1 : 0;
		// The user id, book id and action all go in the path, e.g. book 42 with flag 0 ends in
		// "/42/1".
		String url = "http://www.readingservice.example:83/Reading.svc/wishlistToBook/"
				+ MainActivity.userId + "/" + bookId + "/" + action;
		// The request is a GET, so this empty JSON object is only a placeholder body.
		JsonObject jsonObject = new JsonObject();

		XutilsHttpClient.sendHttpJson(cxt, HttpRequest.HttpMethod.GET, url,
				jsonObject.toString(), new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (cxt == null) {
							return;
						}
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							// Adding "" turns a missing "M" into "null", which fails the
							// comparison, so nothing changes.
							String resultCode = resultMap.get("M") + "";
							if (resultCode.equals("1001")) {
								// A successful wishlist change also clears "isMyBook", and
								// addMyBook clears "wishlistFlag", so after either call succeeds
								// at most one of the two buttons shows as selected.
								map.put("isMyBook", 0);
								map.put("wishlistFlag", action);
								notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onStart() {
						if (cxt == null) {
							return;
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (cxt == null) {
							return;
						}
					}
				});
	}

	/**
	 * 放入或移出书房
	 * 
	 * @param map
	 */
	private void addMyBook(final Context cxt, final Map<String, Object> map) {
		// A book not yet in the study is added by POST with a JSON
		// body. Otherwise it is removed by GET with the ids in the path and an empty JSON object
		// as the body.
		final boolean notMyBook = JsonUtil.getItemInt(map, "isMyBook") == 0;
		int bookId = JsonUtil.getItemInt(map, "bookId");
		String url;

		JsonObject jsonObject = new JsonObject();
		if (notMyBook) {

			JsonObject object = new JsonObject();
			object.addProperty("userId", MainActivity.userId);
			object.addProperty("bookId", bookId);
			object.addProperty("type", 2);
			// The inner object is turned into a string first, so "J" holds JSON text rather than a
			// nested object.
			jsonObject.addProperty("J", object.toString());
			jsonObject.addProperty("C", 0);
		}

		url = notMyBook ? "http://www.readingservice.example:83/Reading.svc/addMyBook"
				: "http://www.readingservice.example:83/Reading.svc/deleteMyBook/"
						+ MainActivity.userId + "/" + bookId;

		// The dialog is shown in onStart and dismissed in both onSuccess and onFailure.
		final Dialog dialog = Const.createAnimationDailog(cxt);

		XutilsHttpClient.sendHttpJson(cxt, notMyBook ? HttpRequest.HttpMethod.POST
				: HttpRequest.HttpMethod.GET, url, jsonObject.toString(),
				new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						if (cxt == null) {
							return;
						}
						dialog.dismiss();
						Map<String, Object> resultMap = JsonUtil
								.jsonToMap(responseInfo.result);
						if (resultMap != null) {
							String resultCode = resultMap.get("M") + "";
							// A change is applied only when both "M" is "1001" and "J" is "1". If
							// "M" matches but "J" does not, nothing changes and no toast is shown.
							String suc = resultMap.get("J") + "";
							if (resultCode.equals("1001")) {
								if ("1".equals(suc)) {
									map.put("wishlistFlag", 0);
									// Adding (notMyBook true) stores 1, and removing stores 0, so
									// the button label follows the request that was sent.
									map.put("isMyBook", notMyBook ? 1 : 0);
									notifyDataSetChanged();
								}
							} else {
								// The warning toast appears only when "M" is not "1001". A reply
								// that cannot be parsed into a map shows nothing.
								CustomToast.showWorningToast(cxt, "失败");
							}
						}
					}

					@Override
					public void onStart() {
						if (cxt == null) {
							return;
						}
						dialog.show();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						if (cxt == null) {
							return;
						}
						dialog.dismiss();
					}
				});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.adapter_mark_want;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHoler(view);
	}

	/**
	 * Looks up the row's views once and sets the adapter as the click listener for both buttons,
	 * so clicks from every row reach onClick.
	 */
	private class ViewHoler extends AbsViewHolder {
		ImageView iv;
		TextView tvName;
		TextView tvIntro;
		TextView tvIntro2;
		TextView tvIHave;
		TextView tvWishlist;

		public ViewHoler(View view) {
			super();
			iv = (ImageView) view.findViewById(R.id.iv);
			tvName = (TextView) view.findViewById(R.id.tvName);
			tvIntro = (TextView) view.findViewById(R.id.tvIntro);
			tvIntro2 = (TextView) view.findViewById(R.id.tvIntro2);
			tvIHave = (TextView) view.findViewById(R.id.tvIHave);
			tvWishlist = (TextView) view.findViewById(R.id.tvWishlist);

			tvIHave.setOnClickListener(MarkWantAdapter.this);
			tvWishlist.setOnClickListener(MarkWantAdapter.this);
		}

		@Override
		public void setValue(Map<String, Object> map) {
			// A null map leaves the views as they were drawn for the last item.
			if (map == null) {
				return;
			}

			tvIHave.setTag(map);
			tvWishlist.setTag(map);

			// Builds the cover URL with the size arguments 160 and 224 before loading the image
			// into iv.
			String imgUrl = HImageLoader.getBookImgUrl2(
					JsonUtil.getItemString(map, "frontCover"), 160, 224);

			HImageLoader.displayImage(imgUrl, iv,
					HImageLoader.createOptions(0, 0));

			tvName.setText(JsonUtil.getItemString(map, "name"));

			String author = JsonUtil.getItemString(map, "author");
			// An empty author hides the line instead of leaving a blank row. The press line below
			// works the same way.
			tvIntro.setVisibility(TextUtils.isEmpty(author) ? View.GONE
					: View.VISIBLE);
			tvIntro.setText(author);

			String press = JsonUtil.getItemString(map, "press");
			tvIntro2.setVisibility(TextUtils.isEmpty(press) ? View.GONE
					: View.VISIBLE);
			tvIntro2.setText(press);

			// Only the value 1 counts as selected. Any other value shows the unselected label and
			// style.
			boolean isAdd = JsonUtil.getItemInt(map, "isMyBook") == 1;
			tvIHave.setText(isAdd ? "已入书房" : "放入书房");
			setSelectedStyle(tvIHave, isAdd);

			isAdd = JsonUtil.getItemInt(map, "wishlistFlag") == 1;
			tvWishlist.setText(isAdd ? "已加心愿单" : "加心愿单");
			setSelectedStyle(tvWishlist, isAdd);

		}

		/**
		 * Selected buttons get red text and the red-stroke background. Unselected ones get light
		 * gray text and the checkbox-text background.
		 */
		private void setSelectedStyle(TextView tv, boolean isSelected) {

			tv.setTextColor(tv.getResources().getColor(
					isSelected ? R.color.red : R.color.text_light_gray));
			tv.setBackgroundResource(isSelected ? R.drawable.xml_red_stroke
					: R.drawable.xml_cbxtext_bg);
		}

	}

}
