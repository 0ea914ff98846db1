/*
 * Adapts the generic loader flow to this app's dialogs, building each one lazily through a
 * DialogCreator keyed by a context string. Visibility events drive the shared
 * GrowingBackgroundDialog singleton: it is shown, refilled with a wait layout, animated away, or
 * dismissed on pause. When a download set completes, onDownloadComplete sorts every media file id
 * of the pending snapshot's tours into three sets. isItemMandatory then consults those sets while
 * the download-set filter dialog runs.
 */
package com.brisalio.acoustiguidemobile.loader;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.acoustiguidemobile.data.TourDownloader;
import com.brisalio.autour.Autour;
import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.SnapshotItem;
import com.brisalio.autour.db.Tour;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.network.DownloadSet;
import com.brisalio.util.Platform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class AGMLoaderMediator extends LoaderMediator implements DownloadSet.IOnDownloadCompleteListener
{
    /**
     * Snapshot whose tours were classified by the last onDownloadComplete call.
     */
    private long snapshot_id;

    /**
     * Media ids of mandatory tours that disallow streaming; these are always reported as
     * mandatory.
     */
    private HashSet<Long> mustDownload = new HashSet<Long>();
    /**
     * Media ids used only by non-mandatory tours; these are reported as optional.
     */
    private HashSet<Long> mustNotDownload = new HashSet<Long>();
    /**
     * Media ids of mandatory tours that allow streaming, left to the superclass rule unless they
     * also fall in mustDownload.
     */
    private HashSet<Long> furtherProcessing = new HashSet<Long>();

    /**
     * Maps a dialog context string to its title; unknown contexts get a null title.
     */
    protected String titleFromContext(String context)
    {
        if ("confirm-dialog-mandatory".equals(context) || "confirm-dialog-optional".equals(context)) {
            return S.DIALOG_TITLE_DOWNLOAD();
        }
        if ("retry-dialog".equals(context)) {
            return S.DIALOG_TITLE_FAILED();
        }
        if ("language-dialog".equals(context) || "language-change-optional-dialog".equals(context) || "language-change-mandatory-dialog".equals(context)) {
            return S.DIALOG_TITLE_LANGUAGE();
        }
        return null;
    }

    @Override
    protected void showMessageDialog(final String context, final String text, final String ... buttons)
    {
        showDialog(new DialogCreator(context) {
            @Override
            protected IAutourDialog doCreate() {
                return new AGMMessageDialog(AGMLoaderMediator.this, context, titleFromContext(context), text, buttons);
            }
        });
    }

    @Override
    public void showAdminDialogWithOptions(final Map<String,Integer> options) {
        // Item values are 3 for custom, 0 for head, 1 for staging and 2 for production. A nonzero
        // custom option shows its own number as the label, and production is always offered.
        showDialog(new DialogCreator("admin-dialog") {
            @Override
            protected IAutourDialog doCreate() {
                ArrayList<AGMMessageDialogImpl.Item<Integer>> items = new ArrayList<AGMMessageDialogImpl.Item<Integer>>(5);
                if (options.get("custom") != 0)
                    items.add(new AGMMessageDialogImpl.Item<Integer>(options.get("custom").toString(), 3));
                if (options.get("head") == 1)
                    items.add(new AGMMessageDialogImpl.Item<Integer>(S.HEAD(), 0));
                if (options.get("staging") == 1)
                    items.add(new AGMMessageDialogImpl.Item<Integer>(S.STAGING(), 1));
                items.add(new AGMMessageDialogImpl.Item<Integer>(S.PRODUCTION(), 2));

                // Message text reads "v<version>.<revision>", formatted with the US locale so
                // digits do not vary by device.
                return new AGMMessageDialog(AGMLoaderMediator.this, context, S.DIALOG_ADMIN_TITLE(), String.format(java.util.Locale.US, "v%s.%s", Platform.getApplicationVersion(), Platform.getApplicationRevision()), items, null);
            }
        });
    }

    @Override
    public void showLanguageDialog(final List<String> languages)
    {
        showDialog(new DialogCreator("language-dialog") {
            @Override
            protected IAutourDialog doCreate() {
                return new AGMLanguageDialog(AGMLoaderMediator.this, context, languages);
            }
        });
    }

    @Override
    public void showDownloadProgressDialog()
    {
        showDialog(new DialogCreator("progress-dialog") {
            @Override
            protected IAutourDialog doCreate() {
                return new AGMDownloadProgressDialog(AGMLoaderMediator.this, context);
            }
        });
    }

    @Override
    public void setLoadingDialogVisible(boolean visible)
    {
        // no-op
    }

    @Override
    protected void onLoaderDialogsComplete()
    {
        // Animates the shared background out once the loader has no more dialogs to show.
        GrowingBackgroundDialog.destroy();
    }

    @Override
    protected void onLoaderDialogShown()
    {
        // no-op
    }

    @Override
    protected void onLoaderDialogHidden()
    {
        // The wait layout fills the background between dialogs, but only if the background still
        // exists.
        GrowingBackgroundDialog dialog = GrowingBackgroundDialog.get();
        if (dialog != null)
            dialog.showContent(R.layout.dialog_wait, null);
    }

    @Override
    protected void hideAutoUpdate()
    {
        // no-op
    }

    @Override
    protected void showAutoUpdate()
    {
        // Makes sure the background exists before showing the wait content in it.
        GrowingBackgroundDialog.ensureVisible(getActivityContext());
        onLoaderDialogHidden();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Dismisses the background without animation, since the activity is pausing.
        GrowingBackgroundDialog.destroyImmediate();
    }

    @Override
    public void onDownloadComplete()
    {
        // The three sets are rebuilt from scratch for each completed download set.
        snapshot_id = getPendingSnapshotId();
        mustDownload.clear();
        mustNotDownload.clear();
        furtherProcessing.clear();

        // Precedence is mustDownload over furtherProcessing over mustNotDownload, whatever the
        // tour order. For example, an id shared by an optional tour and a mandatory streaming tour
        // ends in furtherProcessing, and one later seen in a mandatory non-streaming tour moves to
        // mustDownload and stays there.
        for (Tour tour : Datastore.iterate(new TypeReference<Tour>(){}, snapshot_id)) {
            for (long id : TourDownloader.mediaFileIds(tour, Datastore.get_language(), snapshot_id)) {
                if (!mustDownload.contains(id)) {
                    if (!TourData.isMandatoryTour(tour)) {
                        if (!furtherProcessing.contains(id))
                            mustNotDownload.add(id);
                        continue;
                    }
                    if (!TourData.isAllowStreamingTour(tour)) {
                        furtherProcessing.remove(id);
                        mustNotDownload.remove(id);
                        mustDownload.add(id);
                        continue;
                    }
                    mustNotDownload.remove(id);
                    furtherProcessing.add(id);
                }
            }
        }

        // Only after classification does the filter dialog run, because it queries
        // isItemMandatory.
        super.showDownloadSetFilterDialog(snapshot_id);
    }

    @Override
    protected boolean isItemMandatory(SnapshotItem item)
    {
        // furtherProcessing is checked first, so streaming-allowed ids fall back to the superclass
        // even if an older set still lists them.
        if (furtherProcessing.contains(item.uid))
            return super.isItemMandatory(item);
        else if (mustNotDownload != null && mustNotDownload.contains(item.uid))
            return false;
        else if (mustDownload != null && mustDownload.contains(item.uid))
            return true;
        else
            return super.isItemMandatory(item);
    }
}
