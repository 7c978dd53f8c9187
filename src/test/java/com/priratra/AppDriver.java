/*
 * Test-side helpers that act as the device, the system and the user around the app under
 * Robolectric, plus a direct HTTP client for the backend replacement whose base URL comes from the
 * priratra.backend system property. A test calls freshApp first and prepares data with signUp or
 * logIn, which go through call and backend. It then drives screens with openHome, follow and the
 * view searches, waits with idleUntil, settle or passUntil, and ends with endRequests. The waits
 * all pump the main looper in 20 ms rounds, because Volley answers and ResultReceiver posts land
 * there from other threads. Every method is static; the only shared state is the app's own
 * singletons and Robolectric's shadows.
 */
package com.priratra;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.priratra.activities.launch.slider.MainLauncherActivity;
import com.priratra.activities.main.home.ActivityHome;
import com.priratra.fcm.LaunchPrefs;
import com.priratra.network.VolleyManager;
import com.priratra.utils.MyApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** Plays the host's part for the app under Robolectric: the device, the user's taps, the backend's outboxes. */
public final class AppDriver {

    private AppDriver() {
    }

    /** A fresh app: the singletons that outlive Robolectric's per-test application are rebuilt for this one. */
    public static Application freshApp() throws Exception {
        // Each pair is a class name and a static field. Setting it to null on the class (null
        // target for a static) leaves the next access to build it again against this test's
        // Application. A renamed class or field fails here with ClassNotFoundException or
        // NoSuchFieldException.
        for (String[] field : new String[][]{{MyApplication.class.getName(), "session"}, {VolleyManager.class.getName(), "instance"},
                {"com.priratra.utils.helpers.ImageLoadHelper", "imageLoader"}}) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        MyApplication.updateLoginState(); // the cached login flag, as a new process reads it from this app's (empty) session
        Application app = RuntimeEnvironment.getApplication();
        // These are granted up front so the app's runtime permission checks pass without a grant
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return app;
    }

    /** Cancels the test's requests still under way, so that none answers into the next test. */
    public static void endRequests() throws Exception {
        // The field is read directly rather than through getInstance, so nothing is done when the
        // test never created a VolleyManager.
        java.lang.reflect.Field f = VolleyManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) {
            // The filter accepts every request, so all queued and in-flight requests are
            // cancelled, and deliver no response, before the queue's threads are stopped.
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
        // Both timestamps are set to now, so the fix carries the current wall-clock and
        // elapsed-realtime times rather than zero.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(location);
    }

    /** Runs the main looper until the condition holds; Volley answers arrive on it from its own threads. */
    public static void idleUntil(BooleanSupplier condition, long millis) {
        // The deadline is wall time, not the looper's clock, because answers come from real
        // background threads. For example, millis 15000 allows at most about 750 rounds of 20 ms
        // sleep.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling runs only tasks already due. The device clock does not advance, so delayed
            // posts stay pending; passUntil moves the clock.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked after each idle, so it is tried at least once even when
            // millis is zero.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // The sleep gives Volley's network and cache threads time to post their results
                // before the next round.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets pending requests and callbacks run for a while. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // There is no condition, so the loop always lasts the full time, and a zero or negative
        // millis runs nothing at all.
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
        // Unlike idleUntil, the condition is checked before any idling, so a condition that is
        // already true returns at once without running queued tasks.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Each round advances the looper clock by 20 ms and runs what becomes due. A post
            // delayed 500 ms therefore runs after about 25 rounds, roughly half a second of wall
            // time with the sleeps.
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
        // Each poll removes one started service from Robolectric's record, so non-matching intents
        // are consumed. started[0] keeps the last one polled, which on success is the wanted
        // service's intent; the wait is at most 15 s.
        idleUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(type.getName()), 15000);
        // Robolectric's ResultReceiver answers on the sender's thread; the app's receivers answer on the main thread
        for (String key : started[0].getExtras().keySet()) {
            // The wrapper is built with a null handler, so its onReceiveResult runs on whichever
            // thread calls send, the worker here. Its only job is to post the original receiver's
            // send onto the main looper.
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
        // Only onCreate runs through the controller; the intent reaches onHandleIntent solely
        // through the worker below.
        android.app.IntentService service = Robolectric.buildIntentService(type, started[0]).create().get();
        // onHandleIntent is protected, so it is called reflectively, with the intent that now
        // holds the wrapped receivers.
        Thread worker = new Thread(() -> org.robolectric.util.ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(Intent.class, started[0])));
        worker.start();
        // Waiting through idleUntil keeps the main looper running while the worker blocks, so
        // anything the worker waits for from the main thread can still be delivered. The worker
        // must finish within 15 s.
        idleUntil(() -> !worker.isAlive(), 15000);
        // One more idle runs the result posts the worker queued just before it ended, so they take
        // effect before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the app last asked to start (waiting for it), as the system would. */
    public static <T extends Activity> T follow(Class<T> expected) {
        return followController(expected).get();
    }

