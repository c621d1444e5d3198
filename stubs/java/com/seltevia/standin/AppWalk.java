// Stands in for a person at the Android device (Robolectric plays the device): the README's start command.
package com.seltevia.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltevia.wandhelper.PlayerActivity;
import com.seltevia.wandhelper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stands in for a person at the Android device (Robolectric plays the device): opens the launcher
 * screen with the stand-in capture device attached (none with -Ddevice=none), records a few
 * seconds with a pause, stops, then opens Files, Settings and About, printing each screen's
 * visible text and saving a PNG of it to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppWalk {

    @Test
    public void walk() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        boolean device = !"none".equals(System.getProperty("device"));
        if (device) {
            CaptureDeviceStandIn.attach(RuntimeEnvironment.getApplication());
        }

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        idle(1500);
        show(player, "launcher");
        if (device) {
            player.findViewById(R.id.recorderbutton).performClick();
            idle(4000);
            show(player, "recording");
            player.findViewById(R.id.pausedbutton).performClick();
            idle(1000);
            player.findViewById(R.id.pausedbutton).performClick();
            idle(3000);
            player.findViewById(R.id.recorderbutton).performClick();
            show(player, "stopped");
        }
        player.findViewById(R.id.filesbutton).performClick();
        open(player, "files");
        shadowOf(player).clickMenuItem(R.id.action_settings);
        open(player, "settings");
        shadowOf(player).clickMenuItem(R.id.action_about);
        open(player, "about");
    }

    private static void open(Activity from, String name) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        show(Robolectric.buildActivity(cls, intent).setup().get(), name);
    }

    /** Lets real time pass while the main looper runs what falls due. */
    private static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + name + " (" + activity.getClass().getSimpleName() + ") ===");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
