/*
 * Builds a choice dialog from language codes, labelling each with its localized language name and
 * returning the chosen code.
 */
package com.brisalio.acoustiguidemobile.loader;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AGMLanguageDialog extends AGMMessageDialogImpl<String> implements IAutourDialog.Language
{
    public AGMLanguageDialog(DialogListener listener, String context, List<String> languages)
    {
        this(listener, context, languages, null);
    }

    public AGMLanguageDialog(DialogListener listener, String context, List<String> languages, String languageDefault)
    {
        // A cancel button is shown only when a default language is given, and cancelling then
        // selects that default.
        super(listener, context, S.DIALOG_TITLE_LANGUAGE(), S.DIALOG_TEXT_LANGUAGE(), itemsFromLanguages(languages), languageDefault, languageDefault != null);
    }

    /**
     * Keeps the order of the codes; the first item becomes the initial selection in the superclass
     * constructor.
     */
    protected static List<Item<String>> itemsFromLanguages(List<String> codes)
    {
        List<Item<String>> items = new ArrayList<Item<String>>();
        for (String code : codes) {
            Locale locale = new Locale(code);
            Item item = new Item<String>(Util.getLocalizedLanguage(locale), code);
            items.add(item);
        }
        return items;
    }

    @Override
    public String getSelectedLanguageCode()
    {
        return selectedOption;
    }
}
