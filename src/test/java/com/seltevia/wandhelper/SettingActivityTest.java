/*
 * Tests SettingActivity under Robolectric in three parts. It checks that the activity shows the
 * values held in the application's GlobalValue. It checks that edits change those values only when
 * saved from the menu or confirmed on leaving. It checks that the save folder can be chosen
 * through FilePickerActivity. start builds a fresh activity through its whole lifecycle, so each
 * one reads g as the earlier steps left it. answer clicks a button of the newest dialog and idles
 * the main looper, so whatever the click posts has run before the assertions.
 */
package com.seltevia.wandhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private final GlobalValue g = (GlobalValue) RuntimeEnvironment.getApplication();

	private static SettingActivity start() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void answer(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsChangesAndSavesEverySetting() {
		// iBitrate 1 shows as the middle button, and with iRecordSize left at 0 the 1080 button is
		// checked. After the clicks below, 720 gives iRecordSize 1 and low gives iBitrate 2.
		g.iBitrate = 1;
		g.iMaxRecordTime = 30;
		SettingActivity a = start();
		assertTrue(((RadioButton) a.findViewById(R.id.radio1080)).isChecked());
		assertTrue(((RadioButton) a.findViewById(R.id.radiomiddle)).isChecked());
		assertEquals("30", text(a, R.id.maxrecordtime));
		// The no-limit notes show only for a zero or empty limit: 30 hides recordlimit, a total
		// size of 0 shows savelimit, and typing 500 hides it.
		assertFalse(shown(a, R.id.recordlimit));
		assertEquals("0", text(a, R.id.totalsize));
		assertTrue(shown(a, R.id.savelimit));
		assertEquals("DCIM/SelteViaFiles", text(a, R.id.savefolder));
		assertEquals("50%", text(a, R.id.brightnessnum));

		a.findViewById(R.id.radio720).performClick();
		a.findViewById(R.id.radiolow).performClick();
		((TextView) a.findViewById(R.id.totalsize)).setText("500");
		assertFalse(shown(a, R.id.savelimit));
		((SeekBar) a.findViewById(R.id.contrastbar)).setProgress(70);
		assertEquals("70%", text(a, R.id.contrastnum));
		// A tap on the clear icon at the field's right end empties it and brings the no-limit note.
		ClearEditText time = (ClearEditText) a.findViewById(R.id.maxrecordtime);
		time.requestFocus();
		time.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				time.getWidth() - time.getPaddingRight() - 2, time.getHeight() / 2, 0));
		assertEquals("", text(a, R.id.maxrecordtime));
		assertTrue(shown(a, R.id.recordlimit));

		shadowOf(a).clickMenuItem(R.id.action_savesetting);
		assertEquals("Saved successfully.", ShadowToast.getTextOfLatestToast());
		// A new GlobalValue filled by LoadSettings checks what was stored, not just the in-memory
		// copy; the emptied max time comes back as 0.
		GlobalValue restarted = new GlobalValue();
		Utils.LoadSettings(restarted, a);
		for (GlobalValue v : new GlobalValue[] {g, restarted}) {
			assertEquals(1, v.iRecordSize);
			assertEquals(2, v.iBitrate);
			assertEquals(0, v.iMaxRecordTime);
			assertEquals(500, v.iMaxFileSize);
			assertEquals(70, v.iContrast);
		}
	}

	@Test
	public void backAsksOnlyWhenSomethingChanged() {
		SettingActivity a = start();
		// Nothing changed, so the activity finishes without a dialog.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		assertNull(ShadowDialog.getLatestDialog());

		a = start();
		a.findViewById(R.id.radio720).performClick();
		a.onBackPressed();
		// Discarding keeps the old record size of 0.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertEquals(0, g.iRecordSize);

		a = start();
		((TextView) a.findViewById(R.id.savefolder)).setText("Movies");
		a.onBackPressed();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals("Movies", g.iRecordFilePath);
	}

	@Test
	public void browsePicksAFolderRelativeToExternalStorage() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		// One folder and one plain file at the storage root; the picker lists only the folder.
		new File(root, "DCIM/Clips").mkdirs();
		new File(root, "notes.txt").createNewFile();
		SettingActivity a = start();
		((ViewGroup) a.findViewById(R.id.savefolder).getParent()).getChildAt(1).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(FilePickerActivity.class.getName(), pick.getComponent().getClassName());

		FilePickerActivity p = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
		ListView list = p.getListView();
		// Folders only, and the start folder itself cannot be picked.
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("DCIM", ((TextView) row.findViewById(R.id.file_picker_text)).getText().toString());
		assertFalse(p.findViewById(R.id.file_pickerbutton).isEnabled());
		// Each click opens the folder in row 0: DCIM first, then Clips, its only subfolder, which
		// the button then picks.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 0, 0);
		p.findViewById(R.id.file_pickerbutton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

		// Robolectric does not pass results between activities, so the picker's result intent is
		// handed back by hand; the field then shows the path relative to external storage.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, shadowOf(p).getResultIntent());
		assertEquals("DCIM/Clips", text(a, R.id.savefolder));
	}
}
