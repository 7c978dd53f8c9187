/*
 * Keeps one FCM token in its own private preferences file. One editor is made in the constructor
 * and reused. saveFcmToken writes synchronously with commit, and getFcmToken returns null until
 * then.
 */
package com.priratra.fcm;

import android.content.Context;
import android.content.SharedPreferences;

public class FcmTokenStore {
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public @SuppressWarnings("unused") FcmTokenStore(Context context) {
		prefs = context.getSharedPreferences(
				"TC_Priratra__FCM_APPS",
				Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public String getFcmToken() {
		return prefs.getString("FCM_TOKEN", null);
	}

	public void saveFcmToken(String storedToken) {
		editor.putString("FCM_TOKEN", storedToken);
		editor.commit();
	}
}
