/*
 * Drives capture and recording from the launcher screen. onCreate opens the device through
 * GALNORIA and starts its capture. StartRecord sends the settings to the library, opens an MP4
 * through transcoder and starts a thread that pipes read_ts_data into transcoder.transcode.
 * Meanwhile the main-thread handler polls the device state each second and the record time every
 * half second. StopRecord ends that thread before closing the file, then adds the file to the
 * saved list.
 */
package com.seltevia.wandhelper;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.core.transcoder;
import com.galnoria.jar.GALNORIA;

import java.io.File;

/**
 * The launcher screen: finds the capture device, starts the capture, and records its TS stream
 * to MP4 through the transcoder.
 */
public class PlayerActivity extends BaseActivity {
    // set_bitrate takes Mbit/s; the settings' 0, 1, 2 are high, middle and low.
    static final int[] BITRATES = {8, 6, 4};

    GALNORIA mLib = null;
    /**
     * This is volatile because the record thread reads it in its loop while the main thread sets
     * and clears it.
     */
    volatile boolean bRecording = false;
    boolean bPaused = false;
    Thread mRecordThread = null;
    String mFolder = "";
    String mFileName = "";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mTimer = new Runnable() {
        public void run() {
            if (bRecording) {
                int second = transcoder.getrecordtime();
                ((TextView) findViewById(R.id.timelayout)).setText(Utils.SecondToTimeString(second));
                // iMaxRecordTime is in minutes; 0 means no limit.
                int maxRecordTime = ((GlobalValue) getApplication()).iMaxRecordTime;
                // With a limit of 5 minutes, the recording stops once 300 seconds are reported;
                // otherwise the check runs again in 500 ms.
                if (maxRecordTime > 0 && second >= maxRecordTime * 60) {
                    StopRecord();
                } else {
                    mHandler.postDelayed(this, 500);
                }
            }
        }
    };

