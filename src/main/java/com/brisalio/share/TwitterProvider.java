package com.brisalio.share;

import android.net.Uri;

import com.brisalio.acoustiguidemobile.S;

import social.TwitterService;

/**
 * Shares the text on Twitter, signing in first when no user is signed in. Texts over the
 * service's limit are refused with a message the user can act on by shortening the text.
 */
class TwitterProvider implements IShareProvider {
    @Override
    public String getTitle() {
        return S.SHARE_SERVICE_TWITTER();
    }

    @Override
    public IShareOperation login() {
        if (TwitterService.user() != null)
            return null;
        return new IShareOperation() {
            @Override
            public void start(LoginAndPostActivity host, Listener listener) {
                TwitterService.login(host, answer(listener));
            }
        };
    }

    @Override
    public IShareOperation post(String title, final String text, Uri image) {
        return new IShareOperation() {
            @Override
            public void start(LoginAndPostActivity host, Listener listener) {
                TwitterService.post(text, answer(listener));
            }
        };
    }

    /** Passes the service's answer on; a too-long text gets its own message. */
    private static TwitterService.Callback answer(final IShareOperation.Listener listener) {
        return new TwitterService.Callback() {
            @Override
            public void onSuccess(String result) {
                listener.onSuccess();
            }

            @Override
            public void onError(String error) {
                listener.onError(TwitterService.TOO_LONG.equals(error) ? S.SHARE_ERROR_TWITTER_TOO_LONG() : null);
            }
        };
    }
}
