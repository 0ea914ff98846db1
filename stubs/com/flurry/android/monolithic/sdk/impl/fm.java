/*
 * A stand-in for the analytics SDK's cloud user record, the base of ft; no registry
 * serves it. It holds the user's email (d) and password (e) and reads them from JSON.
 * It declares nothing named like ft's own members (e(), a(...), d(String), e(String)).
 */
package com.flurry.android.monolithic.sdk.impl;

import org.json.JSONObject;

public class fm {
    /** Email. */
    String d;
    /** Password. */
    String e;

    public fm() {
    }

    /** Fills the record from its JSON form; absent keys leave null. */
    public void a(JSONObject json) {
        d = json.optString("email", null);
        e = json.optString("password", null);
    }
}
