/*
 * Carries one logged-in officer's sign-in fields as plain strings. SsoInfoReader fills them from a
 * provider row, RequestSender copies all seven into the JSON person block, and debug mode takes an
 * instance built by hand.
 */
package com.lannevik.epolice.util;

/**
 * 警务通单点登陆的人员信息
 */
public class SSOInfo {
	/**
	 * Every field starts as null and no setter checks its input, so a hand-built instance, as used
	 * in debug mode, may leave any field null.
	 */
	private String token;
	private String deviceid;
	private String password;
	private String policeid;
	private String simid;
	private String tfid;
	private String identitycard;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getDeviceid() {
		return deviceid;
	}

	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPoliceid() {
		return policeid;
	}

	public void setPoliceid(String policeid) {
		this.policeid = policeid;
	}

	public String getSimid() {
		return simid;
	}

	public void setSimid(String simid) {
		this.simid = simid;
	}

	public String getTfid() {
		return tfid;
	}

	public void setTfid(String tfid) {
		this.tfid = tfid;
	}

	public String getIdentitycard() {
		return identitycard;
	}

	public void setIdentitycard(String identitycard) {
		this.identitycard = identitycard;
	}
}
