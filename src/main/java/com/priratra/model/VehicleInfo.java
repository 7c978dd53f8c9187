package com.priratra.model;

/**
 * The four-argument constructor leaves vehicleModel null, and setVehicleModel fills it in later.
 */
public class VehicleInfo {

	private String name;
	private int countryCode;
	private String iso;
	private String flag;
	private String vehicleModel;
	
	public VehicleInfo() {}
	
	/**
	 * Name, country code and ISO have no setters, so only a constructor can set them.
	 */
	public VehicleInfo(String name, int countryCode, String iso, String flag) {
		this.name = name;
		this.countryCode = countryCode;
		this.iso = iso;
		this.flag = flag;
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

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getVehicleModel() {
		return vehicleModel;
	}
	
	public String getIso() {
		return iso;
	}

	public String getFlag() {
		return flag;
	}
}
