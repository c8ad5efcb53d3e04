/*
 * Wraps each web-service call in a JSON body and POSTs it to the gateway's servicePath, with a
 * code naming the kind of call: S01 for http and SOAP calls (submit) and S02 for common requests
 * (submitComm). The gateway host comes from debugPath when that is set. Otherwise it comes from
 * the server column of the first row in the security client's provider. The person block is built
 * from the first officer that STApp.getSSOInfo returns. An empty or non-200 reply becomes the
 * REQ03 envelope from netErrorResult.
 */
package com.lannevik;

import android.content.Context;
import android.database.Cursor;

import com.lannevik.android.core.util.StringUtil;
import com.lannevik.android.core.util.http.HttpUtil;
import com.lannevik.epolice.util.SSOInfo;
import com.lannevik.epolice.util.SsoInfoReader;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过移动网关提交请求
 */
public class RequestSender {
	/**
	 * GatewayServer registers its handler under this same path, so a change here must be matched
	 * there.
	 */
	public static String servicePath = "gateway";
	/**
	 * Read by others only through getDebugSSOInfo; putPerson itself goes through STApp.getSSOInfo.
	 */
	private static SSOInfo debugSSOInfo;
	private static String debugPath;

	/**
	 * @return 网关地址(host:port)：调试模式下为调试路径，否则为安全客户端第一行的server
	 */
	public static String getServerAddress(Context context) {
		// A set debug path takes priority over any provider row; an empty string counts as unset.
		if (!StringUtil.isEmpty(debugPath)) {
			return debugPath;
		}
		Cursor cursor = context.getContentResolver().query(SsoInfoReader.CONTENT_URI, new String[] { "server" }, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// Only the first row's server is used, even when several officers are logged in; with
			// no rows the result is null.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("server")) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * @param type 1=http, 2=soap1.1, 3=soap1.2
	 */
	public static String submit(String params, String url, boolean giveUpPerson, int type, String action, Context context)
			throws JSONException, IOException {
		JSONObject body = new JSONObject();
		body.put("url", url);
		body.put("type", type);
		body.put("action", action);
		body.put("params", params);
		// When giveUpPerson is true the person block is left out; submitComm always tries to add
		// it.
		if (!giveUpPerson) {
			putPerson(body, context);
		}
		return send("S01", body, context);
	}

	public static String submitComm(String url, String params, Context context) throws JSONException, IOException {
		JSONObject body = new JSONObject();
		body.put("url", url);
		body.put("params", params);
		putPerson(body, context);
		return send("S02", body, context);
	}

	private static void putPerson(JSONObject body, Context context) throws JSONException {
		List list = STApp.getSSOInfo(context);
		// With no officer logged in, the body is sent without a person block rather than failing.
		if (list.isEmpty()) {
			return;
		}
		SSOInfo sso = (SSOInfo) list.get(0);
		JSONObject person = new JSONObject();
		person.put("token", sso.getToken());
		person.put("deviceid", sso.getDeviceid());
		person.put("password", sso.getPassword());
		person.put("policeid", sso.getPoliceid());
		person.put("simid", sso.getSimid());
		person.put("tfid", sso.getTfid());
		person.put("identitycard", sso.getIdentitycard());
		body.put("person", person);
	}

	private static String send(String code, JSONObject body, Context context) throws IOException {
		String regUrl = "http://" + getServerAddress(context) + "/" + servicePath + "?code=" + code;
		// HttpUtil.post returns null for any status other than 200, and that null becomes REQ03
		// here; a failed connection instead throws IOException to the caller.
		String result = HttpUtil.post(regUrl, body.toString(), false);
		if (StringUtil.isEmpty(result)) {
			return netErrorResult();
		}
		return result;
	}

	public static String netErrorResult() {
		return "{\"code\":\"REQ03\",\"data\":\"网络连接失败\"}";
	}

	public static String emptyParamResult() {
		return "{\"code\":\"REQ02\",\"data\":\"请求参数为空\"}";
	}

	public static SSOInfo getDebugSSOInfo() {
		return debugSSOInfo;
	}

	public static void setDebugSSOInfo(SSOInfo sso) {
		debugSSOInfo = sso;
	}

	public static void setDebugPath(String path) {
		debugPath = path;
	}
}
