/*
 * A stand-in for the Facebook sign-in and posting service, which cannot be reached here. Signing
 * in succeeds at once as the user "stand-in"; posts are kept in memory, where tests read them.
 */
package social;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public final class FacebookService {
    /** Answer of a service call. */
    public interface Callback {
        void onSuccess(String result);

        void onError(String error);
    }

    private static final List<String> posts = new ArrayList<>();
    private static String user;

    private FacebookService() {
    }

    /** The signed-in user's name, or null. */
    public static synchronized String user() {
        return user;
    }

    /** Signs in; answers with the user's name. */
    public static void login(Activity activity, Callback callback) {
        synchronized (FacebookService.class) {
            user = "stand-in";
        }
        callback.onSuccess("stand-in");
    }

    /** Posts the text; answers with the post's number. */
    public static void post(String text, Callback callback) {
        int number;
        synchronized (FacebookService.class) {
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
