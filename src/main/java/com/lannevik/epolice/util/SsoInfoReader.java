/*
 * Queries the security client's provider at CONTENT_URI and maps each row to an SSOInfo. Provider
 * order is kept, so index 0 is the first officer.
 */
package com.lannevik.epolice.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 从警务通安全客户端读取已登陆的人员信息
 */
public class SsoInfoReader {
	public static final Uri CONTENT_URI = Uri.parse("content://com.lannevik.epolice.sso/ssoinfo");

	/**
	 * @return 每一行一个SSOInfo，安全客户端没有应答时为空列表
	 */
	public static List<SSOInfo> getAllSsoInfo(Context context) {
		List<SSOInfo> list = new ArrayList<SSOInfo>();
		Cursor cursor = null;
		try {
			// A null projection asks for every column; a null cursor skips the loop and leaves the
			// list empty.
			cursor = context.getContentResolver().query(CONTENT_URI, null, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				SSOInfo sso = new SSOInfo();
				sso.setToken(column(cursor, "token"));
				sso.setDeviceid(column(cursor, "deviceid"));
				sso.setPassword(column(cursor, "password"));
				sso.setPoliceid(column(cursor, "policeid"));
				sso.setSimid(column(cursor, "simid"));
				sso.setTfid(column(cursor, "tfid"));
				sso.setIdentitycard(column(cursor, "identitycard"));
				list.add(sso);
			}
		} catch (Exception e) {
			Log.e("SsoInfoReader", "security client not available", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	private static String column(Cursor cursor, String name) {
		return cursor.getString(cursor.getColumnIndexOrThrow(name));
	}
}
