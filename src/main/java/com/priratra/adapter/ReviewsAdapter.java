/*
 * Lists reviews for a place, and a review added later goes to the top. Each row shows a title, a
 * description, the author and date, a star rating, a divider except under the last row, and an
 * edit icon for reviews marked editable. The item count is cached in itemCount and refreshed by
 * each method that changes the list, and the divider check reads it too. Taps on the edit icon go
 * to an optional EditListener supplied by the caller.
 */
package com.priratra.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priratra.R;
import com.priratra.model.Review;
import com.priratra.utils.helpers.StarRatingBinder;

import java.util.ArrayList;

public class ReviewsAdapter extends RecyclerView.Adapter<ReviewsAdapter.ReviewViewHolder> {
    /**
     * Must track reviews.size(), since getItemCount and the last-row divider check both read this
     * value rather than the list.
     */
    private int itemCount = 0;
    private ArrayList<Review> reviews;
    private Activity activity;
    private EditListener listener;

    /**
     * reviews must not be null because its size is read at once. This form leaves listener null,
     * so edit taps do nothing.
     */
    public ReviewsAdapter(Activity activity, ArrayList<Review> reviews) {
        this.reviews = reviews;
        this.itemCount = reviews.size();
        this.activity = activity;
    }

    public ReviewsAdapter(Activity activity, ArrayList<Review> reviews, EditListener listener) {
        this.reviews = reviews;
        this.itemCount = reviews.size();
        this.activity = activity;
        this.listener = listener;
    }

    @Override public int getItemCount() {
        return itemCount;
    }

    @Override
    public ReviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override public void onBindViewHolder(ReviewViewHolder holder, int position) {
        bindReview(holder, position);
    }

    public void bindReview(ReviewViewHolder holder,final int position) {
        Review review = reviews.get(position);
        holder.titleView.setText(review.getTitle());
        holder.descView.setText(review.getDescription());
        // A null user name is shown as "Anonymous", and the date is appended in both cases.
        if (review.getUserName() == null) {
            holder.nameView.setText("Anonymous on " + review.getDate());
        } else {
            holder.nameView.setText(review.getUserName() + " on " + review.getDate());
        }
        StarRatingBinder.setStarRating(activity,holder.itemView, review.getRating(),1);

        // The last item shows no divider
        if (position == itemCount - 1) {
            // Example: with 5 reviews, itemCount is 5, so only the row at position 4 hides its
            // divider.
            holder.itemView.findViewById(R.id.id_view).setVisibility(View.GONE);
        } else {
            // The divider is restored on every other row because a recycled holder may last have
            // shown the final row.
            holder.itemView.findViewById(R.id.id_view).setVisibility(View.VISIBLE);
        }

        if (review.isEditable()) {
            holder.itemView.findViewById(R.id.id_image_edit).setVisibility(View.VISIBLE);
            // The listener is set again on each bind and carries no position, so onEditClick
            // cannot tell which review was tapped.
            holder.itemView.findViewById(R.id.id_image_edit).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (listener != null) {
                        listener.onEditClick();
                    }
                }
            });
        } else {
            // Hidden explicitly so a recycled holder from an editable review does not keep its
            // icon.
            holder.itemView.findViewById(R.id.id_image_edit).setVisibility(View.GONE);
        }

    }

    /**
     * Inserting at index 0 puts the new review on top. The count is refreshed before notifying, so
     * getItemCount already includes the new review.
     */
    public void addReview(Review review) {
        this.reviews.add(0,review);
        this.itemCount = reviews.size();
        notifyItemInserted(0);
    }

    public void setReviews(ArrayList<Review> reviews) {
        this.reviews = reviews;
        this.itemCount = reviews.size();
        notifyItemInserted(reviews.size());
    }

    public ReviewViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new ReviewViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.main_activity_marker_rating_reviews_layout, parent, false));
    }

    class ReviewViewHolder extends RecyclerView.ViewHolder {
        TextView titleView, descView, nameView;

        ReviewViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.id_rating_layout_title);
            descView = (TextView) v.findViewById(R.id.id_rating_layout_desc);
            nameView = (TextView) v.findViewById(R.id.id_rating_layout_name);
        }
    }

    /**
     * Implemented by the caller to react to a tap on an editable review's edit icon.
     */
    public interface EditListener {
        void onEditClick();
    }

}
