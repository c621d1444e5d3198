/*
 * Lists recorded video files from the application-wide FilesList, plays one on tap, and offers a
 * long-press multi-select mode with rename and delete. SetFilesList is the central refresh. It
 * copies FilesList into shownFiles (the adapter's backing list), sizes the ListView to show every
 * row, and updates the storage summary and button states. Handlers that change check flags or the
 * list call it afterwards. Adapter positions index FilesList directly, so shownFiles must stay a
 * copy in the same order. List changes are persisted with Utils.SaveFileList.
 */
package com.seltevia.wandhelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class FilesActivity extends BaseActivity {

	private FilesAdapter filesadapter;
	private ListView listView;

	/**
	 * This is the same list instance the adapter holds, so clearing and refilling it in
	 * SetFilesList changes what the adapter shows. Its entries are copies, so check changes must
	 * be written to FilesList.
	 */
	ArrayList<Files> shownFiles;

	/**
	 * Read by getView to show either the checkbox or the arrow, and by the click handlers to
	 * choose between playing and toggling.
	 */
	boolean iMutiSelectMode = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_files);

		getActionBar().setLogo(R.drawable.filelogo);

		Utils.AdjustFileListSize((GlobalValue) getApplication());

		listView = (ListView) findViewById(R.id.listView1);
		// getFiles must run before SetFilesList, which clears and refills shownFiles.
		filesadapter = new FilesAdapter(this, getFiles());
		listView.setAdapter(filesadapter);
		// A cache color hint of 0 (transparent) keeps scrolling from painting a solid color behind
		// the rows.
		listView.setCacheColorHint(0);
		
		SetFilesList();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if (iMutiSelectMode == false) {
					Files file = ((GlobalValue) getApplication()).FilesList.get(position);
	
					// The full path is a plain concatenation of path and name, so the stored path
					// must already end with a separator.
					if (FileUtils.checkFilePathExists(file.getPath() + file.getName())) {
						try {
							File pFile = new File(file.getPath() + file.getName());
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("oneshot", 0);
							intent.putExtra("configchange", 0);
							Uri uri = Uri.fromFile(pFile);
							intent.setDataAndType(uri, "video/*");
							startActivity(intent);
						} catch (Exception e) {
							showToast("Sorry, can not found a proper player in your system to play .mp4 (MPEG4) video files.");
						}
					} else {
						showToast("Sorry, can not found the recorded movie. The movie file does not exist.");
					}
				} else {
					Files file = ((GlobalValue) getApplication()).FilesList.get(position);
					// Toggles the flag in FilesList. SetFilesList then rebuilds the copies so that
					// the checkbox and the rename and delete buttons reflect the change.
					if (file.getCheck() == true)
						file.setCheck(false);
					else
						file.setCheck(true);
					SetFilesList();
				}

			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so no item click follows. In
				// multi-select mode a long press does nothing else.
				if (iMutiSelectMode == false) {
					PopButtonBar(true);
					// All checks are cleared first, so the selection starts with only the pressed
					// row.
					for (int i = 0; i < ((GlobalValue) getApplication()).FilesList.size(); i++) {
						Files file = ((GlobalValue) getApplication()).FilesList.get(i);
						file.setCheck(false);
					}

					Files file = ((GlobalValue) getApplication()).FilesList.get(position);
					file.setCheck(true);
					iMutiSelectMode = true;
					filesadapter.notifyDataSetChanged();
					SetFilesList();
				}
				return true;
			}

		});

	}

	protected void onResume() {
		super.onResume();
		
		Utils.AdjustFileListSize((GlobalValue) getApplication());
		
		SetFilesList();
	}

	public void onBackPressed() {
		// The first back leaves multi-select mode but keeps the check flags; the next long press
		// clears them. A second back finishes the activity.
		if (iMutiSelectMode == true) {
			iMutiSelectMode = false;
			PopButtonBar(false);
			filesadapter.notifyDataSetChanged();
		} else {
			finish();
		}
	}
	
	/**
	 * Converts dp to pixels using the display density; for example, 10 dp at density 2.0 gives 20
	 * px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	private ArrayList<Files> getFiles() {

		shownFiles = new ArrayList<Files>();

		return shownFiles;
	}

	public class FilesAdapter extends BaseAdapter {

		private Context context;
		/**
		 * The constructor replaces this initial list with the shared shownFiles.
		 */
		private ArrayList<Files> list = new ArrayList<Files>();

		public FilesAdapter(Context context, ArrayList<Files> list) {
			this.context = context;
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through convertView, and the ViewHolder stored as its tag avoids
		 * repeated findViewById calls.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder h;
			Files entry = list.get(position);

			if (convertView == null) {
				h = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.files, parent, false);
				
				h.filename = (TextView) convertView.findViewById(R.id.filename);
				h.filetime = (TextView) convertView.findViewById(R.id.filetime);
				h.filesize = (TextView) convertView.findViewById(R.id.filesize);
				h.right = (ImageView) convertView.findViewById(R.id.right);
				h.enabled = (CheckBox) convertView.findViewById(R.id.enabled);

				convertView.setTag(h);
				
			} else {
				h = (ViewHolder) convertView.getTag();
			}

			h.filename.setText(entry.getName());
			String filesizeStr = "";
			long filesize = entry.getSize();
			// Thresholds are in bytes. For example, 1536 bytes gives "1.50 KB" and 3 MiB gives
			// "3.00 MB". A size of 1 TiB or more matches no branch, so the text stays empty.
			if (filesize < 1024 * 1024) {
				filesizeStr = String.format("%.2f KB", (float) filesize / 1024);
			} else if (filesize >= 1024 * 1024 && filesize < 1024 * 1024 * 1024) {
				filesizeStr = String.format("%.2f MB", (float) filesize / 1024 / 1024);
			} else if (filesize >= 1024 * 1024 * 1024 && filesize < 1024L * 1024 * 1024 * 1024) {
				filesizeStr = String.format("%.2f GB", (float) filesize / 1024 / 1024 / 1024);
			}
			
			h.filetime.setText(Utils.SecondToTimeString(entry.getLength()));
			h.filesize.setText(filesizeStr);
			if (iMutiSelectMode == false) {
				h.enabled.setVisibility(View.INVISIBLE);
				h.right.setVisibility(View.VISIBLE);
			} else {
				h.enabled.setVisibility(View.VISIBLE);
				h.right.setVisibility(View.INVISIBLE);
			}
			h.enabled.setChecked(entry.getCheck());
			// A new listener is attached on every bind, replacing the one from the row's previous
			// position. It writes to FilesList at the current position and then refreshes.
			h.enabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Files file = ((GlobalValue) getApplication()).FilesList.get(position);
					file.setCheck(isChecked);
					
					SetFilesList();
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView filename;
			TextView filetime;
			TextView filesize;
			CheckBox enabled;
			ImageView right;
		}
	}
	
	/**
	 * Rebuilds the shown list from FilesList, then updates the storage text, the usage bar and the
	 * button states. With no SD card, only the shown list is emptied; FilesList is left untouched.
	 */
	private void SetFilesList() {
		if (FileUtils.hasSdcard() == false) {
			shownFiles.clear();
			filesadapter.notifyDataSetChanged();

			((TextView) findViewById(R.id.storage)).setText("Sorry, not found any SD card.");
		} else {
			long filesize = 0;
			shownFiles.clear();
			for (int i=0;i<((GlobalValue) getApplication()).FilesList.size();i++) {
				Files copy = new Files();
				copy.setCheck(((GlobalValue) getApplication()).FilesList.get(i).getCheck());
				copy.setLength(((GlobalValue) getApplication()).FilesList.get(i).getLength());
				copy.setName(((GlobalValue) getApplication()).FilesList.get(i).getName());
				copy.setPath(((GlobalValue) getApplication()).FilesList.get(i).getPath());
				copy.setSize(((GlobalValue) getApplication()).FilesList.get(i).getSize());
				shownFiles.add(copy);
				// Total size in bytes, formatted with the same thresholds as a row.
				filesize += ((GlobalValue) getApplication()).FilesList.get(i).getSize();
			}
			
			// Measures every row with a fresh view, at most the screen's width, as a fresh view has
			// none yet, and sizes the ListView to fit them all.
			int totalHeight = 0;
			for (int i = 0; i < filesadapter.getCount(); i++) {
				View listItem = filesadapter.getView(i, null, listView);
				listItem.measure(View.MeasureSpec.makeMeasureSpec(getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				totalHeight += listItem.getMeasuredHeight();

			}
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Adds the dividers between rows. For example, three rows of 100 px with a 2 px
			// divider give 300 + 2 × 2 = 304.
			params.height = totalHeight + (listView.getDividerHeight() * (filesadapter.getCount() - 1));
			listView.setLayoutParams(params);
			filesadapter.notifyDataSetChanged();
			
			String filesizeStr = "";
			if (filesize < 1024 * 1024) {
				filesizeStr = String.format("%.2f KB", (float) filesize / 1024);
			} else if (filesize >= 1024 * 1024 && filesize < 1024 * 1024 * 1024) {
				filesizeStr = String.format("%.2f MB", (float) filesize / 1024 / 1024);
			} else if (filesize >= 1024 * 1024 * 1024) {
				filesizeStr = String.format("%.2f GB", (float) filesize / 1024 / 1024 / 1024);
			}
			
			String remainspaceStr = "";
			long remainspace = FileUtils.getFreeDiskSpace();
			// The disk-space values are formatted one unit lower than file sizes: a value under
			// 1024 is printed as KB without division. For example, 2048 shows as "2.00 MB".
			if (remainspace < 1024) {
				remainspaceStr = String.format("%.2f KB", (float) remainspace);
			} else if (remainspace >= 1024 && remainspace < 1024 * 1024) {
				remainspaceStr = String.format("%.2f MB", (float) remainspace / 1024);
			} else if (remainspace >= 1024 * 1024) {
				remainspaceStr = String.format("%.2f GB", (float) remainspace / 1024 / 1024);
			}
			
			String totalspaceStr = "";
			long totalspace = FileUtils.getTotalDiskSpace();
			if (totalspace < 1024) {
				totalspaceStr = String.format("%.2f KB", (float) totalspace);
			} else if (totalspace >= 1024 && totalspace < 1024 * 1024) {
				totalspaceStr = String.format("%.2f MB", (float) totalspace / 1024);
			} else if (totalspace >= 1024 * 1024) {
				totalspaceStr = String.format("%.2f GB", (float) totalspace / 1024 / 1024);
			}
			
			String TipInfo = String.format("Files : %d ,   Size : %s ,   Free : %s ,   Total : %s",((GlobalValue) getApplication()).FilesList.size(),filesizeStr,remainspaceStr,totalspaceStr);

			((TextView) findViewById(R.id.storage)).setText(TipInfo);
			
			// The used percentage uses integer math: a total of 32768 with 8192 free gives 24576 ×
			// 100 / 32768 = 75. When used space is zero, including a total of zero, the division
			// is skipped and 100 is shown.
			if (totalspace-remainspace != 0) {
				((NumberProgressBar) findViewById(R.id.totalprogress)).setProgress((int)((totalspace-remainspace)*100/totalspace));
				((TextView) findViewById(R.id.percent)).setText((int)((totalspace-remainspace)*100/totalspace) + "%");
			
			} else {
				((NumberProgressBar) findViewById(R.id.totalprogress)).setProgress(100);
				((TextView) findViewById(R.id.percent)).setText(100 + "%");
			}
			
			// Rename needs exactly one checked file, delete at least one.
			if (checkedCount() == 1) {
				((ImageButton) findViewById(R.id.rename)).setEnabled(true);
			} else {
				((ImageButton) findViewById(R.id.rename)).setEnabled(false);
			}
			if (checkedCount() > 0) {
				((ImageButton) findViewById(R.id.delete)).setEnabled(true);
			} else {
				((ImageButton) findViewById(R.id.delete)).setEnabled(false);
			}
		}
	}
	
	/**
	 * Hiding runs the 500 ms slide-out only when the bar isn't already GONE, and sets GONE when
	 * the animation ends. Showing makes the bar visible at once and then plays a 200 ms slide-in
	 * without any check, so a repeated show restarts the animation.
	 */
	private void PopButtonBar(boolean show) {
		if (show == false) {
			if (((RelativeLayout)findViewById(R.id.buttombarlayout)).getVisibility() != View.GONE) {
				Animation animation1 = AnimationUtils.loadAnimation(FilesActivity.this, R.anim.push_bot_out);
				animation1.setDuration(500);
				animation1.setAnimationListener(new Animation.AnimationListener() {
	
					public void onAnimationStart(Animation animation) {
	
					}
	
					public void onAnimationEnd(Animation animation) {
						((RelativeLayout) findViewById(R.id.buttombarlayout)).setVisibility(View.GONE);
	
					}
	
					public void onAnimationRepeat(Animation animation) {
	
					}
	
				});
				((RelativeLayout) findViewById(R.id.buttombarlayout)).startAnimation(animation1);
			}
		} else {
			MyLog.i("eMPIA", "full false!!!");
			Animation animation1 = AnimationUtils.loadAnimation(FilesActivity.this, R.anim.push_top_in);
			animation1.setDuration(200);
			animation1.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation animation) {

				}

				public void onAnimationEnd(Animation animation) {
					((RelativeLayout) findViewById(R.id.buttombarlayout)).setVisibility(View.VISIBLE);
				}

				public void onAnimationRepeat(Animation animation) {

				}

			});
			((RelativeLayout) findViewById(R.id.buttombarlayout)).setVisibility(View.VISIBLE);
			((RelativeLayout) findViewById(R.id.buttombarlayout)).startAnimation(animation1);
		}
	}
	
	/**
	 * Like back, this leaves the check flags as they are.
	 */
	public void onCancelClicked(View v) {
		iMutiSelectMode = false;
		PopButtonBar(false);
		filesadapter.notifyDataSetChanged();
	}
	
	/**
	 * With a single file, checking everything enables rename as well as delete.
	 */
	public void onSelectAllClicked(View v) {
		for (int i = 0; i < ((GlobalValue) getApplication()).FilesList.size(); i++) {
			Files file = ((GlobalValue) getApplication()).FilesList.get(i);
			file.setCheck(true);
		}
		if (checkedCount() == 1) {
			((ImageButton) findViewById(R.id.rename)).setEnabled(true);
		} else {
			((ImageButton) findViewById(R.id.rename)).setEnabled(false);
		}
		if (checkedCount() > 0) {
			((ImageButton) findViewById(R.id.delete)).setEnabled(true);
		} else {
			((ImageButton) findViewById(R.id.delete)).setEnabled(false);
		}
		
		SetFilesList();
	}
	
	public void onChangeNameClicked(View v) {
		int i;
		// Rename acts on the first checked file in list order. If no file is checked, i equals the
		// list size and nothing happens.
		for (i = 0; i < ((GlobalValue) getApplication()).FilesList.size(); i++) {
			Files file = ((GlobalValue) getApplication()).FilesList.get(i);
			if (file.getCheck() == true)
				break;
		}

		if (i < ((GlobalValue) getApplication()).FilesList.size()) {
			final Files file = ((GlobalValue) getApplication()).FilesList.get(i);
			Utils.StartEditer("Change file name", file.getName(), FilesActivity.this, new Utils.ResultCallBack2() {
				@Override
				public void callback(boolean result, String Data) {
					if (result == true) {
						// Only the name part changes; the file stays in its stored path.
						FileUtils.reNamePath(file.getPath() + file.getName(), file.getPath() + Data);
						file.setName(Data);
						Utils.SaveFileList((GlobalValue) getApplication(), FilesActivity.this);
						SetFilesList();
						iMutiSelectMode = false;
						PopButtonBar(false);
					}
				}
			});
			
		}
		
	}
	
	public void onDeleteClicked(View v) {
		// The index advances only when nothing is removed, because remove shifts the next entry
		// into slot i. For example, flags [checked, checked, unchecked] remove index 0 twice, then
		// step past the remaining entry.
		for (int i = 0; i < ((GlobalValue) getApplication()).FilesList.size(); ) {
			Files file = ((GlobalValue) getApplication()).FilesList.get(i);
			if (file.getCheck() == true) {
				FileUtils.deleteFile(file.getPath() + file.getName());
				((GlobalValue) getApplication()).FilesList.remove(i);
				continue;
			} else {
				i++;
			}
		}
		// The trimmed list is saved before the refresh, so the summary and the stored list match.
		Utils.SaveFileList((GlobalValue) getApplication(), FilesActivity.this);
		SetFilesList();
		iMutiSelectMode = false;
		PopButtonBar(false);
	}
	
	/**
	 * Counts checked entries across FilesList. Each SetFilesList pass calls it twice.
	 */
	private int checkedCount() {
		int totalnum = 0;
		for (int i = 0; i < ((GlobalValue) getApplication()).FilesList.size(); i++) {
			Files file = ((GlobalValue) getApplication()).FilesList.get(i);
			if (file.getCheck() == true)
				totalnum++;
		}
		
		return totalnum;
	}

}
