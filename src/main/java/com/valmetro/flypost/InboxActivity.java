/*
 * Shows a two-person conversation stored on a Parse backend and lets the current user send text
 * messages, block or unblock the other user, or delete the chat. onCreate reads the other user's
 * id from the intent and fetches that user synchronously. It then loads the messages with
 * queryInbox and starts a timer that repeats the query every 15 seconds on the UI thread. Messages
 * live in the Inbox class under a key made of both object ids joined in either order, and a Chats
 * row keyed the same way holds the last message. sendMessage saves to Inbox, then updates Chats
 * and calls a cloud push function. inboxArray is shared state: queryInbox replaces it, sendMessage
 * appends to it, and the inner adapter reads it for every row.
 */
package com.valmetro.flypost;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.DeleteCallback;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InboxActivity extends AppCompatActivity {
    /**
     * Messages of this conversation, oldest first. Each queryInbox result replaces it, sendMessage
     * appends to it, and InboxListAdapter reads it for count, items and rows, so it is null until
     * the first query returns.
     */
    List<ParseObject> inboxArray;
    /**
     * Latest result of a Chats lookup for this pair of users; only its first element is ever read
     * or changed.
     */
    List<ParseObject> chatsArray;

    
    Button optionsButt;
    Button sendButt;
    TextView usernameTxt;

    EditText messageTxt;
    /**
     * Copy of the text being sent, taken before the save, because dismisskeyboard clears the field
     * before the Chats update and the push message read it.
     */
    String lastMessageStr = null;

    /**
     * One Timer for the whole screen, shared by startRefreshTimer, the back button and onDestroy;
     * once cancelled, a java.util.Timer cannot schedule tasks again.
     */
    Timer refreshTimerForInboxQuery = new Timer();
    ListView iListView;
    
    
    
    MarshMallowPermission mmp = new MarshMallowPermission(this);

    /**
     * The other participant, built from the intent's id and fetched in onCreate; its objectId is
     * part of every Inbox and Chats key used here.
     */
    ParseUser userObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inbox_activity);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getSupportActionBar().hide();

        optionsButt = (Button) findViewById(R.id.inOptionsButt);
        sendButt = (Button) findViewById(R.id.inSendButt);
        usernameTxt = (TextView) findViewById(R.id.inUsernameTxt);
        messageTxt = (EditText) findViewById(R.id.inMessageTxt);
        iListView = (ListView) findViewById(R.id.inInboxListView);
        
        
        Bundle extras = getIntent().getExtras();
        // The starting intent is expected to carry the other user's object id under the "userID"
        // extra.
        String userID = extras.getString("userID");

        // createWithoutData yields an object holding only the id; username and other fields are
        // available only after the fetch below.
        userObj = (ParseUser) ParseUser.createWithoutData(Configs.USER_CLASS_NAME, userID);

        // FETCH USER AND EXECUTE queryInbox
        try {
            // Blocks the UI thread until the user is loaded. If it throws, queryInbox, the
            // username label and the refresh timer are all skipped and the catch branch disables
            // sending and options.
            userObj.fetchIfNeeded();
            queryInbox();
            usernameTxt.setText("@" + userObj.getString(Configs.USER_USERNAME));
            startRefreshTimer();
        } catch (ParseException e) {
            e.printStackTrace();
            // Without the other user there is nothing to send or choose.
            Configs.simpleAlert(e.getMessage(), InboxActivity.this);
            sendButt.setEnabled(false);
            optionsButt.setEnabled(false);
        }

        sendButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // matches("") is true only for an empty string, so text made of spaces is still
                // sent.
                if (messageTxt.getText().toString().matches("")) {
                    Configs.simpleAlert("You must type something or send a picture!", InboxActivity.this);
                } else {
                    sendMessage();
                }
            }
        });

        optionsButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ParseUser currUser = ParseUser.getCurrentUser();
                String blockTitle;
                // Object ids of users the current user has blocked; whether the other user's id is
                // in it decides if the first option reads Block or Unblock.
                final List<String> hasBlocked = currUser.getList(Configs.USER_HAS_BLOCKED);
                if (hasBlocked.contains(userObj.getObjectId())) {
                    blockTitle = "Unblock @" + userObj.getString(Configs.USER_USERNAME);
                } else {
                    blockTitle = "Block @" + userObj.getString(Configs.USER_USERNAME);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(InboxActivity.this);
                // Copy of the title for use inside the listener below.
                String finalBlockTitle = blockTitle;
                builder.setMessage("Select option")
                        .setTitle(R.string.app_name)
                        .setPositiveButton(blockTitle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // The branch is picked by comparing the button title text: the
                                // "Block @" form means the other user was not in hasBlocked when
                                // the dialog opened.
                                if (finalBlockTitle.equals("Block @" + userObj.getString(Configs.USER_USERNAME))) {
                                    // The id is added to the list, the list is written back, and
                                    // the user is saved in the background; the confirmation dialog
                                    // appears only after a successful save.
                                    hasBlocked.add(userObj.getObjectId());
                                    currUser.put(Configs.USER_HAS_BLOCKED, hasBlocked);
                                    currUser.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e != null) {
                                                Configs.simpleAlert(e.getMessage(), InboxActivity.this);
                                                return;
                                            }
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(InboxActivity.this);
                                            String message = "You've blocked this User, you will no longer get Chat messages from @"
                                                    + userObj.getString(Configs.USER_USERNAME);
                                            builder.setMessage(message).setTitle(R.string.app_name).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // After a saved block the screen closes.
                                                    finish();
                                                }
                                            }).setIcon(R.drawable.logo);
                                            builder.create().show();
                                        }
                                    });

                                } else {
                                    // remove(Object) drops the first matching id string; the list
                                    // is then saved the same way as for blocking.
                                    hasBlocked.remove(userObj.getObjectId());
                                    currUser.put(Configs.USER_HAS_BLOCKED, hasBlocked);
                                    currUser.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e != null) {
                                                Configs.simpleAlert(e.getMessage(), InboxActivity.this);
                                                return;
                                            }
                                            Configs.simpleAlert("You've unblocked @" + userObj.getString(Configs.USER_USERNAME), InboxActivity.this);
                                        }
                                    });
                                }


                            }
                        })
                        .setNegativeButton(Html.fromHtml("<font color='red'>Delete chat</font>"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(InboxActivity.this);
                                builder.setMessage("Are you sure you want to delete this Chat? @" + userObj.getString(Configs.USER_USERNAME) + " will not be able to see these messages either.")
                                        .setTitle(R.string.app_name)
                                        .setPositiveButton("Delete Chat", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // Every currently loaded Inbox message is deleted
                                                // with its own background request; each callback
                                                // only writes a log line, and none of them waits for
                                                // the others.
                                                for (int x = 0; x < inboxArray.size(); x++) {
                                                    ParseObject obj = inboxArray.get(x);
                                                    obj.deleteInBackground(new DeleteCallback() {
                                                        @Override
                                                        public void done(ParseException e) {
                                                            Log.i("log-", "DELETED INBOX ITEM: ");
                                                        }
                                                    });
                                                }
                                                // A Chats row may be keyed with the two ids in
                                                // either order, so both joins are searched.
                                                String inBoxIDLoginUser = ParseUser.getCurrentUser().getObjectId() + userObj.getObjectId();
                                                String inBoxIDSelectedUser = userObj.getObjectId() + ParseUser.getCurrentUser().getObjectId();
                                                ParseQuery<ParseObject> q = ParseQuery.getQuery(Configs.CHATS_CLASS_NAME);
                                                String[] array = {inBoxIDLoginUser, inBoxIDSelectedUser};
                                                q.whereContainedIn(Configs.CHATS_ID, Arrays.asList(array));
                                                q.findInBackground(new FindCallback<ParseObject>() {
                                                    @Override
                                                    public void done(List<ParseObject> arr, ParseException e) {
                                                        if (e == null) {
                                                            chatsArray = arr;
                                                            // Before the first message there is no
                                                            // chat row to delete.
                                                            if (chatsArray.size() == 0) {
                                                                finish();
                                                                return;
                                                            }
                                                            // Only the first matching Chats row is deleted, and
                                                            // the screen closes once that delete succeeds.
                                                            ParseObject obj = chatsArray.get(0);
                                                            obj.deleteInBackground(new DeleteCallback() {
                                                                @Override
                                                                public void done(ParseException e) {
                                                                    if (e == null) {
                                                                        Log.i("log-","CHAT DELETED IN 'Chats' CLASS");
                                                                        finish();
                                                                    }
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            }
                                        }).setIcon(R.drawable.logo);
                                builder.create().show();
                            }
                        })
                        .setNeutralButton("Cancel", null)
                        .setIcon(R.drawable.logo);
                builder.create().show();
            }
        });

        Button backButt = (Button) findViewById(R.id.inBackButt);
        backButt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The polling timer is stopped before the screen closes so its task does not keep
                // queueing queries.
                refreshTimerForInboxQuery.cancel();
                finish();
            }
        });

        AdView adView = (AdView) this.findViewById(R.id.admobBanner);
        // Loads a default ad request into the banner view of this layout.
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling also stops when the screen closes without the back button.
        refreshTimerForInboxQuery.cancel();
    }

    /**
     * TimerTask.run executes on the Timer's own background thread, so the query is posted to the
     * UI thread with runOnUiThread. The first run comes 15000 ms after this call, then one every
     * 15000 ms until the timer is cancelled.
     */
    void startRefreshTimer(){
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        queryInbox();
                    }
                });
            }
        };

        refreshTimerForInboxQuery.scheduleAtFixedRate(tt,15*1000, 15*1000);
    }

    void queryInbox() {
        ParseUser currUser = ParseUser.getCurrentUser();
        // sendMessage stores the sender's id followed by the receiver's, so each side's messages
        // carry opposite orders. For example, with current id A1 and other id B2, own messages
        // have key A1B2 and the other user's have B2A1; whereContainedIn matches both.
        String loginUserID = currUser.getObjectId() + userObj.getObjectId();
        String selectedUserID = userObj.getObjectId() + currUser.getObjectId();

        ParseQuery<ParseObject> q = ParseQuery.getQuery(Configs.INBOX_CLASS_NAME);
        String[] array = {loginUserID, selectedUserID};
        q.whereContainedIn(Configs.INBOX_INBOX_ID, Arrays.asList(array));
        // Ascending creation time puts the oldest message first and the newest at the bottom of
        // the list.
        q.orderByAscending(Configs.INBOX_CREATED_AT);
        q.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> arr, ParseException e) {
                if (e == null) {
                    // The list is replaced wholesale on each poll, so messages appended locally by
                    // sendMessage are superseded by the server copy.
                    inboxArray = arr;
                    if (inboxArray.size() != 0) {
                            // Each non-empty result schedules a Timer that reapplies the
                            // bottom-scroll settings once after 1.5 s on the UI thread, then ends.
                            final Timer t = new Timer();
                            TimerTask tt = new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollListViewToBottom();
                                        }
                                    });
                                    t.cancel();
                                }
                            };
                            // The scroll task fires once, 1500 ms after scheduling, and then
                            // cancels its own timer.
                            t.schedule(tt, 1500);
                    }
                    // A new adapter on every result rebuilds all rows from the fresh inboxArray.
                    InboxListAdapter adapter = new InboxListAdapter(InboxActivity.this, inboxArray);
                    iListView.setAdapter(adapter);

                } else {
                    // Any failed query, including each timed poll, shows an alert.
                    Configs.simpleAlert(e.getMessage(), InboxActivity.this);
                }
            }
        });
    }

    /**
     * ALWAYS_SCROLL makes the list jump to its last row whenever its data changes, and
     * stackFromBottom anchors the rows to the bottom edge; calling this again just sets the same
     * values.
     */
    void scrollListViewToBottom() {
        iListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        iListView.setStackFromBottom(true);
    }

    void sendMessage() {
        // The progress dialog is hidden in both branches of the save callback.
        Configs.showPD("Sending...", InboxActivity.this);
        final ParseObject iObj = new ParseObject(Configs.INBOX_CLASS_NAME);
        final ParseUser currUser = ParseUser.getCurrentUser();
        iObj.put(Configs.INBOX_SENDER, currUser);
        iObj.put(Configs.INBOX_RECEIVER, userObj);
        // The Inbox key is sender id followed by receiver id, the order queryInbox expects for
        // each side.
        iObj.put(Configs.INBOX_INBOX_ID, currUser.getObjectId() + userObj.getObjectId());
        iObj.put(Configs.INBOX_MESSAGE, messageTxt.getText().toString());
        // Taken from the field before the background save, because the field is cleared in the
        // callback.
        lastMessageStr = messageTxt.getText().toString();
        iObj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Configs.hidePD();
                    // Also clears the message field, which is why lastMessageStr holds the text
                    // from here on.
                    dismisskeyboard();
                    
                    // Runs its own background query and save; nothing below waits for it.
                    saveLastMessageInChats();
                    
                    // The saved object is appended locally instead of re-querying; getCount reads
                    // inboxArray directly, so invalidateViews redraws the rows with the new size.
                    inboxArray.add(iObj);
                    iListView.invalidateViews();
                    iListView.refreshDrawableState();

                    scrollListViewToBottom();

                    // Push text is "@", the sender's username, then "':" and a line break,
                    // followed by a space and the sent text.
                    String pushMessage = "@" + currUser.getString(Configs.USER_USERNAME) + "':\n " + lastMessageStr;
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // The "pushAndroid" cloud function receives the recipient's object id under
                    // "someKey" and the text under "data"; its reply is only logged.
                    params.put("someKey", userObj.getObjectId());
                    params.put("data", pushMessage);
                    ParseCloud.callFunctionInBackground("pushAndroid", params, new FunctionCallback<String>() {
                        @Override
                        public void done(String s, ParseException e) {
                            if (e == null) {
                                Log.i("log-", "PUSH SENT TO: " + userObj.getString(Configs.USER_USERNAME) + "\nMESSAGE: " + pushMessage);
                            } else {
                                Configs.simpleAlert(e.getMessage(), InboxActivity.this);
                            }
                        }
                    });
                } else {
                    Configs.hidePD();
                    Configs.simpleAlert(e.getMessage(), InboxActivity.this);
                }
            }
        });

    }

    /**
     * Finds the pair's Chats row with either key order, reuses the first one found or creates a
     * new one, then writes the last message, both user pointers and the key. Each send therefore
     * leaves the row described from the sender's side.
     */
    void saveLastMessageInChats(){
        final ParseUser currUser = ParseUser.getCurrentUser();
        String chatID1 = currUser.getObjectId() + userObj.getObjectId();
        String chatID2 = userObj.getObjectId() + currUser.getObjectId();
        ParseQuery<ParseObject> q = ParseQuery.getQuery(Configs.CHATS_CLASS_NAME);
        String[] array = {chatID1, chatID2};
        q.whereContainedIn(Configs.CHATS_ID, Arrays.asList(array));
        q.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> arr, ParseException e) {
                if (e == null) {
                    chatsArray = arr;
                    // Reuse the existing chat entry, otherwise create a new one
                    ParseObject obj = new ParseObject(Configs.CHATS_CLASS_NAME);
                    if (chatsArray.size() != 0) {
                        obj = chatsArray.get(0);
                    }
                    Log.i("log-", "CHATS ARRAY: " + chatsArray);
                    obj.put(Configs.CHATS_LAST_MESSAGE, lastMessageStr);
                    obj.put(Configs.CHATS_USER_POINTER, currUser);
                    obj.put(Configs.CHATS_OTHER_USER, userObj);
                    // The key is rewritten as current id plus other id, even when the row was
                    // found under the reversed order.
                    obj.put(Configs.CHATS_ID, currUser.getObjectId() + userObj.getObjectId());
                    obj.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                Log.i("log-", "LAST MESS SAVED: " + lastMessageStr);
                            } else {
                                Configs.simpleAlert(e.getMessage(), InboxActivity.this);
                            }
                        }
                    });
                } else {
                    Configs.simpleAlert(e.getMessage(), InboxActivity.this);
                }
            }
        });
    }
    
    //    DISMISS KEYBOARD
    public void dismisskeyboard() {
        // Hides the soft keyboard attached to the message field's window and then empties the
        // field, so callers must read its text first.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageTxt.getWindowToken(), 0);
        messageTxt.setText("");
    }

    /**
     * Rows, count and items all come from the outer inboxArray; the constructor keeps only the
     * context, which is used to inflate cells.
     */
    class InboxListAdapter extends BaseAdapter {
        private Context context;
        public InboxListAdapter(Context context, List<ParseObject> pobjects) {
            this.context = context;
        }



        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled cell is reused as is; only a missing one is inflated from cell_inbox.
            if (view == null) {
                LayoutInflater iInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = iInflater.inflate(R.layout.cell_inbox, null);
            }

            final ParseObject iObj = inboxArray.get(position);
            final ParseUser currUser = ParseUser.getCurrentUser();
            final RelativeLayout senderCell = (RelativeLayout) view.findViewById(R.id.senderCell);
            final RelativeLayout receiverCell = (RelativeLayout) view.findViewById(R.id.receiverCell);

            final View finalCell = view;
            // The tag marks which message this cell currently shows, so a late fetch callback can
            // tell whether the view has since been recycled for another row.
            finalCell.setTag(iObj);
            // The cell is filled only after the sender user has been loaded in the background, and
            // only while its tag still names this message.
            iObj.getParseObject(Configs.INBOX_SENDER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @SuppressLint("SetTextI18n")
                @Override
                public void done(final ParseObject pObject, ParseException e) {
                    // Reference comparison: the callback returns early on an error or when the
                    // cell's tag is now a different message object.
                    if (e != null || finalCell.getTag() != iObj) {
                        return;
                    }
                    String senderUsername = pObject.getString(Configs.USER_USERNAME);
                    String currUserUsername = currUser.getString(Configs.USER_USERNAME);

                    // Own messages are shown in senderCell and the other user's in receiverCell;
                    // the unused panel is made INVISIBLE, so it still takes up layout space.
                    if (senderUsername.equals(currUserUsername)) {
                        senderCell.setVisibility(View.VISIBLE);
                        receiverCell.setVisibility(View.INVISIBLE);

                        TextView sUsername = (TextView) finalCell.findViewById(R.id.sUsernameTxt);
                        sUsername.setText("@" + pObject.getString(Configs.USER_USERNAME));

                        TextView mess = (TextView) finalCell.findViewById(R.id.sMessTxt);
                        mess.setText(iObj.getString(Configs.INBOX_MESSAGE));

                        TextView dateTxt = (TextView) finalCell.findViewById(R.id.sDateTxt);
                        // The date label shows the message's creation time converted by
                        // Configs.timeAgoSinceDate.
                        dateTxt.setText(Configs.timeAgoSinceDate(iObj.getCreatedAt()));

                        final ImageView anImage = (ImageView) finalCell.findViewById(R.id.sAvatarImg);
                        // The sender's avatar file is downloaded in the background;
                        // decodeByteArray returns null for bytes it cannot decode, and then the
                        // image view is left unchanged.
                        ParseFile file = (ParseFile) pObject.get(Configs.USER_AVATAR);
                        file.getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] pictureByteArray, ParseException e) {
                                if (e == null) {
                                    Bitmap userAvatar = BitmapFactory.decodeByteArray(pictureByteArray, 0, pictureByteArray.length);
                                    if (userAvatar != null) {
                                        anImage.setImageBitmap(userAvatar);
                                    }
                                }
                            }
                        });

                    } else {
                        senderCell.setVisibility(View.INVISIBLE);
                        receiverCell.setVisibility(View.VISIBLE);

                        TextView rUsername = (TextView) finalCell.findViewById(R.id.rUsernameTxt);
                        rUsername.setText("@" + pObject.getString(Configs.USER_USERNAME));

                        TextView rMess = (TextView) finalCell.findViewById(R.id.rMessTxt);
                        rMess.setText(iObj.getString(Configs.INBOX_MESSAGE));

                        TextView rDateTxt = (TextView) finalCell.findViewById(R.id.rDateTxt);
                        rDateTxt.setText(Configs.timeAgoSinceDate(iObj.getCreatedAt()));

                        final ImageView anImage = (ImageView) finalCell.findViewById(R.id.rAvatarImg);
                        // Same avatar loading as the sender branch, into the receiver cell's image
                        // view.
                        ParseFile file = (ParseFile) pObject.get(Configs.USER_AVATAR);
                        file.getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] pictureByteArray, ParseException e) {
                                if (e == null) {
                                    Bitmap userAvatar = BitmapFactory.decodeByteArray(pictureByteArray, 0, pictureByteArray.length);
                                    if (userAvatar != null) {
                                        anImage.setImageBitmap(userAvatar);
                                    }
                                }
                            }
                        });
                    }

                }
            });


            return view;
        }

        @Override
        public long getItemId(int i) {
            // The row id is simply the position.
            return i;
        }

        @Override
        public Object getItem(int i) {
            // Returns the message at index i of the shared inboxArray.
            return inboxArray.get(i);
        }

        @Override
        public int getCount() {
            // The row count follows inboxArray, so appending to it and redrawing is enough to show
            // a new message.
            return inboxArray.size();
        }

    }

}
