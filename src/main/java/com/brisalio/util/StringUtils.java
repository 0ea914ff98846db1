package com.brisalio.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Text helpers for the UI language, which the application makes the default locale: direction
 * marks for right-to-left languages and locale-aware formatting.
 */
public class StringUtils {

    /** The text after an invisible mark that gives it the UI language's direction; "" for null. */
    public static CharSequence stringWithDirectionalMark(CharSequence text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        return withMarks(text, false);
    }

    /**
     * The text with a direction mark before the first visible character of each line; blank lines
     * and blank text get none. The spans of styled text are kept. "" for null.
     */
    public static CharSequence stringWithParagraphDirectionalMarks(CharSequence text) {
        if (text == null) {
            return "";
        }
        return withMarks(text, true);
    }

    private static CharSequence withMarks(CharSequence text, boolean everyLine) {
        String mark = isLocaleRightToLeft() ? "\u200F" : "\u200E";
        SpannableStringBuilder marked = new SpannableStringBuilder(text);
        boolean lineStart = true;
        for (int i = 0; i < marked.length(); i++) {
            char c = marked.charAt(i);
            if (c == '\n') {
                lineStart = everyLine;
            } else if (lineStart && (!everyLine || !Character.isWhitespace(c))) {
                marked.insert(i++, mark);
                lineStart = false;
            }
        }
        return text instanceof Spanned ? marked : marked.toString();
    }

    /** True when the default locale's script is written right to left. */
    public static boolean isLocaleRightToLeft() {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /** The string resource used as a format, filled in with the number display locale. */
    public static String getFormattedString(Context context, int resId, Object... args) {
        return String.format(getNumberDisplayLocale(), context.getString(resId), args);
    }

    /** The locale that formats numbers shown to the user: the UI language's. */
    public static Locale getNumberDisplayLocale() {
        return Locale.getDefault();
    }
}
