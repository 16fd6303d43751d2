package com.valmetro.flypost;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

/**
 * Lists the current user's chats, newest first; tapping a row opens InboxActivity for the other
 * participant unless that user has blocked the current user.
 */
public class Chats extends AppCompatActivity {
	
	ListView chatsListView;
	List<ParseObject> chatsArray;
	
	RelativeLayout noChatsLayout;
	
	/**
	 * The list is queried in onStart so it is refreshed each time the screen becomes visible
	 * again.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Query chats
		this.queryChats();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chats);
		
		// Force to portrait mode
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Hide action bar
		this.getSupportActionBar().hide();
		
		TextView titleTxt = (TextView) this.findViewById(R.id.chTitleTxt);
		TextView noChatsTxt = (TextView) this.findViewById(R.id.chNoChatsTxt);
		
		// No chats layout
		noChatsLayout = (RelativeLayout) this.findViewById(R.id.chNoChatsLayout);
		// Shown only while the latest query returns an empty list.
		noChatsLayout.setVisibility(View.INVISIBLE);
		
		// Load ListView
		chatsListView = (ListView) this.findViewById(R.id.chatsListView);
		
		// Set click action
		Button backButt = (Button) this.findViewById(R.id.chBackButt);
		backButt.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Go back
				finish();
				
			}
		});
		
		// Show Admob ad
		AdView adView = (AdView) this.findViewById(R.id.admobBanner);
		AdRequest adReq = new AdRequest.Builder()
				.build();
		adView.loadAd(adReq);
	}
	
	void queryChats()
	{
		// Both branches of the query callback call hidePD, because the progress dialog cannot be
		// cancelled by the user.
		Configs.showPD("Please wait...", Chats.this);
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.CHATS_CLASS_NAME);
		query.include(Configs.USER_CLASS_NAME);
		// Only chats whose chatID contains the current user's objectId are returned, so a chat's
		// ID must include the IDs of its participants.
		query.whereContains(Configs.CHATS_ID, ParseUser.getCurrentUser().getObjectId());
		query.orderByDescending(Configs.CHATS_CREATED_AT);
		
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					// We found chats
					chatsArray = objects;
					
					// Hide PD
					Configs.hidePD();
					
					// Check if there are chats
					if(chatsArray.size() == 0)
					{
						// No chats, show "No chats" layout
						noChatsLayout.setVisibility(View.VISIBLE);
					}
					else
					{
						noChatsLayout.setVisibility(View.INVISIBLE);
					}
					
					// ****************************************************************************************************
					// CREATE ADAPTER FOR LISTVIEW
					// ****************************************************************************************************
					
					class ListAdapter extends BaseAdapter
					{
						private Context context;
						
						/**
						 * getView, getCount and getItem all read the chatsArray field, which holds
						 * the latest query result.
						 */
						public ListAdapter(Context context, List<ParseObject> items)
						{
							this.context = context;
						}
						
