/*
 * Static entry points for callers. Plain HTTP, SOAP 1.1 and SOAP 1.2 requests all go to
 * RequestSender.submit with mode 1, 2 or 3 and, for SOAP 1.1, an action, while COMM requests go to
 * submitComm; failures become RequestSender.netErrorResult(). Configuration reads come from
 * SsoInfoReader, or from the SSOInfo given to openDebug while debug mode is on. Downloads are
 * started and paused through the shared ContentLoader instance.
 */
package com.lannevik;

import android.content.Context;
import android.util.Log;

import com.lannevik.android.core.util.StringUtil;
import com.lannevik.epolice.util.SSOInfo;
import com.lannevik.epolice.util.SsoInfoReader;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 用于所有职能使用的具体业务实现使用。
 并且给出业务功能实现的外部方法
 
 *
 */
public class STApp {
	/**
	 * Changed only by openDebug and closeDebug; getSSOInfo checks it through isDebug.
	 */
	private static boolean debugEnabled = false;
	private static String versionString = "1.3";

	/**
	 * Calls each public method and SSOInfo accessor once with empty or null arguments.
	 */
	public static void main(String[] args) {
		submitWsHttp("", null, false, null);
		submitCommReq("","",null);
		getSSOInfo(null);
		SSOInfo ssoinfo = new SSOInfo();
		ssoinfo.getToken();
		ssoinfo.setToken("");
		ssoinfo.getDeviceid();
		ssoinfo.setDeviceid("");
		ssoinfo.getPassword();
		ssoinfo.setPassword("");
		ssoinfo.getPoliceid();
		ssoinfo.setPoliceid("");
		ssoinfo.getSimid();
		ssoinfo.setSimid("");
		ssoinfo.getTfid();
		ssoinfo.setTfid("");
		ssoinfo.getIdentitycard();
		ssoinfo.setIdentitycard("");
		openDebug(null,"");
		closeDebug();
		isDebug();
		submitWsSoap11("","","",null);
		submitWsSoap12(null,null,null);
		
		HttpParameter hp = new HttpParameter("GBK");
		hp = new HttpParameter();
		hp.getRequestJson();
		hp.addGetParameter("","");
		hp.setPostData("");
		hp.addRequestProperty("","");
		getVersion();
		pauseTask();
		loadContent("","",null,null);
		((LoadContentInterface)null).loadingContentProgress(0,0);
		((LoadContentInterface)null).contentLength(0);		
	}
	
	/**
	 * 返回当前的版本号
	 * 
	 * @return 版本号
	 */
	public static String getVersion(){
		return versionString;
	}
	
	/**
	 * <p>
	 * 提交http请求
	 * </p>
	 * @param url String 请求的地址
	 * @param params HttpParameter 请求的参数
	 * @param giveUpPerson boolean 是否放弃掉人员信息
	 * @param context Context 请求的客户端的上下文
	 * @return String 返回的数据
	 */
	public static String submitWsHttp(String url,HttpParameter params,boolean giveUpPerson,Context context) {
		// A null params object returns emptyParamResult before any network call; any exception,
		// including one thrown while building the JSON, becomes the network-error result.
		try {
			if(params == null)
				return RequestSender.emptyParamResult();
			String jsonparams = params.getRequestJson();
			LogUtil.logInfo("00000000", jsonparams);
			// Mode 1 with an empty action; giveUpPerson is passed through unchanged.
			return RequestSender.submit(jsonparams, url, giveUpPerson, 1, "",context);
		} catch (Exception e) {
			Log.e("STApp", "submitTransReq  NET ERROR");			
			return RequestSender.netErrorResult();
		}	
	}
	
	/**
	 * <p>
	 * 提交soap1.2请求
	 * </p>
	 * @param url String 请求的地址
	 * @param params String 请求的参数
	 * @param context Context 请求的客户端的上下文
	 * @return String 返回的数据
	 */
	public static String submitWsSoap12(String url,String params,Context context) {
		try {
			// Mode 3 sends params as given, with no action and giveUpPerson false.
			return RequestSender.submit(params, url, false, 3, "",context);
		} catch (Exception e) {
			Log.e("STApp", "submitTransReq  NET ERROR");			
			return RequestSender.netErrorResult();
		}	
	}
	/**
	 * <p>
	 * 提交soap1.1请求
	 * </p>
	 * @param url String 请求的地址
	 * @param action String 请求的soapaction
	 * @param params String 请求的参数
	 * @param context Context 请求的客户端的上下文
	 * @return String 返回的数据
	 */
	public static String submitWsSoap11(String url,String action,String params,Context context) {
		try {
			// Mode 2 is the only mode that passes the SOAP action.
			return RequestSender.submit(params, url, false, 2, action,context);
		} catch (Exception e) {
			Log.e("STApp", "submitTransReq  NET ERROR");			
			return RequestSender.netErrorResult();
		}	
	}
	
