package com.priratra.network;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.priratra.utils.MyApplication;

/**
 * Holds the single app-wide RequestQueue and ImageLoader, built from the application context.
 */
public class VolleyManager {

    private RequestQueue requestQueue;
    private ImageLoader imageLoader;
    private static VolleyManager instance = null;
    /**
     * Bitmaps are counted by their byte size, so the cache holds at most 4 MB.
     */
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(4096 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private VolleyManager() {
        // With -Dpriratra.backend=<scheme://host[:port]> every request URL keeps its path and
        // query but goes to that base; unset, URLs are used as written.
        final String backend = System.getProperty("priratra.backend");
        if (backend == null || backend.isEmpty()) {
            requestQueue = Volley.newRequestQueue(MyApplication.getContext());
        } else {
            requestQueue = Volley.newRequestQueue(MyApplication.getContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    String url = backend + originalUrl.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*", "");
                    // Android's HTTP stack escapes what a URL may not hold (a route's "enc:" polyline,
                    // a brand with a space); the JDK's sends it as it is.
                    StringBuilder escaped = new StringBuilder();
                    for (char c : url.toCharArray())
                        escaped.append(" \"<>\\^`{|}".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : String.valueOf(c));
                    return escaped.toString();
                }
            }));
        }

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String key) {
                return cache.get(key);
            }

            @Override
            public void putBitmap(String key, Bitmap bitmap) {
                cache.put(key, bitmap);
            }
        });
    }

    public static VolleyManager getInstance() {
        // Created on the first call; later calls return the same instance.
        if (instance == null) instance = new VolleyManager();
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void clearCache() {
        // Clears only the bitmap cache. Queued requests are untouched.
        cache.evictAll();
    }
}
