/*
 * Shows a detail screen for one parking place that arrives in the launching Intent: its title,
 * address and hours, a driving route from the session's saved location, the average rating, the
 * first reviews, a photo pager and a list of other places. onCreate binds the views and then fires
 * separate Volley requests for directions, rating, reviews and images, and each response handler
 * fills only its own section, so they can finish in any order. The place object is shared state:
 * onDirectionsResponse writes the route text and polyline into it, and the bookmark flow reads and
 * updates its bookmarked flag. Reviews are posted through ApiService, whose callback refreshes the
 * list and reloads the rating, while bookmark results come back through onRange. Back press and
 * onDestroy cancel requests still in flight.
 */
package com.priratra.activities.main.marker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.priratra.R;
import com.priratra.activities.common.ActivityViewImage;
import com.priratra.adapter.BookmarkAdapter;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.model.RatingStats;
import com.priratra.model.Review;
import com.priratra.model.ServiceCenter;
import com.priratra.network.ErrorHandler;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.network.VolleyManager;
import com.priratra.services.ApiService;
import com.priratra.utils.MyApplication;
import com.priratra.utils.helpers.DialogPopupHelper;
import com.priratra.utils.helpers.LargeStarRating;
import com.priratra.utils.helpers.RoutePolylineParser;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.helpers.StarRatingBinder;
import com.priratra.utils.system.ToastUtils;
import com.priratra.utils.system.UiHelper;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Marker Preview
 * Have Direct Path to marker
 * Review Rating of marked place
 * additional Data of marked place
 */

