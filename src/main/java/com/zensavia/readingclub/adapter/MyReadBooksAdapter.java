/*
 * Binds each reading-history group, a date with book counts and a JSON array of books, into a row
 * with a tappable header and a horizontal strip of book covers. The header is tagged with its
 * group map in setValue, and onClick reads that tag to pass the group's date to the static
 * MyReadBooksActivity instance's viewDateDetail. Tapping a cover launches BookInfoActivity with
 * that book's "pk".
 */
package com.zensavia.readingclub.adapter;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.activity.tabdiscuss.DiscussTypeAdapter;
import com.zensavia.readingclub.activity.tabmy.MyReadBooksActivity;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.widget.HorizontialListView;

import java.util.List;
import java.util.Map;

public class MyReadBooksAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {
	public int MRAType = 1;
	@Override
	protected int getLayoutId() {
		return R.layout.adapter_myreadbooks;
	}
	
	@Override
	public void onClick(View v) {
		// Only the header view is registered with this listener (in the ViewHolder constructor),
		// so every other id falls through to default and does nothing.
		switch (v.getId()) {
		default:
			break;
		case R.id.tvHead:
			// A null tag means setValue has not yet bound a map to this row, so the tap is
			// ignored.
			if (v.getTag() != null){
				@SuppressWarnings("unchecked")
				Map<String , Object> map = (Map<String, Object>) v.getTag();
				
				// The activity is reached through a static field that may be null when that screen
				// is not alive, and the call is skipped in that case.
				if (MyReadBooksActivity.myReadBooksActivity != null) {
					MyReadBooksActivity.myReadBooksActivity.viewDateDetail(JsonUtil.getItemString(map, "date"));
				}
			}
			break;
		}
		
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}

	/**
	 * Looks up the row's views once per inflated row and makes the adapter the header's click
	 * listener, so recycled rows only need setValue.
	 */
	protected class ViewHolder extends AbsViewHolder{
		TextView tvDate;
		TextView tvCount;
		LinearLayout tvHead;
		HorizontialListView hlist;
		public ViewHolder(View view) {
			tvDate = (TextView) view.findViewById(R.id.tvDate);
			tvCount = (TextView) view.findViewById(R.id.tvCount);
			tvHead = (LinearLayout) view.findViewById(R.id.tvHead);
			hlist = (HorizontialListView) view.findViewById(R.id.hlist);
			tvHead.setOnClickListener(MyReadBooksAdapter.this);
		}
		
		@Override
		public void setValue(Map<String, Object> map) {
			// With a null map nothing is rebound, so a recycled row keeps the views from its
			// previous item.
			if (map != null){
				tvHead.setTag(map);
				int count = JsonUtil.getItemInt(map, "bookCount");
				int englishCount = JsonUtil.getItemInt(map, "englishCount");
				int chineseCount = JsonUtil.getItemInt(map, "chineseCount");
				
				tvDate.setText(JsonUtil.getItemString(map, "date"));
				String strGroupTitle = "";
				// The group title is built up piece by piece, each part added only when its count
				// is positive. For example, bookCount 5, englishCount 2 and chineseCount 3 give
				// "5本,英文原版(2),中文(3)".
				if (count > 0) {
					strGroupTitle = String.format("%d本", count);
				}
				if (englishCount > 0){
					strGroupTitle = String.format("%s,英文原版(%d)", strGroupTitle, englishCount);
				}
				if (chineseCount > 0) {
					strGroupTitle = String.format("%s,中文(%d)", strGroupTitle, chineseCount);
				}
				tvCount.setText(strGroupTitle);
				
				String bookArrayJson = JsonUtil.getItemString(map, "bookArrayJson");
				List<Map<String, Object>> listBooks = JsonUtil.jsonToList(bookArrayJson);
				
				// A fresh cover adapter is created on every bind, so the strip never shows books
				// left over from a recycled row's earlier group.
				DiscussTypeAdapter.HBookCoverNameRepeatAdapter hAdapter = new DiscussTypeAdapter.HBookCoverNameRepeatAdapter();
				hlist.setAdapter(hAdapter);
				hlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
						
						try {
							@SuppressWarnings({ "rawtypes", "unchecked" })
							Map<String, Object> map = (Map) arg0.getAdapter().getItem(arg2);
							BookInfoActivity.launch(arg1.getContext(), JsonUtil.getItemInt(map, "pk"));
						} catch (Exception e) {
							
						}
						
						
					}
				});
				hlist.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {
						// During ACTION_MOVE the parent is told not to intercept, so a horizontal
						// drag scrolls the strip instead of the enclosing list. ACTION_UP or
						// ACTION_CANCEL hands interception back. Returning false lets the strip
						// still handle the event itself.
						switch (arg1.getAction()) {
						  //当手指离开的时候  
						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							//通知父布局，占用的Touch事件结束了  
							arg0.getParent().requestDisallowInterceptTouchEvent(false);  
							break;

						case MotionEvent.ACTION_MOVE:
							//通知父布局，Touch事件由子控件占用  
							arg0.getParent().requestDisallowInterceptTouchEvent(true);  
							break;
						}
						return false;
					}
				});
				// The data is supplied after setAdapter, so the adapter attached to the strip is
				// the one that receives the parsed book list.
				hAdapter.setData(listBooks);
			}
			
		}
	}
}
