/*
 * Tests MessageDetails as opened from Home or MessagesFound: its display, image preview, marking
 * the message found, and the throw-away, report and contact options; it also tests MessagesFound's
 * filtering and order, and rows whose sender was deleted. message() creates a sender, the message
 * and then a reader, and stores both users in the fields the tests read. openFromHome finds the
 * message on Home and taps it, and chooseOption presses one item of the options list: 0 throws
 * away, 1 reports and 2 contacts.
 */
package com.valmetro.flypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class MessageDetailsTest extends AppTest {

    /**
     * Overwritten by every message() call, so after two calls they refer to the second pair.
     */
    ParseUser sender, reader;

    /** A message from a new sender near the default location, read by a new signed-in reader. */
    ParseObject message(String text, boolean picture) throws Exception {
        sender = newUser("sender");
        ParseObject message = newMessage(sender, text, Configs.DEFAULT_LOCATION.latitude, Configs.DEFAULT_LOCATION.longitude);
        if (picture) {
            // A 20x10 bitmap encoded as a JPEG is attached, and the message is saved again to
            // store it.
            message.put(Configs.MESSAGES_IMAGE, new ParseFile("image.jpg", jpeg(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888))));
            message.save();
        }
        reader = newUser("reader");
        return message;
    }

    /** Home lists the message; tapping its row opens MessageDetails. */
    static MessageDetails openFromHome(final ParseObject message) throws Exception {
        final Home home = home();
        waitFor(() -> positionOf(home, R.id.hMessagesListView, message) >= 0);
        int position = positionOf(home, R.id.hMessagesListView, message);
        ((ListView) home.findViewById(R.id.hMessagesListView)).performItemClick(null, position, position);
        final MessageDetails details = next(home);
        // A click listener on the options button marks that the screen has finished loading the
        // message.
        waitFor(() -> details.findViewById(R.id.mdOptionsButt).hasOnClickListeners());
        return details;
    }

    static void chooseOption(MessageDetails details, int item) {
        details.findViewById(R.id.mdOptionsButt).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static int topMargin(MessageDetails details) {
        // The preview layout's top margin is 0 when the preview shows and 4000 when it is hidden.
        return ((ViewGroup.MarginLayoutParams) details.findViewById(R.id.mdImgPreviewLayout).getLayoutParams()).topMargin;
    }

    @Test
    public void readingShowsMessageAndPicturePreviewAndMarksItFound() throws Exception {
        ParseObject message = message("hello there", true);
        final MessageDetails details = openFromHome(message);

        assertTrue(((TextView) details.findViewById(R.id.mdFromDateTxt)).getText().toString()
                .matches("from @" + sender.getUsername() + " - Sent \\d+ seconds ago"));
        assertEquals("hello there", ((TextView) details.findViewById(R.id.mdMessageTxt)).getText().toString());
        waitFor(() -> ((ImageView) details.findViewById(R.id.mdImageAttachment)).getDrawable() != null);
        waitFor(() -> ((ImageView) details.findViewById(R.id.mdAvatarImg)).getDrawable().getIntrinsicWidth() == 8);
        View frame = details.findViewById(R.id.mdFrameButt);
        // The frame button shows only when the message has a picture; without one it is invisible.
        assertEquals(View.VISIBLE, frame.getVisibility());

        // Opening the preview shows the same drawable as the attachment, and closing it moves the
        // layout back down.
        frame.performClick();
        assertEquals(0, topMargin(details));
        assertSame(((ImageView) details.findViewById(R.id.mdImageAttachment)).getDrawable(),
                ((ImageView) details.findViewById(R.id.mdImagePreview)).getDrawable());
        details.findViewById(R.id.mdCloseImgPrevButt).performClick();
        assertEquals(4000, topMargin(details));

        // Reading the message saves the reader as its finder.
        waitFor(() -> reader.getObjectId().equals(fetch(message).getParseObject(Configs.MESSAGES_FOUND_BY).getObjectId()));
        details.findViewById(R.id.mdBackButt).performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void throwingAwayHidesItFromMessagesFound() throws Exception {
        ParseObject message = message("throw me", false);
        MessageDetails details = openFromHome(message);
        assertEquals(View.INVISIBLE, details.findViewById(R.id.mdFrameButt).getVisibility());
        // Throwing away sets the flag and also records the reader as finder.
        chooseOption(details, 0);
        waitAlert("This message is gone, nobody will ever find it again.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(details::isFinishing);
        ParseObject saved = fetch(message);
        assertTrue(saved.getBoolean(Configs.MESSAGES_THROWN_AWAY));
        assertEquals(reader.getObjectId(), saved.getParseObject(Configs.MESSAGES_FOUND_BY).getObjectId());

        // Messages thrown away are left out of MessagesFound, so the list stays empty.
        final MessagesFound found = click(click(home(), R.id.tab_three), R.id.accFoundMessButt);
        waitFor(() -> rows(found, R.id.mfMessagesListView) == 0);
    }

    @Test
    public void reportingMarksSenderAndThrowsAwayAllTheirMessages() throws Exception {
        final ParseObject message = message("offensive", false);
        // The sender signs in to create a second message, which the report must also reach even
        // though it is never opened.
        ParseUser.logOut();
        login(sender);
        final ParseObject other = newMessage(sender, "another", 0, 0);
        login(reader);

        MessageDetails details = openFromHome(message);
        chooseOption(details, 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to report this User?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitAlert("Thanks for reporting " + sender.getUsername() + ". We'll check it out within 24h.");

        ParseUser reported = (ParseUser) fetch(sender);
        assertTrue(reported.getBoolean(Configs.USER_IS_REPORTED));
        assertEquals("Offensive/inappropriate User", reported.getString(Configs.USER_REPORT_MESSAGE));
        // Every message by the reported sender is thrown away; they are polled because they change
        // after the alert.
        waitFor(() -> fetch(message).getBoolean(Configs.MESSAGES_THROWN_AWAY) && fetch(other).getBoolean(Configs.MESSAGES_THROWN_AWAY));
    }

    @Test
    public void contactOpensInboxUnlessSenderBlockedReader() throws Exception {
        ParseObject message = message("let's talk", false);
        MessageDetails details = openFromHome(message);
        // Without a block, contact opens InboxActivity with the sender's objectId in "userID".
        chooseOption(details, 2);
        Intent inbox = shadowOf(details).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());
        assertEquals(sender.getObjectId(), inbox.getStringExtra("userID"));
        // deleting the chat before any message closes the inbox
        InboxActivity chat = Robolectric.buildActivity(InboxActivity.class, inbox).setup().get();
        waitFor(() -> rows(chat, R.id.inInboxListView) == 0);
        ChatTest.options(chat, DialogInterface.BUTTON_NEGATIVE);
        settle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(chat::isFinishing);
        // This inbox is built by hand, so the test cancels its refresh timer itself.
        chat.refreshTimerForInboxQuery.cancel();

        ParseObject second = newMessage(sender, "blocked now", Configs.DEFAULT_LOCATION.latitude, Configs.DEFAULT_LOCATION.longitude);
        // Once the sender blocks the reader, contact shows an alert and the details screen stays
        // open.
        block(sender, reader);
        login(reader);
        details = openFromHome(second);
        chooseOption(details, 2);
        waitAlert("Sorry, @" + sender.getUsername() + " has blocked you. You can't chat with this user.");
        assertFalse(details.isFinishing());
    }

    @Test
    public void messagesFoundListsFoundOnesNewestFirst() throws Exception {
        ParseObject older = message("older", false);
        // Three messages are found by the reader, one is thrown away, and the two left are listed
        // newest first: newer, then older.
        ParseObject newer = newMessage(sender, "newer", 0, 0);
        ParseObject thrown = newMessage(sender, "thrown", 0, 0);
        for (ParseObject m : new ParseObject[]{older, newer, thrown}) {
            m.put(Configs.MESSAGES_FOUND_BY, reader);
            m.save();
        }
        thrown.put(Configs.MESSAGES_THROWN_AWAY, true);
        thrown.save();

        final MessagesFound found = click(click(home(), R.id.tab_three), R.id.accFoundMessButt);
        waitFor(() -> rows(found, R.id.mfMessagesListView) == 2);
        ListView list = found.findViewById(R.id.mfMessagesListView);
        assertEquals(newer.getObjectId(), ((ParseObject) list.getAdapter().getItem(0)).getObjectId());
        assertEquals(older.getObjectId(), ((ParseObject) list.getAdapter().getItem(1)).getObjectId());
        View cell = cell(list, 1, R.id.cmMessByTxt, "Message from @" + sender.getUsername());
        assertTrue(((TextView) cell.findViewById(R.id.cmMessDateTxt)).getText().toString().endsWith("seconds ago"));

        // Tapping row 1 opens older's details.
        list.performItemClick(null, 1, 1);
        MessageDetails details = next(found);
        assertEquals("older", ((TextView) details.findViewById(R.id.mdMessageTxt)).getText().toString());
        assertNotNull(details);
    }

    @Test
    public void deletedSenderGivesAnAlertAndNoCrashInTheLists() throws Exception {
        final ParseObject message = message("orphan", false);
        // The sender's account is deleted before Home lists the message.
        deleteAccount(sender, reader);
        final Home home = home();
        waitFor(() -> positionOf(home, R.id.hMessagesListView, message) >= 0);
        int position = positionOf(home, R.id.hMessagesListView, message);
        ListView list = home.findViewById(R.id.hMessagesListView);
        // Building the row by hand loads the deleted sender; the test passes if nothing throws,
        // and opening the message raises an alert.
        list.getAdapter().getView(position, null, list);
        settle();
        list.performItemClick(null, position, position);
        next(home);
        waitFor(() -> alertMessage() != null);

        ParseObject read = fetch(message);
        // The same orphan message, once found, must also render in MessagesFound without a crash.
        read.put(Configs.MESSAGES_FOUND_BY, reader);
        read.save();
        final MessagesFound found = click(click(home(), R.id.tab_three), R.id.accFoundMessButt);
        waitFor(() -> rows(found, R.id.mfMessagesListView) == 1);
        list = found.findViewById(R.id.mfMessagesListView);
        list.getAdapter().getView(0, null, list);
        settle();
    }

    @Test
    public void aRecycledFoundRowShowsOnlyItsNewMessage() throws Exception {
        ParseObject older = message("older", false);
        // A second call makes a new sender and reader, so older and newer come from different
        // senders, and the fields now hold the second pair.
        ParseObject newer = message("newer", false);
        for (ParseObject m : new ParseObject[]{older, newer}) {
            m.put(Configs.MESSAGES_FOUND_BY, reader);
            m.save();
        }
        final MessagesFound found = click(click(home(), R.id.tab_three), R.id.accFoundMessButt);
        waitFor(() -> rows(found, R.id.mfMessagesListView) == 2);
        // only the test makes rows, with the senders not yet loaded
        found.findViewById(R.id.mfMessagesListView).setVisibility(View.GONE);
        ListView list = requery(found, R.id.mfMessagesListView, found::queryFoundMessages);
        // Row 0 is newer, from the second sender. Its view is reused for row 1 (older, from the
        // first sender) and then for row 0 again.
        View cell = cell(list, 0, R.id.cmMessByTxt, "Message from @" + sender.getUsername());
        list.getAdapter().getView(1, cell, list);
        list.getAdapter().getView(0, cell, list);
        settle();
        // The load begun for row 1 must not overwrite the view, so it still names the second
        // sender.
        assertEquals("Message from @" + sender.getUsername(), ((TextView) cell.findViewById(R.id.cmMessByTxt)).getText().toString());
    }
}
