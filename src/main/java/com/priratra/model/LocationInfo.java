/*
 * Parcelable map point. Latitude and longitude are fixed at construction and the address is set
 * later through setAddress. In the shown code, the fallback address gets a value only when the
 * object is read from a parcel.
 */
package com.priratra.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A map point and the address IntentGetAddress finds for it.
 */
public class LocationInfo implements Parcelable {

	private double latitude;
	private double longitude;
	private String address;
	private String fallbackAddress;

	public LocationInfo(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Reads must match writeToParcel exactly: two doubles, then two strings. Reordering them would
	 * shift every later field.
	 */
	protected LocationInfo(Parcel in) {
		latitude = in.readDouble();
		longitude = in.readDouble();
		address = in.readString();
		fallbackAddress = in.readString();
	}

	public static final Creator<LocationInfo> CREATOR = new Creator<LocationInfo>() {
		@Override
		public LocationInfo createFromParcel(Parcel in) {
			return new LocationInfo(in);
		}

		@Override
		public LocationInfo[] newArray(int size) {
			return new LocationInfo[size];
		}
	};

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getFallbackAddress() {
		return fallbackAddress;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(address);
		dest.writeString(fallbackAddress);
	}
}
