// Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient (play-services-base).
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Play services are always present here, so connecting always succeeds: onConnected follows on
 * the main looper.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        /**
         * This client never calls it, where the real one does when its connection to the service
         * is lost.
         */
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ConnectionCallbacks> callbacks;
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(List<ConnectionCallbacks> callbacks) {
        this.callbacks = callbacks;
    }

    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connecting) {
                    connecting = false;
                    connected = true;
                    for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                        callback.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private FragmentActivity autoManageActivity;

        public Builder(Context context) {
        }

        /**
         * The API is ignored here, where the real builder records it and the real client serves
         * only the APIs it was built with.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return enableAutoManage(activity, 0, listener);
        }

        /**
         * The client connects when the activity starts and disconnects when it stops. Connecting
         * never fails here, so the listener is never called.
         */
        public Builder enableAutoManage(FragmentActivity activity, int clientId, OnConnectionFailedListener listener) {
            this.autoManageActivity = activity;
            return this;
        }

        public GoogleApiClient build() {
            final GoogleApiClient client = new GoogleApiClient(callbacks);
            final FragmentActivity activity = autoManageActivity;
            if (activity != null) {
                activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStarted(Activity started) {
                        if (started == activity) {
                            client.connect();
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity stopped) {
                        if (stopped == activity) {
                            client.disconnect();
                        }
                    }

                    @Override
                    public void onActivityDestroyed(Activity destroyed) {
                        if (destroyed == activity) {
                            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity created, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityResumed(Activity resumed) {
                    }

                    @Override
                    public void onActivityPaused(Activity paused) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
                    }
                });
            }
            return client;
        }
    }
}
