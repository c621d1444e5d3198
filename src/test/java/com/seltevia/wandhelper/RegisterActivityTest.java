/*
 * Tests registration under Robolectric against a local licence server, whose address reaches the
 * app through the wandhelper.server system property. Incomplete or badly formed input gives an
 * alert and leaves the state at 0. A valid submit sets the state to 1 (pending) in GlobalValue and
 * in the preference file, finishes the activity and starts CheckRegisterService. The service is
 * then created by hand, and awaitStateChange polls until its first pass moves the state. tearDown
 * stops the server and clears the property so the tests don't share them.
 */
package com.seltevia.wandhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.seltevia.standin.VendorServers;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    static final String GOOD_SN = "DA0212-A1B2C3-D4E5F6-A7B8C9-D0E1F2";

    private VendorServers server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("wandhelper.server");
    }

    private static void submit(RegisterActivity reg, String name, String email, String sn) {
        ((EditText) reg.findViewById(R.id.name)).setText(name);
        ((EditText) reg.findViewById(R.id.email)).setText(email);
        ((EditText) reg.findViewById(R.id.sn)).setText(sn);
        reg.findViewById(R.id.ok).performClick();
    }

    /**
     * Reads the saved state with -1 as the default, so a result of 0 or 1 proves the value was
     * written and is not just absent.
     */
    private static int savedState(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getInt(context.getString(R.string.registation), -1);
    }

    // Waits (bounded) for the service's first pass to change the pending state.
    private static void awaitStateChange(GlobalValue global, long millis) throws InterruptedException {
        // Polls every 25 ms while the state is still 1, for up to millis; with 5000 that is at
        // most about 200 sleeps. When the state never changes, as in the second test, the whole
        // time passes before the caller checks it.
        for (long end = System.currentTimeMillis() + millis; global.iRegistation == 1 && System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
        }
    }

    @Test
    public void registrationIsPendingUntilTheLicenceServerRefusesIt() throws Exception {
        server = new VendorServers("1.4");
        System.setProperty("wandhelper.server", "http://127.0.0.1:" + server.start(0));
        RegisterActivity reg = Robolectric.setupActivity(RegisterActivity.class);
        GlobalValue global = (GlobalValue) reg.getApplication();

        submit(reg, "Ann Lee", "", GOOD_SN);
        assertEquals("Please enter your name, e-mail and serial number.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Uses the same characters as GOOD_SN but moves one dash a place to the right, so the
        // grouping alone makes this serial number fail while every field is filled.
        submit(reg, "Ann Lee", "ann@mail.example", "DA0212-A1B2C3-D4E5F6A-7B8C9-D0E1F2");
        assertEquals("The serial number is not valid.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, global.iRegistation);
        assertFalse(reg.isFinishing());

        submit(reg, "Ann Lee", "ann@mail.example", GOOD_SN);
        assertEquals(1, global.iRegistation);
        assertEquals(1, savedState(reg));
        assertTrue(reg.isFinishing());
        // Robolectric only records the started service without running it, so the test creates the
        // service itself further down.
        assertEquals(CheckRegisterService.class.getName(),
                shadowOf(reg).getNextStartedService().getComponent().getClassName());

        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        assertEquals("license to: Ann Lee", ((TextView) about.findViewById(R.id.registerbutton)).getText().toString());
        assertEquals(View.GONE, about.findViewById(R.id.register).getVisibility());

        Robolectric.buildService(CheckRegisterService.class).create();
        awaitStateChange(global, 5000);
        assertEquals(0, global.iRegistation);
        assertEquals(0, savedState(reg));
    }

    @Test
    public void unreachableLicenceServerLeavesTheRegistrationPending() throws Exception {
        // The socket closes when the block ends, so the port was free a moment ago and nothing
        // listens on it; any request to it fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("wandhelper.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        assertEquals("", HttpRequest.RegisterRequest("Ann Lee", "ann@mail.example", GOOD_SN));

        GlobalValue global = (GlobalValue) RuntimeEnvironment.getApplication();
        global.iRegistation = 1;
        Robolectric.buildService(CheckRegisterService.class).create();
        awaitStateChange(global, 1000);
        assertEquals(1, global.iRegistation);
    }
}
