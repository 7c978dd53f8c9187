/*
 * Runs a combined search screen: once the search text is longer than two characters, it asks
 * Places autocomplete for establishments with country code IN within fixed bounds, and in parallel
 * posts the term to a parking search endpoint through Volley. Place predictions are gathered on an
 * AsyncTask and copied into placeResults in onPostExecute; the handler then refreshes the places
 * list. Parking JSON is parsed straight into parkingResults and refreshed by updateParkingList.
 * Each path sets its own empty flag, and updateEmptyView shows the empty message only when both
 * flags are true. Tapping a row returns that item and its list type to the caller, and
 * releaseResources cancels pending work when the screen is left.
 */
package com.priratra.activities.main.home;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.priratra.R;
import com.priratra.model.ServiceCenter;
import com.priratra.network.ErrorHandler;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.utils.helpers.TimeFormatter;
import com.priratra.utils.system.ToastUtils;
import com.priratra.utils.system.UiHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySearch extends AppCompatActivity
        implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * One shared span is passed when reading prediction text; the text is then turned into a plain
     * String with toString, so the bold styling never reaches the list.
     */
    private static final CharacterStyle boldSpan = new StyleSpan(Typeface.BOLD);
    /**
     * Google API client.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Place auto complete filter.
     */
    private AutocompleteFilter placeFilter;
    /**
     * Search edit.
     */
    private EditText searchEdit;
    /**
     * Progress helper.
     */
    private UiHelper progressHelper;
    /**
     * List data place view.
     */
    private ArrayList<ServiceCenter> placeResults = new ArrayList<>();
    /**
     * List data parking view.
     */
    private ArrayList<ServiceCenter> parkingResults = new ArrayList<>();
    /**
     * Time formatter.
     */
    private TimeFormatter timeFormatter;
    /**
     * Message text.
     */
    private TextView messageText;
    /**
     * Bounds
     */
    private LatLngBounds bounds;
    /**
     * Parking request.
     */
    private JsonArrayRequest parkingRequest;
    /**
     * Is parking empty.
     */
    private boolean parkingEmpty;
    /**
     * Is places empty.
     */
    private boolean placesEmpty;
    /**
     * Place adapter.
     */
    private PlaceAdapter placesAdapter;
    /**
     * Parking adapter.
     */
    private PlaceAdapter parkingAdapter;
    /**
     * Search task.
     */
    private SearchTask searchTask;
    /**
     * Search handler.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        // Runs on the main thread once SearchTask has copied its predictions into placeResults; it
        // is the only place the loader shown by startPlacesSearch is hidden.
        @Override
        public void handleMessage(Message msg) {
            progressHelper.hideProgressBar();
            if (!placeResults.isEmpty()) {
                findViewById(R.id.id_linear_places).setVisibility(View.VISIBLE);
                // The adapter already holds this same list, so the call mainly forces a redraw
                // with the new contents.
                placesAdapter.setItems(placeResults);
                placesEmpty = false;
                findViewById(R.id.id_text_places).setVisibility(View.VISIBLE);
                findViewById(R.id.id_recycler_view_places).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.id_text_places).setVisibility(View.GONE);
                findViewById(R.id.id_recycler_view_places).setVisibility(View.GONE);
                placesEmpty = true;
            }
            updateEmptyView();
        }
    };

    /**
     * Called on every qualifying text change, so earlier results are cleared and the screen shows
     * only the latest term's parking matches.
     */
    private void searchParking(CharSequence constraint) {
        parkingResults.clear();
        parkingAdapter.notifyDataSetChanged();
        // The search term becomes a path segment, so it is fully percent-encoded
        String encodedTerm = Uri.encode(constraint.toString());
        // Cancelling the older request stops its response from being delivered, so a slow reply
        // for "abc" cannot overwrite the results for "abcd".
        if (parkingRequest != null) {
            parkingRequest.cancel();
        }
        parkingRequest = new JsonArrayRequest(
                Request.Method.POST,
                "http://api.service.example/public/searchparking/" + encodedTerm,
                null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Parsing fills parkingResults, and updateParkingList then sets the
                        // parking flag and visibility; that order keeps the flag matched to the
                        // new data.
                        parseParkings(response);
                        updateParkingList();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors go to the shared handler; parkingResults stays empty and
                        // parkingEmpty keeps its previous value.
                        if (error != null) {
                            ErrorHandler.handleError(ActivitySearch.this, error);
                        }
                    }
                });
        RequestHelper.addRequest(parkingRequest);
    }

    private void parseParkings(JSONArray response) {
        try {
            // A null response leaves the list as searchParking cleared it, and updateParkingList
            // then marks parking as empty.
            if (response != null) {
                parkingResults.clear();
                for (int i = 0; i < response.length(); i++) {
                    JSONObject objectData = response.getJSONObject(i);
                    // Objects missing any of these five fields, or holding JSON null in them, are
                    // skipped. A missing or non-numeric AvgRate reads as 0. Any exception ends the
                    // whole parse, keeping the entries added so far.
                    if (hasField(objectData, "ParkingId")
                            && hasField(objectData, "Title")
                            && hasField(objectData, "Address")
                            && hasField(objectData, "Longitude")
                            && hasField(objectData, "Latitude")) {
                        ServiceCenter serviceCenter = new ServiceCenter(
                                objectData.getString("ParkingId"),
                                objectData.getString("Title"),
                                objectData.getDouble("Latitude"),
                                objectData.getDouble("Longitude"),
                                objectData.getString("Address"),
                                objectData.optDouble("AvgRate", 0));

                        // Without an Image field, a static roadmap image centred on the parking's
                        // own coordinates, with a marker at that point, is used instead.
                        if (hasField(objectData, "Image")) {
                            serviceCenter.setImageUrl(objectData.getString("Image"));
                        } else {
                            String baseMarkerUrl =
                                    "https://maps.googleapis.com/maps/api/staticmap"
                                            + "?zoom=19&size=340x340&maptype=roadmap"
                                            + "&center=" + serviceCenter.getLatitude()
                                            + "," + serviceCenter.getLongitude()
                                            + "&markers=" + serviceCenter.getLatitude()
                                            + "," + serviceCenter.getLongitude() + "%7Clabel:&key="
                                            + getString(R.string.google_api_key);
                            serviceCenter.setImageUrl(baseMarkerUrl);
                        }

                        // Single-digit hours are zero-padded before formatting: "9:30" splits to
                        // "9", so it becomes "09:30", while "10:00" is kept as is. Timing is set
                        // only when both times are present.
                        if (hasField(objectData, "OpenTime")
                                && hasField(objectData, "CloseTime")) {
                            String openTime;
                            String closeTime;
                            String[] timings = objectData.getString("OpenTime")
                                    .split(":");
                            if (timings[0].length() == 1) {
                                openTime = "0" + objectData.getString("OpenTime");
                            } else {
                                openTime = objectData.getString("OpenTime");
                            }

                            if (objectData.getString("CloseTime")
                                    .split(":")[0].length() == 1) {
                                closeTime = "0"
                                        + objectData.getString("CloseTime");
                            } else {
                                closeTime = objectData.getString("CloseTime");
                            }

                            // Opening hours are stored as an HTML fragment with the two times in
                            // blue font tags, so the display side must render it as HTML.
                            serviceCenter.setOpeningHours(
                                    "Timing : <font color=blue>"
                                            + timeFormatter.formatTime12Hour(openTime)
                                            + "</font>"
                                            + " To "
                                            + "<font color=blue>"
                                            + timeFormatter.formatTime12Hour(closeTime)
                                            + "</font>");
                        }

                        if (hasField(objectData, "RateCount")) {
                            serviceCenter.setReviewCount(objectData.getInt("RateCount"));
                        }
                        if (hasField(objectData, "OperationHr")) {
                            // An OperationHr of exactly 1 maps to "Close", and every other integer
                            // maps to "Open"; a missing field leaves the status unset.
                            if (objectData.getInt("OperationHr") == 1) {
                                serviceCenter.setOpenStatus("Close");
                            } else {
                                serviceCenter.setOpenStatus("Open");
                            }
                        }

                        if (hasField(objectData, "Authority")) {
                            serviceCenter.setAuthority(objectData.getInt("Authority"));
                        }
                        if (hasField(objectData, "CarCare")) {
                            serviceCenter.setCarCare(objectData.getInt("CarCare"));
                        }
                        if (hasField(objectData, "Insurance")) {
                            serviceCenter.setInsurance(objectData.getInt("Insurance"));
                        }
                        // The JSON boolean is stored as 1 for true and 0 for false.
                        if (hasField(objectData, "Bookmark")) {
                            serviceCenter.setBookmarked(
                                    objectData.getBoolean("Bookmark") ? 1 : 0);
                        }

                        // The index is the position in the response array, not in parkingResults,
                        // so skipped objects leave gaps: if entry 1 lacks a Title, the kept
                        // entries get 0, 2, 3.
                        serviceCenter.setListIndex(i);
                        parkingResults.add(serviceCenter);
                    }
                }
            }
        } catch (Exception e) {
            // Only the message is logged; parsing stops at the failing object, and
            // updateParkingList still shows what was added before it.
            ToastUtils.logDebug(e.getMessage());
        }
    }

    /**
     * True only when the key exists and its value is not JSON null, so a field sent as null counts
     * as absent.
     */
    private boolean hasField(JSONObject data, String keyString) {
        return data != null && data.has(keyString) && !data.isNull(keyString);
    }

    /**
     * If the client is not connected, nothing happens and the places list keeps its previous
     * contents and flag.
     */
    private void startPlacesSearch(CharSequence constraint) {
        if (googleApiClient.isConnected()) {
            placeResults.clear();
            placesAdapter.notifyDataSetChanged();
            // The old task is cancelled before its results are used; its predictions stay in its
            // own list and never reach placeResults. A new task is created because an AsyncTask
            // instance can execute only once.
            searchTask.cancel(true);
            findViewById(R.id.id_linear_places).setVisibility(View.GONE);
            findViewById(R.id.id_linear_inbox_empty).setVisibility(View.GONE);
            progressHelper.showLoader();
            searchTask = new SearchTask();
            searchTask.execute(constraint);
        }
    }

    /**
     * The empty panel is shown at start without its image, showing the start-searching prompt
     * until a search result arrives.
     */
    private void initViews() {
        findViewById(R.id.id_inbox_image).setVisibility(View.GONE);
        findViewById(R.id.id_linear_inbox_empty).setVisibility(View.VISIBLE);

        searchEdit = (EditText) findViewById(R.id.id_edit_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // With "ab" nothing is searched; "abc" starts both searches. Clearing the text
                // fires this with length 0, so no search runs and the lists keep their last
                // results.
                if (s != null && s.length() > 2) {
                    startPlacesSearch(s);
                    searchParking(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        messageText = (TextView) findViewById(R.id.id_message);
        messageText.setText(R.string.string_message_start_searching);

        findViewById(R.id.id_image_back).setOnClickListener(this);
        findViewById(R.id.id_image_clear).setOnClickListener(this);
    }

    /**
     * Mirrors the places handler for the parking list, and also makes the id_linear_places view
     * visible when parking has results.
     */
    private void updateParkingList() {
        if (parkingResults.isEmpty()) {
            findViewById(R.id.id_text_parking).setVisibility(View.GONE);
            findViewById(R.id.id_recycler_view_parking).setVisibility(View.GONE);
            parkingEmpty = true;
        } else {
            findViewById(R.id.id_linear_places).setVisibility(View.VISIBLE);
            parkingEmpty = false;
            findViewById(R.id.id_text_parking).setVisibility(View.VISIBLE);
            findViewById(R.id.id_recycler_view_parking).setVisibility(View.VISIBLE);
            parkingAdapter.setItems(parkingResults);
        }
        updateEmptyView();
    }

    /**
     * Both flags start false, so while one source has reported nothing and the other has not yet
     * answered, the empty message stays hidden.
     */
    private void updateEmptyView() {
        if (parkingEmpty && placesEmpty) {
            findViewById(R.id.id_linear_inbox_empty).setVisibility(View.VISIBLE);
            messageText.setText(R.string.string_message_inbox_empty_search);
        } else {
            messageText.setText(R.string.string_message_start_searching);
            findViewById(R.id.id_linear_inbox_empty).setVisibility(View.GONE);
        }
    }

    /**
     * Type 1 marks the places list and type 2 the parking list; the type picks the row icon and is
     * returned to the caller on selection. Each adapter keeps a reference to the activity's list,
     * not a copy.
     */
    private void setupRecyclerViews() {
        RecyclerView placesView
                = (RecyclerView) findViewById(R.id.id_recycler_view_places);
        placesAdapter = new PlaceAdapter(placeResults, 1);
        placesView.setLayoutManager(new LinearLayoutManager(this));
        placesView.setNestedScrollingEnabled(false);
        placesView.setAdapter(placesAdapter);

        RecyclerView parkingView
                = (RecyclerView) findViewById(R.id.id_recycler_view_parking);
        parkingView.setLayoutManager(new LinearLayoutManager(this));
        parkingView.setNestedScrollingEnabled(false);
        parkingAdapter = new PlaceAdapter(parkingResults, 2);
        parkingView.setAdapter(parkingAdapter);
    }

    /**
     * Reached from the back key, the back image and onDestroy, so it can run more than once; the
     * null check on placeResults lets a second call skip the clearing.
     */
    private void releaseResources() {
        if (placeResults != null) {
            placeResults.clear();
            placeResults = null;
        }

        RequestCanceller.cancelRequest(parkingRequest);
        if (searchTask != null) {
            searchTask.cancel(true);
        }
        // A places result still waiting to be shown would read the released list.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        ToastUtils.showToastWithType(this, "Connection Failed");
    }

    @Override
    public void onBackPressed() {
        releaseResources();
        super.onBackPressed();
    }

    /**
     * Back releases pending work before finishing; clear empties the text, which starts no new
     * search.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.id_image_back:
                releaseResources();
                finish();
                break;
            case R.id.id_image_clear:
                searchEdit.setText("");
                break;
        }
    }

    /**
     * Bounds, filter and client are built before any search can run, adapters before initViews
     * because the text watcher uses them, and an unused SearchTask is created so startPlacesSearch
     * can cancel it without a null check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bounds = new LatLngBounds(
                new LatLng(23.63936, 68.14712), new LatLng(28.20453, 97.34466));
        setContentView(R.layout.main_activity_search);
        timeFormatter = new TimeFormatter();
        progressHelper = new UiHelper(this);
        placeFilter = new AutocompleteFilter.Builder()
                .setCountry("IN")
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_ESTABLISHMENT)
                .build();
        // Auto-management connects and disconnects the client with this activity's lifecycle and
        // sends unresolved connection failures to onConnectionFailed.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addApi(Places.GEO_DATA_API)
                .build();
        setupRecyclerViews();
        initViews();
        searchTask = new SearchTask();
    }

    @Override
    protected void onDestroy() {
        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing here skips releaseResources; onDestroy calls it when the activity is torn
        // down.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows either the places or the parking results; listType is fixed at construction and
     * carried into each row's click result.
     */
    class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceViewHolder> {

        private int listType;
        /**
         * Place data set.
         */
        private ArrayList<ServiceCenter> items;

        PlaceAdapter(ArrayList<ServiceCenter> items, int type) {
            this.items = items;
            listType = type;
        }

        /**
         * Set items.
         *
         * @param items the items
         */
        private void setItems(ArrayList<ServiceCenter> items) {
            // Swaps the backing list reference and redraws; callers here pass the same list the
            // adapter already holds.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public PlaceAdapter.PlaceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return inflateViewHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(PlaceAdapter.PlaceViewHolder placeViewHolder, int position) {
            bindItem(placeViewHolder, position);
        }

        /**
         * A null title or address leaves the text view as it was, which for a recycled row is the
         * text of an earlier item.
         */
        public void bindItem(PlaceViewHolder holder, int position) {
            ServiceCenter item = items.get(position);
            if (item.getTitle() != null) {
                holder.titleView.setText(item.getTitle());
            }
            if (item.getAddress() != null) {
                holder.subTitleView.setText(item.getAddress());
            }
        }

        /**
         * The view type is not used; both lists inflate the same row layout.
         */
        public PlaceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            return new PlaceViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.main_activity_search_recycler,
                            parent,
                            false));
        }

        class PlaceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView titleView;
            /**
             * Sub title view.
             */
            TextView subTitleView;

            PlaceViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.id_text_title);
                subTitleView = (TextView) itemView.findViewById(R.id.id_text_sub_title);
                // Only parking rows swap the icon; place rows keep the layout's own image.
                if (listType == 2) {
                    ImageView imageView = (ImageView) itemView.findViewById(R.id.id_image);
                    imageView.setImageResource(R.drawable.icon_vd_parking);
                }
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                // The caller reads back the list type under "14" and the chosen item under "13".
                returnIntent.putExtra("14", listType);
                // getAdapterPosition gives the row's current position at click time, so the item
                // returned matches what is shown.
                returnIntent.putExtra("13", items.get(getAdapterPosition()));
                // Finishing here also skips releaseResources, which onDestroy then runs.
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    }

    /**
     * Runs the autocomplete query off the main thread; results go to the UI only through
     * onPostExecute and the handler.
     */
    private class SearchTask extends AsyncTask<CharSequence, Void, Void> {

        /**
         * The places found on the background thread. onPostExecute hands them to placeResults on
         * the main thread, and a cancelled task never reaches it.
         */
        private final ArrayList<ServiceCenter> found = new ArrayList<>();

        /**
         * Start search places.
         *
         * @param constraint CharSequence to be searched from the API
         * @return null.
         */
        private Void searchPlaces(CharSequence constraint) {
            // await blocks the background thread for up to 60 seconds waiting for predictions.
            PendingResult<AutocompletePredictionBuffer> pendingResult =
                    Places.GeoDataApi.getAutocompletePredictions(
                            googleApiClient, constraint.toString(), bounds,
                            placeFilter);
            AutocompletePredictionBuffer autocompletePredictions =
                    pendingResult.await(60, TimeUnit.SECONDS);
            // On a failed status the buffer is released and found stays empty, so the handler
            // hides the places section and marks it empty.
            if (!autocompletePredictions.getStatus().isSuccess()) {
                autocompletePredictions.release();
                return null;
            }
            // freezeAndClose copies the predictions into frozen objects and closes the buffer, so
            // the loop reads no live buffer data.
            Iterator<AutocompletePrediction> iterator =
                    DataBufferUtils.freezeAndClose(autocompletePredictions).iterator();
            while (iterator.hasNext()) {
                AutocompletePrediction prediction = iterator.next();
                // Each prediction becomes a ServiceCenter built from its place id, primary text
                // and secondary text, in that order.
                found.add(new ServiceCenter(
                        prediction.getPlaceId(),
                        prediction.getPrimaryText(boldSpan).toString(),
                        prediction.getSecondaryText(boldSpan).toString()));
            }
            return null;
        }

        @Override
        protected Void doInBackground(CharSequence... params) {
            // Only the first argument is searched; startPlacesSearch always passes exactly one.
            return searchPlaces(params[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // placeResults was cleared when this search started, so after this copy it holds only
            // this task's predictions. The message then makes the handler refresh the places list.
            placeResults.addAll(found);
            handler.sendMessage(Message.obtain());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
