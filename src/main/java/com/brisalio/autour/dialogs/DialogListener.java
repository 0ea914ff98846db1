package com.brisalio.autour.dialogs;

public interface DialogListener {
    /** The dialog closed, hidden already; its selection is ready to read. */
    void dialogWasDismissed(IAutourDialog dialog);
}
