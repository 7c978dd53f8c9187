/*
 * Shows the service website, or its privacy policy when the intent extra "0" is 0, inside a
 * WebView with JavaScript on. Links within the site load in place, other links go to an outside
 * app, and back steps through the page history before leaving. A loader and a "Loading..." title
 * stay until progress passes 95. With no network the activity closes at once.
 */
package com.priratra.activities.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priratra.R;
import com.priratra.utils.system.NetworkUtils;
import com.priratra.utils.system.UiHelper;

public class ActivityUtilityWebview extends AppCompatActivity {

    /**
     * Assigned only on the online path of onCreate.
     */
    private WebView webView;
    private ActionBar actionBar;
    /**
     * Read from the intent extra "0"; a missing extra gives -1, which loads the home page.
     */
    int pageType;

    private class PageWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
           // Pages of the site stay in the WebView, other links open externally
           if ( url.startsWith("http://service.example/") ){
               // Returning false lets the WebView load the site page itself.
               return false;
           }
           else{
               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
               try {
                   view.getContext().startActivity(intent);
               } catch (ActivityNotFoundException e) {
                   // no installed app handles the link, so it is not followed
               }
               // Returns true whether or not an outside app opened the link, so the WebView never
               // loads an outside URL.
               return true;
           }
        }

        /**
         * Load errors are ignored, so no message appears on this screen.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    private void setActionBarTitle(String title) {
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    /**
     * The title stays "Loading..." until onProgressChanged replaces it.
     */
    private void setupActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            setActionBarTitle("Loading...");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the screen only when no history is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 shows the privacy policy, anything else the home page
        pageType = getIntent().getIntExtra("0", -1);

        // Offline, the activity finishes before any layout is set.
        if (NetworkUtils.isNetworkAvailable(this)) {
            final UiHelper uiHelper = new UiHelper(this);
            setContentView(R.layout.common_activity_utility_webview);
            setupActionBar();

            webView = (WebView) findViewById(R.id.id_webview);
            webView.getSettings().setJavaScriptEnabled(true);
            setTitle("Loading...");

            // The loader stays up until progress passes 95.
            uiHelper.showLoader();

            WebChromeClient webChromeClient = new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Fires for every progress step above 95 (96 to 100) on each page load, so the
                    // title is set again after each navigation.
                    if (newProgress > 95) {

                        uiHelper.hideProgressBar();
                        if (pageType == 0) {
                            setTitle(getString(R.string.string_activity_name_privacy_policy));
                        }else {
                            setTitle(getString(R.string.app_name));

                        }

                    }
                }
            };

            webView.setWebChromeClient(webChromeClient);
            webView.setWebViewClient(new PageWebViewClient());

            if (pageType == 0) {
                webView.loadUrl("http://service.example/privacy-policy.html");
            } else {
                webView.loadUrl("http://service.example/");
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key here means onBackPressed is reached only when there is no history
        // left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to previous activity (if there is any)
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only calls super, so the WebView page and its history are not saved.
        super.onSaveInstanceState(outState);
    }
}
