/*
 * A stand-in for the analytics SDK's cloud request outcome (an HTTP-like status and a message),
 * which no registry serves.
 */
package com.flurry.android.monolithic.sdk.impl;

public class hy {
    public final int a;
    public final String b;

    public hy(int status, String message) {
        a = status;
        b = message;
    }
}
