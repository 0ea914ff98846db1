package com.brisalio.acoustiguidemobile.loader;

import android.content.Context;

import com.brisalio.autour.LoaderMediator;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;

/**
 * A dialog shown as content of the shared GrowingBackgroundDialog. Hiding it leaves the
 * background up for the next dialog; whoever ends the sequence destroys the background.
 */
public abstract class AGMDialog implements IAutourDialog
{
    protected DialogListener listener;

    public AGMDialog(DialogListener listener, String context)
    {
        this.listener = listener;
    }

    /** Puts this dialog's views into the background's content area. */
    protected abstract void ensureView(GrowingBackgroundDialog background);

    @Override
    public void show()
    {
        show(LoaderMediator.getActivityContext());
    }

    @Override
    public void show(Context context)
    {
        ensureView(GrowingBackgroundDialog.ensureVisible(context));
    }

    @Override
    public void hide()
    {
        GrowingBackgroundDialog background = GrowingBackgroundDialog.get();
        if (background != null)
            background.hideContent();
    }
}
