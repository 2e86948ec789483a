package com.rallenex.parabenslite.email;

import java.util.List;
import java.util.Map;

/**
 * Holds the settings for one outgoing message: sender, SMTP server, recipients, attachments and
 * body. Nothing here validates a value, and fields keep Java defaults until set: strings and
 * collections null, booleans false, cryptSSL 0.
 */
public class Mail {

    /**
     * Ready-made values for setTypeTextMail. Both carry a UTF-8 charset inside the content type
     * itself, apart from charsetMail.
     */
    public static final String TYPE_TEXT_PLAIN= "text/plain;charset=UTF-8";
    public static final String TYPE_TEXT_HTML= "text/html;charset=UTF-8";

	private String charsetMail;
	private String subjectMail;
	private String bodyMail;
	private String typeTextMail;
	private String fromNameMail;
	private String nickName;
	private String userMail;
	private String passMail;
	private boolean smtpAuth;
	private boolean smtpStarttls;
	private String smtpHostMail;
	/**
	 * The port is kept as text rather than a number.
	 */
	private String smtpPortMail;
	/**
	 * setToMailsUsers and setFileMails keep the caller's Map and List by reference, and the
	 * getters return those same objects, so later changes on either side are shared.
	 */
	private Map<String,String> toMailsUsers;
	private List<String> fileMails;
    /**
     * Any int is accepted; no range is enforced here.
     */
    private int cryptSSL;

	/**
	 * @return the bodyMail
	 */
	public String getBodyMail() {
		return bodyMail;
	}
	/**
	 * @param bodyMail the bodyMail to set
	 */
	public void setBodyMail(String bodyMail) {
		this.bodyMail = bodyMail;
	}
	/**
	 * @return the charsetMail
	 */
	public String getCharsetMail() {
		return charsetMail;
	}
	/**
	 * @param charsetMail the charsetMail to set
	 */
	public void setCharsetMail(String charsetMail) {
		this.charsetMail = charsetMail;
	}
	/**
	 * @return the fileMails
	 */
	public List<String> getFileMails() {
		return fileMails;
	}
	/**
	 * @param fileMails the fileMails to set
	 */
	public void setFileMails(List<String> fileMails) {
		this.fileMails = fileMails;
	}
	/**
	 * @return the fromNameMail
	 */
	public String getFromNameMail() {
		return fromNameMail;
	}
	/**
	 * @param fromNameMail the fromNameMail to set
	 */
	public void setFromNameMail(String fromNameMail) {
		this.fromNameMail = fromNameMail;
	}
	/**
	 * @return the passMail
	 */
	public String getPassMail() {
		return passMail;
	}
	/**
	 * @param passMail the passMail to set
	 */
	public void setPassMail(String passMail) {
		this.passMail = passMail;
	}
	/**
	 * @return the smtpAuth
	 */
	public boolean getSmtpAuth() {
		return smtpAuth;
	}
	/**
	 * @param smtpAuth the smtpAuth to set
	 */
	public void setSmtpAuth(boolean smtpAuth) {
		this.smtpAuth = smtpAuth;
	}
	/**
	 * @return the smtpHostMail
	 */
	public String getSmtpHostMail() {
		return smtpHostMail;
	}
	/**
	 * @param smtpHostMail the smtpHostMail to set
	 */
	public void setSmtpHostMail(String smtpHostMail) {
		this.smtpHostMail = smtpHostMail;
	}
	/**
	 * @return the smtpPortMail
	 */
	public String getSmtpPortMail() {
		return smtpPortMail;
	}
	/**
	 * @param smtpPortMail the smtpPortMail to set
	 */
	public void setSmtpPortMail(String smtpPortMail) {
		this.smtpPortMail = smtpPortMail;
	}
	/**
	 * @return the smtpStarttls
	 */
	public boolean getSmtpStarttls() {
		return smtpStarttls;
	}
	/**
	 * @param smtpStarttls the smtpStarttls to set
	 */
	public void setSmtpStarttls(boolean smtpStarttls) {
		this.smtpStarttls = smtpStarttls;
	}
	/**
	 * @return the subjectMail
	 */
	public String getSubjectMail() {
		return subjectMail;
	}
	/**
	 * @param subjectMail the subjectMail to set
	 */
	public void setSubjectMail(String subjectMail) {
		this.subjectMail = subjectMail;
	}
	/**
	 * @return the toMailsUsers
	 */
	public Map<String, String> getToMailsUsers() {
		return toMailsUsers;
	}
	/**
	 * @param toMailsUsers the toMailsUsers to set
	 */
	public void setToMailsUsers(Map<String, String> toMailsUsers) {
		this.toMailsUsers = toMailsUsers;
	}
	/**
	 * @return the typeTextMail
	 */
	public String getTypeTextMail() {
		return typeTextMail;
	}
	/**
	 * @param typeTextMail the typeTextMail to set
	 */
	public void setTypeTextMail(String typeTextMail){
		this.typeTextMail = typeTextMail;
	}
	/**
	 * @return the userMail
	 */
	public String getUserMail() {
		return userMail;
	}
	/**
	 * @param userMail the userMail to set
	 */
	public void setUserMail(String userMail) {
		this.userMail = userMail;
	}

    public int getCryptSSL(){
        return cryptSSL;
    }

    public void setCryptSSL(int cryptSSL){
        this.cryptSSL = cryptSSL;
    }

    /**
     * @return the nickName
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * @param nickName the nickName to set
     */

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
