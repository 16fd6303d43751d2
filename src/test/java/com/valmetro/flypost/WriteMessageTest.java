/*
 * Tests the message-writing screen under Robolectric with native graphics. It attaches a gallery
 * or camera picture, picks a place by dragging the map screen, sends, and then reads the saved
 * messages back from Parse. Configs.chosenLocation is static state shared by the screens: the
 * map's OK sets it to the camera centre, while Close and a successful send clear it. The media
 * player hooks record the sound played and its player, so the tests can see the sound run to its
 * end.
 */
package com.valmetro.flypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WriteMessageTest extends AppTest {

    static final String SENT = "Wow! Your message has been sent and is flying around the area you chose, hopefully somebody will find it soon and will get in touch with you.\nPlease be aware that it may also get thrown away, like a message in a bottle, you never know :)";

    /**
     * Source of the last sound played and shadow of the last player created; JUnit makes a new
     * instance for each test, so both start null.
     */
    DataSource played;
    ShadowMediaPlayer player;

    @Before
    public void mediaPlayer() {
        // the device's media player: any sound the app plays lasts 400 ms
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(400, 0);
        });
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    static WriteMessage openWriteMessage() throws Exception {
        newUser("writer");
        grant(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        // The location, storage and camera permissions are granted first so no permission request
        // interrupts the test; tab_two is expected to open WriteMessage.
        return click(home(), R.id.tab_two);
    }

    /** Opens MapScreen from the given screen, drags the map by (dx, dy) pixels. */
    static MapScreen dragMap(Activity from, float dx, float dy) throws Exception {
        MapScreen map = click(from, R.id.wOpenMapButt);
        // The stub map fragment hands over its map through a post to the main looper, so the
        // looper is idled before the map view is touched.
        shadowOf(Looper.getMainLooper()).idle();
        View mapView = map.getSupportFragmentManager().findFragmentById(R.id.msMapView).getView();
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The stub map turns a move into degrees at 360 / (256 · 2^zoom) per pixel: at zoom 2 that
        // is 0.3515625, so dy = 50 raises latitude by about 17.6°, and a negative dx raises
        // longitude.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        return map;
    }

    /**
     * In the image-source dialog, item 0 starts the camera and item 1 the gallery, as the tests
     * below use them.
     */
    static void pickImageSource(WriteMessage write, int item) {
        write.findViewById(R.id.wImgFrameButt).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static void send(WriteMessage write, String text) {
        ((EditText) write.findViewById(R.id.wMessageTxt)).setText(text);
        write.findViewById(R.id.wSendMessButt).performClick();
    }

    static Bitmap attachment(WriteMessage write) {
        return ((BitmapDrawable) ((ImageView) write.findViewById(R.id.wImageAttachment)).getDrawable()).getBitmap();
    }

    @Test
    public void sendsMessageWithGalleryPictureThenSecondWithoutPicture() throws Exception {
        WriteMessage write = openWriteMessage();
        pickImageSource(write, 1);
        Intent chooser = shadowOf(write).getNextStartedActivityForResult().intent;
        // Robolectric's gallery hands back a 100 x 100 picture for any address
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(write).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        // The longer side is expected to come out at 600 with the aspect ratio kept: 100 × 100
        // becomes 600 × 600 here, and 300 × 900 becomes 200 × 600 in the camera test.
        assertEquals(600, attachment(write).getWidth());

        dragMap(write, 0, 50).findViewById(R.id.msOkButt).performClick();
        send(write, "first");
        waitAlert(SENT);
        assertNotNull(played);
        // Idling 500 ms runs past the 400 ms sound, so the player reaches END, the state after
        // release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        // A successful send clears the chosen place and the text box.
        assertNull(Configs.chosenLocation);
        assertEquals("", ((EditText) write.findViewById(R.id.wMessageTxt)).getText().toString());

        // The first send cleared the location, so a new place must be picked before the second
        // message.
        dragMap(write, 30, 0).findViewById(R.id.msOkButt).performClick();
        // Clears the recorded dialog so the wait below cannot match the first send's alert.
        ShadowAlertDialog.reset();
        send(write, "second");
        waitAlert(SENT);

        ParseQuery<ParseObject> query = ParseQuery.getQuery(Configs.MESSAGES_CLASS_NAME);
        query.whereEqualTo(Configs.MESSAGES_USER_POINTER, ParseUser.getCurrentUser());
        // Ascending creation order puts "first" at index 0.
        query.orderByAscending(Configs.MESSAGES_CREATED_AT);
        List<ParseObject> sent = query.find();
        assertEquals(2, sent.size());
        assertEquals("first", sent.get(0).getString(Configs.MESSAGES_MESSAGE));
        assertNotNull(sent.get(0).getParseFile(Configs.MESSAGES_IMAGE).getData());
        assertFalse(sent.get(0).getBoolean(Configs.MESSAGES_THROWN_AWAY));
        ParseGeoPoint location = sent.get(0).getParseGeoPoint(Configs.MESSAGES_LOCATION);
        // Dragging down by 50 pixels is expected to put the first message north of the default
        // location.
        assertTrue(location.getLatitude() > Configs.DEFAULT_LOCATION.latitude);
        assertEquals("second", sent.get(1).getString(Configs.MESSAGES_MESSAGE));
        // The picture is not expected to carry over from the first message to the second.
        assertNull(sent.get(1).getParseFile(Configs.MESSAGES_IMAGE));
    }

    @Test
    public void cameraPictureIsScaledAndShown() throws Exception {
        WriteMessage write = openWriteMessage();
        pickImageSource(write, 0);
        Intent camera = shadowOf(write).getNextStartedActivityForResult().intent;
        assertNotNull(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        // The camera is asked to write to write.file, so the test writes a 300 × 900 JPEG there
        // itself.
        try (FileOutputStream out = new FileOutputStream(write.file)) {
            out.write(jpeg(Bitmap.createBitmap(300, 900, Bitmap.Config.ARGB_8888)));
        }
        // The camera result carries no data intent; the screen reads the photo from the file.
        shadowOf(write).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(200, attachment(write).getWidth());
        assertEquals(600, attachment(write).getHeight());
        // the screen made anew while the camera was open reads the same photo
        WriteMessage again = Robolectric.buildActivity(WriteMessage.class, write.getIntent()).setup().get();
        // Calls the handler directly with the screen's CAMERA request code, as a screen rebuilt
        // while the camera was open would receive it.
        again.onActivityResult(again.CAMERA, Activity.RESULT_OK, null);
        assertEquals(600, attachment(again).getHeight());
    }

    @Test
    public void emptyTextOrNoLocationGiveAlertsAndTabsOpenScreens() throws Exception {
        WriteMessage write = openWriteMessage();
        // Empty text is checked before the location, so the second send reaches the location
        // alert.
        send(write, "");
        waitAlert("You need to write something!");
        send(write, "no place yet");
        waitAlert("You need to choose a location for your message!");
        assertTrue(click(write, R.id.tab_one) instanceof Home);
        assertTrue(click(write, R.id.tab_three) instanceof Account);
    }

    @Test
    public void mapOkNeedsAMoveThenSetsCentreAndCloseClears() throws Exception {
        WriteMessage write = openWriteMessage();
        MapScreen map = click(write, R.id.wOpenMapButt);
        shadowOf(Looper.getMainLooper()).idle();
        // OK before any drag raises an alert and leaves chosenLocation unset.
        map.findViewById(R.id.msOkButt).performClick();
        waitAlert("You must move the Map and to choose a Location, or just close this Map screen");
        assertNull(Configs.chosenLocation);

        map = dragMap(write, -40, 20);
        map.findViewById(R.id.msOkButt).performClick();
        assertTrue(map.isFinishing());
        // The chosen place equals the map's camera target to within 1e-9 degrees.
        assertEquals(map.mapView.getCameraPosition().target.latitude, Configs.chosenLocation.getLatitude(), 1e-9);
        assertEquals(map.mapView.getCameraPosition().target.longitude, Configs.chosenLocation.getLongitude(), 1e-9);
        assertTrue(Configs.chosenLocation.getLongitude() > Configs.DEFAULT_LOCATION.longitude);

        map = click(write, R.id.wOpenMapButt);
        // Close clears a place chosen earlier.
        map.findViewById(R.id.msCloseButt).performClick();
        assertNull(Configs.chosenLocation);
        assertTrue(map.isFinishing());
    }

    @Test
    public void mapPicksALocationWithoutLocationPermission() throws Exception {
        newUser("writer");
        // Only storage permission is granted; choosing a place on the map is still expected to
        // work.
        grant(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        WriteMessage write = click(home(), R.id.tab_two);
        dragMap(write, 0, 50).findViewById(R.id.msOkButt).performClick();
        assertNotNull(Configs.chosenLocation);
    }
}
