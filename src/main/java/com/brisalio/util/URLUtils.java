package com.brisalio.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils {

    /** The URL of a string known to be well formed; IllegalArgumentException otherwise. */
    public static URL create(String spec) {
        try {
            return new URL(spec);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
