/*
 * Sends one JSON POST over HttpURLConnection and returns the reply text, using UTF-8 both ways.
 */
package com.lannevik.android.core.util.http;

import com.lannevik.android.core.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	/**
	 * POST a JSON body (UTF-8).
	 * @return the reply body when the status is 200, else null
	 */
	public static String post(String url, String data, boolean useCaches) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(useCaches);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			// data must not be null; it is encoded as UTF-8 to match the charset named in the
			// header.
			out.write(data.getBytes(StringUtil.DEFAULT_CHARSET));
			out.close();
			// For a non-200 status this returns null without reading the body; RequestSender turns
			// that null into its network-error envelope.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return new String(reply.toByteArray(), StringUtil.DEFAULT_CHARSET);
		} finally {
			// disconnect runs on every path, including the early null return and any thrown
			// exception.
			connection.disconnect();
		}
	}
}
