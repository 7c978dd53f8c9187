/*
 * Feeds FCM data messages to MyFirebaseMessagingService the way the system would and reads the
 * notifications it posts from Robolectric's notification manager shadow. Each message is a bundle
 * of string pairs. Type doubles as the notification id, Ttl and Des give the title and text, and
 * Img gives an image link from the backend. The tests pin which style each Type gets and that
 * nothing is posted while logged out. They also pin that a repeated Type replaces its notification
 * and that messages with a bad image, no title or a non-numeric Type post nothing.
 */
package com.priratra.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.priratra.AppDriver;
import com.priratra.fcm.AppPreferences;
import com.priratra.services.get.MyFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Data messages from FCM become notifications while the user is logged in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.freshApp();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers a data message as FCM does: the service the manifest names for MESSAGING_EVENT, the data as extras. */
    private void deliver(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments alternate key and value; an odd count makes keysAndValues[i + 1] run past the
        // end and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()).putExtras(data);
        // The service is resolved from the manifest first, so the test fails if the
        // MESSAGING_EVENT filter points at another class.
        assertEquals(MyFirebaseMessagingService.class.getName(),
                app.getPackageManager().queryIntentServices(intent, 0).get(0).serviceInfo.name);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1).get();
        AppDriver.idleUntil(() -> shadowOf(service).isStoppedBySelf(), 10000);
    }

    private static String extra(Notification n, String key) {
        CharSequence value = n.extras.getCharSequence(key);
        // Title and text extras are CharSequences; a missing key gives null instead of a string.
        return value == null ? null : value.toString();
    }

    @Test
    public void dataMessageShowsItsNotificationWhileLoggedIn() throws Exception {
        AppDriver.logIn(null);
        deliver("Type", "1", "Ttl", "Parking booked", "Des", "Your slot at Connaught Place is ready");
        Notification n = notifications.getNotification(1);
        assertEquals("Parking booked", extra(n, Notification.EXTRA_TITLE));
        assertEquals("Your slot at Connaught Place is ready", extra(n, Notification.EXTRA_TEXT));
        assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        // Exactly one notification exists, so nothing was posted besides Type 1's.
        assertEquals(1, notifications.size());
    }

    @Test
    public void styleFollowsTypeBodyAndImage() throws Exception {
        deliver("Type", "3", "Ttl", "Offer", "Des", "Half price"); // logged out: nothing
        assertEquals(0, notifications.size());

        // Only the preference flag is set here, with no server session, and that is enough for
        // messages to be shown.
        new AppPreferences(app).markLoggedIn();
        deliver("Type", "3", "Ttl", "Offer", "Des", "Half price");
        assertEquals(Notification.BigTextStyle.class.getName(), notifications.getNotification(3).extras.getString(Notification.EXTRA_TEMPLATE));

        String longBody = "Half price at every parking in New Delhi this weekend";
        deliver("Type", "4", "Ttl", "Weekend", "Des", longBody);
        Notification inbox = notifications.getNotification(4);
        assertEquals(Notification.InboxStyle.class.getName(), inbox.extras.getString(Notification.EXTRA_TEMPLATE));
        // Type 4 uses the inbox style and repeats the whole body as its summary line.
        assertEquals(longBody, extra(inbox, Notification.EXTRA_SUMMARY_TEXT));

        deliver("Type", "5", "Ttl", "New place", "Des", "<b>Saket</b> is open", "Img",
                System.getProperty("priratra.backend") + "/Src/Images/Offer/saket.png");
        Notification picture = notifications.getNotification(5);
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("New place", extra(picture, Notification.EXTRA_TITLE_BIG));
        // The Des markup is rendered, so the summary reads "Saket is open" without the bold tags.
        assertEquals("Saket is open", extra(picture, Notification.EXTRA_SUMMARY_TEXT));

        deliver("Type", "2", "Ttl", "Update", "Des", "A new version is out", "Img", "not a link"); // 1 and 2 ignore Img
        assertEquals(Notification.BigTextStyle.class.getName(), notifications.getNotification(2).extras.getString(Notification.EXTRA_TEMPLATE));
        deliver("Type", "2", "Ttl", "Update again", "Des", "Another version"); // same Type replaces
        assertEquals("Update again", extra(notifications.getNotification(2), Notification.EXTRA_TITLE));

        deliver("Type", "6", "Ttl", "Odd", "Des", "Bad image", "Img", "not a link");
        deliver("Type", "7", "Des", "No title");
        deliver("Type", "x", "Ttl", "Bad type", "Des", "Not a number");
        assertNull(notifications.getNotification(6));
        assertNull(notifications.getNotification(7));
        // Posted in this test are Types 3, 4, 5 and 2 (replaced once), so four; the three messages
        // just above add none.
        assertEquals(4, notifications.size());
    }

    @After
    public void endRequests() throws Exception {
        AppDriver.endRequests();
    }
}
