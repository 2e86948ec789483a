/*
 * Holds one person's data as plain fields, each with a getter and a setter and no checks on the
 * values set. The object carries data between the database helper, the screens and the senders.
 */
package com.rallenex.parabenslite.entity;

/**
 * One person of the list. The birthday is "yyyy-MM-dd", or "MM-dd" when the year is unknown.
 */
public class Person {

	/**
	 * Stays 0 until set; the tests get a stored person's id back by reading the person again from
	 * the database.
	 */
	private int id;
	private String name;
	private String birthday;
	private String email0;
	private String email1;
	private String phone0;
	private String phone1;
	/**
	 * Starts as an empty string rather than null, so a new Person has no greeting of its own but a
	 * non-null message.
	 */
	private String message = "";
	private String facebookId;
	/**
	 * The getter and setter hand over the same array reference, so changes to the returned bytes
	 * change the stored picture.
	 */
	private byte[] picture;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getEmail0() {
		return email0;
	}
	public void setEmail0(String email0) {
		this.email0 = email0;
	}
	public String getEmail1() {
		return email1;
	}
	public void setEmail1(String email1) {
		this.email1 = email1;
	}
	public String getPhone0() {
		return phone0;
	}
	public void setPhone0(String phone0) {
		this.phone0 = phone0;
	}
	public String getPhone1() {
		return phone1;
	}
	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getFacebookId() {
		return facebookId;
	}
	public void setFacebookId(String facebookId) {
		this.facebookId = facebookId;
	}
	public byte[] getPicture() {
		return picture;
	}
	public void setPicture(byte[] picture) {
		this.picture = picture;
	}
}
