/*
 * A stand-in for the sign-in and posting services of the two social networks the app shares to
 * (Facebook and Twitter), which cannot be reached here. Signing in succeeds at once as the user
 * "stand-in"; posts are kept in memory, where tests read them, and a text over the network's
 * length limit (Twitter's 140 characters) is refused with TOO_LONG.
 */
package social;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class SocialService {
    public static final SocialService FACEBOOK = new SocialService(Integer.MAX_VALUE);
    public static final SocialService TWITTER = new SocialService(140);
    /** Error given for a text over the length limit. */
    public static final String TOO_LONG = "too long";

    /** Answer of a service call. */
    public interface Callback {
        void onSuccess(String result);

        void onError(String error);
    }

    private final int maxLength;
    private final List<String> posts = new ArrayList<>();
    private String user;

    private SocialService(int maxLength) {
        this.maxLength = maxLength;
    }

    /** The signed-in user's name, or null. */
    public synchronized String user() {
        return user;
    }

    /** Signs in; answers with the user's name. */
    public void login(Activity activity, Callback callback) {
        synchronized (this) {
            user = "stand-in";
        }
        callback.onSuccess("stand-in");
    }

    /** Posts the text; answers with the post's number, or TOO_LONG. */
    public void post(String text, Callback callback) {
        if (text.codePointCount(0, text.length()) > maxLength) {
            callback.onError(TOO_LONG);
            return;
        }
        int number;
        synchronized (this) {
            posts.add(text);
            number = posts.size();
        }
        callback.onSuccess(String.valueOf(number));
    }

    /** Texts posted so far, oldest first. */
    public synchronized List<String> posts() {
        return new ArrayList<>(posts);
    }
}
