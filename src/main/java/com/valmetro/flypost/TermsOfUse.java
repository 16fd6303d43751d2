/*
 * Shows the bundled terms-of-use page in a WebView, under an action bar titled "Terms of Use"
 * whose up arrow closes the screen.
 */
package com.valmetro.flypost;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;

public class TermsOfUse extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.terms_of_use);

        // orientation
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle("Terms of Use");

        WebView webView = (WebView) findViewById(R.id.webView);
        // The page is read from the app's own assets folder, so it loads without a network
        // connection.
        webView.loadUrl("file:///android_asset/tou.html");


    } // done

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // With home-as-up enabled above, a tap on the up arrow arrives as android.R.id.home,
            // and finish returns to whichever screen opened this one.
            case android.R.id.home:

                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

}