	/**
	 * 
	 * <p>
	 * COMM规范提交http请求
	 * </p>
	 * @param url String 请求的地址
	 * @param params String 请求的参数
	 * @param context Context 请求的客户端的上下文
	 * @return String 返回的数据
	 */
	public static String submitCommReq(String url,String params,Context context) {
		try {
			return RequestSender.submitComm(url, params, context);
		} catch (Exception e) {
			Log.e("STApp", "submitReqComm NET ERROR");
			return RequestSender.netErrorResult();
		}
	}

	
	
	
	/**
	 * 
	 * <p>
	 * 获取警务通的配置信息
	 * </p>
	 * @param context Context 读取信息的客户端的上下文
	 * @return List ,List中的每一个对象都是一个SSOInfo对象
	 */
	public static List getSSOInfo(Context context) {
		// In debug mode the context is ignored, and the list holds only the SSOInfo that was
		// handed to openDebug.
		if (isDebug()) {
			SSOInfo sso = RequestSender.getDebugSSOInfo();
			List list = new ArrayList();
			list.add(sso);
			return list;
		}
		return SsoInfoReader.getAllSsoInfo(context);
	}

	/**
	 * 
	 * <p>
	 * 加载文件内容
	 * </p>
	 * 返回类型为json。<br />
	 * 例如：<br />
	 * 加载失败时：{"code":"LOAD04","data":"输入参数有误"}<br />
	 * 加载成功时：{"code":"LOAD00","data":"下载完成"}<br />
	 * LOAD99=未知异常<br />
	 * LOAD00=下载完成<br />
	 * LOAD01=文件没有更新<br />
	 * LOAD02=目标下载文件请求失败<br />
	 * LOAD03=目标下载文件下载失败<br />
	 * LOAD04=输入参数有误<br />
	 * LOAD05=存储文件访问失败<br />
	 * LOAD06=解析参数错误<br />
	 * LOAD07=文件下载中断或异常断开<br />
	 * LOAD08=当前有任务在下载中<br />
	 * 状态码见LoadStatus<br />
	 * @param url String 请求加载容器的地址
	 * @param localPath String 加载文件存放的地址
	 * @param listener LoadContentInterface 报告当前加载进度的接口实现
	 * @param context Context 请求的客户端的上下文
	 */
	public static void loadContent(String url, String localPath,LoadContentInterface listener,Context context) {
		// Returns at once. A refused request (LOAD04 or LOAD08) is reported on the caller's
		// thread; every other result arrives later on the download thread.
		ContentLoader loader = ContentLoader.getInstance();
		if (listener != null){
			loader.contentListener = listener;
		}  
		loader.startDownload(url, localPath,context);
	}

	
	
	
	/**
	 * <p>暂停当前正在运行的加载任务</p>
	 */
	public static void pauseTask() {
		// Takes effect only inside the read loop, and the task clears the flag when it starts. A
		// pause set during the server query stops the download after its first chunk, leaving a
		// LOAD07 record.
		if (ContentLoader.instance != null) {
			ContentLoader.instance.paused = true;
		}
	}

	/**
	 * <p>打开调试模式，需要设置警务通的信息</p>
	 * @param sso 单点登陆的对象
	 * @param path 调试使用的路径，为空时关闭调试模式
	 */
	public static boolean openDebug(SSOInfo sso, String path) {
		// A null sso or an empty path turns debug mode off, as closeDebug does, and returns false.
		if (sso == null || StringUtil.isEmpty(path)) {
			closeDebug();
			return false;
		}
		debugEnabled = true;
		RequestSender.setDebugSSOInfo(sso);
		RequestSender.setDebugPath(path);
		return debugEnabled;
	}

	/**
	 * <p>关闭调试模式</p>
	 */
	public static void closeDebug() {
		// Clears RequestSender's debug data as well as the flag, so getSSOInfo goes back to
		// SsoInfoReader.
		RequestSender.setDebugSSOInfo(null);
		RequestSender.setDebugPath(null);
		debugEnabled = false;
	}

	/**
	 * <p>是否在调试模式</p>
	 */
	public static boolean isDebug() {
		return debugEnabled;
	}

}
