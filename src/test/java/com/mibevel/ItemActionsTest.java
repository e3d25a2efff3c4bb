/*
 * Tests poll voting, love and share on a detail page opened from the grid. The static fields grid,
 * detail and pos carry the last opened item between helpers. openItem logs in and calls tapItem,
 * which finds the item's position in the controller's currentItems, clicks it and follows to the
 * detail activity. page then picks the fragment whose "idx" argument equals pos. texts and collect
 * walk the view tree to gather shown texts or radio buttons, and percentages keeps the texts
 * ending in "%".
 */
package com.mibevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.mibevel.UI.detail.UpfrontDetailActivity;
import com.mibevel.UI.grid.UpfrontGridActivity;
import com.mibevel.core.UpfrontAppController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Poll vote, love and share on the detail page. */
public class ItemActionsTest extends AppTestBase {

    /**
     * Set by openItem and tapItem and read by page; being static, they keep the previous test's
     * values until reassigned, so each test must open an item before calling page.
     */
    static UpfrontGridActivity grid;
    static UpfrontDetailActivity detail;
    static int pos;

    /** Logs in to the grid and taps the item with the given id; returns that detail page's views. */
    static View openItem(String email, String pass, String itemId) {
        grid = logInToGrid(email, pass);
        return tapItem(itemId);
    }

    static View tapItem(String itemId) {
        GridView g = grid.findViewById(R.id.gridGridView);
        // A grid answer left from an earlier test can fill the shared list before this grid's own.
        waitFor(() -> g.getCount() > 0 && grid.findViewById(R.id.loadingScreen).getVisibility() != View.VISIBLE);
        pos = 0;
        while (!UpfrontAppController.getInstance().currentItems.get(pos).itemId.equals(itemId)) pos++;
        g.performItemClick(g.getChildAt(pos), pos, 0);
        detail = follow(grid, UpfrontDetailActivity.class);
        return page();
    }

    /** The detail pager's current page. */
    static View page() {
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            // The pager can hold fragments for other pages too, so the match is on the idx
            // argument; fragments without a view yet are skipped.
            if (f.getArguments().getInt("idx") == pos && f.getView() != null) return f.getView();
        }
        throw new AssertionError("no page " + pos);
    }

    /** Texts of the shown views under v of the given class. */
    static List<String> texts(View v, Class<?> type, List<String> into) {
        // The cast holds only if type is TextView or a subclass such as RadioButton. Only the
        // view's own visibility is checked, not its parents'.
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) into.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), type, into);
        }
        return into;
    }

    static List<String> percentages(View v) {
        List<String> out = new ArrayList<>();
        // trim drops padding around the number, so the results compare as plain strings like
        // "50%".
        for (String s : texts(v, TextView.class, new ArrayList<>())) if (s.endsWith("%")) out.add(s.trim());
        return out;
    }

    @Test
    public void votingSendsTheAnswerShowsResultsAndStaysOnTheUser() throws Exception {
        View page = openItem("fan@example.com", "secret1", "i06");
        List<RadioButton> options = new ArrayList<>();
        collect(page, options);
        // The vote button is the third child of the group above the options' parent, so this
        // depends on the layout order.
        Button vote = (Button) ((ViewGroup) options.get(0).getParent().getParent()).getChildAt(2);
        // Voting stays disabled until an option is chosen.
        assertFalse(vote.isEnabled());
        options.get(1).performClick();
        assertTrue(vote.isEnabled());
        vote.performClick();
        waitFor(() -> !percentages(page()).isEmpty());
        JSONObject sent = lastCall("answerPoll");
        assertEquals("i06", sent.getString("itemid"));
        // The second option, index 1, is sent as option id "2".
        assertEquals("2", sent.getString("optionid"));
        assertEquals("3049544d", sent.getString("creatorid"));
        // Seeded votes 3, 1, 0: each gets one extra over a total of 1 + 4 + 2 + 1 = 8.
        assertEquals(List.of("50%", "25%", "25%"), percentages(page()));
        // The vote is also kept on the current user, keyed by item id.
        assertEquals("2", UpfrontAppController.getInstance().currentUser.votes.getString("i06"));

        // Reloaded from the server, the poll opens answered for this user.
        detail.finish();
        // The filter button reloads the items from the server; waiting until the object at pos
        // changes shows the new list has arrived.
        grid.findViewById(R.id.gridFilterBtn1).performClick();
        Object before = UpfrontAppController.getInstance().currentItems.get(pos);
        waitFor(() -> UpfrontAppController.getInstance().currentItems.size() > pos
                && UpfrontAppController.getInstance().currentItems.get(pos) != before);
        View again = tapItem("i06");
        // The server now counts the vote: 3, 2, 0 over 1 + 4 + 3 + 1 = 9.
        assertEquals(List.of("44%", "33%", "23%"), percentages(again));
        // An answered poll shows only the results, with no radio buttons.
        assertTrue(texts(again, RadioButton.class, new ArrayList<>()).isEmpty());
    }

    static void collect(View v, List<RadioButton> into) {
        if (v instanceof RadioButton) into.add((RadioButton) v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            collect(((ViewGroup) v).getChildAt(i), into);
        }
    }

    @Test
    public void loveSendsYThenNAndTheCountGoesUpAndBack() throws Exception {
        View page = openItem("fan@example.com", "secret1", "i01");
        Button heart = page.findViewById(R.id.detailBtnLoves);
        TextView count = page.findViewById(R.id.detailIconHeartCount);
        int plain = heart.getCurrentTextColor();
        assertEquals("4", count.getText().toString());

        heart.performClick();
        // Count and color change at once, before the request is sent.
        assertEquals("5", count.getText().toString());
        assertEquals(Color.RED, heart.getCurrentTextColor());
        waitFor(() -> lastCall("love") != null);
        assertEquals("Y", lastCall("love").getString("val"));
        assertEquals("i01", lastCall("love").getString("itemid"));

        // Clicking the count undoes the love as well.
        count.performClick();
        assertEquals("4", count.getText().toString());
        assertEquals(plain, heart.getCurrentTextColor());
        waitFor(() -> lastCall("love").optString("val").equals("N"));
        // The server's count is back to where it started.
        assertEquals(4, api.state.getJSONArray("items").getJSONObject(0).getInt("loves"));
    }

    @Test
    public void shareOffersTheItemsShareUrl() {
        View page = openItem("fan@example.com", "secret1", "i04");
        page.findViewById(R.id.detailBtnShareTW).performClick();
        Intent chooser = shadowOf(detail.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the item's share page on the api server, built from the port and the
        // item id.
        assertEquals("http://127.0.0.1:" + api.port() + "/share/i04.html", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
