/*
 * A stand-in for the analytics SDK's cloud request callback, which no registry serves.
 */
package com.flurry.android.monolithic.sdk.impl;

public interface hz {
    /** Receives the outcome of a request. */
    void a(hy result);
}
