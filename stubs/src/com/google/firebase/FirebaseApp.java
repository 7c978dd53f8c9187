// Stand-in for Firebase's com.google.firebase.FirebaseApp (firebase-common).
package com.google.firebase;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * As on a device, starting Firebase makes the install's instance id token if there is none yet.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
            FirebaseInstanceId.getInstance().getToken();
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        // The library throws IllegalStateException when the app was never initialized; this stub
        // returns null.
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
