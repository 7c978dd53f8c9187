/*
 * Drawer row data: icon and colour resource ids, a name, an optional flag label and a selection
 * state. Only flag and selected can change after construction. selected starts false and travels
 * as a single byte.
 */
package com.priratra.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the navigation drawer. The flag is an optional label shown beside the name.
 */
public class NavItem implements Parcelable {

	private int iconRes;
	private String name;
	private String flag;
	private int colorRes;
	private boolean selected;

	public NavItem(int iconRes, String name, String flag, int colorRes) {
		this.iconRes = iconRes;
		this.name = name;
		this.flag = flag;
		this.colorRes = colorRes;
	}

	/**
	 * The last argument is not read anywhere.
	 */
	public NavItem(int iconRes, String name, String flag, int colorRes, int extra) {
		this(iconRes, name, flag, colorRes);
	}

	/**
	 * Reads in writeToParcel's order: int, string, string, int, byte. Any non-zero byte is
	 * restored as true.
	 */
	protected NavItem(Parcel in) {
		iconRes = in.readInt();
		name = in.readString();
		flag = in.readString();
		colorRes = in.readInt();
		selected = in.readByte() != 0;
	}

	public static final Creator<NavItem> CREATOR = new Creator<NavItem>() {
		@Override
		public NavItem createFromParcel(Parcel in) {
			return new NavItem(in);
		}

		@Override
		public NavItem[] newArray(int size) {
			return new NavItem[size];
		}
	};

	public int getIconRes() {
		return iconRes;
	}

	public String getName() {
		return name;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public int getColorRes() {
		return colorRes;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(iconRes);
		dest.writeString(name);
		dest.writeString(flag);
		dest.writeInt(colorRes);
		// Written as 1 or 0, which the parcel constructor turns back into the boolean.
		dest.writeByte((byte) (selected ? 1 : 0));
	}
}
