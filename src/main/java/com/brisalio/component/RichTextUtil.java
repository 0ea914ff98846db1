package com.brisalio.component;

import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * Turns content HTML into styled text.
 */
public class RichTextUtil {

    /** Renders HTML with the given faces for bold and italic text. */
    public static class FontStyler {
        private final Typeface bold;
        private final Typeface italic;

        public FontStyler(Typeface bold, Typeface italic) {
            this.bold = bold;
            this.italic = italic;
        }

        /**
         * The HTML as text whose bold and italic parts use this styler's faces, without trailing
         * blank lines; "" for null or empty HTML.
         */
        @SuppressWarnings("deprecation")
        public CharSequence fromHTML(String html) {
            if (html == null || html.length() == 0) {
                return "";
            }
            SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
            for (StyleSpan span : text.getSpans(0, text.length(), StyleSpan.class)) {
                Typeface face = span.getStyle() == Typeface.BOLD ? bold
                        : span.getStyle() == Typeface.ITALIC ? italic : null;
                if (face != null) {
                    int start = text.getSpanStart(span);
                    int end = text.getSpanEnd(span);
                    int flags = text.getSpanFlags(span);
                    text.removeSpan(span);
                    text.setSpan(new CustomTypefaceSpan(face), start, end, flags);
                }
            }
            int end = text.length();
            while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
                end--;
            }
            return text.delete(end, text.length());
        }
    }

    /** Plain newlines become &lt;br/&gt; so they survive HTML parsing; null stays null. */
    public static String convertHtmlNewlines(String text) {
        return text == null ? null : text.replaceAll("\r?\n", "<br/>");
    }

    /** The text with the span over all of it. */
    public static CharSequence spanned(CharSequence text, Object span) {
        SpannableString result = new SpannableString(text);
        result.setSpan(span, 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }
}
