package com.brisalio.share;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.AutourActivityBase;

/**
 * The screen that posts what ShareCentre.putIntentExtrasForPost put in its intent: an editor
 * with the post text, then the provider's sign-in when needed and the post. Subclasses decide
 * how waiting, success and errors look.
 */
public abstract class LoginAndPostActivity extends AutourActivityBase {
    /** What the bottom of the screen shows: the post button, a wait, or the success message. */
    public enum KBottomState { HIDDEN, WAITING, MESSAGE }

    /** Current state, kept by setBottomState; null before the first. */
    protected KBottomState bottomState;

    private IShareProvider provider;
    private String title;
    private Uri image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login_post);
        Intent intent = getIntent();
        provider = ShareCentre.getProvider(intent.getStringExtra(ShareCentre.EXTRA_PROVIDER));
        if (provider == null) {
            showError(S.SHARE_COULD_NOT_POST(), true);
            return;
        }
        title = intent.getStringExtra(ShareCentre.EXTRA_TITLE);
        if (intent.getBooleanExtra(ShareCentre.EXTRA_IMAGE_ALLOWED, false))
            image = intent.getParcelableExtra(ShareCentre.EXTRA_IMAGE);
        ((TextView) findViewById(R.id.share_provider_title)).setText(provider.getTitle());
        ((TextView) findViewById(R.id.share_text)).setText(intent.getStringExtra(ShareCentre.EXTRA_TEXT));
        findViewById(R.id.share_button_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
        findViewById(R.id.share_button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (shouldLoginBeforeEditor()) {
            setBottomState(KBottomState.WAITING);
            login(new Runnable() {
                @Override
                public void run() {
                    setBottomState(KBottomState.HIDDEN);
                }
            });
        } else
            setBottomState(KBottomState.HIDDEN);
    }

    /** Whether to sign in before the user edits the post, rather than when posting. */
    protected boolean shouldLoginBeforeEditor() {
        return true;
    }

    protected abstract void setBottomState(KBottomState state);

    /** Shows the error; a fatal one ends sharing, otherwise the user may retry with post(). */
    protected abstract void showError(String message, boolean fatal);

    /** Told when a sign-in step starts (true) and ends (false). */
    protected abstract void onShowLogin(boolean visible);

    /** Signs in when needed, then posts the edited text; ends in MESSAGE or an error. */
    protected void post() {
        setBottomState(KBottomState.WAITING);
        login(new Runnable() {
            @Override
            public void run() {
                String text = ((TextView) findViewById(R.id.share_text)).getText().toString();
                provider.post(title, text, image).start(LoginAndPostActivity.this, new IShareOperation.Listener() {
                    @Override
                    public void onSuccess() {
                        setBottomState(KBottomState.MESSAGE);
                    }

                    @Override
                    public void onError(String message) {
                        fail(message != null ? message : String.format(S.SHARE_POST_ERROR_X(), provider.getTitle()));
                    }
                });
            }
        });
    }

    /** Puts a share operation's view on screen, in the webview_frame. */
    public void showViewForShareOperation(IShareOperation oper, View viewToShow) {
        ViewGroup frame = (ViewGroup) findViewById(R.id.webview_frame);
        if (viewToShow.getParent() != frame)
            frame.addView(viewToShow);
        viewToShow.setVisibility(View.VISIBLE);
        frame.setVisibility(View.VISIBLE);
    }

    /** Takes a share operation's view off screen; the frame hides once empty. */
    public void hideViewForShareOperation(IShareOperation oper, View viewToHide) {
        ViewGroup frame = (ViewGroup) findViewById(R.id.webview_frame);
        frame.removeView(viewToHide);
        if (frame.getChildCount() == 0)
            frame.setVisibility(View.GONE);
    }

    /** Runs the provider's sign-in step, if any, then next. */
    private void login(final Runnable next) {
        IShareOperation login = provider.login();
        if (login == null) {
            next.run();
            return;
        }
        onShowLogin(true);
        login.start(this, new IShareOperation.Listener() {
            @Override
            public void onSuccess() {
                onShowLogin(false);
                next.run();
            }

            @Override
            public void onError(String message) {
                onShowLogin(false);
                fail(message != null ? message : String.format(S.SHARE_LOGIN_ERROR_X(), provider.getTitle()));
            }
        });
    }

    private void fail(String message) {
        showError(message, false);
        setBottomState(KBottomState.HIDDEN);
    }
}
