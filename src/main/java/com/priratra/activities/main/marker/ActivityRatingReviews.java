/*
 * Shows a parking place's rating summary, a paged list of its reviews and a form where the user
 * writes or edits their own review. The parking id from intent extra "1" is required; without it
 * the screen closes at once. A summary, the user's own review and a first batch of reviews may
 * arrive through the intent, and whatever is missing is fetched over Volley with auth headers.
 * Pages of 10 reviews are appended to the shared reviews list, and showReviews decides from the
 * page size whether scrolling may ask for more. Star taps and the text fields write into myReview,
 * which the submit button then posts.
 */
package com.priratra.activities.main.marker;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.priratra.R;
import com.priratra.adapter.ReviewsAdapter;
import com.priratra.callbacks.ServiceCallbacks;
import com.priratra.model.RatingStats;
import com.priratra.model.Review;
import com.priratra.network.ErrorHandler;
import com.priratra.network.RequestCanceller;
import com.priratra.network.RequestHelper;
import com.priratra.services.ApiService;
import com.priratra.utils.system.UiHelper;
import com.priratra.utils.helpers.StarRatingBinder;
import com.priratra.utils.helpers.LargeStarRating;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRatingReviews extends AppCompatActivity implements ServiceCallbacks.SelectionListener {

    /**
     * Holds the average rating and the per-star counts shown at the top; it comes from the intent
     * or from requestSummary.
     */
    private RatingStats summary;
    private ApiService reviewService;
    private EditText titleInput, descInput;
    private Button submitButton;
    private boolean hasMore;
    private RecyclerView recyclerView;
    private ReviewsAdapter adapter;
    private UiHelper loadingHelper;
    private JsonObjectRequest summaryRequest;
    private JsonArrayRequest reviewRequest;
    private ArrayList<Review> reviews;
    /**
     * The position the latest page was asked from; showReviews compares it with the list size to
     * set hasMore.
     */
    private int offset = 0;
    private String parkingId;
    /**
     * The current user's own review, taken from the intent or from the first entry of a reply;
     * submit sends its fields.
     */
    private Review myReview;

    /**
     * Turns one reply into Review objects, appending them to reviews or taking the user's own one
     * out into myReview.
     */
    private void parseReviews(JSONArray array) {
        if (array != null) {
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    // Entries are checked for Name, Date, Comment, Ttl and rb, while the values
                    // read are Name, Title, Comment, Ratting and Date; an entry missing a checked
                    // key is skipped.
                    if (hasKey(object, "Name")
                            && hasKey(object, "Date")
                            && hasKey(object, "Comment")
                            && hasKey(object, "Ttl")
                            && hasKey(object, "rb")) {
                        // A first entry carrying a user id is the current user's own review
                        if (i == 0 && object.getLong("Uid") != 0) {
                            // Because i restarts at 0 for each page, this check applies to the
                            // first entry of every page, not just the first page.
                            myReview = new Review(
                                    object.getString("Name"),
                                    object.getString("Title"),
                                    object.getString("Comment"),
                                    object.getInt("Ratting"),
                                    loadingHelper.formatDateTime(object.getString("Date"))
                            );
                        } else
                            reviews.add(new Review(
                                    object.getString("Name"),
                                    object.getString("Title"),
                                    object.getString("Comment"),
                                    object.getInt("Ratting"),
                                    loadingHelper.formatDateTime(object.getString("Date"))
                            ));
                    }
                }
            } catch (Exception e) {
                // Any exception stops the loop, keeping the reviews added before it.
                e.printStackTrace();
            }
        }
    }

    private void applySummary(JSONObject response) {
        // Nothing is applied unless both the average and the review count are present.
        if (response != null && hasKey(response, "Ratting") && hasKey(response, "ReviewCount")) {
            try {
                summary.setRating(response.getDouble("Ratting"));
                summary.setReviewCount(response.getInt("ReviewCount"));
                // The star counts are read in the order 5, 4, 1, 3, 2; if a key such as "3" is
                // missing, the five, four and one counts are already set while three and two keep
                // their earlier values.
                summary.setFiveStars(response.getInt("5"));
                summary.setFourStars(response.getInt("4"));
                summary.setOneStar(response.getInt("1"));
                summary.setThreeStars(response.getInt("3"));
                summary.setTwoStars(response.getInt("2"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean hasKey(JSONObject object, String key) {
        return object != null && object.has(key) && !object.isNull(key);
    }

    /**
     * The offset parameter shadows the field; callers pass the field itself.
     */
    private void loadReviews(int offset) {
        // Asks for 10 reviews starting at offset. Success appends them, refreshes the list and
        // rebinds the user's own review. No further page is asked for while this one is pending.
        hasMore = false;
        // The query starts at offset and asks for 10 items, matching the page size that
        // showReviews tests.
        reviewRequest = new JsonArrayRequest(Request.Method.GET, "https://api.parking-service.example/public/review/get/" + parkingId + "?from=" + offset + "&&count=10", null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // The loader is hidden before the parse, so it goes away even if parsing stops
                // early.
                loadingHelper.hideLoading();
                parseReviews(response);
                showReviews();
                bindMyReview();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorHandler.handleError(ActivityRatingReviews.this, error);
                loadingHelper.hideLoading();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };
        RequestHelper.addRequest(reviewRequest);
    }

    private void bindMyReview() {
        if(myReview != null) {
            // The activity is passed as the listener, so star taps come back through onSelect and
            // change myReview's rating.
            LargeStarRating ratingBar = new LargeStarRating(this, null, this);
            ratingBar.setRating(myReview.getRating());
            descInput.setText(myReview.getComment());
            titleInput.setText(myReview.getTitle());
            // The form section becomes visible only once there is an own review to fill it.
            findViewById(R.id.id_linear_rating).setVisibility(View.VISIBLE);
        }
    }

    private void setupSubmit() {
        reviewService = new ApiService(this);
        submitButton = (Button) findViewById(R.id.id_button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateForm()) {
                    // Sends myReview, which validateForm has just filled with the typed title and
                    // text.
                    reviewService.postReview(parkingId, myReview.getRating(), myReview.getTitle(), myReview.getComment(), new ServiceCallbacks.CountListener() {
                        @Override
                        public void onCount(int count) {
                            // Only a count of 1 adds the review to the list. The own review that
                            // the details screen listed first is replaced by the edited one.
                            if (count == 1 && !reviews.isEmpty() && reviews.get(0).isEditable()) {
                                reviews.set(0, myReview);
                                adapter.notifyItemChanged(0);
                            } else if (count == 1)
                                adapter.addReview(myReview);
                        }
                    });
                }
            }
        });
    }

    /**
     * Valid only when validateNotEmpty returns false for both fields; && stops after the title
     * when it returns true for it, and only a valid form is copied into myReview.
     */
    private boolean validateForm() {
        boolean valid = !loadingHelper.validateNotEmpty(titleInput) && !loadingHelper.validateNotEmpty(descInput);
        if (valid) {
            myReview.setComment(descInput.getText().toString());
            myReview.setTitle(titleInput.getText().toString());
        }
        return valid;
    }

    private void setupList() {
        final TextView characterCount = (TextView) findViewById(R.id.id_text_character);
        titleInput = (EditText) findViewById(R.id.id_edit_title);
        descInput = (EditText) findViewById(R.id.id_edit_desc);
        descInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submit stays disabled below 10 characters, e.g. 7 shows "Minimum Characters :
                // 7/10". At 10 or more the counter is hidden.
                if (s.length() < 10) {
                    characterCount.setText("Minimum Characters : " + s.length() + "/" + 10);
                    characterCount.setVisibility(View.VISIBLE);
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                    characterCount.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // The adapter gets this empty list first; onCreate later swaps in the passed or fetched
        // list through showReviews.
        reviews = new ArrayList<>();
        recyclerView = loadingHelper.setupRecyclerView();
        final LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);

        adapter = new ReviewsAdapter(this, reviews);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Pages from reviews.size() when the last item is visible, but only while hasMore
                // is true.
                if (hasMore) {
                    int firstVisibleItem = manager.findFirstVisibleItemPosition();
                    int totalItems = manager.getItemCount();
                    if (firstVisibleItem + manager.getChildCount() >= totalItems) {
                        loadingHelper.showLoader();
                        // The next page starts right after the reviews already held, for example
                        // at 20 when 20 are loaded.
                        offset = reviews.size();
                        loadReviews(offset);
                    }
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    private void requestSummary() {
        // The error path only reports; no loader is hidden here because none was shown for this
        // request.
        summaryRequest = new JsonObjectRequest(Request.Method.GET, "https://api.parking-service.example/public/parking/avgrate/" + parkingId, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                applySummary(response);
                showSummary();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorHandler.handleError(ActivityRatingReviews.this, error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                return RequestHelper.authHeaders();
            }
        };
        RequestHelper.addRequest(summaryRequest);
    }

    private void showSummary() {
        TextView ratingView = (TextView) findViewById(R.id.id_text_rating);
        TextView textReview = (TextView) findViewById(R.id.id_text_review);
        // The rating is printed through string concatenation, so 4.5 shows as "4.5", and a count
        // of 12 shows as "12 Reviews".
        ratingView.setText(summary.getRating() + "");
        textReview.setText(summary.getReviewCount() + " Reviews");
        StarRatingBinder.setStarRating(this, null, summary.getRating(), 1);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Rating & Reviews");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onSelect(int rating) {
        // Called by the star bar built in bindMyReview; the chosen rating is what submit sends.
        myReview.setRating(rating);
    }

    public void showReviews() {
        findViewById(R.id.id_view_review).setVisibility(View.VISIBLE);
        findViewById(R.id.id_text_title_review).setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.setReviews(reviews);
        // More may follow before any page is asked for and while the last page came back full,
        // 10 past the offset it was asked from; then the scroll listener pages.
        hasMore = reviewRequest == null && reviews.size() == offset || reviews.size() - offset >= 10;
        // Keeps the view at the start of the newly added page rather than jumping to the top.
        recyclerView.scrollToPosition(offset);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parkingId = getIntent().getStringExtra("1");
        if(parkingId != null) {
            setContentView(R.layout.main_activity_marker_rating_reviews);
            loadingHelper = new UiHelper(this);
            this.summary = new RatingStats();

            NestedScrollView scroll = (NestedScrollView) findViewById(R.id.id_scroll_view);
            // Lets the scroll view take focus before its children, so an EditText inside it does
            // not take focus first when the screen opens.
            scroll.setFocusableInTouchMode(true);
            scroll.setDescendantFocusability(NestedScrollView.FOCUS_BEFORE_DESCENDANTS);

            setupActionBar();
            // setupList must come before setupSubmit and bindMyReview, since those use the inputs
            // and the submit button it looks up.
            setupList();
            setupSubmit();

            // A summary passed under "13" is shown as it is; only without one is the server asked.
            RatingStats passedSummary = getIntent().getParcelableExtra("13");
            if (passedSummary == null)
                requestSummary();
            else {
                summary = passedSummary;
                showSummary();
            }
            myReview = getIntent().getParcelableExtra("17");
            // An own review from the intent fills the form at once; otherwise a fetched reply may
            // fill it later.
            if (myReview != null) bindMyReview();
            // Replaces the list built in setupList; showReviews hands it to the adapter. With
            // fewer than 5 passed, more are fetched after them, e.g. 3 passed requests from offset
            // 3; with none passed, from offset 0.
            reviews = getIntent().getParcelableArrayListExtra("15");
            if (reviews == null) {
                offset = 0;
                reviews = new ArrayList<>();
                loadReviews(offset);
            } else {
                offset = reviews.size();
                if (offset < 5)
                    loadReviews(offset);
            }
            // Runs at once even while a page is loading, so a passed list is shown straight away
            // and the loader path finishes later.
            showReviews();
        } else finish();
    }

    @Override
    protected void onDestroy() {
        // Both requests are cancelled so their listeners do not touch views or the cleared fields
        // after the screen is gone.
        summaryRequest = RequestCanceller.cancelRequest(summaryRequest);
        reviewRequest = RequestCanceller.cancelRequest(reviewRequest);
        this.myReview = null;
        this.summary = null;
        // reviewService is checked for null because it is created only in setupSubmit, which is
        // skipped when no parking id was given.
        if (reviewService != null)
            reviewService.cancelReview();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
