// Stand-in for Play services' com.google.android.gms.common.api.PendingResult (play-services-base).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * The result of a call to an API; here it is ready when the call returns.
 */
public class PendingResult<R extends Result> {

    private final R result;

    /**
     * The result is fixed when this is built, while the real PendingResult is abstract and
     * completed by Play services later.
     */
    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * Blocks until the result is ready. Like the real one, it must not be called on the main thread.
     */
    public R await(long time, TimeUnit units) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("await must not be called on the UI thread");
        }
        return result;
    }

    /**
     * The callback runs on the main looper.
     */
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
