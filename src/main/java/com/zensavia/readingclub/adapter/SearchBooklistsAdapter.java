/*
 * Binds each book-list map into a row of a search list and, on a tap, asks the open
 * BookJoinSearchBooklistsActivity to add its books to that list. The ViewHolder fills four cover
 * images, title, summary or tag line, age range, creator and draft state from the map's keys. It
 * stores the map as a view tag, and onClick reads that tag back to get the list's "pk".
 */
package com.zensavia.readingclub.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.MyApplication;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.activity.booklist.BookJoinSearchBooklistsActivity;
import com.zensavia.readingclub.utils.BookUtils;
import com.zensavia.readingclub.utils.JsonUtil;
import com.zensavia.readingclub.utils.SystemUtils;

import java.util.Map;

/**书单适配器*/
public class SearchBooklistsAdapter extends BaseListAdapter<Map<String, Object>> implements View.OnClickListener{
	/**
	 * Sets the inherited cover size to a 30dp square, which the constructor computes once for
	 * every row.
	 */
	public SearchBooklistsAdapter() {		
		width = SystemUtils.dipToPixel(MyApplication.getApplication(), 30);//iv1-4
		height = width;
	}	
	
	@Override
	protected int getLayoutId() {
		return R.layout.adapter_booklist_item;
	}

	@Override
	protected AbsViewHolder setViewHolder(View view) {
		return new ViewHolder(view);
	}
	
	/**
	 * Holds one row's views; the base adapter is expected to create it through setViewHolder and
	 * call setValue for each bound item.
	 */
	private class ViewHolder extends AbsViewHolder{
		View view;
		TextView tv1,//推荐
		tv2;//适合年龄
		public TextView tv3,
		tvState;//状态: 未发布		
		TextView tvTitle;//书单名称
		ImageView iv1,iv2,iv3,iv4;//封面
		ImageView ivDel;//删除
		
		public ViewHolder(View view) {
			super();
			// The click target is the view_item child rather than the row root, so only taps on
			// that child reach onClick.
			this.view = view.findViewById(R.id.view_item);
			iv1 = (ImageView) view.findViewById(R.id.iv1);
			iv2 = (ImageView) view.findViewById(R.id.iv2);
			iv3 = (ImageView) view.findViewById(R.id.iv3);
			iv4 = (ImageView) view.findViewById(R.id.iv4);
			tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			tv1 = (TextView) view.findViewById(R.id.tv1);
			tv2 = (TextView) view.findViewById(R.id.tv2);
			tv3 = (TextView) view.findViewById(R.id.tv3);
			ivDel = (ImageView) view.findViewById(R.id.ivDel);
			// The delete icon is hidden for every row, so this adapter never shows it.
			ivDel.setVisibility(View.GONE);
			tvState = (TextView) view.findViewById(R.id.tvState);
			
			this.view.setOnClickListener(SearchBooklistsAdapter.this);
		}		
		
		@Override
		public void setValue(Map<String, Object> map) {
			// Tags are set before the null check, so a null map clears the tag and a later tap on
			// the row does nothing.
			ivDel.setTag( map );
			view.setTag(R.id.tag_id,  map );
			
			if( map != null ){
				String picstr = JsonUtil.getItemString( map, "frontCover"  );
				BookUtils.bindBooklistImage( picstr, iv1,iv2,iv3,iv4, 51 );
				tvTitle.setText( JsonUtil.getItemString( map, "name"  ) );
				String ownedTags = JsonUtil.getItemString( map, "ownedTags" );
				int type = JsonUtil.getItemInt( map, "type" );
				int userCount = JsonUtil.getItemInt( map, "recommendUserCount" );
				int bookCount = JsonUtil.getItemInt( map, "bookCount" );
				int favoriteCount = JsonUtil.getItemInt( map, "favoriteCount" );
				int bookCommentCount = JsonUtil.getItemInt( map, "bookCommentCount" );
				BookUtils.setTextView(tv1, BookUtils.getBooklistSummary(type, userCount, bookCount, favoriteCount, bookCommentCount));
				// When the summary text is empty, the row falls back to the ownedTags string, and
				// tv1 is hidden only if that is empty too.
				if( !TextUtils.isEmpty( tv1.getText() ) ){
				}else{
					tv1.setText( ownedTags  );
					tv1.setVisibility( TextUtils.isEmpty( tv1.getText() ) ? View.GONE : View.VISIBLE );
				}
				String ownedAges = JsonUtil.getItemString( map, "ownedAges"  );
				// An empty age range hides tv2 and clears its text, so a recycled row cannot keep
				// a previous item's ages.
				if( TextUtils.isEmpty( ownedAges ) ){
					tv2.setVisibility( View.GONE );
					tv2.setText( "" );					
				}else{
					tv2.setVisibility( View.VISIBLE );
					tv2.setText( "适合 " + ownedAges  );
				}			
				tv3.setText( JsonUtil.getItemString( map, "creatorName" ) + "制作"  );	
				
				// Only status 0 shows the draft label; any other value clears it.
				tvState.setText( JsonUtil.getItemInt( map, "status" ) == 0 ? "未发布" : "" ); 
			}
		}
	}	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		
		case R.id.view_item:
			// A row whose tag is null (bound to a null map) is ignored.
			if (v.getTag(R.id.tag_id) != null) {
				@SuppressWarnings("unchecked")
				Map<String, Object> map  = (Map<String, Object>)v.getTag(R.id.tag_id);
				// This uses a static reference to the activity, so that activity must already have
				// set it before any row is tapped.
				BookJoinSearchBooklistsActivity.bookJoinSearchBooklistsActivity.addBooksToBookList(JsonUtil.getItemInt(map, "pk"));
			}
			break;
			
		default:
			break;
		}
	}

}
