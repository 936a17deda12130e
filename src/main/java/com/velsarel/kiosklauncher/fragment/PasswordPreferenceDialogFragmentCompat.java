/*
 * Builds the dialog for a PasswordPreference with two entry fields and a show-password checkbox.
 * OK is enabled only when both fields hold the same non-empty text. Pressing OK hands the first
 * field's text to the preference's change listener; if the listener accepts it and the preference
 * is persistent, the text is stored through setText. onDialogClosed is empty, so all saving
 * happens in the OK handler.
 */
package com.velsarel.kiosklauncher.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.util.PasswordPreference;

import timber.log.Timber;

public class PasswordPreferenceDialogFragmentCompat extends PreferenceDialogFragmentCompat {

    private EditText txtPassword1;
    private EditText txtPassword2;


    @Override
    public void onDialogClosed(boolean positiveResult) {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getPreference comes from PreferenceDialogFragmentCompat. The cast requires that this
        // fragment was created for a PasswordPreference, and otherwise throws ClassCastException.
        final PasswordPreference pref = (PasswordPreference) getPreference();


        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.fragment_confirm_password, null);
        txtPassword1 = dialogView.findViewById(R.id.txt_password1);
        txtPassword2 = dialogView.findViewById(R.id.txt_password2);
        final CheckBox showPasswordCheckBox = dialogView.findViewById(R.id.chk_show_password);


        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(pref.getDialogTitle())
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Only the first field is saved; the second field serves solely to enable
                        // the OK button.
                        String password = txtPassword1.getText().toString();

                        // If the change listener rejects the value, or the preference is not
                        // persistent, nothing is stored.
                        if (pref.callChangeListener(password)) {
                            if (pref.isPersistent()) {
                                pref.setText(password);
                                dialog.dismiss();
                            }
                        }

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismisses the fragment itself, which removes it as well as its dialog.
                        PasswordPreferenceDialogFragmentCompat.this.dismiss();
                    }
                })
                .create();

        // AlertDialog buttons exist only once the dialog is shown, so OK is disabled here, in
        // onShow. This matches the two fields starting empty.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button okButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setEnabled(false);
            }
        });


        TextWatcher fieldValidatorTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //enable OK only when both fields match and are not empty
                if (getDialog() == null) {
                    return;
                }

                Button okButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);

                try {

                    // Fields default to "" so that the comparison never sees null. Example: "abc"
                    // and "abc" enable OK; "abc" and "" disable it; "" and "" disable it.
                    String password1 = "";
                    String password2 = "";

                    if (!txtPassword1.getText().toString().isEmpty()) {
                        password1 = txtPassword1.getText().toString();
                    }

                    if (!txtPassword2.getText().toString().isEmpty()) {
                        password2 = txtPassword2.getText().toString();
                    }

                    if(password1.contentEquals(password2)) {
                        if(password1.contentEquals("") && password2.contentEquals("")) {
                            okButton.setEnabled(false);
                        } else {
                            okButton.setEnabled(true);
                        }
                    } else {
                        okButton.setEnabled(false);
                    }

                } catch (Exception ex) {
                    Timber.d(ex);
                }
            }
        };

        // The same watcher listens to both fields, so an edit in either field re-checks the pair.
        if (txtPassword1 != null) {
            txtPassword1.addTextChangedListener(fieldValidatorTextWatcher);
        }
        if (txtPassword2 != null) {
            txtPassword2.addTextChangedListener(fieldValidatorTextWatcher);
        }

        // A null transformation shows the text in plain form, and PasswordTransformationMethod
        // masks it again. The change applies to both fields together.
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    txtPassword1.setTransformationMethod(null);
                    txtPassword2.setTransformationMethod(null);
                } else {
                    txtPassword1.setTransformationMethod(new PasswordTransformationMethod());
                    txtPassword2.setTransformationMethod(new PasswordTransformationMethod());
                }
            }
        });

        // Masks both fields at creation so their starting state matches an unchecked box.
        if (!showPasswordCheckBox.isChecked()) {
            txtPassword1.setTransformationMethod(new PasswordTransformationMethod());
            txtPassword2.setTransformationMethod(new PasswordTransformationMethod());
        }


        return alertDialog;
    }


}
