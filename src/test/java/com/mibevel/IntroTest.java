/*
 * Covers the intro screen up to the grid: loading the config, the update and retry dialogs, sign
 * up, log in, forgotten password, the stored login and the steps after login. waitForLoading waits
 * until the loading screen is no longer VISIBLE, which is the point where values from the config
 * and the login form can be checked. The tests read the requests recorded by the api server
 * through lastCall, and app-wide state from the UpfrontAppController singleton.
 */
package com.mibevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;

import com.mibevel.UI.grid.UpfrontGridActivity;
import com.mibevel.UI.intro.UpfrontActivityIntro;
import com.mibevel.core.UpfrontAppController;

import org.junit.Test;

import standin.ApiServer;

/** Start and config, sign up, log in, forgot password, after login. */
public class IntroTest extends AppTestBase {

    private static void waitForLoading(UpfrontActivityIntro intro) {
        View loading = intro.findViewById(R.id.loadingScreen);
        // Checking for not VISIBLE accepts both GONE and INVISIBLE.
        waitFor(() -> loading.getVisibility() != View.VISIBLE);
    }

    @Test
    public void configAppliesKeyAndTheme() {
        UpfrontActivityIntro intro = startIntro();
        waitForLoading(intro);
        // Once loading ends, sGK holds the key from the config answer.
        assertEquals("stand-in-billing-key", UpfrontAppController.getInstance().sGK);
        Button submit = (Button) intro.findViewById(R.id.loginBtnSubmit);
        // The submit button's background is a plain ColorDrawable, checked against the expected
        // ARGB value.
        assertEquals(0xFFE94560, ((ColorDrawable) submit.getBackground()).getColor());
    }

    @Test
    public void newerVersionShowsUpdateDialogAndNoAnswerShowsRetry() throws Exception {
        // A raised server version makes the app show the update dialog.
        api.state.getJSONObject("appInfo").put("version", 51);
        UpfrontActivityIntro intro = startIntro();
        waitFor(() -> latestDialog() != null);
        assertEquals("A new version of the app is ready.", dialogMessage());

        // The port is kept so the new server can take the same address the app already uses.
        int port = api.port();
        // With the server stopped, the next start gets no answer and should offer a retry.
        api.stop();
        try {
            UpfrontActivityIntro offline = startIntro();
            // String.valueOf guards against a null message.
            waitFor(() -> latestDialog() != null && latestDialog().isShowing()
                    && String.valueOf(dialogMessage()).contains("connection"));
            // The server comes back before the retry is clicked, so the retried loadConfig
            // succeeds.
            api = new ApiServer(port);
            api.start();
            latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> lastCall("loadConfig") != null);
            waitForLoading(offline);
            assertEquals("stand-in-billing-key", UpfrontAppController.getInstance().sGK);
        } finally {
            // If the try block ended before the server was replaced, a new one is started on the
            // same port so later tests still reach it.
            if (api.port() != port) {
                api = new ApiServer(port);
                api.start();
            }
        }
    }

    @Test
    public void signUpThenLogsInWithTheSameFields() {
        UpfrontActivityIntro intro = startIntro();
        waitForLoading(intro);
        type(intro, R.id.loginInputEmail, "new@example.com");
        type(intro, R.id.loginInputPassword, "newpass");
        // Given an unknown email and a password, the app registers first, then logs in with the
        // same values.
        click(intro, R.id.loginBtnSubmit);
        follow(intro, UpfrontGridActivity.class);
        assertEquals("new@example.com", lastCall("register").optString("user"));
        assertEquals("new@example.com", lastCall("login").optString("user"));
        // Whatever form the password is sent in, register and login must send the same value.
        assertEquals(lastCall("register").optString("pass"), lastCall("login").optString("pass"));
    }

    @Test
    public void emptyFieldsShowTheirMessages() {
        UpfrontActivityIntro intro = startIntro();
        waitForLoading(intro);
        click(intro, R.id.loginBtnSubmit);
        // Email is checked before password, and nothing is sent while either check fails.
        assertEquals("Invalid Email", dialogMessage());
        type(intro, R.id.loginInputEmail, "new@example.com");
        click(intro, R.id.loginBtnSubmit);
        assertEquals(intro.getString(R.string.Password_Length), dialogMessage());
        assertEquals(null, lastCall("register"));
    }

    @Test
    public void refusedLoginShowsTheServersMessage() {
        UpfrontActivityIntro intro = logIn("fan@example.com", "wrong");
        waitFor(() -> latestDialog() != null);
        assertEquals("Wrong e-mail or password", dialogMessage());
    }

    @Test
    public void storedCredentialsLogInOnTheNextStart() {
        logInToGrid("fan@example.com", "secret1");
        // Clearing the recorded calls makes sure the login found below came from the new start.
        api.actions.clear();
        UpfrontActivityIntro next = startIntro();
        follow(next, UpfrontGridActivity.class);
        assertEquals("fan@example.com", lastCall("login").optString("user"));
    }

    @Test
    public void forgotPasswordSendsResetAndReturnsToLogin() {
        UpfrontActivityIntro intro = startIntro();
        waitForLoading(intro);
        // Forgot switches the submit button to a reset request; once the reset is sent, the button
        // reads LOGIN again.
        click(intro, R.id.loginBtnForgot);
        type(intro, R.id.loginInputEmail, "fan@example.com");
        click(intro, R.id.loginBtnSubmit);
        waitFor(() -> latestDialog() != null);
        assertEquals(intro.getString(R.string.Password_Reset_sent), dialogMessage());
        assertEquals("fan@example.com", lastCall("forgot").optString("user"));
        assertEquals("LOGIN", ((Button) intro.findViewById(R.id.loginBtnSubmit)).getText().toString());
    }

    @Test
    public void afterLoginSelectsCreatorRegistersPushAndOpensGrid() {
        logInToGrid("vip@example.com", "secret2");
        // After login the app selects this creator and records that the member has access.
        assertEquals("3049544d", UpfrontAppController.getInstance().selectedCreator.creatorId);
        assertTrue(UpfrontAppController.getInstance().hasAccessToSelectedCreator);
        waitFor(() -> lastCall("updateDeviceToken") != null);
        // Only requires a non-empty token; its value is not checked.
        assertTrue(lastCall("updateDeviceToken").optString("device_token").length() > 0);
    }
}
