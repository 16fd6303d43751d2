/*
 * Tests Home's list of nearby messages, taps and tab switches, and what Home does without location
 * permission. The first test seeds messages that each fail one condition of the listing, so
 * exactly one should show; the second places a message at the default location, so it lists only
 * if Home falls back to that point.
 */
package com.valmetro.flypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends AppTest {

    @Test
    public void listsUnfoundMessagesOfOthersNearTheDevice() throws Exception {
        ParseUser reader = newUser("reader");
        ParseUser sender = newUser("sender");
        // Only "near" should list: "out of range" lies about 7 degrees of longitude east, "thrown"
        // is thrown away, "found" already has a finder, and "own" belongs to the signed-in reader,
        // although the last three sit just as close.
        ParseObject near = newMessage(sender, "near", -33.87, 151.21);
        newMessage(sender, "out of range", -33.87, 158.0);
        ParseObject thrown = newMessage(sender, "thrown", -33.86, 151.2);
        thrown.put(Configs.MESSAGES_THROWN_AWAY, true);
        thrown.save();
        ParseObject found = newMessage(sender, "found", -33.86, 151.2);
        found.put(Configs.MESSAGES_FOUND_BY, sender);
        found.save();
        login(reader);
        newMessage(reader, "own", -33.86, 151.2);

        // With permission granted and a simulated fix at (-33.8, 151.0), Home searches around that
        // point.
        grant(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.8);
        here.setLongitude(151.0);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(here);

        final Home home = home();
        waitFor(() -> rows(home, R.id.hMessagesListView) == 1);
        ListView list = home.findViewById(R.id.hMessagesListView);
        cell(list, 0, R.id.cmMessByTxt, "Message from @" + sender.getUsername());

        // The tap opens MessageDetails with the message's objectId in the "objectID" extra.
        list.performItemClick(null, 0, 0);
        Intent details = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(near.getObjectId(), details.getStringExtra("objectID"));

        // The second and third tabs open WriteMessage and Account.
        assertTrue(click(home, R.id.tab_two) instanceof WriteMessage);
        assertTrue(click(home, R.id.tab_three) instanceof Account);
    }

    @Test
    public void withoutLocationPermissionUsesDefaultLocationAndAsksForIt() throws Exception {
        ParseUser sender = newUser("sender");
        // The message sits exactly at DEFAULT_LOCATION, so it lists only if Home falls back to
        // that point.
        final ParseObject message = newMessage(sender, "in New York", Configs.DEFAULT_LOCATION.latitude, Configs.DEFAULT_LOCATION.longitude);
        newUser("reader");

        final Home home = next(start());
        // Home asked for a location permission.
        assertTrue(shadowOf(home).getLastRequestedPermission().requestedPermissions[0].contains("LOCATION"));
        waitFor(() -> positionOf(home, R.id.hMessagesListView, message) >= 0);
    }
}
