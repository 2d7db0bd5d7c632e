/*
 * Shows an author's other works, taken from a JSON array passed at launch, as clickable tags
 * wrapped into rows. onCreate parses the array and shows either a no-data message or the tag area.
 * showTags measures each tag's text to decide where a row must break. Tapping a tag opens
 * BookWorksCollectionActivity with the book id and that tag's type, pk and label.
 */
package com.zensavia.readingclub.activity.book;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Layout;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.base.BaseActivity;
import com.zensavia.readingclub.utils.DipUtil;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.List;
import java.util.Map;

public class AuthorOtherBooksActivity extends BaseActivity {
	private String mWorksCollectionArrayJson;
	private TextView tvNoData;
	private LinearLayout llTags;
	/**
	 * Stays 0 when the launcher passed no "bookId"; it is only forwarded to
	 * BookWorksCollectionActivity.
	 */
	private int mBookId = 0;
	public static void launch(Context cxt, int bookId,String worksCollectionArrayJson) {
		Intent intent = new Intent(cxt, AuthorOtherBooksActivity.class);
		intent.putExtra("worksCollectionArrayJson", worksCollectionArrayJson);
		intent.putExtra("bookId", bookId);
		cxt.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorotherbooks);
		setTitle("作者的其它作品");
		Intent intent = getIntent();
		mWorksCollectionArrayJson = intent.getStringExtra("worksCollectionArrayJson");
		mBookId = intent.getIntExtra("bookId", mBookId);
		findViewById(R.id.title_right).setVisibility(View.GONE);
		tvNoData = (TextView) findViewById(R.id.tvNoData);
		llTags = (LinearLayout) findViewById(R.id.llTags);
		List<Map<String, Object>> datas = JsonUtil.jsonToList(mWorksCollectionArrayJson);
		// A null or empty list shows tvNoData and hides llTags; otherwise the reverse.
		boolean hasWorks = datas != null && datas.size() > 0;
		tvNoData.setVisibility(hasWorks?View.GONE:View.VISIBLE);
		llTags.setVisibility(hasWorks?View.VISIBLE:View.GONE);
		if(hasWorks){
			showTags(JsonUtil.jsonToList(mWorksCollectionArrayJson));
		}
	}
	
	@Override
	public void onClick(View v) {
	}
	
	

	
	/**
	 * Fills llTags with horizontal rows, adding tags to the current row until their estimated
	 * widths would overflow the usable width, then starting a new row.
	 */
	private void showTags(List<Map<String,Object>> listTags){
		llTags.removeAllViews();
		if(listTags.size() == 0){
			return;
		}
		final int size = listTags.size();
		// Usable row width is the screen width minus 20dp.
		int screenW = DipUtil.getScreenWidth() - SystemUtils.dipToPixel(activity, 20);
		LinearLayout rowLL = null;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int w = 0 ;
		params.rightMargin = SystemUtils.dipToPixel(activity, 5);
		params.bottomMargin = SystemUtils.dipToPixel(activity, 1);
		for(int i = 0;i< size;i++){
			if(rowLL == null){
				rowLL = (LinearLayout) LayoutInflater.from(llTags.getContext())
						.inflate(R.layout.tag_ll, null);
			}

			Map<String, Object> tagMap = listTags.get(i);
			// Label is the name, a space, then the count, e.g. name "Poems" with count 3 gives
			// "Poems 3".
			String tagName = String.format("%s %d", JsonUtil.getItemString(tagMap, "name"),JsonUtil.getItemInt(tagMap, "count"));
			TextView tagItem = (TextView) LayoutInflater.from(llTags
					.getContext()).inflate(R.layout.tag_item1,
					null);
			tagItem.setTag(tagMap);
			tagItem.setText(tagName);
			tagItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView viwTag = (TextView) v;
					// The tag's map was stored with setTag; the label text, count included, is
					// passed on as the title.
					Map<String, Object> currentMap = (Map<String, Object>) viwTag.getTag();
					String tagName = viwTag.getText().toString();
					BookWorksCollectionActivity.launch(activity, mBookId,JsonUtil.getItemInt(currentMap, "type"),JsonUtil.getItemInt(currentMap, "pk"),tagName);
				}
			});
			TextPaint paint = tagItem.getPaint();
			int width = (int) Layout.getDesiredWidth(tagName,0,tagName.length(),paint);
			// Each tag's estimated width is its measured text width plus a fixed 35dp, summed in w
			// for the current row.
			w += (SystemUtils.dipToPixel(activity, 35)+width);
			// Breaks only if the row already has a tag, so an over-wide tag sits alone. With
			// 1000px usable and tags of 400px each, w goes 400, 800, 1200: the third tag starts a
			// new row and w resets to 400.
			if(w > screenW && rowLL.getChildCount() > 0){
				w = (SystemUtils.dipToPixel(activity, 35)+width);
				llTags.addView(rowLL,params);
				rowLL = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.tag_ll, null);
			}
			rowLL.addView(tagItem,params);
		}
		// The last row is never added inside the loop, so it is added here; it is non-null because
		// the list has at least one tag.
		llTags.addView(rowLL,params);
	}
}
