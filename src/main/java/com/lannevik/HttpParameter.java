/*
 * Collects a charset, a query string, a post body and extra request properties, then flattens them
 * into one JSON object that STApp.submitWsHttp hands to RequestSender.submit.
 */
package com.lannevik;

import com.lannevik.android.core.util.StringUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class HttpParameter {
	/**
	 * Each entry becomes a top-level JSON key next to "charset", "post" and "get", and is put
	 * after them, so a property with one of those names replaces it.
	 */
	private Map requestProperties;
	private String queryString;
	private String postData;
	private String charset;

	public HttpParameter() {
		this.queryString = "";
		this.requestProperties = new HashMap();

		this.charset = StringUtil.DEFAULT_CHARSET.displayName();
	}

	public HttpParameter(String charset) {
		this.queryString = "";
		this.requestProperties = new HashMap();
		this.charset = StringUtil.DEFAULT_CHARSET.displayName();

		// A null or empty charset keeps the default.
		if (!StringUtil.isEmpty(charset))
			this.charset = charset;
	}

	public void setPostData(String value) {
		this.postData = value;
	}

	/**
	 * Keys and values are joined with no encoding: ("a","1") then ("b","2") gives "a=1&b=2".
	 */
	public void addGetParameter(String key, String value) {
		if (!StringUtil.isEmpty(this.queryString)) {
			this.queryString += "&";
		}
		this.queryString += key + "=" + value;
	}

	public void addRequestProperty(String key, String value) {
		this.requestProperties.put(key, value);
	}

	/**
	 * An empty post body or query string is left out of the JSON; "charset" is always present.
	 */
	protected String getRequestJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("charset", this.charset);
			if (!StringUtil.isEmpty(postData)) {
				json.put("post", this.postData);
			}
			if (!StringUtil.isEmpty(queryString)) {
				json.put("get", this.queryString);
			}

			if (this.requestProperties.size() > 0) {
				Set keys = this.requestProperties.keySet();
				for (Iterator it = keys.iterator(); it.hasNext();) {
					Object key = it.next();
					json.put((String) key, this.requestProperties.get(key));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
