/*
 * Drives the forum screens: the forum list opened from the grid's bottom nav, a forum's topics and
 * a topic's responses. The tests check both what is sent to the api server and what the lists
 * show. The helpers chain: forums clicks the nav button, topics opens the first forum, and loaded
 * waits for the loading screen to go. row scrolls a ListView until the row at a position has a
 * child view, which tap, text and reply build on. Dialogs are answered through latestDialog with
 * yes or confirm, and failedPageAgain makes an action fail through api.failing to show that a
 * failed next page is asked for again.
 */
package com.mibevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevel.UI.forum.UpfrontForumActivity;
import com.mibevel.UI.forum.UpfrontForumResponseActivity;
import com.mibevel.UI.forum.UpfrontForumTopicsActivity;
import com.mibevel.UI.grid.UpfrontGridActivity;
import com.mibevel.UI.settings.UpfrontPublicProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ForumTest extends AppTestBase {

    /** The forum list that the grid's bottom nav opens. */
    static UpfrontForumActivity forums(UpfrontGridActivity grid) {
        click(grid, R.id.bottomNavBtnForum);
        return loaded(follow(grid, UpfrontForumActivity.class));
    }

    /** The topics of the first forum (General). */
    static UpfrontForumTopicsActivity topics(String email, String pass) {
        UpfrontForumActivity f = forums(logInToGrid(email, pass));
        tap(f, 0);
        return loaded(follow(f, UpfrontForumTopicsActivity.class));
    }

    /**
     * Generic so callers keep the concrete activity type; the activity must have a view with id
     * loadingScreen, or the wait throws.
     */
    static <T extends Activity> T loaded(T a) {
        waitFor(() -> a.findViewById(R.id.loadingScreen).getVisibility() == View.GONE);
        return a;
    }

    /**
     * A ListView has child views only for rows on screen, so the row is scrolled to first and its
     * child index is the position minus the first visible position. For example, pos 19 with first
     * visible 15 is child 4.
     */
    static View row(Activity a, int pos) {
        ListView list = a.findViewById(R.id.listView);
        // Rows arrive asynchronously; waiting on getCount avoids selecting past the end.
        waitFor(() -> list.getCount() > pos);
        list.setSelection(pos);
        waitFor(() -> list.getChildAt(pos - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(pos - list.getFirstVisiblePosition());
    }

    /**
     * Passing the real row view lets listeners that read the clicked view see the right row.
     */
    static void tap(Activity a, int pos) {
        ((ListView) a.findViewById(R.id.listView)).performItemClick(row(a, pos), pos, 0);
    }

    static String text(Activity a, int pos, int id) {
        return ((TextView) row(a, pos).findViewById(id)).getText().toString();
    }

    static void yes() {
        // Clicks the positive button of whichever dialog came last; the caller must make sure that
        // is the intended one.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits for the shown dialog whose message starts so, and clicks its positive button. */
    static void confirm(String message) {
        // isShowing keeps an earlier dismissed dialog with the same text from passing, and
        // startsWith allows text after the prefix.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && dialogMessage().startsWith(message));
        yes();
    }

    /** Replies to the topic through its row's REPLY dialog. */
    static void reply(Activity r, String text) {
        // Kept so the wait below can tell the reply dialog apart from any earlier dialog.
        AlertDialog before = latestDialog();
        row(r, 0).findViewById(R.id.btnReply).performClick();
        waitFor(() -> latestDialog() != before && latestDialog().isShowing());
        ((EditText) shadowOf(latestDialog()).getView()).setText(text);
        yes();
    }

    static Intent nextStarted() {
        // Each call takes the next recorded start off the application's queue, so it gives null
        // once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Fails the next page of the action, then scrolls until it is asked for again, and waits for rows. */
    static void failedPageAgain(Activity a, String action, int rows) {
        ListView list = a.findViewById(R.id.listView);
        // The failure is armed before scrolling, so the first request for the next page fails.
        api.failing.add(action);
        // Scrolling to the last loaded row asks for the next page.
        row(a, list.getCount() - 1);
        // pageindex counts from 0, so "1" is the second page.
        waitFor(() -> "1".equals(lastCall(action).optString("pageindex")));
        // Cleared before the retry so the next request succeeds.
        api.failing.clear();
        // Kept as a reference: a different call object later means the page was asked for again.
        JSONObject failed = lastCall(action);
        waitFor(() -> {
            // The last row is selected again on every poll because only a scroll triggers the
            // retry.
            list.setSelection(list.getCount() - 1);
            return lastCall(action) != failed;
        });
        // The retry must ask for the same page, not skip ahead.
        assertEquals("1", lastCall(action).optString("pageindex"));
        waitFor(() -> list.getCount() == rows);
    }

    @Test
    public void forumsListTheirCountsAndOpenTopics() {
        UpfrontForumActivity f = forums(logInToGrid("vip@example.com", "secret2"));
        // The forum request carries the selected creator's id.
        assertEquals("3049544d", lastCall("getForums").optString("creatorid"));
        assertEquals("General", text(f, 0, R.id.textTitle));
        // The counts match the seeded data: 3 topics in General and 1 in Events.
        assertEquals("3", text(f, 0, R.id.textCount));
        assertEquals("Events", text(f, 1, R.id.textTitle));
        assertEquals("1", text(f, 1, R.id.textCount));
        tap(f, 1);
        UpfrontForumTopicsActivity t = loaded(follow(f, UpfrontForumTopicsActivity.class));
        // Tapping row 1 sends that forum's id, f2.
        assertEquals("f2", lastCall("getForumTopics").optString("forumid"));
        assertEquals("Meetup in Berlin", text(t, 0, R.id.topicTitle));
    }

    @Test
    public void topicsRecentActivePagingAndAvatar() throws Exception {
        // 22 older topics make 25 in General; t3 gets the latest post but no responses.
        for (int n = 0; n < 22; n++) {
            // Each added topic needs forumid f1 to be counted in General.
            api.state.getJSONArray("topics").put(new JSONObject().put("id", "old" + n).put("forumid", "f1")
                    .put("user_id", "u1").put("title", "Old " + n).put("text", "-").put("last_post_time", 1600000000 + n));
        }
        // The topic at index 2 gets a post one minute old, so it leads the recent order checked
        // below.
        api.state.getJSONArray("topics").getJSONObject(2).put("last_post_time", System.currentTimeMillis() / 1000 - 60);
        UpfrontForumTopicsActivity t = topics("vip@example.com", "secret2");
        ListView list = t.findViewById(R.id.listView);
        // An empty type asks for the recent order.
        assertEquals("", lastCall("getForumTopics").optString("type"));
        assertEquals("Introduce yourself", text(t, 0, R.id.topicTitle));
        // The latest post gave this topic no responses, so its count reads 0.
        assertEquals("0", text(t, 0, R.id.iconChatAmount));
        // The first page holds 20 of the 25 topics.
        assertEquals(20, list.getCount());
        // Reaching the last loaded row fetches page 1 with the remaining 5.
        row(t, 19);
        waitFor(() -> list.getCount() == 25);
        assertEquals("1", lastCall("getForumTopics").optString("pageindex"));
        // With all 25 loaded, scrolling to the end must not send another request.
        int calls = api.actions.size();
        row(t, 24);
        assertEquals(calls, api.actions.size());

        // Switching to most active reloads from page 0 with type "active".
        click(t, R.id.btnMostActive);
        loaded(t);
        assertEquals("active", lastCall("getForumTopics").optString("type"));
        assertEquals("0", lastCall("getForumTopics").optString("pageindex"));
        assertEquals("Favourite song?", text(t, 0, R.id.topicTitle));
        // The most active order puts the topic with 3 responses first.
        assertEquals("3", text(t, 0, R.id.iconChatAmount));

        // The avatar opens the public profile of that row's author, passing the author id as
        // USER_ID.
        row(t, 1).findViewById(R.id.imageView).performClick();
        UpfrontPublicProfileActivity p = follow(t, UpfrontPublicProfileActivity.class);
        assertEquals("u4", p.getIntent().getStringExtra("USER_ID"));
        waitFor(() -> ((TextView) p.findViewById(R.id.userName)).getText().toString().equals("Mira Bevel"));
    }

    @Test
    public void addTopicNeedsTitleAndMessageThenReloads() {
        UpfrontForumTopicsActivity t = topics("vip@example.com", "secret2");
        click(t, R.id.btnAddTopic);
        assertEquals(View.VISIBLE, t.findViewById(R.id.relEntry).getVisibility());
        click(t, R.id.btnPost);
        // Title is checked before message, and nothing is posted until both are given.
        assertEquals("Title is required", dialogMessage());
        type(t, R.id.inputTopicTitle, "Road trip");
        click(t, R.id.btnPost);
        assertEquals("Message is required", dialogMessage());
        assertNull(lastCall("postForumTopic"));
        type(t, R.id.inputMessage, "Who drives?");
        click(t, R.id.btnPost);
        // A successful post closes the entry and reloads the list with the new topic on top: 3 + 1
        // = 4.
        waitFor(() -> text(t, 0, R.id.topicTitle).equals("Road trip"));
        JSONObject post = lastCall("postForumTopic");
        assertEquals("f1", post.optString("forumid"));
        assertEquals("Who drives?", post.optString("text"));
        assertEquals(View.GONE, t.findViewById(R.id.relEntry).getVisibility());
        assertEquals(4, ((ListView) t.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void topicsNeedAccessOrForumsFree() throws Exception {
        UpfrontForumTopicsActivity t = topics("fan@example.com", "secret1");
        tap(t, 0);
        // Without access, tapping a topic shows this message instead of opening responses.
        assertEquals("You must be an All Access Member to view responses", dialogMessage());
        click(t, R.id.btnAddTopic);
        assertEquals("You must be an All Access Member to create a topic", dialogMessage());
        assertEquals(View.GONE, t.findViewById(R.id.relEntry).getVisibility());
        // Showing the dialog starts nothing; only its positive button opens the paywall.
        assertNull(nextStarted());
        yes();
        Intent[] paywall = new Intent[1];
        waitFor(() -> (paywall[0] = nextStarted()) != null);
        assertEquals("com.mibevel.UI.settings.UpfrontGainAccessActivity", paywall[0].getComponent().getClassName());

        // Next start, with free forums: the stored login opens the grid and topics open.
        api.state.getJSONObject("theme").put("forums_free", "Y");
        // On this start the login stored earlier leads straight to the grid.
        UpfrontForumActivity f = forums(follow(startIntro(), UpfrontGridActivity.class));
        tap(f, 0);
        UpfrontForumTopicsActivity t2 = loaded(follow(f, UpfrontForumTopicsActivity.class));
        tap(t2, 0);
        // follow fails unless the responses screen starts, so this proves the tap now opens it.
        follow(t2, UpfrontForumResponseActivity.class);
        click(t2, R.id.btnAddTopic);
        assertEquals(View.VISIBLE, t2.findViewById(R.id.relEntry).getVisibility());
    }

    @Test
    public void responsesReplyDeleteFlagAndProfile() {
        UpfrontForumTopicsActivity t = topics("vip@example.com", "secret2");
        tap(t, 0);
        UpfrontForumResponseActivity r = loaded(follow(t, UpfrontForumResponseActivity.class));
        assertEquals("t1", lastCall("getForumResponses").optString("topicid"));
        assertEquals("Favourite song?", text(r, 0, R.id.topicTitle));
        assertEquals("3", text(r, 0, R.id.iconChatAmount));
        assertEquals("Sunrise, every time.", text(r, 1, R.id.topicDescr));
        // Delete is hidden on a response written by someone else.
        assertEquals(View.GONE, row(r, 1).findViewById(R.id.btnDelete).getVisibility());

        // Reply: posted, appended, and the count goes up here and on the topic list.
        reply(r, "Me too");
        // The header row plus 3 responses is 4 rows, and the appended reply makes 5.
        waitFor(() -> ((ListView) r.findViewById(R.id.listView)).getCount() == 5);
        assertEquals("Me too", text(r, 4, R.id.topicDescr));
        assertEquals("Me too", lastCall("postForumResponse").optString("text"));
        assertEquals("4", text(r, 0, R.id.iconChatAmount));
        // The row in the topics screen, still open behind, shows the new count too.
        assertEquals("4", text(t, 0, R.id.iconChatAmount));

        // Delete own response after confirming.
        row(r, 3).findViewById(R.id.btnDelete).performClick();
        confirm("Are you sure you want to delete this entry?");
        waitFor(() -> lastCall("removeForumResponse") != null);
        // Row 3 was r3, this user's own response; once it is removed the reply moves up to row 3
        // and the count drops back to 3.
        assertEquals("r3", lastCall("removeForumResponse").optString("responseid"));
        assertEquals("Me too", text(r, 3, R.id.topicDescr));
        assertEquals("3", text(r, 0, R.id.iconChatAmount));

        // Flag someone else's response: confirm, then thanks.
        row(r, 1).findViewById(R.id.iconFlag).performClick();
        // Flagging asks first, then thanks the user in a second dialog.
        confirm("Are you sure you want to flag this Response for removal?");
        waitFor(() -> "Thank you, we have flagged this response for removal".equals(dialogMessage()));
        assertEquals("r1", lastCall("flagForumResponse").optString("responseid"));

        // The avatar of row 3 opens that author's profile, and only that one.
        row(r, 3).findViewById(R.id.imageView).performClick();
        UpfrontPublicProfileActivity p = follow(r, UpfrontPublicProfileActivity.class);
        assertEquals("u2", p.getIntent().getStringExtra("USER_ID"));
        // The avatar click started exactly one activity.
        assertNull(nextStarted());

        // Deleting the own topic closes this screen and reloads the topics.
        row(r, 0).findViewById(R.id.btnDelete).performClick();
        confirm("Are you sure you want to delete this entry?");
        // Deleting the topic from its header row closes the responses screen.
        waitFor(r::isFinishing);
        assertEquals("t1", lastCall("removeForumTopic").optString("topicid"));
        // The topics reload without t1, so the next topic comes to the top.
        waitFor(() -> text(t, 0, R.id.topicTitle).equals("Tour dates"));
    }

    @Test
    public void emptyOrRefusedReplyAndNoFlagOnTopic() throws Exception {
        UpfrontForumTopicsActivity t = topics("vip@example.com", "secret2");
        tap(t, 1);
        UpfrontForumResponseActivity r = loaded(follow(t, UpfrontForumResponseActivity.class));
        // Row 0 is the topic itself; its flag sends nothing, as checked below.
        row(r, 0).findViewById(R.id.iconFlag).performClick();
        // An empty reply is not posted, and the count stays at 1.
        reply(r, "");
        assertNull(lastCall("postForumResponse"));
        assertNull(lastCall("flagForumResponse"));
        assertEquals("1", text(r, 0, R.id.iconChatAmount));

        // The server refuses (topic gone): the screen reloads what the server has.
        api.state.getJSONArray("topics").remove(1);
        reply(r, "Hi");
        waitFor(() -> lastCall("postForumResponse") != null);
        // After the refusal the screen reloads: still 1 response, so 2 rows counting the header.
        waitFor(() -> text(r, 0, R.id.iconChatAmount).equals("1"));
        assertEquals(2, ((ListView) r.findViewById(R.id.listView)).getCount());
    }

    @Test
    public void failedNextPageLoadsAgainAndReloadStartsAtFirstPage() throws Exception {
        // 22 more topics make 25 in General, and 22 more responses make 25 on t1.
        for (int n = 0; n < 22; n++) {
            api.state.getJSONArray("topics").put(new JSONObject().put("id", "old" + n).put("forumid", "f1")
                    .put("user_id", "u1").put("title", "Old " + n).put("text", "-").put("last_post_time", 1600000000 + n));
            api.state.getJSONArray("responses").put(new JSONObject().put("id", "more" + n).put("topicid", "t1")
                    .put("user_id", "u1").put("text", "More " + n).put("creation_time", 1700100000 + n));
        }
        UpfrontForumTopicsActivity t = topics("vip@example.com", "secret2");
        ListView list = t.findViewById(R.id.listView);
        // 20 topics from the first page plus 5 from the retried page give 25.
        failedPageAgain(t, "getForumTopics", 25);
        tap(t, 0);
        UpfrontForumResponseActivity r = loaded(follow(t, UpfrontForumResponseActivity.class));
        // 3 seeded responses plus 22 added make 25, and the header row makes 26; the last row is
        // "More 21".
        failedPageAgain(r, "getForumResponses", 26);
        assertEquals("More 21", text(r, 25, R.id.topicDescr));

        // Deleting the topic reloads the topics from the first page, not the page scrolled to.
        row(r, 0).findViewById(R.id.btnDelete).performClick();
        confirm("Are you sure you want to delete this entry?");
        // Waits for any change of size, so a wrong count still fails the assertion below.
        waitFor(() -> list.getCount() != 25);
        // The reload starts from page 0, so only the first 20 of the 24 remaining topics show.
        assertEquals(20, list.getCount());
        assertEquals("Tour dates", text(t, 0, R.id.topicTitle));
    }

    @Test
    public void failedOrRefusedTopicKeepsTheTextAndSaysSo() throws Exception {
        UpfrontForumTopicsActivity t = topics("vip@example.com", "secret2");
        click(t, R.id.btnAddTopic);
        type(t, R.id.inputTopicTitle, "Road trip");
        type(t, R.id.inputMessage, "Who drives?");
        // The first post fails in transport; the second is refused because the forum is gone.
        api.failing.add("postForumTopic");
        click(t, R.id.btnPost);
        loaded(t);
        assertEquals("Your topic could not be posted", dialogMessage());
        api.failing.clear();
        api.state.getJSONArray("forums").remove(0);
        click(t, R.id.btnPost);
        loaded(t);
        assertEquals("No such forum", dialogMessage());
        // Neither failure clears the inputs or closes the entry panel, so the user can post again.
        assertEquals("Road trip", ((TextView) t.findViewById(R.id.inputTopicTitle)).getText().toString());
        assertEquals("Who drives?", ((TextView) t.findViewById(R.id.inputMessage)).getText().toString());
        assertEquals(View.VISIBLE, t.findViewById(R.id.relEntry).getVisibility());
    }
}
