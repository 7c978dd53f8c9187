// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (firebase-messaging).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Topic subscriptions are kept in SharedPreferences, where the FCM server's side can read them.
 */
public class FirebaseMessaging {

    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final String PREFERENCES = "com.google.firebase.messaging";
    private static final String KEY_TOPICS = "topics";

    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        Set<String> topics = new HashSet<>(preferences.getStringSet(KEY_TOPICS, new HashSet<String>()));
        topics.add(topic);
        preferences.edit().putStringSet(KEY_TOPICS, topics).apply();
        return Tasks.forResult(null);
    }
}
