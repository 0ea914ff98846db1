package com.brisalio.acoustiguidemobile.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.Flurry;
import com.brisalio.autour.Autour;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;
import com.brisalio.util.Services;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TristanEditText;
import com.brisalio.widget.TristanImageView;
import com.brisalio.widget.TristanTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration form. Submit is enabled only when the email matches Patterns.EMAIL_ADDRESS and the
 * terms box is checked.
 */
public class RegisterActivity extends AutourActivityBase {
    private boolean agreeTerms = false;
    /**
     * Holds the result of the last validation. It is updated on focus loss or a terms tap, not
     * while typing.
     */
    private boolean emailValid = false;
    private TristanImageView invalidEmailView;

    public boolean isEmailValid() {
        return emailValid;
    }

    public void setEmailValid(boolean emailValid) {
        this.emailValid = emailValid;
    }

    private boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.layout_register);
        
        //Set localizable strings
        ((TextView)this.findViewById(R.id.navbar_text)).setText(S.MENU_REGISTER().toUpperCase());
        
        invalidEmailView = (TristanImageView)this.findViewById(R.id.register_email_error_icon);
        TristanEditText emailTextView = (TristanEditText)this.findViewById(R.id.email_edit_text);
        
        // Validation runs when the email field loses focus. An address typed while the field still
        // has focus leaves the button state unchanged until focus moves or the terms box is
        // tapped.
        emailTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    updateEmailTextBoxStatus();
                    enableSubmitButtonIfAllDataValid();
                }
            }
        });
        
        TextView termsTextView = (TextView)this.findViewById(R.id.terms_text);
        
        String termText = S.REGISTER_TERMS();
        termsTextView.setText(Html.fromHtml(termText));
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        FlurryAgent.logEvent(Flurry.FLURRY_EVENT_REGISTER_VIEWED, true);
    }

    @Override
    protected void onPause() {
        FlurryAgent.endTimedEvent(Flurry.FLURRY_EVENT_REGISTER_VIEWED);
        super.onPause();
    }

    public void onBack(View v) {
        finish();
    }

    public void updateEmailTextBoxStatus() {
        TristanEditText emailTextView = (TristanEditText)this.findViewById(R.id.email_edit_text);

        if (isEmailValid(emailTextView.getText())) {
            //Makes images that are now unnecessary INVISIBLE to avoid the
            // layout shifting. We keep the image to ensure that its
            // associated layout slot in the enclosing RelativeLayout retains
            // its size and shape.
            invalidEmailView.setVisibility(View.INVISIBLE);

            View parent = (View)emailTextView.getParent();
            parent.setBackgroundResource(R.drawable.editable_text_box);
            setEmailValid(true);
        } else {
            invalidEmailView.setVisibility(View.VISIBLE);

            //Changes the background color for the parent of any of the
            // formatted multiline text views. This parent represents a
            // container with a colored border color around the embedded text
            // view to give it an outline box effect. To change the border
            // color, we just change the background color of the container and
            // trust the fact that this color will be reflected inside the
            // border outline. This is obviously dependent on the fact that
            // this view is embedded in a container.
            View parent = (View)emailTextView.getParent();
            parent.setBackgroundResource(R.drawable.editable_text_box_error);
            setEmailValid(false);

        }
    }

    /**
     * Toggles the terms checkbox image and flag.
     */
    public void onTermClicked(View v) {
        TristanImageView termImage = (TristanImageView)v;

        if(!agreeTerms) {
            termImage.setImageResource(R.drawable.terms_checked);
            agreeTerms = true;
        } else {
            termImage.setImageResource(R.drawable.terms_empty);
            agreeTerms = false;
        }
        // Re-checks the email here because the field may not have lost focus yet.
        updateEmailTextBoxStatus();
        enableSubmitButtonIfAllDataValid();
    }

    private void enableSubmitButtonIfAllDataValid() {
        TristanTextView submitButton = (TristanTextView)this.findViewById(R.id.register_submit_button);
        if(agreeTerms && isEmailValid()) {
            // Clickability alone gates submission; the background only shows the state.
            submitButton.setClickable(true);
            submitButton.setBackgroundResource(R.drawable.btn_grey_on);
        } else {
            submitButton.setBackgroundResource(R.drawable.btn_grey_disabled);
            submitButton.setClickable(false);
        }

    }

    public void onSubmit(View v){
        submitRegistrationInfo();
    }

    /**
     * Sends the e-mail, name and country to the backend, then shows the success dialog, or the
     * fail dialog when the backend cannot be reached or refuses. The fail dialog's Yes button just
     * repeats this.
     */
    private void submitRegistrationInfo(){
        final String email = ((TextView)this.findViewById(R.id.email_edit_text)).getText().toString().trim();
        final String name = fieldBeside(R.id.register_name_error_icon);
        final String country = fieldBeside(R.id.register_country_error_icon);
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    JSONObject body = new JSONObject().put("email", email).put("name", name).put("country", country);
                    Services.put(body, Autour.getConfig().getServer() + "/api/3.0/a/%s/registrations/%s", Datastore.get_active_site().uid, email);
                    return true;
                } catch (JSONException | RuntimeException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                showSubmitDialog(sent);
                showFooter();
            }
        }.execute();
    }

    /** The text of the form field whose error icon is given; the field comes first in its row. */
    private String fieldBeside(int errorIconId) {
        ViewGroup row = (ViewGroup)this.findViewById(errorIconId).getParent();
        return ((TextView)row.getChildAt(0)).getText().toString().trim();
    }

    private void showSubmitDialog(boolean success) {
        this.findViewById(R.id.success_dialog).setVisibility(success ? View.VISIBLE : View.GONE);
        this.findViewById(R.id.fail_dialog).setVisibility(success ? View.GONE : View.VISIBLE);
    }

    protected void showFooter()
    {
        SlideoutLayout footer = (SlideoutLayout)this.findViewById(R.id.footer);
        // The footer container must be visible before expanding, or the slide-out has nothing to
        // show.
        this.findViewById(R.id.footer_layout).setVisibility(View.VISIBLE);
        footer.triggerExpand();
    }

    protected void hideFooter()
    {
        SlideoutLayout footer = (SlideoutLayout)this.findViewById(R.id.footer);
        // The container is hidden in the callback handed to triggerRetract rather than
        // immediately, so the retract can be seen.
        footer.triggerRetract(new Runnable()
        {
            @Override
            public void run()
            {
                RegisterActivity.this.findViewById(R.id.footer_layout).setVisibility(View.GONE);
            }
        });
    }

    public void onRegisterFailedDialogNoButtonPressed(View v){
        hideFooter();
    }

    public void onRegisterSuccessDialogDoneButtonPressed(View v)
    {
        hideFooter();
    }

    /**
     * Retrying resubmits the same form without re-validating it.
     */
    public void onRegisterFailedDialogYesButtonPressed(View v){
        submitRegistrationInfo();
    }
}
