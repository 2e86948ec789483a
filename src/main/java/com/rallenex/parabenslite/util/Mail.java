package com.rallenex.parabenslite.util;

import java.util.List;
import java.util.Map;

public class Mail {
	
	private String fromNameMail;
    private String nickName;
    private String userMail;
    private String passMail;
    private String charsetMail;
    private String typeTextMail;
    private String smtpHostMail;
    private String smtpPortMail;
    private boolean smtpAuth;
    private int cryptSSL;
    private boolean smtpStarttls;
    private Map<String, String> toMailsUsers;
    private List<String> fileMails;
    private String bodyMail;
    private String subjectMail;
	public static final String TYPE_TEXT_HTML="text/html;charset=UTF-8";
	public static final String TYPE_TEXT_PLAIN="text/plain;charset=UTF-8";

	
	public String getBodyMail() {
		return bodyMail;
	}
	public void setBodyMail(String bodyMail) {
		this.bodyMail = bodyMail;
	}
	public String getCharsetMail() {
		return charsetMail;
	}
	public void setCharsetMail(String charsetMail) {
		this.charsetMail = charsetMail;
	}
	public List<String> getFileMails() {
		return fileMails;
	}
	public void setFileMails(List<String> fileMails) {
		this.fileMails = fileMails;
	}
	public String getFromNameMail() {
		return fromNameMail;
	}
	public void setFromNameMail(String fromNameMail) {
		this.fromNameMail = fromNameMail;
	}
	public String getPassMail() {
		return passMail;
	}
	public void setPassMail(String passMail) {
		this.passMail = passMail;
	}
	public boolean getSmtpAuth() {
		return smtpAuth;
	}
	public void setSmtpAuth(boolean smtpAuth) {
		this.smtpAuth = smtpAuth;
	}
	public String getSmtpHostMail() {
		return smtpHostMail;
	}
	public void setSmtpHostMail(String smtpHostMail) {
		this.smtpHostMail = smtpHostMail;
	}
	public String getSmtpPortMail() {
		return smtpPortMail;
	}
	public void setSmtpPortMail(String smtpPortMail) {
		this.smtpPortMail = smtpPortMail;
	}
	public boolean getSmtpStarttls() {
		return smtpStarttls;
	}
	public void setSmtpStarttls(boolean smtpStarttls) {
		this.smtpStarttls = smtpStarttls;
	}
	public String getSubjectMail() {
		return subjectMail;
	}
	public void setSubjectMail(String subjectMail) {
		this.subjectMail = subjectMail;
	}
	public Map<String, String> getToMailsUsers() {
		return toMailsUsers;
	}
	public void setToMailsUsers(Map<String, String> toMailsUsers) {
		this.toMailsUsers = toMailsUsers;
	}
	public String getTypeTextMail() {
		return typeTextMail;
	}
	public void setTypeTextMail(String typeTextMail) {
		this.typeTextMail = typeTextMail;
	}
	public String getUserMail() {
		return userMail;
	}
	public void setUserMail(String userMail) {
		this.userMail = userMail;
	}
	public int getCryptSSL() {
		return cryptSSL;
	}
	public void setCryptSSL(int cryptSSL) {
		this.cryptSSL = cryptSSL;
	}


	public String getNickName() {
		return nickName;
	}


	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	
	
	
}
