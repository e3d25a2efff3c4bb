/*
 * Exercises the item comments screen. openComments logs in, opens an item through
 * ItemActionsTest.openItem, taps its comments button and waits for the first rows; row, text and
 * confirm then read and answer the screen. Tests seed extra comments directly into api.state and
 * make chosen calls fail through api.failing. They check both the list and the request recorded by
 * lastCall, along with the comment count on the item page behind. Paging with a retry after
 * failure, posting, deleting, flagging, avatar profiles and the All Access prompt are covered.
 */
package com.mibevel;

import static com.mibevel.ItemActionsTest.detail;
import static com.mibevel.ItemActionsTest.openItem;
import static com.mibevel.ItemActionsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibevel.UI.detail.UpfrontCommentsActivity;
import com.mibevel.UI.settings.UpfrontPublicProfileActivity;

import org.json.JSONObject;
import org.junit.Test;

/** Comments of an item and the public profile its avatars open. */
public class CommentsTest extends AppTestBase {

    /**
     * This is the exact dialog text expected whenever a user without access tries to post, to flag
     * or, with free viewing off, to open comments.
     */
    static final String PROMPT = "You must be an All Access Member to view and post comments";

    static UpfrontCommentsActivity openComments(String email, String pass, String itemId) {
        openItem(email, pass, itemId).findViewById(R.id.detailBtnComments).performClick();
        // The comments screen is started from the detail activity that openItem left open, so
        // follow looks there.
        UpfrontCommentsActivity comments = follow(detail, UpfrontCommentsActivity.class);
        ListView list = comments.findViewById(R.id.listView);
        // Child views appear only once the first page has loaded and been laid out.
        waitFor(() -> list.getChildCount() > 0);
        return comments;
    }

    static View row(UpfrontCommentsActivity comments, int i) {
        ListView list = comments.findViewById(R.id.listView);
        // getChildAt indexes laid-out children only, so the adapter position is shifted by the
        // first visible one. With position 3 first, i = 5 is child 2; a row scrolled out of view
        // gives null.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.topicDescr)).getText().toString();
    }

