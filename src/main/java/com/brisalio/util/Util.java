package com.brisalio.util;

import com.brisalio.autour.db.Datastore;

import java.util.Locale;
import java.util.Map;

/**
 * Content-language helpers.
 */
public class Util {

    /**
     * The entry for the current content language, or null for a null map, no chosen language or
     * no entry in that language. There is no fallback to another language.
     */
    public static <T> T byLanguage(Map<String, T> i18n) {
        String language = Datastore.get_language();
        return i18n == null || language == null ? null : i18n.get(language);
    }

    /** The language's name in that language, capitalised, for a language picker. */
    public static String getLocalizedLanguage(Locale locale) {
        Locale display = contentLocale(locale.getLanguage());
        String name = display.getCountry().length() > 0
                ? display.getDisplayName(display)
                : display.getDisplayLanguage(display);
        return name.length() == 0 ? name : name.substring(0, 1).toUpperCase(display) + name.substring(1);
    }

    /** The platform locale of a content language code: "hk" and "zt" are Chinese variants. */
    static Locale contentLocale(String code) {
        if (code.equals("hk")) {
            return new Locale("zh", "HK");
        }
        if (code.equals("zt")) {
            return new Locale("zh", "TW");
        }
        return new Locale(code);
    }
}
