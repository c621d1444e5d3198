package com.seltevia.wandhelper;

import android.content.Context;

// Foundation compile stub; the real class comes with the about screen.
public class UpdateManager {
    public UpdateManager(Context context) {
    }

    public void checkUpdateInfo(boolean silent) {
    }
}
