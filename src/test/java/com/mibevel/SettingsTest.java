/*
 * Covers the settings screen's buttons for a member and for a user without memberships, plus the
 * access card's QR chart URL. openSettings logs in and opens settings from the grid's bottom nav,
 * and ProfileTest uses it too. waitForImage and count poll the image view and the test API's
 * recorded actions.
 */
package com.mibevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.mibevel.UI.grid.UpfrontGridActivity;
import com.mibevel.UI.intro.UpfrontActivityIntro;
import com.mibevel.UI.settings.UpfrontAccessCardActivity;
import com.mibevel.UI.settings.UpfrontSettingsActivity;

import java.net.URLEncoder;
import java.util.Base64;

import org.junit.Test;

public class SettingsTest extends AppTestBase {

    static UpfrontSettingsActivity openSettings(String email, String pass) {
        UpfrontGridActivity grid = logInToGrid(email, pass);
        click(grid, R.id.bottomNavBtnSettings);
        return follow(grid, UpfrontSettingsActivity.class);
    }

    /** Waits until the image view shows the picture of the given width loaded from url. */
    static void waitForImage(ImageView iv, String url, int width) {
        // The image counts as loaded only when the view's androidquery URL tag matches url and it
        // holds a bitmap of the expected width, so a placeholder or an older picture does not
        // pass.
        waitFor(() -> url.equals(iv.getTag(Constants.TAG_URL)) && iv.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() == width);
    }

    static long count(String action) {
        // api.actions is locked while it is streamed, because other threads may append to it at
        // the same time.
        synchronized (api.actions) {
            return api.actions.stream().filter(p -> action.equals(p.optString("a"))).count();
        }
    }

    @Test
    public void memberUsesEverySettingsButton() throws Exception {
        UpfrontSettingsActivity s = openSettings("vip@example.com", "secret2");
        assertEquals("Vic Member", ((TextView) s.findViewById(R.id.textView)).getText().toString());
        waitForImage(s.findViewById(R.id.imageView), api.state.getJSONArray("users").getJSONObject(1).getString("image"), 64);

        // btn2 shares the app through a chooser wrapping an ACTION_SEND mail with a fixed subject
        // and text.
        click(s, R.id.btn2);
        Intent chooser = next(s);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Join me on the channel", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Get the app: download", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        // btn6 logs out to the intro screen with the email kept and the password cleared. Only the
        // first login is counted, and PASS is gone from the shared preferences.
        click(s, R.id.btn6);
        UpfrontActivityIntro intro = follow(s, UpfrontActivityIntro.class);
        waitFor(() -> intro.findViewById(R.id.loadingScreen).getVisibility() != android.view.View.VISIBLE);
        assertEquals("vip@example.com", ((TextView) intro.findViewById(R.id.loginInputEmail)).getText().toString());
        assertEquals("", ((TextView) intro.findViewById(R.id.loginInputPassword)).getText().toString());
        assertEquals("LOGIN", ((TextView) intro.findViewById(R.id.loginBtnSubmit)).getText().toString());
        assertEquals(1, count("login"));
        assertFalse(s.getSharedPreferences("com.mibevel", 0).contains("PASS"));
    }

    @Test
    public void membershipsAndAccessCardPromptWithoutAccess() {
        UpfrontSettingsActivity s = openSettings("fan@example.com", "secret1");
        click(s, R.id.btn3);
        // Without a membership, btn3 and btn5 only show dialogs and start no activity.
        assertEquals(s.getString(R.string.Currently_no_membership), dialogMessage());
        click(s, R.id.btn5);
        assertEquals(s.getString(R.string.Once_VIP), dialogMessage());
        assertNull(shadowOf(s.getApplication()).getNextStartedActivity());
    }

    @Test
    public void accessCardShowsTheChartOfTheTwiceEncodedEmail() throws Exception {
        UpfrontSettingsActivity s = openSettings("vip@example.com", "secret2");
        click(s, R.id.btn5);
        WebView web = follow(s, UpfrontAccessCardActivity.class).findViewById(R.id.webView);
        // java.util.Base64 adds no line break, so the test appends one after each pass; the
        // twice-encoded email is then URL-encoded into the chl parameter of the chart URL.
        Base64.Encoder b64 = Base64.getEncoder();
        String once = b64.encodeToString("vip@example.com".getBytes()) + "\n";
        assertEquals("https://chart.googleapis.com/chart?cht=qr&chs=300x300&chl="
                + URLEncoder.encode(b64.encodeToString(once.getBytes()) + "\n", "UTF-8"), shadowOf(web).getLastLoadedUrl());
    }
}
