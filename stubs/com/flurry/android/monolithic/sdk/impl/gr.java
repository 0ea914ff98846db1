/*
 * A stand-in for the analytics SDK's cloud request sender, which no registry serves. There is no
 * cloud service here, so no request is sent: each one is refused through its callback.
 */
package com.flurry.android.monolithic.sdk.impl;

import org.apache.http.NameValuePair;

import java.util.List;

public final class gr {
    private gr() {
    }

    /** Would send a request to path with params (flag: an option ft passes as false); answers 503, since no service exists. */
    public static void c(boolean flag, String path, List<NameValuePair> params, hz callback) {
        callback.a(new hy(503, "No cloud service for " + path));
    }
}
