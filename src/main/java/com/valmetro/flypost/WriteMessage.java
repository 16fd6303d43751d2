/*
 * Composes a message with text, an optional picture and a location, and saves it as a new object
 * in the messages class. The location comes from the static Configs.chosenLocation, which this
 * class only checks and clears, and the map button opens MapScreen. A picture comes either from
 * the camera, which writes to a fixed file, or from the gallery. onActivityResult decodes it,
 * rotates camera shots by their EXIF tag, scales it and places it in imageAttachment, which then
 * serves as the attachment store for sending. After a successful save the location, picture and
 * text are all reset.
 */
package com.valmetro.flypost;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class WriteMessage extends AppCompatActivity {

    /**
     * Where the camera saves its photo. A CAMERA result reads the photo back from this file, also
     * in an activity created anew while the camera was open.
     */
    File file = new File(Environment.getExternalStorageDirectory(), "image.jpg");
    /**
     * Its text is validated and saved on send, and cleared after a successful save.
     */
    EditText messageTxt;
    /**
     * Holds the only copy of the chosen picture; on send, a non-null drawable is what marks an
     * attachment.
     */
    ImageView imageAttachment;

    // request code for pics
    int CAMERA = 0, GALLERY = 1;

    // Uri for camera pics
    Uri imageURI;

    // Marshmallow permissions
    MarshMallowPermission mmp = new MarshMallowPermission(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.write_message);

        // orientation
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // hidden action bar
        ActionBar ab = getSupportActionBar();
        ab.hide();

        // Read external storage permission
        if (!mmp.checkPermissionForReadExternalStorage()){
            // The result of this request isn't awaited; the gallery option checks the permission
            // again before it opens the picker.
            mmp.requestPermissionForReadExternalStorage();
        }

        // Title
        TextView wTitleTxt = findViewById(R.id.wTitleTxt);

        // Message text box

        messageTxt = findViewById(R.id.wMessageTxt);

        // image attachment

        imageAttachment = findViewById(R.id.wImageAttachment);

        // Tabs

        Button tab_one = findViewById(R.id.tab_one);
        Button tab_three = findViewById(R.id.tab_three);

        // Starts Home without finishing this activity, so this screen stays on the back stack.
        tab_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goHomeIntent = new Intent(WriteMessage.this, Home.class);
                startActivity(goHomeIntent);
            }
        });

        // Like the Home tab, Account is started without finishing this activity.
        tab_three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goAccountIntent = new Intent(WriteMessage.this, Account.class);
                startActivity(goAccountIntent);
            }
        });


        // ***** Pick an image for the message

        Button wImgFrameButt = findViewById(R.id.wImgFrameButt);

        wImgFrameButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final AlertDialog.Builder listDialog = new AlertDialog.Builder(WriteMessage.this);
                // The order of these items fixes the index seen in the click handler: 0 for the
                // camera, 1 for the gallery.
                final CharSequence[] items = {"Take a picture", "Pick from Gallery"};
                listDialog.setTitle("SELECT SOURCE")
                        .setIcon(R.drawable.logo)
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int index) {
                                switch (index) {
                                    case 0:
                                        // "Take a Picture"
                                        if (!mmp.checkPermissionForCamera()) {
                                            // Without the permission the tap only asks for it; the
                                            // camera opens on a later choice once it has been
                                            // granted.
                                            mmp.requestPermissionForCamera();
                                        } else {

                                            // open camera
                                            openCamera();

                                        }
                                        break;
                                    case 1:
                                        // "Pick from Gallery"

                                        if (!mmp.checkPermissionForReadExternalStorage()){
                                            // As with the camera, a missing permission only
                                            // triggers the request and the gallery stays closed
                                            // for this tap.
                                            mmp.requestPermissionForReadExternalStorage();
                                        } else {


                                            // open gallery
                                            openGallery();

                                        }
                                        break;
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null);
                // Cancel has no listener, so it just closes the dialog with nothing picked.
                listDialog.create().show();


            }
        });


        // ***** Open Map Screen

        Button openMapButt = (Button) findViewById(R.id.wOpenMapButt);

        openMapButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // MapScreen is started without a result request, so nothing comes back through
                // onActivityResult; the send step reads Configs.chosenLocation instead.
                dismissKeyboard();

                Intent gotoMapIntent = new Intent(WriteMessage.this, MapScreen.class);
                startActivity(gotoMapIntent);

            }
        });


        // ***** SEND MESSAGE

        Button sendMessButt = (Button) findViewById(R.id.wSendMessButt);
        // Checks run in order: empty or placeholder text alerts first, then a missing location,
        // and only when both pass is anything saved. Example: text "Hi" with no location shows the
        // location alert and saves nothing.
        sendMessButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // check that the message is not the default text and it's not empty
                if (messageTxt.getText().toString().matches("Write your message...") || messageTxt.getText().toString().matches("") ) {

                    // alert message

                    Configs.simpleAlert("You need to write something!", WriteMessage.this);

                } else {

                    // check that a location has been chosen
                    if (Configs.chosenLocation == null){

                        // alert message
                        Configs.simpleAlert("You need to choose a location for your message!", WriteMessage.this);

                    } else if (Configs.chosenLocation != null && !messageTxt.getText().toString().matches("")) {

                        // show PD
                        Configs.showPD("Sending message...", WriteMessage.this);

                        // dismiss keyboard
                        dismissKeyboard();

                        // current user as the message's sender
                        ParseUser cu = ParseUser.getCurrentUser();

                        // chosen location of the message
                        ParseGeoPoint userLocation = new ParseGeoPoint(Configs.chosenLocation.getLatitude(), Configs.chosenLocation.getLongitude());

                        // Found-by is left unset, so the message reads as not found until that
                        // field is filled; thrown-away starts false, which the found-messages
                        // query requires.
                        ParseObject createMessage = new ParseObject(Configs.MESSAGES_CLASS_NAME);
                        createMessage.put(Configs.MESSAGES_LOCATION, userLocation);
                        createMessage.put(Configs.MESSAGES_MESSAGE, messageTxt.getText().toString());
                        createMessage.put(Configs.MESSAGES_THROWN_AWAY, false);
                        createMessage.put(Configs.MESSAGES_USER_POINTER, cu);

                        // image attachment if it has been set
                        if (imageAttachment.getDrawable() != null){

                            // attach the image
                            Configs.saveParseImage(imageAttachment, createMessage, Configs.MESSAGES_IMAGE);

                        }

                        // Controls are reset only in the success branch, so after a failed save
                        // the text, picture and location remain for another try.
                        createMessage.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                if (e == null){

                                    // hide PD
                                    Configs.hidePD();

                                    // play sound
                                    try {
                                        // A sound failure is only logged, so the alert and the
                                        // resets below still run.
                                        Configs.playSound("whoosh.wav", false, WriteMessage.this);
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                    }

                                    // alert message
                                    String alertMess = "Wow! Your message has been sent and is flying around the area you chose, hopefully somebody will find it soon and will get in touch with you.\nPlease be aware that it may also get thrown away, like a message in a bottle, you never know :)";
                                    Configs.simpleAlert(alertMess, WriteMessage.this);

                                    // reset Config.chosenLocation
                                    Configs.chosenLocation = null;

                                    // reset values of controls

                                    imageAttachment.setImageDrawable(null);
                                    // chosenLocation was reset above, so the next send needs a new
                                    // location. The cleared drawable leaves getDrawable null, so no
                                    // attachment is added.
                                    messageTxt.setText("");




                                } else { // something went wrong

                                    // hide PD
                                    Configs.hidePD();

                                    // alert message
                                    Configs.simpleAlert(e.getMessage(), WriteMessage.this);

                                }
                            }
                        });

                    }

                }

            }
        });


    } // onCreate


    // ***** Methods for attaching an image to the message

    public void openCamera() {
        // With EXTRA_OUTPUT set, the camera writes the full photo to imageURI rather than
        // returning it in the result intent, which is why the CAMERA branch reads the file.
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Always the same file, so each new photo overwrites the last one. The authority must
        // match the provider declared for package name plus ".provider".
        imageURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
        // The request code CAMERA (0) is what onActivityResult uses to tell this result from a
        // GALLERY (1) one.
        startActivityForResult(cameraIntent, CAMERA);
    }

    public void openGallery(){
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser lets the user pick any app that can return an image; the chosen content URI
        // comes back through data.getData().
        startActivityForResult(Intent.createChooser(intent, "Select Image"), GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick returns a code other than RESULT_OK, which leaves the current
        // attachment unchanged.
        if (resultCode == RESULT_OK) {

            // resulting bitmap, null if it couldn't be loaded
            Bitmap bitmap = null;

            // camera
            if (requestCode == CAMERA) {

                try {

                    ExifInterface exif = new ExifInterface(file.getPath());
                    // The three rotated orientations map to 90, 180 or 270 degrees; any other
                    // value, including a missing tag read as 1, leaves rotate at 0.
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);  // Default orientation if no information is there.
                    int rotate = 0;
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            rotate = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            rotate = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            rotate = 270;
                            break;
                    }
                    Log.i("log-", "ORIENTATION: "+orientation);
                    // Example: ROTATE_90 on a 4000×3000 shot yields a 3000×4000 bitmap turned 90
                    // degrees clockwise.
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    FileInputStream stream = new FileInputStream(file);
                    // The file is decoded at full size before rotating; an OutOfMemoryError is
                    // caught alongside IOException and leaves bitmap null.
                    Bitmap decoded = BitmapFactory.decodeStream(stream,null,null);
                    stream.close();
                    // The last argument turns on filtering while the matrix is applied to the
                    // pixels.
                    bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                } catch (IOException | OutOfMemoryError e) {
                    Log.i("log-", e.getMessage());
                }
            } else if (requestCode == GALLERY) { // gallery

                try {
                    // Loads the chosen content URI as stored, with no EXIF rotation step like the
                    // camera branch has.
                    bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            // scale image to avoid problems
            int height = 600;
            // 600 is passed as the maximum size, bounding the bitmap before it is shown and later
            // saved with the message.
            bitmap = Configs.scaleBitmapToMaxSize(height, bitmap);

            // set the image to ImageView
            imageAttachment.setImageBitmap(bitmap);

        }
    }


    // ***** Dismiss keyboard

    void dismissKeyboard() {

        // Hiding with the message box's window token closes the soft keyboard for the whole
        // window.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageTxt.getWindowToken(), 0);

    }


}
