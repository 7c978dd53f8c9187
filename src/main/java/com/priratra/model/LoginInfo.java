/*
 * Mutable holder that is filled field by field through setters and carried between screens as a
 * Parcelable. It travels as one int followed by three strings.
 */
package com.priratra.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The login and registration form data, handed between the login screens under "13".
 */
public class LoginInfo implements Parcelable {

	/**
	 * A plain int that stays 0 until setCountryCode is called.
	 */
	private int countryCode;
	private String mobile;
	private String password;
	private String referral;

	public LoginInfo() {}

	/**
	 * Each read must line up with the matching write in writeToParcel, so a new field has to be
	 * added at the same position in both.
	 */
	protected LoginInfo(Parcel in) {
		countryCode = in.readInt();
		mobile = in.readString();
		password = in.readString();
		referral = in.readString();
	}

	public static final Creator<LoginInfo> CREATOR = new Creator<LoginInfo>() {
		@Override
		public LoginInfo createFromParcel(Parcel in) {
			return new LoginInfo(in);
		}

		@Override
		public LoginInfo[] newArray(int size) {
			return new LoginInfo[size];
		}
	};

	public int getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(int countryCode) {
		this.countryCode = countryCode;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getReferral() {
		return referral;
	}

	public void setReferral(String referral) {
		this.referral = referral;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(countryCode);
		dest.writeString(mobile);
		dest.writeString(password);
		dest.writeString(referral);
	}
}
