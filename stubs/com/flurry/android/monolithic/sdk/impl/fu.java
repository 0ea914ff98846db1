/*
 * A stand-in for the analytics SDK's login response handler, which no registry serves. It hands
 * the outcome of a login request to the caller's callback.
 */
package com.flurry.android.monolithic.sdk.impl;

public class fu implements hz {
    private final hz callback;

    /**
     * The password would be kept with a new session on success; the stand-in gr only refuses,
     * so it is not kept.
     */
    public fu(String password, hz callback) {
        this.callback = callback;
    }

    @Override
    public void a(hy result) {
        callback.a(result);
    }
}
