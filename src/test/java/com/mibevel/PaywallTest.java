/*
 * Opens the membership paywall for one creator id as different test accounts, and checks what it
 * shows and what it sends. paywall logs in, starts the activity with the CREATOR_ID extra and
 * waits for the loading screen to go. confirmCancel adds the cancel tap and the first
 * confirmation, and tap presses a dialog button and waits until the dialog closes. Results are
 * read from the views, from lastCall on the API's recorded requests and from member. The three
 * cancel tests use different accounts and expect different notes and outcomes.
 */
package com.mibevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.trivialdrive.util.IabHelper;
import com.android.trivialdrive.util.Purchase;
import com.mibevel.UI.dashboard.UpfrontDashboardActivity;
import com.mibevel.UI.settings.UpfrontGainAccessActivity;
import com.mibevel.core.UpfrontAppController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The paywall (UpfrontGainAccessActivity) as a locked item's subscribe button opens it. */
public class PaywallTest extends AppTestBase {

    /** Logs in and opens the paywall with the intent the app builds for the selected creator. */
    static UpfrontGainAccessActivity paywall(String email, String pass) {
        // The intent is built from the grid activity that logInToGrid returns, so the login has
        // finished before the paywall starts.
        Intent i = new Intent(logInToGrid(email, pass), UpfrontGainAccessActivity.class).putExtra("CREATOR_ID", "3049544d");
        UpfrontGainAccessActivity p = bringUp(Robolectric.buildActivity(UpfrontGainAccessActivity.class, i)).get();
        View loading = p.findViewById(R.id.loadingScreen);
        // The package data is loaded from the API; views read before the loading screen is GONE
        // would not yet hold it.
        waitFor(() -> loading.getVisibility() == View.GONE);
        return p;
    }

    /** A member taps cancel and confirms in the first dialog. */
    static UpfrontGainAccessActivity confirmCancel(String email, String pass) {
        UpfrontGainAccessActivity p = paywall(email, pass);
        click(p, R.id.buttonCancel);
        // Only the start of the confirmation message is fixed by this check.
        assertTrue(dialogMessage().startsWith("Are you sure you want to cancel your ALL ACCESS membership?"));
        tap(DialogInterface.BUTTON_POSITIVE);
        return p;
    }

    /** Taps the shown dialog's button and lets its listener run. */
    static void tap(int which) {
        AlertDialog d = latestDialog();
        d.getButton(which).performClick();
        // The caller reads the next dialog only after this one has closed.
        waitFor(() -> !d.isShowing());
    }

    static String text(ViewGroup g, int i) {
        return ((TextView) g.getChildAt(i)).getText().toString();
    }

    /**
     * Reads the membership from the in-memory current user, not from the API, so it shows what the
     * app itself holds after each step.
     */
    static boolean member() {
        return UpfrontAppController.getInstance().currentUser.hasMembershipToCreatorId("3049544d");
    }

    @Test
    public void nonMemberSeesTheFirstPackageAndAPurchaseStaysUnpaid() {
        UpfrontGainAccessActivity p = paywall("fan@example.com", "secret1");
        assertEquals("ALL ACCESS", ((TextView) p.findViewById(R.id.textTitle1)).getText().toString());
        assertEquals("Unlock every post, the chat room and the forums.", ((TextView) p.findViewById(R.id.textTitle2)).getText().toString());
        TableLayout icons = (TableLayout) p.findViewById(R.id.iconTable);
        // Five icons are laid out three in the first row and two in the second; in each cell,
        // child 0 holds the icon letter and child 1 the label.
        TableRow first = (TableRow) icons.getChildAt(0), second = (TableRow) icons.getChildAt(1);
        assertEquals(3, first.getChildCount());
        assertEquals(2, second.getChildCount());
        assertEquals("p", text((ViewGroup) first.getChildAt(0), 0));
        assertEquals("PHOTOS", text((ViewGroup) first.getChildAt(0), 1));
        assertEquals("MORE", text((ViewGroup) second.getChildAt(1), 1));
        ViewGroup buttons = (ViewGroup) p.findViewById(R.id.bottomButtons);
        // The monthly button comes first and the annual one second.
        assertEquals("$4.99 / MONTH", text(buttons, 0));
        assertEquals("$49.99 / YEAR", text(buttons, 1));
        assertEquals(View.GONE, p.findViewById(R.id.buttonCancel).getVisibility());

        // No test purchase result is set here, so the monthly tap must not save a purchase, grant
        // membership or close the paywall.
        buttons.getChildAt(0).performClick();
        waitFor(() -> true);
        assertNull(lastCall("saveIAB"));
        assertFalse(member());
        assertFalse(p.isFinishing());
    }

