/*
 * Entry screen of the app. A user who is not anonymous is sent straight to Home, and Intro
 * finishes before any layout is built. Everyone else gets a login form that needs both fields
 * filled, then logs in with Parse in the background. A successful login opens Home and closes
 * Intro; a failed one shows the server's message. The sign-up button opens SignUp and leaves Intro
 * open behind it.
 */
package com.valmetro.flypost;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Launcher screen: a signed-in user goes straight to Home, anyone else logs in here or opens
 * SignUp.
 */
public class Intro extends AppCompatActivity {

    EditText usernameTxt, passwordTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With automatic users enabled the current user is never null; before a login it is an
        // anonymous user, which doesn't count as signed in.
        if (!ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            // Reached when the current user is a real account, for example one left signed in from
            // an earlier login or sign-up.
            startActivity(new Intent(Intro.this, Home.class));
            finish();
            // The return stops onCreate, so no layout or listeners are set up for a screen that is
            // already finishing.
            return;
        }

        setContentView(R.layout.intro);

        // orientation
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // hides action bar

        ActionBar ab = getSupportActionBar();
        ab.hide();

        usernameTxt = (EditText) findViewById(R.id.usernameTxt);
        passwordTxt = (EditText) findViewById(R.id.passwordTxt);
        usernameTxt.setTypeface(Configs.titRegular);
        passwordTxt.setTypeface(Configs.titRegular);

        // Login button

        Button loginButt = (Button) findViewById(R.id.loginButt);
        loginButt.setTypeface(Configs.titSemibold);

        loginButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // matches("") catches only empty text; a username or password of just spaces goes
                // on to the server.
                if (usernameTxt.getText().toString().matches("") || passwordTxt.getText().toString().matches("")) {
                    Configs.simpleAlert("You must fill all the fields to Login!", Intro.this);

                } else {

                    // show PD
                    Configs.showPD("Please wait...", Intro.this);

                    // dismiss keyboard
                    dismisskeyboard();

                    ParseUser.logInInBackground(usernameTxt.getText().toString(), passwordTxt.getText().toString(), new LogInCallback() {
                        @Override
                        public void done(ParseUser user, ParseException e) {
                            // hide PD
                            Configs.hidePD();

                            // Success is decided by user, not e. On failure user is null and e
                            // carries the message shown below.
                            if (user != null) {
                                // Go to Home screen
                                startActivity(new Intent(Intro.this, Home.class));
                                // Intro finishes, so pressing Back from Home leaves the app
                                // instead of returning to the login form.
                                finish();

                            } else { // there is some error
                                Configs.simpleAlert(e.getMessage(), Intro.this);
                            }
                        }
                    });
                }
            }
        });

        // Sign up button

        Button signUpButt = (Button) findViewById(R.id.signUpButt);
        signUpButt.setTypeface(Configs.titSemibold);

        signUpButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Intro is not finished here, so Back from SignUp comes back to this login form.
                startActivity(new Intent(Intro.this, SignUp.class));
            }
        });

    } // done with onCreate


    /**
     * Both fields' tokens are passed so the keyboard closes from either one; it needs onCreate to
     * have set both fields.
     */
    public void dismisskeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameTxt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordTxt.getWindowToken(), 0);
    }

}
