/*
 * Command-line entry that starts ApiServer and ChatServer, points the app at them, runs the single
 * test below through JUnit, and prints what the first screen shows. The Robolectric runner applies
 * only inside JUnit, so main hands the Android work to the start method instead of touching
 * Android classes itself.
 */
package com.mibevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.mibevel.UI.intro.UpfrontActivityIntro;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ApiServer;
import standin.ChatServer;

/**
 * The start command (not a test): starts the stand-in servers, launches UpfrontActivityIntro under
 * Robolectric as the launcher intent does, and prints the activity that shows with an outline of
 * its visible views. Run it with: mvn -q -B test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(0);
        ChatServer chat = new ChatServer(0);
        api.start();
        chat.start();
        // Done before JUnit runs so that AppTestBase, which starts its own servers only when
        // API_ENDPOINT is unset, reuses these.
        pointAppAt(api, chat);
        boolean ok = JUnitCore.runClasses(AppStart.class).wasSuccessful();
        api.stop();
        chat.stop();
        // The exit code is 0 only when the test passed.
        System.exit(ok ? 0 : 1);
    }

    /** Points the app's endpoint settings (Constants) at the stand-ins on this machine. */
    public static void pointAppAt(ApiServer api, ChatServer chat) {
        // Relative paths are appended to this base, hence the trailing slash; the chat endpoint
        // has none.
        String base = "http://127.0.0.1:" + api.port() + "/";
        System.setProperty("API_ENDPOINT", base);
        System.setProperty("CHAT_SERVICE_PHOTO_BUCKET_URL", base + "dm_images/");
        System.setProperty("LIVE_POLL_URL", base + "creators/liveStatus.json");
        System.setProperty("CHAT_ENDPOINT", "http://127.0.0.1:" + chat.port());
    }

    @Test
    public void start() {
        UpfrontActivityIntro intro = AppTestBase.startIntro();
        View loading = intro.findViewById(R.id.loadingScreen);
        try {
            // A timeout after waitFor's 20 seconds is caught, so the outline is printed either
            // way.
            AppTestBase.waitFor(() -> loading.getVisibility() != View.VISIBLE || AppTestBase.latestDialog() != null);
        } catch (AssertionError timedOut) {
            System.out.println("(still loading)");
        }
        StringBuilder out = new StringBuilder("Showing: " + intro.getClass().getName() + "\n");
        AppTestBase.outline(intro.getWindow().getDecorView(), "  ", out);
        AlertDialog dialog = AppTestBase.latestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog: ").append(shadowOf(dialog).getTitle()).append(" - ")
                    .append(shadowOf(dialog).getMessage()).append('\n');
        }
        System.out.println(out);
    }
}
