package com.velsarel.kiosklauncher.azure;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.velsarel.kiosklauncher.R;

/**
 * Dialog that collects a registration key. The host activity must implement
 * RegistrationKeyDialogListener, or onAttach throws.
 */
public class RegistrationKeyDialog extends DialogFragment {
  private RegistrationKeyDialogListener mListener;

  /**
   * When this is not null, it fills the input before the dialog is built.
   */
  public String mRegistrationKey;
  /**
   * This is handed back unchanged to onRegistrationKeyDialogFinish along with the entered key.
   */
  public Object mScreen;

  /**
   * The activity that creates an instance of this dialog fragment must
   * implement this interface in order to receive event callbacks.
   */
  public interface RegistrationKeyDialogListener {
        void onRegistrationKeyDialogFinish(Object screen, String key);

        void onRegistrationKeyDialogActivity();
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    // Get the layout inflater
    LayoutInflater inflater = requireActivity().getLayoutInflater();

    // Passing a null root is intended, because the AlertDialog becomes the view's parent through
    // setView.
    @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.dialog_registration_key, null);
    EditText input = v.findViewById(R.id.txt_registration_key);

    if(mRegistrationKey != null)
        input.setText(mRegistrationKey);

    // If text entry is empty, disable OK button.
    input.addTextChangedListener(new TextWatcher() {

      // This watcher is added after the prefill, so the setText above does not fire it before the
      // dialog exists.
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(input.length() > 0);
        // The host is told about every edit, not just the final result.
        mListener.onRegistrationKeyDialogActivity();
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
            .setTitle(R.string.dialog_registration_code)
            .setView(v)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Send the positive button event back to the host activity
                EditText et = getDialog().findViewById(R.id.txt_registration_key);
                // The key is passed exactly as typed, with no trimming. OK is enabled only when
                // the text is non-empty, but the key may still be only whitespace.
                String key = et.getText().toString();
                mListener.onRegistrationKeyDialogFinish(mScreen, key);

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

    // Dialog buttons exist only once the dialog is shown, so the initial OK state is set here. A
    // prefilled key leaves OK enabled.
    d.setOnShowListener(new DialogInterface.OnShowListener() {

      @Override
      public void onShow(DialogInterface dialog) {
        EditText et = ((AlertDialog)dialog).findViewById(R.id.txt_registration_key);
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
      // Instantiate the RegistrationKeyDialogListener so we can send events to the host
      mListener = (RegistrationKeyDialogListener) context;
    } catch (ClassCastException e) {
      // The activity doesn't implement the interface, throw exception
      throw new ClassCastException(context.toString()
              + " must implement RegistrationKeyDialogListener");
    }
  }
}
