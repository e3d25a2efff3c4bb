/*
 * Exercises the detail pager opened from the content grid, driving real activities with
 * Robolectric against the server held in api. open logs in through ContentGridTest.loadedGrid,
 * clicks a grid cell and follows the activity it starts. page selects a pager index and returns
 * that page's fragment view, and shown reads a child's visibility from it. greys waits for an
 * image to load and collects one byte per pixel, so a test can tell a two-tone picture from a
 * blurred one by counting distinct levels. The tests check each item type's frame, the paging
 * labels, the locked overlay for a user without access, the fullscreen photo and the video player.
 */
package com.mibevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mibevel.UI.detail.UpfrontDetailActivity;
import com.mibevel.UI.grid.UpfrontGridActivity;
import com.mibevel.UI.settings.UpfrontGainAccessActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

public class DetailTest extends AppTestBase {

    /** Logs in, taps the grid item at {@code position} and brings up the detail. */
    static UpfrontDetailActivity open(String email, String pass, int position) {
        // loadedGrid returns once the grid has its items, so the click at position lands on a
        // filled adapter.
        UpfrontGridActivity grid = ContentGridTest.loadedGrid(email, pass);
        ((GridView) grid.findViewById(R.id.gridGridView)).performItemClick(null, position, 0);
        return follow(grid, UpfrontDetailActivity.class);
    }

    /** Turns the pager to {@code idx} and returns that page's view. */
    static View page(UpfrontDetailActivity d, int idx) {
        ViewPager pager = d.findViewById(R.id.detailViewPager);
        pager.setCurrentItem(idx);
        // Asks the adapter for the fragment at idx and returns its view; the cast holds only while
        // the adapter's items are support Fragments.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, idx)).getView();
    }

    /** The grey levels of the picture shown once it has loaded. */
    static Set<Integer> greys(ImageView view) {
        // The drawable is set after the page is built, so reading it earlier would give null and
        // the cast below would fail.
        waitFor(() -> view.getDrawable() != null);
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        Set<Integer> greys = new HashSet<Integer>();
        for (int x = 0; x < b.getWidth(); x++) {
            // Masking with 0xff keeps the blue byte; in a grey picture all three channels match,
            // so this is the grey level. For example, pixel 0xFF808080 gives 0x80, which is 128.
            for (int y = 0; y < b.getHeight(); y++) greys.add(b.getPixel(x, y) & 0xff);
        }
        return greys;
    }

    /**
     * Gives VISIBLE, INVISIBLE or GONE, and throws NullPointerException if the page has no view
     * with that id.
     */
    static int shown(View page, int id) {
        return page.findViewById(id).getVisibility();
    }

    @Test
    public void pagerOpensAtTheTappedItemAndDrawsEachType() {
        UpfrontDetailActivity d = open("vip@example.com", "secret2", 2);
        // Tapping cell 2 must open the pager already on index 2, not on 0.
        assertEquals(2, ((ViewPager) d.findViewById(R.id.detailViewPager)).getCurrentItem());

        // Expected frame per index for the first ten items: indices 3, 4 and 8 are videos, and 5
        // and 9 are polls.
        int[] frames = {R.id.frameText, R.id.frameImage, R.id.frameAudio, R.id.frameVideo, R.id.frameVideo,
                R.id.framePoll, R.id.frameImage, R.id.frameText, R.id.frameVideo, R.id.framePoll};
        // Index 2 comes first because it is already current; the rest follow, so each later
        // setCurrentItem really moves the pager.
        for (int i : new int[] {2, 0, 1, 3, 4, 5, 6, 7, 8, 9}) {
            View p = page(d, i);
            assertEquals(View.VISIBLE, shown(p, frames[i]));
            // Labels count from 1 against the 20 loaded items, so index 0 reads "1 of 20".
            assertEquals((i + 1) + " of 20", ((TextView) p.findViewById(R.id.textPageOf)).getText().toString());
            // On the first page only, the left arrow is hidden but keeps its space; with 20 pages,
            // all ten checked pages keep the right arrow.
            assertEquals(i == 0 ? View.INVISIBLE : View.VISIBLE, shown(p, R.id.swipeArrowLeft));
            assertEquals(View.VISIBLE, shown(p, R.id.swipeArrowRight));
            // A member sees paid items without the overlay.
            assertEquals(View.GONE, shown(p, R.id.lockedOverlay));
        }
        assertEquals("RECORDED LIVE - 60:00", ((TextView) page(d, 4).findViewById(R.id.videoTimeCode)).getText().toString());
        assertEquals("A note for members", ((TextView) page(d, 7).findViewById(R.id.detailTextTop)).getText().toString());
    }

