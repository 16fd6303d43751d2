/*
 * Holds app-wide state and helpers shared by the activities. As the Application subclass, its
 * onCreate initializes Parse and Facebook support and loads typefaces into static fields. The
 * static column-name strings are used by activities to build Parse queries and read object fields.
 * The static helpers cover a progress dialog, loading and saving images, scaling bitmaps, relative
 * time text, compact number text and simple alerts. showPD and hidePD share the static pd field,
 * so a hidePD call has to follow a showPD call.
 */
package com.valmetro.flypost;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.parse.GetDataCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Static fields outlive any single activity; the typeface fields stay null until onCreate below
 * has run.
 */
public class Configs extends Application
{
	// Default coordinate
	public static LatLng DEFAULT_LOCATION = new LatLng(40.7143528, -74.0059731);
	
	// Maximum distance at which a user can see a message
	public static Double DISTANCE_RANGE_FOR_MESSAGES = 500000.0;
	
	// Location to use when saving a message
	public static Location chosenLocation;
	
	// ProgressDialog to use when loading
	public static AlertDialog pd;
	
	// Strings containing class names
	public static String USER_CLASS_NAME = "_User";
	public static String USER_USERNAME = "username";
	public static String USER_EMAIL = "email";
	public static String USER_AVATAR = "avatar";
	public static String USER_REPORT_MESSAGE = "reportMessage";
	public static String USER_IS_REPORTED = "isReported";
	/**
	 * Chats reads this column as a list of objectIds of users that this user has blocked.
	 */
	public static String USER_HAS_BLOCKED = "hasBlocked";
	
	public static String MESSAGES_CLASS_NAME = "Messages";
	public static String MESSAGES_LOCATION = "location";
	public static String MESSAGES_MESSAGE = "message";
	public static String MESSAGES_IMAGE = "image";
	public static String MESSAGES_FOUND_BY = "foundBy";
	public static String MESSAGES_USER_POINTER = "userPointer";
	public static String MESSAGES_THROWN_AWAY = "thrownAway";
	public static String MESSAGES_CREATED_AT = "createdAt";
	
	public static String INBOX_CLASS_NAME = "Inbox";
	public static String INBOX_MESSAGE = "message";
	public static String INBOX_SENDER = "sender";
	public static String INBOX_RECEIVER = "receiver";
	public static String INBOX_INBOX_ID = "inboxID";
	public static String INBOX_CREATED_AT = "createdAt";
	
	public static String CHATS_CLASS_NAME = "Chats";
	public static String CHATS_ID = "chatID";
	public static String CHATS_LAST_MESSAGE = "lastMessage";
	public static String CHATS_USER_POINTER = "userPointer";
	public static String CHATS_OTHER_USER = "otherUser";
	public static String CHATS_CREATED_AT = "createdAt";
	
	// Strings containing texts
	public static String HOW_IT_WORKS_TEXT = "Think about a message in bottle...\n\nGot it? Great, so this app allows you to send messages wherever you want. People around the area where you sent a message will be able to find it, read it and even throw it away - yep, this may happen and your message will never be found again, but you can still send other messages.\n\nEnable Location service to see nearby messages - if any - and if you like some message, get in touch with its sender!";
	
	// Typefaces
	public static Typeface qsBold;
	public static Typeface qsLight;
	public static Typeface qsRegular;
	public static Typeface titBlack;
	public static Typeface titLight;
	public static Typeface titRegular;
	public static Typeface titSemibold;
	public static Typeface muralScript;
	
//******************************************************************
	
	// Standard constants
	public static String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
	public static String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
	public static String MAIN_COLOR = "#ab8d76";
	
	/**
	 * This is an instance field, so it only guards against initializing twice within the same
	 * Application object.
	 */
	boolean isParseInitialized = false;
	
// |||**** CREATE APPLICATION ****||||
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		if(isParseInitialized == false)
		{
			// Initialize Parse
            Parse.initialize(new Parse.Configuration.Builder(this)
                            .applicationId(PARSE_APP_ID)
                            .clientKey(PARSE_CLIENT_KEY)
                            .server(System.getProperty("flypost.parseServer", "https://parseapi.back4app.com"))
                            .build()
            );

            Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);
			// With automatic users enabled, ParseUser.getCurrentUser returns an anonymous user
			// instead of null when nobody has logged in.
			ParseUser.enableAutomaticUser();
			
			// Facebook support is set up only after this point because ParseFacebookUtils depends
			// on an already initialized Parse client.
			isParseInitialized = true;

