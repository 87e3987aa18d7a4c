package com.solrofen.plbce.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** The host's MediaStore: answers the URIs a picker returns with the rows a test adds. */
public class MediaStoreHost extends ContentProvider {
	/**
	 * Static and shared by every test in the JVM. Rows are found by their exact URI.
	 */
	static final Map<Uri, Object[]> ROWS = new HashMap<Uri, Object[]>();
	/**
	 * A row must give nine values in this column order.
	 */
	static final String[] COLUMNS = { "_id", "_data", "title", "album", "artist", "bookmark", "duration",
			"_size", "datetaken" };

	@Override
	public boolean onCreate() {
		// Returning true marks the provider as loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		// Projection and selection are ignored. A URI with no row gives addRow a null and the
		// query fails, so tests must put the row first.
		cursor.addRow(ROWS.get(uri));
		return cursor;
	}

	/** The media scanner, which a camera intent for a file asks; it indexes nothing here. */
	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// An empty answer is enough for the caller to go on.
		return new Bundle();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