    @Test
    public void gridPageArrivingWhileAnItemIsOpenJoinsThePager() {
        // A user without access, unlike the member in the test above.
        UpfrontGridActivity grid = ContentGridTest.loadedGrid("fan@example.com", "secret1");
        GridView gv = grid.findViewById(R.id.gridGridView);
        UpfrontDetailActivity d;
        // The stand-in answers one request at a time, so page 1 waits while this holds it.
        synchronized (api) {
            // Row 19 is the last of the first 20 items, so scrolling there asks for the next grid
            // page. That request waits while this thread holds api's monitor.
            gv.setSelection(19);
            // The always-true condition only lets pending main-looper work run once.
            waitFor(() -> true);
            gv.performItemClick(null, 0, 0);
            d = follow(grid, UpfrontDetailActivity.class);
        }
        // Leaving the synchronized block lets the next page through, adding 4 items to the 20.
        waitFor(() -> gv.getCount() == 24);
        ViewPager pager = d.findViewById(R.id.detailViewPager);
        pager.setCurrentItem(1);
        // The pager that opened before the page arrived also counts 24, so the new items reach an
        // already open detail screen.
        assertEquals(24, pager.getAdapter().getCount());
    }

    @Test
    public void lockedItemIsBlurredUnderTheOverlayAndSubscribeOpensThePaywall() {
        // Item 3 is free and item 4 is paid for this user, as the overlay checks below show.
        UpfrontDetailActivity d = open("fan@example.com", "secret1", 3);
        View free = page(d, 3);
        assertEquals(View.GONE, shown(free, R.id.lockedOverlay));
        // The unlocked thumbnail holds exactly two grey levels.
        assertEquals(2, greys((ImageView) free.findViewById(R.id.detailVideoImageView)).size());

        View locked = page(d, 4);
        assertEquals(View.VISIBLE, shown(locked, R.id.lockedOverlay));
        Set<Integer> blurred = greys((ImageView) locked.findViewById(R.id.detailVideoImageView));
        // Blurring mixes the two levels into many in-between ones, so more than 10 distinct levels
        // marks the blurred picture.
        assertEquals(true, blurred.size() > 10);
        locked.findViewById(R.id.videoPlayBtn).performClick();
        waitFor(() -> true);
        // On a locked item the play button must not open the video frame.
        assertEquals(View.GONE, d.findViewById(R.id.videoFrame).getVisibility());

        locked.findViewById(R.id.btnSubscribe).performClick();
        UpfrontGainAccessActivity paywall = follow(d, UpfrontGainAccessActivity.class);
        assertEquals("3049544d", paywall.getIntent().getStringExtra("CREATOR_ID"));
    }

    @Test
    public void photoTapOpensTheFullscreenImageAndPlayTheVideo() throws Exception {
        UpfrontDetailActivity d = open("fan@example.com", "secret1", 1);
        View frame = d.findViewById(R.id.imageFullscreenFrame);
        ImageView full = d.findViewById(R.id.imageFullscreen);
        // Item 1 is a photo; a tap should show it fullscreen.
        page(d, 1).findViewById(R.id.detailImageView).performClick();
        // Both the shown frame and the loaded picture are awaited, otherwise the null check after
        // closing would prove nothing.
        waitFor(() -> frame.getVisibility() == View.VISIBLE && full.getDrawable() != null);
        click(d, R.id.imageBtnClose);
        assertEquals(View.GONE, frame.getVisibility());
        // Closing also drops the drawable, not only hides the frame.
        assertNull(full.getDrawable());

        View videoFrame = d.findViewById(R.id.videoFrame);
        ShadowVideoView video = shadowOf((VideoView) d.findViewById(R.id.videoView));
        page(d, 3).findViewById(R.id.videoPlayBtn).performClick();
        waitFor(() -> videoFrame.getVisibility() == View.VISIBLE);
        // The player gets the item's content_url exactly as the server state holds it.
        assertEquals(api.state.getJSONArray("items").getJSONObject(3).getString("content_url"), video.getVideoURIString());
        // ShadowVideoView records start and stop calls, so the state shows playback was started on
        // open and stopped on close.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        click(d, R.id.videoBtnClose);
        assertEquals(View.GONE, videoFrame.getVisibility());
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());

        // A paid photo does not open for a user without access.
        page(d, 6).findViewById(R.id.detailImageView).performClick();
        // Lets the click's work run; a frame still GONE afterwards shows the paid photo did not
        // open.
        waitFor(() -> true);
        assertEquals(View.GONE, frame.getVisibility());
    }
}
