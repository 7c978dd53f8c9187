package com.priratra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priratra.network.VolleyManager;
import com.priratra.utils.MyApplication;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** Plays the host's part for the app under Robolectric: the device, the user's taps, the backend's outboxes. */
public final class AppDriver {

    private AppDriver() {
    }

    /** A fresh app: the singletons that outlive Robolectric's per-test application are rebuilt for this one. */
    public static Application freshApp() throws Exception {
        for (String[] field : new String[][]{{MyApplication.class.getName(), "session"}, {VolleyManager.class.getName(), "instance"},
                {"com.priratra.utils.helpers.ImageLoadHelper", "imageLoader"}}) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        MyApplication.updateLoginState(); // the cached login flag, as a new process reads it from this app's (empty) session
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /** Cancels the test's requests still under way, so that none answers into the next test. */
    public static void endRequests() throws Exception {
        java.lang.reflect.Field f = VolleyManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) {
            VolleyManager.getInstance().getRequestQueue().cancelAll(request -> true);
            VolleyManager.getInstance().getRequestQueue().stop();
        }
    }

    /** Turns the device's GPS on at the given place. */
    public static void setLocation(double lat, double lng) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper until the condition holds; Volley answers arrive on it from its own threads. */
    public static void idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending requests and callbacks run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** As idleUntil, but the device's clock moves on too, so delayed posts, animations and timers run. */
    public static void passUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The system's part for an IntentService the app started (others started before it are passed over): runs it on
     * a worker thread, as IntentService does, while the main looper runs, and waits until it is done. (The service's
     * controller would run it on the main thread, where a blocking Volley call never gets its answer.) Its results
     * reach the app's ResultReceivers on the main thread.
     */
    public static void runStartedService(Class<? extends android.app.IntentService> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(type.getName()), 15000);
        // Robolectric's ResultReceiver answers on the sender's thread; the app's receivers answer on the main thread
        for (String key : started[0].getExtras().keySet()) {
            if (started[0].getExtras().get(key) instanceof android.os.ResultReceiver) {
                android.os.ResultReceiver to = started[0].getParcelableExtra(key);
                started[0].putExtra(key, new android.os.ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int code, android.os.Bundle data) {
                        new android.os.Handler(Looper.getMainLooper()).post(() -> to.send(code, data));
                    }
                });
            }
        }
        android.app.IntentService service = Robolectric.buildIntentService(type, started[0]).create().get();
        Thread worker = new Thread(() -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, started[0])));
        worker.start();
        idleUntil(() -> !worker.isAlive(), 15000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the app last asked to start (waiting for it), as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> expected) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 15000);
        if (!next[0].getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("started " + next[0].getComponent().getClassName());
        // the system hands the new screen a copy of the intent, its extras parcelled
        android.os.Parcel parcel = android.os.Parcel.obtain();
        next[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        delivered.setExtrasClassLoader(expected.getClassLoader());
        return Robolectric.buildActivity(expected, delivered).setup().get();
    }

    /** The texts that the screen shows. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The text of the latest snackbar that the screen shows, or null. */
    public static String snackbarText(Activity screen) {
        return snackbarText(screen.getWindow().getDecorView());
    }

    private static String snackbarText(View view) {
        String text = view.getId() == R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String inner = snackbarText(((ViewGroup) view).getChildAt(i));
            if (inner != null) text = inner;
        }
        return text;
    }

    /** GET on the backend replacement, e.g. its SMS or mail outbox. */
    public static JSONObject backend(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("priratra.backend") + path).openConnection();
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        }
    }
}
