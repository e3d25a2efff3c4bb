/*
 * Covers the content grid and the two dashboards that lead to it. loadedGrid logs in and waits for
 * the loading screen to go. Tests then press filters, scroll, search or tap items, and check the
 * grid's cells, the shared UpfrontAppController state and the last getGrid request seen by the
 * test api. Dashboard tests build their activities directly with Robolectric, tap rows, creators
 * and carousel pages, and read the intents that are started, including after a recreate.
 */
package com.mibevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mibevel.UI.dashboard.UpfrontDashboardActivity;
import com.mibevel.UI.detail.UpfrontDetailActivity;
import com.mibevel.UI.grid.UpfrontGridActivity;
import com.mibevel.UI.intro.AppWLDashActivity;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.data.UPItem;
import com.mibevel.global.UpfrontWebBrowserActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ContentGridTest extends AppTestBase {

    static UpfrontGridActivity loadedGrid(String email, String pass) {
        UpfrontGridActivity grid = logInToGrid(email, pass);
        // The loading screen is GONE once the first page is displayed; cells read before then
        // would be missing.
        waitFor(() -> grid.findViewById(R.id.loadingScreen).getVisibility() == View.GONE);
        return grid;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String title(Activity grid) {
        // mediaTypeText inside gridHolder shows the current filter title or search term.
        return text(grid.findViewById(R.id.gridHolder), R.id.mediaTypeText);
    }

    @Test
    public void filtersFetchTheirContentType() throws Exception {
        UpfrontGridActivity grid = loadedGrid("fan@example.com", "secret1");
        UpfrontAppController app = UpfrontAppController.getInstance();
        int[] buttons = {R.id.gridFilterBtn1, R.id.gridFilterBtn2, R.id.gridFilterBtn3, R.id.gridFilterBtn4,
                R.id.gridFilterBtn5, R.id.gridFilterBtn6, R.id.gridFilterBtn7};
        // Walks the seven filters from last to first, reading each filter's key, title and icon
        // flag from the theme's grid_filters at the same index as its button.
        for (int i = 6; i >= 0; i--) {
            JSONObject filter = api.state.getJSONObject("theme").getJSONArray("grid_filters").getJSONObject(i);
            Button b = grid.findViewById(buttons[i]);
            // Each filter shows its icon in the icon font.
            assertSame(filter.getString("icon_alt").equals("Y") ? app.fontUpfrontExtended : app.fontUpfront, b.getTypeface());
            b.performClick();
            waitFor(() -> grid.findViewById(R.id.loadingScreen).getVisibility() == View.GONE);
            assertEquals(filter.getString("key"), lastCall("getGrid").optString("contenttype"));
            assertEquals(filter.getString("title"), title(grid));
            // Every loaded item must match the filter key, except for filter 0, whose items may be
            // of any type.
            for (UPItem item : app.currentItems) assertTrue(i == 0 || item.type.equals(filter.getString("key")));
        }
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAllAreLoaded() {
        UpfrontGridActivity grid = loadedGrid("fan@example.com", "secret1");
        GridView gv = grid.findViewById(R.id.gridGridView);
        // Position 19 ends the first page and asks for page index 1. The grid then holds 24, so
        // every item is in.
        gv.setSelection(19);
        waitFor(() -> gv.getCount() == 24);
        JSONObject second = lastCall("getGrid");
        assertEquals("1", second.optString("pageindex"));
        gv.setSelection(23);
        waitFor(() -> gv.getLastVisiblePosition() == 23);
        // Reaching the last cell sends no further getGrid, because paging stops once all items are
        // loaded.
        assertSame(second, lastCall("getGrid"));
    }

    @Test
    public void topNavSearchRunsAndShowsNoResults() {
        UpfrontGridActivity grid = loadedGrid("fan@example.com", "secret1");
        GridView gv = grid.findViewById(R.id.gridGridView);
        View holder = grid.findViewById(R.id.searchHolder);
        EditText input = grid.findViewById(R.id.inputSearch);
        click(grid, R.id.topNavBtnSearch);
        waitFor(() -> holder.getVisibility() == View.VISIBLE);
        input.setText("tour");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Search sends "tour", shows the term as the title and hides the search box; 16 items
        // match.
        waitFor(() -> gv.getCount() == 16);
        assertEquals("tour", lastCall("getGrid").optString("search"));
        assertEquals("tour", title(grid));
        assertEquals(View.GONE, holder.getVisibility());

        click(grid, R.id.topNavBtnSearch);
        // Reopening search clears the previous term.
        waitFor(() -> input.getText().length() == 0);
        input.setText("nothing like this");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View noResults = grid.findViewById(R.id.frameNoResults);
        waitFor(() -> noResults.getVisibility() == View.VISIBLE);
        // A search with no match shows the no-results frame over an empty grid.
        assertEquals(0, gv.getCount());
    }

    @Test
    public void tagOnADetailClosesItAndSearchesTheGrid() {
        UpfrontGridActivity grid = loadedGrid("vip@example.com", "secret2");
        GridView gv = grid.findViewById(R.id.gridGridView);
        gv.performItemClick(null, 5, 0);
        ActivityController<UpfrontDetailActivity> detail = followScreen(grid, UpfrontDetailActivity.class);
        ViewPager pager = detail.get().findViewById(R.id.detailViewPager);
        // Asking the pager's adapter for page 5 returns that page's fragment, whose view holds the
        // item's tags.
        LinearLayout tags = ((Fragment) pager.getAdapter().instantiateItem(pager, 5)).getView().findViewById(R.id.tagsArea);
        long shown = SystemClock.uptimeMillis();
        waitFor(() -> SystemClock.uptimeMillis() > shown + 200);
        tags.getChildAt(0).performClick();
        // A tag tap closes the detail at once.
        assertTrue(detail.get().isFinishing());
        // The system takes the finished detail down while the grid searches.
        detail.pause().stop().destroy();
        // The first tag searches the grid for "poll", which gives two results.
        waitFor(() -> gv.getCount() == 2);
        assertEquals("poll", lastCall("getGrid").optString("search"));
        assertEquals("poll", title(grid));
        // The paid poll among the results is open to a member.
        assertEquals(View.GONE, gv.getAdapter().getView(1, null, gv).findViewById(R.id.frameLock).getVisibility());
    }

    @Test
    public void paidItemsShowTheLockWithoutAccess() {
        UpfrontGridActivity grid = loadedGrid("fan@example.com", "secret1");
        GridView gv = grid.findViewById(R.id.gridGridView);
        for (int i = 0; i < gv.getCount(); i++) {
            UPItem item = UpfrontAppController.getInstance().currentItems.get(i);
            View cell = gv.getAdapter().getView(i, null, gv);
            // Locked cells show both the lock frame and the custom lock image exactly when the
            // item is not free. Each assertion names the item id, so a failure shows which cell
            // broke.
            int lock = item.isFree ? View.GONE : View.VISIBLE;
            assertEquals(item.itemId, lock, cell.findViewById(R.id.frameLock).getVisibility());
            assertEquals(item.itemId, lock, cell.findViewById(R.id.lockCustomImage).getVisibility());
            if (item.type.equals("text")) {
                // Paid text items hide their title behind "Private Message".
                assertEquals(item.isFree ? item.title : "Private Message", text(cell, R.id.grid_text));
            }
        }
    }

    @Test
    public void whiteLabelDashboardRowsOpenTheGridAndTheirPages() throws Exception {
        // Copying dashboard_items_off into the theme's dashboard_items makes login land on the
        // white-label dashboard.
        api.state.getJSONObject("theme").put("dashboard_items", api.state.get("dashboard_items_off"));
        AppWLDashActivity dash = follow(logIn("fan@example.com", "secret1"), AppWLDashActivity.class);
        // The fourth row's image appearing marks the rows as loaded.
        waitFor(() -> ((ImageView) dash.findViewById(R.id.rowImage4)).getDrawable() != null);
        click(dash, R.id.rowImage1);
        // The first row opens the grid.
        assertEquals(UpfrontGridActivity.class.getName(), next(dash).getComponent().getClassName());
        int[] rows = {R.id.rowImage2, R.id.rowImage3, R.id.rowImage4};
        String[] pages = {"store", "tour", "fanclub"};
        for (int i = 0; i < rows.length; i++) {
            click(dash, rows[i]);
            Intent browser = next(dash);
            assertEquals(UpfrontWebBrowserActivity.class.getName(), browser.getComponent().getClassName());
            // The other rows open the in-app browser with a PAGE_URL ending in
            // "/pages/<name>.html", in the order store, tour, fanclub.
            assertTrue(browser.getStringExtra("PAGE_URL").endsWith("/pages/" + pages[i] + ".html"));
        }
    }

    @Test
    public void creatorsDashboardOpensACreatorOrTheCarouselTarget() throws Exception {
        UpfrontGridActivity first = loadedGrid("fan@example.com", "secret1");
        UpfrontDashboardActivity dash = bringUp(Robolectric.buildActivity(UpfrontDashboardActivity.class,
                new Intent(first, UpfrontDashboardActivity.class))).get();
        GridView creators = dash.findViewById(R.id.dashboardGridView);
        // Two creators are listed, and the dot bar below has one dot per carousel page, with the
        // first fully opaque.
        waitFor(() -> creators.getChildCount() == 2);
        assertEquals("Theo Lark", text(creators.getChildAt(1), R.id.grid_text));
        LinearLayout dots = dash.findViewById(R.id.dotBar);
        assertEquals(2, dots.getChildCount());
        assertEquals(1f, dots.getChildAt(0).getAlpha(), 0f);
        ViewPager carousel = dash.findViewById(R.id.carousel);

        // One carousel page names a creator (short url), the other a website (long url).
        Set<String> opened = new HashSet<String>();
        for (int i = 0; i < carousel.getChildCount(); i++) {
            carousel.getChildAt(i).performClick();
            Intent started = next(dash);
            // An intent with a component opens an app screen for a creator, recorded by the
            // selected creator's name. One without a component views a url, recorded by its data
            // string. A set is used because page order is not asserted.
            opened.add(started.getComponent() != null ? UpfrontAppController.getInstance().selectedCreator.name
                    : started.getDataString());
        }
        // The second carousel entry's url is the website the other page must open.
        String promo = api.state.getJSONArray("carousels").getJSONObject(1).getString("url");
        assertEquals(new HashSet<String>(Arrays.asList("Mira Bevel", promo)), opened);

        creators.performItemClick(creators.getChildAt(1), 1, 0);
        UpfrontGridActivity grid = follow(dash, UpfrontGridActivity.class);
        waitFor(() -> grid.findViewById(R.id.loadingScreen).getVisibility() == View.GONE);
        // Tapping the second creator loads the grid for that creator's id, and the meet-creator
        // panel stays hidden.
        assertEquals("3149544d", lastCall("getGrid").optString("creatorid"));
        assertEquals(View.GONE, grid.findViewById(R.id.meetCreator).getVisibility());
    }

    @Test
    public void recreatedDashboardHandlesACarouselTapOnce() {
        UpfrontGridActivity first = loadedGrid("fan@example.com", "secret1");
        ActivityController<UpfrontDashboardActivity> dash = bringUp(Robolectric.buildActivity(UpfrontDashboardActivity.class,
                new Intent(first, UpfrontDashboardActivity.class)));
        // As on rotation: the first instance is destroyed and a new one takes its place.
        dash.recreate();
        ViewPager carousel = dash.get().findViewById(R.id.carousel);
        // The new instance must lay out its own two carousel pages before the tap.
        waitFor(() -> carousel.getChildCount() == 2);
        carousel.getChildAt(0).performClick();
        next(dash.get());
        // next takes the one activity the tap started, and no second one follows, so only the live
        // instance reacts.
        assertNull(shadowOf(first.getApplication()).getNextStartedActivity());
    }
}
