/*
 * Drives the app's screens through Robolectric against the local test API, and checks which
 * activity each navigation button starts and what it loads. Some tests edit the API state before
 * logging in. The nav tests press buttons and use follow to pick up the started activity. The
 * browser tests read the last URL or HTML the WebView shadow received. The live test runs one poll
 * tick by reflection and follows the alert dialog to the video player. Each test logs in afresh,
 * so any state edit has to come before logInToGrid.
 */
package com.mibevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mibevel.UI.chat.UpfrontChatActivity;
import com.mibevel.UI.dashboard.UpfrontDashboardActivity;
import com.mibevel.UI.detail.UpfrontLiveActivity;
import com.mibevel.UI.forum.UpfrontForumActivity;
import com.mibevel.UI.grid.UpfrontGridActivity;
import com.mibevel.UI.settings.UpfrontSettingsActivity;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.global.UpfrontWebBrowserActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

/** Top and bottom nav, the in-app browser and the live player. */
public class NavigationTest extends AppTestBase {

    /**
     * Built from api.port() on every call, so expected URLs always match the port the test API
     * listens on.
     */
    static String base() {
        return "http://127.0.0.1:" + api.port();
    }

    /**
     * Every browser-like screen here shows its page in the view with id webView; the cast fails
     * with ClassCastException if that view is not a WebView.
     */
    static WebView web(Activity a) {
        return (WebView) a.findViewById(R.id.webView);
    }

    @Test
    public void bottomNavOpensEachSection() throws Exception {
        // Gives the first creator a special web tab before login, so the bottom nav built after
        // login shows it; its icon value 3 and title STORE are later expected as the button text
        // "3 STORE".
        api.state.getJSONArray("creators").getJSONObject(0).put("special_tab", new JSONObject()
                .put("title", "STORE").put("type", "web").put("special_id", "store").put("url", base() + "/pages/store.html").put("icon", "3"));
        UpfrontGridActivity grid = logInToGrid("fan@example.com", "secret1");

        // Starts from the grid; the forum button must start the forum activity.
        click(grid, R.id.bottomNavBtnForum);
        UpfrontForumActivity forum = follow(grid, UpfrontForumActivity.class);
        // The other buttons are all pressed on this same forum screen, not on each new screen, so
        // every follow checks what the one forum activity starts.
        click(forum, R.id.bottomNavBtnGrid);
        follow(forum, UpfrontGridActivity.class);
        click(forum, R.id.bottomNavBtnChat);
        follow(forum, UpfrontChatActivity.class);
        click(forum, R.id.bottomNavBtnSettings);
        follow(forum, UpfrontSettingsActivity.class);

        // The special button is visible only because of the special_tab set above; without it this
        // visibility check fails.
        TextView special = (TextView) forum.findViewById(R.id.bottomNavBtnSpecial);
        assertEquals(View.VISIBLE, special.getVisibility());
        assertEquals("3 STORE", special.getText().toString());
        special.performClick();
        UpfrontWebBrowserActivity shop = follow(forum, UpfrontWebBrowserActivity.class);
        // The web tab must load its url field unchanged in the in-app browser.
        assertEquals(base() + "/pages/store.html", shadowOf(web(shop)).getLastLoadedUrl());
    }