			// Initialize Facebook
			ParseFacebookUtils.initialize(this);
		}
		
		// Load fonts
		qsBold = Typeface.createFromAsset(getAssets(), "font/Quicksand-Bold.ttf");
		// Each path is relative to the assets folder; a missing or unreadable font file makes
		// createFromAsset throw during application start.
		qsLight = Typeface.createFromAsset(getAssets(), "font/Quicksand-Light.ttf");
		qsRegular = Typeface.createFromAsset(getAssets(), "font/Quicksand-Regular.ttf");
		titBlack = Typeface.createFromAsset(getAssets(), "font/Titillium-Black.otf");
		titLight = Typeface.createFromAsset(getAssets(), "font/Titillium-Light.otf");
		titRegular = Typeface.createFromAsset(getAssets(), "font/Titillium-Regular.otf");
		titSemibold = Typeface.createFromAsset(getAssets(), "font/Titillium-Semibold.otf");
		muralScript = Typeface.createFromAsset(getAssets(), "font/MuralScript.ttf");
	}
	
	// ||| ********************************************************* ||**** PLAY SOUND ****|| ||| *********************************************************
	// ||| ********************************************************* ||||||||||||||||||||| ||| *********************************************************
	
	public static void playSound(String soundFileName, boolean looping, Context context) throws IOException
	{
		// Play sound
		AssetFileDescriptor afd = context.getAssets().openFd(soundFileName);
		// openFd only works for assets stored uncompressed in the package, and its descriptor
		// points into the package file rather than at a separate file.
		MediaPlayer player = new MediaPlayer();
		try
		{
			// The offset and length select just this asset's bytes inside the file the descriptor
			// refers to.
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		finally
		{
			// The player keeps its own copy of the descriptor.
			afd.close();
		}
		player.setLooping(looping); // Set looping
		// The player is released once it has played to the end.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp)
			{
				mp.release();
			}
		});
		// prepare blocks the calling thread until the player is ready; a sound that cannot be read
		// throws IOException to the caller.
		player.prepare();
		player.start();
	}
	
	// ||| ********************************************************* ||**** SHOW PD ****|| ||| *********************************************************
	// ||| ********************************************************* ||||||||||||||||||| ||| *********************************************************
	
	public static void showPD(String message, Context context)
	{
		// Each call builds a fresh dialog and stores it in pd, replacing any earlier reference, so
		// hidePD can only dismiss the most recent one.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.pd, null);
		
		TextView messTxt = (TextView)v.findViewById(R.id.pdMessTxt);
		messTxt.setText(message);
		
		builder.setView(v);
		builder.setCancelable(false);
		pd = builder.create();
		pd.show();
	}
	
	/**
	 * This must follow a showPD call: pd is null until the first showPD, and calling dismiss on
	 * null throws.
	 */
	public static void hidePD()
	{
		Configs.pd.dismiss();
	}
	
	// ||| ********************************************************* ||**** GET PARSE IMAGE ****|| ||| *********************************************************
	// ||| ********************************************************* ||||||||||||||||||||||||| ||| *********************************************************
	
	public static void getParseImage(final ImageView imgView, ParseObject object, String imageColumn)
	{
		// Download image
		ParseFile imgPoint = object.getParseFile(imageColumn);
		// A missing file leaves the ImageView unchanged; the download itself runs in the
		// background and returns immediately.
		if(imgPoint != null)
		{
			imgPoint.getDataInBackground(new GetDataCallback() {
			    public void done(byte[] data, ParseException e) {
			        // Download and decode failures are dropped without notice; decodeByteArray
			        // returns null for bytes that are not an image.
			        if (e == null) {
			            // data has the bytes for the image
			        	Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			        	if(bmp != null)
			        	{
			        		// Load image into ImageView
			        		imgView.setImageBitmap(bmp);
			        	}
			        }
			    }
			});
		}
	}
	// ||| ********************************************************* ||**** SAVE PARSE IMAGE ****|| ||| *********************************************************
	// ||| ********************************************************* ||||||||||||||||||||||||| ||| *********************************************************
	
	public static void saveParseImage(ImageView imgView, ParseObject object, String imageColumn)
	{
		// Try to convert the image to a data array to save on Parse
		Bitmap bmp = ((BitmapDrawable)imgView.getDrawable()).getBitmap();
		// The cast requires the view to hold a BitmapDrawable; any other drawable type throws
		// ClassCastException.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG setting; JPEG has no alpha channel, so any transparency
		// is lost.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] data = stream.toByteArray();
		
		// Set image to Parse column
		ParseFile imgPoint = new ParseFile("image.jpg", data);
		// This only stages the file on the object; the caller must save the object for the upload
		// to happen.
		object.put(imageColumn, imgPoint);
	}
	
	// ||| ********************************************************* ||**** SCALE BITMAP TO MAX SIZE ****|| ||| *********************************************************
	// ||| ********************************************************* ||||||||||||||||||||||||||||||||||| ||| *********************************************************
	
	public static Bitmap scaleBitmapToMaxSize(int maxSize, Bitmap source)
	{
		int originalWidth = source.getWidth();
		int originalHeight = source.getHeight();
		int resizedWidth = maxSize;
		int resizedHeight = maxSize;
		
		// Example with maxSize 200: a 400x800 source becomes 100x200 and an 800x400 source becomes
		// 200x100. A square source skips both branches and keeps 200x200. Sources smaller than
		// maxSize are enlarged.
		if(originalHeight > originalWidth)
		{
			resizedHeight = maxSize;
			// Multiplying before dividing keeps integer precision; dividing first would give 0
			// whenever the width is smaller than the height.
			resizedWidth = originalWidth * resizedHeight / originalHeight;
		}
		else
		{
			if(originalWidth > originalHeight)
			{
				resizedWidth = maxSize;
				resizedHeight = originalHeight * resizedWidth / originalWidth;
			}
		}
		
		// Passing false for filter selects nearest-neighbour scaling without smoothing.
		return Bitmap.createScaledBitmap(source, resizedWidth, resizedHeight, false);
	}
	
	// ||| ********************************************************* ||**** TIME AGO SINCE DATE ****|| ||| *********************************************************
	// ||| ********************************************************* ||||||||||||||||||||||||||| ||| *********************************************************
	
	public static String timeAgoSinceDate(Date date)
	{
		Date startDate;
		String timeAgoString = "";
		
		try {
			// Formatting and then parsing back with a pattern that has seconds but no milliseconds
			// truncates the date to whole seconds in the default time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss");
			String oldTime = formatter.format(date);
			startDate = formatter.parse(oldTime);
			
	        Date endDate = new Date();
	        // All four units truncate the same millisecond gap. For example, 90000 ms gives 90
	        // seconds and 1 minute, so the chain below produces "1 minutes ago".
	        long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(endDate.getTime() - startDate.getTime());
	        long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(endDate.getTime() - startDate.getTime());
	        long diffInHours = TimeUnit.MILLISECONDS.toHours(endDate.getTime() - startDate.getTime());
	        long diffInDays = TimeUnit.MILLISECONDS.toDays(endDate.getTime() - startDate.getTime());
	        
	        // Build secondsString text
	        if(diffInSeconds < 60)
	        {
	        	// Seconds
	        	timeAgoString = diffInSeconds + " seconds ago";
	        }
	        else if(diffInMinutes < 60)
	        {
	        	// Minutes
	        	timeAgoString = diffInMinutes + " minutes ago";
	        }
	        else if(diffInHours < 24)
	        {
	        	// Hours
	        	timeAgoString = diffInHours + " hours ago";
	        }
	        else
	        {
	        	// Days
	        	timeAgoString = diffInDays + " days ago";
	        }
		}
		catch(Exception e)
		{
			// On any failure, such as a null date, the method returns the empty string set above.
			e.printStackTrace();
		}
		
		return timeAgoString;
	}
	
	// ||| ********************************************************* ||**** ROUND THOUSANDS INTO K ****|| ||| *********************************************************
	// ||| ********************************************************* ||||||||||||||||||||||||||||||| ||| *********************************************************
	
	public static String roundThousandsIntoK(Number n)
	{
		// Index i holds the suffix for 10^(3i); index 0, a space, is never used because only a
		// power of 3 or more reaches the lookup.
		char[] c = new char[]{' ', 'k', 'M', 'B', 'T', 'P', 'E'};
		
		// Any fractional part is dropped first, so 1234.9 is handled as 1234.
		long longValue = n.longValue();
		double doubleValue = longValue;
		
		int power; // Declare the power
		String suffix = " "; // Declare the suffix
		String formattedNumber = ""; //Declare the resulting string.
		DecimalFormat df = new DecimalFormat("#,##0"); // Create a decimal format object with comma separators.
		
		// Calculate the log of the given longValue
		double logValue = Math.log10(doubleValue);
		// Zero gives log10 of negative infinity and negative numbers give NaN; both cast to ints
		// below 3, so they take the plain-format branch.
		power = (int) Math.floor(logValue);
		
		if(power >= 3)
		{
			// This rounds the power down to a multiple of three. For 12345 the power is 4, which
			// becomes 3, so the value is divided by 1000 and printed as 12.3k.
			power = (int) Math.floor(power / 3D) * 3;
			// A long stays below 10^19, so the index reaches at most 6, which is 'E'.
			if(power/3 < c.length)
			{
				suffix = c[power/3] + "";
			}
			
			// Large values keep one decimal place, so 1500 prints as 1.5k and 2500000 as 2.5M.
			df = new DecimalFormat("#0.0");
			doubleValue = doubleValue / Math.pow(10, power);
			formattedNumber = df.format(doubleValue) + suffix;
		}
		else
		{
			// Below 1000 the comma pattern prints the whole number, so 999 gives "999".
			formattedNumber = df.format(longValue);
		}
		
		return formattedNumber;
	}
	
	// ||| ********************************************************* ||**** SHOW SIMPLE ALERT ****|| ||| *********************************************************
	// ||| ********************************************************* ||||||||||||||||||||||||||| ||| *********************************************************
	
	public static void simpleAlert(String message, Context context)
	{
		// Show simple error message
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null listener on OK means tapping it only dismisses the dialog; the caller's context
		// must be able to show a window.
		builder.setMessage(message)
			.setTitle(R.string.app_name)
			.setPositiveButton("OK", null)
			.setIcon(R.drawable.logo);
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
}
