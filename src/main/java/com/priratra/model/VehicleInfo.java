package com.priratra.model;

/**
 * The four-argument constructor leaves dialCode null, and setDialCode fills it in later.
 */
public class VehicleInfo {

	private String name;
	private int countryCode;
	private String iso;
	private String flag;
	private String dialCode;
	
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

	public void setDialCode(String dialCode) {
		this.dialCode = dialCode;
	}

	public int getCountryCode() {
		return countryCode;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public String getDialCode() {
		return dialCode;
	}
	
	public String getIso() {
		return iso;
	}

	public String getFlag() {
		return flag;
	}
}
