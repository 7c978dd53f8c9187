/*
 * Runs the logged-in home screen: a Google map of parking places fetched from a server around the
 * camera, the user's position or a searched place, shown both as markers and in two RecyclerView
 * adapters, a vertical list in a bottom sheet and a horizontal carousel, that read one shared
 * parkings list. Camera events drive the flow: each idle starts a reverse-geocoding service for
 * the title and reloads places once the camera has moved far enough, and each move hides the
 * floating controls until the next idle. Tapping a marker or card sets destinationMarker and
 * selectedIndex, which the route, navigation, tracking and share actions then read. A Directions
 * reply draws the route and turns on route mode, which changes the buttons until onClickClear.
 * Location starts with a GoogleApiClient connection, then a settings check, then the fused client;
 * onPause stops the updates and onResume restarts them once a first fix has arrived.
 */
package com.priratra.activities.main.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.priratra.R;
import com.priratra.activities.main.garage.ActivityAddCar;
import com.priratra.activities.main.garage.ActivityMyGarage;
import com.priratra.activities.main.marker.ActivityMarkerPreview;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.dialog.AccountDialogController;
import com.priratra.dialog.FilterDialog;
import com.priratra.dialog.VehiclePickerDialog;
import com.priratra.model.Bounds;
import com.priratra.model.LocationInfo;
import com.priratra.model.ServiceCenter;
import com.priratra.model.Vehicle;
import com.priratra.network.ErrorHandler;
import com.priratra.network.AuthJsonArrayRequest;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.network.VolleyManager;
import com.priratra.otp.ActionResultReceiver;
import com.priratra.services.get.IntentGetAddress;
import com.priratra.utils.MyApplication;
import com.priratra.utils.system.NetworkUtils;
import com.priratra.utils.system.PermissionUtils;
import com.priratra.utils.system.ToastUtils;
import com.priratra.utils.system.UiHelper;
import com.priratra.utils.customview.CustomRecyclerView;
import com.priratra.utils.helpers.DialogPopupHelper;
import com.priratra.utils.helpers.FileDownloader;
import com.priratra.utils.helpers.GoogleNavigator;
import com.priratra.utils.helpers.RoutePolylineParser;
import com.priratra.utils.helpers.ShareMessageBuilder;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.helpers.StarRatingBinder;
import com.priratra.utils.helpers.StorageDirectory;
import com.priratra.utils.helpers.TimeFormatter;
import com.priratra.utils.dialog.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for map camera, marker and info-window events, for the clicks
 * it registers on views, the popup and the bottom sheet, for filter bounds and vehicle choices,
 * and for the address service's results, so all of these handlers share the fields below.
 */
