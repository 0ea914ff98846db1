/*
 * Builds message dialogs on top of AGMMessageDialogImpl with Integer values. The button form gives
 * each button its position as its value, and the list form takes ready-made items plus a cancel
 * value. getSelectedButton turns the chosen value back into an int.
 */
package com.brisalio.acoustiguidemobile.loader;

import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A message with buttons whose values are their positions, or with given items.
 */
public class AGMMessageDialog extends AGMMessageDialogImpl<Integer> implements IAutourDialog.Message
{
    public AGMMessageDialog(DialogListener listener, String context, CharSequence title, CharSequence text, String... buttons)
    {
        super(listener, context, title, text, items(buttons), null, false);
    }

    public AGMMessageDialog(DialogListener listener, String context, CharSequence title, CharSequence text, List<AGMMessageDialogImpl.Item<Integer>> items, Integer valueCancel)
    {
        // The last argument is true only when a cancel value is given.
        super(listener, context, title, text, items, valueCancel, valueCancel != null);
    }

    /**
     * For example, buttons "Yes", "No" become items ("Yes", 0) and ("No", 1).
     */
    private static List<Item<Integer>> items(String[] buttons)
    {
        List<Item<Integer>> items = new ArrayList<Item<Integer>>();
        for (int i = 0; i < buttons.length; i++)
            items.add(new Item<Integer>(buttons[i], i));
        return items;
    }

    @Override
    public int getSelectedButton()
    {
        Integer selected = getSelected();
        // With no value chosen this gives -1; otherwise the value is unboxed.
        return selected == null ? -1 : selected;
    }
}
