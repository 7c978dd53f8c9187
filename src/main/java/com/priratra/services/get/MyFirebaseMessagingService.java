/*
 * Turns incoming Firebase data messages into system notifications, but only while AppPreferences
 * reports a logged-in user. onMessageReceived reads "Type" as the notification id, requires "Ttl"
 * and "Des", and then picks a style. Types 1 and 2 get big text, a message whose "Img" is a web
 * URL gets the downloaded picture (or plain text if that fails), and any other message gets plain
 * text. The fields notificationId, notificationManager and notificationBuilder are set there
 * before any show method runs. Every show method ends in showNotification, which posts under that
 * id, so a later message of the same type replaces the earlier notification.
 */
package com.priratra.services.get;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.util.Patterns;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.priratra.R;
import com.priratra.activities.launch.slider.MainLauncherActivity;
import com.priratra.fcm.AppPreferences;
import com.priratra.utils.system.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Holds the message's "Type" value; used as the notify id and as the image notification's
     * PendingIntent request code.
     */
    private int notificationId;
    private NotificationManager notificationManager;
    /**
     * Rebuilt for each message in onMessageReceived; showTextNotification replaces it again with a
     * fresh builder before configuring it.
     */
    private NotificationCompat.Builder notificationBuilder;

    BroadcastReceiver emptyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private void showImageNotification(Bitmap bitmap, String title, String body) {
        Intent intent = new Intent(this, MainLauncherActivity.class);
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.setBigContentTitle(title);
        style.setSummaryText(Html.fromHtml(body).toString());
        style.bigPicture(bitmap);
        // Using the type as request code keeps image notifications of different types from sharing
        // one PendingIntent; flags 0 means an existing matching one is reused as it is.
        PendingIntent resultIntent = PendingIntent.getActivity(this, notificationId, intent, 0);
        notificationBuilder.setAutoCancel(true).setContentIntent(resultIntent).setStyle(style);
        showNotification();
    }

    /**
     * Used only for types 1 and 2. The id parameter is not read here.
     */
    private void showBigTextNotification(String title, String body, String id) {
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(MainLauncherActivity.class);
        Intent intent = new Intent(this, MainLauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        taskStackBuilder.addNextIntent(intent);

        // Request code 0 is also used by showTextNotification, so both resolve to the same
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its intent rather than keeping the old
        // one.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setContentTitle(title).setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        notificationBuilder.setShowWhen(true);
        showNotification();
    }

    /**
     * True only when the object is non-null and the key exists with a non-null value; a key mapped
     * to JSON null counts as absent.
     */
    private boolean hasKey(JSONObject jsonObject, String key) {
        if (jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key))
            return true;
        else
            return false;
    }

    /**
     * Blocking HTTP fetch that runs on the messaging service's background thread; it returns null
     * on an IOException or when BitmapFactory cannot decode the stream, and the caller turns that
     * into a text notification.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL connUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) connUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream input = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Needs notificationManager and notificationBuilder already set by onMessageReceived; applies
     * auto-cancel, public visibility, default sound and vibration and maximum priority on top of
     * whatever style the caller chose, then posts it.
     */
    private void showNotification() {
        notificationBuilder.setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // Lollipop and later get the tinted vector logo and the color resource; older versions get
        // the launcher mipmap as the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = getResources().getColor(R.color.colorIconLight);
            notificationBuilder.setColor(color);

            notificationBuilder.setSmallIcon(R.drawable.icon_vd_logo);
        } else
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

        notificationManager.notify(/*notification id*/notificationId, notificationBuilder.build());
    }

    private void showTextNotification(String title, String body, String id) {

        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(MainLauncherActivity.class);
        Intent intent = new Intent(this, MainLauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        taskStackBuilder.addNextIntent(intent);
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setContentTitle(title).setContentText(body).setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        // Past 40 characters, the BigTextStyle set above is replaced by an InboxStyle with no
        // lines, showing only the title and the body as summary; a 41-character body takes this
        // path, while a 40-character one keeps big text.
        if (body.length() > 40) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);
            inboxStyle.setSummaryText(body);
            notificationBuilder.setStyle(inboxStyle);
        }

        showNotification();
    }

    // Handles an incoming message.
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            if (new AppPreferences(MyFirebaseMessagingService.this).isLoggedIn()) {
                if (remoteMessage.getData().size() > 0) {
                    // Data values arrive as strings, so getInt("Type") parses them: "3" gives 3,
                    // while a non-numeric value throws and the catch below ends handling with no
                    // notification.
                    JSONObject data = new JSONObject(remoteMessage.getData());
                    ToastUtils.logDebug(data.toString());

                    if (hasKey(data, "Type")) {
                        notificationId = data.getInt("Type");

                        String id = null;
                        if (hasKey(data, "Id"))
                            id = data.getString("Id");

                        // Messages lacking a title or description are dropped before the manager
                        // and builder are created.
                        if (hasKey(data, "Ttl") && hasKey(data, "Des")) {
                            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            notificationBuilder = new NotificationCompat.Builder(this);
                            if (notificationId == 1 || notificationId == 2) {
                                showBigTextNotification(data.getString("Ttl"), data.getString("Des"), id);
                            } else if (hasKey(data, "Img")) {
                                String imageUri = data.getString("Img");
                                // When "Img" is present but is not a web URL, no notification is
                                // posted.
                                if (Patterns.WEB_URL.matcher(imageUri).matches()) {
                                    Bitmap bitmap = downloadBitmap(data.getString("Img"));
                                    if (bitmap != null)
                                        showImageNotification(bitmap, data.getString("Ttl"), data.getString("Des"));
                                    else
                                        showTextNotification(data.getString("Ttl"), data.getString("Des"), id);
                                }
                            } else {
                                showTextNotification(data.getString("Ttl"), data.getString("Des"), id);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
