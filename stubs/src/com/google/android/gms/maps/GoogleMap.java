// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (play-services-maps).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.internal.IPolylineDelegate;
import com.google.android.gms.maps.model.internal.IMarkerDelegate;
import com.google.android.gms.maps.model.internal.MarkerDelegateStub;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map drawn into the fragment's FrameLayout: no tiles, each marker a clickable TextView
 * placed at its Web Mercator position around the camera target. Camera changes take effect at
 * once; move-started and idle are reported on the main looper, idle after the animation time.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
    }

    private final FrameLayout frame;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerDelegate> markers = new ArrayList<>();
    private final List<PolylineDelegate> polylines = new ArrayList<>();
    private final TextView infoWindow;
    private MarkerDelegate infoWindowMarker;

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private float minZoom = 2f;
    private float maxZoom = 21f;

    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;

    private Runnable pendingIdle;

    GoogleMap(FrameLayout frame) {
        this.frame = frame;
        this.infoWindow = new TextView(frame.getContext());
        this.infoWindow.setVisibility(View.GONE);
        this.infoWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null && infoWindowMarker != null) {
                    infoWindowClickListener.onInfoWindowClick(new Marker(MarkerDelegateStub.asInterface(infoWindowMarker.asBinder())));
                }
            }
        });
        frame.addView(infoWindow, wrapContent());
        // Markers are placed again whenever the map's layout changes, as their sizes are known
        // only then.
        frame.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
                placeMarkers();
            }
        });
    }

    public final Marker addMarker(MarkerOptions options) {
        MarkerDelegate delegate = new MarkerDelegate(options);
        markers.add(delegate);
        frame.addView(delegate.view, wrapContent());
        placeMarkers();
        return new Marker(MarkerDelegateStub.asInterface(delegate.asBinder()));
    }

    public final Polyline addPolyline(PolylineOptions options) {
        PolylineDelegate delegate = new PolylineDelegate(options);
        polylines.add(delegate);
        return new Polyline(IPolylineDelegate.Stub.asInterface(delegate.asBinder()));
    }

    /**
     * Removes every marker, polyline and the info window.
     */
    public final void clear() {
        for (MarkerDelegate marker : markers) {
            frame.removeView(marker.view);
        }
        markers.clear();
        polylines.clear();
        hideInfoWindow();
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final void moveCamera(CameraUpdate update) {
        changeCamera(update, 0);
    }

    /**
     * The app passes no callback; none is called.
     */
    public final void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        changeCamera(update, durationMs);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Ignored here; the real map changes its base tiles.
     */
    public final void setMapType(int type) {
    }

    public final void setMinZoomPreference(float minZoomPreference) {
        this.minZoom = minZoomPreference;
    }

    public final void setMaxZoomPreference(float maxZoomPreference) {
        this.maxZoom = maxZoomPreference;
    }

    /**
     * Ignored here, so no location dot or button appears; the real map shows them and needs the
     * location permission.
     */
    public final void setMyLocationEnabled(boolean enabled) {
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        this.cameraIdleListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        this.cameraMoveStartedListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    /**
     * A running animation is replaced; idle is reported once the last one ends.
     */
    private void changeCamera(CameraUpdate update, int durationMs) {
        if (pendingIdle != null) {
            handler.removeCallbacks(pendingIdle);
        }
        camera = apply(update);
        placeMarkers();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveStartedListener != null) {
                    // The reason is developer animation even for the centring after a marker tap,
                    // where the real map reports REASON_API_ANIMATION.
                    cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
            }
        });
        pendingIdle = new Runnable() {
            @Override
            public void run() {
                pendingIdle = null;
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            }
        };
        handler.postDelayed(pendingIdle, durationMs);
    }

    private CameraPosition apply(CameraUpdate update) {
        CameraPosition next;
        if (update.position != null) {
            next = update.position;
        } else if (update.bounds != null) {
            // The zoom that fits the bounds into the map less the padding; bearing and tilt reset.
            LatLngBounds bounds = update.bounds;
            // A map not yet laid out counts as 1 pixel each way, so fitting bounds before layout
            // gives a tiny zoom that the clamp below raises to the minimum; the real map throws
            // IllegalStateException in this case.
            double width = Math.max(frame.getWidth() - 2 * update.padding, 1);
            double height = Math.max(frame.getHeight() - 2 * update.padding, 1);
            double spanX = Math.max((bounds.northeast.longitude - bounds.southwest.longitude) / 360.0, 1e-9);
            double spanY = Math.max(mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude), 1e-9);
            double zoom = Math.log(Math.min(width / spanX, height / spanY) / worldSize(0)) / Math.log(2);
            LatLng center = new LatLng(
                    latitudeOf((mercatorY(bounds.southwest.latitude) + mercatorY(bounds.northeast.latitude)) / 2),
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
            next = new CameraPosition(center, (float) zoom, 0f, 0f);
        } else {
            next = new CameraPosition(update.target != null ? update.target : camera.target,
                    Float.isNaN(update.zoom) ? camera.zoom : update.zoom, camera.tilt, camera.bearing);
        }
        float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        return new CameraPosition(next.target, zoom, next.tilt, next.bearing);
    }

    /**
     * Tilt and bearing play no part in placement, where the real map turns and tilts its view by
     * them.
     */
    private void placeMarkers() {
        double size = worldSize(camera.zoom);
        for (MarkerDelegate marker : markers) {
            double x = (marker.position.longitude - camera.target.longitude) / 360.0 * size;
            double y = (mercatorY(marker.position.latitude) - mercatorY(camera.target.latitude)) * size;
            marker.view.setTranslationX((float) (frame.getWidth() / 2.0 + x - marker.view.getWidth() * marker.anchorU));
            marker.view.setTranslationY((float) (frame.getHeight() / 2.0 + y - marker.view.getHeight() * marker.anchorV));
        }
        if (infoWindowMarker != null) {
            // The window's left edge lines up with the marker view's, where the real map centres
            // the window above the marker.
            infoWindow.setTranslationX(infoWindowMarker.view.getTranslationX());
            infoWindow.setTranslationY(infoWindowMarker.view.getTranslationY() - infoWindow.getHeight());
        }
    }

    private void showInfoWindow(MarkerDelegate marker) {
        // The default info window shows the title and snippet; with neither there is none.
        if (marker.title == null && marker.snippet == null) {
            return;
        }
        infoWindowMarker = marker;
        infoWindow.setText(marker.snippet == null ? marker.title : marker.title + "\n" + marker.snippet);
        infoWindow.setVisibility(View.VISIBLE);
        placeMarkers();
    }

    /**
     * Only clear calls this, so tapping the map does not close the window here, as it does on the
     * real map.
     */
    private void hideInfoWindow() {
        infoWindowMarker = null;
        infoWindow.setVisibility(View.GONE);
    }

    /**
     * The world's width in pixels at a zoom: 256dp at zoom 0, doubling with each level.
     */
    private double worldSize(float zoom) {
        return 256.0 * frame.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
    }

    /**
     * Web Mercator y of a latitude: 0 at the top of the world, 1 at the bottom.
     */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh((0.5 - mercatorY) * 2 * Math.PI)));
    }

    private static FrameLayout.LayoutParams wrapContent() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The map's side of a marker, reached by the client's Marker through the delegate interface.
     */
    private final class MarkerDelegate extends MarkerDelegateStub {
        final TextView view;
        final float anchorU;
        final float anchorV;
        LatLng position;
        String title;
        String snippet;
        IObjectWrapper tag = ObjectWrapper.wrap(null);

        MarkerDelegate(MarkerOptions options) {
            this.position = options.getPosition();
            this.title = options.getTitle();
            this.snippet = options.getSnippet();
            this.anchorU = options.getAnchorU();
            this.anchorV = options.getAnchorV();
            this.view = new TextView(frame.getContext());
            // The title shows on the marker itself, where the real map shows it only in the info
            // window.
            this.view.setText(title);
            if (options.getIcon() != null) {
                // The icon is the drawable resource id that BitmapDescriptorFactory wrapped.
                Integer icon = ObjectWrapper.unwrap(options.getIcon().zza());
                this.view.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            }
            // A tap goes to the app's listener; unless it consumes the event, the map centres on
            // the marker and opens its info window.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (markerClickListener == null
                            || !markerClickListener.onMarkerClick(new Marker(MarkerDelegateStub.asInterface(asBinder())))) {
                        GoogleMap.this.showInfoWindow(MarkerDelegate.this);
                        animateCamera(CameraUpdateFactory.newLatLng(position), 300, null);
                    }
                }
            });
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public void setTag(IObjectWrapper tag) {
            this.tag = tag;
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
            view.setText(title);
        }

        @Override
        public boolean equalsRemote(IMarkerDelegate other) {
            return other == this;
        }

        @Override
        public void showInfoWindow() {
            GoogleMap.this.showInfoWindow(this);
        }

        @Override
        public int hashCodeRemote() {
            return hashCode();
        }

        @Override
        public IObjectWrapper getTag() {
            return tag;
        }
    }

    /**
     * The map's side of a polyline. This map draws no lines; it keeps them until removed.
     */
    private final class PolylineDelegate extends IPolylineDelegate.Stub {
        final PolylineOptions options;

        PolylineDelegate(PolylineOptions options) {
            this.options = options;
        }

        @Override
        public void remove() {
            polylines.remove(this);
        }

        @Override
        public boolean equalsRemote(IPolylineDelegate other) {
            return other == this;
        }

        @Override
        public int hashCodeRemote() {
            return hashCode();
        }
    }
}
