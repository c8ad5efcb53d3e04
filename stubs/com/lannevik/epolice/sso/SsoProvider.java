/*
 * Stand-in for the device's security client (a sign-in service, outside this project): its
 * ContentProvider at content://com.lannevik.epolice.sso/ssoinfo, one row per logged-in officer,
 * kept in memory. insert adds a row, query returns them all.
 */
package com.lannevik.epolice.sso;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class SsoProvider extends ContentProvider {
	public static final String AUTHORITY = "com.lannevik.epolice.sso";
	private static final String[] COLUMNS = { "token", "deviceid", "password", "policeid", "simid", "tfid", "identitycard", "server" };
	private final List<Object[]> rows = new ArrayList<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		for (Object[] row : rows) {
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		Object[] row = new Object[COLUMNS.length];
		for (int i = 0; i < COLUMNS.length; i++) {
			row[i] = values.getAsString(COLUMNS[i]);
		}
		rows.add(row);
		return ContentUris.withAppendedId(uri, rows.size());
	}

	@Override
	public String getType(Uri uri) {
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
