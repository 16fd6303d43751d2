package com.valmetro.flypost;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates a Parse account from username, password and email. It then attaches a default avatar and
 * opens Home.
 */
public class SignUp extends AppCompatActivity {

    EditText usernameTxt, passwordTxt, emailTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up);

        // orientation
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // hides action bar

        ActionBar ab = getSupportActionBar();
        ab.hide();

        // reference to Sign up text fields

        usernameTxt = (EditText) findViewById(R.id.usernameTxt2);
        passwordTxt = (EditText) findViewById(R.id.passwordTxt2);
        emailTxt = (EditText) findViewById(R.id.emailTxt2);

        // set typeface to 'em
        usernameTxt.setTypeface(Configs.titRegular);
        passwordTxt.setTypeface(Configs.titRegular);
        emailTxt.setTypeface(Configs.titRegular);

        // title
        TextView suTitleTxt = (TextView) findViewById(R.id.suTitleTxt);
        suTitleTxt.setTypeface(Configs.titSemibold);
        suTitleTxt.setText("Sign up to " + getString(R.string.app_name));

        // Sign up button

        Button signUpButt2 = (Button) findViewById(R.id.signUpButt2);
        signUpButt2.setTypeface(Configs.titSemibold);

        signUpButt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // check that the user has filled the required fields

                if (usernameTxt.getText().toString().matches("") || passwordTxt.getText().toString().matches("") || emailTxt.getText().toString().matches("")){
                    // alert message
                    String alertmessage = "You must fill all the fields to Sign Up!";
                    Configs.simpleAlert(alertmessage, SignUp.this);

                } else {

                    // show PD
                    Configs.showPD("Please wait...", SignUp.this);

                    // dismiss keyboard
                    dismisskeyboard();

                    // create the user
                    final ParseUser user = new ParseUser();

                    // CREATE NEW USER FROM THE SIGN UP FORM

                    // Set properties
                    user.setUsername(usernameTxt.getText().toString());
                    // The values are taken exactly as typed, with no trimming.
                    user.setPassword(passwordTxt.getText().toString());
                    user.setEmail(emailTxt.getText().toString());

                    // set boolean 'isReported' = false
                    user.put(Configs.USER_IS_REPORTED, false);

                    // set 'hasBlocked' as an empty array
                    List<String> hbArr = new ArrayList<String>();
                    // Set at sign-up so every new user record starts out with both fields present.
                    user.put(Configs.USER_HAS_BLOCKED, hbArr);

                    // Call the Parse signup method
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) { // means everything is fine

                                // Save default avatar to User's profile
                                Bitmap imgDef = BitmapFactory.decodeResource(getResources(), R.drawable.default_avatar);
                                ByteArrayOutputStream streamDef = new ByteArrayOutputStream();
                                // Quality 100 is the highest JPEG setting. The bundled default
                                // avatar is re-encoded on every sign-up.
                                imgDef.compress(Bitmap.CompressFormat.JPEG, 100, streamDef);
                                byte[] byteArrayDef = streamDef.toByteArray();
                                ParseFile fileDef = new ParseFile("avatar.jpg", byteArrayDef);
                                user.put(Configs.USER_AVATAR, fileDef);
                                // The avatar goes up in a second request after the account exists.
                                // Home opens without waiting for it to finish.
                                user.saveInBackground();

                                // hide PD
                                Configs.hidePD();

                                // Go to Home screen
                                Intent signUpProceedIntent = new Intent(SignUp.this, Home.class);
                                startActivity(signUpProceedIntent);
                                // Finishing means Back from Home does not return to the sign-up
                                // form.
                                finish();

                            } else { // there is some error

                                // hide PD and show alert message

                                Configs.hidePD();
                                // Parse's own message is shown as is, for example when the
                                // username or email is already taken.
                                Configs.simpleAlert(e.getMessage(), SignUp.this);

                            }

                        }
                    }); // done with the sign up

                } // else when the user has filled the form fields and tries to sign up

            }
        });


        // Terms of use

        Button touButt = (Button) findViewById(R.id.touButt);

        touButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SignUp.this, TermsOfUse.class));
            }
        });


        // dismiss button

        Button signupDismissButt = (Button) findViewById(R.id.signupDismissButt);

        signupDismissButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    } // done with onCreate


    /**
     * All three fields live in the same activity window and share one token, so the keyboard hides
     * whichever field has focus.
     */
    public void dismisskeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameTxt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(passwordTxt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(emailTxt.getWindowToken(), 0);
    }

}
