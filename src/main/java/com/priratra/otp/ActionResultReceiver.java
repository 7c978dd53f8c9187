/*
 * Forwards results sent to this ResultReceiver to a callback that can be set at any time,
 * dispatched through the Handler given to the constructor. Results that arrive while no callback
 * is set are dropped.
 */
package com.priratra.otp;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ActionResultReceiver extends ResultReceiver {

    public interface ResultCallback {
        public void onResult(int resultCode, Bundle resultData);
    }

    private ResultCallback callback;

    public ActionResultReceiver(Handler handler) {
        super(handler);
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (callback != null) {
            callback.onResult(resultCode, resultData);
        }
    }
}
