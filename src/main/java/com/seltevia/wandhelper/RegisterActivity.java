/*
 * Collects the name, e-mail and serial number typed on the registration screen and checks them. An
 * empty field or a serial that Utils.CheckSN refuses raises an alert and keeps the screen open.
 * Otherwise the three values go into the shared GlobalValue application object with iRegistation
 * set to 1. The settings are then saved, CheckRegisterService is started, a toast is shown and the
 * activity closes.
 */
package com.seltevia.wandhelper;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

public class RegisterActivity extends BaseActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
    }

    /**
     * A complete registration with a well-formed serial is saved as pending (state 1);
     * CheckRegisterService then asks the licence server to confirm it.
     */
    public void OnOkClicked(View v) {
        String name = ((EditText) findViewById(R.id.name)).getText().toString();
        String email = ((EditText) findViewById(R.id.email)).getText().toString();
        String sn = ((EditText) findViewById(R.id.sn)).getText().toString();
        // TextUtils.isEmpty counts only null or zero-length text as missing, so a field holding
        // just spaces passes this check.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(sn)) {
            showAlert1("Please enter your name, e-mail and serial number.", "OK");
            return;
        }
        if (!Utils.CheckSN(sn)) {
            showAlert1("The serial number is not valid.", "OK");
            return;
        }

        GlobalValue global = (GlobalValue) getApplication();
        global.Name = name;
        global.Email = email;
        global.SN = sn;
        global.iRegistation = 1;
        Utils.SaveSettings(global, this);
        startService(new Intent(this, CheckRegisterService.class));
        showToast("Thank you. Your registration is being checked.");
        finish();
    }
}
