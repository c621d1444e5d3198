package com.seltevia.wandhelper;

import android.app.Activity;

// Foundation compile stub; the real class comes with the settings screen.
public class FilePickerActivity extends Activity {
}
