package com.zensavia.readingclub.activity.base;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's gallery for tests: the media store's pictures, as the picture screens query them
 * (all of them newest first, or one by its uri). open() empties it; add() puts a picture file in.
 */
public class Gallery extends ContentProvider {
	private static final List<String> PICTURES = new ArrayList<>();

	static void open() {
		PICTURES.clear();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	/** Puts the picture file in the gallery and returns its content uri, as the gallery hands it on. */
	static Uri add(String path) {
		PICTURES.add(path);
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PICTURES.size());
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		String last = uri.getLastPathSegment();
		for (int id = PICTURES.size(); id >= 1; id--) {
			if (last.matches("\\d+") && Integer.parseInt(last) != id) {
				continue;
			}
			String path = PICTURES.get(id - 1);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				row[i] = projection[i].equals(MediaStore.Images.Media.DISPLAY_NAME) ? new File(path).getName()
						: projection[i].equals(MediaStore.Images.Media.DATA) ? path : id;
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
