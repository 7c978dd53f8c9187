/*
 * Drives the home screen with a logged-in user at a fixed fix: markers and cards for nearby
 * parkings, the filter dialog, routing, navigation and sharing, and bookmarking. Geocoder is
 * replaced through @Config with StreetGeocoder, so every point resolves to a predictable address
 * line. The map's markers are read as text views inside the map fragment's view, and cards are
 * read through the list's view holders. Private methods and fields of ActivityHome are reached by
 * reflection to feed crafted backend replies straight into its parsers. Each test opens home
 * through openHome, which waits for the first markers before anything else is checked.
 */
package com.priratra.activities.main.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.model.ServiceCenter;
import com.priratra.services.get.IntentGetAddress;
import com.priratra.utils.dialog.ShareDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The home screen: the map with the parkings near the device, the filter, routes and sharing, bookmarks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeTest.StreetGeocoder.class)
public class HomeTest {

    /**
     * The parking nearest the device's fix, which heads the list; the routing and sharing tests
     * use it as the destination.
     */
    private static final String JANPATH = "Janpath Multi-level Parking";

    /**
     * Set by freshApp before each test; used for files, the package manager, started intents and
     * colours.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090); // New Delhi
    }

    @Test
    public void homeMapShowsParkingsNearTheDeviceAndSelectsOneByMarker() throws Exception {
        // The car is added on the backend before home opens, so home's first load already counts
        // it.
        String[] user = AppDriver.logIn(null);
        AppDriver.call("POST", "/public/vehicle/add", new JSONObject().put("Name", "City car").put("Brand", "Maruti")
                .put("Model", "Swift").put("RegNo", "DL01AB1234").put("Type", 0), user[1], user[2]);
        ActivityHome home = openHome();

        List<String> markers = markerTitles(home);
        // Twelve parkings around the fix, one marker each.
        assertEquals(12, markers.size());
        assertTrue(markers.contains("Chandni Chowk Parking"));
        // the list starts with the nearest parking
        View first = card(home, R.id.id_recycler_view, 0);
        assertEquals(JANPATH, text(first, R.id.id_text_title));
        // The hours are shown as 12-hour times.
        assertEquals("Timing : 07:00 AM To 11:00 PM", text(first, R.id.id_text_timing));
        // the launcher info: the garage count; no update or offer with the backend's settings, so the last
        // dialog is the vehicle picker that home opens, with the car
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Neither an update dialog nor an offer dialog opens with the backend's settings, so the
        // latest dialog is the picker.
        AppDriver.passUntil(() -> AppDriver.visibleTexts(picker).contains("City car ( DL-01AB-1234 )"), 5000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.id_text_count).getVisibility());
        assertEquals("1", text(home.getWindow().getDecorView(), R.id.id_text_count));

        // the address of the map's centre (the device's place, where the camera first settled close enough),
        // looked up by the service the screen started
        AppDriver.runStartedService(IntentGetAddress.class);
        // The expected line is the one StreetGeocoder builds for the device's own point, with four
        // decimals.
        String centre = StreetGeocoder.address(new LatLng(28.6139, 77.2090));
        AppDriver.passUntil(() -> centre.equals(text(home.getWindow().getDecorView(), R.id.id_place_picker)), 5000);

        // a marker tap selects its parking: its card in the carousel, navigation controls, the info window
        marker(home, "Khan Market Parking").performClick();
        // Selecting a parking shows the nav button and brings its card to the carousel's last
        // visible place.
        AppDriver.passUntil(() -> home.findViewById(R.id.id_float_nav).getVisibility() == View.VISIBLE
                && "Khan Market Parking".equals(text(card(home, R.id.id_recycler_view_horizontal, -1), R.id.id_text_title)), 5000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.id_float_real).getVisibility());
        // The info window joins title and snippet with a newline; the snippet's start depends on
        // whether the parking is open at the moment, so only its end, the hours, is checked.
        assertTrue(markerTitles(home).stream().anyMatch(shown -> shown.startsWith("Khan Market Parking\n")
                && shown.endsWith(" : 10:00 AM To 11:00 PM"))); // open or closed by now, and its hours
    }

    @Test
    public void filterReloadsParkingsWithItsChoices() throws Exception {
        AppDriver.logIn(null);
        ActivityHome home = openHome();

        // The private-parking choice alone reloads four parkings.
        filter(home, R.id.id_radio_auth_two); // private parkings, any hours
        AppDriver.passUntil(() -> markerTitles(home).size() == 4, 10000);
        assertTrue(markerTitles(home).containsAll(List.of("Baba Kharak Singh Marg Parking", "Karol Bagh Market Parking",
                "Chandni Chowk Parking", "Sarojini Nagar Market Parking")));

        // Authority three together with the round-the-clock option gives three parkings.
        filter(home, R.id.id_radio_auth_three, R.id.id_radio_op_two); // any authority, open round the clock
        assertEquals("Open 24 hours", dialogText(R.id.id_radio_op_two));
        AppDriver.passUntil(() -> markerTitles(home).size() == 3, 10000);
        assertTrue(markerTitles(home).containsAll(List.of("Connaught Place Underground Parking",
                "New Delhi Railway Station Parking", "Pragati Maidan Parking")));
    }

    @Test
    public void clearingTheFilterReloadsEveryParkingAndShowsItCleared() throws Exception {
        AppDriver.logIn(null);
        ActivityHome home = openHome();

        // A review threshold that no parking meets yet leaves only the placeholder marker.
        filter(home, R.id.id_checkbox_review); // rated 3 or more: none yet
        AppDriver.passUntil(() -> markerTitles(home).equals(List.of("Parkspot Parking Places")), 10000);
        home.findViewById(R.id.id_float_filter).performClick();
        // Clear reloads all twelve parkings.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_button_clear).performClick();
        AppDriver.passUntil(() -> markerTitles(home).size() == 12, 10000);
        home.findViewById(R.id.id_float_filter).performClick();
        // Reopening the dialog shows the checkbox unchecked, so clearing resets the dialog's state
        // too.
        assertTrue(!((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.id_checkbox_review)).isChecked());
    }

    @Test
    public void routeToTheSelectedParkingThenNavigateAndShare() throws Exception {
        AppDriver.logIn(null);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        // Installs an app that answers ACTION_VIEW for the navigation scheme, so the navigate
        // button has a target.
        installApp("com.google.android.apps.maps", view, "google.navigation");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Installs a second, launchable app, so the share sheet lists more than one entry.
        installApp("com.whatsapp", launcher, null);
        ActivityHome home = openHome();

        marker(home, JANPATH).performClick();
        // With a parking selected, the nav button fetches the route; the share button appears once
        // the route is drawn.
        home.findViewById(R.id.id_float_nav).performClick();
        // the route drawn, with its time and distance on the start marker
        AppDriver.passUntil(() -> home.findViewById(R.id.id_float_share).getVisibility() == View.VISIBLE, 10000);
        // The start marker's title carries the route's time and distance.
        assertTrue(markerTitles(home).toString(), markerTitles(home).contains("Take : 5 mins, Away 2.3 km"));

        home.findViewById(R.id.id_float_real).performClick();
        // Navigation goes to the parking's coordinates with avoid=tf and m=d.
        assertEquals("google.navigation:q=28.626,77.2185&avoid=tf&m=d", shadowOf(app).getNextStartedActivity().getDataString());

        home.findViewById(R.id.id_float_share).performClick();
        Intent sent = shareThroughFirstApp(home);
        // The shared text carries a directions link from the device's fix to the parking, with
        // 77.2090 written as 77.209.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("saddr=28.6139,77.209&daddr=28.626,77.2185"));
        String shared = "content://com.priratra.fileprovider/files/ParkSpot/ParkingPlace/Parkspot_Janpath%20Multi-level%20Parking.jpg";
        // The image is shared through the file provider, with the spaces in the parking's name
        // percent-encoded in the content URI, while the file on disk keeps them.
        assertEquals(shared, sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The file under the app's files directory must exist and have content.
        assertTrue(new File(app.getFilesDir(), "ParkSpot/ParkingPlace/Parkspot_" + JANPATH + ".jpg").length() > 0);

        // back to the list; the place itself shared from its card's menu
        home.findViewById(R.id.id_float_clear).performClick();
        // Clearing the route first returns to the cards; this opens the first card's share item.
        popupItem(home, 0, R.id.id_linear_share).performClick();
        sent = shareThroughFirstApp(home);
        // Sharing the place alone uses a location query whose label joins the title's words with
        // an encoded "|".
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("maps?q=loc:28.626,77.2185(Janpath%7cMulti-level%7cParking)"));
        // The image saved while routing is reused.
        assertEquals(shared, sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // a card never routed shares the image that it shows
        popupItem(home, 1, R.id.id_linear_share).performClick();
        // The second card had no route yet; its share saves the image it shows under its own
        // title.
        String fresh = text(card(home, R.id.id_recycler_view_horizontal, 1), R.id.id_text_title);
        sent = shareThroughFirstApp(home);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("Parkspot : Parking Place " + fresh + "\nhttp://maps.google.com/maps?q=loc:"));
        assertTrue(new File(app.getFilesDir(), "ParkSpot/ParkingPlace/Parkspot_" + fresh + ".jpg").length() > 0);

        // that place shared with directions from its menu: the route from the device is fetched first
        popupItem(home, 1, R.id.id_linear_share_direction).performClick();
        // Sharing with directions first fetches the route from the fix, which also fills the
        // card's distance.
        sent = shareThroughFirstApp(home);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("saddr=28.6139,77.209&daddr=28.6287,77.2105"));
        // The expected distance is read from the same directions reply that the backend gives.
        String distance = AppDriver.<JSONObject>call("GET", "/maps/api/directions/json?origin=28.6139,77.209&destination=28.6287,77.2105",
                null, null, null).getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0)
                .getJSONObject("distance").getString("text");
        assertEquals("Distance : " + distance, text(card(home, R.id.id_recycler_view_horizontal, 1), R.id.id_text_distance));
    }

    @Test
    public void filterBeforeAnyFixAppliesOnceLocationIsTurnedOnInTheDialog() throws Exception {
        AppDriver.logIn(null);
        // Both location providers are switched off before home starts.
        android.location.LocationManager manager = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, false);
        ActivityHome home = org.robolectric.Robolectric.buildActivity(ActivityHome.class).setup().get();
        // location is off: the system's dialog asks to turn it on; a filter chosen meanwhile has no fix to load around
        AppDriver.passUntil(() -> shadowOf(home).getLastIntentSenderRequest() != null, 5000);
        filter(home, R.id.id_radio_auth_two); // private parkings
        // With no fix, the filter loads no parkings.
        assertTrue(markerTitles(home).isEmpty());
        AppDriver.setLocation(28.6139, 77.2090);
        // Once a fix exists, a RESULT_OK for that request code resumes loading with the filter
        // still applied, giving the four private parkings.
        shadowOf(home).callOnActivityResult(shadowOf(home).getLastIntentSenderRequest().requestCode, android.app.Activity.RESULT_OK, null);
        AppDriver.passUntil(() -> markerTitles(home).size() == 4, 10000);
    }

    @Test
    public void bookmarkParkingFromTheList() throws Exception {
        String[] user = AppDriver.logIn(null);
        ActivityHome home = openHome();

        ImageView star = card(home, R.id.id_recycler_view, 0).findViewById(R.id.id_image_fav);
        star.performClick();
        // Reads home's private parkings list to watch the first parking's bookmark flag.
        Field parkings = ActivityHome.class.getDeclaredField("parkings");
        parkings.setAccessible(true);
        ServiceCenter first = ((List<ServiceCenter>) parkings.get(home)).get(0);
        // The flag becomes 1 only after the backend confirms the bookmark.
        AppDriver.passUntil(() -> first.getBookmarked() == 1, 10000); // set once the backend confirms
        // The star is then tinted with the favourite colour.
        assertEquals(star(R.color.colorFavorite), star.getColorFilter());
        JSONArray bookmarks = AppDriver.call("GET", "/public/bookmark/list", null, user[1], user[2]);
        assertEquals(1, bookmarks.length());
        // The backend now holds one bookmark, for parking 102.
        assertEquals("102", bookmarks.getJSONObject(0).get("ParkingId").toString());
    }

    // ---------------------------------------------------------------- rules the home screen rests on

    @Test
    public void launcherRepliesShowUpdateOfferAndBadge() throws Exception {
        AppDriver.logIn(null);
        ActivityHome home = openHome();
        // handleLauncherResponse is private and is called directly with crafted replies.
        Method reply = ActivityHome.class.getDeclaredMethod("handleLauncherResponse", JSONObject.class);
        reply.setAccessible(true);

        // Update 1 gives a dialog with its dismiss button shown, and a zero count hides the badge.
        reply.invoke(home, new JSONObject().put("Update", 1).put("Count", 0));
        assertEquals("Update Available", dialogText(R.id.id_dialog_text_title));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.id_button_dismiss).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.id_text_count).getVisibility());

        // Update 2 gives the "Update Now" dialog, and the count of 3 shows on the badge.
        reply.invoke(home, new JSONObject().put("Update", 2).put("Count", 3));
        assertEquals("Update Now", dialogText(R.id.id_dialog_text_title));
        assertEquals("3", text(home.getWindow().getDecorView(), R.id.id_text_count));

        // An offer with image, title and description fills the dialog.
        reply.invoke(home, new JSONObject().put("Offer", new JSONObject().put("Img", "https://x.example/o.png")
                .put("Ttl", "Weekend offer").put("Des", "Half price")));
        assertEquals("Weekend offer", dialogText(R.id.id_dialog_text_title));
        assertEquals("Half price", dialogText(R.id.id_dialog_text_desc));

        // Without a title, the title view is hidden.
        reply.invoke(home, new JSONObject().put("Offer", new JSONObject().put("Img", "https://x.example/o.png")));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.id_dialog_text_title).getVisibility());

        Dialog before = ShadowDialog.getLatestDialog();
        // An offer without an image opens no dialog and update 0 opens none either, so the latest
        // dialog is unchanged.
        reply.invoke(home, new JSONObject().put("Update", 0).put("Offer", new JSONObject().put("Ttl", "No image")));
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void parkingRepliesAreParsedIntoMarkersAndCards() throws Exception {
        AppDriver.logIn(null);
        ActivityHome home = openHome();
        // parseParkingList is private, and the second argument is passed as 0.
        Method parse = ActivityHome.class.getDeclaredMethod("parseParkingList", JSONArray.class, int.class);
        parse.setAccessible(true);
        JSONObject full = new JSONObject().put("ParkingId", 7).put("Title", "Full").put("Address", "A street")
                .put("Latitude", 28.62).put("Longitude", 77.21).put("AvgRate", 4.5).put("RateCount", 2)
                .put("OpenTime", "9:30:00").put("CloseTime", "18:05:00").put("OperationHr", 1).put("Bookmark", true)
                .put("Image", "http://img.example/full.png");
        // A copy of the full item with a null title.
        JSONObject noTitle = new JSONObject(full.toString()).put("Title", JSONObject.NULL);
        JSONObject plain = new JSONObject().put("ParkingId", 8).put("Title", "Plain").put("Address", "B street")
                .put("Latitude", 28.63).put("Longitude", 77.22).put("AvgRate", 0);
        JSONObject unrated = new JSONObject(plain.toString()).put("Title", "Unrated");
        // A copy of the plain item without AvgRate.
        unrated.remove("AvgRate");
        JSONObject after = new JSONObject(plain.toString()).put("Title", "After");

        // The null-title item is skipped, so four markers remain in reply order.
        parse.invoke(home, new JSONArray().put(full).put(noTitle).put(plain).put(unrated).put(after), 0);
        // an item missing a key is skipped; one missing its rating is listed unrated
        assertEquals(List.of("Full", "Plain", "Unrated", "After"), markerTitles(home));
        AppDriver.passUntil(() -> "Plain".equals(text(card(home, R.id.id_recycler_view, 1), R.id.id_text_title)), 5000);
        View card = card(home, R.id.id_recycler_view, 0);
        // "9:30:00" gains a leading zero, and 18:05 reads as 06:05 PM.
        assertEquals("Timing : 09:30 AM To 06:05 PM", text(card, R.id.id_text_timing));
        // The rating count is shown in brackets.
        assertEquals("( 2 )", text(card, R.id.id_text_review));
        // Bookmark true tints the star with the favourite colour, and no bookmark key leaves the
        // default colour.
        assertEquals(star(R.color.colorFavorite), ((ImageView) card.findViewById(R.id.id_image_fav)).getColorFilter());
        assertEquals(star(R.color.colorFavoriteDefault),
                ((ImageView) card(home, R.id.id_recycler_view, 1).findViewById(R.id.id_image_fav)).getColorFilter());

        // a marker selects its own card, the skipped item notwithstanding: the route goes to it
        marker(home, "Plain").performClick();
        // The route must reach the tapped parking, so marker and card indices have to line up even
        // after the skipped item.
        home.findViewById(R.id.id_float_nav).performClick();
        AppDriver.passUntil(() -> home.findViewById(R.id.id_float_share).getVisibility() == View.VISIBLE, 10000);

        // no parking at all: the placeholder marker and the message
        parse.invoke(home, new JSONArray(), 0);
        // An empty reply replaces the markers with the placeholder and shows the not-available
        // message.
        assertEquals(List.of("Parkspot Parking Places"), markerTitles(home));
        String message = home.getString(R.string.string_message_servie_not_avaialable);
        AppDriver.passUntil(() -> AppDriver.visibleTexts(home.getWindow().getDecorView()).contains(message), 5000);
    }

    @Test
    public void routeRepliesShowTheirMessages() throws Exception {
        AppDriver.logIn(null);
        ActivityHome home = openHome();
        // Each geocoder status paired with the toast it must produce.
        String[][] cases = {{"MAX_ROUTE_LENGTH_EXCEEDED", "Requested Address is too Long"},
                {"ZERO_RESULTS", "No Route Available between Addresses"},
                {"OVER_QUERY_LIMIT", "Sorry, Please try again after some Time"}, {"NOT_FOUND", "Address not found"}};
        for (String[] c : cases) {
            Dialog wait = new Dialog(home);
            wait.show();
            // The route reply is built with only that status in geocoded_waypoints.
            home.onRouteResponse(new JSONObject().put("geocoded_waypoints", new JSONArray().put(new JSONObject()
                    .put("geocoder_status", c[0]))).toString(), new LatLng(28.6, 77.2), wait, 0);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // The waiting dialog is dismissed whatever the status.
            assertTrue(!wait.isShowing());
        }
        Dialog wait = new Dialog(home);
        wait.show();
        // A reply that is not JSON still dismisses the dialog.
        home.onRouteResponse("not json", new LatLng(28.6, 77.2), wait, 0);
        assertTrue(!wait.isShowing());
    }

    // ---------------------------------------------------------------- helpers

    /** The device's geocoder: every point has a street address naming it. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        /**
         * Locale.ROOT keeps the decimal point whatever the device's locale, so the test and
         * getFromLocation build the same string.
         */
        static String address(LatLng point) {
            return String.format(Locale.ROOT, "Street at %.4f, %.4f, New Delhi", point.latitude, point.longitude);
        }