    static void confirm() {
        // Presses the positive button of the newest dialog, which answers a confirmation with yes.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Adds n comments by the creator on i01, newer than the seeded two, "Note 0" newest. */
    static void addNotes(int n) throws Exception {
        // creation_time falls by one per note, so "Note 0" sorts first and "Note 1" follows it.
        // Every note is by user u4 on item i01.
        for (int i = 0; i < n; i++) {
            api.state.getJSONArray("comments").put(new JSONObject().put("id", "x" + i).put("item_id", "i01")
                    .put("user_id", "u4").put("text", "Note " + i).put("creation_time", 1700200000 - i));
        }
    }

    @Test
    public void listShowsTheFirstPageAndTheNextOnScroll() throws Exception {
        // The 12 notes plus the seeded two make 14 comments; the first page shows 10.
        addNotes(12);
        UpfrontCommentsActivity comments = openComments("fan@example.com", "secret1", "i01");
        ListView list = comments.findViewById(R.id.listView);
        assertEquals(10, list.getCount());
        assertEquals("Note 0", text(row(comments, 0)));
        assertEquals("Mira Bevel", ((TextView) row(comments, 0).findViewById(R.id.userName)).getText().toString());
        // The top comment is by another user, so this login gets no remove button.
        assertEquals(View.GONE, row(comments, 0).findViewById(R.id.btnRemove).getVisibility());

        // A page that fails is asked for again on the next scroll.
        api.failing.add("getComments");
        // Reaching the last row of the first page asks for page index 1, which fails here.
        list.setSelection(9);
        waitFor(() -> lastCall("getComments").optString("pageindex").equals("1"));
        long failed = System.currentTimeMillis();
        // The 500 ms pause lets the failed response settle before failures are cleared.
        waitFor(() -> System.currentTimeMillis() > failed + 500);
        api.failing.clear();
        // Scrolling away and back to the end gives the list a fresh scroll that retries the page.
        list.setSelection(0);
        waitFor(() -> list.getFirstVisiblePosition() == 0);
        list.setSelection(9);
        // The retried page brings the remaining four: 10 + 4 = 14.
        waitFor(() -> list.getCount() == 14);
        assertEquals("1", lastCall("getComments").getString("pageindex"));
        // Positions 10 and 11 hold the oldest notes, and position 12 is the first of the older
        // seeded comments.
        assertEquals("Hello from the quiet corner", text(list.getAdapter().getView(12, null, list)));
    }

    @Test
    public void postPutsTheCommentOnTopAndRaisesTheItemsCount() throws Exception {
        UpfrontCommentsActivity comments = openComments("vip@example.com", "secret2", "i01");
        click(comments, R.id.btnPost);
        // An empty post is refused locally with a dialog, and no comment request is sent.
        assertEquals("Message is required", dialogMessage());
        assertNull(lastCall("comment"));

        type(comments, R.id.inputAddComment, "Loved this one");
        click(comments, R.id.btnPost);
        ListView list = comments.findViewById(R.id.listView);
        // The seeded two plus the new one make 3 rows, with the new one on top.
        waitFor(() -> list.getCount() == 3);
        assertEquals("Loved this one", text(row(comments, 0)));
        // The user's own comment shows its remove button.
        assertEquals(View.VISIBLE, row(comments, 0).findViewById(R.id.btnRemove).getVisibility());
        assertEquals("", ((TextView) comments.findViewById(R.id.inputAddComment)).getText().toString());
        assertEquals("i01", lastCall("comment").getString("itemid"));
        // The item page behind also updates its button, to "3 Comments".
        waitFor(() -> ((Button) page().findViewById(R.id.detailBtnComments)).getText().toString().equals("3 Comments"));
    }

    @Test
    public void aPostBeforeTheNextPageStillBringsTheRestOnce() throws Exception {
        // 11 in all, 10 shown; after the post the next page holds the 10th again and the oldest.
        addNotes(9);
        UpfrontCommentsActivity comments = openComments("vip@example.com", "secret2", "i01");
        ListView list = comments.findViewById(R.id.listView);
        type(comments, R.id.inputAddComment, "Loved this one");
        click(comments, R.id.btnPost);
        // After the post the list shows 11 rows: the new one plus the first page of 10.
        waitFor(() -> list.getCount() == 11);
        list.setSelection(10);
        waitFor(() -> list.getCount() > 11);
        // The server now holds 12, so page 1 returns the row already shown at position 10 and the
        // oldest seeded comment. The list grows by one to 12, which shows that the repeated row
        // was skipped.
        assertEquals(12, list.getCount());
        assertEquals("Great start!", text(list.getAdapter().getView(11, null, list)));
    }

    @Test
    public void deleteOwnAndFlagOthersAfterConfirming() throws Exception {
        UpfrontCommentsActivity comments = openComments("vip@example.com", "secret2", "i01");
        // Newest first: Quinn's comment, then Vic's own.
        assertEquals(View.GONE, row(comments, 0).findViewById(R.id.btnRemove).getVisibility());
        // Row 1 is the user's own comment, so its remove button is the one pressed below.
        ListView list = comments.findViewById(R.id.listView);
        // A broken server: the comment stays, and the user is told.
        api.failing.add("removeComment");
        row(comments, 1).findViewById(R.id.btnRemove).performClick();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        confirm();
        waitFor(() -> "Please check your internet connection.".equals(dialogMessage()));
        // The failed removal leaves both rows and the item page's count untouched.
        assertEquals(2, list.getCount());
        assertEquals("2 Comments", ((Button) page().findViewById(R.id.detailBtnComments)).getText().toString());
        latestDialog().dismiss();
        api.failing.clear();

        row(comments, 1).findViewById(R.id.btnRemove).performClick();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        confirm();
        waitFor(() -> list.getCount() == 1);
        // The retry removes the comment, and the request names its id, c1.
        assertEquals("c1", lastCall("removeComment").getString("commentid"));
        // With one comment left, the button uses the singular "1 Comment".
        waitFor(() -> ((Button) page().findViewById(R.id.detailBtnComments)).getText().toString().equals("1 Comment"));

        // The remaining comment belongs to another user, so it can only be flagged, which needs
        // its own confirmation.
        row(comments, 0).findViewById(R.id.iconFlag).performClick();
        waitFor(() -> "Are you sure you want to flag this comment for removal?".equals(dialogMessage()));
        confirm();
        waitFor(() -> "Thank you, we have flagged this comment for removal.".equals(dialogMessage()));
        assertEquals("c2", lastCall("flagComment").getString("commentid"));
        // The server state records the flag on the remaining comment.
        assertEquals("Y", api.state.getJSONArray("comments").getJSONObject(0).getString("flagged"));
    }

    @Test
    public void avatarsOpenPublicAndPrivateProfiles() {
        UpfrontCommentsActivity comments = openComments("fan@example.com", "secret1", "i01");
        // Row 1's author, u2, has a public profile; its avatar, name and bio are shown once the
        // user is fetched.
        row(comments, 1).findViewById(R.id.imageView).performClick();
        UpfrontPublicProfileActivity profile = follow(comments, UpfrontPublicProfileActivity.class);
        ImageView avatar = profile.findViewById(R.id.imageView);
        waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable);
        assertEquals("Vic Member", ((TextView) profile.findViewById(R.id.userName)).getText().toString());
        assertEquals("Front row since day one.", ((TextView) profile.findViewById(R.id.userBio)).getText().toString());
        // The avatar loads as a 64-pixel-wide bitmap.
        assertEquals(64, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        assertEquals("u2", lastCall("getUserById").optString("userid"));

        // Row 0's author has a private profile, so only the name is shown and the bio reads
        // "Private Profile".
        row(comments, 0).findViewById(R.id.imageView).performClick();
        UpfrontPublicProfileActivity hidden = follow(comments, UpfrontPublicProfileActivity.class);
        TextView bio = hidden.findViewById(R.id.userBio);
        waitFor(() -> bio.getText().length() > 0);
        assertEquals("Quinn Private", ((TextView) hidden.findViewById(R.id.userName)).getText().toString());
        assertEquals("Private Profile", bio.getText().toString());
    }

    @Test
    public void withoutAccessTheAllAccessPromptGuardsComments() throws Exception {
        // Free viewing but no free commenting: the list opens, posting and flagging prompt.
        UpfrontCommentsActivity comments = openComments("fan@example.com", "secret1", "i01");
        type(comments, R.id.inputAddComment, "Hi");
        click(comments, R.id.btnPost);
        // Posting shows the prompt instead of sending.
        assertEquals(PROMPT, dialogMessage());
        latestDialog().dismiss();
        row(comments, 0).findViewById(R.id.iconFlag).performClick();
        // Flagging shows the same prompt.
        waitFor(() -> latestDialog().isShowing());
        assertEquals(PROMPT, dialogMessage());
        assertNull(lastCall("comment"));

        // Without free viewing the comments button prompts instead of opening the list.
        api.reset();
        api.state.getJSONObject("theme").put("free_commenting_view", "N");
        View page = openItem("fan@example.com", "secret1", "i01");
        page.findViewById(R.id.detailBtnComments).performClick();
        assertEquals(PROMPT, dialogMessage());
        // No activity is started and no getComments request is sent, so the prompt replaces the
        // list entirely.
        assertNull(org.robolectric.Shadows.shadowOf(detail.getApplication()).getNextStartedActivity());
        assertTrue(lastCall("getComments") == null);
    }
}
