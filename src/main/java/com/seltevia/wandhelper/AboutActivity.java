/*
 * Shows the app version and the registration state on an about screen, and sends button taps to an
 * update check, the registration screen or the vendor's web pages.
 */
package com.seltevia.wandhelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class AboutActivity extends BaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        getActionBar().setLogo(R.drawable.aboutlogo);
        
        // The version is formatted to two decimals, so a value of 1.5 shows as "Ver:1.50".
        String Appver = String.format("Ver:%.2f", UpdateManager.AppVersion);
        ((TextView) findViewById(R.id.appver)).setText(Appver);
    }

	protected void onResume() {
        super.onResume();
        
        // Any nonzero registration state swaps the register button for the licensee's name. This
        // runs in onResume so that the screen updates after the user returns from
        // RegisterActivity.
        if (((GlobalValue) getApplication()).iRegistation != 0) {
        	((TextView) findViewById(R.id.registerbutton)).setText("license to: " + ((GlobalValue) getApplication()).Name);
        	((TextView) findViewById(R.id.registerbutton)).setVisibility(View.VISIBLE);
        	((ImageButton) findViewById(R.id.register)).setVisibility(View.GONE);
        }
    }

    UpdateManager mUpdateManager;

    public void OnUpdateClicked(View v) {

    	// Each tap builds a new UpdateManager and keeps it in the field.
    	mUpdateManager = new UpdateManager(this);
    	// check update
    	mUpdateManager.checkUpdateInfo(false);
    }

    public void OnRegisterClicked(View v) {
        Intent intent = new Intent(AboutActivity.this,RegisterActivity.class);
        startActivity(intent);
    }

    public void OnHomePageClicked(View v) {
        Uri uri = Uri.parse("http://www.vendor.example");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    public void OnHelpClicked(View v) {
        Uri uri = Uri.parse("http://www.vendor.example/faq/how-to-use-app-for-android.html");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }


}
