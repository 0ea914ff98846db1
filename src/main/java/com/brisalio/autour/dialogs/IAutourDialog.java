package com.brisalio.autour.dialogs;

import android.content.Context;

/**
 * A dialog of the framework: the loader's, and those the screens show the same way.
 */
public interface IAutourDialog {
    /** Shows the dialog over the screen in front. */
    void show();

    void show(Context context);

    void hide();

    interface Language extends IAutourDialog {
        String getSelectedLanguageCode();
    }

    interface Download extends IAutourDialog {
        void setDownloaded(long down, long total);
    }

    interface Message extends IAutourDialog {
        /** The index of the chosen button, or -1 when none was. */
        int getSelectedButton();
    }
}
