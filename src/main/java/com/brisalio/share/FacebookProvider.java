package com.brisalio.share;

import android.net.Uri;

import com.brisalio.acoustiguidemobile.S;

import social.FacebookService;

/**
 * Shares the text on Facebook, signing in first when no user is signed in.
 */
class FacebookProvider implements IShareProvider {
    @Override
    public String getTitle() {
        return S.SHARE_SERVICE_FACEBOOK();
    }

    @Override
    public IShareOperation login() {
        if (FacebookService.user() != null)
            return null;
        return new IShareOperation() {
            @Override
            public void start(LoginAndPostActivity host, Listener listener) {
                FacebookService.login(host, answer(listener));
            }
        };
    }

    @Override
    public IShareOperation post(String title, final String text, Uri image) {
        return new IShareOperation() {
            @Override
            public void start(LoginAndPostActivity host, Listener listener) {
                FacebookService.post(text, answer(listener));
            }
        };
    }

    /** Passes the service's answer on; its errors get the host's generic message. */
    private static FacebookService.Callback answer(final IShareOperation.Listener listener) {
        return new FacebookService.Callback() {
            @Override
            public void onSuccess(String result) {
                listener.onSuccess();
            }

            @Override
            public void onError(String error) {
                listener.onError(null);
            }
        };
    }
}
