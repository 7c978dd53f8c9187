/*
 * Shows one image full screen: it wraps the URL from intent extra "15" in a small HTML page that
 * centres it on black at full width, and loads that page into a WebView. The toolbar shows only an
 * up arrow, which closes the screen.
 */
package com.priratra.activities.common;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;

import com.priratra.R;

public class ActivityViewImage extends AppCompatActivity {

    private void setupActionBar() {
        // Needs the inflated layout, which is why onCreate calls it after setContentView.
        Toolbar toolbar = (Toolbar) findViewById(R.id.id_app_bar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_activity_view_image);

        // Centers the image given by its URL on a black page
        String html = "<html>\n" +
                "<body style='background-color:black;" +
                "text-align:center;" +
                "display:flex;" +
                "flex-wrap:wrap;" +
                "align-items:center;" +
                "justify-content:center;' >\n" +
                "<img src='" + getIntent().getStringExtra("15") + "' " +
                "style='width: 100%;" +
                "height: auto;" +
                "margin: auto;'/>\n" +
                "</body>\n" +
                "</html>";
        WebView webView = (WebView) findViewById(R.id.id_web);
        // The "%s" format returns the space-padded page unchanged, and it is loaded as inline HTML
        // in UTF-8.
        webView.loadData(String.format("%s", " "+html+" "),"text/html" , "utf-8");

        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity, returning to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to previous activity (if there is any)
        }
        return super.onOptionsItemSelected(item);
    }

}
