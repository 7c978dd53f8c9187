/*
 * A plain holder for a user's name, email, mobile number, photo URL and a message, filled in
 * through setters.
 */
package com.priratra.model;

@SuppressWarnings("unused")
public class UserInfo {

	/**
	 * Leaves all five strings null until their setters are called.
	 */
	public UserInfo() {}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	private String name;
	private String email;
	private String mobile;
	private String photoUrl;
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
