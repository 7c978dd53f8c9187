/*
 * Drives ErrorHandler's two entry points with every Volley error kind on a freshly built
 * registration screen and checks what the user sees. Ordinary errors must show a snackbar with a
 * fixed string resource and leave the screen open, and a null error must show nothing. An auth
 * failure must show a toast from both entry points, but only handleError clears the saved login
 * and finishes the screen. A last test fills the shared image cache with static-map images from
 * the backend named by the priratra.backend property.
 */
package com.priratra.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.priratra.AppDriver;
import com.priratra.R;
import com.priratra.activities.launch.mod.ActivityRegistration;
import com.priratra.utils.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ErrorHandlerTest {

    private static final String NOT_AUTHORIZED = "You are not Authorized, Please Login Again";

    @Before
    public void setUp() throws Exception {
        AppDriver.freshApp();
    }

    @Test
    public void eachErrorKindShowsItsMessageWithOrWithoutLogout() {
        // Volley makes NoConnectionError a subclass of NetworkError, yet it must get the time-out
        // text rather than the network-failure one, and a bare VolleyError shares the
        // incorrect-data text with ServerError.
        Object[][] cases = {
                {new TimeoutError(), R.string.conection_time_out},
                {new NoConnectionError(), R.string.conection_time_out},
                {new NetworkError(), R.string.connection_network_failure},
                {new ParseError(), R.string.connection_something_went_wrong},
                {new ServerError(), R.string.connection_incorrect_data},
                {new VolleyError(), R.string.connection_incorrect_data}};
        for (boolean logout : new boolean[]{true, false}) {
            for (Object[] c : cases) {
                // A new screen per case keeps one case's snackbar from being read by the next
                // case.
                Activity screen = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
                if (logout) ErrorHandler.handleError(screen, (VolleyError) c[0]);
                else ErrorHandler.handleErrorWithoutLogout(screen, (VolleyError) c[0]);
                AppDriver.settle(50);
                // The error's class name is the assertion message, so a failure names the case
                // that broke.
                assertEquals(c[0].getClass().getSimpleName(), screen.getString((Integer) c[1]), AppDriver.snackbarText(screen));
                assertFalse(screen.isFinishing());
            }
        }
        Activity screen = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        // Both handlers must accept a null error and produce neither a snackbar nor a toast.
        ErrorHandler.handleError(screen, null);
        ErrorHandler.handleErrorWithoutLogout(screen, null);
        AppDriver.settle(50);
        assertNull(AppDriver.snackbarText(screen));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void authFailureLogsOutAndClosesTheScreenOnlyInHandleError() {
        Activity screen = Robolectric.buildActivity(ActivityRegistration.class).setup().get();
        MyApplication.getSession().saveLogin("7", "token", 91, "9876543210");
        MyApplication.updateLoginState();
        ErrorHandler.handleErrorWithoutLogout(screen, new AuthFailureError());
        assertEquals(NOT_AUTHORIZED, ShadowToast.getTextOfLatestToast());
        assertTrue(MyApplication.getSession().isLoggedIn());
        assertFalse(screen.isFinishing());

        // Cleared so the next check sees the toast from handleError, not the one left by the first
        // call.
        ShadowToast.reset();
        ErrorHandler.handleError(screen, new AuthFailureError());
        assertEquals(NOT_AUTHORIZED, ShadowToast.getTextOfLatestToast());
        assertFalse(MyApplication.getSession().isLoggedIn());
        assertFalse(MyApplication.isLoggedIn());
        assertNull(MyApplication.getSession().getUidAndToken()[0]);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sharedImageCacheHoldsAboutFourMegabytes() {
        String map = System.getProperty("priratra.backend") + "/maps/api/staticmap?size=640x640&center=";
        for (int i = 0; i < 8; i++) { // 800 kB each as Volley decodes them
            String url = map + i;
            AppDriver.idleUntil(() -> AppDriver.cached(url) != null, 10000);
        }
        // Eight images of about 800 kB come to some 6.4 MB, above the cache's roughly 4 MB, so the
        // first one requested must be gone while the last remains.
        assertNull(AppDriver.cached(map + 0));
        assertTrue(AppDriver.cached(map + 7) != null);
    }

    @After
    public void endRequests() throws Exception {
        AppDriver.endRequests();
    }
}
