package com.brisalio.share;

import android.content.Intent;

import com.brisalio.acoustiguidemobile.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import social.SocialService;

/**
 * The share providers by name, and the intent extras that carry a post to LoginAndPostActivity.
 */
public final class ShareCentre {
    static final String EXTRA_PROVIDER = "com.brisalio.share.PROVIDER";
    static final String EXTRA_IMAGE_ALLOWED = "com.brisalio.share.IMAGE_ALLOWED";
    static final String EXTRA_IMAGE = "com.brisalio.share.IMAGE";
    static final String EXTRA_TEXT = "com.brisalio.share.TEXT";
    static final String EXTRA_TITLE = "com.brisalio.share.TITLE";

    /** Keyed by lower-case name; filled once, read only afterwards. */
    private static final Map<String, IShareProvider> providers = new HashMap<>();

    static {
        providers.put("email", new EmailProvider());
        providers.put("facebook", new SocialProvider(R.string.SHARE_SERVICE_FACEBOOK, SocialService.FACEBOOK));
        providers.put("twitter", new SocialProvider(R.string.SHARE_SERVICE_TWITTER, SocialService.TWITTER));
    }

    private ShareCentre() {
    }

    /**
     * Asks the post for its values for this provider now (the post itself cannot travel in an
     * intent) and stores them, with the provider name, as extras.
     */
    public static void putIntentExtrasForPost(Intent intent, String providerName, IShareProvider.Post post) {
        intent.putExtra(EXTRA_PROVIDER, providerName);
        intent.putExtra(EXTRA_IMAGE_ALLOWED, post.isPostImageAllowed(providerName));
        intent.putExtra(EXTRA_IMAGE, post.getPostImage(providerName));
        intent.putExtra(EXTRA_TEXT, post.getPostText(providerName));
        intent.putExtra(EXTRA_TITLE, post.getPostTitle(providerName));
    }

    /** The provider of that name, compared without case; null when there is none. */
    static IShareProvider getProvider(String name) {
        return name == null ? null : providers.get(name.toLowerCase(Locale.US));
    }
}
