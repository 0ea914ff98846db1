package com.brisalio.share;

/**
 * One step of sharing, signing in or posting, run by a LoginAndPostActivity. A step that needs a
 * view of its own on screen (a sign-in page, say) gives it to the host through
 * showViewForShareOperation and takes it back through hideViewForShareOperation.
 */
public interface IShareOperation {
    /** Told once how the step ended. */
    interface Listener {
        void onSuccess();

        /** message is shown to the user; null asks the host for its generic one. */
        void onError(String message);
    }

    void start(LoginAndPostActivity host, Listener listener);
}
