/*
 * Shows a flat list of book maps as rows of three covers each. The inherited list holds the books,
 * but getCount reports rows, and setValue maps row n to items 3n, 3n+1 and 3n+2 before the
 * ViewHolder binds each one into a cell. Each bound cell carries its book map as its tag, and the
 * adapter's own onClick reads that tag to open the book's detail screen.
 */
package com.zensavia.readingclub.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.book.BookInfoActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.Map;

public class WantBookAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener {

	/**
	 * Books per row; getCount, setValue and the three cells of ViewHolder all depend on this being
	 * 3.
	 */
	private static final int GNUM=3;
	public WantBookAdapter() {
		width=SystemUtils.dipToPixel(MyApplication.getApplication(), 80);
		height=SystemUtils.dipToPixel(MyApplication.getApplication(), 120);
	}
	
	/**
	 * Raw number of books, because getCount below is overridden to count rows.
	 */
	public int getToalCount(){
		return super.getCount();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.v1:
		case R.id.v2:
		case R.id.v3:
			// Only cells bound with a book carry a tag, and that tag is the map set in
			// bindBookItem.
			if (v.getTag()!=null) {
				Map<String, Object> item=(Map<String, Object>) v.getTag();
				BookInfoActivity.launch(v.getContext(), BookUtils.getBookId(item));
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.adapter_book_imgname_new;
	}
	
	// each row shows GNUM books
	@Override
	public int getCount() {
		int size=super.getCount();
		// Rounds up so a partly filled last row still counts: 7 books give (7+2)/3 = 3 rows, and 6
		// books give 2.
		return (size+GNUM-1)/GNUM;
	}
	

	@Override
	protected AbsViewHolder setViewHolder(View convertView) {
		return new ViewHolder(convertView);
	}

	@Override
	protected void setValue(AbsViewHolder holder,int position) {
	     // For the last row of 7 books (row 2) these ask for items 6, 7 and 8, which runs past the
	     // end of the list; bindBookItem hides any cell whose item is null.
	     Map<String, Object> item1= getItem(position*GNUM);
	     Map<String, Object> item2= getItem(position*GNUM+1);
	     Map<String, Object> item3= getItem(position*GNUM+2);
	     setValue(holder, item1, item2, item3);
	}
	
	public void setValue(AbsViewHolder holder,Map<String, Object> item1,Map<String, Object> item2,Map<String, Object> item3) {
		   ((ViewHolder)holder).setValue(item1, item2, item3);
	}
	
	protected class ViewHolder extends AbsViewHolder{
		public ImageView iv1;
		public ImageView iv2;
		public ImageView iv3;
		public TextView tvName1;
		public TextView tvName2;
		public TextView tvName3;
		public View v1;
		public View v2;
		public View v3;
		public ViewHolder(View view) {
			super();
			v1=view.findViewById(R.id.v1);
			v2=view.findViewById(R.id.v2);
			v3=view.findViewById(R.id.v3);
			iv1=(ImageView) view.findViewById(R.id.iv1);
			iv2=(ImageView) view.findViewById(R.id.iv2);
			iv3=(ImageView) view.findViewById(R.id.iv3);
			tvName1=(TextView) view.findViewById(R.id.tvName1);
			tvName2=(TextView) view.findViewById(R.id.tvName2);
			tvName3=(TextView) view.findViewById(R.id.tvName3);
			// One adapter instance handles clicks for every cell of every row and tells them apart
			// by tag.
			v1.setOnClickListener(WantBookAdapter.this);
			v2.setOnClickListener(WantBookAdapter.this);
			v3.setOnClickListener(WantBookAdapter.this);
		}
		
		public void setValue(Map<String, Object> item1,Map<String, Object> item2,Map<String, Object> item3){
			bindBookItem(item1, v1, iv1,tvName1);
			bindBookItem(item2, v2, iv2,tvName2);
			bindBookItem(item3, v3, iv3,tvName3);
		}
		private void bindBookItem(Map<String, Object> item,View v,ImageView iv,TextView tv) {
			if (item==null) {
				// INVISIBLE keeps the cell's space, so the covers in a short last row stay in
				// their columns.
				v.setVisibility(View.INVISIBLE);
			}else {
				v.setTag(item);
				v.setVisibility(View.VISIBLE);
				tv.setText(JsonUtil.getItemString(item, getNameKey(item)));
				HImageLoader.displayImage(
						HImageLoader.getBookImgUrl2(JsonUtil.getItemString(item, "frontCover"), 160, 240),
						iv, HImageLoader.createOptions(0, 0));
			}
		}
	}
	
	/**
	 * Picks bookNameFromServer whenever the map has that key, even if its value is null, and
	 * otherwise falls back to name.
	 */
	protected String getNameKey(Map<String, Object> item){
		return item.containsKey("bookNameFromServer")?"bookNameFromServer":"name";
	}
}
