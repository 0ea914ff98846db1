/*
 * Shows a title, a text and one button per item in the shared background dialog, with an optional
 * cancel button. A click stores the button's item value and a cancel stores valueCancel, then
 * hides the dialog and notifies the listener, which reads the result through getSelected. With
 * eight or more buttons they are split over two columns.
 */
package com.brisalio.acoustiguidemobile.loader;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.R;
import com.brisalio.autour.Autour;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.util.ViewUtils;

import java.util.List;

public class AGMMessageDialogImpl<T> extends AGMDialog implements View.OnClickListener, GrowingBackgroundDialog.ICancellable
{
    /**
     * Pairs a button label with the value reported when that button is chosen.
     */
    public static class Item<T>
    {
        public final String text;
        public final T value;
        public Item(String text, T value) {
            this.text = text;
            this.value = value;
        }
    }

    /**
     * Holds the first item's value until a button or cancel replaces it; it is null when there are
     * no items.
     */
    protected T selectedOption;

    private CharSequence title;
    private CharSequence text;
    private List<Item<T>> items;
    private T valueCancel;
    private boolean showCancel;

    public AGMMessageDialogImpl(DialogListener listener, String context, CharSequence title, CharSequence text, List<Item<T>> items, T valueCancel, boolean showCancel)
    {
        super(listener, context);

        this.title = title;
        this.text = text;
        this.items = items;
        this.valueCancel = valueCancel;
        this.showCancel = showCancel;

        this.selectedOption = items.size() > 0 ? items.get(0).value : null;
    }

    @Override
    protected void ensureView(GrowingBackgroundDialog background)
    {
        // Registering as cancellable only when valueCancel is non-null lets the Back key trigger
        // onCancel.
        ViewGroup dialog = (ViewGroup)background.showContent(R.layout.dialog_message, valueCancel != null ? this : null);

        ViewGroup buttonsLeft = (ViewGroup)dialog.findViewById(R.id.buttons_left);
        ViewGroup buttonsRight = (ViewGroup)dialog.findViewById(R.id.buttons_right);

        // The cancel slot counts only when valueCancel is set, so 7 items plus a cancel value give
        // 8 and switch to two columns.
        boolean notEnoughRoom = items.size() >= 8;
        if (valueCancel != null)
            notEnoughRoom = items.size() + 1 >= 8;

        LayoutInflater inflater = LayoutInflater.from(Autour.getAndroidApplication());
        int itemno = 0;
        for (Item<T> item : items) {
            // In two-column mode, items 0, 2 and 4 go left and items 1, 3 and 5 go right.
            ViewGroup target = (notEnoughRoom && (itemno % 2 == 1)) ? buttonsRight : buttonsLeft;
            TextView button = (TextView)inflater.inflate(R.layout.dialog_button, target, false);
            button.setTag(item.value);
            button.setText(item.text);
            button.setOnClickListener(this);
            target.addView(button);
            ++itemno;
        }
        ((LinearLayout.LayoutParams)dialog.findViewById(R.id.buttons_container).getLayoutParams()).weight = buttonsLeft.getChildCount();

        ViewUtils.viewop(dialog, R.id.title).setText(title);
        ViewUtils.viewop(dialog, R.id.text).setText(text);

        ViewUtils.viewop(dialog, R.id.button_spacer).setVisible(notEnoughRoom);
        TextView button = (TextView)dialog.findViewById(R.id.cancel_button);
        if (showCancel) {
            button.setTag(valueCancel);
            button.setOnClickListener(this);
            button.setText(S.CANCEL());
        }
        button.setVisibility(showCancel ? View.VISIBLE : View.GONE);

        if (!notEnoughRoom)
            buttonsRight.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view)
    {
        // The tag holds the item value set in ensureView.
        selectedOption = (T)view.getTag();
        hide();
        // The dialog hides before notifying, so the listener reads the final selection.
        listener.dialogWasDismissed(this);
    }

    public T getSelected() {
        return selectedOption;
    }

    @Override
    public void onCancel()
    {
        selectedOption = valueCancel;
        hide();
        listener.dialogWasDismissed(this);
    }
}
