/*
 * A stand-in for the analytics SDK's cloud module, which no registry serves. There is no cloud
 * here: the module only exists so that ft can run; its requests are refused
 * by the stand-in gr.
 */
package com.flurry.android.impl.appcloud;

public final class AppCloudModule {
    private static final AppCloudModule instance = new AppCloudModule();

    private AppCloudModule() {
    }

    public static AppCloudModule getInstance() {
        return instance;
    }

    /**
     * Whether the module is set up to send requests. The stand-in is ready as soon as it exists.
     */
    public boolean e() {
        return true;
    }
}