        /**
         * Ignores maxResults and always returns one address whose first line names the point.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, address(new LatLng(latitude, longitude)));
            return Collections.singletonList(address);
        }
    }

    /** Starts the app from its launcher, which opens home, and waits for the parkings near the device. */
    static ActivityHome openHome() {
        ActivityHome home = AppDriver.openHome().get();
        // Waits up to ten seconds for the first markers to load.
        AppDriver.passUntil(() -> !markerTitles(home).isEmpty(), 10000);
        return home;
    }

    static GoogleMap map(ActivityHome home) {
        // The one-element array lets the async callback hand the map back; the method waits up to
        // five seconds for it.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready -> map[0] = ready);
        AppDriver.passUntil(() -> map[0] != null, 5000);
        return map[0];
    }

    /** The markers the map shows (the stand-in draws each as a label; an open info window shows title and snippet). */
    static List<String> markerTitles(ActivityHome home) {
        // Every visible text inside the map fragment's view, info windows included.
        return AppDriver.visibleTexts(home.getSupportFragmentManager().findFragmentById(R.id.map).getView());
    }

    static View marker(ActivityHome home, String title) {
        ViewGroup map = (ViewGroup) home.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Each direct child of the map view is cast to TextView; the first with exactly that text
        // is returned, and a missing title fails the test.
        for (int i = 0; i < map.getChildCount(); i++)
            if (((TextView) map.getChildAt(i)).getText().toString().equals(title)) return map.getChildAt(i);
        throw new AssertionError("no marker " + title);
    }