						public View getView(final int position, View convertView, ViewGroup parent)
						{
							// A non-null convertView is a recycled row; it shows its previous
							// contents until the fetch callbacks below overwrite them.
							View v = convertView;
							
							// Get current user
							final ParseUser currUser = ParseUser.getCurrentUser();
							
							// Create particular object
							final ParseObject chatsObj = chatsArray.get(position);
							
							// Define ViewHolder cell layout
							if(v == null)
							{
								LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								v = inflater.inflate(R.layout.cell_chats, null);
							}
							
							// #1 Get last user
							final View finalCell = v; // Pass v into a final variable to use in the inner block
							final ParseObject userPointer = chatsObj.getParseObject(Configs.CHATS_USER_POINTER);
							// getView returns the row at once; the two nested fetches fill it
							// later, which is why the row is captured in finalCell. The tag tells
							// them whether the row still shows this chat.
							finalCell.setTag(chatsObj);
							userPointer.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
								public void done(final ParseObject object1, ParseException e)
								{
									if(e != null)
									{
										return;
									}
									// #2 Get other user
									final ParseObject otherUser = chatsObj.getParseObject(Configs.CHATS_OTHER_USER);
									// The other-user fetch starts only after the last-sender fetch
									// completes, so both users are loaded when the labels are set.
									otherUser.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
										public void done(ParseObject object2, ParseException e)
										{
											if(e != null || finalCell.getTag() != chatsObj)
											{
												return;
											}
											
											// Find cell items
											TextView senderTxt = (TextView) finalCell.findViewById(R.id.cchatsSenderTxt);
											TextView usernameTxt = (TextView) finalCell.findViewById(R.id.cchatsUsernameTxt);
											ImageView avatarImg = (ImageView) finalCell.findViewById(R.id.cchatsAvatarImg);
											
											// Query whose message this is, then get username and avatar
											if(object1.getObjectId().matches(currUser.getObjectId()))
											{
												// I last talked to this person
												senderTxt.setText("You wrote:");
												// The current user sent the last message, so the row
												// shows the other participant's name and avatar.
												usernameTxt.setText("@ " + object2.getString(Configs.USER_USERNAME));
												Configs.getParseImage(avatarImg, object2, Configs.USER_AVATAR);
												
											}
											else
											{
												// This person last talked to me
												senderTxt.setText("@ " + object1.getString(Configs.USER_USERNAME) + " wrote:");
												// The other participant sent the last message, so
												// their name appears in both labels and their avatar
												// is shown.
												usernameTxt.setText("@ " + object1.getString(Configs.USER_USERNAME));
												Configs.getParseImage(avatarImg, object1, Configs.USER_AVATAR);
											}
											
											// Date
											TextView dateTxt = (TextView) finalCell.findViewById(R.id.cchatsDateTxt);
											// Elapsed time is truncated to whole units, for
											// example a chat created 90 minutes ago shows "1 hours
											// ago".
											dateTxt.setText(Configs.timeAgoSinceDate(chatsObj.getCreatedAt()));
											
											// Last message
											TextView lastMessTxt = (TextView) finalCell.findViewById(R.id.cchatsLastMessTxt);
											// The preview is the chat's stored last message, not
											// the result of an Inbox query.
											lastMessTxt.setText(chatsObj.getString(Configs.CHATS_LAST_MESSAGE));
										}
									});
								}
							});
							
							// Return completed view to render on screen
							return v;
						}
						
						@Override
						public int getCount()
						{
							return chatsArray.size();
						}
						
						@Override
						public Object getItem(int position)
						{
							return chatsArray.get(position);
						}
						
						@Override
						public long getItemId(int position)
						{
							// Rows have no stable IDs; the position stands in for one.
							return position;
						}
					}
					
					// ****************************************************************************************************
					// END OF ADAPTER FOR LISTVIEW
					// ****************************************************************************************************
					
					// Load ListView
					chatsListView.setAdapter(new ListAdapter(Chats.this, chatsArray));
					
					// Item click listener
					chatsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
					{
						@Override
						public void onItemClick(AdapterView<?> parent, View currView, int position, long id)
						{
							// Get selected object
							final ParseObject chatObj = chatsArray.get(position);
							
							// Get first user
							final ParseUser user1 = chatObj.getParseUser(Configs.CHATS_USER_POINTER);
							// Both participants are fetched again before opening the chat, because
							// the block list and IDs come from the full user objects.
							user1.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
								public void done(final ParseUser object1, ParseException e)
								{
									if(e != null)
									{
										Configs.simpleAlert(e.getMessage(), Chats.this);
										return;
									}
									ParseUser user2 = chatObj.getParseUser(Configs.CHATS_OTHER_USER);
									user2.fetchIfNeededInBackground(new GetCallback<ParseUser>() {
										public void done(ParseUser object2, ParseException e) 
										{
											if(e != null)
											{
												Configs.simpleAlert(e.getMessage(), Chats.this);
												return;
											}
											ParseUser currUser = ParseUser.getCurrentUser();
											
											// hasBlocked holds the objectIds of users the other
											// participant has blocked; that is object1 when the
											// other participant wrote last.
											ParseUser partner = object1.getObjectId().matches(currUser.getObjectId()) ? object2 : object1;
											List<String> otherUserList = partner.getList(Configs.USER_HAS_BLOCKED);
											if(otherUserList.contains(currUser.getObjectId()))
											{
												// Current user is blocked by other user; he/she can't chat
												Configs.simpleAlert("Sorry, @" + partner.getString(Configs.USER_USERNAME) + " has blocked you. You can't chat with this user.", Chats.this);
											}
											else
											{
												// Current user is allowed to chat with other user
												Intent chatsIntent = new Intent(
														Chats.this,
														InboxActivity.class
														);
												
												// Pass the other user's ID to next activity
												Bundle extras = new Bundle();
												// Passes whichever participant is not the current
												// user.
												extras.putString("userID", partner.getObjectId());
												
												chatsIntent.putExtras(extras);
												
												Chats.this.startActivity(chatsIntent);
											}
										}
									});
								}
							});
						}
					});
					
				} else {
					// Hide PD
					Configs.hidePD();
					
					// Show the error
					Configs.simpleAlert(e.getMessage(), Chats.this);
				}
			}
		});
	}
}
