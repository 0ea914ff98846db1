/*
 * A stand-in for the analytics SDK's store of the signed-in cloud user, which no registry serves.
 * No cloud account can be signed in here, so nothing is ever stored: every lookup finds none.
 */
package com.flurry.android.monolithic.sdk.impl;

public final class fy {
    private fy() {
    }

    /** Stored user id; null, none is stored. */
    public static String d() {
        return null;
    }

    /** Stored email; null, none is stored. */
    public static String f() {
        return null;
    }

    /** Stored password; null, none is stored. */
    public static String g() {
        return null;
    }
}
