/*
 * Lets the user edit recording settings: resolution, bitrate, record-time and total-size limits,
 * save folder, and brightness, contrast and saturation percentages. The fields hold a working copy
 * that initSettings loads from the application-wide GlobalValue. Radio-button handlers, text
 * watchers and seek-bar listeners then update that copy as the user edits. GetSettingsValue
 * rereads the text fields before any comparison or save. IsSettingChanged compares the copy with
 * GlobalValue, and SaveSettingsToFile copies it back and persists it through Utils.SaveSettings.
 * Leaving by back or home asks about saving only when some value differs.
 */
package com.seltevia.wandhelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

public class SettingActivity extends BaseActivity {
    /**
     * Request code passed to startActivityForResult in onBrowseClicked and matched in
     * onActivityResult to recognise the folder picker's reply.
     */
    static int REQUEST_PICK_FILE = 777;
    /**
     * Resolution code: 0 for the 1080 button and 1 for the 720 button, as set by
     * onResRadioButtonClicked and mapped back to buttons in initSettings.
     */
    int iRecordSize = 0;
    /**
     * Bitrate code: 0 for high, 1 for middle, 2 for low.
     */
    int iBitrate = 0;
    /**
     * Limit values from the two text fields; 0 stands for an empty, unparsable or non-positive
     * entry and goes with a visible limit notice.
     */
    int iMaxRecordTime = 0;
    int iMaxFileSize = 0;
    /**
     * Save folder text; when chosen through the picker it is relative to the external storage
     * root.
     */
    String iRecordFilePath = "";
    /**
     * Picture adjustments in percent, kept within 0 to 100 by the seek bars because initSettings
     * sets each bar's maximum to 100.
     */
    int iBrightness = 0;
    int iContrast = 0;
    int iSaturation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        getActionBar().setLogo(R.drawable.setuplogo);

        // Loading before the listeners are attached means the initial setText and setProgress
        // calls don't reach them, which is why initSettings fills the percent labels and limit
        // notices itself.
        initSettings();