    // The device state: the source's resolution and whether the input is locked.
    private final Runnable mState = new Runnable() {
        public void run() {
            // Without a library the runnable does not post itself again, so the polling ends.
            if (mLib != null) {
                int[] resolution = mLib.read_cur_resolution();
                ((TextView) findViewById(R.id.restip)).setText(String.format("Device ready: %dx%d, %s", resolution[0], resolution[1],
                        mLib.frontend_islocked() ? "signal locked" : "no signal"));
                // Recording waits for the capture window, which the capture thread sets once it runs.
                findViewById(R.id.recorderbutton).setEnabled(bRecording || resolution[0] > 0);
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        Utils.LoadFileList((GlobalValue) getApplication(), this);
        startService(new Intent(this, CheckRegisterService.class));
        OpenDevice();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A USB_DEVICE_ATTACHED intent brings the screen back; open the device if none is open.
        if (mLib == null) {
            OpenDevice();
        }
    }

    @Override
    protected void onDestroy() {
        if (bRecording) {
            // This comes first so that the record thread has finished and the file is closed
            // before the capture stops.
            StopRecord();
        }
        // This keeps a queued state poll from running after the activity is gone.
        mHandler.removeCallbacks(mState);
        if (mLib != null) {
            mLib.capture_stop();
            mLib = null;
        }
        super.onDestroy();
    }

    private void OpenDevice() {
        TextView tip = (TextView) findViewById(R.id.restip);
        if (!Utils.QueryDeviceFromUsb(this)) {
            tip.setText("No capture device found. Please connect the device.");
            return;
        }

        GALNORIA lib = new GALNORIA((UsbManager) getSystemService(Context.USB_SERVICE));
        // A negative init result leaves mLib null, so a later USB attach intent tries again
        // through onNewIntent.
        if (lib.init() < 0) {
            tip.setText("The capture device is not supported or not allowed.");
            return;
        }
        lib.capture_start();
        mLib = lib;
        tip.setText("Device found, starting the capture...");
        mHandler.postDelayed(mState, 1000);
    }

    public void onRecordClicked(View v) {
        if (bRecording) {
            StopRecord();
        } else {
            StartRecord();
        }
    }

    private void StartRecord() {
        GlobalValue global = (GlobalValue) getApplication();

        // iMaxFileSize is in MB, as the settings screen shows it; 0 means no limit.
        if (global.iMaxFileSize > 0 && Utils.CalFileListSize(global) >= global.iMaxFileSize * 1024L * 1024) {
            showAlert1("The recorded files have reached the max total size. Please delete some files or change the setting.", "OK");
            return;
        }

        File folder = new File(Environment.getExternalStorageDirectory(), global.iRecordFilePath);
        folder.mkdirs();
        // The trailing slash lets mFolder + mFileName form the file path, and it is the folder
        // form that Files keeps.
        mFolder = folder.getAbsolutePath() + "/";
        mFileName = Utils.GetFileNameString();

        // The record size goes to the scaler first, so the stream has turned to it by the time the
        // recording starts.
        int width = global.iRecordSize == 0 ? 1920 : 1280;
        int height = global.iRecordSize == 0 ? 1080 : 720;
        // The scaler gets 1920x1080 for record size 0 and 1280x720 for any other value, the same
        // size that goes to startrecord.
        mLib.setup_scaler(width, height);

        // The settings hold 0 to 100 %; the library takes brightness 0 to 255 and contrast and
        // saturation 0 to 63.
        mLib.set_bitrate(BITRATES[global.iBitrate]);
        // With each setting at 50 %, brightness becomes 50 * 255 / 100 = 127, and contrast and
        // saturation become 50 * 63 / 100 = 31, rounded down by integer division.
        mLib.set_brightness(global.iBrightness * 255 / 100);
        mLib.set_contrast(global.iContrast * 63 / 100);
        mLib.set_saturation(global.iSaturation * 63 / 100);

        // A failed start returns before bRecording is set, so no thread runs and the buttons stay
        // as they were. The scaler and picture settings already sent stay in effect.
        if (transcoder.startrecord(mFolder + mFileName, width, height) < 0) {
            showToast("Sorry, can not create the movie file in " + mFolder);
            return;
        }

        bRecording = true;
        bPaused = false;
        mRecordThread = new Thread(new Runnable() {
            public void run() {
                byte[] buffer = new byte[54520];
                while (bRecording) {
                    int length = mLib.read_ts_data(buffer);
                    // bRecording is checked again after the read, so data returned once StopRecord
                    // has begun is not transcoded.
                    if (length > 0 && bRecording) {
                        transcoder.transcode(length, buffer);
                    }
                }
            }
        });
        mRecordThread.start();

        ((Button) findViewById(R.id.recorderbutton)).setText("Stop");
        ((Button) findViewById(R.id.pausedbutton)).setText("Pause");
        findViewById(R.id.pausedbutton).setEnabled(true);
        findViewById(R.id.filesbutton).setEnabled(false);
        mHandler.post(mTimer);
    }

    private void StopRecord() {
        // This is cleared before the join so the record loop ends. The join then ensures transcode
        // is not running when stoprecord closes the file.
        bRecording = false;
        mHandler.removeCallbacks(mTimer);
        mLib.stop_ts_stream();
        try {
            mRecordThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Files file = new Files();
        file.setName(mFileName);
        file.setPath(mFolder);
        // The record time is read before stoprecord closes the file.
        file.setLength(transcoder.getrecordtime());
        transcoder.stoprecord();
        Utils.AddFileList((GlobalValue) getApplication(), this, file);

        ((Button) findViewById(R.id.recorderbutton)).setText("Record");
        ((Button) findViewById(R.id.pausedbutton)).setText("Pause");
        findViewById(R.id.pausedbutton).setEnabled(false);
        findViewById(R.id.filesbutton).setEnabled(true);
        showToast("Saved " + mFileName);
    }

    public void onPauseClicked(View v) {
        bPaused = !bPaused;
        // This toggles the state and hands it to transcoder as 1 for paused and 0 for running.
        transcoder.setpaused(bPaused ? 1 : 0);
        ((Button) findViewById(R.id.pausedbutton)).setText(bPaused ? "Resume" : "Pause");
    }

    public void onFilesClicked(View v) {
        startActivity(new Intent(this, FilesActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playermenu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingActivity.class));
                return true;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