    @Test
    public void androidMemberCancelsAfterTheGooglePlayNote() {
        UpfrontGainAccessActivity p = confirmCancel("vip@example.com", "secret2");
        // After the first confirmation the buy buttons are hidden and a Google Play note follows;
        // cancelMembership is sent only once that note is accepted, and then the dashboard opens.
        assertEquals(View.GONE, p.findViewById(R.id.bottomButtons).getVisibility());
        assertEquals("NOTE: you will need to cancel your subscription through Google Play as well.", dialogMessage());
        assertNull(lastCall("cancelMembership"));
        tap(DialogInterface.BUTTON_POSITIVE);
        follow(p, UpfrontDashboardActivity.class);
        assertEquals("3049544d", lastCall("cancelMembership").optString("creatorid"));
        assertFalse(member());
    }

    @Test
    public void iosMemberOnlyGetsANoteAndKeepingSendsNothing() {
        // This account gets an iTunes note instead. After it, a second cancel tap declined with
        // the negative button must send nothing, start nothing and keep the membership.
        UpfrontGainAccessActivity p = confirmCancel("quiet@example.com", "secret3");
        assertEquals("NOTE: This was an iOS purchase, you will need to cancel your subscription through iTunes.", dialogMessage());
        tap(DialogInterface.BUTTON_POSITIVE);
        click(p, R.id.buttonCancel);
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertNull(lastCall("cancelMembership"));
        assertNull(shadowOf(p.getApplication()).getNextStartedActivity());
        assertTrue(member());
    }

    @Test
    public void webMemberCancelsStraightAway() {
        // Here the first confirmation alone sends cancelMembership and opens the dashboard, with
        // no note in between.
        follow(confirmCancel("mira@example.com", "secret4"), UpfrontDashboardActivity.class);
        assertEquals("3049544d", lastCall("cancelMembership").optString("creatorid"));
        assertFalse(member());
    }

    @Test
    public void paidPurchaseIsSavedAndTheUserReloaded() {
        UpfrontGainAccessActivity p = paywall("fan@example.com", "secret1");
        // The purchase result is static on IabHelper, so it is cleared in finally; this keeps it
        // out of later tests even when follow fails.
        IabHelper.setTestPurchaseResult(new Purchase("allaccess.annual", "{\"orderId\":\"GPA.1\"}"));
        try {
            ((ViewGroup) p.findViewById(R.id.bottomButtons)).getChildAt(1).performClick();
            follow(p, UpfrontDashboardActivity.class);
        } finally {
            IabHelper.setTestPurchaseResult(null);
        }
        // The saveIAB request must carry the creator id, the package id given to the Purchase and
        // the purchase JSON unchanged.
        JSONObject save = lastCall("saveIAB");
        assertEquals("3049544d", save.optString("creatorId"));
        assertEquals("allaccess.annual", save.optString("iabPackage"));
        assertEquals("{\"orderId\":\"GPA.1\"}", save.optString("iabResponse"));
        assertTrue(member());
    }

    @Test
    public void onlyTheFirstPackageShowsAndItsAnnualButtonOnlyWhenOffered() throws Exception {
        JSONObject pack = api.state.getJSONArray("packages").getJSONObject(0);
        // Empties the first package's annual price and appends a copy renamed SECOND. new
        // JSONObject(pack.toString()) makes the copy separate, so the rename leaves the first
        // package alone.
        pack.put("name", "MONTHLY ONLY").put("price_annual_display", "");
        api.state.getJSONArray("packages").put(new JSONObject(pack.toString()).put("name", "SECOND"));
        UpfrontGainAccessActivity p = paywall("fan@example.com", "secret1");
        assertEquals("MONTHLY ONLY", ((TextView) p.findViewById(R.id.textTitle1)).getText().toString());
        ViewGroup buttons = (ViewGroup) p.findViewById(R.id.bottomButtons);
        // Only the first package is shown, and with no annual price it has a single monthly
        // button.
        assertEquals(1, buttons.getChildCount());
        assertEquals("$4.99 / MONTH", text(buttons, 0));
    }
}
