/*
 * The constructor applies the font from AppUtils after TextView has read the XML attributes. The
 * two-argument setTypeface keeps a null typeface from falling back to the system font.
 */
package com.veldavia.ringtone.remix.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veldavia.ringtone.remix.AppUtils;

/**
 * A TextView in the app's font. Setting a null typeface with a style keeps the app's font in that
 * style.
 */
public class MyTextView extends TextView {

    public MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super, so it replaces any typeface the XML attributes set.
        setTypeface(AppUtils.getAppTypeface(context));
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf == null ? AppUtils.getAppTypeface(getContext()) : tf, style);
    }
}
