/*
 * Static help screen. It locks portrait, hides the action bar, and shows Configs.HOW_IT_WORKS_TEXT
 * in the titRegular font. Its back button finishes the activity, which returns the user to the
 * screen that opened it.
 */
package com.valmetro.flypost;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Explains the app with Configs.HOW_IT_WORKS_TEXT.
 */
public class HowItWorks extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_it_works);

        // orientation
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // hides action bar

        ActionBar ab = getSupportActionBar();
        ab.hide();

        TextView hiwTxt = (TextView) findViewById(R.id.hiwTxt);
        hiwTxt.setTypeface(Configs.titRegular);
        hiwTxt.setText(Configs.HOW_IT_WORKS_TEXT);

        Button hiwBackButt = (Button) findViewById(R.id.hiwBackButt);
        hiwBackButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // AccountTest checks for this by asserting isFinishing after the click.
                finish();
            }
        });

    }

}
