package com.brisalio.util;

/**
 * Reads a model's tags: a comma-separated string whose entries are "key=value" or a bare "key",
 * e.g. "color=#C0392B,mandatory=false,gps". Keys compare without regard to case.
 */
public class TagParser {

    /**
     * The trimmed value of the first tag named key, "" for a bare tag, or null when it is absent.
     * The last three parameters are unused.
     */
    public String valueForTag(String tags, String key, Object a, Object b, Object c) {
        if (tags == null) {
            return null;
        }
        for (String tag : tags.split(",")) {
            int eq = tag.indexOf('=');
            String name = (eq < 0 ? tag : tag.substring(0, eq)).trim();
            if (name.equalsIgnoreCase(key)) {
                return eq < 0 ? "" : tag.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /**
     * ifBare for a tag without a value, ifAbsent for a missing tag; otherwise true for
     * true/yes/1 and false for false/no/0. Any other value counts as absent.
     */
    public boolean boolValueForTag(String tags, String key, boolean ifBare, boolean ifAbsent) {
        String value = valueForTag(tags, key, null, null, null);
        if (value == null) {
            return ifAbsent;
        }
        if (value.length() == 0) {
            return ifBare;
        }
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1")) {
            return true;
        }
        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equals("0")) {
            return false;
        }
        return ifAbsent;
    }
}
