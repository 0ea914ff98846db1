package com.brisalio.share;

import android.net.Uri;

/**
 * A service that posts to (mail, a social network). Providers are looked up by name through
 * ShareCentre and run by a LoginAndPostActivity.
 */
public interface IShareProvider {
    /**
     * What to share. Each value is asked for by provider name, since providers may get their own
     * text and title.
     */
    interface Post {
        boolean isPostImageAllowed(String providerName);

        Uri getPostImage(String providerName);

        String getPostText(String providerName);

        String getPostTitle(String providerName);
    }

    /** The service's name as shown to the user. */
    String getTitle();

    /** The sign-in step still needed before posting, or null when none is. */
    IShareOperation login();

    /** The step that posts; image is null when there is none. */
    IShareOperation post(String title, String text, Uri image);
}
