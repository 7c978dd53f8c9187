/*
 * Shows bookmarked service centers in a RecyclerView and lets the user toggle a bookmark or pick
 * one to explore on the map. Each row is bound from a ServiceCenter: its favorite flag picks the
 * heart color, its address and opening hours are rendered as styled HTML, and helper classes fill
 * its image and star rating. Tapping the heart plays an animation, and when the animation starts
 * it sends an add or remove request. The reply writes the flag back to the model and, in mode 0,
 * drops a removed row from the list. Tapping elsewhere asks for confirmation, then returns the
 * bookmark to the calling activity and finishes it.
 */
package com.priratra.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.priratra.R;
import com.priratra.callbacks.ResponseCallbacks;
import com.priratra.model.ServiceCenter;
import com.priratra.network.ErrorHandler;
import com.priratra.network.JsonObjectRequest;
import com.priratra.network.RequestHelper;
import com.priratra.utils.ConfirmationDialog;
import com.priratra.utils.helpers.ImageLoadHelper;
import com.priratra.utils.helpers.SnackbarHelper;
import com.priratra.utils.helpers.StarRatingBinder;

import java.util.ArrayList;
import java.util.Map;

/**
 * Lists bookmarked service centers. A flag of 1 marks a bookmark as favorited and picks the icon
 * color. A successful server update sets the flag to 1 or 0.
 */
public class BookmarkAdapter extends RecyclerView.Adapter<BookmarkAdapter.BookmarkViewHolder> {
    /**
     * Replaced by the constructor and by setBookmarks, so it may become null; getItemCount treats
     * null as an empty list.
     */
    private ArrayList<ServiceCenter> bookmarks = new ArrayList<>();
    /**
     * Read once per adapter. Html.fromHtml with a flags argument exists only from API 24, so
     * binding uses this value to pick the one- or two-argument form.
     */
    private boolean isApiAtLeast24 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    private Activity activity;
    /**
     * Both colors are resolved once in the constructor and reused as color filters on the heart
     * icon. mode is only compared with 0, which makes an unbookmarked row leave the list.
     */
    private int favColor, defaultColor, mode;

    /**
     * The list is kept by reference, so rows removed after an unbookmark are also removed from the
     * caller's list object.
     */
    public BookmarkAdapter(ArrayList<ServiceCenter> bookmarks, Activity activity, int mode) {
        this.bookmarks = bookmarks;
        this.activity = activity;
        favColor = android.support.v4.content.ContextCompat.getColor(activity, R.color.colorFavorite);
        defaultColor = android.support.v4.content.ContextCompat.getColor(activity, R.color.colorFavoriteDefault);
        this.mode = mode;
    }

    @Override public int getItemCount() {
        return bookmarks == null ? 0 : bookmarks.size();
    }

    @Override public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * The NewApi suppression covers the API 24 call in bindBookmark, which is guarded by the
     * isApiAtLeast24 field rather than an inline version check.
     */
    @SuppressLint("NewApi") @Override public void onBindViewHolder(BookmarkViewHolder holder, int position) {
        bindBookmark(holder, position);
    }

