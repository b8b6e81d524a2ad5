/*
 * Builds and shows standard AlertDialogs: message boxes with fixed buttons and list dialogs for
 * picking one or several items. Every dialog goes through showDialogSafely, which skips showing
 * when the owning activity is finishing. List dialogs turn items into text with an
 * OnItemDisplayListener (String.valueOf by default), match items with an OnItemEqualsListener and
 * report the result to a listener once the user confirms or the dialog closes.
 */
package net.fentalio.framework.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import net.fentalio.framework.exception.LogEx;

public class MessageUtils
{
    public static void showOkMessageBox(Context context, CharSequence title, CharSequence message)
    {
        showOkMessageBox(context, title, message, null);
    }

    public static void showOkMessageBox(Context context, CharSequence title, CharSequence message, DialogInterface.OnClickListener listener)
    {
        // A null listener lets OK only close the box.
        showDialogSafely(new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener));
    }

    public static void showOkMessageBox(androidx.fragment.app.Fragment fragment, CharSequence title, CharSequence message)
    {
        // requireContext throws when the fragment is not attached to a context.
        showOkMessageBox(fragment.requireContext(), title, message, null);
    }

    /**
     * icon -1 for none; a null listener only closes the box.
     */
    public static void showMessageBox(Context context, int icon, CharSequence title, CharSequence message, int negativeTextId, DialogInterface.OnClickListener negativeListener, int positiveTextId, DialogInterface.OnClickListener positiveListener)
    {
        AlertDialog.Builder lBuilder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNegativeButton(negativeTextId, negativeListener)
                .setPositiveButton(positiveTextId, positiveListener);
        // Any value other than -1 is passed on as the icon resource.
        if (icon != -1) {
            lBuilder.setIcon(icon);
        }
        showDialogSafely(lBuilder);
    }

    public static void showQuestionMessageBox(Activity activity, CharSequence title, CharSequence message, CharSequence negativeText, DialogInterface.OnClickListener negativeListener, CharSequence positiveText, DialogInterface.OnClickListener positiveListener)
    {
        showDialogSafely(new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton(negativeText, negativeListener)
                .setPositiveButton(positiveText, positiveListener));
    }

    public static void showDialogSafely(AlertDialog.Builder builder)
    {
        showDialogSafely(builder.create());
    }

    /**
     * Shows the dialog unless its activity is already going away.
     */
    public static void showDialogSafely(Dialog dialog)
    {
        Context lContext = dialog.getContext();
        // Wrappers such as a themed context are unwrapped until an Activity turns up; the chain
        // ends at a context that is no wrapper. A dialog whose context holds no activity is shown
        // anyway.
        while (lContext instanceof ContextWrapper && !(lContext instanceof Activity)) {
            lContext = ((ContextWrapper) lContext).getBaseContext();
        }
        if (lContext instanceof Activity && ((Activity) lContext).isFinishing()) {
            LogEx.w("showDialogSafely", "activity is finishing");
            return;
        }
        dialog.show();
    }

    public interface OnItemDisplayListener<T>
    {
        CharSequence onItemDisplay(T item);
    }

    public interface OnItemEqualsListener<T>
    {
        boolean equals(T item1, T item2);
    }

    public interface OnMultiItemsSelectedListener<T>
    {
        /**
         * The checked items, when the dialog is confirmed.
         */
        void OnMultiItemsSelected(List<T> items);
    }

    /**
     * A list with check boxes, the checked items checked; OK hands the checked items, in list
     * order, to the listener.
     */
    public static <T> void showMultiChoiceListDialog(Context context, CharSequence title, List<T> items, List<T> checked, OnItemEqualsListener<T> equals, OnMultiItemsSelectedListener<T> listener)
    {
        // An item starts checked if it equals any entry of checked, so order and duplicates there
        // don't matter: items [A, B, C] with checked [C, A] start as true, false, true.
        boolean[] lChecked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            for (T lItem : checked) {
                lChecked[i] |= equals.equals(items.get(i), lItem);
            }
        }
        // The same array is changed by each tick and read on OK, so OK reports the ticks as they
        // stand; Cancel and closing report nothing.
        showDialogSafely(new AlertDialog.Builder(context).setTitle(title)
                .setMultiChoiceItems(getDisplayItems(items, String::valueOf), lChecked, (dialog, which, isChecked) -> lChecked[which] = isChecked)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Walking items in order gives the result in list order, e.g. [A, C] for the
                    // example above.
                    List<T> lItems = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++) {
                        if (lChecked[i]) {
                            lItems.add(items.get(i));
                        }
                    }
                    listener.OnMultiItemsSelected(lItems);
                }));
    }

    public interface OnSingleItemsSelectedListener<T>
    {
        /**
         * The chosen item; null when the dialog was closed without a choice.
         */
        void OnSingleItemsSelected(T item);
    }

    /**
     * An error box; with finishActivity the screen closes once the box is closed.
     */
    public static void showErrorMessageBox(Context context, CharSequence title, CharSequence message, boolean finishActivity)
    {
        AlertDialog.Builder lBuilder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null);
        // A context that is no Activity gives a plain box.
        if (finishActivity && context instanceof Activity) {
            // Dismiss fires for OK, back and touches outside alike, so every way of closing ends
            // the screen.
            lBuilder.setOnDismissListener(dialog -> ((Activity) context).finish());
        }
        showDialogSafely(lBuilder);
    }

    /**
     * Message from a string resource and no title.
     */
    public static void showQuestionMessageBox(Context context, int messageId, int negativeTextId, DialogInterface.OnClickListener negativeListener, int positiveTextId, DialogInterface.OnClickListener positiveListener)
    {
        showDialogSafely(new AlertDialog.Builder(context).setMessage(messageId)
                .setNegativeButton(negativeTextId, negativeListener)
                .setPositiveButton(positiveTextId, positiveListener));
    }

    public static <T> void showSelectDialog(Context context, CharSequence title, List<T> items, OnSingleItemsSelectedListener<T> listener)
    {
        showSelectDialog(context, title, items, String::valueOf, listener);
    }

    /**
     * A list to pick one item from; closing it without a pick hands null to the listener.
     */
    public static <T> void showSelectDialog(Context context, CharSequence title, List<T> items, OnItemDisplayListener<T> display, OnSingleItemsSelectedListener<T> listener)
    {
        // The one-element array holds the pick because the lambdas can't assign a local. A tap in
        // a setItems list runs the click listener and then closes the dialog, so the dismiss
        // listener sees the stored item; back or an outside touch leave it null.
        final Object[] lChosen = new Object[1];
        showDialogSafely(new AlertDialog.Builder(context).setTitle(title)
                .setItems(getDisplayItems(items, display), (dialog, which) -> lChosen[0] = items.get(which))
                .setOnDismissListener(dialog -> listener.OnSingleItemsSelected(cast(lChosen[0]))));
    }

    public static <T> void showSingleChoiceListDialog(Context context, CharSequence title, List<T> items, T selected, OnItemEqualsListener<T> equals, OnSingleItemsSelectedListener<T> listener)
    {
        showSingleChoiceListDialog(context, title, items, selected, String::valueOf, equals, listener);
    }

    /**
     * A list with the selected item checked; picking an item closes it, closing it without a pick
     * hands null to the listener.
     */
    public static <T> void showSingleChoiceListDialog(Context context, CharSequence title, List<T> items, T selected, OnItemDisplayListener<T> display, OnItemEqualsListener<T> equals, OnSingleItemsSelectedListener<T> listener)
    {
        // -1 leaves nothing checked; a null selected skips the search, and with several equal
        // items the last one is checked.
        int lChecked = -1;
        for (int i = 0; selected != null && i < items.size(); i++) {
            if (equals.equals(items.get(i), selected)) {
                lChecked = i;
            }
        }
        final Object[] lChosen = new Object[1];
        showDialogSafely(new AlertDialog.Builder(context).setTitle(title)
                .setSingleChoiceItems(getDisplayItems(items, display), lChecked, (dialog, which) -> {
                    lChosen[0] = items.get(which);
                    // Single-choice rows don't close the dialog by themselves, so this dismiss is
                    // what triggers the report.
                    dialog.dismiss();
                })
                .setOnDismissListener(dialog -> listener.OnSingleItemsSelected(cast(lChosen[0]))));
    }

    /**
     * Texts stay in item order, so the index a dialog passes back picks the matching item.
     */
    private static <T> CharSequence[] getDisplayItems(List<T> items, OnItemDisplayListener<T> display)
    {
        List<CharSequence> lTexts = new ArrayList<>();
        for (T lItem : items) {
            lTexts.add(display.onItemDisplay(lItem));
        }
        return lTexts.toArray(new CharSequence[0]);
    }

    /**
     * The stored object came from items, so it is of type T.
     */
    @SuppressWarnings("unchecked")
    private static <T> T cast(Object item)
    {
        return (T) item;
    }
}
