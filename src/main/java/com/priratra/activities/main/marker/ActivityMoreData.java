/*
 * Shows a list of parking places, either the user's bookmarks fetched from the server (mode 0) or
 * a list handed in through the intent (mode 1). onCreate reads the mode and any passed list before
 * building the action bar and the recycler view, because the adapter takes the list it holds at
 * that moment. Bookmark replies go through parseParkings into the shared parkings list, and
 * updateList then hands that list to the adapter. The offset field decides whether a parse
 * replaces or appends and where the list scrolls afterwards. release cancels pending work and
 * drops the list; it runs on back press and again on destroy.
 */
package com.priratra.activities.main.marker;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.priratra.R;
import com.priratra.adapter.BookmarkAdapter;
import com.priratra.model.ServiceCenter;
import com.priratra.network.ErrorHandler;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.otp.ActionResultReceiver;
import com.priratra.services.ApiService;
import com.priratra.utils.helpers.TimeFormatter;
import com.priratra.utils.system.NetworkUtils;
import com.priratra.utils.system.UiHelper;
import com.priratra.utils.customview.CustomRecyclerView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMoreData extends AppCompatActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        ActionResultReceiver.ResultCallback {

    private CustomRecyclerView recyclerView;
    /**
     * Shared by the parser, the adapter and the saved state; release sets it to null, so nothing
     * may use it after that.
     */
    private ArrayList<ServiceCenter> parkings = new ArrayList<>();
    /**
     * At 0 a parse replaces the list, otherwise it appends; updateList also scrolls to this
     * position. It starts at 10 and onCreate resets it to 0 when mode 1 gets no list.
     */
    private int offset = 10;
    private BookmarkAdapter adapter;
    private UiHelper loadingHelper;
    /**
     * Only updateList changes it, always to false, so the scroll listener pages only while it
     * still holds its initial false-or-true value.
     */
    private boolean hasMore;
    private JsonArrayRequest request;
    private TimeFormatter timeFormatter;
    private ServiceCenter marker;
    private ApiService apiService;
    /**
     * Read from intent extra "14", defaulting to 0; it picks the title, whether data is fetched,
     * and how refresh sets offset.
     */
    private int mode;

    /**
     * Builds ServiceCenter items from one reply, appending to or replacing parkings as offset
     * says.
     */
    private void parseParkings(JSONArray array) {
        // Must clear before the loop so a refresh does not leave old entries ahead of the new
        // ones.
        if (offset == 0) parkings.clear();
        try {
            if (array != null)
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // An entry missing any of these five keys, or holding JSON null for one, is
                    // skipped without a trace.
                    if (hasKey(object, "ParkingId")
                            && hasKey(object, "Title")
                            && hasKey(object, "Address")
                            && hasKey(object, "Longitude")
                            && hasKey(object, "Latitude")) {
                        // AvgRate is optional and becomes 0 when absent.
                        ServiceCenter marker = new ServiceCenter(
                                object.getString("ParkingId"),
                                object.getString("Title"),
                                object.getDouble("Latitude"),
                                object.getDouble("Longitude"),
                                object.getString("Address"),
                                hasKey(object, "AvgRate") ? object.getDouble("AvgRate") : 0
                        );
                        // A supplied image sets only the image URL; the static map URL is filled
                        // only in the fallback branch.
                        if (hasKey(object, "Image"))
                            marker.setImageUrl(object.getString("Image"));
                        else {
                            // Without an image, fall back to static map previews of the location
                            marker.setImageUrl("https://maps.googleapis.com/maps/api/staticmap?zoom=" + 19 + "&size=340x340&maptype=roadmap&center=" + marker.getLatitude() + "," + marker.getLongitude() + "&markers=" + marker.getLatitude() + "," + marker.getLongitude() + "&key=" + getString(R.string.google_api_key));
                            marker.setStaticMapUrl("https://maps.googleapis.com/maps/api/staticmap?zoom=" + 16 + "&size=640x420&maptype=roadmap&center=" + marker.getLatitude() + "," + marker.getLongitude() + "&markers=" + marker.getLatitude() + "," + marker.getLongitude() + "&key=" + getString(R.string.google_api_key));
                        }
                        if (hasKey(object, "OpenTime") && hasKey(object, "CloseTime")) {
                            // A one-digit hour gets a leading zero before formatting, so "9:30"
                            // becomes "09:30" while "10:30" stays as it is.
                            String openTime = object.getString("OpenTime").split(":")[0].length() == 1 ? "0" + object.getString("OpenTime") :
                                    object.getString("OpenTime");
                            String closeTime = object.getString("CloseTime").split(":")[0].length() == 1 ? "0" + object.getString("CloseTime") :
                                    object.getString("CloseTime");
                            marker.setOpeningHours(
                                    timeFormatter.formatTime12Hour(openTime)
                                            + " " + "To"
                                            + " " + timeFormatter.formatTime12Hour(closeTime)
                            );
                        }
                        if (hasKey(object, "RateCount")) {
                            marker.setReviewCount(object.getInt("RateCount"));
                        }
                        if (hasKey(object, "OperationHr")) {
                            // An OperationHr of 1 marks the place "Close"; any other value marks
                            // it "Open".
                            if (object.getInt("OperationHr") == 1)
                                marker.setOpenStatus("Close");
                            else marker.setOpenStatus("Open");
                        }
                        if (hasKey(object, "Authority")) {
                            marker.setAuthority(object.getInt("Authority"));
                        }
                        if (hasKey(object, "CarCare")) {
                            marker.setCarCare(object.getInt("CarCare"));
                        }
                        if (hasKey(object, "Insurance")) {
                            marker.setInsurance(object.getInt("Insurance"));
                        }
                        if (hasKey(object, "Bookmark")) {
                            // The JSON boolean becomes the int flag 1 or 0 that the model stores.
                            marker.setBookmarked(object.getBoolean("Bookmark") ? 1 : 0);
                        }
                        // The list index is the index within this response, not within parkings, so it
                        // restarts at 0 on every page.
                        marker.setListIndex(i);
                        // A JSONException on any entry ends the whole loop, and entries added
                        // before it stay in the list.
                        parkings.add(marker);
                    }
                }
        } catch (JSONException e) {
        }
    }

    /**
     * Treats a null object, a missing key and a JSON null value alike as absent.
     */
    private boolean hasKey(JSONObject object, String key) {
        return object != null && object.has(key) && !object.isNull(key);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Mode 0 gets the bookmarks title; every other mode gets the more-data title.
            if (mode == 0)
                actionBar.setTitle(R.string.string_activity_name_bookmarked);
            else actionBar.setTitle(R.string.string_activity_name_more_data);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupRecyclerView() {
        // loadingHelper must already exist, which is why onCreate creates it first.
        recyclerView = loadingHelper.setupCustomRecyclerView();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        loadingHelper.setupSwipeRefresh();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (hasMore) {
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    int totalItems = layoutManager.getItemCount();
                    // Fires once the last item is on screen; for example, with the first visible
                    // item at 5, 5 children shown and 10 items in all, 5 + 5 >= 10 starts the next
                    // page from parkings.size().
                    if (firstVisibleItem + layoutManager.getChildCount() >= totalItems) {
                        loadingHelper.showLoader();
                        offset = parkings.size();
                        loadData();
                    }
                }
            }
        });

        // The adapter starts with the list as it stands here, which in mode 1 is the list passed
        // in the intent.
        adapter = new BookmarkAdapter(parkings, this, 0);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Only mode 0 sends a request. In other modes this just hides the empty, offline and loading
     * views.
     */
    private void loadData() {
        findViewById(R.id.id_linear_inbox_empty).setVisibility(View.GONE);
        loadingHelper.hideNoInternet();
        loadingHelper.showLoader();
        if (mode == 0) {
            requestBookmarks();
        } else loadingHelper.hideLoading();
    }

    private void requestBookmarks() {
        // The request is kept in a field so release can cancel it while it is still in flight.
        request = new JsonArrayRequest(Request.Method.GET, "https://api.parking-service.example/public/bookmark/list", null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Parse, then update, then hide the loader: the adapter must get the new list
                // before the loading view goes away.
                parseParkings(response);
                updateList();
                loadingHelper.hideLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorHandler.handleError(ActivityMoreData.this, error);
                loadingHelper.hideLoading();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };
        RequestHelper.addRequest(request);
    }

    private void updateList() {
        adapter.setBookmarks(parkings);
        // The bookmark list comes whole in one reply, with no paging, so no more follow and the
        // scroll listener does not page.
        hasMore = false;
        // Scrolls back to where the page began, for example position 10 when offset is 10, or to
        // the top when it is 0.
        recyclerView.scrollToPosition(offset);
    }

    private void restoreOrLoad(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The list saved under key "0" in onSaveInstanceState replaces the current one with no
            // network call.
            parkings = savedInstanceState.getParcelableArrayList(String.valueOf(0));
            updateList();
        } else if (NetworkUtils.isNetworkAvailable(this))
            loadData();
        else loadingHelper.showNoInternet();
    }

    /**
     * Runs from both onBackPressed and onDestroy, so it can run twice; the null check on parkings
     * lets the second call skip the clear.
     */
    private void release() {
        request = RequestCanceller.cancelRequest(request);
        apiService.cancelJsonRequest();
        if (parkings != null) {
            parkings.clear();
            parkings = null;
        }
        marker = null;
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {
        loadingHelper.hideProgressBar();
        switch (resultCode) {
            case 1:
                parkings = resultData.getParcelableArrayList("13");
                updateList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRefresh() {
        loadingHelper.showRefreshing();
        // Mode 1 keeps offset 10 so a parse would append; other modes use 0 so the parse replaces.
        // Only mode 0 asks the server again; other modes stop the indicator.
        if (mode == 1) {
            offset = 10;
        } else offset = 0;
        if (mode == 0)
            requestBookmarks();
        else loadingHelper.hideLoading();
    }

    @Override
    public void onBackPressed() {
        release();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // timeFormatter must be set before any reply is parsed, and mode and parkings before the
        // recycler view is built.
        super.onCreate(savedInstanceState);
        timeFormatter = new TimeFormatter();
        setContentView(R.layout.utility_for_all_one_recycler_swipe_layout);
        loadingHelper = new UiHelper(this);
        apiService = new ApiService(this);
        mode = getIntent().getIntExtra("14", 0);
        marker = getIntent().getParcelableExtra("13");
        if (mode == 1) {
            // A passed list is used as it is, with offset still 10; only a missing list resets
            // offset to 0.
            parkings = getIntent().getParcelableArrayListExtra("15");
            if (parkings == null) {
                parkings = new ArrayList<>();
                offset = 0;
            }
        }
        setupActionBar();
        setupRecyclerView();
        // Called after setupRecyclerView, because updateList needs the adapter and the recycler
        // view it creates.
        restoreOrLoad(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Keeps a copy of the list for restoreOrLoad, since release() clears the list itself.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(String.valueOf(0), new ArrayList<>(parkings));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // finish ends the screen; the item is still passed on to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
