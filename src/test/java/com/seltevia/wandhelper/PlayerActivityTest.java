/*
 * Robolectric tests of PlayerActivity with and without CaptureDeviceStandIn attached. setUp mounts
 * external storage and sets the record folder to Movies/Clips under it. start builds the activity;
 * when a device is present, it checks that the record button starts disabled and then lets 1.5 s
 * of real time pass. Tests cover the no-device message, the ready status and recording an MP4 with
 * the set size and picture values into the saved file list. They also cover pausing and refusing
 * to record past the maximum total size. tearDown destroys the activity before detaching the
 * device.
 */
package com.seltevia.wandhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.seltevia.standin.CaptureDeviceStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final GlobalValue global = (GlobalValue) app;
    private ActivityController<PlayerActivity> controller;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The recordings land in this folder under the external storage directory, as the file
        // checked later shows.
        global.iRecordFilePath = "Movies/Clips";
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The activity is destroyed before the device is detached.
            controller.destroy();
        }
        CaptureDeviceStandIn.detach(app);
    }

    private PlayerActivity start(boolean device) throws InterruptedException {
        if (device) {
            CaptureDeviceStandIn.attach(app);
        }
        controller = Robolectric.buildActivity(PlayerActivity.class).setup();
        if (device) {
            // Right after setup the record button is disabled; the ready test shows it enabled
            // once the capture has come up.
            assertFalse(controller.get().findViewById(R.id.recorderbutton).isEnabled());
            idle(1500);
        }
        return controller.get();
    }

    /** Lets real time pass for the capture while the main looper runs what falls due. */
    private static void idle(long millis) throws InterruptedException {
        // Works in 100 ms steps, so millis is rounded up to a multiple of 100. The real sleep
        // gives the capture threads time, and idleFor moves the looper clock on by the same
        // amount.
        for (long waited = 0; waited < millis; waited += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String probe(File file) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name,width,height", "-of", "csv=p=0", file.getPath()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        // Stream lines are joined with ';', giving strings such as "h264,1280,720;aac".
        return out.trim().replace("\n", ";");
    }

    @Test
    public void withoutDeviceSaysSo() throws Exception {
        PlayerActivity activity = start(false);
        assertTrue(text(activity, R.id.restip).startsWith("No capture device found"));
        assertFalse(activity.findViewById(R.id.recorderbutton).isEnabled());
    }

    @Test
    public void startsTheCaptureAndShowsTheDeviceState() throws Exception {
        PlayerActivity activity = start(true);
        assertEquals("Device ready: 1920x1080, signal locked", text(activity, R.id.restip));
        assertTrue(activity.findViewById(R.id.recorderbutton).isEnabled());
    }

    @Test
    public void recordsAnMp4AtTheSetSizeIntoTheFileList() throws Exception {
        // With iRecordSize 1 the file must come out at 1280x720. Once recording starts,
        // iBrightness 100 must reach the library as 255 and iContrast 0 as 0.
        global.iRecordSize = 1;
        global.iBrightness = 100;
        global.iContrast = 0;
        PlayerActivity activity = start(true);
        activity.findViewById(R.id.recorderbutton).performClick();
        assertEquals(255, activity.mLib.get_brightness());
        assertEquals(0, activity.mLib.get_contrast());
        idle(4000);
        activity.findViewById(R.id.recorderbutton).performClick();

        File file = new File(Environment.getExternalStorageDirectory(), "Movies/Clips/" + activity.mFileName);
        assertEquals("h264,1280,720;aac", probe(file));
        // The new recording is entry 0, with its size equal to the file's length and a length of
        // at least 1 s.
        Files entry = global.FilesList.get(0);
        assertEquals(activity.mFileName, entry.getName());
        assertEquals(file.length(), entry.getSize());
        assertTrue(entry.getLength() >= 1);
        // The saved file list in shared preferences must already name the new file.
        String saved = app.getSharedPreferences(app.getString(R.string.preference_file_key), 0)
                .getString(app.getString(R.string.filelist), "");
        assertTrue(saved.contains(activity.mFileName));
    }

    @Test
    public void pauseLeavesOutItsPartAndTheTimeStands() throws Exception {
        PlayerActivity activity = start(true);
        activity.findViewById(R.id.recorderbutton).performClick();
        idle(3000);
        activity.findViewById(R.id.pausedbutton).performClick();
        String atPause = text(activity, R.id.timelayout);
        idle(3000);
        // The time shown must not move while recording is paused.
        assertEquals(atPause, text(activity, R.id.timelayout));
        activity.findViewById(R.id.pausedbutton).performClick();
        idle(2500);
        activity.findViewById(R.id.recorderbutton).performClick();

        // 8.5 s went by, 3 of them paused.
        int length = global.FilesList.get(0).getLength();
        // 5.5 s of the 8.5 were unpaused; the saved length must fall between 2 and 5 s.
        assertTrue("recorded " + length + " s", length >= 2 && length <= 5);
    }

    @Test
    public void refusesToRecordOnceTheMaxTotalSizeIsReached() throws Exception {
        // One existing entry of 1024 * 1024 bytes is enough to reach an iMaxFileSize of 1, so
        // pressing record shows an alert and recording stays off.
        global.iMaxFileSize = 1;
        Files old = new Files();
        old.setName("old.mp4");
        old.setPath("/");
        old.setSize(1024 * 1024);
        PlayerActivity activity = start(true);
        global.FilesList.add(old);
        activity.findViewById(R.id.recorderbutton).performClick();
        assertFalse(activity.bRecording);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("max total size"));
    }
}
