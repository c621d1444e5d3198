/*
 * Robolectric tests of AboutActivity's version label, its Register button and its update check.
 * serve starts VendorServers answering with a given version on a free local port and points the
 * wandhelper.server property at it; tearDown stops it and clears the property. The check answers
 * from another thread, so awaitDialog keeps running the main looper until a new dialog appears.
 * The last test points the property at a closed port to get the failure message.
 */
package com.seltevia.wandhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.seltevia.standin.VendorServers;

import java.net.ServerSocket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /**
     * Set only by serve, so it stays null in tests that start no server.
     */
    private VendorServers server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Cleared so a later test never reaches a server that has been stopped.
        System.clearProperty("wandhelper.server");
    }

    private void serve(String version) throws Exception {
        server = new VendorServers(version);
        // start(0) lets the server take a free port and returns the one it got.
        System.setProperty("wandhelper.server", "http://127.0.0.1:" + server.start(0));
    }

    // Taps the button the way a user does: found by its word, run through its onClick.
    static void tap(android.app.Activity activity, String word) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // findViewsWithText matches by case-insensitive containment, so the first view whose text
        // or content description holds the word is clicked.
        found.get(0).performClick();
    }

    // Waits (bounded) for the check's answer to reach the UI thread as a new dialog.
    private AlertDialog awaitDialog(AlertDialog previous) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s; if nothing new arrives, the previous dialog
        // comes back and the test's assertion fails.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == previous; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aboutShowsVersionAndRegisterButton() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        // AppVersion 1.4 is shown with two decimals.
        assertEquals("Ver:1.40", ((TextView) about.findViewById(R.id.appver)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.registerbutton).getVisibility());

        tap(about, "Register");
        assertEquals(RegisterActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkForUpdatesSaysUpToDateOrOffersTheDownload() throws Exception {
        // 1.4 is not newer than AppVersion, so the check reports the app as up to date.
        serve("1.4");
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        tap(about, "Check for updates");
        AlertDialog dialog = awaitDialog(null);
        assertEquals("You are using the latest version.", shadowOf(dialog).getMessage().toString());
        dialog.dismiss();

        // The first server is stopped, and serve starts another one on a new port and resets the
        // property to it.
        server.stop();
        serve("1.5");
        tap(about, "Check for updates");
        // Passing the dismissed dialog makes only a newly shown one count.
        dialog = awaitDialog(dialog);
        assertEquals("Version 1.5 is available. Download it now?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download address must lie on the same server that answered.
        assertTrue(download.getDataString().startsWith(System.getProperty("wandhelper.server") + "/"));
    }

    @Test
    public void unreachableUpdateServerIsReported() throws Exception {
        // The port is freed when the socket closes, so the request is refused and the visible
        // check reports its error.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("wandhelper.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        tap(about, "Check for updates");
        assertEquals("Could not check for updates. Please try again later.",
                shadowOf(awaitDialog(null)).getMessage().toString());
    }
}
