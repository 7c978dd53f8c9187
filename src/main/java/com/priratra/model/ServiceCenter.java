package com.priratra.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parcel carries only the text and number fields. The marker, image and thumbnail are never
 * written, so they come back null after a round trip.
 */
public class ServiceCenter implements Parcelable {

	private String id;
	private String name;
	private String city;
	private String country;
	private String address;
	private String zipCode;
	private String website;
	private String description;
	private double latitude;
	private double longitude;

	private String phone;
	private double distance;
	private int reviewCount;
	private int capacity;
	private String logoUrl;
	private String coverUrl;
	private int sortOrder;
	private int status;
	private int priority;
	private int type;
	private String ownerName;
	private String serviceName;

	/**
	 * Not parcelled, so setMarker has to be called again after the object is rebuilt from a
	 * Parcel.
	 */
	private com.google.android.gms.maps.model.Marker marker;
	private Bitmap image;
	private Bitmap thumbnail;
	
	/**
	 * Leaves the coordinates and distance at 0.0 and every other field at its default.
	 */
	public ServiceCenter(String address, String phone, String website) {
		this.address = address;
		this.phone = phone;
		this.website = website;
	}
	
	public ServiceCenter(String address, String phone, double latitude, double longitude, String website, double distance) {
		this.address = address;
		this.phone = phone;
		this.latitude = latitude;
		this.longitude = longitude;
		this.website = website;
		this.distance = distance;
	}

	public String getName() {
		return name;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public void setMarker(com.google.android.gms.maps.model.Marker marker) {
		this.marker = marker;
	}

	/**
	 * This must read fields in exactly the order writeToParcel writes them. Changing the order, or
	 * adding or removing a field, on only one side shifts every later read onto the wrong value.
	 */
	private ServiceCenter(Parcel in) {
		id = in.readString();
		name = in.readString();
		address = in.readString();
		phone = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		website = in.readString();
		description = in.readString();
		distance = in.readDouble();
		reviewCount = in.readInt();
		capacity = in.readInt();
		logoUrl = in.readString();
		coverUrl = in.readString();
		sortOrder = in.readInt();
		status = in.readInt();
		priority = in.readInt();
		type = in.readInt();
		serviceName = in.readString();
		ownerName = in.readString();
		city = in.readString();
		zipCode = in.readString();
		country = in.readString();
	}

	/**
	 * createFromParcel and newArray delegate to parseParcel and allocateArray. The Creator is
	 * declared without a type argument, so createFromParcel returns Object.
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
	 * The same place is the same ParkingId, kept in address, so a copy from a Parcel equals the
	 * original.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof ServiceCenter && address != null && address.equals(((ServiceCenter) other).address);
	}

	@Override
	public int hashCode() {
		return address == null ? 0 : address.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeString(phone);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(website);
		dest.writeString(description);
		dest.writeDouble(distance);
		dest.writeInt(reviewCount);
		dest.writeInt(capacity);
		dest.writeString(logoUrl);
		dest.writeString(coverUrl);
		dest.writeInt(sortOrder);
		dest.writeInt(status);
		dest.writeInt(priority);
		dest.writeInt(type);
		dest.writeString(serviceName);
		dest.writeString(ownerName);
		dest.writeString(city);
		dest.writeString(zipCode);
		dest.writeString(country);
	}

	public Bitmap getThumbnail() {
		return thumbnail;
	}

	public double getDistance() {
		return distance;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
	
	public String getOwnerName() {
		return ownerName;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * Unlike the other setters, this one is spelled with a lowercase s, so callers must use
	 * setstatus.
	 */
	public void setstatus(int status) {
		this.status = status;
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	public String getServiceName() {
		return serviceName;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public Bitmap getImage() {
		return image;
	}

	public com.google.android.gms.maps.model.Marker getMarker() {
		return marker;
	}

	public String getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public String getWebsite() {
		return website;
	}
	
	public String getZipCode() {
		return zipCode;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public int getType() {
		return type;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public int getReviewCount() {
		return reviewCount;
	}
	
	public int getCapacity() {
		return capacity;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
