/*
 * Builds an alert dialog and reports its clicks back to a target fragment. Which parts the dialog
 * has depends on which arguments are non-null: title, message, two buttons, a string list or an
 * adapter list. The static factory stores every input in the fragment's argument bundle and
 * records the target fragment with the request code. onCreateDialog reads those keys back and
 * attaches listeners that cast the target to the callback interfaces. The CreateAndShow overloads
 * are presets over the factory, and each shows the dialog under the same tag.
 */
package com.obnodex.misc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class AlertDialogFragment extends DialogFragment {
    public interface Callbacks {
        void onAlertDialogPositiveClick(int RequestCode);
        void onAlertDialogNegativeClick(int RequestCode);
        void onAlertDialogCancel(int RequestCode);
    }

    public interface ListCallback {
        void onAlertDialogItemClick(int RequestCode, int Position);
    }

    public interface AdapterCallback<T extends Parcelable> {
        ListAdapter onAlertDialogSetAdapter(int RequestCode, List<T> Items);
    }

    /**
     * The keys written here must match the ones read in onCreateDialog and onCancel. Keeping the
     * inputs in the argument bundle rather than in fields lets the framework rebuild the dialog
     * with the same content when it recreates the fragment.
     */
    public static AlertDialogFragment newInstance(Fragment TargetFragment, int RequestCode, String Title, String Message, String PositiveLabel, String NegativeLabel, String[] ListItems, List<? extends Parcelable> AdapterItems, boolean Cancelable, boolean UseCallbacks) {
        AlertDialogFragment f = new AlertDialogFragment();
        f.setTargetFragment(TargetFragment, RequestCode);
        // Supply input arguments as an argument bundle.
        Bundle args = new Bundle();
        args.putString("Title", Title);
        args.putString("Message", Message);
        args.putString("Positive Label", PositiveLabel);
        args.putString("Negative Label", NegativeLabel);
        args.putStringArray("Items", ListItems);
        // The list is copied into an ArrayList because the bundle stores parcelable lists only as
        // ArrayList. A null list stays null, so onCreateDialog skips the adapter.
        args.putParcelableArrayList("Adapter Items", AdapterItems == null ? null : new ArrayList<>(AdapterItems));
        args.putBoolean("Cancellable", Cancelable);
        args.putBoolean("Use Callbacks", UseCallbacks);
        f.setArguments(args);
        return f;
    }

    /**
     * Shows a cancelable message with an OK button and no callbacks, so the parent fragment need
     * not implement any of the interfaces.
     */
    public static void CreateAndShow(Fragment Parent, String Message) {
        AlertDialogFragment dialog = newInstance(Parent, 0, null, Message, "OK", null, null, null, true, false);
        dialog.show(Parent.getFragmentManager(), "Alert Dialog");
    }

    public static void CreateAndShow(Fragment Parent, int RequestCode, String Message) {
        AlertDialogFragment dialog = newInstance(Parent, RequestCode, null, Message, "OK", null, null, null, true, true);
        dialog.show(Parent.getFragmentManager(), "Alert Dialog");
    }

    /**
     * Shows two buttons, and it is the only preset that is not cancelable, so the user has to pick
     * one of the buttons.
     */
    public static void CreateAndShow(Fragment Parent, int RequestCode, String Message, String PositiveLabel, String NegativeLabel) {
        AlertDialogFragment dialog = newInstance(Parent, RequestCode, null, Message, PositiveLabel, NegativeLabel, null, null, false, true);
        dialog.show(Parent.getFragmentManager(), "Alert Dialog");
    }

    /**
     * The list presets pass no button labels, so only item taps and cancellation reach the target.
     */
    public static void CreateAndShow(Fragment Parent, int RequestCode, String Title, String[] ListItems) {
        AlertDialogFragment dialog = newInstance(Parent, RequestCode, Title, null, null, null, ListItems, null, true, true);
        dialog.show(Parent.getFragmentManager(), "Alert Dialog");
    }

    public static void CreateAndShow(Fragment Parent, int RequestCode, String Title, List<? extends Parcelable> AdapterItems) {
        AlertDialogFragment dialog = newInstance(Parent, RequestCode, Title, null, null, null, null, AdapterItems, true, true);
        dialog.show(Parent.getFragmentManager(), "Alert Dialog");
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Fragment targetFragment = getTargetFragment();
        final int requestCode = getTargetRequestCode();
        Bundle args = getArguments();

        String title = args.getString("Title");
        String message = args.getString("Message");
        String positiveLabel = args.getString("Positive Label");
        String negativeLabel = args.getString("Negative Label");
        String[] items = args.getStringArray("Items");
        ArrayList<Parcelable> adapterItems = args.getParcelableArrayList("Adapter Items");
        boolean cancelable = args.getBoolean("Cancellable");
        boolean useCallbacks = args.getBoolean("Use Callbacks");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (title != null) {
            builder.setTitle(title);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        if (positiveLabel != null)
            builder.setPositiveButton(positiveLabel, useCallbacks ? new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((Callbacks) targetFragment).onAlertDialogPositiveClick(requestCode);
                }
            } : null);

        if (negativeLabel != null)
            builder.setNegativeButton(negativeLabel, useCallbacks ? new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((Callbacks) targetFragment).onAlertDialogNegativeClick(requestCode);
                }
            } : null);

        // String items and adapter items both report through ListCallback, with the tapped
        // position passed as which. For example, tapping the third row gives Position 2.
        if (items != null)
            builder.setItems(items, useCallbacks ? new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((ListCallback) targetFragment).onAlertDialogItemClick(requestCode, which);
                }
            } : null);

        if (adapterItems != null)
            builder.setAdapter(((AdapterCallback) targetFragment).onAlertDialogSetAdapter(requestCode, adapterItems), useCallbacks ? new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((ListCallback) targetFragment).onAlertDialogItemClick(requestCode, which);
                }
            } : null);

        // The flag is set in two places: on the builder for the dialog itself, and on the
        // DialogFragment, which governs cancellation handled by the fragment.
        builder.setCancelable(cancelable);
        setCancelable(cancelable);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is cancelled rather than dismissed by a button. It reads the flag
        // from the arguments because onCreateDialog kept it only in a local variable.
        if (getArguments().getBoolean("Use Callbacks"))
            ((Callbacks)getTargetFragment()).onAlertDialogCancel(getTargetRequestCode());
    }
}
