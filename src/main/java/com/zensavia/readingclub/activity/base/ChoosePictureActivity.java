/*
 * Lists the device's pictures in a grid and returns the ones the user ticks. queryPictures reads
 * each image's path and display name from MediaStore into NameObjects, and onCreate hands that
 * list to PictureAdapter. Each tap toggles the picture in mChosen, up to mMax. ViewHolder reads
 * the same mChosen to show or hide each cell's tick, so every change redraws the grid. The title's
 * right text shows the chosen count, and tapping it returns mChosen as the result.
 */
package com.zensavia.readingclub.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zensavia.readingclub.NameObject;
import com.zensavia.readingclub.R;
import com.zensavia.readingclub.adapter.BaseListAdapter;
import com.zensavia.readingclub.utils.HImageLoader;
import com.zensavia.readingclub.widget.CustomToast;

import java.util.ArrayList;

/**
 * Chooses up to "max" pictures of the device's gallery, newest first. Done returns them in the
 * "pics" extra as an ArrayList of NameObject: the file path as id, the file's display name as name.
 */
public class ChoosePictureActivity extends BaseBackActivity implements AdapterView.OnItemClickListener {
	/**
	 * Cap on the number of picks, from the "max" extra; it is 1 when the extra is absent.
	 */
	private int mMax;
	/**
	 * Keeps pictures in tap order. contains and remove use NameObject.equals, so that method
	 * decides when two items are the same picture.
	 */
	private final ArrayList<NameObject> mChosen = new ArrayList<NameObject>();
	private PictureAdapter mAdapter;
	private TextView tvRight;

	public static void launchForResult(Activity activity, int max, int requestCode) {
		Intent intent = new Intent(activity, ChoosePictureActivity.class);
		intent.putExtra("max", max);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choosepicture);
		mMax = getIntent().getIntExtra("max", 1);
		setTitle("选择照片");
		tvRight = (TextView) findViewById(R.id.title_right_tv);
		tvRight.setOnClickListener(this);
		// Must run after tvRight is found. With max 3 it first reads "完成(0/3)".
		showChosenCount();

		GridView gridView = (GridView) findViewById(R.id.gridview);
		mAdapter = new PictureAdapter();
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);
		// The whole gallery is queried once, here; the grid does not reload while the screen is
		// open.
		mAdapter.setData(queryPictures());
	}

	private ArrayList<NameObject> queryPictures() {
		ArrayList<NameObject> pictures = new ArrayList<NameObject>();
		// The projection order fixes the column indexes read below: 0 is the file path, 1 is the
		// display name. DATE_ADDED DESC puts the newest first.
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		// A null cursor leaves the grid empty rather than failing.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				pictures.add(new NameObject(cursor.getString(0), cursor.getString(1)));
			}
			cursor.close();
		}
		return pictures;
	}

	private void showChosenCount() {
		tvRight.setText(String.format("完成(%d/%d)", mChosen.size(), mMax));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NameObject picture = mAdapter.getItem(position);
		// A chosen picture is always dropped, even at the cap. An unchosen one is refused once the
		// cap is reached, and that path returns before the count or grid is redrawn. With max 3
		// and three chosen, tapping a fourth only shows the toast, while tapping a chosen one
		// brings the count to 2/3.
		if (mChosen.contains(picture)) {
			mChosen.remove(picture);
		} else if (mChosen.size() >= mMax) {
			CustomToast.showWorningToast(this, String.format("最多只能选择%d张图片", mMax));
			return;
		} else {
			mChosen.add(picture);
		}
		showChosenCount();
		// Rebinds the visible cells so their ticks match mChosen.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_right_tv) {
			// Done with nothing chosen keeps the screen open.
			if (mChosen.isEmpty()) {
				CustomToast.showWorningToast(this, "请选择图片");
				return;
			}
			Intent data = new Intent();
			// The ArrayList goes in as a Serializable extra.
			data.putExtra("pics", mChosen);
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private class PictureAdapter extends BaseListAdapter<NameObject> {

		@Override
		protected int getLayoutId() {
			return R.layout.adapter_choosepicture_item;
		}

		@Override
		protected AbsViewHolder setViewHolder(View view) {
			return new ViewHolder(view);
		}

		private class ViewHolder extends AbsViewHolder {
			final ImageView ivPic;
			final TextView tvChosen;

			ViewHolder(View view) {
				ivPic = (ImageView) view.findViewById(R.id.ivPic);
				tvChosen = (TextView) view.findViewById(R.id.tv);
			}

			@Override
			public void setValue(NameObject item) {
				// The id holds the file path, so the image loads from disk, with empty_photo as
				// the placeholder.
				HImageLoader.setBitmapFile(item.getId(), ivPic, HImageLoader.createOptions(R.drawable.empty_photo, 0));
				// The tick shows only for pictures currently in mChosen.
				tvChosen.setVisibility(mChosen.contains(item) ? View.VISIBLE : View.GONE);
			}
		}
	}
}
