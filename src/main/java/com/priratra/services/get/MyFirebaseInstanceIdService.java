package com.priratra.services.get;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;
import com.priratra.fcm.FcmTokenStore;
import com.priratra.services.post.PostFcmService;
import com.priratra.utils.MyApplication;

/**
 * Runs on token refresh. The token is always stored locally, but it is sent to the server only for
 * a logged-in session.
 */
public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    // Handles a refreshed instance ID token.
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        FirebaseMessaging cloudMessage=FirebaseMessaging.getInstance();
        cloudMessage.subscribeToTopic("msg");
        // Store the token locally.
        new FcmTokenStore(getApplicationContext()).saveFcmToken(refreshedToken);

        //now update token on server if user is logged in.
        if(MyApplication.getSession().isLoggedIn()){
            // PostFcmService reads the token from FcmTokenStore, so the store must be written
            // before this start.
            startService(new Intent(MyFirebaseInstanceIdService.this,PostFcmService.class));
        }
    }
}
