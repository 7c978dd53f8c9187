/*
 * Parcelable vehicle record. The constructor fixes the id, name, type, model, brand and plate;
 * parked and selected are flags that start false and change through setters. The garage screens
 * pass it between activities under "13", which depends on the parcel constructor reading fields in
 * writeToParcel's order.
 */
package com.priratra.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A vehicle of the user's garage, as listed by public/vehicle/get.
 */
public class Vehicle implements Parcelable {

	private String id;
	private String name;
	/**
	 * ActivityAddCar sends 0 or 1 for this field when it adds a vehicle.
	 */
	private int type;
	private String model;
	private String brand;
	private String plate;
	private boolean parked;
	private boolean selected;

	/**
	 * The last argument is stored as the plate that getPlate returns.
	 */
	public Vehicle(String vehicleId, String name, int type, String model, String brand, String regNo) {
		this.id = vehicleId;
		this.name = name;
		this.type = type;
		this.model = model;
		this.brand = brand;
		this.plate = regNo;
	}

	/**
	 * Reads the strings and the int first and then the two flags as bytes, in writeToParcel's
	 * order.
	 */
	protected Vehicle(Parcel in) {
		id = in.readString();
		name = in.readString();
		type = in.readInt();
		model = in.readString();
		brand = in.readString();
		plate = in.readString();
		parked = in.readByte() != 0;
		selected = in.readByte() != 0;
	}

	public static final Creator<Vehicle> CREATOR = new Creator<Vehicle>() {
		@Override
		public Vehicle createFromParcel(Parcel in) {
			return new Vehicle(in);
		}

		@Override
		public Vehicle[] newArray(int size) {
			return new Vehicle[size];
		}
	};

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * 0 is a mini car, anything else an SUV.
	 */
	public int getType() {
		return type;
	}

	public String getModel() {
		return model;
	}

	/**
	 * The brand, which the garage list shows in brackets after the model.
	 */
	public String getBrand() {
		return brand;
	}

	public String getPlate() {
		return plate;
	}

	public void setParked(boolean parked) {
		this.parked = parked;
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
		dest.writeString(id);
		dest.writeString(name);
		dest.writeInt(type);
		dest.writeString(model);
		dest.writeString(brand);
		dest.writeString(plate);
		dest.writeByte((byte) (parked ? 1 : 0));
		dest.writeByte((byte) (selected ? 1 : 0));
	}
}