    /**
     * Every view is set in both branches of each check, because a recycled holder still carries
     * the previous row's color and text.
     */
    @SuppressLint("NewApi") public void bindBookmark(BookmarkViewHolder holder, int position) {
        ServiceCenter bookmark = bookmarks.get(position);

        // Any flag other than 1, such as 0, shows the default color.
        if (bookmark.getBookmarked() == 1) {
            holder.favIcon.setColorFilter(favColor);
        } else {
            holder.favIcon.setColorFilter(defaultColor);
        }

        holder.titleView.setText(bookmark.getTitle());

        // The label is bold black and the address follows it as plain text; FROM_HTML_MODE_LEGACY
        // keeps the same layout as the older one-argument call.
        if (isApiAtLeast24) {
            holder.subView.setText(Html.fromHtml("<font color=black><b>Address :</b></font> " + bookmark.getAddress(), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            holder.subView.setText(Html.fromHtml("<font color=black><b>Address :</b></font> " + bookmark.getAddress()), TextView.BufferType.SPANNABLE);
        }

        // Opening hours appear bold and blue after a black label, built the same way on both API
        // branches.
        if (isApiAtLeast24) {
            holder.timingView.setText(Html.fromHtml("<font color=black>Timing :</font> <font color=blue><b>" + bookmark.getOpeningHours() + "</b></font>", Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            holder.timingView.setText(Html.fromHtml("<font color=black>Timing :</font> <font color=blue><b>" + bookmark.getOpeningHours() + "</b></font>"), TextView.BufferType.SPANNABLE);
        }

        // Image loading and the star row are delegated; the helpers receive this holder's views,
        // so they draw into whichever row the holder currently shows.
        ImageLoadHelper.loadNetworkImage(bookmark.getImageUrl(), holder.imageView);

        StarRatingBinder.setStarRating(activity, holder.itemView, bookmark.getRating(), 0);
    }

    /**
     * Replaces the whole list and redraws every row; passing null leaves the adapter showing
     * nothing.
     */
    public void setBookmarks(ArrayList<ServiceCenter> bookmarks) {
        this.bookmarks = bookmarks;
        notifyDataSetChanged();
    }

    /**
     * Inflated with attachToRoot false so RecyclerView can attach the row itself.
     */
    public BookmarkViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new BookmarkViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_activity_marker_bookmarked_recycler, parent, false));
    }

    /**
     * One listener on the holder serves both the heart icon and the whole row, and onClick tells
     * them apart by view id.
     */
    class BookmarkViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView, timingView, subView;
        NetworkImageView imageView;
        ImageView favIcon;

        public BookmarkViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.id_text_title);
            timingView = (TextView) v.findViewById(R.id.id_text_timing);
            subView = (TextView) v.findViewById(R.id.id_text_sub);
            imageView = (NetworkImageView) v.findViewById(R.id.id_image);
            favIcon = (ImageView) v.findViewById(R.id.id_image_fav);
            favIcon.setOnClickListener(this);
            v.setOnClickListener(this);
        }

        // action 1 adds the bookmark, anything else removes it
        private void sendBookmarkUpdate(final int action, final ServiceCenter bookmark) {
            String url;
            if (action == 1) {
                url = "https://api.app.example/public/bookmark/add/" + bookmark.getPlaceId();
            } else {
                url = "https://api.app.example/public/bookmark/remove/" + bookmark.getPlaceId();
            }
            // A GET, sent with the headers from RequestHelper.authHeaders().
            RequestHelper.addRequest(new JsonObjectRequest(Request.Method.GET, url, new Response.Listener<NetworkResponse>() {
                @Override public void onResponse(NetworkResponse response) {
                    // On success, the flag follows the action so later binds show the same color.
                    // In mode 0, removal uses the bookmark's position when the reply arrives.
                    if (RequestHelper.isSuccess(response)) {
                        if (action == 1) {
                            favIcon.setColorFilter(favColor);
                            bookmark.setBookmarked(1);
                        } else {
                            favIcon.setColorFilter(defaultColor);
                            bookmark.setBookmarked(0);
                            // A result of -1, meaning the item is no longer in the list, skips the
                            // removal. notifyItemRemoved animates out only this row instead of
                            // redrawing the list.
                            int index = bookmarks.indexOf(bookmark);
                            if (mode == 0 && index >= 0) {
                                bookmarks.remove(index);
                                BookmarkAdapter.this.notifyItemRemoved(index);
                            }
                        }
                    } else {
                        // On a failed response the icon returns to the color of the unchanged
                        // flag.
                        SnackbarHelper.showSnackbar(activity, R.string.string_message_bookmark_fail);
                        favIcon.setColorFilter(bookmark.getBookmarked() == 1 ? favColor : defaultColor);
                    }
                }
            }, new Response.ErrorListener() {
                @Override public void onErrorResponse(VolleyError error) {
                    // Transport errors go to ErrorHandler, and the icon returns to the color of
                    // the unchanged flag.
                    ErrorHandler.handleError(activity, error);
                    favIcon.setColorFilter(bookmark.getBookmarked() == 1 ? favColor : defaultColor);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    // Overriding getHeaders in this anonymous subclass attaches the auth headers
                    // to this one request only.
                    return RequestHelper.authHeaders();
                }
            });
        }

        /**
         * Spins the icon 360° in 300 ms. Then it scales both axes from 0.2 to 1 together with
         * overshoot, about 600 ms in all. The current flag decides whether this adds or
         * removes.
         */
        private void animateFavorite(final ServiceCenter bookmark) {
            // Example timing: the icon spins from 0 ms to 300 ms, then both scales run from 300 ms
            // to 600 ms. The color change and the request both happen at 300 ms.
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator rotationAnim = ObjectAnimator.ofFloat(favIcon, "rotation", 0f, 360f);
            rotationAnim.setDuration(300);
            rotationAnim.setInterpolator(new AccelerateDecelerateInterpolator());
            ObjectAnimator bounceX = ObjectAnimator.ofFloat(favIcon, "scaleX", 0.2f, 1f);
            bounceX.setDuration(300);
            bounceX.setInterpolator(new OvershootInterpolator());

            ObjectAnimator bounceY = ObjectAnimator.ofFloat(favIcon, "scaleY", 0.2f, 1f);
            bounceY.setDuration(300);
            bounceY.setInterpolator(new OvershootInterpolator());

            // The listener sits on bounceY because bounceY starts together with bounceX after the
            // spin. At that moment the icon is recolored ahead of the reply and the request is sent.
            if (bookmark.getBookmarked() == 1) {
                bounceY.addListener(new AnimatorListenerAdapter() {

                    @Override public void onAnimationStart(Animator animation) {
                        favIcon.setColorFilter(defaultColor);
                        sendBookmarkUpdate(0, bookmark);
                    }
                });
                set.play(rotationAnim);
                set.play(bounceX).with(bounceY).after(rotationAnim);
                set.start();
            } else {
                bounceY.addListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationStart(Animator animation) {
                        favIcon.setColorFilter(favColor);
                        sendBookmarkUpdate(1, bookmark);
                    }
                });
                set.play(rotationAnim);
                set.play(bounceX).with(bounceY).after(rotationAnim);
                set.start();
            }
        }

        @Override public void onClick(View v) {
            // getAdapterPosition gives the holder's current position, which stays correct after
            // earlier rows were removed with notifyItemRemoved.
            final ServiceCenter bookmark = bookmarks.get(getAdapterPosition());
            if (v.getId() == R.id.id_image_fav) {
                animateFavorite(bookmark);
            } else {
                new ConfirmationDialog(activity).withMessage("Do you want to Explore this on Map?")
                        .withNegativeDismiss(R.string.string_button_name_no)
                        .withPositiveButton(R.string.string_button_name_explore, new ResponseCallbacks.DataCallback() {
                            @Override
                            public void onData(ConfirmationDialog dialog) {
                                // Explore puts the bookmark into the result intent under the extra
                                // key "13", sets RESULT_OK and finishes the activity, so the
                                // activity that started this one receives the chosen bookmark.
                                Intent i = new Intent();
                                i.putExtra("13", bookmark);
                                activity.setResult(Activity.RESULT_OK, i);
                                dialog.dismiss();
                                activity.finish();
                            }
                        }).showNonDismissable().show();
            }
        }
    }
}
