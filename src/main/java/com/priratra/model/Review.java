/*
 * Parcelable review holding the author name, title, comment, integer rating, date string and an
 * own-review flag. The five-argument constructor sets everything except the flag, which starts
 * false, is set through setOwnReview and is reported by isEditable. getComment and getDescription
 * return the same field, and getUserName returns the name.
 */
package com.priratra.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One review of a parking place. The own-review flag marks the user's own review, which can be
 * edited.
 */
public class Review implements Parcelable {

	private String name;
	private String title;
	private String comment;
	private int rating;
	private String date;
	/**
	 * Travels as one byte, 1 or 0, and any non-zero byte is read back as true.
	 */
	private boolean ownReview;

	public Review() {}

	public Review(String name, String title, String comment, int rating, String date) {
		this.name = name;
		this.title = title;
		this.comment = comment;
		this.rating = rating;
		this.date = date;
	}

	/**
	 * Read order is string, string, string, int, string, byte, mirroring writeToParcel; both sides
	 * must change together.
	 */
	protected Review(Parcel in) {
		name = in.readString();
		title = in.readString();
		comment = in.readString();
		rating = in.readInt();
		date = in.readString();
		ownReview = in.readByte() != 0;
	}

	public static final Creator<Review> CREATOR = new Creator<Review>() {
		@Override
		public Review createFromParcel(Parcel in) {
			return new Review(in);
		}

		@Override
		public Review[] newArray(int size) {
			return new Review[size];
		}
	};

	public String getUserName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * The comment, as the review list shows it.
	 */
	public String getDescription() {
		return comment;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	/**
	 * Returned exactly as stored; the date is not parsed or formatted here.
	 */
	public String getDate() {
		return date;
	}

	public void setOwnReview(boolean ownReview) {
		this.ownReview = ownReview;
	}

	public boolean isEditable() {
		return ownReview;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(title);
		dest.writeString(comment);
		dest.writeInt(rating);
		dest.writeString(date);
		dest.writeByte((byte) (ownReview ? 1 : 0));
	}
}
