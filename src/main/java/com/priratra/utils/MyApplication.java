/*
 * Holds process-wide state: the application instance for a global context, a lazily built
 * preferences session and a cached login flag. getContext and getSession work only after onCreate
 * has stored the instance.
 */
package com.priratra.utils;

import android.app.Application;
import android.content.Context;
import android.support.v7.app.AppCompatDelegate;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;
import com.priratra.fcm.AppPreferences;

import io.fabric.sdk.android.Fabric;

public class MyApplication extends Application {

    private static  MyApplication instance;
    private static AppPreferences session;
    private static boolean loggedIn;

    static {
        // Runs once when the class loads, before any activity inflates vector drawables through
        // AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static synchronized AppPreferences getSession() {
        if (session == null)
            session = new AppPreferences(getContext());
        return session;
    }

    public static void updateLoginState() {
        // Copies the session's login state into a static field, so isLoggedIn returns false until
        // this is first called and stays unchanged until it is called again.
        loggedIn = getSession().isLoggedIn();
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        FirebaseApp.initializeApp(this);
        instance = this;
    }

}
