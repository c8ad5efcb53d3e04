/*
 * Holds the state of an unfinished download (source URL, bytes completed and total size) and
 * converts it to and from a JSON string, so a later run can read it back and resume.
 */
package com.lannevik.android.core.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 未完成下载的进度，续传时读取
 */
public class DownloadInfo {
	private String url;
	private long complete;
	public long fileSize;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getComplete() {
		return complete;
	}

	public void setComplete(long complete) {
		this.complete = complete;
	}

	public String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("url", url);
		json.put("complete", complete);
		json.put("fileSize", fileSize);
		return json.toString();
	}

	public static DownloadInfo fromJson(JSONObject json) throws JSONException {
		DownloadInfo info = new DownloadInfo();
		info.setUrl(json.getString("url"));
		// fromJson throws JSONException when any of the three keys is missing, while toJson always
		// writes all three.
		info.setComplete(json.getLong("complete"));
		info.fileSize = json.getLong("fileSize");
		return info;
	}
}
