/*
 * Paints a row of five star ImageViews for a fractional rating: whole stars are filled, one half
 * star follows when the first decimal digit is not zero, and the rest are empty. starStyle picks
 * the set and colours: 0 uses the white set, -1 uses the small set with error-coloured filled
 * stars, and any other value uses the small set in yellow.
 */
package com.priratra.utils.helpers;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.priratra.R;

public class StarRatingBinder {

    /**
     * Set star based on rating
     * @param activity Activity
     * @param rating rating
     */
    public static void setStarRating(Activity activity, View view, double rating, int starStyle) {
        ImageView[] starViews;
        int colorWhite, backWhite;
        int colorYellow, backYellow;
        // The white set is looked up only in view, while the small set falls back to the
        // activity's layout when view is null.
        if (starStyle == 0) {
            // When Type is 0 than ID is White otherwise Yellow
            // white gold star
            colorWhite = ContextCompat.getColor(activity,R.color.colorStarWhite);
            backWhite = ContextCompat.getColor(activity,R.color.colorStarWhiteLight);

            // Add White gold Star
            starViews = new ImageView[]{(ImageView) view.findViewById(R.id.id_star_white_one),
                    (ImageView) view.findViewById(R.id.id_star_white_two),
                    (ImageView) view.findViewById(R.id.id_star_white_three),
                    (ImageView) view.findViewById(R.id.id_star_white_four),
                    (ImageView) view.findViewById(R.id.id_star_white_five),};
            // The white colours are copied into the yellow variables so the shared drawing loop
            // below serves both styles.
            colorYellow = colorWhite;
            backYellow = backWhite;
        } else {
            // yellow star
            colorYellow = ContextCompat.getColor(activity, R.color.colorStarYellow);
            backYellow = ContextCompat.getColor(activity, R.color.colorStarWithout);
            // For -1 only the filled and half colour changes; empty stars keep the normal empty
            // colour.
            if (starStyle == -1) {
                // error color star
                colorYellow = ContextCompat.getColor(activity, R.color.colorErrorMessage);
            }

            // Add yellow Star
            if (view != null) {
                starViews = new ImageView[]{(ImageView) view.findViewById(R.id.id_star_small_one),
                        (ImageView) view.findViewById(R.id.id_star_small_two),
                        (ImageView) view.findViewById(R.id.id_star_small_three),
                        (ImageView) view.findViewById(R.id.id_star_small_four),
                        (ImageView) view.findViewById(R.id.id_star_small_five),};
            } else {
                starViews = new ImageView[]{(ImageView) activity.findViewById(R.id.id_star_small_one),
                        (ImageView) activity.findViewById(R.id.id_star_small_two),
                        (ImageView) activity.findViewById(R.id.id_star_small_three),
                        (ImageView) activity.findViewById(R.id.id_star_small_four),
                        (ImageView) activity.findViewById(R.id.id_star_small_five),};
            }
        }

        // logical calculation of Star
        int totalRating = (int) rating;
        // The integer part counts filled stars: 3.7 gives three filled and two empty before the
        // half-star check.
        for (int currentStar = 0; currentStar < 5; currentStar++) {
            if (totalRating > currentStar) {
                starViews[currentStar].setImageResource(R.drawable.icon_vd_star);
                starViews[currentStar].setColorFilter(colorYellow);
            } else {
                starViews[currentStar].setColorFilter(backYellow);
                starViews[currentStar].setImageResource(R.drawable.icon_vd_star_unfill);
            }
        }

        // Index 2 of the text form is the first decimal digit when the integer part has one digit:
        // 3.5 reads "5" and makes the fourth star half, while 4.0 and 3.05 both read "0" and add
        // nothing. A totalRating of 5 is skipped because there is no sixth star.
        if (totalRating <= 4 && !String.valueOf(rating).substring(2, 3).equals("0")) {
            starViews[totalRating].setImageResource(R.drawable.icon_vd_star_half);
            starViews[totalRating].setColorFilter(colorYellow);
        }
    }
}
