package com.brisalio.share;

import android.net.Uri;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.Autour;

import social.SocialService;

/**
 * Shares the text on a social network, signing in first when no user is signed in. A text over
 * the network's limit is refused with a message the user can act on by shortening it.
 */
class SocialProvider implements IShareProvider {
    private final int title;
    private final SocialService service;

    /** title is the network's name, a string resource. */
    SocialProvider(int title, SocialService service) {
        this.title = title;
        this.service = service;
    }

    @Override
    public String getTitle() {
        return Autour.getAndroidApplication().getString(title);
    }

    @Override
    public IShareOperation login() {
        if (service.user() != null)
            return null;
        return new IShareOperation() {
            @Override
            public void start(LoginAndPostActivity host, Listener listener) {
                service.login(host, answer(listener));
            }
        };
    }

    @Override
    public IShareOperation post(String title, final String text, Uri image) {
        return new IShareOperation() {
            @Override
            public void start(LoginAndPostActivity host, Listener listener) {
                service.post(text, answer(listener));
            }
        };
    }

    /** Passes the service's answer on; a too-long text gets its own message. */
    private static SocialService.Callback answer(final IShareOperation.Listener listener) {
        return new SocialService.Callback() {
            @Override
            public void onSuccess(String result) {
                listener.onSuccess();
            }

            @Override
            public void onError(String error) {
                listener.onError(SocialService.TOO_LONG.equals(error) ? S.SHARE_ERROR_TWITTER_TOO_LONG() : null);
            }
        };
    }
}
