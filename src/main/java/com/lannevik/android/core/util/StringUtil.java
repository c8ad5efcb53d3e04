/*
 * Holds UTF-8 as the shared charset and two checks: whether a string is null or empty, and whether
 * java.net.URL accepts a string.
 */
package com.lannevik.android.core.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

public class StringUtil {
	public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

	public static Boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isValid(String url) {
		try {
			// This only parses the string and checks for a known protocol; nothing is opened.
			new URL(url);
			return true;
		} catch (MalformedURLException e) {
			return false;
		}
	}
}