public class ActivityHome extends AppCompatActivity implements View.OnClickListener,
        GoogleMap.OnCameraIdleListener, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback,
        ServiceCallbacks.BoundsListener,
        ServiceCallbacks.ServiceListener,
        ActionResultReceiver.ResultCallback {

    // ==================== Constants ====================
    private static final String TAG = ActivityHome.class.getSimpleName();
    /**
     * Base of every static map image URL built in parseParkingList and onActivityResult; the query
     * parameters are appended directly after it, starting with zoom.
     */
    private static final String STATIC_MAP_URL = "https://maps.googleapis.com/maps/api/staticmap?";
    /**
     * Base of the Directions request; buildDirectionsUrl appends origin, destination, driving
     * mode, alternatives and the key.
     */
    private static final String DIRECTION_API_URL = "https://maps.googleapis.com/maps/api/directions/json?";
    /**
     * The search coordinates are appended as two path segments, latitude then longitude, and the
     * filter values travel as the POST body.
     */
    private static final String PARKING_URL = "https://api.parkspot.example/public/getparking/";
    /**
     * toggleBookmark appends either "add/" or "remove/" and then the place id, and sends it as a
     * GET.
     */
    private static final String BOOKMARK_URL = "https://api.parkspot.example/public/bookmark/";
    /**
     * The app's version code string resource is appended as the last path segment; the reply
     * drives the update, garage count and offer dialogs.
     */
    private static final String LAUNCHER_URL = "https://api.parkspot.example/public/launcher/";

    // Permission requests
    private static final int REQ_LOCATION = 121;
    /**
     * Permission request code shared by both share actions; pendingAction tells
     * onRequestPermissionsResult which of the two to resume after the grant.
     */
    private static final int REQ_SHARE = 122;

    // Intent result requests
    public static final int REQ_CAR_RESULT = 11;
    /**
     * Request code of the marker preview screen; its result is handled like a new search, with the
     * returned place becoming the selected one.
     */
    static final int REQ_PICK_PLACE = 9998;
    /**
     * Request code of the search screen. Each request code handled in onActivityResult must stay
     * distinct, since its switch uses them as case labels and duplicate labels do not compile.
     */
    private static final int REQ_SEARCH_RESULT_EXISTING = 1;
    /**
     * Request code of the add-car screen opened when the garage is empty; a successful result adds
     * one to garageCount.
     */
    private static final int REQ_PRIRATRA_LCH = 1234;
    /**
     * Request code of the system dialog that turns location on; a successful result reruns the
     * settings check in requestLocationUpdates.
     */
    private static final int REQ_LOCATION_SETTINGS = 2;

    // Share action types
    private static final int ACTION_SHARE_PLACE = 2;
    /**
     * Values of pendingAction; onRequestPermissionsResult treats every value other than
     * ACTION_SHARE_PLACE as a directions share.
     */
    private static final int ACTION_SHARE_DIRECTIONS = 3;

    // ==================== Fields ====================

    // Requests
    private AuthJsonArrayRequest parkingRequestRef;
    /**
     * Kept so onDestroy can cancel the launcher call, as parkingRequestRef is kept so each new
     * search can cancel the one before it.
     */
    private JsonObjectRequest launcherRequest;
    /**
     * Cancelled from the progress dialog's dismiss listener, so dismissing the dialog drops a
     * route reply that has not arrived yet.
     */
    private StringRequest routeRequest;

    // Models
    private ArrayList<ServiceCenter> parkings;

    /**
     * Behaviour of the sheet holding the vertical list; its state callback, onClick and
     * onBackPressed keep sheetExpanded in step with it.
     */
    private BottomSheetBehavior bottomSheet;
    /**
     * Place that route, share and tracking act on; the popup handlers and navigateToParking copy
     * it from parkings at selectedIndex before using it.
     */
    private ServiceCenter selectedParking;

    // Helpers
    private Bounds filterOptions;
    private FilterDialog filterDialog;
    /**
     * Both adapters read parkings directly, so every change to that list must be followed by a
     * notify call on each adapter before the next layout.
     */
    private ParkingAdapter listAdapter;
    private ParkingAdapter carouselAdapter;

    // UI/dialog state
    private boolean routeMode;
    /**
     * Set by enterRouteMode after a drawn route and cleared only by onClickClear; it switches
     * showMapControls to the route buttons and makes every marker tap just show its info window.
     */
    private boolean hasManyResults;
    /**
     * True when parkings holds more than three places; only then does onSlide swap the sheet and
     * shadow views.
     */
    private boolean hasSelection;
    /**
     * Set by selectParking and cleared by requestParkingsNear; clearSearchIfNeeded resets the
     * route state only while it is set.
     */
    private VehiclePickerDialog promptDialog;
    private AccountDialogController accountDialog;

    // UI elements
    private FloatingActionButton filterButton;
    private FloatingActionButton parkingButton;
    private FloatingActionButton navButton;
    private FloatingActionButton locationButton;
    private FloatingActionButton trackButton;
    private FloatingActionButton clearButton;
    private FloatingActionButton arrowButton;        // arrow/list toggle
    private FloatingActionButton shareButton;

    // GPS
    private FusedLocationProviderClient fusedLocation;
    /**
     * Set by the first location callback or a successful last-location lookup; onResume restarts
     * tracking only once it is set, so a resume before any fix leaves the start to onConnected.
     */
    private boolean locationReady;
    private LocationCallback locationCallback;
    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    /**
     * Tracks the GoogleApiClient connection; moveToLocation does nothing while it is false.
     */
    private boolean apiConnected;

    // Map
    private GoogleMap googleMap;

    // Location state
    private LatLng lastCameraTarget;
    /**
     * Latest device position, null until the first fix; route requests, directions shares, filter
     * reloads and camera-driven reloads all wait for it.
     */
    private LatLng userLatLng;

    // Markers
    private Marker destinationMarker;
    /**
     * Set only when a search returns an empty array; onMarkerClick shows its info window and never
     * treats it as a parking.
     */
    private Marker placeholderMarker;
    /**
     * Route start marker added in onRouteResponse, titled with the trip duration and distance;
     * taps on it are ignored outside route mode.
     */
    private Marker myLocationMarker;
    /**
     * Overflow popup of the last card whose menu was opened; the popup row handlers dismiss it
     * before acting.
     */
    private PopupWindow popup;

    /**
     * Turns the padded opening and closing times into 12-hour text for the cards.
     */
    private TimeFormatter timeFormatter;
    /**
     * Index into parkings, written by selectParking and by every tap inside a card;
     * navigateToParking and onClickReal check it against parkings.size() before reading.
     */
    private int selectedIndex;      // cursor of tapped/selected place
    /**
     * Share action to resume when the REQ_SHARE permission request returns; it is stored before
     * the request so the grant can continue it.
     */
    private int pendingAction;
    /**
     * Created on first use by ensureShareManager and reused for every later share.
     */
    private ShareDialog shareManager;

    // Horizontal bottom sheet
    private CustomRecyclerView horizontalRecycler;

    // Garage count
    private int garageCount;

    // Html.fromHtml with flags is only available on Android 7.0+
    private boolean isNougatOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    /**
     * True while an address lookup started by startAddressLookup may still be running; onResult
     * and the next lookup clear it.
     */
    private boolean serviceRunning;
    private Intent addressIntent;
    /**
     * Carries lookup results back to onResult through the Handler created in onCreate.
     */
    private ActionResultReceiver addressReceiver;

    /**
     * Star tints: favoriteColor for a bookmarked place and defaultColor otherwise; bindHolder,
     * animateFavorite and toggleBookmark all use this pair.
     */
    private int favoriteColor, defaultColor;
    private DrawerLayout drawer;

    /**
     * True while the sheet is dragged or expanded; showMapControls then does nothing,
     * hideMapControls leaves the sheet visible, and onCameraIdle skips lookups and reloads outside
     * route mode.
     */
    private boolean sheetExpanded = false;

    /**
     * Route line drawn for callbackType 0; onClickClear removes it when leaving route mode.
     */
    private Polyline routePolyline;
    private UiHelper loadingIndicator;
    /**
     * Shows the reverse-geocoded address of the camera target, or a waiting text while the camera
     * moves.
     */
    private TextView titleView;
    /**
     * Only the first fix, from either the last-location lookup or the update callback, moves the
     * camera to zoom 16 and saves the position to the session.
     */
    private boolean firstLocation = true;
    /**
     * The first camera idle with a fix always loads places; later idles load only after a move of
     * more than 1 km.
     */
    private boolean firstCamera = true;
    /**
     * The user's choice from the arrow button; the carousel is shown again only while it is true,
     * and selectParking forces it back to true.
     */
    private boolean listVisible = true;

    /**
     * Only the first non-empty result fits the camera to all places; later loads leave the camera
     * where the user put it.
     */
    private boolean firstResults = true;

    // ==================== Launcher Info ====================

    private void requestLauncherInfo() {
        // Sent on every onStart with the auth headers; errors are dropped silently, so the update,
        // count and offer dialogs simply do not appear when the call fails.
        launcherRequest = new JsonObjectRequest(Request.Method.GET, LAUNCHER_URL + getString(R.string.string_version_code), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        handleLauncherResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };
        RequestHelper.addRequest(launcherRequest);
    }

    /**
     * Each key is handled on its own: an Update of 1 or 2 shows that kind of update dialog and any
     * other value shows none, Count refreshes the garage badge, and Offer shows a full offer only
     * when title, image and description are all present, else an image-only offer. A JSONException
     * while reading one key skips every key after it, so a non-numeric Update also drops Count and
     * Offer.
     */
    private void handleLauncherResponse(JSONObject response) {
        try {
            if (response != null) {
                if (hasValue(response, "Update")) {
                    if (response.getInt("Update") == 1) {
                        accountDialog.showUpdateDialog(1);
                    } else if (response.getInt("Update") == 2) {
                        accountDialog.showUpdateDialog(2);
                    }
                }
                if (hasValue(response, "Count")) {
                    garageCount = response.getInt("Count");
                    updateGarageBadge();
                }
                if (hasValue(response, "Offer")) {
                    JSONObject offer = response.getJSONObject("Offer");
                    if (hasValue(offer, "Ttl") && hasValue(offer, "Img") && hasValue(offer, "Des")) {
                        accountDialog.showOfferDialog(offer.getString("Img"), offer.getString("Ttl"), offer.getString("Des"));
                    } else if (hasValue(offer, "Img")) {
                        accountDialog.showOfferDialog(offer.getString("Img"), null, null);
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed launcher info is ignored
        }
    }

    // ==================== Header / Garage Count ====================

    private void updateGarageBadge() {
        // A count of zero hides the badge and leaves the car name as it was; any other count,
        // including a negative one, is shown as text next to the session's vehicle name, or "My
        // Garage" when that name is null or empty.
        if (garageCount != 0) {
            findViewById(R.id.id_text_count).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.id_text_count)).setText("" + garageCount);
            TextView vehicleName = (TextView) findViewById(R.id.id_text_car);
            String carName = MyApplication.getSession().getVehicleName();
            if (carName == null || carName.equals("")) {
                vehicleName.setText("My Garage");
            } else {
                vehicleName.setText(carName);
            }
        } else {
            findViewById(R.id.id_text_count).setVisibility(View.GONE);
        }
    }

    // ==================== Bottom Sheet Setup ====================

    private void setupBottomSheet() {
        // These two views are swapped against each other in onSlide once the sheet is nearly open.
        final View shadowView = findViewById(R.id.id_view_shadow);
        final View sheetView = findViewById(R.id.id_view_sheet);
        // Bottom Sheet
        findViewById(R.id.id_linear_show_list).setOnClickListener(this);
        bottomSheet = BottomSheetBehavior.from(
                (LinearLayout) findViewById(R.id.id_bottom_sheet_recycler));
        // Starting collapsed keeps the carousel and the map controls visible.
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);

        final ImageView arrowImage = (ImageView) findViewById(R.id.id_image_arrow_up_down);

        // Vertical list (full list view)
        RecyclerView verticalRecycler = (RecyclerView) findViewById(R.id.id_recycler_view);
        verticalRecycler.setLayoutManager(new LinearLayoutManager(this));
        // Type 0 inflates the row layout for the vertical list and type 1 the card layout for the
        // carousel; both adapters read the same parkings list.
        listAdapter = new ParkingAdapter(0);
        verticalRecycler.setAdapter(listAdapter);

        // Horizontal list (swipe-able carousel)
        horizontalRecycler = (CustomRecyclerView) findViewById(R.id.id_recycler_view_horizontal);
        horizontalRecycler.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        carouselAdapter = new ParkingAdapter(1);
        horizontalRecycler.setAdapter(carouselAdapter);

        // Only the dragging, expanded and collapsed states are acted on; settling and hidden pass
        // through the default branch unchanged.
        bottomSheet.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheetView, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                        findViewById(R.id.id_parent_recycler_horizontal).setVisibility(View.GONE);
                        // The flag is set before hideMapControls so that method hides the buttons
                        // but leaves the bottom sheet itself visible while it is dragged.
                        sheetExpanded = true;
                        hideMapControls();
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        arrowImage.setImageResource(R.drawable.icon_vd_arrow_down);
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        findViewById(R.id.id_parent_recycler_horizontal).setVisibility(View.VISIBLE);
                        // Cleared before showMapControls, which does nothing while sheetExpanded
                        // is true.
                        sheetExpanded = false;
                        showMapControls();
                        arrowImage.setImageResource(R.drawable.icon_vd_arrow_up);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheetView, float slideOffset) {
                // With three places or fewer the views are never swapped. Otherwise an offset of
                // 0.95 shows the sheet view and hides the shadow, and 0.5 does the reverse.
                if (hasManyResults) {
                    if (slideOffset > 0.9) {
                        sheetView.setVisibility(View.VISIBLE);
                        shadowView.setVisibility(View.GONE);
                    } else {
                        shadowView.setVisibility(View.VISIBLE);
                        sheetView.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    // ==================== Search Results ====================
    private void clearSearchIfNeeded() {
        // onClickClear is called with a null view, which it never reads, to leave route mode and
        // redraw every parking marker.
        if (hasSelection) {
            onClickClear(null);
        }
    }

    // ==================== Location Tracking ====================

    private void stopLocationUpdates() {
        // fusedLocation is created only after the settings check succeeds, so it may still be null
        // here. locationReady stays set, so onResume starts the updates again.
        if (fusedLocation != null && locationCallback != null) {
            fusedLocation.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Both steps run only when PermissionUtils.requestPermission returns true and the fused client
     * exists, which it does only after a successful settings check. The last known location gives
     * a quick first fix, then continuous updates go to locationCallback with the request built in
     * requestLocationUpdates.
     */
    private void startLocationTracking() {
        if (PermissionUtils.requestPermission(this, REQ_LOCATION)) {
            if (fusedLocation != null) {
                //noinspection MissingPermission
                fusedLocation.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        locationReady = true;
                        // locationReady is set even for a null last location, so onResume restarts
                        // tracking once this listener has run.
                        if (location != null) {
                            userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                            if (firstLocation) {
                                firstLocation = false;
                                // moveCamera jumps without animation, unlike the 2000 ms
                                // animations used for user actions.
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 16));
                                MyApplication.getSession().saveLatLng(
                                        userLatLng.latitude, userLatLng.longitude);
                            }
                        }
                    }
                });
                //noinspection MissingPermission
                fusedLocation.requestLocationUpdates(locationRequest, locationCallback, null);
            }
        }
    }

    /**
     * Does nothing until the client is connected and a fix exists; otherwise animates over 2000 ms
     * to the user at zoom 16.
     */
    private void moveToLocation() {
        if (apiConnected && userLatLng != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(userLatLng).zoom(16).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
        }
    }

    /**
     * Needs a fix and a selectedIndex inside the list. The map is cleared so only the route and
     * its two markers remain, the camera first jumps out to zoom 4 and then animates to a box
     * around the user and the destination with 20 px padding, and requestRoute with type 0 draws
     * the route.
     */
    private void navigateToParking() {
        if (userLatLng != null && parkings.size() > selectedIndex) {
            googleMap.clear();
            selectedParking = parkings.get(selectedIndex);
            googleMap.moveCamera(CameraUpdateFactory.zoomTo(4));
            LatLngBounds bounds = LatLngBounds.builder()
                    .include(userLatLng).include(destinationMarker.getPosition()).build();
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20), 2000, null);
            requestRoute(userLatLng, 0);
        }
    }

    private void loadRouteMapImage() {
        // Requires a route already fetched: the encoded overview polyline is
        // drawn by the "enc:" path. Both the parking and the user position are marked.
        if (userLatLng != null) {
            loadingIndicator.showLoader();
            // Fetch a static map of the route for sharing
            String routeMapUrl = "https://maps.googleapis.com/maps/api/staticmap?size=640x640&zoom=13&path=weight:10%7Ccolor:0xff0000ff%7Cenc:"
                    + selectedParking.getOverviewPolyline()
                    + "&markers=" + selectedParking.getLatitude() + "," + selectedParking.getLongitude()
                    + "&markers=" + userLatLng.latitude + "," + userLatLng.longitude
                    + "&key=" + getString(R.string.google_api_key);
            // Volley's ImageLoader may call onResponse once at once with a null bitmap while the
            // image downloads and again with the bitmap, so only a non-null bitmap is shrunk to a
            // 324 by 324 thumbnail and shared. A failed download still shares, with whatever image
            // the place already holds.
            VolleyManager.getInstance().getImageLoader().get(
                    routeMapUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            loadingIndicator.hideLoading();
                            shareWithDirections();
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            loadingIndicator.hideLoading();
                            Bitmap bitmap = response.getBitmap();
                            if (bitmap != null) {
                                Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, 324, 324);
                                selectedParking.setImage(thumb);
                                shareWithDirections();
                            }
                        }
                    });
        }
    }

    // ==================== Map Markers ====================

    private Marker addParkingMarker(ServiceCenter place, LatLng point) {
        // The marker is centred on the point, and its tag holds the ServiceCenter so onMarkerClick
        // can cast it back; the snippet reads as the open status, " : ", then the opening hours
        // set in parseParkingList.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(point)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_image_parking))
                .title(place.getTitle());
        markerOptions.snippet(place.getOpenStatus() + " : " + place.getOpeningHours());
        Marker marker = googleMap.addMarker(markerOptions);
        marker.setTag(place);
        return marker;
    }

    /**
     * The title is set after creation; onRouteResponse passes the duration and distance text,
     * which the info window shows when the marker is tapped in route mode.
     */
    private void addMyLocationMarker(String title, Double latitude, Double longitude) {
        myLocationMarker = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude.doubleValue(), longitude.doubleValue()))
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_image_my_location)));
        myLocationMarker.setTitle(title);
    }

    // ==================== Bookmark / Favorites ====================

    private void toggleBookmark(final int bookmarkAction, final int index, final ImageView starView) {
        // Action 1 adds the bookmark and any other value removes it, with the place id read from
        // parkings at index when the call is made. The listener receives the raw NetworkResponse,
        // and RequestHelper.isSuccess decides between confirming and reverting.
        String targetUrl;
        if (bookmarkAction == 1) {
            targetUrl = BOOKMARK_URL + "add/" + parkings.get(index).getPlaceId();
        } else {
            targetUrl = BOOKMARK_URL + "remove/" + parkings.get(index).getPlaceId();
        }

        RequestHelper.addRequest(
                new com.priratra.network.JsonObjectRequest(Request.Method.GET, targetUrl,
                        new Response.Listener<NetworkResponse>() {
                            @Override
                            public void onResponse(NetworkResponse response) {
                                // The bookmarked flag changes only after the server confirms, so the
                                // list and animateFavorite stay in step with the server.
                                if (RequestHelper.isSuccess(response)) {
                                    if (bookmarkAction == 1) {
                                        parkings.get(index).setBookmarked(1);
                                        starView.setColorFilter(favoriteColor);
                                    } else {
                                        parkings.get(index).setBookmarked(0);
                                        starView.setColorFilter(defaultColor);
                                    }
                                } else {
                                    // On any failure the star goes back to the colour it had before
                                    // the action.
                                    ToastUtils.showToast(ActivityHome.this, "Fail to Bookmark");
                                    starView.setColorFilter(bookmarkAction == 1 ? defaultColor : favoriteColor);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A transport error goes to ErrorHandler first and is then
                                // reverted like a rejected reply.
                                ErrorHandler.handleError(ActivityHome.this, error);
                                ToastUtils.showToast(ActivityHome.this, "Fail to Bookmark");
                                starView.setColorFilter(bookmarkAction == 1 ? defaultColor : favoriteColor);
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return RequestHelper.authHeaders();
                    }
                });

    }

    // ==================== Popup Menu ====================

    private void showPopupMenu(Point anchorPoint) {
        // Inflates the overflow menu at the given screen point and routes all five rows to
        // onClick; the popup is kept in the field so those handlers can dismiss it.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_tile, null);
        DialogPopupHelper popupHelper = new DialogPopupHelper();
        popup = popupHelper.showPopup(popupView, this, anchorPoint);
        popupView.findViewById(R.id.id_linear_tracking).setOnClickListener(this);
        popupView.findViewById(R.id.id_linear_navigate).setOnClickListener(this);
        popupView.findViewById(R.id.id_linear_share).setOnClickListener(this);
        popupView.findViewById(R.id.id_linear_share_direction).setOnClickListener(this);
        popupView.findViewById(R.id.id_linear_explore_image).setOnClickListener(this);
    }

    private void showPopupForView(View anchorView) {
        // getLocationOnScreen fills the anchor's top-left corner in screen pixels, x first, then
        // y.
        int[] anchorLocation = new int[2];
        anchorView.getLocationOnScreen(anchorLocation);
        Point anchorPoint = new Point();
        anchorPoint.x = anchorLocation[0];
        anchorPoint.y = anchorLocation[1];
        showPopupMenu(anchorPoint);
    }

    // ==================== Favorite Animation ====================

    private void animateFavorite(final ImageView view, final int index) {
        // The star spins once over 300 ms, then grows from 20% to full size on both axes over
        // another 300 ms with an overshoot. The colour change and the server call hang on the
        // start of bounceAnimY, so they happen when the spin ends, not on the tap. The tint
        // changes at once and toggleBookmark puts it back if the server refuses; a second tap
        // before the reply reads the unchanged flag and sends the same action again.
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
        rotationAnim.setDuration(300);
        rotationAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator bounceAnimX = ObjectAnimator.ofFloat(view, "scaleX", 0.2f, 1f);
        bounceAnimX.setDuration(300);
        bounceAnimX.setInterpolator(new OvershootInterpolator());

        ObjectAnimator bounceAnimY = ObjectAnimator.ofFloat(view, "scaleY", 0.2f, 1f);
        bounceAnimY.setDuration(300);
        bounceAnimY.setInterpolator(new OvershootInterpolator());

        // A flag of 1 means the place is currently bookmarked, so the tap removes it.
        // Otherwise the tap adds it.
        if (parkings.get(index).getBookmarked() == 1) {
            bounceAnimY.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setColorFilter(defaultColor);
                    toggleBookmark(0, index, view);
                }
            });

            animatorSet.play(rotationAnim);
            animatorSet.play(bounceAnimX).with(bounceAnimY).after(rotationAnim);
            animatorSet.start();
        } else {
            bounceAnimY.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    view.setColorFilter(favoriteColor);
                    toggleBookmark(1, index, view);
                }
            });

            animatorSet.play(rotationAnim);
            animatorSet.play(bounceAnimX).with(bounceAnimY).after(rotationAnim);
            animatorSet.start();
        }
    }

    // ==================== Camera ====================

    private void moveCameraTilted(LatLng position) {
        // Used when focusing on a single place: zoom 16 with a 15 degree tilt and a 45 degree
        // bearing, animated over 2000 ms.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(position).zoom(16F).tilt(15F).bearing(45F).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 2000, null);
    }

    // ==================== Parking Search Request ====================

    // Callback types for parking response
    private static final int MODE_LOAD_AT_CIRCLE = 0;   // replaces the current list
    private static final int MODE_MARK_PARKING = 1;     // keeps the current list (searched place)

    /**
     * Fetch nearby parking places from API.
     *
     * @param location       center point for the search
     * @param callbackType   MODE_LOAD_AT_CIRCLE clears the current list, MODE_MARK_PARKING keeps it and appends the results
     */
    private void requestParkingsNear(LatLng location, final int callbackType) {
        // Duration is always sent as 0; the other five values come from filterOptions, which
        // starts from the defaults built in onCreate and is replaced by onBounds. A failure while
        // filling the object is only logged, and the request still goes out with whatever was
        // added.
        JSONObject filterParams = new JSONObject();
        try {
            filterParams.put("Duration", 0);
            // Bounds is the filter holder.
            filterParams.put("RatingRatio", filterOptions.getRatingRatio());
            filterParams.put("OperationalHour", filterOptions.getOperationalHour());
            filterParams.put("Authority", filterOptions.getAuthority());
            filterParams.put("PriceMin", filterOptions.getPriceMin());
            filterParams.put("PriceMax", filterOptions.getPriceMax());
        } catch (Exception e) {
            ToastUtils.logDebug(e.getMessage());
        }

        // Cancelling the previous search keeps a slower older reply from replacing the newer list.
        if (parkingRequestRef != null) {
            parkingRequestRef.cancel();
        }

        // The selection buttons and both lists stay hidden until the reply arrives;
        // parseParkingList shows the lists again through updateParkingListVisibility once places
        // are found.
        hasSelection = false;
        trackButton.hide();
        navButton.hide();
        findViewById(R.id.id_parent_recycler_horizontal).setVisibility(View.GONE);
        arrowButton.hide();
        findViewById(R.id.id_bottom_sheet_recycler).setVisibility(View.GONE);
        // For example a location of 12.5, 77.25 is posted to the parking path followed by
        // "12.5/77.25", using Java's default double-to-text conversion.
        parkingRequestRef = new AuthJsonArrayRequest(Request.Method.POST,
                PARKING_URL + location.latitude + "/" + location.longitude,
                filterParams.toString(),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        parseParkingList(response, callbackType);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorHandler.handleError(ActivityHome.this, error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };
        RequestHelper.addRequest(parkingRequestRef);
    }

    /**
     * The list is emptied unless callbackType is MODE_MARK_PARKING, and the map is always cleared;
     * both adapters are notified straight away so they never bind an index past the new size. A
     * null reply leaves the map empty and changes nothing more.
     */
    private void parseParkingList(JSONArray response, int callbackType) {
        if (callbackType != MODE_MARK_PARKING) {
            parkings.clear();
        }
        googleMap.clear();
        listAdapter.notifyDataSetChanged();
        carouselAdapter.notifyDataSetChanged();
        if (response != null) {
            try {
                if (response.length() > 0) {
                    LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject item = response.getJSONObject(i);
                        // An entry missing any of these five fields is skipped, so list indices
                        // count only the places actually kept.
                        if (hasValue(item, "ParkingId") && hasValue(item, "Title") && hasValue(item, "Address")
                                && hasValue(item, "Longitude") && hasValue(item, "Latitude")) {
                            LatLng point = new LatLng(item.getDouble("Latitude"), item.getDouble("Longitude"));
                            // A missing or non-numeric AvgRate reads as 0.
                            ServiceCenter parking = new ServiceCenter(item.getString("ParkingId"), item.getString("Title"),
                                    point.latitude, point.longitude, item.getString("Address"), item.optDouble("AvgRate", 0));
                            // Without a server image, two static maps of the spot are used: a
                            // 340x340 map at zoom 19 for the list image, and a 640x420 map at zoom
                            // 16 for the static map URL.
                            if (hasValue(item, "Image")) {
                                parking.setImageUrl(item.getString("Image"));
                            } else {
                                parking.setImageUrl(STATIC_MAP_URL + "zoom=19&size=340x340&maptype=roadmap&center="
                                        + parking.getLatitude() + "," + parking.getLongitude() + "&markers=" + parking.getLatitude()
                                        + "," + parking.getLongitude() + "&key=" + getString(R.string.google_api_key));
                                parking.setStaticMapUrl(STATIC_MAP_URL + "zoom=16&size=640x420&maptype=roadmap&center="
                                        + parking.getLatitude() + "," + parking.getLongitude() + "&markers=" + parking.getLatitude()
                                        + "," + parking.getLongitude() + "&key=" + getString(R.string.google_api_key));
                            }
                            // For example "9:30" is padded to "09:30", while "10:00" is passed on
                            // unchanged.
                            if (hasValue(item, "OpenTime") && hasValue(item, "CloseTime")) {
                                // Pad single-digit hours so the formatter gets "HH:..."
                                String openTime = item.getString("OpenTime").split(":")[0].length() == 1
                                        ? "0" + item.getString("OpenTime") : item.getString("OpenTime");
                                String closeTime = item.getString("CloseTime").split(":")[0].length() == 1
                                        ? "0" + item.getString("CloseTime") : item.getString("CloseTime");
                                parking.setOpeningHours(timeFormatter.formatTime12Hour(openTime) + " To " + timeFormatter.formatTime12Hour(closeTime));
                            }
                            if (hasValue(item, "RateCount")) {
                                parking.setReviewCount(item.getInt("RateCount"));
                            }
                            // 1 means closed and any other integer open; without the field the
                            // status stays as the ServiceCenter constructor left it.
                            if (hasValue(item, "OperationHr")) {
                                if (item.getInt("OperationHr") == 1) {
                                    parking.setOpenStatus("Close");
                                } else {
                                    parking.setOpenStatus("Open");
                                }
                            }
                            if (hasValue(item, "Authority")) {
                                parking.setAuthority(item.getInt("Authority"));
                            }
                            if (hasValue(item, "CarCare")) {
                                parking.setCarCare(item.getInt("CarCare"));
                            }
                            if (hasValue(item, "Insurance")) {
                                parking.setInsurance(item.getInt("Insurance"));
                            }
                            if (hasValue(item, "Bookmark")) {
                                // The bookmark state is kept as an int: 1 means bookmarked and 0
                                // means not. bindHolder, animateFavorite and toggleBookmark all
                                // rely on that encoding.
                                parking.setBookmarked(item.getBoolean("Bookmark") ? 1 : 0);
                            }
                            // selectParking uses the list index as selectedIndex and onRouteResponse
                            // uses it as the adapter position.
                            parking.setListIndex(parkings.size());
                            // The marker is created before the place joins the list, and both the
                            // marker and the index travel with the ServiceCenter.
                            parking.setMarker(addParkingMarker(parking, point));
                            boundsBuilder.include(point);
                            parkings.add(parking);
                        }
                    }
                    // In MODE_MARK_PARKING this count includes the searched place as well as the
                    // new results.
                    hasManyResults = parkings.size() > 3;
                    updateParkingListVisibility();
                    // Fitting happens only once: with a single place the camera is left as it is,
                    // yet firstResults is still cleared, so later results never fit the camera.
                    if (firstResults) {
                        if (parkings.size() > 1) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 180));
                        }
                        firstResults = false;
                    }
                } else {
                    // An empty array adds a placeholder marker at fixed coordinates and shows a
                    // snackbar; the list UI stays hidden from requestParkingsNear, because
                    // updateParkingListVisibility is not called on this path.
                    placeholderMarker = googleMap.addMarker(new MarkerOptions().title("Parkspot Parking Places")
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_image_parking))
                            .position(new LatLng(28.7041, 77.1025)));
                    SnackbarHelper.showSnackbar(this, R.string.string_message_servie_not_avaialable);
                }
            } catch (JSONException e) {
                ToastUtils.logDebug(e.getMessage());
            }
        }
    }

    /**
     * For example {"Image": null} and {} both give false, while a key holding an empty string
     * gives true.
     */
    private boolean hasValue(JSONObject object, String key) {
        return object != null && object.has(key) && !object.isNull(key);
    }

    private void selectParking(ServiceCenter center) {
        // selectedIndex comes from the list index stored in parseParkingList.
        // destinationMarker becomes the target for navigation and tracking.
        hasSelection = true;
        // The selection buttons and carousel appear and listVisible is forced back to true, so the
        // carousel returns even after the arrow hid it; the camera is not moved.
        trackButton.show();
        navButton.show();
        arrowButton.show();
        arrowButton.setImageResource(R.drawable.icon_vd_arrow_down);
        findViewById(R.id.id_parent_recycler_horizontal).setVisibility(View.VISIBLE);
        horizontalRecycler.setVisibility(View.VISIBLE);
        destinationMarker = center.getMarker();
        selectedIndex = center.getListIndex();
        horizontalRecycler.scrollToPosition(selectedIndex);
        listVisible = true;
    }

    // ==================== Address Lookup ====================

    private void startAddressLookup(LatLng target) {
        // A lookup still running for the previous camera target is stopped before the next one
        // starts. The receiver and the target go out as the extras "RECEIVER" and "13", and
        // onResult reads the answer back under "13".
        if (serviceRunning && addressIntent != null) {
            serviceRunning = false;
            stopService(addressIntent);
        }
        addressIntent = new Intent("android.intent.action.SYNC", null, this, IntentGetAddress.class)
                .putExtra("RECEIVER", addressReceiver)
                .putExtra("13", new LocationInfo(target.latitude, target.longitude));
        serviceRunning = true;
        startService(addressIntent);
    }

    // ==================== Route Request ====================

    private void requestRoute(final LatLng origin, final int callbackType) {
        // Type 0 is a route for the map and first resets any earlier route state; type 1 only
        // gathers distance and duration for sharing. The destination is destinationMarker's
        // position, so a marker must be selected first.
        if (callbackType == 0) {
            clearSearchIfNeeded();
        }
        // The progress dialog can be cancelled by the user; its dismiss listener cancels
        // routeRequest whether the user cancels or onRouteResponse dismisses it after handling the
        // reply.
        final ProgressDialog progressDialog = ProgressDialog.show(this, "Getting Route", "Please wait...", false, true);
        routeRequest = new StringRequest(buildDirectionsUrl(origin.latitude, origin.longitude,
                destinationMarker.getPosition().latitude, destinationMarker.getPosition().longitude),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onRouteResponse(response, origin, progressDialog, callbackType);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                    }
                });
        // This call goes straight to the shared Volley queue, without the auth headers that the
        // server calls add.
        VolleyManager.getInstance().getRequestQueue().add(routeRequest);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                routeRequest.cancel();
            }
        });
    }

    // ==================== Search ====================

    private void openSearch(int searchType) {
        // The search screen's result comes back to onActivityResult under
        // REQ_SEARCH_RESULT_EXISTING.
        startActivityForResult(new Intent(this, ActivitySearch.class), REQ_SEARCH_RESULT_EXISTING);
    }

    // Reloads parkings only when the camera moved more than 1 km since the last load
    private void refreshParkingsIfMoved(LatLng target) {
        // Distance is measured from the point of the last load, not the last idle, because
        // lastCameraTarget changes only when a load is sent: three 600 m pans in one direction
        // reload on the second, at 1200 m. The Location objects with an empty provider name exist
        // only to use distanceTo.
        if (!firstCamera) {
            Location current = new Location("");
            current.setLatitude(target.latitude);
            current.setLongitude(target.longitude);
            Location previous = new Location("");
            previous.setLatitude(lastCameraTarget.latitude);
            previous.setLongitude(lastCameraTarget.longitude);
            if (current.distanceTo(previous) > 1000.0F) {
                requestParkingsNear(target, MODE_LOAD_AT_CIRCLE);
                lastCameraTarget = target;
            }
        } else {
            lastCameraTarget = target;
            firstCamera = false;
            requestParkingsNear(target, MODE_LOAD_AT_CIRCLE);
        }
    }

    // ==================== Drawer ====================

    private void setupDrawer() {
        // FOCUS_BLOCK_DESCENDANTS keeps the drawer's children from taking focus; the navigation
        // fragment then receives the drawer and the toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_app_bar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.id_drawer);
        drawer.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        ((FragmentNavigation) getSupportFragmentManager().findFragmentById(R.id.activity_home_nav_left)).setupDrawer(drawer, toolbar);
    }

    // ==================== Map Initialization ====================

    private void setupMapAndLocation() {
        // onMapReady stores the map later, so every method that touches googleMap relies on that
        // callback having run first.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Mirrors the last-location listener in startLocationTracking; within one batch each
        // non-null fix overwrites userLatLng, so the last one wins.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                locationReady = true;
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                        if (firstLocation) {
                            firstLocation = false;
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 16));
                            MyApplication.getSession().saveLatLng(
                                    userLatLng.latitude, userLatLng.longitude);
                        }
                    }
                }
            }
        };
        // The Places APIs back the place lookup in onActivityResult. onConnected starts the
        // location settings check, and enableAutoManage ties the client to this activity's
        // lifecycle, with connection failures shown in a snackbar.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnectionSuspended(int cause) {
                        apiConnected = false;
                    }

                    @Override
                    public void onConnected(Bundle connectionHint) {
                        apiConnected = true;
                        requestLocationUpdates();
                    }
                })
                .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult) {
                        apiConnected = false;
                        SnackbarHelper.showSnackbarText(ActivityHome.this, getString(R.string.string_snackbar_connection_failed));
                    }
                })
                .build();
        apiClient.connect();
    }

    /**
     * Entered from onConnected, from a location permission grant and from a successful settings
     * dialog. The request asks for balanced-power fixes every second, but only after 5 m of
     * movement. A successful settings check creates the fused client and starts tracking; only
     * RESOLUTION_REQUIRED opens the system dialog, whose result arrives as REQ_LOCATION_SETTINGS,
     * and any other failure status leaves tracking off.
     */
    private void requestLocationUpdates() {
        if (PermissionUtils.requestPermission(this, REQ_LOCATION)) {
            locationRequest = LocationRequest.create();
            locationRequest.setInterval(1000);
            locationRequest.setFastestInterval(1000);
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setSmallestDisplacement(5);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            Task<LocationSettingsResponse> settingsResult =
                    LocationServices.getSettingsClient(this).checkLocationSettings(builder.build());

            settingsResult.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    fusedLocation = LocationServices.getFusedLocationProviderClient(ActivityHome.this);
                    startLocationTracking();
                }
            });

            settingsResult.addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    int statusCode = ((ApiException) exception).getStatusCode();
                    switch (statusCode) {
                        case CommonStatusCodes.RESOLUTION_REQUIRED:
                            try {
                                ((ResolvableApiException) exception).startResolutionForResult(
                                        ActivityHome.this, REQ_LOCATION_SETTINGS);
                            } catch (IntentSender.SendIntentException e) {
                                Toast.makeText(ActivityHome.this, " " + exception.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    // ==================== Button Setup ====================

    private void setupButtons() {
        // All contextual buttons start hidden; only the filter and my-location buttons stay until
        // a selection, a route or loaded results bring the others in.
        titleView = (TextView) findViewById(R.id.id_place_picker);
        titleView.setOnClickListener(this);

        trackButton = (FloatingActionButton) findViewById(R.id.id_float_real);
        navButton = (FloatingActionButton) findViewById(R.id.id_float_nav);
        shareButton = (FloatingActionButton) findViewById(R.id.id_float_share);
        clearButton = (FloatingActionButton) findViewById(R.id.id_float_clear);
        locationButton = (FloatingActionButton) findViewById(R.id.id_float_my_location);
        filterButton = (FloatingActionButton) findViewById(R.id.id_float_filter);
        parkingButton = (FloatingActionButton) findViewById(R.id.id_float_parking);
        arrowButton = (FloatingActionButton) findViewById(R.id.id_float_arrow);

        arrowButton.hide();
        parkingButton.hide();
        shareButton.hide();
        trackButton.hide();

        clearButton.hide();
        navButton.hide();
        findViewById(R.id.id_image_burger).setOnClickListener(this);
        // Tints the navigation icon while pressed and restores it on release; returning false lets
        // the click still reach its handler.
        navButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    navButton.getDrawable().setColorFilter(
                            ContextCompat.getColor(ActivityHome.this, R.color.colorLinkedin), PorterDuff.Mode.SRC_IN);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    navButton.getDrawable().setColorFilter(
                            ContextCompat.getColor(ActivityHome.this, R.color.colorIconBlack), PorterDuff.Mode.SRC_IN);
                }
                return false;
            }
        });

    }

    // ==================== Initialization Helpers ====================

    private void initHelpers() {
        // The dialogs are created only after the layout and filterOptions exist, and the filter
        // dialog receives the current filterOptions; the activity itself implements the
        // BoundsListener and ServiceListener callbacks that apply filter and vehicle choices.
        filterDialog = new FilterDialog(this, this, filterOptions);
        promptDialog = new VehiclePickerDialog(this, this, 1);
        accountDialog = new AccountDialogController(this);
    }

    // ==================== Map Configuration ====================

    private void configureMap() {
        // Zoom is held between 5 and 24, and the built-in my-location button and map toolbar are
        // hidden. The blue location dot is enabled only if the permission is already granted at
        // this point.
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setMinZoomPreference(5);
        googleMap.setMaxZoomPreference(24);
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setMapToolbarEnabled(false);

        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnCameraIdleListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnCameraMoveStartedListener(this);

        if (PermissionUtils.requestPermission(this, REQ_LOCATION)) {
            //noinspection MissingPermission
            googleMap.setMyLocationEnabled(true);
        }
    }

    // ==================== Share ====================

    private void sharePlace() {
        // A card that was never routed has no image yet: the one that the card shows is loaded and
        // kept first, the way loadRouteMapImage keeps the route's.
        if (selectedParking.getImage() == null) {
            loadingIndicator.showLoader();
            // On error the loader hides and nothing is shared; on success the bitmap is stored and
            // sharePlace runs again, this time taking the share path below. A null bitmap from the
            // loader's first immediate callback is skipped, so the loader stays up until the real
            // bitmap arrives.
            VolleyManager.getInstance().getImageLoader().get(selectedParking.getImageUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadingIndicator.hideLoading();
                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        loadingIndicator.hideLoading();
                        selectedParking.setImage(response.getBitmap());
                        sharePlace();
                    }
                }
            });
            return;
        }
        ensureShareManager();
        // The image is written to a file named after the title, and the share sheet opens only if
        // that write succeeds; the message holds the title, a maps link for the coordinates
        // labelled with the title, the address and the ShareMessageBuilder text.
        File destFile = StorageDirectory.getParkingFile(this,
                "Parkspot_" + selectedParking.getTitle() + ".jpg");
        String safeTitle = selectedParking.getTitle().replaceAll(" ", "%7c");
        if (FileDownloader.download(selectedParking.getImage(), destFile)) {
            shareManager.showShareSheet(
                    getSupportFragmentManager(), destFile,
                    "Parkspot : Parking Place " + selectedParking.getTitle() + "\nhttp://maps.google.com/maps?q=loc:" + selectedParking.getLatitude() + "," + selectedParking.getLongitude() + "(" + safeTitle + ")Place Address : "
                            + selectedParking.getAddress() + new ShareMessageBuilder(this).buildShareMessage(selectedParking.getTitle()),
                    "Parkspot : Parking Place " + selectedParking.getTitle());
        }
    }

    /**
     * Creates the share dialog once and attaches it to this activity; later shares reuse it.
     */
    private void ensureShareManager() {
        if (shareManager == null) {
            shareManager = new ShareDialog();
            shareManager.attachActivity(this);
        }
    }

    /**
     * A directions share goes through up to three steps: without an overview polyline the route is
     * fetched with type 1, which goes on to loadRouteMapImage; with a polyline but no thumbnail
     * the route image is loaded; with both it shares at once. Each path ends in
     * shareWithDirections.
     */
    private void startDirectionsShare() {
        if (selectedParking.getOverviewPolyline() != null) {
            if (selectedParking.getThumbnail() != null) {
                // The share button reaches here without the card's popup ever being opened.
                if (popup != null) {
                    popup.dismiss();
                }
                shareWithDirections();
            } else {
                // Fetch route image before sharing
                loadRouteMapImage();
            }
        } else {
            // Fetch distance/route info from the user's position
            requestRoute(userLatLng, 1);
        }
    }

    /**
     * Same file handling as sharePlace, but the link carries the user's position as the start and
     * the place as the destination, so userLatLng must be set.
     */
    private void shareWithDirections() {
        ensureShareManager();
        File destFile = StorageDirectory.getParkingFile(this,
                "Parkspot_" + selectedParking.getTitle() + ".jpg");
        if (FileDownloader.download(selectedParking.getImage(), destFile)) {
            shareManager.showShareSheet(
                    getSupportFragmentManager(), destFile,
                    "Parkspot : Parking Place " + selectedParking.getTitle() + "\n\nhttp://maps.google.com/maps?saddr="
                            + userLatLng.latitude + "," + userLatLng.longitude + "&daddr=" + selectedParking.getLatitude() + ","
                            + selectedParking.getLongitude() + "\n\nDrivo" + " : Destination Address : " + selectedParking.getAddress()
                            + new ShareMessageBuilder(this).buildShareMessage(selectedParking.getTitle()),
                    "Parkspot : Parking Place " + selectedParking.getTitle());
        }
    }

    // ==================== Map Controls ====================

    private void hideMapControls() {
        // Every floating button and the garage count frame are hidden; the carousel and the sheet
        // go too only when the sheet is collapsed, so dragging the sheet does not hide it.
        locationButton.hide();
        navButton.hide();
        filterButton.hide();
        trackButton.hide();
        parkingButton.hide();
        clearButton.hide();
        shareButton.hide();
        findViewById(R.id.id_frame_count).setVisibility(View.GONE);
        if (!sheetExpanded) {
            findViewById(R.id.id_parent_recycler_horizontal).setVisibility(View.GONE);
            findViewById(R.id.id_bottom_sheet_recycler).setVisibility(View.GONE);
        }

    }

    /**
     * Nothing is shown while the sheet is open. In route mode the route buttons come back;
     * otherwise the filter button, the count frame and, once a destination exists, the track and
     * navigation buttons. The list returns only outside route mode with at least one place, and
     * the carousel only if listVisible.
     */
    private void showMapControls() {
        if (!sheetExpanded) {
            locationButton.show();
            if (routeMode) {
                parkingButton.show();
                clearButton.show();
                shareButton.show();
                trackButton.show();
            } else {
                filterButton.show();
                if (destinationMarker != null) {
                    trackButton.show();
                    navButton.show();
                }
                findViewById(R.id.id_frame_count).setVisibility(View.VISIBLE);
            }
            if (!routeMode && !parkings.isEmpty()) {
                findViewById(R.id.id_bottom_sheet_recycler).setVisibility(View.VISIBLE);
                arrowButton.show();
                if (listVisible) {
                    findViewById(R.id.id_parent_recycler_horizontal).setVisibility(View.VISIBLE);
                }
            }
            findViewById(R.id.id_image_center).setVisibility(View.VISIBLE);
        }
    }

    // ==================== Parking List Display ====================

    private void hideParkingList() {
        // Used when entering route mode; listVisible is left as it was, so the carousel can come
        // back afterwards.
        findViewById(R.id.id_parent_recycler_horizontal).setVisibility(View.GONE);
        findViewById(R.id.id_bottom_sheet_recycler).setVisibility(View.GONE);
    }

    /**
     * Unlike updateParkingListVisibility, this neither checks for an empty list nor notifies the
     * adapters.
     */
    private void showParkingList() {
        if (listVisible) {
            findViewById(R.id.id_parent_recycler_horizontal).setVisibility(View.VISIBLE);
        }
        arrowButton.show();
        findViewById(R.id.id_bottom_sheet_recycler).setVisibility(View.VISIBLE);
    }

    /**
     * Only the non-empty branch notifies the adapters, since parseParkingList already notified
     * them right after clearing.
     */
    private void updateParkingListVisibility() {
        if (parkings == null || parkings.isEmpty()) {
            if (!listVisible) {
                findViewById(R.id.id_parent_recycler_horizontal).setVisibility(View.GONE);
            }
            arrowButton.hide();
            findViewById(R.id.id_bottom_sheet_recycler).setVisibility(View.GONE);
        } else {
            if (listVisible) {
                findViewById(R.id.id_parent_recycler_horizontal).setVisibility(View.VISIBLE);
            }
            arrowButton.show();
            findViewById(R.id.id_bottom_sheet_recycler).setVisibility(View.VISIBLE);
            listAdapter.notifyDataSetChanged();
            carouselAdapter.notifyDataSetChanged();
        }
    }

    // ==================== Utility ====================

    public String buildDirectionsUrl(double originLat, double originLng, double destLat, double destLng) {
        // For example an origin of 12.5, 77.25 gives
        // "origin=12.5,77.25&destination=...&mode=driving&alternatives=true&key=..." after the
        // base. With alternatives on, several routes may come back, and onRouteResponse reads only
        // the first. The key comes from the google_maps_key resource.
        StringBuilder url = new StringBuilder();
        url.append(DIRECTION_API_URL)
                .append("origin=").append(Double.toString(originLat)).append(",").append(Double.toString(originLng))
                .append("&destination=").append(Double.toString(destLat)).append(",").append(Double.toString(destLng))
                .append("&mode=driving")
                .append("&alternatives=true")
                .append("&key=").append(getString(R.string.google_maps_key));
        return url.toString();
    }

    // ==================== Callbacks ====================

    @Override
    public void onCameraMoveStarted(int reason) {
        // The waiting title is skipped only when the sheet is open outside route mode. Controls
        // hide on every move, including the ones the code starts, and onCameraIdle shows them
        // again.
        if (routeMode || !sheetExpanded) {
            titleView.setText("Getting Your Place...");
        }
        hideMapControls();
    }

    @Override
    public void onResult(int resultCode, Bundle result) {
        // Code 1 carries a LocationInfo under "13": its address is shown, or its fallback address
        // when the address is null. Every other code only marks the lookup as finished.
        serviceRunning = false;
        switch (resultCode) {
            case 1:
                serviceRunning = false;
                LocationInfo addressInfo = result.getParcelable("13");
                if (addressInfo != null) {
                    if (addressInfo.getAddress() != null) {
                        titleView.setText(addressInfo.getAddress());
                    } else {
                        titleView.setText(addressInfo.getFallbackAddress());
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        configureMap();
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The tapped marker becomes the destination and a route to it is requested;
        // navigateToParking still takes selectedParking from selectedIndex.
        destinationMarker = marker;
        onClickNav(null);
    }

    @Override
    public void onBounds(Bounds bounds) {
        // Filter changes reload around the user's position, not the camera, and replace the list.
        // Before the first fix there is no position: the first load after it uses the filter.
        filterOptions = bounds;
        if (userLatLng != null) {
            requestParkingsNear(userLatLng, MODE_LOAD_AT_CIRCLE);
        }
    }

    @Override
    public void onService(Vehicle vehicle) {
        // A null vehicle is ignored; otherwise its id, type and name go to the session and the
        // vehicle prompt refreshes.
        if (vehicle != null) {
            MyApplication.getSession().saveVehicle(vehicle.getId(), vehicle.getType(), vehicle.getName());
            promptDialog.refresh();
        }
    }

    // ==================== Route Response ====================

    public void onRouteResponse(String result, LatLng origin, Dialog loadingDialog, final int callbackType) {
        // Handles the Directions reply for both callers: callbackType 0 draws the route on the map
        // and enters route mode, while callbackType 1 only fills in the distance and duration
        // fields and goes on to share. The origin is the one that was passed to requestRoute.
        if (result != null) {
            try {
                // The first switch below maps the geocoder status to one of these local codes, and
                // the second switch shows each code's message.
                final int RESULT_FORMAT_ERROR = -1;
                final int RESULT_MAX_ROUTE_EXCEEDED = 1;
                final int RESULT_NOT_FOUND = 3;

                final int RESULT_SUCCESS = 0;
                final int RESULT_OVER_LIMIT = 2;

                JSONObject jsonResponse = new JSONObject(result);
                // Only the first geocoded waypoint's status is read; when it has no
                // geocoder_status the reply is not parsed at all and only the dialog is dismissed.
                final JSONArray geocodedWaypoints = jsonResponse.getJSONArray("geocoded_waypoints");
                JSONObject waypoint = geocodedWaypoints.getJSONObject(0);

                int statusCode = RESULT_SUCCESS;
                if (hasValue(waypoint, "geocoder_status")) {
                    String geocoderStatus = waypoint.getString("geocoder_status");
                    switch (geocoderStatus) {
                        case "MAX_ROUTE_LENGTH_EXCEEDED":
                            statusCode = RESULT_MAX_ROUTE_EXCEEDED;
                            break;
                        case "OK":
                            statusCode = RESULT_SUCCESS;
                            break;
                        case "ZERO_RESULTS":
                            statusCode = RESULT_NOT_FOUND;
                            break;
                        case "OVER_QUERY_LIMIT":
                            statusCode = RESULT_OVER_LIMIT;
                            break;
                        default:
                            statusCode = RESULT_FORMAT_ERROR;
                            break;
                    }

                    switch (statusCode) {
                        case RESULT_MAX_ROUTE_EXCEEDED:
                            ToastUtils.showToast(ActivityHome.this, "Requested Address is too Long");
                            break;
                        case RESULT_SUCCESS:
                            if (hasValue(jsonResponse, "routes")) {
                                JSONArray routes = jsonResponse.getJSONArray("routes");
                                // The first of possibly several alternative routes supplies the
                                // leg read below.
                                JSONObject route = routes.getJSONObject(0);
                                RoutePolylineParser parser = new RoutePolylineParser();
                                // parseRoutes returns the points to draw and keeps the overview
                                // polyline, read back later with getOverviewPolyline.
                                ArrayList<LatLng> polyPoints = parser.parseRoutes(jsonResponse);
                                if (polyPoints != null && !polyPoints.isEmpty()) {
                                    PolylineOptions polylineOptions = new PolylineOptions();
                                    // A 16 px black geodesic line with round caps and z-index 4,
                                    // so it is drawn above overlays with a lower z-index.
                                    polylineOptions.addAll(polyPoints).width(16f).zIndex(4f).color(Color.BLACK)
                                            .geodesic(true).endCap(new com.google.android.gms.maps.model.RoundCap())
                                            .startCap(new com.google.android.gms.maps.model.RoundCap());
                                    // Only type 0 enters route mode and draws; type 1 leaves the
                                    // map as it is.
                                    if (callbackType == 0) {
                                        enterRouteMode();
                                        routePolyline = googleMap.addPolyline(polylineOptions);
                                    }
                                    // The overview polyline is kept on the parking.
                                    // loadRouteMapImage later appends it after "enc:" in the
                                    // static map path, and startDirectionsShare treats a non-null value
                                    // as "route already fetched".
                                    selectedParking.setOverviewPolyline(parser.getOverviewPolyline());
                                    // Parse legs for distance/duration info
                                    JSONObject leg = route.getJSONArray("legs").getJSONObject(0);
                                    if (hasValue(leg, "distance")) {
                                        JSONObject distanceObj = leg.getJSONObject("distance");
                                        if (hasValue(distanceObj, "text")) {
                                            String distanceText = distanceObj.getString("text");
                                            // For example "3.4 km" gives "3.4" and "km".
                                            String[] parts = distanceText.split(" ");

                                            selectedParking.setDistanceValue(parts[0]);
                                            selectedParking.setDistanceUnit(parts[1]);
                                        }
                                    }
                                    if (hasValue(leg, "duration")) {
                                        JSONObject durationObj = leg.getJSONObject("duration");
                                        if (hasValue(durationObj, "text")) {
                                            String durationText = durationObj.getString("text");
                                            // For example, "12 mins" gives "12" and "mins", and "1
                                            // hour 5 mins" gives "1" and "hour 5 mins".
                                            String[] durationParts = durationText.split(" ", 2);
                                            selectedParking.setDurationValue(durationParts[0]);
                                            selectedParking.setDurationUnit(durationParts[1]);
                                        }
                                    }
                                    // Type 1 goes on to the route image and the share. Type 0
                                    // marks the route start at the leg's start_location, falling
                                    // back to the requested origin, and re-adds the selected
                                    // parking's marker because navigateToParking cleared the map.
                                    if (callbackType == 1) {
                                        loadRouteMapImage();
                                    } else {
                                        if (hasValue(leg, "start_location")) {
                                            JSONObject startObj = leg.getJSONObject("start_location");
                                            addMyLocationMarker("Take : " + selectedParking.getDurationValue() + " "
                                                            + selectedParking.getDurationUnit() + ", Away "
                                                            + selectedParking.getDistanceValue() + " " + selectedParking.getDistanceUnit(),
                                                    Double.valueOf(startObj.optDouble("lat")),
                                                    Double.valueOf(startObj.optDouble("lng")));
                                        } else {
                                            addMyLocationMarker("Take : " + selectedParking.getDurationValue() + " "
                                                            + selectedParking.getDurationUnit() + ", Away "
                                                            + selectedParking.getDistanceValue() + " " + selectedParking.getDistanceUnit(),
                                                    Double.valueOf(origin.latitude),
                                                    Double.valueOf(origin.longitude));
                                        }
                                        selectedParking.setMarker(addParkingMarker(selectedParking, selectedParking.getMarker().getPosition()));
                                    }
                                    // The list index is the item's index in parkings, so only that
                                    // carousel card rebinds to show the new duration and distance
                                    // rows.
                                    carouselAdapter.notifyItemChanged(selectedParking.getListIndex());
                                } else {
                                    ToastUtils.showToast(ActivityHome.this, "Address is not Available");
                                }
                            }
                            break;
                        case RESULT_FORMAT_ERROR:
                            ToastUtils.showToast(ActivityHome.this, "Address not found");
                            break;
                        case RESULT_NOT_FOUND:
                            ToastUtils.showToast(ActivityHome.this, "No Route Available between Addresses");
                            break;
                        case RESULT_OVER_LIMIT:
                            ToastUtils.showToast(ActivityHome.this, "Sorry, Please try again after some Time");
                            break;
                        default:
                            ToastUtils.showToast(ActivityHome.this, "Address not found");
                            break;
                    }
                }
            } catch (JSONException ex) {
                ToastUtils.logDebug(ex.getMessage());
            }
        }
        // Dismissed for every reply, parsed or not, which also fires the dismiss listener set in
        // requestRoute.
        loadingDialog.dismiss();
    }

    // ==================== Marker Click ====================

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The placeholder only shows its info window, and in route mode every marker does the
        // same. Otherwise a tap on the own-location marker or the current destination does
        // nothing; the first destination is just selected, and any other marker is selected and
        // then always resets route state, since selectParking has just set hasSelection. Returning
        // false keeps the map's default centring and info window.
        if (placeholderMarker != null && marker.equals(placeholderMarker)) {
            marker.showInfoWindow();
        } else if (!routeMode) {
            if (myLocationMarker != null && myLocationMarker.equals(marker)) {
                // My location marker clicked - do nothing
            } else if (destinationMarker == null) {
                selectParking((ServiceCenter) marker.getTag());
            } else if (!destinationMarker.equals(marker)) {
                selectParking((ServiceCenter) marker.getTag());
                clearSearchIfNeeded();
            }
        } else {
            marker.showInfoWindow();
        }
        return false;
    }

    // ==================== Enter Route Mode ====================

    public void enterRouteMode() {
        // Hides the filter and navigation buttons, the list, the count frame and the centre pin,
        // and shows the share, parking and clear buttons; routeMode makes later showMapControls
        // calls keep this set.
        routeMode = true;
        filterButton.hide();
        navButton.hide();
        shareButton.show();
        parkingButton.show();
        clearButton.show();
        hideParkingList();
        findViewById(R.id.id_frame_count).setVisibility(View.GONE);
        findViewById(R.id.id_image_center).setVisibility(View.GONE);
    }

    // ==================== Camera Idle ====================

    @Override
    public void onCameraIdle() {
        // In route mode only the camera target's address is looked up. Otherwise nothing happens
        // while the sheet is open or at zoom 12 or below; above that the address is looked up,
        // places reload once a fix exists, and the list shows or the track and navigation buttons
        // hide, depending on whether any places exist.
        LatLng cameraLatLng = googleMap.getCameraPosition().target;
        showMapControls();

        if (routeMode) {
            startAddressLookup(cameraLatLng);
        } else if (!sheetExpanded && googleMap.getCameraPosition().zoom > 12f) {
            startAddressLookup(cameraLatLng);
            if (userLatLng != null) {
                refreshParkingsIfMoved(cameraLatLng);
            }
            if (!parkings.isEmpty()) {
                showParkingList();
            } else {
                navButton.hide();
                trackButton.hide();
            }
        }
    }

    // ==================== Activity Results ====================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_SEARCH_RESULT_EXISTING:
                if (resultCode == RESULT_OK && data != null) {
                    // A result without a place under "13" is ignored.
                    if (data.getParcelableExtra("13") == null) {
                        break;
                    }
                    ServiceCenter place = data.getParcelableExtra("13");
                    // "14" defaults to 1, which searches around the chosen place.
                    int searchType = data.getIntExtra("14", 1);
                    if (searchType == 1) {
                        // Search near existing map location
                        if (NetworkUtils.isNetworkAvailable(this)) {
                            loadingIndicator.showLoader();
                            Places.GeoDataApi.getPlaceById(apiClient, place.getPlaceId())
                                    .setResultCallback(new ResultCallback<PlaceBuffer>() {
                                        @Override
                                        public void onResult(PlaceBuffer places) {
                                            if (places.getStatus().isSuccess()) {
                                                Place place = places.get(0);
                                                if (place != null) {
                                                    moveCameraTilted(place.getLatLng());
                                                    requestParkingsNear(place.getLatLng(), MODE_LOAD_AT_CIRCLE);
                                                }
                                            }
                                            places.release();
                                            loadingIndicator.hideLoading();
                                        }
                                    });
                        }
                    } else {
                        // New search - mark destination
                        parkings.clear();
                        // The list was emptied first, so the chosen place sits at index 0 and
                        // survives the mark-mode reload, which appends nearby places after it.
                        // requestParkingsNear comes before selectParking because it hides the
                        // selection buttons and clears hasSelection, which selectParking then sets
                        // again.
                        LatLng destPoint = new LatLng(place.getLatitude(), place.getLongitude());
                        place.setMarker(addParkingMarker(place, destPoint));
                        // Store static map URL for later use
                        place.setStaticMapUrl(STATIC_MAP_URL + "zoom=16&size=640x420&maptype=roadmap&center="
                                + place.getLatitude() + "," + place.getLongitude() + "&markers=" + place.getLatitude()
                                + "," + place.getLongitude() + "&key=" + getString(R.string.google_api_key));
                        moveCameraTilted(destPoint);
                        // Its index here, not in the search results, is what selectParking scrolls to.
                        place.setListIndex(parkings.size());
                        parkings.add(place);
                        requestParkingsNear(destPoint, MODE_MARK_PARKING);
                        selectParking(place);
                    }
                }
                break;
            case REQ_PICK_PLACE:
                if (resultCode == RESULT_OK) {
                    // Same flow as a new search, for a place picked from the marker preview.
                    ServiceCenter place = data.getParcelableExtra("13");
                    parkings.clear();
                    LatLng destPoint = new LatLng(place.getLatitude(), place.getLongitude());
                    place.setMarker(addParkingMarker(place, destPoint));
                    moveCameraTilted(destPoint);
                    // Its index here, not in the bookmark list, is what selectParking scrolls to.
                    place.setListIndex(parkings.size());
                    parkings.add(place);
                    requestParkingsNear(destPoint, MODE_MARK_PARKING);
                    selectParking(place);
                }
                break;
            case REQ_CAR_RESULT:
                if (resultCode == RESULT_OK) {
                    // The chosen vehicle is saved to the session and the vehicle prompt refreshed,
                    // as in onService.
                    Vehicle vehicle = data.getParcelableExtra("13");
                    MyApplication.getSession().saveVehicle(vehicle.getId(), vehicle.getType(), vehicle.getName());
                    promptDialog.refresh();
                }
                break;
            case REQ_LOCATION_SETTINGS:
                // Location was turned on in the system dialog: the settings check runs again and
                // starts tracking.
                if (resultCode == RESULT_OK) {
                    requestLocationUpdates();
                }
                break;
            case REQ_PRIRATRA_LCH:
                if (resultCode == RESULT_OK) {
                    // Adding a car raises the local count by one instead of asking the server
                    // again.
                    garageCount = garageCount + 1;
                    updateGarageBadge();
                }
                break;
            default:
                break;
        }
    }

    // ==================== System Lifecycle ====================

    @Override
    public void onBackPressed() {
        // Back first collapses an open sheet, then closes the filter dialog, then the drawer; only
        // when none of them is open does it stop the address service and leave.
        if (sheetExpanded) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (filterDialog.isShowing()) {
            filterDialog.dismiss();
        } else if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (addressIntent != null) {
                stopService(addressIntent);
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_linear_navigate:
                // Each popup row first copies the place at selectedIndex into selectedParking,
                // then dismisses the popup and acts.
                selectedParking = parkings.get(selectedIndex);
                popup.dismiss();
                navigateToParking();
                break;
            case R.id.id_linear_share:
                selectedParking = parkings.get(selectedIndex);
                // pendingAction is stored before the permission request so
                // onRequestPermissionsResult can resume the same share; while the permission is
                // missing, the popup stays open.
                pendingAction = ACTION_SHARE_PLACE;
                if (PermissionUtils.requestPermission(this, REQ_SHARE)) {
                    popup.dismiss();
                    sharePlace();
                }
                break;
            case R.id.id_place_picker:
                final int RESULT_SEARCH_PLACE_NEW = 1;
                openSearch(RESULT_SEARCH_PLACE_NEW);
                break;
            case R.id.id_image_burger:
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
                break;
            case R.id.id_linear_show_list:
                if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    showMapControls();
                    sheetExpanded = false;
                } else {
                    // The flag is set before hideMapControls so the sheet itself stays visible
                    // while it opens.
                    sheetExpanded = true;
                    hideMapControls();
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
                break;
            case R.id.id_linear_tracking:
                selectedParking = parkings.get(selectedIndex);
                popup.dismiss();
                onClickReal(v);
                break;
            case R.id.id_linear_share_direction:
                selectedParking = parkings.get(selectedIndex);
                pendingAction = ACTION_SHARE_DIRECTIONS;
                if (PermissionUtils.requestPermission(this, REQ_SHARE)) {
                    popup.dismiss();
                    startDirectionsShare();
                }
                break;
            default:
                break;
        }

    }

    public void onClickArrow(View v) {
        // Hides or shows only the carousel and swaps the arrow icon; listVisible records the
        // choice for the methods that show the list later.
        if (listVisible) {
            listVisible = false;
            horizontalRecycler.setVisibility(View.GONE);
            arrowButton.setImageResource(R.drawable.icon_vd_list);
        } else {
            horizontalRecycler.setVisibility(View.VISIBLE);
            arrowButton.setImageResource(R.drawable.icon_vd_arrow_down);
            listVisible = true;
        }
    }

    public void onClickClear(View v) {
        // Leaves route mode, removes the drawn route and shows the list and centre pin again;
        // every place gets a fresh marker at its stored marker's position, replacing the markers
        // navigateToParking cleared from the map.
        filterButton.show();
        navButton.show();
        routeMode = false;
        shareButton.hide();
        parkingButton.show();
        clearButton.hide();
        if (routePolyline != null) {
            routePolyline.remove();
        }
        showParkingList();
        findViewById(R.id.id_frame_count).setVisibility(View.VISIBLE);
        findViewById(R.id.id_image_center).setVisibility(View.VISIBLE);
        for (int i = 0; i < parkings.size(); i++) {
            ServiceCenter center = parkings.get(i);
            center.setMarker(addParkingMarker(center, center.getMarker().getPosition()));
        }
    }

    public void onClickFilter(View v) {
        filterDialog.show(filterOptions);
    }

    public void onClickGarage(View v) {
        // With no cars the add-car screen opens for a result, whose success raises the count;
        // otherwise the garage opens.
        if (garageCount > 0) {
            startActivity(new Intent(this, ActivityMyGarage.class));
        } else {
            startActivityForResult(new Intent(this, ActivityAddCar.class), REQ_PRIRATRA_LCH);
        }
    }

    public void onClickLocation(View v) {
        moveToLocation();
    }

    public void onClickNav(View v) {
        navigateToParking();
    }

    public void onClickParking(View v) {
        // Needs a selected destination; moves the tilted camera onto it.
        moveCameraTilted(destinationMarker.getPosition());
    }

    public void onClickReal(View v) {
        // Hands off to GoogleNavigator for directions to the destination marker, provided
        // selectedIndex is within the list.
        if (parkings.size() > selectedIndex) {
            selectedParking = parkings.get(selectedIndex);
            new GoogleNavigator(this)
                    .navigateTo(destinationMarker.getPosition().latitude, destinationMarker.getPosition().longitude);
        }
    }

    public void onClickShare(View v) {
        // The route-mode share button starts a directions share for selectedParking.
        startDirectionsShare();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Users who are not logged in leave at once. The list, formatter, filterOptions, loader
        // and receiver are created before the setup steps, because the adapters read parkings and
        // the filter dialog receives filterOptions.
        if (MyApplication.isLoggedIn()) {
            this.setContentView(R.layout.main_activity_home);
            this.parkings = new ArrayList<>();
            this.timeFormatter = new TimeFormatter();
            this.filterOptions = new Bounds(0, 0, 0, 0, 0, 0, 1000, 1000);
            this.loadingIndicator = new UiHelper(this);
            // A Handler created here uses the main thread's looper, so onResult runs on the UI
            // thread.
            this.addressReceiver = new ActionResultReceiver(new Handler());
            this.addressReceiver.setCallback(this);
            this.defaultColor = ContextCompat.getColor(getApplicationContext(), R.color.colorFavoriteDefault);
            this.favoriteColor = ContextCompat.getColor(getApplicationContext(), R.color.colorFavorite);
            this.setupDrawer();
            this.setupButtons();
            this.setupBottomSheet();
            this.setupMapAndLocation();
            this.initHelpers();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnects the client, cancels pending parking and launcher calls and empties the
        // Volley cache.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        RequestCanceller.cancelRequest(parkingRequestRef);
        launcherRequest = RequestCanceller.cancelRequest(launcherRequest);
        VolleyManager.getInstance().clearCache();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop while paused. onResume starts them again.
        stopLocationUpdates();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_LOCATION:
                // A location grant reruns the settings check and, through it, tracking.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationUpdates();
                }
                break;
            case REQ_SHARE:
                // A share grant resumes the action stored in pendingAction.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingAction == ACTION_SHARE_PLACE) {
                        sharePlace();
                    } else {
                        startDirectionsShare();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Finishes when the session ended while the activity was stopped.
        if (!MyApplication.isLoggedIn()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts tracking only after a first fix; before that, onConnected starts it.
        if (locationReady) {
            startLocationTracking();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start, including returns from other screens, asks the server again for update,
        // count and offer data.
        requestLauncherInfo();
    }

    // ==================== Inner: Parking Recycler Adapter ====================

    private class ParkingAdapter extends RecyclerView.Adapter {
        /**
         * The adapter's own type, not RecyclerView's view type, picks the layout, since
         * getItemViewType is not overridden and so reports 0 for every item.
         */
        int viewType;

        ParkingAdapter(int viewType) {
            this.viewType = viewType;
        }

        @Override
        public int getItemCount() {
            // Reads the shared list live, so callers must notify after each change to it.
            return parkings.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflate view depending on viewType
            return createHolder(parent, viewType);
        }

        @SuppressLint("NewApi")
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Bind data based on the position
            bindHolder((ParkingViewHolder) holder, position);
        }

        @SuppressLint("NewApi")
        public void bindHolder(final ParkingViewHolder holder, final int index) {
            // Every card shows the star tint, title, address, timing, review count, rating and
            // image; the duration and distance rows appear only once a route has filled in a
            // duration unit.
            ServiceCenter parking = parkings.get(index);

            // A flag of 1 means bookmarked, as set in parseParkingList and toggleBookmark.
            if (parking.getBookmarked() == 1) {
                holder.favView.setColorFilter(favoriteColor);
            } else {
                holder.favView.setColorFilter(defaultColor);
            }

            // Title
            holder.titleView.setText(parking.getTitle());

            // Address
            if (isNougatOrLater) {
                holder.addressView.setText(
                        Html.fromHtml("<font color=black><b>Address :</b></font> " + parking.getAddress(), Html.FROM_HTML_MODE_LEGACY),
                        TextView.BufferType.SPANNABLE);
            } else {
                holder.addressView.setText(
                        Html.fromHtml("<font color=black><b>Address :</b></font> " + parking.getAddress()),
                        TextView.BufferType.SPANNABLE);
            }

            // Timing
            if (isNougatOrLater) {
                holder.timingView.setText(
                        Html.fromHtml("<font color=black>Timing :</font> <font color=blue><b>" + parking.getOpeningHours() + "</b></font>", Html.FROM_HTML_MODE_LEGACY),
                        TextView.BufferType.SPANNABLE);
            } else {
                holder.timingView.setText(
                        Html.fromHtml("<font color=black>Timing :</font> <font color=blue><b>" + parking.getOpeningHours() + "</b></font>"),
                        TextView.BufferType.SPANNABLE);
            }

            // Reviews count
            holder.reviewView.setText("( " + parking.getReviewCount() + " )");

            // Star rating
            StarRatingBinder.setStarRating(ActivityHome.this, holder.itemView, parking.getRating(), 1);

            // Parking image
            loadImage(parking, holder.imageView);
            // These rows are only made visible here, never hidden, and appear after
            // onRouteResponse stores the route's duration and distance.
            if (parking.getDurationUnit() != null) {
                holder.itemView.findViewById(R.id.id_linear_values).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.id_view_values).setVisibility(View.VISIBLE);
                TextView durationText = (TextView) holder.itemView.findViewById(R.id.id_text_duration);
                TextView distanceText = (TextView) holder.itemView.findViewById(R.id.id_text_distance);
                if (isNougatOrLater) {
                    durationText.setText(
                            Html.fromHtml("<font color=black>Duration :</font> <font color=blue>" + parking.getDurationValue() + " " + parking.getDurationUnit() + "</font>", Html.FROM_HTML_MODE_LEGACY),
                            TextView.BufferType.SPANNABLE);
                } else {
                    durationText.setText(
                            Html.fromHtml("<font color=black>Duration :</font> <font color=blue>" + parking.getDurationValue() + " " + parking.getDurationUnit() + "</font>"),
                            TextView.BufferType.SPANNABLE);
                }

                if (isNougatOrLater) {
                    distanceText.setText(
                            Html.fromHtml("<font color=black>Distance :</font> <font color=blue>" + parking.getDistanceValue() + " " + parking.getDistanceUnit() + "</font>", Html.FROM_HTML_MODE_LEGACY),
                            TextView.BufferType.SPANNABLE);
                } else {
                    distanceText.setText(
                            Html.fromHtml("<font color=black>Distance :</font> <font color=blue>" + parking.getDistanceValue() + " " + parking.getDistanceUnit() + "</font>"),
                            TextView.BufferType.SPANNABLE);
                }

            }

        }

        /**
         * The placeholder shows while loading and on error; the view is then bound to the same URL
         * through the shared ImageLoader.
         */
        void loadImage(ServiceCenter parking, NetworkImageView view) {
            VolleyManager.getInstance().getImageLoader()
                    .get(parking.getImageUrl(), ImageLoader.getImageListener(view, R.drawable.image_placholder, R.drawable.image_placholder));
            view.setImageUrl(parking.getImageUrl(), VolleyManager.getInstance().getImageLoader());
        }

        public ParkingViewHolder createHolder(ViewGroup parent, int viewType) {
            // The carousel adapter inflates the card layout and the list adapter the row layout.
            if (this.viewType == 1) {
                // Card style for horizontal carousel
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_activity_home_list_recycler_open, parent, false);
                return new ParkingViewHolder(itemView);
            } else {
                // Row style for vertical list
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_activity_home_list_recycler_list, parent, false);
                return new ParkingViewHolder(itemView);
            }
        }

        /**
         * The overflow icon, the star, the image and the parent layout all route their clicks to
         * onClick.
         */
        class ParkingViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener {
            TextView titleView;
            TextView addressView;
            TextView reviewView;
            TextView timingView;
            ImageView favView;
            NetworkImageView imageView;

            ParkingViewHolder(View view) {
                super(view);
                this.titleView = (TextView) view.findViewById(R.id.id_text_title);
                this.addressView = (TextView) view.findViewById(R.id.id_text_address);
                this.reviewView = (TextView) view.findViewById(R.id.id_text_review);
                this.timingView = (TextView) view.findViewById(R.id.id_text_timing);
                this.favView = (ImageView) view.findViewById(R.id.id_image_fav);
                this.imageView = (NetworkImageView) view.findViewById(R.id.id_image);
                view.findViewById(R.id.id_image_overflow).setOnClickListener(this);
                this.favView.setOnClickListener(this);
                this.imageView.setOnClickListener(this);
                view.findViewById(R.id.id_linear_parent).setOnClickListener(this);

            }

            @Override
            public void onClick(View v) {
                // Any tap first makes this card's position the selected index, so the popup and
                // favourite actions read the right place.
                selectedIndex = getAdapterPosition();
                ServiceCenter place = parkings.get(selectedIndex);

                switch (v.getId()) {
                    case R.id.id_image_fav:
                        // The bookmark flag of the place at this index decides whether the tap
                        // adds or removes it.
                        animateFavorite(favView, selectedIndex);
                        break;
                    case R.id.id_image_overflow:
                        // The popup's route, navigation and share actions head for this place's
                        // marker.
                        destinationMarker = place.getMarker();
                        showPopupForView(v);
                        break;
                    case R.id.id_linear_parent:
                        // The preview receives the tapped place under "13" and the whole list
                        // under "15".
                        // A place explored from its nearby list comes back under "13".
                        startActivityForResult(new Intent(ActivityHome.this, ActivityMarkerPreview.class)
                                .putExtra("13", place).putExtra("15", parkings), REQ_PICK_PLACE);
                        break;
                    default:
                        break;
                }
            }
        }

    }

}
