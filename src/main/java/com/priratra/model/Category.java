/*
 * A named, expandable group of NavItem entries that can travel through a Parcel. writeToParcel
 * writes the name, the item list and the expanded flag in that order, and the Parcel constructor
 * reads them back in the same order, so the two must change together. A new Category starts
 * collapsed, and the flag crosses the Parcel as one byte.
 */
package com.priratra.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class Category implements Parcelable {

	private boolean expanded;
	private String name;
	private ArrayList<NavItem> items;

	public Category(String name, ArrayList<NavItem> items) {
		this.name = name;
		this.items = items;
	}

	protected Category(Parcel in) {
		name = in.readString();
		items = new ArrayList<NavItem>();
		// readList fills the fresh list and uses NavItem's class loader to rebuild each entry.
		in.readList(items, NavItem.class.getClassLoader());
		expanded = in.readByte() != 0;
	}

	public static final Creator<Category> CREATOR = new Creator<Category>() {
		@Override
		public Category createFromParcel(Parcel in) {
			return parseParcel(in);
		}

		@Override
		public Category[] newArray(int size) {
			return allocateArray(size);
		}
		
		public Category parseParcel(Parcel in) {
			return new Category(in);
		}
		
		public Category[] allocateArray(int size) {
			return new Category[size];
		}
	};

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public String getName() {
		return name;
	}

	public ArrayList<NavItem> getItems() {
		return items;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeList(items);
		dest.writeByte((byte) (expanded ? 1 : 0));
	}
}
