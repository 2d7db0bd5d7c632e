/*
 * Reuses the book-list fragment's loading and list, changing only the empty-state text after the
 * parent has found and set tvNoData.
 */
package com.zensavia.readingclub.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class BookListMyCreateFragment extends BookListMyFavoriteFragment{

	@Override
	protected void onViewCreate(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onViewCreate(inflater, container, savedInstanceState);
		tvNoData.setText("你还没有创建自己的书单");
	}
}
