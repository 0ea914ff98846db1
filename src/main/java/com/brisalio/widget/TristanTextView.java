package com.brisalio.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brisalio.component.AssetTypeface;

import java.util.ArrayList;
import java.util.List;

/**
 * A TextView with the app's text attributes: text_all_caps, typeface_filename (a font file in the
 * assets) and multiline_ellipsize, which cuts text that does not fit its lines and ends it with an
 * ellipsis, either anywhere (partial_words) or at a word boundary (preserve_words). Listeners
 * hear when the shown text starts or stops being cut, by this view or by the platform's ellipsize.
 */
public class TristanTextView extends TextView {
    /** Told when the shown text starts or stops being cut short. */
    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsisEnabled);
    }

    private static final int ELLIPSIZE_NONE = 0;
    private static final int ELLIPSIZE_PRESERVE_WORDS = 2;
    private static final String ELLIPSIS = "\u2026";

    private int multilineEllipsize;
    /** The text last set by a caller; the shown text is a cut copy of it while it does not fit. */
    private CharSequence fullText;
    private boolean settingShownText;
    private Boolean ellipsized;
    private List<EllipsizeListener> ellipsizeListeners;

    public TristanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TristanTextView);
        applyTextAttributes(this, a, R.styleable.TristanTextView_text_all_caps, R.styleable.TristanTextView_typeface_filename);
        multilineEllipsize = a.getInt(R.styleable.TristanTextView_multiline_ellipsize, ELLIPSIZE_NONE);
        a.recycle();
    }

    /** Applies text_all_caps and typeface_filename; shared with TristanButton and TristanEditText. */
    static void applyTextAttributes(TextView view, TypedArray a, int allCapsIndex, int typefaceIndex) {
        if (a.getBoolean(allCapsIndex, false)) {
            view.setAllCaps(true);
        }
        String typefaceFilename = a.getString(typefaceIndex);
        if (typefaceFilename != null) {
            view.setTypeface(AssetTypeface.getTypeface(view.getContext(), typefaceFilename));
        }
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        if (ellipsizeListeners == null) {
            ellipsizeListeners = new ArrayList<EllipsizeListener>();
        }
        ellipsizeListeners.add(listener);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Also reached from TextView's constructor, before this class's fields are initialised.
        if (!settingShownText) {
            fullText = text;
        }
        super.setText(text, type);
        // A new text that needs no new size gets its layout here, without a layout pass.
        updateEllipsizeState();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (multilineEllipsize == ELLIPSIZE_NONE || fullText == null) {
            return;
        }
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(heightMeasureSpec) - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence shown = fitText(getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight(), height);
        // Compared by content, so a text that already fits sets nothing and asks for no new layout.
        if (!TextUtils.equals(shown, getText())) {
            settingShownText = true;
            setText(shown);
            settingShownText = false;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /** The full text, or a cut of it ending in an ellipsis that fits the lines of the given box. */
    private CharSequence fitText(int width, int height) {
        if (width <= 0) {
            return fullText;
        }
        Layout full = makeLayout(fullText, width);
        int lines = full.getLineCount();
        if (getMaxLines() > 0) {
            lines = Math.min(lines, getMaxLines());
        }
        while (lines > 0 && full.getLineBottom(lines - 1) > height) {
            lines--;
        }
        if (lines == 0 || lines == full.getLineCount()) {
            return fullText;
        }
        // Cutting inside words may keep part of the first hidden line; cutting at words starts at
        // the end of the last shown one.
        int end = Math.min(full.getLineEnd(multilineEllipsize == ELLIPSIZE_PRESERVE_WORDS ? lines - 1 : lines), fullText.length());
        while (end > 0) {
            CharSequence cut = TextUtils.concat(fullText.subSequence(0, trimEnd(end)), ELLIPSIS);
            if (makeLayout(cut, width).getLineCount() <= lines) {
                return cut;
            }
            end = previousCut(end);
        }
        return ELLIPSIS;
    }

    /** Where to try the next, shorter cut: one character back, or back to the previous word. */
    private int previousCut(int end) {
        if (multilineEllipsize == ELLIPSIZE_PRESERVE_WORDS) {
            int space = trimEnd(end - 1);
            while (space > 0 && !Character.isWhitespace(fullText.charAt(space - 1))) {
                space--;
            }
            if (space > 0) {
                return space;
            }
        }
        return end - 1;
    }

    private int trimEnd(int end) {
        while (end > 0 && Character.isWhitespace(fullText.charAt(end - 1))) {
            end--;
        }
        return end;
    }

    private Layout makeLayout(CharSequence text, int width) {
        TransformationMethod transformation = getTransformationMethod();
        if (transformation != null) {
            text = transformation.getTransformation(text, this);
        }
        return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateEllipsizeState();
    }

    private void updateEllipsizeState() {
        Layout layout = getLayout();
        if (layout == null || ellipsizeListeners == null) {
            return;
        }
        boolean cut = (multilineEllipsize != ELLIPSIZE_NONE && fullText != null && !TextUtils.equals(getText(), fullText))
                || (getMaxLines() > 0 && layout.getLineCount() > getMaxLines());
        for (int line = 0; !cut && line < layout.getLineCount(); line++) {
            cut = layout.getEllipsisCount(line) > 0;
        }
        if (ellipsized == null || ellipsized != cut) {
            ellipsized = cut;
            for (EllipsizeListener listener : new ArrayList<EllipsizeListener>(ellipsizeListeners)) {
                listener.ellipsizeStateChanged(cut);
            }
        }
    }
}
