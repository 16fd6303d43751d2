/*
 * Lists every message the signed-in user has sent, newest first, each row with its text and a
 * status line. onCreate locks portrait, hides the action bar and queries once, so unlike the
 * found-messages screen the list is not fetched again when the activity returns to view. On
 * success the callback stores the results in sentMessArray and sets a new adapter whose rows read
 * from that field; on failure it calls Configs.hidePD and shows the error text in an alert.
 */
package com.valmetro.flypost;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class SentMessages extends AppCompatActivity {

    /**
     * Set only by a successful query; the adapter reads it for both the row count and each row's
     * message.
     */
    List<ParseObject> sentMessArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sent_messages);

        // orientation
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // hides action bar

        ActionBar ab = getSupportActionBar();
        ab.hide();

        TextView sentTitleTxt = (TextView) findViewById(R.id.sentTitleTxt);

        // query sent messages from DB
        querySentMessages();

        Button sentBackButt = (Button) findViewById(R.id.sentBackButt);
        sentBackButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }



    /**
     * Matches messages whose sender pointer equals the current user, with no filter on found or
     * thrown-away status, so thrown-away messages stay listed with a marker.
     */
    void querySentMessages() {

        // current user
        ParseUser cu = ParseUser.getCurrentUser();

        // show PD
        Configs.showPD("Please wait...", SentMessages.this);
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.MESSAGES_CLASS_NAME);
        query.whereEqualTo(Configs.MESSAGES_USER_POINTER, cu);
        query.orderByDescending(Configs.MESSAGES_CREATED_AT);
        query.findInBackground(new FindCallback<ParseObject>() {
                                   @Override
                                   public void done(List<ParseObject> objects, ParseException e) {
                                       // The adapter class is declared inside this branch so it
                                       // can only be built once the results are in sentMessArray.
                                       if (e == null) {

                                           sentMessArray = objects;

                                           // hide PD
                                           Configs.hidePD();

                                           class ListAdapter extends BaseAdapter {
                                               private Context context;

                                               @Override
                                               public long getItemId(int position) {
                                                   // The row id is just the position, since rows have
                                                   // no separate numeric key.
                                                   return position;
                                               }

                                               @Override
                                               public int getCount() {
                                                   return sentMessArray.size();
                                               }

                                               @Override
                                               public Object getItem(int i) {
                                                   return sentMessArray.get(i);
                                               }

                                               public ListAdapter(Context context, List<ParseObject> objects) {
                                                   super();
                                                   this.context = context;
                                               }

                                               @Override
                                               public View getView(int position, View cell, ViewGroup viewGroup) {
                                                   // A recycled cell may still show an earlier row;
                                                   // both text views are set again on every call, so no
                                                   // old text is left behind.
                                                   if (cell == null) {
                                                       LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(LAYOUT_INFLATER_SERVICE);
                                                       cell = inflater.inflate(R.layout.cell_sent_message, null);
                                                   }

                                                   ParseObject message = sentMessArray.get(position);

                                                   TextView csmMessTxt = (TextView) cell.findViewById(R.id.csmMessTxt);
                                                   csmMessTxt.setText(message.getString(Configs.MESSAGES_MESSAGE));

                                                   TextView csmInfoTxt = (TextView) cell.findViewById(R.id.csmInfoTxt);

                                                   // found status
                                                   String found = "Not found yet";
                                                   // Any non-null found-by value counts as found;
                                                   // WriteMessage creates messages without this field,
                                                   // so new ones read "Not found yet".
                                                   if (message.get(Configs.MESSAGES_FOUND_BY) != null){
                                                       found = "Found!";
                                                   }

                                                   // thrown away status
                                                   String thrown = "";
                                                   // Only a true flag adds the marker, so thrown is
                                                   // empty for messages still in play.
                                                   if (message.getBoolean(Configs.MESSAGES_THROWN_AWAY)){
                                                       thrown = " • Thrown away :(";
                                                   }

                                                   // date created
                                                   String dateSent = Configs.timeAgoSinceDate(message.getCreatedAt());

                                                   // Example: a message found and then thrown away
                                                   // shows "<age> • Found! • Thrown away :(", one
                                                   // neither found nor thrown shows "<age> • Not found
                                                   // yet", where <age> is timeAgoSinceDate's text for
                                                   // the creation date.
                                                   csmInfoTxt.setText(dateSent + " • " + found + thrown);

                                                   // done
                                                   return cell;
                                               }
                                           }


                                           // assign the adapter to the ListView

                                           ListView myList = (ListView) findViewById(R.id.sentMessListView);
                                           // The adapter is created after sentMessArray has been
                                           // assigned, so getCount never sees the field before the
                                           // results are stored.
                                           myList.setAdapter(new ListAdapter(SentMessages.this, sentMessArray));

                                       } else {
                                           // hide PD
                                           Configs.hidePD();

                                           // alert message
                                           Configs.simpleAlert(e.getMessage(), SentMessages.this);
                                       }
                                   }
                               }
        );

    }

}
