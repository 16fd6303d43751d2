/*
 * Robolectric tests of the Account screen and the screens it opens, driven through the AppTest
 * helpers against the backend. Each test signs up fresh users, which leaves the last one signed
 * in. It then reaches Account through Intro, Home and Home's third tab, clicks buttons, and waits
 * for the asynchronous Parse callbacks by idling the main looper. Finally it checks the on-screen
 * text, the started activities or the objects stored on the server.
 */
package com.valmetro.flypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseAnonymousUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTest {

    /**
     * Needs a signed-in user, since Intro only forwards to Home when the user isn't anonymous.
     * Call newUser before this.
     */
    static Account account() throws Exception {
        return click(home(), R.id.tab_three);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sentMessagesListNewestFirstWithStatus() throws Exception {
        // newUser signs each new user in, so "me", created last, is the current user whose sent
        // messages Account lists.
        ParseUser finder = newUser("finder");
        ParseUser me = newUser("me");
        newMessage(me, "plain", 0, 0);
        // Saved after "plain", so newest-first ordering puts it in row 0.
        ParseObject found = newMessage(me, "found", 0, 0);
        found.put(Configs.MESSAGES_FOUND_BY, finder);
        found.put(Configs.MESSAGES_THROWN_AWAY, true);
        found.save();

        final SentMessages sent = click(account(), R.id.accSentMessButt);
        // The list fills asynchronously; rows returns -1 until an adapter is set, so this waits
        // for exactly two rows.
        waitFor(() -> rows(sent, R.id.sentMessListView) == 2);
        ListView list = sent.findViewById(R.id.sentMessListView);
        android.view.View first = list.getAdapter().getView(0, null, list);
        android.view.View second = list.getAdapter().getView(1, null, list);
        assertEquals("found", ((TextView) first.findViewById(R.id.csmMessTxt)).getText().toString());
        // The seconds count depends on elapsed time, hence \d+. A matching text is "3 seconds ago
        // • Found! • Thrown away :(".
        assertTrue(((TextView) first.findViewById(R.id.csmInfoTxt)).getText().toString().matches("\\d+ seconds ago • Found! • Thrown away :\\("));
        assertTrue(((TextView) second.findViewById(R.id.csmInfoTxt)).getText().toString().matches("\\d+ seconds ago • Not found yet"));
        sent.findViewById(R.id.sentBackButt).performClick();
        assertTrue(sent.isFinishing());
    }

    @Test
    public void accountShowsUserAndCountAndOpensScreens() throws Exception {
        ParseUser me = newUser("me");
        final Account empty = account();
        assertEquals(me.getUsername(), text(empty, R.id.accUsernameTxt));
        waitText(empty, R.id.accSentMessagesTxt, "I haven't sent any message yet");

        newMessage(me, "one", 0, 0);
        newMessage(me, "two", 0, 0);
        // A second Account is built so its count query runs again; the first one already showed
        // the zero-message text.
        final Account account = account();
        waitText(account, R.id.accSentMessagesTxt, "I've sent 2 messages");
        // newUser stores an 8 x 8 avatar, so an intrinsic width of 8 shows that the stored avatar,
        // not a placeholder, was loaded.
        waitFor(() -> ((ImageView) account.findViewById(R.id.accAvatarimg)).getDrawable().getIntrinsicWidth() == 8);

        // Buttons and screens are paired by index. Each click's intent is taken off the queue by
        // assertNextIs before the next click.
        int[] buttons = {R.id.accEditProfileButt, R.id.accFoundMessButt, R.id.accChatsButt, R.id.accHIWButt, R.id.accSentMessButt, R.id.tab_one, R.id.tab_two};
        Class<?>[] screens = {EditProfile.class, MessagesFound.class, Chats.class, HowItWorks.class, SentMessages.class, Home.class, WriteMessage.class};
        for (int i = 0; i < buttons.length; i++) {
            account.findViewById(buttons[i]).performClick();
            assertNextIs(screens[i], account);
        }
    }

    @Test
    public void logoutAfterConfirmOpensIntro() throws Exception {
        newUser("leaving");
        Account account = account();
        account.findViewById(R.id.accLogoutButt).performClick();
        // Logging out needs the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(account).peekNextStartedActivity() != null);
        assertTrue(next(account) instanceof Intro);
        // After logout the current user is anonymous again, which is exactly what Intro treats as
        // signed out.
        assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
    }

    @Test
    public void editProfileSavesNameEmailAvatarAndAccountShowsThem() throws Exception {
        ParseUser me = newUser("editor");
        Home home = home();
        home.findViewById(R.id.tab_three).performClick();
        // The controller is kept so that Account can later be stopped and restarted, re-running
        // its onStart.
        ActivityController<Account> controller = Robolectric.buildActivity(Account.class, shadowOf(home).getNextStartedActivity()).setup();
        Account account = controller.get();
        EditProfile edit = click(account, R.id.accEditProfileButt);
        assertEquals(me.getEmail(), ((EditText) edit.findViewById(R.id.epEmailTxt)).getText().toString());

        // Granted first so the avatar tap opens the chooser rather than only asking for
        // permission.
        grant(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        edit.findViewById(R.id.epAvatarImg).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        // Delivers RESULT_OK with an image URI to EditProfile.onActivityResult for the chooser
        // intent it started.
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        // The timestamp keeps the username unique across runs; a taken name is refused, as the
        // next test shows.
        String name = "renamed" + System.currentTimeMillis();
        ((EditText) edit.findViewById(R.id.epUsernameTxt)).setText(name);
        ((EditText) edit.findViewById(R.id.epEmailTxt)).setText(name + "@example.org");
        edit.findViewById(R.id.epSaveButt).performClick();
        // EditProfile finishes only in its save callback on success, so this waits for the save to
        // complete.
        waitFor(edit::isFinishing);

        // Re-read from the server so the asserts check stored values, not the local object.
        ParseUser saved = (ParseUser) fetch(me);
        assertEquals(name, saved.getUsername());
        assertEquals(name + "@example.org", saved.getEmail());
        // Robolectric's gallery picture is 100 x 100, scaled to 300 x 300
        byte[] avatar = saved.getParseFile(Configs.USER_AVATAR).getData();
        assertEquals(300, android.graphics.BitmapFactory.decodeByteArray(avatar, 0, avatar.length).getWidth());
        // Cycling Account through stop and start runs its onStart, which reloads the edited
        // username.
        controller.pause().stop().restart().start().resume();
        assertEquals(name, text(account, R.id.accUsernameTxt));
    }

    @Test
    public void editProfileEmptyFieldAndTakenUsernameGiveAlerts() throws Exception {
        ParseUser other = newUser("other");
        newUser("editor");
        EditProfile edit = click(account(), R.id.accEditProfileButt);
        ((EditText) edit.findViewById(R.id.epEmailTxt)).setText("");
        edit.findViewById(R.id.epSaveButt).performClick();
        waitAlert("You must fill all the fields to save your profile!");

        ((EditText) edit.findViewById(R.id.epEmailTxt)).setText("x" + System.currentTimeMillis() + "@example.org");
        ((EditText) edit.findViewById(R.id.epUsernameTxt)).setText(other.getUsername());
        edit.findViewById(R.id.epSaveButt).performClick();
        // This text is the server's error for a taken username, which EditProfile shows through
        // e.getMessage.
        waitAlert("Account already exists for this username.");
        // A failed save must leave the screen open so the user can correct the fields.
        assertFalse(edit.isFinishing());
        edit.findViewById(R.id.epBackButt).performClick();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void howItWorksShowsTextAndBackCloses() throws Exception {
        newUser("curious");
        HowItWorks how = click(account(), R.id.accHIWButt);
        assertEquals(Configs.HOW_IT_WORKS_TEXT, text(how, R.id.hiwTxt));
        how.findViewById(R.id.hiwBackButt).performClick();
        assertTrue(how.isFinishing());
    }
}
