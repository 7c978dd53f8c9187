/*
 * Walks the app's start-up chain under Robolectric: each started activity is opened in turn until
 * one starts nothing, and that screen is reported.
 */
package com.priratra;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (the README's `bash scripts/with-backend.sh -q test -Dtest=StartApp`): launches the app through its
 * manifest's launcher entry under Robolectric, follows it to the screen it routes to, and prints what that screen
 * shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = AppDriver.freshApp();
        AppDriver.setLocation(28.6139, 77.2090); // the device is in New Delhi, where the backend's parkings are
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A null launch intent ends the loop before any screen is built or printed.
        while (intent != null) {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            Intent[] next = new Intent[1];
            try {
                // No start within 5 s counts as the chain having settled. The AssertionError is
                // caught and the screen printed, and next[0] is null after the last failed poll,
                // which ends the loop.
                AppDriver.idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 5000);
            } catch (AssertionError settled) {
                System.out.println("screen:  " + screen.getSimpleName());
                System.out.println("title:   " + activity.getTitle());
                System.out.println("shows:   " + AppDriver.visibleTexts(activity.getWindow().getDecorView()));
            }
            intent = next[0];
        }
    }
}
