/*
 * Robolectric tests for the chat list screen (Chats) and the one-to-one InboxActivity, run against
 * a local Parse server. Static helpers write Inbox and Chats rows straight through Parse, each
 * keyed by the sender's objectId followed by the receiver's, and query by both orders of the pair.
 * Tests reach the screens the way a user does, from Home's third tab and the account screen's
 * chats button and then a row tap, and poll with waitFor because every list fills asynchronously.
 * Each InboxActivity a test opens goes into `opened`, so that stopRefreshing can cancel its
 * refresh timer after every test.
 */
package com.valmetro.flypost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChatTest extends AppTest {

    /**
     * InboxActivity instances whose refresh timer must be cancelled after the test; without this
     * their timers keep querying into later tests and skew the thread count that timers() reads.
     */
    List<InboxActivity> opened = new ArrayList<>();

    @After
    public void stopRefreshing() {
        for (InboxActivity inbox : opened) {
            inbox.refreshTimerForInboxQuery.cancel();
        }
    }

    /** An Inbox row and the pair's one Chats row, as InboxActivity saves them. */
    static void chat(ParseUser from, ParseUser to, String text) throws Exception {
        // The Inbox row is always new, but the Chats row is reused when one exists for the pair in
        // either order, so a pair keeps a single Chats row. Example: chat(a, b) creates id "ab"; a
        // later chat(b, a) finds that row and rewrites its id to "ba", its user pointer to b and
        // its other user to a.
        inboxRow(from, to, text);
        List<ParseObject> rows = chatRows(from, to);
        // With more than one row for the pair, only the first one returned is updated.
        ParseObject chat = rows.isEmpty() ? new ParseObject(Configs.CHATS_CLASS_NAME) : rows.get(0);
        chat.put(Configs.CHATS_LAST_MESSAGE, text);
        chat.put(Configs.CHATS_USER_POINTER, from);
        chat.put(Configs.CHATS_OTHER_USER, to);
        chat.put(Configs.CHATS_ID, from.getObjectId() + to.getObjectId());
        chat.save();
    }

    static void inboxRow(ParseUser from, ParseUser to, String text) throws Exception {
        ParseObject inbox = new ParseObject(Configs.INBOX_CLASS_NAME);
        inbox.put(Configs.INBOX_SENDER, from);
        inbox.put(Configs.INBOX_RECEIVER, to);
        inbox.put(Configs.INBOX_INBOX_ID, from.getObjectId() + to.getObjectId());
        inbox.put(Configs.INBOX_MESSAGE, text);
        inbox.save();
    }

    static List<ParseObject> rowsOf(String className, String idColumn, ParseUser a, ParseUser b) throws Exception {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
        // Both concatenations are matched, so the result covers the pair whichever user wrote
        // first, for example ids "ab" and "ba" for users a and b.
        query.whereContainedIn(idColumn, Arrays.asList(a.getObjectId() + b.getObjectId(), b.getObjectId() + a.getObjectId()));
        return query.find();
    }

    static List<ParseObject> chatRows(ParseUser a, ParseUser b) throws Exception {
        return rowsOf(Configs.CHATS_CLASS_NAME, Configs.CHATS_ID, a, b);
    }

    static Chats chats(int count) throws Exception {
        // The wait ends only when the Chats list holds exactly count rows, so callers must pass
        // the number of chats the signed-in user has.
        final Chats chats = click(click(home(), R.id.tab_three), R.id.accChatsButt);
        waitFor(() -> rows(chats, R.id.chatsListView) == count);
        return chats;
    }

    /** Chats, then a tap on its only row. */
    ActivityController<InboxActivity> openInboxScreen(int messages) throws Exception {
        // The tap below opens the first row, so the signed-in user must have exactly one chat.
        final Chats chats = chats(1);
        ((ListView) chats.findViewById(R.id.chatsListView)).performItemClick(null, 0, 0);
        // The inbox starts only after an asynchronous lookup, so the test polls for the started
        // intent before building a controller from it.
        waitFor(() -> shadowOf(chats).peekNextStartedActivity() != null);
        final ActivityController<InboxActivity> inbox = nextController(chats);
        // Registered before the message wait, so the @After still cancels this screen's timer if
        // that wait fails.
        opened.add(inbox.get());
        waitFor(() -> rows(inbox.get(), R.id.inInboxListView) == messages);
        return inbox;
    }

    InboxActivity openInbox(int messages) throws Exception {
        return openInboxScreen(messages).get();
    }

    static long timers() {
        // Counts live threads whose name starts with "Timer-", the default name java.util.Timer
        // gives its thread. The count covers the whole JVM, so callers compare it with a baseline
        // rather than with zero.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /**
     * Opens the options dialog and presses one of its buttons. The dialog is returned so callers
     * can read its button labels, and the latest dialog must be the options dialog, so nothing
     * else may open in between.
     */
    static AlertDialog options(InboxActivity inbox, int button) {
        inbox.findViewById(R.id.inOptionsButt).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        return dialog;
    }

    static void waitDialog(final String message) throws Exception {
        waitFor(() -> {
            // The latest dialog can change while polling, and a dialog may have no message view,
            // hence the null check.
            TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            return text != null && message.equals(text.getText().toString());
        });
    }

    static String pushStatuses() throws Exception {
        // Reads the _PushStatus class through the server's REST endpoint with the application id
        // and master key headers. The raw JSON text is returned, and callers only search it for
        // substrings.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1337/parse/classes/_PushStatus").openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", Configs.PARSE_APP_ID);
        connection.setRequestProperty("X-Parse-Master-Key", "flypost-local-master-key");
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void chatsListNewestFirstAndTapOpensInboxOrBlockedAlert() throws Exception {
        // me writes to p1 first and p2 writes to me afterwards, so the newest-first list puts p2's
        // chat at row 0; p2 then blocks me.
        ParseUser wrote = newUser("p1");
        ParseUser blocker = newUser("p2");
        ParseUser me = newUser("me");
        chat(me, wrote, "hi p1");
        chat(blocker, me, "hi me");
        block(blocker, me);
        login(me);

        Chats chats = chats(2);
        ListView list = chats.findViewById(R.id.chatsListView);
        // Row 0's last message came from the other user, so its label names that user; row 1's
        // came from me, so it reads "You wrote:".
        View first = cell(list, 0, R.id.cchatsSenderTxt, "@ " + blocker.getUsername() + " wrote:");
        assertEquals("@ " + blocker.getUsername(), ((TextView) first.findViewById(R.id.cchatsUsernameTxt)).getText().toString());
        assertEquals("hi me", ((TextView) first.findViewById(R.id.cchatsLastMessTxt)).getText().toString());
        assertTrue(((TextView) first.findViewById(R.id.cchatsDateTxt)).getText().toString().endsWith("seconds ago"));
        View second = cell(list, 1, R.id.cchatsSenderTxt, "You wrote:");
        assertEquals("@ " + wrote.getUsername(), ((TextView) second.findViewById(R.id.cchatsUsernameTxt)).getText().toString());
        assertEquals(View.INVISIBLE, chats.findViewById(R.id.chNoChatsLayout).getVisibility());

        // Tapping the blocker's chat shows an alert instead of opening the inbox.
        list.performItemClick(null, 0, 0);
        waitAlert("Sorry, @" + blocker.getUsername() + " has blocked you. You can't chat with this user.");
        // The other chat opens InboxActivity, with the partner's objectId in the "userID" extra.
        list.performItemClick(null, 1, 1);
        waitFor(() -> shadowOf(chats).peekNextStartedActivity() != null);
        Intent inbox = shadowOf(chats).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), inbox.getComponent().getClassName());
        assertEquals(wrote.getObjectId(), inbox.getStringExtra("userID"));
    }

    @Test
    public void withoutChatsTheNoChatsLayoutShows() throws Exception {
        ParseUser me = newUser("lonely");
        // With no chats, the empty-state layout is visible.
        final Chats chats = chats(0);
        assertEquals(View.VISIBLE, chats.findViewById(R.id.chNoChatsLayout).getVisibility());
        chat(newUser("friend"), me, "found you");
        // me is signed in again before the requery, so the new chat is looked up for me.
        login(me);
        chats.queryChats(); // as onStart does when the screen shows again
        waitFor(() -> rows(chats, R.id.chatsListView) == 1);
        assertEquals(View.INVISIBLE, chats.findViewById(R.id.chNoChatsLayout).getVisibility());
        // The back button finishes the screen.
        chats.findViewById(R.id.chBackButt).performClick();
        assertTrue(chats.isFinishing());
    }

    @Test
    public void sendingSavesInboxAndChatPushesAndRefreshShowsReplies() throws Exception {
        ParseUser partner = newUser("partner");
        ParseUser me = newUser("me");
        chat(partner, me, "hello me");
        InboxActivity inbox = openInbox(1);
        assertEquals("@" + partner.getUsername(), ((TextView) inbox.findViewById(R.id.inUsernameTxt)).getText().toString());
        ListView list = inbox.findViewById(R.id.inInboxListView);
        View theirs = cell(list, 0, R.id.rMessTxt, "hello me");
        // A received message hides the sender cell; the sent one below hides the receiver cell.
        assertEquals(View.INVISIBLE, theirs.findViewById(R.id.senderCell).getVisibility());

        // An empty send only raises an alert and adds no row.
        inbox.findViewById(R.id.inSendButt).performClick();
        waitAlert("You must type something or send a picture!");
        ((EditText) inbox.findViewById(R.id.inMessageTxt)).setText("hello you");
        inbox.findViewById(R.id.inSendButt).performClick();
        waitFor(() -> rows(inbox, R.id.inInboxListView) == 2);
        View mine = cell(list, 1, R.id.sMessTxt, "hello you");
        assertEquals(View.INVISIBLE, mine.findViewById(R.id.receiverCell).getVisibility());

        // One Inbox row each way between the pair.
        assertEquals(2, rowsOf(Configs.INBOX_CLASS_NAME, Configs.INBOX_INBOX_ID, me, partner).size());
        // The Chats update can land after the new row is listed, so it is polled.
        waitFor(() -> "hello you".equals(chatRows(me, partner).get(0).getString(Configs.CHATS_LAST_MESSAGE)));
        List<ParseObject> chat = chatRows(me, partner);
        // Sending reuses the pair's single Chats row and points it from me to partner.
        assertEquals(1, chat.size());
        assertEquals(me.getObjectId(), chat.get(0).getParseObject(Configs.CHATS_USER_POINTER).getObjectId());
        assertEquals(partner.getObjectId(), chat.get(0).getParseObject(Configs.CHATS_OTHER_USER).getObjectId());
        // A push is recorded naming the partner and carrying the text.
        waitFor(() -> pushStatuses().contains(partner.getObjectId()) && pushStatuses().contains("hello you"));

        // A row written on the server appears through the inbox's periodic refresh, with no action
        // in the UI.
        inboxRow(partner, me, "still there?");
        waitFor(() -> rows(inbox, R.id.inInboxListView) == 3);
    }

    @Test
    public void blockClosesChatAndUnblockRemovesPartner() throws Exception {
        ParseUser partner = newUser("partner");
        ParseUser me = newUser("me");
        chat(partner, me, "hey");
        InboxActivity inbox = openInbox(1);
        // The options dialog's positive button blocks or unblocks, and its label tells which.
        AlertDialog dialog = options(inbox, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Block @" + partner.getUsername(), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        waitDialog("You've blocked this User, you will no longer get Chat messages from @" + partner.getUsername());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(inbox::isFinishing);
        // The signed-in user's blocked list holds exactly the partner's objectId.
        assertEquals(Arrays.asList(partner.getObjectId()), fetch(me).getList(Configs.USER_HAS_BLOCKED));

        // Blocking leaves the chat in place, so it can be reopened.
        inbox = openInbox(1);
        dialog = options(inbox, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Unblock @" + partner.getUsername(), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The same button now unblocks and empties the list.
        waitAlert("You've unblocked @" + partner.getUsername());
        assertEquals(Arrays.asList(), fetch(me).getList(Configs.USER_HAS_BLOCKED));
        // a block that the server refuses (the unsaved name is taken) is not reported as done
        me.setUsername(partner.getUsername());
        // The block save carries the unsaved username, so the server rejects it; its error text is
        // shown and the inbox stays open.
        options(inbox, DialogInterface.BUTTON_POSITIVE);
        waitAlert("Account already exists for this username.");
        assertFalse(inbox.isFinishing());
    }

    @Test
    public void deleteChatRemovesMessagesAndChatThenCloses() throws Exception {
        ParseUser partner = newUser("partner");
        ParseUser me = newUser("me");
        chat(partner, me, "bye");
        chat(me, partner, "bye bye");
        InboxActivity inbox = openInbox(2);
        // The negative button asks to delete the chat.
        options(inbox, DialogInterface.BUTTON_NEGATIVE);
        waitDialog("Are you sure you want to delete this Chat? @" + partner.getUsername() + " will not be able to see these messages either.");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(inbox::isFinishing);
        // The Chats row is gone once the screen finishes, but the Inbox rows are removed later, so
        // they are polled.
        assertEquals(0, chatRows(me, partner).size());
        waitFor(() -> rowsOf(Configs.INBOX_CLASS_NAME, Configs.INBOX_INBOX_ID, me, partner).isEmpty());
    }

    @Test
    public void deletedPartnerGivesAlertsNotCrashes() throws Exception {
        ParseUser partner = newUser("partner");
        ParseUser me = newUser("me");
        chat(partner, me, "hi me");
        InboxActivity inbox = openInbox(1);
        // The partner's account is deleted while the inbox is open.
        deleteAccount(partner, me);
        ListView list = requery(inbox, R.id.inInboxListView, inbox::queryInbox);
        // Building row 0 by hand makes the adapter load the deleted sender; settle lets that load
        // finish, and the test passes if nothing throws.
        list.getAdapter().getView(0, null, list);
        settle();

        // A fresh inbox for the deleted partner shows an alert and disables sending.
        InboxActivity again = Robolectric.buildActivity(InboxActivity.class, inbox.getIntent()).setup().get();
        opened.add(again);
        waitFor(() -> alertMessage() != null);
        assertFalse(again.findViewById(R.id.inSendButt).isEnabled());

        // Clears the earlier alert, so the wait below can only see one raised by the Chats screen.
        ShadowAlertDialog.reset();
        Chats chats = chats(1);
        ListView chatList = chats.findViewById(R.id.chatsListView);
        // The Chats row for the deleted partner is built, then tapped, and must raise an alert
        // rather than crash.
        chatList.getAdapter().getView(0, null, chatList);
        settle();
        chatList.performItemClick(null, 0, 0);
        waitFor(() -> alertMessage() != null);
    }

    @Test
    public void aRecycledInboxCellShowsOnlyItsNewMessage() throws Exception {
        ParseUser partner = newUser("partner");
        ParseUser me = newUser("me");
        chat(partner, me, "hi me");
        chat(me, partner, "hi you");
        InboxActivity inbox = openInbox(2);
        // only the test makes rows, with the senders not yet loaded
        inbox.findViewById(R.id.inInboxListView).setVisibility(View.GONE);
        ListView list = requery(inbox, R.id.inInboxListView, inbox::queryInbox);
        // The view made for row 1, which is a message sent by me, is reused for row 0 and then for
        // row 1 again.
        View cell = cell(list, 1, R.id.sMessTxt, "hi you");
        list.getAdapter().getView(0, cell, list);
        list.getAdapter().getView(1, cell, list);
        settle();
        // If the load started for row 0 still wrote into the reused view, it would hide
        // senderCell, as row 0's own layout does; the view must keep row 1's visible sender cell.
        assertEquals(View.VISIBLE, cell.findViewById(R.id.senderCell).getVisibility());
    }

    @Test
    public void timersEndWithTheInboxScreen() throws Exception {
        ParseUser partner = newUser("partner");
        chat(partner, newUser("me"), "hi");
        // Baseline taken before the screen opens, because timers() counts every timer thread in
        // the JVM.
        long before = timers();
        openInboxScreen(1).pause().stop().destroy();
        // Destroying the screen must end its timer threads, bringing the count back to the
        // baseline or below.
        waitFor(() -> timers() <= before);
    }
}
