package com.seltevia.wandhelper;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the folders (and, unless "only_directories", the files) of the "file_path" folder. A tap
 * on a folder opens it, Back goes up again as far as the start folder; "Select this folder" or a
 * tap on a file returns RESULT_OK with an ArrayList<File> under "file_path". The start folder
 * itself cannot be selected: the caller keeps the pick as a path below it.
 */
public class FilePickerActivity extends ListActivity {
	private File mRoot;
	private File mDirectory;
	private boolean mOnlyDirs;
	private ArrayList<File> mFiles = new ArrayList<File>();
	private ArrayAdapter<File> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_holder);

		String path = getIntent().getStringExtra("file_path");
		mRoot = new File(path != null ? path : Environment.getExternalStorageDirectory().getAbsolutePath());
		mDirectory = mRoot;
		mOnlyDirs = getIntent().getBooleanExtra("only_directories", false);

		mAdapter = new ArrayAdapter<File>(this, 0, mFiles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.file_picker_list_item, parent, false);
				}
				File f = getItem(position);
				((TextView) convertView.findViewById(R.id.file_picker_text)).setText(f.getName());
				((ImageView) convertView.findViewById(R.id.file_picker_image)).setImageResource(
						f.isDirectory() ? R.drawable.folder : R.drawable.file);
				return convertView;
			}
		};
		setListAdapter(mAdapter);

		findViewById(R.id.file_pickerbutton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pick(mDirectory);
			}
		});
		refreshFilesList();
	}

	private void refreshFilesList() {
		mFiles.clear();
		File[] files = mDirectory.listFiles();
		if (files != null) {
			for (File f : files) {
				if (!f.isHidden() && (f.isDirectory() || !mOnlyDirs)) {
					mFiles.add(f);
				}
			}
		}
		// Folders first, then by name.
		Collections.sort(mFiles, new Comparator<File>() {
			public int compare(File a, File b) {
				if (a.isDirectory() != b.isDirectory()) {
					return a.isDirectory() ? -1 : 1;
				}
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		mAdapter.notifyDataSetChanged();
		setTitle(mDirectory.getAbsolutePath());
		findViewById(R.id.file_pickerbutton).setEnabled(!mDirectory.equals(mRoot));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = mFiles.get(position);
		if (f.isDirectory()) {
			mDirectory = f;
			refreshFilesList();
		} else {
			pick(f);
		}
	}

	@Override
	public void onBackPressed() {
		if (mDirectory.equals(mRoot)) {
			super.onBackPressed();
		} else {
			mDirectory = mDirectory.getParentFile();
			refreshFilesList();
		}
	}

	private void pick(File f) {
		ArrayList<File> picked = new ArrayList<File>();
		picked.add(f);
		setResult(RESULT_OK, new Intent().putExtra("file_path", picked));
		finish();
	}
}
