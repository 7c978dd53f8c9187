/*
 * Follows the FCM token from the app's first start to the backend. firstStart clears the Firebase
 * singletons and reruns MyApplication.onCreate, which must start MyFirebaseInstanceIdService. run
 * takes each service the app started, in order, runs it until it stops itself, and so lets the
 * next start be inspected. While logged in, the token is stored and PostFcmService sends it. While
 * logged out, it is only stored, and a session the backend rejects ends the login.
 */
package com.priratra.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.priratra.AppDriver;
import com.priratra.activities.launch.mod.ActivityLogin;
import com.priratra.fcm.FcmTokenStore;
import com.priratra.services.get.MyFirebaseInstanceIdService;
import com.priratra.services.post.PostFcmService;
import com.priratra.utils.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The install's FCM token is stored and, while logged in, sent to the backend. */
@RunWith(RobolectricTestRunner.class)
public class FcmTokenTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.freshApp();
    }

    /** The app's first start: the Firebase stand-in's singletons outlive Robolectric's per-test application, so they go first. */
    private void firstStart() throws Exception {
        for (Class<?> c : new Class<?>[]{FirebaseApp.class, FirebaseInstanceId.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        ((MyApplication) app).onCreate();
    }

    /** Runs a service that the app started, as the system would, until it stops itself. */
    private Intent run(Class<? extends Service> expected) {
        // getNextStartedService takes the oldest recorded start off Robolectric's queue, so each
        // run consumes exactly one start and the next run sees the one after it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Service service = Robolectric.buildService(expected, intent).create().startCommand(0, 1).get();
        AppDriver.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 15000);
        return intent;
    }

    @Test
    public void tokenMadeOnFirstStartIsStoredAndSentWhileLoggedIn() throws Exception {
        // Logged in before onCreate runs, so the token service finds a live session and starts
        // PostFcmService by itself, which the second run expects.
        AppDriver.logIn(null);
        firstStart();
        run(MyFirebaseInstanceIdService.class);
        String token = new FcmTokenStore(app).getFcmToken();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), token);

        run(PostFcmService.class); // POST /public/refreshfcmtoken?T=<token>: the backend answers S 1 once it holds it
        // The FCM_GONE flag in the TC_Priratra_APPS preferences, false when absent, is the only
        // sign checked that the send was accepted.
        assertTrue(app.getSharedPreferences("TC_Priratra_APPS", Context.MODE_PRIVATE).getBoolean("FCM_GONE", false));
    }

    @Test
    public void withoutALiveSessionTheTokenIsNotSent() throws Exception {
        firstStart();
        run(MyFirebaseInstanceIdService.class);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), new FcmTokenStore(app).getFcmToken());
        assertNull(shadowOf(app).getNextStartedService()); // logged out: only stored

        MyApplication.getSession().saveSession("1", "expired", null, 1, 1, null, null, null, 91, "9000000000");
        MyApplication.updateLoginState();
        // The app started nothing by itself while logged out, so the service is started by hand
        // for run to pick up.
        app.startService(new Intent(app, PostFcmService.class));
        run(PostFcmService.class); // the backend answers 401: the session ends and the login screen opens
        assertEquals(false, MyApplication.getSession().isLoggedIn());
        assertEquals(ActivityLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @After
    public void endRequests() throws Exception {
        AppDriver.endRequests();
    }
}
