package com.brisalio.threading;

import android.os.Handler;
import android.util.Log;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.network.WebConnection;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Platform;

import java.io.File;

/**
 * Fetches a stored file, downloading it first if it is not present locally.
 * <p>As a {@link ICancellableTask}, it can be <b>cancelled</b>.
 */
public abstract class FileDownloadTask extends MailboxTask<WebConnection.Response> {

	/**
	 * Boxed so that null means "look up by name". Each constructor sets exactly one of uid and
	 * name.
	 */
	private Long uid;
	private String name;
	/**
	 * The local file when it already exists, reported with the null mail that start() delivers.
	 */
	private File existing;

	public FileDownloadTask(Handler handler, final long uid) {
		super(handler);
		this.uid = uid;
	}

	public FileDownloadTask(Handler handler, final String name) {
		super(handler);
		this.name = name;
	}

	@Override
	protected Mailbox<WebConnection.Response> setupEvent(final Notifier taskNotifier) {
		// Stays null when nothing matches. No mailbox is then returned, so start() delivers null
		// mail and onFileDownloaded(existing) runs.
		FileVersion version = null;
		if (uid != null) {
			version = Datastore.get_file(uid);
		} else if (name != null) {
			version = Datastore.get_file(name);
		}

		File file = null;
		if (version != null) {
			file = Platform.getFile(version.get_path());
		}

		Mailbox<WebConnection.Response> mailbox = null;
		if (file != null) {
			// Only a missing local file is downloaded. The request writes to the path stored in
			// the version record.
			if (!file.exists()) {
				mailbox = new Mailbox<WebConnection.Response>(taskNotifier);
				String fileUrl = Hosts.address_for_blob(version.uid, version.version_id);
				WebConnection.Request req = new WebConnection.Request(mailbox, fileUrl);
				req.setFilename(version.get_path());
				Log.i("download", "fetching " + version.name + " -> " + version.get_path());
				// If the request is not accepted, the null mailbox makes start() report null mail
				// instead of waiting.
				if (!WebConnectionManager.sendRequest(req))
					mailbox = null;
				else
					return mailbox;
			} else {
				// An existing file is reported without a request, through the null mail that
				// start() posts to the handler thread, so the callback runs once there.
				existing = file;
			}
		}
		return mailbox;
	}

	@Override
	protected boolean onMailReceived(WebConnection.Response mail) {
		if (mail == null || mail.getResult() != WebConnection.ConnectionStatus.SUCCESS) {
			// Null, unless the file was already there and no request was made.
			onFileDownloaded(existing);
		} else {
			Log.i("download", "fetched successfully!");
			// The file is looked up again by uid or name after the download.
			onFileDownloaded(uid != null ? Datastore.getFile(uid) : Datastore.getFile(name));
		}
		// One response finishes the task, whether it succeeded or failed.
		return true;
	}

	protected abstract void onFileDownloaded(File file);

}
