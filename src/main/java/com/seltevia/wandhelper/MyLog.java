/*
 * Passes info-level messages straight through to the Android log.
 */
package com.seltevia.wandhelper;

import android.util.Log;

public class MyLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
