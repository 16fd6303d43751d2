package com.valmetro.flypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseReset;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** Starts the app as Android does (Configs, then Intro) against the local backend. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static int serial;

    @After
    public void resetParse() {
        Configs.chosenLocation = null;
        ParseReset.destroy();
    }

    /** Runs the main looper until the condition holds, for up to 40 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Runs the main looper for a second, for callbacks that change nothing a test can wait on. */
    static void settle() throws Exception {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /** Runs the screen's query again, as its refresh or onStart does, and waits for its new rows. */
    static ListView requery(Activity activity, int listId, Runnable query) throws Exception {
        final ListView list = activity.findViewById(listId);
        final Object shown = list.getAdapter();
        query.run();
        waitFor(() -> list.getAdapter() != shown);
        return list;
    }

    static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing() || shadowOf(dialog).getMessage() == null) {
            return null;
        }
        return shadowOf(dialog).getMessage().toString();
    }

    static void waitAlert(final String message) throws Exception {
        waitFor(() -> message.equals(alertMessage()));
    }

    static void waitText(final Activity activity, final int id, final String text) throws Exception {
        waitFor(() -> text.equals(((TextView) activity.findViewById(id)).getText().toString()));
    }

    /** Opens the activity that the given one started last, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> nextController(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    static <T extends Activity> T next(Activity from) throws Exception {
        return AppTest.<T>nextController(from).get();
    }

    static <T extends Activity> T click(Activity from, int buttonId) throws Exception {
        from.findViewById(buttonId).performClick();
        return next(from);
    }

    /** The app's start: Intro, which goes on to Home for a signed-in user. */
    static Intro start() {
        return Robolectric.buildActivity(Intro.class).setup().get();
    }

    /** Home, with its location permission request taken off the started-activity queue. */
    static Home home() throws Exception {
        Home home = next(start());
        while (shadowOf(home).getNextStartedActivity() != null) {
            continue;
        }
        return home;
    }

    static void grant(String... permissions) {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Signs a new user up (as SignUp does) and leaves them signed in; the app must be started. */
    static ParseUser newUser(String name) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername(name + (++serial) + System.currentTimeMillis());
        user.setPassword("pw");
        user.setEmail(user.getUsername() + "@example.com");
        user.put(Configs.USER_IS_REPORTED, false);
        user.put(Configs.USER_HAS_BLOCKED, new ArrayList<String>());
        user.signUp();
        user.put(Configs.USER_AVATAR, new ParseFile("avatar.jpg", jpeg(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))));
        user.save();
        return user;
    }

    static void login(ParseUser user) throws Exception {
        ParseUser.logIn(user.getUsername(), "pw");
    }

    static void block(ParseUser blocker, ParseUser blocked) throws Exception {
        login(blocker);
        blocker.put(Configs.USER_HAS_BLOCKED, Arrays.asList(blocked.getObjectId()));
        blocker.save();
    }

    /** The user deletes their account; the given user is signed in afterwards. */
    static void deleteAccount(ParseUser user, ParseUser then) throws Exception {
        login(user);
        user.delete();
        login(then);
    }

    static ParseObject newMessage(ParseUser sender, String text, double latitude, double longitude) throws Exception {
        ParseObject message = new ParseObject(Configs.MESSAGES_CLASS_NAME);
        message.put(Configs.MESSAGES_LOCATION, new com.parse.ParseGeoPoint(latitude, longitude));
        message.put(Configs.MESSAGES_MESSAGE, text);
        message.put(Configs.MESSAGES_THROWN_AWAY, false);
        message.put(Configs.MESSAGES_USER_POINTER, sender);
        message.save();
        return message;
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static int rows(Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** The row of the list that shows the given object, or -1. */
    static int positionOf(Activity activity, int listId, ParseObject object) {
        ListView list = activity.findViewById(listId);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((ParseObject) list.getAdapter().getItem(i)).getObjectId().equals(object.getObjectId())) {
                return i;
            }
        }
        return -1;
    }

    /** A new view of the list's row, once the given text view of it shows the text. */
    static View cell(ListView list, int position, int textId, String text) throws Exception {
        final View cell = list.getAdapter().getView(position, null, list);
        waitFor(() -> text.equals(((TextView) cell.findViewById(textId)).getText().toString()));
        return cell;
    }

    static ParseObject fetch(ParseObject object) throws Exception {
        return ParseObject.createWithoutData(object.getClassName(), object.getObjectId()).fetch();
    }

    static void assertNextIs(Class<?> expected, Activity from) {
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
