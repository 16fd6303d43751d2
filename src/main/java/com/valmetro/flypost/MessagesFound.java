/*
 * Lists the messages the signed-in user has found and not thrown away, newest first, and opens one
 * in MessageDetails when it is tapped. onCreate sets up the layout, back button and banner ad,
 * then onStart runs queryFoundMessages. Its background callback stores the results in
 * foundMessagesArray and builds a new adapter and click listener over that list. Each row then
 * fetches its sender separately to fill in the username and age, and a query error is shown in an
 * alert.
 */
package com.valmetro.flypost;

import android.content.Context;
import android.content.Intent;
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class MessagesFound extends AppCompatActivity {

    /**
     * Results of the latest successful query, null until the first callback succeeds; the adapter
     * and the click listener both index into it, so a tapped position names the row shown there.
     */
    List<ParseObject> foundMessagesArray;

    /**
     * Runs each time the activity becomes visible, including on return from MessageDetails, so the
     * list is fetched again every time rather than once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        //query messages
        queryFoundMessages();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messages_found);

        // hides action bar

        ActionBar ab = getSupportActionBar();
        ab.hide();

        TextView mfTitleTxt = findViewById(R.id.mfTitleTxt);

        Button mfBackButt = findViewById(R.id.mfBackButt);

        mfBackButt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // AdMob

        AdView mAdView = findViewById(R.id.admobBanner);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

    }

    /**
     * Matches rows whose found-by pointer equals the current user and whose thrown-away flag is
     * false, newest creation date first; onCreate has already set the content view, so the
     * callback can find the ListView.
     */
    void queryFoundMessages(){

        // current user
        ParseUser cu = ParseUser.getCurrentUser();

        Configs.showPD("Please wait...", MessagesFound.this);
        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.MESSAGES_CLASS_NAME);
        query.whereEqualTo(Configs.MESSAGES_FOUND_BY, cu);
        query.whereEqualTo(Configs.MESSAGES_THROWN_AWAY, false);
        query.orderByDescending(Configs.MESSAGES_CREATED_AT);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // The success branch and the error branch both call Configs.hidePD, which pairs
                // with the showPD call made before the query.
                if (e == null) {

                    foundMessagesArray = objects;

                    // hide PD
                    Configs.hidePD();

                    // ListView to show found messages

                    ListView myList = findViewById(R.id.mfMessagesListView);

                    // class ListView Adapter

                    class ListAdapter extends BaseAdapter {
                        /**
                         * Used only to reach the layout inflater when a new cell has to be
                         * created.
                         */
                        private Context context;

                        @Override
                        public long getItemId(int position) {
                            // The position doubles as the row id, so onItemClick receives an id
                            // equal to its position.
                            return position;
                        }

                        @Override
                        public int getCount() {
                            // Counts the field rather than the constructor's list; both name the
                            // same list when the adapter is created.
                            return foundMessagesArray.size();
                        }

                        @Override
                        public Object getItem(int i) {
                            return foundMessagesArray.get(i);
                        }

                        public ListAdapter(Context context, List<ParseObject> objects) {
                            super();
                            this.context = context;
                        }

                        @Override
                        public View getView(final int position, View cell, ViewGroup viewGroup) {
                            // A null cell means there is no view to recycle, so a new one is
                            // inflated; otherwise a view that showed an earlier row is reused.
                            if (cell == null) {
                                LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(LAYOUT_INFLATER_SERVICE);
                                cell = inflater.inflate(R.layout.cell_message, null);
                            }

                            final ParseObject message = foundMessagesArray.get(position);

                            // Captured so the background callback can fill this cell, while its
                            // tag still names this message. The sender is fetched only if its data
                            // isn't already loaded.
                            final View finalCell = cell;
                            finalCell.setTag(message);
                            // The fetch completes asynchronously, possibly after scrolling has
                            // rebound this cell to a different row.
                            message.getParseObject(Configs.MESSAGES_USER_POINTER).fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                @Override
                                public void done(ParseObject parseObject, ParseException e) {
                                    // The tag is compared by reference, so a cell recycled for
                                    // another message ignores this late result.
                                    if (e != null || finalCell.getTag() != message) {
                                        return;
                                    }

                                    TextView cmMessByTxt = (TextView) finalCell.findViewById(R.id.cmMessByTxt);
                                    // Example: a sender whose username is "kai" shows "Message
                                    // from @kai".
                                    cmMessByTxt.setText("Message from @" + parseObject.getString(Configs.USER_USERNAME));

                                    TextView cmMessDateTxt = finalCell.findViewById(R.id.cmMessDateTxt);
                                    cmMessDateTxt.setText(Configs.timeAgoSinceDate(message.getCreatedAt()));

                                    TextView cmReadTxt = finalCell.findViewById(R.id.cmReadTxt);

                                }
                            });


                            return cell;
                        }
                    }

                    // Each successful query sets a new adapter, replacing any from an earlier
                    // query.
                    myList.setAdapter(new ListAdapter(MessagesFound.this, foundMessagesArray));

                    // when selecting the message to read

                    myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                            final ParseObject message = foundMessagesArray.get(position);


                            // Intent to next activity

                            Intent obtainMessageIntent = new Intent(MessagesFound.this, MessageDetails.class);

                            Bundle b = new Bundle();
                            // The message is passed only by its object id under the key
                            // "objectID", which the receiving activity has to read by the same
                            // key.
                            b.putString("objectID", message.getObjectId());
                            obtainMessageIntent.putExtras(b);

                            startActivity(obtainMessageIntent);

                        }
                    });

                }
                else { // there is some error

                    // hide PD and show alert message

                    Configs.hidePD();
                    // Shows the exception's own text; the ListView keeps whatever adapter an
                    // earlier query set.
                    Configs.simpleAlert(e.getMessage(), MessagesFound.this);


                }
            }
        });

    } // method to query messages from DB

}
