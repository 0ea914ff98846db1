/*
 * Shows one in-app alert in a window that spans the screen width and is only as tall as its
 * content. The alert arrives as a serializable intent extra and is read on every start. Its entry
 * for the current language is picked and rendered as HTML. A close tap finishes the activity.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.InAppAlerts;
import com.brisalio.autour.AutourActivityBase;
import com.brisalio.autour.db.Datastore;

public class InAppAlertActivity extends AutourActivityBase
{
    public static final String ACTION = InAppAlertActivity.class.getCanonicalName();
    public static final String EXTRA_ALERT = "alert";
    private static final String TAG = InAppAlertActivity.class.getSimpleName();

    private InAppAlerts.AlertContainer.Alert alert;

    public void tappedClose(View v)
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate()");

        setContentView(getLayoutInflater().inflate(R.layout.layout_inapp_alert_activity, null));
        // Setting this after setContentView sizes the window to full width and content height.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onStart()
    {
        // The alert extra must be present, because a null alert fails when its i18n field is read
        // on the next line.
        alert = (InAppAlerts.AlertContainer.Alert)getIntent().getSerializableExtra(EXTRA_ALERT);
        final InAppAlerts.AlertContainer.Alert.LocalizedAlert localizedAlert = Datastore.byLanguage(alert.i18n, Datastore.get_language());
        ((TextView)findViewById(R.id.text)).setText(Html.fromHtml(localizedAlert.text));
        super.onStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
