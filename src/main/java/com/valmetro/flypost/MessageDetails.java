/*
 * Shows one message, looked up by the "objectID" extra. The message is fetched synchronously, then
 * its sender is fetched in the background. Only in the sender callback are the text, sender name,
 * age, avatar and optional image attachment filled in. That callback also marks the message as
 * found by the current user and wires an options menu to throw the message away, report the
 * sender, or open a chat. Reporting calls a cloud function and then flags every message from that
 * sender as thrown away. The back button and the banner ad are set up whether or not the fetch
 * succeeds.
 */
package com.valmetro.flypost;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageDetails extends AppCompatActivity {

    /**
     * The message on screen: first created as an empty pointer from the extra, then filled in by
     * fetchIfNeeded, and later updated with the finder and thrown-away flags.
     */
    ParseObject mObj;
    /**
     * Full-screen image preview container; it is shown by zeroing its margins and hidden by
     * setting a 4000-pixel top margin.
     */
    RelativeLayout imgPreviewLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_details);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();


        TextView titleText = (TextView) findViewById(R.id.mdTitleTxt);


        // The starting intent must carry the message's objectId under the key "objectID".
        Bundle b = getIntent().getExtras();
        String message_objID;
        message_objID = b.getString("objectID");

        // Creates only a local pointer with no data; nothing is loaded until fetchIfNeeded below.
        mObj = ParseObject.createWithoutData(Configs.MESSAGES_CLASS_NAME, message_objID);


        try {
            // Synchronous fetch. If it throws, the catch at the end shows the error and none of
            // the sender-dependent views or menu handlers are set; the back button and ad below
            // are still wired.
            mObj.fetchIfNeeded();
            final ParseUser currUser = ParseUser.getCurrentUser();

            // Pointer to the sending user, which may not be loaded yet, hence the background fetch
            // that follows.
            final ParseObject userPointer = mObj.getParseObject(Configs.MESSAGES_USER_POINTER);

            // All display work and every handler except Back are set inside this callback, so the
            // options and frame buttons do nothing until the sender has loaded.
            userPointer.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                @SuppressLint("SetTextI18n")
                public void done(ParseObject user, ParseException e) {
                    if (e != null) {
                        Configs.simpleAlert(e.getMessage(), MessageDetails.this);
                        return;
                    }
                    TextView fromDateTxt = (TextView) findViewById(R.id.mdFromDateTxt);
                    // Produces text such as "from @name - Sent " followed by whatever
                    // Configs.timeAgoSinceDate returns for the message's creation time.
                    fromDateTxt.setText("from @" + user.getString(Configs.USER_USERNAME) + " - Sent " + Configs.timeAgoSinceDate(mObj.getCreatedAt()));

                    TextView msgTxt = (TextView) findViewById(R.id.mdMessageTxt);
                    msgTxt.setText(mObj.getString(Configs.MESSAGES_MESSAGE));

                    // Loads the sender's avatar file into the avatar view through the shared
                    // helper.
                    Configs.getParseImage((ImageView) findViewById(R.id.mdAvatarImg), user, Configs.USER_AVATAR);

                    final ImageView imgAttachment = (ImageView) findViewById(R.id.mdImageAttachment);
                    final Button frameButt = (Button) findViewById(R.id.mdFrameButt);
                    ParseFile msgImgFile = mObj.getParseFile(Configs.MESSAGES_IMAGE);

                    // The frame button, which opens the full-size preview, is shown only when the
                    // message has an image attached.
                    if (msgImgFile != null) {
                        frameButt.setVisibility(View.VISIBLE);

                        // Downloads the image asynchronously; on an error the attachment view is
                        // left as it was.
                        msgImgFile.getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] data, ParseException e) {
                                if (e == null) {
                                    // decodeByteArray returns null for bytes it cannot decode,
                                    // which the next check guards against.
                                    Bitmap bMap = BitmapFactory.decodeByteArray(data, 0, data.length);
                                    if (bMap != null) {
                                        imgAttachment.setImageBitmap(bMap);
                                    }
                                }
                            }
                        });


                        // Image Preview (FULL VIEW) //
                        frameButt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {  // SHOW IMAGE PREVIEW LAYOUT

                                // Showing the preview zeroes all four margins so the layout sits
                                // at its normal position instead of 4000 pixels lower.
                                imgPreviewLayout = (RelativeLayout) findViewById(R.id.mdImgPreviewLayout);

                                ViewGroup.MarginLayoutParams marg = new ViewGroup.MarginLayoutParams(imgPreviewLayout.getLayoutParams());
                                marg.setMargins(0, 0, 0, 0);

                                // Wraps the margins in fresh RelativeLayout params and applies
                                // them, replacing the view's previous params.
                                RelativeLayout.LayoutParams newParam = new RelativeLayout.LayoutParams(marg);
                                imgPreviewLayout.setLayoutParams(newParam);


                                // Hidden while the preview is open; the close handler makes it
                                // visible again.
                                frameButt.setVisibility(View.INVISIBLE);


                                ImageView imgPreview = (ImageView) findViewById(R.id.mdImagePreview);
                                // Reuses the drawable already in the attachment view, so if the
                                // download has not finished, the preview shows whatever that view
                                // currently holds.
                                imgPreview.setImageDrawable(imgAttachment.getDrawable());
                            }
                        });


                        Button cancelImgPrevButt = (Button) findViewById(R.id.mdCloseImgPrevButt);
                        cancelImgPrevButt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {  // CLOSE IMAGE PREVIEW LAYOUT

                                // Closing pushes the preview down with a 4000-pixel top margin
                                // instead of changing its visibility.
                                imgPreviewLayout = (RelativeLayout) findViewById(R.id.mdImgPreviewLayout);

                                ViewGroup.MarginLayoutParams marg = new ViewGroup.MarginLayoutParams(imgPreviewLayout.getLayoutParams());
                                marg.setMargins(0, 4000, 0, 0);

                                RelativeLayout.LayoutParams newParam = new RelativeLayout.LayoutParams(marg);
                                imgPreviewLayout.setLayoutParams(newParam);


                                frameButt.setVisibility(View.VISIBLE);

                            }
                        });


                    } else { // No Image Attached to Message
                        // With no attachment, the frame button stays hidden and no preview
                        // handlers are set.
                        frameButt.setVisibility(View.INVISIBLE);
                    }


                    // Runs every time the message is opened, so the current user overwrites any
                    // earlier finder. The save has no callback, so its result is never reported.
                    mObj.put(Configs.MESSAGES_FOUND_BY, currUser);
                    mObj.saveInBackground();


                    Button optionsButt = (Button) findViewById(R.id.mdOptionsButt);
                    optionsButt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The order of these entries must match the switch below: 0 throws the
                            // message away, 1 reports the sender, 2 opens a chat.
                            final CharSequence[] items = {"Throw message away", "Report @" + userPointer.getString(Configs.USER_USERNAME), "Contact @" + userPointer.getString(Configs.USER_USERNAME)};

                            AlertDialog.Builder messageBox = new AlertDialog.Builder(MessageDetails.this);
                            messageBox.setTitle("What do you want to do?")
                                    .setIcon(R.drawable.logo)
                                    .setItems(items, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int item) {
                                            switch (item) {

                                                case 0:
                                                    Configs.showPD("Throwing message...", MessageDetails.this);

                                                    // Throwing away sets a flag and saves; the object
                                                    // itself is not deleted.
                                                    mObj.put(Configs.MESSAGES_THROWN_AWAY, true);
                                                    mObj.saveInBackground(new SaveCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            // The progress dialog is hidden on both branches
                                                            // before any alert appears.
                                                            if (e == null) {
                                                                Configs.hidePD();

                                                                AlertDialog.Builder messageBox = new AlertDialog.Builder(MessageDetails.this);
                                                                messageBox.setMessage("This message is gone, nobody will ever find it again.").setTitle(R.string.app_name)
                                                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int id) {
                                                                                // The screen closes only after the user acknowledges
                                                                                // the alert.
                                                                                finish();
                                                                            }
                                                                        })
                                                                        .setIcon(R.drawable.logo);

                                                                messageBox.create().show();
                                                            } else {
                                                                Configs.hidePD();
                                                                Configs.simpleAlert(e.getMessage(), MessageDetails.this);
                                                            }
                                                        }

                                                    });

                                                    break;

                                                case 1:
                                                    // Reporting needs a second confirmation; Cancel
                                                    // passes a null listener, which just dismisses the
                                                    // dialog.
                                                    AlertDialog.Builder messageBox2 = new AlertDialog.Builder(MessageDetails.this);
                                                    messageBox2.setMessage("Are you sure you want to report this User?").setTitle(R.string.app_name).setIcon(R.drawable.logo)
                                                            .setNegativeButton("Cancel", null)
                                                            .setPositiveButton("Report user", new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int id) {

                                                                    Configs.showPD("Reporting User...", MessageDetails.this);
                                                                    Map<String, String> params1 = new HashMap<>();
                                                                    // The cloud function receives the sender's objectId
                                                                    // and a fixed reason text.
                                                                    params1.put("userId", userPointer.getObjectId());
                                                                    params1.put("reportMessage", "Offensive/inappropriate User");

                                                                    // On success the progress dialog is hidden, a query
                                                                    // for the sender's messages starts, and the
                                                                    // thank-you alert is shown at once without waiting
                                                                    // for that query.
                                                                    ParseCloud.callFunctionInBackground("reportUser", params1, new FunctionCallback<ParseUser>() {
                                                                        public void done(ParseUser object, ParseException e) {
                                                                            if (e == null) {
                                                                                Configs.hidePD();


                                                                                // Throw away all Messages of the reported User
                                                                                ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.MESSAGES_CLASS_NAME);
                                                                                // Matches every message whose sender pointer is this
                                                                                // user, including the one on screen.
                                                                                query.whereEqualTo(Configs.MESSAGES_USER_POINTER, userPointer);

                                                                                query.findInBackground(new FindCallback<ParseObject>() {
                                                                                    public void done(List<ParseObject> msgObjects, ParseException e) {
                                                                                        if (e == null) {
                                                                                            if (msgObjects.size() != 0) {
                                                                                                for (int i = 0; i < msgObjects.size(); i++) {

                                                                                                    ParseObject delObject = msgObjects.get(i);
                                                                                                    // Each match is flagged as thrown away and saved on
                                                                                                    // its own with no callback, so a failed save is not
                                                                                                    // reported.
                                                                                                    delObject.put(Configs.MESSAGES_THROWN_AWAY, true);
                                                                                                    delObject.saveInBackground();
                                                                                                }
                                                                                            }
                                                                                        } else {
                                                                                            // Only a query failure produces an alert here.
                                                                                            Configs.simpleAlert(e.getMessage(), MessageDetails.this);
                                                                                        }
                                                                                    }
                                                                                });

                                                                                // Shown right after the query starts, before any of
                                                                                // its results or saves arrive.
                                                                                Configs.simpleAlert("Thanks for reporting " + (userPointer.getString(Configs.USER_USERNAME) + ". We'll check it out within 24h."), MessageDetails.this);


                                                                            } else {
                                                                                Configs.hidePD();
                                                                                Configs.simpleAlert(e.getMessage(), MessageDetails.this);
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            });

                                                    messageBox2.create().show();
                                                    break;


                                                case 2:

                                                    // The sender's list of user objectIds they have
                                                    // blocked; the check below looks for the current
                                                    // user's objectId in it.
                                                    List<String> blockedByList = userPointer.getList(Configs.USER_HAS_BLOCKED);

                                                    // A sender who has blocked the current user cannot
                                                    // be contacted; otherwise the app opens the chat.
                                                    if (blockedByList.contains(currUser.getObjectId())) {

                                                        Configs.simpleAlert("Sorry, @" + userPointer.getString(Configs.USER_USERNAME) + " has blocked you. You can't chat with this user.", MessageDetails.this);

                                                    } else {

                                                        // Redirect user to Inbox
                                                        Intent intent = new Intent(MessageDetails.this, InboxActivity.class);
                                                        Bundle b = new Bundle();
                                                        // The inbox screen receives the sender's objectId
                                                        // under the key "userID".
                                                        b.putString("userID", userPointer.getObjectId());
                                                        intent.putExtras(b);

                                                        startActivity(intent);
                                                    }

                                                    break;

                                                default:
                                                    break;
                                            }
                                        }
                                    })
                                    .setNegativeButton("Cancel", null);
                            messageBox.create().show();
                        }
                    });
                }
            });


        } catch (ParseException e) {
            // Only the synchronous fetchIfNeeded can land here; errors from the background calls
            // are handled in their own callbacks.
            e.printStackTrace();
            Configs.simpleAlert(e.getMessage(), MessageDetails.this);
        }


        // Wired outside the try block, so Back works even when the message fetch failed.
        Button backButt = (Button) findViewById(R.id.mdBackButt);
        backButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });




        // Loads the banner ad with a default request, independent of the message data.
        AdRequest adRequest = new AdRequest.Builder().build();

        AdView mAdView = (AdView) findViewById(R.id.admobBanner);
        mAdView.loadAd(adRequest);


    }


}
