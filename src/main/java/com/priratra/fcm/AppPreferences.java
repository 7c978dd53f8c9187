/*
 * Keeps the signed-in user's session, profile, last location and chosen vehicle in one private
 * SharedPreferences file. Each save method opens an editor, puts its keys and applies them
 * together, and the getters read the same keys back with fixed defaults. Several keys, such as
 * Name, Mob, CC and Dp, are written by more than one method, so the latest call wins. clearAll
 * empties only this file, not the separate files used by FcmTokenStore and LaunchPrefs.
 */
package com.priratra.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class AppPreferences {

	private static AppPreferences instance = null;
	private SharedPreferences prefs;
	/**
	 * Reassigned from prefs.edit() at the start of every write, so each method starts from a fresh
	 * editor and applies only its own keys.
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Every instance opens the same named private file, so values saved through one instance are
	 * seen by any other.
	 */
	public @SuppressWarnings("unused") AppPreferences(Context context) {
		prefs = context.getSharedPreferences(
				"TC_Priratra_APPS", Context.MODE_PRIVATE);
	}

	private boolean readLoginFlag() {
		return prefs.getBoolean("LOGIN_CHECK", false);
	}

	/**
	 * Coordinates are kept as decimal strings, so getLatitude and getLongitude return text, or
	 * null before the first save.
	 */
	public void saveLatLng(double latitude, double longitude) {
		editor = prefs.edit();
		editor.putString("Lat", String.valueOf(latitude));
		editor.putString("Long", String.valueOf(longitude));
		editor.apply();
	}

	public void saveBid(String bid) {
		editor = prefs.edit();
		editor.putString("Bid", bid);
		editor.apply();
	}

	public void saveVehicle(String noOfWheeler, int vehicleType, String vehicleName) {
		editor = prefs.edit();
		editor.putString("VName", vehicleName);
		editor.putInt("VType", vehicleType);
		editor.putString("Vid", noOfWheeler);
		editor.apply();
	}

	/**
	 * Sets the login flag with uid, token "T", phone and country code, and leaves name, email,
	 * photo, type and the other token as they were.
	 */
	public void saveLogin(String uid, String mobileToken, int cc, String mobile) {
		editor = prefs.edit();
		editor.putBoolean("LOGIN_CHECK", true);
		editor.putString("Uid", uid);
		editor.putString("T", mobileToken);
		editor.putString("Mob", mobile);
		editor.putInt("CC", cc);
		editor.apply();
	}

	public void saveSession(String uid, String mobileToken, String fcmToken, int loginBy, int userType, String name,
                            String email, String photoUrl, int cc, String mobile) {
		editor = prefs.edit();
		editor.putBoolean("LOGIN_CHECK", true);
		editor.putInt("logBy", loginBy);
		editor.putString("actoken", fcmToken);
		editor.putInt("Type", userType);
		editor.putString("Uid", uid);
		editor.putString("T", mobileToken);
		editor.putString("Name", name);
		editor.putString("Email", email);
		editor.putString("Dp", photoUrl);
		editor.putString("Mob", mobile);
		editor.putInt("CC", cc);
		editor.apply();
	}

	/**
	 * Writes the same profile keys as saveSession, so whichever runs last wins; "WB" is written
	 * only here.
	 */
	public void saveProfile(String name, String email, String profilePic, String walletBalance, int cc, String mobile) {
		editor = prefs.edit();
		editor.putString("Name", name);
		editor.putString("Email", email);
		editor.putString("Mob", mobile);
		editor.putInt("CC", cc);
		editor.putString("Dp", profilePic);
		editor.putString("WB", walletBalance);
		editor.apply();
	}

	public void setFcmGone(boolean gone) {
		editor = prefs.edit();
		editor.putBoolean("FCM_GONE", gone);
		editor.apply();
	}

	public boolean isSharedNav() {
		return prefs.getBoolean("SHARED_NAV", false);
	}

	public int getType() {
		return prefs.getInt("Type", 1);
	}

	public void saveProfilePic(String profilePicUrl) {
		editor = prefs.edit();
		editor.putString("Dp", profilePicUrl);
		editor.apply();
	}

	public void setSharedNav(boolean sharedNav) {
		editor = prefs.edit();
		editor.putBoolean("SHARED_NAV", sharedNav);
		editor.apply();
	}

	public void markLoggedIn() {
		editor = prefs.edit();
		editor.putBoolean("LOGIN_CHECK", true);
		editor.apply();
	}

	public boolean isLoggedIn() {
		return readLoginFlag();
	}

	/**
	 * Joins country code and number, so CC 44 with Mob "7000" gives "+44-7000", and with neither
	 * saved, string concatenation gives "+91-null".
	 */
	public HashMap<String, String> getProfileMap() {
		HashMap<String, String> profile = new HashMap<>();
		profile.put("Name", prefs.getString("Name", "Click to Fill Name!"));
		profile.put("Email", prefs.getString("Email", null));
		profile.put("Mob", "+" + prefs.getInt("CC", 91)
				+ "-" + prefs.getString("Mob", null));
		profile.put("Dp", prefs.getString("Dp", null));
		return profile;
	}

	/**
	 * Index 0 holds the uid and index 1 the token; each is null if never saved.
	 */
	public String[] getUidAndToken() {
		return new String[]{prefs.getString("Uid", null), prefs.getString("T", null)};
	}

	/**
	 * Unlike getProfileMap, missing values come back as empty strings, and Mob is the bare number
	 * without a country code.
	 */
	public HashMap<String, String> getBasicProfileMap() {
		HashMap<String, String> profile = new HashMap<>();
		profile.put("Name", prefs.getString("Name", ""));
		profile.put("Email", prefs.getString("Email", ""));
		profile.put("Mob", prefs.getString("Mob", ""));
		return profile;
	}

	public int getCountryCode() {
		return prefs.getInt("CC", 91);
	}

	/**
	 * Afterwards isLoggedIn returns false, getType returns 1 and getCountryCode returns 91 until
	 * new values are saved.
	 */
	public void clearAll() {
		editor = prefs.edit();
		editor.clear();
		editor.apply();
	}

	public String getLongitude() {
		return prefs.getString("Long", null);
	}

	public String getLatitude() {
		return prefs.getString("Lat", null);
	}

	public String getVehicleName() {
		return prefs.getString("VName", "My Garage");
	}

	public String getUserName() {
		return prefs.getString("Name", null);
	}
	
	public String getProfilePic() {
		return prefs.getString("Dp", null);
	}
}
