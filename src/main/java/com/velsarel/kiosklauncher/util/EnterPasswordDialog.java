/*
 * Builds the password dialog from fragment arguments and reports to the hosting activity, which
 * must implement EnterPasswordDialogListener. The listener is taken in onAttach and cleared in
 * onDetach; only onDismiss guards against that null. onCreateDialog wires the digit buttons, the
 * clear and keyboard buttons and OK to the shared txtPassword field, and OK hands the typed text
 * and the "type" argument back. Showing the dialog reports (true, false) and each dismissal
 * reports (false, true).
 */
package com.velsarel.kiosklauncher.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velsarel.kiosklauncher.R;

import timber.log.Timber;

/**
 * Asks for the settings password with an on-screen PIN pad; the keyboard button switches to the
 * soft keyboard for text passwords. Arguments: "type" (handed back unchanged as exitType),
 * "showPasswordHint" (the password is still the default) and "hide_system_dialogs" (close system
 * dialogs that open over this one).
 */
public class EnterPasswordDialog extends DialogFragment {

    /**
     * Implemented by the host activity; the two long-press callbacks fire from long presses on the
     * clear and keyboard buttons.
     */
    public interface EnterPasswordDialogListener {
        void onPasswordDialogShownClosed(boolean dialogShowing, boolean launchDefaultApp);

        void onPasswordDialogPositiveClick(String passwordEntered, int exitType);

        void onPasswordDialogLongPressClear();

        void onPasswordDialogLongPressKeyboard();
    }

    /**
     * Index i holds the button for digit i; the loop in onCreateDialog relies on this order to map
     * each button to its digit.
     */
    private static final int[] PIN_BUTTON_IDS = {
            R.id.buttonPin0, R.id.buttonPin1, R.id.buttonPin2, R.id.buttonPin3, R.id.buttonPin4,
            R.id.buttonPin5, R.id.buttonPin6, R.id.buttonPin7, R.id.buttonPin8, R.id.buttonPin9
    };

    private EnterPasswordDialogListener mListener;
    private EditText txtPassword;

    public EnterPasswordDialog() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // A host that doesn't implement the interface fails here, and the rethrown message
            // names that host.
            mListener = (EnterPasswordDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement EnterPasswordDialogListener");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // getInt gives 0 when "type" is absent, and that 0 is handed back as exitType.
        final int type = args.getInt("type");
        final boolean hideSystemDialogs = args.getBoolean("hide_system_dialogs");

        // A null root is fine because setView makes the dialog the view's parent.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_enter_password, null);

        txtPassword = view.findViewById(R.id.txt_password);
        // The PIN pad types the digits; the soft keyboard only comes up through the keyboard button
        txtPassword.setShowSoftInputOnFocus(false);

        TextView txtPasswordHint = view.findViewById(R.id.txt_password_hint);
        if (args.getBoolean("showPasswordHint")) {
            txtPasswordHint.setText(getString(R.string.password) + ": " + getString(R.string.default_password));
            txtPasswordHint.setVisibility(View.VISIBLE);
        } else {
            txtPasswordHint.setVisibility(View.GONE);
        }

        for (int i = 0; i < PIN_BUTTON_IDS.length; i++) {
            // digit is captured per iteration, so each button's lambda appends its own digit.
            final String digit = String.valueOf(i);
            view.findViewById(PIN_BUTTON_IDS[i]).setOnClickListener(v -> txtPassword.append(digit));
        }

        View buttonPinClear = view.findViewById(R.id.buttonPinClear);
        buttonPinClear.setOnClickListener(v -> {
            // Deletes the last character
            Editable text = txtPassword.getText();
            // Empty text has nothing to delete; without the check delete would get a start of -1.
            if (text.length() > 0) {
                text.delete(text.length() - 1, text.length());
            }
        });
        buttonPinClear.setOnLongClickListener(v -> {
            mListener.onPasswordDialogLongPressClear();
            // Returning true consumes the long press, so the plain click that deletes a character
            // does not also run.
            return true;
        });

        View buttonPinKeyboard = view.findViewById(R.id.buttonPinKeyboard);
        buttonPinKeyboard.setOnClickListener(v -> showKeyboard());
        buttonPinKeyboard.setOnLongClickListener(v -> {
            mListener.onPasswordDialogLongPressKeyboard();
            return true;
        });

        // The OK lambda reads the text at click time, so it holds whatever the pad or the soft
        // keyboard typed. Cancel has no handler and reaches onDismiss like any other close.
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.dialog_enter_password)
                .setView(view)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) ->
                        mListener.onPasswordDialogPositiveClick(txtPassword.getText().toString(), type))
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        // Fires each time the dialog window is shown.
        dialog.setOnShowListener(dialogInterface -> mListener.onPasswordDialogShownClosed(true, false));

        // Only with this argument set does the dialog react to losing window focus.
        if (hideSystemDialogs) {
            // A system dialog, such as the power menu, takes the focus from this window
            view.getViewTreeObserver().addOnWindowFocusChangeListener(hasFocus -> {
                if (!hasFocus) {
                    try {
                        requireContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    } catch (Exception ex) {
                        // Refused from Android 12 on
                        Timber.d(ex);
                    }
                }
            });
        }

        return dialog;
    }

    /**
     * Every way of closing the dialog (OK, Cancel, back, a touch outside) ends here.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // The null check covers a dismissal arriving after onDetach cleared the listener.
        if (mListener != null) {
            mListener.onPasswordDialogShownClosed(false, true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding or calling the activity after
        // detach.
        mListener = null;
    }

    private void showKeyboard() {
        // Text password input lets the soft keyboard offer letters while the characters stay
        // masked; the field keeps this type for the rest of the dialog's life.
        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Undoes the setting from onCreateDialog, so focusing the field may now raise the
        // keyboard.
        txtPassword.setShowSoftInputOnFocus(true);
        txtPassword.requestFocus();

        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null; then the field is only focused and no keyboard is
        // requested.
        if (imm != null) {
            imm.showSoftInput(txtPassword, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
