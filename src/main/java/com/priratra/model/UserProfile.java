/*
 * Parcelable profile record filled through setters. Some accessors share a field: getMobile and
 * getContact both return mobile, and setDp and setAvatar both write avatar, so a call through
 * either name changes the other. The wallet balance is kept as a string, not a number.
 */
package com.priratra.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The profile fetched by ProfileService. The mobile holds the "+CC-number" form, and the avatar is
 * the avatar file name ("Dp").
 */
public class UserProfile implements Parcelable {

	private String mobile;
	private String name;
	private String email;
	private String gplus;
	private String facebook;
	/**
	 * Kept as text exactly as received; no arithmetic or formatting is done on it here.
	 */
	private String walletBalance;
	/**
	 * Both flags travel after the six strings, as one byte each, with 1 for true.
	 */
	private boolean hasPassword;
	private boolean emailVerified;
	private String avatar;

	public UserProfile() {}

	/**
	 * Reads six strings, two bytes and then the avatar string, the same sequence writeToParcel
	 * uses. A field added to one method must go at the same place in the other.
	 */
	protected UserProfile(Parcel in) {
		mobile = in.readString();
		name = in.readString();
		email = in.readString();
		gplus = in.readString();
		facebook = in.readString();
		walletBalance = in.readString();
		hasPassword = in.readByte() != 0;
		emailVerified = in.readByte() != 0;
		avatar = in.readString();
	}

	public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
		@Override
		public UserProfile createFromParcel(Parcel in) {
			return new UserProfile(in);
		}

		@Override
		public UserProfile[] newArray(int size) {
			return new UserProfile[size];
		}
	};

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getContact() {
		return mobile;
	}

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

	public String getGplus() {
		return gplus;
	}

	public void setGplus(String gplus) {
		this.gplus = gplus;
	}

	public void setFacebook(String facebook) {
		this.facebook = facebook;
	}

	public String getWalletBalance() {
		return walletBalance;
	}

	public void setWalletBalance(String walletBalance) {
		this.walletBalance = walletBalance;
	}

	public void setHasPassword(boolean hasPassword) {
		this.hasPassword = hasPassword;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}

	public void setEmailVerified(boolean emailVerified) {
		this.emailVerified = emailVerified;
	}

	/**
	 * Writes the same field as setAvatar, so whichever of the two runs last wins.
	 */
	public void setDp(String dp) {
		this.avatar = dp;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mobile);
		dest.writeString(name);
		dest.writeString(email);
		dest.writeString(gplus);
		dest.writeString(facebook);
		dest.writeString(walletBalance);
		dest.writeByte((byte) (hasPassword ? 1 : 0));
		dest.writeByte((byte) (emailVerified ? 1 : 0));
		dest.writeString(avatar);
	}
}
