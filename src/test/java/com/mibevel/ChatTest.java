/*
 * Drives the chat screen against the socket.io endpoint named by the CHAT_ENDPOINT system
 * property. openChatScreen logs in, reaches the chat activity from the grid's bottom nav and waits
 * for the first room total. The text, total, rows and shown helpers then read the screen back.
 * Peer opens a second socket.io client in the same room, so each test can watch totals and
 * messages from both ends. Every step waits for the asynchronous result before asserting, because
 * socket events arrive on their own schedule.
 */
package com.mibevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevel.UI.chat.UpfrontChatActivity;
import com.mibevel.UI.grid.UpfrontGridActivity;
import com.mibevel.UI.settings.UpfrontGainAccessActivity;

import io.socket.IOAcknowledge;
import io.socket.IOCallback;
import io.socket.SocketIO;
import io.socket.SocketIOException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ChatTest extends AppTestBase {

    /**
     * Peer joins this room and creator events are pushed to it; the last test also expects it as
     * the upgrade screen's CREATOR_ID extra.
     */
    static final String ROOM = "3049544d";

    /** Logs in, taps the grid's bottom nav chat button and waits for the room's first totals. */
    ActivityController<UpfrontChatActivity> openChatScreen(String email, String pass) {
        UpfrontGridActivity grid = logInToGrid(email, pass);
        click(grid, R.id.bottomNavBtnChat);
        ActivityController<UpfrontChatActivity> screen = followScreen(grid, UpfrontChatActivity.class);
        // Holds until the label stops starting with "0 ", so totals read afterwards count at least
        // this user and serve as a baseline for the before + 1 checks.
        waitFor(() -> !text(screen.get(), R.id.totalInChat).startsWith("0 "));
        return screen;
    }

    /**
     * Shortcut for tests that never drive the activity's lifecycle themselves.
     */
    UpfrontChatActivity openChat(String email, String pass) {
        return openChatScreen(email, pass).get();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Takes the leading number of a label such as "3 TOTAL IN CHAT", giving 3; a label without a
     * leading integer throws NumberFormatException.
     */
    static int total(UpfrontChatActivity a) {
        return Integer.parseInt(text(a, R.id.totalInChat).split(" ")[0]);
    }

    /** The rows showing this message, each tagged with its position. */
    static List<View> rows(UpfrontChatActivity a, String message) {
        // Rows are built fresh from the adapter with no convertView, so the views are detached
        // copies rather than the ones on screen. The tag keeps the adapter position for a later
        // performItemClick. Every match is returned, which lets tests count duplicates, and the
        // list is empty when nothing matches.
        ListView list = a.findViewById(R.id.listView);
        List<View> found = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (((TextView) v.findViewById(R.id.userMessage)).getText().toString().equals(message)) {
                v.setTag(i);
                found.add(v);
            }
        }
        return found;
    }

    /**
     * Returns null until the message is shown, which is what the waitFor conditions poll on; with
     * duplicates only the first is returned.
     */
    static View row(UpfrontChatActivity a, String message) {
        List<View> found = rows(a, message);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * INVISIBLE and GONE both count as not shown.
     */
    static boolean shown(android.app.Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A second chat user: a plain client that sends what the app sends and keeps what it hears. */
    static class Peer implements IOCallback {
        /**
         * Each event is kept as its name, a space and its first argument's string form. The
         * socket's callbacks write here while the test thread polls, so a copy-on-write list lets
         * both proceed without locking.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();
        /**
         * Holds each "update" event's total in arrival order; optInt gives 0 when the field is
         * missing.
         */
        final List<Integer> totals = new CopyOnWriteArrayList<>();
        final SocketIO socket;
        final JSONObject user;

        Peer(String id, String name) throws Exception {
            socket = new SocketIO(System.getProperty("CHAT_ENDPOINT"));
            // Mirrors the user object the app sends, with "pd" set to "N", the shared ROOM and an
            // empty img.
            user = new JSONObject().put("id", id).put("name", name).put("pd", "N").put("room", ROOM).put("img", "");
            // This hello is what raises the app's room total by one in the tests.
            socket.emit("hello", new JSONObject().put("a", user));
            socket.connect(this);
        }

        /**
         * Sends the same user object with the message, so the app shows the row under this peer's
         * name.
         */
        void say(String message) throws Exception {
            socket.emit("chat", new JSONObject().put("a", user).put("message", message));
        }

        /**
         * An event with no arguments is kept as its name plus a trailing space. An "update" is
         * cast to JSONObject, so it must carry an object argument.
         */
        public void on(String event, IOAcknowledge ack, Object... args) {
            heard.add(event + " " + (args.length > 0 ? args[0] : ""));
            if (event.equals("update")) {
                totals.add(((JSONObject) args[0]).optInt("total"));
            }
        }

        /**
         * The other callbacks do nothing, so only named events reach heard and totals.
         */
        public void onDisconnect() {}
        public void onConnect() {}
        public void onMessage(String data, IOAcknowledge ack) {}
        public void onMessage(JSONObject json, IOAcknowledge ack) {}
        public void onError(SocketIOException e) {}
    }

    @Test
    public void chatRoomFromBottomNav() throws Exception {
        UpfrontChatActivity a = openChat("vip@example.com", "secret2");
        // The vip login has chat access, so the input frame is shown from the start.
        assertTrue(shown(a, R.id.frameInput));
        int before = total(a);
        Peer peer = new Peer("u9", "Quinn");
        // The peer's hello must raise the count by exactly one.
        waitFor(() -> total(a) == before + 1);
        assertEquals((before + 1) + " TOTAL IN CHAT", text(a, R.id.totalInChat));

        type(a, R.id.inputAddComment, "hello room");
        click(a, R.id.btnPost);
        waitFor(() -> row(a, "hello room") != null);
        assertEquals("", text(a, R.id.inputAddComment));
        assertEquals("Vic Member", ((TextView) row(a, "hello room").findViewById(R.id.userName)).getText().toString());
        // The app's post has to reach the peer as an "ioschat" event carrying user_id u2; the
        // match is by substring on the event's JSON text.
        waitFor(() -> peer.heard.stream().anyMatch(e -> e.startsWith("ioschat") && e.contains("\"user_id\":\"u2\"")
                && e.contains("hello room")));

        peer.say("hi Vic");
        waitFor(() -> row(a, "hi Vic") != null);
        View row = row(a, "hi Vic");
        assertEquals("Quinn", ((TextView) row.findViewById(R.id.userName)).getText().toString());
        ListView list = a.findViewById(R.id.listView);
        // Tapping a row by its tagged position puts "@", the sender's name and a space into the
        // input.
        list.performItemClick(row, (Integer) row.getTag(), 0);
        assertEquals("@Quinn ", text(a, R.id.inputAddComment));
        // The name itself takes the tap and adds to what is there.
        row.findViewById(R.id.userName).performClick();
        // The earlier mention stays, and the name tap appends a space, a second "@" mention and a
        // trailing space, which gives two spaces between them.
        waitFor(() -> text(a, R.id.inputAddComment).equals("@Quinn  @Quinn "));

        peer.socket.disconnect();
        // Once the peer drops out, the total returns to the baseline.
        waitFor(() -> total(a) == before);
    }

    @Test
    public void leavingAndComingBackJoinsTheRoomOnce() throws Exception {
        ActivityController<UpfrontChatActivity> screen = openChatScreen("vip@example.com", "secret2");
        UpfrontChatActivity a = screen.get();
        int before = total(a);
        Peer peer = new Peer("u9", "Quinn");
        // Also waits for a first peer update, so later indexes into peer.totals have a baseline.
        waitFor(() -> total(a) == before + 1 && !peer.totals.isEmpty());
        peer.say("see you");
        waitFor(() -> row(a, "see you") != null);

        // Home: the room sees the member leave, and nobody joins while the app is away.
        screen.pause().stop();
        // After pause and stop, the peer's newest total must fall back to before, which shows that
        // the app left the room.
        waitFor(() -> peer.totals.get(peer.totals.size() - 1) == before);
        long away = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() > away + 2500);
        // Waits 2.5 s of wall time so that any join made while away would show. back counts the
        // updates heard so far.
        int back = peer.totals.size();
        screen.restart().resume();

        waitFor(() -> peer.totals.size() > back);
        // The first update after resume must be before + 1, which means a single join on return.
        assertEquals(before + 1, (int) peer.totals.get(back));
        // The earlier rows stay shown until a message comes; a tap on one names its sender.
        View earlier = row(a, "see you");
        ((ListView) a.findViewById(R.id.listView)).performItemClick(earlier, (Integer) earlier.getTag(), 0);
        // The row still carries its sender, so the tap fills the mention as before.
        assertEquals("@Quinn ", text(a, R.id.inputAddComment));
        peer.say("welcome back");
        type(a, R.id.inputAddComment, "thanks");
        click(a, R.id.btnPost);
        waitFor(() -> row(a, "welcome back") != null && row(a, "thanks") != null);
        long shown = System.currentTimeMillis();
        // The extra 500 ms gives a duplicate delivery time to appear before each message is
        // required to show exactly once.
        waitFor(() -> System.currentTimeMillis() > shown + 500);
        assertEquals(1, rows(a, "welcome back").size());
        assertEquals(1, rows(a, "thanks").size());
        // The total still reads before + 1, so the return did not count this user twice.
        assertEquals((before + 1) + " TOTAL IN CHAT", text(a, R.id.totalInChat));
        peer.socket.disconnect();
    }

    @Test
    public void creatorEventsReachAPaidUser() throws Exception {
        UpfrontChatActivity a = openChat("vip@example.com", "secret2");
        // Events pushed to ROOM through chat stand in for the creator's actions; this one flips
        // the in/out label.
        chat.sendToRoom(ROOM, "creatorInOrOutOfRoom", new JSONObject().put("val", true));
        waitFor(() -> text(a, R.id.textInOutOfRoom).equals("IN THE CHAT ROOM"));

        chat.sendToRoom(ROOM, "picking4", new JSONObject().put("val", true));
        // picking4 with true closes input for a member and shows the waiting-to-be-picked bar.
        waitFor(() -> !shown(a, R.id.frameInput));
        assertTrue(shown(a, R.id.frameUpgrade));
        assertEquals("Mira Bevel will randomly pick members", text(a, R.id.upgradeLine1));
        assertEquals("WAITING TO BE PICKED", text(a, R.id.upgradeLine2));

        // Someone else picked: still waiting; then this user.
        android.app.AlertDialog earlier = latestDialog();
        chat.sendToRoom(ROOM, "upk", new JSONObject().put("id", "u9"));
        chat.sendToRoom(ROOM, "creatorInOrOutOfRoom", new JSONObject().put("val", false));
        waitFor(() -> text(a, R.id.textInOutOfRoom).equals("NOT IN THE CHAT ROOM"));
        // Another id being picked leaves this user waiting with no new dialog, even while the
        // creator leaves.
        assertTrue(latestDialog() == earlier && !shown(a, R.id.frameInput));
        // The pick carries this user's id, u2, which reopens input and shows the picked dialog.
        chat.sendToRoom(ROOM, "upk", new JSONObject().put("id", "u2"));
        waitFor(() -> shown(a, R.id.frameInput));
        assertEquals("You've been picked to chat with Mira Bevel", dialogMessage());

        // chatWideClosed hides the input behind a closed-chat bar, and chatWideOpen restores the
        // input and removes the bar.
        chat.sendToRoom(ROOM, "chatWideClosed");
        waitFor(() -> !shown(a, R.id.frameInput));
        assertEquals("Mira Bevel closed the chat", text(a, R.id.upgradeLine1));
        assertEquals("WAITING", text(a, R.id.upgradeLine2));
        chat.sendToRoom(ROOM, "chatWideOpen");
        waitFor(() -> shown(a, R.id.frameInput) && !shown(a, R.id.frameUpgrade));
    }

    @Test
    public void userWithoutAccessGetsTheUpgradeBar() throws Exception {
        UpfrontChatActivity a = openChat("fan@example.com", "secret1");
        // The fan login lacks access, so the upgrade bar replaces the input at once.
        assertTrue(shown(a, R.id.frameUpgrade) && !shown(a, R.id.frameInput));
        // The creator's opening events are for members only.
        chat.sendToRoom(ROOM, "chatWideOpen");
        chat.sendToRoom(ROOM, "picking4", new JSONObject().put("val", false));
        chat.sendToRoom(ROOM, "creatorInOrOutOfRoom", new JSONObject().put("val", true));
        // The in/out label still updates, which shows the events arrive; the bar check below
        // proves that they do not open input.
        waitFor(() -> text(a, R.id.textInOutOfRoom).equals("IN THE CHAT ROOM"));
        assertTrue(shown(a, R.id.frameUpgrade) && !shown(a, R.id.frameInput));
        assertEquals("TAP TO UPGRADE", text(a, R.id.upgradeLine2));

        click(a, R.id.frameUpgrade);
        // Tapping the bar opens the gain-access screen for this room's creator.
        UpfrontGainAccessActivity pay = follow(a, UpfrontGainAccessActivity.class);
        assertEquals(ROOM, pay.getIntent().getStringExtra("CREATOR_ID"));
    }
}
