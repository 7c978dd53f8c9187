/*
 * Turns five star ImageViews into a tappable rating picker. The constructor resolves the colours
 * and looks up the stars. Each tap maps the star's id to a value from 1 to 5, redraws the row and
 * passes that value to the selection listener. setRating can also be called directly to show a
 * value without notifying the listener. Stars are found under the given root view, or in the
 * activity's layout when the root is null.
 */
package com.priratra.utils.helpers;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.priratra.R;
import com.priratra.callbacks.ServiceCallbacks;

public class LargeStarRating implements View.OnClickListener {

    private Activity activity;
    private View rootView;
    private ImageView[] starViews;
    private ServiceCallbacks.SelectionListener callback;
    /**
     * Starts at 1, matching the single star that initViews fills. A tap on a view whose id is none
     * of the five leaves it unchanged.
     */
    private int selectedRating = 1;
    private int filledResId;
    private int emptyResId;
    private final int filledColor;
    private final int emptyColor;

    public LargeStarRating(Activity activity, View root, ServiceCallbacks.SelectionListener callback) {
        this.activity = activity;
        rootView = root;
        this.callback = callback;
        // Both colours are resolved before initViews runs, because it tints the first star with
        // filledColor.
        filledColor = ContextCompat.getColor(activity, R.color.colorStarYellow);
        emptyColor = ContextCompat.getColor(activity, R.color.colorStarWithout);

        initViews();
    }

    /**
     * Initialize all Views
     */
    private void initViews() {
        filledResId = R.drawable.icon_vd_star;
        emptyResId = R.drawable.icon_vd_star_unfill;

        if (rootView != null) {
            starViews = new ImageView[]{
                    (ImageView) rootView.findViewById(R.id.id_star_large_one),
                    (ImageView) rootView.findViewById(R.id.id_star_large_two),
                    (ImageView) rootView.findViewById(R.id.id_star_large_three),
                    (ImageView) rootView.findViewById(R.id.id_star_large_four),
                    (ImageView) rootView.findViewById(R.id.id_star_large_five)};
        } else {
            starViews = new ImageView[]{
                    (ImageView) activity.findViewById(R.id.id_star_large_one),
                    (ImageView) activity.findViewById(R.id.id_star_large_two),
                    (ImageView) activity.findViewById(R.id.id_star_large_three),
                    (ImageView) activity.findViewById(R.id.id_star_large_four),
                    (ImageView) activity.findViewById(R.id.id_star_large_five)};
        }
        // Only the first star is filled here; the other four keep whatever drawable the layout
        // gives them until setRating is called.
        starViews[0].setImageResource(filledResId);
        starViews[0].setColorFilter(filledColor);

        starViews[0].setOnClickListener(this);
        starViews[1].setOnClickListener(this);
        starViews[2].setOnClickListener(this);
        starViews[3].setOnClickListener(this);
        starViews[4].setOnClickListener(this);
    }

    /**
     * Set rating to display
     *
     * @param rating Rating for display
     */
    public void setRating(int rating) {
        // Fills every star whose index is below rating and empties the rest, so 3 gives three
        // filled then two empty. Zero or less empties all, and above 5 fills all.
        for (int currentStar = 0; currentStar < 5; currentStar++) {
            if (currentStar < rating) {
                // fill star till rating
                starViews[currentStar].setImageResource(filledResId);
                starViews[currentStar].setColorFilter(filledColor);
            } else {
                // un-fill rest of star
                starViews[currentStar].setImageResource(emptyResId);
                starViews[currentStar].setColorFilter(emptyColor);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // when user select star's rating
        switch (v.getId()) {
            case R.id.id_star_large_one: selectedRating = 1; break;
            case R.id.id_star_large_two: selectedRating = 2; break;
            case R.id.id_star_large_three: selectedRating = 3; break;
            case R.id.id_star_large_four: selectedRating = 4; break;
            case R.id.id_star_large_five: selectedRating = 5; break;
        }

        // Redraws before notifying, so the listener sees the row already showing the chosen value.
        setRating(selectedRating);
        callback.onSelect(selectedRating);
    }
}
