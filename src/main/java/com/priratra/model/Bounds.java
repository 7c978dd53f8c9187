/*
 * Carries eight integer values as one object, the form in which ServiceCallbacks.BoundsListener
 * receives them. width and centerX are set only by the constructor and have no accessor.
 */
package com.priratra.model;

@SuppressWarnings("unused")
public class Bounds {
	
	/**
	 * Parameter order differs from field order: priceMin comes fourth and priceMax last, so
	 * callers must follow this list.
	 */
	public Bounds(int ratingRatio, int operationalHour, int authority, int priceMin, int centerX, int centerY, int width, int priceMax) {
		this.ratingRatio = ratingRatio;
		this.operationalHour = operationalHour;
		this.authority = authority;
		this.priceMin = priceMin;
		this.priceMax = priceMax;
		this.width = width;
		this.centerX = centerX;
		this.centerY = centerY; 
	}
	
	private int ratingRatio;
	private int operationalHour;
	private int authority;
	private int priceMin;
	private int width;
	private int priceMax;
	private int centerX;
	private int centerY;
	
	public int getRatingRatio() {
		return ratingRatio;
	}

	public void setRatingRatio(int ratingRatio) {
		this.ratingRatio = ratingRatio;
	}

	public int getOperationalHour() {
		return operationalHour;
	}

	public void setOperationalHour(int operationalHour) {
		this.operationalHour = operationalHour;
	}

	public int getAuthority() {
		return authority;
	}

	public void setAuthority(int authority) {
		this.authority = authority;
	}

	public int getPriceMin() {
		return priceMin;
	}

	public void setPriceMin(int priceMin) {
		this.priceMin = priceMin;
	}

	public int getCenterY() {
		return centerY;
	}

	public int getPriceMax() {
		return priceMax;
	}
}
