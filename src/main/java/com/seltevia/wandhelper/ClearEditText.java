package com.seltevia.wandhelper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

// Foundation compile stub; the real class comes with the settings screen.
public class ClearEditText extends EditText {
    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