    /** A list's card at an adapter position, or its last visible card for -1. */
    static View card(ActivityHome home, int list, int position) {
        RecyclerView recycler = home.findViewById(list);
        // -1 becomes the layout manager's last visible position.
        if (position < 0) position = ((LinearLayoutManager) recycler.getLayoutManager()).findLastVisibleItemPosition();
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
        // Null when that position has no view holder, as when it is not laid out.
        return holder == null ? null : holder.itemView;
    }

    static String text(View parent, int id) {
        // A null parent gives a null text, so a missing card yields null instead of throwing.
        return parent == null ? null : ((TextView) parent.findViewById(id)).getText().toString();
    }

    private PorterDuffColorFilter star(int color) {
        // The filter a star is expected to carry: the colour resource applied with SRC_ATOP.
        return new PorterDuffColorFilter(ContextCompat.getColor(app, color), PorterDuff.Mode.SRC_ATOP);
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void filter(ActivityHome home, int... choices) {
        // Opens the filter dialog, clicks each choice in the given order, then applies.
        home.findViewById(R.id.id_float_filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int choice : choices) dialog.findViewById(choice).performClick();
        dialog.findViewById(R.id.id_button_apply).performClick();
    }

    /** Opens the menu of a carousel card and returns one of its items. */
    private View popupItem(ActivityHome home, int position, int item) {
        // Waits for the card before using its overflow.
        AppDriver.passUntil(() -> card(home, R.id.id_recycler_view_horizontal, position) != null, 5000);
        View overflow = card(home, R.id.id_recycler_view_horizontal, position).findViewById(R.id.id_image_overflow);
        overflow.performClick();
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        int[] at = new int[2];
        overflow.getLocationOnScreen(at);
        WindowManager.LayoutParams placed = (WindowManager.LayoutParams) menu.getRootView().getLayoutParams();
        // The popup's window must be placed at the overflow's screen coordinates.
        assertEquals(at[0] + "," + at[1], placed.x + "," + placed.y); // the menu opens at the card's overflow
        return menu.findViewById(item);
    }

    /** Waits for the share sheet and picks its first app; returns what that app was sent. */
    private Intent shareThroughFirstApp(ActivityHome home) {
        ShareDialog[] sheet = new ShareDialog[1];
        // Searches home's fragments for an added ShareDialog that already has its dialog.
        AppDriver.passUntil(() -> {
            for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments())
                if (f instanceof ShareDialog && f.isAdded() && ((ShareDialog) f).getDialog() != null) sheet[0] = (ShareDialog) f;
            // More than one row means the installed apps are listed.
            return sheet[0] != null && ((RecyclerView) sheet[0].getDialog().findViewById(R.id.id_recycler_view)).getChildCount() > 1;
        }, 10000);
        ((RecyclerView) sheet[0].getDialog().findViewById(R.id.id_recycler_view)).getChildAt(0).performClick();
        // Picking an app dismisses the sheet, and the intent it started is then the next one
        // recorded on the application.
        AppDriver.passUntil(() -> !sheet[0].isAdded(), 5000);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Puts an app on the device whose activity answers the filter (and the data scheme, if given). */
    private void installApp(String pkg, IntentFilter filter, String scheme) throws Exception {
        // The activity is named pkg plus ".Main".
        ComponentName activity = new ComponentName(pkg, pkg + ".Main");
        // The scheme is added to the caller's filter object itself.
        if (scheme != null) filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        // Registers the component and its filter with the package manager, so intent resolution
        // finds them.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    @After
    public void endRequests() throws Exception {
        AppDriver.endRequests();
    }
}
