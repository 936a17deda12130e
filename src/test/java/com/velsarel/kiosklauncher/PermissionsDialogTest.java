/*
 * Checks the permissions dialog opened from the About settings screen. It covers which permissions
 * the dialog marks as granted, how many it offers to grant, that Back leaves it open, and which
 * permissions its positive button requests. The two location permissions are granted on the shadow
 * application before SettingsActivity starts. The dialog is then found through its fragment tag
 * permissionsDialog.
 */
package com.velsarel.kiosklauncher;

import static com.velsarel.kiosklauncher.Device.app;
import static com.velsarel.kiosklauncher.SettingsTestSupport.open;
import static com.velsarel.kiosklauncher.SettingsTestSupport.startSettings;
import static com.velsarel.kiosklauncher.SettingsTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsDialogTest {
    @Rule
    public final ProcessReset processReset = new ProcessReset();

    /**
     * Returns the resource id the ImageView's drawable was created from, as recorded by
     * Robolectric's drawable shadow, so a status icon can be compared with an R.drawable id.
     */
    private static int shownImage(Dialog dialog, int id) {
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aboutScreenShowsEachPermissionsStateAndAsksForTheMissingOnes() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingsActivity activity = startSettings();
        tap(open(activity, "prefAboutFragment"), "buttonPermissions");

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("permissionsDialog");
        assertNotNull(fragment);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertEquals(R.drawable.ic_checkbox_marked_circle_24dp, shownImage(dialog, R.id.imgPermLocation));
        assertEquals(R.drawable.ic_cancel_24dp, shownImage(dialog, R.id.imgPermPhone));
        assertEquals(R.drawable.ic_cancel_24dp, shownImage(dialog, R.id.imgPermFiles));
        // System settings is expected to show as granted although this test grants it nothing.
        // Phone and files are not granted, which is where the button's count of 2 comes from.
        assertEquals(R.drawable.ic_checkbox_marked_circle_24dp, shownImage(dialog, R.id.imgPermSystemSettings));
        assertEquals("Grant (2)", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Back leaves the dialog showing, so it can only be closed through its buttons.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The request holds the two storage permissions and phone state, in that order, and
        // neither location permission, since both were granted before the start.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE), asked);
    }
}
