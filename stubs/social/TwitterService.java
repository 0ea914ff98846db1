/*
 * A stand-in for the Twitter sign-in and posting service, which cannot be reached here. Signing
 * in succeeds at once as the user "stand-in"; posts up to 140 characters are kept in memory,
 * where tests read them, and longer ones are refused with TOO_LONG.
 */
package social;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class TwitterService {
    /** Longest text a post may have. */
    public static final int MAX_LENGTH = 140;
    /** Error given for a text over MAX_LENGTH. */
    public static final String TOO_LONG = "too long";

    /** Answer of a service call. */
    public interface Callback {
        void onSuccess(String result);

        void onError(String error);
    }

    private static final List<String> posts = new ArrayList<>();
    private static String user;

    private TwitterService() {
    }

    /** The signed-in user's name, or null. */
    public static synchronized String user() {
        return user;
    }

    /** Signs in; answers with the user's name. */
    public static void login(Activity activity, Callback callback) {
        synchronized (TwitterService.class) {
            user = "stand-in";
        }
        callback.onSuccess("stand-in");
    }

    /** Posts the text; answers with the post's number, or TOO_LONG. */
    public static void post(String text, Callback callback) {
        if (text.codePointCount(0, text.length()) > MAX_LENGTH) {
            callback.onError(TOO_LONG);
            return;
        }
        int number;
        synchronized (TwitterService.class) {
            posts.add(text);
            number = posts.size();
        }
        callback.onSuccess(String.valueOf(number));
    }

    /** Texts posted so far, oldest first. */
    public static synchronized List<String> posts() {
        return new ArrayList<>(posts);
    }
}