    @Test
    public void topNavBackCloseSearchAndSettings() {
        UpfrontGridActivity grid = logInToGrid("fan@example.com", "secret1");
        // The search bar starts hidden and the search button toggles it: the first tap shows it
        // and the second hides it again. Both states are polled with waitFor rather than checked
        // once.
        View searchHolder = grid.findViewById(R.id.searchHolder);
        assertEquals(View.GONE, searchHolder.getVisibility());
        click(grid, R.id.topNavBtnSearch);
        waitFor(() -> searchHolder.getVisibility() == View.VISIBLE);
        click(grid, R.id.topNavBtnSearch);
        waitFor(() -> searchHolder.getVisibility() != View.VISIBLE);

        click(grid, R.id.bottomNavBtnChat);
        UpfrontChatActivity chatRoom = follow(grid, UpfrontChatActivity.class);
        // Close finishes the chat screen instead of starting another activity, which isFinishing
        // shows.
        click(chatRoom, R.id.topNavBtnClose);
        assertTrue(chatRoom.isFinishing());

        // The grid activity is still the one clicked here; the meet page URL comes from the API,
        // under base().
        click(grid, R.id.meetCreatorBtn);
        UpfrontWebBrowserActivity page = follow(grid, UpfrontWebBrowserActivity.class);
        assertEquals(base() + "/pages/meet.html", shadowOf(web(page)).getLastLoadedUrl());
        click(page, R.id.topNavBtnBack);
        assertTrue(page.isFinishing());

        // The dashboard is built directly with an intent from the grid rather than reached by a
        // button, to check that its top nav shows a settings button that opens settings.
        UpfrontDashboardActivity dash = bringUp(Robolectric.buildActivity(UpfrontDashboardActivity.class,
                new Intent(grid, UpfrontDashboardActivity.class))).get();
        assertEquals(View.VISIBLE, dash.findViewById(R.id.topNavBtnSettings).getVisibility());
        click(dash, R.id.topNavBtnSettings);
        follow(dash, UpfrontSettingsActivity.class);
    }

    @Test
    public void browserShowsTheTerms() throws Exception {
        // Terms come from the API as HTML and must be shown with loadDataWithBaseURL, so the check
        // waits until getLastLoadDataWithBaseURL is set and compares its data.
        api.state.put("terms", "<p>Stand-in terms</p>");
        UpfrontGridActivity grid = logInToGrid("fan@example.com", "secret1");
        click(grid, R.id.bottomNavBtnSettings);
        UpfrontSettingsActivity settings = follow(grid, UpfrontSettingsActivity.class);
        click(settings, R.id.btn4);
        UpfrontWebBrowserActivity terms = follow(settings, UpfrontWebBrowserActivity.class);
        waitFor(() -> shadowOf(web(terms)).getLastLoadDataWithBaseURL() != null);
        assertEquals("<p>Stand-in terms</p>", shadowOf(web(terms)).getLastLoadDataWithBaseURL().data);
        // The newest entry in api.actions, whose a field names the request, must be the getTerms
        // fetch.
        assertEquals("getTerms", api.actions.get(api.actions.size() - 1).optString("a"));
    }

    @Test
    public void liveAlertsWatchPlaysTheStream() throws Exception {
        // Adds one live creator entry with live as the string "true"; its content_url and msg are
        // expected back as the player URI and in the dialog text.
        api.state.getJSONObject("live_status").getJSONArray("creators").put(new JSONObject().put("live", "true")
                .put("content_id", "L1").put("creator_id", "3049544d").put("content_url", base() + "/live/stream.m3u8")
                .put("msg", "On stage now"));
        UpfrontGridActivity grid = logInToGrid("vip@example.com", "secret2");
        // Polling is off in this build: the test sets up and runs one tick as startPolling's timer would.
        UpfrontAppController app = UpfrontAppController.getInstance();
        // liveIdsSeen and livePollTick are private, so reflection with setAccessible reaches them;
        // the field gets an empty JSONObject before the single tick runs.
        Field seen = UpfrontAppController.class.getDeclaredField("liveIdsSeen");
        seen.setAccessible(true);
        seen.set(app, new JSONObject());
        Method tick = UpfrontAppController.class.getDeclaredMethod("livePollTick");
        tick.setAccessible(true);
        tick.invoke(app);
        // The alert text is "LIVE VIDEO: " followed by the entry's msg, under the title checked
        // next.
        waitFor(() -> "LIVE VIDEO: On stage now".equals(dialogMessage()));
        assertEquals("Mira Bevel - LIVE ALERT", String.valueOf(shadowOf(latestDialog()).getTitle()));
        // The positive button must start the live player from the grid with the entry's stream
        // URL, already in the START state; its close button then finishes it.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UpfrontLiveActivity live = follow(grid, UpfrontLiveActivity.class);
        ShadowVideoView video = shadowOf((VideoView) live.findViewById(R.id.videoView));
        assertEquals(base() + "/live/stream.m3u8", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        click(live, R.id.videoBtnClose);
        assertTrue(live.isFinishing());
    }
}
