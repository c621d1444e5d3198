package com.seltevia.wandhelper;

import android.app.Application;

import java.util.ArrayList;

/**
 * The application: holds the settings that Utils.LoadSettings and SaveSettings read and write, and
 * the list of recorded files.
 */
public class GlobalValue extends Application {
    public int iRecordSize = 0;
    public int iBitrate = 0;
    public int iMaxRecordTime = 0;
    public int iMaxFileSize = 0;
    public String iRecordFilePath = "";
    public int iBrightness = 50;
    public int iContrast = 50;
    public int iSaturation = 50;
    public int iRegistation = 0;
    public String Name = "";
    public String Email = "";
    public String SN = "";
    public int iActivedFlag = 0;

    public ArrayList<Files> FilesList = new ArrayList<Files>();

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.LoadSettings(this, this);
    }
}
