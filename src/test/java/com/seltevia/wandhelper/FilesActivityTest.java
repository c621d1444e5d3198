/*
 * Robolectric tests of FilesActivity on mounted external storage. Before each test, three files of
 * set sizes are made in DCIM/SelteViaFiles and each is registered through Utils.AddFileList with
 * lengths of 65, 130 and 195 s. The activity is then opened, and the list shows the newest first,
 * so clip0 is row 2. The tests cover row and storage labels, playing, and entering multi-select,
 * renaming and deleting all. Utils.LoadFileList re-reads the saved list to prove the changes were
 * stored.
 */
package com.seltevia.wandhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilesActivityTest {
	private final GlobalValue g = (GlobalValue) RuntimeEnvironment.getApplication();
	private final File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/SelteViaFiles");
	private FilesActivity a;
	private ListView list;

	/** Three recordings, added the way the recorder adds them; the newest (clip2) comes first. */
	@Before
	public void openWithThreeRecordings() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		dir.mkdirs();
		// 1536 KiB shows as "1.50 MB" and 2048 bytes as "2.00 KB"; all three total 1579008 bytes,
		// shown as "1.51 MB".
		long[] sizes = {1536 * 1024, 2048, 4096};
		for (int i = 0; i < 3; i++) {
			try (RandomAccessFile f = new RandomAccessFile(new File(dir, "clip" + i + ".mp4"), "rw")) {
				f.setLength(sizes[i]);
			}
			Files e = new Files();
			e.setName("clip" + i + ".mp4");
			e.setPath(dir.getPath() + "/");
			// Lengths are in seconds: 65 for clip0 shows as "00:01:05".
			e.setLength(65 * (i + 1));
			Utils.AddFileList(g, g, e);
		}
		a = Robolectric.buildActivity(FilesActivity.class).setup().get();
		list = (ListView) a.findViewById(R.id.listView1);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private View row(int i) {
		return list.getAdapter().getView(i, null, list);
	}

	private void longPress(int i) {
		// Calls the long-click listener directly with no view and the position as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
	}

	private View barButton(int i) {
		// The bar's first child holds the buttons; the delete test uses index 1 as select-all.
		return ((ViewGroup) ((ViewGroup) a.findViewById(R.id.buttombarlayout)).getChildAt(0)).getChildAt(i);
	}

	@Test
	public void listsPlaysAndEntersMultiSelect() {
		assertEquals("clip0.mp4", text(row(2), R.id.filename));
		assertEquals("00:01:05", text(row(2), R.id.filetime));
		assertEquals("1.50 MB", text(row(2), R.id.filesize));
		assertEquals("2.00 KB", text(row(1), R.id.filesize));
		// Total space is taken in KB and divided by 1024 twice to give GB with two decimals, as
		// the label ends.
		long total = Environment.getExternalStorageDirectory().getTotalSpace() / 1024;
		String storage = text(a.getWindow().getDecorView(), R.id.storage);
		assertTrue(storage, storage.startsWith("Files : 3 ,   Size : 1.51 MB ,   Free : "));
		assertTrue(storage, storage.endsWith(String.format("Total : %.2f GB", (float) total / 1024 / 1024)));
		int used = ((NumberProgressBar) a.findViewById(R.id.totalprogress)).getProgress();
		assertTrue(used > 0 && used <= 100);
		assertEquals(used + "%", text(a.getWindow().getDecorView(), R.id.percent));

		list.performItemClick(null, 2, 2);
		Intent play = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/*", play.getType());
		assertEquals(Uri.fromFile(new File(dir, "clip0.mp4")), play.getData());

		// A long press opens the bottom bar and checks that row; with one row checked, rename is
		// allowed.
		longPress(1);
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttombarlayout).getVisibility());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.enabled).getVisibility());
		assertTrue(a.findViewById(R.id.rename).isEnabled());
		// In multi-select a tap checks the row instead of playing it; two checked rule out rename.
		list.performItemClick(null, 2, 2);
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.findViewById(R.id.rename).isEnabled());
		assertTrue(a.findViewById(R.id.delete).isEnabled());
	}

	@Test
	public void renameRefusesAnEmptyNameThenRenamesOnDiskAndInTheSavedList() {
		longPress(1);
		// The empty name must be refused with a toast, leaving the file in place for the second
		// pass to rename.
		for (String name : new String[] {"", "holiday.mp4"}) {
			a.findViewById(R.id.rename).performClick();
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText(name);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Sorry , should not be empty.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dir, "clip1.mp4").exists());
		// The renamed file still holds its 2048 bytes, so the file was moved, not recreated.
		assertEquals(2048, new File(dir, "holiday.mp4").length());
		Utils.LoadFileList(g, a);
		// The saved list keeps its order, with the renamed entry still after clip2.
		assertEquals("holiday.mp4", g.FilesList.get(1).getName());
		assertEquals("clip2.mp4", g.FilesList.get(0).getName());
	}

	@Test
	public void selectAllThenDeleteEmptiesDiskAndSavedList() {
		longPress(0);
		barButton(1).performClick();
		assertFalse(a.findViewById(R.id.rename).isEnabled());
		assertTrue(a.findViewById(R.id.delete).isEnabled());
		a.findViewById(R.id.delete).performClick();
		// Lets main-looper work due within the next second run before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, a.findViewById(R.id.buttombarlayout).getVisibility());
		// Every file is gone from the folder.
		assertEquals(0, dir.list().length);
		assertTrue(text(a.getWindow().getDecorView(), R.id.storage).startsWith("Files : 0 ,"));
		Utils.LoadFileList(g, a);
		assertTrue(g.FilesList.isEmpty());
	}
}
