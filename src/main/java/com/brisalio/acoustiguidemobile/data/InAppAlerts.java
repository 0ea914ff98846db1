package com.brisalio.acoustiguidemobile.data;

import android.content.Context;
import android.content.Intent;

import com.google.common.base.Throwables;
import com.brisalio.acoustiguidemobile.activity.InAppAlertActivity;
import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Model;
import com.brisalio.util.Debug;
import com.brisalio.util.Preferences;
import com.brisalio.util.Services;
import com.brisalio.util.Threading;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class InAppAlerts {

	interface Pref {
		/** ID of the last alert that was shown */
		int lastID ();
		void lastID (int id);
	}

	/**
	 * Holds the ID of the last alert shown. popAlert shows only alerts with a higher ID.
	 */
	private static final Pref pref = Preferences.create (Pref.class);

	public static class AlertContainer implements Serializable {
		public List<Alert> data;

		public static class Alert implements Serializable {
			public int id;

			public Date date_expires;

			public Map<String, LocalizedAlert> i18n;

			public static class LocalizedAlert implements Serializable {
				public String href;

				public String text;
			}
		}
	}

	/** Fetches the pending alerts for the active site and device environment in the
	 * background, and broadcasts each one newer than the last alert shown that has text in the current
	 * language. */
	public static void popAlert (final Context context)
	{
		Threading.submitFor (InAppAlerts.class, new Threading.Task<Class<InAppAlerts> >() {
			@Override public void run (Class<InAppAlerts> cls) {
				try
				{
					String url = String.format(Locale.US, Hosts.backend("https://api.vendor.example/api/3.0/a/%s/n"), Datastore.get_active_site().uid);
					final Device device = Datastore.get_active_device();
					final String env = device == null ? null : device.get_notification_environment();

					// The environment is added as a query parameter only when the device has one.
					if (env != null)
					{
						url += "?environment=" + env;
					}

					Services.Response response = Services.get(url);

					// On failure nothing is shown and the stored ID is left unchanged.
					if (!response.isSuccess ()) {
						Debug.error(response.toString ());
						return;
					}

					String jsonContent;
					jsonContent = response.getBody();

					// Read once before the loop, so each alert is compared with this value and not
					// with IDs stored during the loop. For example, with last ID 2 and alerts 5
					// then 3, both are shown and 5 is stored.
					int lastID = getLastAlertID ();
					List<AlertContainer.Alert> alerts = Model.objectmapper.readValue (jsonContent, AlertContainer.class).data;
					Debug.print ("Pending alerts: " + alerts.size () + ", last alert ID: " + lastID);

					for (AlertContainer.Alert alert : alerts) {
						if (alert.id <= lastID) {
							Debug.print ("Ignoring pending alert id: " + alert.id + " <= last alert ID: " + lastID);
							continue;
						}
						// Like other content, an alert with no text in the current language is not shown.
						if (Datastore.byLanguage (alert.i18n, Datastore.get_language ()) == null) {
							Debug.print ("Ignoring pending alert id: " + alert.id + " without text in " + Datastore.get_language ());
							continue;
						}
						Debug.print ("Showing pending alert: " + alert);
						showAlert (context, alert);
					}
				}
				catch (IOException e)
				{
					// Rethrown unchecked.
					throw Throwables.propagate (e);
				}
			}
		});
	}

	private static void showAlert (Context context, AlertContainer.Alert alert) {
		Intent alertIntent = new Intent (InAppAlertActivity.ACTION).putExtra (InAppAlertActivity.EXTRA_ALERT, alert);
		Debug.print ("Broadcasting alert: " + alert.id);
		// A sticky broadcast lets receivers registered later still get the latest alert intent.
		// Alert is Serializable so it can travel as an extra.
		context.sendStickyBroadcast (alertIntent);
		// The highest ID shown is kept, so an older alert listed after a newer one does not let
		// the newer one show again.
		Debug.print ("Setting last alert to: " + Math.max (getLastAlertID (), alert.id));
		setLastAlertID (Math.max (getLastAlertID (), alert.id));
	}

	public static void setLastAlertID (int lastAlertID) {
		pref.lastID (lastAlertID);
	}

	public static int getLastAlertID () {
		 return pref.lastID ();
	}
}
