/*
 * Shows a dialog that cannot be cancelled and lists the required permissions, each with a tick or
 * a cross, while counting how many are still missing. The accept button requests whatever
 * Permissions.getPermissionsList reports as outstanding. Ticks and count are rebuilt on each
 * resume, so they refresh once the system prompt returns. When nothing is outstanding the dialog
 * dismisses itself unless preventAutoDismiss is set, and each close path notifies mListener if it
 * is set.
 */
package com.velsarel.kiosklauncher.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.velsarel.kiosklauncher.R;
import com.velsarel.kiosklauncher.helper.Permissions;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PermissionsDialog extends DialogFragment {

    /**
     * Number of crosses found by the last check; verifyPermissions rebuilds it and it appears in
     * the accept button label.
     */
    private int outstandingCount = 0;
    /**
     * When true the dialog stays open after everything is granted and shows the close label
     * instead.
     */
    public boolean preventAutoDismiss = false;
    /**
     * Passed unchanged to Permissions.getPermissionsList when accept builds its request list.
     */
    public boolean ignoreNagPreference;

    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;

    public PermissionsDialogListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The fragment's own flag overrides the builder's, so back does not close the dialog either
        setCancelable(false);
        View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_permissions, null);

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.app_name) + " " + getString(R.string.dialog_permissions))
                .setView(view)
                .setCancelable(false)
                .setPositiveButton(R.string.permissions_accept, new DialogInterface.OnClickListener() {
                    // Empty because the real handler is put on the button in the show listener; a
                    // builder-set handler would let AlertDialog dismiss the dialog on every tap.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PermissionsDialog.this.dismiss();
                        if (mListener != null) {
                            mListener.onPermissionsDialogClose();
                        }
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // Replacing the button's click listener after show keeps the dialog open while the
                // system prompt runs, so it can refresh its ticks afterwards.
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //Prompt user to give the appropriate permission
                        List<String> permissionsList = new ArrayList<String>();
                        Permissions.getPermissionsList(getActivity(), getActivity(), permissionsList, ignoreNagPreference);
                        if (permissionsList.size() > 0) {

                            // The result for request code 124 goes to the activity; the dialog
                            // reads no result and rechecks in onResume instead.
                            ActivityCompat.requestPermissions(getActivity(), permissionsList.toArray(new String[permissionsList.size()]),
                                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                        } else {

                            // Permission has already been granted
                            PermissionsDialog.this.dismiss();
                            if (mListener != null) {
                                mListener.onPermissionsDialogClose();
                            }
                        }
                    }
                });
            }
        });

        verifyPermissions();

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // verify all permissions for showing green/red ticks
        verifyPermissions();
    }

    private void verifyPermissions() {

        // Reset first so each check counts from zero.
        outstandingCount = 0;
        if (getDialog() != null) {
            // Both location permissions share one image, so the coarse result ends up shown, yet
            // each denial adds to the count: with both denied the row shows one cross but counts
            // two.
            setImageState(R.id.imgPermLocation, Manifest.permission.ACCESS_FINE_LOCATION);
            setImageState(R.id.imgPermLocation, Manifest.permission.ACCESS_COARSE_LOCATION);
            setImageState(R.id.imgPermPhone, Manifest.permission.READ_PHONE_STATE);
            setImageState(R.id.imgPermFiles, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            setImageStateWriteSettings();

            Dialog dialog = getDialog();
            // Example: with phone and files denied the count is 2, so the button shows the accept
            // text followed by (2).
            if (outstandingCount > 0) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.permissions_accept) + " (" + String.valueOf(outstandingCount) + ")");
            } else {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.permissions_close);
                if (!preventAutoDismiss) {
                    dismiss();
                    if (mListener != null) {
                        mListener.onPermissionsDialogClose();
                    }
                }
            }
        }
    }

    /**
     * A denied permission counts toward outstandingCount only when its image is found; any
     * exception is logged and leaves both the row and the count unchanged.
     */
    private void setImageState(final int id, String permission) {
        try {
            ImageView img = getDialog().findViewById(id);
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (img != null) {
                    outstandingCount++;
                    img.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_cancel_24dp));
                }
            } else {
                if (img != null) {
                    img.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkbox_marked_circle_24dp));
                }
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

    /**
     * Same as setImageState, but for the system settings row, whose state comes from
     * Permissions.hasWriteSettingsPermissions.
     */
    private void setImageStateWriteSettings() {
        ImageView img = getDialog().findViewById(R.id.imgPermSystemSettings);
        try {
            if (!Permissions.hasWriteSettingsPermissions(getActivity())) {
                if (img != null) {
                    outstandingCount++;
                    img.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.ic_cancel_24dp));
                }
            } else {
                if (img != null) {
                    img.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkbox_marked_circle_24dp));
                }
            }
        } catch (Exception ex) {
            Timber.d(ex);
        }
    }

}
