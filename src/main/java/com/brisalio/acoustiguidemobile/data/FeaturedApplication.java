package com.brisalio.acoustiguidemobile.data;

/**
 * An app the About screen features: its store link, its name and an optional icon URL. Read by
 * Jackson from the featured-apps list.
 */
public class FeaturedApplication {
    public String url;
    public String title;
    /** Null when the app has no icon to download. */
    public String icon;

    public FeaturedApplication() {
    }

    public FeaturedApplication(String url, String title) {
        this.url = url;
        this.title = title;
    }
}
