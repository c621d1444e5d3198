package com.seltevia.wandhelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// Foundation compile stub; the real class comes with the files screen.
public class NumberProgressBar extends View {
    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
    }
}
