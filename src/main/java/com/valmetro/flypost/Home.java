/*
 * Lists the unread messages near the device. Each time the screen starts, queryNearbyMessages
 * takes the device's last known location, or Configs.DEFAULT_LOCATION when there is none. It then
 * asks Parse in the background for messages within range that are not thrown away, not found and
 * not sent by the current user. On success the results replace nearbyMessagesArray, and a new
 * adapter and click listener are installed, both reading that shared list. A row tap passes the
 * message's object id to MessageDetails. The two tabs open WriteMessage and Account.
 */
package com.valmetro.flypost;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * Lists the messages near the device that nobody has found or thrown away yet, except the current
 * user's own. Tapping a row opens MessageDetails for that message.
 */
public class Home extends AppCompatActivity {

    /**
     * Null until the first query succeeds, then replaced by each successful query. The adapter and
     * the click listener read this field whenever they are used, so they always see the latest
     * results.
     */
    List<ParseObject> nearbyMessagesArray;

    // Marshmallow permissions
    MarshMallowPermission mmp = new MarshMallowPermission(this);

    /**
     * The query runs here so the list is fresh each time the screen becomes visible again, for
     * example without the message just read.
     */
    @Override
    protected void onStart() {
        // onStart also follows onCreate on the first launch, so this is where the very first query
        // runs as well.
        super.onStart();

        //query messages
        queryNearbyMessages();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // orientation
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // hides action bar

        ActionBar ab = getSupportActionBar();
        ab.hide();

        // Location permission, used here and by MapScreen
        if (!mmp.checkPermissionForLocation()) {
            // The request is asynchronous, so a query that runs before the user answers finds no
            // permission and falls back to the default location.
            mmp.requestPermissionForLocation();
        }

        // Tabs

        Button tab_two = findViewById(R.id.tab_two);
        Button tab_three = findViewById(R.id.tab_three);

        tab_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent writeMessageIntent = new Intent(Home.this, WriteMessage.class);
                startActivity(writeMessageIntent);
            }
        });

        tab_three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goAccountIntent = new Intent(Home.this, Account.class);
                startActivity(goAccountIntent);
            }
        });

    }

    /**
     * The device's last known location from any enabled provider, or null when there is none or
     * the location permission is missing.
     */
    Location getDeviceLocation() {
        // Checked first because LocationManager throws a SecurityException when the location
        // permission is missing.
        if (!mmp.checkPermissionForLocation()) {
            return null;
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers. The first non-null last-known fix is
        // used, whatever its age or accuracy.
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    void queryNearbyMessages() {

        // current user
        ParseUser cu = ParseUser.getCurrentUser();

        // device location, or the default one
        ParseGeoPoint point = new ParseGeoPoint(Configs.DEFAULT_LOCATION.latitude, Configs.DEFAULT_LOCATION.longitude);
        Location location = getDeviceLocation();
        // With no fix the default point stays, so the query still runs, just around
        // Configs.DEFAULT_LOCATION instead of the device.
        if (location != null) {
            point = new ParseGeoPoint(location.getLatitude(), location.getLongitude());
        }

        // Shown before the query starts and hidden at the top of the callback, on both the success
        // and the error path.
        Configs.showPD("Please wait...", Home.this);
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.MESSAGES_CLASS_NAME);
        // DISTANCE_RANGE_FOR_MESSAGES is in metres
        query.whereWithinKilometers(Configs.MESSAGES_LOCATION, point, Configs.DISTANCE_RANGE_FOR_MESSAGES / 1000);
        query.whereEqualTo(Configs.MESSAGES_THROWN_AWAY, false);
        // All four constraints must hold together. This one drops any message that already has a
        // finder, whoever that was.
        query.whereDoesNotExist(Configs.MESSAGES_FOUND_BY);
        // Parse compares pointers by object id, so every message sent by the signed-in user is
        // left out.
        query.whereNotEqualTo(Configs.MESSAGES_USER_POINTER, cu);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // hide PD
                Configs.hidePD();

                if (e == null) {

                    // The query result replaces the whole list; nothing from the previous query is
                    // kept.
                    nearbyMessagesArray = objects;

                    ListView myList = findViewById(R.id.hMessagesListView);

                    // A new adapter is built for every successful query. AppTest.requery detects a
                    // refresh exactly by the ListView's adapter object changing. The constructor
                    // keeps only the context; rows come from nearbyMessagesArray, not from its
                    // objects argument.
                    class ListAdapter extends BaseAdapter {
                        private Context context;

                        @Override
                        public long getItemId(int position) {
                            // Row ids are just positions, so they carry no message identity once
                            // the list is replaced.
                            return position;
                        }

                        @Override
                        public int getCount() {
                            return nearbyMessagesArray.size();
                        }

                        @Override
                        public Object getItem(int i) {
                            return nearbyMessagesArray.get(i);
                        }

                        public ListAdapter(Context context, List<ParseObject> objects) {
                            super();
                            this.context = context;
                        }

                        @Override
                        public View getView(final int position, View cell, ViewGroup viewGroup) {
                            // A recycled cell is reused as is; a new one is inflated only when the
                            // list passes null.
                            if (cell == null) {
                                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(LAYOUT_INFLATER_SERVICE);
                                cell = inflater.inflate(R.layout.cell_message, null);
                            }

                            final ParseObject message = nearbyMessagesArray.get(position);

                            final View finalCell = cell;
                            // The tag records which message this cell shows now. The callback
                            // below compares against it because the cell may be recycled before
                            // the fetch returns.
                            finalCell.setTag(message);
                            // The sender is fetched only if it isn't loaded yet, and
                            // asynchronously. Until the fetch finishes, a recycled cell still
                            // shows the text of the message it held before.
                            message.getParseObject(Configs.MESSAGES_USER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject parseObject, ParseException e) {
                                    // On an error, or if the cell was reused for another message
                                    // meanwhile, the late result is dropped. This keeps it from
                                    // writing the wrong sender or date into the new row.
                                    if (e != null || finalCell.getTag() != message) {
                                        return;
                                    }

                                    TextView cmMessByTxt = (TextView) finalCell.findViewById(R.id.cmMessByTxt);
                                    // For example, a sender named ann gives "Message from @ann".
                                    // The date text is also set only here, after the sender fetch.
                                    cmMessByTxt.setText("Message from @" + parseObject.getString(Configs.USER_USERNAME));

                                    TextView cmMessDateTxt = finalCell.findViewById(R.id.cmMessDateTxt);
                                    cmMessDateTxt.setText(Configs.timeAgoSinceDate(message.getCreatedAt()));

                                }
                            });

                            // Returned at once, before the sender arrives; the texts are filled in
                            // later by the callback.
                            return cell;
                        }
                    }

                    myList.setAdapter(new ListAdapter(Home.this, nearbyMessagesArray));

                    // when selecting the message to read

                    myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                            // position indexes the same list the adapter shows, so a row and its
                            // click always refer to the same message.
                            ParseObject message = nearbyMessagesArray.get(position);

                            Intent obtainMessageIntent = new Intent(Home.this, MessageDetails.class);
                            Bundle b = new Bundle();
                            // Only the object id travels, under the exact key "objectID";
                            // MessageDetails receives no message object.
                            b.putString("objectID", message.getObjectId());
                            obtainMessageIntent.putExtras(b);

                            startActivity(obtainMessageIntent);

                        }
                    });

                } else { // there is some error

                    // On an error the list keeps its previous adapter and rows, and
                    // nearbyMessagesArray is left unchanged.
                    Configs.simpleAlert(e.getMessage(), Home.this);

                }
            }
        });

    }

}
