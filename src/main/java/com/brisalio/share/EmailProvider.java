package com.brisalio.share;

import android.content.Intent;
import android.net.Uri;

import com.brisalio.acoustiguidemobile.S;

/**
 * Shares by mail: hands a message (title as subject, text as body) to the user's mail app. Mail
 * needs no sign-in, and handing the message over counts as posting.
 */
class EmailProvider implements IShareProvider {
    @Override
    public String getTitle() {
        return S.SHARE_SERVICE_EMAIL();
    }

    @Override
    public IShareOperation login() {
        return null;
    }

    @Override
    public IShareOperation post(final String title, final String text, final Uri image) {
        return new IShareOperation() {
            @Override
            public void start(LoginAndPostActivity host, Listener listener) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                if (image != null)
                    intent.putExtra(Intent.EXTRA_STREAM, image);
                host.startActivity(Intent.createChooser(intent, S.SHARE_TITLE()));
                listener.onSuccess();
            }
        };
    }
}
