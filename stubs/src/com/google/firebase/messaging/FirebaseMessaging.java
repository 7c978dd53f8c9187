// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (firebase-messaging).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * There is no FCM server here: a subscription succeeds at once and messages reach the app as the
 * README says.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Succeeds at once without registering anything, unlike Firebase's network subscription.
        return Tasks.forResult(null);
    }
}
