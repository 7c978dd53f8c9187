/*
 * Describes one service center: place id, title, address, coordinates, rating, opening details,
 * distance, duration, polyline and images. An instance is built with one of two public
 * constructors, filled in through setters, and passed between Android components as a Parcelable.
 * equals and hashCode depend on placeId alone. The map marker and bitmaps are held only in memory
 * and do not survive a Parcel.
 */
package com.priratra.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class ServiceCenter implements Parcelable {

	private String imageUrl;
	private String staticMapUrl;
	/**
	 * Distance and duration are each kept as a value string plus a separate unit string, and all
	 * four are parcelled.
	 */
	private String distanceUnit;
	private String durationUnit;
	private String placeId;
	private String durationValue;
	private String address;
	private String description;
	/**
	 * Stays 0.0 unless the six-argument constructor set it; no setter changes the coordinates
	 * later.
	 */
	private double latitude;
	private double longitude;

	private String title;
	private double rating;
	private int reviewCount;
	private int bookmarked;
	private String openingHours;
	private String openStatus;
	private int carCare;
	private int insurance;
	private int authority;
	private int listIndex;
	private String distanceValue;
	private String overviewPolyline;

	/**
	 * writeToParcel skips the marker, image and thumbnail, so a copy rebuilt from a Parcel has
	 * them null.
	 */
	private com.google.android.gms.maps.model.Marker marker;
	private Bitmap image;
	private Bitmap thumbnail;
	
	/**
	 * Leaves the coordinates and rating at 0.0 and every other field at its default.
	 */
	public ServiceCenter(String placeId, String title, String address) {
		this.placeId = placeId;
		this.title = title;
		this.address = address;
	}
	
	/**
	 * Sets location and rating up front; distance, duration, image and opening fields stay null or
	 * zero until their setters run.
	 */
	public ServiceCenter(String placeId, String title, double latitude, double longitude, String address, double rating) {
		this.placeId = placeId;
		this.title = title;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.rating = rating;
	}

	public String getStaticMapUrl() {
		return staticMapUrl;
	}

	public void setListIndex(int listIndex) {
		this.listIndex = listIndex;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setMarker(com.google.android.gms.maps.model.Marker marker) {
		this.marker = marker;
	}

	/**
	 * Reads 22 values in exactly the order writeToParcel writes them, starting with imageUrl, so a
	 * new field must go in the same place in both.
	 */
	private ServiceCenter(Parcel in) {
		imageUrl = in.readString();
		staticMapUrl = in.readString();
		placeId = in.readString();
		title = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		address = in.readString();
		description = in.readString();
		rating = in.readDouble();
		reviewCount = in.readInt();
		bookmarked = in.readInt();
		openingHours = in.readString();
		openStatus = in.readString();
		carCare = in.readInt();
		insurance = in.readInt();
		authority = in.readInt();
		listIndex = in.readInt();
		overviewPolyline = in.readString();
		distanceValue = in.readString();
		distanceUnit = in.readString();
		durationValue = in.readString();
		durationUnit = in.readString();
	}

	/**
	 * Android finds this field by name when rebuilding instances; createFromParcel and newArray
	 * pass the work to parseParcel and allocateArray.
	 */
	@SuppressWarnings({ "unused", "rawtypes" })
	public static final Parcelable.Creator<ServiceCenter> CREATOR = new Creator() {

		@Override
		public ServiceCenter[] newArray(int size) {
			return allocateArray(size);
		}

		public ServiceCenter parseParcel(Parcel in) {
			return new ServiceCenter(in);
		}

		public ServiceCenter[] allocateArray(int size) {
			return new ServiceCenter[size];
		}

		@Override
		public Object createFromParcel(Parcel source) {
			return parseParcel(source);
		}
	};

	/**
	 * The same place is the same id, so a copy from a Parcel equals the original.
	 */
	@Override
	public boolean equals(Object other) {
		// A center whose placeId is null equals no object; otherwise only the ids are compared,
		// and title, coordinates and the other fields are ignored.
		return other instanceof ServiceCenter && placeId != null && placeId.equals(((ServiceCenter) other).placeId);
	}

	@Override
	public int hashCode() {
		// Hashes only placeId, which matches equals, so hash-based collections group centers by
		// id; a null id hashes to 0.
		return placeId == null ? 0 : placeId.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imageUrl);
		dest.writeString(staticMapUrl);
		dest.writeString(placeId);
		dest.writeString(title);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(address);
		dest.writeString(description);
		dest.writeDouble(rating);
		dest.writeInt(reviewCount);
		dest.writeInt(bookmarked);
		dest.writeString(openingHours);
		dest.writeString(openStatus);
		dest.writeInt(carCare);
		dest.writeInt(insurance);
		dest.writeInt(authority);
		dest.writeInt(listIndex);
		dest.writeString(overviewPolyline);
		dest.writeString(distanceValue);
		dest.writeString(distanceUnit);
		dest.writeString(durationValue);
		dest.writeString(durationUnit);
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public double getRating() {
		return rating;
	}

	public void setStaticMapUrl(String staticMapUrl) {
		this.staticMapUrl = staticMapUrl;
	}

	public void setCarCare(int carCare) {
		this.carCare = carCare;
	}

	public void setDistanceValue(String distanceValue) {
		this.distanceValue = distanceValue;
	}
	
	public String getDistanceValue() {
		return distanceValue;
	}

	public void setBookmarked(int bookmarked) {
		this.bookmarked = bookmarked;
	}

	public void setDistanceUnit(String distanceUnit) {
		this.distanceUnit = distanceUnit;
	}

	public void setDurationValue(String durationValue) {
		this.durationValue = durationValue;
	}

	public void setDurationUnit(String durationUnit) {
		this.durationUnit = durationUnit;
	}

	public void setInsurance(int insurance) {
		this.insurance = insurance;
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	public void setOverviewPolyline(String overviewPolyline) {
		this.overviewPolyline = overviewPolyline;
	}
	
	public String getOverviewPolyline() {
		return overviewPolyline;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

	public void setAuthority(int authority) {
		this.authority = authority;
	}

	public void setOpeningHours(String openingHours) {
		this.openingHours = openingHours;
	}

	public void setOpenStatus(String openStatus) {
		this.openStatus = openStatus;
	}

	public Bitmap getImage() {
		return image;
	}

	public com.google.android.gms.maps.model.Marker getMarker() {
		return marker;
	}

	public String getPlaceId() {
		return placeId;
	}

	public String getTitle() {
		return title;
	}

	public String getAddress() {
		return address;
	}
	
	public String getDurationValue() {
		return durationValue;
	}

	public String getDistanceUnit() {
		return distanceUnit;
	}

	public String getDurationUnit() {
		return durationUnit;
	}

	public int getListIndex() {
		return listIndex;
	}

	public String getOpeningHours() {
		return openingHours;
	}

	public String getOpenStatus() {
		return openStatus;
	}

	public int getReviewCount() {
		return reviewCount;
	}
	
	public int getBookmarked() {
		return bookmarked;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
