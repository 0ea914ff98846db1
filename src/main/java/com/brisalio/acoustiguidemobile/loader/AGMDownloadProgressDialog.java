/*
 * Shows download progress inside the shared growing background dialog. ensureView inflates the
 * progress layout and keeps its bar. setDownloaded scales byte counts to fit the bar's int range.
 * hide drops the bar, so any later progress updates are ignored.
 */
package com.brisalio.acoustiguidemobile.loader;

import android.view.View;
import android.widget.ProgressBar;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;

public class AGMDownloadProgressDialog extends AGMDialog implements IAutourDialog.Download
{
    private ProgressBar progressBar = null;


    public AGMDownloadProgressDialog(DialogListener listener, String context)
    {
        super(listener, context);
    }

    @Override
    protected void ensureView(GrowingBackgroundDialog background)
    {
        View contentView = background.showContent(R.layout.dialog_progress, null);
        progressBar = (ProgressBar)contentView.findViewById(R.id.progress);
    }

    @Override
    public void setDownloaded(long down, long total)
    {
        if (progressBar != null) {
            // ProgressBar only takes ints, so above Integer.MAX_VALUE both counts are divided by
            // 100000 to keep their ratio, e.g. a total of 5,000,000,000 becomes 50,000.
            if (total > Integer.MAX_VALUE) {
                total /= 100*1000;
                down /= 100*1000;
            }
            progressBar.setMax((int)total);
            progressBar.setProgress((int)down);
        }
    }

    @Override
    public void hide()
    {
        super.hide();
        progressBar = null;
    }
}
