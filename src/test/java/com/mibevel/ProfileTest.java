/*
 * Exercises the profile, password, avatar and membership screens reached from settings. Each test
 * logs in through SettingsTest.openSettings and then checks both the views and what the test API
 * stored. Reads of API state go through user, which locks on api. Outcomes are read from lastCall,
 * from the API's users array and from UpfrontAppController's current user. Dialog buttons are
 * pressed through positive, which idles the main looper so the click's work runs before the next
 * assertion. Failures are forced by adding action names to api.failing before the action is taken.
 */
package com.mibevel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mibevel.UI.settings.UpfrontGainAccessActivity;
import com.mibevel.UI.settings.UpfrontMembershipEditActivity;
import com.mibevel.UI.settings.UpfrontMembershipsActivity;
import com.mibevel.UI.settings.UpfrontProfileActivity;
import com.mibevel.UI.settings.UpfrontSettingsActivity;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.data.UPMembership;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.GregorianCalendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestBase {

    /**
     * Reads a TextView's current text, which also covers EditTexts and the birthday button.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A stand-in user; the lock keeps the read apart from the server's own changes. */
    static JSONObject user(int i) {
        synchronized (api) {
            return api.state.optJSONArray("users").optJSONObject(i);
        }
    }

    /** Clicks OK; the dialog hands the click on through the main looper. */
    static void positive(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Settings btn1 opens the profile, and follow returns the started UpfrontProfileActivity.
     */
    static UpfrontProfileActivity openProfile(UpfrontSettingsActivity s) {
        click(s, R.id.btn1);
        return follow(s, UpfrontProfileActivity.class);
    }

    @Test
    public void profileIsFilledAndSaved() throws Exception {
        UpfrontProfileActivity p = openProfile(SettingsTest.openSettings("fan@example.com", "secret1"));
        assertEquals("Sam Fan", text(p, R.id.inputName));
        assertEquals("Here for the music.", text(p, R.id.inputBio));
        assertEquals("10115", text(p, R.id.inputZipcode));
        assertEquals("fan@example.com", text(p, R.id.userEmail));
        // This account has no birthday yet, so the button starts with empty text.
        assertEquals("", text(p, R.id.btnBday));
        assertFalse(((Switch) p.findViewById(R.id.switchGender)).isChecked());
        assertFalse(((Switch) p.findViewById(R.id.switchPublicPrivate)).isChecked());

        click(p, R.id.btnBday);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // Month index 2 is March, so picking 1990, 2, 14 shows as 3/14/1990.
        picker.updateDate(1990, 2, 14);
        positive(picker);
        assertEquals("3/14/1990", text(p, R.id.btnBday));

        type(p, R.id.inputName, "Sam Newname");
        type(p, R.id.inputMobile, "5550199");
        // The private switch starts unchecked and this one click checks it, which the save must
        // send as public = N.
        click(p, R.id.switchPublicPrivate);
        click(p, R.id.btnSave);
        // The test treats btnSave being enabled again as the end of the save, so the API result is
        // not read too early; its label must go back to SAVE_CHANGES.
        waitFor(() -> p.findViewById(R.id.btnSave).isEnabled());
        assertEquals(p.getString(R.string.SAVE_CHANGES), text(p, R.id.btnSave));
        JSONObject sent = lastCall("postUserInfo");
        // The birthday is sent as whole seconds since the epoch: the picked date's milliseconds in
        // the default time zone, divided by 1000.
        assertEquals(String.valueOf(new GregorianCalendar(1990, 2, 14).getTimeInMillis() / 1000), sent.getString("birthday"));
        assertEquals("N", sent.getString("public"));
        JSONObject u = user(0);
        assertEquals("Sam Newname", u.getString("name"));
        assertEquals("5550199", u.getString("mobile"));
        assertEquals("N", u.getString("public"));
        // The new name must reach both the server's user record and the in-memory current user.
        assertEquals("Sam Newname", UpfrontAppController.getInstance().currentUser.name);
    }

    /**
     * The password dialog's view is itself the EditText, hence the direct cast.
     */
    static void changePassword(UpfrontProfileActivity p, String pass) {
        click(p, R.id.btnChangePass);
        AlertDialog d = latestDialog();
        ((EditText) shadowOf(d).getView()).setText(pass);
        positive(d);
    }

    @Test
    public void passwordUnderSixIsRefusedLongerIsSentBase64() throws Exception {
        UpfrontProfileActivity p = openProfile(SettingsTest.openSettings("fan@example.com", "secret1"));
        // abc12 has five characters, one under the six needed, so it is refused with a toast and
        // nothing is posted.
        changePassword(p, "abc12");
        assertEquals(p.getString(R.string.Not_saved_6), ShadowToast.getTextOfLatestToast());
        assertNull(lastCall("postUserInfo"));
        // newpass1 has eight characters and is accepted. The wait is on the server's stored pass,
        // after which the posted field must be its Base64 form ending in a newline.
        changePassword(p, "newpass1");
        waitFor(() -> user(0).optString("pass").equals("newpass1"));
        assertEquals("bmV3cGFzczE=\n", lastCall("postUserInfo").getString("password"));
    }

    @Test
    public void galleryAndCameraPicturesUploadTheAvatar() throws Exception {
        UpfrontSettingsActivity s = SettingsTest.openSettings("fan@example.com", "secret1");
        UpfrontProfileActivity p = openProfile(s);
        // The gallery result points at this content URI. Its stream is registered to serve
        // picked.png from the test API, so the app reads real image bytes.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(p.getContentResolver()).registerInputStream(picked,
                new URL("http://127.0.0.1:" + api.port() + "/picked.png").openStream());
        // The camera returns a 40 by 40 bitmap in its data extra, which sets the expected avatar
        // width for the second pass.
        Intent camera = new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        Intent[] results = {new Intent().setData(picked), camera};
        // Item 0 of the avatar dialog is the gallery and item 1 the camera. Each pass checks the
        // intent started for a result and then feeds back the matching entry of results.
        for (int item = 0; item < 2; item++) {
            click(p, R.id.btnChangeAvatar);
            shadowOf(latestDialog()).clickOnItem(item);
            Intent asked = shadowOf(p).getNextStartedActivityForResult().intent;
            if (item == 0) {
                assertEquals(Intent.ACTION_CHOOSER, asked.getAction());
                assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) asked.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            } else {
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.getAction());
            }
            // Holds the server's image URL before the upload. The wait ends once the current
            // user's imageURL differs from it, so this relies on both holding the same URL at the
            // start.
            String before = user(0).getString("image");
            shadowOf(p).receiveResult(asked, Activity.RESULT_OK, results[item]);
            waitFor(() -> !UpfrontAppController.getInstance().currentUser.imageURL.equals(before));
            String url = user(0).getString("image");
            assertEquals(url, UpfrontAppController.getInstance().currentUser.imageURL);
            // The posted file is recorded as a byte count; the pattern needs a number with no
            // leading zero, so an empty upload of 0 bytes fails.
            assertTrue(lastCall("postAvatar").getString("file").matches("[1-9][0-9]* bytes"));
            // The settings screen below the profile must show the new picture: 64 - 24 * item
            // gives 64 for the gallery picture and 40 for the camera bitmap.
            SettingsTest.waitForImage(s.findViewById(R.id.imageView), url, 64 - 24 * item);
        }
    }

    @Test
    public void birthdayBefore1970IsShownAndSavedAgain() throws Exception {
        // 1965 lies before the epoch, so the seconds value is negative. It must be shown as
        // 03/14/1965, and a save with no edit must send and store it unchanged.
        long birthday = new GregorianCalendar(1965, 2, 14).getTimeInMillis() / 1000;
        user(0).put("birthday", birthday);
        UpfrontProfileActivity p = openProfile(SettingsTest.openSettings("fan@example.com", "secret1"));
        assertEquals("03/14/1965", text(p, R.id.btnBday));
        click(p, R.id.btnSave);
        waitFor(() -> p.findViewById(R.id.btnSave).isEnabled());
        assertEquals(String.valueOf(birthday), lastCall("postUserInfo").getString("birthday"));
        assertEquals(birthday, user(0).getLong("birthday"));
    }

    @Test
    public void failedProfileAndPasswordSavesAreNotShownAsSaved() throws Exception {
        UpfrontProfileActivity p = openProfile(SettingsTest.openSettings("fan@example.com", "secret1"));
        // Each action named in api.failing makes the test API fail that request; the names are
        // added one by one just before each attempt.
        api.failing.add("postUserInfo");
        type(p, R.id.inputName, "Sam Newname");
        click(p, R.id.btnSave);
        waitFor(() -> p.findViewById(R.id.btnSave).isEnabled());
        // A failed save shows Connection_Error and keeps the old name in the current user.
        assertEquals(p.getString(R.string.Connection_Error), ShadowToast.getTextOfLatestToast());
        assertEquals("Sam Fan", UpfrontAppController.getInstance().currentUser.name);
        changePassword(p, "newpass1");
        // Toasts are counted cumulatively: one after the profile save, two after the password and
        // three after the avatar, so each wait sees only its own failure.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(p.getString(R.string.Connection_Error), ShadowToast.getTextOfLatestToast());
        api.failing.add("postAvatar");
        String before = UpfrontAppController.getInstance().currentUser.imageURL;
        click(p, R.id.btnChangeAvatar);
        // Item 1 is the camera, answered with a 40 by 40 bitmap; the failed upload must leave
        // imageURL as it was.
        shadowOf(latestDialog()).clickOnItem(1);
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(p.getString(R.string.Connection_Error), ShadowToast.getTextOfLatestToast());
        assertEquals(before, UpfrontAppController.getInstance().currentUser.imageURL);
    }

    @Test
    public void galleryFileThatIsNoPictureShowsTheDefaultAvatar() throws Exception {
        UpfrontProfileActivity p = openProfile(SettingsTest.openSettings("vip@example.com", "secret2"));
        Uri picked = Uri.parse("content://media/external/images/media/8");
        shadowOf(p.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("no picture".getBytes()));
        // With invalid image data no longer allowed, Robolectric's BitmapFactory gives no bitmap
        // for these bytes. The app then has to fall back to the default avatar and post nothing.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        click(p, R.id.btnChangeAvatar);
        shadowOf(latestDialog()).clickOnItem(0);
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(R.drawable.default_avatar, shadowOf(((ImageView) p.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        assertNull(lastCall("postAvatar"));
    }

    @Test
    public void membershipsListEditSaveAndChange() throws Exception {
        // Adds a second membership copied from the first with another id; the list is still
        // expected to show a single row.
        user(1).getJSONArray("memberships").put(new JSONObject(user(1).getJSONArray("memberships").getJSONObject(0).toString())
                .put("id", "3149544d"));
        UpfrontSettingsActivity s = SettingsTest.openSettings("vip@example.com", "secret2");
        click(s, R.id.btn3);
        UpfrontMembershipsActivity list = follow(s, UpfrontMembershipsActivity.class);
        ListView lv = list.findViewById(R.id.listView);
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Mira Bevel", ((TextView) row.findViewById(R.id.textTitle1)).getText().toString());
        // The row shows the creator name and a third title that begins with FOUNDING.
        assertTrue(((TextView) row.findViewById(R.id.textTitle3)).getText().toString().startsWith("FOUNDING"));

        lv.performItemClick(row, 0, 0);
        UpfrontMembershipEditActivity edit = follow(list, UpfrontMembershipEditActivity.class);
        assertEquals("Mira Bevel", text(edit, R.id.textTitle1));
        // checkBox1 starts unchecked and checkBox2 checked; clicking checkBox1 and checkBox4 flips
        // those two.
        assertFalse(((CheckBox) edit.findViewById(R.id.checkBox1)).isChecked());
        assertTrue(((CheckBox) edit.findViewById(R.id.checkBox2)).isChecked());
        click(edit, R.id.checkBox1);
        click(edit, R.id.checkBox4);
        click(edit, R.id.buttonSave);
        // The wait is on the server's can_push for the first membership turning N. After that,
        // setNotifications must have sent phonecalls Y, email Y, sms N and push N for the creator.
        waitFor(() -> user(1).optJSONArray("memberships").optJSONObject(0).optString("can_push").equals("N"));
        JSONObject sent = lastCall("setNotifications");
        assertEquals("3049544d Y Y N N", sent.getString("creatorid") + " " + sent.getString("phonecalls") + " "
                + sent.getString("email") + " " + sent.getString("sms") + " " + sent.getString("push"));

        // textTitleChange starts the paywall for the membership's creator; the intent is read from
        // the application's started activities.
        click(edit, R.id.textTitleChange);
        Intent paywall = shadowOf(edit.getApplication()).getNextStartedActivity();
        assertEquals(UpfrontGainAccessActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals("3049544d", paywall.getStringExtra("CREATOR_ID"));
    }

    @Test
    public void membershipWithoutSeenIsListedAndAFailedSaveKeepsItsFlags() throws Exception {
        // With the seen field removed, the membership must still be listed and open in the edit
        // screen.
        user(1).getJSONArray("memberships").getJSONObject(0).remove("seen");
        UpfrontSettingsActivity s = SettingsTest.openSettings("vip@example.com", "secret2");
        click(s, R.id.btn3);
        UpfrontMembershipsActivity list = follow(s, UpfrontMembershipsActivity.class);
        ListView lv = list.findViewById(R.id.listView);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        UpfrontMembershipEditActivity edit = follow(list, UpfrontMembershipEditActivity.class);
        api.failing.add("setNotifications");
        click(edit, R.id.checkBox1);
        click(edit, R.id.buttonSave);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(edit.getString(R.string.Connection_Error), ShadowToast.getTextOfLatestToast());
        // checkBox1 was clicked, but after the failed setNotifications the current user's
        // membership still has canCall false.
        assertFalse(((UPMembership) UpfrontAppController.getInstance().currentUser.memberships.get("3049544d")).canCall);
    }
}
