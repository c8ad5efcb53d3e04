/*
 * Logging entry points with empty bodies, so calls to them produce no output whatever the
 * arguments.
 */
package com.lannevik;

public final class LogUtil {
	private static boolean enabled=false;

	// 日志输出已关闭，以下方法不做任何处理
	public static void logInfo(String strClass, String strInfo) {
	}

	public static void logError(String strClass, String strInfo) {
	}

	public static void logDebug(String strClass, String strInfo) {
	}
}
