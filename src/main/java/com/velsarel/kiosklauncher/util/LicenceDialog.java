package com.velsarel.kiosklauncher.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.azure.RemoteCommunication;
import com.velsarel.kiosklauncher.helper.LicenceActivationListener;
import com.velsarel.kiosklauncher.helper.LicenceHelper;

/**
 * Dialog that collects a licence key and activates it with the licence server. The host activity
 * must implement LicenseDialogListener, or onAttach throws.
 */
public class LicenceDialog extends DialogFragment {
    private LicenseDialogListener mListener;

    /**
     * This is handed back unchanged to onLicenseDialogFinish once the licence is activated.
     */
    public Object mScreen;

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     */
    public interface LicenseDialogListener {
        void onLicenseDialogFinish(Object o);

        void onLicenseDialogActivity();
    }

    public LicenceDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();

        // Passing a null root is intended, because the AlertDialog becomes the view's parent through
        // setView.
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.dialog_licence, null);
        EditText input = v.findViewById(R.id.txt_licence);

        // If text entry is empty, disable OK button.
        input.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(input.length() > 0);
                // The host is told about every edit, not just the final result.
                mListener.onLicenseDialogActivity();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Do Nothing
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do Nothing
            }
        });

        AlertDialog d = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_licence)
                .setView(v)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText et = (getDialog()).findViewById(R.id.txt_licence);
                        String key = et.getText().toString();

                        // The answer arrives after the dialog is gone, so the activity, listener
                        // and screen are kept for it here.
                        final Context context = requireActivity();
                        final LicenseDialogListener listener = mListener;
                        final Object screen = mScreen;

                        RemoteCommunication.activateLicence(new LicenceActivationListener() {
                            @Override
                            public void onActivationSuccess(String deactivationKey) {
                                // The entered key is the one stored as activated.
                                LicenceHelper.getInstance().activateLicence(context, key);
                                listener.onLicenseDialogFinish(screen);
                            }

                            @Override
                            public void onActivationFailure(String errorMessage) {
                                if (errorMessage != null) {
                                    Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(context, R.string.licence_activation_failed, Toast.LENGTH_LONG).show();
                                }
                            }
                        }, key);

                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                })
                .create();

        // Dialog buttons exist only once the dialog is shown, so the initial OK state is set here.
        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                EditText et = ((AlertDialog)dialog).findViewById(R.id.txt_licence);
                ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(et.length() > 0);
            }
        });

        return d;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the LicenseDialogListener so we can send events to the host
            mListener = (LicenseDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement LicenseDialogListener");
        }
    }
}
