package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button with the app's text attributes text_all_caps and typeface_filename (a font file in
 * the assets).
 */
public class TristanButton extends Button {
    public TristanButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TristanButton);
        TristanTextView.applyTextAttributes(this, a, R.styleable.TristanButton_text_all_caps, R.styleable.TristanButton_typeface_filename);
        a.recycle();
    }
}