    /** As follow, but returns the started screen's controller, to pause and resume it. */
    public static <T extends Activity> ActivityController<T> followController(Class<T> expected) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        // Only the next started activity is checked, so an unexpected start fails at once instead
        // of being passed over the way runStartedService passes over services.
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 15000);
        if (!next[0].getComponent().getClassName().equals(expected.getName()))
            throw new AssertionError("started " + next[0].getComponent().getClassName());
        // the system hands the new screen a copy of the intent, its extras parcelled
        android.os.Parcel parcel = android.os.Parcel.obtain();
        next[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Rebuilding from the parcel gives the screen new extra objects, as a real start would. An
        // extra that cannot be written to a parcel fails here.
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The test's class loader is set so parcelled app classes among the extras can be read
        // back when the screen asks for them.
        delivered.setExtrasClassLoader(expected.getClassLoader());
        // setup drives create, start, post-create, resume and visible, so the returned screen is
        // shown and interactive.
        return Robolectric.buildActivity(expected, delivered).setup();
    }

    /** Starts the app from its launcher as a user does; logged in, it routes to home. */
    public static ActivityController<ActivityHome> openHome() {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing the first-time-launch flag keeps the launcher off its first-launch path. If it
        // then routes anywhere but ActivityHome, followController throws, naming the class it
        // started.
        new LaunchPrefs(app).setFirstTimeLaunch(false);
        Robolectric.buildActivity(MainLauncherActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        return followController(ActivityHome.class);
    }

    /** The texts that the screen shows. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view's whole subtree is skipped, so a text counts only when it and every
        // ancestor are VISIBLE. Size and on-screen position are not checked.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // TextView subclasses such as buttons and edit fields count too, and empty texts are left
        // out. Texts come in depth-first order, parent before children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The view that shows the text, or null. */
    public static View find(View view, String text) {
        // contentEquals compares characters only, so styled text matches its plain string. The
        // first match in depth-first order wins, and hidden views are searched too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The text of the latest snackbar that the screen shows, or null. */
    public static String snackbarText(Activity screen) {
        return snackbarText(screen.getWindow().getDecorView());
    }

    private static String snackbarText(View view) {
        // The matching view is cast to TextView. A match found later in child order replaces an
        // earlier one, so among several snackbar texts the last in drawing order is returned.
        String text = view.getId() == R.id.snackbar_text ? ((TextView) view).getText().toString() : null;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String inner = snackbarText(((ViewGroup) view).getChildAt(i));
            if (inner != null) text = inner;
        }
        return text;
    }

    /** The bitmap that Volley's image cache holds for a URL, or null. */
    public static Bitmap cached(String url) {
        // The one-element array lets the listener write the bitmap back from inside the anonymous
        // class.
        Bitmap[] bitmap = new Bitmap[1];
        VolleyManager.getInstance().getImageLoader().get(url, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // On a cache hit, Volley's ImageLoader calls onResponse immediately with the
                // bitmap. On a miss, the immediate call carries no bitmap and a fetch is queued;
                // this listener ignores that fetch's later response, so the method returns null.
                if (isImmediate) bitmap[0] = response.getBitmap();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        return bitmap[0];
    }

    /** A fresh mobile number. */
    public static String newMobile() {
        // Zero-padding to nine digits keeps the number ten digits long and starting with 9; for
        // example, nextInt 4521 gives 9000004521.
        return "9" + String.format("%09d", new Random().nextInt(1_000_000_000));
    }

    /**
     * Registers the number with the password secret1 through the backend's API and, if asked, confirms it with the OTP
     * from the SMS outbox; returns {mobile, Uid, T (null if not confirmed)}.
     */
    public static String[] signUp(String mobile, boolean confirm) throws Exception {
        // Registration posts CC, Mob and the fixed password, and only Uid is read from the reply.
        JSONObject registered = call("POST", "/public/register", new JSONObject().put("CC", 91).put("Mob", mobile).put("Pas", "secret1"), null, null);
        String uid = registered.getString("Uid");
        if (!confirm) return new String[]{mobile, uid, null};
        // The OTP is read from the backend's SMS outbox for this number and sent in the path, with
        // the Uid header but no token. The confirmation's reply supplies T.
        JSONObject confirmed = call("POST", "/public/confirmotp/" + backend("/outbox/sms?mobile=" + mobile).getString("Otp"), new JSONObject(), uid, null);
        return new String[]{mobile, uid, confirmed.getString("T")};
    }

    /**
     * A new user signed up and confirmed, logged in: with a name, the user takes it and the first avatar and logs in
     * with the password, as the login screen does, and the session is the login's; without, it is the confirmation's.
     * The session is saved as the app saves it. Returns {mobile, Uid, T, avatar (null without a name)}.
     */
    public static String[] logIn(String name) throws Exception {
        String[] user = signUp(newMobile(), true);
        // Without a name, this Uid and T pair from the confirmation is what gets saved, and Name,
        // Email and Dp stay null.
        JSONObject d = new JSONObject().put("Uid", user[1]).put("T", user[2]);
        String avatar = null;
        if (name != null) {
            call("POST", "/public/profile/updatename", new JSONObject().put("Name", name), user[1], user[2]);
            // The avatar reply is a JSON array, hence the explicit type argument. Its first entry
            // is the one chosen and returned.
            avatar = AppDriver.<JSONArray>call("GET", "/public/avatar/get", null, user[1], user[2]).getString(0);
            call("POST", "/public/avatar/set", new JSONObject().put("Name", avatar), user[1], user[2]);
            // The login's D object replaces d, so the saved session carries the login's token and
            // whatever Name, Email and Dp it returns.
            d = AppDriver.<JSONObject>call("POST", "/public/login", new JSONObject().put("User", user[0]).put("Pas", "secret1"), null, null).getJSONObject("D");
        }
        // optString with a null default makes fields absent from d save as null.
        MyApplication.getSession().saveSession(d.getString("Uid"), d.getString("T"), null, 1, 1, d.optString("Name", null),
                d.optString("Email", null), d.optString("Dp", null), 91, user[0]);
        // The cached login flag is refreshed after saving, as in freshApp, so isLoggedIn sees the
        // new session.
        MyApplication.updateLoginState();
        return new String[]{user[0], d.getString("Uid"), d.getString("T"), avatar};
    }

    /**
     * A call on the backend replacement with a JSON body (or none) and a user's Uid and T headers (or none); the JSON
     * reply (object or array). An error status throws HttpURLConnection's IOException, which names the status.
     */
    @SuppressWarnings("unchecked")
    public static <T> T call(String method, String path, JSONObject body, String uid, String token) throws Exception {
        // If the property is unset, the URL starts with "null" and building it fails before any
        // request.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("priratra.backend") + path).openConnection();
        c.setRequestMethod(method);
        if (uid != null) c.setRequestProperty("Uid", uid);
        if (token != null) c.setRequestProperty("T", token);
        // A null body sends nothing and leaves doOutput off, as in every GET these helpers make.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // The \A delimiter makes next() return the whole stream as one token. An empty reply has
        // no token and is parsed as "{}", an empty object.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            // The cast is unchecked: T follows the caller's declared type, so asking for a
            // JSONObject when the reply is an array fails with ClassCastException where the value
            // is used.
            return (T) new JSONTokener(s.hasNext() ? s.next() : "{}").nextValue();
        }
    }

    /** GET on the backend replacement, e.g. its SMS or mail outbox. */
    public static JSONObject backend(String path) throws Exception {
        return call("GET", path, null, null, null);
    }
}