public class ActivityMarkerPreview extends AppCompatActivity
        implements AppBarLayout.OnOffsetChangedListener, ServiceCallbacks.RangeListener {

    /**
     * Tells whether the app bar is past the 0.8 collapse threshold, so updateToolbarShade changes
     * the toolbar only when this flips and not on every offset callback.
     */
    private boolean collapsed = false;

    /**
     * Submit button of the review dialog now on screen; each showReviewDialog call reassigns it,
     * and that dialog's description watcher enables or disables it.
     */
    private Button submitButton;
    private ImageView favImage;

    /**
     * Place shown on this screen, read from the Intent in onCreate; route fields and the
     * bookmarked flag are written back into it while the screen is open, and onBackPressed sets it
     * to null.
     */
    private ServiceCenter marker;
    private ApiService favoriteService;
    /**
     * Last star animation started, kept so onBackPressed can cancel it before its start listener
     * sends a bookmark request.
     */
    private AnimatorSet favoriteAnimation;

    /**
     * The user's own review when parseReviews finds one, otherwise the blank Review that
     * showReviewDialog creates; the star picker and the submit handler both write into it.
     */
    private Review review;

    private UiHelper reviewHelper;

    private com.priratra.adapter.ReviewsAdapter reviewAdapter;

    /**
     * Filled by showRating and displayed by showRatingInfo; when a later response lacks a key, the
     * values from the earlier response remain.
     */
    private RatingStats ratingStats = new RatingStats();

    private ArrayList<ServiceCenter> moreMarkers;
    /**
     * parseReviews appends to this list and returns the same instance, and showReviews hands it to
     * the reviews adapter.
     */
    private ArrayList<Review> reviews = new ArrayList<>();

    private JsonArrayRequest imagesRequest, moreRequest, reviewRequest;
    private JsonObjectRequest ratingRequest;

    private com.priratra.network.JsonObjectRequest requestHolder;
    private StringRequest directionsRequest;

    private ActionBar actionBar;

    /**
     * User position built from the session coordinates in onCreate; it is the origin of the
     * directions request and the second marker on the static map.
     */
    private LatLng location;

    /**
     * Building Review List from json data
     * @param array - json array of data
     * @return - reviews
     */
    private ArrayList<Review> parseReviews(JSONArray array) {
        // A null response leaves the list unchanged. An entry is added only when Date, Comment,
        // Title and Ratting all hold non-null values, so a skipped entry still counts toward len.
        if (array != null) {
            try {
                int len = array.length();
                JSONObject object;
                for (int i = 0; i < len; i++) {
                    object = array.getJSONObject(i);
                    if (hasValue(object, "Date") && hasValue(object, "Comment")
                            && hasValue(object, "Title") && hasValue(object, "Ratting")) {
                        // A non-zero Uid on the first entry marks it as the user's own review. It
                        // is kept in review so the dialog can pre-fill it, and that same object is
                        // listed below, so its row offers the edit. If Uid is absent, getLong
                        // throws, and the catch ends parsing with the entries added so far.
                        if(i==0 && object.getLong("Uid") != 0){
                            review = new Review(object.getString("Name"),
                                    object.getString("Title"), object.getString("Comment"),
                                    object.getInt("Ratting"),
                                    reviewHelper.formatDateTime(object.getString("Date")));
                            review.setOwnReview(true);
                        }
                        else if(i==0){
                            // A zero Uid on the first entry means the user hasn't reviewed this
                            // place, so the button to write one is shown.
                            findViewById(R.id.id_button_review).setVisibility(View.VISIBLE);
                        }
                        // Index 0 reuses review when it is set, so the listed row and the dialog
                        // share one object; every other index gets its own new Review.
                        reviews.add(i == 0 && review != null ? review : new Review(object.getString("Name"), object.getString("Title"),
                                object.getString("Comment"),
                                object.getInt("Ratting"),
                                reviewHelper.formatDateTime(object.getString("Date"))));
                    }
                }
                // The all-reviews link follows the raw array length, not the number of entries
                // that passed the key check. For example, 5 entries with one of them skipped still
                // show the link, while an empty array shows the write button because there is no
                // own review to edit.
                if (len > 4) {
                    findViewById(R.id.id_linear_reviews_all).setVisibility(View.VISIBLE);
                } else {
                    if(len == 0){
                        findViewById(R.id.id_button_review).setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.id_linear_reviews_all).setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // A parse failure stops the loop, and the list keeps only the entries added before
                // it.
                e.printStackTrace();
            }
        }
        return reviews;
    }

    /**
     * Changing Shades and Title of Toolbar
     * @param percentage - collapsed fraction of the app bar
     */
    private void updateToolbarShade(float percentage) {
        // For example, with a scroll range of 200 px, an offset of -170 gives 0.85, so the title
        // appears and the shade is removed; scrolling back to -100 (0.5) restores the shade and
        // blanks the title.
        if (percentage >= 0.8f) {
            if (!collapsed) {
                collapsed = true;
                // actionBar is null when setupToolbar couldn't obtain the support action bar, and
                // then only the flag changes.
                if (actionBar != null) {
                    actionBar.setTitle(marker.getTitle());
                    actionBar.setBackgroundDrawable(null);
                }
            }
        } else if (collapsed) {
            collapsed = false;
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.style_app_bar_shade));
                actionBar.setTitle("");
            }
        }
    }

    /**
     * Setting Review List Data into Adapter of Recycler view
     * @param reviews list
     */
    private void showReviews(ArrayList<Review> reviews) {
        // Each call builds a new ReviewsAdapter over the given list; the submit handler calls this
        // only while the list is still empty.
        findViewById(R.id.id_linear_reviews).setVisibility(View.VISIBLE);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.id_recycler_view_rating);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With nested scrolling off, the list moves with the enclosing NestedScrollView and does
        // not scroll on its own.
        recyclerView.setNestedScrollingEnabled(false);

        reviewAdapter = new com.priratra.adapter.ReviewsAdapter(this, reviews,new com.priratra.adapter.ReviewsAdapter.EditListener() {
            @Override
            public void onEditClick() {
                showReviewDialog();
            }
        });
        recyclerView.setAdapter(reviewAdapter);
        // Six is the count that loadReviews requests, so a full page means more reviews may exist.
        if (reviews.size() == 6) {
            findViewById(R.id.id_linear_reviews_all).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the strings of a Json Array into a String List
     * @param array - Json Array
     * @param list - String List
     */
    private void collectStrings(JSONArray array, ArrayList<String> list) {
        // If reading an entry throws, the URLs read before it are kept and the rest are dropped.
        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both keys must be present and non-null; otherwise ratingStats keeps its earlier values,
     * which showRatingInfo still displays.
     */
    private void showRating(JSONObject jsonObject) {
        if (jsonObject != null) {
            if (hasValue(jsonObject, "Ratting") && hasValue(jsonObject, "ReviewCount")) {
                try {
                    findViewById(R.id.id_linear_rating).setVisibility(View.VISIBLE);
                    ratingStats.setRating(jsonObject.getDouble("Ratting"));
                    ratingStats.setReviewCount(jsonObject.getInt("ReviewCount"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True only when the key exists and holds a value other than JSON null; the null check on the
     * object lets callers pass a missing sub-object.
     */
    private boolean hasValue(JSONObject jsonObject, String key) {
        return (jsonObject != null && jsonObject.has(key) && !jsonObject.isNull(key));
    }

    /**
     * Lists the other places from the launching Intent, with the shown one already removed, inside
     * the scroll view with nested scrolling off.
     */
    private void showMoreData(ArrayList<ServiceCenter> list) {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.id_recycler_view_more);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new BookmarkAdapter(list, this, 2));
    }

    private void showImages(ArrayList<String> images) {
        // The static map URL is appended after the URLs, so the pager always has at least one page,
        // even after a failed request.
        images.add(marker.getStaticMapUrl());
        ViewPager pager = (ViewPager) findViewById(R.id.id_view_pager);
        pager.setAdapter(new ImagePagerAdapter(getSupportFragmentManager(), images));
    }

    /**
     * Registers this activity for app bar offsets, which drive updateToolbarShade; the title
     * starts blank and appears only once the bar collapses.
     */
    private void setupToolbar() {
        AppBarLayout layout = (AppBarLayout) findViewById(R.id.id_parent_app_bar);
        layout.addOnOffsetChangedListener(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_app_bar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * favImage must already be bound, which is why bindMarkerInfo runs before this in onCreate.
     */
    private void setupFavoriteButton() {
        favImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {


                // Change the imageView based on the bookmarked status

                AnimatorSet animatorSet = new AnimatorSet();
                favoriteAnimation = animatorSet;

                // The sequence is a 300 ms full spin, then X and Y scale from 0.2 back to 1
                // together over 300 ms with an overshoot, so the star briefly grows past full
                // size.
                ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(favImage, "rotation", 0f, 360f);
                rotationAnim.setDuration(300);
                rotationAnim.setInterpolator(new AccelerateDecelerateInterpolator());

                ObjectAnimator bounceX = ObjectAnimator.ofFloat(favImage, "scaleX", 0.2f, 1f);
                bounceX.setDuration(300);
                bounceX.setInterpolator(new OvershootInterpolator());

                ObjectAnimator bounceY = ObjectAnimator.ofFloat(favImage, "scaleY", 0.2f, 1f);
                bounceY.setDuration(300);
                bounceY.setInterpolator(new OvershootInterpolator());

                // A flag of 1 means bookmarked, matching the colour chosen in bindMarkerInfo.
                // The click sends the opposite state, 0 to remove and 1 to add. The colour and
                // request fire when the bounce starts, after the 300 ms rotation. The stored
                // flag changes only in onRange.
                if (marker.getBookmarked() == 1) {
                    bounceY.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            favImage.setColorFilter(ContextCompat.getColor(getApplicationContext(),
                                    R.color.colorFavoriteDefault));
                            favoriteService.toggleBookmark(0, marker.getPlaceId());
                        }
                    });
                    animatorSet.play(rotationAnim);
                    animatorSet.play(bounceX).with(bounceY).after(rotationAnim);
                    animatorSet.start();
                } else {
                    bounceY.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            favImage.setColorFilter(ContextCompat.getColor(getApplicationContext(),
                                    R.color.colorFavorite));
                            favoriteService.toggleBookmark(1, marker.getPlaceId());
                        }
                    });
                    animatorSet.play(rotationAnim);
                    animatorSet.play(bounceX).with(bounceY).after(rotationAnim);
                    animatorSet.start();
                }
            }
        });
    }

    private void bindMarkerInfo() {

        // With focus before descendants, the scroll view takes focus ahead of its children.
        NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.id_scroll_view);
        scrollView.setFocusableInTouchMode(true);
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

        favImage = (ImageView) findViewById(R.id.id_image_fav);
        // The first star colour follows the bookmarked flag from the Intent: 1 shows the favourite
        // colour, and any other value shows the default.
        if (marker.getBookmarked() == 1) {
            favImage.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorFavorite));
        } else {
            favImage.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorFavoriteDefault));
        }
        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(marker.getTitle());

        TextView address = (TextView) findViewById(R.id.id_text_address);
        TextView timing = (TextView) findViewById(R.id.id_text_timing);

        address.setText(marker.getAddress());
        timing.setText(marker.getOpeningHours());

    }

    /**
     * parseReviews makes this button visible when the user has no review, and a successful post
     * hides it again.
     */
    private void setupReviewButton() {
        findViewById(R.id.id_button_review).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReviewDialog();
            }
        });
    }

    /**
     * Setup Review Dialog and validating values
     */

    private void showReviewDialog() {
        // Each call inflates a new dialog view, and a review already held in the field pre-fills
        // it.
        View view = LayoutInflater.from(ActivityMarkerPreview.this)
                .inflate(R.layout.include_linear_rating, null);
        final android.support.v7.app.AlertDialog dialog = new DialogPopupHelper().showDialog(view, this);
        LargeStarRating ratingBar = new LargeStarRating(this, view,
                new ServiceCallbacks.SelectionListener() {
                    @Override
                    public void onSelect(int selection) {
                        // Reads the review field only when a star is picked, and by then the block
                        // below has made sure it is set.
                        review.setRating(selection);
                    }
                });

        final TextView characterCount = (TextView) view.findViewById(R.id.id_text_character);
        final EditText titleInput = (EditText) view.findViewById(R.id.id_edit_title);
        final EditText descInput = (EditText) view.findViewById(R.id.id_edit_desc);
        descInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The description needs at least ten characters. For example, 7 characters show
                // "Minimum Characters : 7/10" and disable submit, while 10 enable submit and hide
                // the counter.
                if (s.length() < 10) {
                    characterCount.setText("Minimum Characters : " + s.length() + "/10");
                    characterCount.setVisibility(View.VISIBLE);
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                    characterCount.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The watcher above enables this dialog's submit button as the pre-fill sets the text.
        submitButton = (Button) view.findViewById(R.id.id_button_submit);
        if (review != null) {
            ratingBar.setRating(review.getRating());
            descInput.setText(review.getComment());
            titleInput.setText(review.getTitle());
        } else {
            // Without an own review, a blank Review is created and kept in the field, so a later
            // dialog pre-fills from whatever it holds.
            review = new Review();
        }
        view.findViewById(R.id.id_image_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            // Title and description must each get false from validateNotEmpty, and only then are
            // they copied into review; the rating is not checked here.
            private boolean isValid() {
                boolean isValid = false;
                if (!reviewHelper.validateNotEmpty(titleInput)) {
                    if (!reviewHelper.validateNotEmpty(descInput)) {

                        review.setComment(descInput.getText().toString());
                        review.setTitle(titleInput.getText().toString());
                        isValid = true;
                    }
                }
                return isValid;
            }

            @Override
            public void onClick(View v) {
                if (isValid()) {
                    favoriteService.postReview(marker.getPlaceId(), review.getRating(),
                            review.getTitle(), review.getComment(), new ServiceCallbacks.CountListener() {
                                @Override
                                public void onCount(int result) {
                                    // A result of 1 from postReview means the review was accepted;
                                    // any other value leaves the dialog open with its text.
                                    if (result == 1) {
                                        dialog.dismiss();
                                        review.setName(MyApplication.getSession().getUserName());
                                        review.setOwnReview(true);
                                        findViewById(R.id.id_button_review)
                                                .setVisibility(View.GONE);
                                        // With no reviews yet, no adapter has been created, so
                                        // showReviews builds one before the next lines call
                                        // reviewAdapter.
                                        if (reviews.isEmpty()) {
                                            showReviews(reviews);
                                        }
                                        // An edited review is already listed: its row is redrawn.
                                        if (reviews.contains(review)) reviewAdapter.notifyDataSetChanged();
                                        else reviewAdapter.addReview(review);
                                        // A new or edited review changes the average and the
                                        // count, so the rating is fetched again.
                                        loadRating();
                                    }
                                }
                            });
                }
            }
        });
        dialog.show();
    }

    /**
     * Loads the first reviews of the parking place
     */
    private void loadReviews() {
        // Requests six reviews starting at index 0; parseReviews checks index 0 for the user's own
        // review.
        reviewRequest = new JsonArrayRequest(Request.Method.GET,
                "https://api.parking.example/public/review/get/" + marker.getPlaceId()
                        + "?from=0&&count=6", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // parseReviews appends to the reviews field and returns it, so this
                        // assignment keeps the same list.
                        reviews = parseReviews(response);
                        // An empty result leaves the review list hidden, and parseReviews has
                        // already shown the write button.
                        if (!reviews.isEmpty()) {
                            showReviews(reviews);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorHandler.handleError(ActivityMarkerPreview.this, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Requests to this API carry RequestHelper's auth headers; the directions request
                // does not.
                return RequestHelper.authHeaders();
            }
        };
        RequestHelper.addRequest(reviewRequest);
    }

    /**
     * Runs in onCreate and again after each successful review post.
     */
    private void loadRating() {
        ratingRequest = new JsonObjectRequest(Request.Method.GET,
                "https://api.parking.example/public/parking/avgrate/" + marker.getPlaceId(), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        showRating(response);
                        // showRatingInfo runs even when showRating found a key missing, so it
                        // shows whatever ratingStats already holds.
                        showRatingInfo();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorHandler.handleError(ActivityMarkerPreview.this, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };
        RequestHelper.addRequest(ratingRequest);
    }

    /**
     * Shows the average rating and the review count of the parking place
     */
    private void showRatingInfo() {
        findViewById(R.id.id_linear_rating).setVisibility(View.VISIBLE);
        findViewById(R.id.id_text_title_rating).setVisibility(View.VISIBLE);

        TextView rating = (TextView) findViewById(R.id.id_text_rating);
        TextView review = (TextView) findViewById(R.id.id_text_review);

        // Joining with an empty string turns the double into text, so 4.5 shows as "4.5" and 4.0
        // as "4.0".
        rating.setText("" + ratingStats.getRating());
        review.setText(ratingStats.getReviewCount() + " Reviews");
        StarRatingBinder.setStarRating(this, null, ratingStats.getRating(), 1);
    }

    private void loadImages() {
        // Both listeners fill and show this one list. On error the pager still opens with just the
        // static map URL.
        final ArrayList<String> photoUrls = new ArrayList<>();
        imagesRequest = new JsonArrayRequest(Request.Method.GET,
                "https://api.parking.example/public/parking/images/" + marker.getPlaceId(), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        collectStrings(response, photoUrls);
                        showImages(photoUrls);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorHandler.handleError(ActivityMarkerPreview.this, error);
                showImages(photoUrls);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };
        RequestHelper.addRequest(imagesRequest);
    }

    /**
     * Requests driving directions from the saved location to the marker
     */
    private void loadDirections() {
        // The origin is the session location and the destination is the shown place.
        directionsRequest = new StringRequest(
                buildDirectionsUrl(location.latitude, location.longitude, marker.getLatitude(),
                        marker.getLongitude()), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onDirectionsResponse(response);
            }
        }, new Response.ErrorListener() {
            // Errors are ignored, and the route section stays hidden because only a parsed
            // response leads to showRouteDetails.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Added directly to the shared queue rather than through RequestHelper, so no auth headers
        // are attached.
        VolleyManager.getInstance().getRequestQueue().add(directionsRequest);
    }

    @SuppressLint("NewApi")
    private void showRouteDetails() {
        // Html.fromHtml with a flags argument exists from API 24, and older devices use the
        // one-argument form.
        boolean isApi24 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        findViewById(R.id.id_view_details).setVisibility(View.VISIBLE);
        findViewById(R.id.id_linear_values).setVisibility(View.VISIBLE);
        TextView text_duration = (TextView) findViewById(R.id.id_text_duration);
        TextView text_distance = (TextView) findViewById(R.id.id_text_distance);

        if (isApi24) {
            // The duration and distance are filled by onDirectionsResponse.
            text_duration.setText(Html.fromHtml("<font color=black>Duration :</font> <font " +
                    "color=blue>"+marker.getDurationValue()+" "
                    + marker.getDurationUnit()+"</font>", Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            text_duration.setText(Html.fromHtml("<font color=black>Duration :</font> <font " +
                    "color=blue>"+marker.getDurationValue()+" "
                    + marker.getDurationUnit()+"</font>"), TextView.BufferType.SPANNABLE);
        }
        if (isApi24) {
            text_distance.setText(Html.fromHtml("<font color=black>Distance :</font> <font " +
                    "color=blue>"+marker.getDistanceValue()+" "
                    + marker.getDistanceUnit()+"</font>", Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            text_distance.setText(Html.fromHtml("<font color=black>Distance :</font> <font " +
                    "color=blue>"+marker.getDistanceValue()+" "
                    + marker.getDistanceUnit()+"</font>"), TextView.BufferType.SPANNABLE);
        }

        // The static map draws the stored encoded polyline with the place and the user location as
        // two markers, at 640x640 and zoom 13.
        VolleyManager.getInstance().getImageLoader()
                .get("https://maps.googleapis.com/maps/api/staticmap?size=640x640&zoom=13" +
                                "&path=weight:10%7Ccolor:0xff0000ff%7Cenc" +
                                ":"+marker.getOverviewPolyline()+"&" +
                                "markers=" + marker.getLatitude()
                                + "," + marker.getLongitude() + "&markers=" + location.latitude + "," +
                                location.longitude + "&key=" + getString(R.string.google_api_key),
                        new ImageLoader.ImageListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }

                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                // Volley's ImageLoader can call this first with isImmediate true
                                // and no bitmap when the image isn't cached, then again with the
                                // bitmap; the null check skips that first call.
                                reviewHelper.dismissProgressDialog();
                                Bitmap bitmap = response.getBitmap();
                                if (bitmap != null) {
                                    findViewById(R.id.id_linear_parking_image)
                                            .setVisibility(View.VISIBLE);
                                    ((ImageView) findViewById(R.id.id_image_parking))
                                            .setImageBitmap(bitmap);
                                }
                            }
                        });

    }

    /**
     * Builds the Directions API url for driving routes between two points
     * @param originLat - origin latitude
     * @param originLng - origin longitude
     * @param destLat - destination latitude
     * @param destLng - destination longitude
     * @return - url string
     */
    public String buildDirectionsUrl(double originLat, double originLng, double destLat, double destLng) {
        // For example, origin (12.5, 77.6) and destination (12.9, 77.5) give
        // "origin=12.5,77.6&destination=12.9,77.5" followed by the driving mode, the alternatives
        // flag and the key.
        return "https://maps.googleapis.com/maps/api/directions/json?origin=" + Double.toString(originLat)
                + "," + Double.toString(originLng) + "&destination=" + Double.toString(destLat) + "," +
                Double.toString(destLng) + "&" + "mode=driving&alternatives=true&key=" +
                getString(R.string.google_maps_key);
    }

    /**
     * Result of a bookmark change
     * @param type - 1 when bookmarked, otherwise removed
     * @param result - 1 on success
     */
    @Override
    public void onRange(int type, int result) {
        // A result of 1 means success. type repeats the value sent to toggleBookmark and is stored
        // as the bookmarked flag, so the next click sends the opposite value.
        if (result == 1) {
            // The click animation has already switched the colour, so a success here sets the same
            // colour again and shows the matching snackbar.
            if (type == 1) {
                SnackbarHelper.showSnackbar(this, R.string.string_message_bookmarked);
                favImage.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorFavorite));
            } else {
                SnackbarHelper.showSnackbar(this, R.string.string_message_bookmarked_removed);
                favImage.setColorFilter(ContextCompat.getColor(getApplicationContext(),
                        R.color.colorFavoriteDefault));
            }
            marker.setBookmarked(type);
        } else {
            SnackbarHelper.showSnackbar(this, R.string.string_message_bookmark_fail);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset runs from 0 when fully expanded to minus the scroll range when collapsed,
        // so its absolute value divided by the range is the collapsed fraction from 0 to 1.
        int scrollRange = appBarLayout.getTotalScrollRange();
        updateToolbarShade(Math.abs(verticalOffset) / (float) scrollRange);
    }

    public void onDirectionsResponse(String result) {
        // Only the first geocoded waypoint's status is read, and in a Directions response that is
        // the origin.
        if (result != null) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                JSONArray array = jsonObject.getJSONArray("geocoded_waypoints");
                JSONObject object = array.getJSONObject(0);
                if (hasValue(object, "geocoder_status")) {
                    String status = object.getString("geocoder_status");
                    // The status string is first mapped to a small code so the second switch can
                    // choose the message; unknown statuses map to -1 and reach "Address not
                    // found".
                    int type;
                    switch (status) {
                        case "OK":
                            type = 0;
                            break;
                        case "MAX_ROUTE_LENGTH_EXCEEDED":
                            type = 1;
                            break;
                        case "OVER_QUERY_LIMIT":
                            type = 2;
                            break;
                        case "ZERO_RESULTS":
                            type = 3;
                            break;
                        default:
                            type = -1;
                            break;
                    }
                    switch (type) {
                        case 2:
                            ToastUtils.showToastWithType(this,
                                    "Sorry, Please try again after some Time");
                            break;
                        case 1:
                            ToastUtils.showToastWithType(this,
                                    "Requested Address is too Long");
                            break;
                        case 3:
                            ToastUtils.showToastWithType(this,
                                    "No Route Available between Addresses");
                            break;
                        case 0:
                            // With alternatives=true several routes may come back, and only the
                            // first route and its first leg are read. The overview polyline is
                            // stored in the marker, so showRouteDetails and
                            // onClickImagePath can rebuild the map URL without a second request.
                            if (hasValue(jsonObject, "routes")) {
                                JSONArray routesArray = jsonObject.getJSONArray("routes");
                                JSONObject routesObject = routesArray.getJSONObject(0);
                                RoutePolylineParser parser = new RoutePolylineParser();
                                ArrayList<LatLng> routesList = parser.parseRoutes(jsonObject);
                                // A null or empty point list shows "Address is not Available" and
                                // stores nothing in the marker.
                                if (routesList != null && !routesList.isEmpty()) {
                                    marker.setOverviewPolyline(parser.getOverviewPolyline());
                                    JSONArray jsonArray = routesObject.getJSONArray("legs");
                                    JSONObject leg = jsonArray.getJSONObject(0);
                                    if (hasValue(leg, "distance")) {
                                        JSONObject objectDistance = leg.getJSONObject(
                                                "distance");
                                        if (hasValue(objectDistance, "text")) {
                                            String text = objectDistance.getString("text");
                                            // The text is split at its first space into a value and
                                            // the rest. For example, distance "5.2 km" becomes "5.2"
                                            // and "km", and duration "1 hour 5 mins" becomes "1" and
                                            // "hour 5 mins".
                                            // showRouteDetails joins these pairs again for
                                            // display.
                                            String[] textArray = text.split(" ", 2);
                                            marker.setDistanceValue(textArray[0]);
                                            marker.setDistanceUnit(textArray[1]);
                                        }
                                    }
                                    if (hasValue(leg, "duration")) {
                                        JSONObject objectDuration = leg.getJSONObject(
                                                "duration");
                                        if (hasValue(objectDuration, "text")) {
                                            String text = objectDuration.getString("text");
                                            String[] textArray = text.split(" ", 2);
                                            marker.setDurationValue(textArray[0]);
                                            marker.setDurationUnit(textArray[1]);
                                        }
                                    }
                                    // Runs after both the distance and duration pairs are stored
                                    // in marker, which showRouteDetails reads.
                                    showRouteDetails();
                                } else {
                                    ToastUtils.showToastWithType(this, "Address is not Available");
                                }
                            }
                            break;
                        default:
                            ToastUtils.showToastWithType(this, "Address not found");
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON or a missing geocoded_waypoints array is only logged, and the
                // user sees nothing.
                ToastUtils.logDebug(e.getMessage());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // References are cleared before the activity finishes, once the requests whose answers
        // read them, and the star's animation that sends the bookmark request, are cancelled. The
        // toolbar home button calls finish directly and skips this.
        RequestCanceller.cancelAll(ratingRequest, requestHolder, imagesRequest);
        RequestCanceller.cancelRequest(directionsRequest);
        if (favoriteAnimation != null) {
            favoriteAnimation.cancel();
        }
        if (favoriteService != null) {
            favoriteService.cancelBookmark();
        }
        ratingStats = null;
        marker = null;
        review = null;
        if (moreMarkers != null) {
            moreMarkers.clear();
            moreMarkers = null;
        }
        super.onBackPressed();
    }

    /**
     * Opens the screen with all ratings and reviews of the parking place
     */
    public void onClickExplore(View v) {
        // Passes the place id, the current rating stats, the review field (which may be null) and
        // the loaded reviews list to the reviews screen.
        startActivity(new Intent(this, ActivityRatingReviews.class)
                .putExtra("1", marker.getPlaceId())
                .putExtra("13", ratingStats)
                .putExtra("17",review)
                .putExtra("15", reviews));
    }

    /**
     * Loading Direct Image path to Image Activity with the marker's title
     */
    public void onClickImagePath(View v) {
        // This builds the same static map URL as showRouteDetails, so the overview polyline must
        // already be there.
        startActivity(new Intent(this, ActivityViewImage.class).
                putExtra("15", "https://maps.googleapis.com/maps/api/staticmap?size=640x640&zoom=13" +
                        "&path=weight:10%7Ccolor:0xff0000ff%7Cenc" +
                        ":"+marker.getOverviewPolyline()+"&" +
                        "markers=" + marker.getLatitude()
                        + "," + marker.getLongitude() + "&markers=" + location.latitude + "," +
                        location.longitude + "&key=" + getString(R.string.google_api_key)).
                putExtra("10", marker.getTitle()));
    }

    /**
     * Setup All data in this screen
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a place in the Intent, the screen shows an error toast and closes before
        // inflating any layout.
        marker = getIntent().getParcelableExtra("13");
        if (marker != null) {
            setContentView(R.layout.main_activity_marker_preview);
            reviewHelper = new UiHelper(this);
            moreMarkers = new ArrayList<>();
            // The session stores the coordinates as strings, and Double.parseDouble throws on a
            // value that isn't a number.
            location = new LatLng(Double.parseDouble(MyApplication.getSession().getLatitude()),
                    Double.parseDouble(MyApplication.getSession().getLongitude()));
            // The order matters: views are bound before setupFavoriteButton uses favImage, and
            // reviewHelper exists before any response calls formatDateTime or
            // dismissProgressDialog.
            setupToolbar();
            bindMarkerInfo();
            setupReviewButton();
            setupFavoriteButton();
            // This activity is passed to ApiService twice, and it implements the RangeListener
            // whose onRange handles bookmark results.
            favoriteService = new ApiService(this,this);
            // A polyline already stored in the marker skips the directions request.
            if (marker.getOverviewPolyline() == null) {
                loadDirections();
            } else {
                showRouteDetails();
            }
            // The three loads don't depend on each other, and each response fills its own section.
            loadRating();
            loadReviews();
            loadImages();
            ArrayList<ServiceCenter> list =
                    getIntent().getParcelableArrayListExtra("15");
            if (list != null && !list.isEmpty()) {
                // Removes the entry equal to the shown place so it isn't listed again among the
                // others.
                list.remove(marker);
                findViewById(R.id.id_linear_more_data).setVisibility(View.VISIBLE);
                showMoreData(list);
            }
        } else {
            ToastUtils.showErrorToast(this);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the same requests as onBackPressed, plus the reviews request and ApiService's
        // requests, and drops the request references; this runs on every exit, including the
        // toolbar home button.
        RequestCanceller.cancelAll(ratingRequest, requestHolder, imagesRequest);
        if (favoriteService != null) {
            favoriteService.cancelJsonRequest();
        }
        RequestCanceller.cancelRequest(directionsRequest);
        moreRequest = RequestCanceller.cancelRequest(moreRequest);
        reviewRequest = RequestCanceller.cancelRequest(reviewRequest);
        requestHolder = null;
        ratingRequest = null;
        imagesRequest = null;
        if (favoriteService != null) {
            favoriteService.cancelPendingRequest();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing here means only onDestroy's cancellation runs for this exit.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pager adapter over the strings from loadImages, one ImagePreviewFragment per entry. The last
     * entry is always the static map URL that showImages appends, null for a place with its own image.
     */
    private class ImagePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        /**
         * The same list that showImages filled, held without copying, so the page count follows
         * its size.
         */
        private ArrayList<String> images;

        ImagePagerAdapter(FragmentManager fm, ArrayList<String> images) {
            super(fm);
            this.images = images;
        }

        @Override
        public Fragment getItem(int position) {
            // Gives one fragment per URL; the state adapter may destroy fragments that are off
            // screen and call this again when they come back.
            return ImagePreviewFragment.newInstance(images.get(position));
        }

        @Override
        public int getCount() {
            return images.size();
        }
    }
}
