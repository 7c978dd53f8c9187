package com.priratra.model;

/**
 * The four-argument constructor leaves vehicleModel null, and setVehicleModel fills it in later.
 */
public class VehicleInfo {

	private String name;
	private int countryCode;
	private String iso;
	private String vehicleNumber;
	private String vehicleModel;
	
	public VehicleInfo() {}
	
	/**
	 * Name, country code and ISO have no setters, so only a constructor can set them.
	 */
	public VehicleInfo(String name, int countryCode, String iso, String vehicleNumber) {
		this.name = name;
		this.countryCode = countryCode;
		this.iso = iso;
		this.vehicleNumber = vehicleNumber;
	}

	public String getName() {
		return name;
	}

	public void setVehicleModel(String vehicleModel) {
		this.vehicleModel = vehicleModel;
	}

	public int getCountryCode() {
		return countryCode;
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
