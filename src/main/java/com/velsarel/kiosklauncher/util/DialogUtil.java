package com.velsarel.kiosklauncher.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velsarel.kiosklauncher.R;

/**
 * Small AlertDialog helpers used by the settings screens.
 */
public class DialogUtil {

    /**
     * Result of showMultiChoiceDialog: the checked state of every item, by item index.
     */
    public interface MultiChoiceDialogClickListener {
        void onDialogClicked(boolean[] checkedStates);
    }

    /**
     * Shows a text field prefilled with text. A message of 0 hides the label. OK hands the text
     * to the listener as entered; Cancel hands it null.
     */
    public static void showInputDialog(Context context, int title, int message, String text,
                                       InputDialogClickListener listener) {
        // Passing a null root is intended, because the AlertDialog becomes the view's parent
        // through setView.
        @SuppressLint("InflateParams") View v = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);
        TextView label = v.findViewById(R.id.labelInput);
        EditText input = v.findViewById(R.id.txtInput);

        if (message != 0) {
            label.setText(message);
        } else {
            label.setVisibility(View.GONE);
        }

        input.setText(text);

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(v)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> listener.onDialogClicked(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, which) -> listener.onDialogClicked(null))
                .show();
    }

    /**
     * Asks for confirmation. The listener runs only on OK.
     */
    public static void showYesNoDialog(Context context, int title, int message,
                                       DialogInterface.OnClickListener yesListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shows items with check boxes, starting from checkedStates. The array is updated in place as
     * items are ticked and is handed to the listener on OK. Cancel calls nothing.
     */
    public static void showMultiChoiceDialog(Context context, int title, String[] items,
                                             boolean[] checkedStates,
                                             MultiChoiceDialogClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMultiChoiceItems(items, checkedStates,
                        (dialog, which, isChecked) -> checkedStates[which] = isChecked)
                .setPositiveButton(android.R.string.ok,
                        (dialog, which) -> listener.onDialogClicked(checkedStates))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
