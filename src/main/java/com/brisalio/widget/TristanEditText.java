package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText with the app's text attributes text_all_caps and typeface_filename (a font file in
 * the assets).
 */
public class TristanEditText extends EditText {
    public TristanEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TristanEditText);
        TristanTextView.applyTextAttributes(this, a, R.styleable.TristanEditText_text_all_caps, R.styleable.TristanEditText_typeface_filename);
        a.recycle();
    }
}
