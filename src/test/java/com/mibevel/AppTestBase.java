/*
 * Shared base for screen tests. A static block brings the servers up once per JVM, @Before wipes
 * the singletons and server records that would leak between tests, and @After ends every screen a
 * test started. The helpers drive the app as a user would: startIntro launches the intro the way
 * the launcher does, and waitFor runs the main looper in real and Robolectric time until a
 * condition holds. next and follow catch the activity a screen starts and bring it up, and outline
 * prints the visible view tree.
 */
package com.mibevel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.mibevel.UI.grid.UpfrontGridActivity;
import com.mibevel.UI.intro.UpfrontActivityIntro;
import com.mibevel.core.UpfrontAppController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ApiServer;
import standin.ChatServer;

/** Starts the stand-in servers once, points the app at them, and drives the app's screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Left null when AppStart started the servers, so code here must check before use, as
     * resetController does.
     */
    protected static ApiServer api;
    protected static ChatServer chat;

    static {
        // The start command has started its own servers already.
        if (System.getProperty("API_ENDPOINT") == null) {
            api = new ApiServer(0);
            chat = new ChatServer(0);
            api.start();
            // IOException is checked and a static initializer cannot throw it, so it is wrapped.
            try {
                chat.start();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            AppStart.pointAppAt(api, chat);
        }
    }

    /** The screens brought up in this test, ended after it as the system would end them. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Each screen is taken through pause, stop and destroy so its receivers and callbacks do not
     * outlive the test. A screen the test already ended throws here and is skipped.
     */
    @After
    public void endScreens() {
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyEnded) {
            }
        }
        screens.clear();
    }

    @Before
    public void resetController() throws Exception {
        // Image loads left unfinished by an earlier test would hold later loads of the same URL.
        AjaxCallback.cancel();
        // Clearing the private _xInstance field drops the controller singleton, so each test
        // starts with that field empty.
        Field f = UpfrontAppController.class.getDeclaredField("_xInstance");
        f.setAccessible(true);
        f.set(null, null);
        // Receivers of earlier tests' activities stay registered in the static instance.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // Nulling mInstance makes LocalBroadcastManager.getInstance build a new manager with no
        // receivers.
        broadcasts.set(null, null);
        if (api != null) {
            api.reset();
        }
    }

    /** Starts the app, waits for the config, and logs in on the login stage. */
    public static UpfrontActivityIntro logIn(String email, String password) {
        UpfrontActivityIntro intro = startIntro();
        View loading = intro.findViewById(R.id.loadingScreen);
        waitFor(() -> loading.getVisibility() != View.VISIBLE);
        click(intro, R.id.loginBtnSignup);
        type(intro, R.id.loginInputEmail, email);
        type(intro, R.id.loginInputPassword, password);
        click(intro, R.id.loginBtnSubmit);
        return intro;
    }

    /** Logs in and brings up the grid that the intro opens. */
    public static UpfrontGridActivity logInToGrid(String email, String password) {
        return follow(logIn(email, password), UpfrontGridActivity.class);
    }

    /** Runs the main looper, with the clock moving, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline of 20 seconds, since server replies arrive on other threads in
        // real time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Advances the Robolectric clock by 50 ms and runs every main-looper task due by then,
            // including posted callbacks and delayed runnables.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short real sleep gives network threads time to answer between looper turns.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The intro as the launcher intent starts it. */
    public static UpfrontActivityIntro startIntro() {
        // ACTION_MAIN with CATEGORY_LAUNCHER matches how the home screen starts the app, so the
        // intro receives a launcher intent.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.mibevel", UpfrontActivityIntro.class.getName());
        return bringUp(Robolectric.buildActivity(UpfrontActivityIntro.class, launch)).get();
    }

    /** The last API call of this action that the stand-in received, or null. */
    static JSONObject lastCall(String action) {
        // Scans from the newest entry while holding the list's lock, so the most recent call with
        // this "a" value wins.
        synchronized (api.actions) {
            for (int i = api.actions.size() - 1; i >= 0; i--) {
                if (api.actions.get(i).optString("a").equals(action)) return api.actions.get(i);
            }
        }
        return null;
    }

    /** Waits for the next activity that {@code a} starts. */
    static Intent next(Activity a) {
        // A one-slot array lets the lambda hand its result out, since captured locals must be
        // effectively final.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        waitFor(() -> (started[0] = shadowOf(a.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the activity that {@code from} starts and brings it up as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        return followScreen(from, expected).get();
    }

    /** As {@link #follow}, handing back the screen's controller to drive its lifecycle. */
    public static <T extends Activity> ActivityController<T> followScreen(Activity from, Class<T> expected) {
        Intent next = next(from);
        // Fails with the name of the class actually started, which points at the wrong navigation
        // step.
        if (!next.getComponent().getClassName().equals(expected.getName())) {
            fail("started " + next.getComponent().getClassName());
        }
        return bringUp(Robolectric.buildActivity(expected, next));
    }

    /** Brings a screen up and ends it after the test. */
    public static <T extends Activity> ActivityController<T> bringUp(ActivityController<T> screen) {
        // Registered before setup, so even a screen whose setup throws is ended after the test.
        screens.add(screen);
        // setup runs create, start, postCreate, resume and visible, in that order.
        return screen.setup();
    }

    public static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    public static String dialogMessage() {
        AlertDialog d = latestDialog();
        // A dialog without a message gives the text "null", not a null reference.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    public static void click(Activity a, int id) {
        // performClick runs the listener at once; any work it posts still needs waitFor.
        a.findViewById(id).performClick();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** Prints each shown view, indented by depth, with its id name and text. */
    public static void outline(View v, String indent, StringBuilder out) {
        // A hidden or gone view is left out together with all of its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() > 0) {
            try {
                // Ids made at run time have no resource entry and throw, so the number is printed
                // instead.
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Exception e) {
                out.append(" #").append(v.getId());
            }
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field prints its hint, so the outline shows what a user would read.
            if (t.getText().length() > 0 || t.getHint() != null) {
                out.append(" \"").append(t.getText().length() > 0 ? t.getText() : "hint: " + t.getHint()).append('"');
            }
        }
        if (v.getBackground() instanceof ColorDrawable) {
            // Printed as 8 hex digits of ARGB; for example, opaque white prints as #FFFFFFFF.
            out.append(String.format(" bg=#%08X", ((ColorDrawable) v.getBackground()).getColor()));
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                outline(((ViewGroup) v).getChildAt(i), indent + "  ", out);
            }
        }
    }
}
