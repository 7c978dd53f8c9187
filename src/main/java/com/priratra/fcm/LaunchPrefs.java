/*
 * Records whether the app is on its first launch, in a separate private preferences file.
 * isFirstTimeLaunch reports true until setFirstTimeLaunch stores false. Writes commit
 * synchronously through one editor made in the constructor.
 */
package com.priratra.fcm;

import android.content.Context;
import android.content.SharedPreferences;

public class LaunchPrefs {

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public @SuppressWarnings("unused") LaunchPrefs(Context context) {
		prefs = context.getSharedPreferences(
				"TC_Priratra_APPS_SHARED", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public void setFirstTimeLaunch(boolean isFirstTime) {
		editor.putBoolean("IsFirstTimeLaunch", isFirstTime);
		editor.commit();
	}

	public boolean isFirstTimeLaunch() {
		return prefs.getBoolean("IsFirstTimeLaunch", true);
	}
}
