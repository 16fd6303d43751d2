/*
 * Lets the signed-in Parse user change their username, email and avatar. onCreate copies the
 * user's current values into the two fields and the image view. Tapping the avatar either asks for
 * storage permission or opens an image chooser. onActivityResult then decodes the picked image,
 * scales it and shows it in avatarImg. Save checks that both fields are filled, writes the field
 * texts and the image view onto the same user object, and saves it in the background. On success
 * the screen closes; on failure it stays open with the server's message.
 */
package com.valmetro.flypost;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.IOException;

/**
 * Edits the current user's username, email and avatar. Account reloads them in onStart, so it
 * shows the changes once this screen closes.
 */
public class EditProfile extends AppCompatActivity {

    /**
     * Filled in onCreate and read later by the Save handler and dismisskeyboard. Both of those
     * therefore depend on onCreate having run first.
     */
    EditText usernameTxt, emailTxt;
    /**
     * Like WriteMessage's attachment, this view also stores the avatar: whatever it shows when
     * Save is pressed gets uploaded.
     */
    ImageView avatarImg;

    // request code for pics
    int GALLERY = 1;

    // Marshmallow permissions
    MarshMallowPermission mmp = new MarshMallowPermission(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_profile);

        // orientation
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // hides action bar

        ActionBar ab = getSupportActionBar();
        ab.hide();

        // Captured once and shared by the Save handler, which puts the edited values into this
        // same object before saving it.
        final ParseUser currUser = ParseUser.getCurrentUser();

        avatarImg = (ImageView) findViewById(R.id.epAvatarImg);
        Configs.getParseImage(avatarImg, currUser, Configs.USER_AVATAR);

        usernameTxt = (EditText) findViewById(R.id.epUsernameTxt);
        emailTxt = (EditText) findViewById(R.id.epEmailTxt);
        usernameTxt.setTypeface(Configs.titRegular);
        emailTxt.setTypeface(Configs.titRegular);
        // A missing field comes back as null, and TextView shows null as empty text. Saving would
        // then stop at the empty-field alert below.
        usernameTxt.setText(currUser.getString(Configs.USER_USERNAME));
        emailTxt.setText(currUser.getString(Configs.USER_EMAIL));

        // ***** Pick a new avatar from the gallery

        avatarImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the permission a tap only requests it. Nothing here reacts to the
                // permission result, so the user must tap again to open the chooser.
                if (!mmp.checkPermissionForReadExternalStorage()) {
                    mmp.requestPermissionForReadExternalStorage();
                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    // GALLERY (1) is the request code that onActivityResult checks before it reads
                    // the returned image.
                    startActivityForResult(Intent.createChooser(intent, "Select Image"), GALLERY);
                }
            }
        });

        // ***** Save profile

        Button saveButt = (Button) findViewById(R.id.epSaveButt);
        saveButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // matches("") is true only for a completely empty string, so a field holding just
                // spaces still passes and is sent to the server.
                if (usernameTxt.getText().toString().matches("") || emailTxt.getText().toString().matches("")) {
                    Configs.simpleAlert("You must fill all the fields to save your profile!", EditProfile.this);

                } else {

                    // show PD
                    Configs.showPD("Saving profile...", EditProfile.this);

                    // dismiss keyboard
                    dismisskeyboard();

                    currUser.put(Configs.USER_USERNAME, usernameTxt.getText().toString());
                    currUser.put(Configs.USER_EMAIL, emailTxt.getText().toString());
                    // All three values are put on the user before the one saveInBackground call,
                    // so they go to the server together.
                    Configs.saveParseImage(avatarImg, currUser, Configs.USER_AVATAR);

                    currUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            // hide PD
                            Configs.hidePD();

                            // Configs.hidePD runs before this branch, so the progress dialog
                            // closes whether the save succeeded or failed.
                            if (e == null) {
                                finish();
                            } else { // e.g. a username or email that is already taken
                                Configs.simpleAlert(e.getMessage(), EditProfile.this);
                            }
                        }
                    });
                }
            }
        });

        // back button

        Button backButt = (Button) findViewById(R.id.epBackButt);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick leaves the current avatar unchanged.
        if (resultCode == RESULT_OK && requestCode == GALLERY) {
            try {
                // data.getData() is the content URI chosen in the picker. If it can't be read, the
                // IOException is only printed and the avatar keeps its previous image.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                // AccountTest expects a 100 x 100 pick to end up stored 300 px wide, so pictures
                // smaller than 300 are scaled up as well as down.
                avatarImg.setImageBitmap(Configs.scaleBitmapToMaxSize(300, bitmap));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Both fields' window tokens are passed in turn, so the keyboard closes whichever field had
     * focus. The call needs usernameTxt and emailTxt to be set already.
     */
    public void dismisskeyboard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameTxt.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(emailTxt.getWindowToken(), 0);
    }

}
