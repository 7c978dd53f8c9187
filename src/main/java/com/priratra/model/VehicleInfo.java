package com.priratra.model;

/**
 * The four-argument constructor leaves vehicleModel null, and setVehicleModel fills it in later.
 */
public class VehicleInfo {

	private String vehicleId;
	private int vehicleType;
	private String iso;
	private String vehicleNumber;
	private String vehicleModel;
	
	public VehicleInfo() {}
	
	/**
	 * Id, type and ISO have no setters, so only a constructor can set them.
	 */
	public VehicleInfo(String vehicleId, int vehicleType, String iso, String vehicleNumber) {
		this.vehicleId = vehicleId;
		this.vehicleType = vehicleType;
		this.iso = iso;
		this.vehicleNumber = vehicleNumber;
	}

	public String getVehicleId() {
		return vehicleId;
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
