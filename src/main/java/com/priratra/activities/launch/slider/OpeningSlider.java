package com.priratra.activities.launch.slider;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratra.R;
import com.priratra.activities.launch.mod.ActivityRegistration;
import com.priratra.fcm.LaunchPrefs;

/**
 * Onboarding slider shown on the first launch. Finishing it clears the first-launch flag and opens
 * registration.
 */
public class OpeningSlider extends AppCompatActivity {

    private LaunchPrefs preferences;
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private TextView[] dots;
    private int[] slideLayouts;
    private Button skipButton;
    private Button nextButton;

    // page change listener for the slider
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged( int state ) {


        }

        @Override
        public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {

        }

        // The last index is length - 1, which is 3 for four slides.
        @Override
        public void onPageSelected( int position ) {
            updateDots(position);

            // on the last slide the next button reads start and skip is hidden
            if (position == OpeningSlider.this.slideLayouts.length - 1) {
                OpeningSlider.this.nextButton.setText(getString(R.string.start));
                OpeningSlider.this.skipButton.setVisibility(View.GONE);
            } else {
                OpeningSlider.this.nextButton.setText(getString(R.string.next));
                OpeningSlider.this.skipButton.setVisibility(View.VISIBLE);
            }
        }
    };

    // page adapter for the pager view
    private class SlidePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        @Override
        public Object instantiateItem( ViewGroup container, int position ) {

            // get the inflater service
            this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // inflate the layout
            View layout = this.inflater.inflate(OpeningSlider.this.slideLayouts[position], container, false);

            // add the view inside the container
            container.addView(layout);

            // The added view is also the page key, so isViewFromObject can compare by identity and
            // destroyItem can remove that same view.
            return layout;

        }

        @Override
        public void destroyItem( ViewGroup container, int position, Object object ) {
            View layout = (View) object; // get view from the object
            container.removeView(layout); // and remove the view from the pager view
        }

        @Override
        public boolean isViewFromObject( View view, Object object ) {
            return view == object;
        }

        @Override
        public int getCount() {
            return OpeningSlider.this.slideLayouts.length;
        }
    }

    /**
     * Updates the dots on slide change
     *
     * @param position index of the highlighted dot
     */
    private void updateDots( int position ) {

        // All dots are rebuilt on every call. position must lie between 0 and length - 1.
        this.dots = new TextView[this.slideLayouts.length];
        this.dotsLayout.removeAllViews();

        for (int i = 0; i < this.dots.length; i++) {

            this.dots[i] = new TextView(this);
            this.dots[i].setText(Html.fromHtml("&#8226;"));
            this.dots[i].setTextSize(34);
            this.dots[i].setTextColor(getResources().getColor(R.color.dot_light_screen));
            this.dotsLayout.addView(this.dots[i]);
        }

        if (this.dots.length > 0)
            this.dots[position].setTextColor(getResources().getColor(R.color.dot_dark_screen));
    }

    /**
     * Gets the index of next screen
     *
     * @param increment offset from the current page
     *
     * @return the current page index plus the increment
     */
    private int nextPageIndex( int increment ) {

        // Example: on page 2 an increment of 1 gives 3.
        return this.viewPager.getCurrentItem() + increment;

    }

    /**
     * Binds the skip and next buttons
     */
    private void setupButtons() {

        // skip button pressed
        this.skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                finishOpening();
            }
        });

        // next/start button pressed
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                int next = nextPageIndex(1);

                // show the next screen
                if (next < OpeningSlider.this.slideLayouts.length) {
                    OpeningSlider.this.viewPager.setCurrentItem(next);
                } else {
                    finishOpening();
                }
            }
        });

    }

    // finish the opening
    private void finishOpening() {
        // mark the first launch as done
        this.preferences.setFirstTimeLaunch(false);

        // The first-launch flag is cleared before registration opens, so routeNextScreen skips the
        // slider on later launches.
        startActivity(new Intent(OpeningSlider.this, ActivityRegistration.class));
        finish();
    }

    public void bindViews() {

        this.viewPager = (ViewPager) findViewById(R.id.view_pager);
        this.dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        this.skipButton = (Button) findViewById(R.id.btn_skip);
        this.nextButton = (Button) findViewById(R.id.btn_next);

    }

    @Override
    public void onBackPressed() {

        // Back steps one slide backwards. Only the first slide leaves the activity.
        if (this.viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            this.viewPager.setCurrentItem(this.viewPager.getCurrentItem() - 1);
        }

    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate(savedInstanceState);

        this.preferences = new LaunchPrefs(this);

        // When the slider has already been seen, the user goes straight to registration.
        if (!this.preferences.isFirstTimeLaunch()) {
            finishOpening();
            finish();
        }

        setContentView(R.layout.common_activity_openning_slider);

        // bind the views
        bindViews();

        // Must be set before updateDots(0) and the adapter, which both read its length.
        this.slideLayouts = new int[]{R.layout.welcome_slide1, R.layout.welcome_slide2, R.layout.welcome_slide3, R.layout.welcome_slide4};

        // add bottom dots
        updateDots(0);

        // buttons
        setupButtons();

        // create the adapter
        SlidePagerAdapter pagerAdapter = new SlidePagerAdapter();

        // bind with the pager
        this.viewPager.setAdapter(pagerAdapter);

        // bind the listener
        this.viewPager.addOnPageChangeListener(this.pageListener);

    }
}
