/*
 * Parcelable summary of a place's ratings, built empty and filled through setters. The average is
 * a double, while the review count and the five per-star counts are ints. Parceling writes the
 * rating, then the count, then the counts from five stars down to one.
 */
package com.priratra.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place's average rating, its review count and how many reviews gave each number of stars.
 */
public class RatingStats implements Parcelable {

	/**
	 * Stays 0.0 on an object whose rating was never set.
	 */
	private double rating;
	/**
	 * Set on its own; no code here derives it from the five star counts or checks it against them.
	 */
	private int reviewCount;
	private int fiveStars;
	private int fourStars;
	private int threeStars;
	private int twoStars;
	private int oneStar;

	public RatingStats() {}

	/**
	 * Reads one double and then six ints, in the same order writeToParcel writes them.
	 */
	protected RatingStats(Parcel in) {
		rating = in.readDouble();
		reviewCount = in.readInt();
		fiveStars = in.readInt();
		fourStars = in.readInt();
		threeStars = in.readInt();
		twoStars = in.readInt();
		oneStar = in.readInt();
	}

	public static final Creator<RatingStats> CREATOR = new Creator<RatingStats>() {
		@Override
		public RatingStats createFromParcel(Parcel in) {
			return new RatingStats(in);
		}

		@Override
		public RatingStats[] newArray(int size) {
			return new RatingStats[size];
		}
	};

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public void setReviewCount(int reviewCount) {
		this.reviewCount = reviewCount;
	}

	public void setFiveStars(int fiveStars) {
		this.fiveStars = fiveStars;
	}

	public void setFourStars(int fourStars) {
		this.fourStars = fourStars;
	}

	public void setThreeStars(int threeStars) {
		this.threeStars = threeStars;
	}

	public void setTwoStars(int twoStars) {
		this.twoStars = twoStars;
	}

	public void setOneStar(int oneStar) {
		this.oneStar = oneStar;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(rating);
		dest.writeInt(reviewCount);
		dest.writeInt(fiveStars);
		dest.writeInt(fourStars);
		dest.writeInt(threeStars);
		dest.writeInt(twoStars);
		dest.writeInt(oneStar);
	}
}
