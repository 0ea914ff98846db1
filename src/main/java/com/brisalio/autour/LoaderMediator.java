/*
 * Runs the start-up loading as a chain of steps. start may first show the admin dialog; after
 * that, checkServer, chooseLanguage, fetchSnapshot, onDownloadComplete,
 * showDownloadSetFilterDialog, startDownload and activate follow, and finishLoading hands over to
 * the launcher. Every user answer returns through dialogWasDismissed, which picks the next step
 * from the context string of the creator that built the dialog. The creator, dialog and retry
 * fields carry state between these calls, so each step must set them before handing control to a
 * dialog or to the worker.
 */
package com.brisalio.autour;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.Device;
import com.brisalio.autour.db.Model;
import com.brisalio.autour.db.Site;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.network.WebConnection;
import com.brisalio.util.Platform;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Brings the site's content onto the device when the app starts: the application configuration,
 * the language, the snapshot's items and the files the guide needs, asking the user through
 * dialogs that a subclass provides. Network work runs on a worker thread, everything else on the
 * main thread. When the content is ready the launcher opens the home screen.
 */
public abstract class LoaderMediator implements DialogListener, DownloadSet.IOnDownloadCompleteListener {
    /** Builds a dialog; kept so the dialog can be built again after the screen was paused. */
    public abstract static class DialogCreator {
        /**
         * The step name, such as "retry-dialog" or "confirm-dialog-optional", that
         * dialogWasDismissed dispatches on.
         */
        protected final String context;

        public DialogCreator(String context) {
            this.context = context;
        }

        protected abstract IAutourDialog doCreate();
    }

    /**
     * Shape of the snapshot response as read by the object mapper: its uid and its items.
     */
    static class SnapshotListing {
        public long uid;
        public List<SnapshotItem> items;
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so background steps run one at a time in the order given. It is shut down
     * in finishLoading, after which no step can be queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Autour launcher;
    /**
     * Kept while a step waits for an answer, even when dialog is null because no screen was in
     * front.
     */
    private DialogCreator creator;
    private IAutourDialog dialog;
    /**
     * True when loading began with content already active, so the check for new content runs over
     * usable content.
     */
    private boolean autoUpdate;
    private List<String> languages;
    /**
     * Written on the worker at the end of fetchSnapshot. It is read on the main thread only after
     * onMain is posted, which happens after the write.
     */
    private long pendingSnapshot;
    private DownloadSet files;
    /**
     * The step the retry dialog runs again: the last background step or the file download.
     */
    private Runnable retry;

    /** The screen in front, which hosts the loader's dialogs. */
    public static Activity getActivityContext() {
        return AutourActivityBase.getFrontActivity();
    }

    protected abstract void showMessageDialog(String context, String text, String... buttons);

    public abstract void showAdminDialogWithOptions(Map<String, Integer> options);

    public abstract void showLanguageDialog(List<String> languages);

    public abstract void showDownloadProgressDialog();

    public abstract void setLoadingDialogVisible(boolean visible);

    /** The loading sequence ended. */
    protected abstract void onLoaderDialogsComplete();

    protected abstract void onLoaderDialogShown();

    protected abstract void onLoaderDialogHidden();

    /** A check for new content ends. */
    protected abstract void hideAutoUpdate();

    /** A check for new content runs while content is on the device. */
    protected abstract void showAutoUpdate();

    /** The snapshot whose items were loaded last. */
    protected long getPendingSnapshotId() {
        return pendingSnapshot;
    }

    /**
     * With no screen in front, only the creator is kept. onResume builds the dialog once a screen
     * is resumed.
     */
    protected void showDialog(DialogCreator dialogCreator) {
        creator = dialogCreator;
        dialog = null;
        if (getActivityContext() != null) {
            dialog = dialogCreator.doCreate();
            dialog.show();
            onLoaderDialogShown();
        }
    }

    /** The launcher paused: its dialog is gone and is built again on resume. */
    protected void onPause() {
        dialog = null;
    }

    /**
     * Rebuilds a dialog lost while paused. Without a pending dialog, it shows the update indicator
     * again if the check is still running.
     */
    void onResume() {
        if (creator != null && dialog == null)
            showDialog(creator);
        else if (creator == null && autoUpdate)
            showAutoUpdate();
    }

    void start(Autour launcher) {
        this.launcher = launcher;
        setLoadingDialogVisible(true);
        // With content present, the check runs as an auto update. An admin device answers the
        // admin dialog first, and that answer starts checkServer.
        if (Datastore.get_active_snapshot() != null) {
            autoUpdate = true;
            showAutoUpdate();
            Device device = Datastore.get_active_device();
            if (device != null && device.admin != null) {
                showAdminDialogWithOptions(device.admin);
                return;
            }
        }
        checkServer();
    }