        ((ClearEditText)findViewById(R.id.maxrecordtime)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reparses on every edit. Typing "abc", "-5", an empty field or a number too large
                // for an int all end as 0 and show the recordlimit notice, while "30" stores 30
                // and hides it.
                try {
                    iMaxRecordTime = Integer.parseInt(((ClearEditText)findViewById(R.id.maxrecordtime)).
                            getText().toString());
                } catch (NumberFormatException nfe) {
                    iMaxRecordTime = 0;
                }
                if (iMaxRecordTime <=0) {
                    iMaxRecordTime = 0;
                    ((TextView)findViewById(R.id.recordlimit)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView)findViewById(R.id.recordlimit)).setVisibility(View.GONE);
                }
            }
        });

        ((ClearEditText)findViewById(R.id.totalsize)).addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Same rule as the record-time watcher, applied to the total-size field and
                    // its savelimit notice.
                    iMaxFileSize = Integer.parseInt(((ClearEditText)findViewById(R.id.totalsize)).
                            getText().toString());
                } catch (NumberFormatException nfe) {
                    iMaxFileSize = 0;
                }
                if (iMaxFileSize <=0) {
                    iMaxFileSize = 0;
                    ((TextView)findViewById(R.id.savelimit)).setVisibility(View.VISIBLE);
                } else {
                    ((TextView)findViewById(R.id.savelimit)).setVisibility(View.GONE);
                }
            }
        });

        ((SeekBar)findViewById(R.id.brightnessbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress goes straight into the field and label, so 75 shows "75%"; programmatic
                // progress changes arrive here as well as user drags.
                iBrightness = progress;
                ((TextView)findViewById(R.id.brightnessnum)).setText(iBrightness + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((SeekBar)findViewById(R.id.contrastbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same handling as brightness, for the contrast bar and label.
                iContrast = progress;
                ((TextView)findViewById(R.id.contrastnum)).setText(iContrast + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ((SeekBar)findViewById(R.id.saturationbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same handling as brightness, for the saturation bar and label.
                iSaturation = progress;
                ((TextView)findViewById(R.id.saturationnum)).setText(iSaturation + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        // Adds the save action that onOptionsItemSelected handles as action_savesetting.
        menuInflater.inflate(R.menu.savemenu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        // The save folder field has no watcher, so it is read only here; without this step a
        // changed folder would not count as a change.
        GetSettingsValue();
        if (IsSettingChanged())
        {
            // Both answers close the activity; only Yes writes the working copy to GlobalValue and
            // storage first.
            showAlert2("Do you want to save the settings you have modified?", "Yes", "No", new ResultCallBack() {
                @Override
                public void callback(boolean flag) {
                    if (flag) {
                        SaveSettingsToFile();
                        finish();
                    } else {
                        finish();
                    }
                }
            });
        }
        else
        {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home goes through the same unsaved-changes prompt as the back key.
                onBackPressed();
                break;
            case R.id.action_savesetting:
                // Saves without leaving; GlobalValue then equals the working copy, so a later back
                // closes without a prompt until something is edited again.
                GetSettingsValue();
                SaveSettingsToFile();
                break;
            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }

        return flag;
    }

    /**
     * The code changes only when the clicked button ends up checked; any other id leaves
     * iRecordSize unchanged.
     */
    public void onResRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radio1080:
                if (checked) {
                    iRecordSize = 0;
                }
                break;
            case R.id.radio720:
                if (checked) {
                    iRecordSize = 1;
                }
                break;
        }
    }

    /**
     * Same pattern as the resolution group, mapping the three bitrate buttons to codes 0, 1 and 2.
     */
    public void onBitrateRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radiohigh:
                if (checked) {
                    iBitrate = 0;
                }
                break;
            case R.id.radiomiddle:
                if (checked) {
                    iBitrate = 1;
                }
                break;
            case R.id.radiolow:
                if (checked) {
                    iBitrate = 2;
                }
                break;
        }
    }

    /**
     * Copies every setting from GlobalValue and mirrors it into the views. A stored code outside
     * the listed values checks no button in that group. The limit notices appear only for exactly
     * 0, whereas the watchers also turn negative entries into 0.
     */
    private void initSettings() {
        iRecordSize = ((GlobalValue)getApplication()).iRecordSize;
        iBitrate = ((GlobalValue)getApplication()).iBitrate;
        iMaxRecordTime = ((GlobalValue)getApplication()).iMaxRecordTime;
        iMaxFileSize =  ((GlobalValue)getApplication()).iMaxFileSize;
        iRecordFilePath = ((GlobalValue)getApplication()).iRecordFilePath;
        iBrightness =  ((GlobalValue)getApplication()).iBrightness;
        iContrast = ((GlobalValue)getApplication()).iContrast;
        iSaturation = ((GlobalValue)getApplication()).iSaturation;

        if (iRecordSize == 0) {
            ((RadioButton)findViewById(R.id.radio1080)).setChecked(true);
        } else if (iRecordSize == 1) {
            ((RadioButton)findViewById(R.id.radio720)).setChecked(true);
        }

        if (iBitrate == 0) {
            ((RadioButton)findViewById(R.id.radiohigh)).setChecked(true);
        } else if (iBitrate == 1) {
            ((RadioButton)findViewById(R.id.radiomiddle)).setChecked(true);
        } else if (iBitrate == 2) {
            ((RadioButton)findViewById(R.id.radiolow)).setChecked(true);
        }

        ((ClearEditText)findViewById(R.id.maxrecordtime)).setText("" + iMaxRecordTime);
        if (iMaxRecordTime == 0) {
            ((TextView)findViewById(R.id.recordlimit)).setVisibility(View.VISIBLE);
        } else {
            ((TextView)findViewById(R.id.recordlimit)).setVisibility(View.GONE);
        }

        ((ClearEditText)findViewById(R.id.totalsize)).setText("" + iMaxFileSize);
        if (iMaxFileSize == 0) {
            ((TextView)findViewById(R.id.savelimit)).setVisibility(View.VISIBLE);
        } else {
            ((TextView)findViewById(R.id.savelimit)).setVisibility(View.GONE);
        }

        ((ClearEditText)findViewById(R.id.savefolder)).setText(iRecordFilePath);

        ((SeekBar)findViewById(R.id.brightnessbar)).setMax(100);
        ((SeekBar)findViewById(R.id.brightnessbar)).setProgress(iBrightness);
        ((TextView)findViewById(R.id.brightnessnum)).setText(iBrightness + "%");

        ((SeekBar)findViewById(R.id.contrastbar)).setMax(100);
        ((SeekBar)findViewById(R.id.contrastbar)).setProgress(iContrast);
        ((TextView)findViewById(R.id.contrastnum)).setText(iContrast + "%");

        ((SeekBar)findViewById(R.id.saturationbar)).setMax(100);
        ((SeekBar)findViewById(R.id.saturationbar)).setProgress(iSaturation);
        ((TextView)findViewById(R.id.saturationnum)).setText(iSaturation + "%");
    }

    /**
     * Uses the same fallback to 0 as the watchers but leaves the notices alone, and takes the
     * folder text exactly as typed, including an empty string.
     */
    private void GetSettingsValue() {
        try {
            iMaxRecordTime = Integer.parseInt(((ClearEditText)findViewById(R.id.maxrecordtime)).
                    getText().toString());
        } catch (NumberFormatException nfe) {
            iMaxRecordTime = 0;
        }

        try {
            iMaxFileSize = Integer.parseInt(((ClearEditText)findViewById(R.id.totalsize)).
                    getText().toString());
        } catch (NumberFormatException nfe) {
            iMaxFileSize = 0;
        }

        iRecordFilePath = ((ClearEditText)findViewById(R.id.savefolder)).getText().toString();
    }

    /**
     * Returns true at the first of the eight settings that differs from GlobalValue and false when
     * all match. The folder is compared with equals, so iRecordFilePath must be non-null here;
     * GetSettingsValue gives it the field text.
     */
    private boolean IsSettingChanged() {
        if (iRecordSize != ((GlobalValue)getApplication()).iRecordSize) {
            return true;
        } else if (iBitrate != ((GlobalValue)getApplication()).iBitrate) {
            return true;
        } else if (iMaxRecordTime != ((GlobalValue)getApplication()).iMaxRecordTime) {
            return true;
        } else if (iMaxFileSize != ((GlobalValue)getApplication()).iMaxFileSize) {
            return true;
        } else if (!iRecordFilePath.equals(((GlobalValue)getApplication()).iRecordFilePath)) {
            return true;
        } else if (iBrightness != ((GlobalValue)getApplication()).iBrightness) {
            return true;
        } else if (iContrast != ((GlobalValue)getApplication()).iContrast) {
            return true;
        } else if (iSaturation != ((GlobalValue)getApplication()).iSaturation) {
            return true;
        }

        return false;
    }
    /**
     * Every value is copied into GlobalValue before Utils.SaveSettings runs, because that method
     * persists from GlobalValue rather than from this activity; the toast follows unconditionally.
     */
    private void SaveSettingsToFile() {
        ((GlobalValue)getApplication()).iRecordSize = iRecordSize;
        ((GlobalValue)getApplication()).iBitrate = iBitrate;
        ((GlobalValue)getApplication()).iMaxRecordTime = iMaxRecordTime;
        ((GlobalValue)getApplication()).iMaxFileSize =  iMaxFileSize;
        ((GlobalValue)getApplication()).iRecordFilePath = iRecordFilePath;
        ((GlobalValue)getApplication()).iBrightness = iBrightness;
        ((GlobalValue)getApplication()).iContrast = iContrast;
        ((GlobalValue)getApplication()).iSaturation = iSaturation;

        Utils.SaveSettings((GlobalValue)getApplication(), this);
        showToast("Saved successfully.");
    }

    public void onBrowseClicked(View v)
    {
        // The picker is asked for directories only, starting at the external storage root; its
        // answer comes back to onActivityResult under REQUEST_PICK_FILE.
        Intent intent = new Intent(this, FilePickerActivity.class);
        intent.putExtra("only_directories", true);
        intent.putExtra("file_path", Environment.getExternalStorageDirectory().getAbsolutePath());
        startActivityForResult(intent, REQUEST_PICK_FILE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Expects the "file_path" extra to hold a serialized List of File. Each directory in the
        // list overwrites the folder field, so the last one wins, and plain files are skipped.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK_FILE) {
                if (data.hasExtra("file_path")) {
                    @SuppressWarnings(value = "unchecked")
                    List<File> files = (List<File>) data.getSerializableExtra("file_path");
                    for (File f : files) {
                        if (f.isDirectory()) {
                            // Store the folder relative to the external storage root
                            int relativePathStartLocation = Environment.getExternalStorageDirectory().getAbsolutePath().length() + 1;
                            String relativePath = f.getAbsolutePath().substring(relativePathStartLocation);
                            ((ClearEditText)findViewById(R.id.savefolder)).setText(relativePath);
                        }
                    }
                }
            }
        }
    }
}
