package com.priratra.model;

/**
 * The four-argument constructor leaves vehicleModel null, and setVehicleModel fills it in later.
 */
public class VehicleInfo {

	private String name;
	private int vehicleType;
	private String iso;
	private String vehicleNumber;
	private String vehicleModel;
	
	public VehicleInfo() {}
	
	/**
	 * Name, type and ISO have no setters, so only a constructor can set them.
	 */
	public VehicleInfo(String name, int vehicleType, String iso, String vehicleNumber) {
		this.name = name;
		this.vehicleType = vehicleType;
		this.iso = iso;
		this.vehicleNumber = vehicleNumber;
	}

	public String getName() {
		return name;
	}

	public void setVehicleModel(String vehicleModel) {
		this.vehicleModel = vehicleModel;
	}

	public int getVehicleType() {
		return vehicleType;
	}

	public void setVehicleNumber(String vehicleNumber) {
		this.vehicleNumber = vehicleNumber;
	}

	public String getVehicleModel() {
		return vehicleModel;
	}
	
	public String getIso() {
		return iso;
	}

	public String getVehicleNumber() {
		return vehicleNumber;
	}
}