    /**
     * Any non-success result becomes an IOException, so inBackground treats it as a failed step.
     */
    private static String get(String url) throws IOException {
        WebConnection.Response response = new WebConnection.Request(null, url).perform();
        if (response.getResult() != WebConnection.ConnectionStatus.SUCCESS)
            throw new IOException(response.toString());
        return response.getBody();
    }

    /** Runs step on the worker; a failure shows the retry dialog, which runs it again. */
    private void inBackground(final Runnable onMain, final BackgroundStep step) {
        // Recorded before the step runs, so a failure can rerun it with the same callbacks.
        retry = new Runnable() {
            @Override
            public void run() {
                inBackground(onMain, step);
            }
        };
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    step.run();
                    // onMain is posted only when the step returns without throwing.
                    main.post(onMain);
                } catch (Exception e) {
                    Log.w("loader", "step failed", e);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            failed();
                        }
                    });
                }
            }
        });
    }

    private interface BackgroundStep {
        void run() throws Exception;
    }

    private void failed() {
        // Content already on the device is used as it is while the server cannot be reached.
        if (Datastore.get_active_snapshot() != null)
            finishLoading();
        else
            showMessageDialog("retry-dialog", S.DOWNLOAD_RETRY(), S.LABEL_RETRY());
    }

    private void checkServer() {
        // A one-element array lets the worker pass the parsed Site to the main-thread runnable.
        final Site[] site = new Site[1];
        inBackground(new Runnable() {
            @Override
            public void run() {
                chooseLanguage(site[0]);
            }
        }, new BackgroundStep() {
            @Override
            public void run() throws Exception {
                String json = get(Hosts.address_for_configuration());
                site[0] = Model.objectmapper.readValue(json, Site.class);
                // The configuration is stored only after it parses as a Site.
                Datastore.store_application_configuration(json);
            }
        });
    }

    private void chooseLanguage(Site site) {
        languages = new ArrayList<String>();
        // Only languages the platform supports can be offered or kept.
        for (String code : site.languages)
            if (Platform.isLanguageSupported(code))
                languages.add(code);
        String language = Datastore.get_language();
        String known = Datastore.get_setting("languages");
        // The full server list is stored, not the filtered one, as the known set for the next
        // start.
        Datastore.set_setting("languages", TextUtils.join(",", site.languages));
        // Checked in order. For example, known "en,fr", a server list en, fr, de and a chosen en
        // give the optional dialog, because de is new. A chosen language the server no longer
        // offers forces a new choice.
        if (languages.isEmpty())
            showMessageDialog("fatal-dialog", S.DOWNLOAD_FAILED_NO_LANGUAGE(), S.OK());
        else if (language == null)
            showLanguageDialog(languages);
        else if (!languages.contains(language))
            showMessageDialog("language-change-mandatory-dialog", S.DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY(), S.OK());
        else if (known != null && !Arrays.asList(known.split(",")).containsAll(site.languages))
            showMessageDialog("language-change-optional-dialog", S.DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL(), S.YES(), S.NO());
        else
            fetchSnapshot();
    }

    /** Loads the server's snapshot and every item version not yet on the device. */
    private void fetchSnapshot() {
        inBackground(new Runnable() {
            @Override
            public void run() {
                onDownloadComplete();
            }
        }, new BackgroundStep() {
            @Override
            public void run() throws Exception {
                // The snapshot is stored before its versions. Versions already on the device are
                // skipped, so a retry fetches only those still missing.
                SnapshotListing listing = Model.objectmapper.readValue(get(Hosts.address_for_snapshot()), SnapshotListing.class);
                Datastore.store_snapshot(listing.uid, listing.items);
                for (SnapshotItem item : listing.items)
                    if (!Datastore.has_version(item.version))
                        Datastore.store_version(item, get(Hosts.address_for_version(item.version)));
                // Set only once every item version is stored.
                pendingSnapshot = listing.uid;
            }
        });
    }

    /** The snapshot's items are on the device. */
    @Override
    public void onDownloadComplete() {
        // Reached on the main thread as fetchSnapshot's onMain.
        showDownloadSetFilterDialog(pendingSnapshot);
    }

    /** Whether a file of the snapshot must be on the device: those the server marks so. */
    protected boolean isItemMandatory(SnapshotItem item) {
        return item.mandatory;
    }

    /** Gathers the snapshot's files that the guide needs and are missing, and asks to fetch them. */
    protected void showDownloadSetFilterDialog(long snapshotId) {
        // Only file items the server marks mandatory are queued; other items are not downloaded
        // here.
        files = new DownloadSet(snapshotId);
        for (SnapshotItem item : Datastore.snapshot_items(snapshotId))
            if ("file".equals(item.type) && isItemMandatory(item))
                files.queueFile(item.uid);
        long size = files.getDownloadSize();
        Datastore.Snapshot active = Datastore.get_active_snapshot();
        // When another snapshot is already active, the update is offered as optional even if
        // nothing is missing. Otherwise missing files must be confirmed, and with none missing the
        // snapshot is activated at once.
        if (active != null && active.uid != snapshotId)
            showMessageDialog("confirm-dialog-optional", String.format(S.DOWNLOAD_IS_OPTIONAL(), sizeText(size)), S.YES(), S.NO());
        else if (size > 0)
            showMessageDialog("confirm-dialog-mandatory", String.format(S.DOWNLOAD_IS_NEEDED(), sizeText(size)), S.OK(), S.CANCEL());
        else
            activate();
    }

    private static String sizeText(long bytes) {
        // For example, 5,500,000 bytes is over 1,048,576 and rounds to 5 MB. 300 bytes rounds to 0
        // KB and is raised to 1 KB. Exactly 1,048,576 bytes is not over the limit and shows 1024
        // KB.
        return bytes > 1024 * 1024 ? Math.round(bytes / (1024f * 1024f)) + S.MEGABYTES() : Math.max(1, Math.round(bytes / 1024f)) + S.KILOBYTES();
    }

    private void startDownload() {
        retry = new Runnable() {
            @Override
            public void run() {
                startDownload();
            }
        };
        showDownloadProgressDialog();
        files.setOnDownloadProgressListener(new DownloadSet.IOnDownloadProgressListener() {
            @Override
            public void onDownloadProgress(final long progress, final long total) {
                // The update is posted to the main thread, where the dialog field is read.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // While paused the dialog is null, and progress is dropped until it is
                        // rebuilt.
                        if (dialog instanceof IAutourDialog.Download)
                            ((IAutourDialog.Download) dialog).setDownloaded(progress, total);
                    }
                });
            }
        });
        files.setOnDownloadCompleteListener(new DownloadSet.IOnDownloadCompleteListener() {
            @Override
            public void onDownloadComplete() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null)
                            dialog.hide();
                        creator = null;
                        dialog = null;
                        // The completion callback is checked again here. An incomplete set shows
                        // the retry dialog, which reruns startDownload.
                        if (files.isDownloadComplete())
                            activate();
                        else
                            showMessageDialog("retry-dialog", S.DOWNLOAD_RETRY(), S.LABEL_RETRY());
                    }
                });
            }
        });
        files.queueDownloads();
    }

    private void activate() {
        // Activates the snapshot the download set was built for.
        Datastore.activate_snapshot(files.getSnapshotID());
        finishLoading();
    }

    private void finishLoading() {
        creator = null;
        dialog = null;
        if (autoUpdate)
            hideAutoUpdate();
        autoUpdate = false;
        onLoaderDialogsComplete();
        // No background step can run after this point.
        worker.shutdown();
        launcher.onContentReady();
    }

    @Override
    public void dialogWasDismissed(IAutourDialog closed) {
        // Read before the fields are cleared, since the dispatch below depends on it.
        String context = creator == null ? null : creator.context;
        creator = null;
        dialog = null;
        int button = closed instanceof IAutourDialog.Message ? ((IAutourDialog.Message) closed).getSelectedButton() : -1;
        boolean confirm = "confirm-dialog-mandatory".equals(context) || "confirm-dialog-optional".equals(context);
        // The wait content fills the background until the next dialog, unless loading ends now.
        if (!(confirm && button != 0))
            onLoaderDialogHidden();
        if ("admin-dialog".equals(context)) {
            // Button 0 selects "head", 1 "staging", 3 the device's "custom" admin entry; any other
            // button, such as 2, selects production (null).
            Hosts.setEnvironment(button == 0 ? "head" : button == 1 ? "staging" : button == 3
                    ? String.valueOf(Datastore.get_active_device().admin.get("custom")) : null);
            checkServer();
        } else if ("language-dialog".equals(context)) {
            // The chosen language is applied before the snapshot is fetched.
            launcher.setLanguage(((IAutourDialog.Language) closed).getSelectedLanguageCode());
            fetchSnapshot();
        } else if ("language-change-mandatory-dialog".equals(context)) {
            showLanguageDialog(languages);
        } else if ("language-change-optional-dialog".equals(context)) {
            if (button == 0)
                showLanguageDialog(languages);
            else
                fetchSnapshot();
        } else if ("retry-dialog".equals(context)) {
            // Reruns whichever step last set retry.
            retry.run();
        } else if (confirm) {
            // Declining keeps the content already on the device; without any, the app closes.
            if (button == 0)
                startDownload();
            else if (Datastore.get_active_snapshot() != null)
                finishLoading();
            else
                launcher.finish();
        } else {
            // Any other context, such as "fatal-dialog", closes the launcher.
            launcher.finish();
        }
    }
}
