/*
 * Shows the signed-in user's profile screen. onStart fills the avatar, username and a count of
 * sent messages from Parse each time the screen becomes visible. onCreate inflates the layout once
 * and wires buttons that open other activities or start logout. The message count arrives
 * asynchronously through a CountCallback that writes into the TextView captured when onStart ran.
 * Logout goes through a confirmation dialog, then the shared progress dialog in Configs and a
 * background Parse logout, and finally opens the Intro screen.
 */
package com.valmetro.flypost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.CountCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

public class Account extends AppCompatActivity {
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Everything below runs in onStart rather than onCreate, so returning from EditProfile or
		// SentMessages shows the current avatar, username and count instead of values loaded once.
		ParseUser currUser = ParseUser.getCurrentUser();
		
		// Get avatar
		ImageView avatarImg = (ImageView) this.findViewById(R.id.accAvatarimg);
		// If the user has no avatar file, or the download or decode fails, the ImageView keeps
		// whatever image the layout gave it.
		Configs.getParseImage(avatarImg, currUser, Configs.USER_AVATAR);
		
		// Get username
		TextView usernameTxt = (TextView) this.findViewById(R.id.accUsernameTxt);
		usernameTxt.setText(currUser.getString(Configs.USER_USERNAME));
		
		// Get number of messages sent
		final TextView sentMessTxt = (TextView) this.findViewById(R.id.accSentMessagesTxt);
		ParseQuery<ParseObject> query = new ParseQuery<>(Configs.MESSAGES_CLASS_NAME);
		// The count runs on the server without downloading rows; only Messages whose pointer
		// column equals this user are counted.
		query.whereEqualTo(Configs.MESSAGES_USER_POINTER, currUser); // message must belong to current user
		// The callback runs after onStart has returned, so the TextView has to be final to be
		// captured; on error the text keeps its layout value.
		query.countInBackground(new CountCallback() {
			public void done(int count, ParseException e)
			{
				if(e == null)
				{
					if(!Integer.toString(count).matches("0"))
					{
						sentMessTxt.setText("I've sent " + count + " messages");
					}
					else
					{
						sentMessTxt.setText("I haven't sent any message yet");
					}
				}
			}
		});
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		
		// Force to portrait mode
		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Hide action bar
		this.getSupportActionBar().hide();
		
		TextView titleTxt = (TextView) this.findViewById(R.id.accTitleTxt);
		
		// Setup tabs listener
		Button tabOneButton = (Button) this.findViewById(R.id.tab_one);
		Button tabTwoButton = (Button) this.findViewById(R.id.tab_two);
		
		// Each tab and menu button starts a new activity without calling finish, so this screen
		// stays on the back stack beneath it.
		tabOneButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Intent tabOneIntent = new Intent(Account.this, Home.class);
				Account.this.startActivity(tabOneIntent);
			}
		});
		
		tabTwoButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				Intent tabTwoIntent = new Intent(Account.this, WriteMessage.class);
				Account.this.startActivity(tabTwoIntent);
			}
		});
		
		// Setup click listeners
		Button editProfileButt = (Button) this.findViewById(R.id.accEditProfileButt);
		editProfileButt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Open EditProfile activity
				Intent editProfileIntent = new Intent(
						Account.this,
						EditProfile.class
				);
				
				Account.this.startActivity(editProfileIntent);
			}
		});
		
		Button messFoundButt = (Button) this.findViewById(R.id.accFoundMessButt);
		messFoundButt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Open MessagesFound activity
				Intent messFoundIntent = new Intent(
						Account.this,
						MessagesFound.class
					);
				
				Account.this.startActivity(messFoundIntent);
			}
		});
		
		Button chatsButt = (Button) this.findViewById(R.id.accChatsButt);
		chatsButt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Open Chats activity
				Intent chatsIntent = new Intent(
						Account.this,
						Chats.class
					);
				
				Account.this.startActivity(chatsIntent);
			}
		});
		
		Button howItWorksButt = (Button) this.findViewById(R.id.accHIWButt);
		howItWorksButt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Open HowItWorks activity
				Intent chatsIntent = new Intent(
						Account.this,
						HowItWorks.class
					);
				
				Account.this.startActivity(chatsIntent);
			}
		});
		
		Button sentMessButt = (Button) this.findViewById(R.id.accSentMessButt);
		sentMessButt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Open SentMessages activity
				Intent sentMessIntent = new Intent(
						Account.this,
						SentMessages.class
					);
				
				Account.this.startActivity(sentMessIntent);
			}
		});
		
		Button logoutButt = (Button) this.findViewById(R.id.accLogoutButt);
		logoutButt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(Account.this);
				builder.setMessage("Are you sure you want to logout?")
					.setTitle(R.string.app_name)
					.setPositiveButton("Logout", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// The progress dialog cannot be cancelled by the user and stays up
							// until the logout callback calls hidePD.
							Configs.showPD("Logging out...", Account.this);
							
							ParseUser.logOutInBackground(new LogOutCallback() {
								public void done(ParseException e)
								{
									// The callback does not check e, so the dialog is hidden and
									// Intro opens whether or not the logout reported an error.
									Configs.hidePD();
									
									Intent loginIntent = new Intent(Account.this, Intro.class);
									Account.this.startActivity(loginIntent);
								}
							});
						}
					}).setNegativeButton("Cancel", null)
					.setIcon(R.drawable.logo);
				
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}
	
}
