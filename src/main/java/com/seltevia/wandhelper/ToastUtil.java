package com.seltevia.wandhelper;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    /**
     * duration is in milliseconds; Android offers only its short and long toast, so anything
     * over the short one's 2 s shows as long.
     */
    public static void showMessage(Context context, String msg, int duration) {
        Toast.makeText(context, msg, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
